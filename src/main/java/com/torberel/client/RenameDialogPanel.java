package com.torberel.client;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

import com.torberel.utils.AppSettings;
import com.torberel.utils.DialogUtils;
import com.torberel.utils.ImageItem;
import info.clearthought.layout.TableLayout;

////////////////////////////////////////////////////////////////////////////////
//	RenameDialogPanel
// 	
// 	Handles renaming images, and renames the high-res originals
//	if the rename original checkbox is selected.
////////////////////////////////////////////////////////////////////////////////
public class RenameDialogPanel
	extends JPanel
	implements ActionListener
{
	//	MODE CONSTANTS 
	public static final int MODE_SINGLE = 0;
	/**
	 * Mode picks the layout: MODE_SINGLE builds the one-name form and any other value builds the
	 * group form. MODE_LIST also reloads the selected group's images on each rename. Only
	 * MODE_MULTI closes the dialog after a group rename.
	 */
	public static final int MODE_MULTI = 1;
	public static final int MODE_LIST = 2;

	//	RENAME RESULT CONSTANTS
	public static final int RESULT_OK = 0;
	/**
	 * checkNewName returns 0 (RESULT_OK) or one of these codes, and renameSingle and renameAll
	 * show one message per code.
	 */
	public static final int RESULT_NAME_CONFLICT = 1;
	public static final int RESULT_ORIGINAL_MISSING = 2;
	public static final int RESULT_ORIGINAL_CONFLICT = 3;
	public static final int RESULT_READ_ONLY = 4;
	public static final int RESULT_WEB_ALBUMS = 5;
	public static final String DEFAULT_BASE_NAME = "Image";
	public final static int RESULT_CANCELLED = 1;

	//	Member Variables
	private JCheckBox renameOriginalBox = null;
	private JTextField renameToField = null;

	private JTextField originalNameField = null;

	private JTextField baseNameField = null;

	private JTextField startNumberField = null;
	private DocumentListener startListener = null;
	private JTextField endNumberField = null;
	private DocumentListener endListener = null;

	JButton okButton = null;
	JButton helpButton = null;

	// 	Runtime variables
	private String[][] names;
	/**
	 * names[0][i] and names[1][i] are the base and extension of images[i], so loadNames must run
	 * again whenever this array is replaced.
	 */
	private ImageItem[] images;
	private int mode = -1;

	//	In-progress selection variables
	private JComboBox baseBox = null;
	private JComboBox imageBox = null;
	private JComboBox numberBox = null;

	/**
	 * Each holds "1", "2", "3" or "-" to mirror its combo box. actionPerformed keeps the non-"-"
	 * values distinct, and updatePreview and renameAll read these rather than the boxes.
	 */
	private String selectedBasePos  = "-";
	private String selectedNumberPos = "-";
	private String selectedImagePos = "-";

	public RenameDialogPanel( ImageItem[] items, int mode, 
				  ImageProject project ) 
	{
		this.mode = mode;
		this.images = items;

		// Names must be loaded before either layout is built. The single form seeds its text field
		// from names[0][0], and the group form's preview appends names[1][0].
		loadNames();

		if( this.mode == MODE_SINGLE )
			buildSingleLayout();
		else
			buildMultiLayout();

		// Projects below version 1.3 get a fully disabled panel, and a click on it or any child
		// shows the blocked-rename message instead.
		if (getProject().getVersion() < 1.3) {
			DialogUtils.setEnabledAll(this, false);
			this.addMouseListener(new AlertClickListener(this));
			addMouseListenersTo(this);
		}
	}

	protected void showRenameBlockedMessage() {
		DialogUtils.showMessage(this, "<html>Unfortunately, you can only rename <p>images in projects created by version<p> 4.0 or later." ,"Cannot Rename Image(s)",JOptionPane.INFORMATION_MESSAGE);
	}


	/**
	 * Gives every descendant its own ChildClickListener, so a click that lands on a child also
	 * shows the blocked message. Swing components are all Containers, so the recursion reaches the
	 * whole tree.
	 */
	private void addMouseListenersTo(Container c) {
		Component[] components = c.getComponents();
		for (int i = 0; i < components.length; i++) {
			components[i].addMouseListener(new ChildClickListener(this));
			if (components[i] instanceof Container)
				addMouseListenersTo((Container)components[i]);
		}
	}

	/**
	 * Group form: three position boxes set the order of the base name, the number and the existing
	 * name within each new name, and a preview sits below.
	 */
	public void buildMultiLayout() {
		double[][] sizes = {{5,45,2,123,60,5},
							{5,30,5,
							 25,0,25,
							 2,25,2,25,5,35,
							 2,20,5,35,5}};
		this.setLayout(new TableLayout(sizes));

		javax.swing.JLabel infoLabel = new javax.swing.JLabel("<html><font size=3><b><align=center>This will rename the images in the currently selected group.");
		this.add(infoLabel, "1,1,4,1");

		JLabel namePosLabel = new javax.swing.JLabel("<html><font size=-1><b>Pos. In Name");
		this.add(namePosLabel, "1,3,3,3");

		//	Setup our base box
		baseBox = new JComboBox();
		// All three position boxes list "1", "2", "3", "-" in this order. Index 3 means unused,
		// which the default selection and updateButtons rely on.
		baseBox.addItem("1");
		baseBox.addItem("2");
		baseBox.addItem("3");
		baseBox.addItem("-");
		baseBox.setActionCommand("baseBox");
		baseBox.addActionListener(this);
		// Selecting after the listener is attached fires actionPerformed now (imageBox below does
		// the same). originalNameField and okButton are still null, so the preview and button
		// update are skipped.
		baseBox.setSelectedIndex(3);
		this.add(baseBox, "1,5");

		JLabel baseNameLabel = new JLabel("  Base Name:");
		baseNameField = new JTextField(DEFAULT_BASE_NAME);
		baseNameField.setHorizontalAlignment(JTextField.CENTER);
		baseNameField.setActionCommand("baseName");
		//	Refresh the preview when the base name changes
		baseNameField.getDocument().addDocumentListener(new DocumentListener() {
			public void changedUpdate(DocumentEvent e) {}

			public void insertUpdate(DocumentEvent e) {
				// This source matches neither number field in syncNumberFields, so a base-name
				// edit only refreshes the preview.
				syncNumberFields( e, baseNameField );
			}

			public void removeUpdate(DocumentEvent e) {
				syncNumberFields( e, baseNameField );
			}
		});
		//	Apply our document filter
		( ( AbstractDocument ) baseNameField.getDocument() )
			.setDocumentFilter( new ImageNameDocFilter() );
		this.add(baseNameLabel, "3,5");
		this.add(baseNameField, "4,5");

		//	Setup our number box
		numberBox = new JComboBox();
		numberBox.addItem("1");
		numberBox.addItem("2");
		numberBox.addItem("3");
		numberBox.addItem("-");
		numberBox.setSelectedIndex(3);
		numberBox.setActionCommand("numberBox");
		numberBox.addActionListener(this);
		this.add(numberBox, "1,7");

		JLabel startNumberLabel = new JLabel("  Starting Number: ");
		// One leading zero is added for each power of ten from 10 up that is below the image
		// count: 9 images give "1", 25 give "01", 150 give "001".
		String initial = new String("1");
		for (int i = 10 ; i < images.length; i*=10)
		{
			initial = "0"+initial;
		}
		// The initial text is set before the listener and filter are attached, so it is neither
		// filtered nor synced.
		startNumberField = new JTextField(initial);
		startNumberField.setHorizontalAlignment(JTextField.CENTER);
		startNumberField.setActionCommand("textNumOne");
		//	Keep the end number in sync with the starting number
		startListener = new DocumentListener() {
			public void changedUpdate(DocumentEvent e) {}

			public void insertUpdate(DocumentEvent e) {
				syncNumberFields( e, startNumberField );
			}

			public void removeUpdate(DocumentEvent e) {
				syncNumberFields( e, startNumberField );
			}
		};
		startNumberField.getDocument()
			.addDocumentListener( startListener );
		//	Apply our document filter
		( ( AbstractDocument ) startNumberField.getDocument() )
			.setDocumentFilter( new NumericalDocFilter( startNumberField ) );

		//	Set the second number field and the label
		JLabel toLabel = new JLabel( " to " );
		// The end starts at the image count, matching the start: 25 images give "01" to "25".
		endNumberField = new JTextField(new String(images.length+""));
		endNumberField.setActionCommand("textNumTwo");
		//	Keep the starting number in sync with the end number
		endListener = new DocumentListener() {
			public void changedUpdate(DocumentEvent e) {}

			public void insertUpdate(DocumentEvent e) {
				syncNumberFields( e, endNumberField );
			}

			public void removeUpdate(DocumentEvent e) {
				syncNumberFields( e, endNumberField );
			}
		};
		endNumberField.getDocument()
			.addDocumentListener( endListener );
		//	Apply our document filter
		( ( AbstractDocument ) endNumberField.getDocument() )
			.setDocumentFilter( new NumericalDocFilter( endNumberField ) );
		endNumberField.setHorizontalAlignment(JTextField.RIGHT);

		this.add(startNumberLabel, "3,7");
		this.add(startNumberField, "4,7");

		//	Setup our image box
		imageBox = new JComboBox();
		imageBox.addItem("1");
		imageBox.addItem("2");
		imageBox.addItem("3");
		imageBox.addItem("-");
		imageBox.setActionCommand("imageBox");
		imageBox.addActionListener(this);
		imageBox.setSelectedIndex(3);
		this.add(imageBox, "1,9");

		JLabel imageNameLabel = new JLabel("  Original Image Name");
		this.add(imageNameLabel, "3,9,4,9");

		originalNameField = new JTextField();
		originalNameField.setEditable(false);
		// With no position chosen yet, the preview is only the first image's extension, e.g.
		// ".jpg".
		updatePreview();
		originalNameField.setHorizontalAlignment(JTextField.CENTER);
		this.add(originalNameField, "1,11,4,11");


		renameOriginalBox = new JCheckBox("Rename Original High-Res Files");
		renameOriginalBox.setSelected(true);
		this.add(renameOriginalBox, "1,13,4,13");

		okButton = new JButton("OK");
		helpButton = new JButton("Help");

		JPanel buttonPanel = new JPanel();
		double[][] buttonSizes = {{TableLayout.FILL,TableLayout.PREFERRED,2,TableLayout.PREFERRED,TableLayout.FILL},{TableLayout.PREFERRED}};
		buttonPanel.setLayout(new TableLayout(buttonSizes));
		buttonPanel.add(okButton,"1,0");
		buttonPanel.add(helpButton,"3,0");
		this.add(buttonPanel,"1,15,4,15");

		// RenameAllListener runs renameAll on a new thread, so the event thread stays free to show
		// the locate dialogs that renameAll waits on.
		okButton.addActionListener(new RenameAllListener(this));
		helpButton.addActionListener( new ActionListener() {
			public void actionPerformed( ActionEvent e ) {
				showHelpDialog();
			}
		});

		// Disable the panel if there are no images.
		if (this.images.length < 1)
			DialogUtils.setEnabledAll(this, false);
		// With no position chosen, this leaves OK disabled.
		updateButtons();
	}

	/**
	 * Single form for one image. Only the base name is edited, and names[1][0] is appended again
	 * on rename. Mac only widens the text column.
	 */
	public void buildSingleLayout() {
		double[][] sizes;
		if (AppSettings.isMac) {
			sizes = new double[][]
				{{5,20,60,175,5},
				 {5,25,5,
				 25,5,
				 30,5}};
			this.setLayout(new TableLayout(sizes));
		}
		else {
			sizes = new double[][]
				{{5,20,60,155,5},
				 {5,25,5,
				 25,5,
				 30,5}};
			this.setLayout(new TableLayout(sizes));
		}

		this.add(new javax.swing.JLabel("Rename To: "), "1,1,2,1");

		// Seeded with the name minus its extension, e.g. "IMG_12.jpg" shows "IMG_12".
		renameToField = new JTextField(names[0][0]);

		this.add(renameToField, "3,1");

		renameOriginalBox = new JCheckBox("Rename Original High-Res Files");
		renameOriginalBox.setSelected(true);
		this.add(renameOriginalBox, "2,3,3,3");

		okButton = new JButton("OK");
		helpButton = new JButton( "Help" );

		JPanel buttonPanel = new JPanel();
		double[][] buttonSizes = {{TableLayout.FILL,TableLayout.PREFERRED,2,TableLayout.PREFERRED,TableLayout.FILL},{TableLayout.PREFERRED}};
		buttonPanel.setLayout(new TableLayout(buttonSizes));
		buttonPanel.add(okButton,"1,0");
		buttonPanel.add(helpButton,"3,0");
		this.add(buttonPanel,"1,5,3,5");

		okButton.addActionListener(new RenameSingleListener(this));
		helpButton.addActionListener( new ActionListener() {
			public void actionPerformed( ActionEvent e ) {
				showHelpDialog();
			}
		});

		// numberBox is null in this form, so updateButtons leaves OK enabled.
		updateButtons();
	}

	//	Shows a modal help dialog for the rename panel
	private void showHelpDialog() {
		// The dialog is modal, so this call blocks until its OK button disposes it.
		String helpMessage =
			"<html>The rename panel allows you to rename all<br>"
			+"of the images in the currently selected group<br>"
			+"on the light table.<ul><li>The box's on the left hand side allow<br>"
			+"you to sequence the options in<br>whatever order you would like them<br>"
			+"to be in.</li><li>To specify options, such as starting<br>"
			+"number, simply enter the desired<br>text into the text boxes on the right<br>"
			+"hand side of the window.</li></ul> When you are finished press OK to apply the<br>"
			+"rename to all the images.";
		double[][] size = {{10, TableLayout.FILL, 10},
						{2, TableLayout.FILL, 2, 35, 2}};

		final JDialog dialog = new JDialog();
		dialog.getContentPane().setLayout(new TableLayout(size));

		JButton okButton = new JButton("OK");
		okButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				dialog.dispose();
			}
		});

		JPanel okButtonPanel = new JPanel();
		FlowLayout layout = new FlowLayout();
		okButtonPanel.setLayout(layout);
		okButtonPanel.add(okButton);

		JLabel label = new JLabel(helpMessage);
		JScrollPane scroll = new JScrollPane(label);
		scroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		scroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		dialog.getContentPane().add(scroll, "1,1");
		dialog.getContentPane().add(okButtonPanel, "1,3");
		dialog.setTitle("Rename Help");
		dialog.setModal(true);
		// wide enough for the text's longest line, as the text never scrolls sideways
		dialog.setSize(Math.max(300, label.getPreferredSize().width + 60), 250);
		dialog.setLocationRelativeTo(this);
		dialog.setVisible(true);
	}

	//	Resets the contents of the Base Name field and the 
	//	starting number field
	public void resetFields() {
		// Setting the start text fires startListener, which recomputes the end field. The padding
		// follows the same rule as the initial value.
		baseNameField.setText(DEFAULT_BASE_NAME);
		String startingNumber = new String("1");
		for (int i = 10 ; i < images.length; i*=10) {
			startingNumber = "0" + startingNumber;
		}
		startNumberField.setText(startingNumber);
	}

	//	Populate our name arrays
	private void loadNames() {
		// Splits each name at its last dot: "trip.v2.jpg" gives "trip.v2" and ".jpg". A name with
		// no dot is all base and an empty extension. An empty list still gets one slot, so
		// names[0][0] and names[1][0] can always be read.
		if (images.length < 1)
			names = new String[2][1];
		else
			names = new String[2][images.length];
		String curName = "";
		for (int i = 0; i < images.length; i++)
		{
			curName = images[i].getName();
			int dot = curName.lastIndexOf(".");
			if (dot < 0)
				dot = curName.length();
			//	0 - holds the base of the name
			names[0][i] = curName.substring(0,dot);
			//	1 - holds the remainder of the name
			names[1][i] = curName.substring(dot, curName.length());
		}
		// Null here only when there are no images, since any image fills slot 0.
		if (names[0][0] == null)
		{
			names[0][0] = DEFAULT_BASE_NAME;
			names[1][0] = ".jpg";
		}
	}

	//	Set new images and synchro. number field
	public void setImages(ImageItem[] images)
	{
		// The start field is kept and the end is recomputed for the new count, e.g. start "01"
		// with 30 images gives "30". syncNumberFields never reads the event, so null is accepted.
		this.images = images;
		loadNames();
		syncNumberFields(null, startNumberField);
	}

	private void updateButtons()
	{
		// A no-op until the group form is fully built. A base name alone would give every image
		// the same name, which is why it doesn't count.
		if (numberBox != null && imageBox != null && okButton != null)
		{
			//	OK is only enabled if a number or image name part is placed
			if (!(numberBox.getSelectedIndex() == 3 && imageBox.getSelectedIndex() == 3))
			{
				okButton.setEnabled(true);
			}
			else
				okButton.setEnabled(false);
		}
	}

	//	Event handler
	public void actionPerformed( ActionEvent ae )
	{
		// Setting another box to "-" fires this method again for that box. That nested call only
		// records "-", since "-" never conflicts. The result is at most one part per slot of the
		// new name.
		String comStr = ae.getActionCommand();

		if ( comStr.equals( "baseBox" ) )
		{
			//	Saves the selected item for further use
			String item = ( String ) baseBox.getSelectedItem();
			selectedBasePos = item;

			//	If the selected item conflicts with another combo box 
			//	deselect the combo box
			if ( !"-".equals( item ) && ( item.equals( selectedNumberPos ) || 
					  item.equals( selectedImagePos ) ) )
			{
				if ( item.equals( selectedNumberPos ) )
				{
					numberBox.setSelectedItem( "-" );
					selectedNumberPos  = "-";
				}
				else if ( item.equals( selectedImagePos ) )
				{
					imageBox.setSelectedItem( "-" );
					selectedImagePos = "-";
				}
			}
			updateButtons();
		}
		else if ( comStr.equals( "numberBox" ) )
		{
			//	Saves the selected item for further use
			String item = ( String ) numberBox.getSelectedItem();
			selectedNumberPos = item;

			//	If the selected item conflicts with another combo box 
			//	deselect the combo box
			if ( !"-".equals( item ) && 
					 ( item.equals( selectedBasePos ) || 
					   item.equals( selectedImagePos ) ) )
			{
				if ( item.equals( selectedBasePos ) )
				{
					baseBox.setSelectedItem( "-" );
					selectedBasePos = "-";
				}
				else if ( item.equals( selectedImagePos ) )
				{
					imageBox.setSelectedItem( "-" );
					selectedImagePos = "-";
				}
			}
			updateButtons();
		}
		else if ( comStr.equals( "imageBox" ) )
		{
			//	Saves the selected item for further use
			String item = ( String ) imageBox.getSelectedItem();
			selectedImagePos = item;

			//	If the selected item conflicts with another combo box 
			//	deselect the combo box
			if ( !"-".equals( item ) && ( item.equals( selectedNumberPos ) ||
										  item.equals( selectedBasePos ) ) )
			{
				if ( item.equals( selectedBasePos ) )
				{
					baseBox.setSelectedItem( "-" );
					selectedBasePos = "-";
				}
				else if( item.equals( selectedNumberPos ) )
				{
					numberBox.setSelectedItem( "-" );
					selectedNumberPos = "-";
				}
			}
			updateButtons();
		}

		//	Update the preview
		if ( originalNameField != null )
		{
			updatePreview();
		}
	}

	//	Sync number fields with each other
	private void syncNumberFields( DocumentEvent e, JTextField changed )
	{
		// Keeps end = start + image count - 1, with the end padded to the start's width. Start
		// "001" with 25 images gives end "025", and end "040" gives start "016".
		try
		{
			if ( changed == startNumberField )
			{
				// The listener is removed so setText doesn't call back in here. The filter is
				// removed so the computed text isn't refused or re-padded. Both are restored
				// after.
				String startNumber = startNumberField.getText();
				//	Get rid of the document filter and listener
				endNumberField.getDocument().removeDocumentListener( endListener );
				( ( AbstractDocument ) endNumberField.getDocument() )
					.setDocumentFilter( null );

				//	Adjust the number accordingly without respect to
				//	padding
				endNumberField.setText( "" + 
							( Integer.parseInt( startNumber ) + 
							images.length - 1 ) );
				//	Pad the number
				String padding = "";
				for ( int j = endNumberField.getText().length(); 
					  j < startNumber.length(); 
					  j++ )
				{
					padding += "0";
				}
				endNumberField.setText( padding + endNumberField.getText() );

				//	Restore the document listener and filter
				endNumberField.getDocument().addDocumentListener( endListener );
				( ( AbstractDocument) endNumberField.getDocument() )
					.setDocumentFilter( new NumericalDocFilter( endNumberField ) );
			}
			if ( changed == endNumberField )
			{
				// The start's previous width is read before setText replaces it, and the new start
				// is padded back to that width.
				String endNumber = endNumberField.getText();
				//	Remove the document filter and listener
				startNumberField.getDocument()
					.removeDocumentListener( startListener );
				( ( AbstractDocument ) startNumberField.getDocument() )
					.setDocumentFilter( null );

				//	Adjust the number without regard to padding
				int originalLength = startNumberField.getText().length();
				startNumberField.setText( "" +
							  ( Integer.parseInt( endNumber ) -
							  images.length + 1 ) );

				//	Pad the number
				String padding = "";
				for( int j = startNumberField.getText().length();
					 j < originalLength; 
					 j++ )
				{
					padding += "0";
				}
				startNumberField.setText( padding + 
							  startNumberField.getText() );

				//	Restore the document listener and filter
				startNumberField.getDocument()
					.addDocumentListener( startListener );
				( ( AbstractDocument ) startNumberField.getDocument() )
					.setDocumentFilter( new NumericalDocFilter( startNumberField ) );
			}
		}
		catch ( NumberFormatException nfe )
		{
			//	Ignore fields that do not hold a number
		}

		//	Update the preview
		if ( originalNameField != null )
			updatePreview();
	}

	//	Updates the preview name to reflect the user's inputs
	private void updatePreview()
	{
		//	Normalize the combo boxes and create the preview
		String preview = "";
		// Slots 1 to 3 are filled in order, and an unused slot adds nothing. Base "Trip" at 1 and
		// number "01" at 2 give "Trip01.jpg". The extension is always the first image's.
		int basePos = 0;
		int numPos = 0;
		int imgPos = 0;
		if ( !selectedBasePos.equals( "-" ) )
			basePos = new Integer( selectedBasePos );
		if ( !selectedNumberPos.equals( "-" ) )
			numPos = new Integer( selectedNumberPos );
		if ( !selectedImagePos.equals( "-" ) )
			imgPos = new Integer( selectedImagePos );
		for ( int i = 1; i < 4; i++ )
		{
			if ( basePos == i )
				preview += baseNameField.getText().trim();
			else if ( numPos == i )
				preview += startNumberField.getText();
			else if ( imgPos == i )
				preview += "<Image Name Here>";
		}

		originalNameField.setText( preview + names[1][0] );
	}

	//	Document filter that rejects characters not allowed in file names
	private class ImageNameDocFilter
		extends DocumentFilter
	{
		/**
		 * Typing and pasting both go through replace, so one check covers both. An insert holding
		 * any of \ / : ; * ? " < > | is dropped whole, and the field keeps its text.
		 */
		public void insertString( FilterBypass fb, int offset, 
									  String str, AttributeSet attr )
			throws BadLocationException
		{
			replace( fb, offset, 0, str, attr );
		}

		public void replace( FilterBypass fb, int offset, int length,
								 String text, AttributeSet attr )
			throws BadLocationException
		{
			boolean canMod = true;

			//	Match the input to the defined pattern
			if ( text.matches( ".*[\\\\/:;*?\"><|].*" ) )
				canMod = false;

			if ( canMod )
			{
				//	If allowable apply the changes
				fb.replace( offset, length, text, attr );
			}
		}

		public void remove( FilterBypass fb, int offset, int length )
			throws BadLocationException
		{
			boolean canRemove = true;
			if ( true )
			{
				//	Removals are always allowed
				fb.remove( offset, length );
			}
		}
	}

	//	Document filter that only accepts digits and keeps the number
	//	fields in range
	private class NumericalDocFilter 
		extends DocumentFilter
	{
		//	Our field
		JTextField field = null;
		
		/**
		 * field tells the filter whether it guards the end field, which gets the range check and
		 * width padding.
		 */
		public NumericalDocFilter( JTextField source )
		{
			field = source;
		}

		public void insertString( FilterBypass fb, int offset, String str,
									  AttributeSet attr )
			throws BadLocationException
		{
			replace( fb, offset, 0, str, attr );
		}

		/**
		 * One non-digit refuses the whole insert. The range and empty checks run on the text as it
		 * would read after the edit.
		 */
		public void replace( FilterBypass fb, int offset, int length,
								 String text, AttributeSet attr )
			throws BadLocationException
		{
			boolean canMod = true;

			//	Check if all the inputs are numbers
			if ( text.matches( ".*\\D.*" ) )
			{
				canMod = false;
			}

			//	Check that the number is in range and not empty
			if ( canMod )
			{
				//	Get the text that would be left in the field after
				//	the modification
				String origText = fb.getDocument()
					.getText( 0, fb.getDocument().getLength() );
				String leftString = origText.substring( 0, offset );
				String rightString= origText.substring( offset + length, 
								origText.length() );
				String resultantString = leftString + text + rightString;

				int num = 0;
				try
				{
					// A digit string too long for an int fails to parse and skips the range check.
					num = Integer.parseInt( resultantString );
					if ( field == endNumberField )
					{
						//	If it's the end field, make sure the starting
						//	number it implies isn't negative
						num = num - images.length + 1;
						// E.g. 25 images with an end of "20" give -4, which is refused.
						if ( num < 0 )
							canMod = false;
					}
				}
				catch ( NumberFormatException e )
				{
					//	Not a number, e.g. an empty string
				}

				// Deleting the last digit is refused, so the field always keeps at least one
				// digit.
				if ( resultantString.length() < 1 )
					canMod = false;
			}

			//	If altering the ending number field
			//	handle padding
			if ( field == endNumberField )
			{
				//	Get the text that would be left in the field after
				//	the modification
				String origText = fb.getDocument()
					.getText( 0, fb.getDocument().getLength() );
				// The end field is always rewritten whole at the start field's width. With start
				// "001", deleting the leading 0 of "025" still gives "025". Typing 0 in front
				// gives "0025", trimmed to "025", and typing 1 in front keeps "1025".
				String leftString = origText.substring( 0, offset );
				String rightString = origText.substring( offset + length,
								origText.length() );
				String insertText = text;
				String resultantString = leftString + insertText + rightString;

				//	Pad the new number, making note of where
				//	the inserted text begins in the padded version
				String padding = "";
				for( int j = resultantString.length(); 
					 j < startNumberField.getText().length(); 
					 j++ )
				{
					padding += "0";
				}
				resultantString = padding + resultantString;
				offset += padding.length();

				//	Figure out how many zeros we can strip off the 
				//	padded number and still have it be the right 
				//	length
				int zeroCount = 0;
				// Only the characters beyond the start's width are inspected, and each zero among
				// them is dropped.
				for ( int i = 0; 
					  i < resultantString.length() - 
						  startNumberField.getText().length(); 
					  i++ )
				{
					if ( resultantString.charAt( i ) == '0' )
					{
						zeroCount++;
					}
				}
				//	Get the right-justified string of the resultant
				//	padded number
				resultantString = 
					resultantString.substring(zeroCount,
							  resultantString.length());

				//	Now that we've manipulated the inputs, update
				//	them accordingly
				text = resultantString;
				// Whole-document replacement, so endListener sees a removal and an insertion and
				// resyncs the start field.
				length = fb.getDocument().getLength();
				offset = 0;

				//	Check that the new number is in range
				if ( resultantString.length() < 0 )
					canMod = false;
				try
				{
					if ( Integer.parseInt( resultantString ) - 
						 images.length + 1 < 0 )
					{
						canMod = false;
					}
				}
				catch ( NumberFormatException e )
				{
					//	Not a number, e.g. an empty string
				}
			}

			if ( canMod )
			{
				//	If allowable apply the changes
				fb.replace( offset, length, text, attr );
			}
		}

		public void remove( FilterBypass fb, int offset, int length )
			throws BadLocationException
		{
			//	Check that removing length characters stays within
			//	the document
			boolean canModify = true;

			if ( fb.getDocument().getLength() - length < 0 )
				canModify = false;

			// Deletions go through replace with empty text, so they get the same digit, range and
			// empty checks.
			if ( canModify )
				replace( fb, offset, length, "", null );

		}
	}

	/**
	 * Wording for LocateImageMessage's cancel prompt. OPTION_CONTINUE and OPTION_CANCEL index the
	 * getOptions buttons.
	 */
	private class LocateImageText
		implements LocateImageMessage.CancelDialogText
	{
		public static final int OPTION_CONTINUE = 0;
		public static final int OPTION_CANCEL = 1;

		public String getTitle()
		{
			return "Cancel Renaming?";
		}

		public String getMessage()
		{
			return "Are you sure you want to cancel?\n" +
				"By canceling, the High-Res Original image\n" +
				"file will not be able to be renamed. As a\n" +
				"result, the rename process will be canceled\n" +
				"without any renaming taking place.";
		}

		public String[] getOptions()
		{
			String[] buttons = new String[2];
			buttons[0] = "Continue locating file";
			buttons[1] = "Cancel renaming";
			return buttons;
		}

		public int getDefaultOption()
		{
			return OPTION_CONTINUE;
		}

		public int getMessageType()
		{
			return 0;
		}

		public int getCancelOption()
		{
			return OPTION_CONTINUE;
		}
	}

	//
	//	renameSingle()
	//
	// 	This is the bulk code for the Single Rename button,
	//	it's got all the logic.
	//
	public void renameSingle()
	{
		// Runs on the thread started by RenameSingleListener, which invokeAndWait below requires
		// because it throws on the event thread. The old extension is re-added: "Beach " gives
		// "Beach.jpg".
		String typedName = renameToField.getText().trim();
		String newName = typedName + names[1][0];

		int result = 0;
		int searchReturn = 0;
		LocateImageMessage mess = null;
		boolean canceled = false;
		File defaultFolder = null;
		Object locator = null;

		//	Check if the new name conflicts with other images
		int conflictType = checkNewName(images[0], newName);
		if ( conflictType == RESULT_NAME_CONFLICT )
		{
			DialogUtils.showMessage( getRootPane(), "One or more of the new names conflicts \n" +
						"with an an existing image name, or the \n" +
						"name has incorrect syntax:\n" +
						"    (Max characters = 100)\n" +
						"   (Illegal characters = ~ \\ / ? * : \" < > |\n" +
						"You must resolve this conflict before \n" +
						"continuing with your renaming.",
						"Can't rename images", JOptionPane.ERROR_MESSAGE);
		}
		else if ( conflictType == RESULT_ORIGINAL_MISSING )
		{
			// A missing original is only reported when the rename-original box is selected.
			File fileToFind = images[0].getOriginalFile();
			if ( defaultFolder != null )
				fileToFind = new File( defaultFolder,
							   fileToFind.getName() );

			//	Set up the dialogs
			if( canceled != true )
			{
				mess = new LocateImageMessage(
					( JDialog ) getRootPane().getParent(),
					fileToFind, images[0],
					new LocateImageText(),
					false );
			}

			//	Set this value so our next call will
			//	succeed
			if ( fileToFind.exists() )
			{
				images[0].setOriginalFile( fileToFind );
				//reset our indicator
				conflictType = RESULT_OK;
			}
			else
			{
				if( canceled != true )
				{
					int val = 0;
					//	Invoke the dialogs
					try
					{
						SwingUtilities.invokeAndWait( mess );
						val = mess.getResult();
						if ( mess.getDirectory() != null )
						{
							defaultFolder = mess.getDirectory();
						}
					}
					catch ( InterruptedException e )
					{
					}
					catch ( InvocationTargetException e ) {}

					File tempFile = mess.getSelectedFile();
					// Proceeds only when the locator returned 0 and picked a file that exists.
					// Otherwise the error below is shown and nothing is renamed.
					if ( val == 0 &&
							 tempFile != null &&
							 tempFile.exists() )
					{
						images[0].setOriginalFile( tempFile );
						images[0].refreshFiles();
						//	Allow the rename to go on
						conflictType = RESULT_OK;
					}
					else
					{
						//	If it's been canceled, display a message
						DialogUtils.showMessage( getRootPane(), "Because the image's High-Res Original file\n" +
									"could not be found, the rename cannot \n" +
									"Continue. If you would still like to rename\n" +
									"this image, you will either have to locate\n" +
									"the missing image, or choose not to rename\n" +
									"the High-Res Original file.",
									"Can't rename image", JOptionPane.ERROR_MESSAGE);
					}
				}
			}
		}
		else if ( conflictType == RESULT_ORIGINAL_CONFLICT )
		{
			DialogUtils.showMessage( getRootPane(), "The new Original High-Res file name \n" +
						"conflicts with an an existing Original \n" +
						"High-Res image name. You must resolve \n" +
						"this conflict before continuing with \n" +
						"your renaming.",
						"Can't rename image", JOptionPane.ERROR_MESSAGE);
		}
		else if ( conflictType == RESULT_READ_ONLY )
		{
			DialogUtils.showMessage( getRootPane(), "The original High-Res file for this image\n" +
						"cannot provide write access. As a result,\n" +
						"you will not be able to rename this file.\n" +
						"If you would like to continue renaming \n" +
						"this image, you will have to do so without\n" +
						"without renaming the Original High-Res \n" +
						"image file.",
						"Can't rename image", JOptionPane.ERROR_MESSAGE);
		}
		else if ( conflictType == RESULT_WEB_ALBUMS )
		{
			DialogUtils.showMessage( getRootPane(), "It appears this project has one or more \n" +
						"web albums.While we cannot detect if these\n" +
						"albums are still active, you will be \n" +
						"unable to rename any images in this\n" +
						"project, due to the risk that they may \n" +
						"still be active.",
						"Can't rename images", JOptionPane.ERROR_MESSAGE);
		}
		
		// Every other outcome has already shown its message and leaves the dialog open.
		if(conflictType == RESULT_OK)
		{
			images[0].prepareForRename();

			//	Rename the image
			if (!typedName.equals("") && !renameImage(images[0], newName, null))
			{
				ArrayList failedRenames = new ArrayList();
				failedRenames.add(images[0]);
				showFailedRenames(failedRenames);
			}

			// The dialog closes whether or not the file rename succeeded.
			ImageMain.instance.getGroupPanel().repaint();
			ImageMain.instance.getPreviewPanel().repaint();
			closeDialog((JDialog) getRootPane().getParent());

		}
	}

	/**
	 * Lists failed images by toString, comma separated. Callers run on worker threads, so the
	 * dialog is posted with invokeLater and this returns before it appears. An empty list shows
	 * only the message. It is shown over the main window, as the rename dialog may close first.
	 */
	private void showFailedRenames(ArrayList failedRenames) {
		String failureMessage = 
			"<html>There was an error renaming one or more of your high <p>" +
			"resolution image files because there was already a file <p>" +
			"in its folder with the same name.<p><p>" +
			"Please double check that you do not have any images in <p>" +
			"the Trash Group that would have the same name as some of <p>" +
			"the images you are renaming to. If so please either empty <p>" +
			"the trash or (by right clicking on the trash goup) or <p>" +
			"restore those images to the All Images group and then <p>" +
			"use the renaming tool to redo the renaming. You can also <p>" +
			"try to use a different naming convention for the images.<p>" +
			"<p>The files that were not renamed were:<p>";
		JPanel warningPanel = new JPanel();
		warningPanel.setLayout(new BorderLayout());
		if (failedRenames.size() > 0) {
			int sizeCount = 0;
			String nameList = "";
			for (int i = 0; i < failedRenames.size(); i++) {
				sizeCount += failedRenames.get(i).toString().length();
				if (sizeCount < 40) {
					nameList+=failedRenames.get(i)+(i!=failedRenames.size()-1?", ":"");
				} else {
					sizeCount = failedRenames.get(i).toString().length();
					nameList+=failedRenames.get(i)+(i!=failedRenames.size()-1?", ":"");
				}
			}
			JTextArea teaser = new JTextArea(nameList);
			teaser.setEditable(false);
			teaser.setLineWrap(true);
			teaser.setWrapStyleWord(true);
			teaser.setColumns(35);
			
			JScrollPane teaserScroll = new JScrollPane(teaser);
			teaserScroll.setPreferredSize(new Dimension(150, 100));
			warningPanel.add(teaserScroll, BorderLayout.CENTER);
		}
		JLabel infoLabel = new JLabel(failureMessage);
		warningPanel.add(infoLabel, BorderLayout.NORTH);
		SwingUtilities.invokeLater(
				new Runnable() {
					public void run() {
						JOptionPane.showMessageDialog(ImageMain.instance, warningPanel, 
								"Rename Complete",
								JOptionPane.WARNING_MESSAGE);
					}
				});
	}


	//
	//	renameAll()
	//
	// 	This code is for the "Rename" button when a group is 
	//	selected.
	//
	public void renameAll()
	{
		//	In list mode, reload the images of the selected group
		if( mode == MODE_LIST )
		{
			//	Re-get the image list
			ArrayList groupImages = getProject()
				.getSelectedGroup().getImages();
			// The rename covers the group as it stands now, not the images given at construction.
			images = new ImageItem[groupImages.size()];
			for( int i = 0; i < images.length; i++ )
			{
				images[i] = (ImageItem) groupImages.get(i);
			}
			loadNames();
		}

		// Every new name is built first, then all are checked, then renamed. Start "007" with base
		// "Trip" at 1 and number at 2 gives Trip007.jpg, Trip008.jpg, Trip009.jpg. Numbers outgrow
		// the width untruncated: "98" with 3 images ends at "100".
		String[] newNames = new String[images.length];
		int posCount = 1;

		//	Get number inputs
		int start_int;
		try
		{
			start_int = Integer.parseInt
				( startNumberField.getText() );
		}
		catch ( NumberFormatException e )
		{
			// An unparsable start falls back to 1, and pad keeps the typed text's width.
			start_int = 1;
		}
		int pad = startNumberField.getText().length();

		String number = "";

		int basePos = 0;
		int numPos = 0;
		int imgPos = 0;
		if ( !selectedBasePos.equals( "-" ) )
			basePos = new Integer( selectedBasePos );
		if ( !selectedNumberPos.equals( "-" ) )
			numPos = new Integer( selectedNumberPos );
		if ( !selectedImagePos.equals( "-" ) )
			imgPos = new Integer( selectedImagePos );

		//	Return if user tries to specify no options
		if ( basePos == 0 && numPos == 0 && imgPos == 0 )
		{
			JOptionPane.showMessageDialog( this, 
						"<html>Error: Cannot replace names" + 
						" with a blank string.<br>" +
						"Please select at least one option.",
						"Blank Rename", JOptionPane.ERROR_MESSAGE );
			return;
		}

		for( int i = 0; i < newNames.length; i++ )
		{
			number = start_int+ i + "";
			for( int j = number.length(); j < pad; j++ )
				number = "0"+number;

			String newName = "";
			String curName = images[i].getName();
			//	The current name without its extension
			String curNameBase = names[0][i];

			posCount = 1;

			//	Construct the new name
			for ( int k = 1; k < 4; k++ )
			{
				if ( basePos == k )
					newName += baseNameField.getText().trim();
				else if ( numPos == k )
					newName += number;
				else if ( imgPos == k )
					newName += curNameBase;
			}

			// Each image keeps its own extension.
			newNames[i] = newName + names[1][i];
		}

		//	Store whether any of the checks found a conflict
		boolean hasConflict = false;
		LocateImageMessage mess = null;
		boolean canceled = false;
		File defaultFolder = null;
		Object locator = null;

		//	Check for any name conflicts
		for ( int i = 0; i < newNames.length && !hasConflict; i++ )
		{
			// The loop stops at the first image that fails, and later images are left unchecked.
			int conflictType = checkNewName(images[i], newNames[i]);
			hasConflict = conflictType != RESULT_OK;

			if ( conflictType == RESULT_NAME_CONFLICT )
			{
				DialogUtils.showMessage( getRootPane(), "One or more of the new names conflicts \n" +
							"with an an existing image name, or the \n" +
							"name has incorrect syntax:\n" +
							"    (Max characters = 100)\n" +
							"   (Illegal characters = ~ \\ / ? * : \" < > |\n" +
							"You must resolve this conflict before \n" +
							"continuing with your renaming.",
							"Can't rename images", JOptionPane.ERROR_MESSAGE);

			}
			else if ( conflictType == RESULT_ORIGINAL_MISSING )
			{
				//	Get the full path of the extra file we're looking for
				File fileToFind = images[i].getOriginalFile();
				// Once one original is located, its folder is tried first for the rest, by file
				// name, so originals moved together need only one locate.
				if ( defaultFolder != null )
					fileToFind = new File( defaultFolder, 
										   fileToFind.getName() );

				//	Set up the dialogs
				if( canceled != true )
				{
					int count = -1;
					mess = new LocateImageMessage( 
						(JDialog) getRootPane().getParent(), 
						fileToFind, images[i], 
						new LocateImageText(),
						false );
				}

				//	Set this value so our next call will
				//	succeed
				if ( fileToFind.exists() )
				{
					// The i-- below repeats the check for this image against its found original,
					// so the clash, read-only and web-album tests still run.
					images[i].setOriginalFile( fileToFind );
					images[i].refreshFiles();

					//	To trigger it to try again
					i--;
					hasConflict = false;
				}
				else
				{
					if( canceled != true )
					{
						int val = 0;
						//	Invoke the dialogs
						try
						{
							SwingUtilities.invokeAndWait( mess );
							val = mess.getResult();
							if ( mess.getDirectory() != null )
							{
								defaultFolder = mess.getDirectory();
							}
						}
						catch ( InterruptedException e ) {}
						catch ( InvocationTargetException e ) {}

						File tempFile = mess.getSelectedFile();
						if ( val == 0 &&
								 tempFile != null &&
								 tempFile.exists() )
						{
							images[i].setOriginalFile( tempFile );
							images[i].refreshFiles();
							//	So that it'll recheck
							i--;
							hasConflict = false;
						}
						else
						{
							//	If it's been canceled, display a message
							hasConflict = true;
							DialogUtils.showMessage( getRootPane(), "Because the image's High-Res Original file\n" +
										"could not be found, the rename cannot \n" +
										"Continue. If you would still like to rename\n" +
										"these images, you will either have to locate\n" +
										"the missing images, or choose not to rename\n" +
										"the High-Res Original files.",
										"Can't rename images", JOptionPane.ERROR_MESSAGE);
						}
					}
				}
			}
			else if ( conflictType == RESULT_ORIGINAL_CONFLICT )
			{
				//	Conflict & nothing can be done to fix.
				hasConflict = true;
				DialogUtils.showMessage( getRootPane(), "One or more of the new Original High-Res \n" +
							"file names conflicts with an an existing \n" +
							"Original High-Res image name. You must \n" +
							"resolve this conflict before continuing \n" +
							"with your renaming.",
							"Can't rename images", JOptionPane.ERROR_MESSAGE);

			}
			else if ( conflictType == RESULT_READ_ONLY )
			{
				hasConflict = true;
				DialogUtils.showMessage( getRootPane(), "The original High-Res file for this image\n" +
							"cannot provide write access. As a result,\n" +
							"you will not be able to rename this file.\n" +
							"If you would like to continue renaming \n" +
							"these images, you will have to do so \n" +
							"without renaming the Original High-Res \n" +
							"image files.",
							"Can't rename images", JOptionPane.ERROR_MESSAGE);

			}

			else if ( conflictType == RESULT_WEB_ALBUMS )
			{
				hasConflict = true;
				DialogUtils.showMessage( getRootPane(), "It appears this project has one or more \n" +
							"web albums.While we cannot detect if these\n" +
							"albums are still active, you will be \n" +
							"unable to rename any images in this\n" +
							"project, due to the risk that they may \n" +
							"still be active.",
							"Can't rename images", JOptionPane.ERROR_MESSAGE);

			}
		} //end new conflict check

		//	Do the renaming if we have no more conflicts
		if (!hasConflict) {
			// prepare all original files for renaming to temp images first
			HashMap imagesToTempFileMap = new HashMap();
			// Two-phase move: each original is first renamed in place to the current millisecond
			// count prefixed to its old name, then to its new name. This lets names swap within a
			// batch: with A.jpg to B.jpg and B.jpg to A.jpg, neither target is still taken. An
			// image whose first move fails gets no map entry and is renamed from its original
			// path.
			if (renameOriginalBox.isSelected()) {
				long currentMillis = System.currentTimeMillis();
				for (int i = 0; i < newNames.length; i++) {
					// Images that keep their original name are left out, matching renameImage,
					// which leaves their file alone.
					if (!newNames[i].equals("") && !images[i].keepsOriginalName()) {
						File oldFile = images[i].getOriginalFile();
						File tempFile = new File(oldFile.getParentFile(), currentMillis+images[i].getOriginalFile().getName());
						if (images[i].getOriginalFile().renameTo(tempFile)) 
					  		imagesToTempFileMap.put(images[i], tempFile);
					}
				}
			}
			// now we can rename everything
			boolean failedRename = false;
			ArrayList failedRenames = new ArrayList();
			for (int i = 0; i < newNames.length; i++) {
				if (!newNames[i].equals("")) {
					// A failed image is moved back from its temporary name. If that also fails, it
					// is pointed at the temporary file so it stays reachable. Later images are
					// still renamed.
					if (!renameImage(images[i], newNames[i], (File)imagesToTempFileMap.get(images[i])) && renameOriginalBox.isSelected()) {
						System.err.println(" COULD NOT RENAME IMAGE SO GOING BACK FROM TEMP FILE TO ORIGINAL: "+images[i]);
						File temp = (File)imagesToTempFileMap.get(images[i]);
						if (temp != null && !temp.renameTo(images[i].getOriginalFile())) {
							System.err.println(" COULD NOT RENAME IMAGE FILE FROM TEMP NAME BACK TO ORIGINAL: "+images[i]);
							images[i].setOriginalFile(temp);
							images[i].refreshFiles();
						}
						failedRename = true;
						failedRenames.add(images[i]);	
					}
				}
			}
			if (failedRename)
				showFailedRenames(failedRenames);
			ImageMain.instance.getGroupPanel().repaint();
			ImageMain.instance.getPreviewPanel().repaint();
			//	If closable, do.
			if( mode == MODE_MULTI )
			{
				// List mode leaves the dialog open.
				closeDialog((JDialog) getRootPane().getParent());
			}
		}
	}


	/** Checks for the conflicts and returns result */
	private int checkNewName(ImageItem imi, String newName)
	{
		//	See if it conflicts with any other names
		int result = RESULT_OK;

		// Returns the first problem, in this order: name clash or invalid name, missing original,
		// original path clash, read-only original, then web albums. Images in the current batch
		// are left out of the comparisons. Names and paths compare case-insensitively.
		ArrayList allImages = getProject().getAllImages();

		ArrayList others = new ArrayList();
		boolean isInImages = false;

		//	Separate the images we're modifying from those who 
		//	aren't
		for ( int i = 0; i < allImages.size(); i++ )
		{
			isInImages = false;
			for ( int j = 0; j < images.length && isInImages != true; j++ )
			{
				if ( images[j] == (ImageItem) allImages.get(i) )
					isInImages = true;
			}
			if ( isInImages != true )
				others.add( (ImageItem) allImages.get(i) );
		}

		ImageItem image = null;

		//	Check new name against all pre-existing images
		for ( int j = 0; j < others.size() && result == RESULT_OK; j++ )
		{
			if ( ( ( ImageItem ) others.get( j ) )
					.getName()
					.equalsIgnoreCase( newName ) )
			{
				result = RESULT_NAME_CONFLICT;
			}
		}

		//	Check if the new name contains illegal characters
		if ( isInvalidName( newName ) ){
			// An invalid name overrides any earlier result.
			result = RESULT_NAME_CONFLICT ;
		}

		//	Check if there are conflicts with the original files
		if ( result == RESULT_OK && renameOriginalBox.isSelected() ) 
		{
			// Original-file checks apply only when the rename-original box is selected.
			if (!imi.getOriginalFile().exists()) {
				result = RESULT_ORIGINAL_MISSING;
			} else {
				File tempFile = null;
				//	Check for conflicting original file names
				for ( int j = 0; j < others.size() && result == RESULT_OK; j++ )
				{
					//	Construct the pathname of the file we'd rename
					//	it to
					tempFile = new File( imi.getOriginalFile()	
											 .getParent(),
											 newName );
					//	Check if the pathname is the same
					if ( ( ( ImageItem ) others.get( j ) )
							 .getOriginalFile()
							 .getAbsolutePath()
							 .equalsIgnoreCase( tempFile.getAbsolutePath() ) )
					{
						result = RESULT_ORIGINAL_CONFLICT;
					}
				}
			}
		}

		//	See if we have write access to the original file
		if ( result == RESULT_OK && renameOriginalBox.isSelected() )
		{
			//	Check if we have write ability w/ original file
			if ( !imi.getOriginalFile().canWrite() )
			{
				result = RESULT_READ_ONLY;
			}
		}

		//	Check if the project has a web album, we shouldn't
		//	rename any images
		if ( result == RESULT_OK && hasWebAlbums() ) {
			result = RESULT_WEB_ALBUMS;
		}

		return result;
	}

	/**
	 * Refuses names over 100 characters, extension included, or holding any of \ / : * ? " < > |
	 * ~. A 96-character base plus ".jpg" passes, and one more character fails.
	 */
	private boolean isInvalidName(String str){
		boolean stop = false;
		if (str.length() > 100) {
			stop = true;
		}
		else {
			for (int i = 0; i < str.length(); i++) {
				char curChar = str.charAt(i);
				if (curChar == '\\' || curChar == '/' || curChar == ':' ||
					curChar == '*' || curChar == '?' || curChar == '"' ||
					curChar == '<' || curChar == '>' || curChar == '|' ||
					curChar == '~')
				{
					stop = true;
					break;
				}
			}
		}
		return stop;
	}

	//	Renames one image and everything associated with it,
	//	returns false if there is a problem.
	private boolean renameImage(ImageItem image, String newName, File tempFile)
	{
		// The original is moved first and only then is the item renamed, so a failed move leaves
		// the item untouched. The source is tempFile when renameAll parked the original there.
		// Queuing on the import queue happens after the lock is released.
		synchronized(image) {
			// Rename the original file if requested
			if (renameOriginalBox.isSelected() && !image.keepsOriginalName()) {
				// How File.renameTo treats an existing target depends on the platform (on Mac and
				// Linux it replaces it), so an existing file fails the rename up front.
				File newFile = new File(image.getOriginalFile().getParent(),newName);

				//	Check if our new file already exists
				if ( newFile.exists() )
				{
					System.err.println("File Already Exists: COULD NOT RENAME IMAGE FROM: "+image.getOriginalFile()+" TO: "+newFile);
					return false;
				}

				//	Let's move the file
				File oldFile = null;
				oldFile = image.getOriginalFile();
				boolean success = false;
				int count = 0;

				if (tempFile != null)
					success = tempFile.renameTo(newFile);
				else
					success = oldFile.renameTo(newFile);
				//	If we can't move it, don't change anything
				if ( !success )
				{
					System.err.println(" COULD NOT RENAME IMAGE FROM: "+oldFile+" TO: "+newFile);
					return false;
				}

				image.setOriginalFile( newFile );
			}

			image.setName(newName);
			image.refreshFiles();
		}
		//	Update the project
		getProject().getImportQueue().enqueue(image, image.getOriginalFile());
		return true;
	}

	private void closeDialog(JDialog dialog)
	{
		dialog.dispose();
		dialog.setVisible(false);
	}

	//	Returns true if the project folder holds any web albums
	private boolean hasWebAlbums() {
		// True when the project's "WebAlbums" folder has any entry, even an empty subfolder. A
		// missing folder, or a plain file of that name, makes listFiles return null and gives
		// false.
		boolean result = false;
		File webAlbums = new File( getProject().getDirectory(),
								   "WebAlbums" );
		if ( webAlbums == null )
		{
			result = false;
		}
		else
		{
			File[] files = webAlbums.listFiles();
			if ( files == null )
				result = false;
			else
			{
				result = ( files.length>0? true:false );
			}
		}
		return result;
	}

	private ImageProject getProject() {
		return ImageMain.instance.getProject();
	}

		//	Shows a rename dialog for a single image.
		public static JDialog showRenameDialog( JFrame owner, 
												ImageItem image, 
												ImageProject project )
		{
			// Modal, so setVisible blocks and this returns only after the dialog closes. Mac is
			// slightly wider, matching buildSingleLayout's wider column.
			JDialog renameDialog = new JDialog( owner, "Rename Image", true );
			ImageItem[] images = new ImageItem[1];
			images[0] = image;
			RenameDialogPanel renamePanel = new RenameDialogPanel( images, 
										RenameDialogPanel.MODE_SINGLE, 
										project );
			renameDialog.getContentPane().add( renamePanel );
			if ( AppSettings.isMac )
			{
				renameDialog.setSize( 265, 130 );
			}
			else
			{
				renameDialog.setSize( 255, 130 );
			}
			renameDialog.setResizable( false );
			renameDialog.setLocation( DialogUtils.getCenteredLocation( renameDialog, owner ) );
			renameDialog.setVisible( true );
			return renameDialog;
		}

		//	Shows a rename dialog for multiple images.
		public static JDialog showRenamesDialog( JFrame owner, 
												ImageItem[] images, 
												ImageProject project )
		{
			// Also modal, and sized by pack around the group form's table layout.
			JDialog renameDialog = new JDialog( owner, "Rename Images", true );
			RenameDialogPanel renamePanel = new RenameDialogPanel( images,
										RenameDialogPanel.MODE_MULTI,
										project );
			renameDialog.getContentPane().add( renamePanel );
			renameDialog.pack();
			renameDialog.setLocation( DialogUtils.getCenteredLocation( renameDialog, owner ) );
			renameDialog.setVisible( true );
			return renameDialog;
		}
	}
