package com.torberel.utils;

import com.torberel.client.network.ComputerInfo;
import com.torberel.client.network.NetworkChecker;
import com.torberel.client.network.RemoteComputer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * The program's settings, kept in settings.properties in the data folder (AppPaths.DATA_DIR), and
 * the folders of its data. Every get...Dir() creates its folder when it is missing.
 */
public class AppSettings {

	/** The program version written into orders. */
	public static final String APP_VERSION = "5.1.0";

	public static boolean isMac = System.getProperty("os.name", "").toLowerCase().startsWith("mac");

	/** True on an X Windows desktop (neither Mac nor Windows): album pages open their menu on a long press. */
	public static boolean isXWindows = !isMac && !System.getProperty("os.name", "").toLowerCase().startsWith("windows");

	/** The user's home folder. */
	public static String homeDir = System.getProperty("user.home");

	/** This computer. */
	public static final ComputerInfo localComputer = new ComputerInfo(localHostName());

	/** The folder of the price lists; getPriceListDir() creates it. */
	public static final File priceListDir = new File(AppPaths.DATA_DIR, "pricelists");

	/** Smaller dialog layouts (setting compact-layout). */
	public static boolean compactLayout = false;

	/** The alternative mode of the registration pages (setting alt-mode). */
	public static boolean altMode = false;

	private static final String SETTINGS_FILE = "settings.properties";

	private static final Properties settings = new Properties();

	/** The networked computers named in the setting remote-computers. */
	private static List remoteComputers = new ArrayList();

	/** The computer whose project is in use; null stands for this computer. */
	private static ComputerInfo currentComputer = null;

	/**
	 * Makes the data folder and reads settings.properties when there is one. Settings it lacks
	 * keep their defaults.
	 */
	public static synchronized void load() {
		makeDir(new File(AppPaths.DATA_DIR));
		File file = new File(AppPaths.DATA_DIR, SETTINGS_FILE);
		if (file.exists()) {
			try (InputStream in = new FileInputStream(file)) {
				settings.load(in);
			} catch (IOException e) {
				System.err.println("Could not read the settings " + file + ": " + e);
			}
		}
		compactLayout = getBoolean("compact-layout", false);
		altMode = getBoolean("alt-mode", false);
		List computers = new ArrayList();
		String[] names = getList("remote-computers");
		for (int i = 0; i < names.length; i++) {
			computers.add(new RemoteComputer(names[i]));
		}
		remoteComputers = computers;
	}

	/**
	 * Writes the settings to settings.properties in the data folder.
	 */
	public static synchronized void save() {
		settings.setProperty("compact-layout", String.valueOf(compactLayout));
		settings.setProperty("alt-mode", String.valueOf(altMode));
		File dir = makeDir(new File(AppPaths.DATA_DIR));
		try (OutputStream out = new FileOutputStream(new File(dir, SETTINGS_FILE))) {
			settings.store(out, "Torberel client settings");
		} catch (IOException e) {
			System.err.println("Could not write the settings in " + dir + ": " + e);
		}
	}

	public static void saveSettings() {
		save();
	}

	static boolean getBoolean(String key, boolean defaultValue) {
		return Boolean.valueOf(settings.getProperty(key, String.valueOf(defaultValue))).booleanValue();
	}

	static void setBoolean(String key, boolean value) {
		settings.setProperty(key, String.valueOf(value));
	}

