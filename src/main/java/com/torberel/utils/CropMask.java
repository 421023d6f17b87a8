package com.torberel.utils;

import com.torberel.client.album.flush.LayerContent;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A crop ("crop set") of one image: an id unique within the image, a type, a crop mode and the crop
 * rectangle in fractions (0..1) of the rotated image. Written as a crop-set element by toElement.
 */
public class CropMask {

	static final String CROP_SET_TAG = "crop-set";
	private static final String ID_ATTR = "id";
	private static final String TYPE_ATTR = "type";
	private static final String CROP_MODE_ATTR = "crop-mode";
	private static final String NAME_ATTR = "name";
	private static final String ORIENTATION_ATTR = "orientation";
	private static final String RATIO_ATTR = "ratio";
	private static final String SIZE_ATTR = "size";
	private static final String X_TAG = "x";
	private static final String Y_TAG = "y";
	private static final String WIDTH_TAG = "width";
	private static final String HEIGHT_TAG = "height";

	/** Crop mode in which a print is turned to the crop's orientation before it is fitted. */
	private static final int CROP_MODE_AUTO = 1;

	/** Orientations of a crop: landscape, portrait and square. */
	public static final int HORIZONTAL = 1;
	public static final int VERTICAL = 2;
	public static final int SQUARE = 3;

	private long id = 0;
	private int type = 0;
	private int cropMode = CROP_MODE_AUTO;
	private String name = null;
	private Rectangle2D cropRect = new Rectangle2D.Double(0, 0, 1, 1);
	private int orientation = HORIZONTAL;
	/** Long side over short side of the print the crop was made for; 0 when not known. */
	private double ratio = 0;
	/** The id of the print size last chosen for the crop in the crop editor, or null. */
	private String sizeName = null;
	/** Set when the user sets the crop's zoom, which is then kept when the crop is fitted again. */
	private boolean zoomLocked = false;

	/** Set while an order loads, when the crop carries image-level or crop-level lab services. */
	private boolean hasImageService = false;
	private boolean hasCropService = false;
	/** Set by the print services panel when the lab's master Fl or Bk service is chosen for the crop. */
	private boolean masterFl = false;
	private boolean masterBk = false;

	private CropMask() {
	}

	/**
	 * A crop that no image holds yet (id 0): ImageItem.updateCropMask gives it an id when it is
	 * added to an image.
	 */
	public CropMask(Rectangle2D bounds, int orientation, int type, double ratio) {
		setCrop(bounds);
		this.orientation = orientation;
		this.type = type;
		this.ratio = ratio;
	}

	/**
	 * Reads a crop-set element as toElement writes it. A missing rectangle is the whole image; a
	 * missing type or mode keeps 0 and auto.
	 */
	CropMask(Element e) {
		this.id = Long.parseLong(e.getAttribute(ID_ATTR));
		String value = e.getAttribute(TYPE_ATTR);
		if (value.length() > 0) this.type = Integer.parseInt(value);
		value = e.getAttribute(CROP_MODE_ATTR);
		if (value.length() > 0) this.cropMode = Integer.parseInt(value);
		value = e.getAttribute(NAME_ATTR);
		if (value.length() > 0) this.name = value;
		value = e.getAttribute(ORIENTATION_ATTR);
		if (value.length() > 0) this.orientation = Integer.parseInt(value);
		value = e.getAttribute(RATIO_ATTR);
		if (value.length() > 0) this.ratio = Double.parseDouble(value);
		value = e.getAttribute(SIZE_ATTR);
		if (value.length() > 0) this.sizeName = value;
		String x = XmlUtil.getChildText(e, X_TAG);
		String y = XmlUtil.getChildText(e, Y_TAG);
		String w = XmlUtil.getChildText(e, WIDTH_TAG);
		String h = XmlUtil.getChildText(e, HEIGHT_TAG);
		if (x != null && y != null && w != null && h != null) {
			this.cropRect = new Rectangle2D.Double(Double.parseDouble(x), Double.parseDouble(y),
					Double.parseDouble(w), Double.parseDouble(h));
		}
	}

	public long getId() {
		return id;
	}

	/** Gives a copy its own id (the crops Order makes for the prints of a package). */
	public void setId(long id) {
		this.id = id;
	}

