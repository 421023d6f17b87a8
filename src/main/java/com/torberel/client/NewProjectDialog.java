/*
 * Runs the modal "New Project" dialog. It asks for a project name, plus a customer id or job type
 * when settings call for them, and a target computer when remote computers are configured. It
 * rejects empty or already-used names, then, after an optional sales-mode lab setup, either hands
 * the name to a lab chooser or creates, saves, locks and opens the project itself. Known names
 * come from a RemoteProjectManager and are refreshed by its listener callback under the manager's
 * lock. The tracker from getState is marked done on cancel, when creation is refused or names
 * can't be read, and after the chooser or project window finishes.
 */
package com.torberel.client;

import com.torberel.client.network.ComputerInfo;
import com.torberel.client.network.NetworkChecker;
import com.torberel.client.network.RemoteComputer;
import com.torberel.client.projectionsales.DeviceHelper;
import com.torberel.utils.AppSettings;
import com.torberel.utils.DialogUtils;
import com.torberel.utils.Lab;
import com.torberel.utils.XmlUtil;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

import info.clearthought.layout.TableLayout;

public class NewProjectDialog extends JPanel implements ActionListener, WindowListener, RemoteProjectManager.RemoteProjectListener
{	

		public JDialog dialog;
		private ImageMain main;
	
		public String projectName;
		/**
		 * Names already in use, replaced whole whenever the manager reports a change, and checked
		 * in createProject.
		 */
		private List projectNames;
	
		/**
		 * Only the fields of the form buildPanel picks are created; the rest stay null, and
		 * createProject uses that null to skip saving a customer id or job type, and a null labBox
		 * to stay on the local computer.
		 */
		private JTextField nameField, customerField;
		private JComboBox jobTypeBox, labBox;
		
		private boolean cancelled;
		
		private RemoteProjectManager remoteManager;
		private OrderTracker state;
		
		
		public NewProjectDialog(ImageMain main)
		{
			this.dialog = null;
			this.main = null;
			
			this.projectName = null;
			this.projectNames = null;
			
			this.nameField = null;
			this.customerField = null;
			this.jobTypeBox = null;
			this.labBox = null;
			
			this.cancelled = false;
			
			this.remoteManager = null;
			this.state = new OrderTracker();
			
			this.main = main;
			// When the main window refuses a new project, the tracker is released at once and no
			// dialog is built, leaving dialog null.
			if(!this.main.canCreateProject()) {
				state.markDone();
				return;
			}
			
			//watch the projects of all known labs, or only of the default lab
			LabRegistry registry = LabRegistry.getInstance();
			ArrayList labIds = new ArrayList();
			if(registry.isLabMissing()){
				labIds.addAll(LabRegistry.getInstance().getLabMap().keySet());
			}else{
				labIds.add(registry.getLab().getId());
			}
			try{
				this.remoteManager = new RemoteProjectManager(labIds, true);
			}catch(IOException e){
				e.printStackTrace();
				// without the saved projects no name can be checked, so no project is created
				DialogUtils.showMessage(this.main,"<html>Unable to read the list of saved projects: <p>"+e.getMessage(),"Problem creating project",JOptionPane.WARNING_MESSAGE);
				state.markDone();
				return;
			}
			this.remoteManager.addListener(this);
			synchronized(remoteManager){
				// projectNames is only replaced under the manager's lock, matching the read in
				// createProject.
				projectNames = remoteManager.getProjectNames();
			}
			
			// Modal, so setVisible(true) at the end blocks this constructor until the dialog is
			// disposed.
			this.dialog = new JDialog(this.main,"New Project",true);
			this.dialog.addWindowListener(this);
			this.dialog.setResizable(false);
			this.dialog.getContentPane().setLayout(new GridLayout(1,1,0,0));
			this.dialog.getContentPane().add(buildPanel(dialog));
			
			this.dialog.setLocation(DialogUtils.getCenteredLocation(this.dialog,this.main));
			DialogUtils.fitToScreen(this.dialog);
			this.dialog.setVisible(true);
		}
		
		
		public NewProjectDialog(ImageMain main, RemoteProjectManager remoteManager)
		{
			this.dialog = null;
			this.main = null;
			
			this.projectName = null;
			this.projectNames = null;
			
			this.nameField = null;
			this.customerField = null;
			this.jobTypeBox = null;
			this.labBox = null;
			
			this.cancelled = false;
			
			this.remoteManager = null;
			this.state = new OrderTracker();
			
			this.main = main;
			if(!this.main.canCreateProject()) {
				state.markDone();
				return;
			}
			
			// The caller's manager is used as given, so no name-read error can arise here, and
			// unlike the other constructor the dialog is not fitted to the screen.
			this.remoteManager = remoteManager;
			this.remoteManager.addListener(this);
			synchronized(remoteManager){
				projectNames = remoteManager.getProjectNames();
			}
			
			this.dialog = new JDialog(this.main,"New Project",true);
			this.dialog.addWindowListener(this);
			this.dialog.setResizable(false);
			this.dialog.getContentPane().setLayout(new GridLayout(1,1,0,0));
			this.dialog.getContentPane().add(buildPanel(dialog));
			
			this.dialog.setLocation(DialogUtils.getCenteredLocation(this.dialog,this.main));
			this.dialog.setVisible(true);
		}
		
