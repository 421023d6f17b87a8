// The part the stand-in servers in this folder share: an HTTP server on 127.0.0.1 only, its address,
// and the replies.
package com.torberel.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;

public class StandInServer {

	private final HttpServer server;

	/** Starts the server on 127.0.0.1 at the port (0 picks a free one). */
	protected StandInServer(int port, HttpHandler handler) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", handler);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** The address to put in the property the program reads. */
	public String getUrl() {
		return "http://127.0.0.1:" + getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** Sends the reply; a HEAD request gets the status and headers alone. */
	static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		boolean head = exchange.getRequestMethod().equals("HEAD");
		exchange.sendResponseHeaders(status, head ? -1 : body.length);
		if (!head) {
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		}
	}

	/** The port given as args[index], else the port of the configured address. */
	static int port(String[] args, int index, String configuredUrl) throws IOException {
		if (args.length > index) return Integer.parseInt(args[index]);
		URL configured = new URL(configuredUrl);
		return configured.getPort() > -1 ? configured.getPort() : configured.getDefaultPort();
	}
}
