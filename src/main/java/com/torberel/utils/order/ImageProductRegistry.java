package com.torberel.utils.order;

import com.torberel.client.Order;
import com.torberel.utils.CropMask;
import com.torberel.utils.ImageItem;
import com.torberel.utils.PrintSize;
import com.torberel.utils.XmlUtil;

import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Utility class to keep track of the products associated to a particular image, crop mask and paper size.
 *
 */
public class ImageProductRegistry {

	private Order order = null;
	/**
	 * Maps an image key to its ImagesProducts. That object maps a crop/paper key to a map from
	 * product type to product, so each image, crop mask and paper size holds at most one product
	 * per type.
	 */
	private HashMap productSets = new HashMap();

	public ImageProductRegistry (Order c) {
		order = c;
	}

	/**
	 * Creates the per-image entry on first use. A product whose type is already stored for the
	 * same crop and paper replaces the earlier one.
	 */
	public void addProduct (ImageItem item, CropMask cropMask, PrintSize paperSize, ImageProduct product) {
		ImagesProducts imagesProducts = (ImagesProducts) productSets.get(item.getKey());
		
		if (imagesProducts == null) {
			// no products registered for the image in general. create dictionary for it.
			imagesProducts = new ImagesProducts();
			productSets.put(item.getKey(), imagesProducts);
		}

		imagesProducts.addProduct(cropMask, paperSize, product);
	}

	/**
	 * Returns null when the image, the crop/paper pair or the type has no product.
	 */
	public ImageProduct findProduct (ImageItem item, CropMask cropMask, PrintSize paperSize, String productType) {
		ImagesProducts imagesProducts = (ImagesProducts) productSets.get(item.getKey());

		if (imagesProducts == null) {
			// no products registered for the image in general. return null.
			return null;
		}
		
		return imagesProducts.findProduct(cropMask, paperSize, productType);
	}

	public void removeProduct (ImageItem item, CropMask cropMask, PrintSize paperSize, String productType) {
		ImagesProducts imagesProducts = (ImagesProducts) productSets.get(item.getKey());

		if (imagesProducts == null) {
			// no products registered for the image in general. just return.
			return;
		}

		imagesProducts.removeProduct(cropMask, paperSize, productType);

		// Dropping the emptied entry keeps productSets holding only images that still have
		// products.
		if (imagesProducts.isEmpty()) {
			// the image no longer has any products. remove it.
			productSets.remove(item.getKey());
		}
	}

	public void loadProducts (String itemKey, NodeList nodes, CropMask cropMask, PrintSize paperSize) {
		// A null or empty node list leaves the registry unchanged and creates no entry.
		if ((nodes == null) || (nodes.getLength() == 0)) {
			return;
		}

		ImagesProducts imagesProducts = (ImagesProducts) productSets.get(itemKey);

		if (imagesProducts == null) {
			productSets.put(itemKey, new ImagesProducts(nodes, cropMask, paperSize));
		} else {
			imagesProducts.addProducts(nodes, cropMask, paperSize);
		}
	}

	/**
	 * Nothing is written unless the image has products and paperSize is named "2.5x3.5". Once both
	 * hold, an image-products element is appended even when no product matches cropMask and
	 * paperSize, and it is then left empty.
	 */
	public void appendProducts (String itemKey, CropMask cropMask, PrintSize paperSize, Document document, Element rootElement) {
		ImagesProducts imagesProducts = (ImagesProducts) productSets.get(itemKey);

		if (imagesProducts == null) {
			return;
		}

		// Appending products should only happen for 2.5x3.5 paper prints
		if ((paperSize == null) || !"2.5x3.5".equals(paperSize.getSizeName())) {
			return;
		}
		
		Element productsRoot = document.createElement("image-products");
		rootElement.appendChild(productsRoot);

		imagesProducts.appendProducts(document, productsRoot, cropMask, paperSize);
	}

	/**
	 * Products of one image, grouped by crop mask and paper size.
	 */
	private class ImagesProducts {

		private HashMap productMaps = new HashMap();

		public ImagesProducts () {
		}

		public ImagesProducts (NodeList nodes, CropMask cropMask, PrintSize paperSize) {
			for (int i = 0; i < nodes.getLength(); i++) {
				ImageProduct imageProduct = parseProduct((Element) nodes.item(i));

				// a product type this program does not know is skipped
				if (imageProduct != null)
					addProduct(cropMask, paperSize, imageProduct);
			}
		}

		public ImagesProducts (CropMask cropMask, PrintSize paperSize, ImageProduct product) {
			addProduct(cropMask, paperSize, product);
		}

		private ImageProduct parseProduct (Element element) {
			String productType = XmlUtil.getAttribute(element, "product-type");

			if ("image-overlay".equals(productType)) {
				return new DefaultServiceSelection(order, element);
			}
		
			return null;
		}

		public void addProduct (CropMask cropMask, PrintSize paperSize, ImageProduct product) {
			String paramsKey = buildKey(cropMask, paperSize);
			
			HashMap products = (HashMap) productMaps.get(paramsKey);

			if (products == null) {
				products = new HashMap();
				productMaps.put(paramsKey, products);
			}

			products.put(product.getProductType(), product);
		}

		public void addProducts (NodeList nodes, CropMask cropMask, PrintSize paperSize) {
			for (int i = 0; i < nodes.getLength(); i++) {
				ImageProduct imageProduct = parseProduct((Element) nodes.item(i));

				// a product type this program does not know is skipped
				if (imageProduct != null)
					addProduct(cropMask, paperSize, imageProduct);
			}
		}

		public ImageProduct findProduct (CropMask cropMask, PrintSize paperSize, String productType) {
			String paramsKey = buildKey(cropMask, paperSize);

			HashMap products = (HashMap) productMaps.get(paramsKey);

			if (products == null) {
				return null;
			}

			return (ImageProduct) products.get(productType);
		}

		public void removeProduct (CropMask cropMask, PrintSize paperSize, String productType) {
			String paramsKey = buildKey(cropMask, paperSize);

			HashMap products = (HashMap) productMaps.get(paramsKey);

			if (products == null) {
				return;
			}

			products.remove(productType);

			// Removing the empty type map lets isEmpty report true once the last product is gone.
			if (products.size() == 0) {
				productMaps.remove(paramsKey);
			}
		}

		public boolean isEmpty () {
			if (productMaps.size() < 1) {
				return true;
			}

			return false;
		}

		public void appendProducts (Document document, Element productsElement, CropMask cropMask, PrintSize paperSize) {
			String paramsKey = buildKey(cropMask, paperSize);

			HashMap products = (HashMap) productMaps.get(paramsKey);

			if (products == null) {
				return;
			}

			for (Object o : products.values()) {
				ImageProduct product = (ImageProduct) o;

				Element productElement = product.toElement(document);
				productsElement.appendChild(productElement);
			}
		}

		/**
		 * The key is the crop mask id and the paper size id with a separator, so ids 3 and 12 give
		 * "3/12" and 31 and 2 give "31/2". Both arguments must be non-null.
		 */
		private String buildKey (CropMask cropMask, PrintSize paperSize) {
			return new StringBuffer(String.valueOf(cropMask.getId())).append('/').append(paperSize.getId()).toString();
		}
	}
}
