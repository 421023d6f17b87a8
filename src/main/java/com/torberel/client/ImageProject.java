/*
 * Loads, edits and saves one image project stored in its own folder, covering its lab, images,
 * groups, print packages (folios) and numbered order files. Opening a folder runs fixed steps: the
 * project XML is parsed, then the lab is attached, images are registered, groups and folios are
 * read, and orders are loaded; a background import queue then copies originals that are still
 * missing. Images are kept both in a flat list with an id map and in the built-in groups. Order
 * state lives in orderCount and currentOrderNumber, which map to files order1.xml up to
 * orderN.xml. Project saves run on a separate thread, serialized through the object's monitor and
 * the saving flag.
 */
package com.torberel.client;

import com.torberel.client.album.flush.CompositeTemplates;
import com.torberel.client.group.AlbumGroup;
import com.torberel.client.group.AllImagesGroup;
import com.torberel.client.group.RankedGroup;
import com.torberel.client.group.TrashGroup;
import com.torberel.client.group.CompositeGroup;
import com.torberel.client.group.ProjectGroup;
import com.torberel.client.group.ImageGroup;
import com.torberel.client.group.RootGroup;
import com.torberel.core.design.GroupSelection;
import com.torberel.core.file.LockContext;
import com.torberel.core.file.DirectoryLock;
import com.torberel.ui.ProgressDialog;
import com.torberel.ui.GroupComboBox;
import com.torberel.utils.Dialogs;
import com.torberel.utils.DialogUtils;
import com.torberel.utils.IconLoader;
import com.torberel.utils.ImageLoader;
import com.torberel.utils.PrintSize;
import com.torberel.utils.XmlUtil;
import com.torberel.utils.FileUtils;
import com.torberel.utils.HttpUtil;
import com.torberel.utils.AppSettings;
import com.torberel.utils.Lab;
import com.torberel.utils.PriceList;
import com.torberel.utils.CropMask;
import com.torberel.utils.ImageItem;
import com.torberel.utils.order.OrderManager;
import com.torberel.client.network.ComputerInfo;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import info.clearthought.layout.TableLayout;

import org.apache.crimson.tree.XmlDocument;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Uses raw collections throughout, so every list and map read is cast to its element type at the
 * point of use.
 */
public class ImageProject {
	
	private static String folioDirName = "folios";
	
	/**
	 * Guarded by synchronizing on the list itself in add, remove and fire, so listeners can be
	 * added while a notification runs on another thread.
	 */
	private ArrayList orderListeners = new ArrayList();

	/**
	 * Child element names of the legacy image-data entries, which buildFullDocument writes for
	 * projects below version 1.3 and loadLegacyImages reads back.
	 */
	private static final String imageDataTag = "image-data";
	private static final String imageNameTag = "image-name";
	private static final String imageOriginalFileTag = "image-original-file";
	private static final String imageImportIdTag = "image-import-id";
	
	private static final String trashTag = "trash";
	
	/**
	 * readProjectAttributes passes these two values straight to Integer.parseInt, so a project
	 * file without them fails with NumberFormatException while opening.
	 */
	private static final String numberOfOrdersTag = "number-of-orders";
	private static final String currentOrderNumberTag = "current-order-number";

	/**
	 * Public so that other code, and findProjectById here, can read the same elements from a
	 * project file.
	 */
	public static final String projectNameTag = "project-name";
	public static final String projectIdTag = "project-id";
	public static final String labIdTag = "lab-id";
	public static final String checkResolutionTag = "check-resolution";

	public static final String projectFileVersionTag = "project-file-version";
	public static final String pidcisTag = "pidcis";
	
	/**
	 * Set by checkLabLinkage when the project gets bound to a newly chosen lab; the opening
	 * constructor then saves so the new lab id reaches the file.
	 */
	private boolean relinked = false;
	/**
	 * When true, images are registered without the import queue, and order loading and the save
	 * after opening are skipped.
	 */
	private boolean useDirectoryScan = false;
	private Dialogs progressMonitor = null;
	
	/**
	 * Version 1.3 and above keep image data as per-image XML files plus an "All Images" group
	 * file; older projects keep image-data elements in the project file.
	 */
	public static final double VERSION_1_3 = 1.3;
	public static double defaultVersion=VERSION_1_3;	

	public static final double VERSION_1_1 = 1.1;
	/**
	 * Stays 1.0 when the project file has no readable version element, which routes the open
	 * through loadLegacyImages.
	 */
	private double projectVersion = 1.0;
	private String projectName = null;
	private String projectId = null;	
	private boolean pidcisFlag = false;

	private CompositeSettings projectSettings = null;

	private File projectDir = null;
	
	private boolean needsPrefsUpdate = false;

	private boolean importing = false;

	/**
	 * Keyed by image id, or by image name when the id is "-1", matching what addImage and
	 * loadImagesWithoutOriginals put in.
	 */
	private Hashtable imagesById = new Hashtable();
	private ArrayList allImages = new ArrayList();
	
	/**
	 * Created lazily; several loaders create it paused so items can be queued first and then
	 * started together with a pause and resume.
	 */
	private ImportQueue importQueue = null;
	/**
	 * Accumulated with a logical OR over every image imported through importImageQueued, so once
	 * set it stays set.
	 */
	public boolean needsAttention = false;
	private ArrayList importInstances = new ArrayList();
	private Order currentOrder = null;
	private ArrayList orders = new ArrayList();

	/**
	 * Number of order files; orders are numbered from 1, so the valid numbers run from 1 to
	 * orderCount.
	 */
	private int orderCount = 0;
	/**
	 * 1-based position of currentOrder in orders, also used by saveOrderDocument to choose the
	 * file to write.
	 */
	private int currentOrderNumber = 0;
	/**
	 * While true, saveOrder returns at once, so order files are not rewritten during loadOrders.
	 */
	private boolean loadingOrders = false;

	/**
	 * Kept sorted with RankedGroup.RankedComparator after every add.
	 */
	private ArrayList userGroups = new ArrayList();
	private ArrayList folios = new ArrayList();
	private String lastAccessedGroup = null;

	private ArrayList imageGroupListeners = new ArrayList();

	private ArrayList rankedGroups = new ArrayList();
	
	/**
	 * Holds the trashed images; buildSaveDocument copies membership here into each image's trashed
	 * flag.
	 */
	private TrashGroup trashGroup = new TrashGroup(this);
	private ImageGroup albumGroup = null;
	private ImageGroup compositeGroup = null;
	private ImageGroup allImagesGroup = null;
	
	/**
	 * The group getOrderList uses; readProjectAttributes sets it to All Images on open.
	 */
	private ImageGroup selectedGroup = null;
	/**
	 * Receives every image added through addImage or addImageWithFlag.
	 */
	private ProjectGroup ungroupedGroup = new ProjectGroup(this);

	private Lab lab = null;
	private String labId = null;
	
	/**
	 * Applies only together with the application-wide setting, see isResolutionCheckEnabled.
	 */
	public boolean checkResolution = true;
	/**
	 * Static, so the value is shared by all projects; openProjectFull swaps it for the duration of
	 * one open.
	 */
	private static boolean warnOnLabMismatch = true;
	
	/**
	 * Read and written under this object's monitor; saveProjectAsync waits on the monitor while it
	 * is true.
	 */
	private boolean saving=false;

	public interface ImageGroupListChanged{
		public void onImageGroupListChanged(ImageProject project);
	}
	
	/**
	 * Unlike the order listeners, this list is iterated without a lock.
	 */
	private void fireImageGroupListChanged(){

 		for(Iterator i=imageGroupListeners.iterator(); i.hasNext(); ) {
   		 	((ImageGroupListChanged)i.next()).onImageGroupListChanged(this);
  		}
	}
	
	public interface OrderListener {
		public void orderSelected(Order selection);
		public void orderChanged(Order order);
	}
	
	/**
	 * Passes the current order, whatever it is at call time, to each listener while holding the
	 * list's lock.
	 */
	public void fireOrderChanged(){
		synchronized(orderListeners){
			for(Iterator i=orderListeners.iterator(); i.hasNext(); ) {
				((OrderListener)i.next()).orderChanged(currentOrder);
			}
		}
	}

	public void addOrderListener(OrderListener listener){
		synchronized(orderListeners){
			orderListeners.add(listener);
		}
	}
	
	public void removeOrderListener(OrderListener listener){
		synchronized(orderListeners){
			orderListeners.remove(listener);
		}
	}
	
	/**
	 * Creates the folder under the projects directory and records it in the project listing.
	 */
	public static ImageProject createProject(String name, Lab lab) throws Exception {
		ImageProject project = new ImageProject(name, lab);
		project.pidcisFlag = ImageMain.IS_PIDCIS;
		
		return project;
	}

	/**
	 * Puts the new folder in a "Projects" folder under the given computer's directory; saveListing
	 * chooses whether a listing entry is written.
	 */
	public static ImageProject createProjectInFolder(String name, Lab lab, ComputerInfo computer, boolean saveListing) throws Exception {
		ImageProject project = new ImageProject(name, lab, computer, saveListing);
		project.pidcisFlag = ImageMain.IS_PIDCIS;
		
		return project;
	}

	/**
	 * Walks the listing directory, checks for a project folder with the same name, and parses that
	 * folder's project file to compare its stored id. The first match is opened with no prompts;
	 * with no match, or an empty listing, the result is null.
	 */
	public static ImageProject findProjectById(String scanTargetProjectId, JProgressBar memProg, Frame frame) throws Exception {
		File listingDir = AppSettings.getProjectListingDir();

		File dirListing[] = listingDir.listFiles(); 
		if (dirListing.length == 0) return null;

		boolean hasMemProg = memProg != null;
		// One progress step per listing entry, so the bar reaches its maximum only when the whole
		// listing has been scanned.
		if (hasMemProg) memProg.setMaximum(dirListing.length);
	
		for (int i=0; i<dirListing.length; i++) {
			if (hasMemProg) memProg.setValue(i);
			File findProjectFile = new File(AppSettings.getProjectsDir(),dirListing[i].getName());
			if (findProjectFile.exists()) {
				File f = AppSettings.getProjectFile(findProjectFile);
				Document doc = null;
				
				/* a project file that cannot be parsed is skipped */
				try {
					doc = XmlUtil.parse(f);
					
				}catch (Exception e){
					System.err.println("THERE WAS AN ERROR OPENING UP A PROJECT FILE "+e.toString());

				}
				if (doc==null) continue;
				// Files without a readable id are skipped rather than failing the whole search.
				String scannedProjectId = readAttribute(doc, projectIdTag);
				if (scannedProjectId == null) continue;
				
				if (scanTargetProjectId.equals(scannedProjectId)) {
					return openProjectFile(findProjectFile, memProg, false, frame);
				}
			}
		}
		return null;
	}
	
	public static ImageProject openProject(File projectDir, JProgressBar memProg, Frame frame) throws Exception {
	  return openProjectFile(projectDir, memProg, true, frame);
	}

