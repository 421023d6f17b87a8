package com.torberel.client.album;

import java.awt.Component;

/**
 * The mat album being edited, with its pages.
 */
public class AlbumEditor {

	// the page and location marked as the place a dragged image would land
	private Component dropPage = null;
	private String dropLocation = null;

	/**
	 * Marks the location of a page where a dragged image would land, or with on false clears the
	 * mark; the pages concerned are repainted.
	 */
	public void setDropHighlight(boolean on, Component page, String location) {
		Component old = dropPage;
		dropPage = on ? page : null;
		dropLocation = on ? location : null;
		if (old != null)
			old.repaint();
		if (dropPage != null)
			dropPage.repaint();
	}
}
