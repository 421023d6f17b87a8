package com.torberel.client;

import com.torberel.client.album.flush.CompositeTemplates;
import com.torberel.utils.CropMask;
import com.torberel.utils.FileUtils;
import com.torberel.utils.FontUtils;
import com.torberel.utils.ImageItem;
import com.torberel.utils.Lab;
import com.torberel.utils.AppSettings;
import com.torberel.utils.PrintSize;
import com.torberel.utils.XmlUtil;
import com.torberel.utils.order.ImageProductRegistry;
import com.torberel.utils.order.OptionView;
import com.torberel.utils.order.OrderData;
import com.torberel.utils.order.OrderOption;
import com.torberel.utils.order.ServiceTarget;

import java.awt.Dimension;
import java.awt.geom.Rectangle2D;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JOptionPane;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.crimson.tree.XmlDocument;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds the quantities, services and notes of an order and reads and writes
 * its order documents.
 */
public class Order implements Comparator {

    /**
     * Every change saves the whole order through the session. Methods with a notify flag let
     * callers doing bulk changes skip the repeated saves.
     */
    private void notifyChanged() {
        session.saveOrder(this);
    }

    /**
     * This collects errors during the order load process so that they can be
     * shown to the user.
     */
    private List errors = null;

    /**
     * This function doesn't load from any file because the order is new.
     * @param name
     */
    public Order(String name, ImageProject session) {
        this.orderName = name;
        // A new order takes the current format version; parseDouble throws if that string is not
        // numeric.
        this.orderVersion = Double.parseDouble(ImageMain.orderFormatVersion);
        this.session = session;
        this.orderServices = new ImageProductRegistry(this);
    }

    /**
     * This function doesn't load from any file because the order is new.
     * @param name
     * @param orderNumber
     */
    public Order(int orderNumber, String name, ImageProject session) {
        this.orderNumber = orderNumber;
        this.orderName = name;
        this.orderVersion = Double.parseDouble(ImageMain.orderFormatVersion);
        this.session = session;
        this.orderServices = new ImageProductRegistry(this);
    }

    /**
     * This function reads in an existing order document.
     * @param orderFile
     * @throws Exception
     */
    public Order(File orderFile, ImageProject session) throws Exception {
        // The session must be set before loading, because loading reads the lab from it and writes
        // back through it.
        this.session = session;
        // The registry must exist before loading, because loadFromDocument fills it through
        // loadProducts.
        this.orderServices = new ImageProductRegistry(this);
        // first let's open up the order document
        Document orderDoc = XmlUtil.parse(orderFile);
        
        // Loading also writes the rebuilt order straight back to its order file at the end of
        // loadFromDocument.
        this.loadFromDocument(orderDoc);     
    }

    /**
     * This function is called to build the data structures from the order
     * document.
     * @param orderDoc
     * @throws Exception
     */
    protected void loadFromDocument(Document orderDoc) throws Exception {
        // Errors are reset on every load. Orders built by the other constructors keep null.
        errors = new ArrayList();
        orderName = XmlUtil.getText(orderDoc, ORDER_NAME_TAG);
        if (orderName == null) orderName = "";
        String ons = XmlUtil.getText(orderDoc, ORDER_NUMBER_TAG);
        // A missing or empty number gives 0; a non-numeric number throws and aborts the load.
        this.orderNumber = (ons != null && !"".equals(ons)) ? Integer.parseInt(ons) : 0;
        String ovs = XmlUtil.getText(orderDoc, ORDER_VERSION_TAG);
        // A missing version keeps the field's default of 2.0.
        if (ovs != null)
        	this.orderVersion = Double.parseDouble(ovs);
        String masterPaperTypeId = XmlUtil.getText(orderDoc, MASTER_PAPER_TYPE_ID_TAG);
        // An empty id is treated as unset, so the "" that buildLabDocument writes for null reads
        // back as null.
        if (masterPaperTypeId != null && !"".equals(masterPaperTypeId)) {
        	this.masterPaperTypeId = masterPaperTypeId;
        }
        // Recipients are added to the current list, which is not cleared first.
        readDropShipRecipients(orderDoc);
        
        
        String imageService = session.getLab().getImageServiceId();
        String cropService = session.getLab().getCropServiceId();
        // Both ids are needed, because they are later used as indexOf arguments.
        boolean servicesPresent = imageService != null && cropService != null;
        boolean useSizeBasedOrderServices = session.getLab().isSizeBasedOrderServices();
        // get the "image-info" tags.  there is one per image.
        NodeList imageElements = orderDoc.getElementsByTagName("image-info");
        for (int i=0; i<imageElements.getLength(); i++) {
            Node n = imageElements.item(i);
            if (n instanceof Element) {
                Element ie = (Element)n;

                // get the name value for this image
                String iname = XmlUtil.getChildText(ie, NAME_TAG);
                // An image no longer in the project (deleted from the trash) is dropped, like a lost crop.
                if (session.getImageById(iname) == null) continue;

                //  load the image lab services
                readLabImageServices(iname, ie);
                //  image notes
                setImageNotes(iname, XmlUtil.getChildText(ie,IMAGE_NOTES_TAG));
                // now find all of "image-size" tags
                NodeList sizeElements = ie.getElementsByTagName(IMAGE_SIZE_TAG);
                
                //  loop through this list and build the ImageOrder
                for (int s=0; s<sizeElements.getLength(); s++) {
                    // This is set only when a composite package is known neither to the lab nor as
                    // a folio. The whole size entry, including its services and products, is then
                    // dropped.
                    boolean removedSize = false;
                    Element sizeElement = (Element)sizeElements.item(s);
                    // pull out the pertinent values
                    String widthStr = XmlUtil.getChildText(sizeElement, "width");
                    String heightStr = XmlUtil.getChildText(sizeElement, "height");
                    String idstr = XmlUtil.getChildText(sizeElement, "size-id");
                    String desc = XmlUtil.getChildText(sizeElement, "description");
                    // A missing type-of-product means a print.
                    int productType = PRODUCT_TYPE_PRINT;      // default is print
                    String productTypeText = XmlUtil.getChildText(sizeElement, "type-of-product");
                    if (productTypeText != null) productType = Integer.parseInt(productTypeText);
                    PrintSize size = null;
                    // A size is resolved by lab id first. A composite falls back to a folio found
                    // by name; any other product falls back to a lab size matched by its width and
                    // height.
                    if (idstr != null) {
                        size = session.getLab().getPrintSize(idstr);
                        if (size == null) {
                            if (productType == PRODUCT_TYPE_COMPOSITE) {
                                PrintSize folio = session.findFolioByName(idstr);
                                if (folio != null)
                                    size = folio;
                                else {
                                    removedSize = true;
                                    // A blocking dialog is shown for each removed package entry.
                                    JOptionPane.showMessageDialog(null,
                                        new StringBuffer("An order for package ")
                                                  .append(desc).append(" has been removed\n")
                                                  .append("as a result of the package being deleted.").toString(),
                                                  "Order Removed",
                                                  JOptionPane.INFORMATION_MESSAGE);
                                }
                            }
                            else {
                                // A missing width or height makes parseDouble throw and aborts the
                                // load.
                                PrintSize psz = new PrintSize(Double.parseDouble(widthStr),
                                                                         Double.parseDouble(heightStr));
                                size = session.getLab().findSizeByKey(psz.getSizeKey());
                            }
                        }
                    }
                    else {
                    	// Crop placeholder entries written by appendCropSetSizes have no size-id
                    	// and a width and height of 0.0. They arrive here and, if no lab size
                    	// matches, become PrintSize.ORIGINAL below.
                    	PrintSize psz = new PrintSize(Double.parseDouble(widthStr),
                                Double.parseDouble(heightStr));
                    	size = session.getLab().findSizeByKey(psz.getSizeKey());
                    }
                    
                    if(removedSize == false) {
                        // a place holder for the qty value of this size
                        int qty;
                        if (size == null) {
                            // if there is no size value its possible this is an original or crop size
                            if ("0.0".equals(widthStr) && "0.0".equals(heightStr)) {
                                size = PrintSize.ORIGINAL;
                            }
                        }
                        

                        // get the current image instance
                        ImageItem idata = session.getImageById(iname);
                        if (size != null) {
                            // get the quantity value for this size
                            String tmp = XmlUtil.getChildText(sizeElement, QTY_TAG);
                            // A missing or empty quantity counts as 0.
                            tmp = (tmp != null && !"".equals(tmp)) ? tmp : "0";
                            
                            
                            // DOM returns "" for a missing attribute, and new Long("") throws
                            // NumberFormatException.
                            String cid = sizeElement.getAttribute("crop-set-id");
                            // If the image no longer has this crop, the quantity, services and
                            // products of the entry are all skipped, and no error is recorded.
                            CropMask cs = idata.getCropSet(new Long(cid));
                            
                        	qty = Integer.parseInt(tmp);
                        	// only set the quantity if we've got positive numbers and a valid crop!
	                        if (qty > 0 && cs != null) {
	                            // Passing false avoids saving after every entry during load.
	                            setQuantity(idata, cs, size,qty,false);
	                        }
	                        
	                        // postpone setting the services until we have valid crops!
	                        if (useSizeBasedOrderServices && cs != null) {
	                        	// In size-based mode the services are keyed by crop id plus size
	                        	// id under the image. setLabCropServicesFromElement saves the
	                        	// order each time it stores a value.
	                        	setLabCropServicesFromElement(iname, cid, size.getIdFor(session), sizeElement);
	                        }
	                        else if (cs != null) {
	                            // Otherwise the string goes into labImageServices under image name
	                            // plus crop id, the key getLabServicesForCrop reads.
	                            tmp = XmlUtil.getChildText(sizeElement, LAB_CROP_SERVICES_TAG);
	                            if (tmp != null)
	                                labImageServices.put(new StringBuffer().append(iname).append(cid).toString(), tmp);
	                        }
	                        
	                        
	                        
	                        // mark the crop as having image or crop services
	                        if (servicesPresent && cs != null) {
		                        // This is a substring test, and an image service match wins: if
		                        // both ids occur, only the image flag is set. Flags are only ever
		                        // set to true here.
		                        tmp = XmlUtil.getChildText(sizeElement, LAB_CROP_SERVICES_TAG);
		                        if (tmp != null && tmp.indexOf(imageService) != -1)
		                            cs.setHasImageService(true);
		                        else if (tmp != null && tmp.indexOf(cropService) != -1)
		                            cs.setHasCropService(true);
	                        }
                        
	                        // Products come from every order-product element below the size entry.
	                        if (cs != null)
		                        this.orderServices.loadProducts(iname,
		                        			sizeElement.getElementsByTagName("order-product"),
		                        			cs, size);
                        } else {
                            // The entry is dropped and the message is kept for getErrors so the
                            // user can be told.
                            System.err.println("A print size that previously existed : \n"+widthStr+"x"+heightStr+(idstr == null ? "" : " lab id: "+idstr)+"\nis no longer available.");
                            errors.add(new StringBuffer().append(orderName).append(" - ").append(idata.getDisplayName())
                            		.append(", ").append(widthStr)
                            		.append(" x ").append(heightStr).toString()
                                );
                        }
                    } //removedSize
                    
                }
            }
        }
        // write the loaded order back to its order file
        session.writeDocument(buildLabDocument(session), session.getOrderFile(this.getOrderNumber()));
    }

    /**
     * Returns a list of error messages that were generated during the order load
     * process.
     */
    public List getErrors() {
        // Returns null unless this order was loaded from a document.
        return errors;
    }
    /**
     * The client session.
     */
    private ImageProject session = null;
    /**
     * This order's unique number.
     */
    private int orderNumber = -1;
    /**
     * This value is used when a loaded document has no order-version.
     */
    private double orderVersion = 2.0;
    /**
     * Drop ship recipients, each a map of tag names to values.
     */
    protected ArrayList dropShipRecipients = new ArrayList();
    /**
     * a default paper type to use across all images
     */
    private String masterPaperTypeId = null;
    /**
     * returns the master paper type id
     */
    public String getMasterPaperTypeId() {
    	return masterPaperTypeId;
    }
    /**
     * sets the master paper type id
     * @param masterPaperTypeId
     */
    public void setMasterPaperTypeId(String masterPaperTypeId) {
    	this.masterPaperTypeId = masterPaperTypeId;
    }
	/**
	 * The order's name.
	 */
	private String orderName = null;
    /**
     * This should always return the orderName.
     */
    public String toString() {
        // Never returns null.
        return orderName == null ? "" : orderName;
    }


