// Stand-in for the registration and trial server, which can't be had here. It listens on 127.0.0.1 only and
// ALWAYS refuses: the XML-RPC trial-period query gets a fault, the registered-components query gets "refuse".
package com.torberel.stubs;

import com.torberel.client.webalbum.WebAlbumService;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Paths (the client takes the address from the system property torberel.registration.url):
 * POST /xmlrpc: every method answers with an XML-RPC fault, check_online_product_trial_periods included;
 * GET /registered_components?u=code: "refuse" (never "accept", never a product);
 * any other GET (the reachability probe, the registration pages): a short page saying registration is not available.
 * Start it with main() (port: the first argument, else the port of the configured address) or start(port) from tests.
 */
public class RegistrationServerStandIn extends StandInServer {
	private static final Pattern METHOD_NAME = Pattern.compile("<methodName>\\s*([^<]*?)\\s*</methodName>");
	
	private RegistrationServerStandIn(int port) throws IOException {
		super(port, RegistrationServerStandIn::handle);
	}
	
	/** Starts the stand-in on 127.0.0.1 at the port (0 picks a free one). */
	public static RegistrationServerStandIn start(int port) throws IOException {
		return new RegistrationServerStandIn(port);
	}
	
	private static void handle(HttpExchange exchange) throws IOException {
		try {
			String method = exchange.getRequestMethod();
			String path = exchange.getRequestURI().getPath();
			if(method.equals("POST") && path.equals("/xmlrpc")) {
				String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
				Matcher m = METHOD_NAME.matcher(body);
				String rpcMethod = m.find() ? m.group(1) : "";
				if(rpcMethod.equals("check_online_product_trial_periods"))
					reply(exchange, 200, "text/xml", fault(403, "Refused: no trial periods are granted by this server"));
				else
					reply(exchange, 200, "text/xml", fault(-32601, "Unknown method: " + rpcMethod));
			} else if(method.equals("GET") && path.equals("/registered_components")) {
				reply(exchange, 200, "text/plain", "refuse\n");
			} else if(method.equals("GET") || method.equals("HEAD")) {
				reply(exchange, 200, "text/html", "<html><body><h1>Registration server stand-in</h1>"
						+ "<p>Registration is not available from this server.</p></body></html>\n");
			} else {
				reply(exchange, 405, "text/plain", "Method not allowed\n");
			}
		} finally {
			exchange.close();
		}
	}
	
	private static String fault(int code, String message) {
		return "<?xml version=\"1.0\"?>\n<methodResponse><fault><value><struct>"
				+ "<member><name>faultCode</name><value><int>" + code + "</int></value></member>"
				+ "<member><name>faultString</name><value><string>" + message.replace("&", "&amp;").replace("<", "&lt;")
				+ "</string></value></member>"
				+ "</struct></value></fault></methodResponse>\n";
	}
	
	private static void reply(HttpExchange exchange, int status, String type, String body) throws IOException {
		StandInServer.reply(exchange, status, type + "; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
	}
	
	public static void main(String[] args) throws IOException {
		RegistrationServerStandIn standIn = start(port(args, 0, WebAlbumService.getServerUrl()));
		System.out.println("Registration server stand-in (always refuses) listening at " + standIn.getUrl());
	}
}
