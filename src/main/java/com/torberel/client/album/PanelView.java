package com.torberel.client.album;

import java.util.Map;

/**
 * A view that shows an album page elsewhere, at another size (the full-screen window's pages).
 * The page hands it its contents whenever they change.
 */
public interface PanelView {

	/**
	 * Shows the page's layout, its images by location and their placements (Rectangles in the
	 * page's own pixels).
	 */
	public void setContents(Map layout, Map images, Map placements);

	/** Marks the location as the one just changed. */
	public void markLocation(String loc);
}
