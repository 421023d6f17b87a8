// Asks the user for the registration code (photographer id) and stores it through RegistrationManager2.
package com.torberel.utils.account;

import com.torberel.client.ImageMain;
import com.torberel.client.RegistrationManager2;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import info.clearthought.layout.TableLayout;

/**
 * Used once per showing: the constructor lays out and packs the dialog without showing it, the
 * caller opens it with getDialog().showDialog(), which blocks, and then reads isUpdated(). This
 * instance listens to both buttons.
 */
public class AccountUpdateDialog implements ActionListener {
	private final ImageMain mainWindow;
	private final CodeDialog dialog;
	private final JTextField codeField;
	private boolean updated = false;
	
	public AccountUpdateDialog(ImageMain mainWindow) {
		this.mainWindow = mainWindow;
		this.dialog = new CodeDialog();
		
		// In TableLayout, -2 means preferred size and -1 fills the space left; the columns are
		// margin, label, gap, field and margin, so the field takes whatever width the label
		// leaves.
		final double B = -2.0; // preferred size
		final double I = 10;
		double[][] size = {{I,B,I,-1,I},{I,B,I,B,15,B,I}};
		dialog.getContentPane().setLayout(new TableLayout(size));
		
		JLabel infoLabel = new JLabel("<html><font size=4>Enter Your Registration Code</font><p><p>The registration code is the number you received when you registered.");
		codeField = new JTextField(RegistrationManager2.getRegistrationCode());
		
		// The leading fill column pushes both buttons to the right edge.
		double[][] buttonSize = {{-1,B,I,B},{B}};
		JPanel buttonPanel = new JPanel(new TableLayout(buttonSize));
		JButton cancelButton = new JButton("Cancel");
		cancelButton.setActionCommand("cancel");
		cancelButton.addActionListener(this);
		JButton updateButton = new JButton("Update");
		updateButton.setActionCommand("update");
		updateButton.addActionListener(this);
		buttonPanel.add(cancelButton, "1,0");
		buttonPanel.add(updateButton, "3,0");
		
		dialog.getContentPane().add(infoLabel, "1,1,3,1");
		dialog.getContentPane().add(new JLabel("Registration Code:"), "1,3");
		dialog.getContentPane().add(codeField, "3,3");
		dialog.getContentPane().add(buttonPanel, "1,5,3,5");
		// Pressing Enter in the field acts as Update.
		dialog.getRootPane().setDefaultButton(updateButton);
		dialog.pack();
		dialog.setResizable(false);
	}
	
	/** The dialog; its showDialog() blocks until the user closes it. */
	public CodeDialog getDialog() {
		return dialog;
	}
	
	/** True once the user stored a registration code. */
	public boolean isUpdated() {
		return updated;
	}
	
	/**
	 * Both commands close the dialog, except Update with a blank code, which warns and leaves it
	 * open; a trimmed code is stored and saved before updated is set.
	 */
	public void actionPerformed(ActionEvent evt) {
		if("update".equals(evt.getActionCommand())) {
			String code = codeField.getText().trim();
			if(code.length() == 0) {
				JOptionPane.showMessageDialog(dialog, "Please enter your registration code.", "Registration Code", JOptionPane.WARNING_MESSAGE);
				return;
			}
			RegistrationManager2.setRegistrationCode(code);
			RegistrationManager2.saveRegistrations();
			updated = true;
		}
		dialog.dispose();
	}
	
	/** The modal "Registration Code" window. */
	public class CodeDialog extends JDialog {
		CodeDialog() {
			super(mainWindow, "Registration Code", true);
			// Closing from the title bar disposes the dialog and leaves updated false, as Cancel
			// does.
			setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		}
		
		public void showDialog() {
			setLocationRelativeTo(mainWindow);
			setVisible(true);
		}
	}
}
