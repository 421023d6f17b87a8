/*
 * Builds and runs a modal Swing dialog for managing album templates. The left list shows the
 * templates of whichever entry is picked in the left combo, and the right list shows the templates
 * of the user group picked in the right combo. The class is the listener for every button, combo,
 * list and popup item, and actionPerformed dispatches on action command strings to methods that
 * change the owner AlbumModel's groups and then reload both lists through refreshLists. Import
 * unzips template archives into the templates folder, and export compresses template directories
 * into a chosen folder; both run on a new thread. The constructor builds and shows the dialog, and
 * because the dialog is modal it returns only after the dialog is closed.
 */
package com.torberel.client.album.flush;

import com.torberel.client.ImageMain;
import com.torberel.client.RegistrationManager2;
import com.torberel.ui.FileChooser;
import com.torberel.utils.AppSettings;
import com.torberel.utils.DialogUtils;
import com.torberel.utils.FileUtils;
import com.torberel.utils.IconLoader;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;

import info.clearthought.layout.TableLayout;

public class TemplateManagerDialog implements ActionListener, ItemListener, MouseListener {

	/**
	 * Model shared by every method: it supplies the parent frame, the all-templates group, the
	 * user groups, the session lab and the controller refreshed on close.
	 */
	private AlbumModel owner = null;
	private JDialog dialog = null;
	private JList allTemplatesList = null;
	private JList groupTemplatesList = null;
	/**
	 * The selected item here is the target group for add, remove, import and delete; it is null
	 * when the user has no groups, and each caller checks for that.
	 */
	private JComboBox groupsCombo = null;
	/**
	 * Holds exactly two entries, and both are cast to TemplateGroup when read in refreshLists and
	 * itemStateChanged.
	 */
	private JComboBox allTemplatesCombo = null;
	/**
	 * Import and export choose between the two extensions by the ImageMain.cstTemplates flag, so
	 * both sides use the same one.
	 */
	private static final String lptExtension = ".lpt";
	private static final String cstExtension = ".cst";
	
	/**
	 * Building also shows the dialog, so this constructor does not return until the modal dialog
	 * is closed.
	 */
	public TemplateManagerDialog(AlbumModel model) {
		this.owner = model;
		buildDialog();
	}
	
	private void buildDialog() {
		// In TableLayout, sizes between 0 and 1 are fractions of the leftover space.
		// The two 0.5 list columns split what is left after the 90
		// fixed pixels, so a 610 pixel remainder gives 305 each.
		double[][] tableSize = {
				{10, 0.5, 5, 60, 5, 0.5, 10 }, 
				{10, 40, 10, TableLayout.FILL, 10, 28, 10 } };
		dialog = new JDialog(owner.getFrame(), "Manage Templates", true); 
		Container container = dialog.getContentPane();
		container.setLayout(new TableLayout(tableSize));
		
		// "1,1,5,1" spans columns 1 to 5 of row 1, so the title sits across both lists and the
		// middle button column.
		container.add(new JLabel("<html><font size=5><b>Manage Templates", SwingConstants.CENTER), "1,1,5,1");

		container.add(buildTemplatesPanel(), "1,3");
		container.add(buildAddRemovePanel(), "3,3");
		container.add(buildGroupsPanel(), "5,3");
		
		// Columns 1, 3 and 5 are fixed at 80, 140 and 195 pixels for the three buttons, and the
		// four .25 columns share the leftover width as equal gaps.
		double[][] buttonTableSize = {
				{.25, 80, .25, 140, .25, 195, .25 }, 
				{TableLayout.FILL} };
		
		JPanel buttonPanel = new JPanel(new TableLayout(buttonTableSize));
		
		JButton closeBtn = new JButton("Close");
		closeBtn.addActionListener(this);
		closeBtn.setActionCommand("close");
		buttonPanel.add(closeBtn, "1,0");

		JButton in = new JButton("Import Templates");
		in.addActionListener(this);
		in.setActionCommand("import");
		buttonPanel.add(in, "3,0");
		
		JButton export = new JButton("Export Selected Templates");
		export.addActionListener(this);
		export.setActionCommand("export");
		buttonPanel.add(export, "5,0");
		
		container.add(buttonPanel, "1,5,5,5");
		
		dialog.setSize(700, 550);
		dialog.setLocation(DialogUtils.getCenteredLocation(dialog, owner.getFrame()));
		dialog.setResizable(false);
		// For a modal dialog setVisible(true) blocks until the dialog is hidden, so it must come
		// last; anything placed after it would run only after the dialog closes.
		dialog.setVisible(true);
	}
	
