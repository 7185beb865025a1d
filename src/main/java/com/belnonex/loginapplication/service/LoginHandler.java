package com.belnonex.loginapplication.service;

import com.belnonex.loginapplication.interfaces.UserManager;
import com.belnonex.loginapplication.interfaces.UserProfile;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.servlet.ServletContext;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.http.conn.ssl.SSLSocketFactory;
import org.json.JSONArray;
import org.json.JSONObject;
import org.openid4java.consumer.ConsumerManager;
import org.openid4java.consumer.InMemoryConsumerAssociationStore;
import org.openid4java.consumer.InMemoryNonceVerifier;
import org.openid4java.consumer.VerificationResult;
import org.openid4java.discovery.Discovery;
import org.openid4java.discovery.Identifier;
import org.openid4java.discovery.html.HtmlResolver;
import org.openid4java.discovery.yadis.YadisResolver;
import org.openid4java.message.AuthRequest;
import org.openid4java.message.ParameterList;
import org.openid4java.server.RealmVerifierFactory;
import org.openid4java.util.HttpFetcherFactory;
import org.workcast.streams.TemplateStreamer;
import org.workcast.streams.TemplateTokenRetriever;

public class LoginHandler extends HttpServlet implements TemplateTokenRetriever {
	HttpServletRequest request;
	HttpServletResponse response;
	HttpSession session;
	InitializeParams iParams;
	AuthAttempt attempt;
	String servletPath;

	public LoginHandler(HttpServletRequest request,
			HttpServletResponse response, InitializeParams iParams) {
		this.request = request;
		this.response = response;
		this.iParams = iParams;

		session = this.request.getSession();

		attempt = (AuthAttempt) session.getAttribute("AuthAttempt");
		if (attempt == null) {
			attempt = new AuthAttempt();
			session.setAttribute("AuthAttempt", attempt);
		}

		servletPath = request.getServletPath();
		if (servletPath.startsWith("/")) {
			servletPath = servletPath.substring(1);
		}
	}

	public void doGet() {
		try {

			request.setCharacterEncoding("UTF-8");

			// check the preconditions.. these really should not fail
			if (iParams == null) {
				throw new Exception(
						"The initialization parameters are null; "
								+ "Auth Module servlet has not been properly initialized");
			}
			if (iParams.baseURL == null) {
				throw new Exception("The baseURL parameter is null; "
						+ "Auth Module servlet has not been properly initialized");
			}
			if (iParams.applicationHomePage == null) {
				iParams.applicationHomePage = iParams.baseURL;
			}
			if (attempt.go == null) {
				attempt.go = iParams.applicationHomePage;
			}
			if (attempt.err == null) {
				attempt.err = attempt.go;
			}
			if (iParams.applicationName == null) {
				iParams.applicationName = "Application";
			}

			String addressWithinServlet = determineAddressWithinServlet();
			if ("/login.htm".equals(addressWithinServlet)) {
				setupForAttempt(true);
			} else if ("/addid.htm".equals(addressWithinServlet)) {
				setupForAttempt(false);
			} else if ("/WhoAreYou.htm".equals(addressWithinServlet)) {
				handleWhoAreYouPage();
			} else if ("/CreateNewProfile.htm".equals(addressWithinServlet)) {
				handleCreateNewProfile();
			} else if ("/login.form".equals(addressWithinServlet)) {
				handleFormPost();
			} else if ("/createNewProfile.form".equals(addressWithinServlet)) {
				handleCreateProfile();
			} else if ("/error.htm".equals(addressWithinServlet)) {
				handleErrorPage();
			} else if (addressWithinServlet.indexOf(iParams.applicationName) > 0) {
				handleReturnPage();
			} else {
				File file = resolveFile(servletPath + addressWithinServlet);
				if (!file.exists()) {
					throw new Exception(
							"Do not recognize address within the servlet: "
									+ addressWithinServlet);
				}
				TemplateStreamer.streamRawFile(response.getOutputStream(), file);
			}

		} catch (Exception e) {
			displayExceptionImmediately(e);
		}
	}

	/**
	 * Returns the part of the request URL that follows the servlet path, for
	 * example:
	 * 
	 * "/login.htm" - login in the user
	 * 
	 * "/login.form" - process info from the Who are you page
	 */
	private String determineAddressWithinServlet() throws Exception {
		String pathToApplication = request.getContextPath();
		String pathToServlet = request.getServletPath();
		String url = request.getRequestURL().toString();
		int appPos = url.indexOf(pathToApplication);
		if (appPos < 0) {
			throw new Exception(
					"Strange ... the application path does not exist in the URL.  \n App path = "
							+ pathToApplication + " and url is " + url);
		}
		int servletPos = url.indexOf(servletPath, appPos);
		if (servletPos < 0) {
			throw new Exception(
					"Strange ... the servlet path does not exist in the URL.  \n servlet path = "
							+ pathToServlet + " and url is " + url);
		}
		return url.substring(servletPos + servletPath.length());
	}

