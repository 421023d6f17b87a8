package com.torberel.client.album;

import com.torberel.client.ImageMain;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

/**
 * Shows album pages full screen (ImageMain.getFullScreenHost()): a side, or a side with its facing
 * side, on the last screen (a second monitor when there is one). While the full-screen window
 * shows, the album's dialogs are shown over it. A click or Escape closes it.
 */
public class DialogHost {

	/** What the album's dialogs are shown over: the full-screen window while it shows, else the main window. */
	public Component parent = null;

	private ImageMain main = null;
	private FullScreenWindow window = null;

	public DialogHost(ImageMain main) {
		this.main = main;
		parent = main;
	}

	public boolean isActive() {
		return window != null && window.isVisible();
	}

	/** The full-screen window, or null before it first shows. */
	public FullScreenWindow getWindow() {
		return window;
	}

	/** Lets the full-screen window take input again, or not while the album works. */
	public void setInputEnabled(boolean enabled) {
		if (window != null) window.setEnabled(enabled);
	}

	/** Shows the side full screen, with the facing side to its right or left when one is given. */
	public void show(AlbumMatPanel side, AlbumMatPanel facing) {
		if (window == null) window = new FullScreenWindow();
		window.showSides(side, facing);
		parent = window;
	}

	public void close() {
		if (window == null) return;
		window.clear();
		window.setVisible(false);
		parent = main;
	}

	/** The full-screen window: views of the sides shown, scaled to the screen. */
	public class FullScreenWindow extends JFrame {

		private ArrayList views = new ArrayList();
		private JPanel pages = new JPanel(new GridBagLayout());

		FullScreenWindow() {
			super(ImageMain.appName + " - Full Screen");
			setUndecorated(true);
			GraphicsDevice[] screens = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices();
			setBounds(screens[screens.length - 1].getDefaultConfiguration().getBounds());
			pages.setBackground(Color.black);
			setContentPane(pages);
			pages.addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent e) {
					close();
				}
			});
			pages.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "close");
			pages.getActionMap().put("close", new AbstractAction() {
				public void actionPerformed(ActionEvent e) {
					close();
				}
			});
		}

		/** Shows the left side, and the right one beside it unless null. */
		void showSides(AlbumMatPanel left, AlbumMatPanel right) {
			clear();
			int count = (right == null) ? 1 : 2;
			Dimension inches = left.pageSize;
			double scale = Math.min(getWidth() * 0.9 / (count * inches.getWidth()), getHeight() * 0.9 / inches.getHeight());
			Dimension d = new Dimension((int) (inches.width * scale), (int) (inches.height * scale));
			if (right == null) {
				views.add(left.createSubPanel(d, new Dimension(0, 0), true));
			} else {
				SpreadPanel l = new SpreadPanel(left.getAlbum(), left, d, left.getBackground());
				SpreadPanel r = new SpreadPanel(right.getAlbum(), right, d, right.getBackground());
				l.partner = r;
				r.partner = l;
				views.add(l);
				views.add(r);
			}
			for (Iterator i = views.iterator(); i.hasNext();)
				pages.add((Component) i.next());
			refreshImages();
			setVisible(true);
			toFront();
		}

		/** Shows the pages' images as they are now. */
		public void refreshImages() {
			for (Iterator i = views.iterator(); i.hasNext();) {
				PanelView view = (PanelView) i.next();
				AlbumMatPanel source = (view instanceof PagePanel) ? ((PagePanel) view).source : ((SpreadPanel) view).source;
				source.updateSubPanels(view);
			}
			pages.revalidate();
			repaint();
		}

		/** Removes the views; the page forgets its own. */
		void clear() {
			for (Iterator i = views.iterator(); i.hasNext();) {
				Object view = i.next();
				if (view instanceof PagePanel) ((PagePanel) view).source.removeSubPanel((PanelView) view);
			}
			views.clear();
			pages.removeAll();
		}
	}
}
