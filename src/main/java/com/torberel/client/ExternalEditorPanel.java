package com.torberel.client;

import com.torberel.client.album.flush.AlbumHost;
import com.torberel.client.network.NetworkChecker;
import com.torberel.utils.AppPaths;
import com.torberel.utils.AppSettings;
import com.torberel.utils.CropMask;
import com.torberel.utils.DialogUtils;
import com.torberel.utils.FileUtils;
import com.torberel.utils.ImageItem;
import com.torberel.utils.ImageLoader;
import com.torberel.utils.PrintSize;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import info.clearthought.layout.TableLayout;

/**
 * Builds the setup panel and starts the editor launch from its constructors. The panel only
 * becomes visible as the setup dialog's content.
 */
public class ExternalEditorPanel extends JPanel implements ActionListener
{
	private ImageMain mainWindow = null;
	private ImageItem image = null;
	private JDialog setupDialog = null;
	private JLabel programLabel = new JLabel();
	private Component parent = null;
	private boolean needsSetup = false;
	private AlbumHost flushDialog = null;
	private boolean setupShown = false;
	private File remoteSource = null;

	/** if this conscturctor is used it was called from the edit button so there is no album */
	public ExternalEditorPanel( ImageMain mainWindow, ImageItem image )	
	{
		this.mainWindow = mainWindow;
		this.image = image;
		parent = mainWindow;
		// Only an empty editor path counts as "not set up". In that case the modal setup dialog
		// opens first, and closing it launches the editor.
		if ( "".equals( AppSettings.getEditorPath()) )
		{
			// not set up yet so show dialog
			needsSetup = true;
			// setupDialog is modal, so this constructor does not return until the setup dialog is
			// closed.
			showSetupDialog();
		}
		else
		{
			openInExternalEditor( false );
		}
	}
	/**
	 * Open image dialog
	 */
	public ExternalEditorPanel( ImageMain mainWindow, 
								   ImageItem image, 
								   AlbumHost flushDialog )
	{
		this.flushDialog = flushDialog;
		this.mainWindow = mainWindow;
		this.image = image;
		// parent owns the dialogs shown later. showSetupDialog casts it to Frame or else Dialog,
		// so the window returned here must be one of the two.
		parent = this.flushDialog.getWindow();
		if ( "".equals( AppSettings.getEditorPath()) )
		{
			// not set up yet so show dialog
			needsSetup = true;
			showSetupDialog();
		}
		else
		{
			openInExternalEditor( false );
		}
	}   // ExternalEditorPanel()

	/*
	 * Displays a dialog instructing user about how to open images in the external editor
	 * and has a Locate app button
	 *
	 */
	private void showSetupDialog()
	{
		setupShown = true;
		// Any parent that is not a Frame is cast to Dialog, so another component type here would
		// throw ClassCastException.
		if ( parent instanceof Frame )
			setupDialog = new JDialog( (Frame)parent, "External Editor Setup", true );
		else 
			setupDialog = new JDialog( (Dialog)parent, "External Editor Setup", true );
		// While setup is open, messages and file choosers open over the setup dialog instead of
		// the main window. closeSetup restores parent.
		parent = setupDialog;
		int width = 450;
		if ( AppSettings.isMac )
			width += 30;
		setupDialog.setSize( width, 200 );
		setupDialog.setResizable( false );
		// Closing by the window frame must go through closeSetup, which disposes the dialog,
		// restores parent and may launch the editor.
		setupDialog.setDefaultCloseOperation( JDialog.DO_NOTHING_ON_CLOSE );
		setupDialog.addWindowListener( new WindowAdapter()
		{
			public void windowClosing( WindowEvent e )
			{
				closeSetup();
			}
		});
		// Create table layout
		double layout[][] = {
			{ 10, 0.45, 5, 0.55, 5, 110, 10 },	// columns
			{ 10, 80, 28, 10, 30, 1, 30, 10 }     // rows
		};
		setLayout( new TableLayout( layout ) );  // give jpanel the tablelayout
		add( new JLabel( "<html><font size=4><b>External Image Editor Setup</font></b>"+
						 "<p><p><font size=3>Press the Locate button below and " +
						 "select the program you would like to edit images in. " +
						 "NOTE: You must select the program itself and NOT a " +
						 "shortcut or alias." ),
				"1,1,5,1" );
		double sublayout[][] = {
			{ 65, 3, TableLayout.FILL },  // columns
			{ TableLayout.FILL }  //-- rows
		};
		JPanel programPanel = new JPanel( new TableLayout( sublayout ) );
		programPanel.add( new JLabel( "<html><b>Program :" ), "0,0" );
		String pname = AppSettings.getEditorPath();
		// "".equals(null) is false, so a null path still reaches the second test and gets the
		// prompt text.
		if ( "".equals(pname) || pname == null )
			pname = "Press the Locate Program button";
		else
			pname = new File(pname).getName();
		programLabel.setText( pname );
		programPanel.add( programLabel, "2,0" );
		add( programPanel, "1,2,5,2" );
		// add buttons editor program
		JButton button = new JButton("Locate Program...");
		button.setName( "locateprogram" );
		button.addActionListener( this );
		add( button, "1,4" );
		// add test open button
		button = new JButton("Test Opening Images");
		button.setName( "testopeningimages" );
		button.addActionListener( this );
		add( button, "3,4" );
		// add close button
		button = new JButton("Close");
		button.setName( "close" );
		button.addActionListener( this );
		add( button, "5,4" );
		setupDialog.getContentPane().add( this );  // add this jpanel to jdialog
		setupDialog.setLocationRelativeTo( parent );    // center over parent
		setupDialog.validate();
		// Blocks here until closeSetup disposes the modal dialog.
		setupDialog.setVisible(true);
	}   // show setupDialog()

