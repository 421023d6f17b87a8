package com.torberel.client;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class ChildClickListener extends MouseAdapter {
	final RenameDialogPanel owner;

	ChildClickListener(RenameDialogPanel renamedialogpanel) {
		owner = renamedialogpanel;
	}

	/**
	 * For clicks on the panel's child components, each click starts a thread showing the
	 * blocked-rename message.
	 */
	public void mouseClicked(MouseEvent mouseevent) {
		new Thread() {
			public void run() {
				owner.showRenameBlockedMessage();
			}
		}.start();
	}
}
