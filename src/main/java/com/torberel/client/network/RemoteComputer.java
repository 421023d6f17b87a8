package com.torberel.client.network;

/**
 * A networked computer whose projects are reached through its share (see AppSettings.getComputerDir).
 */
public class RemoteComputer extends ComputerInfo {

	public RemoteComputer(String name) {
		super(name);
	}
}
