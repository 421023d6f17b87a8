package com.torberel.client.album;

import com.torberel.utils.CropMask;
import com.torberel.utils.ImageItem;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.util.Iterator;
import java.util.Map;

/**
 * A side of a spread: the two facing sides take one layout laid over both ("Pages" 2), each
 * showing its half, and share their images and crops; a location across the fold shows on both.
 */
public class PairedMatPanel extends AlbumMatPanel {

	/** The facing side of the spread. */
	protected PairedMatPanel partner = null;

	/** A new side of the spread; right is the right-hand side, id the page id it keeps. */
	public PairedMatPanel(AlbumEditor editor, Map layouts, String key, Dimension size, Dimension oSize, Color bg,
			String id, boolean right) {
		super(editor, layouts, key, size, oSize, size, bg);
		layoutId = id;
		setSide(right);
	}

	/** A side of a spread read from its page file (the map as AlbumEditor.readPage gives it). */
	public PairedMatPanel(AlbumEditor editor, String id, Map layouts, Dimension size, Dimension oSize, Map m, Color bg,
			boolean right) {
		super(editor, id, layouts, size, oSize, size, m, bg);
		setSide(right);
	}

	private void setSide(boolean right) {
		offset = right ? pageSize.getWidth() : 0;
		updateShapes();
		refit();
	}

	/** Joins the sides: the right side takes the left side's images and crops. */
	void pair(PairedMatPanel right) {
		partner = right;
		right.partner = this;
		right.imagesByLocation = imagesByLocation;
		right.cropSetIds = cropSetIds;
		right.refit();
	}

	/** Places the shared images on this side (the other side may have placed them). */
	void refit() {
		for (Iterator i = imagesByLocation.entrySet().iterator(); i.hasNext();) {
			Map.Entry e = (Map.Entry) i.next();
			CropMask cs = ((ImageItem) e.getValue()).getCropSet((Long) cropSetIds.get(e.getKey()));
			if (cs != null) fitImageToLocation((ImageItem) e.getValue(), (String) e.getKey(), cs);
		}
	}

	public void paintMats(Graphics2D g) {
		refit();
		super.paintMats(g);
	}

	public synchronized void saveLayout() {
		refit();
		super.saveLayout();
	}
}
