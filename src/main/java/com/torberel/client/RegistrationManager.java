/*
 * Checks on a background thread that the registration server is reachable and that a registration
 * code exists, then shows a modal dialog for paying for or refreshing the registered components.
 * The constructors start that thread at once, which calls checkConnectionAndRegister through
 * runCheck. The state flows from the wait dialog and internet check, to ensureRegistered, to
 * either the register prompt or the update dialog. Button presses come back through
 * actionPerformed, which opens the payment page in a browser or fetches and applies the server's
 * component list. The dialog field is shared by all steps and is replaced whenever a new dialog is
 * shown.
 */
package com.torberel.client;

import com.torberel.client.webalbum.WebAlbumService;
import com.torberel.client.webalbum.ClientCredentials;
import com.torberel.ui.ProgressDialog;
import com.torberel.utils.AppSettings;
import com.torberel.utils.BrowserLauncher;
import com.torberel.utils.DialogUtils;
import com.torberel.utils.FontUtils;
import com.torberel.utils.HttpUtil;
import com.torberel.utils.IconLoader;
import com.torberel.utils.account.AccountUpdateDialog;

import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import info.clearthought.layout.TableLayout;

public class RegistrationManager implements ActionListener, WindowListener
{
	private static final int ACTION_TEST = 1;
	private static final int ACTION_REGISTER = 2;
	private static final int ACTION_UPDATE = 3;
	
	private int state = -1;	
	private JDialog dialog = null;
	private ImageMain mainWindow = null;
	private JPanel leftPanel = null;
	private JPanel rightPanel = null;
	private JPanel bottomPanel = null;
	/**
	 * Parent for every dialog this class opens: the main window or the given dialog; it must be a
	 * Dialog or a Frame for the casts when dialogs are built.
	 */
	private java.awt.Window owner = null;
	/**
	 * In startup mode the check goes straight to the update dialog instead of the register prompt.
	 */
	private boolean startupMode = false;
	
	public RegistrationManager(ImageMain mainWindow, boolean startupMode)
	{
		this.startupMode = startupMode;
		this.mainWindow = mainWindow;
		this.owner = mainWindow;
		startBackgroundCheck();
	}
	
	public RegistrationManager(ImageMain mainWindow, JDialog parent, boolean startupMode)
	{
		this.startupMode = startupMode;
		this.mainWindow = mainWindow;
		this.owner = parent;
		startBackgroundCheck();
	}	
	
	private void startBackgroundCheck()
	{
		// Runs the check off the caller's thread, so the constructor returns before any dialog
		// appears.
		Thread t = new Thread(new Runnable(){ public void run() { runCheck(RegistrationManager.this); } });
		t.start();		
	}
	
	private void checkConnectionAndRegister()
	{
		ProgressDialog waitDialog = showWaitDialog();
		
		//Check that the internet is available
		if (!checkInternet(waitDialog))
		{
			waitDialog.dispose();
			return;
		}
		
		waitDialog.dispose();
		//Make sure user is registered
		if (!ensureRegistered())
			return;
		
		// Show register dialog		
		if (owner instanceof java.awt.Dialog)
		{
			dialog = new JDialog((Dialog)owner, "Software Registration", true);
		}
		else
		{
			dialog = new JDialog((Frame)owner, "Software Registration", true);			
		}
		
		if (startupMode)
		{
			showUpdateDialog();		
		}
		else
		{
			showRegisterDialog();			
		}
	}
	
	private ProgressDialog showWaitDialog()
	{
		//Show check dialog
		ProgressDialog waitDialog = new ProgressDialog(mainWindow, "Please Wait..", "Testing Internet Connection...", IconLoader.getIcon("hourglass.gif"), false);		
		waitDialog.setVisible(true);
		return waitDialog;
	}
	
