// Calls to the registration server over plain HTTP: the list of products registered to a registration code.
package com.torberel.client.webalbum;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

public class WebAlbumService {
	/** System property holding the registration server's address (scheme, host and port, no trailing slash). */
	public static final String SERVER_URL_PROPERTY = "torberel.registration.url";
	/** The registration server on this machine (the stand-in in stubs/ listens there). */
	public static final String DEFAULT_SERVER_URL = "http://127.0.0.1:17081";
	
	private static final int CONNECT_TIMEOUT = 10000;
	private static final int READ_TIMEOUT = 20000;
	
	public static String getServerUrl() {
		String url = System.getProperty(SERVER_URL_PROPERTY, DEFAULT_SERVER_URL).trim();
		while(url.endsWith("/"))
			url = url.substring(0, url.length()-1);
		return url;
	}
	
	/**
	 * Asks the registration server which products are registered to the code. The reply is one
	 * entry a line: "<product code>[,<mark 0|1>]" for each registered product, plus "accept" when
	 * the server accepted the query. A reply without "accept" is a refusal and is returned as it
	 * came; the caller decides. Throws IOException when the server can't be reached or answers
	 * with an HTTP error.
	 */
	public static ArrayList<String> getRegisteredComponents(String registrationCode) throws IOException {
		String code = registrationCode==null ? "" : registrationCode;
		URL url = new URL(getServerUrl() + "/registered_components?u=" + URLEncoder.encode(code, "UTF-8"));
		
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setConnectTimeout(CONNECT_TIMEOUT);
		connection.setReadTimeout(READ_TIMEOUT);
		try {
			int status = connection.getResponseCode();
			if(status != HttpURLConnection.HTTP_OK)
				throw new IOException("Registration server answered HTTP " + status + " " + connection.getResponseMessage());
			
			ArrayList<String> components = new ArrayList<String>();
			BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
			try {
				String line;
				while((line = in.readLine()) != null) {
					line = line.trim();
					if(line.length() > 0)
						components.add(line);
				}
			} finally {
				in.close();
			}
			return components;
		} finally {
			connection.disconnect();
		}
	}
	
	/** The registration dialog's name for {@link #getRegisteredComponents(String)}. */
	public static ArrayList<String> fetchRegistrations(String registrationCode) throws IOException {
		return getRegisteredComponents(registrationCode);
	}
}
