package com.torberel.client.album;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.util.Map;

import javax.swing.BorderFactory;

/**
 * A view of one side of a spread shown with its facing side (the full-screen window's both
 * sides): like a PagePanel, and the hover shows on both views.
 */
public class SpreadPanel extends AlbumMatPanel implements PanelView {

	/** The view of the facing side. */
	protected SpreadPanel partner = null;
	/** The page this panel shows. */
	protected AlbumMatPanel source = null;

	public SpreadPanel(AlbumEditor editor, AlbumMatPanel source, Dimension size, Color bg) {
		super(editor, source.getLayouts(), source.getLayoutKey(), size, source.pageSize, size, bg);
		this.source = source;
		offset = source.offset;
		updateShapes();
		PagePanel.showOnly(this);
	}

	/** Outlines the view while an image of its page is dragged. */
	public void showDragging(boolean dragging) {
		setBorder(dragging ? BorderFactory.createLineBorder(Color.yellow, 2) : null);
	}

	/** The point of the page in this view's pixels. */
	public Point toPanelPoint(Point p) {
		return PagePanel.toViewPoint(source, this, p);
	}

	public void setContents(Map layout, Map images, Map placements) {
		PagePanel.showContents(this, source, layout, images, placements);
	}

	public void markLocation(String loc) {
		highlighted.clear();
		highlighted.add(loc);
		repaint();
	}
}
