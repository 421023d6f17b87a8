package com.torberel.client.album;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * "Select Page Layout": the layouts of the album's catalog (LayoutInfo), each drawn with its
 * locations; the one chosen is given to the page, which places its images in it. The album keeps
 * one chooser and opens it again for the page asking.
 */
public class LayoutChooser extends JDialog implements ActionListener {

	/** Pixels per inch the layouts are drawn at. */
	private static final int SCALE = 5;

	private AlbumEditor album = null;
	private AlbumMatPanel page = null;
	private ArrayList buttons = new ArrayList();
	private JLabel note = new JLabel();

	public LayoutChooser(AlbumMatPanel page, AlbumEditor album, int imageCount, String layoutKey) {
		super(album.main, "Select Page Layout", false);
		this.album = album;
		JPanel grid = new JPanel(new GridLayout(0, 3, 8, 8));
		grid.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
		LayoutInfo info = album.getLayoutCatalog();
		for (Iterator i = info.getLayouts().entrySet().iterator(); i.hasNext();) {
			Map.Entry e = (Map.Entry) i.next();
			String key = (String) e.getKey();
			JButton button = new JButton(info.getValue(key, "ID"), new LayoutIcon((Map) e.getValue(), info.isSpread(key) ? 2 : 1));
			button.setVerticalTextPosition(JButton.BOTTOM);
			button.setHorizontalTextPosition(JButton.CENTER);
			button.setActionCommand(key);
			button.addActionListener(this);
			buttons.add(button);
			grid.add(button);
		}
		note.setBorder(BorderFactory.createEmptyBorder(8, 8, 0, 8));
		getContentPane().add(note, BorderLayout.NORTH);
		getContentPane().add(grid, BorderLayout.CENTER);
		pack();
		reopen(imageCount, layoutKey, page);
	}

	/** Shows the chooser for the page, which holds imageCount images in the layout layoutKey. */
	public void reopen(int imageCount, String layoutKey, AlbumMatPanel page) {
		this.page = page;
		note.setText("The page holds " + imageCount + (imageCount == 1 ? " image." : " images.") + " Choose its layout:");
		for (Iterator i = buttons.iterator(); i.hasNext();) {
			JButton button = (JButton) i.next();
			button.setBorder(button.getActionCommand().equals(layoutKey) ? BorderFactory.createLineBorder(Color.blue, 2)
					: BorderFactory.createEtchedBorder());
		}
		setLocationRelativeTo(album.main);
		setVisible(true);
		toFront();
	}

	/** Gives the chosen layout to the page; a spread's side taking a one-side layout leaves the spread. */
	public void actionPerformed(ActionEvent e) {
		String key = e.getActionCommand();
		setVisible(false);
		if (page instanceof PairedMatPanel && !album.getLayoutCatalog().isSpread(key)) {
			album.setSingleLayout((PairedMatPanel) page, album.getLayout(key), key);
		} else {
			page.setLayout(album.getLayout(key), key);
		}
	}

	/** A layout drawn small: its side(s) and locations. */
	private class LayoutIcon implements Icon {
		private Map layout;
		private int sides;

		LayoutIcon(Map layout, int sides) {
			this.layout = layout;
			this.sides = sides;
		}

		public int getIconWidth() {
			return album.getLayoutCatalog().getPageSize().width * SCALE * sides;
		}

		public int getIconHeight() {
			return album.getLayoutCatalog().getPageSize().height * SCALE;
		}

		public void paintIcon(Component c, Graphics g, int x, int y) {
			g.setColor(Color.darkGray);
			g.fillRect(x, y, getIconWidth(), getIconHeight());
			g.setColor(Color.lightGray);
			for (Iterator i = layout.values().iterator(); i.hasNext();) {
				Rectangle2D r = (Rectangle2D) ((Object[]) i.next())[0];
				g.fillRect(x + (int) (r.getX() * SCALE), y + (int) (r.getY() * SCALE), (int) (r.getWidth() * SCALE),
						(int) (r.getHeight() * SCALE));
			}
			if (sides == 2) {
				g.setColor(Color.black);
				g.drawLine(x + getIconWidth() / 2, y, x + getIconWidth() / 2, y + getIconHeight());
			}
		}
	}
}