	private JPanel buildTemplatesPanel() {
		double[][] tableSize = {
				{0.5, TableLayout.PREFERRED, 0.5 }, 
				{TableLayout.PREFERRED, 5, TableLayout.FILL} };
		JPanel panel = new JPanel(new TableLayout(tableSize));
		
		// Entry 0 is the default selection, and the list built below starts with that same group's
		// templates so the combo and list agree.
		Object[] comboData = new Object[2];
		comboData[0] = owner.getAllTemplatesGroup();
		comboData[1] = owner.getDigitalProducts();
		
		allTemplatesCombo = new JComboBox(comboData);
		allTemplatesCombo.addItemListener(this);
		// The component name, not the object, tells itemStateChanged which list to reload.
		allTemplatesCombo.setName("alltemplates");
		
		panel.add(allTemplatesCombo, "1,0");
				
		allTemplatesList = new JList(owner.getAllTemplatesGroup().getTemplates().toArray());
		
		panel.add(new JScrollPane(allTemplatesList), "0,2,2,2");
		allTemplatesList.addMouseListener(this);
		
		return panel;
	}
	
	private JPanel buildGroupsPanel() {
		double[][] tableSize = {
				{80, TableLayout.FILL, 5, 22, 5, 22, 0 }, 
				{ 24, 5, TableLayout.FILL } };
		JPanel panel = new JPanel(new TableLayout(tableSize));

		JLabel label = new JLabel("My Groups:", SwingConstants.RIGHT);
		panel.add(label, "0,0");
		
		// The combo takes a snapshot array of the model's groups, so addGroup and removeGroup
		// update both the model list and the combo to keep them matched.
		groupsCombo = new JComboBox(owner.getTemplateGroups().toArray());
		groupsCombo.addItemListener(this);
		groupsCombo.setName("usertemplates");
		groupsCombo.setMinimumSize(new Dimension(150,24));
		groupsCombo.setMaximumSize(new Dimension(200,24));
		
		panel.add(groupsCombo, "1,0");
		
		JButton add = new JButton(IconLoader.getIcon("Plus.gif"));
		add.addActionListener(this);
		add.setActionCommand("addgroup");
		panel.add(add, "3,0");
		
		JButton remove = new JButton(IconLoader.getIcon("Minus.gif"));
		remove.addActionListener(this);
		remove.setActionCommand("removegroup");
		panel.add(remove, "5,0");
		
		groupTemplatesList = new JList();
		
		// With no user groups the combo has no selection and the right list starts empty.
		TemplateGroup group = (TemplateGroup)groupsCombo.getSelectedItem();
		if (group != null)
			groupTemplatesList.setListData(group.getTemplates().toArray());
		
		panel.add(new JScrollPane(groupTemplatesList), "0,2,6,2");
		groupTemplatesList.addMouseListener(this);
		
		return panel;
	}

	private JPanel buildAddRemovePanel() {
		double[][] tableSize = {
				{ TableLayout.FILL }, 
				{0.5, 28, 20, 28, 0.5 } };
		JPanel panel = new JPanel(new TableLayout(tableSize));

		JButton button = new JButton(">>");
		button.addActionListener(this);
		button.setActionCommand("add");
		panel.add(button, "0,1");
		
		button = new JButton("<<");
		button.addActionListener(this);
		button.setActionCommand("remove");
		panel.add(button, "0,3");
		
		return panel;
	}
	