	public static ImageProject openProjectFile(File projectDir, JProgressBar memProg, boolean promptUserOnError, Frame frame) throws Exception{
		return openProjectFull(projectDir, memProg, promptUserOnError, frame, false);
	}
	/**
	 * Returns null for any failure other than HaltOpenProjectException, which reaches the caller
	 * so it can tell a cancelled open from a broken one.
	 */
	public static ImageProject openProjectFull(File projectDir, JProgressBar memProg, boolean promptUserOnError, Frame frame, boolean projectInUseFlag) throws Exception {
		boolean oldWarnOnLabMismatch = warnOnLabMismatch;
		// promptUserOnError decides whether checkLabLinkage shows the lab mismatch warning during
		// this open.
		warnOnLabMismatch = promptUserOnError;

		try{
			ImageProject res = new ImageProject(projectDir, memProg, frame, projectInUseFlag);
			// The previous warning setting is put back once construction returns.
			warnOnLabMismatch = oldWarnOnLabMismatch;
			
			return res;
			
		}catch(HaltOpenProjectException e){
			throw e;

		}catch(Exception e){
			System.err.println(" error loading project "+ e);
			e.printStackTrace();
		}
		return null;
	}

	
	/**
	 * Opens an existing project folder. Each step reads state the earlier ones set up: attributes
	 * come before the lab (which needs labId), images before groups and flags, and the lab before
	 * folios and orders. It ends with an optional save, a prefs update and resumed imports.
	 */
	public ImageProject(File projectDir, JProgressBar memProg, Frame frame, boolean projectInUseFlag) throws Exception {
		// Parsed before any field is set, so a missing or unreadable project file fails the open
		// straight away.
		Document doc = XmlUtil.parse(AppSettings.getProjectFile(projectDir));
		
		this.projectDir = projectDir;
		useDirectoryScan = false;
		
		// Created before readProjectAttributes because that method selects this group.
		allImagesGroup = new AllImagesGroup(this);
				
		if (memProg != null) memProg.setStringPainted(true);

		readProjectAttributes(doc);
		
		// May throw HaltOpenProjectException when the user cancels linking or no lab is available.
		loadLab();	
		
		// Exactly one loader runs: the directory scan, the legacy reader for files below 1.3, or
		// the per-image XML reader.
		if(useDirectoryScan){
			 loadImagesWithoutOriginals();
		
		}else if( getVersion()<VERSION_1_3){
			loadLegacyImages(doc.getElementsByTagName(imageDataTag), memProg, frame,projectInUseFlag);

		}else if (!useDirectoryScan){
			 loadImagesFromFiles(memProg, frame);
		}
		
		loadImportInstances(doc);
	
		// Groups are read after every image is registered.
		loadGroups();
		refreshImageFlags();
		// loadFolios reads the lab's id, so it only runs when a lab was found.
		if (lab != null) loadFolios(projectInUseFlag);
		if(memProg!=null)memProg.setString("Loading Order...");

		if (currentOrder == null && !useDirectoryScan){
			loadOrders();
		}
		
		// Relinked projects need their new lab id saved; legacy projects are saved again right
		// away. The version is not raised, so they keep the legacy layout.
		if ((relinked || getVersion()< VERSION_1_3) && !useDirectoryScan){
			saveProjectAsync();
		}

		// Runs after images are loaded, because the update walks every image's lab preferences.
		if(needsPrefsUpdate){
			updatePhotographerPrefs();
			needsPrefsUpdate = false;
		}
		
		// A project already in use elsewhere does not start imports or show locate dialogs.
		if(!projectInUseFlag){
			resumeImports();		
		}
	}
	
	private ImageProject(String projectName, Lab lab) throws Exception  {
		this(projectName, lab, AppSettings.getProjectsDir(), true);

	}

	private ImageProject(String projectName, Lab lab, ComputerInfo computerInfo, boolean saveListing) throws Exception  {
		this(projectName, lab, new File(AppSettings.getComputerDir(computerInfo), "Projects"), saveListing);
	}
	
	/**
	 * Builds a new, empty project in a fresh timestamp-named folder under rootDir, starting with
	 * one active default order.
	 */
	private ImageProject(String projectName, Lab lab, File rootDir, boolean saveListing) throws Exception  {
		allImagesGroup = new AllImagesGroup(this);
		
		this.projectName = projectName;
		// The clock in milliseconds serves as the project id, which equals and hashCode compare.
		this.projectId = String.valueOf(System.currentTimeMillis());
		this.projectVersion = defaultVersion;
		
		setLab(lab);
		if (lab != null) {
			this.labId = lab.getId();
			loadFolios(false);			
		}
		
		// Pattern month, day, year, minute, 12-hour hour, second: a project made at 14:05:09 on
		// the 3rd of March 2021 gets "03032021050209".
		SimpleDateFormat formatter = new SimpleDateFormat("MMddyyyymmhhss");
		String dateString = formatter.format(new Date());
	
		projectDir = new File(rootDir, dateString);
		
		DirectoryLock lockFile=null;
		try{
			boolean lockObtained = false;
			
			// Repeats until a name is found that does not exist yet and whose lock was obtained;
			// acquire returning null means success. An existing name is retried with a new
			// timestamp, so a clash resolves once the formatted second changes.
			while(projectDir.exists() || !lockObtained){
				if(projectDir.exists()){
					dateString = formatter.format(new Date());
					projectDir = new File(rootDir, dateString);
					
				}else{
					lockFile = new DirectoryLock(new LockContext(),projectDir,rootDir);
					lockObtained =(lockFile.acquire()==null);
				}
			}
		}catch(IOException e){
			e.printStackTrace();
		}

		// The folder is created while the lock is still held, so another creator checking the same
		// name sees it as existing.
		projectDir.mkdirs();

		// lockFile is null only when no acquire was attempted.
		if(lockFile!=null)lockFile.release();
		
		if(saveListing){
			// The listing entry sits in rootDir's "ProjectNameFiles" folder and names the project
			// by its folder name.
			ProjectListing.addProject(projectName, dateString, new File(rootDir, "ProjectNameFiles"), labId, projectVersion);	
		}
		// A new project has orderCount 1 and Order1 as the current order, written to order1.xml.
		createNewOrderDefault(true);
		
		// For a new folder this creates the groups directory and adds the default ranked groups.
		loadGroups();
		projectSettings = new CompositeSettings(this);
		
		if (needsPrefsUpdate) {
			updatePhotographerPrefs();
			needsPrefsUpdate = false;
		}
	}

	/**
	 * Registers each image XML file in the image data directory through addImage, then moves
	 * trashed ones into the trash group. An unreadable file stops the whole open by rethrowing its
	 * exception.
	 */
	private void loadImagesFromFiles(JProgressBar memProg, Frame frame) throws Exception {
		FileFilter xmlfilter = FileUtils.extensionFilter(".XML");

		File[] imagesFiles = AppSettings.getImageDataDir(projectDir).listFiles(xmlfilter);
		int count = 0;
		boolean hasMemProg = memProg != null;
		if (hasMemProg) {
			memProg.setMaximum(imagesFiles.length);
			memProg.setString("Loading Images...");
		}
		for (int i=0; i<imagesFiles.length; i++) {
			try {
				Document imageDoc = XmlUtil.parse(imagesFiles[i]);
				// Each file's root element is the complete record for one image.
				ImageItem item = new ImageItem(imageDoc.getDocumentElement(), this);

				this.addImage(item);
				if (item.isTrashed()) {
					trashGroup.trash(item);
				}
				count +=1;
				if (hasMemProg) memProg.setValue(count);
			} catch (IOException e) {
				System.err.println("MALFORMED IMAGE DATA XML FILE! COULDN'T LOAD FILE: " + imagesFiles[i].getName());
				e.printStackTrace();
				throw e;
			} catch (ParserConfigurationException e) {
				System.err.println("MALFORMED IMAGE DATA XML FILE! COULDN'T LOAD FILE: " + imagesFiles[i].getName());
				e.printStackTrace();
				throw e;				
			} catch (SAXException e) {
				System.err.println("MALFORMED IMAGE DATA XML FILE! COULDN'T LOAD FILE: " + imagesFiles[i].getName());
				e.printStackTrace();
				throw e;				
			}
		}
	}

	/* loads the images without requiring the originals to exist */

	private void loadImagesWithoutOriginals() throws Exception {
		// Fills only the flat list and id map, so these images join no group, and neither the
		// import queue nor the trash group is touched.
		FileFilter xmlfilter = FileUtils.extensionFilter(".XML");

		File[] imagesFiles = AppSettings.getImageDataDir(projectDir).listFiles(xmlfilter);
		int count = 0;

		for (int i=0; i<imagesFiles.length; i++) {
			try {
				Document imageDoc = XmlUtil.parse(imagesFiles[i]);
				ImageItem item = new ImageItem(imageDoc.getDocumentElement(), this);
				
				this.allImages.add(item);
				// images with id "-1" are keyed by name
				if(item.getId().equals("-1"))
					imagesById.put(item.getName(), item);
				else
					imagesById.put(item.getId(), item);
				
				count +=1;
				
			} catch (IOException e) {
				System.err.println("MALFORMED IMAGE DATA XML FILE! COULDN'T LOAD FILE: " + imagesFiles[i].getName());
				e.printStackTrace();
				throw e;
			} catch (ParserConfigurationException e) {
				System.err.println("MALFORMED IMAGE DATA XML FILE! COULDN'T LOAD FILE: " + imagesFiles[i].getName());
				e.printStackTrace();
				throw e;				
			} catch (SAXException e) {
				System.err.println("MALFORMED IMAGE DATA XML FILE! COULDN'T LOAD FILE: " + imagesFiles[i].getName());
				e.printStackTrace();
				throw e;				
			}
		}
	}
	
	/**
	 * Clears the folio list, then reads every file in the package directory and keeps the packages
	 * whose lab-id matches this project's lab. Each kept package is also registered with the lab.
	 * A file that fails to parse either gets deleted, if the user agrees, or stops the open.
	 */
	public void loadFolios(boolean projectInUseFlag) throws Exception{
		clearFolios();
		File[] listing = PrintPackage.getPackageDir().listFiles();
		for (int i = 0; i < listing.length; i++) {
			try {
				Document currentFolio = XmlUtil.parse(listing[i]);
				// Takes the text of the first lab-id element in the package file.
				String id = currentFolio.getElementsByTagName(labIdTag).item(0).getFirstChild().getNodeValue();
				
				Lab lab = getLab();
				if (lab.getId().equals(id)) {
					PrintPackage currentPrintPackage = PrintPackage.fromXml(currentFolio, lab);
				
					// Skips a package already in the list, so reading the same package twice adds
					// it once.
					if (!getFolios().contains(currentPrintPackage)) {
						this.addFolio(currentPrintPackage);
						lab.addPackage(currentPrintPackage);
					}
				}
				
			} catch (SAXParseException e) {
				e.printStackTrace();
				
				boolean rebuildPackages = false;
				// A project in use elsewhere never shows the dialog, so rebuildPackages stays
				// false and the error is rethrown.
				if (!projectInUseFlag){
					String question = "<html>"+ImageMain.PRODUCT_NAME+" has detected a missing or corrupt package<br>"+
									  "that is associated with an order in this project. In order to open this project,<br>"+
									  "you must delete this package, which will remove all orders for this product. To do this,<br>"+
									  "please press the 'Delete Package' button below.";
					
					String[] options = new String[] {"Cancel", "Delete Package"};
					int opt = JOptionPane.showOptionDialog(ImageMain.mainFrame, question, "Remove Package?", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[0]);
					// Option index 1 is "Delete Package"; Cancel or closing the dialog keeps the
					// file and rethrows.
					if (opt == 1) {
						rebuildPackages = true;
					} else {
						rebuildPackages = false;
					}				
				}
				
				if (rebuildPackages) {
					
					listing[i].delete();
		
					
				}
				else {
					// Rewraps the error with its line, column and original stack, so callers see
					// where the package file failed.
					SAXParseException eNew = new SAXParseException(e.toString(), e.getPublicId(), e.getSystemId(), e.getLineNumber(), e.getColumnNumber(), e);
					eNew.setStackTrace(e.getStackTrace());
					throw eNew;
				}
			}
		}
	}