	/**
	 * called when setup dialog is closed
	 */
	private void closeSetup()
	{
		setupDialog.dispose();
		setupDialog = null;
		parent = (flushDialog == null) ? mainWindow : flushDialog.getWindow();
		// needsSetup is set only by the constructors. A setup opened later from the "Setup" option
		// therefore relaunches on close only if this panel started in setup mode. If no program
		// was chosen, closing launches nothing.
		if ( needsSetup && !"".equals( AppSettings.getEditorPath() ) ) 
		{
			openInExternalEditor( false );
		}
	}   // closeSetup()
	
	/** let user locate the program that will open images 
	 *  called when the Locate Program button is pressed
	 */
	private void locateProgram()
	{
		// show a file dialog to let user select application
		String pname = AppSettings.getEditorPath();
		File directory;
		if ( pname == null || "".equals(pname) )
		{
			directory = new File( AppSettings.homeDir );
		}
		else
		{
			directory = new File( pname );
		}
		JFileChooser chooser = new JFileChooser( directory );
		chooser.setMultiSelectionEnabled( false );  // only one file at a time
		if ( AppSettings.isMac ) // file selection mode
		{
			// Mac applications are .app bundles, which are directories, so directories must be
			// selectable there.
			chooser.setFileSelectionMode( JFileChooser.FILES_AND_DIRECTORIES );
		}
		chooser.setDialogTitle( "Locate Program" );
		if ( chooser.showDialog( parent, "Select" ) != JFileChooser.APPROVE_OPTION )
			return;
		File file = chooser.getSelectedFile();
		programLabel.setText( file.getName() );
		AppSettings.setEditorPath( file.getAbsolutePath() );
		AppSettings.save();
	}   // locateProgram()

