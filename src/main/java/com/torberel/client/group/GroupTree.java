package com.torberel.client.group;

/**
 * A node of the project's tree of groups: what a GroupListener shows.
 */
public interface GroupTree {
}
