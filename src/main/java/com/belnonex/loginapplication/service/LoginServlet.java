package com.belnonex.loginapplication.service;

import com.belnonex.loginapplication.interfaces.TenantManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URLEncoder;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * All state is static, so every servlet instance shares the configuration set by initialize.
 * Requests arriving before that hand a null iParams to LoginHandler.
 */
public class LoginServlet extends HttpServlet {
    public static InitializeParams iParams = null;

    static String servletPath;

    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {

        // The flag must be set before LoginHandler reads any parameter through defParam.
        setTomcatKludge(request);

        LoginHandler lh = new LoginHandler(request, response, iParams);
        lh.doGet();
    }

    /**
     * GET and POST go through the same handler path.
     */
    protected void doGet(HttpServletRequest request, HttpServletResponse response) {

        setTomcatKludge(request);

        LoginHandler lh = new LoginHandler(request, response, iParams);
        lh.doGet();
    }

    /**
     * The proper way to initialize the module.
     */
    public static void initialize(TenantManager tm, JSONObject config) throws Exception {
        iParams = new InitializeParams(tm, config);


        servletPath = iParams.servletPath;
        if (servletPath.startsWith("/")) {
            throw new Exception("Servlet path must NOT start with a slash.  Path provided: ("+servletPath+")");
        }
    }

    /**
     * Kind of a kludge to address the fact that we don't know if the
     * request is going to have proper UTF-8 encoding.  In particular,
     * the problem is that there really isn't
     * a way to tell if the request is UTF-8 encoded or not if
     * someone didn't set the encoding in the HTTP header.
     *
     * In particular, this causes a problem for Japanese language tenant or
     * user names.
     *
     * Work around by looking for a specific known parameter that says:
     * 'everything 8-bit is really a native UTF-8 string.'
     *
     */
    public static void setTomcatKludge(HttpServletRequest req) {
       String encodingGuard = req.getParameter("encodingGuard");
       // The flag is on only when the guard arrived and differs from the expected non-ASCII value,
       // meaning the request was decoded with the wrong charset. With no guard it stays off. The
       // flag is kept as an attribute of the request, so each request has its own.
       req.setAttribute("needTomcatKludge", ((encodingGuard != null) && ( ! "東京".equals(encodingGuard) )));
    }

    /**
     * Turns out there is a Tomcat bug with incoming parameters.
     * If it sees any 8bit values over a GET, it thinks it should
     * be interpreted in ISO-8859-1.  There is no way to override
     * except by reinterpreting after the fact.
     */
    public static String defParam(HttpServletRequest req, String paramName, String defaultValue)
        throws Exception {
        String val = req.getParameter(paramName);
        if (val != null) {
          if (Boolean.TRUE.equals(req.getAttribute("needTomcatKludge"))) {
            /**
             * In the situation where there is a string parameter, we have to fix the encoding
             * before it can be used, because Tomcat will misinterpret native UTF-8 encoding
             * because it thinks it should be ISO-8859-1.
             */
            val = new String( val.getBytes("iso-8859-1"), "UTF-8");
          }
          return val;
        }

        /**
         * If the value wasn't found in the parameters, try the request
         * attributes, and otherwise return the default value.
         */
        val = (String) req.getAttribute(paramName);
        if (val != null) {
            return val;
        }

        return defaultValue;
    }

    public static String reqParam(HttpServletRequest req, String paramName) throws Exception {
        String val = defParam(req, paramName, null);
        // An empty value counts as missing.
        if (val != null && val.length() != 0) {
            return val;
        }
        throw new Exception("'"+paramName+"' is required!");
    }


    /**
     * Shortcut initialization which will open a file and read it into
     * a config JSONObject so that it can be passed into the main initialize
     * method.
     */
    public static void initialize(TenantManager tm, File configFile) throws Exception {
        JSONObject config;
        // The file is closed even when parsing fails. It must contain a single JSON object.
        try (FileInputStream fis = new FileInputStream(configFile)) {
            JSONTokener jtok = new JSONTokener(fis);
            config = new JSONObject(jtok);
        }
        // The file route shares all validation with the object route.
        initialize(tm, config);
    }

