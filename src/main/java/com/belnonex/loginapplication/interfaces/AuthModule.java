package com.belnonex.loginapplication.interfaces;

import java.io.File;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * SSOFIAuthModule implements this by forwarding every call to static methods of LoginServlet, so
 * all instances share a single configuration. The config file must hold one JSON object with at
 * least a 'BaseURL' entry, and its 'servletPath' (default "login") must not start with a slash.
 * Both URL methods build BaseURL/servletPath/page. The encodingGuard parameter always comes first,
 * then tenant, go and err in that order. A null tenant, successDest or failureDest is simply left
 * out of the URL. Before initialize is called, the URL methods throw while clearAutoLoginCookies
 * does nothing. clearAutoLoginCookies writes one cookie per configured tenant, and the one of a
 * login without a tenant, with the value "-1".
 * getRecentError returns null when the session holds no attempt.
 */
public interface AuthModule {

    /**
     * Initialize the authentication module.  This method MUST be called
     * before the module is used in any way.
     *
     * The tenantManager parameter allows the tenant manager to be found
     * once a request has been authenticated and it must be associated with
     * a particular tenant on the application's side.  If there is only one
     * tenant, then an the SingleTenantManager can be used as the tenant manager.
     *
     * If it is for some reason impossible to initialize, the initialize
     * method must throw an exception.  All subsequent calls to the module
     * must also throw an exception.
     */
    public void initialize(TenantManager tm, File configFile) throws Exception;

    /**
     * Get the URL that automatically merges a successful login with the
     * 'user profile' for the logged in user.  There are three pieces of data that you can
     * provide for the module.
     *
     * The 'successDest' parameter is the URL that typically will be used to
     * re-display the originating page after a successful login.  If this value is
     * not provided, the authentication servlet will try to use the referer field
     * from the request that comes from the client.  If that value is also absent,
     * the servlet will redirect to the HomePage value that appears in the config JSONObject
     * for this module.
     *
     * The 'failureDest' parameter is the URL that typically will be used to redirect the
     * user's browser to the application main page if anything goes badly wrong during the
     * authentication process.  It is intended to be a "fail back to the security" sort of
     * situation.  If it is not found and something with bad, the page will be redirected
     * to the ApplicationHomePage value set into the 'config' JSONObject passed during initialization.
     *
     * The 'tenant' parameter:
     *
     * Generates a URL that, when redirected to by the client browser, will cause the
     * user to login for the specified tenant.  If tenant is null, then it will take the
     * user to the page to pick a tenant.
     */
    public String getLoginURL(String successDest, String failureDest, String tenant) throws Exception;


    /**
     * This method is similar to getLoginURL in that it generates redirect URL that
     * the user can go to and get redirected to an authentication service that will
     * test that the user is who they say they are.  This redirect will be for adding
     * an Identification token to the currently logged in user profile.
     *
     * There are three pieces of data that you can provide for the module.
     *
     * The 'successDest' parameter is the URL that typically will be used to
     * re-display the originating page after a successful login.  If this value is
     * not provided, the authentication servlet will try to use the referer field
     * from the request that comes from the client.  If that value is also absent,
     * the servlet will redirect to the HomePage value that appears in the config JSONObject
     * for this module.
     *
     * The 'failureDest' parameter is the URL that typically will be used to redirect the
     * user's browser to the application main page if anything goes badly wrong during the
     * authentication process.  It is intended to be a "fail back to the security" sort of
     * situation.  If it is not found and something with bad, the page will be redirected
     * to the ApplicationHomePage value set into the 'config' JSONObject passed during initialization.
     *
     * The 'tenant' parameter:
     *
     * Generates a URL that, when redirected to by the client browser, will cause the
     * user to login for the specified tenant.  If tenant is null, then it will take the
     * user to the page to pick a tenant.  Assuming that the user logs in successfully for
     * the correct tenant (that the user is a member of the tenant), then the incoming
     * identification will be added to the logged in profile.  If the user successfully
     * authenticates but is not a logged in member of that tenant, then the authentication
     * will fail and if all goes as it should, it will redirect to the error page.
     */
    public String getAddIdURL(String successDest, String failureDest, String tenant) throws Exception;

    /**
     * This method clears the automatic login cookies associated with all configured tenants,
     * and the one used when no tenant is given.
     */
    public void clearAutoLoginCookies(HttpServletResponse res) throws Exception;

    /**
     * Get any error that occurred so that we can learn what the most recent error was...
     */
    public Exception getRecentError(HttpSession currentSession);

}
