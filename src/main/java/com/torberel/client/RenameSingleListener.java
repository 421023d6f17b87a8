/*
 * Runs the single-image rename for the OK button on a new thread, because renameSingle calls
 * invokeAndWait, which fails on the event thread.
 */
package com.torberel.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class RenameSingleListener implements ActionListener {
	final RenameDialogPanel owner;

	RenameSingleListener(RenameDialogPanel owner) {
		this.owner = owner;
	}

	public void actionPerformed(ActionEvent e) {
		new Thread() {
			public void run() {
				owner.renameSingle();
			}
		}.start();
	}
}
