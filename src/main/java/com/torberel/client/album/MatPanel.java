package com.torberel.client.album;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.JPanel;

/**
 * A side of a mat album: a page of size pixels, centred in a panel of maxSize pixels, on which the
 * locations of a page layout are laid out. Layouts are measured in inches on a side of oSize
 * inches (see LayoutInfo).
 */
public class MatPanel extends JPanel {

	/** The layout catalog: layout key to layout. */
	protected Map layouts = null;
	/** The key of the page's layout, or null when it has none. */
	protected String key = null;
	/** The page's layout: location id to {Rectangle2D in inches, print size}, or null. */
	protected Map locationMap = null;
	/** The location shapes in panel pixels by location id, or null without a layout. */
	protected Map shapes = null;
	/** The location ids in the order they are painted. */
	protected ArrayList locationOrder = new ArrayList();
	/** Locations marked as just changed: empty ones are drawn outlined. */
	protected Collection highlighted = new HashSet();
	/** The size of the page in pixels. */
	protected Dimension panelSize = null;
	/** The size of a side in inches. */
	protected Dimension pageSize = null;
	/** Inches the layout is moved left: the right side of a spread shows the layout's second half. */
	protected double offset = 0;
	/** The print size of each location, the key its prints are ordered under. */
	private Map orderKeys = new HashMap();
	private Dimension border = null;

	public MatPanel(Map layouts, String key, Dimension size, Dimension oSize, Dimension maxSize) {
		this.layouts = layouts;
		this.key = key;
		panelSize = size;
		pageSize = oSize;
		border = new Dimension((maxSize.width - size.width) / 2, (maxSize.height - size.height) / 2);
		setPreferredSize(maxSize);
		setLayoutMap(key == null ? null : (Map) layouts.get(key));
	}

	/** Lays out the locations of the layout (none for null). */
	public void setLayoutMap(Map l) {
		locationMap = l;
		updateShapes();
	}

	protected void updateShapes() {
		orderKeys.clear();
		locationOrder.clear();
		if (locationMap == null) {
			shapes = null;
			repaint();
			return;
		}
		shapes = new TreeMap(Collections.reverseOrder());
		double scale = panelSize.getWidth() / pageSize.getWidth();
		for (Iterator i = locationMap.entrySet().iterator(); i.hasNext();) {
			Map.Entry e = (Map.Entry) i.next();
			Object[] location = (Object[]) e.getValue();
			Rectangle2D r = (Rectangle2D) location[0];
			shapes.put(e.getKey(), new Rectangle2D.Double(border.width + (r.getX() - offset) * scale,
					border.height + r.getY() * scale, r.getWidth() * scale, r.getHeight() * scale));
			orderKeys.put(e.getKey(), location[1]);
		}
		locationOrder.addAll(shapes.keySet());
		repaint();
	}

	public Map getLocationShapes() {
		return shapes;
	}

	/** The print size of each location by location id. */
	public Map getOrderKeys() {
		return orderKeys;
	}

	/**
	 * Locations stand upright, so nothing is turned: null tells the caller there is no transform
	 * to restore.
	 */
	public AffineTransform applyTransform(String loc, Rectangle bounds, Graphics2D g) {
		return null;
	}

	/** The page within the panel. */
	public Rectangle getPaintBounds() {
		return new Rectangle(border.width, border.height, panelSize.width, panelSize.height);
	}

	public Dimension getBorderSize() {
		return border;
	}

	public Map getLayouts() {
		return layouts;
	}

	/** Paints the page's locations; a page with images paints them too. */
	public void paintMats(Graphics2D g) {
		if (shapes == null) return;
		g.setColor(Color.lightGray);
		for (Iterator i = shapes.values().iterator(); i.hasNext();)
			g.fill((Shape) i.next());
	}

	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		Graphics2D g2 = (Graphics2D) g.create();
		g2.clip(getPaintBounds());
		paintMats(g2);
		g2.dispose();
	}
}
