/*
 * Builds a modal two-card dialog over the owner's project and the current order that is read once
 * in the constructor. Every button reports to actionPerformed, which tells them apart by their
 * label text and switches cards, opens the services panel or starts sending. Sending gathers the
 * fields into an OrderData through getOrderData, whose setDropShip also stores the drop-ship
 * recipients on the Order. It then runs an OrderUploader on its own thread. The uploader's
 * callbacks come back on that thread and pass their work to the event thread, either giving back
 * the controls or closing the dialog.
 */
package com.torberel.client;

import com.torberel.ui.FlowPanel;
import com.torberel.utils.DialogUtils;
import com.torberel.utils.ImageItem;
import com.torberel.utils.order.OptionView;
import com.torberel.utils.order.OrderData;
import com.torberel.utils.order.OrderServicesPanel;
import com.torberel.utils.order.OrderUploader;

import java.awt.CardLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import info.clearthought.layout.TableLayout;

/**
 * The Create Lab Order dialog (Order menu). Step 1 takes the order details that OrderData
 * carries: the order id, notes, remake and billing details, and drop shipping. Step 2 adds
 * order-wide services (Add Order Services opens the OrderServicesPanel) and sends the current
 * order to the lab with an OrderUploader.
 */
public class CreateLabOrderDialog extends JDialog implements ActionListener, OrderUploader.OrderFileListener {

	/** Labels and OrderData property keys of the order details. */
	private static final String[][] DETAILS = {
		{"Order ID", "Order ID"},
		{"Color correction instructions", Order.COLOR_CORRECT_INSTRUCTIONS_TAG},
		{"Remake of order number", Order.REMAKE_ORIGINAL_ORDER_NUMBER_TAG},
		{"Remake reason", Order.REMAKE_REASON_TAG},
		{"Billing name", Order.BILLING_NAME_TAG},
		{"Billing address", Order.BILLING_ADDRESS_LINE_1_TAG},
		{"Billing address line 2", Order.BILLING_ADDRESS_LINE_2_TAG},
		{"Billing city", Order.BILLING_CITY_TAG},
		{"Billing state", Order.BILLING_STATE_TAG},
		{"Billing postal code", Order.BILLING_POSTAL_CODE_TAG},
		{"Billing country", Order.BILLING_COUNTRY_TAG},
		{"Name on credit card", Order.BILLING_CREDIT_CARD_NAME_TAG},
	};
	/** Labels of the drop-ship fields, in the order setDropShip hands them to OrderData. */
	private static final String[] DROP_SHIP = {"Ship to name", "Address", "Address line 2", "City", "State", "Zip", "Shipping service"};

	private ImageMain owner = null;
	private ImageProject project = null;
	private Order order = null;
	private CardLayout steps = new CardLayout();
	private JPanel stepPanel = new JPanel(steps);
	/**
	 * Each field sits at the same index as its row in DETAILS, and each drop-ship field at the
	 * same index as its label in DROP_SHIP; getOrderData and setDropShip rely on these indexes.
	 */
	private JTextField[] detailFields = new JTextField[DETAILS.length];
	private JTextField[] dropShipFields = new JTextField[DROP_SHIP.length];
	private JTextArea notes = new JTextArea(4, 20);
	private JCheckBox dropShip = new JCheckBox("Drop ship this order to:");
	private JLabel servicesLabel = new JLabel("Order services: none");
	/** the option views chosen in the order services panel */
	private ArrayList services = new ArrayList();
	/**
	 * Both are set by buttons() while step 2 is built, and are turned off while an upload runs.
	 */
	private JButton sendButton = null;
	private JButton backButton = null;
	/**
	 * Kept so onUploadFailed can ask it for the failure detail.
	 */
	private OrderUploader uploader = null;

	public CreateLabOrderDialog(ImageMain owner) {
		super(owner, "Create Lab Order", true);
		this.owner = owner;
		this.project = owner.getProject();
		this.order = project.getCurrentOrder();
		// These card names must match the ones actionPerformed shows; the card added first, the
		// details, is shown first.
		stepPanel.add(buildDetailsStep(), "details");
		stepPanel.add(buildSendStep(), "send");
		getContentPane().add(stepPanel);
		setSize(480, 620);
		setLocation(DialogUtils.getCenteredLocation(this, owner));
	}

