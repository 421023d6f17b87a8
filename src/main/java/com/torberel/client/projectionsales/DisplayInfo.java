/*
 * Keeps the calibration of one screen. The constructor reads ProjectionDisplay.properties under a
 * key made from the screen, showSettings lets the user measure and pick a price list, and save
 * writes the result back. The saved pixel size of the reference box and its measured inches
 * together give the screen's density: 400 pixels measured as 4.17 inches is about 96 pixels per
 * inch. Reading and saving go through the file each time, so several screens can share it.
 */
package com.torberel.client.projectionsales;

import com.torberel.client.ImageMain;
import com.torberel.utils.AppPaths;
import com.torberel.utils.DialogUtils;
import com.torberel.utils.Lab;
import com.torberel.utils.PriceList;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.GraphicsDevice;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * The calibration of a screen, so that prints show at their true size: the user measures a box of
 * known pixels on the screen (the reference) in inches. Also the price list whose sizes the
 * projection screen offers (none: the project's sizes). Kept per screen (its id and size in
 * pixels) in ProjectionDisplay.properties in the data folder.
 */
public class DisplayInfo {

	private static final File SETTINGS_FILE = new File(AppPaths.DATA_DIR, "ProjectionDisplay.properties");
	/** The size of the reference box, in pixels. */
	private static final int BOX_WIDTH = 400;
	private static final int BOX_HEIGHT = 300;
	private static final String PROJECT_SIZES = "The project's print sizes";

	/** The settings' key prefix for this screen. */
	private String key = null;
	private double referenceWidth = 0;
	private double referenceHeight = 0;
	private int referenceWidthPixels = BOX_WIDTH;
	private int referenceHeightPixels = BOX_HEIGHT;
	private String priceListId = null;
	private boolean configured = false;
	private boolean showingSettings = false;

	public DisplayInfo(GraphicsDevice device) {
		Rectangle bounds = device.getDefaultConfiguration().getBounds();
		// The key includes the screen's size in pixels, so the same screen at 1920x1080 and at
		// 1280x720 keeps separate settings under keys like "<id>.1920x1080.width".
		key = device.getIDstring() + "." + bounds.width + "x" + bounds.height + ".";
		Properties props = read();
		try {
			// A saved width marks a screen with settings. If a value fails to parse, reading stops
			// there: fields read before it keep their values but configured stays false.
			if (props.getProperty(key + "width") != null) {
				referenceWidth = Double.parseDouble(props.getProperty(key + "width"));
				referenceHeight = Double.parseDouble(props.getProperty(key + "height"));
				referenceWidthPixels = Integer.parseInt(props.getProperty(key + "width-pixels"));
				referenceHeightPixels = Integer.parseInt(props.getProperty(key + "height-pixels"));
				priceListId = props.getProperty(key + "price-list");
				// Configured only when both measured sizes are positive, so a zero saved width or
				// height counts as never measured.
				configured = referenceWidth > 0 && referenceHeight > 0;
			}
		} catch (NumberFormatException e) {
			System.err.println("Bad display settings for " + key + " in " + SETTINGS_FILE + ": " + e);
		}
	}

	/** True when the user has measured this screen. */
	public boolean isConfigured() {
		return configured;
	}

	/** Sizes from the resolution the system gives for the screen, which is often not the true one. */
	public void loadDefaults() {
		int dpi = Toolkit.getDefaultToolkit().getScreenResolution();
		// Falls back to 96 when the toolkit reports no resolution. For example, 400 / 96 gives a
		// width of about 4.17 inches and 300 / 96 a height of 3.125. This does not mark the screen
		// as configured.
		if (dpi <= 0)
			dpi = 96;
		referenceWidthPixels = BOX_WIDTH;
		referenceHeightPixels = BOX_HEIGHT;
		referenceWidth = (double) BOX_WIDTH / dpi;
		referenceHeight = (double) BOX_HEIGHT / dpi;
	}

