/*
 * Asks the user for the name and print size of a new composite, then creates the composite and
 * hands it to the album application. The constructor builds and shows a modal dialog, so it
 * returns only after the dialog is disposed by Cancel or by a successful create. Defaults come
 * from the project's saved composite settings, and the suggested name is made unique against
 * existing and trashed images. After a create, the settings are saved again when the user changed
 * any value. Pressing Enter anywhere in the window and clicking the Create button both run the
 * same validation in createComposite.
 */
package com.torberel.client.album.flush;

import com.torberel.client.CompositeSettings;
import com.torberel.utils.AppSettings;
import com.torberel.utils.DialogUtils;
import com.torberel.utils.FileUtils;
import com.torberel.utils.ImageItem;

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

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

public class NewCompositeDialog implements ActionListener
{
	private static final String HORIZONTAL_ORIENTATION = "Horizontal";

	/**
	 * Modal dialog built in buildDialog; it is disposed on cancel or after a composite has been
	 * added.
	 */
	protected JDialog dialog = null;
	protected AlbumApp app = null;
	protected JFrame frame = null;
	protected JTextField nameField = null;
	protected com.torberel.client.ImageProject project = null;
	protected JTextField widthField = null;
    protected JTextField heightField = null;
	/**
	 * Suggested name from computeDefaults, later compared with the entered name to decide whether
	 * the settings need saving.
	 */
	protected String defaultName = null;
	/**
	 * Saved settings name with any trailing underscore-and-number suffix removed, set by
	 * computeDefaults.
	 */
	private String baseName = null;

	/**
	 * Defaults from the project settings, or "10" and "8" when those are empty; non-null
	 * constructor arguments override them in the fields.
	 */
	protected String defaultWidth = null;
    protected String defaultHeight = null;

	/**
	 * Width and height may be null to fall back to the project's saved sizes; the call blocks
	 * until the modal dialog closes.
	 */
	public NewCompositeDialog( AlbumApp app, JFrame parentFrame, com.torberel.client.ImageProject project, String width, String height )
	{
		this.app = app;
        frame = parentFrame;
		this.project = project;
		buildDialog( width, height );
	}

	protected void buildDialog( String width, String height )
	{
		// The dialog is modal, so setVisible at the end of this method blocks until dispose is
		// called.
		dialog = new JDialog( frame, "New Composite", true );

		// pre-calculate some formatting variables
		double browseRow = AppSettings.largeComponents ? 45 : 30;
		int browseWidth = AppSettings.largeComponents ? 55 : 45;
		double yButtonSize = 28;

		// Constraint strings below count these entries from zero, so "3,3,9,3" spans columns 3 to
		// 9 on the name row.
		double[][] size = {
				{10, 75, 5,			// gap, labels, gap
						40, 15,		// width field, gap
						browseWidth, 5,	// height label, gap
						40, 5, 40, 	// height field, gap, spare column
						TableLayout.FILL, 10},

				{10,	// top gap
						40,		// title
						15,		// gap
						22,		// name label and field
						15, 	// gap
						22, 	// width and height labels and fields
						15, 	// gap
						browseRow,		// print size hint
						20,		// gap
						yButtonSize,	// buttons
						10		// bottom gap

				}
		};
		Container container = dialog.getContentPane();
		container.setLayout( new TableLayout( size ) );

		JLabel lab = new JLabel("<html><font size=5>Create New Composite Image");
		container.add( lab, "1,1,10,1" );
        lab = new JLabel( "Name :", JLabel.RIGHT);
        container.add(lab, "1,3");

		// Must run before the name field is created, because it fills defaultName as well as the
		// size defaults.
		computeDefaults();
		nameField = new JTextField( defaultName );
		nameField.selectAll();
		container.add( nameField, "3,3,9,3" );
		JPanel contentPanel = ( JPanel ) container;
		// Binding Enter at window level creates the composite whichever field has focus, with the
		// same checks as the Create button.
		contentPanel.getInputMap( JComponent.WHEN_IN_FOCUSED_WINDOW  ).put( KeyStroke.getKeyStroke( KeyEvent.VK_ENTER, 0 ), "VK_ENTER" );
		contentPanel.getActionMap().put( "VK_ENTER", new AbstractAction() {
			public void actionPerformed( ActionEvent e )
			{
				createComposite();
			}
		} );

		// An explicit width from the caller wins over the saved default; the height below follows
		// the same rule.
		String widthText = width;
		if( widthText == null )
			widthText = defaultWidth;
		lab = new JLabel( "*Width:", JLabel.RIGHT );
		container.add(lab, "1,5");
		widthField = new JTextField( widthText );
		widthField.selectAll();
		container.add( widthField, "3,5" );

		String heightText = height;
		if( heightText == null )
            heightText = defaultHeight;
		lab = new JLabel( "*Height:", JLabel.RIGHT );
		container.add( lab, "5,5" );
		heightField = new JTextField( heightText );
		heightField.selectAll();
		container.add( heightField, "7,5" );
		lab = new JLabel( "<html>*Estimate the biggest print you plan on making from this composite."
						  + "You will still be able to order any size print from it." );
		container.add( lab, "1,7,10,7" );

		double[][] buttonSize = {
			{0.5,		// Gap
				100,	// cancel button
				10,		// Gap between buttons
				140,	// Create composite button
				0.5 },	// gap
		{TableLayout.FILL}
		};
		JPanel buttonPanel = new JPanel( new TableLayout( buttonSize ) );

		JButton cancel = new JButton("Cancel");
		cancel.setActionCommand("cancel");
		cancel.addActionListener( this );
		buttonPanel.add( cancel, "1,0" );

		JButton create = new JButton("Create Composite");
		create.setActionCommand("create");
		create.addActionListener( this );
		buttonPanel.add( create, "3,0" );
		container.add( buttonPanel, "1,9,10,9" );

		dialog.setSize( 370, AppSettings.largeComponents ? 270 : 255 );
		// center over the parent frame
		dialog.setLocation( DialogUtils.getCenteredLocation( dialog, frame ) );
		dialog.setResizable( false );
		// Execution stays here until the dialog is disposed.
		dialog.setVisible(true);
	}

