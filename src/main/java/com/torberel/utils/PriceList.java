package com.torberel.utils;

import com.torberel.client.ImageMain;
import com.torberel.client.ImageProject;
import com.torberel.client.PrintPackage;

import java.awt.Dimension;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.crimson.tree.XmlDocument;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Price list for one Lab, holding PrintSize and PrintPackage items. It is stored as an XML file in
 * the price list directory and cached per lab by list id.
 */
public class PriceList {

    public final static String NAME_TAG = "list-name";
    public final static String ROOT_TAG = "price-list";
    public final static String ID_TAG = "list-ID";
    public final static String LIST_TAG = "list";
    public final static String SIZE_TAG = "list-size";
    public final static String VERSION_TAG = "price-list-version";
    public final static String LAB_ID_TAG = "lab-id";


    /**
     * Maps Lab to a map of list id to PriceList. It is filled by loadAllForLab and create and
     * cleared per lab by reloadForLab.
     */
    private static HashMap cache = new HashMap();
    /**
     * Lists at version 1.2 or later are stored under their id. Older lists are stored under their
     * name (see getFile).
     */
    public final static double FORMAT_VERSION = 1.2;
    public final static String DEFAULT_NAME = "Default Price List";
    private String id = null;
    private String version = null;
    private Lab lab = null;
    private ArrayList items = new ArrayList();
    private String name = null;

    /**
     * Instantiate a price list for the given Lab with the given XML document
     *
     * @param doc
     * @param lab
     * @throws Exception
     */
    public PriceList(Document doc, Lab lab) throws Exception {
        this.lab = lab;
        // parse ends with save, so loading a list rewrites its file.
        parse(doc);

    }

    /**
     * Create a new price list for the given lab and with the given list of PrintSize objects
     *
     * @param name
     * @param lab
     * @param items
     * @throws Exception
     */
    public PriceList(String name, Lab lab, ArrayList items) throws Exception {
        this.name = name;
        this.lab = lab;
        version = String.valueOf(FORMAT_VERSION);
        // The id is the current time in milliseconds. Two lists created in the same millisecond
        // get the same id and therefore the same file.
        id = String.valueOf(System.currentTimeMillis());
        this.items = items;
        // The file is written at construction, and an I/O failure surfaces from this constructor.
        save();
    }