	public void showRegisterDialog()
	{
		// In TableLayout, -2 means preferred size and 0.5 takes half the leftover width. That puts
		// the Close button in column 2 and the register button in column 4, with a 15-pixel gap
		// centered between them.
		final double B = -2.0; // preferred size
		final double I = 10;
		final double N = 25;
		final double M = 0.5;
		final double u = 15;
		double[][] size = {{I,M,B,u,B,M,I},{I,B,N,B,N,B,I}};
		
		if (owner instanceof java.awt.Dialog)
		{
			dialog = new JDialog((Dialog)owner, "Software Registration", true);
		}
		else
		{
			dialog = new JDialog((Frame)owner, "Software Registration", true);			
		}
		
		dialog.getContentPane().setLayout(new TableLayout(size));
		
		JLabel statusLabel = new JLabel("<html><font size=5>Register Additional Components?", JLabel.CENTER);
		
		String msg = "";
		
		if (!ImageMain.projectionSales)
		{
			msg = "<html>If you would like to register additional pay components, <p>including the Composite Designer and the Album Builder tool, <p>please press the registration button below.";
		}
		else
		{
			msg = "<html>If you would like to register the Projection Sales Tool, <p>please press the registration button below.";
		}
		
		JLabel infoLabel = new JLabel(msg);
		
		// The button's action command is what actionPerformed matches on, so the strings here and
		// there must agree.
		JButton registerButton = new JButton("Register Additional Components");
		registerButton.addActionListener(this);
		registerButton.setActionCommand("registeradditionalcomponents");
		
		JButton closeButton = new JButton("Close");
		closeButton.addActionListener(this);
		closeButton.setActionCommand("cancel");

		dialog.getContentPane().add(statusLabel, "1,1,5,1");
		dialog.getContentPane().add(infoLabel, "1,3,5,3");
		dialog.getContentPane().add(registerButton, "4,5");
		dialog.getContentPane().add(closeButton, "2,5");

		dialog.pack();
		dialog.setResizable(false);				
		dialog.setLocation(DialogUtils.getCenteredLocation(dialog, owner));

		dialog.addWindowListener(this);
		dialog.setVisible(true);

	}
	
	public void showUpdateDialog()
	{
		final double B = -2.0; // preferred size
		final double I = 10;
		final double N = 25;
		final double M = 0.5;
		final double b = 15;
		// One centered preferred-width column between half-width spacers. Rows 1, 3, 5, 7 and 9
		// hold the title, step 1, the pay button, step 2 and the update button.
		double[][] size = {{I,M,B,M,I},{I,B,N,B,I,B,b,B,I,B,b}};
		
		if (owner instanceof java.awt.Dialog)
		{
			dialog = new JDialog((Dialog)owner, "Software Registration", true);
		}
		else
		{
			dialog = new JDialog((Frame)owner, "Software Registration", true);			
		}
		
		dialog.getContentPane().setLayout(new TableLayout(size));
		
		JLabel statusLabel = new JLabel("<html><font size=5>Register Additional Components", JLabel.CENTER);
		JLabel step1Label = new JLabel("<html>1) To pay for additional components, proceed to the Acme Studio payment <p> &nbsp;&nbsp;&nbsp;&nbsp; website by clicking here:");
		JLabel step2Label = new JLabel("<html>2) To update your registered components on this computer click here:");
		
		//Panel for online payment button
		double[][] size2 = {{M,B,M},{B}};
		JPanel buttonPanel = new JPanel(new TableLayout(size2));
		
		JButton onlinePaymentButton = new JButton("Pay Here");
		onlinePaymentButton.addActionListener(this);
		onlinePaymentButton.setActionCommand("registeronline");
		buttonPanel.add(onlinePaymentButton, "1,0");
		
		JButton updateButton = new JButton("Update The Registration On This Computer");
		updateButton.addActionListener(this);
		updateButton.setActionCommand("updatethiscomputer");
		
		dialog.getContentPane().add(statusLabel, "1,1,3,1");
		
		dialog.getContentPane().add(step1Label, "1,3,3,3");		
		dialog.getContentPane().add(buttonPanel, "2,5");				

		dialog.getContentPane().add(step2Label, "1,7,3,7");		
		dialog.getContentPane().add(updateButton, "2,9");				
		
		dialog.pack();
		dialog.setResizable(false);				
		dialog.setLocation(DialogUtils.getCenteredLocation(dialog, owner));

		dialog.addWindowListener(this);
		dialog.setVisible(true);
	}
	
	/**
	 * When the stored registration code is empty, the account dialog is shown first; the flow
	 * continues only if that dialog reports an update.
	 */
	public boolean ensureRegistered()
	{
		//Make sure user is registered
		if ("".equals(RegistrationManager2.getRegistrationCode()))
		{
			AccountUpdateDialog registerDialog = new AccountUpdateDialog(mainWindow);
			registerDialog.getDialog().showDialog();
			if (!registerDialog.isUpdated())
				return false;
			else
			{
				JOptionPane.showMessageDialog(owner, "<html>The registration on this computer has <p>been updated successfully.", "Success", JOptionPane.INFORMATION_MESSAGE);
			}
		}		
		return true;
	}
	
