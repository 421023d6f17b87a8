package com.torberel.client.album.flush;

import com.torberel.client.ImageOrder;
import com.torberel.client.Order;
import com.torberel.utils.CropMask;
import com.torberel.utils.ImageItem;
import com.torberel.utils.ImageLoader;
import com.torberel.utils.XmlUtil;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The photo area of a layer: a project image shown through the area, cropped to the part given
 * by the crop (fractions of the image).
 */
public class LayerContent extends Layer {

	/** Longest side of the pixels kept for drawing. */
	private static final int CACHE_SIZE = 2400;

	protected ImageItem image = null;
	protected CropMask cropMask = null;
	/** The part of the image shown, as fractions of the image; null until an image is set. */
	protected Rectangle2D crop = null;
	private BufferedImage pixels = null;
	private boolean editing = false;

	public LayerContent(AbstractLayer owner, Rectangle2D area) {
		super(owner, area);
	}

	/** Reads an area written by saveToXml; its image is looked up in project. */
	public LayerContent(AbstractLayer owner, Element element) {
		super(owner, new Rectangle2D.Double(0, 0, 1, 1));
		readXml(element);
		String id = XmlUtil.getChildText(element, "ImageID");
		if (id != null && owner.composite != null)
			image = owner.composite.getImageById(id);
		String x = XmlUtil.getChildText(element, "CropX");
		if (image != null && x != null)
			crop = new Rectangle2D.Double(Double.parseDouble(x), Double.parseDouble(XmlUtil.getChildText(element, "CropY")),
					Double.parseDouble(XmlUtil.getChildText(element, "CropWidth")),
					Double.parseDouble(XmlUtil.getChildText(element, "CropHeight")));
	}

	/** Puts image in the area, showing the largest centred part that has the area's shape. */
	public void setImage(ImageItem image) {
		this.image = image;
		pixels = null;
		crop = null;
		if (image != null && cropMask != null && cropMask.getCropRect() != null)
			crop = (Rectangle2D) cropMask.getCropRect().clone();
		else if (image != null)
			crop = fittedCrop();
	}

	public ImageItem getImageItem() {
		return image;
	}

	public void setCropMask(CropMask mask) {
		cropMask = mask;
		if (mask != null && mask.getCropRect() != null)
			crop = (Rectangle2D) mask.getCropRect().clone();
	}

	public CropMask getCropMask() {
		return cropMask;
	}

	/**
	 * The lab services the project's current order holds for the prints of the image (of its
	 * crop mask's prints when it has one).
	 */
	public ArrayList getOptions() {
		ArrayList options = new ArrayList();
		Order order = (image == null || owner.composite == null) ? null : owner.composite.getCurrentOrder();
		ImageOrder prints = (order == null) ? null : order.getImageOrder(image);
		if (prints == null)
			return options;
		for (Iterator i = prints.getQuantities().iterator(); i.hasNext();) {
			ImageOrder.Qty qty = (ImageOrder.Qty) i.next();
			if (cropMask == null || cropMask.getId() == qty.crop.getId())
				options.addAll(order.parseCropServices(order.getLabServicesForCrop(image.getImageId(),
						String.valueOf(qty.crop.getId()), qty.size.getId()), owner.composite.getLab()).values());
		}
		options.removeAll(Collections.singleton(null));
		return options;
	}

	/** The part of the image shown, as fractions of the image, or null without an image. */
	public Rectangle2D getCrop() {
		return crop == null ? null : (Rectangle2D) crop.clone();
	}

	public void setCrop(Rectangle2D crop) {
		this.crop = (Rectangle2D) crop.clone();
	}

	/** The largest centred part of the image with the aspect of the area on the page. */
	protected Rectangle2D fittedCrop() {
		BufferedImage img = getPixels();
		Rectangle2D r = getBounds(false);
		if (img == null || r.getWidth() <= 0 || r.getHeight() <= 0)
			return new Rectangle2D.Double(0, 0, 1, 1);
		double imageAspect = (double) img.getWidth() / img.getHeight();
		double areaAspect = r.getWidth() / r.getHeight();
		if (areaAspect > imageAspect) {
			double h = imageAspect / areaAspect;
			return new Rectangle2D.Double(0, (1 - h) / 2, 1, h);
		}
		double w = areaAspect / imageAspect;
		return new Rectangle2D.Double((1 - w) / 2, 0, w, 1);
	}