	/**
	 * Runs on a new thread. Images whose imported copy is missing are queued from their original
	 * when that file exists; the rest are collected, and the user may locate them. Queues created
	 * here start paused, and the final pause and resume starts processing only when something was
	 * queued.
	 */
	private void resumeImports(){

		Thread t = new Thread(
			new Runnable(){
				public void run(){
					ArrayList missing = new ArrayList();
					for (Iterator i = getAllImages().iterator();i.hasNext();) {
						ImageItem item = (ImageItem)i.next();

						File importedFile = item.getImportedFile();
					
						// Only images without an imported copy in the project are considered.
						if(!importedFile.exists()){
							File originalFile = item.getOriginalFile();
					
							if(!originalFile.exists()){	
								missing.add(item);
								
							}else{
							
								if (importQueue == null) {
									importQueue = new ImportQueue(ImageProject.this);
									importQueue.start();
									// Created paused so the whole batch is queued before
									// processing starts.
									importQueue.pauseQueue();
								}
								importQueue.enqueue(item, originalFile);
							}
						}
					}
					
					if (missing.size() != 0) {
						
						// Shows dialogs from this background thread and returns null when the user
						// declines the search.
						ArrayList remap = locateMissingOriginals(null, true, missing);
						
						if (remap != null && remap.size() > 0) {
							for (Iterator i = remap.iterator();i.hasNext();) {
								ImageItem item = (ImageItem)i.next();
								if (importQueue == null) {
									importQueue = new ImportQueue(ImageProject.this);
									importQueue.start();
									importQueue.pauseQueue();
								}
								importQueue.enqueue(item, item.getOriginalFile());
							}
						}
					}
				
					// A pause followed by a resume starts the queue running after all enqueues are
					// done.
					if (importQueue != null && !importQueue.isIdle()) {
						importQueue.pauseQueue();
						importQueue.resumeQueue();
					}
				}
			
			}
		);
		t.start(); 		
	}
	
