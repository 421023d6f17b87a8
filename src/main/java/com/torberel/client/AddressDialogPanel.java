package com.torberel.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.EtchedBorder;

import com.torberel.utils.DialogUtils;

import info.clearthought.layout.TableLayout;

/**
 * This class is a UI panel that asks the user to enter an IP address or a host name
 * and resolves it.
 *
 */
public class AddressDialogPanel extends JPanel implements ActionListener{
	
	//Variables
	private JDialog dialog = null;							//A reference to the parent dialog
	private javax.swing.JTextField[] ipFields = new javax.swing.JTextField[4];		//A set of 4 text fields that hold the address
	private javax.swing.JTextField hostNameField = null;		//A textfield used to enter a host name
	
	private javax.swing.JButton emptyButton = null;
	private javax.swing.JButton okButton = null;
	private javax.swing.JButton cancelButton = null;
	
	private javax.swing.JRadioButton ipRadio = null;			//The text fields are in one state or the other, either disabled or enabled
	private javax.swing.JRadioButton hostNameRadio = null;
	
	private javax.swing.JPanel ipPanel = null;				//The panel holds all of the components pertaining to a mode
	private javax.swing.JPanel hostNamePanel = null;

	private java.net.InetAddress resolvedAddress = null;		//An InetAddress instance resolved from the user's input
	
	//Defines
	private static final int HOST_NAME_MODE = 0; //The DNS mode
	private static final int IP_ADDRESS_MODE = 1; //The IP mode
	
	/**
	 * The default constructor for this class, simply needs a reference to its parent dialog so it can be used by it.  
	 * @param dialog an instance of JDialog holding this panel
	 */
	public AddressDialogPanel(JDialog dialog){
		this.dialog=dialog;
		buildLayout();
		
	}
	
	/**
	 * Creates the layout for the panel, 
	 */
	private void buildLayout(){
		
		double margin =10;
		double buffer = 0.2;
		
		// Rows: host radio 1, host panel 2, IP radio 4, IP panel 5, buttons 7. TableLayout treats
		// values below 1 as fractions of the space and larger values as pixels.
		double size[][] = 
			{{margin,TableLayout.FILL,margin},
			 {margin,0.1,TableLayout.FILL,margin,0.1,TableLayout.FILL,margin,buffer,margin}};
		
		setLayout( new TableLayout(size));
		

		//add the radio buttons to specify which option is taken
		ButtonGroup group = new ButtonGroup();
		hostNameRadio = new JRadioButton("Add by Computer Name", false);
		hostNameRadio.addActionListener(this);
		group.add(hostNameRadio);
		add(hostNameRadio,"1,1");

		double hostNamePanelSize[][]=
		{{margin,0.7,0.3,margin},
		 {margin,0.5,0.5,margin}};
		hostNamePanel = new JPanel(new TableLayout(hostNamePanelSize));
		hostNamePanel.setBorder(new EtchedBorder());
		JLabel hostNameLabel = new JLabel("Enter the remote computer's name:");
		hostNamePanel.add(hostNameLabel,"1,1,2,1");
		hostNameField = new JTextField();
		hostNamePanel.add(hostNameField, "1,2");
		add(hostNamePanel,"1,2");
		
		//Add the IP address field on the bottom		
		ipRadio = new JRadioButton("Add by IP address", true);
		ipRadio.addActionListener(this);
		group.add(ipRadio);
		add(ipRadio,"1,4");

		double fieldsPanelSize[][]=
		{{margin,0.25,5,5,0.25,5,5,0.25,5,5,0.25,margin},
		 {margin,0.5,0.5,margin}};
		
		ipPanel = new JPanel(new TableLayout(fieldsPanelSize));
		ipPanel.setBorder(new EtchedBorder());
		JLabel ipLabel = new JLabel("Enter the remote computer's IP address:");
		ipPanel.add(ipLabel,"1,1,10,1");
		
		for(int i=0;i<4;i++){
			ipFields[i] = new JTextField();
			// Fields sit in columns 1, 4, 7 and 10, the 0.25-wide columns; dots sit in columns 3,
			// 6 and 9. For example, i=1 puts the field at column 4 and its dot at column 6.
			ipPanel.add(ipFields[i],(i*3+1)+",2");
			if(i!=3){
				JLabel label = new JLabel("<html><b>.");
				ipPanel.add(label,(i*3+3)+",2");
			}
		}

		add(ipPanel,"1,5");
		
		double bottomButtonPanelSize[][]=
		{{TableLayout.FILL,0.25,margin,0.25,margin},
		 {TableLayout.FILL,28,margin}};
		
		JPanel bottomButtonPanel = new JPanel(new TableLayout(bottomButtonPanelSize));
		cancelButton = new JButton("Cancel");
		okButton = new JButton("OK");
		cancelButton.addActionListener(this);
		okButton.addActionListener(this);
		bottomButtonPanel.add(cancelButton,"1,1");
		bottomButtonPanel.add(okButton,"3,1");
		
		add(bottomButtonPanel,"1,7");
		
		// The IP radio is created selected, so this call moves the selection to host name.
		// setSelected fires no ActionEvent, so setMode is called directly to enable the matching
		// panel.
		hostNameRadio.setSelected(true);
		setMode(HOST_NAME_MODE); //Defaults to hostNameMode
		
	}
	
