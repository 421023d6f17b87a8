package com.torberel.utils.order;

import com.torberel.client.ImageMain;
import com.torberel.client.Order;
import com.torberel.utils.Lab;
import com.torberel.utils.PrintSize;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.swing.JCheckBox;
import javax.swing.JRadioButton;
import javax.swing.JToggleButton;

/**
 * One lab option as shown and chosen in a services panel (its ServiceDisplay) for an order.
 */
public class OptionView {

	/**
	 * A panel that shows option views. A view tells it of a chosen paper type, and asks it for the
	 * product an image-overlay option stands for.
	 */
	public interface ServiceDisplay {
		public void setSelectedOption(OptionView option);

		public OptionView getSelectedOption();

		public ImageProduct getSelection(String group, OptionView view);
	}

	private OrderOption option = null;
	private ServiceDisplay display = null;
	private Order order = null;
	/** made on first use: a radio button for an option in a button group, else a check box */
	private JToggleButton button = null;

	/**
	 * A view of option for a display and an order. The display may be null when the view only
	 * describes the option.
	 */
	public OptionView(OrderOption option, ServiceDisplay display, Order order) {
		this.option = option;
		this.display = display;
		this.order = order;
	}

	public OrderOption getOption() {
		return option;
	}

	public String getId() {
		return option.getId();
	}

	/** The id written into the "--" joined service strings of an order. */
	public String getKey() {
		return option.getId();
	}

	public String getDescription() {
		return option.getText();
	}

	/** The option's button group; 0 for none. */
	public int getIndex() {
		return option.getButtonGroup();
	}

	public boolean isPreselected() {
		return option.isInitiallySelected();
	}

	/**
	 * An option the lab always applies: selected from the start and shown in no group, so it
	 * counts as chosen though the user never sees it.
	 */
	public boolean isPinned() {
		return option.getGroup() == null && option.isInitiallySelected();
	}

	public JToggleButton getButton() {
		if (button == null) {
			button = (getIndex() != 0) ? (JToggleButton) new JRadioButton(option.getText()) : new JCheckBox(option.getText());
			button.setOpaque(false);
			button.addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent e) {
					if (e.getStateChange() == ItemEvent.SELECTED && display != null && option.isPaperType())
						display.setSelectedOption(OptionView.this);
				}
			});
		}
		return button;
	}

	/** The option is chosen: its button is selected and enabled. */
	public boolean isEnabled() {
		return button != null && button.isSelected() && button.isEnabled();
	}

	/**
	 * Applies the choice of this option to the order: a master paper type becomes the paper type
	 * of the whole order (Order.setMasterPaperTypeId).
	 */
	public void applySelection() {
		if (display != null && option.isPaperType())
			display.setSelectedOption(this);
		if (order != null && option.isMasterPaperType())
			order.setMasterPaperTypeId(option.getId());
	}

	/**
	 * The option when it is offered for the size, else null. The option's size list names the
	 * sizes it excludes (the panels show them as "Excludes: ...").
	 */
	public Object getValueFor(PrintSize size) {
		ArrayList excluded = option.getSizes();
		if (size == null || (excluded != null && excluded.contains(size.getName())))
			return null;
		return option;
	}

	/** An image-overlay option asks its display for the product it stands for. */
	public void refresh() {
		if (display != null && DefaultServiceSelection.PRODUCT_TYPE.equals(option.getAction()))
			display.getSelection(option.getAction(), this);
	}

	/** Enables the button only when the option is offered for the size. */
	public void updateForItem(PrintSize size) {
		getButton().setEnabled(getValueFor(size) != null);
	}

	/**
	 * The sizes of the current lab, packages included, that the option is offered for: all but
	 * those its size list excludes.
	 */
	public Collection getTargets() {
		ArrayList targets = new ArrayList();
		Lab lab = ImageMain.instance.getLab();
		if (lab == null)
			return targets;
		for (Iterator i = lab.getSizes().iterator(); i.hasNext();) {
			PrintSize size = (PrintSize) i.next();
			if (getValueFor(size) != null)
				targets.add(new ServiceTarget(size));
		}
		return targets;
	}
}
