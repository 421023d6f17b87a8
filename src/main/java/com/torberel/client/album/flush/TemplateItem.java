/*
 * Represents one template folder as a 140-pixel tile, reading the template's name, aspect ratio,
 * image count and lid from the folder's description.txt at construction. paint loads thumb.jpg
 * from the same folder on every repaint and draws the name beneath it. Each edit method prompts
 * the user for one value and writes all four values back through saveDescription, in the layout
 * loadDescription reads. The match methods and equals compare templates by these values and by
 * folder.
 */
package com.torberel.client.album.flush;

import com.torberel.utils.ImageLoader;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;

import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * List item holding a template's thumbnail image and name.
 */
public class TemplateItem extends JPanel
{
	/**
	 * Line ending used when writing description.txt.
	 */
	public static final String NEWLINE = "\r\n";
	/**
	 * Defaults are kept when description.txt lacks the matching line; lid stays empty unless a
	 * non-blank fourth line or editLid sets it.
	 */
	private String name = "Template Name Here";
	private File dir = null;
	/**
	 * Zero means no ratio is recorded, which matchesAspectRatio callers can also pass as a
	 * wildcard.
	 */
	private double aspectRatio = 0;
	private int imageCount = 0;
	private String lid = "";

	public TemplateItem( File dir )
	{
		this.dir = dir;
		setPreferredSize(new Dimension(140,140));
		setBackground( Color.black );
		loadDescription();
	}

	public void paint( Graphics g )
	{
		super.paint( g );

		g.setColor( getBackground() );
		g.fillRect( 0, 0, getSize().width, getSize().height );

		BufferedImage image = null;
		File thumb = new File( dir, "thumb.jpg" );
		// A missing or empty thumb.jpg leaves only the background fill, with no name drawn either.
		if( !thumb.exists() || thumb.length() == 0 )
			return;

		// Loading errors are ignored and likewise leave the tile without an image or a name.
		try {
			image = ImageLoader.loadImage( thumb );
		}
		catch( Exception e ) {}

		if( image != null )
		{
			int width = image.getWidth();
			int height = image.getHeight();
			int cornerX = ( getWidth() - width ) / 2;
			int cornerY = ( getHeight() - height ) / 2;

			g.drawImage( image, cornerX, cornerY - 3, width, height, this );

			if( name != null )
			{
				g.setColor( Color.white );
				g.setFont( new Font( "Ariel", Font.PLAIN, 10 ) );
				FontMetrics fm = g.getFontMetrics();

				// Names wider than the 140-pixel tile at size 10 drop to size 9; no further
				// shrinking or clipping is done.
				if( fm.getStringBounds( name, g ).getWidth() > 140 )
				{
					g.setFont( new Font( "Ariel", Font.PLAIN, 9 ) );
					fm = g.getFontMetrics();
					fm.getStringBounds( name, g );
				}

				g.drawString( name,
							  getWidth() / 2 - fm.stringWidth( name ) / 2,
							  getHeight()  - fm.getMaxDescent()+1 );
			}
		}
	}

	/**
	 * A ratio of 0 matches any template. Otherwise the stored value must equal the ratio or its
	 * reciprocal exactly, so 0.5 matches a stored 2.0 because 1/0.5 is exactly 2.0.
	 */
	public boolean matchesAspectRatio( double ratio )
	{
		if( ratio == 0 || ratio == aspectRatio || 1/ratio == aspectRatio ) return true;
		else return false;
	}
	
	/**
	 * A count of 0 acts as a wildcard.
	 */
	public boolean matchesImageCount( int count )
	{
		if( count == 0 || imageCount == count )
			return true;
		else
			return false;
	}

	public File getDirectory()
	{
		return dir;
	}

	public String getLid()
	{
		return lid;
	}

	public double getAspectRatio()
	{
		return aspectRatio;
	}
	
	public int getImageCount()
	{
		return imageCount;
	}

	public String getTemplateName() { return name; }
	public File getTemplateFile()
	{
		return new File( dir, "template.xml" );
	}

	public String toString()
	{
		return name;
	}

	/**
	 * The colour shows as the selection because paint fills the whole tile with the background.
	 */
	public void setSelected( boolean selected )
	{
		setBackground( selected ? Color.blue : Color.black );
	}