	/** launches the external program to edit image
	 *  @param testing tells whether the external program is being setup or if 
	 *  it was called as part of the test button or if its for real
	 *  gives instructions to the user. This is launched in a separate thread
	 *  so that the notify message can be displayed.
	 */
	private void openInExternalEditor( final boolean testing )
	{
		// Runs off the calling thread so the constructor or button handler returns. Also,
		// waitForImageLocate uses SwingUtilities.invokeAndWait, which throws an Error if called on
		// the event dispatch thread.
		Thread dialogThread = new Thread( new Runnable()
		{
			/**
			 * make sure image exists or locate image then launch external editor
			 */			
			public void run()
			{
				// Order matters: locating or downloading may change image.getFile() to a temporary
				// copy, and ensureWritable then checks, and may replace, that file before it is
				// launched.
				if ( !waitForImageLocate() )
					return;
				if ( !ensureWritable() ) 
					return;
				// Passing an array keeps paths with spaces as single arguments, with no shell
				// splitting.
				String[] cmd = new String[]{ AppSettings.getEditorPath(), image.getFile().getAbsolutePath() };
				if ( AppSettings.isMac )
				{
					// On Mac, the editor is started as "open -a <application> <image>".
					cmd = new String[4];
					cmd[0] = "open";
					cmd[1] = "-a";
					cmd[2] = AppSettings.getEditorPath();
					cmd[3] = image.getFile().getAbsolutePath();
					// if the file does not exist make sure it ends with .app on the end
					if ( !new File( cmd[2] ).exists() )
					{
						// A chosen name without the bundle suffix, e.g. ".../Preview", becomes
						// ".../Preview.app" when the plain path does not exist.
						cmd[2] += ".app";
					}
				} // if ( AppSettings.isMac )
				try
				{   // launch the app to edit it in 
					// Returns once the process is started and does not wait for the editor.
					// IOException means only that the launch failed.
					Runtime.getRuntime().exec( cmd );
				}
				catch ( IOException e )
				{   // an error occured launching program
					System.out.println( "THERE WAS AN ERROR TRYING TO OPEN THE IMAGE IN AN EXTERNAL EDITOR "+e );
					String msg =  "<html>There was a problem opening the image in the <p>" +
									"Editor. Please make sure you have specified the correct <p>" +
									"path to the Editor in the setup. Use the Test Open Image <p>"+
									"to test opening images in the editor you select.";
					if ( testing )
					{
						msg =  "<html>The Editor is not setup correctly. Please check to make <p>"+
								"sure you selected the correct program file and try <p>"+
								"again.";
					}
					JOptionPane.showMessageDialog( parent, msg, "Error Opening Image"
						, JOptionPane.ERROR_MESSAGE );
					// if the setup is not open and was not shown yet then display it
					if ( setupDialog == null && !setupShown )
					{
						showSetupDialog();
					}
					return;
				}   // catch
				if ( testing )
				{   // when being called to test then instruct what to do
					DialogUtils.showMessage( parent, 
									 "<html>Please wait a couple of seconds. If your image <p>"+
									 "does not open in the program you selected, please <p>"+
									 "go back and try to reselect the program."
									, "Testing...", JOptionPane.INFORMATION_MESSAGE );
				}
				else
				{   // display message explaining what to do when done
					String msg = "<html>After you edit the image, save the changes to <p>"+
									"the same image file. Once saved, please press <p>"+
									"the OK button. <p><p>WARNING: Do not rotate or crop the image <p>"+
									"outside "+ImageMain.programName+". <p><p>"+
									"Push Cancel to stop without updating the image.";
					// The result indices below depend on this order: Cancel=0, OK=1, Setup=2.
					// Closing the dialog returns -1 and, like Cancel, updates nothing: an image
					// copied from a remote host points at its remote file again.
					String[] options = { "Cancel", "OK", "Setup" };
					int result = JOptionPane.showOptionDialog( parent, 
											msg, "Please Wait. Opening Image...", 
											JOptionPane.OK_CANCEL_OPTION, 
											JOptionPane.INFORMATION_MESSAGE, 
											null, options, options[1] );
					if ( result == 1 )
					{   // OK button
						updateImage();
					}
					else if ( result == 2 )
					{   // setup button, show setup dialog
						showSetupDialog();
					}
					else if ( remoteSource != null )
					{   // cancel or closed: drop the temporary copy
						image.getFile().delete();
						image.setFile( remoteSource );
						remoteSource = null;
					}
				}
			}   // run()
		} ); // new Thread()
		dialogThread.start();
	}   // openImage();

	/** called once the user is done editing the image in another program, so that
	 * all the images of this order can be updated and its dimensions displayed
	 */
	private void updateImage()
	{
		// ensure the image file exists 
		if ( !ensureImageExists() )
			return;

		/* OK, now read the file in.  */
		BufferedImage editedImage = null;
		// The wait cursor is set here, so every return path below must reset it to the default.
		parent.setCursor( new Cursor( Cursor.WAIT_CURSOR ) );
		final JDialog dialog = createUpdatingDialog();
		dialog.setLocationRelativeTo( parent );
		dialog.setVisible( true );
		try
		{
			editedImage = ImageLoader.loadImage( image.getFile() );
			if ( editedImage == null )   // not an image format that can be read
				throw new IOException( "not an image: "+image.getFile() );
		}
		catch ( OutOfMemoryError e )
		{
			System.err.println( " out of memory after updaing image in external editor "+e );
			parent.setCursor( new Cursor( Cursor.DEFAULT_CURSOR ) );
			dialog.dispose();
			// editedImage is still null because load threw, so this call only runs the collection
			// requests.
			releaseImage( editedImage );    // clean up the mess created
			System.gc();
			System.gc();
			showTooBigWarning();
			return;
		}
		catch ( Exception ex )
		{   // bad image file
			showBadImageWarning();
			parent.setCursor( new Cursor( Cursor.DEFAULT_CURSOR ) );
			dialog.dispose();
			return;
		}
		// first check that the uploaded image is the same size or the same size reversed
		// if image size has changed then warn the user and its gonna royally screw things up
		// but its still probably better than crashing
		if ( !checkImageSize( editedImage.getWidth(), editedImage.getHeight() ) )
		{
			releaseImage( editedImage ); 
			dialog.dispose();
			parent.setCursor( new Cursor( Cursor.DEFAULT_CURSOR ) );
			return;
		}
		try
		{
			image.importFrom( image.getFile() );  // resave the image
		}
		catch ( IOException e )
		{   // error reading file
			releaseImage( editedImage );
			dialog.dispose();
			parent.setCursor( new Cursor( Cursor.DEFAULT_CURSOR ) );
			System.err.println( "Could not read file" + e );
			String msg = "<html>There was a problem updating the low resolution images <p>"+
						   ImageMain.programName+". Please press the Edit Image button <p>"+
						   "again, and then the OK button, to attempt to update this <p>"+
						   "image again. If all else fails, add this image to the <p>"+
						   "project again, and replace any orders for the old image <p>"+
						   "with the new image. Also refer to the following error <p><p>"+e;
			DialogUtils.showMessage( parent, msg, "Error Updating Images", 
							 JOptionPane.ERROR_MESSAGE );
			return;
		}
		// file saving done, get rid of all the mess so gc can do its thing
		releaseImage( editedImage );
		dialog.dispose();
		boolean uploadSuccess = true;
		// remoteSource is set only by downloadRemoteImage, which means image.getFile() is
		// currently the local temporary copy.
		if ( remoteSource != null )
		{   // the image was copied from a remote host, so write it back
			uploadSuccess = uploadRemoteImage();
		}
		parent.setCursor( new Cursor( Cursor.DEFAULT_CURSOR ) );
		// After a failed upload the edits stay in the temporary file. uploadRemoteImage has
		// already warned the user, so no success message is shown.
		if ( uploadSuccess )
		{
			SwingUtilities.invokeLater( new Runnable()
			{
				public void run()
				{
					// cool so if that image is diplayed then update the display
					if ( mainWindow.getImagePanel().getImage() == image )
					{
						mainWindow.getImagePanel().showImage( image );	
					}
					if ( flushDialog != null ) 
					{   // refresh the album when called from one
						flushDialog.refresh();
					}
				}
			} );
			DialogUtils.showMessage( parent, "Update Success!", "Success", JOptionPane.INFORMATION_MESSAGE );
		}
	}   // updateImage()

