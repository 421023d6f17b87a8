package com.torberel.client;

import com.torberel.utils.DialogUtils;
import com.torberel.utils.ImageItem;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import info.clearthought.layout.TableLayout;

/**
 * The "Add Images" window: the images of a folder the user picks are added to the project and
 * copied in by its ImportQueue; the folder is recorded as an ImportInstance. It shows itself when
 * made, and getTracker() is done once it is closed.
 */
public class ProjectWindow implements ActionListener {

	private static final String[] IMAGE_EXTENSIONS = { ".jpg", ".jpeg", ".png", ".gif", ".tif", ".tiff" };

	private ImageMain main = null;
	private ImageProject project = null;
	private OrderTracker tracker = new OrderTracker();

	private JDialog dialog = null;
	private JButton chooseButton = null;
	private JButton doneButton = null;
	private JLabel statusLabel = new JLabel(" ");
	private JProgressBar progressBar = new JProgressBar();

	public ProjectWindow(ImageMain main, ImageProject project) {
		this.main = main;
		this.project = project;

		dialog = new JDialog(main, "Add Images", false);
		dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		dialog.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				close();
			}
		});
		dialog.getContentPane().add(buildPanel());
		dialog.setSize(440, 230);
		dialog.setResizable(false);
		dialog.setLocation(DialogUtils.getCenteredLocation(dialog, main));
		dialog.setVisible(true);
	}

	private JPanel buildPanel() {
		double[][] size = { { 15, TableLayout.FILL, 10, TableLayout.PREFERRED, 15 },
				{ 10, 35, 25, 10, 22, 22, TableLayout.FILL, 28, 10 } };
		JPanel panel = new JPanel(new TableLayout(size));

		panel.add(new JLabel("<html><font size=+1><b>Add Images</b></font></html>"), "1,1,3,1");
		panel.add(new JLabel("Choose a folder of images to add to \"" + project.getProjectName() + "\":"), "1,2,3,2");

		progressBar.setStringPainted(true);
		progressBar.setString("");
		panel.add(progressBar, "1,4");
		chooseButton = new JButton("Choose Folder...");
		chooseButton.setActionCommand("choose");
		chooseButton.addActionListener(this);
		panel.add(chooseButton, "3,4");
		panel.add(statusLabel, "1,5,3,5");

		doneButton = new JButton("Done");
		doneButton.setActionCommand("done");
		doneButton.addActionListener(this);
		panel.add(doneButton, "3,7");
		return panel;
	}

	public OrderTracker getTracker() {
		return this.tracker;
	}

	/**
	 * The window is built when made; this gives it to open().
	 */
	public ProjectWindow build() {
		return this;
	}

	/**
	 * Brings the window to the front, unless it has been closed.
	 */
	public void open() {
		if (tracker.isDone()) return;
		dialog.setVisible(true);
		dialog.toFront();
	}

	public void actionPerformed(ActionEvent e) {
		if ("choose".equals(e.getActionCommand())) {
			chooseFolder();
		} else if ("done".equals(e.getActionCommand())) {
			close();
		}
	}

	/**
	 * Called by the import queue (on its own thread) with the number of images still to copy.
	 */
	public void onImportProgress(final int remaining) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				statusLabel.setText(remaining == 0 ? "All images are copied into the project." : "Copying images into the project: " + remaining + " left");
			}
		});
	}

	private void chooseFolder() {
		JFileChooser chooser = new JFileChooser();
		chooser.setDialogTitle("Choose A Folder Of Images");
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		if (chooser.showOpenDialog(dialog) != JFileChooser.APPROVE_OPTION) return;
		final File folder = chooser.getSelectedFile();

		File[] images = folder.listFiles(new FileFilter() {
			public boolean accept(File f) {
				if (!f.isFile()) return false;
				String name = f.getName().toLowerCase();
				for (int i = 0; i < IMAGE_EXTENSIONS.length; i++) {
					if (name.endsWith(IMAGE_EXTENSIONS[i])) return true;
				}
				return false;
			}
		});
		if (images == null || images.length == 0) {
			DialogUtils.showMessage(dialog, "<html>There are no images (jpg, png, gif or tif) in the folder <p>" + folder.getPath(), "No Images Found", JOptionPane.WARNING_MESSAGE);
			return;
		}
		Arrays.sort(images);
		importImages(folder, images);
	}

	/**
	 * Adds the images off the event thread: each is made an item of the project and queued for
	 * copying, all with the time stamp of the folder's ImportInstance. Then the new images are
	 * sorted into the project's groups and the project saved.
	 */
	private void importImages(final File folder, final File[] images) {
		chooseButton.setEnabled(false);
		dialog.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		progressBar.setMaximum(images.length);
		project.getImportQueue().setListener(this);

		Thread worker = new Thread("Add Images") {
			public void run() {
				final long importId = System.currentTimeMillis();
				project.addImportInstance(new ImportInstance(folder, importId));
				final ArrayList added = new ArrayList();
				int failed = 0;
				for (int i = 0; i < images.length; i++) {
					try {
						ImageItem item = project.importImageNamed(images[i], images[i].getName(), importId);
						if (item != null) added.add(item);
					} catch (IOException e) {
						failed++;
						System.err.println("Couldn't add " + images[i] + ": " + e);
					} catch (OutOfMemoryError e) {
						failed++;
						System.err.println("Out of memory adding " + images[i] + ": " + e);
					}
					final int count = i + 1;
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							progressBar.setValue(count);
							progressBar.setString(count + " of " + images.length);
						}
					});
				}
				project.sortImages(new ArrayList(added));
				project.saveProjectAsync();

				final int failures = failed;
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						dialog.setCursor(Cursor.getDefaultCursor());
						chooseButton.setEnabled(true);
						progressBar.setString(added.size() + " images added");
						main.showProject();
						if (failures > 0) {
							DialogUtils.showMessage(dialog, "<html>" + failures + " of the images in " + folder.getName() + " could not be added.", "Problem Adding Images", JOptionPane.WARNING_MESSAGE);
						}
					}
				});
			}
		};
		worker.start();
	}

	/**
	 * Closes the window; images still being copied go on in the background.
	 */
	private void close() {
		project.setImportListener(null);
		dialog.dispose();
		tracker.markDone();
	}
}