	private static int getInt(String key, int defaultValue) {
		try {
			return Integer.parseInt(settings.getProperty(key, String.valueOf(defaultValue)).trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	/** A comma-separated setting, without empty items. */
	private static String[] getList(String key) {
		String value = settings.getProperty(key, "");
		List items = new ArrayList();
		String[] parts = value.split(",");
		for (int i = 0; i < parts.length; i++) {
			if (parts[i].trim().length() > 0) items.add(parts[i].trim());
		}
		return (String[]) items.toArray(new String[items.size()]);
	}

	/** The lab chosen last for a new project, or "" when none was chosen. */
	public static String getDefaultLabId() {
		return settings.getProperty("default-lab-id", "");
	}

	public static void setDefaultLabId(String labId) {
		if (labId == null) settings.remove("default-lab-id");
		else settings.setProperty("default-lab-id", labId);
	}

	public static void setCurrentLabId(String labId) {
		setDefaultLabId(labId);
	}

	/** The groups every new project starts with (setting default-groups); none by default. */
	public static String[] getDefaultGroups() {
		return getList("default-groups");
	}

	public static String[] getDefaultGroupNames() {
		return getDefaultGroups();
	}

	/** The networked computers whose projects can be opened; empty by default. */
	public static List getRemoteComputers() {
		return remoteComputers;
	}

	public static List getNetworkedComputers() {
		return getRemoteComputers();
	}

	/** Records the computer whose project is opened or created. */
	public static void setCurrentComputer(ComputerInfo computer) {
		currentComputer = computer;
	}

	public static void setProjectComputer(ComputerInfo computer) {
		setCurrentComputer(computer);
	}

	public static boolean isCustomerIdEnabled() {
		return getBoolean("customer-id-enabled", false);
	}

	public static boolean isResolutionCheckEnabled() {
		return getBoolean("resolution-check", true);
	}

	/** The column images are sorted by (0 is the name). */
	public static int getImageSortOrder() {
		return getInt("image-sort-order", 0);
	}

	/** 0 sorts ascending, 1 descending. */
	public static int getImageSortDirection() {
		return getInt("image-sort-direction", 0);
	}

	/** "sort_images_via_ordered_images" puts the images of an order in album order. */
	public static String getImageSortMode() {
		return settings.getProperty("image-sort-mode", "");
	}

	public static String getStudioName() {
		return settings.getProperty("studio-name", "");
	}

	public static String getAccountNumber() {
		return settings.getProperty("account-number", "");
	}

	public static String getEmailAddress() {
		return settings.getProperty("email-address", "");
	}

	public static String getPhoneNumber() {
		return settings.getProperty("phone-number", "");
	}

	public static String getContactName() {
		return settings.getProperty("contact-name", "");
	}

	/** The account password that goes with the registration code, or "". */
	public static String getPassword() {
		return settings.getProperty("account-password", "");
	}

	public static boolean isWorkingWithLowRes() {
		return getBoolean("working-with-low-res", false);
	}

	public static boolean isLegacyOrderExportEnabled() {
		return getBoolean("legacy-order-export", false);
	}

	/** The program's own folder (the working folder it was started in). */
	public static File getUserDir() {
		return new File(System.getProperty("user.dir"));
	}

	/**
	 * The data folder of a computer as seen from here: the local one, or for a networked computer
	 * the same path reached through its share (\\computer\Users\bob\... or /Volumes/Users/bob/...).
	 */
	public static File getComputerDir(ComputerInfo computer) {
		File data = new File(AppPaths.DATA_DIR);
		if (computer == null || computer.equals(localComputer)) return makeDir(data);
		String path = NetworkChecker.resolve(data).getPath();
		path = path.substring(path.indexOf(':') + 1);
		if (isMac) return new File("/Volumes" + path);
		return new File("\\\\" + computer.getName() + path);
	}

	public static File getProjectsDir() {
		return makeDir(new File(AppPaths.DATA_DIR, "projects"));
	}

	public static File getProjectsDirectory() {
		return getProjectsDir();
	}

	/** The projects folder of a computer as seen from here (this computer's for null). */
	public static File getProjectsDir(ComputerInfo computer) {
		if (computer == null || computer.equals(localComputer)) return getProjectsDir();
		return new File(getComputerDir(computer), "projects");
	}

	/** The project listing: one entry per project, named after the project folder. */
	public static File getProjectListingDir() {
		return makeDir(new File(getProjectsDir(), "ProjectNameFiles"));
	}

	public static File getProjectListDirectory() {
		return getProjectListingDir();
	}

	/** The project listing of a computer as seen from here (this computer's for null). */
	public static File getProjectListingDir(ComputerInfo computer) {
		if (computer == null || computer.equals(localComputer)) return getProjectListingDir();
		return new File(getProjectsDir(computer), "ProjectNameFiles");
	}

	/**
	 * The project listing of the computer in use (setCurrentComputer), whose entry of a project is
	 * touched when the project opens.
	 */
	public static File getRecentProjectsDir() {
		return getProjectListingDir(currentComputer);
	}

	public static File getLabDir() {
		return makeDir(new File(AppPaths.DATA_DIR, "labs"));
	}

	public static File getLabDirectory() {
		return getLabDir();
	}

	public static File getPackagesDir() {
		return makeDir(new File(AppPaths.DATA_DIR, "packages"));
	}

	public static File getPriceListDir() {
		return makeDir(priceListDir);
	}

	public static File getTempDir() {
		return makeDir(new File(AppPaths.DATA_DIR, "temp"));
	}

	public static File getProjectFile(File projectDir) {
		return new File(projectDir, "project.xml");
	}

	public static File getImageDataDir(File projectDir) {
		return makeDir(new File(projectDir, "imagedata"));
	}

	public static File getImagesDir(File projectDir) {
		return makeDir(new File(projectDir, "images"));
	}

	private static File makeDir(File dir) {
		if (!dir.exists()) dir.mkdirs();
		return dir;
	}

	private static String localHostName() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (IOException e) {
			return "localhost";
		}
	}
}