	/**
	 * Reads up to four lines in order: name, aspect ratio, image count, lid. A missing file is
	 * printed and all defaults are kept; a blank or absent line keeps that field's default, but an
	 * empty file sets the name to null. A non-numeric ratio or count throws NumberFormatException
	 * out of the constructor. Returns the last line read.
	 */
	private String loadDescription()
	{
		String line = "";
		BufferedReader in = null;

		try
		{
			in = new BufferedReader( new FileReader( new File( dir, "description.txt" ) ) );

			name = in.readLine();
			line = in.readLine();

			if(line !=null && !"".equals(line))
				aspectRatio = Double.parseDouble(line);
			
			line = in.readLine();
			
			if(line !=null && !"".equals(line))
				imageCount = Integer.parseInt(line);
					
			line = in.readLine();

			if( line !=null && !"".equals( line ) )
				lid = line;
		}
		
		catch (IOException ioe)
		{
			ioe.printStackTrace();
		}
		finally
		{
			try
			{
				if (in != null) in.close();
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
			}
		}

		return line;
	}

	/**
	 * Cancelling the first prompt keeps the old name, and empty answers prompt again; the new name
	 * is written at once along with the other three values.
	 */
	public void editName()
	{
		String message = "Please enter in a new name:";
		String name = JOptionPane.showInputDialog( this, message );
		if( name == null ) return;

		while( "".equals( name ) )
			name = JOptionPane.showInputDialog( this, message );

		this.name = name;
		saveDescription();
	}

	public void editImageCount()
	{
		String message = "Please enter in the number of images:";
		String countStr = JOptionPane.showInputDialog( this, message );
		if( countStr == null ) return;
		
		while( "".equals( countStr ) )
			countStr = JOptionPane.showInputDialog( this, message );				
		
		// A non-numeric answer throws NumberFormatException here, before anything is saved.
		imageCount = Integer.parseInt(countStr);
		saveDescription();
	}

	public void editAspectRatio()
	{
		String message = "Please enter in the template aspect ratio:";
		String aspectRatioStr = JOptionPane.showInputDialog( this, message );
		if( aspectRatioStr == null ) return;
		
		while( "".equals( aspectRatioStr ) )
			aspectRatioStr = JOptionPane.showInputDialog( this, message );				
		
		// A non-numeric answer throws NumberFormatException here, before anything is saved.
		aspectRatio = Double.parseDouble(aspectRatioStr);
		saveDescription();
	}

	public void editLid()
	{
		String message = "LID:";
		String lid = JOptionPane.showInputDialog( this, message );		
		if( lid == null ) return;

		while( "".equals( lid ) )
			lid = JOptionPane.showInputDialog( this, message );					
		
		this.lid = lid == null ? "" : lid;
		saveDescription();
	}
	
	/**
	 * True once a non-empty lid has been loaded or entered.
	 */
	public boolean hasLid()
	{
		return !"".equals( lid );
	}

	/**
	 * Overwrites description.txt with four CRLF-terminated lines in the order loadDescription
	 * reads. A name Wedding with ratio 1.5, count 3 and no lid gives Wedding, 1.5, 3 and an empty
	 * line, which reads back to the same values.
	 */
	private void saveDescription()
	{
		OutputStreamWriter out = null;
		try
		{
			out = new FileWriter( new File( dir, "description.txt" ) );
			out.write( name + NEWLINE );
			out.write( aspectRatio + NEWLINE );
			out.write( imageCount + NEWLINE);
			out.write( lid + NEWLINE );
		}
		catch( IOException ioe )
		{
			ioe.printStackTrace();
		}
		finally
		{
			try
			{
				if (out != null) out.close();
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
			}
		}
	}
	
	// Compares TemplateItems
	public boolean equals( Object compare )
	{
		// Equal when both items have the same lid, a matching aspect ratio and count, and the same
		// folder. The ratio and count checks run on the other item, so a 0 ratio or count on this
		// item matches whatever the other holds.
		boolean result = false;
		
		if( !( compare instanceof TemplateItem) )
			return false;
			
		TemplateItem one = (TemplateItem) compare;

		if( one == this )
			return true;
		
		result = one.getLid().equals(this.getLid()) && 
 					one.matchesAspectRatio(this.aspectRatio) && 
 						one.matchesImageCount(this.imageCount) && 
 							one.getDirectory().equals(this.getDirectory()); 
		
		return result;
	}
}
