package com.torberel.client.album;

import java.awt.Dimension;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * The catalog of album page layouts, read from layouts.properties beside this class: the size of
 * a side, the number of sides the album holds, and for each layout its values ("ID", the mat id;
 * "Pages", 2 for a spread over both facing sides) and its locations. A layout is a map from
 * location id to {Rectangle2D in inches, print size "WxH"}.
 */
public class LayoutInfo {

	private Properties values = new Properties();
	/** The layouts by key, in the catalog's order. */
	private Map layouts = new LinkedHashMap();

	public LayoutInfo() {
		InputStream in = LayoutInfo.class.getResourceAsStream("layouts.properties");
		try {
			values.load(in);
			in.close();
		} catch (IOException e) {
			System.err.println("Could not read the album layouts: " + e);
		}
		String[] keys = values.getProperty("Layouts", "").split(",");
		for (int i = 0; i < keys.length; i++) {
			Map layout = new TreeMap();
			String[] locations = values.getProperty(keys[i] + ".Locations", "").split(";");
			for (int j = 0; j < locations.length; j++) {
				String id = locations[j].substring(0, locations[j].indexOf(':')).trim();
				String[] v = locations[j].substring(locations[j].indexOf(':') + 1).split(",");
				layout.put(id, new Object[] { new Rectangle2D.Double(Double.parseDouble(v[0]), Double.parseDouble(v[1]),
						Double.parseDouble(v[2]), Double.parseDouble(v[3])), v[4].trim() });
			}
			layouts.put(keys[i].trim(), layout);
		}
	}

	/** The layout's value of that name ("ID", "Pages"), or null. */
	public String getValue(String layoutKey, String name) {
		return values.getProperty(layoutKey + "." + name);
	}

	public Map getLayouts() {
		return layouts;
	}

	public boolean isSpread(String layoutKey) {
		return "2".equals(getValue(layoutKey, "Pages"));
	}

	/** The size of one side in inches. */
	public Dimension getPageSize() {
		String[] size = values.getProperty("Page", "14x11").split("x");
		return new Dimension(Integer.parseInt(size[0]), Integer.parseInt(size[1]));
	}

	/** The number of sides the album holds. */
	public int getCapacity() {
		return Integer.parseInt(values.getProperty("Capacity", "20"));
	}

	/**
	 * The one-side layouts by their number of locations: for each number the first such layout
	 * of the catalog, as a list {key, layout}.
	 */
	public Map getTemplates() {
		Map templates = new TreeMap();
		for (Iterator i = layouts.entrySet().iterator(); i.hasNext();) {
			Map.Entry e = (Map.Entry) i.next();
			Integer count = new Integer(((Map) e.getValue()).size());
			if (!isSpread((String) e.getKey()) && !templates.containsKey(count)) {
				List entry = new ArrayList();
				entry.add(e.getKey());
				entry.add(e.getValue());
				templates.put(count, entry);
			}
		}
		return templates;
	}
}
