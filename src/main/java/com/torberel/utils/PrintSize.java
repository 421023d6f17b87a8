package com.torberel.utils;

import com.torberel.client.ImageProject;

import java.awt.Dimension;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * One print size a lab offers: an id, a description, the size in inches, the minimum pixel size,
 * a price and a category. Lab files, package files and price lists store it as the child elements
 * that writeTo writes and PrintSize(Element) reads.
 */
public class PrintSize {

	public static final String ID_TAG = "id";
	public static final String DESCRIPTION_TAG = "description";
	public static final String PRICE_TAG = "price";
	public static final String WIDTH_TAG = "width";
	public static final String HEIGHT_TAG = "height";
	public static final String X_PIXEL_MIN_TAG = "x-pixel-min";
	public static final String Y_PIXEL_MIN_TAG = "y-pixel-min";
	public static final String VISIBLE_TAG = "visible";
	public static final String CATEGORY_TAG = "category";
	public static final String LAB_ID_TAG = "lab-id";
	public static final String QUANTITY_MULTIPLE_TAG = "quantity-multiple";

	/**
	 * The size of "original" entries: crops ordered without a print size. Its id keys the
	 * services of a crop itself.
	 */
	public static final PrintSize ORIGINAL = new PrintSize("Original", "original");

	/**@serial */
	protected String id = null;
	/**@serial */
	protected String description = null;
	/**@serial */
	protected double price = 0;
	/** inches for a print size; packages keep their pixel size here */
	protected double width = 0;
	protected double height = 0;
	protected Dimension pixelMin = new Dimension(0, 0);
	protected boolean standardSize = true;
	protected boolean packVisible = true;
	protected boolean visible = true;
	protected boolean editable = true;
	private String category = "";
	private String labId = null;
	/** Quantities of this size must be multiples of this (wallets printed 4 to a sheet: 4). */
	private int quantityMultiple = 1;

	/**
	 * A size known only by its dimensions, used to find the lab size with the same getSizeKey.
	 */
	public PrintSize(double width, double height) {
		this.width = width;
		this.height = height;
		this.description = getSizeName();
	}

	public PrintSize(String description, String id) {
		this.description = description;
		this.id = id;
	}

	/**
	 * Reads the child elements that writeTo writes. Only id is required; a missing number is 0, a
	 * missing visible flag is true.
	 */
	public PrintSize(Element e) throws Exception {
		id = XmlUtil.getChildText(e, ID_TAG);
		if (id == null || "".equals(id))
			throw new Exception("A print size has no " + ID_TAG);
		description = XmlUtil.getChildText(e, DESCRIPTION_TAG);
		price = readDouble(e, PRICE_TAG);
		width = readDouble(e, WIDTH_TAG);
		height = readDouble(e, HEIGHT_TAG);
		pixelMin = new Dimension((int) readDouble(e, X_PIXEL_MIN_TAG), (int) readDouble(e, Y_PIXEL_MIN_TAG));
		String vis = XmlUtil.getChildText(e, VISIBLE_TAG);
		visible = vis == null || "".equals(vis) || Boolean.valueOf(vis).booleanValue();
		String cat = XmlUtil.getChildText(e, CATEGORY_TAG);
		category = (cat == null) ? "" : cat;
		labId = XmlUtil.getChildText(e, LAB_ID_TAG);
		quantityMultiple = Math.max(1, (int) readDouble(e, QUANTITY_MULTIPLE_TAG));
	}

	/**
	 * A copy of a size for a project's price list; the id stays the same so the copy keys the same
	 * services and prices as the lab's size.
	 */
	public PrintSize(PrintSize size, ImageProject project) {
		id = size.getIdFor(project);
		description = size.description;
		price = size.price;
		width = size.width;
		height = size.height;
		pixelMin = new Dimension(size.pixelMin);
		standardSize = size.standardSize;
		packVisible = size.packVisible;
		visible = size.visible;
		editable = size.editable;
		category = size.category;
		labId = size.labId;
		quantityMultiple = size.quantityMultiple;
	}

	private static double readDouble(Element e, String tag) {
		String text = XmlUtil.getChildText(e, tag);
		if (text == null || "".equals(text.trim()))
			return 0;
		return Double.parseDouble(text.trim());
	}

	/**
	 * The id is the key of this size everywhere: in orders, services, price lists, packages and
	 * option size lists. getIdFor, getKey, getName and getProductId return it too, so whichever
	 * accessor a caller uses, the keys match.
	 */
	public String getId() {
		return id;
	}

