package com.torberel.client.webalbum;

import com.torberel.client.ImageMain;
import com.torberel.client.ImageProject;
import com.torberel.client.ImageOrder;
import com.torberel.client.Order;
import com.torberel.client.PrintPackage;
import com.torberel.client.group.ImageGroup;
import com.torberel.core.manage.order.AppConfig;
import com.torberel.core.manage.order.ImageOrderItem;
import com.torberel.core.manage.order.ManageOrder;
import com.torberel.core.manage.order.OrderItem;
import com.torberel.core.manage.order.ProductOrderItem;
import com.torberel.core.studio.StudioContext;
import com.torberel.utils.AppSettings;
import com.torberel.utils.CropMask;
import com.torberel.utils.ImageItem;
import com.torberel.utils.PrintSize;
import com.torberel.utils.XmlUtil;

import java.awt.Dimension;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class WebAlbumOrder extends Order
{
  
  //------ create the orders according to these structs
  private static class OrderImage
  {
    private ImageItem file = null;
    private String key = null;
    private List lineItems = null;
    public OrderImage(ImageItem file, String key)
    {
      this.file = file;
      this.key = key;
      this.lineItems = new ArrayList();
    }
    public ImageItem getFile()
    {
      return file;
    }
    public String getOrderKey()
    {
      return key;
    }
    public void addLineItem(OrderLineItem litem)
    {
      lineItems.add(litem);
    }
    public List getLineItems()
    {
      return lineItems;
    }
    public String toString()
    {
      return file.toString();
    }
  }
  
  private static class OrderLineItem
  {
    private PrintSize size = null;
    private int quantity = 0;
    private List services = null;
    private Rectangle2D crop = null;
    /**
     * The default false means a contained crop; true means an overlay crop.
     */
    private boolean overlay = false; //true->overlay crop, false->contained crop (default)
    
    public OrderLineItem()
    {
      this(null, 0, new ArrayList());
    }
    public OrderLineItem(PrintSize psize, int qty, List services)
    {
      this.size = psize;
      this.quantity = qty;
      this.services = services;
    }
    public PrintSize getSize()
    {
      return size;
    }
    public void setSize(PrintSize size) {this.size = size;}
    
    public int getQuantity()
    {
      return quantity;
    }
    public void setQuantity(int qty) {this.quantity = qty;}
    
    public List getServices()
    {
      return services;
    }
    public void setServices(List services) {this.services = services;}
    
    public Rectangle2D getCrop()
    {
      return crop;
    }
    public void setCrop(Rectangle2D crop) {this.crop = crop;}
    
    public boolean isOverlay()
    {
      return overlay;
    }
    public void setOverlay(boolean overlay) {this.overlay = overlay;}
  }
  //------
  
  private ImageMain imageMain = null;
  private ImageProject project = null;
  private List images;
  private String albumKey = null;
  private HashMap productSizes = null;
  private List albums = null;
  private ManageOrder order;
  private boolean includeAlbums;

  /**
  * Constructor to load an existing order.  <br>
  * Wraps all the operations neccesary
  * to load an order's images and album into the user's project.
  * @param imageMain Reference to app main class.
  * @param orderInfo Order keys, separated by "|*|"
  * @param userPass User password for current project
  */
  public WebAlbumOrder(ImageMain imageMain, String orderInfo, String userPass, String orderFileName, boolean includeAlbums)
    throws OrderErrors.OrderIncomplete
  {
    // The order number is last+1 in both the super call and the setter.
    super(imageMain.getProject().getLastOrderNumber() + 1, userPass, imageMain.getProject());
    setOrderNumber(imageMain.getProject().getLastOrderNumber() + 1);
    this.initialize(orderFileName, imageMain.getProject(), includeAlbums);
    
    boolean importOrder = false;
    // A password means the order is imported as a separate order. Without one, its items merge
    // into the project's current order.
    if (userPass != null)
      importOrder = true;
    
    String[] orderStrings = splitOrderString(orderInfo);
    
    verifyConnection(orderStrings);
    
    // Images, line items and albums must be loaded before notifyChanged or reuseOrder, which read
    // the images list.
    loadOrderData(orderStrings);
    
    if (importOrder)
      notifyChanged();
    else
      reuseOrder();
    
    // Applies the orders shipping and billing information to the Project
    applyShippingInfo(orderStrings);
  }
  
  /**
  * Constructor to create a new order.
  * @param userPass User password for current project
  * @param orderFileName Key used to look up the web crop masks
  * @param studioObjs Studio context holding the project
  */
  public WebAlbumOrder(String userPass, String orderFileName, StudioContext studioObjs)
  {
    super(userPass, studioObjs.getProject());
    setOrderNumber(studioObjs.getProject().getLastOrderNumber() + 1);
    
    // Boolean.valueOf yields false for a missing property or anything other than "true", ignoring
    // case.
    boolean includeAlbums = Boolean.valueOf(AppConfig.getProperty("place-orders-on-photo-albums")).booleanValue();
    
    this.initialize(orderFileName, studioObjs.getProject(), includeAlbums);
    
  }
  /**
  * Shared setup for both constructors.
  */
  private final void initialize(String orderFileName, ImageProject project, boolean includeAlbums)
  {
    this.imageMain = ImageMain.instance;
    this.project = project;
    // Also used as the key for fetching web crop masks.
    this.albumKey = orderFileName;
    // Sizes are captured once at construction, so later catalog changes are not seen by this
    // order.
    productSizes = buildProductSizeMap();
    this.albums = new ArrayList();
    this.includeAlbums = includeAlbums;
  }
  
  /**
  * @param order managed order to prepare
  * @return the order key, or null when no products were found
  */
  public String prepareOrder(ManageOrder order)
    throws OrderErrors.OrderIncomplete
  {
    this.order = order;
    this.images = new ArrayList();
    if( order.getProductItems() != null && order.getProductItems().size() > 0 )
    {

      // Assumes the product items map is a HashMap whose values are HashSets of OrderItem. Any
      // other type makes these casts throw.
      Object[] products = ((HashMap) order.getProductItems()).values().toArray();
      for( int j = 0; j < products.length; j++ )
      {
        Object[] imageItems = ((HashSet) products[j]).toArray();
        for( int i = 0; i < imageItems.length; i++ )
        {
          OrderItem item = (OrderItem) imageItems[i];
          
          if( item.isRemoved() )
          {
            continue;
          }
          
          if( item.isPackage() && !item.getType().contains("ERROR___UNKNOWN_PACKAGE_TYPE") )
          {
            // Photo-album packages are skipped unless album ordering is enabled; every other
            // package is processed.
            if( !item.getType().contains("photoalbum") || includeAlbums )
            {
              // should process photoalbums, or we should process standard products
            }
            else
            {
              continue;
            }
            // package order item
            ProductOrderItem packageItem = (ProductOrderItem) item;
            
            // Package quantity multiplies each image's quantity. For example, 2 prints in a
            // package ordered 3 times gives 6.
            int productQty = packageItem.getQuantity();
            Iterator it = packageItem.getImageItems().values().iterator();
            while( it.hasNext() )
            {
              Iterator it2 = ( (Set) it.next() ).iterator();
              while( it2.hasNext() )
              {
                ImageOrderItem pici = (ImageOrderItem) it2.next();
                if( pici.isRemoved() )
                {
                  continue;
                }
                
                //check the image
                ImageItem iFile = pici.getImage();
                // One OrderImage per order item, so an image used by several items appears several
                // times, each with one line item.
                OrderImage image = new OrderImage(iFile, order.getOrderKey());
                //check the size
                PrintSize pSize = (PrintSize) productSizes.get(pici.getSizeName());
                if( iFile != null && image != null )
                {
                  //and finally, check the services
                  List services = pici.getServices();
                  List serviceList = new ArrayList(); //List<String>
                  if( services.size() > 0 )
                  {
                    Iterator it3 = services.iterator();
                    while( it3.hasNext() )
                    {
                      serviceList.add( ( (OrderItem.StorefrontService) it3.next() ).getName() );
                    }
                  }
                  
                  //create the order item
                  OrderLineItem litem =
                    new OrderLineItem(pSize, pici.getQuantity() * productQty, serviceList);
                    
                  //crop mask
                  String rectStr = pici.getCropString();
                  if( rectStr != null && !"".equals(rectStr) )
                  {
                    Rectangle2D rect = parseCropRect(rectStr);
                    litem.setCrop(rect);
                    litem.setOverlay( pici.isOverlay() );
                  }
                  
                  //add to image's line item collection
                  image.addLineItem(litem);
                  this.images.add(image);
                }
                //end item in set
              }
              //end set in map
            }
            //end map
          }
          else
          {
            //single image item
            
            ImageOrderItem iitem = (ImageOrderItem) item;
            //check the image
            ImageItem iFile = iitem.getImage();
            OrderImage image = new OrderImage(iFile, order.getOrderKey());
            //check the size
            PrintSize pSize = (PrintSize) productSizes.get( iitem.getSizeName() );
            if( iFile != null && image != null )
            {
              //and finally, check the services
              List services = iitem.getServices();
              List serviceList = new ArrayList(); //List<String>
              if( services.size() > 0 )
              {
                Iterator it2 = services.iterator();
                while( it2.hasNext() )
                {
                  serviceList.add( ( (OrderItem.StorefrontService) it2.next() ).getName() );
                }
              }
              //create the order item
              OrderLineItem litem =
                new OrderLineItem(pSize, iitem.getQuantity(), serviceList);
                
              //crop mask
              String rectStr = iitem.getCropString();
              if( rectStr != null && !"".equals(rectStr) )
              {
                Rectangle2D rect = parseCropRect(rectStr);
                litem.setCrop(rect);
                litem.setOverlay( iitem.isOverlay() );
              }
              
              //add to image's line item collection
              image.addLineItem(litem);
              this.images.add(image);
            }
          }
          
        }
        
      }
    }
    
    String orderKey = order.getOrderKey();
    String[] orderArray = new String[1];
    orderArray[0] = orderKey;
    try {
      albums = loadAlbums(orderArray);
    }
    catch (OrderErrors.OrderIncomplete e) {
      e.title = "Problem Downloading Online Photo Album";
      e.printStackTrace();
      throw e;
    }
    
    // Two messages separate orders that had products but none processed here (for example, only
    // skipped albums) from orders with no products at all. The null return signals the former to
    // the caller.
    if (images.size() == 0)
    {
      order.getUserPackages();
      order.getComposites();
      if( order.getProductItems() != null && order.getProductItems().size() > 0 )
      {
        order.setStatusMessage("No Standard Products Ordered", true);
      }
      else
      {
        order.setStatusMessage("No Products were Found for This Order", true);
      }
      order.saveStatus();
      return null;
    }
    else
    {
      return orderKey;
    }
  }
  
  private void applyShippingInfo(String[] orderStrings)
    throws OrderErrors.OrderIncomplete
  {
    ArrayList orderInfo = null;
    try {
       // Shipping data comes only from the first order key, even when several orders are imported.
       orderInfo = WebAlbumService.fetchOrderInfo(orderStrings[0]); // only the first order's information is used
    } catch (IOException e) {
      throw new OrderErrors.OrderIncomplete("There was a problem downloading the orders billing and shipping information");
    }
    
    Map shippingMap = new HashMap();
    shippingMap.put("drop-ship-type", "storefront");
    // Fields are read by fixed position (7 to 14) as "name=value" strings. The list must have at
    // least 15 entries or get() throws.
    shippingMap.put("drop-ship-first-name", valueAfterEquals((String) orderInfo.get(8)));
    shippingMap.put("drop-ship-last-name", valueAfterEquals((String) orderInfo.get(9)));
    shippingMap.put("drop-ship-address-1", valueAfterEquals((String) orderInfo.get(10)));
    shippingMap.put("drop-ship-city", valueAfterEquals((String) orderInfo.get(11)));
    shippingMap.put("drop-ship-state", valueAfterEquals((String) orderInfo.get(12)));
    shippingMap.put("drop-ship-zip", valueAfterEquals((String) orderInfo.get(13)));
    shippingMap.put("drop-ship-phone", valueAfterEquals((String) orderInfo.get(14)));
    shippingMap.put("drop-ship-email", valueAfterEquals((String) orderInfo.get(7)));
    
    project.getCurrentOrder().setShippingInfo( (HashMap) shippingMap );
    project.getCurrentOrder().markChanged();

  }
  
  private String valueAfterEquals(String str)
  {
    // Only the first '=' splits, so "a=b=c" gives "b=c". A string without '=' gives null.
    int index = str.indexOf("=");
    if( index != -1 )
    {
      return str.substring(index + 1);
    }
    else
    {
      return null;
    }
  }
  
  /**
  * Load the relevant order data.
  */
  private void loadOrderData(String[] orderStrings)
    throws OrderErrors.OrderIncomplete
  {
    images = buildImageList(orderStrings);
    downloadLineItems(images);
    albums = loadAlbums(orderStrings);
  }
  
  /**
  * Adds the order to the project.
  */
  public void notifyChanged()
    throws OrderErrors.OrderIncomplete
  {
    // Managed-order imports save their file path on the order. Only orders without a managed order
    // go into the order list window. Every order is registered with the order manager.
    addOrderItems(images, this);
    
    //saving the order file
    File orderFile = project.saveOrderFile(this, (order==null));
    
    // register the order file with the managed order
    if (order != null)
      order.setOrderFilePath( orderFile.getAbsolutePath() );
    
    // to save the project
    project.saveProjectAsync();
    
    // for adding the order to the order list
    if (order == null) {
      imageMain.getMainWindow().getOrderList().addOrder(this);
      imageMain.getMainWindow().getOrderList().refresh();
    }
    
    imageMain.getOrderManager().register(this);
    
  }
  
  /**
  * Adds the order's line items to the project's global order
  */
  public void reuseOrder()
    throws OrderErrors.OrderIncomplete
  {
    // Quantities are added to matching lines already in the current order.
    addOrderItems(images, project.getCurrentOrder());
    project.saveOrder(project.getCurrentOrder());
    project.saveProjectAsync();
  }
  
  /**
   * Returns the warning strings gathered by loadAlbums, not ImageGroup objects.
   */
  public List getAlbums()
  {
    return albums;
  }
  
  /**
  * Splits an order string into different orders.
  */
  private String[] splitOrderString(String orderInfo)
  {
    if (orderInfo.indexOf("|*|") != -1)
    {
      // StringTokenizer treats each of '|' and '*' as a separate delimiter, not the
      // three-character sequence. Runs of them collapse and empty tokens are dropped, so "A|*|B"
      // gives {"A","B"}, and a key containing either character is also split.
      StringTokenizer st = new StringTokenizer(orderInfo, "|*|");
      String[] orders = new String[st.countTokens()];
      int pos = 0;
      while (st.hasMoreTokens())
        orders[pos++] = st.nextToken();
      return orders;
    }
    else
    {
      return new String[] {orderInfo};
    }
  }
  
  /**
  * Verify the number of images in the order to those downloaded, then builds list of images.
  */
  private List buildImageList(String[] orderStrings)
    throws OrderErrors.OrderIncomplete
  {
    final String error = "Could not validate number of images in order.";
    
    int imageCount = 0;
    
    // validate count
    for (int i = 0; i < orderStrings.length; i++)
    {
      // -1 from the service means the count could not be obtained and aborts the load.
      int selectedImageCount = WebAlbumService.getImageCount(orderStrings[i], includeAlbums);
      if (selectedImageCount == -1)
        throw new OrderErrors.OrderIncomplete(error);
      imageCount += selectedImageCount;
    }
    
    HashMap orderDownloadList = new HashMap();
    int downloadCount = 0;
    
    try {
      // validate the number of images the user downloaded
      for (int i = 0; i < orderStrings.length; i++)
      {
        ArrayList downloadedImageList = WebAlbumService.fetchImageList(orderStrings[i], includeAlbums);
        if (downloadedImageList == null)
          throw new OrderErrors.OrderIncomplete(error);
        downloadCount += downloadedImageList.size();
        orderDownloadList.put(orderStrings[i], downloadedImageList);
      }
    }
    catch (IOException e) {
      throw new OrderErrors.OrderIncomplete(error);
    }
    
    // Only the totals across all orders are compared, not each order's count.
    if (downloadCount != imageCount)
      throw new OrderErrors.OrderIncomplete(error);
    
    // map images to orders, and then assemble the entire order
    ArrayList orderImageData = new ArrayList(); // List<OrderImage>
    int orderIndex = 0;
    // HashMap order, so images end up grouped by order key but not in the input order.
    Iterator entries = orderDownloadList.entrySet().iterator();
    while (entries.hasNext())
    {
      Map.Entry entry = (Map.Entry) entries.next();
      ArrayList imageList = (ArrayList) entry.getValue(); // <String[fileName]>
      Iterator imageIterator = imageList.iterator();
      while (imageIterator.hasNext())
      {
        String imageName = (String) imageIterator.next();
        // Every downloaded name must already exist in the project; one missing image aborts the
        // whole order.
        ImageItem imageFile = findImageByName(imageName);
        if (imageFile == null)
          throw new OrderErrors.OrderIncomplete("Image is not in this project: "+imageName);
        orderImageData.add( new OrderImage(imageFile, (String) entry.getKey()) );
      }
      orderIndex++;
    }
    return orderImageData;
  }
  
  /**
  * Finds the project image with the given file name, or null.
  */
  private ImageItem findImageByName(String to_find)
  {
    ImageItem image = null;
    List items = this.project.getImageIds();
    for (Iterator iter = items.iterator(); iter.hasNext();)
    {
      String key = (String) iter.next();
      image = this.project.getImageById(key);
      // First image with a matching file name wins; later images with the same name are never
      // returned.
      if (image.getFileName().equals(to_find))
        return image; // break
    }
    return null;
  }
  
  /**
  * Load an retrieve an image's order info (products and qty), and any line items (crop masks).
  */
  private void downloadLineItems(List imageList)
    throws OrderErrors.OrderIncomplete
  {
    final String error = "Could not download image's order.";
    try
    {
      Iterator iter = imageList.iterator();
      while (iter.hasNext())
      {
        OrderImage image = (OrderImage) iter.next();

        String orderKey = image.getOrderKey();
        String imageFileName = image.getFile().getFileName();

        // make sure we downloaded the correct number of line items for this image
        int downloadedLineItemCount = WebAlbumService.getLineItemCount(orderKey, imageFileName, includeAlbums);
        ArrayList lineItems = WebAlbumService.fetchLineItems(orderKey, imageFileName, includeAlbums, AppSettings.LINE_ITEM_FORMAT);
        // The count and list come from separate calls. Any difference for one image fails the
        // whole order.
        if (downloadedLineItemCount != lineItems.size())
          throw new OrderErrors.OrderIncomplete(error);
        addLineItems(image, lineItems);
      }
    }
    catch (IOException e) {
      throw new OrderErrors.OrderIncomplete(error);
    }
  }
  
  /**
  * Call static WebAlbumService methods to retrieve a complete set of albums
  * for a collection of orders.
  */
  private List loadAlbums (String[] orderStrings)
    throws OrderErrors.OrderIncomplete
  {
    List groups = new ArrayList();
    for (int i = 0; i < orderStrings.length; i++) {
      String orderKey = orderStrings[i];
      List albumKeys = fetchAlbumList(orderKey);
      String orderName = "";
      // A failed name lookup is not fatal; the album is named with an empty order name.
      try {
        orderName = WebAlbumService.fetchOrderName(orderKey);
      }
      catch(IOException e) {
        e.printStackTrace();
      }
      
      Iterator iter = albumKeys.iterator();
      while (iter.hasNext())
      {
        String albumKey = (String) iter.next();
        // buildAlbum returns warning strings, not groups; the groups themselves are added to the
        // project. So this list, and getAlbums, holds one message per odd-page image.
        groups.addAll( buildAlbum(orderName, orderKey, albumKey) );
      }
    }
    return groups;
  }
  
  /**
  * For a specific album key, download complete image data for album.
  * @param orderName a name for this order in the web application, used in part
  * to make the new group's name.
  */
  private List buildAlbum (String orderName, String orderKey, String albumKey)
    throws OrderErrors.OrderIncomplete
  {
    List warnings = new ArrayList(); // strings
    
    List albumData = fetchAlbumImages(orderKey, albumKey);
    
    // For example, "Album - Spring (Order 42, Album 7)".
    String name = new StringBuffer("Album - ").append(orderName).append(" (Order ").append(orderKey).append(", Album ").append(albumKey).append(")").toString();
    ImageGroup group = new com.torberel.client.group.AlbumGroup(name, this.project, albumData.size() );
    Iterator iter = albumData.iterator();
    int page = 1;
    while (iter.hasNext())
    {
      String image = (String) iter.next();
      // Same tokenizing rule as splitOrderString. Each entry must hold at least a file name and a
      // page token; a third token marks an odd page and only produces a warning.
      StringTokenizer st = new StringTokenizer(image, "|*|");
      String imageFileName = st.nextToken();
      String pageString = st.nextToken();
      String oddPage = null;
      if (st.hasMoreTokens())
        oddPage = st.nextToken();
      
      ImageItem imageItem = findImageByName(imageFileName);
      if (imageItem == null)
        throw new OrderErrors.OrderIncomplete("Could not find image from album in project: "+imageFileName);
      
      if (oddPage != null && oddPage.length() > 0)
        warnings.add( new StringBuffer("Album ").append(albumKey).append(", Page ").append(page).append(": ").append(imageFileName).toString() );
      
      try {
        // Page numbers from the service are 1-based and the group index is 0-based, so "3" goes to
        // index 2. A non-numeric page aborts the whole order.
        group.addImage(imageItem, false, Integer.parseInt( pageString ) - 1);
        page++;
      }
      catch (NumberFormatException e) {
        throw new OrderErrors.OrderIncomplete("Invalid sequence number for image in album: "+imageFileName);
      }
    }
    // Each album is added and saved as soon as it is built, so albums loaded before a later
    // failure stay in the project.
    project.addGroup(group);
    project.saveProjectAsync();
    return warnings;
  }
  
  private List fetchAlbumList(String orderNumber)
    throws OrderErrors.OrderIncomplete
  {
    final String error = "Error while downloading albums:  ";
    List albumKeys = new ArrayList();
    int numAlbums = WebAlbumService.getAlbumCount(orderNumber);
    // A zero count skips the download and returns an empty list.
    if (numAlbums != 0)
    {
      try {
        albumKeys = WebAlbumService.fetchAlbumKeys(orderNumber);
      }
      catch (IOException e) {
        throw new OrderErrors.OrderIncomplete(new StringBuffer(error).append(e).toString());
      }
      if (numAlbums != albumKeys.size())
        throw new OrderErrors.OrderIncomplete(error+"mismatch in number of albums downloaded");
    }
    return albumKeys;
  }
  
  private List fetchAlbumImages(String orderNumber, String albumKey)
    throws OrderErrors.OrderIncomplete
  {
    List albumData = new ArrayList();
    
    int numImages = WebAlbumService.getAlbumImageCount(orderNumber, albumKey);
    // A zero count skips the download and returns an empty list.
    if (numImages != 0)
    {
      try {
        albumData = WebAlbumService.fetchAlbumImages(orderNumber, albumKey);
      }
      catch (IOException e) {
        throw new OrderErrors.OrderIncomplete(new StringBuffer("Error while downloading images for an album:  ").append(e).toString());
      }
      if (numImages != albumData.size())
      {
        throw new OrderErrors.OrderIncomplete("Error while downloading images for an album: "+" mismatch in number of images downloaded");
      }
    }
    return albumData;
  }
  
  /**
  * Takes the downloaded web album information.  Parses the strings, and assigns
  * object attribute information to each OrderLineItem.
  */
  private void addLineItems(OrderImage image, ArrayList lineItemData)
    throws OrderErrors.OrderIncomplete
  {
    try {
      Iterator iter = lineItemData.iterator();
      while (iter.hasNext())
      {
        // Needs to line up with the data downloaded from the external site
        StringTokenizer st = new StringTokenizer((String) iter.next(), "=");
        
        int pos=0;
        OrderLineItem litem = new OrderLineItem();
        List services = new ArrayList();
        
        while (st.hasMoreTokens())
        {
          String s = st.nextToken();
          switch (pos)
          {
          case 0:
            // An unknown size name leaves the size null. addOrderItems reports that case later,
            // not this method.
            litem.setSize( (PrintSize)productSizes.get(s) );
            break;
          case 1:
            litem.setQuantity(Integer.parseInt(s));
            break;
          case 2:
            // A crop field of "0" yields a null crop, meaning no custom crop.
            litem.setCrop(parseCropRect(s));
            break;
          case 3:
            litem.setOverlay( s.equals("1") );
            break;
          default:
            //service
            services.add(s);
          }
          pos++;
        }
        // now the services list
        litem.setServices(services);
        
        //add to the image
        image.addLineItem(litem);
      }
    }
    catch (Exception e) {
      //error parsing error
      e.printStackTrace();
      throw new OrderErrors.OrderIncomplete("Problem generating order.");
    }
  }
  
  /**
  * Take 4 numbers, assemble into a crop rectangle.
  */
  public static Rectangle2D parseCropRect(String cropString)
  {
    Rectangle2D.Double rect = null;
    // null and "0" both mean no crop and return null.
    if (cropString != null && !cropString.equals("0"))
    {
      double x=0, y=0, w=0, h=0;
      // Expects alternating key/value tokens such as "x:0.1,y:0.2,w:0.5,h:0.5", which gives (0.1,
      // 0.2, 0.5, 0.5). Missing keys stay 0, and unknown keys consume their value and are ignored.
      // A key with no value makes nextToken throw.
      StringTokenizer st = new StringTokenizer(cropString, ":,");
      while (st.hasMoreTokens())
      {
        String tok = st.nextToken();
        double num = Double.parseDouble( st.nextToken() );
        if (tok.equals("x"))
          x = num;
        else if (tok.equals("y"))
          y = num;
        else if (tok.equals("w"))
          w = num;
        else if (tok.equals("h"))
          h = num;
      }
      rect = new Rectangle2D.Double(x, y, w, h);
    }
    return rect;
  }
  
  /**
  * Add the entire order to the project order.
  */
  private void addOrderItems(List imageItems, Order o)
    throws OrderErrors.OrderIncomplete
  {
    Iterator iter = imageItems.iterator();
    while (iter.hasNext())
    {
      OrderImage image = (OrderImage) iter.next();
      ImageItem imageFile = image.getFile();
      Iterator litems = image.getLineItems().iterator();
      
      //for each line item for an image
      while (litems.hasNext())
      {
        OrderLineItem litem = (OrderLineItem) litems.next();
        List services = litem.getServices();
        PrintSize pSize = litem.getSize();
        
        //check print size
        if (pSize == null)
        {
          String error = new StringBuffer("When downloading order #").append(image.getOrderKey()).append(" there were image sizes that cannot be found.<br> This order will have to be imported manually.").toString();
          OrderErrors.OrderIncomplete ex = new OrderErrors.OrderIncomplete(error);
          ex.title = "Your Lab's Catalog is Missing Required Products";
          throw ex;
        }
        
        //new crop mask
        CropMask cm = createCropMask(o, imageFile, litem);
        
        //add line item
        o.addLineItem(imageFile, cm, pSize, litem.getQuantity() + o.getLineItemQuantity(imageFile, cm, pSize), false);
        
        //add services
        Iterator servIter = services.iterator();
        while (servIter.hasNext())
        {
          String serv = (String) servIter.next();
          if (serv != null)
          {
            if (project.getLab().usesSizedServices())
            {
              // URLDecoder.decode turns '+' into a space and %-escapes into characters, so
              // "Matte+Finish" becomes "Matte Finish".
              o.addSizedService(imageFile.getId(), String.valueOf(cm.getId()), pSize.getCode(), URLDecoder.decode(serv), false);
            }
            else
            {
              o.addService(new StringBuffer(String.valueOf(imageFile.getId())).append(cm.getId()).toString(), URLDecoder.decode(serv), false);
            }
          }
        }
        
      }
    }
  }
  
  /**
  * Maps a rectangle to a different size.
  */
  public static Rectangle2D mapRect(Rectangle2D from, Rectangle2D to, Rectangle2D orig)
  {
    // Expresses orig as a fraction of the 'from' rectangle, then scales that into 'to'. With from
    // (0,0,1,1), to (100,50,200,100) and orig (0.25,0.5,0.5,0.5), the result is (150,100,100,50).
    // A zero-size 'from' gives infinite or NaN values, not an exception.
    double ofx = (orig.getX() - from.getX()) / from.getWidth();
    
    double ofy = (orig.getY() - from.getY()) / from.getHeight();
    
    double nx = to.getX() + to.getWidth() * ofx;
    
    double ny = to.getY() + to.getHeight() * ofy;
    
    double nw = to.getWidth() * orig.getWidth() / from.getWidth();
    
    double nh = to.getHeight() * orig.getHeight() / from.getHeight();
    
    return new Rectangle2D.Double(nx, ny, nw, nh);
  }
  
  /**
  * Create and return an crop mask from the web crop data,
  * existing crop masks (for this order), Existing crop groups or custom
  * cropping data (downloaded from web.) <p>
  * If no crop data exists for this image, and for this product size, then <br>
  * a general, default crop mask will be returned for this image.
  */
  private CropMask createCropMask(Order o, ImageItem imageFile, OrderLineItem litem)
    throws OrderErrors.OrderIncomplete
  {
    try {
      PrintSize pSize = litem.getSize();
      
      //crop mask from the web service
      CropMask cropMaskWeb = WebAlbumService.fetchCropMask(albumKey, imageFile, project.getDirectory());
      //adjust the mask type to the product's padding
      if( cropMaskWeb.getType() == 3 && pSize.getPadding() != 1.0 )
      {
        if( imageFile.getAspectRatio() >= 0.999999 )
        {
          cropMaskWeb.setType(1);
        }
        else
        {
          cropMaskWeb.setType(2);
        }
      }
      else if( pSize.getPadding() == 1 )
      {
        //use total as padding size if it doesn't have padding
        cropMaskWeb.setType(3);
      }
      
      //custom crop -> overrides a img-level crop mask
      Rectangle2D customCropRect = litem.getCrop();
      CropMask cropMask = null;
      int overlayMode = 0; //0 = no custom crop, 1 = contained crop, 2 = overlay crop
      Dimension physicalRes = imageFile.getPhysicalResolution();
      double[] imageRes = {physicalRes.getWidth(), physicalRes.getHeight()};
      if( customCropRect != null )
      {
        Dimension res = imageFile.getResolution();
        Rectangle2D pCropMask = new Rectangle2D.Double(0.0, 0.0, 1.0, 1.0);
        // The downloaded custom crop is relative to the web mask's rectangle. This converts it
        // into the image-wide space the mask rect uses.
        customCropRect = mapRect(pCropMask, cropMaskWeb.getRect(), customCropRect);
        
        // Converts fractions to pixels. For example, width 0.5 of a 4000-pixel-wide image is 2000.
        double cropX = customCropRect.getWidth() * res.getWidth();
        double cropY = customCropRect.getHeight() * res.getHeight();
        
        cropMask = imageFile.createCropMask(new double[] {cropX, cropY}, -1.0, 1.0,
                                            -1, 6, false, cropMaskWeb.getFitMode());
        cropMask.setRect(customCropRect);
        //keep the web mask's transform
        cropMask.setTransform( cropMaskWeb.getTransform() );
        
        //add global mask
        imageFile.addCropMask(cropMask);
        
        //overlay
        if( litem.isOverlay() )
        {
          overlayMode = 2;
        }
        else
        {
          overlayMode = 1;
        }
      }
      else
      {
        cropMask = cropMaskWeb;
        CropMask.fit(pSize.getPadding(), cropMask.computeSize(physicalRes), imageRes,
                                    cropMask, false);
        
        //find a similar crop mask (to this product size) specific for this package
        
        if( imageFile.getCropMasks(o).size() == 0 )
        {
          //if there's no mask for this orders, we have to create one from original
          imageFile.createCropMasks(o);
        }
        //line item has services
        if( litem.getServices().size() > 0 )
        {
          CropMask cm = null;
          List customCropMasks = imageFile.getCropMasksByCategory(o, 4);
                  
          //searching for a similar crop mask from original
          Iterator candCMIterator = customCropMasks.iterator();
          while( candCMIterator.hasNext() )
          {
            CropMask candidate = (CropMask) candCMIterator.next();
            //skip candidates already used by a line item
            CropMask checker = o.findCropMask(new StringBuffer(String.valueOf(imageFile.getId())).append(candidate.getId()).toString());
            
            if(checker == null)
            {
              if( candidate.getRect().equals(cropMask.getRect()) )
              {
                //equals candidate
                cm = candidate;
                break;
              }
                
              //reuse the candidate only if no line items depend on it
              List dependents = o.findLineItems(imageFile, candidate);
              if( dependents.size() == 0 )
              {
                //create new line item crop mask from candidate
                CropMask newCM = candidate;
                int type = cropMask.getType();
                if( pSize.getPadding() == 1.0 )
                {
                  type = 3;
                }
                if( cropMask.getType() == 3 && pSize.getPadding() != 1.0 )
                {
                  if( imageFile.getAspectRatio() >= 0.999999 )
                  {
                    type = 1;
                  }
                  else
                  {
                    type = 2;
                  }
                }
                newCM.setType(type);
                newCM.setRect(cropMask.getRect());
                newCM.setTransform( cropMask.getTransform() );
                
                CropMask.fit(pSize.getPadding(), cropMask.computeSize(physicalRes),
                                            imageRes, newCM, false);
                cm = newCM;
                break;
              }
              else
              {
                //ok, candidate is not a dependent
              }
            }
          }
          // This early return skips setOverlayMode, so the mask keeps whatever overlay mode it
          // already had.
          if(cm != null) 
          {
            //found a matching mask
            imageFile.commitChanges();
            return cm;
          }
          else
          {
            //fail safe -> create new crop mask
          }
        }
        else
        { //contained masks do not have padding, use total/contained prefs
          // The copy keeps the reset and new id below from altering the mask object returned by
          // fetchCropMask.
          cropMask = cropMask.copy();
          if (pSize.getPadding() == 1.0)
            cropMask.setType(3); //use total as padding size if it doesn't have padding
        }
        
        //so we have to create a new crop mask
        cropMask.reset();
        // Ids come from the order, so each new line-item mask is distinct within that order.
        cropMask.setId( o.nextCropMaskId() ); //next id
        cropMask.setCategory(4);
        
        imageFile.addCropMask(cropMask);
        
        imageFile.commitChanges();
      }
      // Overlay mode is 0 unless a custom crop was applied above.
      cropMask.setOverlayMode(overlayMode);
      return cropMask;
    }
    catch (Exception e) {
      System.err.println(" ERROR CREATING WEB CROP MASK "+e);
      e.printStackTrace();
      final String error = "Missing local Digital Studio crop masks.";
      OrderErrors.OrderIncomplete ex = new OrderErrors.OrderIncomplete(error);
      ex.title = "Your Project is Missing Crop Masks";
      throw ex;
    }
    
  }
  
  /**
  * Return a map of size name strings to print size objects for
  * all current sizes.
  */
  private HashMap buildProductSizeMap()
  {
    ArrayList sizes = imageMain.getLab().getPrintSizes();
    HashMap sizeMap = new HashMap();
    Iterator iter = sizes.iterator();
    while (iter.hasNext())
    {
      PrintSize pSize = (PrintSize) iter.next();

      String key = pSize.getName();
      sizeMap.put(key, pSize);
      //add reverse, adding reverse key to hide aspect ratio
      //e.g. getting '8x10' from '10x8'
      String reverse = reverseSizeKey(key);
      // Forward and reversed names share the map. If the catalog holds both "8x10" and "10x8",
      // whichever is processed later owns both keys.
      sizeMap.put(reverse, pSize);
    }
    return sizeMap;
  }
  
  /**
  * Verify connection to internet before download begins.
  */
  public static void verifyConnection(final String[] orderInfo)
    throws OrderErrors.OrderIncomplete
  {
    try
    {
      for (int i = 0; i < orderInfo.length; i++)
        WebAlbumService.checkConnection( orderInfo[i] );
    }
    catch(IOException e)
    {
      OrderErrors.OrderIncomplete ex = new OrderErrors.OrderIncomplete("Server connection problem.");
      ex.title = "Internet Connection Could Not be Established";
      throw ex;
    }
  }
  
  public static String reverseSizeKey(String key)
  {
    String first = key.substring(key.indexOf("x")+1); // get the portion after the 'x'
    // Swaps the parts around the first 'x', so "10x8" becomes "8x10". A name with no 'x' makes
    // substring throw, so every catalog size name must contain one.
    return new StringBuffer( String.valueOf(first) ).append("x").append( key.substring(0, key.indexOf("x")) ).toString(); // add the first part
  }
  
  /**
  * Counts the number of images included in the order.
  */
  public int countImages()
  {
    int numImages = 0;
    
    
    // Null entries are skipped. A size code naming a package counts each copy as that package's
    // image count, so 2 of a 3-image package counts 6.
    Iterator i = this.sizeTables.values().iterator();
    while( i.hasNext() )
    {
      ImageOrder io = (ImageOrder) i.next();
      
      if (io == null)
        continue;
      
      ArrayList qtys = io.getQuantities();
      Iterator i2 = qtys.iterator();
      while (i2.hasNext())
      {
        ImageOrder.Qty q = (ImageOrder.Qty) i2.next();
        // Find the package
        PrintPackage p = project.findFolioByName(q.size.getCode());
        // Use the package to add the count
        if (p != null)
          numImages += q.count * p.getImageCount();
        else
          numImages += q.count;
      }
    }
    
    return numImages;
  }

  @Override
  protected void addDropShippingInfo(Document document, Element node)
  {
    final boolean isDropShipOrderingEnabled = Boolean.valueOf(AppConfig.getProperty("is-drop-shipping-enabled")).booleanValue();
    // Requires the config flag, the lab's setting and a managed order; only prepareOrder sets that
    // order.
    if (!isDropShipOrderingEnabled || order == null)
      return;
    
    if (!order.getStore().getLab().getSettings().isDropShippingEnabled())
      return;
    
    ManageOrder.BillToInfo bill = order.getBillToInfo();
    ManageOrder.ShipToInfo shipping = order.getShipToInfo();
    
    if (shipping == null || bill == null) // If we don't have drop ship information
      return;
      
    Map shippingMap = new HashMap();
    shippingMap.put("drop-ship-type", "storefront");
    shippingMap.put("drop-ship-first-name", shipping.getFirstName());
    shippingMap.put("drop-ship-last-name", shipping.getLastName());
    shippingMap.put("drop-ship-address-1", shipping.getAddress1());
    shippingMap.put("drop-ship-city", shipping.getCity());
    shippingMap.put("drop-ship-state", shipping.getState());
    shippingMap.put("drop-ship-zip", shipping.getZip());
    // Address fields come from ship-to, but phone and email come from bill-to.
    shippingMap.put("drop-ship-phone", bill.getPhone());
    shippingMap.put("drop-ship-email", bill.getEmail());
    
    {
      Element dropShippingInfo = document.createElement("drop-shipping-info");
      Element recipientData = document.createElement("drop-shipping-recipient");
      XmlUtil.appendMap(document, recipientData, shippingMap);
      dropShippingInfo.appendChild(recipientData);
      
      node.appendChild(dropShippingInfo);
    }
  }

  @Override
  protected void addDropShippingInfo(Document document)
  {
    final boolean isDropShipOrderingEnabled = Boolean.valueOf(AppConfig.getProperty("is-drop-shipping-enabled")).booleanValue();
    if (!isDropShipOrderingEnabled || this.order == null)
      return;
    
    if (!this.order.getStore().getLab().getSettings().isDropShippingEnabled())
      return;
    
    Map dropShippingInfo = new HashMap();
    
    ManageOrder.ShipToInfo shipping = this.order.getShipToInfo();
    
    if (shipping == null || this.order.getBillToInfo() == null) // If we don't have drop ship information
      return;
    
    dropShippingInfo.put("drop-ship-type", "storefront");
    dropShippingInfo.put("drop-ship-first-name", shipping.getFirstName());
    dropShippingInfo.put("drop-ship-last-name", shipping.getLastName());
    dropShippingInfo.put("drop-ship-address-1", shipping.getAddress1());
    dropShippingInfo.put("drop-ship-city", shipping.getCity());
    dropShippingInfo.put("drop-ship-state", shipping.getState());
    dropShippingInfo.put("drop-ship-zip", shipping.getZip());
    dropShippingInfo.put("drop-ship-phone", this.order.getBillToInfo().getPhone());
    dropShippingInfo.put("drop-ship-email", this.order.getBillToInfo().getEmail());
    // Each call appends another entry to the inherited list.
    dropShippingInfos.add(dropShippingInfo);
  }
}
