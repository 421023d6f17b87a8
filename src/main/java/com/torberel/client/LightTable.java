package com.torberel.client;

import com.torberel.client.album.AlbumEditor;
import com.torberel.client.group.AlbumGroup;
import com.torberel.client.group.ImageGroup;
import com.torberel.client.group.RankedGroup;
import com.torberel.client.group.RootGroup;
import com.torberel.client.group.TrashGroup;
import com.torberel.utils.AppSettings;
import com.torberel.utils.ImageItem;
import com.torberel.utils.DialogUtils;
import com.torberel.utils.DragDropController;
import com.torberel.utils.IconLoader;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.Transferable;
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
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

/**
 *  This class is the light table used to display the square thumbnails that
 *  reflect what images are inside a group.
 */
public class LightTable extends JTable implements DragGestureListener, DragSourceListener, DragDropController.DnDSource {

  // class of the values shown in the cells
  protected static Class itemClass;

  static {
    // The renderer is registered for this class, and getColumnClass reports it for every column.
    // That is how every cell gets the thumbnail renderer.
    itemClass = ImageItem.class;
  }

  protected DragSource dragSource = null;
  // controls the captions under the thumbnails
  private boolean showCaptions = true;
  // controls tooltips
  private boolean showTooltips = false;
  // row height...in the light table each row is a thumbnail.
  protected int rowHeight = -1;
  // reference to model fronting the image array collection
  protected MyTableModel tableModel = null;
  // reference to the group that contains this light table. Necessary
  // to determine if DnD events should occur.
  protected GroupListener owner = null;
  /**
   * Flag to indicate whether a drag event is currently being 
   * executed on this table. Used to handle mouse clicks when a user
   * is dragging.
   */
  public boolean dragging = false;
  // the point where the current drag started.
  protected Point dragOrigin = null;
  // handles images dropped onto this light table.
  protected AlbumDropHandler dropHandler = null;
  // thumbnail dimensions.
  protected int thumbWidth = 125;
  protected int thumbHeight = 125;
  // width of a cell.
  protected int cellWidth = 147;
  protected int cellHeight = 147;
  // with of the little border we put around the image, in the cell.
  protected int frameWidth = 1;
  // used to manage drop shadows for the thumbnails, if enabled. The shadow
  // image is drawn behind the thumbnail, the offsets are how far the shadow
  // reaches past it. shadowsEnabled is a boolean flag to indicate whether
  // we should show a drop shadow or not.
  protected Image shadowImage = IconLoader.getIcon("shadow_thumb.png").getImage();
  protected int shadowOffsetX = 4;
  protected int shadowOffsetY = 4;
  protected Color thumbBackground = Color.WHITE;
  protected Color backgroundColor = Color.DARK_GRAY;
  protected Color foregroundColor = Color.DARK_GRAY;
  protected Color textColor = Color.WHITE;
  protected Color selectionColor = Color.WHITE;
  protected boolean shadowsEnabled = false;
  protected Point dropPoint = null;
  protected ImageGroup dropGroup = null;
  //the SelectedImages in the LightTable
  protected ArrayList selectedItems = new ArrayList();


  /**
   * Creates a new LightTable.
   * @param owner the GroupList
   */
  public LightTable(GroupListener owner) {
    // row size follows the thumbnail size setting
    rowHeight = AppSettings.getThumbnailSize() + 31;
    showCaptions = AppSettings.isShowCaptions();
    showTooltips = AppSettings.isShowTooltips();

    this.initModel();
    this.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    this.setRowHeight(rowHeight);
    this.installRenderer();
    applyStyle();
    this.setTableHeader(null);
    this.addMouseHandler();
    this.setupDnD();
    this.owner = owner;
  }


  /**
   * Applies the style settings from AppSettings to this object
   */
  protected void applyStyle() {
    thumbBackground = Color.WHITE;
    backgroundColor = new Color(AppSettings.getBackgroundRgb());
    foregroundColor = new Color(AppSettings.getBackgroundRgb());
    textColor = new Color(AppSettings.getTextRgb());
    selectionColor = new Color(AppSettings.getTextRgb());
    shadowsEnabled = AppSettings.isShowShadows();
    
    // Selection is drawn from selectedItems by the renderer, so the table's own row highlighting
    // is turned off.
    this.setRowSelectionAllowed(false);
    this.setBackground(backgroundColor);
    this.setForeground(foregroundColor);
    this.setGridColor(backgroundColor);
    this.setShowGrid(true);
    this.setShowHorizontalLines(true);
    this.setShowVerticalLines(true);
  }


  /**
   * Creates a new LightTable.
   * @param vec the ArrayList
   * @param owner the GroupList
   */
  public LightTable(List vec, GroupListener owner) {
    this(owner);
    this.setItems(vec);
  }


  /**
   * Refreshes the settings in this LightTable
   */
  public void refreshSettings() {
    // Cells are square and sized from the thumbnail setting. For example, 125 plus 31 gives 156
    // pixels, and the extra room leaves space for the caption.
    rowHeight = AppSettings.getThumbnailSize() + 31;
    showCaptions = AppSettings.isShowCaptions();
    showTooltips = AppSettings.isShowTooltips();
    this.setRowHeight(rowHeight);

    applyStyle();

    // Repaint so that the colors and flags from the new settings show.
    this.invalidate();
    this.validate();
    this.repaint();
  }