		/**
		 * Both arguments are ignored; the whole name list is re-read from the manager.
		 */
		public void onProjectListChanged(RemoteComputer remoteComp, int projectListSize){
			synchronized(remoteManager){
				projectNames = remoteManager.getProjectNames();
			}
		}
		
		private JPanel buildPanel(final JDialog dialog){

			//Input Map
			this.getInputMap(WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("ENTER"), "VK_ENTER");
			//Action Map
			this.getActionMap().put("VK_ENTER", new AbstractAction(){
				// Enter in the focused window calls createProject directly, bypassing
				// actionPerformed and its "next" command.
				public void actionPerformed(ActionEvent e) {
					createProject();
			        }
			        });

			
			
			final List networkedLabs = AppSettings.getRemoteComputers();
			
			// Any configured remote computer adds a "Create Project On" row: form in row 1,
			// computer box in row 3, buttons in row 5; without one, the buttons sit in row 3.
			final boolean lookupLabs = networkedLabs.size() != 0;
			final double[][] size;
			if(lookupLabs){
				double[] columns = {10,TableLayout.FILL,10};
				double[] rows = {10,TableLayout.FILL,10,75,10,30,10};
				size = new double[][]{columns,rows};
			}else{
				
				double[] columns = {10,TableLayout.FILL,10};
				double[] rows = {10,TableLayout.FILL,10,40,10};
				size = new double[][]{columns,rows};
			}
			
			
			// Next free grid row, stepping by 2 to skip the 10-pixel spacer rows.
			int li = 1;
			

			int ew = 0, eh = 0;
			final JPanel main = new JPanel(new TableLayout(size));
			JPanel mainPanel = null;
			// A known registration code gives the job-type form, otherwise the customer-id setting
			// gives the name-and-customer form, otherwise the name-only form; ew and eh are what
			// gets added to the dialog size below.
			if(RegistrationManager2.isKnownRegistrationCode())
			{
				mainPanel = buildJobTypePanel();
				ew = 0;
				eh = 50;
			}
			else if(AppSettings.isCustomerIdEnabled())
			{
				mainPanel = this.buildNewProjectPanel();
				ew = 35;
				eh = 55;
			}
			else
			{
				mainPanel = this.buildSimplePanel();
				ew = 0;
				eh = 40;
			}
			
			// The chosen builder has already set the dialog size, so this growth lands on top of
			// it: the name-only form's 360x245 becomes 360x285, the customer form's 435x235
			// becomes 470x290.
			if(AppSettings.getRemoteComputers().size() != 0) {
				Dimension d = dialog.getSize();
				d.width += ew;
				d.height += eh;
				dialog.setSize(d);
			}
			
			main.add(mainPanel, "1,"+li);
			li+=2;
			
			if(lookupLabs){		
				
				final double[][] labsSize = {{15,TableLayout.FILL,50},{10,TableLayout.FILL,TableLayout.FILL,10}};
				final JPanel labsPanel = new JPanel(new TableLayout(labsSize));
				labsPanel.add(new JLabel("Create Project On:"),"1,1");
				List boxData = new ArrayList();
				// The local computer always comes first, so it is the initial selection.
				boxData.add(AppSettings.localComputer);
				boxData.addAll(networkedLabs);
				labBox = new JComboBox(boxData.toArray());
				labsPanel.add(labBox,"1,2");
				main.add(labsPanel,"1,"+li);
				li+=2;
			}			
			
			
			
			final double[][] size2 = {{10,TableLayout.FILL,TableLayout.PREFERRED,10,TableLayout.PREFERRED,10},{28}};
			final JPanel buttons = new JPanel(new TableLayout(size2));
			final JButton cancel = new JButton("Cancel");
			cancel.setActionCommand("cancel");
			cancel.addActionListener(this);
			buttons.add(cancel,"2,0");
			
			String nextButtonLabel = "Add Images >";
			// Mirrors the first checks in createProject: lab chooser outside sales mode, lab setup
			// in sales mode, otherwise direct creation.
			if(!ImageMain.projectionSalesMode && this.main.needsLabChoice()){
				nextButtonLabel = "Choose Lab >";
			}else if(ImageMain.projectionSalesMode && !DeviceHelper.isLabSetup()){
				nextButtonLabel = "Setup Lab Preferences >";
			}
			final JButton next = new JButton(nextButtonLabel);
			next.setActionCommand("next");
			next.addActionListener(this);
			buttons.add(next,"4,0");
			main.add(buttons,"1,"+li);
			li+=2;			
			
			
			return main;
		}
		
		
		private JPanel buildNewProjectPanel()
		{
			final double border = 15;
			final double[][] size = {{border,240,15,TableLayout.FILL,border},{10,35,25,TableLayout.PREFERRED,TableLayout.PREFERRED,40,28,border}};
			final JPanel main = new JPanel(new TableLayout(size));

			main.add(new JLabel("<html><font size=+1><b>Create A New Project</b></font></html>"),"1,1");
			
			
			main.add(new JLabel("Choose a name for the project :"),"1,3");
			nameField = new JTextField();
			nameField.setToolTipText("The name that the project will be called");
			nameField.setActionCommand("next");
			nameField.addActionListener(this);
			main.add(nameField,"1,4");

			
			
			main.add(new JLabel("Cust. ID / Phone # :"),"3,3");
			customerField = new JTextField();
			customerField.setToolTipText("The customer id or phone number:");
			customerField.setActionCommand("next");
			customerField.addActionListener(this);
			main.add(customerField,"3,4");

			final double size2[][] = {{TableLayout.FILL,85,10,130},{TableLayout.FILL}};
			final JPanel bp = new JPanel(new TableLayout(size2));
			main.add(bp,"1,6,3,6");

			this.dialog.setSize(435,235);
				
			return main;
		}
		
		
		private JPanel buildJobTypePanel()
		{
			final double border = 15;
			final double[][] size = {{border,240,15,TableLayout.FILL,border},{10,35,25,22,22,40,28,border}};
			final JPanel main = new JPanel(new TableLayout(size));

			main.add(new JLabel("<html><font size=+1><b>Create A New Project</b></font></html>"),"1,1");
			
			
			main.add(new JLabel("Choose a name for the project :"),"1,3");
			nameField = new JTextField();
			nameField.setToolTipText("The name that the project will be called");
			nameField.setActionCommand("next");
			nameField.addActionListener(this);
			main.add(nameField,"1,4");

			
			
			main.add(new JLabel("Job Type:"),"3,3");

			// The chosen string becomes the project's job type once a project is open.
			String[] jobTypes = {"Seniors","Family","Sports","Dance","Panoramas","Underclass","Other"};
			jobTypeBox = new JComboBox(jobTypes);
			main.add(jobTypeBox, "3,4");
			
			final double size2[][] = {{TableLayout.FILL,85,10,130},{TableLayout.FILL}};
			final JPanel bp = new JPanel(new TableLayout(size2));
			main.add(bp,"1,6,3,6");

			this.dialog.setSize(435,235);
				
			return main;
		}
		private JPanel buildSimplePanel()
		{
			final double border = 15;
			final double[][] size = {{border,15,70,10,85,10,55,75,border+5},{border-5,35,25,22,22,25,3,0,10,28,border}};
			final JPanel main = new JPanel(new TableLayout(size));

			main.add(new JLabel("<html><font size=+1><b>Create A New Project</b></font></html>"),"1,1,6,1");
			main.add(new JLabel("Choose a name for the project :"),"1,3,7,3");
			
			
			nameField = new JTextField();
			nameField.setToolTipText("Name the project will be called");
			nameField.setActionCommand("next");
			nameField.addActionListener(this);
			main.add(nameField, "1,4,6,4");
			
			this.dialog.setSize(360,245);
				
			return main;
		}		
		
