package com.torberel.utils.order;

import com.torberel.client.ImageMain;
import com.torberel.client.Order;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The image-overlay product of a print, as stored in an order file: its order-product element
 * is kept and written back unchanged.
 */
public class DefaultServiceSelection implements ImageProduct {

	public static final String PRODUCT_TYPE = "image-overlay";
	public static final String PRODUCT_TYPE_ATTRIBUTE = "product-type";

	private Element stored = null;

	/**
	 * Reads a stored order-product element of the given order.
	 */
	public DefaultServiceSelection(Order order, Element element) {
		stored = (Element) element.cloneNode(true);
	}

	/**
	 * A new overlay product with nothing chosen yet, for a print of the order.
	 */
	public DefaultServiceSelection(Order order, ImageMain main) {
	}

	public String getProductType() {
		return PRODUCT_TYPE;
	}

	public Element toElement(Document doc) {
		Element e = (stored == null) ? doc.createElement("order-product") : (Element) doc.importNode(stored, true);
		e.setAttribute(PRODUCT_TYPE_ATTRIBUTE, PRODUCT_TYPE);
		return e;
	}
}