	/**
	 * Returns null until OK has resolved an address.
	 */
	public String getHostName(){
		if ( resolvedAddress!=null ){
			String canonicalName = resolvedAddress.getHostName();
			// When the reverse lookup finds no name, getHostName returns the address text itself,
			// and that text is returned. Otherwise the fully qualified name is returned instead of
			// the name InetAddress holds.
			if ( canonicalName.equals(resolvedAddress.getHostAddress())){
				return (canonicalName);
			}
			else {
				return (resolvedAddress.getCanonicalHostName());
			}
		}
		return(null);
	}
	
	public String getHostAddress(){
		if ( resolvedAddress!=null ){
			return (resolvedAddress.getHostAddress()); 
		}
		else {
			return (null);
		}
	}
	
	/**
	 * Either disable the IP panel group or the host name group in a generic fashion
	 * @param mode HOST_NAME_MODE enables the host name group, IP_ADDRESS_MODE the IP group
	 * @return false if the mode is unknown
	 */
	private boolean setMode(int mode){
	
	    boolean fRet = true;
	    
		switch(mode) {

		    // The default case runs only for values matching no case, even though it is written
		    // first.
		    default:
			{
			    fRet = false;
			    break;
			}
		    case IP_ADDRESS_MODE:
			{
			    DialogUtils.setEnabledAll(ipPanel,true);
			    DialogUtils.setEnabledAll(hostNamePanel,false);
			    
			    break;
			}
		    case HOST_NAME_MODE:
			{
			    DialogUtils.setEnabledAll(hostNamePanel,true);
			    DialogUtils.setEnabledAll(ipPanel,false);

			    break;
			}
		}

		return (fRet);
	}

	/**
	 * Handle the buttons and radio buttons defined for this panel
	 */
	public void actionPerformed(ActionEvent e) {
		Object source = e.getSource();
		
		if(source==emptyButton){
		}
		else if(source==cancelButton){
			dialog.dispose();
		}
		else if(source==okButton){
			// The active mode is read from the IP panel's enabled state rather than from the radio
			// buttons, so setMode must run on every radio change.
			if(ipPanel.isEnabled()){
			
				byte[] addressBytes = new byte[4];
				int temp;
				
				try{
										
					for(int i=0;i<4;i++){
						temp = Integer.parseInt(ipFields[i].getText());
						// Each part must parse as an int in 0..255; an empty or non-numeric field
						// also throws NumberFormatException, so all of these show the same
						// invalid-IP warning. The byte cast then stores 128..255 as negative
						// values, e.g. 200 becomes -56, which is the raw byte form InetAddress
						// reads back as 200.
						if(temp<0 || temp>255)throw new NumberFormatException();
						else addressBytes[i]=(byte)temp;
					}
					
					resolvedAddress = InetAddress.getByAddress(addressBytes);
					// The dialog closes only after an address was built. On any error
					// resolvedAddress keeps its previous value, which is null unless an earlier OK
					// succeeded.
					dialog.dispose();
					
				}catch(NumberFormatException nfe){
					JOptionPane.showMessageDialog(this,"The IP address entered is not valid, each number must be between 0 and 255","Invalid IP",JOptionPane.WARNING_MESSAGE);
				}catch(UnknownHostException uhe){
					JOptionPane.showMessageDialog(this,"Unable to locate a host at "+ipFields[0].getText()+"."+ipFields[1].getText()+"."+ipFields[2].getText()+"."+ipFields[3].getText(),"Invalid IP",JOptionPane.WARNING_MESSAGE);
				}
			}
			else{
				try{
				
					if(!hostNameField.getText().equals("")){
						// getByName may do a DNS lookup, so this call can wait on the network
						// before the dialog closes. An unresolvable name leaves the dialog open so
						// the user can correct it.
						resolvedAddress = InetAddress.getByName(hostNameField.getText());
						dialog.dispose();
					}
					else
						JOptionPane.showMessageDialog(this,"You need to enter a host name.","Invalid Host Name",JOptionPane.WARNING_MESSAGE);
				}catch(UnknownHostException uhe){
					JOptionPane.showMessageDialog(this,"Unable to locate host "+hostNameField.getText(),"Invalid Host Name",JOptionPane.WARNING_MESSAGE);
				}
			}
		}else if(source==ipRadio){
		    setMode(IP_ADDRESS_MODE); //Set to disable Host name
		}else if(source==hostNameRadio){
		    setMode(HOST_NAME_MODE); //Set to disable IP address group
		}
	}
}
