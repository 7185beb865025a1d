package com.belnonex.loginapplication.service;

import com.belnonex.loginapplication.interfaces.AuthModule;
import com.belnonex.loginapplication.interfaces.TenantManager;

import java.io.File;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * A stateless adapter: every method forwards to static LoginServlet methods. Calling initialize on
 * any instance therefore replaces the configuration for all instances.
 */
public class SSOFIAuthModule implements AuthModule {

    public void initialize(TenantManager tm, File file) throws Exception {
        LoginServlet.initialize(tm, file);
    }

    public String getLoginURL(String successDest, String failureDest, String tenant) throws Exception {
        return LoginServlet.getLoginURL(successDest, failureDest, tenant);
    }

    public String getAddIdURL(String successDest, String failureDest, String tenant)
        throws Exception {
        return LoginServlet.getAddIdURL(successDest, failureDest, tenant);
    }

    /**
     * Clears the automatic login cookies of all configured tenants and of a login without one.
     */
    public void clearAutoLoginCookies(HttpServletResponse res) throws Exception {
        LoginServlet.clearAutoLoginCookies(res);
    }

    /**
     * Get any error that occurred so that we can learn what the most recent error was...
     */
    public Exception getRecentError(HttpSession currentSession) {
        return LoginServlet.getRecentError(currentSession);
    }

}
