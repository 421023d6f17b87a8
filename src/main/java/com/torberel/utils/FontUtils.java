package com.torberel.utils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

/**
 * Small helpers despite the name: connection checks, closing a dialog from any thread, and
 * splitting text on a literal separator.
 */
public class FontUtils {

	/** The font families installed, for the font choosers. */
	public static String[] getFontNames() {
		return java.awt.GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
	}

	/** value rounded to that many digits after the point (half up); 0 digits gives a whole number. */
	public static double round(double value, int digits) {
		double scale = Math.pow(10, digits);
		return Math.round(value * scale) / scale;
	}

	/** milliseconds a server may take to answer a connection check */
	private static final int TIMEOUT = 3000;

	/**
	 * True when the lab directory that a lab search asks answers (the check before "Find More
	 * Labs"). Its address is the system property torberel.labdirectory.url, as for LabSearch.
	 */
	public static boolean isConnected() {
		return isReachable(System.getProperty("torberel.labdirectory.url", "http://127.0.0.1:8765"));
	}

	/** True when url answers within a few seconds (any HTTP status counts as an answer). */
	public static boolean isReachable(String url) {
		try {
			URLConnection connection = new URL(url).openConnection();
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			if (connection instanceof HttpURLConnection) {
				HttpURLConnection http = (HttpURLConnection) connection;
				http.setRequestMethod("HEAD");
				http.getResponseCode();
				http.disconnect();
			} else {
				connection.connect();
			}
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/** Hides the dialog at once and disposes of it on the event thread. */
	public static void closeDialog(final JDialog dialog) {
		dialog.setVisible(false);
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				dialog.dispose();
			}
		});
	}

	/** The parts of text between the separators, without empty parts. */
	public static ArrayList split(String text, String separator) {
		ArrayList parts = new ArrayList();
		int start = 0;
		while (start <= text.length()) {
			int end = text.indexOf(separator, start);
			if (end < 0) end = text.length();
			if (end > start) parts.add(text.substring(start, end));
			start = end + separator.length();
		}
		return parts;
	}
}
