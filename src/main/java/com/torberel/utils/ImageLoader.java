package com.torberel.utils;

import java.awt.AlphaComposite;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Reads image files, and turns, scales, flips and fades images (the PSD export's pipeline).
 */
public class ImageLoader {

	/**
	 * The image in file, or null when the file is missing or not an image format that can be
	 * read. A file that is there but fails to read throws.
	 */
	public static BufferedImage loadImage(File file) throws IOException {
		if (file == null || !file.isFile()) return null;
		return ImageIO.read(file);
	}

	/** The size of the box around a w x h rectangle turned by degrees, rounded to whole pixels. */
	public static Dimension rotatedSize(double w, double h, double degrees) {
		double a = Math.toRadians(degrees);
		double cos = Math.abs(Math.cos(a)), sin = Math.abs(Math.sin(a));
		return new Dimension((int) Math.round(w * cos + h * sin), (int) Math.round(w * sin + h * cos));
	}

	/**
	 * The image turned by degrees clockwise about its centre, centred on a transparent image of
	 * size; a null size is the box around the turned image (rotatedSize).
	 */
	public static BufferedImage rotateToSize(BufferedImage image, float degrees, Dimension size) {
		if (size == null)
			size = rotatedSize(image.getWidth(), image.getHeight(), degrees);
		BufferedImage turned = new BufferedImage(Math.max(1, size.width), Math.max(1, size.height), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = turned.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		AffineTransform at = AffineTransform.getTranslateInstance(size.width / 2.0, size.height / 2.0);
		at.rotate(Math.toRadians(degrees));
		at.translate(-image.getWidth() / 2.0, -image.getHeight() / 2.0);
		g.drawImage(image, at, null);
		g.dispose();
		return turned;
	}

	/** The image turned by degrees clockwise (the item's own turn), on the box around it. */
	public static BufferedImage rotateImage(BufferedImage image, float degrees) {
		return rotateToSize(image, degrees, null);
	}

	/** The image scaled by rx and ry, the new size rounded to whole pixels (at least one). */
	public static BufferedImage scale(BufferedImage image, double rx, double ry) {
		int w = Math.max(1, (int) Math.round(image.getWidth() * rx));
		int h = Math.max(1, (int) Math.round(image.getHeight() * ry));
		BufferedImage scaled = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = scaled.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(image, 0, 0, w, h, null);
		g.dispose();
		return scaled;
	}

	/** The image mirrored left to right. */
	public static BufferedImage flipHorizontal(BufferedImage image) {
		return transform(image, new AffineTransform(-1, 0, 0, 1, image.getWidth(), 0));
	}

	/** The image mirrored top to bottom. */
	public static BufferedImage flipVertical(BufferedImage image) {
		return transform(image, new AffineTransform(1, 0, 0, -1, 0, image.getHeight()));
	}

	/**
	 * The image at half its opacity: photos exported while Production Studio is not registered
	 * are marked this way.
	 */
	public static BufferedImage makeTransparent(BufferedImage image) {
		BufferedImage faded = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = faded.createGraphics();
		g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));
		g.drawImage(image, 0, 0, null);
		g.dispose();
		return faded;
	}

	private static BufferedImage transform(BufferedImage image, AffineTransform at) {
		BufferedImage result = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = result.createGraphics();
		g.drawImage(image, at, null);
		g.dispose();
		return result;
	}
}
