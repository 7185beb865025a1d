package com.belnonex.loginapplication.service;

import com.belnonex.loginapplication.interfaces.TenantManager;
import com.belnonex.loginapplication.interfaces.UserManager;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Validated configuration, built once per initialize. LoginServlet reads the package-private
 * fields directly.
 */
public class InitializeParams {
    public JSONObject config;

    /**
     * Use this possibly shared object to look up a user profile and also to detect
     * when the user is currently logged in and what the logged in user profile is.
     */
    TenantManager tenantManager = null;

    /**
     * We need to keep track of the basic URL of the application, not
     * the URL of the request, just what the base of the application
     * is.
     */
    String baseURL = null;

    /**
     * servletPath ini the context of this application should be "login".  To
     * keep track of what passes for URLs coming at this page from the browser,
     * we use this value as the start of the path.
     */
    String servletPath = null;

    /**
     * This member holds the name of the application that we're managing a
     * security perimeter for, which will be part of securing SSO coming
     * to a role inside the application.
     */
    String applicationName = null;

    /**
     * Some authentication activities like incomplete or confused logoffs can
     * easily redirect back to this page when there is a bad authentication
     * experience with an IdP.
     */
    String applicationHomePage = null;

    public InitializeParams(TenantManager tm, JSONObject newConfig) throws Exception {
        try {
            if (tm == null) {
                throw new Exception("The Tenant Manager must be set when initializing the login module");
            }
            if (newConfig == null) {
                throw new Exception("When initializing the SSOFI client, a non-null JSONObject must be passed in with configuration information");
            }
            tenantManager = tm;
            // The caller's object is kept and changed in place below, so defaults added here are
            // visible to whoever passed it.
            config = newConfig;

            JSONArray allTenants = config.optJSONArray("tenants");
            if (allTenants == null) {
                allTenants = new JSONArray();
                config.put("tenants", allTenants);
            }
            // At least one tenant always exists afterwards, so getTenantConfig(null) and
            // clearAutoLoginCookies always find an entry.
            if (allTenants.length() == 0) {
                allTenants.put(new JSONObject()); //just make up an empty object so that things don't get broken.
            }

            for (int i=0;i<allTenants.length();i++) {
                JSONObject tenantObj = allTenants.getJSONObject(i);
                String id = tenantObj.optString("id", null);
                if (id == null) {
                    // Default ids count from 1: the third entry without an id becomes "Tenant 3".
                    tenantObj.put("id", "Tenant "+(i+1));
                }
                JSONArray options = tenantObj.optJSONArray("options");
                if (options == null ) {
                    options = new JSONArray();
                    tenantObj.put("options", options);
                }
            }

            /*
             * no other requirements.  At least for the present.
             */
            baseURL = config.optString("BaseURL", null);
            // BaseURL is the only required key; every other key has a default.
            if (baseURL == null) {
                throw new Exception("The 'BaseURL' property must be set when initializing the login module");
            }

            // The home page falls back to BaseURL.
            applicationHomePage = config.optString("ApplicationHomePage", baseURL);

            applicationName = config.optString("ApplicationName", "SingleSignOnApplication");
            // A missing key takes the default name, so only an explicitly empty value fails here.
            if (applicationName == null || applicationName.length() == 0) {
                throw new Exception("Did not receive a value for ApplicationName. The proper functioning of the protocol requires a specific application name value.");
            }

            servletPath = config.optString("servletPath", "login");


        } catch (Exception e) {
            // Every failure above is rethrown under one message, with the original as the cause.
            throw new Exception("Unable to initialize SSOFI client module with provided configuration object", e);
        }
    }

    /**
     * A null tenantID returns the first tenant. An unknown id throws instead of returning null.
     */
    public JSONObject getTenantConfig(String tenantID) throws Exception {
        JSONArray allTenants = config.getJSONArray("tenants");
        for (int i=0;i<allTenants.length();i++) {
            JSONObject o = allTenants.getJSONObject(i);
            String id = o.optString("id", null);
            if (tenantID == null) {
                return o;
            } else if (tenantID.equals(id)) {
                return o;
            }
        }
        throw new Exception("No tenant configuration with that ID ("+tenantID+")");
    }

    public JSONObject getTenantOption(String tenantID, int optionNum) throws Exception {
        JSONObject tenantConfig = getTenantConfig(tenantID);
        JSONArray options = tenantConfig.getJSONArray("options");
        // optionNum is an index into the tenant's "options" array. A value of -1 or one past the
        // end makes getJSONObject throw.
        return options.getJSONObject(optionNum);
    }

    public TenantManager getTenantManager() {
        return tenantManager;
    }

    public UserManager getUserManager(String tenantId) throws Exception {
        return tenantManager.getUserManager(tenantId);
    }

    public String getBaseURL() {
        return baseURL;
    }

    public String getServletPath() {
        return servletPath;
    }

    public String getApplicationName() {
        return applicationName;
    }

    public String getApplicationHomePage() {
        return applicationHomePage;
    }

    public String getAuthService(String tenantID) throws Exception {
        JSONObject tenantConfig = getTenantConfig(tenantID);
        if (tenantConfig == null) {
            return null;
        }
        // Returns null when the tenant entry has no "url".
        return tenantConfig.optString("url", null);
    }
}
