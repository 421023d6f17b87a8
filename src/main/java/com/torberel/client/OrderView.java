package com.torberel.client;

import com.torberel.utils.CropMask;
import com.torberel.utils.ImageItem;
import com.torberel.utils.Lab;
import com.torberel.utils.PrintSize;
import com.torberel.utils.order.OrderOption;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;

/**
 * The Order tab of the main window: the prints of the current project's current order, one row
 * per image, crop and size with its quantity and services. Beside them the size selector lists
 * the sizes on offer; choosing one shows only the prints of that size.
 */
public class OrderView extends JPanel implements ImageProject.OrderListener {

	public static final String ALL_SIZES = "All sizes";

	private ImageProject project = null;
	private final SizeSelector sizeSelector = new SizeSelector();
	private final DefaultTableModel rows = new DefaultTableModel(new Object[] {"Image", "Crop", "Size", "Quantity", "Services"}, 0) {
		public boolean isCellEditable(int row, int column) {
			return false;
		}
	};
	private final JTable table = new JTable(rows);
	private final JLabel totals = new JLabel(" ");

	public OrderView() {
		super(new BorderLayout(5, 5));
		JScrollPane sizes = new JScrollPane(sizeSelector);
		sizes.setPreferredSize(new java.awt.Dimension(180, 100));
		add(sizes, BorderLayout.WEST);
		add(new JScrollPane(table), BorderLayout.CENTER);
		add(totals, BorderLayout.SOUTH);
	}

	public SizeSelector getSizeSelector() {
		return sizeSelector;
	}

	/** Shows the project's current order (none: an empty view) and follows its changes. */
	public void setProject(ImageProject project) {
		if (this.project != null)
			this.project.removeOrderListener(this);
		this.project = project;
		if (project != null) {
			project.addOrderListener(this);
			sizeSelector.setSizes(project.getAvailableSizes(true));
		} else {
			sizeSelector.setSizes(new ArrayList());
		}
		refreshView();
	}

	/** Lists the prints of the current order again, of the chosen size only when one is chosen. */
	public void refreshView() {
		rows.setRowCount(0);
		Order order = (project == null) ? null : project.getCurrentOrder();
		if (order == null) {
			totals.setText(" ");
			return;
		}
		Lab lab = project.getLab();
		Object chosen = sizeSelector.getSelectedValue();
		ArrayList images = order.getImagesInOrder();
		Collections.sort(images);
		int prints = 0;
		for (Iterator i = images.iterator(); i.hasNext();) {
			ImageItem image = (ImageItem) i.next();
			for (Iterator q = order.getImageOrder(image).getQuantities().iterator(); q.hasNext();) {
				ImageOrder.Qty qty = (ImageOrder.Qty) q.next();
				if (qty.quantity <= 0 || (chosen instanceof PrintSize && !((PrintSize) chosen).getId().equals(qty.size.getId())))
					continue;
				prints += qty.quantity;
				rows.addRow(new Object[] {image.getName(), qty.crop.getName(), qty.size.getDescription(),
						Integer.valueOf(qty.quantity), servicesText(order, lab, image, qty.crop, qty.size)});
			}
		}
		totals.setText(prints + " prints of " + images.size() + " images in " + order.getOrderName());
	}

	/** The names of the services of one print, as the lab order gets them. */
	private static String servicesText(Order order, Lab lab, ImageItem image, CropMask crop, PrintSize size) {
		String cropId = String.valueOf(crop.getId());
		String services = lab.isSizeBasedOrderServices()
				? order.getLabCropServices(image.getImageId(), cropId, size.getId())
				: order.getLabServicesForCrop(image.getImageId(), cropId, size.getId());
		StringBuffer text = new StringBuffer();
		for (Iterator i = order.parseCropServices(services, lab).values().iterator(); i.hasNext();) {
			OrderOption option = (OrderOption) i.next();
			if (option == null)
				continue;
			if (text.length() > 0)
				text.append(", ");
			text.append(option.getText());
		}
		return text.toString();
	}

	public void orderSelected(Order selection) {
		refreshLater();
	}

	public void orderChanged(Order order) {
		refreshLater();
	}

	private void refreshLater() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				refreshView();
			}
		});
	}

	/**
	 * The list of sizes beside the order: "All sizes" and the sizes on offer.
	 */
	public class SizeSelector extends JList {

		public SizeSelector() {
			setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			addListSelectionListener(new ListSelectionListener() {
				public void valueChanged(ListSelectionEvent e) {
					if (!e.getValueIsAdjusting())
						refreshView();
				}
			});
		}

		/** Offers these sizes (PrintSize objects); the choice goes back to all sizes. */
		public void setSizes(ArrayList sizes) {
			ArrayList items = new ArrayList(sizes);
			items.add(0, ALL_SIZES);
			setListData(items.toArray());
			setSelectedIndex(0);
		}
	}
}