	private void closeDialog()
	{
		// In alt mode the dialog is closed through FontUtils rather than disposed directly.
		if (AppSettings.altMode)
			FontUtils.closeDialog(dialog);
		else
			dialog.dispose();		
	}
	
	private void openOnlinePayment(boolean createAccount)
	{
        // The wait cursor covers building the URL and handing it to the browser, then reverts.
        dialog.setCursor(new Cursor(Cursor.WAIT_CURSOR));
        	
        String newAccountMessage = null;
        		
		String productIdQuery = "";
		if (ImageMain.cisMode)
			productIdQuery = "?app=cis";
		else if (ImageMain.projectionSales)
			productIdQuery = "?app=proj_sales";
		else
			productIdQuery += "?app=dslp";
		
		String mode = "2";
		if (AppSettings.altMode)
			mode = "1";

        // The query carries the app id, the registration code, the client password, the lab id
        // (empty without a lab), the mode (1 in alt mode, 2 otherwise) and the URL-encoded
        // version. It adds show_tmp=false only when showTmp is off. For example, the default app
        // gives a query that starts "?app=dslp&action=reg&u=".
        String query = new StringBuffer(productIdQuery)
        				.append("&action=reg&u=")
						.append(RegistrationManager2.getRegistrationCode())
						.append("&p=")
						.append(ClientCredentials.getPassword())															
						.append("&lid=")
						.append((mainWindow.getLab()==null)?"":mainWindow.getLab().getId())
						.append("&m=")
						.append(mode)
						.append("&ver=")
						.append(HttpUtil.encode(ImageMain.version))
						.append((ImageMain.showTmp)?"":"&show_tmp=false")
						.toString();
						
		String url = "";						
		// The same query goes either to the registration site or to a redirect script on the same
		// server.
		if (ImageMain.useRegistrationSite)
			url = new StringBuffer(WebAlbumService.getServerUrl() + "/registration/index.php").append(query).toString();
		else
			url = new StringBuffer(WebAlbumService.getServerUrl() + "/app/utils/rd.php").append(query).toString();
				
		BrowserLauncher.openUrl(url);
						
        dialog.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
	}
	
	private void showConnectionError(String details)
	{
		String errorNotice ="<html>There was a problem connecting to the Acme Studio <p>server. Please wait a few seconds and try again. If<p>this problem persists please report the follow error <p>to Acme Studio:<p><p>" + details;
		DialogUtils.showMessage(dialog, errorNotice, "Connection Error", 0);
	}
	
	/**
	 * Returns false only if the user presses Cancel, which also hides parent. Otherwise it keeps
	 * prompting and rechecking reachability until the server answers. The loop also stops without
	 * prompting if parent is already hidden, returning true.
	 */
	public boolean checkInternet(JDialog parent)
	{
		boolean canceled = false;
		boolean connected = FontUtils.isReachable(WebAlbumService.getServerUrl());
		
		while (!connected && parent.isVisible())
		{
			String text = "<html>Please make sure you are connected to the Internet and then<p>press \"OK\".<p><p>If you feel that you have received this message in error please <p>check to see if your firewall is blocking the connection, then <p>restart the program.<p><p><b>Firewall Tips:</b> If you have a firewall or anti-virus software such <p>as McAfee, Norton, or Zone Alarm you should try completely <p>turning off your firewall to see if you can stop this message <p>from appearing.<p><p>If you are running Windows XP, you should try disabling the XP  <p>firewall by going to Control Panel -> Network Connections -> <p>Properties -> Advanced, then uncheck the firewall button.";
			String[] buttons = {"Cancel", "OK"};
			int i = JOptionPane.showOptionDialog(parent, text, "Unable to Connect to the Internet", 
				JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null, buttons, buttons[1]);
			if (i == 0)
			{
				canceled = true;
				connected = true;
				parent.setVisible(false);
			}
			else
			{
				connected = FontUtils.isReachable(WebAlbumService.getServerUrl());
			}
		}

		return (!canceled);
	}
		
