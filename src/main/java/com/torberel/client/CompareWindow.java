/*
 * Opens a window that lays out one black cell per image in a single row, each holding an ImagePane
 * with the item's preview image above its name in white; the window is sized from the image count,
 * centred over the main window and disposed when closed.
 */
package com.torberel.client;

import com.torberel.utils.ImageItem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * Shows the images selected on the light table side by side, each as large as its share of the
 * window allows, with its name under it.
 */
public class CompareWindow extends JFrame {

	/** Paints an image as large as fits, centred, on black. */
	static class ImagePane extends JComponent {
		private BufferedImage image = null;

		void setImage(BufferedImage image) {
			this.image = image;
			repaint();
		}

		protected void paintComponent(Graphics g) {
			g.setColor(Color.BLACK);
			g.fillRect(0, 0, getWidth(), getHeight());
			if (image == null)
				return;
			// The smaller of the two ratios makes the whole image fit with its shape kept: a
			// 400x300 pane and an 800x400 image give 0.5 and 0.75, so 0.5 is used and the image is
			// drawn 400x200, 50 pixels down.
			double scale = Math.min((double) getWidth() / image.getWidth(), (double) getHeight() / image.getHeight());
			int w = (int) (image.getWidth() * scale);
			int h = (int) (image.getHeight() * scale);
			g.drawImage(image, (getWidth() - w) / 2, (getHeight() - h) / 2, w, h, null);
		}
	}

	public CompareWindow(ImageItem[] images, Object group) {
		super("Compare Images - " + group);
		// One row with a column per image and 4 pixels between the columns, so each image gets an
		// equal share of the width.
		JPanel grid = new JPanel(new GridLayout(1, images.length, 4, 0));
		grid.setBackground(Color.BLACK);
		for (int i = 0; i < images.length; i++) {
			JPanel cell = new JPanel(new BorderLayout());
			cell.setBackground(Color.BLACK);
			ImagePane pane = new ImagePane();
			pane.setImage(images[i].getPreviewImage());
			cell.add(pane, BorderLayout.CENTER);
			JLabel name = new JLabel(images[i].getName(), SwingConstants.CENTER);
			name.setForeground(Color.WHITE);
			cell.add(name, BorderLayout.SOUTH);
			grid.add(cell);
		}
		getContentPane().add(grid);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		// The width is 400 pixels per image plus 100, capped at 1200: two images give 900 and
		// three would give 1300, so they get 1200.
		setSize(new Dimension(Math.min(1200, 400 * images.length + 100), 600));
		setLocationRelativeTo(ImageMain.instance);
		setVisible(true);
	}
}