	// ---------------------------------------------------------------------------------------------------------------------------------

	private void setupForAttempt(boolean isLogin) throws Exception {
		try {
			
			// theorectically if the user is already logged in, and this is not
			// an addid request, then
			// and error should here and we should expect it in the browser.
			attempt.isLogin = isLogin;
			attempt.authStarted = false;
			attempt.discovered = null;
			attempt.uniqueAttemptId = generateKey();
			attempt.tenantOptionNum = -1;

			String checkForGo = LoginServlet
					.defParam(request, "go", null);
			if (checkForGo != null && isWithinApplication(checkForGo)) {
				attempt.go = checkForGo;
			}
			String checkForErr = LoginServlet.defParam(request,
					"err", null);
			if (checkForErr != null && isWithinApplication(checkForErr)) {
				attempt.err = checkForErr;
			}
			attempt.tenant = LoginServlet
					.defParam(request, "tenant", null);
			
			boolean alreadyLoggedIn = iParams.getUserManager(attempt.tenant)
					.isLoggedIn(session);
			
			// check for an invalid setup.
			if (isLogin && alreadyLoggedIn) {
				attempt.errorResult = new Exception(
						"Can not handle request to log in, because user is already logged in to this session.  "
								+ "Logout before logging in again.");
				response.sendRedirect(attempt.err);
				return;
			}
			if (!isLogin && !alreadyLoggedIn) {
				attempt.errorResult = new Exception(
						"Can not handle request to add an id, because no one is currently logged in to this session.  "
								+ "Log in before you add an id.");
				response.sendRedirect(attempt.err);
				return;
			}

			// check to see if we should take a short cut because
			// there is only one option, or if we should remember a last used
			// id.

			JSONObject tenantConfig = iParams.getTenantConfig(attempt.tenant);
			JSONArray tenantOptions = tenantConfig.getJSONArray("options");

			if (tenantOptions.length() == 1) { // only one possible option
				String url = tenantOptions.getJSONObject(0).optString("url",
						null);
				if (url != null && url.length() > 0 && url.indexOf("{id}") < 0) {
					// it is a completely defined URL with an ID already.
					// skip the prompt
					attempt.tenantOptionNum = 0;
					openIdLogin(url);
					return;
				}

			}
			String automaticOption = findTenantCookieValue("automaticOption");
			if (automaticOption != null && !automaticOption.equals("-1")) {
				String lastLoginId = findTenantCookieValue("lastLoginId");
				if (lastLoginId != null && lastLoginId.length() > 10) {
					attempt.rememberID = true;
					attempt.tenantOptionNum = safeParse(automaticOption);
					openIdLogin(lastLoginId);
					return;
				}
			}

			// ok, none of the shortcuts worked, so we are going to
			// forward to the "who are you" page to ask the user who they are
			attempt.errorResult = null;
			response.sendRedirect("WhoAreYou.htm");
		} catch (Exception e) {
			throw new Exception("error constructing the Who Are you page. ", e);
		}
	}

	/**
	 * Tells whether a go or err address leads back into this application:
	 * a path on this server, or an address under the BaseURL.
	 */
	private boolean isWithinApplication(String address) {
		if (address.startsWith("/")) {
			return !address.startsWith("//") && !address.startsWith("/\\");
		}
		return address.equals(iParams.baseURL)
				|| address.startsWith(iParams.baseURL + "/");
	}

	private void handleWhoAreYouPage() throws Exception {
		try {

			streamTemplate("WhoAreYou.htm");
			attempt.errorResult = null;
		} catch (Exception e) {
			throw new Exception("error constructing the Who Are you page. ", e);
		}
	}

	private void handleCreateNewProfile() throws Exception {
		try {
			streamTemplate("CreateNewProfile.htm");
		} catch (Exception e) {
			throw new Exception(
					"error constructing the Create New Profile page. ", e);
		}
	}

