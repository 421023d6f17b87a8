/*
 * Builds the modal "New Composite" dialog on top of NewCompositeDialog, which supplies the fields,
 * the defaults and the cancel/create handling. buildDialog lays out a title, a name field and
 * width and height fields in a TableLayout, then adds Cancel and Create buttons that report to
 * this dialog as the action listener. Enter anywhere in the window also calls createComposite.
 * After the base class creates the composite, a save reminder may be shown, and its checkbox can
 * switch the reminder off for good. newComposite makes the base dialog produce a
 * CompositeDocument.
 */
package com.torberel.client.labtemplates;

import com.torberel.client.ImageProject;
import com.torberel.client.album.flush.Album;
import com.torberel.client.album.flush.AlbumModel;
import com.torberel.client.album.flush.NewCompositeDialog;
import com.torberel.utils.AppSettings;
import com.torberel.utils.DialogUtils;

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

import info.clearthought.layout.TableLayout;

public class CompositeDialog extends NewCompositeDialog {
	
	public CompositeDialog (AlbumModel model, JFrame frame, ImageProject owner, String width, String height) {
		super (model, frame, owner, width, height);
	}
	
	protected void buildDialog(String width, String height) {
		dialog = new JDialog(frame, "New Composite", true);


double cPanelHeight = AppSettings.largeComponents ? 45 : 30;



int heightLabelWidth = AppSettings.largeComponents ? 55 : 45;
// Columns are a 10px margin, a 75px label column, a gap, then 40px field cells. Rows 5 and 6 have
// zero height, so the width and height fields placed in row 5 take up no vertical space. Row 7 is
// 45 or 30px for the help text, and row 9 holds the buttons.
double[][] layoutSize = new double[][] {
        {10, 75, 5, 40, 15, heightLabelWidth, 5, 40, 5, 40, TableLayout.FILL, 10},
        {10, 40, 15, 22, 15, 0,0, cPanelHeight, 20, 28,10}
    };
        

        
		Container context = dialog.getContentPane();
		context.setLayout(new TableLayout(layoutSize));
		context.add (new JLabel("<html><font size=5>Create New Composite Product"), "1,1,10,1");

		context.add (new JLabel ("Name :",JLabel.RIGHT), "1,3");
		// This must run before defaultName, defaultWidth and defaultHeight are read below.
		computeDefaults();
	    nameField = new JTextField (defaultName);

		// With the text preselected, typing replaces the default name instead of appending to it.
		nameField.selectAll();
		context.add (nameField, "3,3,9,3");
        
		//bind the Enter key.
		JPanel contentPane = (JPanel)context;
        // WHEN_IN_FOCUSED_WINDOW fires the binding whichever component in the dialog has focus,
        // including the text fields.
        contentPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
                KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "VK_ENTER");

        contentPane.getActionMap().put("VK_ENTER", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
            	createComposite();
            }
        });

		//add the width and height text fields
		if (width==null) width = defaultWidth;
		context.add (new JLabel ("*Width:", JLabel.RIGHT), "1,5");
		widthField = new JTextField (width);
		widthField.selectAll();
		context.add (widthField, "3,5");
		if (height==null) height = defaultHeight;
		context.add (new JLabel ("*Height:", JLabel.RIGHT), "5,5");
		heightField = new JTextField (height);
		heightField.selectAll();
		context.add (heightField, "7,5");
		
		
		context.add (new JLabel ("<html>Enter in a name for the new composite image you will be creating from the select lab product."), "1,7,10,7");

		double[][] panelSize = new double[][]{
				{.5,100,10,140,.5},
				{TableLayout.FILL}};
		
		
		JPanel panel = new JPanel (new TableLayout(panelSize));
		JButton btn = new JButton ("Cancel");
		btn.setActionCommand("cancel");
		// Both buttons report to the inherited actionPerformed, which tells them apart by the
		// "cancel" and "create" commands.
		btn.addActionListener(this);
		panel.add (btn, "1,0");
		btn = new JButton ("Create Composite");
		btn.setActionCommand("create");
		btn.addActionListener(this);
		panel.add (btn, "3,0");
		context.add (panel, "1,9,10,9");
		// The fixed size matches the layout rows, 15px taller when the large-components setting
		// enlarges row 7.
		dialog.setSize(370,AppSettings.largeComponents? 240:225);
		dialog.setLocation(DialogUtils.getCenteredLocation(dialog, frame));
		dialog.setResizable(false);
		// The dialog is modal, so this call blocks until the dialog is closed.
		dialog.setVisible(true);
	}
	
	protected void createComposite() {
		super.createComposite();
		// When the user has opted out earlier, only the base creation runs.
		if (!AppSettings.isSaveReminderEnabled())
			return;
		String msg = "<html>Once you have finished building your composite <br>press the Save button in the upper left hand of<br>the screen.";
		String[]options = {"OK"};
		Object[] result = DialogUtils.showMessageWithCheckbox(frame, msg,"Save when finished",JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE,null,options,options[0], "Don't show this message again");
		// Element 1 of the result is read as the checkbox state. When it is ticked, the reminder
		// is turned off and the settings are saved at once, so the choice persists.
		if ( ((Boolean)result[1]).booleanValue()) {
			AppSettings.setSaveReminderEnabled(false);
			AppSettings.save();
		}
	}


	/**
	 * Factory override, so the base dialog builds a CompositeDocument from the project and the editor.
	 */
	protected Album newComposite () {
		// app is cast to AlbumModel, so it must hold one when this runs.
		return new CompositeDocument (project, (AlbumModel) app);
	}
}
