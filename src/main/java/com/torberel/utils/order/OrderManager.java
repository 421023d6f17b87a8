package com.torberel.utils.order;

/**
 * The product category an order is made for: it limits the sizes offered to those of its
 * category. The default manager has no category and offers every size.
 */
public class OrderManager {

	private static final OrderManager DEFAULT = new OrderManager(null);

	private String category = null;

	public OrderManager(String category) {
		this.category = category;
	}

	/**
	 * The one default manager; callers compare with it by identity.
	 */
	public static OrderManager getDefault() {
		return DEFAULT;
	}

	/**
	 * The category whose sizes are offered (compared with PrintSize.getCategory()), null for the
	 * default manager.
	 */
	public String getCategory() {
		return category;
	}
}
