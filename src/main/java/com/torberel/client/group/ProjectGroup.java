package com.torberel.client.group;

// The project's "Ungrouped" group: the images of All Images that are in no user group.

import com.torberel.client.ImageProject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class ProjectGroup extends ImageGroup {

	private static final String NAME = "Ungrouped";

	public ProjectGroup(ImageProject project) {
		super(NAME, project);
	}

	/**
	 * Recomputes the images, in All Images order, that no user group holds. Rankings do not
	 * count as groups. The listeners are told when the list changed.
	 */
	public void refresh() {
		Set grouped = new HashSet();
		Object[] groups = project.getGroups();
		for (int i = 0; i < groups.length; i++) {
			grouped.addAll(((ImageGroup)groups[i]).getImages());
		}
		ArrayList fresh = new ArrayList();
		for (Iterator i = project.getAllImagesGroup().getImages().iterator(); i.hasNext();) {
			Object item = i.next();
			if (!grouped.contains(item)) fresh.add(item);
		}
		if (!fresh.equals(images)) {
			images.clear();
			images.addAll(fresh);
			fireChanged();
		}
	}
}