    /**
     * This sets the order number for this properties object.
     *
     * @param order_number The order number for this properties object.
     */
    public void setOrderNumber (int order_number) {
        orderNumber = order_number;
    }

    /**
     * This gets the order number for this properties object.
     *
     * @return The order number for this properties object.
     */
    public int getOrderNumber () {
        return orderNumber;
    }
    /**
     * This gets the order version of the list
     *
     * @return The order version for this properties object.
     */
    public double getOrderVersion() {
        return orderVersion;
    }

    public String getOrderName() {
        return orderName;
    }

    public void addDropShipRecipient(HashMap map) {
        dropShipRecipients.add(map);
    }

    public void setDropShipRecipients(ArrayList dropShipRecipients) {
        // Stores the given list itself, so later changes by the caller show here.
        this.dropShipRecipients = dropShipRecipients;
    }

    public ArrayList getDropShipRecipients() {
        // Returns the live list.
        return dropShipRecipients;
    }
    /**
     * Maps ImageItem to ImageOrder objects.
     */
    protected Hashtable sizeTables = new Hashtable();
    /**
     * This gets the ImageOrder object for a particular Image from the table of
     * ImageOrders maintained in this order.
     *
     * @param info The information about the image that is being retrieved.
     *
     * @return The order object for the image.
     */
    public ImageOrder getImageOrder (ImageItem info) {
        // Returns null when the image has no entry in this order.
        return (ImageOrder)sizeTables.get (info);
    }

    /**
     * This returns the table of image orders for this order.
     */
    public Hashtable getSizeTables () {
        return sizeTables;
    }


    /**
     * Returns a hashtable of PrintSize objects mapped to Integers representing the
     * number of prints for that size.
     */
    public Hashtable getSizeTotals(boolean expandPackages) {
        // Only sizes returned by the lab's getSizes are counted. With expandPackages, each
        // package's count is spread over its component sizes, and contributions from several
        // packages and from the size's own prints add up. For example, a package holding 2 of one
        // size, ordered 3 times, adds 6 to that size.
        Hashtable totals = new Hashtable();
        ArrayList sizes = session.getLab().getSizes();
        int total = 0;
        for (Iterator iter = sizes.iterator(); iter.hasNext();) {
            PrintSize psz = (PrintSize) iter.next();
            total = 0;
            for (Iterator imgs = sizeTables.values().iterator(); imgs.hasNext();) {
                ImageOrder img = (ImageOrder) imgs.next();
                if (img == null) continue;
                total += img.countForSize(psz);
            }
            if (total > 0) {
            	if (expandPackages && psz instanceof PrintPackage) {
            		HashMap pkgMap = ((PrintPackage)psz).getSizeQuantities();
            		for (Iterator pkgIter = pkgMap.keySet().iterator(); pkgIter.hasNext();) {
						PrintSize pSize = (PrintSize) pkgIter.next();
						Integer pkgQty = (Integer)pkgMap.get(pSize);
						if (totals.containsKey(pSize)) {
							totals.put(pSize, new Integer(pkgQty.intValue() * total + ((Integer)totals.get(pSize)).intValue()));
						} else {
							totals.put(pSize, new Integer(pkgQty.intValue() * total));
						}
					}
            	} else if (totals.containsKey(psz)) {
            		totals.put(psz, new Integer (total + ((Integer)totals.get(psz)).intValue()));
            	} else {
            		totals.put(psz, new Integer (total));
            	}
            }
        }
        return totals;
    }

    /**
     * Counts all the images in this order.
     */
    public int countImages() {
        // This sums totalItemCount over all image orders, so it counts items rather than distinct
        // images.
        int total = 0;
        for (Iterator imgs = sizeTables.values().iterator(); imgs.hasNext();) {
            ImageOrder img = (ImageOrder) imgs.next();
            if (img == null) continue;
            total += img.totalItemCount();
        }
        return total;
    }

    /**
     * checks to see if this order has a quantity greater than zero for this crop/image pair.
     * @param idata
     * @param cs
     */
    public boolean hasCropQuantity(ImageItem idata, CropMask cs) {
        boolean hasItems = false;
        ImageOrder idata_order = (ImageOrder)sizeTables.get(idata);
        if (idata_order != null) {
            hasItems = idata_order.countForCrop(cs) > 0;
        }
        return hasItems;
    }

