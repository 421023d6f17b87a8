package com.torberel.core.file;

import com.torberel.utils.AppSettings;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Who takes a DirectoryLock: the name of this computer, which is written into the locks it holds.
 */
public class LockContext {

	private String computerName = null;

	public LockContext() {
		if (AppSettings.localComputer != null && AppSettings.localComputer.getName() != null) {
			this.computerName = AppSettings.localComputer.getName();
		} else {
			try {
				this.computerName = InetAddress.getLocalHost().getHostName();
			} catch (UnknownHostException e) {
				this.computerName = "localhost";
			}
		}
	}

	public String getComputerName() {
		return this.computerName;
	}
}
