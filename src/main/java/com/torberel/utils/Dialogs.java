package com.torberel.utils;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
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

	/**
	 * The progress panel in a dialog, for a job running on another thread. run() shows it (hand it
	 * to SwingUtilities.invokeLater).
	 */
	public static class ThreadDialog extends JDialog implements Runnable {

		private final Dialogs panel = new Dialogs();

		private final JButton cancel = new JButton("Cancel");

		public ThreadDialog(Frame owner, int maximum, boolean modal) {
			super(owner, modal);
			panel.setMaximum(maximum);
			getContentPane().add(panel, BorderLayout.CENTER);
			JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
			buttons.add(cancel);
			getContentPane().add(buttons, BorderLayout.SOUTH);
			cancel.setVisible(false);
			// Cancel closes the dialog as its close button does; the window listeners decide.
			cancel.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					dispatchEvent(new WindowEvent(ThreadDialog.this, WindowEvent.WINDOW_CLOSING));
				}
			});
			setSize(340, 150);
		}

		public void setMessage(String text) {
			panel.setMessage(text);
		}

		public void setMaximum(int maximum) {
			panel.setMaximum(maximum);
		}

		public void setProgress(int value) {
			panel.setValue(value);
		}

		/** Shows the Cancel button, which asks to stop the job. */
		public void setCancelable(boolean cancelable) {
			cancel.setVisible(cancelable);
		}

		public void run() {
			setVisible(true);
		}
	}
}
