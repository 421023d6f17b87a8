package com.torberel.client.album;

import java.awt.Color;
import java.awt.Dimension;
import java.util.Map;

/**
 * The view a page makes of itself (AlbumMatPanel.createSubPanel): the page at size d, within a
 * border, kept up to date by the page.
 */
public class DetailPanel extends PagePanel implements PanelView {

	/**
	 * @param pref the page's own size
	 * @param d the size the page is shown at
	 * @param border the border around it on each side
	 */
	public DetailPanel(AlbumEditor editor, AlbumMatPanel page, Dimension pref, Dimension d, Dimension border, Map layouts, Color bg) {
		super(editor, page, layouts, d, new Dimension(d.width + 2 * border.width, d.height + 2 * border.height), bg);
	}
}