	private void releaseImage( BufferedImage image )
	{
		if ( image != null )
		{
			image.flush();
			image = null;
		}
		// Five rounds of finalization, each followed by two collection requests, all of which the
		// JVM may treat as hints. This can add noticeable delay on every call.
		for(int i = 0; i <5 ; i++ )
		{
			System.runFinalization();
			System.gc();
			System.gc();
		}
	}

	/** Makes sure the image file exists, if it does return true or allows
	 * the user to locate the image file otherwise return false */
	private boolean ensureImageExists()
	{
		if ( image.getFile().exists() )
			return true;
		// Re-checks after each OK. Only Cancel (index 1) leaves the loop. Closing the message
		// returns -1, which asks again.
		while ( true )  //  one or more times
		{
			if ( image.getFile().exists() )
				return true;
			String msg = "<html>The image file is no longer where it was originally located at: <p><p>"+
						   image.getFile().getAbsolutePath()+"<p><p>"+
						   "The image must be in this location if we are going to update <p>"+
						   "it in "+ImageMain.programName+". Please make sure the image name and <p>"+
						   "extension (e.g. .tif or .jpg) are as they are stated above <p>"+
						   "and press the OK button. Press the Cancel button to stop the <p>"+
						   "updating of this image.";
			String[] options = { "OK", "Cancel" };
			int result = JOptionPane.showOptionDialog( parent, msg, "Could Not Locate Image", 
							JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[0] );
			if ( result == 1 ) 
				break;
		}
		return false;
	}   // ensureImageExists();

	/**
	 * Non-modal, so setVisible returns at once and loading continues while "Please Wait..." is
	 * shown. Callers must dispose it.
	 */
	private JDialog createUpdatingDialog()
	{
		final JDialog dialog = new JDialog();
		dialog.setTitle( "Updating" );
		double layout[][] = {
			{ TableLayout.FILL },	// columns
			{ TableLayout.FILL }     // rows
		};
		dialog.getContentPane().setLayout( new TableLayout( layout ) );  // give jpanel the tablelayout
		final JLabel label = new JLabel( "<html><font size=4><b><align=center>Please Wait..." );
		dialog.getContentPane().add( label, "0,0,c,c" );
		int width = 175;
		if ( AppSettings.isMac ) 
		{
			width += 75;
		}
		dialog.setResizable( false );
		dialog.setSize( width, 50 );
		return dialog;
	}   // createUpdatingDialog()

