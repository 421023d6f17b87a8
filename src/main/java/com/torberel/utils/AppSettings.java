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

	/**
	 * The local folder where the networked computers' shares are reached (system property
	 * torberel.share.folder, else the setting share-folder), in place of \\computer or /Volumes;
	 * null when neither is set.
	 */
	public static File shareFolder = null;

	/** This computer. */
	public static final ComputerInfo localComputer = new ComputerInfo(localHostName());

	/** The folder of the price lists; getPriceListDir() creates it. */
	public static final File priceListDir = new File(AppPaths.DATA_DIR, "pricelists");

	/** Smaller dialog layouts (setting compact-layout). */
	public static boolean compactLayout = false;

	/** Shorter column headings in the quantity list of the crop editor. */
	public static boolean compactHeaders = false;

	/** The alternative mode of the registration pages (setting alt-mode). */
	public static boolean altMode = false;

	/** Taller rows and wider buttons in the composite dialogs (setting large-components). */
	public static boolean largeComponents = false;

	/** Alt with a click opens the template lists' menus too (setting alt-click-popup). */
	public static boolean altClickPopup = false;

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
		largeComponents = getBoolean("large-components", false);
		altClickPopup = getBoolean("alt-click-popup", false);
		List computers = new ArrayList();
		String[] names = getList("remote-computers");
		for (int i = 0; i < names.length; i++) {
			computers.add(new RemoteComputer(names[i]));
		}
		remoteComputers = computers;
		String share = System.getProperty("torberel.share.folder", settings.getProperty("share-folder", ""));
		shareFolder = (share.trim().length() == 0 ? null : new File(share.trim()));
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

	/** The groups every new project starts with (setting default-groups); none by default. */
	public static String[] getDefaultGroups() {
		return getList("default-groups");
	}

	/** The networked computers whose projects can be opened; empty by default. */
	public static List getRemoteComputers() {
		return remoteComputers;
	}

	/**
	 * Adds a networked computer to the list kept in the setting remote-computers (save() writes
	 * it); a name already listed is not added again.
	 */
	public static synchronized void addRemoteComputer(String name) {
		RemoteComputer computer = new RemoteComputer(name);
		if (remoteComputers.contains(computer)) return;
		List computers = new ArrayList(remoteComputers);
		computers.add(computer);
		remoteComputers = computers;
		String names = settings.getProperty("remote-computers", "").trim();
		settings.setProperty("remote-computers", (names.length() == 0 ? name : names + "," + name));
	}

	/** Records the computer whose project is opened or created. */
	public static void setCurrentComputer(ComputerInfo computer) {
		currentComputer = computer;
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

	/** Longest side of the light table's thumbnails in pixels. */
	public static int getThumbnailSize() {
		return getInt("thumbnail-size", 125);
	}

	/** The light table shows the image names under the thumbnails. */
	public static boolean isShowCaptions() {
		return getBoolean("show-captions", true);
	}

	/** The light table shows the image names as tooltips. */
	public static boolean isShowTooltips() {
		return getBoolean("show-tooltips", false);
	}

	/** The light table draws a drop shadow behind the thumbnails. */
	public static boolean isShowShadows() {
		return getBoolean("show-shadows", true);
	}

	/** The light table's background colour (RGB). */
	public static int getBackgroundRgb() {
		return getInt("background-rgb", 0x404040);
	}

	/** The colour of the light table's captions and selection (RGB). */
	public static int getTextRgb() {
		return getInt("text-rgb", 0xFFFFFF);
	}

	/** The image view steps through the current order's images rather than the group's. */
	public static boolean useCurrentOrder() {
		return getBoolean("use-current-order", false);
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

	/** The program images are edited in (setting editor-path), or "" when none was chosen. */
	public static String getEditorPath() {
		return settings.getProperty("editor-path", "");
	}

	public static void setEditorPath(String path) {
		settings.setProperty("editor-path", path);
	}

	/** True when images are kept on a networked computer and copied here to be edited. */
	public static boolean isOffloadImages() {
		return getBoolean("offload-images", false);
	}

	/** Prices are shown beside the sizes in the crop editor. */
	public static boolean showPrices() {
		return getBoolean("show-prices", true);
	}

	/** Sizes that cannot be ordered for a crop are shown gray rather than white. */
	public static boolean grayOutDisabled() {
		return getBoolean("gray-out-disabled", true);
	}

	/** The remembered answer to "Add Crop Mask" (0 add, 1 do not), or -1 to ask. */
	public static int getAddMaskChoice() {
		return getInt("add-mask-choice", -1);
	}

	public static void setAddMaskChoice(int choice) {
		settings.setProperty("add-mask-choice", String.valueOf(choice));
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
	 * the same path reached through its share (\\computer\Users\bob\... or /Volumes/Users/bob/...,
	 * or under shareFolder when it is set).
	 */
	public static File getComputerDir(ComputerInfo computer) {
		File data = new File(AppPaths.DATA_DIR);
		if (computer == null || computer.equals(localComputer)) return makeDir(data);
		String path = NetworkChecker.resolve(data).getPath();
		path = path.substring(path.indexOf(':') + 1);
		if (shareFolder != null) return new File(shareFolder, path);
		if (isMac) return new File("/Volumes" + path);
		return new File("\\\\" + computer.getName() + path);
	}

	/** True when the project in use is on a networked computer. */
	public static boolean isRemoteClient() {
		return currentComputer instanceof RemoteComputer;
	}

	/**
	 * A file of the networked computer in use, named by its path there, as reached from here
	 * through its share (the rule of getComputerDir); other files as they are.
	 */
	public static File getComputerFile(File file) {
		if (!isRemoteClient()) return file;
		String path = file.getPath();
		path = path.substring(path.indexOf(':') + 1);
		if (shareFolder != null) return new File(shareFolder, path);
		if (isMac) return new File("/Volumes" + path);
		return new File("\\\\" + currentComputer.getName() + path);
	}

	public static File getProjectsDir() {
		return makeDir(new File(AppPaths.DATA_DIR, "Projects"));
	}

	/** The projects folder of a computer as seen from here (this computer's for null). */
	public static File getProjectsDir(ComputerInfo computer) {
		if (computer == null || computer.equals(localComputer)) return getProjectsDir();
		return new File(getComputerDir(computer), "Projects");
	}

	/** The project listing: one entry per project, named after the project folder. */
	public static File getProjectListingDir() {
		return makeDir(new File(getProjectsDir(), "ProjectNameFiles"));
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

	public static File getPackagesDir() {
		return makeDir(new File(AppPaths.DATA_DIR, "packages"));
	}

	public static File getPriceListDir() {
		return makeDir(priceListDir);
	}

	/** Pixels per inch of exported composites when ImageMain.useAppDpi is set (setting dpi). */
	public static int getDpi() {
		return getInt("dpi", 200);
	}

	/** The folder files were last saved in (the home folder at first). */
	public static File getLastFolder() {
		return new File(settings.getProperty("last-folder", homeDir));
	}

	public static void setLastFolder(File folder) {
		settings.setProperty("last-folder", folder.getPath());
	}

	/** The templates of the composite designer, one folder each. */
	public static File getTemplatesFolder() {
		return makeDir(new File(AppPaths.DATA_DIR, "templates"));
	}

	/** The folder the last Photoshop or background file was imported from (the home folder at first). */
	public static String getImportDirectory() {
		return settings.getProperty("import-directory", homeDir);
	}

	public static void setImportDirectory(String dir) {
		settings.setProperty("import-directory", dir);
	}

	/** How the composite canvas draws: 0 fast, 1 smooth (setting display-quality). */
	public static int getDisplaySetting() {
		return getInt("display-quality", 1);
	}

	/** Whether the "Save when finished" reminder follows a new lab composite. */
	public static boolean isSaveReminderEnabled() {
		return getBoolean("save-reminder", true);
	}

	public static void setSaveReminderEnabled(boolean enabled) {
		setBoolean("save-reminder", enabled);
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
