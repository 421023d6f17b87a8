// Stand-in for the lab directory server that "Find More Labs" (LabSearch) asks for labs, which can't be had
// here. It listens on 127.0.0.1 only and serves the *.lab files of a folder (by default the sample in stubs/.../labs).
package com.torberel.stubs;

import com.torberel.client.LabSearch;
import com.torberel.utils.Lab;
import com.torberel.utils.XmlUtil;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Paths (the client takes the address from the system property torberel.labdirectory.url, default
 * http://127.0.0.1:8765):
 * GET /labs: one line per lab of the folder, "id TAB name" (read from the lab files);
 * GET /labs/<id>.lab: that lab's file; anything else 404.
 * Start it with main() (arguments: the folder, else stubs/com/torberel/stubs/labs; the port, else the
 * port of the configured address) or start(folder, port) from tests.
 */
public class LabDirectoryStandIn extends StandInServer {

	private LabDirectoryStandIn(final File folder, int port) throws IOException {
		super(port, exchange -> handle(exchange, folder));
	}

	/** Starts the stand-in on 127.0.0.1 at the port (0 picks a free one), serving folder's *.lab files. */
	public static LabDirectoryStandIn start(File folder, int port) throws IOException {
		return new LabDirectoryStandIn(folder, port);
	}

	/** The labs of the folder by id; files that are not readable labs are left out. */
	private static Map<String, Object[]> readLabs(File folder) {
		Map<String, Object[]> labs = new LinkedHashMap<>();
		File[] files = folder.listFiles((dir, name) -> name.endsWith(".lab"));
		if (files == null) return labs;
		Arrays.sort(files);
		for (File file : files) {
			try {
				Lab lab = new Lab(XmlUtil.parse(file));
				labs.put(lab.getId(), new Object[] { lab.getName(), file });
			} catch (Exception e) {
				System.err.println("Not a lab file: " + file + " " + e);
			}
		}
		return labs;
	}

	private static void handle(HttpExchange exchange, File folder) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			if (!exchange.getRequestMethod().equals("GET")) {
				reply(exchange, 405, "text/plain", "Method not allowed\n".getBytes(StandardCharsets.UTF_8));
				return;
			}
			Map<String, Object[]> labs = readLabs(folder);
			if (path.equals("/labs")) {
				StringBuilder list = new StringBuilder();
				for (Map.Entry<String, Object[]> lab : labs.entrySet()) {
					list.append(lab.getKey()).append('\t').append(lab.getValue()[0]).append('\n');
				}
				reply(exchange, 200, "text/plain; charset=UTF-8", list.toString().getBytes(StandardCharsets.UTF_8));
			} else if (path.startsWith("/labs/") && path.endsWith(".lab")
					&& labs.containsKey(path.substring(6, path.length() - 4))) {
				File file = (File) labs.get(path.substring(6, path.length() - 4))[1];
				reply(exchange, 200, "application/xml", Files.readAllBytes(file.toPath()));
			} else {
				reply(exchange, 404, "text/plain", "Not found\n".getBytes(StandardCharsets.UTF_8));
			}
		} finally {
			exchange.close();
		}
	}

	public static void main(String[] args) throws IOException {
		File folder = new File(args.length > 0 ? args[0] : "stubs/com/torberel/stubs/labs");
		LabDirectoryStandIn standIn = start(folder, port(args, 1, LabSearch.getDirectoryUrl()));
		System.out.println("Lab directory stand-in serving " + folder.getAbsolutePath() + " at " + standIn.getUrl());
	}
}
