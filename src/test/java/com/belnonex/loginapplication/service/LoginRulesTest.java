/*
 * Checks the servlet's rules without a running server. LoginServlet.initialize is called directly
 * with JSON configs, and requests, responses and sessions are dynamic proxies made by fake, whose
 * answers come from the answers map. LoginServlet.iParams is static, so each test that builds URLs
 * or cookies sets or clears it itself before use.
 */
package com.belnonex.loginapplication.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;
import org.junit.Test;

/**
 * The rules that the pages rest on: the config, the URLs, the cookies, the encoding guard and the
 * helpers of LoginHandler.
 */
public class LoginRulesTest {
    SingleTenantManager tenantManager = new SingleTenantManager(null);
    SSOFIAuthModule module = new SSOFIAuthModule();
    /**
     * Keyed "method:firstArgument", or just the method name for calls without arguments; a missing
     * key answers null.
     */
    Map<String, Object> answers = new HashMap<String, Object>();
    /**
     * First arguments of every add... call, for example the Cookie objects given to addCookie.
     */
    List<Object> added = new ArrayList<Object>();

    /**
     * A servlet object that answers "method:firstArgument" from the answers map, keeps what
     * its add... methods are given and answers getAttribute with what setAttribute was given.
     */
    @SuppressWarnings("unchecked")
    <T> T fake(Class<T> type) {
        // For example getParameter("tenant") looks up "getParameter:tenant", and getSession()
        // looks up "getSession".
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
            (proxy, method, args) -> {
                if (method.getName().startsWith("add")) {
                    added.add(args[0]);
                }
                // Recording setAttribute lets a fake session give back what the code stored in it.
                if (method.getName().equals("setAttribute")) {
                    answers.put("getAttribute:" + args[0], args[1]);
                }
                return answers.get(method.getName() + (args == null ? "" : ":" + args[0]));
            });
    }

    /**
     * Any exception, of whatever kind, counts as a refusal.
     */
    void assertRefused(String config) {
        try {
            LoginServlet.initialize(tenantManager, new JSONObject(config));
            fail("accepted " + config);
        } catch (Exception expected) {
        }
    }

    @Test
    public void initializeValidatesAndFillsDefaults() throws Exception {
        // A config without BaseURL is refused, as is a servletPath of "/login" or an empty
        // ApplicationName.
        assertRefused("{}");
        assertRefused("{'BaseURL': 'http://h', 'servletPath': '/login'}");
        assertRefused("{'BaseURL': 'http://h', 'ApplicationName': ''}");
        File notJson = File.createTempFile("config", ".json");
        notJson.deleteOnExit();
        Files.write(notJson.toPath(), "BaseURL=http://h".getBytes("UTF-8"));
        try {
            module.initialize(tenantManager, notJson);
            fail("accepted a file that is not JSON");
        } catch (Exception expected) {
        }

        // Tenants without an id are named by their 1-based position, so the third is "Tenant 3". A
        // null tenant gives the first one, and a tenant without options gets an empty options
        // array.
        LoginServlet.initialize(tenantManager, new JSONObject(
            "{'BaseURL': 'http://h', 'tenants': [{}, {'id': 'b'}, {}]}"));
        InitializeParams params = LoginServlet.iParams;
        assertEquals("login", params.getServletPath());
        assertEquals("Tenant 1", params.getTenantConfig(null).getString("id"));
        assertEquals("Tenant 3", params.getTenantConfig("Tenant 3").getString("id"));
        assertEquals(0, params.getTenantConfig("b").getJSONArray("options").length());
        try {
            params.getTenantConfig("unknown");
            fail("found an unknown tenant");
        } catch (Exception expected) {
        }
    }

    @Test
    public void loginAndAddIdUrls() throws Exception {
        // Clearing iParams stands for a servlet that was never initialized, and building a URL
        // then throws.
        LoginServlet.iParams = null;
        try {
            module.getLoginURL("g", "e", "t");
            fail("built a URL before initialize");
        } catch (Exception expected) {
        }
        LoginServlet.initialize(tenantManager, new JSONObject("{'BaseURL': 'http://h'}"));
        // The guard is 東京 percent-encoded as UTF-8; "t 1" becomes t+1 and "g?" becomes g%3F. The
        // add-id URL shows that a null go or tenant is left out.
        assertEquals("http://h/login/login.htm?encodingGuard=%E6%9D%B1%E4%BA%AC&tenant=t+1&go=g%3F&err=e",
            module.getLoginURL("g?", "e", "t 1"));
        assertEquals("http://h/login/addid.htm?encodingGuard=%E6%9D%B1%E4%BA%AC&err=e",
            module.getAddIdURL(null, "e", null));
    }

    @Test
    public void clearAutoLoginCookiesAndRecentError() throws Exception {
        // Without iParams, no cookie is added.
        LoginServlet.iParams = null;
        module.clearAutoLoginCookies(fake(HttpServletResponse.class));
        assertTrue(added.isEmpty());

        LoginServlet.initialize(tenantManager, new JSONObject("{'BaseURL': 'http://h'}"));
        // Two expiring cookies come out, both with path "/": the plain one and one suffixed with
        // the default tenant "Tenant 1" URL-encoded as Tenant+1.
        module.clearAutoLoginCookies(fake(HttpServletResponse.class));
        Map<String, String> cookies = new HashMap<String, String>();
        for (Object one : added) {
            Cookie cookie = (Cookie) one;
            assertEquals("/", cookie.getPath());
            cookies.put(cookie.getName(), cookie.getValue());
        }
        assertEquals("-1", cookies.get("automaticOptionTenant+1"));
        assertEquals("-1", cookies.get("automaticOption"));
        assertEquals(2, cookies.size());

        HttpSession session = fake(HttpSession.class);
        // With no AuthAttempt in the session there is no error; once one is stored, its
        // errorResult is returned.
        assertNull(module.getRecentError(session));
        AuthAttempt attempt = new AuthAttempt();
        attempt.errorResult = new Exception("failed");
        answers.put("getAttribute:AuthAttempt", attempt);
        assertEquals("failed", module.getRecentError(session).getMessage());
    }

    @Test
    public void encodingGuardRedecodesParameters() throws Exception {
        HttpServletRequest request = fake(HttpServletRequest.class);
        // When the guard arrives intact, parameters are used as they are.
        answers.put("getParameter:encodingGuard", "東京");
        answers.put("getParameter:tenant", "テナント");
        LoginServlet.setTomcatKludge(request);
        assertEquals("テナント", LoginServlet.defParam(request, "tenant", null));

        // Here the guard arrives as UTF-8 bytes read as ISO-8859-1, so 東京 shows up as six Latin-1
        // characters; setTomcatKludge detects this, and defParam then re-decodes tenant correctly.
        answers.put("getParameter:encodingGuard", new String("東京".getBytes("UTF-8"), "ISO-8859-1"));
        answers.put("getParameter:tenant", new String("テナント".getBytes("UTF-8"), "ISO-8859-1"));
        LoginServlet.setTomcatKludge(request);
        assertEquals("テナント", LoginServlet.defParam(request, "tenant", null));
        assertEquals("none", LoginServlet.defParam(request, "go", "none"));

        // defParam falls back to its default when a parameter is missing, but reqParam refuses an
        // empty value.
        answers.put("getParameter:go", "");
        try {
            LoginServlet.reqParam(request, "go");
            fail("took an empty value");
        } catch (Exception expected) {
        }
    }

    @Test
    public void globalIdsCompareWithoutCaseOrScheme() {
        // Case and http versus https are ignored in the comparison, but host and path must still
        // match.
        StringGlobalId id = new StringGlobalId("http://Example.com/Alice");
        assertTrue(id.equals("HTTP://example.com/alice"));
        assertTrue(id.equals("https://example.com/alice"));
        assertTrue(new StringGlobalId("https://example.com/alice").equals("http://example.com/alice"));
        assertFalse(id.equals("http://example.com/bob"));
        assertFalse(id.equals("https://example.org/alice"));
    }

    @Test
    public void loginHandlerHelpers() throws Exception {
        // The LoginHandler constructor asks the request for its session and servlet path, so both
        // are given answers.
        answers.put("getSession", fake(HttpSession.class));
        answers.put("getServletPath", "/login");
        LoginHandler handler = new LoginHandler(fake(HttpServletRequest.class),
            fake(HttpServletResponse.class), null);
        // {id} captures the text in its place, in the path or in the host; a mismatch gives "",
        // and a null pattern gives back the whole value.
        assertEquals("alice", handler.getMatchingPart("http://h/id/{id}", "http://h/id/alice"));
        assertEquals("bob", handler.getMatchingPart("http://{id}.h/", "http://bob.h/"));
        assertEquals("", handler.getMatchingPart("http://h/id/{id}", "http://other/id/alice"));
        assertEquals("", handler.getMatchingPart("http://h/", "http://other/"));
        assertEquals("http://h/a", handler.getMatchingPart(null, "http://h/a"));

        // safeParse turns "" into 0, and generateKey gives a different key on each call.
        assertEquals(12, LoginHandler.safeParse("12"));
        assertEquals(0, LoginHandler.safeParse(""));
        assertNotEquals(LoginHandler.generateKey(), LoginHandler.generateKey());
    }
}