    /**
     * Returns true if there is an order for this size in this order, false otherwise.
     * @param size
     */
    public boolean hasQuantityForSize (PrintSize size) {
        ImageOrder io;
        for (Iterator iter = sizeTables.values().iterator(); iter.hasNext();) {
            io = (ImageOrder) iter.next();
            if (io != null) {
                if (io.countForSize(size) > 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * This returns a list of the images that are in this order.
     *
     * @return The list of images in this order.
     */
    public ArrayList getImagesInOrder () {

        // Only images with a positive quantity are listed, in the table's iteration order, which
        // is not specified.
        ArrayList entries = new ArrayList ();
        ImageOrder id_tab;
        // walk the image order table to find all of the images in this order
        for (Iterator iter = sizeTables.values().iterator(); iter.hasNext();) {
            id_tab = (ImageOrder)iter.next();
            // if the current ImageOrder has images then they belong in this list
            if (id_tab != null && id_tab.hasPositiveQuantity())
                entries.add (id_tab.getImage());
        }
        return entries;
    }
    /**
     * This sets the quantity for a print size for an image at a specific
     * crop.
     *
     * @param info The information about the image that is being set.
     * @param rect The crop for the order.
     * @param size The print size for the order.
     * @param quantity The quantity of prints of this size for this image.
     */
    public void setQuantity (ImageItem info, CropMask rect, PrintSize size, int quantity) {
    	setQuantity(info, rect, size, quantity, true);    	
    }
    
    /**
     * ibid, but with the option to skip notifying the session
     * @param info
     * @param cropMask
     * @param size
     * @param quantity
     * @param notify
     */
    public void setQuantity (ImageItem info, CropMask cropMask, PrintSize size, int quantity, boolean notify) {
        // An ImageOrder is created on the first set, even when the quantity is 0, and stays in the
        // table. The order is saved only when ImageOrder.setQuantity reports a change and notify
        // is true.
        ImageOrder id_tab = (ImageOrder)sizeTables.get(info);

        if (id_tab == null) {
            id_tab = new ImageOrder(info);
            //put this tab in the table of tabs
            sizeTables.put (info, id_tab);
        }
        if (id_tab.setQuantity(cropMask,size,quantity) && notify) {
        	this.notifyChanged();
        }
    }
    /**
     * Removes all of this image's quantities and crop sets.
     * @param idata
     */
    public void removeImage (ImageItem idata) {
        // The order is saved only if the image was in it.
        if (sizeTables.remove(idata) != null)
        	this.notifyChanged();
    }
    /**
     * This returns the quantity for a print size for an image at all crops.
     *
     * @param info The information about the image that is being retrieved.
     * @param size The print size for the order.
     *
     * @return The quantity of prints of this size for this image.
     */
    public int countForSize (ImageItem info, PrintSize size) {
        int sum = 0;
        ImageOrder id_tab = (ImageOrder)sizeTables.get (info);
        if (id_tab == null) {
            return sum;
        }
        sum = id_tab.countForSize(size);
        return sum;
    }

    /**
     * This gets the quantity for a print size for an image at a specific
     * crop.
     *
     * @param info The information about the image that is being retrieved.
     * @param rect The crop for the order.
     * @param size The print size for the order.
     *
     * @return The quantity of prints of this size for this image.
     */
    public int getQuantity (ImageItem info, CropMask rect, PrintSize size) {
        int quantity = 0;
        ImageOrder id_tab = (ImageOrder)sizeTables.get (info);
        if (id_tab == null) {
            return quantity;
        }
        quantity = id_tab.getQuantity(rect, size);
        return quantity;
    }

    /**
     * Checks to see if an image has an order at any crop.
     * @param info
     */
    public boolean hasPositiveQuantity(ImageItem info) {
        boolean result = false;
        ImageOrder id_tab = (ImageOrder)sizeTables.get(info);
        if (id_tab == null) return result;
        result = id_tab.hasPositiveQuantity();
        return result;
    }

    /**
     * This gets the sum of all of the quantities of prints of all sizes for an image
     * for a specific crop.
     *
     * @param info The information about the image that is being retrieved.
     * @param cm The crop for the order.
     *
     * @return The sum of quantities of prints of all sizes for this image.
     */
    public int countForCrop (ImageItem info, CropMask cm) {
        int quantity = 0;
        ImageOrder id_tab = (ImageOrder)sizeTables.get (info);

        if (id_tab == null) {
            return quantity;
        }
        return id_tab.countForCrop(cm);
    }
    
    public ArrayList getQuantitiesForCrop(ImageItem info, CropMask cm) {
        ImageOrder id_tab = (ImageOrder)sizeTables.get (info);
        // A fresh empty list is returned for images not in this order.
        if (id_tab == null) return new ArrayList();
        return id_tab.getQuantitiesForCrop(cm);
    }

    /**
     * This checks to see if a crop has an order.
     * 
     * @param idata
     * @param rect
     */
    public boolean hasCountForCrop(ImageItem idata, CropMask rect) {
        int count = countForCrop(idata, rect);
        return count > 0;
    }

    /**
     * This counts the images in this order that have prints ordered.
     *
     * @return The count of image orders that have prints.
     */
    public int countSizesWithQuantity () {
        // Counts image orders with at least one positive quantity.
        int count = 0;
        for (Iterator iter = sizeTables.values().iterator(); iter.hasNext();) {
            ImageOrder io = (ImageOrder)iter.next();
            if (io != null && io.hasPositiveQuantity()) count++;
        }
        return count;
    }

    /**
     * Tells this order that it has changed so that it gets saved.
     */
    public void markChanged () {
    	this.notifyChanged();
    }

    /**
     * The crop mode that crops made for this order start with: 1, the print turned to the
     * crop's orientation before it is fitted.
     */
    public int getDefaultOption () {
        return 1;
    }

    /**
     * Given a crop mask, this will remove all sizes for the crop mask from this order.
     * It returns true if the ordered sizes were removed, false otherwise.
     * 
     * @param idata
     * @param cs
     */
    public boolean removeCrop (ImageItem idata, CropMask cs) {
        // The order is saved only when something was removed.
        ImageOrder idata_order = (ImageOrder)sizeTables.get(idata);
        if (idata_order == null) {
            return false;
        }
        else {
            boolean removed = idata_order.removeCrop(cs);
            if (removed) this.notifyChanged();
            return removed;
        }
    }


    /**
     * The products ordered per image and crop.
     */
    private ImageProductRegistry orderServices = null;

    /**
     * Keys are either an image name, for image-wide services, or an image name plus a crop id, for
     * one crop. Values are service ids joined by SERVICE_SEPARATOR.
     */
    private Map labImageServices = new HashMap();
    /**
     * Maps an image name to a map from crop id plus size id to a service string.
     */
    private Map labCropServicesByImage = new HashMap();
    /**
     * A missing entry means no notes.
     */
    private HashMap imageNotes = new HashMap();

    /**
     * This is a constant that gives the name of the orders file.
     */
    public static final String ORDER_FILE_NAME = "order.xml";
    /**
     * This is a constant that gives the name of the work order file.
     */
    public static final String WORK_ORDER_FILE_NAME = "WorkOrder.txt";

    /**
     * This is a constant that gives the tag for the image information.
     */
    public static final String IMAGE_INFO_TAG = "image-info";
    /**
     * This is a constant that gives the tag for the orignial file name.
     */
    public static final String NAME_TAG = "name";
    /**
     * This is a constant that gives the tag for the order information about an image.
     */
    public static final String IMAGE_SIZES_TAG = "image-sizes";
    /**
     * The order ImageItem quantities.
     */
    public static final String IMAGE_SIZE_TAG = "image-size";
    /**
     * This is a constant that gives the tag for the crop set information about an image.
     */
    public static final String CROP_SET_LIST_TAG = "crop-set-list";
    /**
     * This is the actual value of the lab retouching code
     */
    public static final String LAB_IMAGE_SERVICES_TAG = "lab-image-services";

    /**
     * the lab order services for this order overall
     */
    public static final String LAB_ORDER_SERVICES_TAG = "lab-order-services";

    /**
     * This is a constant that gives the tag for the order files count data
     */
    public static final String NUMBER_ORDER_FILES_TAG = "number-order-files";
    /**
     * The position of the image among the order files.
     */
    public static final String IN_ORDER_TAG = "in-order";
    /**
     * the order version header version tag
     */
    public static final String ORDER_VERSION_TAG = "order-version";
    /**
     * This represents the time stamp when the order document was built.
     */
    public static final String ORDER_TIME_STAMP_TAG = "order-time-stamp";
    /**
     * delimiter for the service strings
     */
    public static final String SERVICE_SEPARATOR = "--";
    /**
     * This is a constant that gives the version of the order file format.
     */
    public static final String ORDER_FILE_VERSION_VALUE = "2.4";
    /**
     * This is the order file format version tag
     */
    public static final String ORDER_FILE_VERSION_TAG = "order-file-version";
    /**
     * element for the lab crop services
     */
    public static final String LAB_CROP_SERVICES_TAG = "lab-crop-services";
    /**
     * The quantity value.
     */
    public static final String QTY_TAG = "qty";
    /**
     * The tag for a list of order events.
     */
    public static final String IMAGE_EVENTS_TAG = "image-events";
    /**
     * The tag for a single event string.
     */
    public static final String EVENT_TAG = "event";

    public static final String TYPE_OF_PRODUCT_TAG = "type-of-product";

    /**
     * The type-of-product values of the size entries that buildLabDocument writes.
     */
    public static final int PRODUCT_TYPE_PRINT = 0;
    public static final int PRODUCT_TYPE_COMPOSITE = 1;

    public static final String STANDARD_ORDER_TYPE = "standard";
    public static final String PROOFS_ORDER_TYPE = "proofs";
    public static final String STOREFRONT_ORDER_TYPE = "storefront";


    /**
     * This is the value for the root element of the lab print order xml
     */
    public static final String ROOT_ELEMENT_TAG = "lab-prints-order";
    /**
     * This is the order number tag
     */
    public static final String ORDER_NUMBER_TAG = "order-number";
    /**
     * This is a constant that gives the tag for the name of this order.
     */
    private static final String ORDER_NAME_TAG = "order-name";
    /**
     * The tag for the total number of images in this order.
     */
    public static final String TOTAL_IMAGES_TAG = "total-images";
    /**
     * wrapper tag for the size totals
     */
    public static final String SIZE_TOTALS_TAG = "size-totals";
    /**
     * The tag for the total of a single size.
     */
    public static final String TOTAL_TAG = "total";
    /**
     * The size information from the node.
     */
    public static final String SIZE_TAG = "size";
    /**
     * The quantity value.
     */
    public static final String QUANTITY_TAG = "qty";
    /**
     * This is the account number tag.
     */
    public static final String ACCOUNT_NUMBER_TAG = "account-number";
    /**
     * This is the order note tag.
     */
    public static final String NOTES_TAG = "notes";
    /**
     * This is the user's email address tag.
     */
    public static final String EMAIL_ADDRESS_TAG = "email-address";
    /**
     * This is the studio name tag.
     */
    public static final String STUDIO_NAME_TAG = "studio-name";
    /**
     * This is the studio contact name tag.
     */
    public static final String STUDIO_CONTACT_NAME_TAG = "studio-contact-name";
    /**
     * This is the order id tag.
     */
    public static final String ORDER_ID_TAG = "order-id";
    /**
     * This is the phone number tag.
     */
    public static final String PHONE_NUMBER_TAG = "phone-number";
    /**
     * This is the project name tag.
     */
    public static final String PROJECT_NAME_TAG = "project-name";
    /**
     * This is the unique identifier tag.
     */
    public static final String UID_TAG = "uid";
    /**
     * This is the application version when the order was submitted
     */
    public static final String LP_VERSION_TAG = "lp-version";
    /**
     * This is the value for this images notes
     */
    public static final String IMAGE_NOTES_TAG = "image-notes";
    /**
     * This is the default paper type id to apply across the order
     */
    public static final String MASTER_PAPER_TYPE_ID_TAG = "master-paper-type-id";

    public static final String IMAGE_PRODUCTS_TAG = "image-products";
    public static final String IMAGE_SERVICE_TAG = "image-service";
    public static final String CROP_SERVICE_TAG = "crop-service";
    public static final String ORDER_LEVEL_ONLY_TAG = "order-level-only";

    public static final String WORKING_WITH_LOW_RES_TAG = "working-with-low-res";

    /** Drop shipping terms */
    public static final String DROP_SHIP_TAG = "drop-ship";
    public static final String DROP_SHIP_NAME_TAG = "drop-ship-name";
    public static final String DROP_SHIP_ADDRESS_1_TAG = "drop-ship-address-1";
    public static final String DROP_SHIP_ADDRESS_2_TAG = "drop-ship-address-2";
    public static final String DROP_SHIP_CITY_TAG = "drop-ship-city";
    public static final String DROP_SHIP_STATE_TAG = "drop-ship-state";
    public static final String DROP_SHIP_ZIP_TAG = "drop-ship-zip";
    public static final String DROP_SHIP_SERVICE_TAG = "drop-ship-service";
    public static final String DROP_SHIP_FILE_TAG = "drop-ship-file";

    public static final String ORDER_TYPE_TAG = "order-type";

    public static final String COLOR_CORRECT_INSTRUCTIONS_TAG = "color-correct-instructions";
    public static final String REMAKE_REASON_TAG = "remake-reason";
    public static final String REMAKE_ORIGINAL_ORDER_NUMBER_TAG = "remake-original-order-number";

    public static final String BILLING_NAME_TAG = "billing-name";
    public static final String BILLING_ADDRESS_LINE_1_TAG = "billing-address-line-1";
    public static final String BILLING_ADDRESS_LINE_2_TAG = "billing-address-line-2";
    public static final String BILLING_CITY_TAG = "billing-city";
    public static final String BILLING_STATE_TAG = "billing-state";
    public static final String BILLING_POSTAL_CODE_TAG = "billing-postal-code";
    public static final String BILLING_COUNTRY_TAG = "billing-country";
    public static final String BILLING_PHONE_TAG = "billing-phone";
    public static final String BILLING_CREDIT_CARD_NAME_TAG = "billing-credit-card-name";
    public static final String BILLING_CREDIT_CARD_NUMBER_TAG = "billing-credit-card-number";
    public static final String BILLING_CARD_EXPIRATION_MONTH_TAG = "billing-credit-card-expiration-month";
    public static final String BILLING_CARD_EXPIRATION_YEAR_TAG = "billing-credit-card-expiration-year";
    public static final String BILLING_CARD_CVV2_TAG = "billing-credit-card-cvv2";

    public static final String SHIPPING_FIRST_NAME_TAG = "shipping-first-name";
    public static final String SHIPPING_LAST_NAME_TAG = "shipping-last-name";
    public static final String SHIPPING_ADDRESS_1_TAG = "shipping-address-1";
    public static final String SHIPPING_ADDRESS_2_TAG = "shipping-address-2";
    public static final String SHIPPING_CITY_TAG = "shipping-city";
    public static final String SHIPPING_STATE_TAG = "shipping-state";
    public static final String SHIPPING_ZIP_TAG = "shipping-zip";
    public static final String SHIPPING_PHONE_TAG = "shipping-phone";
    public static final String SHIPPING_EMAIL_TAG = "shipping-email";

    public static final String DROP_SHIPPING_INFO_TAG = "drop-shipping-info";
    public static final String DROP_SHIPPING_RECIPIENT_TAG = "drop-shipping-recipient";

    public static final String DROP_SHIP_TYPE_TAG = "drop-ship-type";
    public static final String DROP_SHIP_FIRST_NAME_TAG = "drop-ship-first-name";
    public static final String DROP_SHIP_LAST_NAME_TAG = "drop-ship-last-name";
    /**
     * The recipient address tags have the same text as the drop-ship header tags, so both use the
     * same element names.
     */
    public static final String DROP_SHIP_RECIPIENT_ADDRESS_1_TAG = "drop-ship-address-1";
    public static final String DROP_SHIP_RECIPIENT_ADDRESS_2_TAG = "drop-ship-address-2";
    public static final String DROP_SHIP_RECIPIENT_CITY_TAG = "drop-ship-city";
    public static final String DROP_SHIP_RECIPIENT_STATE_TAG = "drop-ship-state";
    public static final String DROP_SHIP_RECIPIENT_ZIP_TAG = "drop-ship-zip";
    public static final String DROP_SHIP_PHONE_TAG = "drop-ship-phone";
    public static final String DROP_SHIP_EMAIL_TAG = "drop-ship-email";

	public ImageProductRegistry getOrderServices() {
		return this.orderServices;
	}


	/**
     * This method reads the lab image retouch services, if there are any for the image.
     * @param iname
     * @param ie
     */
    private void readLabImageServices(String iname, Element ie) {
        String tmp;
        tmp = XmlUtil.getChildText(ie, LAB_IMAGE_SERVICES_TAG);
        if (tmp != null)
            labImageServices.put(iname, tmp);
    }


    /**
     * @param imageName
     * @param cropSetId
     * @param sizeId
     * @param sizeElement
     */
    public void setLabCropServicesFromElement(String imageName, String cropSetId, String sizeId, Element sizeElement) {
        // A missing element leaves any stored value in place.
        String tmp = XmlUtil.getChildText(sizeElement, LAB_CROP_SERVICES_TAG);
        if (tmp == null) return;

        // The key is the crop id followed directly by the size id, with no separator; crop 12 and
        // size 57 give "1257". Readers must build the key the same way.
        String key = new StringBuffer().append(cropSetId).append(sizeId).toString();
        HashMap cropServices = (HashMap)labCropServicesByImage.get(imageName);
        // create one if it doesn't exist
        if (cropServices == null) {
            cropServices = new HashMap();
            labCropServicesByImage.put(imageName, cropServices);
        }
        else {
            // wipe out the previous key
            cropServices.remove(key);
        }
        // now put it in
        cropServices.put(key,tmp);
        this.notifyChanged();
    }

    public void setLabImageServices(String imageName, String lisSet) {
        setLabImageServices(imageName, lisSet, true);
    }
    /**
     * Sets the image services for an image.
     * 
     * @param imageName
     * @param lisSet
     * @param notify
     */
    public void setLabImageServices(String imageName, String lisSet, boolean notify) {
        // bail if the key isn't set
        if (imageName == null)
            return;

        // wipe out the previous key
        labImageServices.remove(imageName);
        // put in the service if  value is present
        if (lisSet != null)
            labImageServices.put(imageName, lisSet);

        if (notify)
        	this.notifyChanged();
    }

    public void setLabCropServices(String imageName, String crid, String sizeId, String lcsSet) {
        setLabCropServices(imageName, crid, sizeId, lcsSet, true);
    }
    /**
     * Sets the lab services for particular crop/image pair.
     * 
     * @param imageName
     * @param crid
     * @param sizeId
     * @param lcsSet
     * @param notify
     */
    public void setLabCropServices(String imageName, String crid, String sizeId, String lcsSet, boolean notify) {
        // A null crop or size id appends "null", so the key is empty only when both ids are "". A
        // null service string is stored as a null value.
        String key = new StringBuffer().append(crid).append(sizeId).toString();
        HashMap cropServices = (HashMap)labCropServicesByImage.get(imageName);
        // create one if it doesn't exist
        if (cropServices == null) {
            cropServices = new HashMap();
            labCropServicesByImage.put(imageName, cropServices);
        }
        else {
            // wipe out the previous key
            cropServices.remove(key);
        }
        // now put it in
        if (key != null && !"".equals(key))
            cropServices.put(key,lcsSet);
        
        if (notify)
        	this.notifyChanged();
    }

    public String removeLabCropServices(String imageName, String crid, PrintSize size) {
        HashMap cropServices = (HashMap)labCropServicesByImage.get(imageName);
        // bail if not in the map
        if (cropServices == null)
            return null;

        // Returns the removed service string, or null if there was none.
        Object result = cropServices.remove(new StringBuffer().append(crid).append(size.getId()).toString());
        if (result != null)
        	this.notifyChanged();

        return (String)result;
    }

    public String removeLabCropServices(String imageName, String cropSetID, String sizeID, boolean notify) {
        HashMap cropServices = (HashMap)labCropServicesByImage.get(imageName);
        // bail if not in the map
        if (cropServices == null)
            return null;

        String key = new StringBuffer().append(cropSetID).append(sizeID).toString();
        Object result = cropServices.remove(key);
        if (result != null && notify)
        	this.notifyChanged();

        return (String)result;
    }
    
    
    /**
     * A key is removed if it is the crop id followed by a size id (see isCropKey). Keys are
     * collected first and removed afterwards, because removing through the map while iterating
     * its key set throws ConcurrentModificationException.
     */
    public void removeLabCropServicesContaining(String imageName, String cid) {
        HashMap cropServices = (HashMap)labCropServicesByImage.get(imageName);
        // bail if not in the map
        if (cropServices == null)
            return;

        ArrayList toBeDeleted = new ArrayList();
        // walk the list of keys and collect those that match
        for (Iterator iter = cropServices.keySet().iterator(); iter.hasNext();) {
            String id = (String) iter.next();
            if (isCropKey(id, cid))
                toBeDeleted.add(id);
        }
        // peacefully walk our list and delete the keys of the crop services
        for (Iterator titer = toBeDeleted.iterator(); titer.hasNext();) {
			Object element = titer.next();
	        cropServices.remove(element);
		}
        if (toBeDeleted.size() > 0) this.notifyChanged();
    }

    /**
     * Whether the key of a crop service string (crop id followed directly by a size id) is one of
     * crop cid: the rest of the key must be the id of a size of the lab or of the original, so
     * that crop 1 does not take the keys of crop 12 ("12102") or of crop 2's 4x6 ("2101").
     */
    private boolean isCropKey(String key, String cid) {
        String sizeId = key.startsWith(cid) ? key.substring(cid.length()) : null;
        return sizeId != null && (sizeId.equals(PrintSize.ORIGINAL.getId()) || session.getLab().getPrintSize(sizeId) != null);
    }

    /**
     * returns all the crop services by concating them togather.
     * @param imageName
     * @param cid
     */
    public String joinLabCropServices(String imageName, String cid) {
        // The order of the pieces follows hash map iteration, which is not specified. The same
        // key match as above applies, and the result is "" when nothing matches.
        StringBuffer retval = new StringBuffer();
        HashMap cropServices = (HashMap)labCropServicesByImage.get(imageName);

        // if none create and empty map
        if (cropServices == null) {
            cropServices = new HashMap();
        }

        int i=0;
        for (Iterator iter = cropServices.entrySet().iterator(); iter.hasNext();) {
            Map.Entry entry = (Map.Entry) iter.next();
            if (isCropKey(entry.getKey().toString(), cid)) {
                if (i != 0) retval.append(Order.SERVICE_SEPARATOR);
                retval.append(entry.getValue());
                i++;
            }
        }

        return retval.toString();
    }


    /**
     * Returns true if this image has crop services for a key containing the crop id.
     * @param imageName
     * @param cid
     */
    public boolean hasLabCropServicesContaining(String imageName, String cid) {
        HashMap cropServices = (HashMap)labCropServicesByImage.get(imageName);
        // bail if not in the map
        if (cropServices == null)
            return false;

        // walk the list of keys and look for one that matches
        for (Iterator iter = cropServices.keySet().iterator(); iter.hasNext();) {
            String id = (String) iter.next();
            if (id.indexOf(cid) != -1)
                return true;
        }
        return false;
    }

    /**
     * Returns a string of lab crop services for a particualr image/crop pair.
     * @param imageName
     * @param cropSetId
     * @param sizeId
     */
    public String getLabCropServices(String imageName, String cropSetId, String sizeId) {
        String key = new StringBuffer().append(cropSetId).append(sizeId).toString();
        HashMap cropServices = (HashMap)labCropServicesByImage.get(imageName);
        // bail if not in the map
        if (cropServices == null)
            return null;
        return (String)cropServices.get(key);
    }


    /**
     * Returns the live map; applyMasterPaperType replaces its values.
     */
    public Map getLabCropServicesByImage() {
        return labCropServicesByImage;
    }

    /**
     * Returns the lab services for a print, which is a crop plus a size: the
     * services stored for the crop and size followed by the image services
     * stored under the image name plus crop id.
     * 
     * @param imageName
     * @param cropSetID
     * @param sizeID
     */
    public String getLabServicesForCrop(String imageName, String cropSetID, String sizeID) {
        // The result is the crop-and-size services followed by the per-crop image services stored
        // under image name plus crop id, joined by SERVICE_SEPARATOR. For example, "A--B" and "C"
        // give "A--B--C". Image-wide services stored under the image name alone are not included.
        // A null crop id makes the image key the name followed by "null".
        StringBuffer valBuf = new StringBuffer();
        // if a value is present in the crop services then get it's value
        if (sizeID != null && cropSetID != null) {
            HashMap cropServices = (HashMap)labCropServicesByImage.get(imageName);
            if (cropServices != null && cropServices.containsKey(new StringBuffer().append(cropSetID).append(sizeID).toString())) {
                String tmp = (String)cropServices.get(new StringBuffer().append(cropSetID).append(sizeID).toString());
                // add any non empty/non null values to the list
                if (tmp != null && !"".equals(tmp)) {
                    valBuf.append(tmp);
                }
            }
        }

			// This key matches the image name plus crop id that loading stores in
			// labImageServices.
			String imageServices = getLabImageServices(new StringBuffer().append(imageName).append(cropSetID).toString());
			// bail if nothing there
			if (imageServices == null)
			    return valBuf.toString();
			// get the id for each image service
			if (imageServices != null && !imageServices.equals("")) {
			    // add the separator if the buffer is not empty
			    if (!"".equals(valBuf.toString())) valBuf.append(SERVICE_SEPARATOR);
			    valBuf.append(imageServices);
			}

        return valBuf.toString();
    }

    /**
     * @param imageName
     */
    public void removeLabImageServices(String imageName) {
        // bail if the key isn't set
        if (imageName == null)
            return;

        // wipe out the previous key
        labImageServices.remove(imageName);
        this.notifyChanged();
    }


    /**
     * Returns true if an image has lab services
     *
     * @return true if lab servivices exists
     */
    public boolean hasLabImageServices(String imageName) {
        return labImageServices.containsKey(imageName);
    }
    /**
     * Returns the string of lab services for an image
     *
     * @return service string
     */
    public String getLabImageServices(String imageName) {
        return (String)labImageServices.get(imageName);
    }


    /**
     * Returns a map of service codes to OrderOption objects.
     *
     * @param lis
     * @param impl the lab object
     */
    public Map parseImageServices(String lis, Lab impl) {
        // An id is looked up as an image service first, then as a crop service. An unknown id (a
        // service the lab no longer offers) is left out. Duplicate ids collapse and their order is
        // lost.
        Map servicesMap = new HashMap();
        // bail if the string isn't set
        if (lis == null)
            return servicesMap;

        ArrayList parts = FontUtils.split(lis,Order.SERVICE_SEPARATOR);
        // loop through all the parts and load up related services
        for (Iterator iter = parts.iterator(); iter.hasNext();) {
            String id = (String) iter.next();
            OrderOption option = impl.getImageService(id);
            if (option == null) {
                // try crop
                option = impl.getCropService(id);
            }
            if (option != null)
                servicesMap.put(id, option);
        }


        return servicesMap;
    }

    /**
     * Returns a map of service codes to OrderOption objects.
     *
     * @param lcs
     * @param impl the lab object
     */
    public Map parseCropServices(String lcs, Lab impl) {
        // The lookup order is the reverse of parseImageServices: crop service first, then image
        // service; an unknown id is left out. Empty and null strings give an empty map.
        Map servicesMap = new HashMap();
        // bail if the string isn't set
        if (lcs == null || "".equals(lcs))
            return servicesMap;

        ArrayList parts = FontUtils.split(lcs,Order.SERVICE_SEPARATOR);
        // loop through all the parts and load up related services
        for (Iterator iter = parts.iterator(); iter.hasNext();) {
            String id = (String) iter.next();
            OrderOption option = impl.getCropService(id);
            if (option == null) {
                // try image
                option = impl.getImageService(id);
            }
            if (option != null)
                servicesMap.put(id, option);
        }


        return servicesMap;
    }

    /**
     * Retrieves the notes for an image, or the empty string if there are no notes.
     * 
     * @param imageName
     */
    public String getImageNotes(String imageName) {
        String notes = (String)imageNotes.get(imageName);
        if (notes == null) return "";
        return notes;
    }

    /**
     * Sets the notes.
     * 
     * @param imageName
     * @param notes
     */
    public void setImageNotes(String imageName, String notes) {
        // Null removes the notes. An empty string is kept, but it is not written to documents.
        if (notes == null) {
            imageNotes.remove(imageName);
            return;
        }
        imageNotes.put(imageName, notes);
        
    }


    /**
     * If a master paper type is set, this removes from every crop's services
     * the paper types other than the master paper type and the non paper type
     * options that the master paper type excludes.
     */
    public void applyMasterPaperType() {
    	// This uses the application's current lab, not the session's lab. The master id must
    	// resolve to a crop service there, and so must each of its exclusive ids.
    	if (this.masterPaperTypeId != null) {
    		Lab impl = ImageMain.instance.getLab();
    		
			OrderOption paperOption = impl.getCropService(masterPaperTypeId);
			ArrayList excls = new ArrayList();
			for (Iterator excIter = paperOption.getExclusiveIds().iterator(); excIter.hasNext();) {
				String exclusiveCode = (String) excIter.next();
				OrderOption exclOption = impl.getCropService(exclusiveCode);
				// Only non-paper exclusives are collected; other paper types are removed by the
				// isPaperType test below.
				if (!exclOption.isPaperType()) excls.add(exclOption);
			}  
			
    		
    		// now loop through all the crops
    		for (Iterator lcsIter = labCropServicesByImage.entrySet().iterator(); lcsIter.hasNext();) {
				Map.Entry lcsEntry = (Map.Entry)lcsIter.next();
				// Each image's crop map is rebuilt rather than edited, so crops whose services all
				// filter out disappear from the map. Nothing is saved here; callers must mark the
				// order changed.
				HashMap rebuiltMap = new HashMap();
				for (Iterator cropIter = ((Map)lcsEntry.getValue()).entrySet().iterator(); cropIter.hasNext();) {
					Map.Entry cropEntry = (Map.Entry) cropIter.next();
					Map configuredServices = parseCropServices((String)cropEntry.getValue(), impl);
					ArrayList filteredCropServices = new ArrayList();
					for (Iterator serIter = configuredServices.values().iterator(); serIter.hasNext();) {
						OrderOption option = (OrderOption) serIter.next();
						// neither another paper type nor an exclusive?  keep the service...
						if (!((option.isPaperType() && !option.getId().equals(masterPaperTypeId)) || excls.contains(option))) {
							filteredCropServices.add(option);
						}
					}
					// put the value back into the crop entry
					String serviceString = joinServiceNames(filteredCropServices);
					if (serviceString != null)
						rebuiltMap.put(cropEntry.getKey(), serviceString);					
				}	
				// Replacing an entry's value is allowed while iterating the entry set, because the
				// outer map's structure does not change.
				lcsEntry.setValue(rebuiltMap);
    		}
    	}
    }
    
    
    /**
     * joins a list of OrderOption ids into a string delimited by the
     * delimiter code used in the order xml
     * @param lis
     */
    public String joinServiceNames(ArrayList lis) {
    	// A null list gives the empty string, but an empty list gives null. applyMasterPaperType
    	// relies on the null to drop crops whose services were all filtered out.
    	if (lis == null) return "";
    	StringBuffer sb = null;
    	for (Iterator iter = lis.iterator(); iter.hasNext();) {
			OrderOption option = (OrderOption) iter.next();
			if (sb == null) sb = new StringBuffer();
			else
				sb.append(SERVICE_SEPARATOR);
			sb.append(option.getId());
		}
    		
    	if (sb == null) return null;
    	return  sb.toString();
    }
    
    
    /**
     * This returns the document that is kept in the order file.
     * @param session
     * @throws ParserConfigurationException
     */
    public Document buildLabDocument(ImageProject session) throws ParserConfigurationException {
        // create a new document
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        // This is the order's own file format, the one loadFromDocument reads. It writes the
        // number, version, name and master paper type, with "" for a null master.
        Element e = doc.createElement(ROOT_ELEMENT_TAG);

        e.appendChild(XmlUtil.createTextElement(doc, ORDER_NUMBER_TAG, String.valueOf(orderNumber)));
        e.appendChild(XmlUtil.createTextElement(doc, ORDER_VERSION_TAG, String.valueOf(orderVersion)));
        e.appendChild(XmlUtil.createTextElement(doc, ORDER_NAME_TAG, orderName));
        e.appendChild(XmlUtil.createTextElement(doc, MASTER_PAPER_TYPE_ID_TAG, this.masterPaperTypeId == null ? "" : this.masterPaperTypeId));
        doc.appendChild(e);

        this.appendDropShipping(doc, e);

        // Images with neither a positive quantity nor crops are left out.
        for (Iterator iter = session.getImageIds().iterator(); iter.hasNext();) {
            String name = (String)iter.next();
            ImageItem idata = session.getImageById (name);
            boolean hasCropSets = idata.hasCropSets();
            boolean hasPosQty = hasPositiveQuantity(idata);
            //confirm that the idata is in this order if not then do not add it to the xml
            if (!hasPosQty && !hasCropSets)
                continue;
            // build the image information element
            Element ie = doc.createElement(IMAGE_INFO_TAG);

            Element ne = doc.createElement(NAME_TAG);

            ie.appendChild(ne);
            // grab the valie out of the image map
            String imageSerivces = this.getLabImageServices(name);
            
            // let the order know there are services for this image
            if (this.hasLabImageServices(name)) {
                ie.appendChild(XmlUtil.createTextElement(doc, LAB_IMAGE_SERVICES_TAG, imageSerivces));
            }
            // grab notes for the image
            String imgNotes = this.getImageNotes(name);
            if (!"".equals(imgNotes))
                ie.appendChild(XmlUtil.createTextElement(doc, IMAGE_NOTES_TAG,imgNotes));


            // this puts the text in the name tag
            ne.appendChild(doc.createTextNode(name));

            Element se = doc.createElement(IMAGE_SIZES_TAG);

            ie.appendChild(se);

            // walk the list of image sizes
            ArrayList quantities = new ArrayList();
            ImageOrder order = this.getImageOrder(idata);
            if (order != null) quantities = order.getQuantities();
            for (Iterator it = quantities.iterator(); it.hasNext();) {
                ImageOrder.Qty q = (ImageOrder.Qty) it.next();
                int typeOfProduct = PRODUCT_TYPE_PRINT;
                // A package is written as a composite, so on load a package the lab lacks is looked
                // up as a folio.
                if (q.size instanceof PrintPackage) typeOfProduct = PRODUCT_TYPE_COMPOSITE;

                // Zero quantities are not written.
                if (q.quantity > 0) {
                    Element qe = doc.createElement(IMAGE_SIZE_TAG);
                    qe.setAttribute("crop-set-id", String.valueOf(q.crop.getId()));

                    qe.appendChild(XmlUtil.createTextElement(doc, TYPE_OF_PRODUCT_TAG, new Integer(typeOfProduct)));
                    // Get size and quantity for this entry.
                    qe.appendChild(XmlUtil.createTextElement(doc, "description", q.size.getDescription()));
                    qe.appendChild(XmlUtil.createTextElement(doc, "width", new Double(q.size.getWidth())));
                    qe.appendChild(XmlUtil.createTextElement(doc, "height", new Double(q.size.getHeight())));
                    qe.appendChild(XmlUtil.createTextElement(doc, "size-id", q.size.getId()));
                    qe.appendChild(XmlUtil.createTextElement(doc, QTY_TAG, new Integer(q.quantity)));
                    /* this part builds and copies over the retouching services */
                    String crop_id = String.valueOf(q.crop.getId());
                    // On load this string goes into labCropServicesByImage or labImageServices,
                    // depending on the lab's isSizeBasedOrderServices.
                    String services = this.getLabServicesForCrop(name, crop_id, q.size.getId());
                    qe.appendChild(XmlUtil.createTextElement(doc, Order.LAB_CROP_SERVICES_TAG, services));
                    this.orderServices.appendProducts(name, q.crop, q.size, doc, qe);

                    se.appendChild(qe);
                }
            }
            // allow idata set dimensions for the idata if there are crop sets given
            boolean hasServices = true;
            if (hasCropSets) {
                // Crop placeholder entries keep crop services even when the image has no quantity.
                hasServices = appendCropSetSizes(idata, doc, se, Order.LAB_CROP_SERVICES_TAG);
                // if there not services on the crops but what are in the image, preserve them
                if (!hasServices && imageSerivces != null)
                    hasServices = true;
            }


            // only add idata to the order if there was a valid crop set present
            if (hasServices || hasPosQty) {
                // An image is left out only when it has crops but none with services, no image
                // services, and no positive quantity.
                e.appendChild(ie);
            }
        }
        return doc;
    }

    /**
     * Writes the drop ship recipients, each a map of tag names to values.
     */
    protected void appendDropShipping(Document doc, Element root) {
        // No element is written when there are no recipients.
        if(this.dropShipRecipients == null || this.dropShipRecipients.size() == 0) return;

        Element si = doc.createElement(DROP_SHIPPING_INFO_TAG);
        for (Iterator dsIter = dropShipRecipients.iterator(); dsIter.hasNext();) {
            HashMap ds = (HashMap) dsIter.next();
            Element dsr = doc.createElement(DROP_SHIPPING_RECIPIENT_TAG);
            XmlUtil.appendMapEntries(doc, dsr, ds);
            si.appendChild(dsr);
        }

        root.appendChild(si);
    }

    protected void readDropShipRecipients(Document doc) {
        NodeList elements = doc.getElementsByTagName(DROP_SHIPPING_RECIPIENT_TAG);

        for (int i = 0; i < elements.getLength(); i++) {
            Node node = elements.item(i);
            if (node instanceof Element) {
                // keep a hash of colected values. will be added to the dropShipRecipients array in the end
                HashMap recipientValues = new HashMap();

                Element e = (Element) node;
                // Only non-empty values are kept. A recipient with no values is still added as an
                // empty map.
                String tmp = XmlUtil.getChildText(e, DROP_SHIP_TYPE_TAG);
                if (tmp != null && !"".equals(tmp))
                    recipientValues.put(Order.DROP_SHIP_TYPE_TAG, tmp);

                tmp = XmlUtil.getChildText(e, DROP_SHIP_FIRST_NAME_TAG);
                if (tmp != null && !"".equals(tmp))
                    recipientValues.put(Order.DROP_SHIP_FIRST_NAME_TAG, tmp);

                tmp = XmlUtil.getChildText(e, DROP_SHIP_LAST_NAME_TAG);
                if (tmp != null && !"".equals(tmp))
                    recipientValues.put(Order.DROP_SHIP_LAST_NAME_TAG, tmp);

                tmp = XmlUtil.getChildText(e, DROP_SHIP_RECIPIENT_ADDRESS_1_TAG);
                if (tmp != null && !"".equals(tmp))
                    recipientValues.put(Order.DROP_SHIP_RECIPIENT_ADDRESS_1_TAG, tmp);

                tmp = XmlUtil.getChildText(e, DROP_SHIP_RECIPIENT_ADDRESS_2_TAG);
                if (tmp != null && !"".equals(tmp))
                    recipientValues.put(Order.DROP_SHIP_RECIPIENT_ADDRESS_2_TAG, tmp);

                tmp = XmlUtil.getChildText(e, DROP_SHIP_RECIPIENT_CITY_TAG);
                if (tmp != null && !"".equals(tmp))
                    recipientValues.put(Order.DROP_SHIP_RECIPIENT_CITY_TAG, tmp);

                tmp = XmlUtil.getChildText(e, DROP_SHIP_RECIPIENT_STATE_TAG);
                if (tmp != null && !"".equals(tmp))
                    recipientValues.put(Order.DROP_SHIP_RECIPIENT_STATE_TAG, tmp);

                tmp = XmlUtil.getChildText(e, DROP_SHIP_RECIPIENT_ZIP_TAG);
                if (tmp != null && !"".equals(tmp))
                    recipientValues.put(Order.DROP_SHIP_RECIPIENT_ZIP_TAG, tmp);

                tmp = XmlUtil.getChildText(e, DROP_SHIP_PHONE_TAG);
                if (tmp != null && !"".equals(tmp))
                    recipientValues.put(Order.DROP_SHIP_PHONE_TAG, tmp);

                tmp = XmlUtil.getChildText(e, DROP_SHIP_EMAIL_TAG);
                if (tmp != null && !"".equals(tmp))
                    recipientValues.put(Order.DROP_SHIP_EMAIL_TAG, tmp);

                this.dropShipRecipients.add(recipientValues);
            }
        }

    }

    /**
     * Appends an empty size entry with its service string for every crop of the image.
     * @param idata
     * @param doc
     * @param se
     * @param serviceElementName
     * @return true if any crop has services
     */
    private boolean appendCropSetSizes(ImageItem idata, Document doc, Element se, String serviceElementName) {
        ArrayList allCrops = idata.getCropSets(this, 5);
        boolean hasServices = false;
        for (Iterator it = allCrops.iterator(); it.hasNext();) {
            CropMask cs = (CropMask)it.next();
            Element cse = doc.createElement(IMAGE_SIZE_TAG);
            cse.setAttribute("crop-set-id", new Long(cs.getId()).toString());
            cse.appendChild(XmlUtil.createTextElement(doc, "width", new Double(0.0)));
            cse.appendChild(XmlUtil.createTextElement(doc, "height", new Double(0.0)));
            cse.appendChild(XmlUtil.createTextElement(doc, QTY_TAG, new Integer(0)));
            // Services are looked up under the PrintSize.ORIGINAL id, so entries stored under
            // other size ids do not count here.
            String val = this.getLabServicesForCrop(idata.getImageId(), String.valueOf(cs.getId()), PrintSize.ORIGINAL.getId());
            if (val != null && !"".equals(val))
                hasServices = true;
            cse.appendChild(XmlUtil.createTextElement(doc, serviceElementName, val));
            se.appendChild(cse);

        }
        return hasServices;
    }


    /**
     * Compares two image ids by the display names of their images; both ids must resolve in the
     * session.
     */
    public int compare(Object o1, Object o2) {
        ImageItem i1 = session.getImageById(o1.toString());
        ImageItem i2 = session.getImageById(o2.toString());
        return i1.getDisplayName().compareTo(i2.getDisplayName());
    }


    /**
     * This builds the order document with the order header, crops, sizes,
     * services and image events of all images of the project.
     *
     * @param session The client session.
     * @param orderData The order data used for the order header.
     * @param orderType The order type.
     *
     * @return The document that was created.
     *
     * @throws ParserConfigurationException when the document cannot be created.
     */
    public Document buildOrderDocument (ImageProject session, OrderData orderData, String orderType) throws ParserConfigurationException, IOException {
        return this.buildOrderDocument(session, orderData, session.getImageIds(), orderType);
    }
    
    /**
     * Besides building the document, this may write the legacy export as a side effect.
     */
    public Document buildOrderDocument (ImageProject session, OrderData orderData, Collection orderImages, String orderType) throws ParserConfigurationException, IOException {

        Document doc;
        Element e;
        // create a new document
        doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        e = doc.createElement(ROOT_ELEMENT_TAG);
        e.appendChild (XmlUtil.createTextElement (doc, ORDER_NUMBER_TAG, String.valueOf(orderNumber)));
        e.appendChild (XmlUtil.createTextElement (doc, ORDER_NAME_TAG, orderName));
        e.appendChild (XmlUtil.createTextElement (doc, ORDER_FILE_VERSION_TAG, ORDER_FILE_VERSION_VALUE));
        e.appendChild (XmlUtil.createTextElement (doc, ORDER_TIME_STAMP_TAG, String.valueOf(System.currentTimeMillis())));
        e.appendChild (XmlUtil.createTextElement (doc, PROJECT_NAME_TAG, FileUtils.getBaseName(session.getProjectName())));

        e.appendChild (XmlUtil.createTextElement (doc, UID_TAG, RegistrationManager2.getRegistrationCode()));
        e.appendChild (XmlUtil.createTextElement (doc, LP_VERSION_TAG, AppSettings.APP_VERSION));
        e.appendChild (XmlUtil.createTextElement (doc, "job-type", session.getProjectSettings().getJobType()));

        // set order type
        if (orderType != null && !orderType.equals("")) {
            e.appendChild (XmlUtil.createTextElement (doc, ORDER_TYPE_TAG, orderType));
        } else {
            // The order-type element is always present, and empty when no type is given.
            e.appendChild (XmlUtil.createTextElement (doc, ORDER_TYPE_TAG, ""));
        }

        Lab impl = session.getLab();
        this.appendOrderHeader(doc, e, impl, orderData);

        doc.appendChild (e);

        ArrayList fileIDs = orderData.getEntries();

        // Null and "proofs" order types keep the given images in the given order. Any other type
        // either takes the album's ordered image names, which replaces the given collection
        // entirely, or sorts a copy by display name using compare below.
        if(orderType != null && !orderType.equals("proofs")) {
            if(AppSettings.getImageSortMode().equals("sort_images_via_ordered_images"))
                orderImages = session.getAlbumGroup().getOrderedImageNames();
            else {
                // The copy is needed because Collections.sort changes the list in place, and the
                // given collection may be unmodifiable or may belong to the session.
                orderImages = new ArrayList(orderImages); // in case it's an unmodifiable list 
                Collections.sort((List)orderImages, this);
            }
        }
        // walk all of the images in this project
        for (Iterator iter = orderImages.iterator(); iter.hasNext();) {
            String name = (String)iter.next();

            ImageItem idata = session.getImageById (name);
            boolean hasCropSets = idata.hasCropSets();
            boolean hasPosQty = hasPositiveQuantity(idata);
            //confirm that the image is in this order if not then do not add it to the xml
            if (!hasPosQty && !hasCropSets)
                continue;
            // build the image information element
            Element ie = doc.createElement(IMAGE_INFO_TAG);
            Element ne = doc.createElement(NAME_TAG);
            ne.appendChild(doc.createTextNode(name));
            ie.appendChild(ne);

            Dimension dim = idata.getOriginalSize();
            Element e1 = doc.createElement("original-size-width");
            e1.appendChild(doc.createTextNode(String.valueOf(dim.width)));
            ie.appendChild(e1);
            
            e1 = doc.createElement("original-size-height");
            e1.appendChild(doc.createTextNode(String.valueOf(dim.height)));
            ie.appendChild(e1);
            
            dim = idata.getRotatedSize();
            e1 = doc.createElement("rotated-size-width");
            e1.appendChild(doc.createTextNode(String.valueOf(dim.width)));
            ie.appendChild(e1);
            
            e1 = doc.createElement("rotated-size-height");
            e1.appendChild(doc.createTextNode(String.valueOf(dim.height)));
            ie.appendChild(e1);
            
            // in-order is the 1-based position of the last group in the order data entries that
            // contains this image, or 1 if no group does. For example, with groups [[a], [b, c],
            // [c]], image c gets 3 and image d gets 1.
            int inOrd = 1;
            int index = 1;
            // figure out what place in the queue there are
            for (Iterator iter2 = fileIDs.iterator(); iter2.hasNext();) {
                ArrayList sameColor = (ArrayList)iter2.next();
                if (sameColor.contains(name)) {
                    inOrd = index;
                }
                index++;
            }
            ie.appendChild(XmlUtil.createTextElement(doc, IN_ORDER_TAG, String.valueOf(inOrd)));

            String imageService = null;
            // let the order know there are services for this image
            if (this.hasLabImageServices(name)) {
                imageService = this.getLabImageServices(name);
                ie.appendChild(this.buildImageServices(doc, imageService, impl));
            }
            // grab notes for the image
            String imgNotes = this.getImageNotes(name);
            if (!"".equals(imgNotes))
                ie.appendChild(XmlUtil.createTextElement(doc, IMAGE_NOTES_TAG,imgNotes));


            // build the crop service to appear in the crop-set-list elements
            Element csl = doc.createElement(CROP_SET_LIST_TAG);
            ArrayList cropSets = idata.getCropSetList();
            if (cropSets != null) {
                for (Iterator iter1 = cropSets.iterator(); iter1.hasNext();) {
                    CropMask cs = (CropMask)iter1.next();
                    // Crops without a quantity are left out unless their type is 5.
                    if (!hasCropQuantity(idata, cs) && cs.getType() != 5)
                        continue;

                    csl.appendChild(CropMask.toElement(cs, doc));
                }
            }
            ie.appendChild(csl);


            Element se = doc.createElement(IMAGE_SIZES_TAG);
            ie.appendChild(se);

            // walk the list of image sizes
            ArrayList quantities = new ArrayList();
            ImageOrder order = this.getImageOrder(idata);
            if (order != null) quantities = order.getQuantities();
            for (Iterator it = quantities.iterator(); it.hasNext();) {
                ImageOrder.Qty q = (ImageOrder.Qty) it.next();
                if (q.quantity > 0) {

                    if (q.size instanceof PrintPackage) {
                        // A package is expanded into one entry per component size, each with its
                        // own crop added to the crop set list.
                        appendPackageItems(idata, session, name, (PrintPackage)q.size, doc, se, csl, q);
                    }
                    else {
                        Element qe = doc.createElement(IMAGE_SIZE_TAG);
                        qe.setAttribute("crop-set-id", String.valueOf(q.crop.getId()));

                        // Get size and quantity for this entry.
                        // here the width/height is the actual measured size
                        qe.appendChild(XmlUtil.createTextElement(doc, "width", new Double(q.size.getWidth())));
                        qe.appendChild(XmlUtil.createTextElement(doc, "height", new Double(q.size.getHeight())));
                        qe.appendChild(XmlUtil.createTextElement(doc, "size-id", q.size.getId()));

                        qe.appendChild(XmlUtil.createTextElement(doc, QTY_TAG, new Integer(q.quantity)));

                        /* this part builds and copies over the retouching services */
                        String crop_id = String.valueOf(q.crop.getId());
                        String services = null;
                        // In size-based mode only the crop-and-size services are used; otherwise
                        // they are merged with the per-crop image services.
                        if (impl.isSizeBasedOrderServices()) {
                            services = this.getLabCropServices(name, crop_id, q.size.getId());
                        }
                        else {
                            services = this.getLabServicesForCrop(name, crop_id, q.size.getId());
                        }
                        qe.appendChild(this.buildCropServices(doc, services, impl));
                        this.orderServices.appendProducts(name, q.crop, q.size, doc, qe);

                        se.appendChild(qe);
                    }
                }
            }

            //add image edit events
            if(!(session.getVersion() < ImageProject.VERSION_1_3)) {
                ArrayList events = idata.getEditEvents();
                Element ee = doc.createElement(IMAGE_EVENTS_TAG);
                ie.appendChild(ee);

                for(int i=0;i<events.size();i++)
                    ee.appendChild(XmlUtil.createTextElement (doc, EVENT_TAG, events.get(i)));
            }
            else {
                //pre 1.3 image edit events are stored in the edit events file
                File file = idata.getEditEventsFile();
                if(file.exists()) {
                    FileReader inputStream = new FileReader(file);
                    BufferedReader in = new BufferedReader(inputStream);
                    try {
                        String line = in.readLine();
                        if(line != null) {
                            Element ee = doc.createElement(IMAGE_EVENTS_TAG);
                            ie.appendChild(ee);

                            while(line != null) {
                                ee.appendChild(XmlUtil.createTextElement(doc, EVENT_TAG, line));
                                line = in.readLine();
                            }
                        }
                    } finally {
                        in.close();
                        inputStream.close();
                    }
                }
            }


            if (idata.isComposite()) {
                // Any failure here is rethrown as a NullPointerException and aborts the whole
                // document.
                appendCompositeTemplate(idata, doc, ie);
            }


            // allow idata set dimensions for the idata if there are crop sets given
            boolean hasServices = true;
            if (hasCropSets) {
                hasServices = appendCropSets(idata, doc, se, Order.CROP_SERVICE_TAG, impl);
            }


            // only add idata to the order if there was a valid crop set present
            if (hasServices || hasPosQty || imageService != null) {
                e.appendChild(ie);
            }
        }

        // The legacy export runs every time this document is built while the setting is on.
        if (AppSettings.isLegacyOrderExportEnabled()) this.saveLegacyOrder(session, orderData);

        return doc;
    }


    private void appendPackageItems(ImageItem idata, ImageProject session,
                                    String name, PrintPackage p, Document doc, Element se,
                                    Element csl, ImageOrder.Qty q) {
        int quantity;
        // determine the lab services for a print
        String services = null;
        // Services are looked up under the package id, and the same string is applied to every
        // component print.
        if (session.getLab().isSizeBasedOrderServices()) {
            services = this.getLabCropServices(name, String.valueOf(q.crop.getId()), p.getId());
        }
        else {
            services = this.getLabServicesForCrop(name, String.valueOf(q.crop.getId()), p.getId());
        }
        // get the hash for the package composition
        HashMap table = p.getSizeQuantities();
        if (table == null) {
        	// When the package has no composition, its id must resolve to a folio.
        	table = session.findFolioByName(p.getId()).getSizeQuantities();
        }

        
        // iterate over the sizes in this package
        Iterator it1 = table.keySet().iterator();
        while (it1.hasNext()) {
            //get the info for this entry
            PrintSize size = (PrintSize) it1.next();
            Integer amount = (Integer) table.get(size);
            // For example, a package ordered 3 times that holds 2 of this size gives 6.
            quantity = q.quantity * amount.intValue();

            // create a crop that is correct for this idata/print size

            CropMask cs = q.crop.copy();
            cs.setId(idata.getOrderCrops(this.getOrderNumber()).nextId());
            Rectangle2D rect = q.crop.getCropRect();
            // Crop mode 1 uses computeAutoCrop and any other mode uses computeFixedCrop. Both fit
            // the package crop to this component size and to the rotated image size.
            if (cs.getCropMode() == 1) {
                cs.setCrop(CropMask.computeAutoCrop(rect, size.getDimensions(), idata.getRotatedSize()));
            }
            else {
                // apply the rect, rotation and size
                cs.setCrop(CropMask.computeFixedCrop(rect, size.getDimensions(), idata.getRotatedSize()));
            }
            
            // add the crop to the cropset list element
            csl.appendChild(CropMask.toElement(cs, doc));

            //create and initialize the size element
            Element qe = doc.createElement(IMAGE_SIZE_TAG);
            // The entry refers to the copied crop, not the package crop.
            qe.setAttribute("crop-set-id", String.valueOf(cs.getId()));
            
            // Get size and quantity for this entry.
            // here the width/height is the actual measured size
            qe.appendChild (XmlUtil.createTextElement (doc, "width", new Double(size.getWidth())));
            qe.appendChild (XmlUtil.createTextElement (doc, "height", new Double(size.getHeight())));
            qe.appendChild(XmlUtil.createTextElement(doc, "size-id", size.getId()));
            qe.appendChild (XmlUtil.createTextElement (doc, QTY_TAG, new Integer(quantity)));

            // write out the lab services for the print
            qe.appendChild(this.buildCropServices(doc, services, session.getLab()));
            this.orderServices.appendProducts(name, cs, size, doc, qe);
            
            // add the print (element) to the image sizes
            se.appendChild(qe);
        }


    }

    /**
     * This builds and saves a legacy order XML document and copies the
     * ordered images next to it.
     *
     * @param session The client session.
     * @param orderProps The order data for this order.
     *
     * @throws ParserConfigurationException when the XML document cannot be created.
     * @throws IOException when the output file cannot be opened or written to.
     */
    public void saveLegacyOrder (ImageProject session, OrderData orderProps) throws ParserConfigurationException, IOException {
        ImageItem img_info = null;
        ImageOrder io = null;

        // get the current time in milliseconds
        String tmsp = String.valueOf(System.currentTimeMillis());

        // Each export writes a timestamp-named folder of image copies, with a timestamp-named XML
        // file beside it.
        File   legacyDir   = new File (PhotoOnePreferences.getPhotoOnePath (), "LPOrders");
        File   imgDir      = new File (legacyDir, tmsp);
        imgDir.mkdirs ();

        // create the document
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element customer = doc.createElement ("Customer");
        doc.appendChild (customer);

        // add the integration version, customer information, and the "orders" element
        customer.appendChild (XmlUtil.createTextElement (doc, "IntegrationVersion", "1.1"));
        customer.appendChild (XmlUtil.createTextElement (doc, "Customerid", session.getProjectSettings().getCustomerId()));
        customer.appendChild (XmlUtil.createTextElement (doc, "Phone_1", session.getProjectSettings().getCustomerId()));
        customer.appendChild (XmlUtil.createTextElement(doc, "Studio", AppSettings.getStudioName()));
        customer.appendChild (XmlUtil.createTextElement(doc, "Studio_id", AppSettings.getAccountNumber()));
        Element orders = doc.createElement ("Orders");
        customer.appendChild (orders);
        Element order = doc.createElement ("Order");
        orders.appendChild (order);

        /* build the drop ship recipient information */
        if (this.dropShipRecipients != null && this.dropShipRecipients.size() > 0) {
            // Only the first recipient is exported.
            HashMap ds = (HashMap) this.dropShipRecipients.get(0);
            String tmp = (String)ds.get(Order.DROP_SHIP_FIRST_NAME_TAG);
            if (tmp != null && !"".equals(tmp))
                order.appendChild(XmlUtil.createTextElement (doc, "Ship_Name", new StringBuffer().append(tmp).append(" ")
                                                       .append(ds.get(Order.DROP_SHIP_LAST_NAME_TAG)).toString()));

            tmp = (String)ds.get(Order.DROP_SHIP_RECIPIENT_ADDRESS_1_TAG);
            if (tmp != null && !"".equals(tmp))
                order.appendChild(XmlUtil.createTextElement (doc, "Ship_Address", tmp));

            tmp = (String)ds.get(Order.DROP_SHIP_RECIPIENT_CITY_TAG);
            if (tmp != null && !"".equals(tmp))
                order.appendChild(XmlUtil.createTextElement (doc, "Ship_City", tmp));

            tmp = (String)ds.get(Order.DROP_SHIP_RECIPIENT_STATE_TAG);
            if (tmp != null && !"".equals(tmp))
                order.appendChild(XmlUtil.createTextElement (doc, "Ship_State", tmp));

            tmp = (String)ds.get(Order.DROP_SHIP_RECIPIENT_ZIP_TAG);
            if (tmp != null && !"".equals(tmp))
                order.appendChild(XmlUtil.createTextElement (doc, "Ship_Zip", tmp));

            tmp = (String)ds.get(Order.DROP_SHIP_PHONE_TAG);
            if (tmp != null && !"".equals(tmp))
                order.appendChild(XmlUtil.createTextElement (doc, "Ship_Phone", tmp));
        }


        order.appendChild(XmlUtil.createTextElement (doc, "Order_Notes", ""));
        order.appendChild(XmlUtil.createTextElement (doc, "Order_ID", new Integer (this.getOrderNumber())));
        order.appendChild(XmlUtil.createTextElement(doc, "Order_Status", "Submitted"));
        order.appendChild(XmlUtil.createTextElement(doc, "OrderDescription", this.getOrderName()));
        order.appendChild(XmlUtil.createTextElement(doc, "JobDescription", session.getProjectName()));
        order.appendChild(XmlUtil.createTextElement(doc, "LabName", session.getLab().getName()));
        order.appendChild(XmlUtil.createTextElement(doc, "LabID", session.getLab().getId()));
        order.appendChild(XmlUtil.createTextElement(doc, "ThumbNailFolder", imgDir.getName()));

        Element orderDetails = doc.createElement ("OrderDetails");
        order.appendChild (orderDetails);

        ArrayList qtys = null;
        Element detail = null;
        // nead this for building the order details
        Lab labImpl = session.getLab();

        // Detail ids run from 1 across the whole order.
        int detailCount = 0;
        // walk the order file entries
        for (Iterator iter = session.getImageIds().iterator(); iter.hasNext();) {
            String name = (String)iter.next();

            img_info = session.getImageById (name);
            boolean hasCropSets = img_info.hasCropSets();
            boolean hasPosQty = this.hasPositiveQuantity (img_info);
            //confirm that the image is in this order if not then do not add it to the xml
            if (!hasPosQty && !hasCropSets)
                continue;

            qtys = null;
            if (img_info != null) {
                io = this.getImageOrder(img_info);
                if (io != null) qtys = io.getQuantities();
            }
            if (qtys != null) {
                for (Iterator qs = qtys.iterator(); qs.hasNext();) {
                    ImageOrder.Qty q = (ImageOrder.Qty) qs.next();
                    if (q.quantity > 0) {
                        // make a new child to hold the details for a single print item
                        detail = doc.createElement ("OrderDetail");
                        orderDetails.appendChild (detail);
                        // use this value as the detailID attribute
                        detailCount++;
                        detail.appendChild (XmlUtil.createTextElement (doc, "OrderDetailID", String.valueOf(detailCount)));

                        detail.appendChild (XmlUtil.createTextElement (doc, "Description", q.size.getDescription()));

                        detail.appendChild (XmlUtil.createTextElement (doc, "Quantity", String.valueOf(q.quantity)));
                        detail.appendChild (XmlUtil.createTextElement (doc, "Product_ID", q.size.getId()));
                        detail.appendChild (XmlUtil.createTextElement (doc, "Image_ID", img_info.getImageId()));
                        detail.appendChild (XmlUtil.createTextElement (doc, "ImageDescription", img_info.getDisplayName()));

                        // save a copy of the image next to the order
                        try {
                            // The image is copied once for each detail under its image id plus
                            // ".jpg". A failed copy is printed and the export goes on.
                            FileUtils.copyFile(img_info.getImageFile(), new File(imgDir, img_info.getImageId()+".jpg"));
                        }
                        catch (Exception e1) {
                            e1.printStackTrace();
                        }

                        /* build the notes for an order */
                        String services = null;
                        if (labImpl.isSizeBasedOrderServices()) {
                            services = this.getLabCropServices(name, String.valueOf(q.crop.getId()), q.size.getId());
                        }
                        else {
                            services = this.getLabServicesForCrop(name, String.valueOf(q.crop.getId()), q.size.getId());
                        }
                        StringBuffer notes = new StringBuffer();
                        String imgNotes = this.getImageNotes(name);
                        // if any img notes
                        if (!"".equals(imgNotes))
                            notes.append("Image Notes To Lab: ").append(imgNotes).append("  ");
                        
                        // The notes read, for example, "Image Notes To Lab: X  Services for this
                        // print: A, B  Retouching for this print: C  ". Each part ends with two
                        // spaces, and services appear in hash map order.
                        Map serviceMap = this.parseCropServices(services, labImpl);
                        if (serviceMap.size() > 0) notes.append("Services for this print: ");
                        for (Iterator iter2 = serviceMap.values().iterator(); iter2.hasNext();) {
                            OrderOption option = (OrderOption) iter2.next();
                            notes.append(option.getText());
                            if (iter2.hasNext())
                                notes.append(", ");
                            else
                                notes.append("  ");

                        }
                        
                        serviceMap = null;
                        if (this.hasLabImageServices(name)) {
                            notes.append("Retouching for this print: ");
                            serviceMap = this.parseImageServices(this.getLabImageServices(name), labImpl);
                            for (Iterator iter2 = serviceMap.values().iterator(); iter2.hasNext();) {
                                OrderOption option = (OrderOption) iter2.next();
                                notes.append(option.getText());
                                if (iter2.hasNext())
                                    notes.append(", ");
                                else
                                    notes.append("  ");

                            }
                        }

                        detail.appendChild (XmlUtil.createTextElement (doc, "Notes", notes));
                    }
                }
            }
        }
        // Correlations are written only for keys that are lab print sizes and that have a
        // non-empty value.
        Map products = PhotoOnePreferences.getProductMappings();
        if (products != null) {
            // do product correlations...

            Element productEl = doc.createElement("LegacyCorrelations");
            customer.appendChild(productEl);
            for (Iterator iter = products.entrySet().iterator(); iter.hasNext();) {
                Map.Entry e = (Map.Entry) iter.next();

                // skip if value blank
                if (e.getValue() == null || "".equals(e.getValue()))
                    continue;
                // skip if not a true lab id
                if (labImpl.getPrintSize((String)e.getKey()) == null)
                    continue;

                Element correlationEl = doc.createElement("Correlation");
                productEl.appendChild(correlationEl);
                correlationEl.appendChild(XmlUtil.createTextElement(doc, "LabProductID", e.getKey()));
                correlationEl.appendChild(XmlUtil.createTextElement(doc, "P1ID", e.getValue()));
                correlationEl.appendChild(XmlUtil.createTextElement(doc, "Description", labImpl.getPrintSize((String)e.getKey()).getDescription()));
            }
        }

        // add the product list for the client
        List prods = session.getAvailableSizes(false);
        if (prods != null && prods.size() > 0) {
            Element sizeList = doc.createElement("AvailableProducts");
            customer.appendChild(sizeList);
            PrintSize ps = null;
            for (Iterator iter = prods.iterator(); iter.hasNext();) {
            	ps = (PrintSize) iter.next();
            	if (ps == null) continue;

                Element entry = doc.createElement("Product");
                sizeList.appendChild(entry);
                entry.appendChild(XmlUtil.createTextElement(doc, "LabID", ps.getId()));
                String p1ID = PhotoOnePreferences.getPhotoOneId(ps);
                entry.appendChild(XmlUtil.createTextElement(doc, "CorrelatedP1ID", p1ID == null ? "" : p1ID));
                entry.appendChild(XmlUtil.createTextElement(doc, "Description", ps.getDescription()));
            }
        }


        // write the document
        FileOutputStream writer = null;
        try {
            File outputFile = new File (legacyDir, String.valueOf(tmsp)+".xml");
            writer = new FileOutputStream (outputFile);
            ((XmlDocument)doc).write (writer);
            writer.flush();
            writer.close();
        }
        catch (Exception e1) {
            e1.printStackTrace();
        }
    }



    private void appendOrderHeader(Document doc, Element e, Lab labImpl, OrderData orderProps) {
        e.appendChild (XmlUtil.createTextElement(doc, NUMBER_ORDER_FILES_TAG, String.valueOf(orderProps.getEntryCount())));


        e.appendChild(this.buildOrderServices(doc, orderProps.getItems()));

        e.appendChild (XmlUtil.createTextElement (doc, STUDIO_NAME_TAG, AppSettings.getStudioName()));
        e.appendChild (XmlUtil.createTextElement (doc, ACCOUNT_NUMBER_TAG, AppSettings.getAccountNumber()));
        e.appendChild (XmlUtil.createTextElement (doc, EMAIL_ADDRESS_TAG, AppSettings.getEmailAddress()));
        e.appendChild (XmlUtil.createTextElement (doc, NOTES_TAG, orderProps.getNotes()));
        e.appendChild (XmlUtil.createTextElement (doc, PHONE_NUMBER_TAG, AppSettings.getPhoneNumber()));
        e.appendChild (XmlUtil.createTextElement (doc, STUDIO_CONTACT_NAME_TAG, AppSettings.getContactName()));
        e.appendChild (XmlUtil.createTextElement (doc, ORDER_ID_TAG, orderProps.getProperties().get("Order ID")));
        e.appendChild (XmlUtil.createTextElement (doc, WORKING_WITH_LOW_RES_TAG, String.valueOf(AppSettings.isWorkingWithLowRes())));
        // The password is written only when the lab requires one.
        if (labImpl.isPasswordRequired())
            e.appendChild (XmlUtil.createTextElement (doc, "account-password", labImpl.getAccountPassword()));
        e.appendChild (XmlUtil.createTextElement (doc, COLOR_CORRECT_INSTRUCTIONS_TAG, this.getOrEmpty(orderProps.getProperties(), COLOR_CORRECT_INSTRUCTIONS_TAG)));
        e.appendChild (XmlUtil.createTextElement (doc, REMAKE_ORIGINAL_ORDER_NUMBER_TAG, this.getOrEmpty(orderProps.getProperties(), REMAKE_ORIGINAL_ORDER_NUMBER_TAG)));
        e.appendChild (XmlUtil.createTextElement (doc, REMAKE_REASON_TAG, this.getOrEmpty(orderProps.getProperties(), REMAKE_REASON_TAG)));
        e.appendChild (XmlUtil.createTextElement (doc, BILLING_NAME_TAG, this.getOrEmpty(orderProps.getProperties(), BILLING_NAME_TAG)));
        e.appendChild (XmlUtil.createTextElement (doc, BILLING_ADDRESS_LINE_1_TAG, this.getOrEmpty(orderProps.getProperties(), BILLING_ADDRESS_LINE_1_TAG)));
        e.appendChild (XmlUtil.createTextElement (doc, BILLING_ADDRESS_LINE_2_TAG, this.getOrEmpty(orderProps.getProperties(), BILLING_ADDRESS_LINE_2_TAG)));
        e.appendChild (XmlUtil.createTextElement (doc, BILLING_CITY_TAG, this.getOrEmpty(orderProps.getProperties(), BILLING_CITY_TAG)));
        e.appendChild (XmlUtil.createTextElement (doc, BILLING_STATE_TAG, this.getOrEmpty(orderProps.getProperties(), BILLING_STATE_TAG)));
        e.appendChild (XmlUtil.createTextElement (doc, BILLING_POSTAL_CODE_TAG, this.getOrEmpty(orderProps.getProperties(), BILLING_POSTAL_CODE_TAG)));
        e.appendChild (XmlUtil.createTextElement (doc, BILLING_COUNTRY_TAG, this.getOrEmpty(orderProps.getProperties(), BILLING_COUNTRY_TAG)));
        e.appendChild (XmlUtil.createTextElement (doc, BILLING_CREDIT_CARD_NAME_TAG, this.getOrEmpty(orderProps.getProperties(), BILLING_CREDIT_CARD_NAME_TAG)));
        e.appendChild (XmlUtil.createTextElement(doc, TOTAL_IMAGES_TAG, String.valueOf(this.countImages ())));


        // Totals are written with packages expanded into their component sizes.
        Hashtable totals = this.getSizeTotals(true);

        if (totals != null && totals.size() > 0) {
            Element size_totals_element = doc.createElement (SIZE_TOTALS_TAG);
            for (Iterator iter = totals.entrySet().iterator(); iter.hasNext();) {

                Map.Entry entry = (Map.Entry)iter.next();
                Element total = doc.createElement (TOTAL_TAG);

                total.appendChild(XmlUtil.createTextElement(doc, SIZE_TAG, entry.getKey()));
                total.appendChild(XmlUtil.createTextElement (doc, QUANTITY_TAG, entry.getValue()));
                size_totals_element.appendChild (total);
            }
            e.appendChild (size_totals_element);
        }
        // The drop-ship header takes its fields from OrderData getters: name, then description as
        // address 1, category as address 2, label as city, reference as state, status as zip, and
        // order number as service.
        if (orderProps.isEnabled()) {

            Element dsi = doc.createElement(Order.DROP_SHIP_TAG);
            dsi.appendChild(XmlUtil.createTextElement (doc, Order.DROP_SHIP_NAME_TAG, orderProps.getName()));
            dsi.appendChild(XmlUtil.createTextElement (doc, Order.DROP_SHIP_ADDRESS_1_TAG, orderProps.getDescription()));
            dsi.appendChild(XmlUtil.createTextElement (doc, Order.DROP_SHIP_ADDRESS_2_TAG, orderProps.getCategory()));
            dsi.appendChild(XmlUtil.createTextElement (doc, Order.DROP_SHIP_CITY_TAG, orderProps.getLabel()));
            dsi.appendChild(XmlUtil.createTextElement (doc, Order.DROP_SHIP_STATE_TAG, orderProps.getReference()));
            dsi.appendChild(XmlUtil.createTextElement (doc, Order.DROP_SHIP_ZIP_TAG, orderProps.getStatus()));
            dsi.appendChild(XmlUtil.createTextElement (doc, Order.DROP_SHIP_SERVICE_TAG, orderProps.getOrderNumber()));
            dsi.appendChild(XmlUtil.createTextElement (doc, Order.DROP_SHIP_FILE_TAG, orderProps.getFile() == null ? "" : orderProps.getFile().getName()));
            e.appendChild(dsi);
        }
    }


    /**
     * Returns a a non-null value if a Map value is set, otherwise just returns an empty string.
     * 
     * @param map
     * @param key
     */
    private String getOrEmpty(Map map, String key) {
        // A value that is not a String throws ClassCastException.
        String tmp = (String) map.get(key);
        if (tmp == null) return "";

        return tmp;
    }


    /**
     * Builds the elements for the order level options.
     *
     * @param doc the XML document
     * @param order_options a list of OptionView objects
     */
    public Element buildOrderServices(Document doc, ArrayList order_options) {
        Element eo_el = doc.createElement(Order.LAB_ORDER_SERVICES_TAG);
        Element order_el, sizes_el;
        int sizeCount = this.session.getLab().getSizes().size();

	// check for a master paper type id
	String master_paper_type_id = this.getMasterPaperTypeId();
	// A master paper type is written first as order-level-only for every lab size, and paper-type
	// options from the list are then skipped, so only one paper type appears.
	if (master_paper_type_id != null) {
	    OptionView oView = this.session.getLab().getCropService(master_paper_type_id).createView(null, this);
            order_el = doc.createElement("order-service");
            order_el.appendChild(XmlUtil.createTextElement(doc,"id",oView.getId()));
            order_el.appendChild(XmlUtil.createTextElement(doc,"description",oView.getDescription()));
            order_el.appendChild(XmlUtil.createTextElement(doc,Order.ORDER_LEVEL_ONLY_TAG,"true"));
            sizes_el = doc.createElement("order-service-sizes");
            for (Iterator iter = this.session.getLab().getSizes().iterator(); iter.hasNext();) {
                PrintSize psz = (PrintSize) iter.next();
                sizes_el.appendChild(XmlUtil.createTextElement(doc, "order-service-size", psz.getId()));
            }
            order_el.appendChild(sizes_el);
            eo_el.appendChild(order_el);
	}
    
        if (order_options != null) {
            for (Iterator iter = order_options.iterator(); iter.hasNext();) {
                OptionView element = (OptionView) iter.next();
                boolean ol_only = element.getOption().isPaperType();
		if (ol_only && (master_paper_type_id != null)) {
		    continue;
		}
                order_el = doc.createElement("order-service");
                order_el.appendChild(XmlUtil.createTextElement(doc,"id",element.getId()));
                order_el.appendChild(XmlUtil.createTextElement(doc,"description",element.getDescription()));
                // A paper type targeting every lab size is order-level-only. Otherwise the flag is
                // whether the option has no level restrictions; for example, a paper type
                // targeting 3 of 4 sizes falls to that test.
                order_el.appendChild(XmlUtil.createTextElement(doc,Order.ORDER_LEVEL_ONLY_TAG, ol_only && element.getTargets().size() == sizeCount ? "true" : String.valueOf(this.hasNoLevelRestrictions(element.getOption()))));
                sizes_el = doc.createElement("order-service-sizes");
                for (Iterator iter2 = element.getTargets().iterator(); iter2.hasNext();) {
                    ServiceTarget target = (ServiceTarget) iter2.next();
                    sizes_el.appendChild(XmlUtil.createTextElement(doc, "order-service-size", target.getSize().getId()));
                }
                order_el.appendChild(sizes_el);
                eo_el.appendChild(order_el);
            }
        }
        return eo_el;
    }

    /**
     * Returns true if there are no level restrictions on an OrderOption.
     * 
     * @param oop
     */
    private boolean hasNoLevelRestrictions(OrderOption oop) {
        // Returns true only when all four flags are false.
        boolean sol = oop.isSizeLevelOnly();
        boolean scl = oop.isOfferedOnCropLevel();
        boolean pnl = oop.isPrintLevelOnly();
        boolean ool = oop.isOrderLevelAvailable();
        // if all are false, return true
        if (!sol && !scl && !pnl && !ool)
            return true;
        return false;
    }

    /**
     * This builds the image retouching services.
     * 
     * @param doc
     * @param tempServices
     * @param impl
     */
    public Element buildImageServices(Document doc, String tempServices, Lab impl) {
        // use a map to store the the set of image services unique to this image
        Map servicesMap = this.parseImageServices(tempServices, impl);
        return this.buildServiceElements(doc, servicesMap, impl, LAB_IMAGE_SERVICES_TAG, IMAGE_SERVICE_TAG);
    }

    /**
     * This builds the crop retouching services.
     *
     * @param doc
     * @param tempServices
     * @param impl
     */
    public Element buildCropServices(Document doc, String tempServices, Lab impl) {
        Map servicesMap = this.parseCropServices(tempServices, impl);
        return this.buildServiceElements(doc, servicesMap, impl, LAB_CROP_SERVICES_TAG, CROP_SERVICE_TAG);
    }


    /**
     * This appends an empty size entry for every crop of the image, with the
     * crop level retouching services where there are any.
     *
     * @param info
     * @param doc
     * @param root
     * @param serviceElementName
     * @param impl
     * @return true if a crop service was added
     */
    private boolean appendCropSets(ImageItem info, Document doc, Element root, String serviceElementName, Lab impl) {
        // This works like appendCropSetSizes but writes structured service elements. The services
        // element is omitted when a crop has none.
        ArrayList allCrops = info.getCropSets(this, 5);
        boolean hasService = false;
        for (Iterator it = allCrops.iterator(); it.hasNext();) {
            CropMask cs = (CropMask)it.next();
            Element cse = doc.createElement(IMAGE_SIZE_TAG);
            cse.setAttribute("crop-set-id", new Long(cs.getId()).toString());
            cse.appendChild(XmlUtil.createTextElement(doc, "width", new Double(0.0)));
            cse.appendChild(XmlUtil.createTextElement(doc, "height", new Double(0.0)));
            cse.appendChild(XmlUtil.createTextElement(doc, QTY_TAG, new Integer(0)));

            // now we will add the crop level retouching services
            String tempServices = this.getLabServicesForCrop(info.getImageId(), String.valueOf(cs.getId()), PrintSize.ORIGINAL.getId());
            if (tempServices != null && !"".equals(tempServices)) {
                Map servicesMap = this.parseCropServices(tempServices, impl);
                Element cropServices = doc.createElement(LAB_CROP_SERVICES_TAG);
                for (Iterator iter = servicesMap.values().iterator(); iter.hasNext();) {
                    OrderOption option = (OrderOption) iter.next();
                    if (option == null)
                        System.out.println(" servicesMap "+servicesMap+" sers "+tempServices+" idata "+info+" cid "+cs.getId());

                    Element serviceElement = doc.createElement(serviceElementName);
                    serviceElement.appendChild(XmlUtil.createTextElement(doc, "id", option.getId()));
                    serviceElement.appendChild(XmlUtil.createTextElement(doc, "description", option.getText()));
                    cropServices.appendChild(serviceElement);
                }
                cse.appendChild(cropServices);
                hasService = true;
            }

            root.appendChild(cse);
        }
        return hasService;
    }


    /**
     * Creates the service elements under a new root element.
     * @param doc
     * @param servicesMap
     * @param impl
     * @param rootElementName
     * @param elementName
     */
    public Element buildServiceElements(Document doc, Map servicesMap, Lab impl, String rootElementName, String elementName) {
        Element isr = doc.createElement(rootElementName);
        OrderOption option;

        // walk all the services.
        for (Iterator iter = servicesMap.values().iterator(); iter.hasNext();) {
            option = (OrderOption) iter.next();
            Element serviceElement = doc.createElement(elementName);
            serviceElement.appendChild(XmlUtil.createTextElement(doc, "id", option.getId()));
            serviceElement.appendChild(XmlUtil.createTextElement(doc, "description", option.getText()));
            isr.appendChild(serviceElement);
        }

        return isr;
    }

    
    /**
     * This reads in the composite template information for the image and appends
     * it to the node ie.
     * @param idata
     * @param doc
     * @param ie
     */
    private void appendCompositeTemplate(ImageItem idata, Document doc, Element ie) {
        try {
            Document ct_doc = CompositeTemplates.loadTemplateDocument(idata, session);
            // Only the first DigitalTemplate element is used. importNode makes a deep copy,
            // because nodes cannot move between documents.
            NodeList elements = ct_doc.getElementsByTagName("DigitalTemplate");
            ie.appendChild(doc.importNode(elements.item(0), true));
        }
        catch (Exception e) {
            e.printStackTrace();
            throw new NullPointerException("Could not find Composite Template: "+e);
        }
    }

}
