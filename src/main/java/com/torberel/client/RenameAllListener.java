package com.torberel.client;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class RenameAllListener implements ActionListener {
	final RenameDialogPanel owner;

	RenameAllListener(RenameDialogPanel owner) {
		this.owner = owner;
	}

	public void actionPerformed(ActionEvent e) {
		// Runs renameAll off the event thread so its locate dialogs can show.
		new Thread() {
			public void run() {
				owner.setCursor(new Cursor(Cursor.WAIT_CURSOR));
				owner.renameAll();
				owner.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			}
		}.start();
	}
}