	/** this means that even with allocated all the memory its too big so
	 *  refer them int preferences to allocate more memory
	 */
	private void showTooBigWarning()
	{
		String msg = "<html>WARNING: We were not able to update the image in "+ImageMain.programName+"! <p>"+
					  "The image file was bigger than was possible to hold in memory for <p>"+
					  "updating the low resolution images in "+ImageMain.programName+". You can try <p>"+
					  "to allocate more memory to "+ImageMain.programName+" by going to Preferences <p>" +
					  "under Setup on the main menu, and then selecting System Options.";
		if ( AppSettings.isMac )
		{
			msg = "<html>WARNING: We were not able to update the image in "+ImageMain.programName+"! <p>"+
				  "The image file was bigger than was possible to hold in memory for <p>"+
				  "updating the low resolution images in "+ImageMain.programName+". If you <p>"+
				  "wish to allocate more memory to Digital Studio, and know how to <p>"+
				  "edit a program's Info.plist file please do so. For assistance on <p>"+
				  "this topic please contact our customer support (contact information <p>"+
				  "available at http://www.photodesk.example).";
		}
		DialogUtils.showMessage( parent, msg , "Image Too Big", JOptionPane.ERROR_MESSAGE );
	}   // showTooBigWarning()

	private void showBadImageWarning()
	{   // bad image file, at least warn the user
		String msg = "<html>WARNING: There was an error updating the image in "+ImageMain.programName+"! <p>"+
						"Either the image data is corrupt or the file is not actually <p>"+
						"a valid image file. Please use JPEG, JPEG, TIF, TIFF, image <p>"+
						"files only.";
		DialogUtils.showMessage( parent, msg, "Bad Image File", JOptionPane.ERROR_MESSAGE );
	}   // showBadImageWarning()

