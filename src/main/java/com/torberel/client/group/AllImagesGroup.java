package com.torberel.client.group;

// The project's "All Images": every image of the project that is not in the trash, in the order
// of its group file.

import com.torberel.client.ImageProject;
import com.torberel.utils.ImageItem;

public class AllImagesGroup extends ImageGroup {

	private static final String NAME = "All Images";

	public AllImagesGroup(ImageProject project) {
		super(NAME, project);
	}

	/**
	 * Images leave All Images only for the trash (TrashGroup.trash), so moving them to a group
	 * keeps them here.
	 */
	public void removeImages(ImageItem[] items) {
	}
}
