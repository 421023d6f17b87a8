package com.torberel.client.projectionsales;

import com.torberel.client.ImageMain;
import com.torberel.client.album.flush.AbstractLayer;
import com.torberel.client.album.flush.Album;
import com.torberel.client.album.flush.AlbumCanvas;
import com.torberel.client.album.flush.LayerContent;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;

/**
 * The projection screen's canvas: the page (one print) drawn over the whole canvas, whose size the
 * frame sets to the print's size on the screen, mirrored as its crop is flipped, with the image's
 * name in a corner. The page is not edited here: a double click on the image opens the layout
 * panel, the mouse wheel goes to the next or previous product.
 */
public class ProjectionCanvas extends AlbumCanvas {

	private ProjectionSalesFrame frame = null;
	private String orderName = null;

	public ProjectionCanvas(ProjectionSalesFrame frame, ImageMain main) {
		super(null, main);
		this.frame = frame;
		MouseListener[] listeners = getMouseListeners();
		for (int i = 0; i < listeners.length; i++)
			removeMouseListener(listeners[i]);
		MouseMotionListener[] motion = getMouseMotionListeners();
		for (int i = 0; i < motion.length; i++)
			removeMouseMotionListener(motion[i]);
		setBackground(Color.black);
		addMouseListener(frame);
		MouseAdapter mouse = new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2)
					showLayout();
			}

			public void mouseWheelMoved(MouseWheelEvent e) {
				if (e.getWheelRotation() > 0)
					ProjectionCanvas.this.frame.selectNextProduct();
				else
					ProjectionCanvas.this.frame.selectPreviousProduct();
			}
		};
		addMouseListener(mouse);
		addMouseWheelListener(mouse);
	}

	/** Shows the layout panel for the image of the page. */
	private void showLayout() {
		Album page = getPage();
		if (page == null)
			return;
		for (int i = page.getLayers().size() - 1; i >= 0; i--) {
			LayerContent content = ((AbstractLayer) page.getLayers().get(i)).getContent();
			if (content != null && content.getImageItem() != null) {
				frame.showPreview(content.getImageItem(), content.getCropMask(), content);
				return;
			}
		}
	}

	/** The name shown in the corner of the canvas. */
	public void setOrderName(String name) {
		orderName = name;
		repaint();
	}

	/** Width over height of the page; 1 before there is one. */
	public double getAspectRatio() {
		Album page = getPage();
		if (page == null || page.getHeight() <= 0)
			return 1;
		return page.getWidth() / page.getHeight();
	}

	protected void paintComponent(Graphics graphics) {
		Graphics2D g = (Graphics2D) graphics.create();
		g.setColor(getBackground());
		g.fillRect(0, 0, getWidth(), getHeight());
		Album page = getPage();
		if (page != null && page.getWidth() > 0 && page.getHeight() > 0) {
			Graphics2D p = (Graphics2D) g.create();
			p.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
			p.scale(getWidth() / page.getWidth(), getHeight() / page.getHeight());
			if (frame.isHorizontalFlip()) {
				p.translate(page.getWidth(), 0);
				p.scale(-1, 1);
			}
			if (frame.isVerticalFlip()) {
				p.translate(0, page.getHeight());
				p.scale(1, -1);
			}
			page.draw(p);
			p.dispose();
		}
		if (orderName != null) {
			g.setFont(new Font("SansSerif", Font.PLAIN, 11));
			g.setColor(Color.black);
			g.drawString(orderName, 5, getHeight() - 5);
			g.setColor(Color.white);
			g.drawString(orderName, 4, getHeight() - 6);
		}
		g.dispose();
	}
}
