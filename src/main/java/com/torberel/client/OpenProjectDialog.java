/*
 * Shows the welcome dialog where the user picks a project, possibly stored on a remote computer,
 * and opens it. The constructor shows the dialog only when the owner has the welcome screen
 * enabled. buildLayout sends double-click, Enter and the Open button to openProject, and sends
 * Cancel to close. openProject runs on a SwingWorker: it disables the controls, checks that the
 * selected computer is reachable, opens the project through ProjectManager and locks it through
 * the owner. On each failure it restores the cursor, re-enables the controls and clears the modal
 * flag. windowClosing reads that flag and ignores close requests while an open is in progress.
 */
package com.torberel.client;

import com.torberel.client.network.ComputerInfo;
import com.torberel.client.network.NetworkChecker;

import java.awt.Container;
import java.awt.Cursor;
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

import com.torberel.utils.AppSettings;
import com.torberel.utils.DialogUtils;
import info.clearthought.layout.TableLayout;

/**
 * Extends JPanel but puts its controls in a separate JDialog, listening for its own buttons and
 * for the dialog's window events.
 */
public class OpenProjectDialog extends JPanel implements WindowListener, ActionListener {

	private JDialog dialog = null;
	private ImageMain owner = null;
	private Container contentPane = null;
	private ProjectChooser projectChooser = null;
	/**
	 * True while a project is being opened; windowClosing refuses to close the dialog then.
	 */
	private boolean modal = false;

	public OpenProjectDialog(ImageMain owner) {
		this.owner = owner;
		if(!this.owner.isWelcomeEnabled())
			return;
		showDialog();
	}