	/**
	 * Check that the dimensions of the image just read in were not changed.
	 * @return true if the image was either the same dimensions, or the result of
	 * the rotation dialog if the dimensions are reversed. Otherwise it asks the
	 * user whether to continue, and if so recrops the image and returns true.
	 */
	private boolean checkImageSize( double width, double height )
	{
		Dimension imageDimension = image.getOriginalSize();
		// Both pixel counts must match exactly. Swapped width and height are treated as a
		// rotation, not as a resize.
		if ( imageDimension.getWidth() == width &&
				imageDimension.getHeight() == height )
		{
			return true;
		}
		else if ( imageDimension.getWidth() == height && 
					imageDimension.getHeight() == width )
		{
			return ( new ImageRotationDialog( mainWindow, image, 0 )).accepted;
		}
		String msg = "<html>WARNING: We have detected that the image dimensions have been modified <p>"+
						"outside "+ImageMain.programName+". If you continue, the crops for this image <p>"+
						"will be changed. As a result, you will need to review all of your crops <p>"+
						"for this image.";
		String[] options = new String[]{ "Cancel", "Continue" };
		// Continue is index 1. Cancel or closing the dialog skips the recrop and returns false.
		if ( JOptionPane.showOptionDialog( parent, msg, "Image Size Changed", 
					JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE, null, options, options[1] ) == 1 ) 
		{   // continue
			mainWindow.setCursor( Cursor.WAIT_CURSOR );
			// go through each crop and recrop it so it fills correctly. 
			BufferedImage editedImage = null;
			try
			{
				editedImage = ImageLoader.loadImage( image.getFile() );
				if ( editedImage == null )   // not an image format that can be read
					throw new IOException( "not an image: "+image.getFile() );
			}
			catch ( OutOfMemoryError e )
			{
				System.err.println( " out of memory after updaing image in external editor "+e );
				parent.setCursor( new Cursor( Cursor.DEFAULT_CURSOR ) );
				releaseImage( editedImage );
				System.gc();
				System.gc();
				showTooBigWarning();
				mainWindow.setCursor( Cursor.DEFAULT_CURSOR );
				return false;   // nothing was read, so the crops stay as they are
			}
			catch ( Exception ex )
			{   // bad image file
				showBadImageWarning();
				mainWindow.setCursor( Cursor.DEFAULT_CURSOR );
				return false;
			}

			try
			{
				// resave the image, and recrop every crop based on resolution ratio 
				// reset the original image dimensions based on the reading of the image
				// the turned size follows from this and the image's rotation (getRotatedSize)
				image.updateOriginalInfo();
				image.importFrom( image.getFile() );
				// now reset all the crops
				ArrayList crops = image.getCropSetList();
				CropMask crop = null;
				for ( int i = 0; i < crops.size(); i++ )
				{
					crop = (CropMask)crops.get( i );
					int orientation = CropMask.HORIZONTAL;
					// The crop is rebuilt from the print size of the first order quantity only.
					// Crops that are not in any order get a 1x1 rectangle instead.
					ArrayList quantities = mainWindow.getProject().getCurrentOrder().getQuantitiesForCrop( image, crop );
					if ( quantities.size() > 0 ) 
					{
						PrintSize ps = ((ImageOrder.Qty)quantities.get( 0 )).size;
						double zoomPercent = mainWindow.getImagePanel().getZoom();
						Rectangle2D imgRect = mainWindow.getImagePanel().getViewer().getImageBounds();
						if ( crop.getOrientation() == CropMask.HORIZONTAL )
						{   // landscape
							crop.setCrop( CropMask.fitHorizontal( imgRect, ps.getAspectRatio(), image.getRotatedSize() ) );
							crop.getOrientation();
						}
						else if ( crop.getOrientation() == CropMask.VERTICAL )
						{   // portrait
							crop.setCrop( CropMask.fitVertical( imgRect, ps.getAspectRatio(), image.getRotatedSize() ) );
							crop.getOrientation();
						}
						else if ( crop.getOrientation() == CropMask.SQUARE &&
									ps.getAspectRatio() != 1.0 && 
									orientation != CropMask.SQUARE )
						{   // make it landscape or portrait based on how is was before
							if ( orientation == CropMask.HORIZONTAL )
							{
								crop.setCrop( CropMask.fitHorizontal( imgRect, ps.getAspectRatio(), image.getRotatedSize() ) );
								crop.setOrientation( orientation );
							}
							else 
							{
								crop.setCrop( CropMask.fitVertical( imgRect, ps.getAspectRatio(), image.getRotatedSize() ) );
								crop.setOrientation( orientation );
							}
						}
						else 
						{   // otherwise assume landscape
							crop.setCrop( CropMask.fitHorizontal( imgRect, ps.getAspectRatio(), image.getRotatedSize() ) );
						}
						// see if the image came in bigger than 100% and the crop is greater than
						// zoom so it needs to update the image to lower resolution
						boolean updateResolution = false;
						// A landscape crop on a portrait image (aspect < 1), or a portrait crop on
						// a landscape image (aspect > 1), is flagged.
						if ( ( crop.getOrientation() == CropMask.HORIZONTAL && image.getAspectRatio() < 1 )
								|| ( crop.getOrientation() == CropMask.VERTICAL && image.getAspectRatio() > 1 ) ) 
						{
							updateResolution = true;
						}
						// Zoom is reapplied for manual crops, for crops that are not flagged, and
						// for flagged crops only at about 100% zoom (> .99). For example, a
						// flagged automatic crop at zoom 0.5 keeps its fresh rectangle.
						if ( crop.isZoomLocked() || 
								( !updateResolution  )
								|| ( updateResolution && zoomPercent > .99 ) ) 
						{
							CropMask.applyZoom( crop.getPixelCrop( image.getRotatedSize() ), zoomPercent,
										 mainWindow.getImagePanel().getViewer().getScale(),
										 crop, false );
						}
						CropMaskDialog panel = mainWindow.getImagePanel().getCropEditor();
						if ( panel != null )
						{   // update the crop editor if there is one
							panel.setCrop( crop );
						}
					}	// if this image is being used 
					else 
					{   // its not being used in any orders so just use the defaults
						crop.setCrop( new Rectangle( 1, 1 ) );
					}
					// The image panel is refreshed once per crop, not once after the loop.
					mainWindow.getImagePanel().updateCrops();
					mainWindow.getImagePanel().updateSizes();
					mainWindow.getImagePanel().updateView();
				}   // for each crop
			}
			catch ( IOException e )
			{   // error reading file
				releaseImage( editedImage );
				parent.setCursor( new Cursor( Cursor.DEFAULT_CURSOR ) );
				System.err.println( "Could not read file" + e );
				String msg2 = "<html>There was a problem updating the low resolution images <p>"+
							   ImageMain.programName+". Please press the Edit Image button <p>"+
							   "again, and then the OK button, to attempt to update this <p>"+
							   "image again. If all else fails, add this image to the <p>"+
							   "project again, and replace any orders for the old image <p>"+
							   "with the new image. Also refer to the following error <p><p>"+e;
				DialogUtils.showMessage( parent, msg2, "Error Updating Images", 
								 JOptionPane.ERROR_MESSAGE );
			}
			releaseImage( editedImage );
			mainWindow.getImagePanel().repaint();
			
			mainWindow.getImagePanel().showImage( image );
			mainWindow.getImagePanel().getViewer().reset();
			mainWindow.getImagePanel().invalidate();
			mainWindow.getImagePanel().validate();
			mainWindow.getImagePanel().repaint();
			mainWindow.setCursor( Cursor.DEFAULT_CURSOR );
			return true;
		}
		return false;
	}   // checkImageSize()