    /**
     * Parse the XML document and fill in the price list items.
     *
     * @param doc
     * @throws Exception
     */
    private void parse(Document doc) throws Exception {
        String labId = XmlUtil.getText(doc, LAB_ID_TAG);
        // A list for another lab raises IncorrectLabException, which loadAllForLab skips without
        // logging.
        if (!lab.getId().equals(labId)) throw new IncorrectLabException();
        name = XmlUtil.getText(doc, NAME_TAG);
        version = XmlUtil.getText(doc, VERSION_TAG);
        id = XmlUtil.getText(doc, ID_TAG);
        NodeList sizesList = doc.getElementsByTagName(SIZE_TAG);
        for (int i = 0; i < sizesList.getLength(); i++) {
            Element currSizeElement = (Element) sizesList.item(i);
            PrintSize size = new PrintSize(currSizeElement);
            PrintSize labSize = lab.getPrintSize(size.getId());
            // A size the lab does not know by id is rebuilt as a package from the fields stored in
            // the file.
            if (labSize == null || size instanceof PrintPackage) {
                //list contains a package so make the package here
                NodeList imageSizesList = currSizeElement.getElementsByTagName("image-size");
                HashMap imageSizes = null;
                if (imageSizesList != null) {
                    String sizeLabId = XmlUtil.readValue(currSizeElement, LAB_ID_TAG);
                    // Image sizes are read only when the package's lab id matches this lab.
                    // Otherwise the package is built with a null map.
                    if (imageSizesList.getLength() > 0 && sizeLabId.equals(lab.getId())) {
                        imageSizes = new HashMap();
                        for (int si = 0; si < imageSizesList.getLength(); si++) {
                            try {
                                Element imageElement = (Element) imageSizesList.item(si);
                                // A malformed image-size entry is logged and skipped, and the
                                // remaining entries still load.
                                Integer quant = new Integer(((Element) imageElement.getElementsByTagName("quantity").item(0)).getFirstChild().getNodeValue());
                                PrintSize printsize = new PrintSize(imageElement);
                                imageSizes.put(printsize, quant);
                            } catch (Exception e) {
                                System.err.println(e);
                            }
                        }

                    }
                    String packageLabId = XmlUtil.readValue(currSizeElement, LAB_ID_TAG);
                    String name = XmlUtil.readValue(currSizeElement, "description");

                    size = new PrintPackage(imageSizes, name, packageLabId);
                    String id = XmlUtil.readValue(currSizeElement, "id");
                    // These fields must be present and numeric. A bad value throws and aborts
                    // loading of the whole list; loadAllForLab logs it and skips the file.
                    double price = Double.parseDouble(XmlUtil.readValue(currSizeElement, "price"));
                    boolean vis = (Boolean.valueOf(XmlUtil.readValue(currSizeElement, "visible"))).booleanValue();
                    int x = Integer.parseInt(XmlUtil.readValue(currSizeElement, "x-pixel-min"));
                    int y = Integer.parseInt(XmlUtil.readValue(currSizeElement, "y-pixel-min"));
                    double w = Double.parseDouble(XmlUtil.readValue(currSizeElement, "width"));
                    double h = Double.parseDouble(XmlUtil.readValue(currSizeElement, "height"));
                    size.id = id;
                    size.price = price;
                    size.visible = vis;
                    size.width = w;
                    size.height = h;
                    size.setPixelMin(new Dimension(x, y));
                    size.editable = false;

                }
            } else {
                // For sizes the lab knows, description, dimension and lab id come from the lab;
                // price and visibility are the list's own, from the file.
                size.setDescription(labSize.getDescription());
                size.setPixelMin(labSize.getPixelMin());
                size.setLabId(labSize.getLabId());
            }
            // Duplicates by equals are skipped. A package is kept only if the catalog still has a
            // folio with its id.
            if (!items.contains(size)) {
                if (size instanceof PrintSize && !(size instanceof PrintPackage)) {
                    items.add(size);
                } else if (size instanceof PrintPackage && ImageMain.instance.getLab().findFolioByName(size.getId()) != null) {
                    // only keep packages that still exist in the catalog
                    items.add(size);
                }
            }
        }
        // make sure that all the current folios are in the list
        ArrayList folios = ImageMain.instance.getLab().getFolios();
        // Every catalog folio not already listed is added, so packages created after the list was
        // saved appear in it.
        for (int folioIndex = 0; folioIndex < folios.size(); folioIndex++) {
            PrintPackage packageFolio = (PrintPackage) folios.get(folioIndex);
            PrintPackage packFolio = null;
            packFolio = ImageMain.instance.getLab().findFolioByName(packageFolio.getId());
            if (!items.contains(packFolio)) {
                items.add(packFolio);
            }
        }
        this.save();
    }

