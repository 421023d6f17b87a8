package com.torberel.utils;

import java.io.InputStream;
import java.net.URL;

import javax.swing.ImageIcon;

/**
 * Loads icons and other resources that ship with the program (src/main/resources) by name.
 */
public class IconLoader {

	/** The icon of that name, or null (with a note on the error stream) when it is missing. */
	public static ImageIcon getIcon(String name) {
		URL url = IconLoader.class.getResource("/" + name);
		if (url == null) {
			System.err.println("Missing icon " + name);
			return null;
		}
		return new ImageIcon(url);
	}

	/** The resource of that name, or null when it is missing. */
	public static InputStream getResourceStream(String name) {
		return IconLoader.class.getResourceAsStream("/" + name);
	}
}