	/** ensure that the image is writable. The potential problem would come up because 
	 *  they downloaded an image from a cd and then decided to make it writable 
	 */
	private boolean ensureWritable()
	{
		// A missing file stops the launch with no message. waitForImageLocate has already had its
		// chance to find it.
		if ( !image.getFile().exists() )
		{   // file must have gotten deleted
			return false;
		}
		// first ensure that this image file is on a writeable device
		if ( image.getFile().canWrite() )
			return true;
		String msg = "<html>This high-resolution image is either marked as Read Only, or is located on <p>"+
						"a drive (CD, etc.) that we cannot save to after it has been edited. If <p>"+
						"the image is Read Only, please make it writeable. If the image is on a <p>"+
						"a drive that is not writeable, or you wish to make a copy of your Read <p>"+
						"Only image, press the Copy Image To... button to copy the high-resolution <p>"+
						"to a writeable location. NOTE: The location you copy the image to will <p>"+
						"now be the location the program will try to locate it from, if any orders <p>"+
						"are place for this image. If you wish to cancel this operation, press the <p>"+
						"Cancel button.";
		String[] options = { "Cancel", "Copy Image To..." };
		int result = JOptionPane.showOptionDialog( parent, msg, "Cannot save to location", JOptionPane.YES_NO_OPTION,
						JOptionPane.WARNING_MESSAGE, null, options, options[1] );
		if ( result != 1 ) 
		{   // cancel, or the dialog was closed
			return false;
		}
		File newFile = null;
		// result doubles as the loop flag. It is set to 0 once a usable target is found, and a
		// chooser cancel leaves the method.
		while ( result == 1 )
		{
			JFileChooser chooser = new JFileChooser();
			chooser.setFileSelectionMode( JFileChooser.FILES_AND_DIRECTORIES );
			chooser.setDialogTitle( "Choose Folder to copy image to" );
			if ( chooser.showDialog( parent, "Select" ) != JFileChooser.APPROVE_OPTION )
				return false;  // canceled
			File file = chooser.getSelectedFile();
			// Picking a file uses its folder. The copy always keeps the image's own file name.
			if ( !file.isDirectory() ) 
			{   // get the parent directory instead
				file = file.getParentFile();
			}
			newFile = new File( file, image.getFileName() );
			// The target must not already exist and its folder must be writable, so an existing
			// file is never overwritten.
			if ( !newFile.exists() && newFile.getParentFile().canWrite() ) 
			{
				result = 0;
			}
			else 
			{
				JOptionPane.showMessageDialog( parent, 
											"<html>The location you specifed could not be written to. <p>" +
											"Please try again.", "Could not locate", 
											JOptionPane.WARNING_MESSAGE );
			}
		} // result == 1 && if chose ok then it breaks out

		parent.setCursor( new Cursor( Cursor.WAIT_CURSOR ) );
		try
		{
			FileUtils.copyFile( image.getFile(), newFile );
		}
		catch ( IOException e )
		{
			System.err.println( " THERE WAS AN ERROR COPYING THE IMAGE OFF A CD "+e );
			parent.setCursor( new Cursor( Cursor.DEFAULT_CURSOR ) );
			msg = "<html>There was an error copying the image to its <p>"+
					"new location. Please make sure you have enough room on your <p>"+
					"computers hard drive, and the image has not been moved or <p>"+
					"or modified. If this problem persists, please report the <p>"+
					"following error to PhotoDesk: <p>"+e;
			DialogUtils.showMessage( parent, msg, "ERROR COPYING IMAGE", JOptionPane.ERROR_MESSAGE );
			return false;
		}
		parent.setCursor( new Cursor( Cursor.DEFAULT_CURSOR ) );
		// From now on the item points at the copy. updateOriginalInfo and saveProjectAsync make the
		// project record the new location.
		image.setFile( newFile );
		image.updateOriginalInfo();
		mainWindow.getProject().saveProjectAsync();
		return true;
	}   // ensureWritable()

	/** make sure its not remotely offloaded so if it is then copy the image to
	 * a temporary location during editing and resave it back at the appropriate
	 * time.
	 * Otherwise abort mission and return false
	 */
	private boolean downloadRemoteImage()
	{
		// The temporary copy goes in the "Remote Images" folder under the application directory,
		// named by the image's remote name.
		File temp = new File( AppPaths.DATA_DIR+File.separator+"Remote Images", image.getFileName() );
		if ( !NetworkChecker.downloadFile( image.getFile(), temp ) )
		{   // an error must have occured while reading the file 
			String msg = "<html>An error occurred while reading the image from the remote <p>"+
						"host. Please make sure a PhotoDesk server is running on the <p>"+
						"remote host and try again. <p>";
			// showMessage is used only when showOptionalMessage reports that it did not show the
			// message.
			if ( !DialogUtils.showOptionalMessage( parent, msg, "Unable to Read File", 
							JOptionPane.WARNING_MESSAGE, true ) )
				DialogUtils.showMessage( parent, msg, "Unable to Read File", 
								 JOptionPane.WARNING_MESSAGE );
			return false;
		}
		// The remote path must be saved before setFile replaces it. uploadRemoteImage needs it to
		// write back and restore the item.
		remoteSource = image.getFile();
		image.setFile( temp );    // now make the image local, so we can edit it
		return true;
	}   // downloadRemoteImage()