	private void addGroup() {
		String sGroupName = JOptionPane.showInputDialog(dialog, "<html>Please enter in a name for the new <p>Template Group.", "Enter Group Name", JOptionPane.QUESTION_MESSAGE);
		// Null means the input box was cancelled; an empty name is not rejected and goes on to the
		// TemplateGroup constructor.
		if (sGroupName == null)
			return;
		try {
			// If the constructor throws, the exception is printed and neither the model list nor
			// the combo gains the group.
			TemplateGroup group = new TemplateGroup(sGroupName, owner.getAllTemplatesGroup());
			owner.getTemplateGroups().add(group);
			groupsCombo.addItem(group);
			// Selecting the new group fires itemStateChanged, which loads its templates into the
			// right list.
			groupsCombo.setSelectedItem(group);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void removeGroup() {
		TemplateGroup group = (TemplateGroup)groupsCombo.getSelectedItem();
		if (group == null) {
			DialogUtils.showMessage(dialog, "You have no groups to remove.", "No Groups", JOptionPane.WARNING_MESSAGE);
			return;
		}

		String[] options = new String[2];
		options[0] = "Cancel";
		options[1] = "Delete Group";
		String message = new StringBuffer("<html>Are you sure you want to delete the group: <p><p>")
		.append(group.toString()).toString();
		// showOptionDialog returns the index of the chosen option, or -1 when the window is
		// closed: only "Delete Group" (index 1) goes on.
		int choice = JOptionPane.showOptionDialog(dialog, message, "Delete Group?",
				JOptionPane.OK_OPTION,
		    JOptionPane.WARNING_MESSAGE,
		    null, options, options[1]);

		if (choice != 1)
			return;

		// The group is deleted first, then dropped from the model list and from the combo, so all
		// three stop showing it.
		group.delete();
		owner.getTemplateGroups().remove(group);
		groupsCombo.removeItem(group);
	}
	
	private void addTemplatesToGroup() {
		TemplateGroup group = (TemplateGroup)groupsCombo.getSelectedItem();
		if (group == null) {
			DialogUtils.showMessage(dialog, "Please add a group using the + button.", "Add Group First", JOptionPane.WARNING_MESSAGE);
			return;
		}
		// Templates are taken from the left list and added to the group selected on the right.
		Object[] selectedTemplates = allTemplatesList.getSelectedValues();
		if ((selectedTemplates == null) || (selectedTemplates.length == 0)) {
			DialogUtils.showMessage(dialog, "<html>Please select the templates on the left that you <p>would like to add to the group on the right.", "Select Templates First", JOptionPane.WARNING_MESSAGE);
			return;
		}
						
		// A failure is only printed; the lists are refreshed either way so they show what the
		// group actually holds.
		try { group.addTemplates(selectedTemplates); } catch (Exception e) { e.printStackTrace();}
		
		refreshLists();
	}
	
	private void removeTemplatesFromGroup() {
		TemplateGroup group = (TemplateGroup)groupsCombo.getSelectedItem();
		if (group == null) {
			DialogUtils.showMessage(dialog, "Please add a group using the + button.", "Add Group First", JOptionPane.WARNING_MESSAGE);
			return;
		}
		Object[] selectedTemplates = groupTemplatesList.getSelectedValues();
		if ((selectedTemplates == null) || (selectedTemplates.length == 0)) {
			DialogUtils.showMessage(dialog, "<html>Please select the templates on the right that you <p>would like to remove.", "Select Templates First", JOptionPane.WARNING_MESSAGE);
			return;
		}

				
		try { group.removeTemplates(selectedTemplates); } catch (Exception e) { e.printStackTrace(); }

		refreshLists();
	}
	
	/**
	 * Reloads both lists from the model after a change. The left combo always has a selection, so
	 * its group is read without a null check; the right list is left as is when there is no group.
	 */
	private void refreshLists() {
		TemplateGroup group = (TemplateGroup)allTemplatesCombo.getSelectedItem();
		
		ArrayList items = group.getTemplates();
		allTemplatesList.setListData(items.toArray());
		
		group = (TemplateGroup)groupsCombo.getSelectedItem();
		if (group != null) {
			items = group.getTemplates();
			groupTemplatesList.setListData(items.toArray());
		}
	}

	private void exportTemplates() {
		// Only templates selected in the right list are exported, and the array is final so the
		// export thread can read it.
		final Object[] selectedValues = groupTemplatesList.getSelectedValues();
		
		if ((selectedValues == null) || (selectedValues.length == 0)) {
			DialogUtils.showMessage(dialog, "<html>Please select the templates on the right that you <p>would like to export.", "Select Templates First", JOptionPane.WARNING_MESSAGE);
			return;
		}
		
		FileChooser fc = new FileChooser(FileUtils.getLastDirectory());
		fc.setSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		fc.setApproveText("Select Folder");
		fc.setTitle("Select Folder To Export Into");
		int returnVal = fc.showChooser(dialog);
		if (returnVal != JFileChooser.APPROVE_OPTION)
			return;
						
		final File exportFolder = fc.getSelectedFile();
		
		if (!exportFolder.exists()) {
			DialogUtils.showMessage(dialog, "<html>This folder does not exist. Please create <p>the folder first and then try again.", "Folder does not exist", JOptionPane.WARNING_MESSAGE);
			return;
		}
		
		// Unless registered as 1585, templates belonging to the current lab cannot be exported.
		if (!"1585".equals(RegistrationManager2.getLabCode())) {
			// The whole export stops before any file is written if one selected template has a lid
			// equal to the current session's lab id; templates without a lid pass the check.
			for (int j = 0;j < selectedValues.length;j++) {
				if (((TemplateItem)selectedValues[j]).hasLid()) {
					if (((TemplateItem)selectedValues[j]).getLid().equals(owner.getSession().getLab().getId())) {
						String message = new StringBuffer("<html>Template: ").append(((TemplateItem)selectedValues[j]).toString()).append(" is a lab's template and  <p>").
							append("cannot be exported.").toString();
						
						DialogUtils.showMessage((Component)dialog, message, "Cannot Export", JOptionPane.WARNING_MESSAGE);
						return;
					}
				}
			}
		}
		
		// Compression runs off the dialog's event thread with a wait cursor. An OutOfMemoryError
		// is handed to the owner instead of reaching the thread's default handler.
		Thread thread = new Thread(
			new Runnable() {
				public void run() {
					try {
						dialog.setCursor(new Cursor(Cursor.WAIT_CURSOR));
						
						for (int j = 0;j < selectedValues.length;j++) {
							exportTemplate((TemplateItem)selectedValues[j], exportFolder);
						}
						
						dialog.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
						DialogUtils.showMessage(dialog, "Export Complete", "Complete", JOptionPane.INFORMATION_MESSAGE);
					} catch (OutOfMemoryError err) { owner.handleOutOfMemory(); }
				}
			});
			thread.start();
	}
	
	/**
	 * Builds the archive name from the item's text with spaces removed plus the extension, e.g.
	 * "Wedding Set" gives "WeddingSet.lpt", or "WeddingSet.cst" when cstTemplates is set.
	 */
	private void exportTemplate(TemplateItem item, File folder) {
		String sFileName = null;
		if (!ImageMain.cstTemplates)
			sFileName = new StringBuffer(String.valueOf(FileUtils.removeChar(item.toString(), ' '))).append(lptExtension).toString();
		else
			sFileName = new StringBuffer(String.valueOf(FileUtils.removeChar(item.toString(), ' '))).append(cstExtension).toString();
		File exportFile = new File(folder, sFileName);
		// Append a counter until the file name is free.
		int count = 1;
		// On a clash the suffixed names use item.toString() as is, with spaces kept:
		// "WeddingSet.lpt" taken leads to "Wedding Set_1.lpt", then "Wedding Set_2.lpt", and so on
		// until a free name is found.
		while (exportFile.exists()) {
			if (!ImageMain.cstTemplates)
				exportFile = new File(folder, new StringBuffer(String.valueOf(item.toString())).append("_").append(count).append(lptExtension).toString());
			else
				exportFile = new File(folder, new StringBuffer(String.valueOf(item.toString())).append("_").append(count).append(cstExtension).toString());
			count++;
		}
		
		try {
			// The template's whole directory goes into the one file. An IOException is shown for
			// this item only, and the loop in exportTemplates goes on with the next one.
			FileUtils.compress(item.getDirectory(), exportFile);
		} catch (IOException ioE) {
			String message = new StringBuffer("<html>There was an problem exporting your template. Please <p>")
				.append("restart the program and try again. If this problem <p>")
				.append("persists, please notify Acme Imaging of the following <p>")
				.append("error: <p><p>")
				.append(ioE.toString()).toString();
			DialogUtils.showMessage(dialog, message, "Export Error", JOptionPane.ERROR_MESSAGE);
			return;
		}
	}
	
	private void importTemplates() {
		final JFileChooser jfc = new JFileChooser();
		jfc.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
		jfc.setApproveButtonText("Select Templates Or A Folder");
		jfc.setMultiSelectionEnabled(true);
		
		int returnVal = jfc.showDialog(dialog, "Import");
		if (returnVal != JFileChooser.APPROVE_OPTION)
			return;
		
		final File[] files = jfc.getSelectedFiles();
		// Existence is checked only for a single selection; with several files, each one is
		// filtered by isFile inside the thread.
		if ((files.length == 1) && !files[0].exists()) {
			DialogUtils.showMessage(dialog, "<html>The selected file does not exist. Please try again.", "File does not exist", JOptionPane.WARNING_MESSAGE);
			return;
		}
		
		Thread thread = new Thread(
			new Runnable() {
				public void run() {
					dialog.setCursor(new Cursor(Cursor.WAIT_CURSOR));
					int count = 0;
					try {
						// Extensions are compared in upper case, so "PARTY.LPT" matches ".lpt".
						String sExtension = ((!ImageMain.cstTemplates) ? lptExtension : cstExtension);
						// Several selected entries: only the matching files among them are
						// imported. One directory: its matching direct children, with no descent
						// into subfolders. One file: imported only if its name matches. Files that
						// don't match are skipped and not counted.
						if (files.length != 1) {
							for (int i = 0;i < files.length;i++) {
								if (files[i].isFile() && files[i].getName().toUpperCase().endsWith(sExtension.toUpperCase())) {
									importTemplate(files[i]);
									++count;
								}
							}
						} else if (files[0].isDirectory()) {
							File[] fileList = files[0].listFiles();
							for (int i = 0;i < fileList.length;i++) {
								if (fileList[i].isFile() && (fileList[i].getName().toUpperCase().endsWith(sExtension.toUpperCase()))) {
									importTemplate(fileList[i]);
									++count;
								}
							}
						} else if (files[0].getName().toUpperCase().endsWith(sExtension.toUpperCase())) {
							importTemplate(files[0]);
							++count;
						}
					} catch (Exception e) {
						String message = new StringBuffer("<html>There was an error importing your templates. Please <p>")
							.append("make sure you are selecting the template files or <p>")
							.append("a folder that contains the template files.<p><p>")
							.append("If you continue experiencing this problem, please <p>")
							.append("report the following error to Acme Imaging: <p><p>")
							.append(e.toString()).toString();
						DialogUtils.showMessage(dialog, message, "Error Importing", JOptionPane.ERROR_MESSAGE);
						e.printStackTrace();
						refreshLists();
						dialog.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
						return;
					} catch (OutOfMemoryError err) {
						owner.handleOutOfMemory();
					}
					
					refreshLists();
					dialog.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
					// The count covers only matching files, e.g. 3 if three of five selected files
					// end in the extension.
					DialogUtils.showMessage(dialog, count + " templates imported Successfully!", "Import Complete", JOptionPane.INFORMATION_MESSAGE);
				}
			});
			thread.start();
	}
	
	/**
	 * Unzips the archive into a new folder named after the current time in milliseconds, registers
	 * that folder with the all-templates group, then finds the new item by the folder name and
	 * adds it to the selected user group, if there is one.
	 */
	private void importTemplate(File fp) throws Exception {
		File templatesFolder = AppSettings.getTemplatesFolder();
		File dir = new File(templatesFolder, String.valueOf(System.currentTimeMillis()));
		
		FileUtils fileUtils = new FileUtils();
		fileUtils.unzip(fp, dir, null);
		
		owner.getAllTemplatesGroup().addTemplate(dir);
		
		TemplateGroup group = (TemplateGroup)groupsCombo.getSelectedItem();
		if (group != null) {
			Object[] newTemplates = new Object[1];
			newTemplates[0] = owner.getAllTemplatesGroup().getTemplate(dir.getName());
			group.addTemplates(newTemplates);
		}
	}
	
	/**
	 * Deletes the templates passed into the method from the all templates group
	 * as well as the users selected group if the template is present in it.
	 * 
	 * @param selectedTemplates the selected templates.
	 */
	private void deleteTemplates(Object[] selectedTemplates) {
		// An empty selection only warns and deletes nothing.
		if ((selectedTemplates == null) || (selectedTemplates.length == 0)) {
			DialogUtils.showMessage(dialog, "<html>Please select templates to delete", "Select Templates First", JOptionPane.WARNING_MESSAGE);
			return;
		}
		
		String message = new StringBuffer("<html>Are you sure you want to delete the ").append(selectedTemplates.length).append("<p>")
			.append("selected template(s)? Deleting templates cannot be <p>")
			.append("undone.").toString();

		String[] options = new String[2];
		options[0] = "Cancel";
		options[1] = "Delete";
		// With no initial value, choice is 0 for Cancel, 1 for Delete and -1 when the window is
		// closed; only 1 proceeds.
		int choice = JOptionPane.showOptionDialog(dialog, message, "Are your sure?",
		    JOptionPane.OK_OPTION,
		    JOptionPane.WARNING_MESSAGE,
		    null, options, null);
		
		if (choice != 1)
			return;

		// Each template's folder, the parent of its template file, is deleted from disk before the
		// model is updated, so the files are gone even if the removal below throws.
		for (int j = 0;j < selectedTemplates.length;j++) {
				File fp = ((TemplateItem)selectedTemplates[j]).getTemplateFile();
				FileUtils.deleteDirectory(fp.getParentFile());
		}
		
		try {
			// Removal is from the all-templates group and from the selected user group, whichever
			// list the selection came from.
			owner.getAllTemplatesGroup().removeTemplates(selectedTemplates);
			TemplateGroup group = (TemplateGroup)groupsCombo.getSelectedItem();
			if (group != null) {
				group.removeTemplates(selectedTemplates);
			}
			refreshLists();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		// Checking the popup trigger on release and click as well as press covers platforms that
		// report the trigger on different mouse events.
		if (e.isPopupTrigger()) {
			showPopupMenu(e);
			return;
		}
	}
	
	private void showPopupMenu(MouseEvent e) {
		JPopupMenu popup = new JPopupMenu();
		JMenuItem item = new JMenuItem("Delete Selected Templates");
		item.addActionListener(this);
		
		// The command records which list was clicked, so actionPerformed deletes that list's
		// selection.
		if (e.getSource() == allTemplatesList)
			item.setActionCommand("deletefromall");
		else
			item.setActionCommand("deletefromuser");
			
		popup.add(item);

		Point pt = e.getPoint();
		// The point is in the clicked list's own coordinates, matching the component passed to
		// show.
		popup.show((Component)e.getSource(), pt.x, pt.y);		
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		if (e.isPopupTrigger()) {
			showPopupMenu(e);
			return;
		}
	}

	@Override
	public void mouseEntered(MouseEvent e) {	}

	@Override
	public void mouseExited(MouseEvent e) { }

	@Override
	public void mousePressed(MouseEvent e) {
		// A press opens the popup when it is the platform trigger, or when it is an alt-press and
		// AppSettings.altClickPopup is set; a plain press without alt returns.
		if (!e.isPopupTrigger()) {
			if (AppSettings.altClickPopup) {
				if (!e.isAltDown()) {
					return;
				}
			} else {
				return;
			}
		}
		
		showPopupMenu(e);
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		String command = e.getActionCommand();
		// Commands not listed below fall through and do nothing.
		if (command == null)
			return;
		if (command.equals("close")) {
			// The owner is told templates changed and the templates panel is refreshed before
			// dispose, so changes made here show once the dialog closes.
			owner.templatesChanged();
			owner.getController().getTemplatesPanel().refresh();
			dialog.dispose();
		} else if (command.equals("add")) 
			addTemplatesToGroup();
		else if (command.equals("remove"))
			removeTemplatesFromGroup();
		else if (command.equals("addgroup")) 
			addGroup();
		else if (command.equals("removegroup"))
			removeGroup();
		else if (command.equals("export"))
			exportTemplates();
		else if (command.equals("import"))
			importTemplates();
		else if (command.equals("deletefromall"))
			deleteTemplates(allTemplatesList.getSelectedValues());
		else if (command.equals("deletefromuser"))
			deleteTemplates(groupTemplatesList.getSelectedValues());
	}

	@Override
	public void itemStateChanged(ItemEvent e) {
		// Both combos share this listener. A selection change fires a DESELECTED event for the old
		// item, then a SELECTED event for the new one. Since the state is not checked, the list is
		// set twice and ends on the new item.
		String sName = ((Component)e.getSource()).getName();
		if (sName == null)
			return;
		if (sName.equals("alltemplates"))
			allTemplatesList.setListData(((TemplateGroup)e.getItem()).getTemplates().toArray());
		else if (sName.equals("usertemplates"))
			groupTemplatesList.setListData(((TemplateGroup)e.getItem()).getTemplates().toArray());
	}
}