	/**
	 * This method handles the Post from the form on the WhoAreYou page /
	 * login.form
	 * 
	 * Needs to check for a blank id and send the user back to fill it out. Also
	 * need to check the "op" parameter to see if it is "Cancel", and if so just
	 * go back to the err page.
	 * 
	 */
	private void handleFormPost() throws Exception {
		try {

			String op = LoginServlet.defParam(request, "op", null);
			if (op != null && "Cancel".equals(op)) {
				attempt.errorResult = new Exception("User cancelled login request.");
				response.sendRedirect(attempt.err);
				return;
			}

			// check the id of the request which has been generated on the
			// WhoAreYou page
			String uaid = LoginServlet
					.defParam(request, "uaid", null);

			if ((uaid == null) || (!uaid.equals(attempt.uniqueAttemptId))) {
				attempt.errorResult = new Exception(
						"Internal consistency error.  Seems as if you have started "
								+ "another authentication attempt while this one was waiting.");
				response.sendRedirect(attempt.err);
				return;
			}


			// while setting it up, we may have right back through to say id we
			// didn't know..
			boolean alreadyLoggedIn = iParams.getUserManager(attempt.tenant)
					.isLoggedIn(session);
			// check for an invalid setup.
			if (attempt.isLogin && alreadyLoggedIn) {
				attempt.errorResult = new Exception(
						"Can not handle request to log in, because user is already logged in to this session.  "
								+ "Logout before logging in again.");
				response.sendRedirect(attempt.err);
				return;
			}
			if (!attempt.isLogin && !alreadyLoggedIn) {
				attempt.errorResult = new Exception(
						"Can not handle request to add an id, because no one is currently logged in to this session.  "
								+ "Log in before you add an id.");
				response.sendRedirect(attempt.err);
				return;
			}

			String globalId = LoginServlet.defParam(request,
					"globalId", null);
			if (globalId == null) {
				attempt.errorResult = new Exception("Please enter an OpenID");
				response.sendRedirect("WhoAreYou.htm");
				return;
			}
			globalId = globalId.trim();
			if (globalId.length() == 0) {
				attempt.errorResult = new Exception("Please enter an OpenID");
				response.sendRedirect("WhoAreYou.htm");
				return;
			}

			if (!globalId.toLowerCase().startsWith("http://")
					&& !globalId.toLowerCase().startsWith("https://")) {
				attempt.errorResult = new Exception(
						"Please enter an OpenID that starts with \"http://\" or "
								+ "\"https://\"");
				response.sendRedirect("WhoAreYou.htm");
				return;
			}
			// look for the value of 'yes' in case of remember
			String hasRemember = LoginServlet.defParam(request,
					"remember", null);
			attempt.rememberID = "yes".equals(hasRemember);
			attempt.tenantOptionNum = safeParse(LoginServlet.defParam(request, "optionNumber", "0"));

			openIdLogin(globalId);
		} catch (Exception e) {
			throw new Exception("error handling form post. ", e);
		}
	}

	/**
	 * this method shows the error page.
	 */
	private void handleErrorPage() throws Exception {
		try {
			if (attempt.errorResult == null) {
				attempt.errorResult = new Exception(
						"here is a sample exception message");
			}
			streamTemplate("Error.htm");
		} catch (Exception e) {
			throw new Exception("error constructing the error page. ", e);
		}
	}

	private ConsumerManager getConsumerManager() throws Exception {
		if (attempt.cm == null) {
			attempt.cm = newConsumerManager();
		}
		return attempt.cm;
	}

