/*
 * Shows the start-up dialog, a modal JDialog over the owner window, from which the user creates a
 * new project, opens a saved one, or cancels. Create, Cancel, a completed open and a non-modal
 * window close all call projectState.markDone(), so code that shows the dialog can wait on
 * getProjectState(). Opening runs in a SwingWorker that disables the panel, checks that a
 * non-local computer answers, makes it the current computer, opens the file through ProjectManager
 * and then tries to lock it. On any failure the controls are re-enabled so the user can pick
 * again. The modal flag set during an open makes window-close requests do nothing until the open
 * finishes.
 */
package com.torberel.client;

import com.torberel.client.network.ComputerInfo;
import com.torberel.client.network.NetworkChecker;
import com.torberel.utils.AppSettings;
import com.torberel.utils.DialogUtils;
import com.torberel.utils.DialogUtils.SwingWorker;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.border.EtchedBorder;

import info.clearthought.layout.TableLayout;

/**
 * This dialog is the initial screen presented to the user upon
 * program start-up. It allows the user to select an existing
 * project to open or to create a new project.
 **/

public class WelcomeScreen extends JPanel implements WindowListener, ActionListener {
	
	/**
	 * Created in buildDialog; windowClosing sets it to null after cancelling.
	 */
	private JDialog dialog = null;
	private ImageMain owner = null;
	private Container contentPane = null;
	private ProjectChooser projectList = null;
	/**
	 * Marked done by the create, cancel and successful-open paths; returned by getProjectState.
	 */
	private OrderTracker projectState = new OrderTracker();
	/**
	 * Mirrors the modality last passed to setModal; windowClosing reads it to decide whether a
	 * close request cancels.
	 */
	private boolean modal = false;
	
	/**
	 * Instantiates a new welcome screen.
	 *
	 */
	public WelcomeScreen(ImageMain owner) {
		this.owner = owner;
		// Runs after owner is assigned, because buildDialog uses owner as the dialog parent and as
		// the source of the project list.
		buildDialog();
	}
	
	/**
	 * Builds the welcome screen.
	 */
	protected void buildDialog() {

		// build frame
		
		dialog = new JDialog(this.owner, "Welcome To " + ImageMain.appName, true);		
		// With DO_NOTHING_ON_CLOSE the close button does not dispose the dialog by itself;
		// windowClosing decides what happens.
		dialog.addWindowListener(this);
		dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		
		// set up content frame
		
		buildContent();
		setupExtra();
		
		dialog.setResizable(true);		
		
		// The size depends on AppSettings.compactLayout and on whether AppSettings.getRemoteComputers() is empty.
		if (AppSettings.compactLayout) {			
			// Example: compact layout with one remote computer gives 450 by 530.
			if (AppSettings.getRemoteComputers().size() == 0)
				dialog.setSize(420, 450);
			else
				dialog.setSize(450, 530);
		}
		else {
			if (AppSettings.getRemoteComputers().size() == 0)
				dialog.setSize(428, 455);
			else
				dialog.setSize(458, 535);
		}
				
		// Must follow setSize, because centerOn reads the window's current size.
		dialog.setLocation(centerOn(dialog, owner));
		
	}
	
	/**
	 * Show the dialog.
	 */
	public void showDialog() {
		dialog.setVisible(true);
	}
	
	/**
	 * Computes the location that centers a window on the screen.
	 *
	 */
	public static Point centerOn(Component window, Component parent) {
		// The parent argument is not read; the result depends only on the screen size and window
		// size.
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension windowSize = window.getSize();
		
		// Example: a 1920 by 1080 screen and a 450 by 530 window give (735, 275).
		int defaultX = (int)(screenSize.getWidth()/2 - windowSize.getWidth()/2);
		int defaultY = (int)(screenSize.getHeight()/2 - windowSize.getHeight()/2);
		
		// A window larger than the screen would give a negative coordinate, so it is clamped to
		// the screen edge.
		if (defaultX < 0) {
			defaultX = 0;
		}
		
		if (defaultY < 0) {
			defaultY = 0;
		}

		return new Point(defaultX, defaultY);
	}
	
