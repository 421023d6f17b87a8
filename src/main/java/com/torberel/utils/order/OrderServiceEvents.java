package com.torberel.utils.order;

import java.util.ArrayList;

/**
 * The events of the order services panel.
 */
public class OrderServiceEvents {

	/**
	 * Told the option views of the order services panel (OptionView objects) once the user has
	 * chosen the order's services.
	 */
	public interface OrderServicesSelected {
		public void accept(ArrayList optionViews);
	}
}
