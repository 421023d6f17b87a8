/*
 * Gives each nested child of a blocked rename panel the same click response: the blocked message,
 * shown from a new thread.
 */
package com.torberel.client;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class ChildClickListener extends MouseAdapter {
	final RenameDialogPanel owner;

	ChildClickListener(RenameDialogPanel owner) {
		this.owner = owner;
	}

	public void mouseClicked(MouseEvent e) {
		new Thread() {
			public void run() {
				owner.showRenameBlockedMessage();
			}
		}.start();
	}
}
