package com.torberel.client.projectionsales;

import com.torberel.client.ImageProject;
import com.torberel.client.album.flush.Album;

/**
 * The page of the projection screen: one print of the project, edited on a ProjectionCanvas. It
 * is not a composite of the project (it has no image id), so the canvas never saves it as one.
 */
public class ProjectionPageEditor extends Album {

	public ProjectionPageEditor(ImageProject project, ProjectionCanvas canvas) {
		super(project, canvas);
	}
}