	/**
	 * writes the image back to the location it was remotely
	 * @return if it was successfully written back
	 */
	private boolean uploadRemoteImage()
	{
		if ( remoteSource != null )
		{   // resave the image back to its location 
			if ( !NetworkChecker.uploadFile( image.getFile(), remoteSource ) )
			{
				String msg = "<html>An error occurred while writing the image back to the remote <p>"+
							"host. Please make sure a PhotoDesk server is running on the <p>"+
							"remote host and try again. <p><p>Your changes have been saved to: <p>"+
							image.getFile()+" <p><p>";
				if ( !DialogUtils.showOptionalMessage( parent, msg, "Unable to Write File", 
								JOptionPane.WARNING_MESSAGE, true ) ) 
					DialogUtils.showMessage( parent, msg, "Unable to Write File", 
									JOptionPane.WARNING_MESSAGE );
				return false;
			}
			else 
			{   // delete the temporary file
				// The temporary copy is deleted only after a successful upload. On failure the
				// item keeps pointing at it, so the path in the message stays valid.
				image.getFile().delete();
				image.setFile( remoteSource );
				remoteSource = null;
				return true;
			}
		}
		// Without a remote source there is nothing to upload, and the result is false.
		return false;
	}   // uploadRemoteImage()

	/**
	 * Waits until image file exists or the image file is remote or the user locates the image
	 */
	private boolean waitForImageLocate()
	{
		boolean offloadImages = AppSettings.isOffloadImages();
		// A download is attempted only when offloading is on and the image is not available. When
		// offloading is off, an unavailable image goes straight to the locate message.
		if ( !image.getFile().exists() && ( !offloadImages 
				|| ( offloadImages && !downloadRemoteImage() ) ) ) 
		{   // the image is not available and could not be fetched from the remote host,
			// so ask the user to locate it
			LocateImageMessage locateImageMessage = new LocateImageMessage( mainWindow, image.getFile(),
					image, new LocateImageText(), true );
			try
			{
				// Runs the locate message on the event dispatch thread and blocks this worker
				// thread until it finishes. Any failure is only logged, and the file check below
				// decides the result.
				SwingUtilities.invokeAndWait( locateImageMessage );
			}
			catch ( InterruptedException e1 )
			{
				System.err.println( " COULD NOT WAIT TO SHOW THE LOCATE IMAGE MESSAGE "+e1);
			}
			catch ( InvocationTargetException e1 )
			{
				System.err.println( " COULD NOT WAIT TO InvocationTargetException "+e1);
			}
			// if they chose to locate it and image exists 
			if ( image.getFile().exists() ) 
				return true;
			// the image still does not exist
			return false;
		}
		return true;
	}   // waitForImageLocate()

	public void actionPerformed( ActionEvent e )
	{
		// Buttons are told apart by the names set in showSetupDialog. Components with no name are
		// ignored.
		Component c = (Component)e.getSource();
		String name = c.getName();
		if ( name == null )
			return;
		if ( name.equals( "locateprogram" ) )
		{   // let them locate the program to edit in
			locateProgram();
		}
		else if ( name.equals( "testopeningimages" ) ) 
		{   // test opening the image just to make sure it was setup correctly
			// if no program set then notify them
			if ( "".equals( AppSettings.getEditorPath() ) ) 
			{
				DialogUtils.showMessage( setupDialog, 
								 "<html>Please select a program first by pressing <p>"+
								 "the Locate Program button.", "Locate Program First", 
								 JOptionPane.WARNING_MESSAGE );
				return;
			}
			// Test mode launches the editor but never asks for OK, so the image is not reloaded or
			// updated.
			openInExternalEditor( true );
		}
		else if ( name.equals( "close" ) )
		{   // close
			closeSetup();
		}
	}   // actionPerformed

	/** Wording of the prompt when the user cancels locating the image: 0 goes on locating. */
	private class LocateImageText implements LocateImageMessage.CancelDialogText
	{
		public String getTitle() { return "Cancel Editing?"; }
		public String getMessage() { return "The image must be located before it can be edited.\n"+
											"Do you want to stop editing it?"; }
		public String[] getOptions() { return new String[] { "Continue locating file", "Cancel editing" }; }
		public int getDefaultOption() { return 0; }
		public int getCancelOption() { return 1; }
	}

}   // class definition