    public static boolean isInitialized() {
        return iParams != null;
    }

    public static String getLoginURL(String successDest, String failureDest, String tenant)
        throws Exception {

        return putTogether("login.htm", successDest, failureDest, tenant);
    }

    public static String getAddIdURL(String successDest, String failureDest, String tenant)
        throws Exception {

        return putTogether("addid.htm", successDest, failureDest, tenant);
    }
    /**
     * The client may cause problems.  For instance there might be a
     * tenant.  How can we deal with all the different ways that this
     * may be encoded?  We don't.  Therefore, the client must clean
     * all of this up.
     */
    public static void clearAutoLoginCookies(HttpServletResponse response)
        throws Exception {

        // Does nothing before initialization, whereas putTogether throws.
        if (iParams == null) {
            return;
        }
        JSONArray tenants = iParams.config.getJSONArray("tenants");
        for (int i=0;i<tenants.length();i++) {
            JSONObject tenant = tenants.getJSONObject(i);
            String tenantId = tenant.optString("id", null);
            clearTenantAutoLoginCookies(response, tenantId);
        }
        // A login without a tenant uses the cookie with no tenant suffix.
        clearTenantAutoLoginCookies(response, null);
    }

    /**
     * Get any error that occurred so that we can learn what the most recent error was...
     */
    public static Exception getRecentError(HttpSession session) {
        AuthAttempt aa = (AuthAttempt)session.getAttribute("AuthAttempt");
        if (aa == null) {
            return null;
        }
        return aa.errorResult;
    }

    public static void clearTenantAutoLoginCookies(HttpServletResponse response,
        String tenantId) throws Exception {

        String cookieName = "automaticOption";
        if (tenantId != null) {
            // Each tenant gets its own cookie: "automaticOption" followed by the URL-encoded id.
            // The id "Tenant 1" gives "automaticOptionTenant+1".
            cookieName += URLEncoder.encode(tenantId, "UTF-8");
        }
        // "-1" means no automatic option. 30000000 seconds is about 347 days, and path "/" makes
        // the cookie apply across the whole site.
        Cookie c = new Cookie(cookieName, "-1");
        c.setMaxAge(30000000);
        c.setPath("/");
        response.addCookie(c);

        return;
    }

    private static String putTogether(String page, String successDest, String failureDest,
                String tenant) throws Exception {
        if (iParams == null) {
            throw new Exception("Auth Module LoginServlet has not been initialized.  "+
                    "The method 'initialize' must be called before any other access to the module.");
        }

        servletPath = iParams.servletPath;
        if (servletPath.startsWith("/")) {
            throw new Exception("Somhow servletPath is starting with a slash ... shouldn't "+
                "be at this point.");
        }

        StringBuffer res = new StringBuffer();
        res.append(iParams.baseURL);
        res.append( '/');
        res.append(servletPath);
        res.append( '/' );
        res.append(page);
        char bindChar = '?';

        res.append(bindChar);
        res.append("encodingGuard=");
        // The guard is always the first parameter, so setTomcatKludge can compare it on arrival to
        // detect mis-decoding.
        res.append(URLEncoder.encode("東京", "UTF-8"));
        bindChar = '&';

        if (tenant != null) {
            res.append(bindChar);
            res.append("tenant=");
            res.append(URLEncoder.encode(tenant, "UTF-8"));
            bindChar = '&';
        }

        if (successDest != null) {
            res.append(bindChar);
            res.append("go=");
            res.append(URLEncoder.encode(successDest, "UTF-8"));
            bindChar = '&';
        }

        // err is always appended last, so bindChar is not updated afterwards.
        if (failureDest != null) {
            res.append(bindChar);
            res.append("err=");
            res.append(URLEncoder.encode(failureDest, "UTF-8"));
        }
        return res.toString();
    }
}
