/*
 * Drives LoginServlet's pages end to end through a running example application, acting as a
 * browser. Setup starts the application once on a free port with a rewritten config, and it is
 * stopped once after all tests. send and follow keep cookies in a map and leave the status,
 * Location, bytes and body of the last answer in fields for the assertions. Known users are
 * created directly through the servlet's user manager and then logged in through the WhoAreYou
 * page, whose form needs the uaid read from that page. Profiles persist across tests, so each test
 * uses its own user names.
 */
package com.belnonex.loginapplication.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.belnonex.loginapplication.example.ExampleApplication;
import com.belnonex.loginapplication.interfaces.AuthModule;
import com.belnonex.loginapplication.interfaces.UserManager;
import com.belnonex.loginapplication.interfaces.UserProfile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jetty.server.Server;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The pages of LoginServlet, driven through the example application as a browser would, with
 * cookies kept and redirects followed by hand.
 */
public class LoginJobsTest {
    static Server server;
    static String base;
    static String home;
    static UserManager users;
    static AuthModule module = new SSOFIAuthModule();

    @BeforeClass
    public static void startExample() throws Exception {
        int port;
        // Port 0 lets the system pick a free port; the socket is closed again before Jetty binds
        // to that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        base = "http://localhost:" + port;
        home = base + "/";
        String text = new String(Files.readAllBytes(Paths.get("example/config.json")), "UTF-8");
        // Each "8080" in the config text becomes the chosen port, so any address in the config
        // written with port 8080 points at this server instead.
        JSONObject config = new JSONObject(text.replace("8080", String.valueOf(port)));
        // Adds tenant "single", whose only option is carol's full identity URL;
        // singleCompleteOptionGoesStraightToTheProvider relies on it.
        config.getJSONArray("tenants").put(new JSONObject().put("id", "single").put("options",
            new JSONArray().put(new JSONObject().put("url", base + "/id/carol"))));
        File configFile = File.createTempFile("config", ".json");
        configFile.deleteOnExit();
        Files.write(configFile.toPath(), config.toString().getBytes("UTF-8"));
        server = ExampleApplication.start(configFile);
        // This is the user manager the servlet uses, so profiles created through it are the ones a
        // login finds.
        users = LoginServlet.iParams.getUserManager(null);
    }

    @AfterClass
    public static void stopExample() throws Exception {
        server.stop();
    }

    /**
     * Cookies of the current simulated browser, by name; LinkedHashMap keeps them in the order
     * they were first set.
     */
    Map<String, String> cookies = new LinkedHashMap<String, String>();
    int status;
    String location;
    byte[] bytes;
    String body;

    /**
     * Each test starts as a new browser with no session or remembered cookies.
     */
    @Before
    public void newBrowser() {
        cookies.clear();
    }

