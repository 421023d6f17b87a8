package com.torberel.client.album.flush;

import java.awt.Window;

/**
 * A screen of the album or composite editor that can open the external editor on one of its
 * images: the editor's dialogs open over its window, and it is refreshed after an edit.
 */
public interface AlbumHost {

	/** The Frame or Dialog that holds this screen. */
	Window getWindow();

	/** Shows the edited images again. */
	void refresh();
}
