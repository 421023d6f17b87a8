package com.torberel.client.album.flush;

import com.torberel.client.ImageMain;
import com.torberel.client.ImageProject;
import com.torberel.utils.CropMask;
import com.torberel.utils.ImageItem;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Chooses the part of a photo that a layer's area shows: the whole photo with a frame of the
 * area's shape over it; dragging moves the frame, the mouse wheel makes it smaller or larger.
 * "Done" keeps the new crop and goes back to the canvas, "Cancel" goes back unchanged.
 */
public class PageLayoutPanel extends JPanel implements ActionListener {

	protected AlbumWorkspace workspace = null;
	protected ImageMain main = null;
	private LayerContent content = null;
	private ImageItem image = null;
	private Rectangle2D crop = null;
	private JLabel title = new JLabel("", JLabel.LEFT);
	private Rectangle2D shown = new Rectangle2D.Double();
	private double dragX;
	private double dragY;

	private final JPanel view = new JPanel() {
		protected void paintComponent(Graphics graphics) {
			super.paintComponent(graphics);
			paintView((Graphics2D) graphics);
		}
	};

	public PageLayoutPanel(AlbumWorkspace workspace, ImageMain main) {
		super(new BorderLayout());
		this.workspace = workspace;
		this.main = main;
		JPanel top = new JPanel();
		top.add(title);
		JButton done = new JButton("Done");
		done.setActionCommand("done");
		done.addActionListener(this);
		top.add(done);
		JButton cancel = new JButton("Cancel");
		cancel.setActionCommand("cancel");
		cancel.addActionListener(this);
		top.add(cancel);
		add(top, BorderLayout.NORTH);
		view.setBackground(Color.darkGray);
		add(view, BorderLayout.CENTER);
		MouseAdapter mouse = new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				dragX = e.getX();
				dragY = e.getY();
			}

			public void mouseDragged(MouseEvent e) {
				if (crop == null || shown.getWidth() <= 0)
					return;
				moveCrop((e.getX() - dragX) / shown.getWidth(), (e.getY() - dragY) / shown.getHeight());
				dragX = e.getX();
				dragY = e.getY();
			}

			public void mouseWheelMoved(MouseWheelEvent e) {
				if (crop != null)
					scaleCrop(e.getWheelRotation() > 0 ? 1.05 : 1 / 1.05);
			}
		};
		view.addMouseListener(mouse);
		view.addMouseMotionListener(mouse);
		view.addMouseWheelListener(mouse);
	}

	/** Shows item with the crop of layer (a photo area) to be chosen. */
	public void showItem(ImageItem item, CropMask crop, Layer layer) {
		image = item;
		content = (layer instanceof LayerContent) ? (LayerContent) layer : null;
		Rectangle2D start = (content == null) ? null : content.getCrop();
		if (start == null && crop != null)
			start = crop.getCropRect();
		this.crop = (start == null) ? new Rectangle2D.Double(0, 0, 1, 1) : (Rectangle2D) start.clone();
		title.setText("Drag the frame to choose the part of " + (item == null ? "the image" : item.getName()) + " shown:");
		refresh();
	}

	/** The part of the photo chosen, as fractions of the photo. */
	public Rectangle2D getCrop() {
		return crop == null ? null : (Rectangle2D) crop.clone();
	}

	/** Moves the frame by fractions of the photo, keeping it on the photo. */
	public void moveCrop(double dx, double dy) {
		double x = Math.max(0, Math.min(1 - crop.getWidth(), crop.getX() + dx));
		double y = Math.max(0, Math.min(1 - crop.getHeight(), crop.getY() + dy));
		crop = new Rectangle2D.Double(x, y, crop.getWidth(), crop.getHeight());
		view.repaint();
	}

	/** Grows (factor above 1) or shrinks the frame about its centre, keeping its shape and keeping it on the photo. */
	public void scaleCrop(double factor) {
		double f = Math.min(factor, Math.min(1 / crop.getWidth(), 1 / crop.getHeight()));
		double w = crop.getWidth() * f;
		double h = crop.getHeight() * f;
		if (w < 0.02 || h < 0.02)
			return;
		crop = new Rectangle2D.Double(crop.getCenterX() - w / 2, crop.getCenterY() - h / 2, w, h);
		moveCrop(0, 0);
	}

	private void paintView(Graphics2D g) {
		BufferedImage img = (content == null) ? null : content.getPixels();
		if (img == null)
			return;
		double s = Math.min((view.getWidth() - 20.0) / img.getWidth(), (view.getHeight() - 20.0) / img.getHeight());
		double w = img.getWidth() * s;
		double h = img.getHeight() * s;
		shown = new Rectangle2D.Double((view.getWidth() - w) / 2, (view.getHeight() - h) / 2, w, h);
		g.drawImage(img, (int) shown.getX(), (int) shown.getY(), (int) w, (int) h, null);
		Rectangle2D frame = new Rectangle2D.Double(shown.getX() + crop.getX() * w, shown.getY() + crop.getY() * h,
				crop.getWidth() * w, crop.getHeight() * h);
		g.setColor(new Color(0, 0, 0, 120));
		java.awt.geom.Area outside = new java.awt.geom.Area(shown);
		outside.subtract(new java.awt.geom.Area(frame));
		g.fill(outside);
		g.setColor(Color.yellow);
		g.setStroke(new BasicStroke(2));
		g.draw(frame);
	}

	public void refresh() {
		view.repaint();
	}

	/** A new project: nothing of the old one stays shown. */
	public void setComposite(ImageProject project) {
		content = null;
		image = null;
		crop = null;
		if (workspace != null && getParent() != null)
			workspace.showCanvas();
	}

	public void actionPerformed(ActionEvent e) {
		if ("done".equals(e.getActionCommand()) && content != null) {
			content.setCrop(crop);
			if (workspace != null) {
				workspace.getCanvas().setModified(true);
				workspace.getCanvas().repaint();
			}
		}
		if (workspace != null)
			workspace.showCanvas();
	}
}
