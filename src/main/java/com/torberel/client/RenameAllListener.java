package com.torberel.client;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class RenameAllListener implements ActionListener {
	final RenameDialogPanel owner;

	RenameAllListener(RenameDialogPanel renamedialogpanel) {
		owner = renamedialogpanel;
	}

	public void actionPerformed(ActionEvent actionevent) {
		// Runs renameAll off the event thread so its locate dialogs can show; cursor 3 is WAIT, 0
		// DEFAULT.
		new Thread() {
			final RenameAllListener owner;

			public void run() {
				owner.owner.setCursor(new Cursor(3));
				owner.owner.renameAll();
				owner.owner.setCursor(new Cursor(0));
						}

			
				{
				owner = RenameAllListener.this;
			}
		}.start();
	}
}
