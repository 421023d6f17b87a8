package com.torberel.utils.order;

import com.torberel.client.ImageMain;
import com.torberel.client.Order;
import com.torberel.utils.Lab;
import com.torberel.utils.PrintSize;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * One lab option as shown and chosen in a services panel (its ServiceDisplay) for an order.
 */
public class OptionView {

	/**
	 * A panel that shows option views.
	 */
	public interface ServiceDisplay {
	}

	private OrderOption option = null;

	/**
	 * A view of option for a display and an order. The display may be null when the view only
	 * describes the option.
	 */
	public OptionView(OrderOption option, ServiceDisplay display, Order order) {
		this.option = option;
	}

	public OrderOption getOption() {
		return option;
	}

	public String getId() {
		return option.getId();
	}

	public String getDescription() {
		return option.getText();
	}

	/**
	 * The sizes of the current lab, packages included, that the option is offered for: those named
	 * (by id) in the option's size list, or all of them when the list is empty.
	 */
	public Collection getTargets() {
		ArrayList targets = new ArrayList();
		Lab lab = ImageMain.instance.getCurrentLab();
		if (lab == null)
			return targets;
		ArrayList names = option.getSizes();
		for (Iterator i = lab.getSizes().iterator(); i.hasNext();) {
			PrintSize size = (PrintSize) i.next();
			if (names == null || names.isEmpty() || names.contains(size.getName()))
				targets.add(new ServiceTarget(size));
		}
		return targets;
	}
}