	/**
	 * Reads image-data elements from a pre-1.3 project file. Each image is rebuilt from its copy
	 * in the images folder when one exists by name or by id. Otherwise the original is queued for
	 * import, and the user may be asked to locate it. An IOException on one image is printed and
	 * that image is skipped.
	 */
	private void loadLegacyImages(NodeList imageNodes, JProgressBar memProg, Frame frame , boolean projectInUseFlag) {
		int count = 0;
		LocateImageMessage cancelMessage = null;
		boolean hasMemProg = memProg != null;
		if (hasMemProg) {
			memProg.setMaximum(imageNodes.getLength());
			memProg.setString("Loading Images...");
		}
		
		// Persists across images: once the user picks "Cancel remaining images", later missing
		// files are no longer asked about.
		int skipFlag = LocateImageText.CONTINUE_OPTION;
		// Directory the user last pointed at; later missing originals are looked for there by file
		// name.
		File dirToLookIn = null;
		
		ArrayList waitingFilesList = new ArrayList();	
		
		for (int i = 0; i < imageNodes.getLength(); i++) {
			try {
				Node n = imageNodes.item(i);
				if (n instanceof Element) {
					Element imageNode = (Element)n;
					String name = XmlUtil.getChildText(imageNode, imageNameTag);
					String id = XmlUtil.getChildText(imageNode, "image-id");
					String path = XmlUtil.getChildText(imageNode, imageOriginalFileTag);
					// The trash attribute is matched without regard to case, so "TRUE" and "true"
					// both trash the image.
					boolean isTrashed = "true".equalsIgnoreCase(imageNode.getAttribute(trashTag));

					String importIdText = XmlUtil.getChildText(imageNode, imageImportIdTag);
					// Images written without an import id get 0.
					long importId = (importIdText == null ? 0 : Long.parseLong(importIdText));
					
					ImageItem item = null;
					// A copy stored under the image name wins over one stored under the image id.
					if (new File(AppSettings.getImagesDir(projectDir), name).exists()) {
						item = new ImageItem(projectDir, name, importId, this);
					} else if (new File(AppSettings.getImagesDir(projectDir), id).exists()) {
						item = new ImageItem(projectDir, name, importId, n, this);
					} else {
						if (!projectInUseFlag) {
							File origFile = new File(path);
							// For example, a recorded /a/b/img1.jpg that is gone, with /c chosen
							// earlier, is looked for as /c/img1.jpg.
							if (!origFile.exists() && dirToLookIn != null) origFile = new File(dirToLookIn, origFile.getName());
							
							if (skipFlag != LocateImageText.CANCEL_REMAINING_OPTION) {
								// The thumbnail shown in the dialog is read from the project's
								// "thumbs" folder under the image name.
								BufferedImage thumb = ImageLoader.loadImage(new File(new File(this.projectDir,"thumbs"),name));
								cancelMessage = new LocateImageMessage(frame, origFile, thumb, new LocateImageText());
							}
							
							if (origFile.exists()) {
								item = new ImageItem(projectDir, name, importId, name, n, this);
								if (importQueue == null) {
									importQueue = new ImportQueue(this);
									importQueue.start();
									importQueue.pauseQueue();
								}
								importQueue.enqueue(item, origFile);
							} else {
								if (skipFlag != LocateImageText.CANCEL_REMAINING_OPTION) {
									System.err.println("MISSING FILE: "+path+"\nCAN'T FIND ORIGINAL FILE TO ADD TO IMPORT QUEUE");
												
									try {
										// Runs the dialog on the event dispatch thread and blocks
										// this loader until the user answers.
										SwingUtilities.invokeAndWait(cancelMessage);
										skipFlag = cancelMessage.getResult();
										if (cancelMessage.getDirectory() != null) dirToLookIn = cancelMessage.getDirectory();									
									} catch (InterruptedException ex) {
									} catch (InvocationTargetException exe) {
									}
									File newOrigFile = cancelMessage.getSelectedFile();
									// Only "Continue" with an existing chosen file queues the
									// import; skipping leaves the image waiting without a copy.
									if (skipFlag == LocateImageText.CONTINUE_OPTION && newOrigFile != null && newOrigFile.exists()) {
										item = new ImageItem(projectDir, name, importId, name, n, this); 
										
										if (importQueue == null) {
										importQueue = new ImportQueue(this);
										importQueue.start();
										importQueue.pauseQueue();
										}
										importQueue.enqueue(item, newOrigFile);
									} 
									else{
										item = new ImageItem(projectDir, name, importId, name, n, this);
										waitingFilesList.add(item);
									}
								 } else {
									item = new ImageItem(projectDir, name, importId, name, n, this);
									waitingFilesList.add(item);
								 }
							}
						} else { // in use: the image is kept without its copy, and nothing is asked
							// The else branch is taken when projectInUseFlag is true.
							item = new ImageItem(projectDir, name, importId, name, n, this);
						}
					}
					// The original path stored in the file is written back to the item whatever
					// branch built it.
					item.setOriginalFile(new File(path));
					item.updateOriginalInfo();	
				
					this.addImage(item);
					if (isTrashed) {
						trashGroup.trash(item);
					}
					count +=1;
					if (hasMemProg) memProg.setValue(count);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Starts processing once, after every legacy image has been queued.
		if (importQueue != null && !importQueue.isIdle()) {
			importQueue.pauseQueue();
			importQueue.resumeQueue();
		}
	}
	
	/**
	 * Marks each image used by a composite template; null entries in the template list are
	 * ignored.
	 */
	private void refreshImageFlags() throws Exception{
		ArrayList composites = CompositeTemplates.getCompositeImages(this);
		for(Iterator i=composites.iterator(); i.hasNext();){
			ImageItem item = (ImageItem)i.next();
			if (item != null) item.setComposite(true);
		}
	}
	
	/**
	 * Asks once whether to look for the originals, then tries each waiting item. An item is found
	 * at its recorded path, under the last chosen directory, or through a file picked in a
	 * per-item dialog. Found items get their original updated in place and are returned; null
	 * means an empty input or a declined search.
	 */
	public ArrayList locateMissingOriginals(Window imageProjectFrame, boolean importOnSelect, ArrayList waitingFilesList) {
		if (waitingFilesList == null || waitingFilesList.isEmpty()) return null;
		Window frame;
		if (imageProjectFrame == null) frame = ImageMain.mainFrame;
		else frame = imageProjectFrame;
		
		// Any answer other than OK, including closing the dialog, ends the search.
		if (JOptionPane.showConfirmDialog(frame, "This project still contains one or more\n" + 
			      "images who's originals cannot be found.\n" + 
			      "Would you like to look for these\n" + 
			      "originals now?") != JOptionPane.OK_OPTION) {
			return null;
		}
	
		LocateImageMessage cancelMessage = null;
		int skipFlag = LocateImageText.CONTINUE_OPTION;

		File dirToLookIn = null;
		ImageItem item = null;
		
		ArrayList collectSuccessful = new ArrayList();
		
		for (Iterator i = waitingFilesList.iterator(); i.hasNext();) {
			
			item = (ImageItem)i.next();
	
			File origFile = item.getOriginalFile();
			// Reusing the last chosen directory lets one pick find a whole batch of files moved
			// together.
			if (!origFile.exists() && dirToLookIn != null) origFile = new File(dirToLookIn, origFile.getName());
				
				if (origFile != null && origFile.exists()) {
						collectSuccessful.add(item);
						item.setOriginalFile(origFile);
						item.updateOriginalInfo();		
				} else {
					cancelMessage = new LocateImageMessage(frame, origFile, item, new LocateImageText(), false);
					cancelMessage.showDialog(frame);
							
					skipFlag = cancelMessage.getResult();
					// Returns what was found so far; later items keep their old originals.
					if (skipFlag == LocateImageText.CANCEL_REMAINING_OPTION)
					{
						return collectSuccessful;
					}
					if (cancelMessage.getDirectory() != null) dirToLookIn = cancelMessage.getDirectory();
							
					File newOrigFile = cancelMessage.getSelectedFile();
					if (newOrigFile != null && newOrigFile.exists()) {
						
						item.setOriginalFile(newOrigFile);
						item.updateOriginalInfo();
				 		collectSuccessful.add(item);
						
					}
				}
		}
		
		return collectSuccessful;
	
	}
		
	/**
	 * Reads the stored attributes into fields. A version that fails to parse leaves 1.0 in place.
	 * "pidcis" counts as set only for "TRUE" in any case. A check-resolution value other than
	 * "true" in any case turns the check off, while a missing value keeps the default on.
	 */
	private void readProjectAttributes(Document projectDocument) {
		this.projectName = readAttribute(projectDocument, projectNameTag);

		this.projectId = readAttribute(projectDocument, projectIdTag);
		this.labId = readAttribute(projectDocument, labIdTag);
		
		String versionStr = readAttribute(projectDocument, projectFileVersionTag);
		if (versionStr != null && !"".equals(versionStr)) {
			try {
				projectVersion = Double.parseDouble(versionStr);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		String pidcisString = readAttribute(projectDocument,pidcisTag);
		if (pidcisString != null && pidcisString.equalsIgnoreCase("TRUE")) this.pidcisFlag = true;

		// Both order numbers must be present, or parseInt throws and the open fails.
		this.orderCount = Integer.parseInt(readAttribute(projectDocument, numberOfOrdersTag));
		this.currentOrderNumber = Integer.parseInt(readAttribute(projectDocument, currentOrderNumberTag));

		String checkResolution = readAttribute(projectDocument, checkResolutionTag);
		if (checkResolution != null && !"".equals(checkResolution))
			this.checkResolution = Boolean.valueOf(checkResolution).booleanValue();
	
			 // Created after the attributes are read.
			 projectSettings = new CompositeSettings(this);
			this.setSelectedGroup(this.getAllImagesGroup());
}
	
						 
						
	/**
	 * True only when both the project flag and the application setting are on.
	 */
	public boolean isResolutionCheckEnabled() {
			if (this.checkResolution && AppSettings.isResolutionCheckEnabled()) {
			return true;
		} else {
			return false;
		}
	}
			
	/**
	 * Returns null when XmlUtil.getText throws, so a missing element shows up as null to the
	 * caller.
	 */
	private static String readAttribute(Document projectDocument, String attrName) {
		String ret = null;
		try {
			ret = XmlUtil.getText(projectDocument, attrName);
			}catch(Exception e){
				System.err.println(" THERE WAS AN ERROR OPENING THE ATTRS OF THE PROJECT IN IMAGEPROJECT.java "+e);
			}
		return ret;
	}

	/**
	 * A project without an id gets one from the clock on first request, and the project is saved
	 * with it (by the save that asks while building its document, or by a new one).
	 */
	public String getProjectId() {
		if (projectId == null) {
			projectId = String.valueOf(System.currentTimeMillis()); 
			if (!this.isSaving()) this.saveProjectAsync();
		}
		return projectId;
	}
	
	public File getDirectory() { return this.projectDir; }
	/**
	 * Created on first use with mkdir, which makes only this one folder, so the project folder
	 * must already exist.
	 */
	public File getTemplatesDir() {
		File ret = new File(projectDir, "templates");
		if (!ret.exists()) {
			ret.mkdir();
		}
		return ret; 
	}
	
	public File getLayoutsDir() { 
		File ret = new File(projectDir, "layouts");
		if (!ret.exists()) {
			ret.mkdir();
		}
		return ret; 
	}
	
	/**
	 * null if the layouts folder cannot be listed.
	 */
	public File[] listLayoutFiles() { return this.getLayoutsDir().listFiles();  }
	
	public double getVersion() {
		return this.projectVersion;
	}

	public boolean isPidcis() {
		return this.pidcisFlag;
	}
	
	public void setProjectName(String newName) { 
		this.projectName = newName; 
	}
	
	public String getProjectName() { return this.projectName; }
	public String toString() { return this.projectName; }
	
	/**
	 * Registers an image everywhere it belongs: the flat list, the id map, All Images, Ungrouped,
	 * and each auto-add ranked group, whose file is saved right away. Adding the same item twice
	 * lists it twice while the map keeps one entry.
	 */
	public void addImage(ImageItem imageItem) {
		allImages.add(imageItem);
		if(imageItem.getId().equals("-1"))
			imagesById.put(imageItem.getName(), imageItem);
		else
			imagesById.put(imageItem.getId(), imageItem);
		
		getAllImagesGroup().addImage(imageItem);
		ungroupedGroup.addImage(imageItem);
		
		// getImportQueue creates and starts a queue if there is none.
		getImportQueue().refreshQueue();

		for(Iterator i=rankedGroups.iterator(); i.hasNext();){
			RankedGroup group=(RankedGroup)i.next();
			if(group.isAutoAdd()){
				group.addImage(imageItem);
				saveGroup(group);
			}
		}
	}
	
	/**
	 * Same as addImage, but passes saveProject on to each group's add; importImageQueued passes
	 * false.
	 */
	public void addImageWithFlag(ImageItem imageItem, boolean saveProject) {
		allImages.add(imageItem);
		if(imageItem.getId().equals("-1"))
			imagesById.put(imageItem.getName(), imageItem);
		else
			imagesById.put(imageItem.getId(), imageItem);
		
		getAllImagesGroup().addImage(imageItem,saveProject);
		ungroupedGroup.addImage(imageItem,saveProject);
		
		getImportQueue().refreshQueue();

		for(Iterator i=rankedGroups.iterator(); i.hasNext();){
			RankedGroup group=(RankedGroup)i.next();
			if(group.isAutoAdd()){
				group.addImage(imageItem,saveProject);
				saveGroup(group);
			}
		}
	}
	
	/**
	 * Removes the image only from the flat list and the id map; groups keep it.
	 */
	public void removeImage(ImageItem imageItem) {
		synchronized (this) {
			allImages.remove(imageItem);
			imagesById.remove(imageItem.getId());
		}
	}
	
	public void importImage(File f, long currentTimeMillis) throws IOException, OutOfMemoryError {
		this.importImageNamed(f, f.getName(), currentTimeMillis);	
	}
	
	public ImageItem importImageNamed(File f, String displayName, long currentTimeMillis) throws IOException, OutOfMemoryError {
		return this.importImageQueued(f, displayName, currentTimeMillis, false);
	}

	/**
	 * Builds the item, queues its file for import, then registers it. Unlike the loaders, a queue
	 * created here is started without pausing. insertAtFront places it ahead of waiting items.
	 * Out-of-memory and null-pointer failures both become OutOfMemoryError, and nothing is
	 * registered.
	 */
	public ImageItem importImageQueued(File f, String displayName, long currentTimeMillis, boolean insertAtFront) throws IOException, OutOfMemoryError {
		ImageItem i = null;
		try {
			i = new ImageItem(this.projectDir, displayName, f, currentTimeMillis, this);
			// Once any imported item needs attention, the project flag stays true.
			needsAttention = needsAttention || i.needsAttention;
			
			if (importQueue == null) {
				importQueue = new ImportQueue(this);
				importQueue.start();
			}
			
			if (insertAtFront) {

				importQueue.enqueueFirst(i, f);
				
			} else {
				
				importQueue.enqueue(i, f);
				
			}
			
			
		} catch (OutOfMemoryError e) {
			i = null;
			System.err.println(" OUT OF MEMORY IMPORTING IMAGE IN IMAGE PROJECT "+e);
			throw new OutOfMemoryError(e.toString());
		} catch (NullPointerException e) {
			i = null;
			System.err.println(" OUT OF MEMEORY Resulting in images being null "+ e);
			e.printStackTrace();
			throw new OutOfMemoryError(e.toString());
		}
		
		// Lets the trash listener from loadGroups skip project saves for changes made while this
		// image is added.
		importing = true;
		this.addImageWithFlag(i, false);
		importing = false;
		
		return i;
	}
	
	/**
	 * True only when the queue reports position 0 for the item; false when no queue exists.
	 */
	public boolean isImagePending(ImageItem item ) {
		boolean ret = false;
		if (this.importQueue != null) {
			ret = (this.importQueue.getPosition(item) ==0);
		}		
		return ret;
	}
	
	public void pauseImports() {
		if (this.importQueue != null) this.importQueue.pauseQueue();
	}
	
	public void cancelImports() {
		if (this.importQueue != null) {
			this.importQueue.cancel();
			// Dropping the queue makes the next getImportQueue or import build a fresh one.
			this.importQueue = null;
		}
	}
	
	/**
	 * Does nothing when no queue exists yet, so a listener set before the first import is not
	 * kept.
	 */
	public void setImportListener(ProjectWindow pw) {
		if(this.importQueue != null) this.importQueue.setListener(pw);
	}
	
	public ImportQueue getImportQueue() {
		if(this.importQueue == null) {
			this.importQueue = new ImportQueue(this);
			importQueue.start();
		}
		return this.importQueue;
	}
	
	/**
	 * Sorts the given list by the app's sort order and direction, then keeps only the items that
	 * are in Ungrouped (null entries stay in the list). Kept items are taken out of Ungrouped and
	 * All Images without events and put back in sorted order, then each group fires one change.
	 * The caller's list is changed.
	 */
	public void sortImages(ArrayList imageItems) {
		
		Collections.sort(imageItems, new ImageGroup.CompareImages(AppSettings.getImageSortOrder(),AppSettings.getImageSortDirection()));
		
		ImageItem tmp = null;
		// Walking backwards lets items be removed by index without skipping the next one.
		for (int i=imageItems.size()-1; i>=0; i--) {
			tmp = (ImageItem)imageItems.get(i);
			if (tmp == null || ungroupedGroup.contains(tmp)) {
				ungroupedGroup.removeImage(tmp, false);
				getAllImagesGroup().removeImage(tmp, false);
			} else {
				// Example: sorted [A, B, C] with B not in Ungrouped becomes [A, C], and A then C
				// are re-added to both groups.
				imageItems.remove(i);
			}
		}

		for (int i=0; i<imageItems.size(); i++) {
			ungroupedGroup.addImage((ImageItem)imageItems.get(i), false);
			getAllImagesGroup().addImage((ImageItem)imageItems.get(i), false);
		}
		getAllImagesGroup().fireChanged();
		ungroupedGroup.fireChanged();
	}

	/**
	 * Like resumeImports, but only for the given items, and it checks just whether each original
	 * exists, not whether an imported copy is already present.
	 */
	public void resumeImportsFor(final ArrayList items) {
		Thread t = new Thread(
			new Runnable() {
				public void run() {
					ArrayList missing = new ArrayList();
					for (Iterator i = items.iterator();i.hasNext();) {
						ImageItem item = (ImageItem)i.next();
						File originalFile = item.getOriginalFile();
						
						if(!originalFile.exists()){
							missing.add(item);
						}else{
							if (importQueue == null) {
								importQueue = new ImportQueue(ImageProject.this);
								importQueue.start();
								importQueue.pauseQueue();
							}
							importQueue.enqueue(item, originalFile);
						}
					}

					if (missing.size() != 0) {
						ArrayList remap = locateMissingOriginals(null, true, missing);
						
						if (remap != null && remap.size() > 0) {
							for (Iterator i = remap.iterator();i.hasNext();) {
								ImageItem item = (ImageItem)i.next();
								if (importQueue == null) {
									importQueue = new ImportQueue(ImageProject.this);
									importQueue.start();
									importQueue.pauseQueue();
								}
								importQueue.enqueue(item, item.getOriginalFile());
							}
						}
					}
				
				if (importQueue != null && !importQueue.isIdle()) {
					importQueue.pauseQueue();
					importQueue.resumeQueue();
				}
				}
			}
		);
		t.start();

	}
	
	public CompositeSettings getProjectSettings() {
		return this.projectSettings;
	}

	/** The lock that the main window took on the project folder when it opened the project. */
	private DirectoryLock lock = null;

	public DirectoryLock getLock() {
		return this.lock;
	}

	public void setLock(DirectoryLock lock) {
		this.lock = lock;
	}

	
	/**
	 * A live view backed by the map, so it changes as images are added or removed.
	 */
	public Set getImageIds(){return this.imagesById.keySet();}
	
	/**
	 * A null id gives null without a lookup.
	 */
	public ImageItem getImageById(String id){
		ImageItem item = null;
		if(id!=null)item = (ImageItem)imagesById.get(id);
		return item;
	}
	

	public void addImportInstance(ImportInstance instance) {
		importInstances.add(instance);
	}
	
	public ArrayList getImportInstances() {
		return this.importInstances;
	}
	
	/**
	 * Collects every import-instance element anywhere in the document, skipping non-element nodes.
	 */
	public void loadImportInstances(Document projectDocument) {
		NodeList nl = projectDocument.getElementsByTagName("import-instance");
		for (int i=0; i<nl.getLength(); i++) {
			Node n = nl.item(i);
			if (!(n instanceof Element)) continue;
			Element instanceElement = (Element)n;
			this.importInstances.add(new ImportInstance(instanceElement));
		}
	}

	

	/**
	 * Loads order1.xml to orderN.xml in order; any failure aborts with a new exception carrying
	 * the message. Errors the orders report are listed in one warning dialog. Afterwards the order
	 * at currentOrderNumber becomes current, or a default order is created when there are none.
	 */
	private void loadOrders() throws Exception {
		this.loadingOrders = true;
		List badOrders = new ArrayList();
		
		for (int i=1; i<=this.orderCount; i++) {
			try {
				// loadingOrders is true here, so saveOrder calls made during loading write
				// nothing.
				Order order = new Order(this.getOrderFile(i), this);
				orders.add(order);
				badOrders.addAll(order.getErrors());
			}
			catch (Exception e){
				System.err.println(" THERE WAS AN ERROR LOADING THE ORDER FILE "+e);
				e.printStackTrace();
				
				Exception e2 = new Exception("There was an error loading your order: \n"+e.getMessage());
				e.printStackTrace();
				throw e2;
			}
		}
		this.loadingOrders = false;
		
		if (badOrders.size() > 0) {
			StringBuffer warning_text = new StringBuffer();
			warning_text.append("<html>");
			warning_text.append("One or more orders in your project could not be loaded properly<br>");
			warning_text.append("and had to be removed from your project. A possible cause of this is<br>");
			warning_text.append("that the size you ordered is no longer available through your lab.<br>");
			warning_text.append("The affected orders are:<br><br>");
			
			Iterator it = badOrders.iterator();
			while (it.hasNext()) {
				warning_text.append(it.next());
				warning_text.append("<br>");
			}
			
			// One column filling the width and two rows, preferred then fill; the warning label
			// goes in cell 0,0.
			double f[] = {TableLayout.FILL};
			double g[] = {TableLayout.PREFERRED, TableLayout.FILL};
			double b[][] = {f, g};
			TableLayout layout = new TableLayout(b); 			

			
			JPanel outP = new JPanel(layout);
			outP.add(new JLabel(warning_text.toString()), "0,0");
			JScrollPane scroll = new JScrollPane(outP);
			// Caps the dialog at 125 pixels tall so a long list scrolls.
			scroll.setPreferredSize(new Dimension(scroll.getPreferredSize().width, 125));
			scroll.setBorder(BorderFactory.createEmptyBorder());
			
			JOptionPane.showMessageDialog(ImageMain.mainFrame, 
							scroll, 
							"Orders Removed", 
							JOptionPane.WARNING_MESSAGE);
		}
		
		if (orders.size() > 0 ) {
			// currentOrderNumber is 1-based, hence the minus one: number 2 picks orders.get(1).
			currentOrder = (Order)orders.get(currentOrderNumber -1);
		} else {
			this.currentOrderNumber--;
			// createOrder then sets both orderCount and currentOrderNumber to 1, making Order1
			// current.
			createNewOrderDefault(true);
		}
	}
	
	public void createNewOrderDefault(boolean makeActive) {
		// Example: with 2 orders the name is "Order3".
		this.createOrder("Order"+(orderCount+1), makeActive);
	}
	
	/**
	 * The count is raised first, so the new order's number equals orderCount. For example, with 2
	 * orders the new one is number 3, written to order3.xml, whether or not it is made current.
	 */
	public void createOrder(String orderName, boolean makeActive) {
		this.orderCount +=1;
		Order order = new Order(this.orderCount, orderName, this);
		if (makeActive) {
			this.currentOrderNumber = this.orderCount;
			this.currentOrder = order;
		}

		// A failed build shows a dialog, and the write below still runs.
		Document tempDoc = null;
		try {
			tempDoc = order.buildLabDocument(this);
		} catch (Exception e) {
			JOptionPane.showMessageDialog(null, 
						"<html>There was an error saving the newly created order. <p>" +
						"Please report this following error to Brightframe ASAP: <p><p>"+e);
		}
		// Written at the order's own number, whether or not it became current.
		this.writeDocument(tempDoc, this.getOrderFile(order.getOrderNumber()));
		this.orders.add(order);
	}

	/**
	 * Adds an already-built order as number orderCount plus 1 and writes it. saveOrderDocument
	 * always writes at currentOrderNumber, so for an inactive order the number is swapped in for
	 * the write and then restored. Example: 3 orders, current 2, makeActive false gives
	 * order4.xml, and current stays 2.
	 */
	public File saveOrderFile(Order newOrder, boolean makeActive) {
		Document tempDoc = null;
		File file;
			
		this.orderCount +=1;
		
		if(makeActive){
			this.currentOrderNumber = this.orderCount;
			this.currentOrder = newOrder;
		
			try {
				tempDoc = this.currentOrder.buildLabDocument(this);
			} catch (Exception e) {
				JOptionPane.showMessageDialog(null, 
							"<html>There was an error saving the newly created order. <p>" +
							"Please report this following error to Brightframe ASAP: <p><p>"+e);
			}
			file = saveOrderDocument(tempDoc);
			this.orders.add(this.currentOrder);
		}else{
			int oldOrderNumber=this.currentOrderNumber;
			this.currentOrderNumber=this.orderCount;
			try {
				tempDoc = newOrder.buildLabDocument(this);
			} catch (Exception e) {
				e.printStackTrace();
			}
			file = saveOrderDocument(tempDoc);
			this.orders.add(newOrder);
			this.currentOrderNumber=oldOrderNumber;
		}
		
		return file;
	}
	
	public Order getCurrentOrder() { return this.currentOrder; }
	
	/**
	 * Returns null for a null name. Orders are loaded first when there is no current order. The
	 * first order whose name matches regardless of case is returned.
	 */
	public Order findOrderByName(String name) throws Exception{
		if(name==null){
			return null;
		}else{
			if(this.currentOrder==null){
				loadOrders();
			}
			
			if(orders==null){
				return null;
			}else{
				for(Iterator i=this.orders.iterator(); i.hasNext();){
					Order order=(Order)i.next();
					if(order.getOrderName().equalsIgnoreCase(name)){
						return order;
					}
				}
				return null;
			}
		}
	}
	

	/**
	 * Accepts only Order objects; anything else, including null, gives false and changes nothing.
	 */
	public boolean selectOrder(Object o){
		synchronized(orders){
			if(o instanceof Order){
				this.currentOrder=(Order)o;
				// An order not in the list has index -1, which makes the number 0.
				this.currentOrderNumber=orders.indexOf(this.currentOrder)+1;
				fireOrderChanged();
				return true;
			}else{
				return false;
			}
		}
	}

	/**
	 * Does nothing while orders load. Otherwise listeners hear of the change before the file is
	 * written at the order's own number, and write errors are only printed.
	 */
	public void saveOrder(Order order){
		if(loadingOrders){
			return;
		}else{
			fireOrderChanged();
		}
		try {
			this.writeDocument(order.buildLabDocument(this), this.getOrderFile(order.getOrderNumber()));
		} catch(Exception e){
			System.out.println("ERROR SAVING ORDER "+e);
			e.printStackTrace();
		}
	}

	/**
	 * Files are named order<N>.xml directly in the project folder; the folder is created if the
	 * file is absent.
	 */
	public File getOrderFile(int orderNumber){
		File file=new File(this.projectDir, "order"+orderNumber+".xml");
		if(!file.exists()){
			file.getParentFile().mkdirs();
		}
		return file;
	}
	
	public File saveOrderDocument(Document tempDoc) {
		File file = this.getOrderFile(currentOrderNumber);
		writeDocument(tempDoc, file);
		return file;
	}
	
	/**
	 * Shares the project monitor with saving, so order writes and project saves do not overlap.
	 * The document must be a Crimson XmlDocument, as the cast requires.
	 */
	public synchronized void writeDocument(Document document, File file) {
		try {
			OutputStream o = new FileOutputStream(file);
			((XmlDocument)document).write(o);
			o.flush();
			o.close();
		} catch (IOException e) {
			System.err.println("COULD NOT SAVE THE ORDER FILE BECAUSE "+e);
			e.printStackTrace();
		}
	}
	
	public int getCurrentOrderNumber() { return this.currentOrderNumber; }
	public int getOrderCount() { return this.orderCount; }

	/**
	 * Maps each order to its quantity list for this image and crop, leaving out orders with no
	 * entries.
	 */
	public HashMap getOrdersForImage(ImageItem imageItem, CropMask mask) {
		HashMap ret = new HashMap();
		Order order = null;
		ArrayList setOrders = null;
		for (Iterator i = orders.iterator();i.hasNext();) {
			order = (Order)i.next();
			setOrders = order.getQuantitiesForCrop(imageItem, mask);
			if (setOrders.size() > 0) {
				ret.put(order,setOrders);
			}
		}
		return ret;
	}
	
	/**
	 * Rewrites each order from which the crop was removed. The file number comes from the order's
	 * 1-based position in the list: a change to the third order rewrites order3.xml.
	 */
	public void removeCropSetOrders(ImageItem imageItem, CropMask mask) {
		int orderNumber = 1;
		Order order = null;
		for (Iterator i = orders.iterator();i.hasNext();) {
			order = (Order)i.next();
			if (order.removeCrop(imageItem, mask)) {
				try {
					this.writeDocument(order.buildLabDocument(this), this.getOrderFile(orderNumber));
				} catch (Exception e) {
					System.err.println(" COULD NOT SAVE ORDER FILE WHEN REMOVING ALL CROP SET ORDERS BECAUSE "+e);
				}
			}
			orderNumber++;
		}
	}

	public ArrayList getOrders() {
		return orders;
	}

	// Projection sales: the images the projection screen goes through

	/** The images of the group shown on the light table (all images when none is), for the projection screen. */
	public OrderList getOrderList() {
		// Falls back to All Images when no group is selected.
		return new OrderList(selectedGroup != null ? selectedGroup : allImagesGroup);
	}

	/** Images to order, in their group's order (the light table's selection is among them, even in the Trash). */
	public class OrderList {
		private ImageGroup group;

		OrderList(ImageGroup group) {
			this.group = group;
		}

		/**
		 * Returns a new array, so later changes to the group do not alter it.
		 */
		public ImageItem[] getOrders() {
			return (ImageItem[]) group.getImages().toArray(new ImageItem[0]);
		}
	}

	/** Tells the views that the order (the order view) and, with groups, the groups (the light table) changed. */
	public void refresh(boolean groups) {
		if (groups) refreshGroups();
		fireOrderChanged();
	}
	
	public ImageGroup getTrashGroup() { return trashGroup; }	
	public ImageGroup getAllImagesGroup() { return allImagesGroup; }
	
	public ArrayList getFolios(){
		return folios;
	}

	public void clearFolios(){
		folios.clear();
	}
	
	/**
	 * An equal package already in the list is replaced in place. For example, [P, Q] plus Q2 equal
	 * to Q gives [P, Q2, Q] after the insert at index 1, then [P, Q2] once index 2 is removed.
	 */
	public void addFolio(PrintPackage printPackage){
		if (!folios.contains(printPackage)) {
			folios.add(printPackage);
		} else {
			int insertAt = folios.indexOf(printPackage);
			folios.add(insertAt, printPackage);
			folios.remove(insertAt + 1);
		}
	}
	
	/**
	 * The loop runs to the end, so with duplicate names the last match wins; null if none matches.
	 */
	public PrintPackage findFolioByName(String name) {
		PrintPackage folio = null;
		for (int i = 0; i < folios.size(); i++) {
			PrintPackage cur = (PrintPackage)folios.get(i);
			if (cur.getName().equals(name)) {
				folio = cur;
			}
		}
		return folio;
	}
	
	/**
	 * Replaces the list reference, so later folio changes go to the caller's list.
	 */
	public void setFolios(ArrayList ar){
		folios = ar;
	}
	
	public void addImageGroupListener(ImageGroupListChanged listener){
		this.imageGroupListeners.add(listener);
	}
	
	public void setSelectedGroup(ImageGroup group) {
		selectedGroup = group;
	}

	public ImageGroup getSelectedGroup() {
		return selectedGroup;
	}
	
	public ImageGroup getUngroupedGroup() {
		return ungroupedGroup;
	}

	/**
	 * False when an equal group exists or the name shows as "All Images".
	 */
	public boolean createGroupNamed(String name) {
		return this.addGroup(new ImageGroup(name, this));
	}
	
	public boolean addGroup(ImageGroup group) {
		return this.addGroupOption(group, true);
	}
	
	/**
	 * Refuses duplicates and any group shown as "All Images". An accepted group saves its own file
	 * and refreshes Ungrouped on every change. Loading passes writeToFile false because the file
	 * already exists.
	 */
	public boolean addGroupOption(ImageGroup group, boolean writeToFile) {
		if(!userGroups.contains(group) && !group.toString().equals("All Images")){
			group.addListener(new ImageGroup.ImageGroupListener(){
					public void groupChanged(ImageGroup group){
						saveGroup(group);
						refreshGroups();
					}
			});
			
			userGroups.add(group);
			Collections.sort(userGroups, new RankedGroup.RankedComparator());
			
			if (writeToFile) this.saveGroup(group);
			fireImageGroupListChanged();
			return true;
		} else {
			return false;
		}
	}
	
	public boolean addRankedGroup(RankedGroup group) {
		return addRankedGroupOption(group, true);
	}
	
	/**
	 * The ranked counterpart of addGroupOption, keeping rankedGroups sorted with the same
	 * comparator.
	 */
	public boolean addRankedGroupOption(RankedGroup group, boolean writeToFile) {
		if(!rankedGroups.contains(group) && !group.toString().equals("All Images")){
			group.addListener(new ImageGroup.ImageGroupListener(){
					public void groupChanged(ImageGroup group){
						saveGroup(group);
						refreshGroups();
					}
			});
			
			rankedGroups.add(group);
			Collections.sort(rankedGroups, new RankedGroup.RankedComparator());
			
			if (writeToFile) this.saveGroup(group);
			fireImageGroupListChanged();
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Only Ungrouped is refreshed.
	 */
	public void refreshGroups(){
		ungroupedGroup.refresh();
	}
	
	/**
	 * The file name is the group name made file-safe by FileUtils.toFileName, in the groups
	 * folder.
	 */
	private File getGroupFile(ImageGroup group){
		File file=new File(getGroupsDir(), FileUtils.toFileName(group.getName()));
		return file;
	}

	/**
	 * Failures are only printed, so a group change may not reach disk.
	 */
	private void saveGroup(ImageGroup group){
		try {
			Document doc=group.toDocument();
			OutputStream o=new FileOutputStream(getGroupFile(group));
			((XmlDocument)doc).write(o);
			o.flush();
			o.close();
	  	} catch(Exception e){
	  		e.printStackTrace();
	  	}
	}
	
	/**
	 * The group leaves userGroups only when its file was deleted; ranked groups are not removed
	 * from rankedGroups here.
	 */
	public boolean deleteGroup(ImageGroup group){
		boolean success=getGroupFile(group).delete();
		if(success){
			userGroups.remove(group);
			fireImageGroupListChanged();
		}
		return success;
	}
	
	public Object[] getGroups(){
		return userGroups.toArray();
	}
	
	/**
	 * User groups in sorted order, followed by Ungrouped.
	 */
	public Object[] getAllGroups(){
		ArrayList ret = new ArrayList();
		Object[] groups = userGroups.toArray();
		for (int i=0; i<groups.length; i++) {
			ret.add(groups[i]);
		}
		ret.add(ungroupedGroup);
		return ret.toArray();
	}
	
	/**
	 * Looks in user groups first, then ranked groups, then the fixed names, so a user group named
	 * "Trash" hides the trash group.
	 */
	public ImageGroup findGroupByName(String name){
		Object[] groups=userGroups.toArray();
		for(int i=0; i<groups.length; i++){
			ImageGroup group=(ImageGroup)groups[i];
			if(name.equals(group.getName())){
				return group;
			}
		}
		
		groups=rankedGroups.toArray();
		for(int i=0; i<groups.length; i++){
			ImageGroup group=(ImageGroup)groups[i];
			if(name.equals(group.getName())){
				return group;
			}
		}

		if("All Images".equals(name)){
			return this.getAllImagesGroup();
		} else if("Composite Images".equals(name)){
			return this.getCompositeGroup();
		} else if("Trash".equals(name)){
			return this.getTrashGroup();
		} else if("Ungrouped".equals(name)){
			return this.getUngroupedGroup();
		}

		return null;
	}
	
	/**
	 * mkdirs runs on every call, so the folder exists before any group file is read or written.
	 */
	private File getGroupsDir(){
		File file=new File(this.projectDir, "groups");
		file.mkdirs();
		return file;
	}
	
	private File getLastAccessedGroupFile(){
		return new File(getGroupsDir(), "LastAccessedGroup");
	}
	
	/**
	 * Cached after the first read; only the file's first line is used. With no file or an empty
	 * one it falls back to "Ungrouped".
	 */
	public String getLastAccessedGroup(){
		if(lastAccessedGroup==null){
			try{
				BufferedReader reader=new BufferedReader(new FileReader(getLastAccessedGroupFile()));
				lastAccessedGroup=reader.readLine();
			}catch(IOException e){
				// ignore
			}
		}
		if(lastAccessedGroup==null){
			lastAccessedGroup="Ungrouped";
		}
		return lastAccessedGroup;
	}
	
	/**
	 * Writes only when the name differs from the cached one; write errors are ignored, but the
	 * cache already holds the new name.
	 */
	public void setLastAccessedGroup(String group){
		if(group!=null && !group.equals(lastAccessedGroup)){
			lastAccessedGroup=group;
			try{
				BufferedWriter writer=new BufferedWriter(new FileWriter(getLastAccessedGroupFile()));
				writer.write(group);
				writer.flush();
				writer.flush();
				writer.close();
			}catch(IOException e){
				// ignore
			}
		}
	}

	public GroupComboBox createComboBox(boolean includeComposites, boolean includeTrash) {
		return this.createComboBoxColored(includeComposites, includeTrash, GroupComboBox.DEFAULT_BACKGROUND, GroupComboBox.DEFAULT_FOREGROUND);
	}
	
	public GroupComboBox createComboBoxColored(boolean includeComposites, boolean includeTrash, Color bkgrnd, Color frgrnd) {
		GroupComboBox combo = new GroupComboBox();
		this.populateComboBox(combo, includeComposites, includeTrash); 
		return combo;
	}

	public void populateComboBox(GroupComboBox combo, boolean includeComposites, boolean includeTrash) {
		this.populateComboBoxColored(combo, includeComposites, includeTrash, GroupComboBox.DEFAULT_BACKGROUND, GroupComboBox.DEFAULT_FOREGROUND);
	}
	
	/**
	 * Rebuilds the list in this order: All Images; ranked groups (ranking only); user groups;
	 * Ungrouped; Composite Images when asked and not empty; the album group; Trash when asked.
	 * Separators follow All Images, the ranked block and the user block when ranking is on. The
	 * previous selection is restored when still present, otherwise the first item.
	 */
	public void populateComboBoxColored(GroupComboBox combo, boolean includeComposites, boolean includeTrash, Color bkgrnd, Color frgrnd) {
		// Read before the items are removed, since removal loses the selection.
		ImageGroup oldSelection = (ImageGroup)combo.getSelectedItem();

		combo.setDefaultBackground(bkgrnd);
		combo.setDefaultForeground(frgrnd);
			
		combo.removeAllItems();

		combo.resetItemStyles();
		combo.addItem(this.allImagesGroup);
				
		if ( ImageMain.rankingEnabled ) combo.setSeparator(combo.getLastIndex(),true);
		
		if ( ImageMain.rankingEnabled ) {
			for(Iterator i=this.rankedGroups.iterator(); i.hasNext();){
				combo.addItem(i.next());
				// Ranked entries get a light grey background and black text so they stand apart
				// from user groups.
				combo.setItemBackground(combo.getLastIndex(), new Color(240,240,240));
				combo.setItemForeground(combo.getLastIndex(), Color.black);
			}	
		if ( this.rankedGroups.size() > 0 ) combo.setSeparator(combo.getLastIndex(), true);
		}

		for(Iterator i=userGroups.iterator(); i.hasNext();){
			combo.addItem(i.next());
		}			
		if ( this.userGroups.size() > 0 ) if(ImageMain.rankingEnabled) combo.setSeparator(combo.getLastIndex(),true);
		
		combo.addItem(ungroupedGroup);
		
		if (includeComposites && compositeGroup.getImages().size() > 0) {
			combo.addItem(compositeGroup);
		}
		
		combo.addItem(albumGroup);
	
		if(includeTrash)combo.addItem(trashGroup);
		
		if (oldSelection != null) {
			combo.setSelectedItem(oldSelection);
			// setSelectedItem leaves no selection when the old group is gone, so the first item is
			// picked instead.
			if (combo.getSelectedItem() == null) combo.setSelectedIndex(0);
		} else {
			combo.setSelectedIndex(0);
		}		
	}
	
	public JMenu createRankingMenu(Component parent, ImageGroup target, ImageItem[] items) {
		return createRankingMenuOption(parent,target,items,false);
	}
	/**
	 * Adds one menu item per ranked group; a click adds the items to that group unless the items
	 * are null or the group is the target. The wait cursor shows during the add, and the parent is
	 * repainted when asked.
	 */
	public JMenu createRankingMenuOption(Component parent, ImageGroup target, ImageItem[] items,boolean repaintAfterClick) {
		JMenu rankMenu = new JMenu("Ranking");
		ButtonGroup rankGroup = new ButtonGroup();

		for(Iterator i=this.rankedGroups.iterator(); i.hasNext();){
			final RankedGroup rankedGroup = (RankedGroup)i.next();
			JMenuItem rankItem = new JMenuItem(rankedGroup.getName());
			rankItem.addActionListener( 
				new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						if (items != null && rankedGroup != target) {
							parent.setCursor(new Cursor(Cursor.WAIT_CURSOR));
							rankedGroup.addImages(items);
							if(repaintAfterClick)parent.repaint();
							parent.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
						 }
					} 
				}
			 );			
			rankGroup.add(rankItem);
			rankMenu.add(rankItem);
		}
		return rankMenu;
	}

	/**
	 * Builds groups from the groups folder, skipping LastAccessedGroup. Each file's name prefix
	 * picks the group type, and each failing file is printed and skipped. The album and composite
	 * groups come next, then the default ranked groups, and last the listeners that save the trash
	 * and All Images groups.
	 */
	private void loadGroups() {
		File[] groupFiles = getGroupsDir().listFiles();

		boolean hasMemProg = progressMonitor != null;
		if (hasMemProg) {
			progressMonitor.setValue(0);
			progressMonitor.setMaximum(groupFiles.length);
			progressMonitor.setMessage("Loading Groups...");
		}
		
		for(int i=0; i<groupFiles.length; i++){
			File groupFile = groupFiles[i];
			if (!"LastAccessedGroup".equals(groupFiles[i].getName())) {
				try{
					// Both "Ranking - " and "Album - " files go into rankedGroups.
					if (groupFile.getName().startsWith("Ranking - ") && groupFile.getName().endsWith("")) {
						addRankedGroupOption(new RankedGroup(groupFile, this), false);	
					} else if (groupFile.getName().startsWith("Album - ") && groupFile.getName().endsWith("")) {
						addRankedGroupOption(new AlbumGroup(groupFile, this), false);	
					} else {
						addGroupOption(new ImageGroup(groupFile, this), false);
					}
					if (hasMemProg) progressMonitor.setValue(i+1);
				}catch(Exception e){
					System.err.println(e);
				}
			}
			// From 1.3 on, the "All Images" file also holds the All Images group's content.
			if (this.getVersion() >= VERSION_1_3 && groupFile.getName().equals("All Images") ) {
				this.getAllImagesGroup().load(groupFile, this);
			}
		}
		
		// Runs after all files are read, so every group is complete before its images are
		// resolved.
		for(Iterator i=userGroups.iterator(); i.hasNext();){
			((ImageGroup)i.next()).resolveImages();
		}

		for(Iterator i=rankedGroups.iterator(); i.hasNext();){
			((ImageGroup)i.next()).resolveImages();
		}

		this.albumGroup = new RootGroup(this);
		this.compositeGroup = new CompositeGroup(this);

		// A default already in rankedGroups is refused by addRankedGroup.
		Set groups = RankedGroup.loadDefaults(this);
		for (Iterator j = groups.iterator(); j.hasNext(); ) {
			RankedGroup g = (RankedGroup)j.next();
			if (!userGroups.contains(g)) addRankedGroup(g);
		}
		
		// Trash changes save the project file, except during an import or while the group itself
		// is loading.
		trashGroup.addListener(new ImageGroup.ImageGroupListener(){
			public void groupChanged(ImageGroup group){
				if (!importing && !group.loading) {
					saveProjectAsync();
				}
			}
		});
		
		// From 1.3 on only the group file is written; older projects keep their image list in the
		// project file and so need a full save.
		getAllImagesGroup().addListener(new ImageGroup.ImageGroupListener(){
			public void groupChanged(ImageGroup group){
				if(getVersion()>=VERSION_1_3){
					saveGroup(group);
					
				}else{
					saveProjectAsyncFull();
				}
				refreshGroups();
			}
		});
	}
	
	/**
	 * Goes by each image's own trashed flag over the flat list; buildSaveDocument syncs these
	 * flags with the trash group.
	 */
	private ArrayList getImagesByTrashState(boolean trashState) {
		ArrayList ret = new ArrayList();
		Iterator i = allImages.iterator();
		ImageItem item = null;
		while (i.hasNext()) {
			item = (ImageItem)i.next();
			if (item.isTrashed() == trashState) {
				ret.add(item);
			}
		}
		return ret;
	}
	
	public ArrayList getTrashedImages() {
		return getImagesByTrashState(true);
	}
	
	public Thread startTrashJob(ImageItem image) {
		return ((TrashGroup)this.getTrashGroup()).createTrashJob(image);
	}

	public ImageGroup getAlbumGroup() {
		return albumGroup;
	}
	
	public ImageGroup getCompositeGroup() {
		return compositeGroup;
	}
	
	public ArrayList getRankedGroups() {
		return this.rankedGroups;
	}
	
	/**
	 * Returns the All Images group's list, not the flat allImages list.
	 */
	public ArrayList getAllImages(){
		return getAllImagesGroup().getImages();
	}

	/**
	 * Static, so this changes the setting for every project.
	 */
	public void setWarnOnLabMismatch(boolean val) {
		warnOnLabMismatch = val;
	}
	
	public void setLab(Lab lab) {
		this.lab = lab;
	}
	
	public String getLabId() {
		return this.labId;
	}
	
	public Lab getLab() { return lab; }
	

	/**
	 * In PIDCIS mode the lab comes from cislab.xml in the project folder, downloaded first when
	 * missing unless the lab id is the one excluded value. Outside that mode, or when no lab was
	 * found, or in multi-lab mode, the registry is asked by id. checkLabLinkage then runs on
	 * either path.
	 */
	private void loadLab() throws HaltOpenProjectException {
		if (ImageMain.IS_PIDCIS) {
			try {
				File f=new File(this.getDirectory(),"cislab.xml");
				
				if (!f.exists() && !"997421".equals(this.labId) ){
					downloadCatalog();
				}
				
				if(f.exists()) {
					Document labDoc = XmlUtil.parse(f);
					this.setLab(new Lab(labDoc));
				}
			} 
			catch(HaltOpenProjectException e){
				// A cancelled download stops the open; any other failure is printed and falls
				// through to the registry lookup.
				throw e;
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		if (this.lab == null || ImageMain.multiLabMode) {
			if (progressMonitor != null) {
				progressMonitor.setMaximum(1);
				progressMonitor.setValue(0);
				progressMonitor.setMessage("Loading Lab Information...");
			}
			this.lab = LabRegistry.getInstance().getLabById(this.labId);
			
			if (this.lab != null) {
				ImageMain.mainFrame.refreshLab();
			}
			if (progressMonitor != null) progressMonitor.setValue(1);
			this.checkLabLinkage();
		}else{
			this.checkLabLinkage();
			// Only a lab found in the project's own catalog gets the project attached here.
			this.lab.attachProject(this);
		}
	}
	
	/**
	 * Downloads the catalog zip for labId into the temp folder and unzips it into the project
	 * folder, with a wait dialog on screen. A failure deletes the zip, shows the error and stops
	 * the open. On success the zip and two image files are removed and lab.xml becomes cislab.xml,
	 * the file loadLab reads.
	 */
	private void downloadCatalog() throws HaltOpenProjectException {
		ProgressDialog waitDialog = null;
		
		Window w=(progressMonitor==null ? ImageMain.mainFrame : SwingUtilities.getWindowAncestor(progressMonitor));
		if(w instanceof JDialog){
			waitDialog = new ProgressDialog((JDialog)w,
								    "Downloading product catalog...", 
									"Please wait while we download the corresponding catalog...",
									IconLoader.getIcon("hourglass.gif"), true);
		}else{
		waitDialog = new ProgressDialog((JFrame)w,
								    "Downloading product catalog...", 
									"Please wait while we download the corresponding catalog...",
									IconLoader.getIcon("hourglass.gif"));
		}
		
		File cisZipTarget = new File(AppSettings.getTempDir(), labId+".zip");
		// The lab id goes in as the "lid" query value after the base catalog URL.
		String catalogURL = HttpUtil.getCatalogUrl()+"lid="+labId;
		try {
			HttpUtil.download(new URL(catalogURL),cisZipTarget);
			FileUtils fileUtils = new FileUtils();
			fileUtils.unzip(cisZipTarget, this.getDirectory(), null);
		} catch (Exception e) {
			FileUtils.deleteFile(cisZipTarget);
			e.printStackTrace();
			String errorMsg = "" +
				"<html>There was a problem downloading the catalog necessary to <br>" +
				"open this project in Production Studio.<br><br>" +
				"Please make sure that you are connected to the Internet <br>" +
				"and that your firewall is not blocking Internet access. <br><br>" +
				"If this problem persists, please report the following <br>" +
				"message to Brightframe: <br><br>"+e.toString();
			JOptionPane.showMessageDialog(ImageMain.mainFrame, errorMsg, "Problem Downloading Catalog", JOptionPane.ERROR_MESSAGE, null);
			throw new HaltOpenProjectException();
		} 
		finally {
			// Runs on success and failure, so the wait dialog always closes.
			waitDialog.dispose();
		}
		
		cisZipTarget.delete();
		new File(this.getDirectory(), "lab_splash_screen.gif").delete();
		new File(this.getDirectory(), "lab_logo.gif").delete();
		new File(this.getDirectory(), "lab.xml").renameTo(new File(this.getDirectory(),"cislab.xml"));
	}
	
	/**
	 * Outside PIDCIS mode, the registry's lab replaces the project's. A PIDCIS project with one of
	 * the two listed lab ids is opened only after the user agrees to bind it to a lab. In
	 * multi-lab mode a missing lab stops the open; otherwise a warning is shown when the stored
	 * lab id differs from the lab's.
	 */
	private void checkLabLinkage() throws HaltOpenProjectException {
		if (!ImageMain.IS_PIDCIS && LabRegistry.getInstance().hasLab()) {
			this.setLab(LabRegistry.getInstance().getLab());
		}
		
		if (!ImageMain.IS_PIDCIS && this.isPidcis() && (this.labId.equals("997421") || this.labId.equals("1"))) {
			String labString = "which you will select in the next step";
			if (lab != null) labString = lab.getName();
			
				String question = "<html>Please Note: This project was created in Production Studio. If you wish to open<p>" +
								  "the project in "+ImageMain.PRODUCT_NAME+", the project will permanently be linked to your current<p>"+
								  "lab, "+labString+". The project will still be accessible in Production<p>" +
								  "Studio, but in Digital Studio it will only open with the aforementioned lab from here on. If you would<p>"+
								  "like to continue with this, and plan on sending any and all future orders from this project to this<p>" +
								  "lab, click Continue below, otherwise please click Cancel.<p>";
				
				String[] options = new String[] {"Continue", "Cancel"};
				String title = "This Production Studio Project Is About To Be Linked to";
				if(lab != null ) {
					title+=": "+lab.getName();
				} else {
					title+=" a Lab";
				}
				
				
				int selection = JOptionPane.showOptionDialog(ImageMain.mainFrame, question, title, JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[1]);
				
				
			
				// Option 0 is "Continue"; Cancel or closing the dialog (-1) stops the open.
				if (selection != 0) {
				throw new HaltOpenProjectException();
			} else {
				
				if(this.lab == null) {
					LabSelectionDialog lsd = new LabSelectionDialog(ImageMain.mainFrame, projectName);
					this.lab = lsd.getSelectedLab();
				}
				
				if (this.lab == null) {
					throw new HaltOpenProjectException();
				} else {
					// The relink is saved in several places: the listing, the project's catalog
					// copy and, through relinked, the project file.
					this.labId = this.lab.getId();
					this.relinked = true;
					
					ProjectListing.updateLabId(this.getDirectory().getName(), this.labId);					
					this.saveCatalog(this.labId);
					
					// Marks the images' lab preferences for the rewrite in
					// updatePhotographerPrefs.
					this.needsPrefsUpdate = true;
				}
			}			
		} else {
			
			if(ImageMain.multiLabMode && lab == null) {
				String message = "<html>Please Note: This project was created with a lab that you do<p>"+
								 "not have downloaded. In order to use this project, you must<p>"+
								 "go into Setup -> Preferences, select Projection from the<p>"+
								 "list, and click on the \"Find More Labs\" button. From this<p>"+
								 "screen, select the necessary lab and click \"Add Selected Lab.\"";
				
				DialogUtils.showMessage(ImageMain.mainFrame, message, "Lab Not Available", JOptionPane.WARNING_MESSAGE);
				
				throw new HaltOpenProjectException();
			}
			
			if(!ImageMain.IS_PIDCIS) {

           // No warning when there is no lab or no stored id, when warnings are off, or when the
           // ids match.
           if (this.lab == null || !warnOnLabMismatch) return;
						if (this.labId == null) return;
						if ( this.labId.equals(this.lab.getId()) ) return; // ids match, ok to open

						DialogUtils.showMessage(ImageMain.mainFrame, 
							"<html>Please Note: This project appears to have been created with a different <p>"+
											 "lab's software. Continuing to use this project may cause data corruption <p>"+
											 "resulting in errors from your lab. It is highly recommended that you <p>"+
											 "close this project and recreate it under this lab's software.",
						"Project and lab mismatch", JOptionPane.WARNING_MESSAGE);
				}
		}
	}
	
	/**
	 * Writes the registry's document for the lab as cislab.xml in the project folder; failures are
	 * printed only.
	 */
	private void saveCatalog(String labId) {
		try {
			Document labDocument = LabRegistry.getInstance().loadLab(labId);
	
			File dir = this.getDirectory();
			File labFile = new File(dir, "cislab.xml");
			if (labFile != null) {
				OutputStream o = new FileOutputStream(labFile);
				((XmlDocument)labDocument).write(o);
				o.flush();
				o.close();
			} else {
				System.err.println("ERROR: Unable to save new CIS catalog file");
			}
		} catch (Exception e) {
			System.err.println("ERROR: Exception caught when saving new CIS catalog file:");
			e.printStackTrace();
		}
	}
	
	/**
	 * For each image with lab preferences, CropService entries whose id is one of two fixed values
	 * get the current lab's black-and-white or sepia id. The file is rewritten only when an id
	 * changed. Entries with no text or no id child are skipped.
	 */
	private void updatePhotographerPrefs() {
		
		ArrayList allImages = this.getAllImages();
		for (Iterator i = allImages.iterator();i.hasNext();) {
			ImageItem item = (ImageItem)i.next();
			if (item.hasLabPrefs()) {
				try {
					
					boolean updateFile = false;
					
					Document doc = item.getLabPrefs();
					
					if (doc != null) {
						NodeList nl = doc.getElementsByTagName("CropService");
						for (int j=0; j<nl.getLength(); j++) {
							Element e = (Element)nl.item(j);
							String serviceName = XmlUtil.getText(e);
							
							if (serviceName == null) continue;
							
							Node n = e.getElementsByTagName("id").item(0);
							if (n == null) continue;
							String serviceId = XmlUtil.getText((Element)n);
							
							if (serviceId.equals("BW4829563827")) {
								n.getFirstChild().setNodeValue(lab.getBlackAndWhiteId());
								updateFile = true;
								
							} else if (serviceId.equals("SEP7721937435")) {
								n.getFirstChild().setNodeValue(lab.getSepiaId());
								updateFile = true;
								
							}
						}
					}
					
					if (updateFile) {
							File photProps = item.getLabPrefsFile();
							if (photProps != null) {
								OutputStream o = new FileOutputStream (photProps);
								((XmlDocument)doc).write(o);
								o.flush();
								o.close();
							} else {
								System.err.println("ERROR: Unable to save photographer lab prefs file.");
							}
					}
					
				} catch (ParserConfigurationException e) {
					e.printStackTrace();
				} catch (SAXException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
	}
	
	public File getLabDir() {
		return new File(this.projectDir, "lab");
	}
		
	public ArrayList getAvailableSizes(boolean ignoreSizeFilters) {
		return getAvailableSizesFor(ignoreSizeFilters,OrderManager.getDefault());
	}
	/**
	 * Builds the sizes offered for an order from the lab's sizes and a price list of overrides. An
	 * enabled entry sets the price on the lab's own size object, a disabled one removes the size,
	 * and a size with no entry keeps its lab price. Lab packages are collected into the folios.
	 * With no lab the result is empty.
	 */
	public ArrayList getAvailableSizesFor(boolean ignoreSizeFilters, OrderManager forAnOrder) {
		
		if (this.lab == null) return new ArrayList();
		
		// Without a price list in the project settings, the lab's default is used and the settings
		// are saved afterwards.
		String priceListUrl = this.projectSettings.getPriceListUrl();
		boolean updatePrefs = false;
		if (priceListUrl == null || "".equals(priceListUrl)) {
			priceListUrl = this.lab.getDefaultPriceListUrl();
			updatePrefs = true;
		}
		
		PriceList pblackList = PriceList.find(this.lab, priceListUrl);
		// Falls back to the lab's first price list, and builds a new one from the lab's sizes only
		// when the lab has none.
		if (pblackList == null && PriceList.hasLists(this.lab) ) pblackList = PriceList.getFirst(this.lab);
		if (pblackList == null ) {
			try {
				 pblackList = PriceList.create(this.lab.getSizes(), this.lab, this);
				
				updatePrefs = true;
				this.lab.setPriceListUrl(pblackList.getId());
				this.lab.save();
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		if (updatePrefs) {
			try {
				this.projectSettings.setPriceListUrl(pblackList.getId());
				this.projectSettings.save();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		if (pblackList == null || pblackList.getLab() != this.lab) {
			System.out.println("SHOULD NEVER HAPPEN: ImageProject getAvailableSizes");
			return new ArrayList();
		}
		
		// Price entries keyed by PrintSize.getKey, so the lab size and its override are matched by
		// key.
		Map blackSizeMap = new HashMap();
		ArrayList l = pblackList.getItems();
		Iterator i = l.iterator();
		PrintSize s = null;
		while (i.hasNext()) {
			s = (PrintSize)i.next();
			blackSizeMap.put(s.getKey(this), s);
		}
		
		l = lab.getSizes();
		ArrayList allSizes = new ArrayList();
		PrintSize size = null;
		for (i = l.iterator(); i.hasNext();) {
			size = (PrintSize)i.next();

			if(size instanceof PrintPackage){
				// packages are collected as folios
				if(!this.folios.contains(size)){
					this.folios.add(size);
				}

			}else{
				// check for banned size
				s = (PrintSize)blackSizeMap.get(size.getKey(this));
				// For an order manager other than the default, sizes from other categories are
				// left out.
				if (forAnOrder != OrderManager.getDefault()&& !size.getCategory().equals(forAnOrder.getCategory())) {
					continue;
				} else if (s != null && s.isEnabled()) {
					size.setPrice(s.getPrice());
					allSizes.add(size);
				} else if (s == null) {
					allSizes.add(size);
				}
			}
		}
		
		l = pblackList.getItems();
		for (i = l.iterator(); i.hasNext();) {
			size = (PrintSize)i.next();
			if (size instanceof PrintPackage) {
				// With ignoreSizeFilters false every package in the list is appended; with it true
				// only the enabled ones.
				if (!ignoreSizeFilters || size.isEnabled()) {
					allSizes.add(size);
				}
			}
		}
		return allSizes;
	}
	
	
	/**
	 * Waits on the monitor until no save runs, then starts one. The thread's constructor sets
	 * saving while the monitor is still held, so the next caller waits too. A caller on the event
	 * thread blocks for as long as a save runs.
	 */
	public synchronized void saveProjectAsync() {
		while (this.isSaving()) {
				try {
					wait();
			} catch (InterruptedException e) { }		    
		}
		(new ImageProject.SaveImageProject()).start();
	}
	
	/**
	 * Same as saveProjectAsync, but the thread writes buildFullDocument and leaves the images'
	 * trashed flags alone.
	 */
	public synchronized void saveProjectAsyncFull(){
		while(this.isSaving()){
			try{
				wait();
			}catch(InterruptedException e){
				// ignore
			}
		}
		(new ImageProject.SaveImageProject(true)).start();
	}
	
	public synchronized boolean isSaving() {
		return this.saving;
	}
	
	/**
	 * Builds the project document, then under the monitor clears every All Images image's trashed
	 * flag and sets it for every Trash image, so the flags agree with the trash group.
	 */
	public Document buildSaveDocument() throws ParserConfigurationException  {
		Document project=buildFullDocument();
		ArrayList allImages=getAllImagesGroup().getImages();
		synchronized(this){
			for(Iterator i=allImages.iterator(); i.hasNext();){
				((ImageItem)i.next()).setTrashed(false);
			}
			for(Iterator i=trashGroup.getImages().iterator(); i.hasNext();){
				((ImageItem)i.next()).setTrashed(true);
			}
		}
		return project;
	}

	/**
	 * Writes the root "lab-prints-project" with name, id, order numbers, lab id, resolution check,
	 * version and PIDCIS flag, followed by the import instances. Below version 1.3, image-data
	 * entries for All Images (trash "false") and the trash group (trash "true") are appended as
	 * well.
	 */
	public Document buildFullDocument()throws ParserConfigurationException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = factory.newDocumentBuilder();
		Document project = builder.newDocument();
	
		Element element=project.createElement("lab-prints-project");
		project.appendChild(element);

		element.appendChild(XmlUtil.createTextElement(project, projectNameTag, projectName));
		element.appendChild(XmlUtil.createTextElement(project, projectIdTag, this.getProjectId()));
		element.appendChild(XmlUtil.createTextElement(project, numberOfOrdersTag, String.valueOf(this.orderCount)));
		element.appendChild(XmlUtil.createTextElement(project, currentOrderNumberTag, String.valueOf(this.currentOrderNumber)));
		// Uses the lab object's id, so a save needs a lab.
		element.appendChild(XmlUtil.createTextElement(project, labIdTag, this.lab.getId()));
		element.appendChild(XmlUtil.createTextElement(project, checkResolutionTag, String.valueOf(this.checkResolution)));
		element.appendChild(XmlUtil.createTextElement(project, projectFileVersionTag, String.valueOf(this.projectVersion)));
		element.appendChild(XmlUtil.createTextElement(project,pidcisTag,String.valueOf(this.isPidcis())));

		for(Iterator i=this.importInstances.iterator(); i.hasNext();){
			element.appendChild(((ImportInstance)i.next()).toXml(project));
		}

		if( this.getVersion()<VERSION_1_3){
			ArrayList allImages=allImagesGroup.getImages();
			for(Iterator i = allImages.iterator(); i.hasNext();) {
 	 			ImageItem item = (ImageItem)i.next();
 	 			Element image = project.createElement(imageDataTag);
 	 			image.setAttribute(trashTag, "false");
 	 			image.appendChild(XmlUtil.createTextElement(project, imageNameTag, item.getName()));
 				image.appendChild(XmlUtil.createTextElement(project, "image-id", item.getId()));
 				image.appendChild(XmlUtil.createTextElement(project, imageOriginalFileTag, item.getOriginalFile().getAbsolutePath()));
				image.appendChild(XmlUtil.createTextElement(project, imageImportIdTag, String.valueOf(item.getImportId())));
				element.appendChild(image);
			}

			ArrayList trashedImages=trashGroup.getImages();
			for(Iterator i = trashedImages.iterator(); i.hasNext();) {
 	 			ImageItem item = (ImageItem)i.next();
 	 			Element image = project.createElement(imageDataTag);
 	  			image.setAttribute(trashTag, "true");
 	 			image.appendChild(XmlUtil.createTextElement(project, imageNameTag, item.getName()));
 				image.appendChild(XmlUtil.createTextElement(project, "image-id", item.getId()));
 				image.appendChild(XmlUtil.createTextElement(project, imageOriginalFileTag, item.getOriginalFile().getAbsolutePath()));
				image.appendChild(XmlUtil.createTextElement(project, imageImportIdTag, String.valueOf(item.getImportId())));
				element.appendChild(image);
			}
		}

		return project;
	}
	
	/**
	 * Collects the groups with a non-empty selection, All Images first and then the user groups in
	 * sorted order. Example: All Images and one of three user groups selected give an array of 2.
	 * With no selection anywhere the result is null.
	 */
	public GroupSelection buildSelectionView() {
		GroupSelection root = null;
			
		Object[] groups = getGroups();
		
		int countOfGroups = 0;
		
		int cursor = 0;
		
		if (this.getAllImagesGroup().getSelection().size() > 0) countOfGroups +=1;
		
		for (int i = 0; i < groups.length; i++) {
			if (((ImageGroup)groups[i]).getSelection().size() > 0) countOfGroups +=1;
		}
		
		ImageGroup emailGroups[] = new ImageGroup[countOfGroups];
		
		if (this.getAllImagesGroup().getSelection().size() > 0) emailGroups[cursor++] = this.getAllImagesGroup();
		for (int i = 0; i < groups.length; i++) {
			ImageGroup thisImageGroup = (ImageGroup)groups[i];
			if (thisImageGroup.getSelection().size() > 0) emailGroups[cursor++] = thisImageGroup;
		}
		

		if (countOfGroups > 0)root = new GroupSelection(this, emailGroups);
		return root;
	}
	
	/**
	 * Projects are equal when their ids are equal, whatever their folders; hashCode uses the same
	 * id.
	 */
	public boolean equals(Object other){
		if(other instanceof ImageProject){
			return projectId.equals(((ImageProject)other).projectId);
		}else{
			return false;
		}
	}
	
	public int hashCode(){
		return projectId.hashCode();
	}
	
	
	/**
	 * Save thread. Its constructor runs inside the synchronized save methods and sets saving
	 * there, and run holds the monitor for the whole write. Exceptions are caught, so saving is
	 * always cleared and waiters are always woken.
	 */
	private class SaveImageProject extends Thread {
		protected boolean fullSave;
		
		public SaveImageProject() {
			this(false);
		}
		public SaveImageProject(boolean fullSave){
			this.fullSave=fullSave;
			ImageProject.this.saving = true;
		}

		public void run() {
			synchronized(ImageProject.this) {
				try {
					Document tempDoc;
					if (this.fullSave ) {
						tempDoc = buildFullDocument();
					}else {
						tempDoc = buildSaveDocument();
					}
					// Overwrites the project file in the project folder with the new document.
					OutputStream o = new FileOutputStream(AppSettings.getProjectFile(projectDir));
					((XmlDocument)tempDoc).write(o);
					o.flush();
					o.close();
				} catch (Exception e) { 
					e.printStackTrace();			
				}
				
				ImageProject.this.saving = false;
				ImageProject.this.notifyAll();
			}
		}
	}
	
	
	
	/**
	 * Thrown when an open must stop; openProjectFull passes it on instead of returning null.
	 */
	public class HaltOpenProjectException extends Exception {
		public HaltOpenProjectException() {
			super("Unable to open project");
		}
	}
	
	/**
	 * The dialog text for missing originals. The option constants are indexes into getOptions: 0
	 * continue, 1 skip this image, 2 cancel the rest. Both the default and the cancel option are
	 * CONTINUE_OPTION.
	 */
	private class LocateImageText implements LocateImageMessage.CancelDialogText {
		public static final int CONTINUE_OPTION = 0;
		public static final int SKIP_CURRENT_OPTION = 1;
		public static final int CANCEL_REMAINING_OPTION = 2;
		
		public String getTitle() { return "Cancel Import?"; }
		public String getMessage() { return "Are you sure you want to cancel?\n"
			+ "Not loading one or more images could cause problems when running\n"
			+ "the program. You will be able to use the images to a very limited\n"
			+ "degree (for grouping and viewing of thumbnailed images), but\n"
			+ "anything beyond will either not function correctly, or will have\n"
			+ "the image represented by a replacement.";
			
		}
		
		public String[] getOptions() { return new String[] {"Continue without skipping", "Don't load current image", "Cancel remaining images"};}

		public int getDefaultOption() { return CONTINUE_OPTION; }
		public int getCancelOption() { return CONTINUE_OPTION; }
	}
}