	public int getType() {
		return type;
	}

	public int getCropMode() {
		return cropMode;
	}

	/** The crop's name, or its id when it has none. */
	public String getName() {
		return name != null ? name : String.valueOf(id);
	}

	/** The crop rectangle in fractions of the rotated image. */
	public Rectangle2D getCropRect() {
		return (Rectangle2D) cropRect.clone();
	}

	public void setCrop(Rectangle2D rect) {
		this.cropRect = new Rectangle2D.Double(rect.getX(), rect.getY(), rect.getWidth(), rect.getHeight());
	}

	public int getOrientation() {
		return orientation;
	}

	public void setOrientation(int orientation) {
		this.orientation = orientation;
	}

	public double getRatio() {
		return ratio;
	}

	public void setSizeName(String sizeName) {
		this.sizeName = sizeName;
	}

	public String getSizeName() {
		return sizeName;
	}

	public boolean isZoomLocked() {
		return zoomLocked;
	}

	/** The crop goes back to the whole image, and its zoom is no longer kept. */
	public void reset() {
		setCrop(new Rectangle2D.Double(0, 0, 1, 1));
		zoomLocked = false;
	}

	/** The crop in pixels of an image of that size. */
	public Rectangle2D getPixelCrop(Dimension imageSize) {
		return new Rectangle2D.Double(cropRect.getX() * imageSize.width, cropRect.getY() * imageSize.height,
				cropRect.getWidth() * imageSize.width, cropRect.getHeight() * imageSize.height);
	}

	/** True when the crop carries crop-level lab services (the lab's crop service goes with its prints). */
	public boolean usesCropServices() {
		return hasCropService;
	}

	/** True when the crop carries image-level lab services (the lab's mask service goes with it). */
	public boolean usesMaskServices() {
		return hasImageService;
	}

	public void setHasImageService(boolean hasImageService) {
		this.hasImageService = hasImageService;
	}

	public void setHasCropService(boolean hasCropService) {
		this.hasCropService = hasCropService;
	}

	public void setMasterFl(boolean masterFl) {
		this.masterFl = masterFl;
	}

	public void setMasterBk(boolean masterBk) {
		this.masterBk = masterBk;
	}

	/** A copy with the same id, type, mode, name, rectangle and service flags. */
	public CropMask copy() {
		CropMask c = new CropMask();
		c.id = id;
		c.type = type;
		c.cropMode = cropMode;
		c.name = name;
		c.cropRect = getCropRect();
		c.orientation = orientation;
		c.ratio = ratio;
		c.sizeName = sizeName;
		c.zoomLocked = zoomLocked;
		c.hasImageService = hasImageService;
		c.hasCropService = hasCropService;
		return c;
	}

	/** Crops of one image are the same crop when their ids are equal (a copy equals its source). */
	public boolean equals(Object o) {
		return (o instanceof CropMask) && ((CropMask) o).id == id;
	}

	public int hashCode() {
		return (int) (id ^ (id >>> 32));
	}

	/**
	 * The largest part of the crop, centred in it, with the aspect of the print {width, height}
	 * (PrintSize.getDimensions()), the print first turned to the crop's orientation (landscape
	 * crop, landscape print). Used for crop mode 1.
	 */
	public static Rectangle2D computeAutoCrop(Rectangle2D crop, double[] printSize, Dimension imageSize) {
		return fitPrint(crop, printSize, imageSize, true);
	}

	/** Like computeAutoCrop, but the print keeps its width and height as given. */
	public static Rectangle2D computeFixedCrop(Rectangle2D crop, double[] printSize, Dimension imageSize) {
		return fitPrint(crop, printSize, imageSize, false);
	}

