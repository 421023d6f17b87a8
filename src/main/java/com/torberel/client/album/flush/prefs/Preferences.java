package com.torberel.client.album.flush.prefs;

import com.torberel.utils.AppPaths;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * The composite canvas's view settings: "Ruler", "LayerGuides", "CustomGuides" and "SnapToGrid"
 * (Boolean), kept in composite-view.properties in the data folder.
 */
public class Preferences {

	private static final String[] KEYS = {"Ruler", "LayerGuides", "CustomGuides", "SnapToGrid"};
	private static final boolean[] DEFAULTS = {true, true, false, false};

	private File file = new File(AppPaths.DATA_DIR, "composite-view.properties");
	private Properties values = new Properties();

	/** Reads the saved settings; a missing or unreadable file gives the defaults. */
	public Preferences() {
		for (int i = 0; i < KEYS.length; i++)
			values.setProperty(KEYS[i], String.valueOf(DEFAULTS[i]));
		if (file.exists()) {
			try {
				InputStream in = new FileInputStream(file);
				try {
					values.load(in);
				} finally {
					in.close();
				}
			} catch (IOException e) {
				System.err.println("Could not read " + file + ": " + e);
			}
		}
	}

	/** The setting as a Boolean, or null for an unknown key. */
	public Object get(String key) {
		String value = values.getProperty(key);
		return value == null ? null : Boolean.valueOf(value);
	}

	/** Sets a setting and saves them all. */
	public void put(String key, boolean value) {
		values.setProperty(key, String.valueOf(value));
		file.getParentFile().mkdirs();
		try {
			OutputStream out = new FileOutputStream(file);
			try {
				values.store(out, "Composite view settings");
			} finally {
				out.close();
			}
		} catch (IOException e) {
			System.err.println("Could not write " + file + ": " + e);
		}
	}
}
