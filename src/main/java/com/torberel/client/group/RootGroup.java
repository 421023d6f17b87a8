package com.torberel.client.group;

// The albums root: the images of all the project's album groups, album after album, which gives
// the album order of the project's images.

import com.torberel.client.ImageProject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class RootGroup extends ImageGroup {

	private static final String NAME = "Albums";

	public RootGroup(ImageProject project) {
		super(NAME, project);
	}

	/** The album groups' images in the project's album order, each image once. */
	public ArrayList getImages() {
		ArrayList ret = new ArrayList();
		Set seen = new HashSet();
		for (Iterator i = project.getRankedGroups().iterator(); i.hasNext();) {
			Object group = i.next();
			if (group instanceof AlbumGroup) {
				for (Iterator j = ((AlbumGroup)group).getImages().iterator(); j.hasNext();) {
					Object item = j.next();
					if (seen.add(item)) ret.add(item);
				}
			}
		}
		return ret;
	}
}