	/**
	 * Shows the reference box and asks for its measured size and the price list. OK keeps them
	 * for this screen; returns true when something changed.
	 */
	public boolean showSettings(Component parent) {
		final JDialog dialog = new JDialog(SwingUtilities.getWindowAncestor(parent), "Display Settings");
		dialog.setModal(true);
		JPanel box = new JPanel() {
			protected void paintComponent(Graphics g) {
				super.paintComponent(g);
				g.setColor(Color.black);
				g.drawString("Measure this box with a ruler.", 20, 30);
			}
		};
		box.setBackground(Color.white);
		box.setBorder(BorderFactory.createLineBorder(Color.red));
		box.setPreferredSize(new Dimension(BOX_WIDTH, BOX_HEIGHT));
		// The fields are filled in only when the stored measurement was of a box with today's
		// pixel size. A measurement of a box of another size would not match the box shown, so the
		// field starts empty instead.
		JTextField widthField = new JTextField(referenceWidthPixels == BOX_WIDTH ? format(referenceWidth) : "", 6);
		JTextField heightField = new JTextField(referenceHeightPixels == BOX_HEIGHT ? format(referenceHeight) : "", 6);
		JComboBox lists = new JComboBox();
		lists.addItem(PROJECT_SIZES);
		Lab lab = ImageMain.instance.getLab();
		if (lab != null) {
			for (Iterator i = PriceList.loadAllForLab(lab).values().iterator(); i.hasNext(); ) {
				PriceList list = (PriceList) i.next();
				lists.addItem(list);
				if (list.getId().equals(priceListId))
					lists.setSelectedItem(list);
			}
		}
		JPanel fields = new JPanel(new GridLayout(3, 2, 5, 5));
		fields.add(new JLabel("Width of the box (inches):"));
		fields.add(widthField);
		fields.add(new JLabel("Height of the box (inches):"));
		fields.add(heightField);
		fields.add(new JLabel("Sizes offered:"));
		fields.add(lists);
		// The flag is held in an array because the anonymous listener can only change it through a
		// final reference. The modal setVisible returns once the listener hides the dialog.
		// Closing the window instead leaves the flag false, which counts as Cancel.
		final boolean[] ok = { false };
		JButton okButton = new JButton("OK");
		JButton cancelButton = new JButton("Cancel");
		ActionListener close = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				ok[0] = "OK".equals(e.getActionCommand());
				dialog.setVisible(false);
			}
		};
		okButton.addActionListener(close);
		cancelButton.addActionListener(close);
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(okButton);
		buttons.add(cancelButton);
		JPanel south = new JPanel(new BorderLayout());
		south.add(fields, BorderLayout.CENTER);
		south.add(buttons, BorderLayout.SOUTH);
		south.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		JPanel boxHolder = new JPanel(new FlowLayout(FlowLayout.CENTER));
		boxHolder.add(box);
		dialog.getContentPane().add(boxHolder, BorderLayout.CENTER);
		dialog.getContentPane().add(south, BorderLayout.SOUTH);
		dialog.pack();
		dialog.setLocationRelativeTo(parent);

		showingSettings = true;
		try {
			while (true) {
				// The flag is reset before each showing. After an OK with bad input it would still
				// be true, and closing the window the next time would be taken as OK.
				ok[0] = false;
				dialog.setVisible(true);
				if (!ok[0])
					return false;
				double w;
				double h;
				try {
					w = Double.parseDouble(widthField.getText().trim());
					h = Double.parseDouble(heightField.getText().trim());
				} catch (NumberFormatException e) {
					// Text that is not a number becomes 0, so it fails the check below. The user
					// then gets the warning and the dialog again.
					w = 0;
					h = 0;
				}
				if (w > 0 && h > 0) {
					Object list = lists.getSelectedItem();
					String listId = (list instanceof PriceList) ? ((PriceList) list).getId() : null;
					// The result reports a change in any of these cases: the screen is measured
					// for the first time, either measurement differs, the old record was of a box
					// of another pixel size, or the price list changed. For the price list, null
					// means the project's sizes and is compared without calling equals on null.
					boolean changed = !configured || w != referenceWidth || h != referenceHeight
							|| referenceWidthPixels != BOX_WIDTH || referenceHeightPixels != BOX_HEIGHT
							|| (listId == null ? priceListId != null : !listId.equals(priceListId));
					referenceWidth = w;
					referenceHeight = h;
					referenceWidthPixels = BOX_WIDTH;
					referenceHeightPixels = BOX_HEIGHT;
					priceListId = listId;
					configured = true;
					save();
					return changed;
				}
				DialogUtils.showMessage(dialog, "Please enter the width and height of the box in inches.", "Invalid Entry",
						JOptionPane.WARNING_MESSAGE);
			}
		} finally {
			// Runs on Cancel, on saving and on any exception, so the flag never stays set and the
			// dialog is always released.
			showingSettings = false;
			dialog.dispose();
		}
	}

	public boolean isShowingSettings() {
		return showingSettings;
	}

	/** The price list chosen for the projection screen, or null for the project's sizes. */
	public PriceList getPriceList() {
		Lab lab = ImageMain.instance.getLab();
		if (priceListId == null || lab == null)
			return null;
		// Null when no list was chosen or no lab is loaded; otherwise the result is whatever
		// PriceList.find gives for the id.
		return PriceList.find(lab, priceListId);
	}

	/** The measured width of the reference box, in inches. */
	public double getReferenceWidth() {
		return referenceWidth;
	}

	public double getReferenceHeight() {
		return referenceHeight;
	}

	/** The width of the reference box, in pixels. */
	public int getReferenceWidthPixels() {
		return referenceWidthPixels;
	}

	public int getReferenceHeightPixels() {
		return referenceHeightPixels;
	}

	private static String format(double inches) {
		// Rounds to hundredths for display: 4.1666 becomes 416.66, which rounds to 417 and gives
		// 4.17.
		return String.valueOf(Math.round(inches * 100) / 100.0);
	}

	private static Properties read() {
		Properties props = new Properties();
		if (SETTINGS_FILE.isFile()) {
			try {
				InputStream in = new FileInputStream(SETTINGS_FILE);
				try {
					props.load(in);
				} finally {
					in.close();
				}
			} catch (IOException e) {
				System.err.println("Couldn't read " + SETTINGS_FILE + ": " + e);
			}
		}
		return props;
	}

	/** Writes this screen's settings, keeping those of the other screens. */
	private void save() {
		// The file is read again first, so the other screens' keys are written back unchanged.
		Properties props = read();
		props.setProperty(key + "width", String.valueOf(referenceWidth));
		props.setProperty(key + "height", String.valueOf(referenceHeight));
		props.setProperty(key + "width-pixels", String.valueOf(referenceWidthPixels));
		props.setProperty(key + "height-pixels", String.valueOf(referenceHeightPixels));
		// The key is removed when the project's sizes are chosen. Otherwise an old list id would
		// be read back by the constructor.
		if (priceListId != null)
			props.setProperty(key + "price-list", priceListId);
		else
			props.remove(key + "price-list");
		try {
			SETTINGS_FILE.getParentFile().mkdirs();
			OutputStream out = new FileOutputStream(SETTINGS_FILE);
			try {
				props.store(out, "projection sales display settings");
			} finally {
				out.close();
			}
		} catch (IOException e) {
			System.err.println("Couldn't save " + SETTINGS_FILE + ": " + e);
		}
	}
}