	/**
	 * Builds the content.
	 */
	private void buildContent() {
		
		contentPane = dialog.getContentPane();

		// get list of saved projects		
		
		projectList = new ProjectChooser(owner.getProjectList());

		// layout ui
		
		double[][] shellLayoutS = {
				{10, TableLayout.FILL, 10},
				{10, 100, 20, TableLayout.FILL, 10}
		};

		// Gives 10-pixel margins, a 100-pixel row for the create panel, a 20-pixel gap and the
		// remaining height for the open panel.
		contentPane.setLayout(new TableLayout(shellLayoutS));
		
		double createButtonRow = 32;
		
		if (AppSettings.compactLayout) {
			createButtonRow = 28;
		}
		
		// create project layout
		
		double[][] createProjectS = {
				{5.0, 0.5, 200.0, 0.5},
				{5.0, 29.0, 0.5, createButtonRow, 0.5}
		};
		
		// TableLayout treats values between 0 and 1 as shares of the leftover space, so the two
		// 0.5 columns keep the 200-pixel button column centered and the two 0.5 rows center the
		// button row vertically.
		JPanel createProject = new JPanel(new TableLayout(createProjectS));
		createProject.setBorder(new EtchedBorder());
		
		JLabel createLabel = new JLabel("<html><font size=+1><b>Create A New Project");		
		// The label spans columns 1 to 3 of row 1.
		createProject.add(createLabel, "1,1,3,1");
		
		JButton createButton = new JButton("Create A New Project >");
		createButton.setToolTipText("Create a new project and proceed to the add images screen");
		createButton.addActionListener(this);
		createButton.setActionCommand("create");
		
		if (projectList.hasSelection()) {
			ComponentHelper.setOpaque(createButton, false);
		}

		createProject.add(createButton, "2,3");
		contentPane.add(createProject, "1,1");				
		
		// open project layout
		
		double openProjectRow = AppSettings.compactLayout ? 28 : 31;
		// The compact layout sizes the button columns to the buttons' preferred widths; otherwise
		// each is 80 pixels.
		double openButtonsCol = AppSettings.compactLayout ? TableLayout.PREFERRED : 80;
		
		double[][] openProjectS = {
				{5.0, TableLayout.FILL, openButtonsCol, 5.0, openButtonsCol, 5.0},
				{2.0, 28, TableLayout.FILL, 10, openProjectRow, 5}
		};
		
		JPanel openProject = new JPanel(new TableLayout(openProjectS));
		openProject.setBorder(new EtchedBorder());

		JLabel openLabel = new JLabel("<html><font size=+1><b>Open A Project");
		openProject.add(openLabel, "1,1,4,1");	
		
		// The chooser takes row 2, the FILL row, so it grows with the dialog.
		openProject.add(projectList, "1,2,4,2");	
		
		// allow double click to open project
		
		projectList.getList().addMouseListener(new MouseAdapter() {

			public void mouseClicked(MouseEvent e) {
				// A double-click goes to openProject, the same path as the Open button.
				if (e.getClickCount() == 2) {
					openProject();					
				}
			}
			
		});
		
		// allow hitting enter on the list to open project
		
		projectList.getList().getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
		// The Enter key bound on the list also goes to openProject.
		projectList.getList().getActionMap().put("ENTER", new AbstractAction() {

			public void actionPerformed(ActionEvent e) {
				openProject();	
			}
			
		});
		
		JButton cancelButton = new JButton("Cancel");
		cancelButton.setToolTipText("Cancel the opening or creating of a " +
				"project and proceed to the main screen of " + ImageMain.appName);
		cancelButton.addActionListener(this);
		cancelButton.setActionCommand("cancel");
		openProject.add(cancelButton, "2,4");		

		JButton openButton = new JButton("Open");
		openButton.setToolTipText("Open the selected project in the list above");
		openButton.addActionListener(this);
		openButton.setActionCommand("open");
		openProject.add(openButton, "4,4");
		
		// When the chooser starts with a selection, the list takes focus and the lead selection is
		// set to the first row, so Enter opens it at once.
		if (projectList.hasSelection()) {
			projectList.getList().grabFocus();
			projectList.getList().getSelectionModel().setLeadSelectionIndex(0);			
		}
				
		contentPane.add(openProject, "1,3");	
		
	}
	