		private void createProject(){
			// The empty-name and duplicate checks read projectNames under the same lock
			// onProjectListChanged writes it with.
			synchronized(remoteManager)
			{
				projectName = nameField.getText();
				// Names are trimmed first, so " Spring Dance " counts as "Spring Dance" in both
				// checks; the duplicate test is an exact, case-sensitive List.contains.
				projectName = (projectName == null ? null : projectName.trim());
				if(projectName == null || projectName.equals("")){
					DialogUtils.showMessage(dialog,"<html>Please enter a name for the new <p>project in the text field provided","Enter Name",JOptionPane.WARNING_MESSAGE);
					return;
				}
				if(projectNames.contains(projectName)){
					DialogUtils.showMessage(dialog,"<html>A project with this name already exists. <p>Please choose a different name.</p></html>","Already Exists!",JOptionPane.WARNING_MESSAGE);
					return;
				}		
			}
			
			try{
				ComputerInfo remote = AppSettings.localComputer;
				// With no computer box the project stays local and the current computer setting is
				// left untouched.
				if(labBox != null){
					remote = (ComputerInfo)labBox.getSelectedItem();
					if(AppSettings.localComputer.equals(remote)){
						NetworkChecker.useLocal();
					}else{
						// An unreachable computer keeps the dialog open for another choice.
						if(!NetworkChecker.isReachable(remote.getName())){
							String message = "<html>Unable to find computer "+remote.getName()+". <p>";
							DialogUtils.showMessage(dialog,message,"Connect Error",JOptionPane.WARNING_MESSAGE);
							return;
						}
					}
					AppSettings.setCurrentComputer(remote);
				}
				
				
				// Null when the registry has no default lab; in sales mode the device's lab file
				// may replace it below.
				Lab lab = LabRegistry.getInstance().getLab();
				
				
				boolean scantron_created = false;
				if(ImageMain.projectionSalesMode){
					// The setup dialog replaces this one, which is disposed first; a cancelled
					// setup releases the tracker and stops, a completed one is recorded as set up
					// and saved.
					if(!DeviceHelper.isLabSetup()){
						dialog.dispose();
						OrderFormSetupDialog orderFormSetup = new OrderFormSetupDialog(main);
						orderFormSetup.getTracker().waitUntilDone();
						scantron_created = orderFormSetup.isScantronCreated();
						if(orderFormSetup.isCancelled()){
							state.markDone();
							return;
						}else{
							DeviceHelper.setLabSetup(true);
							DeviceHelper.savePreferences();
						}
					}
					if(!scantron_created){
		
						try{
							// The device's lab file is preferred, then "1.lab" in the lab
							// directory; if neither exists the thrown exception only shows the
							// warning, and creation goes on with the registry's lab.
							File labFile = DeviceHelper.getLabFile();
							if(labFile == null || !labFile.exists()){
								labFile = new File(AppSettings.getLabDir(),"1.lab");
							}
							if(labFile.exists()){
									lab = new Lab(XmlUtil.parse(labFile));
							}else{									
								throw new Exception();
							}
						}catch(Exception exc){
							DialogUtils.showMessage(dialog,"<html>An error was encountered while loading lab <p>information, please try again later.","Error Loading Lab",JOptionPane.WARNING_MESSAGE);
						}
					}
				}
	
				ImageProject proj = null;
				// A needed lab choice outside sales mode, or a scantron made by the setup dialog,
				// sends the name to LabChooserDialog; this dialog closes and the tracker is
				// released after the chooser finishes.
				if((!ImageMain.projectionSalesMode && main.needsLabChoice()) || scantron_created){					
					dialog.dispose();
		
					new LabChooserDialog(main, projectName, ImageMain.projectionSalesMode).getTracker().waitUntilDone();
					state.markDone();
					
				}else{	
					File parent = null;
					// A remote target starts from its share folder: a UNC path on Windows, under
					// /Volumes on a Mac, or under shareFolder when that is set.
					if(remote instanceof RemoteComputer){
						//check to see if we can put this project in the specified directory
						if(!AppSettings.isMac) parent = new File("\\\\"+remote.getName(),remote.getShareDir().getPath());
						else parent = new File("/Volumes",remote.getShareDir().getPath());
						if(AppSettings.shareFolder != null) parent = new File(AppSettings.shareFolder,remote.getShareDir().getPath());
						// The local home path minus its drive and first folder is appended:
						// "C:\Shared\Studio\Work" gives "\Shared\Studio\Work", then
						// "Shared\Studio\Work", then "\Studio\Work". Without ":" the first step
						// removes nothing, and with no separator left for the last step it throws,
						// ending in the generic error below.
						final String homePath = NetworkChecker.resolve(new File(AppSettings.homeDir)).getPath();
						final String pathMinusDrive = homePath.substring(homePath.indexOf(":")+1,homePath.length());
						final String pathMinusDriveAndHomeDir = pathMinusDrive.substring(pathMinusDrive.indexOf(File.separator)+1,pathMinusDrive.length());
						final String newPath = pathMinusDriveAndHomeDir.substring(pathMinusDriveAndHomeDir.indexOf(File.separator),pathMinusDriveAndHomeDir.length());
						parent = new File(parent, newPath);
						if(!parent.exists()){
							int result = JOptionPane.showOptionDialog(dialog,"<html>The selected location currently is not a valid Orchard Imaging <p>directory. Would you like to make this location a Orchard Imaging <p>directory? <p>","Invalid Orchard Imaging Directory",JOptionPane.YES_NO_OPTION,JOptionPane.WARNING_MESSAGE,null,null,null);
		
			            	// Only "No" stops here; any other answer goes on to create the
			            	// directory.
			            	if(result==JOptionPane.NO_OPTION) return;
						}
						// The second exists check catches a folder that mkdirs could not create.
						parent.mkdirs();
			    		if(!parent.exists()){
							JOptionPane.showMessageDialog(dialog,"<html>The selected location could not be converted to a <p>Orchard Imaging directory. Please make sure that the folder <p>has the appropriate share settings and try again. <p>","Invalid Orchard Imaging Directory",JOptionPane.WARNING_MESSAGE);
			    			return;
			    		}
			    	}
					dialog.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
					// Remote targets use createProjectInFolder with the chosen computer, local
					// ones createProject; both get the lab chosen above.
					proj = (remote instanceof RemoteComputer ? ImageProject.createProjectInFolder(projectName, lab, remote, true) : ImageProject.createProject(projectName, lab));
					proj.saveProjectAsync();
					final String[] defaultOrderFormGroups = AppSettings.getDefaultGroups();
					if(defaultOrderFormGroups != null){
						// Default groups are created from the last entry to the first.
						for(int i=defaultOrderFormGroups.length-1;i>=0;i--){
							proj.createGroupNamed(defaultOrderFormGroups[i]);
						}
					}
					final String lockMsg = main.lockProject(proj);
					// The warning appears only for an empty message; null or any other text shows
					// nothing here.
					if(lockMsg != null && lockMsg.equals("")){
						DialogUtils.showMessage(dialog,"<html>We were unable to acquire a lock on the project. This is most <p>" +
						"likely because the operating system does not support the type <p>" +
						"of file lock we are trying to acquire. <p><p>" +
						"Before continuing, please make sure all open instances of this <p>" +
						"project are closed (including on other computers if this computer <p>" +
						"is being used as a server), as this can potentially corrupt the <p>project.","Unable to Lock Project",JOptionPane.WARNING_MESSAGE);
					}
					// The project is shown and the main window laid out again before this dialog
					// closes.
					main.showProject();
					main.invalidate();
					main.validate();
					main.repaint();
					dialog.setCursor(Cursor.getDefaultCursor());
					dialog.dispose();
				}
				
				
				// Runs once the new project is open (from the lab chooser, which shows its Add
				// Images window without waiting, or from the branch above) and before its Add
				// Images window is done; none is open when the lab chooser was cancelled.
				if(customerField != null && main.getCurrentProject() != null){
					// Saved even when blank, since only null is skipped.
					String customerString = customerField.getText();
					if(customerString != null){					
						CompositeSettings cs = main.getCurrentProject().getProjectSettings();
						cs.setCustomerId(customerString);
						cs.save();
					}
				}
		
				if(jobTypeBox != null && main.getCurrentProject() != null){
					CompositeSettings cs = main.getCurrentProject().getProjectSettings();
					// A non-editable combo built from a non-empty array always has a selection, so
					// toString has a value.
					cs.setJobType(jobTypeBox.getSelectedItem().toString());
					cs.save();
				}
				
				if(proj != null){
					// Only direct creation sets proj; its window must finish before the tracker is
					// released, while the chooser path released it already.
					new ProjectWindow(main, proj).getTracker().waitUntilDone();
					state.markDone();
				}
			}catch(Exception exception){
				// Any failure above lands here: the cursor is reset and a warning shown, but the
				// dialog is not disposed here and the tracker is not marked done.
				exception.printStackTrace();
				dialog.setCursor(Cursor.getDefaultCursor());
				DialogUtils.showMessage(dialog,"<html>There was a problem creating the new project. <p>Please close and then open "+ImageMain.appName+" and then try <p>" +
						"to add the project again. If this problem persists please <p>"+
						"notify Orchard Imaging of the issue.","Problem creating project",JOptionPane.WARNING_MESSAGE);				
			}
		}
		
		
		public OrderTracker getState(){
			return state;
		}		
		
		private void cancel()
		{
			cancelled = true;
			// Unlike LabSelectionDialog's cancel, this clears the main window's current project.
			main.clearProject();
			main.refreshMenus();
			dialog.dispose();
			state.markDone();
		}
		
		
		public boolean isCancelled()
		{
			// True only after cancel, reached by the Cancel button or by closing the window.
			return cancelled;			
		}
		
		
		public void actionPerformed(ActionEvent ae)
		{
			final String action = ae.getActionCommand();
			// A null command, or any besides "next" and "cancel", is ignored.
			if(action == null) return;
			if(action.equals("next")){
				// createProject rereads and trims the name itself.
				projectName = nameField.getText();
				createProject();
			}else if(action.equals("cancel")){
				cancel();
			}
		}
	
		
		public void windowClosing(WindowEvent we) {
			// Closing the window counts as Cancel, clearing the project too.
			cancel();
		}
		public void windowDeactivated(WindowEvent arg0) {}
		public void windowActivated(WindowEvent arg0) {}
		public void windowClosed(WindowEvent arg0) {}	
		public void windowDeiconified(WindowEvent we) {}
		public void windowIconified(WindowEvent we) {}	
		public void windowOpened(WindowEvent we) {}
	
}
