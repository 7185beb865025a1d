/*
 * Starts an embedded Jetty server that hosts the login servlet beside an OpenID provider servlet
 * and a home page. start first initializes the shared SSOFIAuthModule from a config file, which
 * fills LoginServlet.iParams. It then reads BaseURL back from there to choose the provider
 * endpoint, the home address and the listening socket. HomePage reads the logged in profile that
 * MemoryUserManager keeps in the HttpSession and builds its links through the auth module, so both
 * static fields are shared by every request for the life of the process.
 */
package com.belnonex.loginapplication.example;

import com.belnonex.loginapplication.interfaces.AuthModule;
import com.belnonex.loginapplication.interfaces.GlobalId;
import com.belnonex.loginapplication.service.LoginHandler;
import com.belnonex.loginapplication.service.LoginServlet;
import com.belnonex.loginapplication.service.SSOFIAuthModule;
import com.belnonex.loginapplication.service.SingleTenantManager;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.URL;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import openidprovider.StandInProvider;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * An example web application that embeds the library: it initializes SSOFIAuthModule from a
 * config file (example/config.json unless another is given as the argument), mounts LoginServlet
 * at /login/* and the stand-in OpenID provider at /id/* and /op, and serves a home page at / that
 * shows who is logged in, with links to log in, add an id and log out.
 */
public class ExampleApplication {
    static final AuthModule authModule = new SSOFIAuthModule();
    static final MemoryUserManager userManager = new MemoryUserManager();

    public static void main(String[] args) throws Exception {
        // join blocks until the server stops, which keeps the process alive; the default config
        // path is relative to the working directory.
        start(new File(args.length > 0 ? args[0] : "example/config.json")).join();
    }

    /**
     * Starts the server on the host and port of the config's BaseURL.
     */
    public static Server start(File configFile) throws Exception {
        authModule.initialize(new SingleTenantManager(userManager), configFile);
        // This must come after initialize, because iParams is only set by it.
        String baseURL = LoginServlet.iParams.getBaseURL();
        URL base = new URL(baseURL);

        // SESSIONS turns on HttpSession support, which the login pages and MemoryUserManager need
        // to hold the logged in profile.
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.setResourceBase("src/main/webapp");
        context.addServlet(LoginServlet.class, "/login/*");
        ServletHolder provider = new ServletHolder(new StandInProvider(baseURL + "/op"));
        context.addServlet(provider, "/id/*");
        context.addServlet(provider, "/op");
        // Mapped at "/", the home page also receives every path that no other mapping takes, which
        // is how /logout reaches it.
        context.addServlet(new ServletHolder(new HomePage(baseURL + "/")), "/");

        // Binds to the BaseURL's host and port; a BaseURL without an explicit port makes getPort()
        // return -1, which InetSocketAddress rejects.
        Server server = new Server(new InetSocketAddress(base.getHost(), base.getPort()));
        server.setHandler(context);
        server.start();
        // The server is returned already started, so the caller either joins it or stops it.
        return server;
    }

    static class HomePage extends HttpServlet {
        private final String home;

        HomePage(String home) {
            this.home = home;
        }

        protected void doGet(HttpServletRequest request, HttpServletResponse response)
                throws IOException {
            try {
                HttpSession session = request.getSession();
                // Logout empties the session's profile and clears the auto-login cookies, so the
                // next login visit shows the WhoAreYou page instead of going straight to the
                // provider.
                if ("/logout".equals(request.getServletPath())) {
                    userManager.setLoggedInUser(session, null, null);
                    authModule.clearAutoLoginCookies(response);
                    response.sendRedirect(home);
                    return;
                }
                response.setContentType("text/html; charset=UTF-8");
                Writer out = response.getWriter();
                out.write("<html><body>\n<h1>Example application</h1>\n");
                // The error left by the session's latest login attempt, such as a cancelled login;
                // writeHtml escapes it before it goes into the page.
                Exception error = authModule.getRecentError(session);
                if (error != null) {
                    out.write("<p style=\"color:red\">");
                    LoginHandler.writeHtml(out, error.getMessage());
                    out.write("</p>\n");
                }
                // The cast holds because userManager only ever creates MemoryUserProfile objects.
                MemoryUserProfile user = (MemoryUserProfile) userManager.loggedInUser(session);
                if (user == null) {
                    out.write("<p>Nobody is logged in.</p>\n<a href=\"");
                    // home serves as both the go and the err address, and the null tenant leaves
                    // the tenant parameter out of the URL.
                    LoginHandler.writeHtml(out, authModule.getLoginURL(home, home, null));
                    out.write("\">Log in</a>\n");
                } else {
                    out.write("<p>Logged in as ");
                    LoginHandler.writeHtml(out, user.getDisplayName());
                    out.write(" (" + user.getUserKey() + ") with these ids:</p>\n<ul>\n");
                    for (GlobalId id : user.ids) {
                        out.write("<li>");
                        LoginHandler.writeHtml(out, id.getValue());
                        out.write("</li>\n");
                    }
                    out.write("</ul>\n<a href=\"");
                    LoginHandler.writeHtml(out, authModule.getAddIdURL(home, home, null));
                    out.write("\">Add an id</a> | <a href=\"/logout\">Log out</a>\n");
                }
                out.write("</body></html>\n");
            } catch (Exception e) {
                // doGet may only throw IOException, so any other failure is wrapped in one.
                throw new IOException(e);
            }
        }
    }
}
