package com.torberel.ui;

import com.torberel.utils.DialogUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.colorchooser.AbstractColorChooserPanel;

/**
 * A colour chooser dialog opened from a colour button. It opens once the constructor has
 * returned; "OK" keeps the colour (getSelectedColor) and sends the action "OK" to the listener,
 * "Cancel" keeps none.
 */
public class ColorChooserDialog implements ActionListener {

	private JDialog dialog = null;
	private JColorChooser chooser = null;
	private ActionListener listener = null;
	private Color selectedColor = null;

	/**
	 * The chooser shows the swatches, HSB and RGB pages as asked. windowListener, when not
	 * null, is told about the chooser's window.
	 */
	public ColorChooserDialog(JButton button, String title, boolean modal, ActionListener listener,
			WindowListener windowListener, Color initial, JDialog parent, boolean showSwatches, boolean showHsb,
			boolean showRgb) {
		this.listener = listener;
		chooser = new JColorChooser(initial == null ? Color.black : initial);
		ArrayList panels = new ArrayList();
		AbstractColorChooserPanel[] all = chooser.getChooserPanels();
		for (int i = 0; i < all.length; i++) {
			String name = all[i].getDisplayName().toUpperCase();
			if ((showSwatches && name.startsWith("SWATCH")) || (showHsb && name.startsWith("HSV"))
					|| (showHsb && name.startsWith("HSL")) || (showRgb && name.startsWith("RGB")))
				panels.add(all[i]);
		}
		if (!panels.isEmpty())
			chooser.setChooserPanels((AbstractColorChooserPanel[]) panels.toArray(new AbstractColorChooserPanel[panels.size()]));
		dialog = new JDialog(parent, title, modal);
		dialog.getContentPane().add(chooser, BorderLayout.CENTER);
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(button("Cancel", "cancel"));
		buttons.add(button("OK", "ok"));
		dialog.getContentPane().add(buttons, BorderLayout.SOUTH);
		if (windowListener != null)
			dialog.addWindowListener(windowListener);
		dialog.pack();
		dialog.setLocation(DialogUtils.getCenteredLocation(dialog, button == null ? parent : button));
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				dialog.setVisible(true);
			}
		});
	}

	private JButton button(String text, String command) {
		JButton b = new JButton(text);
		b.setActionCommand(command);
		b.addActionListener(this);
		return b;
	}

	/** The colour chosen with OK, or null. */
	public Color getSelectedColor() {
		return selectedColor;
	}

	public void actionPerformed(ActionEvent e) {
		dialog.dispose();
		if ("ok".equals(e.getActionCommand())) {
			selectedColor = chooser.getColor();
			if (listener != null)
				listener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "OK"));
		}
	}
}
