package com.torberel.client.projectionsales;

import com.torberel.utils.AppPaths;

import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * The projection-sales preferences: whether the lab's order forms are set up, and the lab file
 * projection sales use. They are kept in ProjectionSales.properties in the data folder. Also finds
 * the screen the projection-sales window covers.
 */
public class DeviceHelper {

	private static final File PREFS_FILE = new File(AppPaths.DATA_DIR, "ProjectionSales.properties");
	private static final String LAB_SETUP_KEY = "lab-setup";
	private static final String LAB_FILE_KEY = "lab-file";

	private static boolean labSetup = false;
	private static File labFile = null;

	static {
		refresh();
	}

	/** The screen with that number (0 the first), or the default screen when there is no such screen. */
	public static GraphicsDevice getScreenDevice(int index) {
		GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
		GraphicsDevice[] devices = env.getScreenDevices();
		return (index >= 0 && index < devices.length) ? devices[index] : env.getDefaultScreenDevice();
	}

	public static synchronized boolean isLabSetup() {
		return labSetup;
	}

	public static synchronized void setLabSetup(boolean setup) {
		labSetup = setup;
	}

	/**
	 * The lab file projection sales use, or null when none is chosen.
	 */
	public static synchronized File getLabFile() {
		return labFile;
	}

	/**
	 * Makes an existing lab file the one projection sales use, and saves the choice.
	 */
	public static synchronized void loadLabFile(File file) {
		if (file == null || !file.isFile()) {
			System.err.println("No lab file " + file + " for projection sales");
			return;
		}
		labFile = file;
		savePreferences();
	}

	public static synchronized void savePreferences() {
		Properties props = new Properties();
		props.setProperty(LAB_SETUP_KEY, String.valueOf(labSetup));
		if (labFile != null) props.setProperty(LAB_FILE_KEY, labFile.getPath());
		try {
			PREFS_FILE.getParentFile().mkdirs();
			OutputStream out = new FileOutputStream(PREFS_FILE);
			try {
				props.store(out, "projection sales preferences");
			} finally {
				out.close();
			}
		} catch (IOException e) {
			System.err.println("Couldn't save " + PREFS_FILE + ": " + e);
		}
	}

	/**
	 * Reads the saved preferences again; without a preferences file nothing is set up.
	 */
	public static synchronized void refresh() {
		Properties props = new Properties();
		if (PREFS_FILE.isFile()) {
			try {
				InputStream in = new FileInputStream(PREFS_FILE);
				try {
					props.load(in);
				} finally {
					in.close();
				}
			} catch (IOException e) {
				System.err.println("Couldn't read " + PREFS_FILE + ": " + e);
			}
		}
		labSetup = Boolean.valueOf(props.getProperty(LAB_SETUP_KEY, "false")).booleanValue();
		String path = props.getProperty(LAB_FILE_KEY);
		labFile = (path == null ? null : new File(path));
	}
}
