package com.torberel.utils;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

/**
 * A progress panel for long jobs: a message above a progress bar.
 */
public class Dialogs extends JPanel {

	private final JLabel message = new JLabel(" ");

	private final JProgressBar bar = new JProgressBar();

	public Dialogs() {
		super(new BorderLayout(0, 8));
		setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		add(message, BorderLayout.CENTER);
		add(bar, BorderLayout.SOUTH);
	}

	public void setMessage(String text) {
		message.setText(text);
	}

	public void setMaximum(int maximum) {
		bar.setMaximum(maximum);
	}

	public void setValue(int value) {
		bar.setValue(value);
	}
}
