/*
 * Shows a lab picker built on LabChooserDialog: a combo box of labs plus Cancel, Find More Labs
 * and Set Lab buttons. Accepting a lab stores its id as the default lab in the saved settings,
 * then closes the dialog and marks the inherited tracker done so waiting code resumes.
 */
package com.torberel.client;

import com.torberel.utils.AppSettings;
import com.torberel.utils.DialogUtils;
import com.torberel.utils.Lab;

import java.awt.Cursor;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import info.clearthought.layout.TableLayout;

public class LabSelectionDialog extends LabChooserDialog
{	

	public LabSelectionDialog(ImageMain main, String projectName)
	{
		// Passes false where NewProjectDialog passes ImageMain.projectionSalesMode.
		super(main,projectName, false);
	}
	
	protected JPanel buildPanel()
	{
		final double border = 10;
		// TableLayout sizes: values between 0 and 1 share the remaining space.
		final double[][] size = {{border,0.5,40,TableLayout.PREFERRED,140,120,40,0.5,border},{border,40,0.5,24,10,28,0.5,28,border}};
		final JPanel main = new JPanel(new TableLayout(size));
		

		String title = "<html><font size=+1><b>Choose A Lab";
		main.add(new JLabel(title),"1,1,7,1");

		main.add(new JLabel("Labs :"),"2,3");
		labCombo = new JComboBox(loadLabs().toArray());
		main.add(labCombo,"3,3,6,3");

		
		final double size2[][] = {{TableLayout.FILL,80,10,128,10,120},{TableLayout.FILL}};
		final JPanel bp = new JPanel(new TableLayout(size2));
		
		final JButton findLabs = new JButton("Find More Labs");
		// The commands "findlabs", "cancel" and "addimages" reach the actionPerformed this dialog
		// inherits.
		findLabs.addActionListener(this);
		findLabs.setActionCommand("findlabs");
		bp.add(findLabs,"3,0");

		final JButton cancel = new JButton("Cancel");
		cancel.addActionListener(this);
		cancel.setActionCommand("cancel");
		bp.add(cancel,"1,0");
		
        final JButton addImages = new JButton("Set Lab >");
        addImages.addActionListener(this);
		addImages.setActionCommand("addimages");
		bp.add(addImages,"5,0");
		
		main.add(bp,"1,7,7,7");
		
		return main;
	}	
		
	protected void acceptLab()
	{
		final Object selected = labCombo.getSelectedItem();
		// Anything but a Lab, including no selection, keeps the dialog open with a warning.
		if(selected == null || !(selected instanceof Lab)){
			DialogUtils.showMessage(mainWindow,"<html>Please select a lab from the dropdown box. If no " +
			"<p>labs are avaiable, please press the Find More Lab " +
			"<p>button to find additional labs.","Please choose a lab",JOptionPane.WARNING_MESSAGE);
			return;
		}
		
		final Lab lab = getSelectedLab();
		// Lab id "1" gets a warning first; option 0 is "Cancel", so only that returns, while
		// "Continue" or closing the warning (result -1) goes on to save.
		if(lab.getId().equals("1")){
			final String message = "<html>PLEASE NOTE: The Demo Lab is for demo purposes only, and " +
			"<p>you will not be able to create orders with this project. " +
			"<p><p>Please press the Find More Labs button if you would like " +
			"<p>locate a lab to send orders to.";
			final String options[] = new String[]{"Cancel","Continue"};
			final int result = JOptionPane.showOptionDialog(dialog,message,"Demo Lab Warning",JOptionPane.OK_CANCEL_OPTION,JOptionPane.WARNING_MESSAGE,null,options,options[1]);
			if(result == 0) return;
		}
		
		dialog.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		// Saved before markDone, so the new default is already stored when waiting code resumes.
		AppSettings.setDefaultLabId(lab.getId());
		AppSettings.save();
		dialog.setCursor(Cursor.getDefaultCursor());
		dialog.dispose();
		orderTracker.markDone();
	}

	/**
	 * Cancel leaves no lab selected, so the caller does not relink the project, and the
	 * project being opened is not cleared.
	 */
	protected void cancel()
	{
		labCombo.setSelectedItem(null);
		dialog.dispose();
		orderTracker.markDone();
	}
}
