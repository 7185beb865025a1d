package com.belnonex.loginapplication.interfaces;

import javax.servlet.http.HttpSession;

/**
 * One instance serves the tenant it was obtained for through TenantManager.getUserManager. Login
 * state is kept against the servlet session: isLoggedIn, loggedInUser and setLoggedInUser all take
 * it, and passing a null profile to setLoggedInUser is how a login is cleared. IDs arrive as raw
 * strings. constructID turns them into the GlobalId objects that UserProfile.hasID, addID and
 * removeID take, and with StringGlobalId those compare case-insensitively. Callers must handle a
 * null result from createUser.
 */
public interface UserManager {
    /**
     * Turn a String into an appropriate GlobalId for
     * this application.
     */
    public GlobalId constructID(String id);

    /**
     * Retrieve a userProfile based on the ID string received
     * from the access service.
     */
    public UserProfile findUser(String id) throws Exception;

    /**
     * Given an ID that has been authenticated as belonging to
     * the authenticated user, this method should create a new
     * user profile.
     *
     * If this method returns null, then no user could be created
     * with the Id, probably because the Id is already part of a
     * another existing user profile.
     *
     * It can also return null if creation of new user profiles
     * with this ID is not allowed based on the configuration
     * of the tenant that the manager is associated with.
     *
     * If a user profile is created, it is automatically associated
     * with the ID provided.
     */
    public UserProfile createUser(String id) throws Exception;

    /**
     * Write out all changes to the User Profiles.  For random
     * and capricious reasons, you don't know when changes that
     * you make to User Profiles have actually been committed.
     * This method should represent that out of caution, the
     * user profile store has just returned to a happy and stable state.
     */
    public void saveUserProfiles() throws Exception;

    /**
     * Figure out from a session whether the
     * session is associated with a logged in user or not.
     * Primary purpose is to be able to display the right
     * home page information for the user.
     */
    public boolean isLoggedIn(HttpSession session) throws Exception;

    /**
     * Find out if there is a user logged in and if so
     * find out which user.  This is useful if there are
     * multiple systems behind this single gateway.
     *
     * The session is a servlet-defined "HttpSession" that
     * the OpenID module may store data in.
     */
    public UserProfile loggedInUser(HttpSession session) throws Exception;

    /**
     * Associate a user profile with the session.
     *
     * This allows the userprofile to be found on subsequent requests
     * by using the loggedInUser method.  The action taken here may be as
     * simple as storing data in a javax.servlet.http.Session object.
     *
     * Requests to store a null value for the profile in the session should
     * be considered to "clear" any previous data.
     */
    public void setLoggedInUser(HttpSession session, UserProfile profile,
                    String tenantId) throws Exception;

    /**
     * Returns a boolean true or false value.  True means that the module
     * is allowed to create new user profiles, usually because it is a
     * sole use tenantManager with open access.  False means that
     * new user profiles may not be created for some reason, most
     * often because the tenancy is for a specific set of users.
     */
    public boolean canCreateUser();
}
