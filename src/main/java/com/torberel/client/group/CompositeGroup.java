package com.torberel.client.group;

// The project's "Composite Images": the images that have a composite template (see
// CompositeTemplates).

import com.torberel.client.ImageProject;
import com.torberel.client.album.flush.CompositeTemplates;

public class CompositeGroup extends ImageGroup {

	private static final String NAME = "Composite Images";

	public CompositeGroup(ImageProject project) {
		super(NAME, project);
		images.addAll(CompositeTemplates.getCompositeImages(project));
	}
}
