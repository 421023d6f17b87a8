package com.torberel.client.network;

import com.torberel.utils.AppSettings;

import java.io.File;
import java.util.Locale;

/**
 * A computer that can hold projects, known by its network name. The local computer is
 * AppSettings.localComputer; networked ones are RemoteComputers.
 */
public class ComputerInfo {

	private String name = null;

	public ComputerInfo(String name) {
		this.name = name;
	}

	public String getName() {
		return this.name;
	}

	/**
	 * The share through which this computer's home folders are reached: it stands for the drive and
	 * the first folder of the home path ("C:\Users\bob" is reached as \\computer\Users\bob, or
	 * /Volumes/Users/bob on a Mac), so it is named after that first folder.
	 */
	public File getShareDir() {
		String home = NetworkChecker.resolve(new File(AppSettings.homeDir)).getPath();
		String path = home.substring(home.indexOf(":") + 1);
		while (path.startsWith(File.separator)) {
			path = path.substring(File.separator.length());
		}
		int end = path.indexOf(File.separator);
		return new File(end < 0 ? path : path.substring(0, end));
	}

	public String toString() {
		return this.name;
	}

	/**
	 * Computer names are compared without regard to case, as the network does.
	 */
	public boolean equals(Object o) {
		if (!(o instanceof ComputerInfo)) return false;
		String other = ((ComputerInfo) o).name;
		if (this.name == null) return other == null;
		return this.name.equalsIgnoreCase(other);
	}

	public int hashCode() {
		return (this.name == null ? 0 : this.name.toLowerCase(Locale.ROOT).hashCode());
	}
}
