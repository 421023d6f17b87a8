/*
 * Reacts to any click on the rename panel itself by showing the panel's rename-blocked message
 * from a new thread.
 */
package com.torberel.client;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class AlertClickListener extends MouseAdapter {
	final RenameDialogPanel owner;

	AlertClickListener(RenameDialogPanel owner) {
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
