package com.torberel.client.album;

import com.torberel.client.ImageMain;
import com.torberel.client.ImageProject;
import com.torberel.client.Order;
import com.torberel.utils.CropMask;
import com.torberel.utils.ImageItem;
import com.torberel.utils.PrintSize;
import com.torberel.utils.XmlUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.JOptionPane;
import javax.swing.JPanel;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The mat album being edited: the project's album sides (AlbumMatPanels), shown two by two as the
 * facing sides of the album. Each side is saved as a page file (page1.xml, page2.xml...) in the
 * project's layouts folder and read back when the album opens. The album keeps the project's
 * order in step with its pages: a print of the location's size for each image placed.
 */
public class AlbumEditor extends JPanel {

	/** The color of the album's mats. */
	static final Color MAT_COLOR = Color.darkGray;
	/** Pixels per inch the sides are shown at. */
	private static final int SCALE = 18;

	/** The main window, which the album's dialogs are shown over. */
	public ImageMain main = null;
	/** The layout catalog. */
	public LayoutInfo layoutInfo = new LayoutInfo();
	/** The layout chooser the pages share, made the first time one asks. */
	public LayoutChooser layoutChooser = null;
	/** The page whose menu was shown last. */
	public AlbumMatPanel popupPanel = null;

	private ImageProject project = null;
	/** The sides in album order. */
	private ArrayList sides = new ArrayList();
	private Map templates = null;
	/** Order lines scheduled to go with the next image at their location (page id + location to print size). */
	private Map scheduledMoves = new HashMap();

	// the page and location marked as the place a dragged image would land
	private Component dropPage = null;
	private String dropLocation = null;

	/** The album of the project: its saved pages, or a first spread of two empty sides. */
	public AlbumEditor(ImageMain main, ImageProject project) {
		super(new GridLayout(0, 2, 0, 12));
		this.main = main;
		this.project = project;
		setBackground(Color.gray);
		templates = layoutInfo.getTemplates();
		load();
		if (sides.isEmpty()) {
			sides.add(newSide(null));
			sides.add(newSide(null));
			saveFrom(0);
		}
		layoutSides();
	}

	public ImageProject getProject() {
		return project;
	}

	/** The sides in album order. */
	public List getSides() {
		return sides;
	}

	/**
	 * Marks the location of a page where a dragged image would land, or with on false clears the
	 * mark; the pages concerned are repainted.
	 */
	public void setDropHighlight(boolean on, Component page, String location) {
		Component old = dropPage;
		dropPage = on ? page : null;
		dropLocation = on ? location : null;
		if (old != null)
			old.repaint();
		if (dropPage != null)
			dropPage.repaint();
	}

	// Pages and their files

	private Dimension sideSize() {
		Dimension inches = layoutInfo.getPageSize();
		return new Dimension(inches.width * SCALE, inches.height * SCALE);
	}

	/** An empty side without a layout; with an id it keeps that page id. */
	private AlbumMatPanel newSide(String id) {
		AlbumMatPanel side = new AlbumMatPanel(this, layoutInfo.getLayouts(), null, sideSize(), layoutInfo.getPageSize(), sideSize(),
				MAT_COLOR);
		if (id != null) side.layoutId = id;
		side.setLayouts(null);
		return side;
	}