	protected void showDialog() {
		// The dialog is modal, so setVisible below blocks the caller of the constructor until the
		// dialog is disposed.
		dialog = new JDialog(owner, "Welcome To " + ImageMain.appName, true);
		dialog.addWindowListener(this);
		// Closing is left to windowClosing so that it can be refused while a project is being
		// opened.
		dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);		
		buildLayout();
		dialog.setResizable(true);
		if(AppSettings.compactLayout) {
			// A taller dialog is used when any remote computers are configured.
			if(AppSettings.getRemoteComputers().size() == 0){
				dialog.setSize(420, 450);
			} else {
				dialog.setSize(450, 530);
			}
		} else {
			if(AppSettings.getRemoteComputers().size() == 0){
				dialog.setSize(428, 455);
			} else {
				dialog.setSize(458, 535);
			}
		}
		dialog.setLocation(DialogUtils.getCenteredLocation(dialog, owner));
		dialog.setVisible(true);
	}	
	
	private void buildLayout() {
		contentPane = dialog.getContentPane();
		
		projectChooser = new ProjectChooser(owner.getProjectList());
		
		// Outer layout: 10-pixel margins around a single fill cell that holds openPanel.
		double[][] tableSize= {{10, TableLayout.FILL, 10}, 
							{10, TableLayout.FILL, 10}}; 
		contentPane.setLayout(new TableLayout(tableSize));

		double listRowHeight = AppSettings.compactLayout ? 28 : 31;
		double buttonWidth = AppSettings.compactLayout ? TableLayout.PREFERRED : 80;
		// Columns are margin, fill, Cancel, gap, Open, margin; rows are gap, title, project list,
		// gap, button row, margin. A constraint such as "1,1,4,1" spans columns 1 to 4 of row 1.
		double[][] openPanelTableSize = {{5, TableLayout.FILL, buttonWidth, 5, buttonWidth, 5}, 
								{2, 28, TableLayout.FILL, 10, listRowHeight, 5}};
		JPanel openPanel = new JPanel(new TableLayout(openPanelTableSize));
		openPanel.setBorder(new EtchedBorder());
		
		openPanel.add(new JLabel("<html><font size=+1><b>Open A Project"), "1,1,4,1");
		openPanel.add(projectChooser, "1,2,4,2");
		projectChooser.getList().addMouseListener(new MouseAdapter(){
			@Override
			public void mouseClicked(MouseEvent me){
				if(me.getClickCount() == 2){
					openProject();						
				}						
			}
		});
		// Enter on the list opens the selected project, the same as a double-click.
		projectChooser.getList().getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER"); //$NON-NLS-1$
		projectChooser.getList().getActionMap().put("ENTER", new AbstractAction() { 
			public void actionPerformed(ActionEvent e) 
	        { 
				openProject();						
	        } 
	    });		
		JButton cancel = new JButton("Cancel");
		cancel.setToolTipText("Cancel the opening or creating of a project and proceed to the main screen of " + ImageMain.appName);
		cancel.addActionListener(this);
		cancel.setActionCommand("cancel");
    	openPanel.add(cancel, "2,4");
    	
    	JButton openBtn = new JButton("Open");
    	openBtn.setToolTipText("Open the selected project in the list above");
    	openBtn.addActionListener(this);
    	openBtn.setActionCommand("open");
    	openPanel.add(openBtn, "4,4");
    	// Starts with keyboard focus in the list and the lead selection on its first row.
    	projectChooser.getList().grabFocus();
    	projectChooser.getList().getSelectionModel().setLeadSelectionIndex(0);
    	contentPane.add(openPanel, "1,1");
	}
	
	
	
	public void close() {
		dialog.dispose();
	}
	
	public void openProject() {
		// With no project selected, nothing happens.
		if(!projectChooser.hasSelection())
			return;
		// Runs off the event thread so that the progress bar can repaint. Every return path below
		// has to undo the disabling done at the start.
		new DialogUtils.SwingWorker() {
			public Object construct() {
				// The modal flag is set first so that windowClosing ignores the close box during
				// the open.
				OpenProjectDialog.this.setModal(true);
				projectChooser.close();
				DialogUtils.setEnabledAll(contentPane, false);
				// After everything is disabled, the progress bar is the one control turned back on.
				projectChooser.getProgressBar().setEnabled(true);
    			dialog.setCursor(new Cursor(Cursor.WAIT_CURSOR));
    			
    			ImageProject selectedProj = null;
    			String errorText = null;
    			try{
    				ComputerInfo serverInfo = projectChooser.getSelectedComputer();
    				// With no computer selected, the dialog is quietly restored and no message is
    				// shown.
    				if (serverInfo == null) {
    					projectChooser.reset();
    					dialog.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
						DialogUtils.setEnabledAll(contentPane, true);
						setModal(false);
						return null;
					}
    				// The local computer skips the reachability check.
    				if (serverInfo.equals(AppSettings.localComputer)) {
    					NetworkChecker.useLocal();
    				} else {
	    				if (!NetworkChecker.isReachable(serverInfo.getName()) ) {
	    					errorText = "<html>Unable to find computer " + serverInfo.getName() + ". <p>";
	    					projectChooser.reset();
	    					dialog.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
	    					DialogUtils.setEnabledAll(contentPane, true);
	    					DialogUtils.showMessage(dialog, errorText, "Connect Error", JOptionPane.WARNING_MESSAGE);
	    					setModal(false);
	    					return null;
	    				}
    				}

    				AppSettings.setCurrentComputer(serverInfo);
    				selectedProj = ProjectManager.getInstance().openProject(projectChooser.getSelectedFile(), projectChooser.getProgressBar(), true, owner, false);
    			} catch(ImageProject.HaltOpenProjectException haltEx){
    				dialog.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
					DialogUtils.setEnabledAll(contentPane, true);
    				setModal(false);
					return null;
    			} catch (Exception e){
    				e.printStackTrace();
    				errorText = "<html>There was an error loading your project. Please try";
    				errorText += " <p>to load the project again. If the problem persists ";
    				errorText += "<p>please notify Acme Imaging of the following error: <p>" + e.toString();
    				projectChooser.reset();
					dialog.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
					DialogUtils.setEnabledAll(contentPane, true);
					DialogUtils.showMessage(dialog, errorText, "Error Loading Project", JOptionPane.ERROR_MESSAGE);
					setModal(false);
					return null;
    			}
    			// From here the project is open. On success, the matching file in the
    			// recent-projects directory gets the current time as its last-modified time, and
    			// the dialog is disposed.
    			try {        			
        			// lockProject returns null on success and an empty string when no lock could
        			// be taken at all. Any other text is shown to the user as the machine that
        			// already has the project open.
        			String alreadyOpenErr = owner.lockProject(selectedProj);
        			if(alreadyOpenErr != null && alreadyOpenErr.equals("")) {
        				alreadyOpenErr = "<html>We were unable to acquire a lock on the project. This is most ";
        				alreadyOpenErr += "<p>likely because the operating system does not support the type ";
        				alreadyOpenErr += "<p>of file lock we are trying to acquire. <p><p>Before continuing, please make sure all open instances of this ";
        				alreadyOpenErr += "<p>project are closed (including on other computers if this computer ";
        				alreadyOpenErr += "<p>is being used as a server), as this can potentially corrupt the ";
        				alreadyOpenErr += "<p>project.";
        				// When no lock can be taken the user is only warned and opening continues;
        				// if showOptionalMessage returns false, the same warning is shown with
        				// showMessage.
        				if(!DialogUtils.showOptionalMessage(dialog, alreadyOpenErr, "Unable to Lock Project", JOptionPane.WARNING_MESSAGE, true))
        					DialogUtils.showMessage(dialog, alreadyOpenErr, "Unable to Lock Project", JOptionPane.WARNING_MESSAGE);
        			} else if (alreadyOpenErr != null) {
        				// The project is in use elsewhere, so this instance's lock is released and
        				// the project is closed before the error is shown.
        				selectedProj.getLock().release();
        				ProjectManager.getInstance().closeProject(selectedProj);
        				errorText = "<html>This project file is already in use on the ";
        				errorText += "<p>following machine: <center><p><p>" + alreadyOpenErr + "</center><p><p>";
        				errorText += "In order to open the project, you need to close <p> ";
        				errorText += "the open instance first.<p>";
            			dialog.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        				projectChooser.reset();
        				DialogUtils.showMessage(dialog, errorText, "Error Loading Project", JOptionPane.WARNING_MESSAGE);
						DialogUtils.setEnabledAll(contentPane, true);
						setModal(false);
						return null;
        			}

        			(new File(AppSettings.getRecentProjectsDir().getPath(), projectChooser.getSelectedFile().getName())).setLastModified(System.currentTimeMillis());
                    dialog.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        			dialog.dispose();   			
        		} catch (Exception ex){
    				ex.printStackTrace();
    				errorText = "<html>There was an error loading your project. Please try";
    				errorText += " <p>to load the project again. If the problem persists ";
    				errorText += "<p>please notify Acme Imaging of the following error: <p><p>" + ex.toString();
    				dialog.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
    				projectChooser.reset();
    				DialogUtils.showMessage(dialog, errorText, "Error Loading Project", JOptionPane.ERROR_MESSAGE);
					DialogUtils.setEnabledAll(contentPane, true);
    				ex.printStackTrace();
    			}
    			// Reached both on success and after the second catch, and clears the modal flag in
    			// both cases.
    			setModal(false);
    			return null;
			}
		}.start();
	}	
	
	/**
	 * Open calls openProject from a new thread, and openProject starts its own worker; Cancel
	 * closes the dialog directly.
	 */
	public void actionPerformed(ActionEvent e) {
		String action = e.getActionCommand();
		if (action == null)
			return;
		else if (action.equals("cancel")) {
			close();
		} else if(action.equals("open")) {
			Thread t = new Thread() {
				public void run() {
					OpenProjectDialog.this.openProject();
				}
			};
			t.start();
		}
			
	}	

	/**
	 * Keeps the dialog's modality and the local flag in step; windowClosing reads the flag.
	 */
	protected void setModal(boolean val) {
		dialog.setModal(val);
		this.modal = val;
	}
	public void windowClosing(WindowEvent e) {
		// While an open is running the request is ignored, because DO_NOTHING_ON_CLOSE leaves
		// closing to this handler.
		if(!modal) {
			close();
			dialog = null;
		}
	}
	public void windowIconified(WindowEvent e) {	}
	public void windowDeiconified(WindowEvent e) {	}
	public void windowOpened(WindowEvent e) {	}
	public void windowDeactivated(WindowEvent e) {	}
	public void windowActivated(WindowEvent e) {	}
	public void windowClosed(WindowEvent e) {	}
}