	/**
	 * Create a project.
	 *
	 */
	private void createProject() {
		// The welcome dialog is disposed before the new-project dialog is built.
		dialog.dispose();

		// Without the list of saved projects (unreadable), the dialog reads it itself and says so.
		NewProjectDialog newProject = (projectList.getRemoteManager() == null ? new NewProjectDialog(owner) : new NewProjectDialog(owner, projectList.getRemoteManager()));
		// Blocks until the new-project dialog reports done, so projectState is marked done only
		// after creation ends.
		newProject.getState().waitUntilDone();             
		
		projectState.markDone();
		owner.refreshMenus();
	}
	
	/**
	 * Occurs after buildContent. Currently empty.
	 *
	 */
	private void setupExtra() {
	}
	
	/**
	 * Cancels the dialog with no more user prompting.
	 *
	 */
	public void cancel() {
		// Cancelling clears the owner's current project and refreshes its menus before releasing
		// any caller waiting on projectState.
		owner.clearProject();		
		owner.refreshMenus();
		dialog.dispose();		
		projectState.markDone();
	}
	
	/**
	 * Gets the project state.
	 *
	 * @return the project state
	 */
	public OrderTracker getProjectState() {
		return projectState;
	}
	
	/**
	 * Opens a selected project.
	 */
	public void openProject() {
			
		// Does nothing when the chooser has no selection.
		if (projectList.hasSelection()) {

			SwingWorker op = new SwingWorker() {
				
				public Object construct() {		
					
					// While the flag is set, windowClosing ignores close requests.
					setModal(true);														
					projectList.close();
					
					
					// Disables every control in the dialog, then re-enables the progress bar so it
					// can still show loading progress.
					DialogUtils.setEnabledAll(contentPane, false);
					projectList.getProgressBar().setEnabled(true);
					
					dialog.setCursor(new Cursor(Cursor.WAIT_CURSOR));
										
					ImageProject imageProject = null;						
					
					try {
						ComputerInfo remoteComputer = projectList.getSelectedComputer();
						
						// With no computer selected, the UI is restored and the worker ends
						// without opening anything.
						if (remoteComputer == null) {
							projectList.reset();
							dialog.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
							DialogUtils.setEnabledAll(contentPane, true);
							setModal(false);
							return null;
						}
						
						// The reachability check is skipped when the chosen computer equals
						// AppSettings.localComputer. setCurrentComputer is reached only after a remote computer
						// has answered.
						if (!remoteComputer.equals(AppSettings.localComputer)) {
							if (!NetworkChecker.isReachable(remoteComputer.getName())) {
								
								String error = "<html>" +
										"Unable to find computer " +
										remoteComputer.getName() +
										". <p>";
								
								projectList.reset();								
								dialog.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
								DialogUtils.setEnabledAll(contentPane, true);
								
								DialogUtils.showMessage(dialog, error, "Connect Error",
										JOptionPane.WARNING_MESSAGE);	
								
								setModal(false);
								return null;
							}
						}
						else {
							NetworkChecker.useLocal();
						}					
						
						// Only reached for the local computer or for a remote one that answered
						// the reachability check.
						AppSettings.setCurrentComputer(remoteComputer);
						
						imageProject = ProjectManager.getInstance().openProject(
								projectList.getSelectedFile(), projectList.getProgressBar(), true, 
								owner, false);
						
					}
					catch (ImageProject.HaltOpenProjectException hoe) {
						// This exception restores the UI with no message and without resetting the
						// chooser, unlike the general failure below.
						dialog.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
						DialogUtils.setEnabledAll(contentPane, true);
						setModal(false);
						return null;
					}
					catch (Exception e) {
						// Any other open failure is logged, the chooser is reset and the error
						// text is shown before the controls are re-enabled.
						e.printStackTrace();
						
						String error = "<html>There was an error loading your " +
						"project. Please try <p>to load the project " +
						"again. If the problem persists <p>please notify " +
						"Brightframe of the following error: <p><p>" +
						e.toString();
						
						dialog.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
						projectList.reset();
						
						DialogUtils.showMessage(dialog, error, "Error Loading Project",
								JOptionPane.ERROR_MESSAGE);
						DialogUtils.setEnabledAll(contentPane, true);							
						
						setModal(false);
						return null;
					}
						
					try {
						
						// A null result means the lock was taken. An empty name means no lock
						// could be acquired: the warning is shown and opening continues. Any other
						// name is the machine holding the lock, and the open is undone.
						String lockerName = owner.lockProject(imageProject);
						
						if ((lockerName != null) && lockerName.equals("")) {
							String warning = "<html>We were unable to acquire a lock on the project. This is most " +
							"<p>likely because the operating system does not support the type " +
							"<p>of file lock we are trying to acquire. " +
							"<p><p>Before continuing, please make sure all open instances of this " +
							"<p>project are closed (including on other computers if this computer " +
							"<p>is being used as a server), as this can potentially corrupt the " +
							"<p>project.";
							
							// When showOptionalMessage returns false, the same warning is shown
							// again with showMessage.
							if (!DialogUtils.showOptionalMessage(dialog,
									warning, "Unable to Lock Project",
									JOptionPane.WARNING_MESSAGE, true)) {
								
								DialogUtils.showMessage(dialog,
										warning, "Unable to Lock Project",
										JOptionPane.WARNING_MESSAGE);
								
							}
						}
						else if (lockerName != null) {
							
							// The lock is released and the project closed before the error is
							// shown, so a refused open leaves nothing held.
							imageProject.getLock().release();
							ProjectManager.getInstance().closeProject(imageProject);
							
							String error = "<html>This project file is already in use on the " +
							"<p>following machine: <center><p><p>" +
							lockerName + "</center><p><p>" +
							"In order to open the project, you need to close <p> " + 
							"the open instance first.<p>";
							
							dialog.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
							projectList.reset();
							
							DialogUtils.showMessage(dialog, error, "Error Loading Project",
									JOptionPane.WARNING_MESSAGE);
							
							DialogUtils.setEnabledAll(contentPane, true);	
							
							setModal(false);
							return null;
						}
						
						// set last modified date of project file to now
						(new File(AppSettings.getRecentProjectsDir().getPath(), 
								projectList.getSelectedFile().getName())).setLastModified(System.currentTimeMillis());
							
						dialog.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
						// The dialog is disposed only after the lock step succeeds or the user is
						// warned.
						dialog.dispose();
						
						// Creating, cancelling and a successful open all end with
						// projectState.markDone(), each after the dialog is disposed or about to be.
						projectState.markDone();
					}
					catch (Exception e) {
						
						// A failure while locking or touching the file shows an error and
						// re-enables the controls, leaving the dialog open.
						e.printStackTrace();
						
						String error = "<html>There was an error loading your " +
						"project. Please try <p>to load the project " +
						"again. If the problem persists <p>please notify " +
						"Brightframe of the following error: <p><p>" +
						e.toString();
						
						projectList.reset();
						
						DialogUtils.showMessage(dialog, error, "Error Loading Project",
								JOptionPane.ERROR_MESSAGE);
						DialogUtils.setEnabledAll(contentPane, true);
					}
								
					// Reached after a successful open or after the second catch; both clear the
					// modal flag.
					setModal(false);
					return null;
				}						
				
			};		
			
			op.start();
			
		}
		
	}
	
