package com.torberel.client;

import com.torberel.utils.CropMask;
import com.torberel.utils.DialogUtils;
import com.torberel.utils.ImageItem;

import java.awt.geom.Rectangle2D;
import java.util.Iterator;

import javax.swing.JOptionPane;

/**
 * Asked when an image comes back from the external editor with its width and height swapped:
 * which way was it turned? The image's crop masks are then turned the same way, so they keep
 * framing the same part of the picture, and accepted is true. Cancel leaves everything as it was.
 */
public class ImageRotationDialog {

	/** The options, in the order of the buttons. */
	private static final String[] OPTIONS = { "Turned Left", "Turned Right", "Cancel" };

	/** True when the user said which way the image was turned. */
	public boolean accepted = false;

	/**
	 * @param initialOption the button chosen by default (0 left, 1 right)
	 */
	public ImageRotationDialog(ImageMain owner, ImageItem image, int initialOption) {
		String msg = "<html>The edited image " + image.getName() + " has its width and height swapped: it was<p>"
				+ "turned in the editor. Which way was it turned? Its crop masks will be<p>"
				+ "turned the same way. Cancel leaves the image as it was in " + ImageMain.programName + ".";
		int answer = DialogUtils.showOptions(owner, msg, "Image Turned", JOptionPane.YES_NO_CANCEL_OPTION,
				JOptionPane.QUESTION_MESSAGE, null, OPTIONS, OPTIONS[initialOption]);
		if (answer != 0 && answer != 1) return;
		for (Iterator i = image.getCropSetList().iterator(); i.hasNext();) {
			CropMask crop = (CropMask) i.next();
			Rectangle2D r = crop.getCropRect();
			// a point (x, y) of the image goes to (y, 1 - x) when turned left, (1 - y, x) when turned right
			crop.setCrop(answer == 0 ? new Rectangle2D.Double(r.getY(), 1 - r.getMaxX(), r.getHeight(), r.getWidth())
					: new Rectangle2D.Double(1 - r.getMaxY(), r.getX(), r.getHeight(), r.getWidth()));
			if (crop.getOrientation() != CropMask.SQUARE) {
				crop.setOrientation(crop.getOrientation() == CropMask.HORIZONTAL ? CropMask.VERTICAL : CropMask.HORIZONTAL);
			}
			image.updateCropMask(crop);
		}
		accepted = true;
	}
}
