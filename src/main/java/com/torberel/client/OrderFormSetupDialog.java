/*
 * Shows a modal dialog that asks whether to create new order forms or use the existing ones.
 * Because the dialog is modal, the constructor blocks until it closes. Every way out (Cancel,
 * Continue or the window's close box) goes through finish. finish records the outcome, disposes
 * the window and marks the tracker done. The getters therefore report the final choice only after
 * that point.
 */
package com.torberel.client;

import com.torberel.utils.DialogUtils;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import info.clearthought.layout.TableLayout;

/**
 * Projection sales: the modal setup of the order forms (scantrons) a new project's orders are
 * entered on. Creating new forms leads to choosing their lab; otherwise the lab already set up for
 * projection sales (or the demo lab) is used. getTracker() is done once the dialog is closed.
 */
public class OrderFormSetupDialog implements ActionListener {

	private JDialog dialog = null;
	private JRadioButton createForms = null;
	/**
	 * A one-shot latch that finish releases. Other code can wait on it with waitUntilDone instead
	 * of depending on the constructor blocking.
	 */
	private OrderTracker tracker = new OrderTracker();
	private boolean scantronCreated = false;
	private boolean cancelled = false;

	public OrderFormSetupDialog(ImageMain main) {
		dialog = new JDialog(main, "Order Form Setup", true);
		// The close box must not simply hide the window: it has to run finish as a cancel, or the
		// tracker would never be marked done.
		dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		dialog.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				finish(true);
			}
		});
		dialog.getContentPane().add(buildPanel());
		dialog.setSize(440, 240);
		dialog.setResizable(false);
		dialog.setLocation(DialogUtils.getCenteredLocation(dialog, main));
		// Blocks here, since the dialog is modal, until finish disposes it.
		dialog.setVisible(true);
	}

	private JPanel buildPanel() {
		// Buttons sit in columns 2 and 4; the FILL column and row push them to the bottom right.
		double[][] size = { { 15, TableLayout.FILL, TableLayout.PREFERRED, 10, TableLayout.PREFERRED, 15 },
				{ 10, 35, 25, 25, 25, TableLayout.FILL, 28, 10 } };
		JPanel panel = new JPanel(new TableLayout(size));
		panel.add(new JLabel("<html><font size=+1><b>Order Form Setup"), "1,1,4,1");
		panel.add(new JLabel("Orders are entered on order forms. Which forms will you use?"), "1,2,4,2");

		createForms = new JRadioButton("Create new order forms for a lab (choose the lab next)", true);
		JRadioButton existingForms = new JRadioButton("Use the order forms already set up (or the demo lab's)");
		ButtonGroup group = new ButtonGroup();
		group.add(createForms);
		group.add(existingForms);
		panel.add(createForms, "1,3,4,3");
		panel.add(existingForms, "1,4,4,4");

		JButton cancel = new JButton("Cancel");
		cancel.setActionCommand("cancel");
		cancel.addActionListener(this);
		panel.add(cancel, "2,6");
		JButton next = new JButton("Continue >");
		next.setActionCommand("next");
		next.addActionListener(this);
		panel.add(next, "4,6");
		return panel;
	}

	public void actionPerformed(ActionEvent e) {
		// Any command other than "cancel" (here only "next") counts as continuing.
		finish("cancel".equals(e.getActionCommand()));
	}

	private void finish(boolean cancel) {
		cancelled = cancel;
		// A cancel forces false even though the create option starts selected.
		scantronCreated = !cancel && createForms.isSelected();
		dialog.dispose();
		// Runs after dispose, so anything waiting on the tracker resumes with the window already
		// gone and the outcome fields already set.
		tracker.markDone();
	}

	public OrderTracker getTracker() {
		return this.tracker;
	}

	public boolean isScantronCreated() {
		return this.scantronCreated;
	}

	public boolean isCancelled() {
		return this.cancelled;
	}
}
