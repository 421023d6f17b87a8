package com.torberel.client;

import com.torberel.client.projectionsales.DeviceHelper;
import com.torberel.utils.AppSettings;
import com.torberel.utils.DialogUtils;
import com.torberel.utils.FontUtils;
import com.torberel.utils.Lab;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import info.clearthought.layout.TableLayout;

/**
 * 
 * Class loads the dialog to chose from avaiable labs defined as a starting lab
 * for a project. Also does the work of finding more labs, calling the
 * LabSearch dialog.
 */
public class LabChooserDialog implements ActionListener, WindowListener,
		LabSearch.LabChooser {

	protected JDialog dialog = null;
	protected ImageMain mainWindow = null;
	protected ImageProject project = null;
	protected String projectName = null;
	protected Map labMap = new HashMap();
	protected JComboBox labCombo = new JComboBox();

	protected OrderTracker orderTracker = new OrderTracker();

	protected boolean includeDemoLab = true;

	/**
	 * Constructor for LabChooserDialog
	 * 
	 * @param mainWindow
	 *            ImageMain mainWindow
	 * @param projectName
	 *            String projectName to be created
	 * @param includeDemoLab
	 *            boolean if true the demo lab is listed
	 */
	public LabChooserDialog(ImageMain mainWindow, String projectName,
			boolean includeDemoLab) {
		super();
		this.mainWindow = mainWindow;
		this.project = this.mainWindow.getProject();
		this.projectName = projectName;
		this.includeDemoLab = includeDemoLab;

		// Modal, so setVisible at the end of the constructor blocks until the dialog is disposed.
		this.dialog = new JDialog(this.mainWindow, "Choose A Lab", true);
		this.dialog.addWindowListener(this);
		this.dialog.setResizable(false);
		this.dialog.setSize(new Dimension(395, 245));

		// buildPanel replaces labCombo, so selectLab must come after it.
		this.dialog.getContentPane().add(this.buildPanel());

		// If no lab matches, the combo keeps its first item selected.
		selectLab(AppSettings.getDefaultLabId());

		this.dialog.setLocation(DialogUtils.getCenteredLocation(this.dialog, this.mainWindow));
		this.dialog.setVisible(true);
	}

	/**
	 * name must not be null. Only the first lab with a matching id is selected.
	 */
	public void selectLab(String name) {
		int count = this.labCombo.getItemCount();
		for (int i = 0; i < count; i++) {
			Object o = this.labCombo.getItemAt(i);
			if (o instanceof Lab && name.equals(((Lab) o).getId())) {
				this.labCombo.setSelectedIndex(i);
				break;
			}
		}
	}

	/**
	 * Gets the currently selected lab from the JComboBox
	 * 
	 * @return A reference to the Lab object
	 */
	public Lab getSelectedLab() {
		return (Lab) this.labCombo.getSelectedItem();
	}

	/**
	 * Build JPanel for the dialog
	 * 
	 * @return a JPanel containing the dialog contents
	 */
	protected JPanel buildPanel() {
		// TableLayout sizes: whole numbers are pixels and 0.5 takes half the leftover space;
		// "1,1,7,1" spans columns 1 to 7 of row 1.
		double[][] c = { { 10, 0.5, 40, TableLayout.PREFERRED, 140, 120, 40, 0.5,
				10 }, { 10, 40, 0.5, 24, 10, 28, 0.5, 28, 10 } };
		JPanel p = new JPanel(new TableLayout(c));

		p.add(new JLabel(
				"<html><font size=+1><b>Choose A Lab"), "1,1,7,1");

		JLabel label = new JLabel("Labs :");
		p.add(label, "2,3");
		this.labCombo = new JComboBox();
		this.populateLabs();
		p.add(this.labCombo, "3,3,6,3");

		// The FILL column pushes the buttons right; grid columns fix their order as Cancel, Find
		// More Labs, Add Images.
		double[][] c1 = { { TableLayout.FILL, TableLayout.PREFERRED, 5,
				TableLayout.PREFERRED, 5, TableLayout.PREFERRED },
				{ TableLayout.FILL } };
		JPanel childPanel = new JPanel(new TableLayout(c1));
		JButton button = new JButton("Find More Labs");
		button.addActionListener(this);
		button.setActionCommand("findlabs");
		childPanel.add(button, "3,0");

		button = new JButton("Cancel");
		button.addActionListener(this);
		button.setActionCommand("cancel");
		childPanel.add(button, "1,0");

		button = new JButton("Add Images >");
		button.addActionListener(this);
		button.setActionCommand("addimages");
		childPanel.add(button, "5,0");

		p.add(childPanel, "1,7,7,7");

		return p;
	}

	/**
	 * @return List of Lab objects the user has available
	 */
	protected ArrayList loadLabs() {
		return new ArrayList(LabRegistry.getInstance().getLabMap().values());
	}

	/**
	 * Populates the Lab combo box, leaving out the demo lab unless it is
	 * included.
	 */
	public void populateLabs() {
		this.labCombo.removeAllItems();
		ArrayList labArrayList = this.loadLabs();
		if (labArrayList != null) {
			// The lab with id "1" is left out unless includeDemoLab is set. The break right after
			// remove keeps the iterator from being used on the changed list.
			if (!this.includeDemoLab) {
				for (Iterator iterator = labArrayList.iterator(); iterator
						.hasNext();) {
					Lab lab = (Lab) iterator.next();
					if (lab.getId().equals("1")) {
						labArrayList.remove(lab);
						break;
					}
				}
			}
			// Requires every Lab to be Comparable, otherwise this throws ClassCastException.
			Collections.sort(labArrayList);
			for (Iterator it = labArrayList.iterator(); it.hasNext();) {
				this.labCombo.addItem(it.next());
			}
		}
	}

	/**
	 * 
	 * Creates the project for the selected lab and opens it.
	 */
	protected void acceptLab() {
		Object o = this.labCombo.getSelectedItem();
		if (o == null || !(o instanceof Lab)) {
			// If the user has not selected a lab message them
			DialogUtils
					.showMessage(
							this.mainWindow,
							"<html>Please select a lab from the dropdown box. If no <p>labs are avaiable, please press the Find More Lab <p>button to find additional labs.",
							"Please choose a lab", JOptionPane.WARNING_MESSAGE);
			return;
		}
		else {
			Lab lab = this.getSelectedLab();
			// Test to see if they have slected the demo lab
			if (lab.getId().equals("1")) {
				String message = "<html>PLEASE NOTE: The Demo Lab is for demo purposes only, and <p>you will not be able to create orders with this project. <p><p>Please press the Find More Labs button if you would like <p>locate a lab to send orders to.";
				String[] buttons = { "Cancel", "Continue" };
				int answer = JOptionPane.showOptionDialog(this.dialog, message,
						"Demo Lab Warning", JOptionPane.YES_NO_OPTION,
						JOptionPane.INFORMATION_MESSAGE, null, buttons, buttons[1]);

				// 0 is "Cancel"; closing the warning returns -1 and goes on with the demo lab.
				if (answer == 0)
					return;

			}

			// Set the default labId for this project
			AppSettings.setDefaultLabId(lab.getId());
			AppSettings.save();

			if (ImageMain.projectionSalesEnabled) {
				DeviceHelper.loadLabFile(new File(AppSettings.getLabDir(),
						lab.getId() + ".lab"));
				DeviceHelper.refresh();
			}
			try {
				this.dialog.setCursor(new Cursor(Cursor.WAIT_CURSOR));

				// Right then that's the lab sorted lets actually create the
				// project
				ImageProject newProject = ImageProject.createProject(
						this.projectName, lab);

				// It was created so save it
				newProject.saveProjectAsync();

				// Add the groups in reverse order so it looks correct to the user
				String[] groups = AppSettings.getDefaultGroups();
				if(groups != null){
					// Last to first, so {"A","B","C"} is created as C, B, A.
					for (int i = groups.length-1; i >= 0 ; i--) {
						newProject.createGroupNamed(groups[i]);
					}
				}
				String lock = this.mainWindow.lockProject(newProject);
				
				// Only an empty string brings up the warning; null and any other value skip it.
				if(lock != null && lock.equals("")){
					String message = "<html>We were unable to acquire a lock on the project. This is most <p>likely because the operating system does not support the type <p>of file lock we are trying to acquire. <p><p>Before continuing, please make sure all open instances of this <p>project are closed (including on other computers if this computer <p>is being used as a server), as this can potentially corrupt the <p>project.";
					
					DialogUtils.showMessage(
							this.dialog,
							message,
							"Unable to Lock Project",
							JOptionPane.WARNING_MESSAGE);
				}
				this.mainWindow.showProject();
				// Refresh the ui
				this.mainWindow.invalidate();
				this.mainWindow.validate();
				this.mainWindow.repaint();

				// Restored before dispose; the catch restores it as well.
				this.dialog.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));

				// Kill the choose lab dialog box
				this.dialog.dispose();

				new ProjectWindow(this.mainWindow, newProject).build().open();

				// Reached only on success; cancel() also calls markDone, but a failed creation does
				// not.
				this.orderTracker.markDone();

			} catch (Exception ex) {
				this.dialog.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
				DialogUtils
						.showMessage(this.dialog,
								"<html>There was a problem creating the new project. <p>Please close and then open "
										+ ImageMain.appName
										+ " and then try <p>to add the project again. If this problem persists please <p>notify Sunfield Imaging of the issue.",
								"Problem creating project",
								JOptionPane.WARNING_MESSAGE);
			}
		}
	}

	/**
	 * Checks for and internet connection if we cant geet one notify the user
	 * 
	 * NB this dialog also changes the cursor to the hour glass. It must be
	 * returned to the default state!
	 * 
	 * @return boolean true if working internet connection
	 */
	protected boolean checkInternet() {
		this.dialog.setCursor(new Cursor(Cursor.WAIT_CURSOR));
		// Loops until connected or Cancel; closing the prompt returns -1 and asks again.
		while (!FontUtils.isConnected()) {
			String text = "<html>Please make sure you are connected to the Internet and press the <p>\"Continue\" button. If you are connected to the Internet and you keep <p>receiving this message, you may need to restart the program for it to detect <p>your connection.";
			String[] buttons = { "Cancel", "Continue" };
			int answer = JOptionPane.showOptionDialog(this.dialog, text,
					"Please connect to the Internet",
					JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE,
					null, buttons, buttons[1]);

			// The cursor must be reset on every exit, as the caller may show its own dialog next.
			if (answer == 0) { // User chose cancel
				this.dialog.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
				return false;
			}

		}

		this.dialog.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		return true;

	}

	protected void cancel() {
		this.mainWindow.clearProject();
		this.mainWindow.refreshMenus();

		this.dialog.dispose();
		this.orderTracker.markDone();
	}

	public OrderTracker getTracker() {
		return this.orderTracker;
	}

	// Override the method in the interface
	public void actionPerformed(ActionEvent event) {
		String actionCommand = event.getActionCommand();
		if (actionCommand == null)
			return;

		if (actionCommand.equals("findlabs")) {
			/**
			 * Check for an internet connection. This also changes the dialog to
			 * the wait cursor, so when it has a connection it should change the
			 * cursor back BEFORE popping up a dialog
			 */
			if (!this.checkInternet()) {
				return;
			}

			// LabSearch reports back through this dialog as its LabChooser.
			new LabSearch(this.mainWindow, this);

		} else if (actionCommand.equals("cancel")) {
			// The cancel button was pressed 'revert' everything
			this.cancel();
		} else if (actionCommand.equals("addimages"))
			this.acceptLab();

	}

	/**
	 * @see java.awt.event.WindowListener#windowClosing(WindowEvent)
	 */
	public void windowClosing(WindowEvent arg0) {
		// Closing the window has the same effect as pressing Cancel.
		this.cancel();
	}

	// Required by the interface
	public void windowIconified(WindowEvent arg0) {
	}

	// Required by the interface
	public void windowDeiconified(WindowEvent arg0) {
	}

	public void windowOpened(WindowEvent arg0) {
	}

	// Required by the interface
	public void windowDeactivated(WindowEvent arg0) {
	}

	public void windowActivated(WindowEvent arg0) {
	}

	// Required by the interface
	public void windowClosed(WindowEvent arg0) {

	}
}
