/*
 * Runs an embedded Jetty server on port 8080 with one servlet mapped at the root. GET requests
 * pass the signature, timestamp and nonce to WxRecieveMsg.checkIsReal, echoing echostr on success
 * and sending 403 otherwise. POST bodies are parsed by WxRecieveMsg.getWeixinPushData. main must
 * store the token from the first argument before the server starts.
 */
package cc.s2m.open_all_open.weixin;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;

public class WxCallbackExample extends HttpServlet {

	/**
	 * Static because Jetty builds the servlet from its class, so main cannot hand the token to an
	 * instance.
	 */
	private static String token;

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		if (WxRecieveMsg.checkIsReal(token, request.getParameter("signature"),
				request.getParameter("timestamp"), request.getParameter("nonce"))) {
			response.getWriter().print(request.getParameter("echostr"));
		} else {
			response.sendError(403);
		}
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		response.setContentType("text/plain;charset=UTF-8");
		// Prints the parsed map's toString form, not XML.
		response.getWriter().print(WxRecieveMsg.getWeixinPushData(request));
	}

	public static void main(String[] args) throws Exception {
		token = args[0];
		Server server = new Server(8080);
		new ServletContextHandler(server, "/").addServlet(WxCallbackExample.class, "/");
		server.start();
		server.join();
	}
}
