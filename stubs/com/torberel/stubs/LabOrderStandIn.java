// Stand-in for the lab that receives orders (Order > Create Lab Order, OrderUploader), which can't be
// had here. It listens on 127.0.0.1 only and stores each order container it receives in a folder.
package com.torberel.stubs;

import com.torberel.client.Order;
import com.torberel.utils.order.OrderUploader;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Path (the client takes the address from the system property torberel.laborders.url, default
 * http://127.0.0.1:8766): POST /orders?lab=<lab id>&file=<container name> with the order container
 * (a zip file) as the body. A container holding Order.ORDER_FILE_NAME is stored as
 * <folder>/<lab id>/<container name> and answered 200; anything else gets 400, other paths 404.
 * Start it with main() (arguments: the folder, else received-orders; the port, else the port of
 * the configured address) or start(folder, port) from tests.
 */
public class LabOrderStandIn extends StandInServer {

	private LabOrderStandIn(final File folder, int port) throws IOException {
		super(port, exchange -> handle(exchange, folder));
	}

	/** Starts the stand-in on 127.0.0.1 at the port (0 picks a free one), storing into folder. */
	public static LabOrderStandIn start(File folder, int port) throws IOException {
		return new LabOrderStandIn(folder, port);
	}

	/** The value of a query parameter, kept to letters, digits, '.', '-' and '_'; null if absent. */
	private static String param(String query, String name) {
		if (query == null) return null;
		for (String pair : query.split("&")) {
			if (pair.startsWith(name + "=")) {
				String value = pair.substring(name.length() + 1).replaceAll("[^A-Za-z0-9._-]", "");
				return value.length() == 0 || value.startsWith(".") ? null : value;
			}
		}
		return null;
	}

	private static boolean holdsOrderFile(byte[] zip) throws IOException {
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
			for (ZipEntry entry; (entry = in.getNextEntry()) != null;) {
				if (entry.getName().equals(Order.ORDER_FILE_NAME)) return true;
			}
		}
		return false;
	}

	private static void handle(HttpExchange exchange, File folder) throws IOException {
		try {
			if (!exchange.getRequestURI().getPath().equals("/orders")) {
				reply(exchange, 404, "text/plain", "Not found\n".getBytes(StandardCharsets.UTF_8));
				return;
			}
			if (!exchange.getRequestMethod().equals("POST")) {
				reply(exchange, 405, "text/plain", "Method not allowed\n".getBytes(StandardCharsets.UTF_8));
				return;
			}
			String query = exchange.getRequestURI().getRawQuery();
			String lab = param(query, "lab");
			String file = param(query, "file");
			byte[] body = exchange.getRequestBody().readAllBytes();
			if (lab == null || file == null || !holdsOrderFile(body)) {
				reply(exchange, 400, "text/plain", ("Not an order container with " + Order.ORDER_FILE_NAME + "\n").getBytes(StandardCharsets.UTF_8));
				return;
			}
			File labDir = new File(folder, lab);
			labDir.mkdirs();
			Files.write(new File(labDir, file).toPath(), body);
			System.out.println("Lab order stand-in stored " + new File(labDir, file));
			reply(exchange, 200, "text/plain", ("Order received: " + file + "\n").getBytes(StandardCharsets.UTF_8));
		} finally {
			exchange.close();
		}
	}

	public static void main(String[] args) throws IOException {
		File folder = new File(args.length > 0 ? args[0] : "received-orders");
		LabOrderStandIn standIn = start(folder, port(args, 1, OrderUploader.getLabUrl()));
		System.out.println("Lab order stand-in storing into " + folder.getAbsolutePath() + " at " + standIn.getUrl());
	}
}