	/**
	 * Derives the suggested name. A saved name such as "Beach_003" is cut back to "Beach", while
	 * "Beach_x" and "_5" stay whole, because the suffix must parse as an integer and the
	 * underscore must not be the first character.
	 */
	protected void computeDefaults()
	{
		CompositeSettings settings = project.getProjectSettings();
		String base = settings.getName();
		int offset = 0;

		// determine if the base we start with alreay has an offset associated with it
		if( base == null || "".equals( base ) )
			base = "Composite";
		else
		{
			int location = base.lastIndexOf( "_" );

			if( location > 0 )
			{
				try {
					// The parsed value only tests that the suffix is numeric; a parse failure
					// keeps the full name as the base.
					int i = Integer.parseInt( base.substring( location + 1 ) );
					base = base.substring( 0, location );
				}
				catch( NumberFormatException nfe ) {}
			}
		}

		// determine the unique name for this image
		String baseName = base;
		ArrayList images = project.getAllImages();
		ArrayList trashed = project.getTrashedImages();
		// Names of live and trashed images go into one map, so a trashed composite still blocks
		// its name.
		HashMap nameMap = new HashMap();
		int c;
		for( c = 0; c < images.size(); ++c )
			nameMap.put( ((ImageItem)images.get(c)).getName(), images.get( c ) );

		for( c = 0; c < trashed.size(); ++c )
			nameMap.put( ((ImageItem)trashed.get(c)).getName(), trashed.get( c ) );

		// Tries base, then base_001, base_002 and so on, padded to three digits. With Beach.comp
		// and Beach_001.comp present, the default becomes Beach_002; from 100 on, no padding is
		// added.
		while( nameMap.containsKey( baseName + ".comp" ) )
		{
			++offset;
			String offsetStr = String.valueOf(offset);

			if( offset < 10 )
				offsetStr = "00" + offsetStr;
			else if( offset < 100 )
				offsetStr = "0" + offsetStr;

			baseName = base + "_" + offsetStr;
		}

		// determine sizes for this composite
		this.baseName = base;
		this.defaultName = baseName;
		defaultWidth = settings.getWidth();
		if( defaultWidth == null || "".equals( defaultWidth ) )
			defaultWidth = "10";
        defaultHeight = settings.getHeight();
		if( defaultHeight == null || "".equals( defaultHeight ) )
            defaultHeight = "8";
	}

	/**
	 * Cancel closes the dialog without creating anything or saving settings.
	 */
	public void actionPerformed( ActionEvent ae )
	{
		String cmd = ae.getActionCommand();
		if (cmd == null) return;
		else if (cmd.equals("cancel")) { dialog.dispose(); }
		else if (cmd.equals("create")) createComposite();
	}

