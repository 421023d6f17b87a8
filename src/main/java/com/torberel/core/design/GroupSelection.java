package com.torberel.core.design;

// The images selected in a project's groups, group by group: the view that
// ImageProject.buildSelectionView builds from the groups that hold a selection.

import com.torberel.client.ImageProject;
import com.torberel.client.group.ImageGroup;

public class GroupSelection {

	private ImageProject project;
	private ImageGroup[] groups;

	public GroupSelection(ImageProject project, ImageGroup[] groups) {
		this.project = project;
		this.groups = groups;
	}
}
