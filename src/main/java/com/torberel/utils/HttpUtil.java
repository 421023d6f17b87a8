package com.torberel.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * HTTP helpers: the catalog address, downloads and URL encoding.
 */
public class HttpUtil {

	/**
	 * The address of the lab catalog download, ready for "lid=<lab id>" to be appended. It is the
	 * system property torberel.catalog.url (default http://127.0.0.1:8080/catalog?).
	 */
	public static String getCatalogUrl() {
		return System.getProperty("torberel.catalog.url", "http://127.0.0.1:8080/catalog?");
	}

	/** Saves what url returns in target; an HTTP error status throws IOException. */
	public static void download(URL url, File target) throws IOException {
		URLConnection connection = url.openConnection();
		connection.setConnectTimeout(10000);
		connection.setReadTimeout(60000);
		if (connection instanceof HttpURLConnection) {
			int status = ((HttpURLConnection) connection).getResponseCode();
			if (status >= 400) throw new IOException("HTTP " + status + " for " + url);
		}
		File dir = target.getAbsoluteFile().getParentFile();
		if (dir != null && !dir.exists()) dir.mkdirs();
		try (InputStream in = connection.getInputStream()) {
			Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	/** text encoded for a URL query (UTF-8). */
	public static String encode(String text) {
		return URLEncoder.encode(text, StandardCharsets.UTF_8);
	}
}
