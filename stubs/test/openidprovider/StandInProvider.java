/*
 * Stand-in for an OpenID 2.0 provider (a sign-in service, not rebuilt here), mounted by the example
 * application beside LoginServlet. It approves every identity that is asked for, without asking
 * anyone; the protocol itself is done by openid4java's ServerManager. GET /id/NAME is the identity
 * page of NAME, and /op is the provider endpoint.
 */
package openidprovider;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.openid4java.message.DirectError;
import org.openid4java.message.Message;
import org.openid4java.message.ParameterList;
import org.openid4java.server.ServerManager;

public class StandInProvider extends HttpServlet {
    private final ServerManager serverManager = new ServerManager();

    public StandInProvider(String endpointUrl) {
        serverManager.setOPEndpointUrl(endpointUrl);
    }

    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws IOException {
        doGet(request, response);
    }

    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws IOException {
        if (!"/op".equals(request.getServletPath())) {
            // the identity page: HTML discovery finds the endpoint and the identity here
            response.setContentType("text/html");
            response.getWriter().write("<html><head>\n"
                + "<link rel=\"openid2.provider\" href=\"" + serverManager.getOPEndpointUrl() + "\"/>\n"
                + "<link rel=\"openid2.local_id\" href=\"" + request.getRequestURL() + "\"/>\n"
                + "</head><body>An OpenID of the stand-in provider</body></html>\n");
            return;
        }
        ParameterList params = new ParameterList(request.getParameterMap());
        String mode = params.getParameterValue("openid.mode");
        Message answer;
        if ("associate".equals(mode)) {
            answer = serverManager.associationResponse(params);
        } else if ("check_authentication".equals(mode)) {
            answer = serverManager.verify(params);
        } else if ("checkid_setup".equals(mode) || "checkid_immediate".equals(mode)) {
            answer = serverManager.authResponse(params, params.getParameterValue("openid.identity"),
                params.getParameterValue("openid.claimed_id"), true);
            if (!(answer instanceof DirectError)) {
                response.sendRedirect(answer.getDestinationUrl(true));
                return;
            }
        } else {
            answer = DirectError.createDirectError("Unknown openid.mode: " + mode);
        }
        if (answer instanceof DirectError) {
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
        }
        response.setContentType("text/plain");
        response.getWriter().write(answer.keyValueFormEncoding());
    }
}
