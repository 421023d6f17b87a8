package com.torberel.ui;

import com.torberel.utils.DialogUtils;

import java.awt.BorderLayout;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;

/**
 * A "please wait" dialog: an icon and a message over a running progress bar. It is not shown
 * by its constructor; the caller shows it and disposes of it when the work is done.
 */
public class ProgressDialog extends JDialog {

	public ProgressDialog(JDialog owner, String title, String message, Icon icon, boolean modal) {
		super(owner, title, modal);
		build(owner, message, icon);
	}

	public ProgressDialog(JFrame owner, String title, String message, Icon icon, boolean modal) {
		super(owner, title, modal);
		build(owner, message, icon);
	}

	public ProgressDialog(JFrame owner, String title, String message, Icon icon) {
		this(owner, title, message, icon, false);
	}

	private void build(Window owner, String message, Icon icon) {
		JPanel panel = new JPanel(new BorderLayout(10, 10));
		panel.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));
		panel.add(new JLabel(message, icon, SwingConstants.LEADING), BorderLayout.CENTER);
		JProgressBar bar = new JProgressBar();
		bar.setIndeterminate(true);
		panel.add(bar, BorderLayout.SOUTH);
		setContentPane(panel);
		setResizable(false);
		pack();
		setLocation(DialogUtils.getCenteredLocation(this, owner));
	}
}
