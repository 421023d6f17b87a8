package com.torberel.client;

import com.torberel.utils.DialogUtils;
import com.torberel.utils.ImageItem;
import com.torberel.utils.ImageLoader;

import java.awt.Component;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

/**
 * Asks the user to locate an image file that is missing: a file chooser, and when it is
 * cancelled a prompt worded by a CancelDialogText. Run it on the event thread (it is a
 * Runnable for SwingUtilities.invokeAndWait) or through showDialog, then read getResult.
 */
public class LocateImageMessage implements Runnable {

	/**
	 * The wording of the prompt shown when the user cancels the file chooser. Its options are
	 * indexes for getResult; option 0 goes back to the file chooser.
	 */
	public interface CancelDialogText {
		String getTitle();
		String getMessage();
		String[] getOptions();
		int getDefaultOption();
		/** The option taken when the prompt is closed without an answer. */
		int getCancelOption();
	}

	/** the option that goes on locating the file */
	private static final int CONTINUE_OPTION = 0;

	/** the largest side of the thumbnail shown beside the file chooser */
	private static final int THUMB_SIZE = 160;

	private Component parent = null;
	private final File fileToFind;
	private BufferedImage thumb = null;
	private ImageItem image = null;
	private final CancelDialogText text;
	private boolean applyToImage = false;

	private int result = CONTINUE_OPTION;
	private File selectedFile = null;
	private File directory = null;

	public LocateImageMessage(Component parent, File fileToFind, BufferedImage thumb, CancelDialogText text) {
		this.parent = parent;
		this.fileToFind = fileToFind;
		this.thumb = thumb;
		this.text = text;
	}

	/**
	 * @param applyToImage when true, a located file becomes the image's original file
	 */
	public LocateImageMessage(Component parent, File fileToFind, ImageItem image, CancelDialogText text, boolean applyToImage) {
		this.parent = parent;
		this.fileToFind = fileToFind;
		this.image = image;
		this.text = text;
		this.applyToImage = applyToImage;
	}

	/**
	 * Shows the file chooser until a file is chosen or the user picks an option other than 0 in
	 * the cancel prompt.
	 */
	public void run() {
		result = CONTINUE_OPTION;
		selectedFile = null;
		try {
			if (thumb == null && image != null) thumb = ImageLoader.loadImage(image.getThumbnailFile());
		} catch (IOException e) {
			System.err.println("Could not read the thumbnail: " + e);
		}
		String name = (fileToFind == null ? "the image" : fileToFind.getName());
		while (true) {
			JFileChooser chooser = new JFileChooser(startDirectory());
			chooser.setDialogTitle("Please locate the original file of " + name);
			chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
			if (fileToFind != null) chooser.setSelectedFile(new File(chooser.getCurrentDirectory(), fileToFind.getName()));
			if (thumb != null) chooser.setAccessory(new JLabel(new ImageIcon(scaledThumb())));
			int answer = chooser.showOpenDialog(parent);
			directory = chooser.getCurrentDirectory();
			if (answer == JFileChooser.APPROVE_OPTION) {
				selectedFile = chooser.getSelectedFile();
				directory = selectedFile.getParentFile();
				if (applyToImage && image != null) image.setOriginalFile(selectedFile);
				return;
			}
			String[] options = text.getOptions();
			int choice = JOptionPane.showOptionDialog(parent, text.getMessage(), text.getTitle(),
					JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE, null, options,
					options[text.getDefaultOption()]);
			if (choice == JOptionPane.CLOSED_OPTION) choice = text.getCancelOption();
			if (choice != CONTINUE_OPTION) {
				result = choice;
				return;
			}
		}
	}

	/** Runs the dialogs on the event thread over parent and waits for the answer. */
	public void showDialog(Component parent) {
		this.parent = parent;
		DialogUtils.runOnEventThread(this);
	}

	/** 0 when a file was located, otherwise the option picked in the cancel prompt. */
	public int getResult() {
		return result;
	}

	/** The located file, or null. */
	public File getSelectedFile() {
		return selectedFile;
	}

	/** The folder the user browsed last, or null before the dialog ran. */
	public File getDirectory() {
		return directory;
	}

	private File startDirectory() {
		if (directory != null) return directory;
		if (fileToFind != null && fileToFind.getParentFile() != null && fileToFind.getParentFile().isDirectory())
			return fileToFind.getParentFile();
		return null;
	}

	private Image scaledThumb() {
		int w = thumb.getWidth();
		int h = thumb.getHeight();
		if (w <= THUMB_SIZE && h <= THUMB_SIZE) return thumb;
		double scale = (double) THUMB_SIZE / Math.max(w, h);
		return thumb.getScaledInstance((int) (w * scale), (int) (h * scale), Image.SCALE_SMOOTH);
	}
}
