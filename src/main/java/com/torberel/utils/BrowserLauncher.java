// Opens a web page in the system browser (java.awt.Desktop); where no browser can be had it only prints why.
package com.torberel.utils;

import java.awt.Desktop;
import java.net.URI;

public class BrowserLauncher {
	
	public static void openUrl(String url) {
		// The query may carry the account password: only the page itself is printed.
		String page = url.indexOf('?') > -1 ? url.substring(0, url.indexOf('?')) : url;
		try {
			if(!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
				System.err.println("BrowserLauncher: no browser available to open " + page);
				return;
			}
			Desktop.getDesktop().browse(new URI(url));
		} catch (Exception e) {
			System.err.println("BrowserLauncher: unable to open " + page + ": " + e);
		}
	}
}