	/**
	 * Reads the page files in order. Two facing sides saved with the same spread layout become the
	 * sides of that spread again.
	 */
	private void load() {
		TreeMap pages = new TreeMap();
		File[] files = project.listLayoutFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			String name = files[i].getName();
			if (name.matches("page[0-9]+\\.xml")) {
				Map m = readPage(files[i]);
				if (m != null) pages.put(Integer.valueOf(name.substring(4, name.length() - 4)), m);
			}
		}
		List maps = new ArrayList(pages.values());
		for (int i = 0; i < maps.size(); i++) {
			Map m = (Map) maps.get(i);
			String key = (String) m.get(AlbumMatPanel.LAYOUT_ID_KEY);
			if (key != null && layoutInfo.isSpread(key) && i % 2 == 0 && i + 1 < maps.size()
					&& key.equals(((Map) maps.get(i + 1)).get(AlbumMatPanel.LAYOUT_ID_KEY))) {
				Map n = (Map) maps.get(++i);
				PairedMatPanel left = new PairedMatPanel(this, (String) m.get(AlbumMatPanel.MAT_ID_KEY), layoutInfo.getLayouts(),
						sideSize(), layoutInfo.getPageSize(), m, MAT_COLOR, false);
				PairedMatPanel right = new PairedMatPanel(this, (String) n.get(AlbumMatPanel.MAT_ID_KEY), layoutInfo.getLayouts(),
						sideSize(), layoutInfo.getPageSize(), n, MAT_COLOR, true);
				left.setLayouts(null);
				right.setLayouts(null);
				left.pair(right);
				sides.add(left);
				sides.add(right);
			} else {
				AlbumMatPanel side = new AlbumMatPanel(this, (String) m.get(AlbumMatPanel.MAT_ID_KEY), layoutInfo.getLayouts(),
						sideSize(), layoutInfo.getPageSize(), sideSize(), m, MAT_COLOR);
				side.setLayouts(null);
				sides.add(side);
			}
		}
	}

	/**
	 * Reads a page file (AlbumMatPanel.saveToXml: AlbumPage with MatID, LayoutID and a MatImage
	 * element per image) into the flat map a page is made from: MatID, LayoutID (left out when
	 * empty), NumberOfImages and, for the i-th MatImage, LocationID<i>, MatImageName<i> and
	 * CropSetID<i>. Null when the file cannot be read.
	 */
	static Map readPage(File file) {
		Map m = new HashMap();
		try {
			Element root = XmlUtil.parse(file).getDocumentElement();
			m.put(AlbumMatPanel.MAT_ID_KEY, XmlUtil.getChildText(root, AlbumMatPanel.MAT_ID_KEY));
			String key = XmlUtil.getChildText(root, AlbumMatPanel.LAYOUT_ID_KEY);
			if (key != null && key.length() > 0) m.put(AlbumMatPanel.LAYOUT_ID_KEY, key);
			NodeList images = root.getElementsByTagName(AlbumMatPanel.MAT_IMAGE_KEY);
			for (int i = 0; i < images.getLength(); i++) {
				Element image = (Element) images.item(i);
				m.put(AlbumMatPanel.LOCATION_ID_KEY + i, XmlUtil.getChildText(image, AlbumMatPanel.LOCATION_ID_KEY));
				m.put(AlbumMatPanel.MAT_IMAGE_NAME_KEY + i, XmlUtil.getChildText(image, AlbumMatPanel.MAT_IMAGE_NAME_KEY));
				m.put(AlbumMatPanel.CROP_SET_ID_KEY + i, XmlUtil.getChildText(image, AlbumMatPanel.CROP_SET_ID_KEY));
			}
			m.put("NumberOfImages", String.valueOf(images.getLength()));
		} catch (Exception e) {
			System.err.println("Could not read the album page " + file + ": " + e);
			return null;
		}
		return m;
	}

	/** The page file of the side, or null for a panel that is not a side of the album. */
	public File getPageFile(AlbumMatPanel page) {
		int i = sides.indexOf(page);
		return (i < 0) ? null : new File(project.getLayoutsDir(), "page" + (i + 1) + ".xml");
	}

	/** Saves the sides from the index on under their numbers, and drops the files past the last. */
	private void saveFrom(int index) {
		for (int i = index; i < sides.size(); i++)
			((AlbumMatPanel) sides.get(i)).saveToXml();
		for (int i = sides.size() + 1; new File(project.getLayoutsDir(), "page" + i + ".xml").exists(); i++)
			new File(project.getLayoutsDir(), "page" + i + ".xml").delete();
	}

	private void layoutSides() {
		removeAll();
		for (int i = 0; i < sides.size(); i++) {
			AlbumMatPanel side = (AlbumMatPanel) sides.get(i);
			side.setPageNumber(i + 1);
			add(side);
		}
		revalidate();
		repaint();
	}

	public AlbumMatPanel getMatPanel(String id) {
		for (Iterator i = sides.iterator(); i.hasNext();) {
			AlbumMatPanel side = (AlbumMatPanel) i.next();
			if (side.getLayoutId().equals(id)) return side;
		}
		return null;
	}

	/** A page changed (and is being saved): the full-screen views show it. */
	public void markChanged(MatPanel page) {
		refreshFullScreen();
	}

	/** Scrolls the album so the point (album coordinates) shows. */
	public void autoscroll(Point p) {
		scrollRectToVisible(new Rectangle(p.x - 16, p.y - 16, 32, 32));
	}

	// Layouts

	public LayoutInfo getLayoutCatalog() {
		return layoutInfo;
	}

	/** The one-side layouts by number of locations, as lists {key, layout}. */
	public Map getLayoutTemplates() {
		return templates;
	}

	public Map getLayout(String key) {
		return (key == null) ? null : (Map) layoutInfo.getLayouts().get(key);
	}

	/**
	 * Gives the spread layout to the page and its facing side (a new side when the page is the
	 * last and a left one): both become the sides of the spread, and their images, and the image
	 * added if any, are placed in it.
	 */
	public void setPairedLayout(AlbumMatPanel page, String layoutName, Map layout, ImageItem image) {
		int i = sides.indexOf(page);
		if (i < 0) return;
		int left = i - i % 2;
		if (left + 1 == sides.size()) sides.add(newSide(null));
		AlbumMatPanel l = (AlbumMatPanel) sides.get(left);
		AlbumMatPanel r = (AlbumMatPanel) sides.get(left + 1);
		ArrayList images = new ArrayList(l.getImages().values());
		if (r.getImages() != l.getImages()) images.addAll(r.getImages().values());
		if (image != null) images.add(image);
		l.clearImages(false);
		r.clearImages(false);
		PairedMatPanel pl = new PairedMatPanel(this, layoutInfo.getLayouts(), layoutName, sideSize(), layoutInfo.getPageSize(),
				MAT_COLOR, l.getLayoutId(), false);
		PairedMatPanel pr = new PairedMatPanel(this, layoutInfo.getLayouts(), layoutName, sideSize(), layoutInfo.getPageSize(),
				MAT_COLOR, r.getLayoutId(), true);
		pl.setLayouts(null);
		pr.setLayouts(null);
		pl.pair(pr);
		sides.set(left, pl);
		sides.set(left + 1, pr);
		layoutSides();
		pl.replaceImages(images, null);
		pr.saveLayout();
	}

	/**
	 * A side of a spread takes a one-side layout: the spread ends, the facing side is left empty
	 * without a layout, and the spread's images are placed on this side in the layout.
	 */
	public void setSingleLayout(PairedMatPanel page, Map layout, String key) {
		ArrayList images = new ArrayList(page.getImages().values());
		page.clearImages(false);
		AlbumMatPanel side = replaceSide(page);
		replaceSide(page.partner).saveLayout();
		side.setLayout(layout, key);
		side.replaceImages(images, null);
	}

	/** Puts an empty side with the same page id in the place of the spread's side. */
	private AlbumMatPanel replaceSide(AlbumMatPanel page) {
		AlbumMatPanel side = newSide(page.getLayoutId());
		sides.set(sides.indexOf(page), side);
		layoutSides();
		return side;
	}

	// Sides

	public boolean isAtCapacity() {
		return sides.size() >= layoutInfo.getCapacity();
	}

	/** True when a spread would be split by adding or taking away a side at the page. */
	public boolean splitsPanorama(AlbumMatPanel page) {
		for (int i = Math.max(0, sides.indexOf(page)); i < sides.size(); i++)
			if (sides.get(i) instanceof PairedMatPanel) return true;
		return false;
	}

	/** Inserts an empty side before the page. */
	public void insertSide(AlbumMatPanel page) {
		int i = sides.indexOf(page);
		if (i < 0) return;
		sides.add(i, newSide(null));
		layoutSides();
		saveFrom(i);
	}

	/** Takes the (emptied) page out of the album; the other side of its spread stays as an empty side. */
	public void removeSide(AlbumMatPanel page) {
		int i = sides.indexOf(page);
		if (i < 0) return;
		if (page instanceof PairedMatPanel) replaceSide(((PairedMatPanel) page).partner);
		sides.remove(i);
		if (sides.isEmpty()) sides.add(newSide(null));
		layoutSides();
		saveFrom(Math.max(0, i - 1));
	}

	/** "Move To": moves the page whose menu was shown to the side number the user gives. */
	public void showMoveToDialog() {
		AlbumMatPanel page = popupPanel;
		int i = sides.indexOf(page);
		if (i < 0) return;
		Object answer = JOptionPane.showInputDialog(main.getFullScreenHost().parent, "Move side " + (i + 1) + " to side number (1 - "
				+ sides.size() + "):", page.moveTitle, JOptionPane.QUESTION_MESSAGE, null, null, String.valueOf(i + 1));
		int to;
		try {
			to = Integer.parseInt(String.valueOf(answer).trim()) - 1;
		} catch (NumberFormatException e) {
			return;
		}
		if (to < 0 || to >= sides.size() || to == i) return;
		if (splitsPanorama(page) && !page.confirmAction(page.panoramaNote, page.moveTitle)) return;
		sides.remove(i);
		sides.add(to, page);
		layoutSides();
		saveFrom(Math.min(i, to));
	}

	// Full screen

	private AlbumMatPanel facingSide(AlbumMatPanel page) {
		int i = sides.indexOf(page);
		int j = (i % 2 == 0) ? i + 1 : i - 1;
		return (i < 0 || j >= sides.size()) ? null : (AlbumMatPanel) sides.get(j);
	}

	/** Shows the page full screen, with both facing sides when both is set. */
	public void showFullScreen(AlbumMatPanel page, boolean both) {
		AlbumMatPanel facing = both ? facingSide(page) : null;
		if (facing != null && sides.indexOf(facing) < sides.indexOf(page))
			main.getFullScreenHost().show(facing, page);
		else
			main.getFullScreenHost().show(page, facing);
	}

	/** Shows the page in the full-screen window that shows. */
	public void updateFullScreen(AlbumMatPanel page, boolean both) {
		if (main.getFullScreenHost().isActive() && sides.contains(page)) showFullScreen(page, both);
	}

	public void refreshFullScreen() {
		if (main.getFullScreenHost().isActive()) main.getFullScreenHost().getWindow().refreshImages();
	}

	// Images

	/** True when a side holds the image. */
	public boolean isInAlbum(ImageItem image) {
		for (Iterator i = sides.iterator(); i.hasNext();)
			if (((AlbumMatPanel) i.next()).getImages().containsValue(image)) return true;
		return false;
	}

	/** A page read from its file holds the image. */
	public void registerImage(String imageKey) {
		ImageItem image = project.getImageById(imageKey);
		if (image != null) image.setInAlbum(true);
	}

	/** An image left a page: it stays marked while another page holds it. */
	public void updateImageUsage(ImageItem image) {
		image.setInAlbum(isInAlbum(image));
	}

	/** The image or its crop changed: the sides showing it, and the full-screen views, are repainted. */
	public void refreshImage(ImageItem image, CropMask crop) {
		for (Iterator i = sides.iterator(); i.hasNext();) {
			AlbumMatPanel side = (AlbumMatPanel) i.next();
			if (side.getImages().containsValue(image)) side.repaint();
		}
		refreshFullScreen();
	}

	// Print sizes and the order

	/** The lab's print sizes by their size ("WxH"); empty while the project's lab is not known. */
	public Map getPrintSizes() {
		Map sizes = new HashMap();
		if (project.getLab() == null) return sizes;
		for (Iterator i = project.getLab().getSizes().iterator(); i.hasNext();) {
			PrintSize size = (PrintSize) i.next();
			sizes.put(size.getSizeName(), size);
		}
		return sizes;
	}

	/** The same size turned ("10x8" for "8x10"), as the lab may list it. */
	public String getGenericSize(String size) {
		int x = (size == null) ? -1 : size.indexOf('x');
		return (x < 0) ? size : size.substring(x + 1) + "x" + size.substring(0, x);
	}

	/**
	 * The print size of the page's location (its order key), or null while the lab's sizes are not
	 * known (the page tries again).
	 */
	public String lookupPrintSize(String orderKey, String layoutId, String loc) {
		return getPrintSizes().isEmpty() ? null : orderKey;
	}

	/**
	 * The print size an image placed at the location is ordered in: as lookupPrintSize, but
	 * "AlreadyInAlbum" when the album holds the image already and a duplicate was not agreed to.
	 */
	public String requestPrintSize(String orderKey, String layoutId, String loc, String imageKey, boolean duplicateOk) {
		String size = lookupPrintSize(orderKey, layoutId, loc);
		if (size == null || duplicateOk) return size;
		ImageItem image = project.getImageById(imageKey);
		return (image != null && isInAlbum(image)) ? "AlreadyInAlbum" : size;
	}

	public Map getScheduledMoves() {
		return scheduledMoves;
	}

	/** The location's scheduled order line went with the image placed there. */
	public void moveOrder(String size, String loc, String layoutId) {
		scheduledMoves.remove(layoutId + loc);
	}

	public Order getOrder() {
		return project.getCurrentOrder();
	}

	/**
	 * Adds (change 1) or takes away (-1) a print of the size for the image's crop in the project's
	 * current order.
	 */
	public void updateOrder(ImageItem image, String sizeKey, int change, String layoutId, String loc, CropMask crop, String orderKey) {
		Order order = getOrder();
		PrintSize size = (PrintSize) getPrintSizes().get(sizeKey);
		if (size == null) size = (PrintSize) getPrintSizes().get(getGenericSize(sizeKey));
		if (order == null || size == null) return;
		order.setQuantity(image, crop, size, Math.max(0, order.getQuantity(image, crop, size) + change));
	}
}
