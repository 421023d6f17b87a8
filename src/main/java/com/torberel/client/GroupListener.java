package com.torberel.client;

import com.torberel.client.group.GroupTree;

/**
 * A panel that shows one group of the project at a time.
 */
public interface GroupListener {
	/** The group shown. */
	public GroupTree getCurrentGroup();
}
