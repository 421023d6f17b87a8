package com.torberel.client.album;

import com.torberel.utils.ImageItem;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Timer;

/**
 * A page action that waits for its print size (the album answers null while the project's lab and
 * its sizes are not known yet): it runs the action again a little later, and the action waits
 * again if it must.
 */
public class PendingAction implements ActionListener {

	/** Milliseconds before the action is tried again. */
	private static final int RETRY_DELAY = 500;

	private AlbumMatPanel page = null;
	private AlbumEditor album = null;
	private ImageItem image = null;
	private String loc = null;
	private String action = null;
	private Object[] args = null;

	/**
	 * @param action "AddImage", "ReplaceImages", "MoveImage" or "SwapImage", with the arguments
	 *            the page's replaceImagesFromArray, moveImageFromArray and swapImagesFromArray take
	 */
	public PendingAction(AlbumMatPanel page, AlbumEditor album, String orderKey, ImageItem image, String loc, String layoutId,
			String action, Object[] args) {
		this.page = page;
		this.album = album;
		this.image = image;
		this.loc = loc;
		this.action = action;
		this.args = args;
		Timer timer = new Timer(RETRY_DELAY, this);
		timer.setRepeats(false);
		timer.start();
	}

	public void actionPerformed(ActionEvent e) {
		// a page no longer in the album has nothing to wait for
		if (album.getMatPanel(page.getLayoutId()) != page) return;
		if ("AddImage".equals(action)) {
			page.addImageAtChecked(image, loc, false);
		} else if ("ReplaceImages".equals(action)) {
			page.replaceImagesFromArray(args);
		} else if ("MoveImage".equals(action)) {
			page.moveImageFromArray(args);
		} else if ("SwapImage".equals(action)) {
			page.swapImagesFromArray(args);
		}
	}
}
