package com.belnonex.loginapplication.example;

import com.belnonex.loginapplication.interfaces.GlobalId;
import com.belnonex.loginapplication.interfaces.UserManager;
import com.belnonex.loginapplication.interfaces.UserProfile;
import com.belnonex.loginapplication.service.StringGlobalId;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpSession;

/**
 * The user manager of the example application: profiles are kept in memory, and the logged in
 * profile in the HttpSession. Anybody may create a profile.
 */
public class MemoryUserManager implements UserManager {
    private final List<MemoryUserProfile> profiles = new ArrayList<MemoryUserProfile>();

    public GlobalId constructID(String id) {
        return new StringGlobalId(id);
    }

    public synchronized UserProfile findUser(String id) {
        GlobalId globalId = constructID(id);
        for (MemoryUserProfile profile : profiles) {
            if (profile.hasID(globalId)) {
                return profile;
            }
        }
        return null;
    }

    public synchronized UserProfile createUser(String id) {
        MemoryUserProfile profile = new MemoryUserProfile("user" + (profiles.size() + 1), id);
        profile.addID(constructID(id));
        profiles.add(profile);
        return profile;
    }

    public void saveUserProfiles() {
        // everything is kept in memory, so there is nothing to write
    }

    public boolean isLoggedIn(HttpSession session) {
        return loggedInUser(session) != null;
    }

    public UserProfile loggedInUser(HttpSession session) {
        return (UserProfile) session.getAttribute("userProfile");
    }

    public void setLoggedInUser(HttpSession session, UserProfile profile, String tenantId) {
        session.setAttribute("userProfile", profile);
    }

    public boolean canCreateUser() {
        return true;
    }
}
