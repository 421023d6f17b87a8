package com.torberel.client.group;

// A named, ordered set of a project's images, saved as an XML file in <project>/groups/ and
// telling its listeners when its images change.

import com.torberel.client.ImageProject;
import com.torberel.utils.ImageItem;
import com.torberel.utils.XmlUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ImageGroup implements GroupTree {

	private static final String ROOT_TAG = "image-group";
	private static final String NAME_ATTR = "name";
	private static final String IMAGE_TAG = "image";
	private static final String ID_ATTR = "id";

	/**
	 * Told after every change to a group's images.
	 */
	public interface ImageGroupListener {
		public void groupChanged(ImageGroup group);
	}

	/**
	 * Orders images by a sort column and direction. Column 0 is the image name; column n is the
	 * image property ImageItem.PROPERTY_KEYS[n - 1] of the Tool Box sort, with the name breaking
	 * ties. Direction 0 is ascending, 1 descending. Null entries come first.
	 */
	public static class CompareImages implements Comparator {
		private int column;
		private int direction;

		public CompareImages(int column, int direction) {
			this.column = column;
			this.direction = direction;
		}

		public int compare(Object o1, Object o2) {
			int result;
			if (o1 == null || o2 == null) {
				result = (o1 == null ? (o2 == null ? 0 : -1) : 1);
			} else {
				String n1 = ((ImageItem)o1).getName();
				String n2 = ((ImageItem)o2).getName();
				result = compareProperty((ImageItem)o1, (ImageItem)o2);
				if (result == 0) result = String.CASE_INSENSITIVE_ORDER.compare(n1, n2);
				if (result == 0) result = n1.compareTo(n2);
			}
			return (direction == 1 ? -result : result);
		}

		/** The images compared by the column's property; 0 for the name column. */
		private int compareProperty(ImageItem i1, ImageItem i2) {
			if (column < 1 || column > ImageItem.PROPERTY_KEYS.length) return 0;
			String key = ImageItem.PROPERTY_KEYS[column - 1];
			if ("original-name".equals(key)) {
				return String.CASE_INSENSITIVE_ORDER.compare(i1.getOriginalFile().getName(), i2.getOriginalFile().getName());
			} else if ("file-date".equals(key)) {
				return Long.compare(i1.getOriginalFile().lastModified(), i2.getOriginalFile().lastModified());
			}
			return Long.compare(i1.getImportId(), i2.getImportId());
		}
	}

	/** True while the group file is read and its images resolved. */
	public boolean loading = false;

	/** While true, insertImages does not tell the listeners; the caller calls fireChanged(). */
	public boolean updating = false;

	protected String name;
	protected ImageProject project;
	protected ArrayList images = new ArrayList();

	private ArrayList listeners = new ArrayList();
	private ArrayList selection = new ArrayList();
	/** Image ids read from the group file and not yet matched to the project's images. */
	private ArrayList pendingIds = new ArrayList();

	public ImageGroup(String name, ImageProject project) {
		this.name = name;
		this.project = project;
	}

	/**
	 * Reads a saved group file. Its images are matched to the project's images later, by
	 * resolveImages(). A file that cannot be read gives an empty group named after the file.
	 */
	public ImageGroup(File groupFile, ImageProject project) {
		this(groupFile.getName(), project);
		read(groupFile);
	}

	/**
	 * Reads a group file and matches its images at once: the listed images take the file's
	 * order, and images of the group the file does not list follow in their present order.
	 */
	public void load(File groupFile, ImageProject project) {
		this.project = project;
		read(groupFile);
		resolveImages();
	}

	private void read(File groupFile) {
		loading = true;
		try {
			Document doc = XmlUtil.parse(groupFile);
			Element root = doc.getDocumentElement();
			String fileName = root.getAttribute(NAME_ATTR);
			if (fileName != null && !"".equals(fileName)) this.name = fileName;
			readAttributes(root);

			NodeList nl = root.getElementsByTagName(IMAGE_TAG);
			for (int i = 0; i < nl.getLength(); i++) {
				String id = ((Element)nl.item(i)).getAttribute(ID_ATTR);
				if (id != null && !"".equals(id)) pendingIds.add(id);
			}
		} catch (Exception e) {
			System.err.println("COULD NOT READ GROUP FILE " + groupFile + ": " + e);
		}
		loading = false;
	}

	/**
	 * Matches the ids read from the group file to the project's images. Ids with no image, and
	 * trashed images, are dropped. The Ungrouped group is then recomputed.
	 */
	public void resolveImages() {
		loading = true;
		ArrayList resolved = new ArrayList();
		Set seen = new HashSet();
		for (Iterator i = pendingIds.iterator(); i.hasNext();) {
			ImageItem item = project.getImageById((String)i.next());
			if (item != null && !item.isTrashed() && seen.add(item)) resolved.add(item);
		}
		pendingIds.clear();
		for (Iterator i = images.iterator(); i.hasNext();) {
			Object item = i.next();
			if (seen.add(item)) resolved.add(item);
		}
		images.clear();
		images.addAll(resolved);
		loading = false;
		project.refreshGroups();
	}

	/** Subclasses read their own attributes of the group file's root element here. */
	protected void readAttributes(Element root) {
	}

	/** Subclasses write their own attributes on the group file's root element here. */
	protected void writeAttributes(Element root) {
	}

	/**
	 * The group file: the root element names the group and holds one element per image, in the
	 * group's order, carrying the key the project finds the image by.
	 */
	public Document toDocument() {
		Document doc;
		try {
			doc = XmlUtil.newDocument();
		} catch (Exception e) {
			throw new IllegalStateException("Could not create the document for group " + name + ": " + e);
		}
		Element root = doc.createElement(ROOT_TAG);
		root.setAttribute(NAME_ATTR, name);
		writeAttributes(root);
		doc.appendChild(root);
		for (Iterator i = getImages().iterator(); i.hasNext();) {
			Element e = doc.createElement(IMAGE_TAG);
			e.setAttribute(ID_ATTR, ((ImageItem)i.next()).getImageId());
			root.appendChild(e);
		}
		return doc;
	}

	public String getName() {
		return name;
	}

	public String toString() {
		return name;
	}

	/** Groups are equal when their names are. */
	public boolean equals(Object other) {
		return (other instanceof ImageGroup) && name != null && name.equals(((ImageGroup)other).name);
	}

	public int hashCode() {
		return (name == null ? 0 : name.hashCode());
	}

	public ArrayList getImages() {
		return images;
	}

	/** The keys of the group's images, in the group's order (see ImageProject.getImageById). */
	public Collection getOrderedImageNames() {
		ArrayList ret = new ArrayList();
		for (Iterator i = getImages().iterator(); i.hasNext();) {
			ret.add(((ImageItem)i.next()).getImageId());
		}
		return ret;
	}

	/** The images selected in this group. */
	public ArrayList getSelection() {
		return selection;
	}

	public boolean contains(ImageItem image) {
		return getImages().contains(image);
	}

	public void addImage(ImageItem image) {
		addImage(image, true);
	}

	/**
	 * An image already in the group is not added again. With notify false the listeners are
	 * not told; fireChanged() tells them once after a batch.
	 */
	public void addImage(ImageItem image, boolean notify) {
		if (image == null || images.contains(image)) return;
		images.add(image);
		if (notify) fireChanged();
	}

	/** Adds the images not yet in the group and tells the listeners once, if any was added. */
	public void addImages(ImageItem[] items) {
		if (items == null) return;
		int before = images.size();
		for (int i = 0; i < items.length; i++) {
			addImage(items[i], false);
		}
		if (images.size() != before) fireChanged();
	}

	/**
	 * Moves the images (ImageItems), taken out of their places or added, between before and
	 * after; a null neighbour stands for the start or end of the group.
	 */
	public void insertImages(ArrayList items, ImageItem before, ImageItem after) {
		images.removeAll(items);
		int index = images.size();
		if (after != null && images.contains(after))
			index = images.indexOf(after);
		else if (before != null && images.contains(before))
			index = images.indexOf(before) + 1;
		else if (before == null)
			index = 0;
		images.addAll(index, items);
		if (!updating) fireChanged();
	}

	/** Puts the images in the order of the sort column and direction (see CompareImages). */
	public void sort(int column, int order) {
		Collections.sort(images, new CompareImages(column, order));
		fireChanged();
	}

	/** Removes the images and tells the listeners once, if any was removed. */
	public void removeImages(ImageItem[] items) {
		if (items == null) return;
		int before = images.size();
		for (int i = 0; i < items.length; i++) {
			removeImage(items[i], false);
		}
		if (images.size() != before) fireChanged();
	}

	/** True when an image may sit in only one group of this kind (the rankings, the trash). */
	public boolean isExclusive() {
		return false;
	}

	/** True when adding an image to the other group takes it out of this one. */
	public boolean isExclusiveWith(ImageGroup other) {
		return other instanceof TrashGroup
				|| (isExclusive() && other.isExclusive() && other.getClass() == getClass());
	}

	public void removeImage(ImageItem image, boolean notify) {
		boolean removed = images.remove(image);
		selection.remove(image);
		if (removed && notify) fireChanged();
	}

	public void addListener(ImageGroupListener listener) {
		synchronized (listeners) {
			if (!listeners.contains(listener)) listeners.add(listener);
		}
	}

	public void removeImageGroupListener(ImageGroupListener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}

	public boolean hasImageGroupListener(ImageGroupListener listener) {
		synchronized (listeners) {
			return listeners.contains(listener);
		}
	}

	public void fireChanged() {
		Object[] copy;
		synchronized (listeners) {
			copy = listeners.toArray();
		}
		for (int i = 0; i < copy.length; i++) {
			((ImageGroupListener)copy[i]).groupChanged(this);
		}
	}
}
