package com.torberel.client.album;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.BorderFactory;

/**
 * A view of one album page at another size: it shows the page's images as the page hands them on
 * (setContents) and takes no input of its own; the page is edited where it is in the album.
 */
public class PagePanel extends AlbumMatPanel {

	/** The page this panel shows. */
	protected AlbumMatPanel source = null;

	public PagePanel(AlbumEditor editor, AlbumMatPanel source, Map layouts, Dimension size, Dimension maxSize, Color bg) {
		super(editor, layouts, source.getLayoutKey(), size, source.pageSize, maxSize, bg);
		this.source = source;
		offset = source.offset;
		updateShapes();
		showOnly(this);
	}

	/** Outlines the view while an image of its page is dragged. */
	public void showDragging(boolean dragging) {
		setBorder(dragging ? BorderFactory.createLineBorder(Color.yellow, 2) : null);
	}

	/** The point of the page in this view's pixels. */
	public Point toPanelPoint(Point p) {
		return toViewPoint(source, this, p);
	}

	/** The page's image at the point was removed: its hover goes and the view shows the change. */
	public void refreshAt(Point2D p) {
		hoverLocation = null;
		String loc = locationAt(toPanelPoint(new Point((int) p.getX(), (int) p.getY())));
		if (loc != null) markLocation(loc);
		repaint();
	}

	public void setContents(Map layout, Map images, Map placements) {
		showContents(this, source, layout, images, placements);
	}

	public void markLocation(String loc) {
		highlighted.clear();
		highlighted.add(loc);
		repaint();
	}

	/** A view takes no drops, drags or clicks. */
	static void showOnly(AlbumMatPanel view) {
		view.setDropTarget(null);
		MouseListener[] listeners = view.getMouseListeners();
		for (int i = 0; i < listeners.length; i++)
			view.removeMouseListener(listeners[i]);
		MouseMotionListener[] motion = view.getMouseMotionListeners();
		for (int i = 0; i < motion.length; i++)
			view.removeMouseMotionListener(motion[i]);
	}

	static Point toViewPoint(AlbumMatPanel source, AlbumMatPanel view, Point p) {
		Rectangle from = source.getPaintBounds();
		Rectangle to = view.getPaintBounds();
		double scale = to.getWidth() / from.getWidth();
		return new Point((int) Math.round(to.x + (p.x - from.x) * scale), (int) Math.round(to.y + (p.y - from.y) * scale));
	}

	/**
	 * Lays the view out as its page and shows the page's images (the page's own map, so the view
	 * follows it), their placements scaled to the view.
	 */
	static void showContents(AlbumMatPanel view, AlbumMatPanel source, Map layout, Map images, Map placements) {
		if (view.key == null ? source.getLayoutKey() != null : !view.key.equals(source.getLayoutKey())) {
			view.key = source.getLayoutKey();
			view.offset = source.offset;
			view.setLayoutMap(layout);
		}
		Rectangle from = source.getPaintBounds();
		Rectangle to = view.getPaintBounds();
		double scale = to.getWidth() / from.getWidth();
		Map scaled = new HashMap();
		for (Iterator i = placements.entrySet().iterator(); i.hasNext();) {
			Map.Entry e = (Map.Entry) i.next();
			Rectangle r = (Rectangle) e.getValue();
			scaled.put(e.getKey(), new Rectangle2D.Double(to.x + (r.x - from.x) * scale, to.y + (r.y - from.y) * scale,
					r.width * scale, r.height * scale));
		}
		view.imagesByLocation = images;
		view.cropSetIds = source.cropSetIds;
		view.placements = scaled;
		view.repaint();
	}
}
