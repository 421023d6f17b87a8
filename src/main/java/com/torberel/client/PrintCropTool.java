package com.torberel.client;

import com.torberel.utils.CropMask;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;

import javax.swing.event.MouseInputAdapter;

/**
 * The crop tool of the crop editor for one print size: it outlines the crop on the image in the
 * ImageDisplayPane, and dragging inside it moves the crop about the image. As a member of a
 * package (AlbumCropTool.attachTools) it outlines that member's print, of its own aspect ratio,
 * inside the package's crop instead, and moves with it.
 */
public class PrintCropTool extends MouseInputAdapter {

	protected final CropMaskDialog.ImageDisplayPane pane;
	protected final CropMask mask;
	protected final CropMaskDialog dialog;
	/** Long side over short side of the print a package member outlines. */
	protected final double ratio;
	/** Set by AlbumCropTool.attachTools for the member tools of a package. */
	boolean member = false;
	/** Where a drag started and the crop at that moment; null when no drag runs. */
	private Point dragStart = null;
	private Rectangle2D dragCrop = null;

	public PrintCropTool(CropMaskDialog.ImageDisplayPane pane, CropMask mask, CropMaskDialog dialog, double ratio) {
		this.pane = pane;
		this.mask = mask;
		this.dialog = dialog;
		this.ratio = ratio;
	}

	/** The outlined area in fractions of the image: the crop, or a member's print inside it. */
	Rectangle2D getArea() {
		if (!member) return mask.getCropRect();
		return CropMask.computeAutoCrop(mask.getCropRect(), new double[] { ratio, 1 }, dialog.getImageItem().getRotatedSize());
	}

	void paint(Graphics2D g, Rectangle imageArea) {
		g.setColor(member ? Color.cyan : Color.yellow);
		g.setStroke(member ? new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1, new float[] { 4, 4 }, 0) : new BasicStroke(2));
		g.draw(CropMaskDialog.ImageDisplayPane.toView(getArea(), imageArea));
	}

	private boolean isOnCrop(Point p) {
		return CropMaskDialog.ImageDisplayPane.toView(mask.getCropRect(), pane.getImageArea()).contains(p);
	}

	public void mouseMoved(MouseEvent e) {
		pane.setCursor(Cursor.getPredefinedCursor(isOnCrop(e.getPoint()) ? Cursor.MOVE_CURSOR : Cursor.DEFAULT_CURSOR));
	}

	public void mousePressed(MouseEvent e) {
		if (isOnCrop(e.getPoint())) {
			dragStart = e.getPoint();
			dragCrop = mask.getCropRect();
		}
	}

	/** The crop follows the mouse but stays inside the image. */
	public void mouseDragged(MouseEvent e) {
		if (dragStart == null) return;
		Rectangle area = pane.getImageArea();
		double x = dragCrop.getX() + (e.getX() - dragStart.x) / (double) area.width;
		double y = dragCrop.getY() + (e.getY() - dragStart.y) / (double) area.height;
		x = Math.max(0, Math.min(1 - dragCrop.getWidth(), x));
		y = Math.max(0, Math.min(1 - dragCrop.getHeight(), y));
		mask.setCrop(new Rectangle2D.Double(x, y, dragCrop.getWidth(), dragCrop.getHeight()));
		pane.repaint();
	}

	public void mouseReleased(MouseEvent e) {
		if (dragStart != null) {
			dragStart = null;
			dialog.setModified(true);
		}
	}
}
