package com.torberel.client;

import com.torberel.client.network.ComputerInfo;
import com.torberel.client.network.RemoteComputer;
import com.torberel.utils.AppSettings;
import com.torberel.utils.DialogUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Iterator;
import java.util.List;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

/**
 * The list of saved projects of the chosen computer (this one or a networked one), most recently
 * used first, with the computer choice, where a computer is added by name or IP address, and the
 * progress bar that shows a project being opened.
 */
public class ProjectChooser extends JPanel implements RemoteProjectManager.RemoteProjectListener {

	private RemoteProjectManager remoteManager = null;
	private DefaultListModel listModel = new DefaultListModel();
	private JList list = new JList(listModel);
	private JProgressBar progressBar = new JProgressBar();
	private JComboBox computerBox = new JComboBox();
	private volatile boolean closed = false;

	public ProjectChooser(RemoteProjectManager remoteManager) {
		super(new BorderLayout(0, 5));
		this.remoteManager = remoteManager;

		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		list.setCellRenderer(new DefaultListCellRenderer() {
			public Component getListCellRendererComponent(JList l, Object value, int index, boolean selected, boolean focus) {
				ProjectListing.Entry entry = (ProjectListing.Entry) value;
				String text = entry.getName();
				if (entry.getComputer() instanceof RemoteComputer) {
					text += "  (" + entry.getComputer().getName() + ")";
				}
				return super.getListCellRendererComponent(l, text, index, selected, focus);
			}
		});
		add(new JScrollPane(list), BorderLayout.CENTER);

		computerBox.addItem(AppSettings.localComputer);
		for (Iterator i = AppSettings.getRemoteComputers().iterator(); i.hasNext();) {
			computerBox.addItem(i.next());
		}
		computerBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				loadList();
			}
		});
		JButton addButton = new JButton("Add Computer...");
		addButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				addComputer();
			}
		});
		JPanel computers = new JPanel(new BorderLayout(5, 0));
		computers.add(computerBox, BorderLayout.CENTER);
		computers.add(addButton, BorderLayout.EAST);
		add(computers, BorderLayout.NORTH);

		progressBar.setStringPainted(true);
		progressBar.setVisible(false);
		add(progressBar, BorderLayout.SOUTH);

		if (remoteManager != null) {
			remoteManager.refreshLocal();
			remoteManager.addListener(this);
		}
		loadList();
	}

	public RemoteProjectManager getRemoteManager() {
		return this.remoteManager;
	}

	public JList getList() {
		return this.list;
	}

	public boolean hasSelection() {
		return list.getSelectedValue() != null;
	}

	/**
	 * The progress bar that follows the opening of the selected project.
	 */
	public JProgressBar getProgressBar() {
		return this.progressBar;
	}

	/**
	 * The computer holding the selected project, or null without a selection.
	 */
	public ComputerInfo getSelectedComputer() {
		ProjectListing.Entry entry = (ProjectListing.Entry) list.getSelectedValue();
		if (entry == null) return null;
		return (entry.getComputer() != null ? entry.getComputer() : AppSettings.localComputer);
	}

	/**
	 * The directory of the selected project, or null without a selection.
	 */
	public File getSelectedFile() {
		ProjectListing.Entry entry = (ProjectListing.Entry) list.getSelectedValue();
		return (entry == null ? null : entry.getDirectory());
	}

	/**
	 * Freezes the list while the selected project opens and shows the progress bar.
	 */
	public void close() {
		closed = true;
		progressBar.setValue(0);
		progressBar.setString("Opening Project...");
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				progressBar.setVisible(true);
				revalidate();
			}
		});
	}

	/**
	 * Back to choosing after an open failed or was refused: the progress bar is hidden and the list
	 * read again, keeping the selection where it can.
	 */
	public void reset() {
		closed = false;
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				progressBar.setVisible(false);
				progressBar.setValue(0);
				progressBar.setString(null);
				if (remoteManager != null) remoteManager.refreshLocal();
				loadList();
				revalidate();
			}
		});
	}

	/**
	 * Asks for a computer by name or IP address (AddressDialogPanel); the computer it finds joins
	 * the networked computers kept in the settings and becomes the chosen one.
	 */
	private void addComputer() {
		JDialog dialog = new JDialog(SwingUtilities.getWindowAncestor(this), "Add Computer", Dialog.ModalityType.APPLICATION_MODAL);
		AddressDialogPanel address = new AddressDialogPanel(dialog);
		dialog.getContentPane().add(address);
		dialog.setSize(380, 320);
		dialog.setLocation(DialogUtils.getCenteredLocation(dialog, this));
		dialog.setVisible(true);
		String name = address.getHostName();
		if (name == null) return;
		RemoteComputer computer = new RemoteComputer(name);
		if (!AppSettings.getRemoteComputers().contains(computer)) {
			AppSettings.addRemoteComputer(name);
			AppSettings.save();
			computerBox.addItem(computer);
		}
		computerBox.setSelectedItem(computer);
	}

	public void onProjectListChanged(RemoteComputer remoteComp, int projectListSize) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				if (!closed) loadList();
			}
		});
	}

	/**
	 * Fills the list with the chosen computer's projects from the manager; the project selected
	 * before stays selected, otherwise the first one is.
	 */
	private void loadList() {
		File selected = getSelectedFile();
		listModel.clear();
		if (remoteManager == null) return;
		List projects;
		synchronized (remoteManager) {
			projects = remoteManager.getProjects();
		}
		int selectIndex = 0;
		for (Iterator i = projects.iterator(); i.hasNext();) {
			ProjectListing.Entry entry = (ProjectListing.Entry) i.next();
			if (!computerBox.getSelectedItem().equals(entry.getComputer())) continue;
			if (entry.getDirectory().equals(selected)) selectIndex = listModel.size();
			listModel.addElement(entry);
		}
		if (listModel.size() > 0) list.setSelectedIndex(selectIndex);
	}
}