	/**
	 * Creates a ConsumerManager with in-memory association and nonce stores.
	 */
	public static ConsumerManager newConsumerManager() throws Exception {

		// use the default certificate validation of the platform
		SSLContext sc = SSLContext.getDefault();

		// the hostname verifier is found in both older httpclient and in
		// the later versions too
		HttpFetcherFactory hff = new HttpFetcherFactory(sc,
				SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

		YadisResolver yr = new YadisResolver(hff);
		RealmVerifierFactory rvf = new RealmVerifierFactory(yr);

		// use the same http fetcher for HTML discovery

		Discovery d = new Discovery(new HtmlResolver(hff), yr, Discovery
				.getXriResolver());

		ConsumerManager manager = new ConsumerManager(rvf, d, hff);

		// keep the associations in memory
		manager.setAssociations(new InMemoryConsumerAssociationStore());

		// in-memory nonce verifier
		manager.setNonceVerifier(new InMemoryNonceVerifier(5000));

		return manager;
	}

	private void openIdLogin(String uopenid) throws Exception {
		attempt.authStarted = false;
		attempt.originalId = null;
		attempt.discovered = null;
		attempt.errorResult = null;

		String trimOpenid = uopenid.trim();
		if (!trimOpenid.equals(uopenid)) {
			throw new Exception(
					"Hey, the openid passed in ("
							+ uopenid
							+ ") had white space around it.  "
							+ "Please trim that off before attempting login");
		}

		try {
			ConsumerManager manager = getConsumerManager();

			List<?> discoveries = manager.discover(uopenid);
			if (discoveries == null) {
				throw new Exception("Unable to discover an authenticating site for openid ("
						+ uopenid + ")");
			}

			attempt.discovered = manager.associate(discoveries);
			if (attempt.discovered == null) {
				throw new Exception(
						"Unable to get discovery information for openid ("
								+ uopenid + ")");
			}

			String returnToUrl = iParams.baseURL + "/" + servletPath + "/"
					+ iParams.applicationName;
			

			AuthRequest authReq = manager.authenticate(attempt.discovered,
					returnToUrl);
			
			attempt.originalId = uopenid;
			attempt.authStarted = true;
			
			setTenantCookie("automaticOption", "-1");

			response.sendRedirect(authReq.getDestinationUrl(true));

		} catch (Exception e) {
			attempt.errorResult = new Exception(
					"Unable to verify the supplied OpenID ("
							+ uopenid
							+ ").  This could be for a number of reasons."
							+ "  It might be that "
							+ "network connectivity to the open id provider is "
							+ "down, the server is off line "
							+ "temporarily, or the OpenId was not "
							+ "entered correctly."
							+ "Additional detail: ", e);
			response.sendRedirect("WhoAreYou.htm");
			return;
		}
	}

	private void handleCreateProfile() throws Exception {
		String option = request.getParameter("op");
		if (option.equals("Cancel")) {
			response.sendRedirect("WhoAreYou.htm");
			return;
		}
		String confirmedId = (String) session.getAttribute("confirmId");
		session.removeAttribute("confirmId");

		UserManager userManager = iParams.getUserManager(attempt.tenant);

		if (confirmedId == null || !userManager.canCreateUser()) {
			attempt.errorResult = new Exception(
					"No verified OpenID to create a profile for.  Log in first.");
			response.sendRedirect(attempt.err);
			return;
		}
		if (!userManager.isLoggedIn(session)) {
			UserProfile up = userManager.findUser(confirmedId);
			if (up == null) {
				// There is no userprofile with such userOpenID so creating
				// userProfile
				up = userManager.createUser(confirmedId);
				// logging-In to user profile with just created userOpenID
				userManager.setLoggedInUser(session, up, confirmedId);

				response.sendRedirect(attempt.go);
				return;
			} else {
				attempt.errorResult = new Exception("Profile already exists!");
				response.sendRedirect(attempt.err);
				return;
			}

		} else {
			// User is already logged in, so creating a UserProfile is not
			// permitted.
			attempt.errorResult = new Exception(
					"You are already logged in with some other profile!");
			response.sendRedirect(attempt.err);
			return;
		}

	}

	/**
	 * This method is targetted by the return from the OpenID provider after
	 * the user has authenticated there.
	 */
	private void handleReturnPage() throws Exception {
		try {
			if (attempt.discovered == null) {
				attempt.errorResult = new Exception(
						"Unable to authenticate you.  Maybe it has been too long since you "
								+ "started.  Back up and try to log in again.");
				response.sendRedirect(iParams.applicationHomePage);
				return;
			}

			// first check to see that more is still valid then try to check it
			// externally.

			// while setting it up, we may have right back through to say id we
			// didn't know..
			boolean alreadyLoggedIn = iParams.getUserManager(attempt.tenant)
					.isLoggedIn(session);
			// check for an invalid setup.
			if (attempt.isLogin && alreadyLoggedIn) {
				attempt.errorResult = new Exception(
						"While authenticating to log in, somehow you have become logged in.  "
								+ "This login attempt is being ignored.");
				response.sendRedirect(attempt.err);
				return;
			}
			if (!attempt.isLogin && !alreadyLoggedIn) {
				attempt.errorResult = new Exception(
						"While authentication the ID to add, you have somehow become "
								+ "logged out.  Log back in and try to add the id again.");
				response.sendRedirect(attempt.err);
				return;
			}


			ConsumerManager manager = getConsumerManager();

			// make it into a ParameterList ...
			// could mess with the parameters here, but I don't at this time.
			// use the HttpRequest.getParameterMap() method to do this.

			ParameterList responselist = new ParameterList(
					request.getParameterMap());

			// make the verification check.... it all come down to this ...

			VerificationResult verification = manager.verify(
					this.getCompleteURL(), responselist, attempt.discovered);
			if (verification == null) {
				throw new Exception("manager.verify returned a null");
			}

			Identifier verified = verification.getVerifiedId();

			if (verified != null) {

				verification.getAuthResponse();

				// this confirmed Id is what we want
				String confirmedId = verified.getIdentifier();

				UserManager userManager = iParams.getUserManager(attempt.tenant);

				if (!userManager.isLoggedIn(session)) {

					UserProfile up = userManager.findUser(confirmedId);
					session.setAttribute("confirmId", confirmedId);

					if (up == null) {
						if (userManager.canCreateUser()) {
							response.sendRedirect("CreateNewProfile.htm");
							return;
						} else {
							attempt.errorResult = new Exception(
									"Can not logged you in as no profile exists for the entered login id!");
							response.sendRedirect("WhoAreYou.htm");
							return;
						}
					}

					userManager.setLoggedInUser(session, up, confirmedId);

				} else {

					UserProfile up = userManager.loggedInUser(session);
					if (up == null) {
						throw new Exception(
								"user profile does not exist to which openid want to add");
					}

					up.addID(userManager.constructID(confirmedId));

				}

				// go ahead and save the user profiles after an add id or new
				// login
				userManager.saveUserProfiles();

				setTenantCookie("lastLoginId", attempt.originalId);
				if (attempt.rememberID) {
					setTenantCookie("automaticOption", Integer
							.toString(attempt.tenantOptionNum));
				} else {
					// -1 means don't automatically go through the ID
					setTenantCookie("automaticOption", "-1");
				}

				// Go back to the originating page.
				response.sendRedirect(attempt.go);

			} else {
				attempt.errorResult = new Exception(
						"Unable to verify the supplied OpenID.  This could "
								+ "be for a number of reasons.  It might be that "
								+ "network connectivity to the open id provider is "
								+ "down, the server is off line "
								+ "temporarily, or the OpenId was not "
								+ "entered correctly. (" + getCompleteURL()
								+ ")");
				response.sendRedirect("WhoAreYou.htm");
				return;
			}

		} catch (Exception e) {
			attempt.errorResult = new Exception("Not able to authenticate that ID ("
					+ attempt.authStarted + ")", e);
			response.sendRedirect("WhoAreYou.htm");
			return;
		}
	}

	/**
	 * returns the full public URL without the SessionId In other words, all the
	 * parameters that arrived on the original request, in the same order.
	 */
	public String getCompleteURL() throws Exception {
		StringBuffer qs = new StringBuffer(getRequestURL());
		Enumeration<String> en = request.getParameterNames();
		boolean firstTime = true;
		while (en.hasMoreElements()) {
			String key = en.nextElement();
			String value = LoginServlet
					.defParam(request, key, null);
			if (value == null) {
				value = "";
			}
			if (firstTime) {
				qs.append("?");
			} else {
				qs.append("&");
			}
			firstTime = false;
			qs.append(key);
			qs.append("=");
			qs.append(URLEncoder.encode(value, "UTF-8"));
		}
		return qs.toString();
	}

	/**
	 * returns the URL of the request page including the sessionId. If the
	 * baseURL is set in iParams, then it is used in place of whatever server
	 * name, port number or context name is in Tomcat. This is essential to
	 * avoid problems with apache to tomcat mappings, SSL, and other reverse
	 * proxy applications.
	 */
	public String getRequestURL() {
		if (request == null) {
			throw new RuntimeException("request object should never be null");
		}
		String realRequestURL = request.getRequestURL().toString();
		if (iParams.baseURL == null) {
			return realRequestURL;
		}
		if (realRequestURL.startsWith(iParams.baseURL)) {
			return realRequestURL;
		}
		return iParams.baseURL + request.getRequestURI().substring(
				request.getContextPath().length());
	}

	/**
	 * find the file for the particular file name, resolved against the real
	 * path of the servlet context.
	 */
	private File resolveFile(String fileName) {
		ServletContext sc = session.getServletContext();

		return new File(sc.getRealPath(fileName));
	}

	/**
	 * stream a templated file all the way to the browser as the response for
	 * this servlet request.
	 */
	private void streamTemplate(String fileName) throws Exception {
		File file = resolveFile(servletPath + "/" + fileName);
		if (!file.exists()) {
			throw new Exception("Something is wrong, can't find the template ("
					+ file + ")");
		}
		InputStream inputStream = new FileInputStream(file);
		try {
			Reader reader = new InputStreamReader(inputStream, "UTF-8");
			Writer out = response.getWriter();
			TemplateStreamer.streamTemplate(out, reader, this);
		} finally {
			inputStream.close();
		}
	}


	/**
	 * Tries to displays an exception condition to the user WITHOUT using any
	 * template file. The messages are hard coded in the code, and so that this
	 * code can be used to report a problem with reading those template files
	 * that would normally show the message.
	 */
	private void displayExceptionImmediately(Exception e) {
		try {
			PrintWriter pw = response.getWriter();
			pw.write("<html>\n");
			pw.write("<body>\n");
			pw.write("<h1>Error</h1>\n");

			Throwable t = e;
			pw.write("<p>");
			while (t != null) {
				String errLine = t.toString();
				if (errLine.startsWith("java.lang.Exception:")) {
					errLine = errLine.substring(21);
				}
				writeHtmlWithLines(pw, errLine);
				pw.write("\n<br/>\n");

				t = t.getCause();
			}
			pw.write("</p>\n");

			pw.write("<pre>\n");
			e.printStackTrace(pw);
			pw.write("</pre>\n");

			pw.write("</body>\n");
			pw.write("</html>\n");

			pw.flush();
		} catch (Exception throwAway) {
			// don't do anything; this is just a backup
		}
	}

	/**
	 * Write a quoted HTML string to the writer so that it can be used in an
	 * html document. It does not add any start or end quotes. It simply does a
	 * character by character replacement of the special characters such that
	 * they will be displayed as the original string, but will not mess up the
	 * HTML document.
	 */
	public static void writeHtml(Writer w, String t) throws Exception {
		if (t == null) {
			return;
		}
		for (int i = 0; i < t.length(); i++) {
			char c = t.charAt(i);
			switch (c) {
			case '&':
				w.write("&amp;");
				break;
			case '<':
				w.write("&lt;");
				break;
			case '>':
				w.write("&gt;");
				break;
			case '"':
				w.write("&quot;");
				break;
			default:
				w.write(c);
			}
		}
	}

	/**
	 * A single quoted HTML string to the writer so that it can be used in an
	 * html document. It does not add any start or end quotes. It simply does a
	 * character by character replacement of the special characters such that
	 * they will be displayed as the original string, but will not mess up the
	 * HTML document.
	 * 
	 * In addition to the special characters, this one also translated newlines to
	 * <br/>\n so they appear as breaks in the line rather than as spaces.
	 */
	public static void writeHtmlWithLines(Writer w, String t) throws Exception {
		if (t == null) {
			return;
		}
		for (int i = 0; i < t.length(); i++) {
			char c = t.charAt(i);
			switch (c) {
			case '&':
				w.write("&amp;");
				break;
			case '<':
				w.write("&lt;");
				break;
			case '>':
				w.write("&gt;");
				break;
			case '"':
				w.write("&quot;");
				break;
			case '\n':
				w.write("<br/>\n");
				break;
			default:
				w.write(c);
			}
		}
	}

	// variable objects for the Iteration tokens
	// **currentIteration points to the object from the iterator,
	// **iterationNumber points to the iteration currently on
	// **smallIconNo helps to increment only small icons
	// **totalCount is total number of OpenID provider Icons i.e.
	// smallLoginIcon + largeLoginIcon

	JSONObject currentIteration = null;
	int iterationNumber = -1;
	int smallIconNo = 0;
	int totalCount = 0;

	/**
	 * This is the method which gets called when the template has a templated
	 * expression. "token" is is the name of the token as it is between the two
	 * sets of curly braces. For example, <code>{{token}}</code><br/>
	 * would call the method <code>writeTokenValue(out, "token")</code>
	 * 
	 * 
	 * iterate expression iterates over the tenant options in the tenant config
	 * 
	 * filename is the name of the template which has to be applied to each
	 * option separately.
	 * 
	 * iterate{filename.tmpl}
	 */
	public void writeTokenValue(Writer out, String token) throws Exception {
		if (token.equals("exception")) {
			Throwable t = attempt.errorResult;
			while (t != null) {
				String errLine = t.toString();
				if (errLine.startsWith("java.lang.Exception:")) {
					errLine = errLine.substring(21);
				}
				writeHtmlWithLines(out, errLine);
				out.write("\n<br/>\n");

				t = t.getCause();
			}
			// we only want to display the actual stack trace if there was an
			// exception
			// if we tried, then leave at least a commented version in place
			if ((attempt.errorResult != null)) {
				out.write("<!--\n");
				StringWriter trace = new StringWriter();
				PrintWriter pw = new PrintWriter(trace);
				attempt.errorResult.printStackTrace(pw);
				pw.flush();
				writeHtml(out, trace.toString());
				out.write("-->");
			}

		} else if (token.equals("unique")) {
			out.write(attempt.uniqueAttemptId);

		} else if (token.equals("confirmId")) {
			String confirmId = (String) session.getAttribute("confirmId");
			writeHtml(out, confirmId);

		} else if (token.startsWith("iterate")) {
			String fileName = token.substring(8);

			JSONObject tenantConfig = iParams.getTenantConfig(attempt.tenant);
			JSONArray options = tenantConfig.optJSONArray("options");
			if (options == null) {
				options = new JSONArray();
			}

			// add an empty option with default values if no option is set
			// i.e. length==0

			if (options.length() == 0) {
				options.put(new JSONObject());
			}

			String type = "";
			totalCount = options.length();
			for (iterationNumber = 0; iterationNumber < options.length(); iterationNumber++) {
				currentIteration = options.getJSONObject(iterationNumber);
				type = currentIteration.optString("type", "small");
				if (type.equalsIgnoreCase("small")) {
					smallIconNo++;
					streamTemplate(fileName);
			
				}
			}
			currentIteration = null;
			iterationNumber = -1;
			smallIconNo = 0;

		} else if (token.startsWith("BigIcon")) {
			JSONObject tenantConfig = iParams.getTenantConfig(attempt.tenant);
			JSONArray openIdProvider = tenantConfig.optJSONArray("options");

			if (openIdProvider == null) {
				openIdProvider = new JSONArray();
			}
			// add an empty option with default values if no option is set
			// i.e. length==0

			if (openIdProvider.length() == 0) {
				openIdProvider.put(new JSONObject());
			}

			for (int itrNumberBig = 0; itrNumberBig < openIdProvider.length(); itrNumberBig++) {
				JSONObject openIdProviderItr = openIdProvider
						.getJSONObject(itrNumberBig);
				String type = openIdProviderItr.optString("type", "small");
				if (type.equalsIgnoreCase("big")) {
					String name = openIdProviderItr.optString("name",
							"Unspecified authentication provider");
					String openIdProviderurl = openIdProviderItr.optString(
							"url", "");
					String imgURL = openIdProviderItr.optString("img",
							"genericLogin.gif");
					out.write("\n<img src=\"");
					writeHtml(out, imgURL);
					out.write("\" width=\"85\" height=\"35\" alt=\"\" border=\"0\" "
							+ "onclick=\"submitBigIconForm('");
					writeHtml(out, openIdProviderurl);
					out.write("')\" title=\"");
					writeHtml(out, name);
					out.write("\"/>&nbsp;&nbsp;");
				}
			}

		} else if (token.equals("oName")) {
			if (currentIteration == null) {
				throw new Exception(
						"The 'oName' tag can be used only "
								+ "in a file that iterates over the tenant options");
			}
			String oName = currentIteration.optString("name", "Open ID");
			writeHtml(out, oName);

		} else if (token.equals("oPrompt")) {
			if (currentIteration == null) {
				throw new Exception(
						"The 'oPrompt' tag can be used only "
								+ "in a file that iterates over the tenant options");
			}
			String oPrompt = currentIteration.optString("prompt",
					"Enter a username for the openid");
			writeHtml(out, oPrompt);

		} else if (token.equals("oForm")) {
			if (currentIteration == null) {
				throw new Exception(
						"The 'oForm' tag can be used only "
								+ "in a file that iterates over the tenant options");
			}
			String oName = currentIteration.optString("name", "openidForm");
			String oForm = oName.replaceAll("\\s", "") + "Form" + smallIconNo;
			writeHtml(out, oForm);

		} else if (token.equals("oUserName")) {
			if (currentIteration == null) {
				throw new Exception(
						"The 'oUserName' tag can be used only "
								+ "in a file that iterates over the tenant options");
			}
			String oName = currentIteration.optString("name", "openidUserName");

			// replacing all white spaces with ''.
			// also adding username string for unique userNAme attribute to work
			// with user login info.

			String oUserName = "username" + oName.replaceAll("\\s", "");
			writeHtml(out, oUserName);

		} else if (token.equals("oGlobalIdName")) {
			if (currentIteration == null) {
				throw new Exception(
						"The 'oGlobalIdName' tag can be used only "
								+ "in a file that iterates over the tenant options");
			}
			String oName = currentIteration.optString("name", "openid");

			// replacing all white spaces with ''.

			String oGlobalIdName = oName.replaceAll("\\s", "");
			writeHtml(out, oGlobalIdName);

		} else if (token.equals("oImg")) {
			if (currentIteration == null) {
				throw new Exception(
						"The 'oImg' tag can be used only "
								+ "in a file that iterates over the tenant options");
			}
			String oImg = currentIteration.optString("img", "openid.gif");
			writeHtml(out, oImg);

		} else if (token.equals("oCount")) {
			writeHtml(out, String.valueOf(smallIconNo));

		} else if (token.equals("totalCount")) {
			writeHtml(out, String.valueOf(totalCount));

		} else if (token.equals("oURL")) {
			if (currentIteration == null) {
				throw new Exception(
						"The 'oURL' tag can be used only "
								+ "in a file that iterates over the tenant options");
			}
			String oURL = currentIteration.optString("url",
					"http://myopenid.com/");
			writeHtml(out, oURL);

		} else if (token.equals("debug")) {
			// for debugging
			out.write("go = ");
			writeHtml(out, attempt.go);
			out.write("\nerr = ");
			writeHtml(out, attempt.err);
			out.write("\ntenant = ");
			writeHtml(out, attempt.tenant);

		} else if (token.equals("inputId")) {
			if (currentIteration == null) {
				throw new Exception(
						"The 'inputId' tag can be used only "
								+ "in a file that iterates over the tenant options");
			}
			String url = currentIteration.optString("url", null);
			String oName = currentIteration.optString("name", "Open ID");

			out.write("\n<input type=\"hidden\" name=\"optionNumber\" value=\""
					+ smallIconNo + "\"/>");

			int bracePos = -1;
			if (url != null) {
				bracePos = url.indexOf("{id}");
			}
			if (url != null && bracePos < 0) {
				// the URL is complete, so it is passed on as a hidden field
				out
						.write("\n<input type=\"hidden\" name=\"globalId\" value=\"");
				writeHtml(out, url);
				out.write("\"/>\n");
				return;
			} else {
				String lastLoginId = findTenantCookieValue("lastLoginId");
				String promptValue = getMatchingPart(url, lastLoginId);
				out
						.write("\n<tr><td><b>");
				writeHtml(out, oName);
				out
						.write(":</b><br/><input type=\"text\" class=\"inputGeneral\" name=\"globalId\" value=\"");
				writeHtml(out, promptValue);
				out.write("\"/></td></tr>\n");

			}
		} else {
			// this allows for customisation of the application base on other
			// items.
			// In default behaviour, this pattern is not used in
			// the standard pages, but can be used in special installations
			out.write("{{" + token + "!}}");
		}
	}

	static long lastKey = 0;

	/**
	 * Generate a key from the current time in milliseconds, alternating
	 * letters and digits. This algorithm guarentees to generate a unique key
	 * no matter how fast it is being generated.
	 */
	static public synchronized String generateKey() {
		long ctime = System.currentTimeMillis();
		if (ctime <= lastKey) {
			ctime = lastKey + 1;
		}
		lastKey = ctime;
		StringBuffer res = new StringBuffer(10);

		while (ctime > 0) {
			res.append((char) ('A' + (ctime % 26)));
			ctime = ctime / 26;
			res.append((char) ('0' + (ctime % 10)));
			ctime = ctime / 10;
		}
		return res.toString();
	}

	// Value of Cookie with cookieName where cookies related to each tenant
	// saved with tenant name.
	public String findTenantCookieValue(String cookieName) throws Exception {

		if (attempt != null && attempt.tenant != null)
			cookieName = cookieName + URLEncoder.encode(attempt.tenant, "UTF-8");

		Cookie[] cookies = request.getCookies();

		if (cookies != null)
			for (Cookie oneCookie : cookies) {
				if (oneCookie != null) {
					String cName = oneCookie.getName();
					if (cName != null && cookieName.equals(cName)) {
						return oneCookie.getValue();
					}
				}
			}

		return "";
	}

	/**
	 * Saves cookie associated with tenant so that different tenant cookies
	 * are kept apart.
	 */
	public void setTenantCookie(String cookieName, String cookieValue)
			throws Exception {
		if (attempt != null && attempt.tenant != null)
			cookieName = cookieName + URLEncoder.encode(attempt.tenant, "UTF-8");

		Cookie c = new Cookie(cookieName, cookieValue);

		c.setMaxAge(30000000); // about a year
		c.setPath("/");
		response.addCookie(c);
	}

	public static int safeParse(String intAsString) {
		int ret = 0;
		for (int i = 0; i < intAsString.length(); ++i) {
			char ch = intAsString.charAt(i);
			if (ch < '0' || ch > '9')
				continue;
			ret = ret * 10 + ch - '0';
		}
		return ret;
	}

	public String getMatchingPart(String template, String inValue)
			throws Exception {
		// if no template, then just return the input value as the output
		if (template == null) {
			return inValue;
		}
		int bracePos = template.indexOf("{id}");
		// if no {id} placeholder in the template, just return the input value
		if (bracePos < 0) {
			if (inValue.startsWith(template)) {
				return inValue;
			}
			return "";
		}
		String prefix = template.substring(0, bracePos);
		if (!inValue.startsWith(prefix)) {
			return "";
		}
		if (template.length() <= bracePos + 4) {
			return inValue.substring(bracePos);
		}
		String tail = template.substring(bracePos + 4);
		
		int tailPos = inValue.indexOf(tail, bracePos);
		if (tailPos <= bracePos) {
			return "";
		}
		return inValue.substring(bracePos, tailPos);
		
	}

}
