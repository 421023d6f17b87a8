/*
 * Models a print package: a PrintSize whose contents are a map from component print sizes to
 * counts, tied to a lab id. Its pixel minimum is copied from the component whose aspect ratio is
 * nearest square, and updateDimensions recomputes it whenever putSizeQuantity or save runs.
 * fromXml rebuilds a package from a saved document and checks each component size against the lab.
 * Sizes the lab no longer offers are either dropped or set aside in a static cache keyed by
 * package id. save puts those cached sizes back for the write to the .pkg file in the packages
 * directory, then removes them again.
 */
package com.torberel.client;

import com.torberel.utils.AppSettings;
import com.torberel.utils.Lab;
import com.torberel.utils.PrintSize;
import com.torberel.utils.XmlUtil;

import java.awt.Dimension;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.JOptionPane;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.crimson.tree.XmlDocument;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class PrintPackage extends PrintSize implements Cloneable {
	/**@serial */
	private HashMap sizeQuantities = null;
	/**@serial */
	private String labId = null;
	
	// sizes no longer offered by the lab, keyed by package id
	private static HashMap packageSizesCache = new HashMap(); 
	
	/**
	 * Largest first and second dimensions seen by updateDimensions among components with a
	 * positive count; both start at -1.
	 */
	private double maxFirstDim = -1;
	private double maxSecondDim = -1;

	public static final int STATUS_OPEN = 1;
	public static final int MAX_PACK_ITEMS = 8;
	
	public static final String PACKAGE_TAG = "package";
	public static final String IMAGE_SIZE_TAG  = "image-size";
	public static final String DESCRIPTION_TAG = "description";
	public static final String QUANTITY_TAG = "quantity";
	public static final String PACK_VISIBLE_TAG = "pack-visible";
	public static final String LAB_ID_TAG = "lab-id";
	
	public PrintPackage(String description, String labId) {
		// The id is the creation time in milliseconds, as a string; fromXml replaces it with the
		// saved id.
		super(description, Long.toString(System.currentTimeMillis()));
		this.labId = labId;
		standardSize = false;
		sizeQuantities = new HashMap();
	}
	
	/**
	 * The given map becomes the contents as it is, and dimensions are not recomputed here.
	 */
	public PrintPackage(HashMap sizes, String description, String labId) {
		super(description, Long.toString(System.currentTimeMillis()));
		sizeQuantities = sizes;
		this.labId = labId;
		standardSize = false;
	}
	
	public void putSizeQuantity(PrintSize size, Integer quantity) {
		// A zero or negative count removes the size, so this method never stores a count below 1.
		// Dimensions are recomputed on every call.
		if(quantity.intValue() > 0)
			sizeQuantities.put(size, quantity);
		else
			sizeQuantities.remove(size);
		updateDimensions();
	}


	public HashMap getSizeQuantities() {
		return this.sizeQuantities;
	}
	
	/**
	 * Sums all counts. For example, a package holding two 4x6 prints and one 5x7 gives 3, which
	 * ImageOrder.totalItemCount multiplies by the number of packages ordered.
	 */
	public int getTotalQuantity() {
		int quantity = 0;
		ArrayList values = new ArrayList(sizeQuantities.values());
		for(int i=0; i<values.size(); i++) {
			quantity += ((Integer)values.get(i)).intValue();
		}
		return quantity;
	}

	@Override
	public String getId() {
		return id;
	}
	
	public String getPackageIdFor(ImageProject proj) {
		return id;
	}
	

	public String toString() {
		return description;
	}
	
	/**
	 * Picks the component nearest square. The ratio is first dimension over second, and the
	 * smallest distance from 1 wins. For example, 4x6 (ratio 0.67, distance 0.33) beats 4x8 (0.5,
	 * distance 0.5), so width and height come from the 4x6 pixel minimum. A tie keeps whichever
	 * the map yields first. With no positive components, width, height and pixelMin all become
	 * zero.
	 */
	public void updateDimensions() {
		
		double currRatio = -1;
		width = -1;
		height = -1;
		
		Iterator it = sizeQuantities.keySet().iterator();
		while(it.hasNext()) {
			PrintSize next = (PrintSize) it.next();
			if(((Integer)sizeQuantities.get(next)).intValue() > 0) {
				double ratio = Math.abs(next.getFirstDim()/next.getSecondDim());
				maxFirstDim = next.getFirstDim() > maxFirstDim ? next.getFirstDim() : maxFirstDim;
				maxSecondDim  = next.getSecondDim() > maxSecondDim ? next.getSecondDim() : maxSecondDim;
				
				if(currRatio < 0) {
					currRatio = ratio;
					width = next.getPixelMin().getWidth();
					height = next.getPixelMin().getHeight();
				} else {
					if(Math.abs(1-ratio) < Math.abs(1- currRatio)) {
						currRatio = ratio;
						width = next.getPixelMin().getWidth();
						height = next.getPixelMin().getHeight();
					}
				}
			} 
		}
		
		if(width > 0 && height > 0)
			pixelMin = new Dimension((int)Math.round(width), (int)Math.round(height));
		else if(width == -1 || height == -1) {
			width = 0;
			height = 0;
			pixelMin = new Dimension(0,0);
		}
 	}
	

	public boolean isStandardSize(){
		return false;
	}
	
	/**
	 * Creates the packages directory, with any missing parents, and names the file after the
	 * package id plus ".pkg".
	 */
	private File getPackageFile() {
		File packageDir = AppSettings.getPackagesDir();
		if(!packageDir.exists())
			packageDir.mkdirs();
		return new File(packageDir, id + ".pkg");
	}
	
	/**
	 * Creates only the last directory level when it is missing, and returns the path in either
	 * case.
	 */
	public static File getPackageDir() {
		File packageDir = AppSettings.getPackagesDir();
		if(!packageDir.exists()){
			packageDir.mkdir();
			return packageDir;
		}
		else 
			return packageDir;
	}
	 
	/**
	 * In toXml's output the header fields come before the image-size elements. So item(0) picks
	 * the package's own value even for tags that also appear inside sizes, such as x-pixel-min. A
	 * missing tag or empty element makes item(0) or getFirstChild null and throws, and the
	 * exception reaches the caller.
	 */
	public static PrintPackage fromXml(Document header, Lab lab) throws Exception {
		NodeList xmlNodes;
		Element xmlElement;
		
		String labId = header.getElementsByTagName(LAB_ID_TAG).item(0).getFirstChild().getNodeValue();
		String description = header.getElementsByTagName(DESCRIPTION_TAG).item(0).getFirstChild().getNodeValue();
		String id = header.getElementsByTagName("id").item(0).getFirstChild().getNodeValue();
		double price = Double.parseDouble(header.getElementsByTagName("price").item(0).getFirstChild().getNodeValue());
		double width = Double.parseDouble(header.getElementsByTagName("width").item(0).getFirstChild().getNodeValue());
		double height = Double.parseDouble(header.getElementsByTagName("height").item(0).getFirstChild().getNodeValue());
		int widthPixelMin = Integer.parseInt(header.getElementsByTagName("x-pixel-min").item(0).getFirstChild().getNodeValue());
		int heightPixelMin = Integer.parseInt(header.getElementsByTagName("y-pixel-min").item(0).getFirstChild().getNodeValue());
		boolean pack_visible = (Boolean.valueOf(header.getElementsByTagName(PACK_VISIBLE_TAG).item(0).getFirstChild().getNodeValue())).booleanValue();
		
		PrintPackage pkg = new PrintPackage(description, labId);
		pkg.price = price;
		pkg.id = id;
		pkg.width = width;
		pkg.height = height;
		pkg.setPixelMin(new Dimension(widthPixelMin,heightPixelMin));
		pkg.packVisible = pack_visible;
		pkg.standardSize = false;
		
		HashMap unavailableSizes = new HashMap();
		boolean performSave = false;
		
		xmlNodes = header.getElementsByTagName(IMAGE_SIZE_TAG);
		for(int i=0; i < xmlNodes.getLength(); i++) {
			xmlElement = (Element)xmlNodes.item(i);
			// Each image-size element is matched to the lab's current size by id. The saved pixel
			// minimum is applied to the parsed copy, which is kept only when the lab lacks that
			// size.
			PrintSize sizeFromPackage = new PrintSize(xmlElement);
			PrintSize sizeInLab = lab.getPrintSize(sizeFromPackage.getId());
			Integer quantity = new Integer(((Element)xmlElement.getElementsByTagName(QUANTITY_TAG)
					.item(0)).getFirstChild().getNodeValue());
			int xpmin = Integer.parseInt(((Element)xmlElement.getElementsByTagName("x-pixel-min")
					.item(0)).getFirstChild().getNodeValue());
			int ypmin = Integer.parseInt(((Element)xmlElement.getElementsByTagName("y-pixel-min")
					.item(0)).getFirstChild().getNodeValue());
			sizeFromPackage.setPixelMin(new Dimension(xpmin, ypmin));
			if(sizeInLab == null) { // size no longer available
				System.out.println("labsize == null");
				String dialogMsg = " Package ";
				dialogMsg += pkg.getDescription();
				dialogMsg += " is supposed to contain the size ";
				dialogMsg += sizeFromPackage.getDescription();
				dialogMsg += ", but\n this size is no longer available ";
				dialogMsg += "with the lab you are using.\n Would you like to remove this size from the package ";
				dialogMsg += "permanently\n or temporarily omit it from the package?";
				String[] options = {"Remove permanently", "Remove temporarily" };
				int retVal = JOptionPane.showOptionDialog(ImageMain.instance, dialogMsg, "Size Unavailable",
						JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[1]);
				// Custom options return their index, and index 1, "Remove temporarily", equals
				// NO_OPTION. Index 0, "Remove permanently", saves the package without the size;
				// closing the prompt drops the size without saving.
				if(retVal == JOptionPane.NO_OPTION){ // temporarily omit size
					// Kept out of the contents but cached, so that save writes it back to the
					// file.
					unavailableSizes.put(sizeFromPackage, quantity);
					performSave = true;
				} else if(retVal == 0) performSave = true;
			} else {
				pkg.putSizeQuantity(sizeInLab, quantity);
			}
		}
		
		// Stored even when empty, replacing any earlier entry for the same id; save reads it.
		packageSizesCache.put(pkg.getId(), unavailableSizes);
		
		// Saving rewrites the file: a permanently removed size is gone, while a temporarily
		// omitted one stays in the file through the cache.
		if(performSave)
			pkg.save();
		return pkg;
	}
	
	public void deletePackageFile() {
		File fileToDelete  = getPackageFile();
		fileToDelete.delete();
	}
	
	public void save() {
		
		// Cached unavailable sizes are merged in only for the write and removed afterwards by
		// setting their count to 0. In memory the package then holds only sizes the lab still
		// offers.
		HashMap unavailableSizes = (HashMap) packageSizesCache.get(getId());
		if(unavailableSizes != null) {
			Iterator it = unavailableSizes.keySet().iterator();
			while(it.hasNext()) {
				PrintSize size = (PrintSize)it.next();
				Integer quantity = (Integer) unavailableSizes.get(size);
				putSizeQuantity(size, quantity);
			}
		}
		updateDimensions();
		if(width != -1 && height != -1) {
			try {
				Document thisDomRepresentation = toXml();
				// The DOM is cast to Crimson's XmlDocument for its write method; an IOException is
				// printed, not thrown.
				OutputStream ostream = new FileOutputStream(getPackageFile());
				((XmlDocument)thisDomRepresentation).write(ostream);
				ostream.flush();
				ostream.close();
			}
			catch(IOException e) {
				System.err.println(e);
			}
		}
		if(unavailableSizes != null) {
			Iterator it = unavailableSizes.keySet().iterator();
			while(it.hasNext()) {
				PrintSize size = (PrintSize)it.next();
				putSizeQuantity(size, new Integer(0));
			}
		}
	}
	
	/**
	 * Writes the header fields first, then one image-size element per component with its quantity
	 * and the size's own data from writeTo; fromXml reads the same tags back. On failure the stack
	 * trace is printed and the document is returned null or without its package element.
	 */
	public Document toXml() {
	    Document dom = null;
	    try {
	        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	        DocumentBuilder db = factory.newDocumentBuilder();
	        dom = db.newDocument();
	        
	        Element header = dom.createElement(PACKAGE_TAG);
	        header.appendChild(XmlUtil.createTextElement(dom, LAB_ID_TAG, labId));
	        header.appendChild(XmlUtil.createTextElement(dom, DESCRIPTION_TAG, description));
	        header.appendChild(XmlUtil.createTextElement(dom, "price", String.valueOf(price)));
	        header.appendChild(XmlUtil.createTextElement(dom, "id", id));
	        header.appendChild(XmlUtil.createTextElement(dom, "width", String.valueOf(width)));
	        header.appendChild(XmlUtil.createTextElement(dom, "height", String.valueOf(height)));
	        
	        header.appendChild(XmlUtil.createTextElement(dom, "x-pixel-min", String.valueOf(getPixelMin().width)));
	        header.appendChild(XmlUtil.createTextElement(dom, "y-pixel-min", String.valueOf(getPixelMin().height)));
	        header.appendChild(XmlUtil.createTextElement(dom, PACK_VISIBLE_TAG, String.valueOf(packVisible)));
	        // Always false, in line with isStandardSize.
	        header.appendChild(XmlUtil.createTextElement(dom, "is-standard-print-size", String.valueOf(false)));
	        Iterator it = sizeQuantities.keySet().iterator();
	        while(it.hasNext()) {
		        PrintSize next = (PrintSize) it.next();
		        Integer qty = (Integer) sizeQuantities.get(next);
	        	Element sub = dom.createElement("image-size");
	        	sub.appendChild(XmlUtil.createTextElement(dom, QUANTITY_TAG, qty.toString()));
	        	next.writeTo(dom, sub);
	        	header.appendChild(sub);
	        }
	        
	        dom.appendChild(header);
	    } catch(Exception e) {
	    	e.printStackTrace();
	    }
	    return dom;
	}
	
	/**
	 * Packages are equal when their descriptions match. An object that is not a PrintPackage fails
	 * the cast and is treated as unequal.
	 */
	public boolean equals(Object obj) {
		try {
			PrintPackage other = (PrintPackage) obj;
			return description.equals(other.getDescription());
		} catch(ClassCastException e) {
			return false;
		}
	}

}