	/**
	 * Handles the button commands.
	 */
	public void actionPerformed(ActionEvent e) {
		
		String command = e.getActionCommand();
		
		// Events without an action command are ignored.
		if (command == null) {
			return;
		}
		
		// The three commands match the action commands set on the Create, Cancel and Open buttons.
		if (command.equals("create")) {
			createProject();
		}
		else if (command.equals("cancel")) {
			cancel();
		}
		else if (command.equals("open")) {
			openProject();
		}
	    
	}
	
	protected void setModal(boolean isModal) {
		// Updates the dialog and the flag together so windowClosing sees the same state as the
		// dialog.
		dialog.setModal(isModal);
		this.modal = isModal;
	}
	
	public void windowClosing(WindowEvent evt) {		
		// During an open the close request is ignored; otherwise it cancels like the Cancel button
		// and drops the dialog reference.
		if (! modal) {
			cancel();
			dialog = null;
		}
	}
	
	public void windowIconified(WindowEvent evt) {
		// Not used.
	}
	
	public void windowDeiconified(WindowEvent evt) {
		// Not used.
	}
	
	public void windowOpened(WindowEvent evt) {
		// Not used.
	}
	
	public void windowDeactivated(WindowEvent evt) {
		// Not used.
	}
	
	public void windowActivated(WindowEvent evt) {
		// Not used.
	}
	
	public void windowClosed(WindowEvent evt) {
		// Not used.		
	}
	
}