	/**
	 * Checks run in this order: empty name, forbidden characters, no word character, a clash with
	 * a project image, then width and height. Each failure shows a warning and returns with the
	 * dialog still open.
	 */
	protected void createComposite()
	{
		String name = nameField.getText();
		if( name != null )
			name = name.trim();

		if (name == null || "".equals(name))
		{
			DialogUtils.showMessage( dialog, "Please enter in a name for the new composite.", "Enter Name", JOptionPane.WARNING_MESSAGE );
			return;
		}

		if( FileUtils.hasIllegalCharacters( name ) )
		{
			DialogUtils.showMessage( dialog,
                            "<html>Please do not use any of the following characters:<br><br>\\" +
                            " &nbsp; / &nbsp; : &nbsp; * &nbsp; ? &nbsp; &quot; &nbsp; &lt; &nbsp; &gt; &nbsp; | &nbsp; ~<br><br>" +
                            " in the image name.", "No Special Characters", JOptionPane.WARNING_MESSAGE);
			return;
		}

		// Drops only the last extension, so "Trip.v2.comp" becomes "Trip.v2"; the later checks and
		// the saved name use the shortened form.
		if( name.indexOf( "." ) != -1 )
			name = name.substring( 0, name.lastIndexOf( "." ) );

		// Rejects names made only of punctuation, such as "--" or "(-)".
		if (!name.matches(".*\\w.*")) /* not at least one word character */
		{
			DialogUtils.showMessage( dialog, "<html>The name you have chosen is illegal. Names <p>must contain more then just punctuation.", "Choose Different Name", JOptionPane.WARNING_MESSAGE);
			return;
		}


		// check this name against the names of the project's images
		Set imageIds = project.getImageIds();
		Iterator iter = imageIds.iterator();
		boolean matchFound = false;

		while (iter.hasNext())
		{
			final ImageItem testImage = project.getImageById((String) iter.next());
			String testImgStr = testImage.getName();
			int location = testImgStr.lastIndexOf( '.' );
			String trimmed = testImgStr;
			if( location >= 0 )
				trimmed = testImgStr.substring( 0, location );
			if (name.equalsIgnoreCase( trimmed ))
			{
				matchFound = true;
				break;
			}
		}

		if (matchFound)
		{
			DialogUtils.showMessage( dialog,
					"<html>The name you have chosen is already used by another <p>image in this project."
					+ " Please choose a different name",
					"Choose Different Name", JOptionPane.WARNING_MESSAGE );

			return;
		}

		// Any parse failure, or a value below 1, lands in the catch; 1 itself is accepted, as are
		// decimals such as 8.5.
		double width = 0;
		try
		{
			String widthText = widthField.getText();
			widthText = widthText.trim();
			width = Double.parseDouble( widthText );
			if( width < 1 )
				throw new NumberFormatException();
		}
		catch( Exception e )
		{

			DialogUtils.showMessage( dialog, "<html>Please enter in numbers greater<p> then 1 for the width and height",
					"Numbers Only", JOptionPane.WARNING_MESSAGE );
			return;
		}

		double height = 0;
		try
		{
			String heightText = heightField.getText();
			heightText = heightText.trim();
			height = Double.parseDouble( heightText );
			if( height < 1 )
				throw new NumberFormatException();
		}
		catch( Exception e )
		{
			DialogUtils.showMessage( dialog, "<html>Please enter in numbers greater<p> than 1 for the width and height",
					"Numbers Only", JOptionPane.WARNING_MESSAGE );
			return;
		}

		// The album is fully set up and initialized before it is handed to the app.
		Album album = newComposite();
		album.setWidth( width );
		album.setHeight( height );
		album.setName( name );
		album.initialize();

		// update this composite size for next go around
		if( !defaultName.equals( name ) ||
			!defaultHeight.equals( heightField.getText().trim() ) ||
			!defaultWidth.equals( widthField.getText().trim() ) )
		{
			// Reached only when the name or either trimmed size differs from the defaults shown on
			// opening, so accepting every default leaves the stored settings untouched.
			CompositeSettings setting = project.getProjectSettings();
			setting.setName( name );
			setting.setHeight( heightField.getText().trim() );
			setting.setWidth( widthField.getText().trim() );
			setting.save();
		}

		// This is the only path that closes the dialog after creating a composite.
		app.addComposite( album );
		dialog.dispose();
	}

	/**
	 * Factory for the album; a subclass can override it to supply a different Album subtype.
	 */
	protected Album newComposite()
	{
		return new Album( project, app );
	}
}