	/** Shows the dialog, unless the current order has no prints. */
	public void open() {
		if (order == null || order.countImages() == 0) {
			DialogUtils.showMessage(owner, "<html>The current order has no prints.<p>Order prints of your images first.",
					"Nothing to Order", JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		setVisible(true);
	}

	private JPanel buildDetailsStep() {
		double p = TableLayout.PREFERRED;
		// one row per field, then the notes, the drop-ship check box and its fields
		int count = DETAILS.length + 2 + DROP_SHIP.length;
		// Even entries are 8-pixel gaps and odd entries are content rows: 12 details, notes, check
		// box and 7 drop-ship fields make 21 rows, so 43 entries, and item k lands on row 2k+1.
		double[] rows = new double[count * 2 + 1];
		for (int i = 0; i < rows.length; i++)
			rows[i] = (i % 2 == 0) ? 8 : p;
		// a FlowPanel takes the width of the view, so the fields fill it and only scroll down
		FlowPanel form = new FlowPanel(new TableLayout(new double[][] {{10, p, 10, TableLayout.FILL, 10}, rows}));
		// Starts after the first gap and steps by 2 to skip every gap row.
		int row = 1;
		for (int i = 0; i < DETAILS.length; i++, row += 2) {
			detailFields[i] = new JTextField();
			form.add(new JLabel(DETAILS[i][0] + ":"), "1," + row);
			form.add(detailFields[i], "3," + row);
		}
		// ",l,t" puts the label at the top left of its cell, so it lines up with the top of the
		// taller notes area.
		form.add(new JLabel("Notes to the lab:"), "1," + row + ",l,t");
		form.add(new JScrollPane(notes), "3," + row);
		row += 2;
		// The check box spans columns 1 to 3, over both the label and field columns.
		form.add(dropShip, "1," + row + ",3," + row);
		row += 2;
		for (int i = 0; i < DROP_SHIP.length; i++, row += 2) {
			dropShipFields[i] = new JTextField();
			form.add(new JLabel(DROP_SHIP[i] + ":"), "1," + row);
			form.add(dropShipFields[i], "3," + row);
		}

		// The title and the buttons keep their preferred heights, and the scrolling form takes the
		// rest.
		JPanel step = new JPanel(new TableLayout(new double[][] {{TableLayout.FILL}, {p, TableLayout.FILL, p}}));
		step.add(new JLabel("<html><font size=4><b>Step 1 of 2: Order details"), "0,0");
		step.add(new JScrollPane(form, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER), "0,1");
		step.add(buttons(new String[] {"Cancel", "Next >"}), "0,2");
		return step;
	}

	private JPanel buildSendStep() {
		double p = TableLayout.PREFERRED;
		// Row 0 holds the title across all columns, rows 2, 4 and 6 hold the summary, the Add
		// button and the services label, row 7 absorbs spare height and row 8 holds the buttons.
		JPanel step = new JPanel(new TableLayout(new double[][] {{10, TableLayout.FILL, 10}, {p, 10, p, 10, p, 10, p, TableLayout.FILL, p}}));
		step.add(new JLabel("<html><font size=4><b>Step 2 of 2: Order services and sending"), "0,0,2,0");
		// The counts are taken once, when the dialog is built.
		step.add(new JLabel("<html>" + order.countImages() + " prints of " + order.getImagesInOrder().size() + " images in " + order.getOrderName()
				+ ".<p>Add services that apply to the whole order or to some print sizes, then send the order to your lab."), "1,2");
		JButton add = new JButton("Add Order Services");
		add.addActionListener(this);
		step.add(add, "1,4,l,c");
		step.add(servicesLabel, "1,6");
		step.add(buttons(new String[] {"Cancel", "< Back", "Send Order"}), "0,8,2,8");
		return step;
	}

	/**
	 * A button's action command defaults to its text, which is what actionPerformed compares, so a
	 * label change here needs the same change there.
	 */
	private JPanel buttons(String[] names) {
		JPanel panel = new JPanel();
		for (int i = 0; i < names.length; i++) {
			JButton button = new JButton(names[i]);
			button.addActionListener(this);
			panel.add(button);
			if (names[i].equals("Send Order"))
				sendButton = button;
			else if (names[i].equals("< Back"))
				backButton = button;
		}
		return panel;
	}

	public void actionPerformed(ActionEvent e) {
		String command = e.getActionCommand();
		if (command.equals("Cancel")) {
			dispose();
		} else if (command.equals("Next >")) {
			// The details are not checked before step 2 is shown.
			steps.show(stepPanel, "send");
		} else if (command.equals("< Back")) {
			steps.show(stepPanel, "details");
		} else if (command.equals("Add Order Services")) {
			// the panel shows itself as a modal dialog and returns once the user closes it
			OrderServicesPanel panel = new OrderServicesPanel(project.getLab(), this, order);
			// Each use replaces the earlier choice; the label then lists the descriptions, so
			// services A and B show as "Order services: A, B", or "none" when the list is empty.
			services = panel.getSelectedServices();
			StringBuffer text = new StringBuffer();
			for (Iterator i = services.iterator(); i.hasNext();)
				text.append(text.length() == 0 ? "" : ", ").append(((OptionView) i.next()).getDescription());
			servicesLabel.setText("<html>Order services: " + (text.length() == 0 ? "none" : text.toString()));
		} else if (command.equals("Send Order")) {
			send();
		}
	}

	/** The order details as OrderData, for OrderUploader and Order.buildOrderDocument. */
	OrderData getOrderData() {
		OrderData data = new OrderData();
		HashMap properties = new HashMap();
		for (int i = 0; i < DETAILS.length; i++)
			properties.put(DETAILS[i][1], detailFields[i].getText().trim());
		data.setProperties(properties);
		data.setNotes(notes.getText().trim());
		data.setItems(services);
		setDropShip(data);
		// one order file holding every ordered image
		ArrayList names = new ArrayList();
		for (Iterator i = order.getImagesInOrder().iterator(); i.hasNext();)
			names.add(((ImageItem) i.next()).getImageId());
		// A single entry holds the id of every image in the order.
		data.addEntry(names);
		return data;
	}

	/** Drop shipping as Order.buildOrderDocument reads it from OrderData, and the recipient for the order. */
	private void setDropShip(OrderData data) {
		data.setEnabled(dropShip.isSelected());
		data.setName(dropShipFields[0].getText().trim());
		data.setDescription(dropShipFields[1].getText().trim());
		data.setCategory(dropShipFields[2].getText().trim());
		data.setLabel(dropShipFields[3].getText().trim());
		data.setReference(dropShipFields[4].getText().trim());
		data.setStatus(dropShipFields[5].getText().trim());
		data.setOrderNumber(dropShipFields[6].getText().trim());
		// the recipient as the order's legacy export (Order.saveLegacyOrder) and order file read it
		ArrayList recipients = new ArrayList();
		if (dropShip.isSelected()) {
			String name = dropShipFields[0].getText().trim();
			// The name splits at its last space: "First Middle Last" gives first name "First
			// Middle" and last name "Last"; a name with no space is all first name with an empty
			// last name.
			int space = name.lastIndexOf(' ');
			HashMap recipient = new HashMap();
			recipient.put(Order.DROP_SHIP_FIRST_NAME_TAG, space < 0 ? name : name.substring(0, space));
			recipient.put(Order.DROP_SHIP_LAST_NAME_TAG, space < 0 ? "" : name.substring(space + 1));
			String[] keys = { Order.DROP_SHIP_RECIPIENT_ADDRESS_1_TAG, Order.DROP_SHIP_RECIPIENT_ADDRESS_2_TAG, Order.DROP_SHIP_RECIPIENT_CITY_TAG,
					Order.DROP_SHIP_RECIPIENT_STATE_TAG, Order.DROP_SHIP_RECIPIENT_ZIP_TAG, Order.DROP_SHIP_TYPE_TAG };
			// Key i takes field i+1, skipping the name field, which was split above.
			for (int i = 0; i < keys.length; i++)
				recipient.put(keys[i], dropShipFields[i + 1].getText().trim());
			recipients.add(recipient);
		}
		// An empty list is passed when drop shipping is unchecked.
		order.setDropShipRecipients(recipients);
	}

	/** Sends the order off the event thread; the listener methods tell the user how it went. */
	private void send() {
		uploader = new OrderUploader(project, true, getOrderData());
		uploader.setOrderFileListener(this);
		// Send and Back stay off while the upload runs and come back only in onUploadFailed;
		// Cancel stays enabled.
		sendButton.setEnabled(false);
		backButton.setEnabled(false);
		setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.WAIT_CURSOR));
		// The upload runs off the event thread; it reports back through onUploadFailed or
		// onUploadSucceeded.
		new Thread(uploader, "Lab order upload").start();
	}

	public void onUploadFailed(final int reason, OrderData orderData) {
		// The detail is read on the uploader's thread before the work moves to the event thread.
		final String detail = uploader.getFailureDetail();
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				setCursor(null);
				sendButton.setEnabled(true);
				backButton.setEnabled(true);
				// "&" is escaped before "<" so the "&lt;" made from "<" is not escaped again: "a<b
				// & c" becomes "a&lt;b &amp; c" and shows literally in the HTML message.
				DialogUtils.showMessage(CreateLabOrderDialog.this, "<html>The order was not sent.<p>" + OrderUploader.getReasonText(reason)
						+ "<p>" + detail.replace("&", "&amp;").replace("<", "&lt;"), "Order Not Sent", JOptionPane.ERROR_MESSAGE);
			}
		});
	}

	public void onUploadSucceeded(final File orderContainer, OrderData orderData) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// The dialog is disposed first, so the message is shown over the main window,
				// naming the order file that was sent.
				dispose();
				DialogUtils.showMessage(owner, "<html>Your order was sent to the lab.<p>" + orderContainer.getName(), "Order Sent",
						JOptionPane.INFORMATION_MESSAGE);
			}
		});
	}
}
