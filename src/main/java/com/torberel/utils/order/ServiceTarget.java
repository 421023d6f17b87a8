package com.torberel.utils.order;

import com.torberel.utils.PrintSize;

/**
 * A print size that an order-level service applies to.
 */
public class ServiceTarget {

	private PrintSize size = null;

	public ServiceTarget(PrintSize size) {
		this.size = size;
	}

	public PrintSize getSize() {
		return size;
	}
}