	/** The image's pixels, read once, turned as the image, and kept at most CACHE_SIZE on the longer side. */
	public BufferedImage getPixels() {
		if (pixels == null && image != null) {
			try {
				File file = image.getImageFile();
				BufferedImage img = ImageLoader.loadImage(file);
				if (img == null)
					img = ImageLoader.loadImage(image.getThumbnailFile());
				// turned as the light table turned the image, as its crops are
				if (img != null && image.getRotation() % 360 != 0)
					img = ImageLoader.rotateImage(img, image.getRotation());
				if (img != null && Math.max(img.getWidth(), img.getHeight()) > CACHE_SIZE) {
					double s = (double) CACHE_SIZE / Math.max(img.getWidth(), img.getHeight());
					BufferedImage small = new BufferedImage((int) (img.getWidth() * s), (int) (img.getHeight() * s),
							BufferedImage.TYPE_INT_RGB);
					Graphics2D g = small.createGraphics();
					g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
					g.drawImage(img, 0, 0, small.getWidth(), small.getHeight(), null);
					g.dispose();
					img = small;
				}
				pixels = img;
			} catch (IOException e) {
				System.err.println("Could not read " + image + ": " + e);
			}
		}
		return pixels;
	}

	/** Draws the cropped image into the area (clipped to its shape when the layer asks), then the border. */
	public void draw(Graphics2D g) {
		BufferedImage img = getPixels();
		if (img != null && crop != null) {
			Shape clip = g.getClip();
			if (owner.shouldClip((float) g.getTransform().getScaleX()))
				g.clip(getShape());
			Rectangle2D r = getBounds(false);
			int sx = (int) Math.round(crop.getX() * img.getWidth());
			int sy = (int) Math.round(crop.getY() * img.getHeight());
			int sw = Math.max(1, (int) Math.round(crop.getWidth() * img.getWidth()));
			int sh = Math.max(1, (int) Math.round(crop.getHeight() * img.getHeight()));
			Graphics2D g2 = (Graphics2D) g.create();
			g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g2.translate(r.getX(), r.getY());
			g2.scale(r.getWidth() / sw, r.getHeight() / sh);
			g2.drawImage(img, 0, 0, sw, sh, sx, sy, sx + sw, sy + sh, null);
			g2.dispose();
			g.setClip(clip);
		}
		super.draw(g);
	}

	/** Starts moving the image inside the area (the canvas drags the crop while this is on). */
	public void startEditing() {
		editing = true;
	}

	public boolean isEditing() {
		return editing;
	}

	public void stopEditing() {
		editing = false;
	}

	/** Reads the image again and repaints its page. */
	public void refresh() {
		pixels = null;
		if (owner.page != null)
			owner.page.repaint();
	}

	public void dispose() {
		pixels = null;
	}

	/** Adds the image id and crop; a template (exportAll false) keeps only the empty area. */
	public void saveToXml(Document doc, Element element, boolean exportAll, boolean forPreview)
			throws ParserConfigurationException, IOException {
		super.saveToXml(doc, element, exportAll, forPreview);
		if (!exportAll || image == null)
			return;
		element.appendChild(XmlUtil.createTextElement(doc, "ImageID", image.getImageId()));
		if (crop != null) {
			element.appendChild(XmlUtil.createTextElement(doc, "CropX", String.valueOf(crop.getX())));
			element.appendChild(XmlUtil.createTextElement(doc, "CropY", String.valueOf(crop.getY())));
			element.appendChild(XmlUtil.createTextElement(doc, "CropWidth", String.valueOf(crop.getWidth())));
			element.appendChild(XmlUtil.createTextElement(doc, "CropHeight", String.valueOf(crop.getHeight())));
		}
	}
}