    /**
     * Helper to return the version number as a double
     *
     * @return
     */
    public double getVersionNumber() {
        // A null or unparseable version counts as 1.0, which makes getFile use the name-based
        // file.
        try {
            return Double.parseDouble(version);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 1.0;
    }

    /**
     * Add a print size object to this price list
     *
     * @param size
     * @throws Exception
     */
    public void addItem(PrintSize size) throws Exception {
        addItem(size, false);
    }

    /**
     * Unlike parse and mergeItems, this does not check for duplicates.
     */
    public void addItem(PrintSize size, boolean save) throws Exception {
        items.add(size);
        if (save) save();
    }

    /**
     * Adds the given PrintSize instances to this price list and save it to disc
     *
     * @param addList
     * @throws Exception
     */
    public void addItems(ArrayList addList) throws Exception {
        items.addAll(addList);
        save();
    }

    /**
     * Remove a print size item from the list and optionally save it to disc
     *
     * @param size
     * @throws Exception
     */
    public void removeItem(PrintSize size, boolean save) throws Exception {
        // Only the first element equal to size is removed.
        items.remove(size);
        if (save) save();
    }

    /**
     * Delete this price list from the file system and the cache
     */
    public void delete() {
        getFile().delete();
        Map labMap = (Map) cache.get(this.lab);
        if (labMap != null) labMap.remove(this.id);
    }

    /**
     * Generated unique name starts with base name
     * tries to use baseName, otherwise appends the smallest integer for which no file exists yet
     *
     * @return name for next price list
     */
    private static String nextAvailableName() {
        // Example: if "Default Price List.pl" exists, it tries "Default Price List1.pl", then
        // "Default Price List2.pl", and returns the first base name whose file does not exist.
        String baseName = DEFAULT_NAME;
        String availableName = DEFAULT_NAME;
        File file = new File(AppSettings.priceListDir, baseName + ".pl");
        for (int i = 1; file.exists(); i++) {
            availableName = baseName + i;
            file = new File(AppSettings.priceListDir, availableName + ".pl");
        }
        return availableName;
    }

    /**
     * Returns only the items with are enabled for this price list.
     * Package List are included in the price table according to the parameter includePackages
     *
     * @return
     */
    public ArrayList getFilteredItems(boolean includePackages) {
        // Disabled items are dropped. For duplicates by equals, the first is kept.
        ArrayList results = new ArrayList();
        Iterator all = items.iterator();
        while (all.hasNext()) {
            PrintSize ps = (PrintSize) all.next();
            if (ps.isEnabled() && !results.contains(ps)) {
                if (ps instanceof PrintPackage) {
                    if (includePackages) results.add(ps);
                } else {
                    results.add(ps);
                }
            }
        }
        return results;
    }

    /**
     * Either add a new item or replace the matching old item, then save.
     *
     * @param newItems
     * @throws Exception
     */
    public void mergeItems(ArrayList newItems) throws Exception {
        for (int i = 0; i < newItems.size(); i++) {
            //check if the list contains this item.
            if (!items.contains(newItems.get(i))) {
                //if it doesn't contain this item then add it.
                items.add(newItems.get(i));
            } else {
                //if the item is already in the list then replace the old item with the new one.
                int index = items.indexOf(newItems.get(i));
                // Replaces in place and keeps the position. Example: [a,b,c] with b' equal to b
                // becomes [a,b',b,c] and then [a,b',c].
                items.add(index, newItems.get(i));
                items.remove(index + 1);
            }
        }
        save();
    }

    public ArrayList getItems() {
        // This returns the live list, so changes affect this price list and are written by the
        // next save.
        return items;
    }

    public String getName() {
        return name;
    }

    public Lab getLab() {
        return lab;
    }

    public File getFile() {
        File dir = AppSettings.getPriceListDir();
        if (!dir.exists()) dir.mkdirs();
        String fileName = null;
        // Example: version "1.1" gives "<name>.pl" and "1.2" gives "<id>.pl". For older lists a
        // name change also changes the file.
        if (this.getVersionNumber() < FORMAT_VERSION) {
            fileName = this.getName() + ".pl";
        } else {
            fileName = this.id + ".pl";
        }
        return new File(dir, fileName);
    }

    private static File getStorageDirectory() {
        File dir = AppSettings.getPriceListDir();
        if (dir.exists()) {
            return dir;
        } else {
            dir.mkdir();
        }
        return dir;
    }

    /**
     * The cast requires the parser factory to produce a Crimson XmlDocument.
     */
    public void save() throws Exception {
        Document doc = toXmlDocument();
        OutputStream os = new FileOutputStream(getFile());
        ((XmlDocument) doc).write(os);
        os.flush();
        os.close();

    }

    public String toString() {
        return name;
    }

    public String getId() {
        return id;
    }

    public Document toXmlDocument() throws ParserConfigurationException {

        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        DocumentBuilder builder = factory.newDocumentBuilder();
        Document doc = builder.newDocument();
        Element rootNode = doc.createElement(ROOT_TAG);
        doc.appendChild(rootNode);
        Element listNode = doc.createElement(LIST_TAG);
        listNode.appendChild(XmlUtil.createTextElement(doc, ID_TAG, getId()));
        listNode.appendChild(XmlUtil.createTextElement(doc, NAME_TAG, getName()));
        listNode.appendChild(XmlUtil.createTextElement(doc, VERSION_TAG, version));
        // The lab id written is this list's lab, the one parse checks it against.
        if (lab != null) {
            listNode.appendChild(XmlUtil.createTextElement(doc, LAB_ID_TAG, lab.getId()));
            listNode.appendChild(XmlUtil.createTextElement(doc, "lab-name", lab.getName()));
        }
        // Items that share an id are written once, and the first one wins.
        ArrayList ids = new ArrayList();
        Iterator i = items.iterator();
        while (i.hasNext()) {
            Element sizeNode = doc.createElement(SIZE_TAG);
            PrintSize size = (PrintSize) i.next();
            if (!ids.contains(size.getId())) {
                listNode.appendChild(sizeNode);
                size.writeTo(doc, sizeNode);
                ids.add(size.getId());
            }
        }
        rootNode.appendChild(listNode);
        return doc;
    }

    /**
     * Create a price list from the given lab and project with the given print sizes
     *
     * @param sizes
     * @param lab
     * @param project
     * @return
     */
    public static PriceList create(ArrayList sizes, Lab lab, ImageProject project) throws Exception {
        return PriceList.create(sizes, lab, project, nextAvailableName());
    }


    /**
     * Class for indicating that the price list could not be loaded
     */
    private static class IncorrectLabException extends Exception {
        public IncorrectLabException() {
            super("Error: This price list was created for a different labs catalog");
        }
    }

    /**
     * Non-package sizes are cloned at price 0, and packages passed in sizes are ignored. Folios
     * are rebuilt from the catalog at price 0, visible and not editable.
     */
    public static PriceList create(ArrayList sizes, Lab lab, ImageProject project, String name) throws Exception {
        ArrayList itemClones = new ArrayList();
        for (int i = 0; i < sizes.size(); i++) {
            PrintSize size = (PrintSize) sizes.get(i);
            if (!(size instanceof PrintPackage)) {
                PrintSize clone = new PrintSize(size, project);
                clone.setPrice(0);// new price lists start with a price of 0
                itemClones.add(clone);
            }

        }
        // list the current folios in the new price list
        ArrayList folios = ImageMain.instance.getLab().getFolios();
        for (int folioIndex = 0; folioIndex < folios.size(); folioIndex++) {
            PrintPackage packageFolio = (PrintPackage) folios.get(folioIndex);
            PrintPackage packFolio = null;
            packFolio = ImageMain.instance.getLab().findFolioByName(packageFolio.getId());
            PrintSize folio = new PrintPackage(packFolio.getSizeQuantities(), packFolio.getDescription(), lab.getId());
            folio.id = packFolio.getId();
            folio.price = 0;//RESET THE PRICE i.e 0
            folio.visible = true;
            folio.width = packFolio.getWidth();
            folio.height = packFolio.getHeight();
            folio.setPixelMin(packFolio.getPixelMin());
            folio.editable = false;
            itemClones.add(folio);
        }
        PriceList newPL = new PriceList(name, lab, itemClones);
        Map labMap = (Map) cache.get(lab);
        if (labMap == null) {
            labMap = new HashMap();
            cache.put(lab, labMap);
        }
        // The new list is cached under its id, so find returns it without reading the directory
        // again.
        labMap.put(newPL.getId(), newPL);
        return newPL;
    }

    public static Map reloadForLab(Lab lab) {
        // Dropping the cached map forces every file to be read and parsed again.
        cache.remove(lab);
        return loadAllForLab(lab);
    }

    /**
     * The first call for a lab parses every file in the directory, which also rewrites each
     * matching file through parse. Later calls return the cached map.
     */
    public static Map loadAllForLab(Lab lab) {
        Map labList = (Map) cache.get(lab);
        if (labList == null) {
            labList = new HashMap();
            File dir = getStorageDirectory();
            File[] list = dir.listFiles();
            for (int i = 0; i < list.length; i++) {
                try {
                    Document doc = XmlUtil.parse(list[i]);
                    PriceList pl = new PriceList(doc, lab);
                    labList.put(pl.getId(), pl);
                } catch (IncorrectLabException e) {
                    //ignore price lists of other labs
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
            cache.put(lab, labList);
        }
        return labList;
    }

    public static PriceList find(Lab lab, String listId) {
        Map labList = loadAllForLab(lab);
        return (PriceList) labList.get(listId);
    }

    public static PriceList getFirst(Lab lab) {
        PriceList pl = null;
        Map labList = loadAllForLab(lab);
        if (labList.size() > 0) {
            // HashMap order is unspecified, so which list counts as "first" is arbitrary.
            pl = (PriceList) labList.values().iterator().next();
        }
        return pl;
    }

    public static boolean hasLists(Lab lab) {
        Map labList = loadAllForLab(lab);
        return (labList.size() > 0);
    }


}
