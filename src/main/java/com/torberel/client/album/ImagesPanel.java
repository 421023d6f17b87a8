/*
 * Shows the project's photos as a horizontally scrolling row of thumbnail tiles, and hands a
 * double-clicked one to the canvas of the enclosing workspace. Tiles are built lazily. setActive
 * and setComposite share the active and loaded flags, so a project change only marks the tiles
 * stale, and loadTiles runs once the tab is active. Each Tile reads its thumbnail when it is made
 * and paints it scaled into its square.
 */
package com.torberel.client.album;

import com.torberel.client.ImageProject;
import com.torberel.client.album.flush.AlbumCanvas;
import com.torberel.client.album.flush.AlbumWorkspace;
import com.torberel.ui.FlowPanel;
import com.torberel.utils.ImageItem;
import com.torberel.utils.ImageLoader;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.Iterator;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * The images tab of the composite workspace: the project's photos (not its composites or the
 * trash) as tiles; a double click puts one in the selected layer of the composite.
 */
public class ImagesPanel extends JPanel {

	/**
	 * Side in pixels of each square tile. It is also given to the flow panel as its max width and
	 * sets the box the thumbnail is fitted into.
	 */
	private static final int TILE = 110;

	protected JFrame frame = null;
	private ImageProject project = null;
	private boolean active = false;
	private boolean loaded = false;
	private FlowPanel tiles = new FlowPanel(new FlowLayout(FlowLayout.LEFT));

	public ImagesPanel(JFrame frame) {
		super(new BorderLayout());
		this.frame = frame;
		add(new JLabel(" Double-click an image to put it in the selected layer of the composite."), BorderLayout.NORTH);
		tiles.setMaxWidth(TILE);
		tiles.setBackground(Color.white);
		JScrollPane scroll = new JScrollPane(tiles);
		scroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
		scroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
		add(scroll, BorderLayout.CENTER);
	}

	/** The tiles are made when the tab is first shown for a project, and again when shown after a change. */
	public void setActive(boolean active) {
		this.active = active;
		if (active && !loaded)
			loadTiles();
	}

	public void setComposite(ImageProject project) {
		this.project = project;
		// Clearing loaded means a hidden tab rebuilds on its next setActive(true) instead of
		// keeping the old project's tiles.
		loaded = false;
		if (active)
			loadTiles();
	}

	private void loadTiles() {
		tiles.removeAll();
		// loaded is set even when project is null, so an empty tab is not rebuilt until
		// setComposite is called again.
		loaded = true;
		if (project != null) {
			for (Iterator it = project.getAllImagesGroup().getImages().iterator(); it.hasNext(); ) {
				ImageItem item = (ImageItem) it.next();
				// Composites and trashed items are skipped, so only plain photos become tiles.
				if (!item.isComposite() && !item.isTrashed())
					tiles.add(new Tile(item));
			}
		}
		tiles.revalidate();
		tiles.repaint();
	}

	/** Puts image in the composite of the workspace this panel is in. */
	public void placeImage(ImageItem image) {
		// The canvas is found by walking up the component tree; outside an AlbumWorkspace the call
		// does nothing.
		AlbumWorkspace workspace = (AlbumWorkspace) SwingUtilities.getAncestorOfClass(AlbumWorkspace.class, this);
		if (workspace != null)
			((AlbumCanvas) workspace.getCanvas()).placeImage(image);
	}

	/** One photo: its thumbnail and name. */
	private class Tile extends JPanel {
		private ImageItem item;
		private BufferedImage thumb = null;

		Tile(ImageItem item) {
			this.item = item;
			setPreferredSize(new Dimension(TILE, TILE));
			setBackground(Color.black);
			setToolTipText(item.getName());
			try {
				// A failed read leaves thumb null, and the tile then paints only its name.
				thumb = ImageLoader.loadImage(item.getThumbnailFile());
			} catch (IOException e) {
				System.err.println("Could not read the thumbnail of " + item + ": " + e);
			}
			addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent e) {
					if (e.getClickCount() == 2)
						placeImage(Tile.this.item);
				}
			});
		}

		protected void paintComponent(Graphics g) {
			super.paintComponent(g);
			if (thumb != null) {
				// Fits the thumbnail in a 100 by 86 box, leaving a strip for the name below. For
				// example, a 200x100 thumbnail gives s = min(0.5, 0.86) = 0.5, so it is drawn
				// 100x50 at x 5, y 4.
				double s = Math.min((TILE - 10.0) / thumb.getWidth(), (TILE - 24.0) / thumb.getHeight());
				int w = (int) (thumb.getWidth() * s);
				int h = (int) (thumb.getHeight() * s);
				g.drawImage(thumb, (TILE - w) / 2, 4, w, h, null);
			}
			g.setColor(Color.white);
			g.drawString(item.getName(), 4, TILE - 6);
		}
	}
}
