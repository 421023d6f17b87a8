package com.torberel.client;

import com.torberel.utils.AppSettings;
import com.torberel.utils.DialogUtils;
import com.torberel.utils.HttpUtil;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

import info.clearthought.layout.TableLayout;

/**
 * "Find More Labs": lists the labs of the lab directory server, downloads the chosen lab's .lab
 * file into the lab folder, reloads the LabRegistry and hands the lab to the LabChooser. The
 * server's address is the system property torberel.labdirectory.url (default
 * http://127.0.0.1:8765): GET /labs gives "id TAB name" lines, GET /labs/<id>.lab the lab file.
 */
public class LabSearch implements ActionListener {

	/**
	 * The dialog that the found lab is handed to.
	 */
	public interface LabChooser {
		public void populateLabs();
		public void selectLab(String labId);
	}

	private static class FoundLab {
		String id;
		String name;

		public String toString() {
			return name;
		}
	}

	private LabChooser chooser = null;
	private JDialog dialog = null;
	private DefaultListModel listModel = new DefaultListModel();
	private JList labList = new JList(listModel);
	private JLabel statusLabel = new JLabel("Looking for labs...");
	private JButton addButton = null;

	/**
	 * Shows the modal dialog; it returns once the dialog is closed.
	 */
	public LabSearch(ImageMain main, LabChooser chooser) {
		this.chooser = chooser;

		dialog = new JDialog(main, "Find More Labs", true);
		dialog.getContentPane().add(buildPanel());
		dialog.setSize(380, 330);
		dialog.setLocation(DialogUtils.getCenteredLocation(dialog, main));
		fetchLabs();
		dialog.setVisible(true);
	}

	private JPanel buildPanel() {
		double[][] size = { { 10, TableLayout.FILL, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 10 },
				{ 10, 35, 22, TableLayout.FILL, 10, 28, 10 } };
		JPanel panel = new JPanel(new TableLayout(size));
		panel.add(new JLabel("<html><font size=+1><b>Find More Labs"), "1,1,4,1");
		panel.add(statusLabel, "1,2,4,2");
		labList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		panel.add(new JScrollPane(labList), "1,3,4,3");

		JButton cancel = new JButton("Cancel");
		cancel.setActionCommand("cancel");
		cancel.addActionListener(this);
		panel.add(cancel, "2,5");
		addButton = new JButton("Add Lab");
		addButton.setActionCommand("add");
		addButton.addActionListener(this);
		addButton.setEnabled(false);
		panel.add(addButton, "4,5");
		return panel;
	}

	/**
	 * The lab directory server's address, without a trailing slash.
	 */
	public static String getDirectoryUrl() {
		String url = System.getProperty("torberel.labdirectory.url", "http://127.0.0.1:8765");
		return (url.endsWith("/") ? url.substring(0, url.length() - 1) : url);
	}

	/**
	 * Reads the lab list from the server off the event thread.
	 */
	private void fetchLabs() {
		Thread worker = new Thread("LabSearch") {
			public void run() {
				final List labs = new ArrayList();
				String error = null;
				try {
					File index = File.createTempFile("labs", ".txt", AppSettings.getTempDir());
					try {
						HttpUtil.download(new URL(getDirectoryUrl() + "/labs"), index);
						List lines = Files.readAllLines(index.toPath(), StandardCharsets.UTF_8);
						for (Iterator i = lines.iterator(); i.hasNext();) {
							String line = (String) i.next();
							int tab = line.indexOf('\t');
							if (tab <= 0) continue;
							FoundLab lab = new FoundLab();
							lab.id = line.substring(0, tab).trim();
							lab.name = line.substring(tab + 1).trim();
							labs.add(lab);
						}
					} finally {
						index.delete();
					}
				} catch (IOException e) {
					error = e.toString();
				}
				final String problem = error;
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						showLabs(labs, problem);
					}
				});
			}
		};
		worker.start();
	}

	private void showLabs(List labs, String problem) {
		if (problem != null) {
			statusLabel.setText("The lab directory could not be reached.");
			DialogUtils.showMessage(dialog, "<html>The lab directory could not be reached. Please make sure you are <p>connected to the Internet and try again.<p><p>" + problem, "Lab Directory Unavailable", JOptionPane.WARNING_MESSAGE);
			return;
		}
		for (Iterator i = labs.iterator(); i.hasNext();) {
			listModel.addElement(i.next());
		}
		if (labs.isEmpty()) {
			statusLabel.setText("The lab directory lists no labs.");
		} else {
			statusLabel.setText("Choose the lab to add:");
			labList.setSelectedIndex(0);
			addButton.setEnabled(true);
		}
	}

	public void actionPerformed(ActionEvent e) {
		if ("cancel".equals(e.getActionCommand())) {
			dialog.dispose();
		} else if ("add".equals(e.getActionCommand())) {
			addLab((FoundLab) labList.getSelectedValue());
		}
	}

	/**
	 * Downloads the lab file (through a temporary file, so no partial lab is left in the lab
	 * folder), reloads the labs and selects the new one in the chooser.
	 */
	private void addLab(FoundLab lab) {
		if (lab == null) return;
		dialog.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		File labFile = new File(AppSettings.getLabDir(), lab.id + ".lab");
		File download = new File(AppSettings.getLabDir(), lab.id + ".lab.part");
		try {
			HttpUtil.download(new URL(getDirectoryUrl() + "/labs/" + HttpUtil.encode(lab.id) + ".lab"), download);
			labFile.delete();
			if (!download.renameTo(labFile)) throw new IOException("Can't write " + labFile);
		} catch (IOException e) {
			download.delete();
			dialog.setCursor(Cursor.getDefaultCursor());
			DialogUtils.showMessage(dialog, "<html>The lab " + lab.name + " could not be downloaded. Please try again later.<p><p>" + e, "Problem Downloading Lab", JOptionPane.WARNING_MESSAGE);
			return;
		}
		LabRegistry.getInstance().reload();
		dialog.setCursor(Cursor.getDefaultCursor());
		if (LabRegistry.getInstance().getLabById(lab.id) == null) {
			labFile.delete();
			LabRegistry.getInstance().reload();
			DialogUtils.showMessage(dialog, "<html>The lab file of " + lab.name + " could not be read.", "Problem Downloading Lab", JOptionPane.WARNING_MESSAGE);
			return;
		}
		chooser.populateLabs();
		chooser.selectLab(lab.id);
		dialog.dispose();
	}
}
