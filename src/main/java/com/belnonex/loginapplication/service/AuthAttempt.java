package com.belnonex.loginapplication.service;

import org.openid4java.consumer.ConsumerManager;
import org.openid4java.discovery.DiscoveryInformation;

/**
 * Per-session state of one authentication attempt. LoginServlet.getRecentError reads it from the
 * session attribute "AuthAttempt" and returns its errorResult, so an error stays visible until the
 * attribute is replaced. The defaults describe a fresh login: not started, isLogin true, and
 * tenantOptionNum -1. The value -1 means no automatic login option and matches the "-1" written by
 * LoginServlet.clearTenantAutoLoginCookies. The fields are public and have no synchronization, so
 * whatever handles the attempt must keep them consistent itself. go and err hold the success and
 * failure destinations that LoginServlet.putTogether sends as the 'go' and 'err' parameters.
 * tenant holds the 'tenant' parameter, which is left out when no tenant was given.
 */
public class AuthAttempt {
    /**
     * Tells whether the authentication conversation has been started.
     */
    public boolean authStarted = false;

    /**
     * If a "GO" parameter exists, then it should be stored here if
     * it looks like a page somewhere within the permission page path
     * groups.
     */
    public String go = null;

    /**
     * If an error page parameter exists, then it should be stored
     * here if it looks like a page somewhere within the permission
     * page path groups.
     */
    public String err = null;

    /**
     * When the original ID is typed into the login page, it must be
     * saved to check against the received ID in most cases.  If someone
     * enters a naked hostname, then the result is a redirect to that
     * hostname and the confirmed ID will have a path.  Also, if the
     * user has already given us the IDP they are using, then we can
     * validate it to az account at the IdP and we may have no ID at all.
     * In that case we could go with a successful authentication against
     * the specified IdP, because if they logged in properly for them to
     * accept we can assume that they are the same person.  Ha!
     */
    public String originalId = null;

    /**
     * When a 1st stage login starts (i.e., start a conversation with an
     * identity provider to validate an open identity) we can attach a
     * tenant to the page so that the tenant specifies which user manager
     * to ask for the corresponding user profile.
     *
     * Alternatively the handler can just bounce directly to an IdP
     * Picker that is specific for a given tenant.  The tenant can
     * support a particular set of authentication providers that the
     * tenant knows but the original page generator does not.  Sometimes
     * the tenant chooser may even be fixed for all tenants.
     */
    public String tenant = null;

    /**
     * Information about the user provided Id, which is the Id used
     * to connect with the Identity Provider.
     */
    public DiscoveryInformation discovered = null;

    /**
     * During the coversation, we have to store the conversation "Receipt"
     * that Consumer Manager uses to track the conversation status.
     * There could be more specific ways to do this.  This is just
     * the simplest way that comes to mind.
     *
     * Note that the ConsumerManager object can keep multiple attempts
     * at a time in process.  We'll have to see if that becomes practical
     * in the future or not ... not previously ...
     */
    public ConsumerManager cm = null;

    /**
     * If there is no 'rememberId' parameter, then we just
     * assume we can remember the ID as part of the receipt
     * information that should be kept with the request.
     *
     * If there is a 'rememberId' parameter, then we should
     * set it to the value we have in that parameter or
     * some "true" value if the parameter is just on/off.
     */
    public boolean rememberID = false;

    /**
     * If an automatic login option is specified on a login
     * page, then it will be passed to the handler through the
     * option parameter.  If there is no 'option' parameter
     * but there is an rememberOption parameter to the page,
     * then the option parameter should be stored as
     * a cookie so that subsequent login requests will come
     * through the same authentication option.
     *
     * Clearing the automatic login is after a lot of head
     * scrathing is just as simple as sending an automatic
     * login option of -1.
     */
    public int tenantOptionNum = -1;

    /**
     * If the request is for logging in,
     * then the value is true.  Otherwise,
     * this value should be set to false and
     * this instance should be used for
     * adding some ID information to a logged
     * in user profile.
     */
    public boolean isLogin = true;

    /**
     * When an exception happens, we'll stick the exception in here
     * and then go to the appropriate error page.  If errorResult is
     * null, then there was no error.  If err is not null, then the
     * request is supposed to redirect the user to that page.  If not,
     * then the default error page will be show.  Of course, some of
     * these exceptions will be unexpected and boring and thus will
     * result in no transfer of the user's browser anywhere.  Kind of
     * a fatal situation for the handler.  Ha ha ha.
     */
    public Exception errorResult = null;

    /**
     * We use this in constructing a key to find the attempt again.
     */
    public String uniqueAttemptId = "xxx";
}