	public String getIdFor(ImageProject project) {
		return getId();
	}

	public String getKey(ImageProject project) {
		return getId();
	}

	/**
	 * The name is the id (packages are found by name with ids).
	 */
	public String getName() {
		return getId();
	}

	/** The lab product id that PhotoOne product mappings are keyed by. */
	public String getProductId() {
		return getId();
	}

	/**
	 * The paper size as width x height in inches, whole numbers without decimals, for example
	 * "4x6" or "2.5x3.5".
	 */
	public String getSizeName() {
		return formatInches(width) + "x" + formatInches(height);
	}

	/**
	 * The key by dimensions that Lab.findSizeByKey matches.
	 */
	public String getSizeKey() {
		return getSizeName();
	}

	private static String formatInches(double d) {
		if (d == Math.rint(d))
			return String.valueOf((long) d);
		return String.valueOf(d);
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public double getWidth() {
		return width;
	}

	public double getHeight() {
		return height;
	}

	/**
	 * Width and height, in that order, for fitting a crop to this size.
	 */
	public double[] getDimensions() {
		return new double[] { width, height };
	}

	/** Long side over short side; 1 for a size without dimensions. */
	public double getAspectRatio() {
		return getSecondDim() > 0 ? getFirstDim() / getSecondDim() : 1;
	}

	public int getQuantityMultiple() {
		return quantityMultiple;
	}

	/**
	 * True when a crop of that pixel size is large enough for this print: its longer side reaches
	 * the longer minimum and its shorter side the shorter one, whatever the crop's orientation.
	 */
	public boolean meetsResolution(Dimension size, int cropType) {
		return Math.max(size.width, size.height) >= Math.max(pixelMin.width, pixelMin.height)
				&& Math.min(size.width, size.height) >= Math.min(pixelMin.width, pixelMin.height);
	}

	/** The longer side. */
	public double getFirstDim() {
		return Math.max(width, height);
	}

	/** The shorter side. */
	public double getSecondDim() {
		return Math.min(width, height);
	}

	/**
	 * The minimum pixel size of an image printed at this size.
	 */
	public Dimension getPixelMin() {
		return pixelMin;
	}

	public void setPixelMin(Dimension pixelMin) {
		this.pixelMin = pixelMin;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	/**
	 * A size is offered (on a price list) while it is visible.
	 */
	public boolean isEnabled() {
		return isVisible();
	}

	public String getLabId() {
		return labId;
	}

	public void setLabId(String labId) {
		this.labId = labId;
	}

	public boolean isStandardSize() {
		return standardSize;
	}

	/**
	 * The product category ("" if none); an OrderManager with a category offers only its sizes.
	 */
	public String getCategory() {
		return category;
	}

	/**
	 * Appends this size's fields as child elements of parent.
	 */
	public void writeTo(Document doc, Element parent) {
		parent.appendChild(XmlUtil.createTextElement(doc, ID_TAG, id));
		parent.appendChild(XmlUtil.createTextElement(doc, DESCRIPTION_TAG, description));
		parent.appendChild(XmlUtil.createTextElement(doc, PRICE_TAG, String.valueOf(price)));
		parent.appendChild(XmlUtil.createTextElement(doc, WIDTH_TAG, String.valueOf(width)));
		parent.appendChild(XmlUtil.createTextElement(doc, HEIGHT_TAG, String.valueOf(height)));
		parent.appendChild(XmlUtil.createTextElement(doc, X_PIXEL_MIN_TAG, String.valueOf(pixelMin.width)));
		parent.appendChild(XmlUtil.createTextElement(doc, Y_PIXEL_MIN_TAG, String.valueOf(pixelMin.height)));
		parent.appendChild(XmlUtil.createTextElement(doc, VISIBLE_TAG, String.valueOf(visible)));
		parent.appendChild(XmlUtil.createTextElement(doc, CATEGORY_TAG, category));
		if (labId != null)
			parent.appendChild(XmlUtil.createTextElement(doc, LAB_ID_TAG, labId));
	}

	public String toString() {
		return description;
	}

	/**
	 * Sizes of the same class with the same id are equal, so a copy from a price list or a file
	 * finds the lab's size in lists and maps.
	 */
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || obj.getClass() != getClass())
			return false;
		PrintSize other = (PrintSize) obj;
		return id != null && id.equals(other.id);
	}

	public int hashCode() {
		return (id == null) ? 0 : id.hashCode();
	}
}
