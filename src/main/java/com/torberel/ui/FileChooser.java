package com.torberel.ui;

import java.awt.Component;
import java.io.File;

import javax.swing.JFileChooser;

/**
 * The program's file chooser: a JFileChooser with a title, an approve button text and a
 * selection mode set before it is shown.
 */
public class FileChooser {

	private final JFileChooser chooser;

	public FileChooser() {
		chooser = new JFileChooser();
	}

	/** Starts in the folder, or in the user's default folder when it is null. */
	public FileChooser(File startDir) {
		chooser = new JFileChooser(startDir);
	}

	/** JFileChooser.FILES_ONLY, DIRECTORIES_ONLY or FILES_AND_DIRECTORIES. */
	public void setSelectionMode(int mode) {
		chooser.setFileSelectionMode(mode);
	}

	public void setApproveText(String text) {
		chooser.setApproveButtonText(text);
	}

	public void setTitle(String title) {
		chooser.setDialogTitle(title);
	}

	/** Whether the "All Files" filter is offered. */
	public void setAcceptAllFiles(boolean accept) {
		chooser.setAcceptAllFileFilterUsed(accept);
	}

	/** Shows the chooser over the parent; gives JFileChooser.APPROVE_OPTION when a file was chosen. */
	public int showChooser(Component parent) {
		return chooser.showDialog(parent, chooser.getApproveButtonText());
	}

	public File getSelectedFile() {
		return chooser.getSelectedFile();
	}
}
