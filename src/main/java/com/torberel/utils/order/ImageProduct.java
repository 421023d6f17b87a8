package com.torberel.utils.order;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A product attached to one print of an image (crop mask and paper size), kept by
 * ImageProductRegistry and written into the order as an order-product element.
 */
public interface ImageProduct {

	/**
	 * The product type, e.g. "image-overlay"; a print holds at most one product per type.
	 */
	public String getProductType();

	/**
	 * An order-product element with a product-type attribute, which the registry reads back.
	 */
	public Element toElement(Document doc);
}
