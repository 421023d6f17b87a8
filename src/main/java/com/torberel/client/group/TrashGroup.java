package com.torberel.client.group;

// The project's "Trash": trashed images, taken out of every other group, until a trash job
// deletes them.

import com.torberel.client.ImageProject;
import com.torberel.utils.ImageItem;

import java.util.ArrayList;
import java.util.Iterator;

public class TrashGroup extends ImageGroup {

	private static final String NAME = "Trash";

	public TrashGroup(ImageProject project) {
		super(NAME, project);
	}

	/**
	 * Marks the image trashed, takes it out of All Images, Ungrouped, the user groups and the
	 * rankings, and puts it in the trash.
	 */
	public void trash(ImageItem image) {
		image.setTrashed(true);
		ArrayList others = new ArrayList();
		others.add(project.getAllImagesGroup());
		others.add(project.getUngroupedGroup());
		Object[] groups = project.getGroups();
		for (int i = 0; i < groups.length; i++) others.add(groups[i]);
		others.addAll(project.getRankedGroups());
		for (Iterator i = others.iterator(); i.hasNext();) {
			ImageGroup group = (ImageGroup)i.next();
			if (group != null) group.removeImage(image, true);
		}
		addImage(image);
	}

	/** Puts the images in the trash (see trash). */
	public void addImages(ImageItem[] items) {
		if (items == null) return;
		for (int i = 0; i < items.length; i++) {
			if (!contains(items[i])) trash(items[i]);
		}
	}

	/** An image in the trash is in no other group. */
	public boolean isExclusive() {
		return true;
	}

	/** Deletes the images for good, one trash job after the other, on the calling thread. */
	public void deleteImages(ImageItem[] items) {
		for (int i = 0; i < items.length; i++) {
			createTrashJob(items[i]).run();
		}
	}

	/**
	 * A thread, not yet started, that deletes a trashed image for good: it leaves the trash and
	 * the project, and its files in the project folder are deleted. The user's original stays.
	 */
	public Thread createTrashJob(final ImageItem image) {
		return new Thread() {
			public void run() {
				removeImage(image, true);
				project.removeImage(image);
				image.deleteFiles();
			}
		};
	}
}
