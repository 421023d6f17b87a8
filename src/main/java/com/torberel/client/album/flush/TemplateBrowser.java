/*
 * Shows the project's composite templates as a horizontally scrolling row of thumbnails and keeps
 * a cursor over them for next, previous and current lookups. The two-argument constructor and
 * reset register the panel as a listener on the project's composite group and on the album app,
 * then schedule buildLayout on the event thread. buildLayout adds the Save As Template and Import
 * buttons and fills in the thumbnails. Group changes call refresh, which rebuilds the thumbnails
 * in place. A double-click on a thumbnail moves the cursor there and asks the app to open that
 * template.
 */
package com.torberel.client.album.flush;

import com.torberel.ui.FlowPanel;
import com.torberel.utils.AppSettings;
import com.torberel.utils.ImageItem;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;

import info.clearthought.layout.TableLayout;

/**
 * Panel that displays the composite templates as thumbnails.
 */
public class TemplateBrowser extends JPanel
implements ActionListener, MouseListener, AlbumApp.CompositeUpdated, 
			com.torberel.client.group.ImageGroup.ImageGroupListener
{
	protected AlbumApp app = null;
	protected com.torberel.client.ImageProject project = null;
	protected FlowPanel thumbnailPanel =null;
	protected JScrollPane scrollPane = null;
	/**
	 * Thumbnail components in display order; index points into this list and must be checked
	 * against its size before use.
	 */
	protected ArrayList thumbnails = new ArrayList();
	/**
	 * Cursor used by the navigation methods; incrementIndex and decrementIndex do not clamp it.
	 */
	protected int index = 0;
	
	/**
	 * Leaves app and project null and schedules no layout; reset must supply them before the panel
	 * shows anything.
	 */
	public TemplateBrowser()
	{
	}

	public TemplateBrowser( AlbumApp albumApp, com.torberel.client.ImageProject imageProject )
	{
		app = albumApp;
		project = imageProject;

		if( imageProject != null )
		{
			com.torberel.client.group.ImageGroup group = imageProject.getCompositeGroup();
			if( group != null )
				group.addListener( this );
		}

		// albumApp is dereferenced here, so it must not be null, even though the project may be.
		albumApp.addCompositeListener( this );

		// The layout is built later on the event thread, so the constructor returns before
		// thumbnails load. An OutOfMemoryError while loading them is passed to the editor.
		Runnable layout = new Runnable() {
			public void run()
			{
				try {
					buildLayout();
				}
				catch( OutOfMemoryError oome )
				{
					app.handleOutOfMemory();
				}
			}
		};
		SwingUtilities.invokeLater( layout );
	}

	/**
	 * Builds up the layout manager.
	 */
	protected void buildLayout()
	{
		// A reset builds the layout again: the one built before goes first.
		removeAll();

		// Two columns (a 5-pixel margin, then the rest) and four rows: a 20- or 22-pixel button
		// row between zero-height spacers, with the thumbnails filling the remainder.
		double size[][] = {{5, TableLayout.FILL}, {0,AppSettings.largeComponents ? 22 : 20,0,TableLayout.FILL}};
		setLayout( new TableLayout(size) );

		// Each button column sits between 40 pixel gaps.
		double[][] leftPanelLayout = { {40,TableLayout.PREFERRED,40,TableLayout.PREFERRED,TableLayout.FILL},
										{TableLayout.FILL } };

		JPanel leftButtons = new JPanel( new TableLayout(leftPanelLayout) );
		JButton saveAsTemplate = new JButton( "Save As Template" );
		saveAsTemplate.addActionListener( this );
		saveAsTemplate.setActionCommand( "saveastemplate" );
		leftButtons.add( saveAsTemplate, "1,0" );

		JButton importPsd = new JButton( "<html>Import Photoshop<font size=1>(TM)</font> File" );
		importPsd.addActionListener( this );
		importPsd.setActionCommand( "importphotoshopfile" );
		leftButtons.add( importPsd, "3,0" );

		add( leftButtons, "1,1" );

		// Each build creates a fresh list and panel; the old components were removed by removeAll
		// above.
		thumbnails = new ArrayList();
		thumbnailPanel = new FlowPanel( new FlowLayout( FlowLayout.LEFT ) );
		thumbnailPanel.setMaxWidth(140);
		thumbnailPanel.setBackground( Color.white );

		// Without a project the panel stays empty, because refreshThumbnails reads the project's
		// composite group.
		if(project != null)
			refreshThumbnails();

		scrollPane = new JScrollPane( thumbnailPanel );
		// Thumbnails flow in a single row and scroll sideways only.
		scrollPane.setVerticalScrollBarPolicy( ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER );
		scrollPane.setHorizontalScrollBarPolicy( ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS );
		add( scrollPane, "0,3,1,3" );

		validate();
	}

	/**
	 * Keeps the panel and the thumbnails list in step, so list positions match what the user sees.
	 * The file passed as dir is a template.xml path, or null when the image has no template
	 * folder.
	 */
	public void addThumbnail( File dir, ImageItem item ) throws Exception
	{
		Thumbnails thumb = new Thumbnails( item, dir, 140 );
		thumb.addMouseListener( this );
		thumbnailPanel.add( thumb );
		thumbnails.add( thumb );
	}

	/**
	 * First maps each image that has a live template folder to its template.xml, then walks the
	 * composite group in the group's own order, so display order follows the group rather than the
	 * directory listing. The caller must clear the panel's old children first.
	 */
	protected void refreshThumbnails()
	{
		thumbnails.clear();

		// listFiles returns null when the directory is missing or unreadable, which leaves the map
		// empty.
		File[] files = app.getTemplatesDirectory().listFiles();
		Map images = new HashMap();

		if( files != null )
		{
			for( int c = 0; c < files.length; ++c )
			{
				// Skips the Images folder and plain files; every other folder is checked as a
				// possible template.
				if( files[c].getName().equals( "Images" ) || !files[c].isDirectory() )
					continue;

				ImageItem item = readTemplate( files[c] );
				if( item == null || !CompositeTemplates.isTemplateDirectory( files[c] ) || item.isTrashed() )
					continue;

				images.put( item, new File( files[c], "template.xml" ) );
			}
		}

		ArrayList all_images = project.getCompositeGroup().getImages();

		// Every group image gets a thumbnail, even one with no map entry; a failure for one image
		// is printed and the rest still load.
		for( int c = 0; c < all_images.size(); ++c )
		{
			try {
				ImageItem item = (ImageItem)all_images.get(c);
				addThumbnail( (File)images.get(item), item );
			}
			catch( Exception e )
			{
				e.printStackTrace();
			}
		}

		// The list may have shrunk: an index past its end moves to the last thumbnail.
		if( index >= thumbnails.size() )
			selectLast();
	}
	
	/**
	 * Returns the project image that belongs to the template stored in the given directory,
	 * or null if the directory names no image.
	 */
	private ImageItem readTemplate( File dir )
	{
		if( CompositeTemplates.getImageId( dir ) == null )
			return null;

		return project.getImageById( CompositeTemplates.getImageId( dir ) );
	}

	/**
	 * Any change to the composite group rebuilds the row of thumbnails.
	 */
	public void groupChanged( com.torberel.client.group.ImageGroup g )
	{
		refresh( null );
	}

	public void actionPerformed( ActionEvent ae )
	{
		String cmd = ae.getActionCommand();
		if (cmd == null) return;
		else if (cmd.equals("open")) { }
		else if (cmd.equals("importphotoshopfile")) { app.getController().importPsd(); }
		else if (cmd.equals("saveastemplate")) app.saveAsTemplate();
	}
	/**
	 * Needs buildLayout to have run first, since thumbnailPanel and scrollPane are created there.
	 * It clears the panel because refreshThumbnails only clears the list, then revalidates so the
	 * scroll width fits the new count.
	 */
	public void refresh( Album albumToSelect )
	{
		// remove all entries from panel
		thumbnailPanel.removeAll();
		refreshThumbnails();
		scrollPane.getViewport().revalidate();
		scrollPane.revalidate();
		thumbnailPanel.doLayout();
		thumbnailPanel.invalidate();
		thumbnailPanel.validate();
		thumbnailPanel.repaint();
		repaint();
	}

	/**
	 * Moves the cursor only when a next thumbnail exists: with three thumbnails and index 2, it
	 * returns null and index stays 2.
	 */
	public File nextFile()
	{
		if (index +1 >= thumbnails.size()) return null;
		index++;
		return ((Thumbnails)thumbnails.get(index)).getFile();
	}

	/**
	 * Mirror of nextFile in the other direction; at index 0 it returns null and leaves the cursor
	 * alone.
	 */
	public File previousFile()
	{
		if (index -1 < 0) return null;
		index--;
		return ((Thumbnails)thumbnails.get(index)).getFile();
	}

	public File currentFile()
	{
		if (index >= 0 && index < thumbnails.size())
			return ((Thumbnails)thumbnails.get(index)).getFile();
		return null;
	}

	/**
	 * An empty list leaves index at 0 rather than -1.
	 */
	public void selectLast() 
	{ 
		index = thumbnails.size() - 1;
		index = index < 0 ? 0 : index;
	}

	public int count() {return thumbnails.size(); }
	public boolean hasNext() {
		if( ( index + 1 ) < thumbnails.size() ) return true;
		return false;
	}
	public boolean hasPrevious()
	{
		if (index -1  >= 0) return true;
		return false;
	}

	/**
	 * Neither method checks bounds; currentFile returns null when the cursor has left the range.
	 */
	public void incrementIndex() {index++;}
	public void decrementIndex() {index--;}

	public void mouseEntered( MouseEvent e ) {}
	public void mouseExited( MouseEvent e ) {}
	public void mouseClicked( MouseEvent e ) {}
	public void mousePressed( MouseEvent e ) {}
	/**
	 * Only a multi-click release on a thumbnail acts: the cursor moves to it and the app opens its
	 * template file.
	 */
	public void mouseReleased( MouseEvent e )
	{
		if( e.getClickCount() > 1 && e.getSource() instanceof Thumbnails)
		{
			index = thumbnails.indexOf( e.getSource() );
			app.openTemplate( ((Thumbnails)e.getSource()).getFile() );
		}
	}

	public void reset( com.torberel.client.ImageProject imageProject, AlbumApp albumApp )
	{
		// Without a project the panel is emptied, but the previous editor and project stay assigned.
		if(imageProject == null)
		{
			removeAll();
			invalidate();
			validate();
			repaint();
		}

		// Listeners are added again on each call with a project, and the layout is rebuilt later
		// on the event thread, as in the constructor.
		if( imageProject != null )
		{
			app = albumApp;
			project = imageProject;

			if( imageProject != null )
			{
				com.torberel.client.group.ImageGroup group = imageProject.getCompositeGroup();
				if( group != null )
					group.addListener( this );
			}

			albumApp.addCompositeListener( this );

			Runnable layout = new Runnable() {
				public void run()
				{
					try {
						buildLayout();
					}
					catch( OutOfMemoryError oome )
					{
						app.handleOutOfMemory();
					}
				}
			};
			SwingUtilities.invokeLater( layout );
		}
	}

    /**
     * Fixed-size square tile showing an image's thumbnail with its name along the bottom; file
     * holds the template.xml path given to it.
     */
    private class Thumbnails extends JPanel
    {
        private File file = null;
        private BufferedImage image = null;
        private String label = "Temlate Name Here";

        public Thumbnails( ImageItem item, File dir, final int size )
        {
            setOpaque( true );

			file = dir;
            setPreferredSize(new Dimension(size,size));
            setBackground( Color.black );
            label = item.getName();
            image = item.getThumbnail();
        }

        /**
         * Fills the whole tile with the background, then centres the thumbnail 3 pixels above
         * middle: a 100 by 80 image in a 140 tile is drawn at (20, 27). The name is drawn only
         * when an image exists.
         */
        public void paint( Graphics g )
        {
            super.paint( g );
            g.setColor( getBackground() );
            g.fillRect( 0, 0, getSize().width, getSize().height );

            if( image != null )
            {
                int width = image.getWidth();
                int height = image.getHeight();
                int cornerX = ( getWidth() - width ) / 2;
                int cornerY = ( getHeight() - height ) / 2;

                g.drawImage( image, cornerX, cornerY - 3, width, height, this );

                if( label != null )
                {
                    g.setFont( new Font( "Ariel", Font.PLAIN, 10 ) );
                    g.setColor( Color.white );
                    FontMetrics fm = g.getFontMetrics();
                    g.drawString( label,
                                  getWidth() / 2 - fm.stringWidth( label ) / 2,
                                  getHeight()  - fm.getMaxDescent()+1 );
                }
            }
        }

		public File getFile()
		{
			return file;
		}
	}
}