    void send(String url, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are not followed automatically, so each Location can be checked and the
        // cookies set at every hop are collected.
        c.setInstanceFollowRedirects(false);
        StringBuilder cookieHeader = new StringBuilder();
        for (Map.Entry<String, String> cookie : cookies.entrySet()) {
            cookieHeader.append(cookie.getKey()).append('=').append(cookie.getValue()).append("; ");
        }
        // Builds a header such as "JSESSIONID=abc; automaticOption=-1; ", which is sent even when
        // empty.
        c.setRequestProperty("Cookie", cookieHeader.toString());
        if (form != null) {
            // Writing a body turns the request into a POST carrying the form fields.
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.getBytes("UTF-8"));
            }
        }
        status = c.getResponseCode();
        location = c.getHeaderField("Location");
        List<String> setCookies = c.getHeaderFields().get("Set-Cookie");
        if (setCookies != null) {
            for (String setCookie : setCookies) {
                // Keeps only the name=value part before the first ';'; the limit of 2 keeps any
                // '=' inside the value. For example "automaticOption=-1; Path=/" stores
                // automaticOption as "-1", replacing an earlier value.
                String[] nameValue = setCookie.split(";")[0].split("=", 2);
                cookies.put(nameValue[0], nameValue[1]);
            }
        }
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        // Error answers carry their page on the error stream, which may be null; the loop then
        // reads nothing.
        try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
            int b;
            while (in != null && (b = in.read()) >= 0) {
                content.write(b);
            }
        }
        // Raw bytes are kept for comparing binary files, the decoded body for text checks.
        bytes = content.toByteArray();
        body = new String(bytes, "UTF-8");
    }

    /** Follows the redirects from url and returns the address that answered with a page. */
    String follow(String url) throws Exception {
        send(url, null);
        // Keeps going while an answer redirects, ending at the first address that answers with a
        // page.
        while (location != null) {
            url = location;
            send(url, null);
        }
        return url;
    }

    /** Posts login.form from the WhoAreYou page, with the uaid that the page holds. */
    void postLoginForm(String fields) throws Exception {
        send(base + "/login/WhoAreYou.htm", null);
        // The uaid is taken from the hidden form field, so each post belongs to the attempt that
        // this page started.
        Matcher uaid = Pattern.compile("name=\"uaid\" value=\"(\\w+)\"").matcher(body);
        assertTrue(body, uaid.find());
        send(base + "/login/login.form", "uaid=" + uaid.group(1) + "&" + fields);
    }

    String idOf(String name) throws Exception {
        // URL-encoded so the identity URL can go into a form body.
        return URLEncoder.encode(base + "/id/" + name, "UTF-8");
    }

    /** Logs a known user in through the WhoAreYou page and returns the profile. */
    UserProfile logInKnownUser(String name, String fields) throws Exception {
        // The profile is created first, so the login takes the known-user path and returns to home
        // instead of CreateNewProfile.
        UserProfile profile = users.createUser(base + "/id/" + name);
        assertEquals(base + "/login/WhoAreYou.htm", follow(module.getLoginURL(home, home, null)));
        postLoginForm("globalId=" + idOf(name) + fields);
        assertEquals(home, follow(location));
        assertTrue(body, body.contains("Logged in as"));
        return profile;
    }

    /**
     * Creating a profile before any id is verified returns to home with an error. A new id then
     * passes through the provider to CreateNewProfile, where Cancel goes back to WhoAreYou and a
     * later Create makes the profile. A second login while logged in is refused with a message.
     * The "!}}" check finds template text left unreplaced on the page.
     */
    @Test
    public void newUserLogsInThroughCreateNewProfile() throws Exception {
        String login = module.getLoginURL(home, home, null);
        assertEquals(base + "/login/WhoAreYou.htm", follow(login));
        assertTrue(body, body.contains("submitBigIconForm('" + base + "/id/bob')"));
        assertTrue(body, body.contains("<b>User name:</b><br/><input type=\"text\""));
        assertTrue(body, body.contains("name=\"optionNumber\""));
        assertTrue(body, !body.contains("!}}"));
        send(base + "/login/createNewProfile.form", "op=Create");
        assertEquals(home, location);
        follow(home);
        assertTrue(body, body.contains("No verified OpenID"));

        follow(login);
        postLoginForm("globalId=" + idOf("newcomer") + "&op=Login");
        // The redirects run through the provider at /op and back into the servlet, which finds no
        // profile for the id.
        assertEquals(base + "/login/CreateNewProfile.htm", follow(location));
        assertTrue(body, body.contains(base + "/id/newcomer"));
        send(base + "/login/createNewProfile.form", "op=Cancel");
        assertEquals(base + "/login/WhoAreYou.htm", location);

        send(base + "/login/createNewProfile.form", "op=Create");
        assertEquals(home, location);
        UserProfile profile = users.findUser(base + "/id/newcomer");
        assertNotNull(profile);
        follow(home);
        assertTrue(body, body.contains("Logged in as"));

        // already logged in: login.htm refuses and goes to err
        send(login, null);
        // The refusal goes to the err address, here home, which then shows the message.
        assertEquals(home, location);
        follow(home);
        assertTrue(body, body.contains("already logged in"));
    }

    /**
     * A login without remember leaves lastLoginId holding the id and automaticOption at -1.
     */
    @Test
    public void knownUserGoesStraightBackAndGetsCookies() throws Exception {
        logInKnownUser("known", "");
        assertEquals(base + "/id/known", cookies.get("lastLoginId"));
        assertEquals("-1", cookies.get("automaticOption"));
    }

    /**
     * Adding an id with nobody logged in fails back to home; after a login, a second id verified
     * through WhoAreYou is added to the same profile and listed on the home page.
     */
    @Test
    public void addIdToTheLoggedInProfile() throws Exception {
        String addId = module.getAddIdURL(home, home, null);
        send(addId, null);
        assertEquals(home, location);
        follow(home);
        assertTrue(body, body.contains("no one is currently logged in"));

        UserProfile profile = logInKnownUser("adder", "");
        assertEquals(base + "/login/WhoAreYou.htm", follow(addId));
        postLoginForm("globalId=" + idOf("second"));
        assertEquals(home, follow(location));
        assertTrue(profile.hasID(users.constructID(base + "/id/second")));
        assertTrue(body, body.contains(base + "/id/second"));
    }

    /**
     * With remember=yes and optionNumber=1, automaticOption becomes "1". A fresh session, made by
     * dropping JSESSIONID, then skips WhoAreYou and is sent straight to the provider. Logout
     * resets the option to -1, so the next login shows WhoAreYou again, with the remembered name
     * filled in.
     */
    @Test
    public void rememberedOptionLogsInAutomaticallyUntilLogout() throws Exception {
        logInKnownUser("remembered", "&remember=yes&optionNumber=1");
        assertEquals("1", cookies.get("automaticOption"));

        String login = module.getLoginURL(home, home, null);
        cookies.remove("JSESSIONID");
        send(login, null);
        assertTrue(location, location.startsWith(base + "/op?"));
        assertEquals(home, follow(location));
        assertTrue(body, body.contains("Logged in as"));

        follow(home + "logout");
        assertEquals("-1", cookies.get("automaticOption"));
        cookies.remove("JSESSIONID");
        assertEquals(base + "/login/WhoAreYou.htm", follow(login));
        assertTrue(body, body.contains("value=\"remembered\""));
    }

    /**
     * "+" decodes to a blank id and is refused; an id without a scheme is refused with a hint; a
     * stale uaid and a Cancel both end at the err address, here home. The cancel message stays
     * readable on error.htm.
     */
    @Test
    public void loginFormMistakes() throws Exception {
        follow(module.getLoginURL(home, home, null));
        postLoginForm("globalId=+");
        assertEquals(base + "/login/WhoAreYou.htm", follow(location));
        assertTrue(body, body.contains("Please enter an OpenID"));

        postLoginForm("globalId=alice");
        assertEquals(base + "/login/WhoAreYou.htm", follow(location));
        assertTrue(body, body.contains("starts with &quot;http://&quot;"));

        send(base + "/login/login.form", "uaid=stale&globalId=" + idOf("alice"));
        assertEquals(home, location);

        postLoginForm("globalId=&op=Cancel");
        assertEquals(home, location);
        follow(base + "/login/error.htm");
        assertTrue(body, body.contains("User cancelled login request."));

        // an err address outside the application is not taken
        follow(module.getLoginURL(home, "http://example.org/", null));
        postLoginForm("op=Cancel");
        assertEquals(home, location);
    }

    /**
     * Raw files are served byte for byte as they are on disk, and an unknown page names the path
     * it could not match.
     */
    @Test
    public void rawFilesAndUnknownAddresses() throws Exception {
        follow(base + "/login/openid.gif");
        assertArrayEquals(Files.readAllBytes(Paths.get("src/main/webapp/login/openid.gif")), bytes);
        follow(base + "/login/nothing.htm");
        assertTrue(body, body.contains("Do not recognize address within the servlet: /nothing.htm"));
    }

    @Test
    public void returnFromProviderUnderAnotherHostName() throws Exception {
        follow(module.getLoginURL(home, home, null));
        postLoginForm("globalId=" + idOf("proxied"));
        send(location, null);
        assertTrue(location, location.startsWith(base + "/login/SingleSignOnApplication?"));
        send(location.replaceFirst("localhost", "127.0.0.1"), null);
        assertTrue(location, location.endsWith("/login/CreateNewProfile.htm"));
    }

    /**
     * Tenant "single" has one option that is a full identity URL, so the login goes to the
     * provider at once with carol's encoded identity.
     */
    @Test
    public void singleCompleteOptionGoesStraightToTheProvider() throws Exception {
        send(module.getLoginURL(home, home, "single"), null);
        assertTrue(location, location.startsWith(base + "/op?"));
        assertTrue(location, location.contains(URLEncoder.encode(base + "/id/carol", "UTF-8")));
    }
}