	/**
	 * Works in pixels, since the crop is in fractions of an image that need not be square. A print
	 * without a size (the original) or an image without a known size leaves the crop as it is.
	 */
	private static Rectangle2D fitPrint(Rectangle2D crop, double[] printSize, Dimension imageSize, boolean turnToCrop) {
		Rectangle2D result = new Rectangle2D.Double(crop.getX(), crop.getY(), crop.getWidth(), crop.getHeight());
		if (printSize == null || imageSize == null) return result;
		double pw = printSize[0];
		double ph = printSize[1];
		if (pw <= 0 || ph <= 0 || imageSize.width <= 0 || imageSize.height <= 0) return result;

		double cw = crop.getWidth() * imageSize.width;
		double ch = crop.getHeight() * imageSize.height;
		if (cw <= 0 || ch <= 0) return result;
		double aspect = pw / ph;
		if (turnToCrop && (aspect > 1) != (cw > ch)) aspect = 1 / aspect;

		double w = cw;
		double h = cw / aspect;
		if (h > ch) {
			h = ch;
			w = ch * aspect;
		}
		double x = crop.getX() * imageSize.width + (cw - w) / 2;
		double y = crop.getY() * imageSize.height + (ch - h) / 2;
		result.setRect(x / imageSize.width, y / imageSize.height, w / imageSize.width, h / imageSize.height);
		return result;
	}

	/**
	 * The largest landscape crop of the print aspect (long side over short side) in the image,
	 * centred where the given crop (fractions of the image) is centred and kept inside the image.
	 */
	public static Rectangle2D fitHorizontal(Rectangle2D crop, double aspect, Dimension imageSize) {
		return fit(crop, aspect < 1 ? 1 / aspect : aspect, imageSize);
	}

	/** Like fitHorizontal, for a portrait crop. */
	public static Rectangle2D fitVertical(Rectangle2D crop, double aspect, Dimension imageSize) {
		return fit(crop, aspect > 1 ? 1 / aspect : aspect, imageSize);
	}

	/** The largest crop of width/height aspect in pixels around the crop's centre. */
	private static Rectangle2D fit(Rectangle2D crop, double aspect, Dimension imageSize) {
		if (imageSize == null || imageSize.width <= 0 || imageSize.height <= 0 || aspect <= 0) return crop;
		double width = Math.min(imageSize.width, imageSize.height * aspect);
		return place(crop, width / imageSize.width, width / aspect / imageSize.height);
	}

	/** A crop of that size (fractions) centred on the crop's centre and moved inside the image. */
	private static Rectangle2D place(Rectangle2D crop, double width, double height) {
		width = Math.min(1, width);
		height = Math.min(1, height);
		double x = Math.max(0, Math.min(1 - width, crop.getCenterX() - width / 2));
		double y = Math.max(0, Math.min(1 - height, crop.getCenterY() - height / 2));
		return new Rectangle2D.Double(x, y, width, height);
	}

	/**
	 * Sizes the mask's crop to zoom (0..1) times the largest crop of the same shape in the image,
	 * about its centre. pixelCrop gives the crop's shape in pixels, viewSize the image's shape (the
	 * size it is shown at); lock keeps the zoom when the crop is fitted to another size later.
	 */
	public static void applyZoom(Rectangle2D pixelCrop, double zoom, Dimension viewSize, CropMask mask, boolean lock) {
		if (pixelCrop.getHeight() <= 0 || viewSize.width <= 0 || viewSize.height <= 0) return;
		double aspect = pixelCrop.getWidth() / pixelCrop.getHeight();
		double width = Math.min(viewSize.width, viewSize.height * aspect) * zoom;
		mask.setCrop(place(mask.cropRect, width / viewSize.width, width / aspect / viewSize.height));
		if (lock) mask.zoomLocked = true;
	}

	/**
	 * Enlarges the crop about its centre, keeping its shape, until its pixel size reaches the
	 * minimum (longer side against longer side), as far as the image allows.
	 */
	public void setToMinimumSize(Dimension imageSize, Dimension minRes) {
		Rectangle2D r = getPixelCrop(imageSize);
		double scale = Math.max(Math.max(minRes.width, minRes.height) / Math.max(r.getWidth(), r.getHeight()),
				Math.min(minRes.width, minRes.height) / Math.min(r.getWidth(), r.getHeight()));
		if (scale <= 1 || Double.isNaN(scale)) return;
		scale = Math.min(scale, Math.min(imageSize.width / r.getWidth(), imageSize.height / r.getHeight()));
		setCrop(place(cropRect, cropRect.getWidth() * scale, cropRect.getHeight() * scale));
	}

	// Projection sales: the flips are set there; its crop mode and the page area showing it.

	/** The page area (projection sales) that shows the crop, or null. */
	private LayerContent content = null;

