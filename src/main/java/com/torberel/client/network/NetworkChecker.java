package com.torberel.client.network;

import com.torberel.utils.AppSettings;
import com.torberel.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Checks that a networked computer can be reached, switches the settings back to the local
 * computer, and copies files to and from a networked computer through its share.
 */
public class NetworkChecker {

	/** milliseconds allowed for a computer to answer */
	private static final int TIMEOUT = 2000;

	/** the file-sharing port a computer holding shared projects listens on */
	private static final int SHARE_PORT = 445;

	/**
	 * True when the name resolves and the computer answers, either to a reachability probe or on
	 * its file-sharing port. This computer's own addresses always count as reachable.
	 */
	public static boolean isReachable(String computer) {
		if (computer == null || computer.trim().length() == 0) return false;
		try {
			InetAddress address = InetAddress.getByName(computer.trim());
			if (address.isLoopbackAddress() || address.isAnyLocalAddress()) return true;
			if (address.isReachable(TIMEOUT)) return true;
			Socket socket = new Socket();
			try {
				socket.connect(new InetSocketAddress(address, SHARE_PORT), TIMEOUT);
				return true;
			} finally {
				socket.close();
			}
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Makes the local computer the one whose projects are used.
	 */
	public static void useLocal() {
		AppSettings.setCurrentComputer(AppSettings.localComputer);
	}

	/**
	 * The real form of a path: links and relative parts resolved. A path that cannot be resolved
	 * is returned in its absolute form.
	 */
	public static File resolve(File file) {
		try {
			return file.getCanonicalFile();
		} catch (IOException e) {
			return file.getAbsoluteFile();
		}
	}

	/**
	 * Copies a file of the networked computer in use (named by its path there, reached through its
	 * share) to a local file, making the local folder when it is missing. Returns false when the
	 * file could not be read or written.
	 */
	public static boolean downloadFile(File remote, File local) {
		return copy(AppSettings.getComputerFile(remote), local);
	}

	/**
	 * Writes a local file back to its place on the networked computer in use. Returns false when the copy
	 * failed.
	 */
	public static boolean uploadFile(File local, File remote) {
		return copy(local, AppSettings.getComputerFile(remote));
	}

	private static boolean copy(File from, File to) {
		try {
			File folder = to.getAbsoluteFile().getParentFile();
			if (folder != null) folder.mkdirs();
			FileUtils.copyFile(from, to);
			return true;
		} catch (IOException e) {
			System.err.println("Couldn't copy " + from + " to " + to + ": " + e);
			return false;
		}
	}
}