  /**
   * Inits the model.
   */
  protected void initModel() {
    tableModel = new MyTableModel(null);
    updateModel(tableModel, true);
  }


  /**
   * Adds a Mouse Handler to this model
   */
  protected void addMouseHandler() {
    this.addMouseListener(new LightTableMouseListener(this));
  }


  /**
   * Installs the renderer.
   */
  protected void installRenderer() {
    LightTableCellRenderer r = new LightTableCellRenderer();
    this.setDefaultRenderer(itemClass, r);
  }


  /**
   * Sets up Drag and Drop handling on this light table.
   */
  protected void setupDnD() {
    dropHandler = new AlbumDropHandler(new ImageDropListener());
    DropTarget dt = new DropTarget(this, dropHandler);

    this.setDropTarget(dt);
    dropHandler.setDropTarget(this.getDropTarget());

    dragSource = DragSource.getDefaultDragSource();
    dragSource.createDefaultDragGestureRecognizer(this, DnDConstants.ACTION_COPY_OR_MOVE, this);
  }


  /**
   * Sets the dropPoint to be selected.
   * @param dropPoint The dropPoint to set
   */
  public void setDropPoint(Point dropPoint) {
    this.dropPoint = dropPoint;
  }


  /**
   * Paints the Light Table
   * @param g the Graphics
   */
  public void paint(Graphics g) {
    super.paint(g);
    // dropPoint holds a cell position as (column, row), not pixels. The bar is drawn on that
    // cell's left edge. For example, (2, 1) with 156-pixel cells runs at x 312 from y 156 to 312.
    if (dropPoint != null) {
      int h, w;
      w = this.getColumnModel().getColumn(0).getWidth();
      h = this.getRowHeight();
      g.setColor(selectionColor);
      g.drawLine(dropPoint.x * w, h * dropPoint.y, dropPoint.x * w, h * (dropPoint.y + 1));
    }
  }


  /**
   * Sets the Items used by this Group
   * @param vec the ArrayList
   */
  public void setItems(List vec) {
    tableModel = new MyTableModel(vec);
    updateModel(tableModel, true);
  }


