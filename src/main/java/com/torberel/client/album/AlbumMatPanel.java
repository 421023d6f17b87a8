package com.torberel.client.album;

import com.torberel.client.AlbumDropHandler;
import com.torberel.client.ImageMain;
import com.torberel.client.ImageTransferable;
import com.torberel.client.Order;
import com.torberel.utils.AppSettings;
import com.torberel.utils.CropMask;
import com.torberel.utils.DialogUtils;
import com.torberel.utils.DragDropController;
import com.torberel.utils.ImageItem;
import com.torberel.utils.PrintSize;
import com.torberel.utils.XmlUtil;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.Autoscroll;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;

import org.xml.sax.SAXException;

/**
 * An album page panel that holds mat images, lets images be dropped onto its locations
 * and dragged between mats, and saves its layout as xml.
 */
public class AlbumMatPanel extends MatPanel
		implements AlbumDropHandler.AlbumImageDropped, AlbumDropHandler.DnDListener, CropMask.CropSetSavedNotify,
		DragGestureListener, DragSourceListener, DragDropController.DnDSource, Autoscroll
{
	final String panoramaNote = "<html><p>PLEASE NOTE: This operation will cause a panorama to appear on separate pages.</p>"
			+ "<p> Choose OK to continue the operation, or Cancel to leave the seleted mat in its current location.</p></html>";
	final String capacityNote = "<html><p>PLEASE NOTE: This album has reached the maximum number of pages</p>"
			+ "<p>recommended by the album company. We allow you to continue adding</p>"
			+ "<p>pages, but it is up to y to make sure you can fit the additional</p>" + "<p>pages into the physical album.</p></html>";
	final String capacityTitle = "Recommended capacity reached";
	final String insertTitle = "Insert Mat Operation";
	final String removeTitle = "Remove Mat Operation";
	final String moveTitle = "Move Mat Operation";

	protected DialogHost dialogOwner = null;
	protected AlbumEditor album = null;
	/** The layout info taken from the album. */
	private LayoutInfo layoutCache = null;
	/** The unique id of this mat page, saved as its mat id. */
	protected String layoutId = null;
	/** The images currently in the panel, looked up by location. */
	public Map imagesByLocation = null;
	/** The relative sizes and placements of the images in this panel. */
	public Map placements = null;
	/** The alternate layout templates, looked up by number of images. */
	protected Map layoutTemplates = null;
	/** A map of crop set IDs in use by the images in this panel looked up by location. */
	public Map cropSetIds = null;
	/** The hover location. */
	protected String hoverLocation = null;
	/** Status text for this mat panel. */
	public String statusText = null;
	/** A contextual menu for this album page. */
	public JPopupMenu contextMenu = null;
	/** The location of the last menu click. */
	public Point menuPoint = null;
	/** If this album page panel holds sub page panels store them here. */
	protected List subPanels = null;
	/** Refreshes the sub panels and saves the xml for this mat. */
	protected SaveMatPage saver = null;
	/** Updates the order for this mat panel. */
	protected UpdateOrder orderUpdater = null;
	/** A reference to this, used to pass this to inner classes. */
	public AlbumMatPanel self = null;
	/** The background color of the mat panel without highlighting. */
	protected Color baseColor = null;
	/** Color used to higlight mat panel hover area. */
	protected Color highlightColor = null;
	/** The page number of this mat panel. */
	private String pageLabel = "";
	/** The mat identifier, for display and user reference. */
	private String matId = null;
	/** An array to hold a potential swap move that could not be performed, but might be to
	 *  an empty spot in the layout.
	 *  0 - is the ImageItem
	 *  1 - is the id of the panel the image was dragged from. */
	protected Object[] pendingSwap = new Object[2];
	/** A flag showing if an image of this matPanel is currently being dragged */
	protected boolean dragging = false;
	/** A falg showing that the mouse has been pressed and is currently down. */
	protected boolean pressed = false;
	/** The time the mouse was last pressed, used to detect a long press. */
	private long pressTime = 0;
	/** Used to store temporary crop set copies when replacing images in a layout, such
	 *  as when selecting a new page layout. */
	private HashMap cropSetCopies = new HashMap();
	/** Like cropSetCopies, used to store temporary copies of the file keys of the images
	 *  used by this mat panel. */
	private HashMap fileKeys = new HashMap();
	/** Like cropSetCopies, used to store temporary copies of the keys for the image print files. */
	private HashMap printKeys = new HashMap();


	// keys used for building XML document
	/** The key used to denote this mat panel's mat id. */
	public static final String MAT_ID_KEY = "MatID";
	/** The key used denote this mat panel's layoutId. */
	public static final String LAYOUT_ID_KEY = "LayoutID";
	/** The XML key used for CROP_SET_ID. */
	public static final String CROP_SET_ID_KEY = "CropSetID";
	/** The XML key used for MAT_IMAGE_NAME. */
	public static final String MAT_IMAGE_NAME_KEY = "MatImageName";
	/** The XML key used for IMAGE_X. */
	public static final String IMAGE_X_KEY = "ImageX";
	/** The XML key used for IMAGE_Y. */
	public static final String IMAGE_Y_KEY = "ImageY";
	/** The XML key used for IMAGE_W. */
	public static final String IMAGE_W_KEY = "ImageW";
	/** The XML key used for IMAGE_H. */
	public static final String IMAGE_H_KEY = "ImageH";
	/** The XML key used for MAT_IMAGE. */
	public static final String MAT_IMAGE_KEY = "MatImage";
	/** The XML key used for LOCATION_ID. */
	public static final String LOCATION_ID_KEY = "LocationID";


	/** Creates an empty mat panel with a newly generated id. */
	public AlbumMatPanel(AlbumEditor editor, Map layouts, String key, Dimension size, Dimension oSize, Dimension maxSize, Color bg)
	{
		super(layouts, key, size, oSize, maxSize);
		album = editor;
		layoutCache = album.layoutInfo;
		layoutId = generateId();
		self = this;
		setBackground(bg);
		baseColor = bg;
		updateHighlightColor();
		setLayoutKey(key);
		// Keys sort in reverse order. Painting, saving and the layout passes all walk
		// imagesByLocation in this order.
		imagesByLocation = new TreeMap(Collections.reverseOrder());
		placements = new HashMap();
		cropSetIds = new HashMap();
		subPanels = new ArrayList();
		this.addClickListener();
		orderUpdater = new UpdateOrder();
		saver = new SaveMatPage();
		setupDragAndDrop();
		ToolTipManager.sharedInstance().registerComponent(this);
		dialogOwner = album.main.getFullScreenHost();
	}


	/** Constructor for creating a mat panel from saved xml */
	public AlbumMatPanel(AlbumEditor editor, String layoutUid, Map layouts, Dimension size, Dimension oSize, Dimension maxSize, Map m, Color bg)
	{
		// The layout key comes from the saved LayoutID entry. The inherited key is then given to
		// setLayoutKey below.
		super(layouts, (String) m.get(LAYOUT_ID_KEY), size, oSize, maxSize);
		layoutId = layoutUid;
		album = editor;
		layoutCache = album.layoutInfo;
		self = this;
		setBackground(bg);
		baseColor = bg;
		updateHighlightColor();
		orderUpdater = new UpdateOrder();
		setLayoutKey(key);
		subPanels = new ArrayList();
		imagesByLocation = new TreeMap(Collections.reverseOrder());
		placements = new HashMap();
		cropSetIds = new HashMap();
		boolean dupCS = false;

		if(m.containsKey("NumberOfImages"))
		{
			ImageItem thisImage = null;

			// Entries are indexed per image, as LocationID0, MatImageName0 and so on, and read
			// from the highest index down.
			int numImages = Integer.valueOf((String) m.get("NumberOfImages")).intValue();
			String locationKey = null;
			String imageName = null;
			String csKey = null;
			CropMask cs = null;

			for(int i = numImages-1; i >= 0; i--) {
				locationKey = (String) m.get(LOCATION_ID_KEY + i);
				imageName = (String) m.get(MAT_IMAGE_NAME_KEY + i);
				thisImage = album.main.getCurrentProject().getImageById(imageName);
				if(thisImage==null)
				{
					// A name not found is looked up again with a leading space.
					thisImage = album.main.getCurrentProject().getImageById(" " + imageName);
				}
				if(thisImage!=null)
				{
					csKey = (String) m.get(CROP_SET_ID_KEY + i);
					cs = thisImage.getCropSet(new Long(csKey));
				}
				// An image whose crop set cannot be found is left off the page.
				if(thisImage!=null && cs!=null) {
					putImage(locationKey, thisImage);
					cs.addSaveListener(this);
					cropSetIds.put(locationKey, new Long(csKey));
					fitImageToLocation(thisImage, locationKey, cs);
					album.registerImage(thisImage.getKey());
				}
				else
				{
					dupCS = true;
					System.err.println( "REMOVING IMAGE FROM ALBUM BECUASE CROPSET DOES NOT EXIST !!! YOU MIGHT WANT TO CHECK ALBUM MAT PAGE LN ~187 " );
					System.err.println("IMAGE :" + thisImage + " crop id " + csKey);
				}				
			}
		}

		this.addClickListener();
		setupDragAndDrop();
		saver = new SaveMatPage();
		// The page is rewritten so the saved xml no longer lists the images that were left out.
		if(dupCS)
		{
			// a crop set was not there so the image was left out - resave the album page
			saveLayout();
		}

		ToolTipManager.sharedInstance().registerComponent(this);
		dialogOwner = album.main.getFullScreenHost();
	}

	private void setupDragAndDrop()
	{
		// enable drop support
		AlbumDropHandler dropHandler = new AlbumDropHandler(this);
		this.setDropTarget(new DropTarget(this, dropHandler));
		dropHandler.setDropTarget(getDropTarget());
		dropHandler.addDropListener(this);

		// enable drag support
		DragSource dragSource = DragSource.getDefaultDragSource();
		dragSource.createDefaultDragGestureRecognizer(this, DnDConstants.ACTION_COPY_OR_MOVE, this);
	}

	public void dragDropEnd(DragSourceDropEvent e)
	{
		hoverLocation = null;
		clearHover();
		dragging = false;
		setDragging(false);
		repaint();
	}

	public void dragEnter(DragSourceDragEvent dsde)
	{}

	public void dragExit(DragSourceEvent dse)
	{}

	public void dragOver(DragSourceDragEvent dsde)
	{}

	public void dropActionChanged(DragSourceDragEvent dsde)
	{}

	public void dragGestureRecognized(DragGestureEvent e)
	{
		// Only one drag per panel at a time. dragDropEnd and endDrag clear the flag.
		if(dragging) return;

		String loc = locationAt(e.getDragOrigin());

		if(loc == null) {
			return;
		}

		if(!imagesByLocation.containsKey(loc)) {
			return;
		}

		ImageItem dragged = (ImageItem) imagesByLocation.get(loc);

		dragging = true;
		setDragging(true);
		pressed = false;
		// On X Windows a long press opens the context menu, which is hidden once a drag starts.
		if(AppSettings.isXWindows && contextMenu!=null)
		{
			contextMenu.setVisible(false);
		}
		e.startDrag(DragSource.DefaultMoveDrop, null, new Point(0, 0), new ImageTransferable(dragged, this, loc), this);
	}

	public Transferable startDrag(Point dragOrigin)
	{
		// null tells the caller there is nothing to drag at the point.
		if(dragging) return null;
		String loc = locationAt(dragOrigin);

		if(loc == null) {
			return null;
		}

		if(!imagesByLocation.containsKey(loc)) {
			return null;
		}

		ImageItem dragged = (ImageItem) imagesByLocation.get(loc);

		dragging = true;
		setDragging(true);
		pressed = false;
		if(AppSettings.isXWindows && contextMenu!=null)
		{
			contextMenu.setVisible(false);
		}
		return new ImageTransferable(dragged, this, loc);
	}

	public void endDrag(Point dragOrigin)
	{
		hoverLocation = null;
		clearHover();
		dragging = false;
		setDragging(false);
		repaint();
	}

	public void setDragging(boolean dragging)
	{
		MatPanel p = null;
		for(Iterator iter = subPanels.iterator(); iter.hasNext();) {
			p = (MatPanel) iter.next();
			if(p instanceof PagePanel) {
				((PagePanel) p).showDragging(dragging);
			} else if(p instanceof SpreadPanel) {
				((SpreadPanel) p).showDragging(dragging);
			}
		}
	}

	protected void addClickListener(){
		this.addMouseListener(new MouseAdapter(){

			public void mouseClicked(MouseEvent e){
				// The wait cursor also disables input on the full-screen host (see setCursorType),
				// so every path must end by setting the default cursor.
				setCursorType(Cursor.WAIT_CURSOR);
				
				if(e.getClickCount() == 2){
					if(!album.main.getFullScreenHost().isActive()){
						String loc = locationAt(e.getPoint());
						if(loc != null) {
							if(imagesByLocation.containsKey(loc)){
								album.main.openImage(imagesByLocation.get(loc));
								Long csId = (Long) cropSetIds.get(loc);
								CropMask cs = ((ImageItem) imagesByLocation.get(loc)).getCropSet(csId);
								album.main.getCropEditor().showCropMask(cs);
								setCursorType(Cursor.DEFAULT_CURSOR);
								return;
							}
						} else {
							// The user clicked outside every location, so show the
							// page layout chooser.
							selectPageLayout();
						}
					} else {
						showFullScreen(2);
						ImageMain.instance.getFullScreenHost().getWindow().repaint();
					}
				} else if(e.getClickCount() == 1){
					if(ImageMain.instance.getFullScreenHost().isActive() && e.isShiftDown()){
						showFullScreen(2);
						ImageMain.instance.getFullScreenHost().getWindow().repaint();
					} else if(!ImageMain.instance.getFullScreenHost().isActive() && e.isShiftDown()){
						album.showFullScreen(self, true);
					}
				}
				setCursorType(Cursor.DEFAULT_CURSOR);
			}

			public void mouseReleased(MouseEvent e)
			{
				// A control-click counts as a popup trigger unless a drag is under way.
				if(!e.isPopupTrigger() && (!e.isControlDown() || dragging))
				{
					pressed = false;
				}
				else
				{
					showPopup(e);
				}
			}

			public void mousePressed(final MouseEvent e)
			{
				if( !e.isPopupTrigger() && (!e.isControlDown() || dragging) )
				{
					pressed = true;
					pressTime = System.currentTimeMillis();
					if(AppSettings.isXWindows)
					{
						// show right click menu on a long press for X-Windows compatability
						new Thread(new Runnable()
							{
								public void run()
								{
									try
									{
										// wait to see whether the button is still held down
										Thread.sleep(400);
									}
									catch(Exception ex)
									{
										System.err.println( "COULD NOT SLEEP " + ex );
									}
									// if the mouse is still pressed and nothing is dragged show the popup
									if(	pressed && !dragging && pressTime + 400 < System.currentTimeMillis() )
									{
										showPopup(e);
										repaint();
									}
								}
							}).start();
					}
				}
				else
				{
					showPopup(e);
				}
			}
		});
	}

	public void draggedOver(Point p)
	{
		boolean clear = true;
		String loc = locationAt(p);

		if(loc != null) {
			hoverLocation = loc;
			markHoverAt(p);
			setBackground(baseColor);
			colorSubPanels(baseColor);
			repaint();
			clear = false;
		}

		if(clear && !dragging) {
			// When the panel has no locations, or is full and templates are set, a blue background
			// shows that a layout with one more location exists.
			if((getLocationShapes() == null) || ((imagesByLocation.size() == getLocationShapes().size()) && (layoutTemplates != null))) {
				// if this is full or no locations are defined look for possible layouts
				List lp = findLayoutForCount();
				if(lp != null) {
					colorSubPanels(Color.blue);
					setBackground(Color.blue);
					repaint();
				}
			}
			if(hoverLocation != null) {
				clearHover();
				hoverLocation = null;
				repaint();
			}
		}
	}

	public void colorSubPanels(Color c)
	{
		MatPanel p = null;
		for(Iterator iter = subPanels.iterator(); iter.hasNext();) {
			p = (MatPanel) iter.next();
			if(p instanceof PagePanel) {
				((PagePanel) p).setBackground(c);
			} else if(p instanceof SpreadPanel) {
				((SpreadPanel) p).setBackground(c);
			}
		}
	}

	public void clearHover()
	{
		MatPanel p = null;
		for(Iterator iter = subPanels.iterator(); iter.hasNext();) {
			p = (MatPanel) iter.next();
			if(p instanceof PagePanel) {
				((PagePanel) p).hoverLocation = null;
			} else if(p instanceof SpreadPanel) {
				((SpreadPanel) p).hoverLocation = null;
			}
			p.repaint();
		}
	}

	public void markHoverAt(Point p)
	{
		PagePanel page = null;
		SpreadPanel spread = null;
		MatPanel pp = null;

		for(Iterator iter = subPanels.iterator(); iter.hasNext();) {
			pp = (MatPanel) iter.next();
			if(pp instanceof PagePanel) {
				page = (PagePanel) pp;
				page.hoverLocation = page.locationAt(page.toPanelPoint(p));
			} else if(pp instanceof SpreadPanel) {
				spread = (SpreadPanel) pp;
				// Spread panels share the hover location with their partner, so both sides
				// highlight together.
				spread.hoverLocation = spread.locationAt(spread.toPanelPoint(p));
				spread.partner.hoverLocation = spread.hoverLocation;
				spread.partner.repaint();
			}
			pp.repaint();
		}
	}

	private boolean hitTest(Point p)
	{
		if(getLocationShapes() == null) {
			return false;
		}

		Shape s = null;

		for(Iterator i = getLocationShapes().values().iterator(); i.hasNext();) {
			s = (Shape) i.next();

			if(s.contains(p)) {
				return true;
			}
		}

		return false;
	}

	/** Returns the topmost location containing the point, or null. */
	protected String locationAt(Point p)
	{
		if(getLocationShapes() == null) {
			return null;
		}

		if(getLocationShapes().size() == 0) {
			return null;
		}

		String st = null;
		Shape s = null;
		// Walks the order backwards so the location painted last, the topmost, wins where shapes
		// overlap.
		ListIterator iter = locationOrder.listIterator(locationOrder.size());
		while (iter.hasPrevious()) {
			st = (String) iter.previous();
			s = (Shape) shapes.get(st);
			if(s.contains(p)) {
				return st;
			}
		}
		return null;
	}

	public ArrayList getLocationOrder()
	{
		return locationOrder;
	}

	public Map getLocationMap()
	{
		return locationMap;
	}

	public void dragExited()
	{
		hoverLocation = null;
		clearHover();
		setBackground(baseColor);
		colorSubPanels(baseColor);
		repaint();
	}

	protected void buildPopupMenu(MouseEvent e)
	{
		contextMenu = new JPopupMenu();
		menuPoint = new Point();
		JMenuItem item = null;
		
		ActionListener insertSideListener = new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				setCursorType(Cursor.WAIT_CURSOR);
				insertSide();
				setCursorType(Cursor.DEFAULT_CURSOR);
			}
		};
		
		ActionListener removeSideListener = new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				setCursorType(Cursor.WAIT_CURSOR);
				removeSide();
				setCursorType(Cursor.DEFAULT_CURSOR);
			}
		};

		ActionListener showFullScreenOneListener = new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				album.showFullScreen(self, false);
			}
		};
		
		ActionListener showFullScreenBothListener = new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				album.showFullScreen(self, true);
			}
		};

		ActionListener reassignListener = new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				album.showMoveToDialog();
			}
		};
		
		item = new JMenuItem("Select Page Layout");
		item.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				selectPageLayout();
			}
		});
		contextMenu.add(item);

		// If the location under the click has an image in it add a remove image menu item.
		String loc = locationAt(e.getPoint());
		if(loc != null && imagesByLocation != null && imagesByLocation.containsKey(loc))
		{
			item = new JMenuItem("Remove Image");
			item.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					dropImageAt(menuPoint);
				}
			});
			contextMenu.add(item);
		}
		item = new JMenuItem("Clear Side");
		item.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				clearSide();
			}
		});
		contextMenu.add(item);
		item = new JMenuItem("Insert Side");
		item.addActionListener(insertSideListener);
		contextMenu.add(item);
		item = new JMenuItem("Remove Side");
		item.addActionListener(removeSideListener);
		contextMenu.add(item);
		if(ImageMain.compositeEnabled)
		{
			item = new JMenuItem("Composite Designer");
			item.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					album.main.openCompositeDesigner();
				}
			});
			contextMenu.add(item);
		}
		
		item = new JMenu("View Full Screen");
		JMenuItem subItem = null;

		subItem = new JMenuItem("Selected Side");
		subItem.addActionListener(showFullScreenOneListener);
		((JMenu)item).add(subItem);

		subItem = new JMenuItem("Both Sides (Shift + Click)");
		subItem.addActionListener(showFullScreenBothListener);
		((JMenu)item).add(subItem);
		contextMenu.add(item);
		item = new JMenuItem("Move To");
		item.addActionListener(reassignListener);
		contextMenu.add(item);
	}

	public void showPopup(MouseEvent e)
	{
		// Don't allow multiple threads to have contextual menus open for the same album.
		synchronized(album)
		{
			// menuPoint is created in buildPopupMenu, so it can only be set after the menu is
			// built.
			buildPopupMenu(e);
			contextMenu.show(e.getComponent(), e.getX(), e.getY());

			// Keep track of the location of the click for the menu actions.
			menuPoint.setLocation(e.getX(), e.getY());
			
			// Keep track of the last mat panel used for popup.
			album.popupPanel = self;
		}
	}

	public void paintMats(Graphics2D g2D)
	{
		if(getLocationShapes() != null) {
			// Clip to the visible rectangle so hidden images are not drawn.
			Rectangle visBounds = this.getVisibleRect();
			Rectangle2D mRect = null;
			Shape frame = null;

			Rectangle bClip = new Rectangle(getPaintBounds());
			AffineTransform clipTransform = null;
			// Paint the empty locations.
			g2D.setColor(Color.lightGray);

			// Don't paint empty spaces unless there are empty spaces to paint.
			if(imagesByLocation.size() != getLocationShapes().size()) 
			{
				Map.Entry entry = null;
				for(Iterator it = getLocationShapes().entrySet().iterator(); it.hasNext(); ) 
				{
					entry = (Map.Entry) it.next();
					if(!imagesByLocation.containsKey(entry.getKey()))
					{
 						frame = (Shape) entry.getValue();
						// A non-null result is set back after filling, so one location's transform
						// does not carry into the next.
						clipTransform = applyTransform((String) entry.getKey(), frame.getBounds(), g2D);
						g2D.fill(frame);
						if(clipTransform != null)
						{
							g2D.setTransform(clipTransform);
						}
					}
				}
			}
			// Paint the hover location
			Shape hover = null;
			if(hoverLocation != null) 
			{
				hover = (Shape) getLocationShapes().get(hoverLocation);
				if(hover != null) 
				{
					g2D.setColor(highlightColor);
					clipTransform = applyTransform(hoverLocation, hover.getBounds(), g2D);
					g2D.fill(hover);
					if(clipTransform != null)
					{
						g2D.setTransform(clipTransform);
					}
				}
			}

			CropMask crop = null;
			ImageItem thisImage = null;
			BufferedImage image = null;
			Map.Entry entry = null;
			
			// Paint the images on the panel.
			for(Iterator it = imagesByLocation.entrySet().iterator(); it.hasNext(); ) 
			{
				entry = (Map.Entry) it.next();
				mRect = (Rectangle2D) placements.get(entry.getKey());
				// The clip is reset for each image, then limited to the frame in the location's
				// transform, then intersected with the visible rect and paint bounds in panel
				// space.
				g2D.setClip(null);

				frame = (Shape) getLocationShapes().get(entry.getKey());
				if(frame != null) 
				{
					clipTransform = applyTransform((String) entry.getKey(), frame.getBounds(), g2D);
					g2D.clip(frame);
				}
				if(clipTransform != null)
				{
					g2D.setTransform(clipTransform);
				}
				
				// now just worry about drawing the image if it is in the clip
				g2D.clip(visBounds);

				if(clipTransform != null)
				{
					// apply the location transform again
					applyTransform((String) entry.getKey(), frame.getBounds(), g2D);
				}
				g2D.clip(bClip);
				thisImage = (ImageItem) entry.getValue();
				crop = thisImage.getCropSet((Long) cropSetIds.get(entry.getKey()));
					
				// Flipped takes priority over mirrored.
				if(crop.isVerticalFlip())
				{
					image = ((ImageItem) entry.getValue()).getFlippedThumbnail();
				}
				else if (crop.isHorizontalFlip())
				{
					image = ((ImageItem) entry.getValue()).getMirroredThumbnail();
				}
				else
				{
					image = ((ImageItem) entry.getValue()).getThumbnail();
				}
				// A shaped crop is masked and drawn over the whole frame bounds. Otherwise the
				// thumbnail is drawn at its placement and clipped by the frame.
				if(crop.hasShape())
				{
					g2D.drawImage(crop.applyMask(image, crop.getMaskArea(thisImage.getRotatedSize())), (int)frame.getBounds()
							.getX(), (int)frame.getBounds().getY(), (int)frame.getBounds().getWidth(), (int)frame
							.getBounds().getHeight(), this);

				}
				else if(mRect != null) {
					g2D.drawImage(image, (int) mRect.getX(), (int) mRect.getY(), (int) mRect.getWidth(), (int) mRect
							.getHeight(), this);
				}
				if(clipTransform != null)
				{
					g2D.setTransform(clipTransform);
				}
			}
			// paint the highlights after the image so they will not be over-painted.
			this.paintHighlights(g2D);

			if(hover != null) 
			{
				AffineTransform t = applyTransform(hoverLocation, hover.getBounds(), g2D);
				// On X Windows a paired panel's hover area is filled again over the image before
				// the outline is drawn.
				if(AppSettings.isXWindows && this instanceof PairedMatPanel)
				{
					g2D.setColor(highlightColor);
					g2D.fill(hover);
				}
				g2D.setColor(Color.yellow);
				g2D.setStroke(new BasicStroke(2.0f));
				g2D.draw(hover);
				if(t != null)
				{
					g2D.setTransform(t);
				}				
			}
		}
	}

	/**
	 * Only highlighted locations that are empty are drawn: gray fill with a black outline.
	 */
	protected void paintHighlights(Graphics2D g)
	{
		if(highlighted.size() > 0) 
		{
			Object tLoc = null;
			Shape s = null;
			for(Iterator i = highlighted.iterator(); i.hasNext();) 
			{
				tLoc = i.next();
				if(getLocationShapes().containsKey(tLoc) && !imagesByLocation.containsKey(tLoc)) 
				{
					s = (Shape) getLocationShapes().get(tLoc);
					g.setColor(Color.lightGray);
					g.fill(s);
					g.setColor(Color.black);
					g.draw(s);
				}
			}
		}

	}

	public static String generateId()
	{
		// The id is the decimal string of Math.random() times the current millis.
		return String.valueOf(Math.random() * System.currentTimeMillis());
	}

	public void setLayout(Map l, String ln)
	{
		addMatImage(l, ln, null);
	}

	/**
	 * Changes the layout of this mat and places the current images, and the given image
	 * if any, into it.
	 */
	public void addMatImage(Map l, String ln, ImageItem image)
	{
		if(imagesByLocation.values().contains(image))
		{
			Object[] bO = { "Cancel", "OK" };
			int selected = -1;

			if(album.main.getFullScreenHost().isActive())
			{
				selected = JOptionPane.showOptionDialog(album.main.getFullScreenHost().getWindow(), 
					"<html><p>Image: " + image.getName() + " </p>" +
					"<p> has already been used in this album. Press OK to continue </p>" +
					"<p>adding this image, or Cancel if you do not wish to add it.</p></html>",
					"Duplicate Image", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE,
					null, bO, bO[1]);
			}
			else
			{
				selected = JOptionPane.showOptionDialog(album.main, 
					"<html><p>Image: " + image.getName() + " </p>" +
					"<p> has already been used in this album. Press OK to continue </p>" +
					"<p>adding this image, or Cancel if you do not wish to add it.</p></html>",
					"Duplicate Image",  JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE,
					null, bO, bO[1]);
			}
			// bO[0] is "Cancel". Closing the dialog returns -1 and continues adding, like OK.
			if(selected == 0)
			{
				// we are not adding a duplicate image 
				return;
			}
		}

		// remove the current order entries before the layout changes
		queueAllOrderUpdates();
		if(ln != null 
			&& !ln.equals("")
			&& album != null)
		{
			String pc = album.getLayoutCatalog().getValue(ln, "Pages");

			// A two page layout is left to the album, and this panel's layout is not changed here.
			if(pc != null
				&& "2".equals(pc))
			{
				// A two page layout is handled by the album, which pairs up the mat panels.
				album.setPairedLayout(this, ln, l, image);
				return;
			}
		}
		setLayoutMap(l);
		setLayoutKey(ln);
		ArrayList allImages = new ArrayList(imagesByLocation.values());

		// add the new image so it is placed together with the others
		if(image != null)
		{
			// "AddThisData" is a temporary location key. It only makes the new image part of
			// imagesByLocation.values(), which applyImageOrder then redistributes over the real
			// locations.
			putImage("AddThisData", image);
		}
		// allImages, taken before the new image was added, goes in as the duplicates list. The
		// images already on this page are therefore not asked about as duplicates again.
		applyImageOrder(null, null, allImages, null, null);
		refreshCropSets();
		repaint();
		saveLayout();
	}

	public void setLayoutKey(String key)
	{
		this.key = key;
		if(key != null)
		{
			if(!key.equals("") && album != null)
			{
				matId = album.getLayoutCatalog().getValue(this.key, "ID");
			}
		}
		else if ( album != null )
		{
			matId = "";
		}

		if( matId != null )
		{
			this.setToolTipText(pageLabel + " " + matId);
		}		
	}

	public String getMatId()
	{
		return matId;
	}

	public void setPageNumber(int pageNumber)
	{
		// Numbers of zero or less leave the label unchanged.
		if(pageNumber > 0)
		{
			pageLabel = "#" + String.valueOf(pageNumber);			
		}
		
	}

	public String getToolTipText(MouseEvent event)
	{
		String loc = null;
		if(event != null)
		{
			loc = locationAt(event.getPoint());

		}
		String tipText = pageLabel;
		if(matId !=null && !"".equals(matId))
		{
			tipText += " Mat ID: " + matId;
		}
		if(event != null && loc != null)
		{
			ImageItem image = (ImageItem) imagesByLocation.get(loc);
			if(image == null)
			{
				return tipText;
			}
			else
			{
				return image.getName();
			}
		}

		return tipText;
	}

	public void clearSide()
	{
		setCursorType(Cursor.WAIT_CURSOR);
		clearImages(false);

		// reset to no layout
		setLayout(null, null);
		repaint();
		setCursorType(Cursor.DEFAULT_CURSOR);
	}

	protected void setCursorType(int cursorType)
	{
		if(ImageMain.instance.getFullScreenHost().isActive())
		{
			ImageMain.instance.getFullScreenHost().getWindow().setCursor(new Cursor(cursorType));
		}
		else
		{
			ImageMain.instance.setCursor(new Cursor(cursorType));
		}
		album.setCursor(new Cursor(cursorType));
		
		// The wait cursor turns off input on the full-screen host and the default cursor turns it
		// back on, so the two must be paired.
		if(cursorType == Cursor.WAIT_CURSOR)
		{
			ImageMain.instance.getFullScreenHost().setInputEnabled(false);
		}
		else if(cursorType == Cursor.DEFAULT_CURSOR)
		{
			ImageMain.instance.getFullScreenHost().setInputEnabled(true);
		}
	}

	/** Asks the user to confirm an operation; returns true if OK was chosen. */
	protected boolean confirmAction(String message, String title){
		int option = JOptionPane.showOptionDialog( dialogOwner.parent, message, title,  
			JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, null, null, null );

		// With OK_CANCEL_OPTION and no custom options, 0 is OK, and closing returns -1.
		if( option == JOptionPane.OK_OPTION )
		{
			return true;
		}
		
		// Cancel or the close box
		return false;		
	}

	public void insertSide()
	{
		boolean insert = true;
		
		// The capacity prompt comes first, and a Cancel there skips the panorama prompt.
		if(insert && album.isAtCapacity())
		{
			insert = confirmAction(capacityNote, capacityTitle);
		}
		

		if(insert && album.splitsPanorama(this))
		{
			insert = confirmAction(panoramaNote, insertTitle);
		}

		if(insert)
		{
			album.insertSide(this);
		}
	}

	public void removeSide()
	{
		boolean remove = true;
		
		if(album.splitsPanorama(this))
		{			
			remove = confirmAction(panoramaNote, removeTitle);
		}

		if(remove)
		{
			clearImages(false);
			album.removeSide(this);
		}		

	}

	protected void selectPageLayout()
	{
		// One chooser is shared by the album and reopened for the current panel.
		if(album.layoutChooser == null)
		{
			album.layoutChooser = new LayoutChooser(self, album, imagesByLocation.size(), getLayoutKey());
		}
		else
		{
			album.layoutChooser.reopen(imagesByLocation.size(), getLayoutKey(), this);
		}
	}

	public void setLayouts(Map l)
	{
		if(l != null) {
			layoutTemplates = l;
		} else {
			// fall back to the album's templates
			layoutTemplates = album.getLayoutTemplates();
		}
	}

	protected List findLayoutForCount()
	{
		// Looks for a template with one more location than there are images: 3 images look up key
		// 4. layoutTemplates must be set.
		if(layoutTemplates.containsKey(new Integer(imagesByLocation.size() + 1))) {
			return (List) layoutTemplates.get(new Integer(imagesByLocation.size() + 1));
		}

		return null;
	}

	public PanelView createSubPanel(Dimension d, Dimension bS, boolean saveSubPanel)
	{
		DetailPanel jp = new DetailPanel(album, this, getPreferredSize(),
				d, new Dimension(bS.width + getBorderSize().width,
					bS.height + getBorderSize().height), getLayouts(), getBackground());
		if(saveSubPanel) {
			// At most one sub panel is kept, and a new one replaces it.
			if(subPanels.size() < 1) {
				subPanels.add(jp);
			} else {
				subPanels.remove(0);
				subPanels.add(jp);
			}
		}

		// The sub panel shares this panel's map, so changes to crop ids are seen by both.
		jp.cropSetIds = this.cropSetIds;

		updateSubPanels(jp);

		return jp;
	}

	public void removeSubPanel(PanelView p)
	{
		subPanels.remove(p);
	}

	protected void updateSubPanels(PanelView pV)
	{
		Rectangle r = null;
		Map.Entry entry = null;
		Map sPlacements = new HashMap();
		for(Iterator it = placements.entrySet().iterator(); it.hasNext(); ) {
			entry = (Map.Entry) it.next();
			// getBounds rounds out to whole pixels: (-150.5, -75, 600, 300) becomes (-151, -75,
			// 601, 300).
			r = new Rectangle(((Rectangle2D) entry.getValue()).getBounds());
			sPlacements.put(entry.getKey(), r);
		}
		if(pV == null) {
			for(Iterator i = subPanels.iterator(); i.hasNext();) {
				pV = (PanelView) i.next();
				pV.setContents(album.getLayout(getLayoutKey()), imagesByLocation, sPlacements);
			}
		} else {
			pV.setContents(album.getLayout(getLayoutKey()), imagesByLocation, sPlacements);
		}
	}

	private void setDragState(String sLoc, AlbumMatPanel source, String tLoc)
	{
		markDragged(sLoc);
		source.markDragged(tLoc);
	}

	public void markDragged(String loc)
	{
		for(Iterator i = subPanels.iterator(); i.hasNext();) {
			((PanelView) i.next()).markLocation(loc);
		}
	}

	public void showFullScreen(int lock)
	{
		// Only lock 1 passes false to the album.
		if(lock == 1) {
			album.updateFullScreen(self, false);
		} else {
			album.updateFullScreen(self, true);
		}
	}

	protected void updateHighlightColor()
	{
		// A gray base uses dark gray for the highlight so the two differ.
		if(baseColor == Color.gray)
		{
			highlightColor = Color.darkGray;
		}
		else
		{
			highlightColor = Color.gray;
		}
	}

	public void dropped(ArrayList list, Point dropLocation)
	{
		if(list == null)
		{
			return;
		}
		
		// Only the first dropped item is used.
		ImageItem image = (ImageItem) list.get(0);
		if(image.isTrashed())
		{
			DialogUtils.showMessage(this, "<html>Please take the image out of the trash <p>before adding it to an album.",
				"Remove From Trash", JOptionPane.WARNING_MESSAGE);
			this.dragExited();
			return;
		}
		
		placeImage(image, dropLocation, null, null);
	}

	public void dropImage(ImageItem image, Point dropLocation, String dragSource, String dragLocation)
	{
		placeImage(image, dropLocation, dragSource, dragLocation);
	}

	/**
	 * Places a dropped image. dragSource is the id of the panel the image came from, or
	 * null if it did not come from a mat panel.
	 */
	public void placeImage(ImageItem image, Point dropLocation, String dragSource, String dragLocation)
	{
		boolean thisPage = false;
		if(dragSource != null)
		{
			thisPage = dragSource.equals(layoutId);
		}

		// Paired panels never change their layout. Other panels without locations, or full
		// panels hit outside their locations by an image from another page, look for a
		// layout with one more location.
		if(!(this instanceof PairedMatPanel) && ((getLocationShapes() == null)
				|| (imagesByLocation.size() == getLocationShapes().size()) && !hitTest(dropLocation) && !thisPage))
		{
			ArrayList p = (ArrayList) findLayoutForCount();

			if(p != null) 
			{
				// An image dragged from another panel is parked in pendingSwap and the layout
				// change runs with null. applyImageOrder then moves it from its source panel once
				// the new locations exist.
				if(dragSource != null)
				{
					pendingSwap[0] = image;
					pendingSwap[1] = dragSource;
					image = null;
				}
				// Element 0 of a template entry is the layout name and element 1 is its layout
				// map.
				addMatImage((Map) p.get(1), (String) p.get(0), image);
			}
		}
		else if(getLocationShapes() != null)
		{
			String oldLoc = null;
			Map.Entry removalParams = null;			
			// Without a drag location, the old location is found by identity. If the image sits at
			// several locations, the last one iterated wins.
			if(thisPage && dragLocation == null)
			{
				for(Iterator i = imagesByLocation.entrySet().iterator(); i.hasNext();) 
				{
					removalParams = (Map.Entry) i.next();
					if(removalParams.getValue() == image) 
					{
						oldLoc = (String) removalParams.getKey();
					}
				}
			} 
			else
			{
				oldLoc = dragLocation;
			}

			String loc = locationAt(dropLocation);
			if(loc != null) 
			{
				// This returns before dragExited, so the hover is cleared by hand here.
				if(oldLoc != null && thisPage && oldLoc.equals(loc)) 
				{
					// the image was dropped back on its own location
					if(this instanceof PairedMatPanel)
					{
						((PairedMatPanel)this).partner.hoverLocation = null;
					}
					clearHover();
					hoverLocation = null;

					return;
				}

				if(dragSource != null) 
				{
					placeImageAt(image, loc, dragSource);
				} 
				else 
				{
					addImageAt(image, loc);
				}

				album.refreshImage(image, image.getCropSet((Long) cropSetIds.get(loc)));
			}
		}
		dragExited();
	}

	protected void placeImageAt(ImageItem image, String loc, String sourceId)
	{
		replaceImage(image, loc, sourceId, null);
	}

	protected void replaceImage(ImageItem image, String loc, String sourceId, String sourceLoc)
	{
		AlbumMatPanel source = album.getMatPanel(sourceId);
		String sL = sourceLoc;

		// When the source location is unknown, it is the last location of the source panel whose
		// image equals the dragged one.
		if(sL == null) 
		{
			for(Iterator i = source.imagesByLocation.entrySet().iterator(); i.hasNext();) 
			{
				Map.Entry l = (Map.Entry) i.next();
				if(l.getValue().equals(image)) 
				{
					sL = (String) l.getKey();
				}
			}
		}

		// An occupied target location means a swap, and an empty one a move.
		if(imagesByLocation.containsKey(loc)) 
		{
			// if this exists it has to be swapped
			ImageItem bump = (ImageItem) imagesByLocation.get(loc);
			swapImages(loc, image, source, sL, bump);
		} 
		else 
		{
			moveImage(loc, image, source, sL, false, false);
		}
	}

	public void addImageAt(ImageItem image, String loc)
	{
		addImageAtChecked(image, loc, false);
	}

	/**
	 * Adds an image at a location. checked is true once the user has agreed to add a
	 * duplicate image.
	 */
	public void addImageAtChecked(final ImageItem image, final String loc, boolean checked)
	{
		// The result is null while the print size is pending, "AlreadyInAlbum" for a duplicate not
		// yet accepted, and otherwise the print size key. checked is true once the user has
		// accepted the duplicate.
		String printSize = album.requestPrintSize((String)getOrderKeys().get(loc), layoutId, loc, image.getKey(), checked);
		
		if(printSize == null)
		{
			// the print size is pending, the pending action retries the add
			new PendingAction(this, album, (String)getOrderKeys().get(loc), image, loc, layoutId,
				"AddImage", null);
		}
		else if(printSize.equals("AlreadyInAlbum"))
		{
			// ask the user on the event thread whether to add the duplicate image
			javax.swing.SwingUtilities.invokeLater(
				new Thread(
					new Runnable(){
						public void run()
						{
							Object[] bO = { "Cancel", "OK" };
							int selected = -1;
							
							if(album.main.getFullScreenHost().isActive())
							{
								selected = JOptionPane.showOptionDialog(album.main.getFullScreenHost().getWindow(), 
									"<html><p>This image has already been used in this album. Press OK to continue </p>" +
									"<p>adding the image, or Cancel if you do not wish to add this image.</p></html>",
									"Duplicate Image", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE,
									null, bO, bO[1]);
							}
							else
							{
								selected = JOptionPane.showOptionDialog(album.main,
									"<html><p>This image has already been used in this album. Press OK to continue </p>" +
									"<p>adding the image, or Cancel if you do not wish to add this image.</p></html>",
									"Duplicate Image",  JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE,
									null, bO, bO[1]);
							}

							// bO[1] is "OK". The retry passes checked=true so the same question is
							// not asked again.
							if(selected == 1)
							{
								// The user confirmed they want to add the duplicate image.
								addImageAtChecked(image, loc, true);
								return;
							}
							self.repaint();
							self.updateSubPanels(null);
						}
					}
				)
			);
		}
		else
		{
			if(imagesByLocation.containsKey(loc))
			{	
				// An existing image with a scheduled move at this location has its order entry
				// moved instead of just dropped.
				if(album.getScheduledMoves().containsKey(layoutId + loc)) 
				{
					// the location had a scheduled move, so move its order entry
					removeImage(loc);
					album.moveOrder(printSize, loc, layoutId);
				}
				else
				{
					removeImage(loc);
				}				
			}	
			putImage(loc, image);
			placeImageWithDefaultCrop(image, loc);

			// make sure the print size is valid for this image
			PrintSize size = null;
			if(album.getPrintSizes().containsKey(printSize))
			{
				size = (PrintSize) album.getPrintSizes().get(printSize);
			}
			else
			{
				// fall back to the generic size
				size = (PrintSize) album.getPrintSizes().get(album.getGenericSize(printSize));
			}

			// check the adequacy of the crop set that will be used for print
			CropMask cs = image.getCropSet((Long) cropSetIds.get(loc));
			// The image is already placed here. On low resolution the order update and save wait
			// for the dialog, and its cancel path removes the image again.
			if(cs != null && size != null
					&& !isPrintSizeAdequate(cs, size, image.getRotatedSize(), image))
			{
				// the size was inadaquate
				warnLowResolution(size, cs, image, loc, printSize);
				return;
			}
			queueOrderUpdate(image, printSize, 1, loc);
			updateSubPanels(null);
			saveLayout();	
		}
		if(album.main.getFullScreenHost().isActive())
		{
			album.refreshFullScreen();
			album.main.getFullScreenHost().getWindow().repaint();
		}
	}

	/**
	 * Checks whether the crop set gives enough resolution for the print size.
	 *
	 * @param imageSize the pixel size of the image
	 */
	protected boolean isPrintSizeAdequate(CropMask cs, PrintSize size, Dimension imageSize, ImageItem image)
	{
		// Returns true whenever the library does not check resolution or the image is exempt. When
		// checking, a missing size or crop set counts as not adequate.
		if((album.main.getCurrentProject().isResolutionCheckEnabled() && !image.isResolutionExempt()))
		{
			if(size != null && cs != null)
			{
				return size.meetsResolution(cs.getCropSize(imageSize), cs.getOrientation());
			}
			return false;
		}
		return true;
	}

	/**
	 * Builds the low resolution warning: the message, the two button labels and whether
	 * the image itself is large enough (so the crop mask can be enlarged).
	 */
	private Object[] buildResolutionWarning(PrintSize size, CropMask cs, ImageItem image)
	{
		String message = "";
		String[] options = new String[2];
		String recommended = "";

		// A vertical crop shows the minimum as width x height, and any other as height x width. A
		// 1800x1200 minimum reads "1800x1200" or "1200x1800".
		if(cs.getOrientation() == CropMask.VERTICAL)
		{
			recommended = String.valueOf(size.getPixelMin().width) + "x"
					+ String.valueOf(size.getPixelMin().height);
		}
		else
		{
			recommended = String.valueOf(size.getPixelMin().height) + "x"
					+ String.valueOf(size.getPixelMin().width);
		}

		Boolean originalSizeOK;
		// This tests the full image, not the crop. If even the full image is too small, enlarging
		// the crop cannot help, so the first button becomes Cancel.
		if(size.meetsResolution(image.getRotatedSize(), cs.getOrientation()))
		{
			message = "<html>NOTE: The print area you are attempting to order, specified by "
				+ "<p>your existing Crop Mask for image " + image.getName() + "<p>"
				+ "does not meet the minimum resolution of " + recommended + " <p>"
				+ "recommended by your lab for making the " + size.getDescription() + " print used <p>"
				+ "by this album mat. If you choose to continue adding this image <p>"
				+ "without enlarging the Crop Mask, there is a chance the print quality <p>"
				+ "may suffer. You can set the Crop Mask to the recommended minimum <p>"
				+ "size by pressing the \"Set to min size\" button, or press the <p>"
				+ "\"Continue\" button to leave the Crop Mask as is currently specified.";
			options[0] = "Set to min size";
			options[1] = "Continue";
			originalSizeOK = new Boolean(true);
		}
		else
		{
			message = "<html>NOTE: The high resolution file of image " + image.getName() + "<p>"
				+ "does not meet the minimum resolution of " + recommended + " <p>"
				+ "recommended by your lab for making the " + size.getDescription() + " print used <p>"
				+ "by this album mat. If you choose to continue adding this image <p>"
				+ "there is a chance the print quality may suffer. Press the \"Cancel\" <p>"
				+ "button to cancel adding the image, or press the \"Continue\" button <p>"
				+ "to add this image.";

			options[0] = "Cancel";
			options[1] = "Continue";
			originalSizeOK = new Boolean(false);
		}

		// Layout: [0] the HTML message, [1] two button labels with index 1 always "Continue", [2]
		// Boolean for whether the full image is large enough.
		Object[] messageArray = new Object[3];
		messageArray[0] = message;
		messageArray[1] = options;
		messageArray[2] = originalSizeOK;

		return messageArray;

	}

	protected void warnLowResolution(final PrintSize size, final CropMask cs, final ImageItem image, final String key, final String printSize)
	{
		SwingUtilities.invokeLater(
			new Thread(
				new Runnable(){
					public void run()
					{
						Object[] tA = buildResolutionWarning(size, cs, image);
						String message = (String)tA[0];
						String[] options = (String[])tA[1];
						boolean originalOK = ((Boolean)tA[2]).booleanValue();
						JFrame frame = null;

						if(album.main.getFullScreenHost().isActive())
						{
							frame = album.main.getFullScreenHost().getWindow();
						}
						else
						{
							frame = album.main;
						}

						int option = DialogUtils.showOptions(frame, message,
								"Print area too small", JOptionPane.YES_NO_OPTION,
								JOptionPane.INFORMATION_MESSAGE, null, options, options[1]);

						// Index 1 is "Continue". Any other result, including closing the dialog
						// (-1), takes the first-button path.
						if(option == 1)
						{
							// Continue: keep the crop mask and add the image
							queueOrderUpdate(image, printSize, 1, key);
							repaint();
							saveLayout();
							album.refreshImage(image, image.getCropSet((Long)cropSetIds.get(key)));
							return;
						}
						// With a too-small image the first button is Cancel, which removes the
						// image just placed and saves.
						if(!originalOK)
						{
							// cancelled, remove the image again; removeImageAt takes its print
							// away, so the print not counted yet is counted first
							queueOrderUpdate(image, printSize, 1, key);
							removeImageAt(key, true);
							repaint();
							return;
						}
						// enlarge the crop mask to the minimum size and add the image
						cs.setToMinimumSize(image.getRotatedSize(), size.getPixelMin());
						applyCropSet(image.getKey(), cs);
						queueOrderUpdate(image, printSize, 1, key);
						repaint();
						saveLayout();
						album.refreshImage(image, image.getCropSet((Long)cropSetIds.get(key)));
					}
				}
			)
		);
	}

	public void applyCropSet(String imageName, CropMask cropSet)
	{
		ImageItem image = null;
		Map.Entry l = null;

		for(Iterator i = imagesByLocation.entrySet().iterator(); i.hasNext();) 
		{
			l = (Map.Entry) i.next();
			image = (ImageItem) l.getValue();
			if(image.getKey().equals(imageName) &&
				(((Long) cropSetIds.get(l.getKey())).longValue() == cropSet.getId()))
			{
				// The old placement is dropped and recomputed from the changed crop set. Only the
				// first location matching both image key and crop id is updated.
				placements.remove(l.getKey());
				fitImageToLocation(image, (String)l.getKey(), cropSet);
				markDragged((String) l.getKey());
				repaint();
				saveLayout();
				break;
			}
		} 		
	}

	protected void placeImageWithDefaultCrop(ImageItem image, String location)
	{
		fitImageToLocation(image, location, null);
	}

	/**
	 * Computes the placement of the image so its crop area fills the location. Without a
	 * crop set the default one is created and bound to the location.
	 */
	protected void fitImageToLocation(ImageItem image, String location, CropMask userCropSet)
	{
		if(getLocationShapes() == null) {
			return;
		}

		if(getLocationShapes().get(location) == null) {
			return;
		}

		Rectangle2D r = ((Shape) getLocationShapes().get(location)).getBounds2D();
		double imgW = image.getThumbnail().getWidth();
		double imgH = image.getThumbnail().getHeight();
		double areaW = r.getWidth();
		double areaH = r.getHeight();
		double x = r.getX();
		double y = r.getY();
		double correctedW = -1.0;
		double correctedH = -1.0;

		CropMask cs = null;

		if(userCropSet == null) {
			cs = getDefaultCropSet(image, location);
			bindCropSet(cs, image, location);
		} else {
			cs = userCropSet;
		}

		Rectangle2D csBounds = cs.getCropRect();
		double csH = csBounds.getHeight();
		double csW = csBounds.getWidth();

		// The crop bounds are multiplied by the thumbnail size, so they are read as fractions of
		// the image. csAspect is the crop's aspect in thumbnail pixels.
		double csAspect = (csW * imgW) / (csH * imgH);

		double areaAspect = areaW / areaH;

		// The crop is scaled so it covers the location: one side matches exactly and the other
		// overflows. paintMats clips the overflow to the location shape.
		if(csAspect < areaAspect) {
			correctedW = areaW;
			correctedH = correctedW * ((csH * imgH) / (csW * imgW));
		} else {
			correctedH = areaH;
			correctedW = correctedH * ((csW * imgW) / (csH * imgH));
		}

		double scaleX = correctedW / csW;
		double scaleY = correctedH / csH;

		// Worked example: a 200x100 thumbnail with crop bounds (0.25, 0, 0.5, 1) in a 300x150
		// location at (0,0). The crop is 100x100 px, so csAspect is 1 and areaAspect is 2. Then
		// correctedW is 300, correctedH is 300, scaleX is 600 and scaleY is 300. csX is 150+150 =
		// 300 and csY is 0+150 = 150. The placement becomes (-150, -75, 600, 300), so the crop
		// spans x 0..300 and y -75..225.
		double csX = ((scaleX * csBounds.getMinX()) + ((scaleX * csW) / 2.0));
		double csY = ((scaleY * csBounds.getMinY()) + ((scaleY * csH) / 2.0));

		x = x + (areaW / 2.0) - csX;
		y = y + (areaH / 2.0) - csY;

		// Width and height hold the drawn size of the whole thumbnail, not a scale factor. x and y
		// are where its corner goes so the crop centre lands on the location centre.
		Rectangle2D.Double d = new Rectangle2D.Double(x, y, scaleX, scaleY);

		placements.put(location, d);
	}

	public CropMask getDefaultCropSet(ImageItem image, String location)
	{
		return getOrCreateCropSet(image, location, null, false);
	}

	/**
	 * Returns the crop set bound to the location, or creates one fitted to the location's
	 * aspect ratio from the given source crop set (or the image's default one).
	 */
	public CropMask getOrCreateCropSet(ImageItem image, String location, CropMask userCropSetSource,
			boolean deleteOnDepose)
	{
		CropMask cs = image.getCropSet((Long) cropSetIds.get(location));

		if(cs == null) {
			int orderNumber = album.main.getCurrentProject().getCurrentOrderNumber();
			if(userCropSetSource == null) {
				userCropSetSource = image.getDefaultCropMask(orderNumber);
			}

			String areaDim = album.lookupPrintSize((String) getOrderKeys().get(location), layoutId, location);
			// areaDim is a "WxH" print size string. For example, "10x8" gives an aspect of 1.25.
			// It must contain an "x".
			double areaAspect = Double.parseDouble(areaDim.substring(0, areaDim.indexOf("x")))
					/ Double.parseDouble(areaDim.substring(areaDim.indexOf("x") + 1));
			cs = image.createCropMask(userCropSetSource, areaAspect, deleteOnDepose, 2, orderNumber);
		}
		return cs;
	}

	public CropMask getCropSet(Long id, String loc)
	{
		ImageItem image = (ImageItem) imagesByLocation.get(loc);
		if(image != null) {
			return image.getCropSet(id);
		}

		return null;
	}

	public CropMask getCropSetFor(String loc)
	{
		ImageItem i = (ImageItem) imagesByLocation.get(loc);
		if(i != null)
		{
			return i.getCropSet((Long)this.cropSetIds.get(loc));
		}
		return null;
	}

	private void bindCropSet(CropMask cs, ImageItem image, String loc)
	{
		// A null image or crop set is a no-op.
		if((image == null) || (cs == null)) {
			return;
		}

		// mark the crop set in the image
		image.addCropMask(cs, false);

		image.ensureRotationCache();

		cropSetIds.put(loc, new Long(cs.getId()));
		cs.addSaveListener(this);
	}

	/**
	 * Refreshes the album's information for the crop sets used in this panel
	 */
	private void refreshCropSets()
	{
		Map.Entry l = null;
		ImageItem i = null;
		for(Iterator it = imagesByLocation.entrySet().iterator(); it.hasNext(); )
		{
			l = (Map.Entry)it.next();
			i = (ImageItem)l.getValue();
			album.refreshImage(i, i.getCropSet((Long)cropSetIds.get(l.getKey())));
		}
	}

	public void replaceImages(ArrayList images, ArrayList setDurring)
	{
		applyImageOrder(images, setDurring, null, null, null);
	}

	public void replaceImagesFromArray(Object[] params)
	{
		applyImageOrder((ArrayList)params[0], (ArrayList)params[1],
			(ArrayList)params[2], (ArrayList)params[3], (ArrayList)params[4]);
	}

	/**
	 * Places the images into the locations of the current layout in order.
	 *
	 * @param images the images to place, or null to place the images already in this panel
	 * @param curLoc the locations that are skipped
	 * @param duplicates the locations where the user agreed to a duplicate image
	 * @param suppressAdequacyError the images not to warn about again for low resolution
	 * @param enlargeCrops the images whose crop set is enlarged to the minimum size
	 */
	public void applyImageOrder(ArrayList images, ArrayList curLoc, ArrayList duplicates,
		ArrayList suppressAdequacyError, ArrayList enlargeCrops)
	{
		Order o = null;
		
		if(imagesByLocation.size() != 0 || images != null
			|| (pendingSwap[0] != null && pendingSwap[1] != null))
		{
			o = album.main.getCurrentProject().getCurrentOrder();

			// The crop, file key and render key snapshot is taken only when images is null. The
			// reruns from the dialogs pass images, so the snapshot from the first pass survives
			// the clearCropSets below.
			if(images == null) {
				images = new ArrayList(imagesByLocation.values());
				if(cropSetIds != null) {
					cropSetCopies = new HashMap();
					fileKeys = new HashMap();
					printKeys = new HashMap();
					Map.Entry l = null;
					ImageItem i = null;
					CropMask cs = null;

					for(Iterator it = cropSetIds.entrySet().iterator(); it.hasNext();) {
						l = (Map.Entry) it.next();
						i = (ImageItem) imagesByLocation.get(l.getKey());

						cs = null;

						// a spread page uses the same crop set for both sides, the one of the
						// first location.
						if(this instanceof PairedMatPanel) {
							// On a paired panel every image takes the crop set of the lowest
							// location key, from this panel or else from the partner. Both sides
							// of a spread thus use the same crop.
							if(getCropSetIds().size() > 0) {
								cs = i.getCropSet((Long) getCropSetIds().get(new TreeSet(
											getCropSetIds().keySet()).first()));
							} else if(((PairedMatPanel) this).partner.getCropSetIds().size() > 0) {
								cs = i.getCropSet(
										(Long) ((PairedMatPanel) this).partner.getCropSetIds().get(
											new TreeSet(((PairedMatPanel) this).partner.getCropSetIds()
												.keySet()).first()));
							}
						} else {
							cs = i.getCropSet((Long) l.getValue());
						}
						if(cs != null) {
							// These maps are keyed by ImageItem, so an image used at two locations
							// keeps only the last copy.
							cropSetCopies.put(i, cs.copy());
							fileKeys.put(i, o.getLabImageServices(i.getKey() + cs.getId()));
							printKeys.put(i, o.joinLabCropServices(i.getKey(), String.valueOf(cs.getId())));
						}
					}
				}
			}
			else
			{
				repaint();
			}
			
			if(curLoc == null)
			{
				curLoc = new ArrayList();
			}

			if(duplicates == null)
			{
				duplicates = new ArrayList();
			}

			if(suppressAdequacyError == null)
			{
				suppressAdequacyError = new ArrayList();
			}

			if(enlargeCrops == null)
			{
				enlargeCrops = new ArrayList();
			}
			
			//  reset the image sets
			clearCropSets();
			imagesByLocation.clear();
			placements.clear();

			if(getLocationShapes() != null) {
				String printSize = null;
				PrintSize pS = null;
				// i counts locations, not placed images. A location in curLoc is skipped and so is
				// the image at the same index, and images beyond the location count are not
				// placed.
				int i = 0;
				int limit = images.size();
				Map.Entry l = null;
				ImageItem thisImage = null;
			
				for(Iterator it = getLocationShapes().entrySet().iterator(); it.hasNext();) 
				{
					l = (Map.Entry)it.next();
					if(i < limit && !curLoc.contains(l.getKey())) 
					{
						printSize = album.requestPrintSize((String)getOrderKeys().get(l.getKey()),
							layoutId, (String)l.getKey(), ((ImageItem)images.get(i)).getKey(),
							false);

						// null means the print size request is pending. The PendingAction holds
						// all five lists to rerun this method with the same state.
						if(printSize == null)
						{
							// then the operation is pending and return
							Object[] replaceImages = new Object[]{images, curLoc, duplicates, suppressAdequacyError, enlargeCrops};
							new PendingAction(this, album,
								(String)this.getOrderKeys().get(l.getKey()), ((ImageItem)images.get(i)), (String)l.getKey(),
								this.layoutId, "ReplaceImages", replaceImages);
							return;
						}

						String otherKey = (String)l.getKey();
						// Prompt user for confirmation if the image is in the album twice.
						if(printSize.equals("AlreadyInAlbum") && !duplicates.contains(otherKey))
						{
							// The lists are copied so the prompt's changes go only into the rerun.
							// suppressAdequacyError and enlargeCrops are passed as the same
							// objects, so their entries build up across reruns.
							confirmDuplicateReplace(((ImageItem)images.get(i)), (String)l.getKey(),
								new ArrayList(images), new ArrayList(curLoc), new ArrayList(duplicates), suppressAdequacyError, enlargeCrops);
							return;
						}
						// A location the user accepted as a duplicate asks again for its print
						// size, with the duplicate flag set.
						if(duplicates.contains(l.getKey()))
						{
							// use the duplicate print size
							printSize = album.requestPrintSize((String)this.getOrderKeys().get(otherKey), this.layoutId,
								otherKey, ((ImageItem)images.get(i)).getKey(), true);
							if(printSize == null)
							{
								// then the operation is pending and return
								Object[] replaceImages = new Object[]{images, curLoc, duplicates, suppressAdequacyError, enlargeCrops};
								new PendingAction(this, album,
									(String)this.getOrderKeys().get(otherKey), ((ImageItem)images.get(i)), otherKey, this.layoutId,
									"ReplaceImages", replaceImages);
								return;
							}
						}
						
						thisImage = (ImageItem)images.get(i);
						putImage(otherKey, thisImage);
						CropMask csCopy = (CropMask)cropSetCopies.get(thisImage);
						if(csCopy != null) 
						{
							// generate a new crop set from the copy and fit the image
							// to the new location
							CropMask userCropSet = getOrCreateCropSet(thisImage, otherKey, csCopy, true);
							bindCropSet(userCropSet, thisImage, otherKey);
							fitImageToLocation(thisImage, otherKey, userCropSet);
						} 
						else
						{
							placeImageWithDefaultCrop(thisImage, otherKey);
						}

						pS = null;
						if(album.getPrintSizes().containsKey(printSize))
						{
							pS = (PrintSize) album.getPrintSizes().get(printSize);
						}
						else
						{
							// fall back to the generic size
							pS = (PrintSize) album.getPrintSizes().get(album.getGenericSize(printSize));
						}

						CropMask cs = thisImage.getCropSet((Long) cropSetIds.get(otherKey));
						String oldKey = (String) fileKeys.get(thisImage);

						// File and render keys are stored under the image key plus crop id. They
						// are carried over from the old crop id to the newly bound one.
						if(oldKey != null && !"".equals(oldKey))
						{
							// carry the stored file key over to the new crop set
							o.setLabImageServices(thisImage.getKey() + cs.getId(), oldKey);
						}

						oldKey = (String) printKeys.get(thisImage);

						// Without a PrintSize there is no print for the services to go with.
						if(oldKey != null && !"".equals(oldKey) && pS != null)
						{	
							o.setLabCropServices(thisImage.getKey(), String.valueOf(cs.getId()), pS.getId(), oldKey, false);
						}
						if(!isPrintSizeAdequate(cs, pS, thisImage.getRotatedSize(), thisImage)
								&& !suppressAdequacyError.contains(thisImage)
								&& album.main.getCurrentProject().isResolutionCheckEnabled())
						{
							// Without a PrintSize no warning is shown and the image is placed as
							// is.
							if(pS != null)
							{
								// print size not adequate and not suppressed
								warnLowResolutionThenMove(pS, cs, thisImage, otherKey,
									printSize, new ArrayList(images),
									new ArrayList(curLoc), new ArrayList(duplicates),
									suppressAdequacyError, enlargeCrops);
								return;
							}
						}
						else if(enlargeCrops.contains(thisImage))
						{
							cs.setToMinimumSize(thisImage.getRotatedSize(), pS.getPixelMin());
						}
						queueOrderUpdate(thisImage, printSize, 1, otherKey);

						album.refreshImage(thisImage, thisImage.getCropSet((Long)cropSetIds.get(otherKey)));
					}
					i++;
				}

				// now if we are trying to swap a page, insert the pending image
				if(pendingSwap[0] != null && pendingSwap[1] != null)
				{
					String sLoc = null;
					Map mapLoc = this.getLocationShapes();
					for(Iterator ii = mapLoc.keySet().iterator(); ii.hasNext();)
					{
						String temp = (String)ii.next();
						if(!this.imagesByLocation.containsKey(temp))
						{
							sLoc = temp;
							break;
						}
					}

					// When no location is free, the pending image stays on its source panel and an
					// error dialog is shown.
					if(sLoc != null)
					{
						// place the pending image in the first free location
						placeImageAt((ImageItem)pendingSwap[0], sLoc, (String)pendingSwap[1]);
					}
					else
					{
						showMoveError();
					}
					pendingSwap[0] = null;
					pendingSwap[1] = null;
				}
			}
			repaint();
			saveLayout();
		}
	}

	protected void showMoveError()
	{
		javax.swing.SwingUtilities.invokeLater(
			new Runnable(){
				public void run()
				{
					JOptionPane.showMessageDialog(album.main, "<html>There was a problem reseting the page layout and we could not move the image to the <p> desired location. Please try to move this image again, and if the problem persists <p> please notify Photobench of the issue.", "Could not move image",
						JOptionPane.WARNING_MESSAGE);
				}
			}
		);		
	}

	private void warnLowResolutionThenMove(final PrintSize size, final CropMask cs, final ImageItem image, final String key, String printSize,
		final ArrayList images, final ArrayList curLoc, final ArrayList duplicates, final ArrayList suppressAdequacyError, final ArrayList enlargeCrops)
	{
		SwingUtilities.invokeLater(
			new Thread(
				new Runnable(){
					public void run()
					{
						// This pass already queued +1 order updates for the images placed before
						// the warned one, and the rerun queues them again. Removing them all first
						// keeps each location counted once.
						queueAllOrderUpdates();
						Object[] tA = buildResolutionWarning(size, cs, image);
						String message = (String)tA[0];
						String[] options = (String[])tA[1];
						boolean originalOK = ((Boolean)tA[2]).booleanValue();
						JFrame frame = null;

						if(album.main.getFullScreenHost().isActive())
						{
							frame = album.main.getFullScreenHost().getWindow();
						}
						else
						{
							frame = album.main;
						}
						
						int option = DialogUtils.showOptions(frame, message,
								"Print area too small", JOptionPane.YES_NO_OPTION,
								JOptionPane.INFORMATION_MESSAGE, null, options, options[1]);

						// Index 1 is "Continue" in both warning variants. Any other result,
						// including closing the dialog, falls to the first-button branch.
						if(option == 1)
						{
							// keep the crop set and do not warn again
							suppressAdequacyError.add(image);
						}
						else if(originalOK)
						{
							// enlarge the crop set and do not warn again
							enlargeCrops.add(image);
							suppressAdequacyError.add(image);
						}
						else
						{
							// remove the image from this page
							image.removeCropMask(new Long(cs.getId()));
							cropSetIds.remove(key);
							takeImage(key);
							placements.remove(key);
							images.remove(image);
						}
						applyImageOrder(images, curLoc, duplicates, suppressAdequacyError, enlargeCrops);
					}
				}
			)
		);
	}

	protected void confirmDuplicateReplace(final ImageItem image, final String key,
		final ArrayList images, final ArrayList curLoc, final ArrayList duplicates, final ArrayList suppressAdequacyError, final ArrayList enlargeCrops)
	{
		SwingUtilities.invokeLater(
			new Thread(
				new Runnable(){
					public void run()
					{
						// Same reason as in warnLowResolutionThenMove: this removes the +1 updates
						// queued earlier in the interrupted pass before the rerun queues them
						// again.
						queueAllOrderUpdates();
						Object[] bO = { "Cancel", "OK" };
						int selected = -1;

						// duplicates holds location keys from this code, but addMatImage passes
						// the page's current images in it. Those images go straight to the accept
						// branch without a prompt.
						if(!duplicates.contains(image))
						{
							if(album.main.getFullScreenHost().isActive())
							{
								selected = JOptionPane.showOptionDialog(album.main.getFullScreenHost().getWindow(), 
									"<html><p>Image: " + image.getName() + " </p>" +
									"<p> has already been used in this album. Press OK to continue </p>" +
									"<p>adding this image, or Cancel if you do not wish to add it.</p></html>",
									"Duplicate Image", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE,
									null, bO, bO[1]);
							}
							else
							{
								selected = JOptionPane.showOptionDialog(album.main, 
									"<html><p>Image: " + image.getName() + " </p>" +
									"<p> has already been used in this album. Press OK to continue </p>" +
									"<p>adding this image, or Cancel if you do not wish to add it.</p></html>",
									"Duplicate Image",  JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE,
									null, bO, bO[1]);
							}
						}
						else
						{
							selected = 1;
						}
						
						if(selected == 1)
						{
							// The user confirmed the duplicate image, so accept it at this location.
							ArrayList temp = new ArrayList(duplicates);
							temp.add(key);
							applyImageOrder(images, curLoc, temp, suppressAdequacyError, enlargeCrops);
						}
						else
						{
							// The duplicate was refused, so skip this location.
							ArrayList temp = new ArrayList(curLoc);
							temp.add(key);
							applyImageOrder(images, temp, duplicates, suppressAdequacyError, enlargeCrops);	
						}						
					}
				}
			)
		);
	}

	public void putImage(String key, ImageItem image)
	{
		imagesByLocation.put(key, image);
		image.setInAlbum(true);
		// repaint the whole image viewer
		album.main.getImagePanel().repaint();
		if(album.main.getFullScreenHost().isActive())
		{
			album.main.getFullScreenHost().getWindow().refreshImages();
		}
	}

	protected void clearImages(boolean updatePageImages)
	{
		Object key = null;
		for(Iterator i = new ArrayList(imagesByLocation.keySet()).iterator(); i.hasNext();) {
			key = i.next();
			removeImageAt((String) key, false);
		}
		if(updatePageImages)
		{
			saveLayout();
		}
	}

	/** Removes the image at the given point. */
	protected void dropImageAt(Point2D menuPoint)
	{
		setCursorType(Cursor.WAIT_CURSOR);
		
		String loc = locationAt((Point)menuPoint);
		
		if(loc == null) {
			setCursorType(Cursor.DEFAULT_CURSOR);
			return;
		}
		
		placeImageAtPoint(loc, menuPoint);
		
		if(ImageMain.instance.getFullScreenHost().isActive())
		{
			ImageMain.instance.getFullScreenHost().getWindow().repaint();
		}
		else
		{
			repaint();
		}
		
		setCursorType(Cursor.DEFAULT_CURSOR);

	}

	protected void removeImage(String key)
	{
		removeImageAt(key, true);
	}

	protected void placeImageAtPoint(String loc, Point2D dropPoint)
	{
		removeImageAndPlace(loc, true, dropPoint);
	}

	protected void removeImageAt(String key, boolean saveAfter)
	{
		removeImageAndPlace(key, saveAfter, null);
	}

	/**
	 * Removes the image at the location together with its order and crop set. With a point
	 * the page panels are refreshed at that point.
	 */
	protected void removeImageAndPlace(String key, boolean saveAfter, Point2D dropPoint)
	{
			// remove the order then the image
			String tempKey = album.lookupPrintSize((String)getOrderKeys().get(key), layoutId, key);
			ImageItem remImg = (ImageItem)imagesByLocation.get(key);
		
			// The -1 order update must run before removeCropSet. UpdateOrder reads the location's
			// crop id from cropSetIds and skips the update when it is gone.
			if(tempKey != null) {
				// "NoOrderList" means no print size is known, so the raw order key is used as the
				// size key.
				if (tempKey.equals("NoOrderList")){
					tempKey = (String)getOrderKeys().get(key); 
				} 
				queueOrderUpdate(remImg, tempKey, -1, key);
			}
		
			takeImage(key);

		
			if(remImg != null) {
				removeCropSet(key, remImg);
			}
			placements.remove(key);
			if(saveAfter) {
				saveLayout();
			}
		
			if(dropPoint != null)
			{
				PagePanel jp = null;
				for(Iterator i = subPanels.iterator(); i.hasNext();) {
					// When a point is given, every sub panel is cast to PagePanel.
					jp = (PagePanel)i.next();
					jp.refreshAt(dropPoint);
				}
			}
	}

	protected ImageItem takeImage(String loc)
	{
		return (ImageItem) imagesByLocation.remove(loc);
	}

	public void moveImageFromArray(Object[] args)
	{
		moveImage((String)args[0], (ImageItem)args[1], (AlbumMatPanel)args[2],
			(String)args[3], false, false);
	}

	/**
	 * Moves an image from a location of the source panel to an empty location of this panel.
	 *
	 * @param ignoreMinSize skip the resolution check
	 * @param imageEnlarged enlarge the new crop set to the minimum size
	 */
	public void moveImage(String loc, ImageItem image, AlbumMatPanel source, String sourceLoc, boolean ignoreMinSize, boolean imageEnlarged)
	{
		String printSize = album.lookupPrintSize((String)getOrderKeys().get(loc), layoutId, loc);
		String sourcePrintSize = album.lookupPrintSize((String)source.getOrderKeys().get(sourceLoc), source.layoutId, sourceLoc);
		
		if(printSize == null)
		{
			// The print size is pending, so retry the move through a pending action.
			Object[] arguments = new Object[4];
			arguments[0] = loc;
			arguments[1] = image;
			arguments[2] = source;
			arguments[3] = sourceLoc;
			new PendingAction(this, album,
				(String)this.getOrderKeys().get(loc), image, loc, layoutId, "MoveImage", arguments);
			return;
		}

		ImageItem thisImg = image;

		PrintSize pSize = null;
		if(album.getPrintSizes().containsKey(printSize))
		{
			pSize = (PrintSize) album.getPrintSizes().get(printSize);
		}
		else
		{
			// fall back to the generic size
			pSize = (PrintSize) album.getPrintSizes().get(album.getGenericSize(printSize));
		}

		if(!ignoreMinSize && album.main.getCurrentProject().isResolutionCheckEnabled())
		{
			Object[] locations = new Object[]{source, sourceLoc};
			// check the adequacy of the crop set that will be used for print
			CropMask cs = getDefaultCropSet(thisImg, loc);

			if(!isPrintSizeAdequate(cs, pSize, thisImg.getRotatedSize(), thisImg))
			{
				// The warning reruns moveImage with ignoreMinSize set, so the check is not
				// repeated.
				warnLowResolutionMove(pSize, cs, thisImg, locations, loc, true);
				return;											
			}
		}
		
		// keep the crop set and order keys of the source so they can be carried over
		Order tO = album.getOrder();
		// The source's keys are read before source.removeImage. Its removeCropSet takes the crop
		// out of the order.
		CropMask tCS = source.getCropSetFor(sourceLoc);
		String storedRenderKey = tO.joinLabCropServices(thisImg.getKey(), String.valueOf(tCS.getId()));
		String storedFKey = tO.getLabImageServices(thisImg.getKey() + tCS.getId());
		CropMask sS = tCS.copy();

		// removeImage queues the source's -1 order update while the image and crop id are still
		// at sourceLoc.
		source.removeImage(sourceLoc);
		source.repaint();
		
		putImage(loc, image);
		// The new crop set is made from a copy of the source crop, refitted to this location's
		// print aspect.
		CropMask cs = getOrCreateCropSet(image, loc, sS, true);

		// load the order information back from the stored values
		if(storedFKey != null && !"".equals(storedFKey))
		{	
			tO.setLabImageServices(thisImg.getKey() + cs.getId(), storedFKey);
		}
			
		if(storedRenderKey != null && !"".equals(storedRenderKey))
		{	
			tO.setLabCropServices(thisImg.getKey(), String.valueOf(cs.getId()), pSize.getId(), storedRenderKey, false);
		}

		bindCropSet(cs, image, loc);
		fitImageToLocation(image, loc, cs);

		if(imageEnlarged)
		{
			thisImg.getCropSet((Long)cropSetIds.get(loc)).setToMinimumSize(thisImg.getRotatedSize(), pSize.getPixelMin());
		}
		
		queueOrderUpdateFor((ImageItem)imagesByLocation.get(loc), 1, loc);
		repaint();
		saveLayout();
		album.refreshImage(thisImg, thisImg.getCropSet((Long)cropSetIds.get(loc)));
	}

	private void warnLowResolutionMove(PrintSize size, final CropMask cs, final ImageItem image, final Object[] args, final String key, boolean imageEnlarged)
	{
		final PrintSize printSize = size;
		SwingUtilities.invokeLater(
			new Thread(
				new Runnable(){
					public void run()
					{
						Object[] tA = buildResolutionWarning(printSize, cs, image);
						String message = (String)tA[0];
						String[] options = (String[])tA[1];
						boolean originalOK = ((Boolean)tA[2]).booleanValue();
						JFrame frame = null;

						if(album.main.getFullScreenHost().isActive())
						{
							frame = album.main.getFullScreenHost().getWindow();
						}
						else
						{
							frame = album.main;
						}

						int option = DialogUtils.showOptions(frame, message,
								"Print area too small", JOptionPane.YES_NO_OPTION,
								JOptionPane.INFORMATION_MESSAGE, null, options, options[1]);
						// Continue moves without enlarging. The other button moves and enlarges
						// only when the full image is large enough, and otherwise the image stays
						// at the source.
						if(option == 1)
						{
							// move the image keeping the crop set
							moveImage(key, image, (AlbumMatPanel)args[0], (String)args[1], true, false);
						}
						else
						{
							if(!originalOK)
							{
								return;
							}
							// move the image and enlarge the crop set
							moveImage(key, image, (AlbumMatPanel)args[0], (String)args[1], true, true);
						}
					}
				}
			)
		);
	}

	private void warnLowResolutionSwap(final PrintSize size, final CropMask cs, final ImageItem image, final boolean firstChecked,
		 final boolean firstEnlarged, final boolean secondChecked, final boolean secondEnlarged, final Object[] swapArgs)
	{
		SwingUtilities.invokeLater(
			new Thread(
				new Runnable(){
					public void run()
					{
						Object[] tA = buildResolutionWarning(size, cs, image);
						String message = (String)tA[0];
						String[] options = (String[])tA[1];
						boolean secondOffer = ((Boolean)tA[2]).booleanValue();
						JFrame frame = null;

						if(album.main.getFullScreenHost().isActive())
						{
							frame = album.main.getFullScreenHost().getWindow();
						}
						else
						{
							frame = album.main;
						}

						int option = DialogUtils.showOptions(frame, message,
								"Print area too small", JOptionPane.YES_NO_OPTION,
								JOptionPane.INFORMATION_MESSAGE, null, options, options[1]);

						// The swap is rerun with the checked flag set for the image just warned
						// about. The other button also enlarges, but only when the full image is
						// large enough.
						if(option == 1)
						{							
							// swap keeping the crop set of the image just checked
 							if(secondChecked)
							{
								swapImagesFromFlags(swapArgs, firstChecked, firstEnlarged, true, false);
							}
							else
							{
								swapImagesFromFlags(swapArgs, true, false, secondChecked, secondEnlarged);
							}
						}
						else
						{
							if(!secondOffer)
							{
								return;
							}
							// swap and enlarge the crop set of the image just checked
 							if(secondChecked)
							{
								swapImagesFromFlags(swapArgs, firstChecked, firstEnlarged, true, true);
							}
							else
							{
								swapImagesFromFlags(swapArgs, true, true, secondChecked, secondEnlarged);
							}
						}
					}
				}
			)
		);
	}

	public void swapImages(String thisLoc, ImageItem image, AlbumMatPanel otherPanel, String otherLoc,
		ImageItem otherImage)
	{
		swapImagesWithFlags(thisLoc, image, otherPanel, otherLoc, otherImage, false, false, false, false);
	}

	public void swapImagesFromArray(Object[] params)
	{
		swapImagesWithFlags((String)params[0], (ImageItem)params[1],
			(AlbumMatPanel)params[2], (String)params[3], (ImageItem)params[4],
			((Boolean)params[5]).booleanValue(), ((Boolean)params[6]).booleanValue(),
  			((Boolean)params[7]).booleanValue(), ((Boolean)params[8]).booleanValue());
	}

	public void swapImagesFromFlags(Object[] params, boolean firstChecked, boolean firstEnlarged,
										boolean secondChecked, boolean secondEnlarged)
	{
		swapImagesWithFlags((String)params[0], (ImageItem)params[1],
			(AlbumMatPanel)params[2], (String)params[3], (ImageItem)params[4], firstChecked, firstEnlarged, secondChecked, secondEnlarged);
	}

	/**
	 * Swaps images: image is placed at thisLoc of this panel and otherImage, currently at
	 * thisLoc, at otherLoc of the other panel.
	 *
	 * @param firstChecked skip the resolution check of image at thisLoc
	 * @param firstEnlarged enlarge the crop set of image to the minimum size
	 * @param secondChecked skip the resolution check of otherImage at otherLoc
	 * @param secondEnlarged enlarge the crop set of otherImage to the minimum size
	 */
	public void swapImagesWithFlags(String thisLoc, ImageItem image, AlbumMatPanel otherPanel, String otherLoc,
		ImageItem otherImage, boolean firstChecked, boolean firstEnlarged, boolean secondChecked, boolean secondEnlarged)
	{
		if(this instanceof PairedMatPanel && otherPanel instanceof PairedMatPanel
			&& (((PairedMatPanel)this).partner.equals(otherPanel) || ((PairedMatPanel)otherPanel).partner.equals(this)))
		{
			// on the same spread, make sure the images do not move off the edge of the spread.
			Rectangle thisRec = ((Shape) getLocationShapes().get(thisLoc)).getBounds();
			Rectangle otherRec = ((Shape) getLocationShapes().get(otherLoc)).getBounds();
			// Within one spread, locations with the same origin where one reaches past an edge
			// (negative x, or right side at or beyond the panel width) are not swapped.
			if(thisRec.x == otherRec.x && thisRec.y == otherRec.y &&
				(thisRec.x < 0 || otherRec.x < 0||
				otherRec.x + otherRec.width >= otherPanel.panelSize.width ||
				thisRec.x + thisRec.width >= panelSize.width))
			{
				return;							
			}
		}

		String tempOrderSize = album.lookupPrintSize((String)getOrderKeys().get(thisLoc), layoutId, thisLoc);
		String otherOrderSize = album.lookupPrintSize((String)otherPanel.getOrderKeys().get(otherLoc),
			otherPanel.layoutId, otherLoc);

		// If either of these operations are pending wait to do the swap, otherwise do the swap
		if(tempOrderSize == null)
		{
			// The nine arguments follow the indexes read by swapImagesFromArray.
			Object[] swapArguments = new Object[9];
			swapArguments[0] = thisLoc;
			swapArguments[1] = image;
			swapArguments[2] = otherPanel;
			swapArguments[3] = otherLoc;
			swapArguments[4] = otherImage;
			swapArguments[5] = new Boolean(firstChecked);
			swapArguments[6] = new Boolean(firstEnlarged);
			swapArguments[7] = new Boolean(secondChecked);
			swapArguments[8] = new Boolean(secondEnlarged);

			new PendingAction(this, album,
				(String)this.getOrderKeys().get(thisLoc), (ImageItem)imagesByLocation.get(thisLoc), thisLoc, layoutId,
				"SwapImage", swapArguments);
			return;
		}

		if(otherOrderSize == null)
		{
			Object[] swapArguments = new Object[9];
			swapArguments[0] = thisLoc;
			swapArguments[1] = image;
			swapArguments[2] = otherPanel;
			swapArguments[3] = otherLoc;
			swapArguments[4] = otherImage;
			swapArguments[5] = new Boolean(firstChecked);
			swapArguments[6] = new Boolean(firstEnlarged);
			swapArguments[7] = new Boolean(secondChecked);
			swapArguments[8] = new Boolean(secondEnlarged);
			
			new PendingAction(this, album,
				(String)otherPanel.getOrderKeys().get(otherLoc),
				(ImageItem)otherPanel.imagesByLocation.get(otherLoc),
				otherLoc, otherPanel.layoutId, "SwapImage", swapArguments);
			return;
		}

		PrintSize tempSize = null;
		Map printSizes = album.getPrintSizes();
		if(printSizes.containsKey(tempOrderSize))
		{
			tempSize = (PrintSize) printSizes.get(tempOrderSize);
		}
		else
		{
			// fall back to the generic size
			tempSize = (PrintSize) printSizes.get(album.getGenericSize(tempOrderSize));
		}

		PrintSize otherSize = null;
		if(printSizes.containsKey(otherOrderSize))
		{
			otherSize = (PrintSize) printSizes.get(otherOrderSize);
		}
		else
		{
			// fall back to the generic size
			otherSize = (PrintSize) printSizes.get(album.getGenericSize(otherOrderSize));
		}
		
		// Each check that fails opens a dialog that reruns the swap with that side's checked flag
		// set.
		if(!firstChecked && album.main.getCurrentProject().isResolutionCheckEnabled())
		{
			CropMask cs = getDefaultCropSet(image, thisLoc);
			if(!isPrintSizeAdequate(cs, tempSize, image.getRotatedSize(), image))
			{
				warnLowResolutionSwap(tempSize, cs, image, true, firstEnlarged, secondChecked, secondEnlarged,
					new Object[]{thisLoc, image, otherPanel, otherLoc, otherImage});
				return;											
			}
		}

		if(!secondChecked && album.main.getCurrentProject().isResolutionCheckEnabled())
		{
			CropMask cs = otherPanel.getDefaultCropSet(otherImage, otherLoc);
			if(!isPrintSizeAdequate(cs, otherSize, otherImage.getRotatedSize(), otherImage))
			{
				warnLowResolutionSwap(otherSize, cs, otherImage, firstChecked, firstEnlarged, true, false,
					new Object[]{thisLoc, image, otherPanel, otherLoc, otherImage});
				return;											
			}
		}

		// keep track of what the old move order was
		Map oldOrder = new HashMap(album.getScheduledMoves());
		
		// Store the render keys and file keys of both crop sets so they can be carried over.
		Order tO = album.main.getCurrentProject().getCurrentOrder();
		// Keys and crop copies are taken before removeImageAt, which removes the crops from the
		// order. otherImage currently sits at thisLoc and image at otherLoc; removeImageAt queues
		// their -1 updates before anything moves.
		CropMask tCS = this.getCropSetFor(thisLoc);
		CropMask otherCS = otherPanel.getCropSetFor(otherLoc);
		String storedTRenderKey = tO.joinLabCropServices(otherImage.getKey(), String.valueOf(tCS.getId()));
		String storedTFKey = tO.getLabImageServices(otherImage.getKey() + tCS.getId());
		String storedFRenderKey = tO.joinLabCropServices(image.getKey(), String.valueOf(otherCS.getId()));
		String storedFFKey = tO.getLabImageServices(image.getKey() + otherCS.getId());
		CropMask sourceSC = tCS.copy();
		CropMask destSC = otherCS.copy();
				
		removeImageAt(thisLoc, false);
		otherPanel.removeImageAt(otherLoc, false);
		
		// Uses the snapshot rather than the live move order, because the updates and removals
		// above run first.
		if(oldOrder.containsKey(layoutId + thisLoc))
		{
			album.moveOrder(tempOrderSize, thisLoc, layoutId);
		}

		if(oldOrder.containsKey(otherPanel.layoutId + otherLoc))
		{
			album.moveOrder(otherOrderSize, otherLoc, otherPanel.layoutId);
		}

		// swap the images
		putImage(thisLoc, image);
		otherPanel.putImage(otherLoc, otherImage);

		setDragState(thisLoc, otherPanel, otherLoc);

		// Each image gets a crop made from a copy of its own previous crop: destSC was image's
		// crop at otherLoc, and sourceSC otherImage's at thisLoc.
		CropMask newThisCS = getOrCreateCropSet(image, thisLoc, destSC, true);
		CropMask newOtherCS = otherPanel.getOrCreateCropSet(otherImage, otherLoc, sourceSC, true);

		// load the order information back from the stored values
		if(storedTFKey != null && !"".equals(storedTFKey))
		{	
			tO.setLabImageServices(otherImage.getKey() + newOtherCS.getId(), storedTFKey);
		}
		if(storedTRenderKey != null && !"".equals(storedTRenderKey))
		{	
			tO.setLabCropServices(otherImage.getKey(), String.valueOf(newOtherCS.getId()), otherSize.getId(), storedTRenderKey, false);
		}
		if(storedFFKey != null && !"".equals(storedFFKey))
		{	
			tO.setLabImageServices(image.getKey() + newThisCS.getId(), storedFFKey);
		}
		if(storedFRenderKey != null && !"".equals(storedFRenderKey))
		{	
			tO.setLabCropServices(image.getKey(), String.valueOf(newThisCS.getId()), tempSize.getId(), storedFRenderKey, false);
		}
			
		bindCropSet(newThisCS, image, thisLoc);
		otherPanel.bindCropSet(newOtherCS, otherImage, otherLoc);
		fitImageToLocation(image, thisLoc, newThisCS);
		otherPanel.fitImageToLocation(otherImage, otherLoc, newOtherCS);

		// A failure while enlarging is only logged. The order updates and saves below still run.
		try
		{
			if(firstEnlarged)
			{
				image.getCropSet((Long)cropSetIds.get(thisLoc)).setToMinimumSize(image.getRotatedSize(), tempSize.getPixelMin());
			}
			if(secondEnlarged)
			{
				otherImage.getCropSet((Long)otherPanel.cropSetIds.get(otherLoc)).setToMinimumSize(otherImage.getRotatedSize(), otherSize.getPixelMin());
			}

		}
		catch(Exception e)
		{
			System.err.println( "BIG PROBLEM SWAPPING IMAGES AND SETTING MIN RES. CHECK IT OUT NOW!!!! " + e );
		}
		
		queueOrderUpdateFor(image, 1, thisLoc);
		otherPanel.queueOrderUpdateFor(otherImage, 1, otherLoc);
		otherPanel.repaint();
		otherPanel.saveLayout();

		// The other panel's partner is saved too, because a spread shares its crop sets across
		// both sides.
		if(otherPanel instanceof PairedMatPanel)
		{
			((PairedMatPanel)otherPanel).partner.saveLayout();
		}
		
		repaint();
		saveLayout();
		album.refreshImage(otherImage, otherImage.getCropSet((Long)otherPanel.cropSetIds.get(otherLoc)));
		album.refreshImage(image, image.getCropSet((Long)cropSetIds.get(thisLoc)));
	}

	public void removeCropSet(String loc, ImageItem image)
	{
		// an image has been removed from the panel location
		CropMask cs = image.getCropSet((Long) cropSetIds.remove(loc));

		// With no crop set recorded, only a message is printed and the order is not touched.
		if(cs == null) {
			System.out.println("ERROR: Didn't find crop set to remove image.");

			return;
		}

		Order o = album.main.getCurrentProject().getCurrentOrder();
		o.removeCrop(image, cs);
		image.releaseCropMask(cs);
		album.updateImageUsage(image);
	}

	public void clearCropSets()
	{
		// Iterates a copy because removeCropSet removes entries from cropSetIds.
		HashMap temp = new HashMap(cropSetIds);
		ImageItem i = null;
		Map.Entry l = null;

		for(Iterator it = temp.entrySet().iterator(); it.hasNext();) {
			l = (Map.Entry) it.next();
			i = (ImageItem) imagesByLocation.get(l.getKey());
			removeCropSet((String) l.getKey(), i);
		}

		cropSetIds.clear();
	}

	/** Updates the album order for an image; method is 1 to add and -1 to remove. */
	public void queueOrderUpdate(ImageItem image, String albumSize, int method, String sourceLoc)
	{
		orderUpdater.setOrderParams(image, method, sourceLoc, albumSize);
		orderUpdater.run();
	}

	public void queueOrderUpdateFor(ImageItem image, int method, String sourceLoc)
	{
		// A null location or a method of 0 does nothing.
		if(sourceLoc!=null && method!=0)
		{
			orderUpdater.setOrderParams(image, method, sourceLoc, null);
			orderUpdater.run();
		}
	}

	protected void queueAllOrderUpdates()
	{
		Map.Entry entry = null;
		for(Iterator it = imagesByLocation.entrySet().iterator(); it.hasNext(); ) {
			entry = (Map.Entry)it.next();
			queueOrderUpdateFor((ImageItem)entry.getValue(), -1, (String)entry.getKey());
		}
	}

	/** Marks the page as changed, then refreshes the sub panels and saves the xml. */
	public synchronized void saveLayout()
	{
		// The page is marked changed before the sub panels are refreshed and the xml is written.
		album.markChanged(this);
		if(saver == null)
		{
			saver = new SaveMatPage();
		}
		saver.saveAndRefresh();
	}

	/**
	 * Extends Thread, but queueOrderUpdate calls run() directly, so updates run on the calling
	 * thread. One instance per panel is reused, and every call overwrites its parameters.
	 */
	protected class UpdateOrder extends Thread
	{
		private ImageItem image = null;
		private int change = 0;
		private String locationKey = null;
		private String sizeKey = null;

		protected UpdateOrder()
		{
			super();
		}

		public void setOrderParams(
			ImageItem image, int change, String locationKey, String sizeKey)
		{
			this.image = image;
			this.change = change;
			this.locationKey = locationKey;
			this.sizeKey = sizeKey;
		}

		public synchronized void run()
		{
			String orderH = (String) getOrderKeys().get(locationKey);

			// Without a size key, the print size is looked up from the location's order key.
			if(sizeKey == null) {
				sizeKey = album.lookupPrintSize(orderH, layoutId, locationKey);
			}

			if(image == null) {
				image = (ImageItem) imagesByLocation.get(locationKey);
			}

			CropMask cs = null;

			if(image != null) {
				cs = image.getCropSet((Long) cropSetIds.get(locationKey));
			}

			// Nothing is sent to the album when the print size or the crop set is missing.
			if((sizeKey != null) && (cs != null)) {
				album.updateOrder(image, sizeKey, change, getLayoutId(), locationKey, cs, orderH);
			}
		}
	}

	private class SaveMatPage
	{
		private SaveMatPage()
		{
			super();
		}

		public void saveAndRefresh()
		{
			updateSubPanels(null);
			saveToXml();
		}
	}

	/** Writes the xml file for this mat page. */
	public void saveToXml()
	{		
		try
		{
			File f = album.getPageFile(this);
			
			// No page file means nothing is written.
			if(f == null)
			{
				return;
			}
			
			XmlUtil.SaxOut d = new XmlUtil.SaxOut(f);
			
			// Add the opening element for this panel.
			d.startDocument();
			d.startElement("AlbumPage", null);
			d.newLine();
			// MatID carries layoutId and LayoutID carries the layout key. The xml constructor
			// reads LayoutID back as the layout key and gets the mat id as layoutUid.
			d.writeElement(MAT_ID_KEY, null, this.layoutId);
			d.writeElement(LAYOUT_ID_KEY, null, this.getLayoutKey());

			// Add the information for the images in this panel.
			Map.Entry entry = null;
			Rectangle2D placement = null;
			for(Iterator it = imagesByLocation.entrySet().iterator(); it.hasNext(); )
			{		
				entry = (Map.Entry)it.next();
				placement = (Rectangle2D)placements.get(entry.getKey());
				
				d.startElement("MatImage", null);
				d.newLine();
				
				// SaxOut escapes the text, '&' included.
				String imgKey = ((ImageItem)entry.getValue()).getKey();
				
				d.writeElement(MAT_IMAGE_NAME_KEY, null, imgKey);
				d.writeElement(LOCATION_ID_KEY, null, (String)entry.getKey());
				d.writeElement(CROP_SET_ID_KEY, null, String.valueOf(cropSetIds.get(entry.getKey())));
				
				d.writeElement(IMAGE_X_KEY, null, String.valueOf(placement.getX()));
				d.writeElement(IMAGE_Y_KEY, null, String.valueOf(placement.getY()));
				d.writeElement(IMAGE_W_KEY, null, String.valueOf(placement.getWidth()));
				d.writeElement(IMAGE_H_KEY, null, String.valueOf(placement.getHeight()));				
				d.endElement("MatImage");
			}
			
			// Add the closing element for the root element.
			d.endElement("AlbumPage");
			d.newLine();
			d.endDocument();
				
		}
		catch (IOException e)
		{
			System.err.println(" there was an error saving the album mat page " + e );
		} catch (SAXException e) {
			System.err.println(" there was an error saving the album mat page " + e );
		}
	}

	public AlbumEditor getAlbum()
	{
		return album;
	}

	public String getLayoutId()
	{
		return layoutId;
	}

	public String getLayoutKey()
	{
		return key;
	}

	public Map getImages()
	{
		return imagesByLocation;
	}

	public Map getPlacements()
	{
		return placements;
	}

	public Map getCropSetIds()
	{
		return cropSetIds;
	}

	public AlbumMatPanel getSelf()
	{
		return this;
	}

	public Insets getAutoscrollInsets()
	{
		Rectangle bounds = getVisibleRect();

		return new Insets(bounds.x + bounds.width, bounds.y + bounds.height, 0, 0);
	}

	public void autoscroll(Point p)
	{
		// Page and spread panels do not autoscroll. Others translate the point by their parent's
		// and their own location into album coordinates.
		if((this instanceof PagePanel) || (this instanceof SpreadPanel)) {
			return;
		}

		Point pp = getParent().getLocation();
		Point pL = getLocation();

		// translate the point into the album so we can autoscroll.
		p = new Point(pp.x + p.x + pL.x, pp.y + p.y + pL.y);
		album.autoscroll(p);
	}
}
