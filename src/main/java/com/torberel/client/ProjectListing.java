package com.torberel.client;

import com.torberel.client.network.ComputerInfo;
import com.torberel.utils.AppSettings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * The listing of saved projects ("ProjectNameFiles"): one entry file per project, named after the
 * project directory, holding the project name, lab id and version as properties. An entry's
 * last-modified time is the project's recency.
 */
public class ProjectListing {

	private static final String NAME_KEY = "project-name";
	private static final String LAB_KEY = "lab-id";
	private static final String VERSION_KEY = "project-file-version";

	/**
	 * A listed project: where it is, what it is called and which lab it belongs to.
	 */
	public static class Entry {
		private ComputerInfo computer = null;
		private String name = null;
		private File directory = null;
		private String labId = null;
		private long modified = 0;

		public ComputerInfo getComputer() { return this.computer; }
		public String getName() { return this.name; }
		public File getDirectory() { return this.directory; }
		public String getLabId() { return this.labId; }
		public long getModified() { return this.modified; }

		public String toString() { return this.name; }
	}

	/**
	 * Writes the entry for a new project directory.
	 */
	public static void addProject(String projectName, String dirName, File listingDir, String labId, double version) throws IOException {
		listingDir.mkdirs();
		Properties props = new Properties();
		props.setProperty(NAME_KEY, projectName);
		if (labId != null) props.setProperty(LAB_KEY, labId);
		props.setProperty(VERSION_KEY, String.valueOf(version));
		store(props, new File(listingDir, dirName));
	}

	/**
	 * Records the lab a project was relinked to in its entry of this computer's listing. A missing
	 * or unwritable entry is reported and left alone.
	 */
	public static void updateLabId(String dirName, String labId) {
		File entry = new File(AppSettings.getProjectListingDir(), dirName);
		if (!entry.exists()) return;
		try {
			Properties props = load(entry);
			props.setProperty(LAB_KEY, labId);
			long modified = entry.lastModified();
			store(props, entry);
			// the relink is not a use of the project, so its recency stays as it was
			entry.setLastModified(modified);
		} catch (IOException e) {
			System.err.println("Couldn't update the project listing " + entry + ": " + e);
		}
	}

	/**
	 * The projects listed in listingDir whose directory still exists in projectsDir and whose lab
	 * is one of labIds (all labs when labIds is null or empty; entries without a lab always count).
	 * An unreadable listing folder throws IOException; an unreadable entry is skipped.
	 */
	public static List list(File listingDir, File projectsDir, ComputerInfo computer, List labIds) throws IOException {
		File[] files = listingDir.listFiles();
		if (files == null) throw new IOException("Can't read the project listing " + listingDir);
		List entries = new ArrayList();
		for (int i = 0; i < files.length; i++) {
			File dir = new File(projectsDir, files[i].getName());
			if (!files[i].isFile() || !dir.isDirectory()) continue;
			try {
				Properties props = load(files[i]);
				Entry entry = new Entry();
				entry.computer = computer;
				entry.directory = dir;
				entry.name = props.getProperty(NAME_KEY, files[i].getName());
				entry.labId = props.getProperty(LAB_KEY);
				entry.modified = files[i].lastModified();
				if (entry.labId == null || labIds == null || labIds.isEmpty() || labIds.contains(entry.labId)) {
					entries.add(entry);
				}
			} catch (IOException e) {
				System.err.println("Couldn't read the project listing entry " + files[i] + ": " + e);
			}
		}
		return entries;
	}

	private static Properties load(File file) throws IOException {
		Properties props = new Properties();
		InputStream in = new FileInputStream(file);
		try {
			props.load(in);
		} finally {
			in.close();
		}
		return props;
	}

	private static void store(Properties props, File file) throws IOException {
		OutputStream out = new FileOutputStream(file);
		try {
			props.store(out, "project listing entry");
		} finally {
			out.close();
		}
	}
}