	public void setHorizontalFlip(boolean horizontalFlip) {
		this.horizontalFlip = horizontalFlip;
	}

	public void setVerticalFlip(boolean verticalFlip) {
		this.verticalFlip = verticalFlip;
	}

	public void setContent(LayerContent content) {
		this.content = content;
	}

	/** Called by ImageItem only, for a crop made for an order (Order.getDefaultOption). */
	void setCropMode(int cropMode) {
		this.cropMode = cropMode;
	}

	/** Writes the crop as a crop-set element of the given document (the form CropMask(Element) reads). */
	public static Element toElement(CropMask crop, Document doc) {
		Element e = doc.createElement(CROP_SET_TAG);
		e.setAttribute(ID_ATTR, String.valueOf(crop.id));
		e.setAttribute(TYPE_ATTR, String.valueOf(crop.type));
		e.setAttribute(CROP_MODE_ATTR, String.valueOf(crop.cropMode));
		if (crop.name != null) e.setAttribute(NAME_ATTR, crop.name);
		e.setAttribute(ORIENTATION_ATTR, String.valueOf(crop.orientation));
		if (crop.ratio > 0) e.setAttribute(RATIO_ATTR, String.valueOf(crop.ratio));
		if (crop.sizeName != null) e.setAttribute(SIZE_ATTR, crop.sizeName);
		e.appendChild(XmlUtil.createTextElement(doc, X_TAG, String.valueOf(crop.cropRect.getX())));
		e.appendChild(XmlUtil.createTextElement(doc, Y_TAG, String.valueOf(crop.cropRect.getY())));
		e.appendChild(XmlUtil.createTextElement(doc, WIDTH_TAG, String.valueOf(crop.cropRect.getWidth())));
		e.appendChild(XmlUtil.createTextElement(doc, HEIGHT_TAG, String.valueOf(crop.cropRect.getHeight())));
		return e;
	}

	// Album pages: the flips a crop is shown with, the parts of the image it takes, and the pages
	// that show it (told when it is saved).

	/** Set when the crop is shown mirrored left to right. */
	private boolean horizontalFlip = false;
	/** Set when the crop is shown upside down. */
	private boolean verticalFlip = false;
	/** The album pages that show this crop; not part of a copy. */
	private ArrayList saveListeners = new ArrayList();

	public boolean isHorizontalFlip() {
		return horizontalFlip;
	}

	public boolean isVerticalFlip() {
		return verticalFlip;
	}

	/** The crop has no shape of its own: it is the plain rectangle. */
	public boolean hasShape() {
		return false;
	}

	/** The part of an image of that size (pixels) the crop takes. */
	public Area getMaskArea(Dimension imageSize) {
		Rectangle2D r = getCropRect();
		return new Area(new Rectangle2D.Double(r.getX() * imageSize.width, r.getY() * imageSize.height,
				r.getWidth() * imageSize.width, r.getHeight() * imageSize.height));
	}

	/** The image with only the mask area painted (the rest transparent). */
	public Image applyMask(BufferedImage image, Area area) {
		BufferedImage masked = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = masked.createGraphics();
		g.clip(area);
		g.drawImage(image, 0, 0, null);
		g.dispose();
		return masked;
	}

	/** The size in pixels of the crop of an image of that size. */
	public Dimension getCropSize(Dimension imageSize) {
		return new Dimension((int) Math.round(cropRect.getWidth() * imageSize.width),
				(int) Math.round(cropRect.getHeight() * imageSize.height));
	}

	public synchronized void addSaveListener(CropSetSavedNotify listener) {
		if (!saveListeners.contains(listener)) saveListeners.add(listener);
	}

	/** Tells the pages showing the crop that it was saved, as the crop of the image with that key. */
	public void notifySaved(String imageKey) {
		Object[] listeners;
		synchronized (this) {
			listeners = saveListeners.toArray();
		}
		for (int i = 0; i < listeners.length; i++)
			((CropSetSavedNotify) listeners[i]).applyCropSet(imageKey, this);
	}

	/** A page that shows a crop and fits it again when the crop is saved. */
	public interface CropSetSavedNotify {
		public void applyCropSet(String imageKey, CropMask cropSet);
	}
}
