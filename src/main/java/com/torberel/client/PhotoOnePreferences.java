/*
 * Persists a photo-one folder path and a map from print product ids to photo-one ids in an XML
 * file under the application data directory. Every getter and setter first calls loadPreferences,
 * which parses the file once into two static maps; later calls reuse them until reloadPreferences
 * clears the path cache. Setters change only memory, so savePreferences must be called to write
 * the state back, rebuilding the whole document through buildPreferencesDocument.
 */
package com.torberel.client;

import com.torberel.utils.AppPaths;
import com.torberel.utils.PrintSize;
import com.torberel.utils.XmlUtil;

import java.io.File;
import java.io.FileOutputStream;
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

public class PhotoOnePreferences {
	private static final String PREFS_FILE_NAME = "PhotoOnePreferences.xml";
	
	/**
	 * Holds the path value under PHOTO_PATH_KEY; null means not yet loaded, and any non-null map,
	 * even an empty one, stops further parsing.
	 */
	private static HashMap cachedPrefs = null;
	
	/**
	 * Product id to photo-one id. reloadPreferences resets only cachedPrefs, so entries here
	 * survive a reload and are overwritten by key when the file is parsed again.
	 */
	private static HashMap productPhotoIds = new HashMap();
	
	private static final String PHOTO_PATH_KEY = "photo-one-path";
	private static final String PRODUCT_TAG = "product";
	private static final String PRODUCT_ID_TAG = "product-id";
	private static final String PHOTO_ONE_ID_TAG = "photo-one-id";
	
	public static File getPrefsFile() {
		File appDataDir = new File(AppPaths.DATA_DIR);
		if(appDataDir==null)
			return null;
		return new File(appDataDir, PREFS_FILE_NAME);
	}
	
	private static boolean loadPreferences() {
		if(cachedPrefs!=null)
			return true;
		
		// The map is assigned before the file checks, so a missing or unparsable file still counts
		// as loaded and later calls do not retry until reloadPreferences.
		cachedPrefs = new HashMap();
		
		File prefsFile = getPrefsFile();
		if(!prefsFile.exists())
			return false;
		
		Document docModel = null;
		try {
			docModel = XmlUtil.parse(prefsFile);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		if(docModel==null)
			return false;
		
		loadPathValue(docModel, PHOTO_PATH_KEY);
		loadProductMappings(docModel);
		
		return true;
	}
	
	private static void loadPathValue(Document doc, String key) {
		try {
			// A failure while reading the element is swallowed, leaving the key absent so
			// getPhotoOnePath returns null.
			cachedPrefs.put(key, XmlUtil.getText(doc, key));
		} catch (Exception e) {
		}
	}
	
	public static void reloadPreferences() {
		cachedPrefs = null;
		loadPreferences();
	}
	
	private static void loadProductMappings(Document doc) {
		NodeList productNodes = doc.getElementsByTagName(PRODUCT_TAG);
		// Each product element adds one entry; a later element with the same product id replaces
		// an earlier one.
		for (int i = 0; i < productNodes.getLength(); i++) {
			Element productNode = (Element) productNodes.item(i);
			String productId = XmlUtil.getChildText(productNode, PRODUCT_ID_TAG);
			String photoOneId = XmlUtil.getChildText(productNode, PHOTO_ONE_ID_TAG);
			productPhotoIds.put(productId, photoOneId);
		}
	}
	
	public static String getPhotoOneId(PrintSize printSize) {
		loadPreferences();
		
		// Returns null when the product id has no mapping.
		return (String) productPhotoIds.get(printSize.getProductId());
	}
	
	public static Map getProductMappings() {
		loadPreferences();
		
		// Returns the live map, so changes a caller makes to it are included in the next save.
		return productPhotoIds;
	}
	
	public static void setPhotoOnePath(String path) {
		loadPreferences();
		
		cachedPrefs.remove(PHOTO_PATH_KEY);
		cachedPrefs.put(PHOTO_PATH_KEY, path);
	}
	
	public static File getPhotoOnePath() {
		loadPreferences();
		
		String path = (String) cachedPrefs.get(PHOTO_PATH_KEY);
		
		if(path==null)
			return null;
		
		return new File(path);
	}
	
	public static void setPhotoOneId(PrintSize printSize, String photoOneId) {
		loadPreferences();
		
		productPhotoIds.remove(printSize.getProductId());
		productPhotoIds.put(printSize.getProductId(), photoOneId);
	}
	
	public synchronized static void savePreferences () {
		try {
			Document xmlDoc = buildPreferencesDocument();
			File prefsFile = getPrefsFile();
			// The file is overwritten in full with the freshly built document.
			FileOutputStream fos = new FileOutputStream(prefsFile);
			
			((XmlDocument)xmlDoc).write(fos);
			fos.flush();
			
			fos.close();
		} catch (Exception e) { 
			e.printStackTrace();
		}
	}
	
	public static Document buildPreferencesDocument() throws ParserConfigurationException {
		DocumentBuilder docBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
		Document newDoc = docBuilder.newDocument();

		Element rootNode = newDoc.createElement("photo-one-prefs");
		
		File photoOnePath = getPhotoOnePath();
		// A missing path is written as an empty element rather than left out.
		rootNode.appendChild(XmlUtil.createTextElement(newDoc, PHOTO_PATH_KEY, photoOnePath==null?"":photoOnePath.getAbsolutePath()));
		
		for (Iterator keysIter = productPhotoIds.entrySet().iterator(); keysIter.hasNext();) {
			Map.Entry mapEntry = (Map.Entry) keysIter.next();
			
			Element productNode = newDoc.createElement(PRODUCT_TAG);
			rootNode.appendChild(productNode);
			productNode.appendChild(XmlUtil.createTextElement(newDoc, PRODUCT_ID_TAG, mapEntry.getKey()));
			productNode.appendChild(XmlUtil.createTextElement(newDoc, PHOTO_ONE_ID_TAG, mapEntry.getValue()));
		}
		
		newDoc.appendChild(rootNode);
		
		return newDoc;
	}
}
