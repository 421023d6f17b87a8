package com.torberel.client.group;

// An album: the ordered images of one album, saved as an "Album - " group file. The project
// keeps album groups with its rankings.

import com.torberel.client.ImageProject;

import java.io.File;

public class AlbumGroup extends RankedGroup {

	public AlbumGroup(File groupFile, ImageProject project) {
		super(groupFile, project);
	}

	/** An image may be in several albums. */
	public boolean isExclusive() {
		return false;
	}
}