	public void actionPerformed(ActionEvent evt)
	{
		String action = evt.getActionCommand();
		if (action == null)
			return;

		if (action.equals("cancel"))
		{
			closeDialog();
		}
		else if (action.equals("registeradditionalcomponents"))
		{
			// Replaces the register prompt with the update dialog; the dialog field then refers to
			// the new one.
			dialog.dispose();
			showUpdateDialog();
		}
		else if (action.equals("registeronline"))
        {
           openOnlinePayment( false);
        }
		else if (action.equals("updatethiscomputer"))
		{
			updateRegistration();
		}
	}
	
	private void updateRegistration()
	{
		ProgressDialog waitDialog = showWaitDialog();		
		ArrayList items = null;
		String registrationKey = RegistrationManager2.getRegistrationCode();
		boolean success = true;
		
		try
		{
			// Trial periods are saved only when the refresh reports a change, and this happens
			// before the server is asked for the registrations.
			if (RegistrationManager2.refreshTrialPeriods()) // the trial periods too, as at start
				RegistrationManager2.saveRegistrations();
			items = WebAlbumService.fetchRegistrations(registrationKey);
		}
		catch (java.io.IOException ex)
		{
			ex.printStackTrace();
			waitDialog.dispose();
			showConnectionError(ex.toString());
			success = false;
		}
		
		if (!success)
		{
			waitDialog.dispose();
			return;
		}
		else
		{
			waitDialog.dispose();
			// The reply list must contain "accept" before any component is applied.
			if (!items.contains("accept")) // a refused reply leaves the registrations as they were
			{
				JOptionPane.showMessageDialog(dialog, "<html>The registration server did not accept the update: " + items + "<p>The registration on this computer was left as it was.", "Registration Not Updated", JOptionPane.WARNING_MESSAGE);
				return;
			}
			RegistrationManager2.applyRegisteredComponents(items);
			
			boolean compositeDesignerRegistered = RegistrationManager2.isCompositeDesignerRegistered();
			boolean albumBuilderRegistered = RegistrationManager2.isAlbumBuilderRegistered();
			boolean productionStudioRegistered = RegistrationManager2.isProductionStudioRegistered();
			boolean projectionSalesRegistered = RegistrationManager2.isProjectionSalesRegistered();
			
			// The dialog closes after the message only when at least one component is registered,
			// so a user with none can still go to the payment step.
			boolean showMessage = (productionStudioRegistered || projectionSalesRegistered || compositeDesignerRegistered || albumBuilderRegistered);
			
			String message = null;
			if (showMessage)
			{
				message = "<html>Your account has the following products registered:<br><br>";
				
				message += "<b>";
				
				if (productionStudioRegistered)
					message += "&nbsp;&nbsp;&nbsp;&nbsp;- Production Studio<br>";				

				if (projectionSalesRegistered)
					message += "&nbsp;&nbsp;&nbsp;&nbsp;- Projection Tool<br>";				

				if (compositeDesignerRegistered)
					message += "&nbsp;&nbsp;&nbsp;&nbsp;- Composite Designer<br>";

				if (albumBuilderRegistered)
					message += "&nbsp;&nbsp;&nbsp;&nbsp;- Album Builder<br>";
				
				message += "</b>";
				
				// The restart notice is added only for the projection tool, and only when the
				// registration site is in use and the notice is not suppressed.
				if (projectionSalesRegistered && ImageMain.useRegistrationSite && !ImageMain.skipRestartNotice)
					message += "<br>In order for these changes to take effect, you will need<br>to restart the program";
			}
			else
			{
				message = "<html>Your registration shows that you have not <br>purchased any pay components.";
			}
			
			JOptionPane.showMessageDialog(dialog, message, "Registration Updated", JOptionPane.INFORMATION_MESSAGE);
			
			if (showMessage)
				dialog.dispose();
		}
	}

	/**
	 * Closing the window goes through closeDialog so alt mode uses the same close path as the
	 * Close button.
	 */
	public void windowClosing(WindowEvent evt) { closeDialog(); }
	public void windowIconified(WindowEvent evt) {};
	public void windowDeiconified(WindowEvent evt) {};
	public void windowOpened(WindowEvent evt) {};
	public void windowDeactivated(WindowEvent evt) {};
	public void windowActivated(WindowEvent evt) {};
	public void windowClosed(WindowEvent evt) {};

	/**
	 * Entry point for the background thread started by the constructors.
	 */
	static void runCheck(RegistrationManager x)
	{
		x.checkConnectionAndRegister();
	}
}