  /**
   * Changes the tablemodel
   * @param m The new table model.
   * @param later If true, invokes the change later...otherwise changes the model immediately.
   */
  public void updateModel(final TableModel m, boolean later) {
    if (later) {
      // A deferred swap takes effect after the current event. Until then, getModel still returns
      // the previous model.
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          LightTable.super.setModel(m);
        }
      });
    }
    else {
      super.setModel(m);
    }
  }


  /**
   * Tells the LightTable which ImageGroup is dropping things into it
   * @param drop the ImageGroup that contains this LightTable
   */
  public void setDropGroup(ImageGroup drop) {
    
    if(dropGroup != drop){
      // Switching to a different group drops the old selection, since those images belong to the
      // old group.
      selectedItems = new ArrayList(); 
    }
    dropGroup = drop;
    
  }


  /**
   * Returns true if the value of this LightTable should be highlighted.
   * @param value the value of this LightTable
   * @return true, if the value should be highlighted, false otherwise
   */
  protected boolean isHighlighted(Object value) {
    if (value == null) {
      return false;
    }
    ImageItem image = (ImageItem) value;
    if (image.isFlagged() == true) {
      return true;
    }

    return false;
  }


  /**
   * Gets the selected image.
   * @return the selected image
   */
  protected ImageItem getSelectedImage() {

    ImageItem item = null;
    // With no selected cell, the row and column are -1. A failed lookup is reported and gives
    // null.
    try {
      item = (ImageItem) this.getValueAt(this.getSelectedRow(), this.getSelectedColumn());
    }
    catch (Exception e) {

      System.err.println("the user is trying to get an image from the light table they haven't selected yet " + e);
    }
    return item;
  }


  /**
   * Helper method that selects every image shown in this light table.
   * 
   */
  public void selectAllImages() {

    List list = tableModel.getItems();
    selectedItems.clear();
    selectedItems.addAll(list);
    repaint();
  }


  /**
   * Helper method that creates and shows the popup menu
   * @param me MouseEvent user generated
   */
  public void showPopupMenu(MouseEvent me) {

    JPopupMenu pop = new JPopupMenu();
    
     JMenuItem rotateLeft = new JMenuItem("Rotate Left");
          rotateLeft.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent ae) {
              
              ImageItem[] items = getSelectedImages();
              
              if(items == null){
                DialogUtils.showMessage(ImageMain.instance, "Please select image(s) to rotate.", "Select image(s)",      JOptionPane.WARNING_MESSAGE);
                return;
              }
              setCursor(new Cursor(Cursor.WAIT_CURSOR));
              for (int i = 0; i < items.length; i++) {
                items[i].rotate(false);
              }
              invalidate();
              validate();
              repaint();
              setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
            }
          });

    pop.add(rotateLeft);
    JMenuItem rotateRight = new JMenuItem("Rotate Right");
        rotateRight.addActionListener(new ActionListener() {
          public void actionPerformed(final ActionEvent ae) {
            
            ImageItem[] items = getSelectedImages();
            if(items == null){
              DialogUtils.showMessage(ImageMain.instance, "Please select image(s) to rotate.", "Select image(s)",      JOptionPane.WARNING_MESSAGE);
              return;
            }
            setCursor(new Cursor(Cursor.WAIT_CURSOR));
            for (int i = 0; i < items.length; i++) {
              items[i].rotate(true);
            }
            invalidate();
            validate();
            repaint();
            setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
          }
        });
        pop.add(rotateRight);
        
    JMenu sub = new JMenu("Tools");
    JMenuItem m = null;
    m = new JMenuItem("Rename");
    m.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent event) {

        ImageItem current = null;
        ImageItem[] array = null;
        if (getSelectedImages() == null)
          return;

        if (getSelectedImages().length == 1) {
          
          current = getSelectedImages()[0];
          RenameDialogPanel.showRenameDialog(ImageMain.instance, current, ImageMain.instance.getProject());
        }
        else if (getSelectedImages().length > 1) {
          
          array = getSelectedImages();
          RenameDialogPanel.showRenamesDialog(ImageMain.instance, array, ImageMain.instance.getProject());
        }
      }
    });

    sub.add(m);
    m = new JMenuItem("Update Thumbnails From Originals");
    m.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent event) {
        ArrayList items = new ArrayList();
        
        ImageItem[] sel =  getSelectedImages();
        if (sel != null) {
          for (int i = 0; i < sel.length; i++) {
            items.add(sel[i]);
          }
          ImageMain.instance.getProject().resumeImportsFor(items);

        }
      }
    });

    sub.add(m);
    pop.add(sub);
    
    
    
    final ImageItem[] images = getSelectedImages();

    // These entries are offered only for a single image that is not remote. Other platforms get
    // Open Containing Folder in the desktop's file manager, and the Mac gets Open In External Editor.
    if (!AppSettings.isMac && images != null && images.length == 1) {
      if (!images[0].isRemote()) {
        JMenuItem goDir = new JMenuItem("Open Containing Folder");
        
        goDir.addActionListener(new ActionListener(){
          public void actionPerformed(final ActionEvent event){
            ImageItem imageItem = images[0];
            try {
              Desktop.getDesktop().open( imageItem.getFile().getParentFile() );
            } catch (Exception e) {
              String message =
                  "<html>We could not open the containing folder <p>due to the following error: <p><p>" +
                  e.toString();
              DialogUtils.showMessage(ImageMain.instance, message, "Open Containing Folder", JOptionPane.WARNING_MESSAGE);
            }
          }
        });

        sub.add(goDir);
        pop.add(sub);
      }
    }
    else if (images != null && images.length == 1) {
      
      if (!images[0].isRemote()) {
        
        JMenuItem externalEditor = new JMenuItem("Open In External Editor");
        
        externalEditor.addActionListener(new ActionListener(){
          public void actionPerformed(final ActionEvent event){
            ImageItem imageItem = images[0];
            new ExternalEditorPanel(ImageMain.instance, imageItem);
          }
        });

        sub.add(externalEditor);
        pop.add(sub);
      }
      
    }
    
    ImageGroupPanel panel =ImageMain.instance.getGroupPanel();
    ImageProject proj = ImageMain.instance.getProject();
    
    JMenu groupMenu = panel.getGroupMenu();
    
    pop.add(groupMenu);
    if(  ImageMain.rankingEnabled ){
      JMenuItem rankMenu = proj.createRankingMenuOption(
      panel, 
      panel.getSelectedGroup(), 
      getSelectedImages(), 
      true);
      pop.add(rankMenu);
    }

    
    // The menu is still built, but it is not shown for the trash or root group.
    if( (panel.getCurrentGroup() instanceof TrashGroup) ||
            ( panel.getCurrentGroup() instanceof RootGroup) ){
      return;
    }
    pop.show(LightTable.this, me.getX(), me.getY());
    
  }


  /**
   * Implements MouseAdapter, handles doubleclicks, etc., and allows the user to drag and drop images.
   */
  public class LightTableMouseListener extends MouseAdapter {

    private boolean pressed = false;
    private LightTable table = null;
    private long lastClickTime = 0;


    /**
     * Constructs a new LightTableMouseListener.
     * @param table The light table in question
     */
    public LightTableMouseListener(LightTable table) {

      this.table = table;
    }


    /**
     * @param me Mouse event
     */
    public void mousePressed(MouseEvent me) {

      pressed = true;
      if (me.isPopupTrigger() && !AppSettings.isMac) {
        showPopupMenu(me);
      }
      else if (AppSettings.isMac && (me.isAltDown() || me.isMetaDown())) {

        showPopupMenu(me);
      }
      else {
        
        int row = rowAtPoint(me.getPoint());
        int col = columnAtPoint(me.getPoint());
        Object value = null;

        value = getValueAt(row, col);
        if (value != null) {
          // Shift-click grows the range between the positions of the first and last entries in the
          // selection list. Clicks that fall between them leave the selection unchanged. For
          // example, with entries at 2 and 5, clicking 0 selects 0 to 5 and clicking 8 selects 2
          // to 8.
          if (me.isShiftDown() && selectedItems.size() > 0) {
            List list = tableModel.getItems();
            int lastIndex = list.indexOf(selectedItems.get(selectedItems.size() - 1));
            int firstIndex = list.indexOf(selectedItems.get(0));
            int clickedIndex = list.indexOf(value);

            if (clickedIndex < firstIndex) {
              selectedItems = new ArrayList(list.subList(clickedIndex, lastIndex + 1));
            }
            else if (clickedIndex > lastIndex) {
              selectedItems = new ArrayList(list.subList(firstIndex, clickedIndex + 1));
            }
          }
          else if (me.isControlDown()) {

            // Control-click toggles the clicked image in the selection list. The contains check
            // keeps duplicates out.
            if (isCellSelected(row, col)) {
              
              selectedItems.remove(value);
            }
            else if (!selectedItems.contains(value)) {
              
              selectedItems.add(value);
            }
            lastClickTime = System.currentTimeMillis();
            // On the Mac, a control-click that is still held once 400 ms have passed also opens
            // the popup. The pressed flag, which mouseReleased clears, cancels it when the button
            // was let go in time.
            if (AppSettings.isMac && me.isControlDown()) {
              
              // a held control-click shows the popup menu
              new Thread(new Runnable() {
                private final MouseEvent clickEvent = me;


                public void run() {

                  try {
                    Thread.sleep(400);
                  }
                  catch (Exception e) {
                    System.err.println("COULD NOT SLEEP " + e);
                  }

                  if (pressed && (lastClickTime + 400) < System.currentTimeMillis()) {
                    showPopupMenu(clickEvent);
                  }
                }
              }).start();
            }
          }
          else {
          
            // Pressing on an image that is already selected keeps the whole selection, so that it
            // can be dragged as a group. mouseReleased collapses it to one image if no drag
            // happened.
            if (!isCellSelected(row, col)) {

              selectedItems.clear();
              if (!selectedItems.contains(value)) {
                selectedItems.add(value);
              }
            }
          }
          table.repaint();
        }
      }
    }


    /**
     * @param me mouse event
     */
    public void mouseReleased(MouseEvent me) {
      pressed = false;
      if (me.isPopupTrigger()) {
        
        int row = rowAtPoint(me.getPoint());
        int col = columnAtPoint(me.getPoint());
        Object value = null;

        value = getValueAt(row, col);
        if (value != null) {
          
          showPopupMenu(me);
        }
      }
      // A plain release that is not part of a drag resets the selection to the cell under the
      // mouse. Releasing over an empty cell clears it. The release of a right-click that opened
      // the popup on its press (X11) keeps the selection the popup acts on.
      if (!me.isShiftDown() && !me.isControlDown() && !me.isAltDown() && !me.isPopupTrigger() && !dragging
          && !SwingUtilities.isRightMouseButton(me)) {

        int row = rowAtPoint(me.getPoint());
        int col = columnAtPoint(me.getPoint());
        Object value = getValueAt(row, col);

        selectedItems.clear();
        if (value != null) {
          selectedItems.add(value);
        }
        table.repaint();
      }
    }


    /**
     * @param me mouse event
     */
    public void mouseClicked(MouseEvent me) {

      if (me.getClickCount() > 1) {
        // A double click opens the image. This needs the owner to be an ImageGroupPanel.
        ImageItem selItem = getSelectedImage();
        if (selItem != null) {
          ((ImageGroupPanel) owner).getMainFrame().openImage(selItem);
        }
      }
    }
  }


  /**
   * A renderer for the LightTable's cells.
   */
  public class LightTableCellRenderer extends JPanel implements TableCellRenderer {

    // keep empty and selected borders for future use
    protected Border normalBorder = null;
    protected Border selectedBorder = null;
    protected String tooltipText = null;
    //reference to any image that we have...
    protected ImageItem image = null;
    //the color of this cell
    private Color cellTextColor = textColor;

    private BufferedImage cachedImage = null;
    private Color cachedBackground = null;
    private Dimension sm = null;


    /**
     * Creates a new instance LightTableCellRenderer
     * 
     */
    public LightTableCellRenderer() {
      super();
      normalBorder = new EmptyBorder(1, 2, 1, 2);
      selectedBorder = new LineBorder(selectionColor, 2, true);
      setOpaque(true);
      setBorder(normalBorder);

    }


    /**
     * Does nothing.
     * 
     */
    public void validate() {
    }


    /**
     * Does nothing.
     * 
     */
    public void revalidate() {
    }


    /**
     * Does nothing.
     * 
     * @param tm time
     * @param x x position
     * @param y y position
     * @param w width
     * @param h height
     */
    public void repaint(long tm, int x, int y, int w, int h) {
    }


    /**
     * Does nothing.
     * 
     * @param r Rectangle to repaint
     */
    public void repaint(Rectangle r) {
    }


    /**
     * Only fires changes of the "text" property.
     * 
     * @param s property name
     * @param a old value
     * @param b new value
     */
    protected void firePropertyChange(String s, Object a, Object b) {
      if (s == "text") {
        super.firePropertyChange(s, a, b);
      }
    }


    /**
     * Does nothing.
     * 
     * @param a property name
     * @param b old value
     * @param c new value
     */
    public void firePropertyChange(String a, boolean b, boolean c) {
    }


    /**
     * Sets the image used by this renderer.
     * @param value Object representing the image
     */
    protected void setImage(Object value) {
    
      
      image = (ImageItem) value;
      updateTooltip();
      
      // The tooltip is set or cleared only when tooltips are enabled. Otherwise the renderer's
      // tooltip is left untouched.
      if (image != null && isTooltipsEnabled(LightTable.this)) {
        
        this.setToolTipText(tooltipText);
      }
      else if (isTooltipsEnabled(LightTable.this)) {
        this.setToolTipText(null);
      }
    }


    /**
     * Updates the tool tip text.
     * 
     */
    protected void updateTooltip() {
     
      tooltipText = (image == null) ? "" : image.getName();
    }


    /**
     * Called by LightTable to get the component for the cell.
     * @param table The JTable in this case is the lightTable
     * @param value Object that represents the image
     * @param isSelected If this cell is selected
     * @param hasFocus If this cell has focus
     * @param row The row
     * @param col The column
     * 
     * @return The tableCellRendererComponent value
     */
    public java.awt.Component getTableCellRendererComponent(
        JTable table,
        Object value,
        boolean isSelected,
        boolean hasFocus,
        int row,
        int col) {
    
      // Flagged images get a light gray cell with black text. The same renderer instance serves
      // every cell, so each call must reset the colors, border and image.
      if (isHighlighted(value) == true) {
        
        this.setBackground(Color.lightGray);
        cellTextColor = Color.black;
      }
      else {
        
        setForeground(foregroundColor);
        setBackground(backgroundColor);
        cellTextColor = textColor;
      }

      setFont(table.getFont());

      // We'll highlight by setting the border
      if (isSelected && value != null) {
        
        
        // Selection is shown only by a border, and only on cells that hold an image.
        setBorder(BorderFactory.createLineBorder(selectionColor, 2));
      }
      else {
        setBorder(normalBorder);
      }


      // Update our string for the table
      setImage(value);  
      

      return this;
    }
    
    
    private void buildCachedImage(){
    
      if ( (shadowImage == null ) || (image== null) ){
        return;
      }
      
      BufferedImage img = image.getThumbnail();
      // The cached image is rebuilt only when the background or the thumbnail size changes.
      if( 
         ( getBackground().equals(  cachedBackground ) 
         ) 
         && 
         (  sm != null)
         &&
         ( sm.height == img.getHeight()  )
         &&
         (   sm.width ==img.getWidth()  ) ){
        return;
      }
      
      this.cachedBackground = getBackground();
      sm = new Dimension( img.getWidth(), img.getHeight() );
      
        int iconSpacingSm = 3;
        int iconW = img.getWidth();
        int iconH = img.getHeight();
        int space1W = 3;
        int space2W = 10;
        int px = LightTable.this.shadowOffsetX;
        int py = LightTable.this.shadowOffsetY;
        // For example, a 125-pixel thumbnail with a 4-pixel offset gives a 142-pixel cached image,
        // from 125 + 3 + 10 + 4.
        int sw = iconW + space1W + space2W + shadowOffsetX;
        int sh = iconH + space1W + space2W + shadowOffsetY;
        int sx = 0;
        int sy = 0;
        BufferedImage bi = new BufferedImage(sw, sh, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2d = bi.createGraphics();
        g2d.setBackground(getBackground());
        // Draw a drop-shadow.
        g2d.drawImage(shadowImage, sx, sy, sw, sh, null);
        if (thumbBackground != null) {
          g2d.setColor(thumbBackground);
          g2d.fillRect(px,py, iconW + frameWidth*2, iconH +frameWidth*2 );
        }
        g2d.dispose();

        cachedImage = 
            new BufferedImage(sw, sh, BufferedImage.TYPE_INT_RGB);
        cachedImage.getGraphics().drawImage(bi,0,0,null);
    }

    /**
     * Draws the renderer component
     * @param gr Graphics
     */
    public void paint(Graphics gr) {
      super.paint(gr);

      if (image != null) {
        // The thumbnail is centered and then raised 3 pixels to leave room for the caption below.
        int h = 3;
        ImageItem img = image;
        BufferedImage buf = img.getThumbnail();
        int w = buf.getWidth();
        int ho = buf.getHeight();
        int x = (getWidth() - w) / 2;
        int y = (getHeight() - ho) / 2;
        
        
        if (shadowsEnabled) {
          
          
          // The shadow is stretched to cover the thumbnail plus its margins and is offset up and
          // left by the shadow offsets. The white frame is then filled one frameWidth around the
          // thumbnail.
          int px = x - frameWidth -  shadowOffsetX;
          int py = y - h  - frameWidth - shadowOffsetY;
          int px2 = w + 13 + shadowOffsetX;
          int py2 = ho + 13 + shadowOffsetY;
          
          gr.drawImage(shadowImage,px,py,px2,py2, null);
          gr.setColor(thumbBackground);
          gr.fillRect(x - frameWidth, y - h  - frameWidth, w +frameWidth*2, ho +frameWidth*2 );   
                                         
        }
        gr.drawImage(buf, x, y - h , w, ho, this);
          
       

        // Draw caption, if enabled.
        
        if (showCaptions == true) {
         
          
          
          FontMetrics fm = gr.getFontMetrics();
          int fontWidth = 1;
          int stringwidth = fm.stringWidth(tooltipText);
          int fontHeight = fm.getMaxDescent();
          int tx = this.getWidth() / 2 - stringwidth / 2;
          // The caption's baseline sits one max descent above the cell bottom, plus one pixel. The
          // caption is centered horizontally.
          int ty = this.getHeight() - fontHeight + fontWidth;
         
          
          if (cellTextColor != null) {
            gr.setColor(cellTextColor);
          }
          else {
            gr.setColor(Color.BLACK);
          }
         
          gr.drawString(tooltipText, tx, ty);
        }
          
          
        // show rating
        if (ImageMain.rankingEnabled)  {
          ImageProject pro = ImageMain.instance.getProject();
          if (pro != null) {
            Iterator iter = pro.getRankedGroups().iterator();
            
            while (iter.hasNext()) {
              RankedGroup rg = (RankedGroup) iter.next();
              // The first ranked group containing the image supplies the rating icon, which is
              // drawn at the top-left corner.
              if (rg.contains(image)) {
                
                ImageIcon rating = rg.getIcon();

                if (rating != null) {
                  
                  gr.drawImage(rating.getImage(), 3, 3, null);
                }

                break;
              }
            }
          }
        }
        
      }
    }
  }


  /**
   * Table model that lays the images out in rows, as many to a row as fit
   * into the width of the parent.
   */
  public class MyTableModel extends DefaultTableModel {

    protected List items = null;
    // the number of columns, recalculated only upon resize of the table
    protected int columnCount = -1;


    /**
     * @param vec vector of items
     */
    public MyTableModel(List vec) {
      setItems(vec);
    }


    /**
     * @param vec vector of items
     */
    public void setItems(List vec) {
      
      items = vec;
    }


    /**
     * Returns the items.
     * @return an array of items
     */
    public List getItems() {
      return items;
    }


    /**
     * {@inheritDoc}
     */
    public boolean isCellEditable(int row, int column) {
      return false;
    }


    /**
     * {@inheritDoc}
     */
    public Object getValueAt(int row, int col) {

      if (items == null) {
        return null;
      }

      // Images fill the grid row by row. For example, with 5 columns, cell row 1, column 2 holds
      // item 7.
      int n = (row * getColumnCount()) + col;

      // rowAtPoint and columnAtPoint return -1 outside the table, which makes n negative. Such
      // points and the empty cells past the last image read as null.
      if (n < 0) {
        return null;
      }

      return (n < items.size()) ? items.get(n) : null;
    }


    /**
     * {@inheritDoc}
     */
    public Class getColumnClass(int column) {

      return itemClass;
    }


    /**
     * {@inheritDoc}
     */
    public int getColumnCount() {

      int w = -1;

      if (LightTable.this.getParent() != null) {
        // Columns are how many square cells of rowHeight pixels fit across the parent's width,
        // using integer division. For example, a thumbnail size of 125 gives a rowHeight of 156,
        // so an 800-pixel parent holds 5 columns. Without a parent, w stays -1.
        w = LightTable.this.getParent().getSize().width / rowHeight;
      }

      // The columnCount of -1 marks the first call, which only records the width. After that, any
      // change in width rebuilds the model so that rows re-wrap.
      if (columnCount != w && columnCount != -1) {

        // The selected thumbnail's index must be taken with the old columnCount, before the field
        // is overwritten. Otherwise the same cell coordinates would point at a different image.
        int row = LightTable.this.getSelectedRow();
        int col = LightTable.this.getSelectedColumn();
        int thumbIndex = col + row * columnCount;

        columnCount = w;
        // A fresh model over the same list is swapped in later on the event thread, not during
        // this call. The new model then reports the new column count.
        tableModel = new MyTableModel(items);
        updateModel(tableModel, true);
        // This reselects the same image at its new position. For example, index 7 in a 5-column
        // grid is row 1, column 2; with 4 columns it becomes row 1, column 3.
        selectCell(thumbIndex, w);
      }
      columnCount = w;

      return columnCount;
    }


    /**
     * Returns the image index of a cell.
     * @param row row
     * @param col column
     * @return image index of cell
     */
    public int toIndex(int row, int col) {

      // toIndex, columnOf and rowOf use the columnCount cached by the last getColumnCount call, so
      // they need it to be positive and current.
      return col + row * columnCount;
    }


    /**
     * Returns cell column.
     * @param index index
     * @return column corresponding to index
     */
    public int columnOf(int index) {
      return index % columnCount;
    }


    /**
     * Returns cell row.
     * @param index index
     * @return row corresponding to index
     */
    public int rowOf(int index) {
      return index / columnCount;
    }


    /**
     * Selects the cell corresponding to image index.
     * @param thumbIndex Index of image
     * @param width Number of columns in the light table
     */
    public void selectCell(int thumbIndex, int width) {

      // With no columns (a parent narrower than one cell) there is no cell to select.
      if (thumbIndex < 0 || width < 1) {
        return;
      }

      // width must be the column count the index was laid out with. For example, index 12 with
      // width 5 is row 2, column 2.
      int row = thumbIndex / width;
      int col = thumbIndex % width;

      LightTable.this.changeSelection(row, col, false, false);
      LightTable.this.editCellAt(row, col);
      LightTable.this.requestFocus();

      // Only the row's vertical band needs to be visible, so x and width are zero.
      LightTable.this.scrollRectToVisible(
          new Rectangle(0, LightTable.this.getRowHeight() * row, 0, LightTable.this.getRowHeight()));
    }


    /**
     * Selects the cell corresponding to image index
     * @param thumbIndex Image index to selects
     */
    public void selectIndex(int thumbIndex) {
      // This uses the cached column count, unlike the resize path, which passes the new one.
      selectCell(thumbIndex, this.columnCount);
    }


    /**
     * Select an image contained in this LightTable.
     * @param img image to select.
     */
    public void selectImage(ImageItem img) {

      if (img == null) {
        return;
      }

      if (items == null) {
        return;
      }
      if (!items.contains(img)) {
        return;
      }
      selectedItems.clear();
      selectedItems.add(img);
      int index = items.indexOf(img);
      // Only the selection list changes here. The row is scrolled into view, but the table's own
      // selection is left alone.
      int row = index / Math.max(columnCount, 1);
      Rectangle bottomQuarter = new Rectangle(10, LightTable.this.getRowHeight() * row, 10,
          LightTable.this.getRowHeight());

      LightTable.this.scrollRectToVisible(bottomQuarter);
    }


    /**
     * {@inheritDoc}
     */
    public String getColumnName(int column) {
      return "COL!";
    }
    
    
    /**
     * {@inheritDoc}
     */
    public int getRowCount() {
      if (items == null) {
        return 0;
      }

      int cc = getColumnCount();
      int iLen = items.size();

      // When the parent is narrower than one cell, there are zero columns. Returning zero rows
      // avoids dividing by it.
      if (cc == 0) {
        return 0;
      }

      // This is a ceiling division. For example, 11 images in 5 columns need 2 full rows plus 1
      // partial row, so 3 rows.
      return iLen / cc + (iLen % cc != 0 ? 1 : 0);
    }
  }


  /**
   * {@inheritDoc}
   */
  public void dragDropEnd(DragSourceDropEvent e) {
    // Clearing the flag here lets the next plain release reset the selection again.
    dragging = false;

  }


  /**
   * {@inheritDoc}
   */
  public void dragEnter(DragSourceDragEvent e) {
  }


  /**
   * {@inheritDoc}
   */
  public void dragExit(DragSourceEvent e) {
  }


  /**
   * {@inheritDoc}
   */
  public void dragOver(DragSourceDragEvent e) {
  }


  /**
   * {@inheritDoc}
   */
  public void dropActionChanged(DragSourceDragEvent e) {

  }


  /**
   * {@inheritDoc}
   */
  public void endDrag(Point p) {

    dragging = false;
  }


  /**
   * {@inheritDoc}
   */
  public Transferable startDrag(Point p) {

    // dragOrigin lets a drop back onto the starting cell be ignored.
    dragging = true;
    this.dragOrigin = p;
    return new ImageTransferable(getSelectedImages());
  }


  /**
   * {@inheritDoc}
   */
  public void dragGestureRecognized(DragGestureEvent dge) {

    // A drag starts only when there is something to carry. startDrag sets dragging, so the release
    // does not collapse the selection.
    if (getSelectedImages() != null) {

      dge.startDrag(DragSource.DefaultMoveDrop, new ImageTransferable(getSelectedImages()), this);
      startDrag(dge.getDragOrigin());
    }

  }


  private void resetAlbumView(){
    AlbumEditor editor = ImageMain.instance.getAlbumPanel().getEditor();
    if( editor != null ){
      editor.setDropHighlight(false, null, null);
    }
  }


  /**
   * {@inheritDoc}
   */
  public ImageItem[] getSelectedImages() {

    ImageItem[] temp = null;
    // This returns null, not an empty array, when nothing is selected and no table cell is
    // selected. Callers check for null.
    if (selectedItems.size() != 0) {

      int i = 0;
      temp = new ImageItem[selectedItems.size()];
      for (Iterator it = selectedItems.iterator(); it.hasNext(); i++) {
        
        temp[i] = (ImageItem) it.next();
      }
    }
    else {
      ImageItem im = getSelectedImage();

      if (im != null) {
        
        temp = new ImageItem[1];
        temp[0] = im;
      }
    }

    return temp;
  }


  /**
   * {@inheritDoc}
   */
  public void addImage(ImageItem img) {

    tableModel.selectImage(img);
  }


  /**
   * Which images within this Light Table are currently selected
   * @param row The row
   * @param col The column
   * @return boolean value -- true if this action is selected, false if not
   */
  public boolean isCellSelected(int row, int col) {

    // Selection is read from selectedItems rather than the table's selection model. Cells outside
    // the grid or past the last image are never selected.
    if (row >= this.getRowCount() || col >= this.getColumnCount()) {
      return false;
    }

    Object value = null;
    value = this.getValueAt(row, col);

    if (value == null) {
      return false;
    }
    return (selectedItems.contains(value)) ? true : false;
  }


  /**
   * Determines whether the integer is a member of this array of integers
   * @param list an array of ints
   * @param i int to see if it's contained in the array
   * @return a boolean value -- true if contained, false if not
   */
  private boolean containsIndex(int[] list, int i) {

    //value not found by default
    boolean contains = false;
    //go through the array
    for (int j = 0; j < list.length; j++) {
      //and see if our value is a memeber of the array
      if (list[j] == i) {
        //this array has this value, so now we toggle our value
        contains = true;
        break;
      }
    }
    return contains;
  }


  static boolean isTooltipsEnabled(LightTable table) {
    
    return table.showTooltips;
    
  }


  static boolean isCaptionVisible(LightTable table) {
    
    return table.showCaptions;
    
  }

/**
 * Handles images dragged over and dropped onto this light table.
 */
protected class ImageDropListener implements AlbumDropHandler.DnDListener {

  protected ImageDropListener() {
  }

  /**
   * Inserts the dropped images at the drop location.
   * @param imgs the dropped images
   * @param p the drop location
   */
  public void dropped(ArrayList imgs, Point p){
    
    // Drops are refused while the owner's current group is an AlbumGroup.
    if(  ! canDrop() ){
      return;
    }
    
    int width;
    
    int x = LightTable.this.columnAtPoint(p);
    int y = LightTable.this.rowAtPoint(p);
    final ImageItem img = (ImageItem) tableModel.getValueAt(y, x);
    
    //was the original position the same as the final position?
    if (dragOrigin != null) {
      
      final int ax = LightTable.this.columnAtPoint(dragOrigin);
      final int ay = LightTable.this.rowAtPoint(dragOrigin);
      // Dropping onto the cell where the drag began, or onto an image that is still selected,
      // changes nothing and only removes the insert bar.
      if ((ax == x && ay == y)  || (selectedItems.contains(img) == true)) {
        //yes -- so we won't do anything
        setDropPoint(null);
        repaint();
        return;
      }
    }    
    
    
    List items = tableModel.getItems();
    int index = items.indexOf(img);
    if (index == -1) {
      index = items.size() - 1;
    }
    // Now, if we're in the right half of this image width, we want to be after the cell.
    width = getColumnModel().getColumn(0).getWidth();
    // The cell index from the grid replaces the list lookup above, so a drop on an empty cell past
    // the end still gets a position.
    index = tableModel.toIndex(y, x);
    // In the right half of a cell, the insert goes after the image. For example, with 156-pixel
    // columns, a drop at x 390 is 78 pixels into column 2, which is not past the half, so it goes
    // before that image.
    int xOffset = p.x % width;
    if (xOffset > width / 2) {
      index++;
    }
    // Positions past the end are clamped so that the images are appended.
    if (index > items.size()) {
      index = items.size();
    }
    
    ImageMain.instance.setCursor(
        new Cursor(Cursor.WAIT_CURSOR) 
    );
    // The images go between the item before and the item after the position. null marks either end
    // of the list. updating is held around the insert, and one change notification follows it.
    dropGroup.updating = true;
    // insert between the image before and the image after the drop location
    dropGroup.insertImages(imgs,
        index - 1 >= 0 ? (ImageItem) items.get(index - 1) : null,
        index >= items.size() ? null : (ImageItem) items.get(index));
    dropGroup.updating = false;
    dropGroup.fireChanged();
    ImageMain.instance.setCursor(
        new Cursor(Cursor.DEFAULT_CURSOR) 
    );
    setDropPoint(null);
    repaint();
  }
  
  /**
   * Moves the insert bar to the cell border nearest to the drag location.
   * @param p the drag location
   */
  public void draggedOver(final Point p){
    
    if(  ! canDrop() ){
      
      return;
    }
    
   int x = LightTable.this.columnAtPoint(p);
   int y = LightTable.this.rowAtPoint(p);
   ImageItem img = (ImageItem) tableModel.getValueAt(y, x);
   int index = -1;
   
   int width = getColumnModel().getColumn(0).getWidth(); // width of 1st column
 
   List items = tableModel.getItems();
   index = items.indexOf(img);
 
   // ignore locations that are not over an image
   if (index == -1) {
     
     return;
   }
   // With no drop group set, the project's default group receives the drop.
   if( dropGroup == null ){
     
     dropGroup = ( (ImageGroupPanel)           owner).getMainFrame().getProject().getAllImagesGroup();
   }

   
   index = tableModel.toIndex(y, x);
   
   // point is inside this cell, in the right half. Turn on insert bar
   // after this cell.
   int xOffset = p.x % width;
   // Moving past the right half can wrap to the next row. For example, with 5 columns, index 4
   // becomes 5, which is row 1, column 0, so the bar is drawn at that cell's left edge.
   if (xOffset > width / 2) {
     index++;
   }
   // Get the cell the insert bar goes before.
   y = tableModel.rowOf(index);
   x = tableModel.columnOf(index);
 
   Point loc = new Point(x, y);
   Rectangle bounds = LightTable.this.getCellRect(y, x, true);
   boolean update = false;
   // The table scrolls and repaints only when the bar moves to a new cell, or when the pointer is
   // in the top or bottom quarter of the cell. In those quarters the target rectangle is shifted
   // half a row to scroll that way.
   if (loc.equals(dropPoint) == false) {
     update = true;
   }
   else if (p.y < bounds.y + bounds.height / 4) {
 
     // near the top of the cell: scroll up
     bounds.y -= rowHeight / 2;
     update = true;
   }
   else if (p.y > bounds.y + (bounds.height) * 3 / 4) {
 
     // near the bottom of the cell: scroll down
     bounds.y += rowHeight / 2;
     update = true;
   }
 
   if (update) {
     LightTable.this.scrollRectToVisible(bounds);
 
     setDropPoint(loc);
     repaint();
   }
  }
  
  
  
  /**
   * Removes the insert bar.
   */
  public void dragExited(){
    setDropPoint(null);
    repaint();
    
  }

  private boolean canDrop(){
    if( owner.getCurrentGroup() instanceof AlbumGroup ){
      return  false;
    }
    return true;
  }
  
  }
}
