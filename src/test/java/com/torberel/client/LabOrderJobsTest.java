/*
 * Tests of the [lab-order] jobs as the main window joins them: the order view, the per-print
 * services (ServiceSelectionPanel), Create Lab Order with its order services and the upload to the
 * lab (OrderUploader, the lab stand-in), and the lab order document with the legacy export.
 */
package com.torberel.client;

import static com.torberel.client.GuiSteps.*;
import static org.junit.Assert.*;

import com.torberel.stubs.LabOrderStandIn;
import com.torberel.utils.AppPaths;
import com.torberel.utils.AppSettings;
import com.torberel.utils.CropMask;
import com.torberel.utils.ImageItem;
import com.torberel.utils.Lab;
import com.torberel.utils.PrintSize;
import com.torberel.utils.XmlUtil;
import com.torberel.utils.order.OrderData;
import com.torberel.utils.order.OrderUploader;
import com.torberel.utils.order.ServiceSelectionPanel;

import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.crimson.tree.XmlDocument;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class LabOrderJobsTest {

	private static ImageMain main;
	private static Lab lab;

	@BeforeClass
	public static void startProgram() throws Exception {
		deleteTree(new File(AppPaths.DATA_DIR));
		AppSettings.load();
		lab = LabRegistry.getInstance().getLab();
		main = edt(() -> new ImageMain());
	}

	/** A project of the given images (one crop each), open in the main window. */
	private static ImageProject project(String name, String... images) throws Exception {
		ImageProject created = ImageProject.createProject(name, lab);
		for (String image : images) {
			File jpeg = new File(AppSettings.getTempDir(), image + ".jpg");
			ImageIO.write(new BufferedImage(600, 400, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
			created.importImageNamed(jpeg, jpeg.getName(), System.currentTimeMillis());
		}
		waitFor("the import", () -> created.getImportQueue().isIdle());
		created.saveProjectAsync();
		waitFor("the save", () -> !created.isSaving());
		// No crop tool is in this build: give each image a crop in its image data file.
		for (File data : AppSettings.getImageDataDir(created.getDirectory()).listFiles()) {
			Document doc = XmlUtil.parse(data);
			Element crop = doc.createElement("crop-set");
			crop.setAttribute("id", "1");
			doc.getElementsByTagName("crop-set-list").item(0).appendChild(crop);
			try (OutputStream out = new FileOutputStream(data)) {
				((XmlDocument) doc).write(out);
			}
		}
		ImageProject project = ProjectManager.getInstance().openProject(created.getDirectory(), null, true, main, false);
		assertNull(main.lockProject(project));
		waitFor("the project shown", () -> main.getTitle().endsWith(name));
		return project;
	}

	private static ImageItem image(ImageProject project, int i) {
		ArrayList images = new ArrayList(project.getAllImages());
		java.util.Collections.sort(images);
		return (ImageItem) images.get(i);
	}

	private static CropMask crop(ImageItem image) {
		return (CropMask) image.getCropSetList().get(0);
	}

	private static PrintSize size(String id) {
		return lab.getPrintSize(id);
	}

	/** The texts of the elements with that tag under parent. */
	private static ArrayList texts(Element parent, String tag) {
		ArrayList texts = new ArrayList();
		NodeList nodes = parent.getElementsByTagName(tag);
		for (int i = 0; i < nodes.getLength(); i++) texts.add(XmlUtil.getText((Element) nodes.item(i)));
		return texts;
	}

	/** The size-totals of a lab order document as "size=qty" texts. */
	private static ArrayList totals(Document doc) {
		ArrayList totals = new ArrayList();
		NodeList nodes = doc.getElementsByTagName("total");
		for (int i = 0; i < nodes.getLength(); i++) {
			Element total = (Element) nodes.item(i);
			totals.add(XmlUtil.getChildText(total, "size") + "=" + XmlUtil.getChildText(total, "qty"));
		}
		java.util.Collections.sort(totals);
		return totals;
	}

	/** The ids of a "--" joined service string, sorted. */
	private static String sorted(String services) {
		ArrayList ids = new ArrayList(java.util.Arrays.asList(services.split("--")));
		java.util.Collections.sort(ids);
		return ids.toString();
	}

	private static OrderData orderData(String notes) {
		OrderData data = new OrderData(new HashMap());
		data.setNotes(notes);
		return data;
	}

	@Test
	public void orderViewListsThePrintsAndFollowsTheOrder() throws Exception {
		ImageProject project = project("View", "beach", "cliff");
		Order order = project.getCurrentOrder();
		ImageItem beach = image(project, 0);
		order.setQuantity(beach, crop(beach), size("102"), 3);
		order.setQuantity(image(project, 1), crop(image(project, 1)), size("104"), 4);
		order.setLabCropServices(beach.getImageId(), "1", "102", "BW", true);
		OrderView view = main.getOrderView();
		JTable table = edt(() -> find(view, JTable.class, null));
		waitFor("two prints listed", () -> table.getRowCount() == 2);
		assertEquals("beach.jpg", table.getValueAt(0, 0));
		assertEquals("5x7", table.getValueAt(0, 2));
		assertEquals(3, table.getValueAt(0, 3));
		assertEquals("Black and White", table.getValueAt(0, 4));

		edt(() -> { view.getSizeSelector().setSelectedValue(size("104"), false); return null; });
		assertEquals(1, (int) edt(table::getRowCount));
		assertEquals("cliff.jpg", edt(() -> table.getValueAt(0, 0)));
		// Batch Order's Close gives the selector the sizes again: all prints show
		edt(() -> { view.getSizeSelector().setSizes(project.getAvailableSizes(true)); return null; });
		order.setQuantity(beach, crop(beach), size("102"), 0);
		waitFor("the removed print gone", () -> table.getRowCount() == 1 && "cliff.jpg".equals(table.getValueAt(0, 0)));
	}

	/**
	 * Services chosen for a print are stored under the keys the lab order is built with; the
	 * master paper type goes to the whole order and the overlay product to the wallet print.
	 */
	@Test
	public void printServicesReachTheLabOrder() throws Exception {
		ImageProject project = project("Services", "portrait");
		Order order = project.getCurrentOrder();
		ImageItem image = image(project, 0);
		CropMask crop = crop(image);
		order.setQuantity(image, crop, size("102"), 2);
		order.setQuantity(image, crop, size("104"), 4);
		applyPrintServices(image, panel -> {
			for (String service : new String[] {"Sepia", "Glossy Paper", "Name Overlay  (Excludes: 102)", "Mounting  (Excludes: 104)"}) find(panel, JToggleButton.class, service).setSelected(true);
			// the Order Handling heading got no rows and gave its two rows back
			assertEquals(22, ((info.clearthought.layout.TableLayout) ((JPanel) find(panel, JToggleButton.class, "Sepia").getParent()).getLayout()).getNumRow());
		});
		assertEquals("[MOUNT, SEPIA]", sorted(order.getLabCropServices(image.getImageId(), "1", "102")));
		assertEquals("[OVERLAY, SEPIA]", sorted(order.getLabCropServices(image.getImageId(), "1", "104")));
		assertEquals("GLOSSY", order.getMasterPaperTypeId());
		// the overlay product is kept only for the sizes the option is offered for
		assertNull(order.getOrderServices().findProduct(image, crop, size("102"), "image-overlay"));
		assertNotNull(order.getOrderServices().findProduct(image, crop, size("104"), "image-overlay"));

		Document doc = order.buildOrderDocument(project, orderData(""), Order.STANDARD_ORDER_TYPE);
		Element services = (Element) doc.getElementsByTagName("lab-order-services").item(0);
		assertEquals("[GLOSSY]", texts(services, "id").toString());
		NodeList sizes = doc.getElementsByTagName("image-size");
		for (int i = 0; i < sizes.getLength(); i++) {
			Element print = (Element) sizes.item(i);
			ArrayList ids = texts(print, "id");
			if (XmlUtil.getChildText(print, "size-id") == null) continue; // the crop's own entry
			boolean wallet = "104".equals(XmlUtil.getChildText(print, "size-id"));
			assertEquals(!wallet, ids.contains("MOUNT"));
			assertTrue(ids.contains("SEPIA"));
			assertEquals(wallet ? 1 : 0, print.getElementsByTagName("order-product").getLength());
		}
	}

	/** A service the lab no longer offers, stored for a crop and for one of its prints, is left out of the lab order. */
	@Test
	public void servicesTheLabNoLongerOffersAreLeftOut() throws Exception {
		ImageProject project = project("Retired", "meadow");
		Order order = project.getCurrentOrder();
		ImageItem image = image(project, 0);
		order.setQuantity(image, crop(image), size("102"), 1);
		order.setLabCropServices(image.getImageId(), "1", "102", "SEPIA--RETIRED");
		order.setLabCropServices(image.getImageId(), "1", PrintSize.ORIGINAL.getId(), "RETIRED");
		Document doc = order.buildOrderDocument(project, orderData(""), Order.STANDARD_ORDER_TYPE);
		NodeList sizes = doc.getElementsByTagName("image-size");
		for (int i = 0; i < sizes.getLength(); i++) {
			Element print = (Element) sizes.item(i);
			assertEquals(XmlUtil.getChildText(print, "size-id") == null ? "[]" : "[SEPIA]", texts(print, "id").toString());
		}
	}

	/** The services of crop 1 are not those of crop 12 or of crop 2's 4x6, whose keys also hold the text "1". */
	@Test
	public void servicesOfOneCropLeaveOtherCropsAlone() throws Exception {
		ImageProject project = project("Crops", "harbour");
		Order order = project.getCurrentOrder();
		String id = image(project, 0).getImageId();
		order.setLabCropServices(id, "1", "102", "SEPIA");
		order.setLabCropServices(id, "12", "102", "BW");
		order.setLabCropServices(id, "2", "101", "MOUNT");
		assertEquals("SEPIA", order.joinLabCropServices(id, "1"));
		order.removeLabCropServicesContaining(id, "1");
		assertNull(order.getLabCropServices(id, "1", "102"));
		assertEquals("BW", order.getLabCropServices(id, "12", "102"));
		assertEquals("MOUNT", order.getLabCropServices(id, "2", "101"));
	}

	/** Edit/Order > Print Services... for the image: the choice is made on the panel shown (on the event thread), then Apply. */
	private static void applyPrintServices(ImageItem image, java.util.function.Consumer<ServiceSelectionPanel> choice) throws Exception {
		edt(() -> { main.openImage(image); main.getCropEditor().showCropMask(null); return null; });
		Window editor = window("Edit/Order - " + image.getName());
		click(editor, "Print Services...");
		Window window = window("Print Services");
		ServiceSelectionPanel panel = edt(() -> find(window, ServiceSelectionPanel.class, null));
		waitFor("the services shown", () -> find(panel, JToggleButton.class, "Sepia") != null);
		edt(() -> { choice.accept(panel); return null; });
		click(window, "Apply");
		waitFor("the services applied", () -> !window.isShowing());
		edt(() -> { editor.setVisible(false); return null; });
	}

	/** Print Services builds its panel on the event thread, not on the thread that loads the options. */
	@Test
	public void printServicesAreBuiltOnTheEventThread() throws Exception {
		ImageProject project = project("Threads", "meadow");
		ImageItem image = image(project, 0);
		project.getCurrentOrder().setQuantity(image, crop(image), size("102"), 1);
		List<String> offThread = new CopyOnWriteArrayList<>();
		RepaintManager standard = RepaintManager.currentManager(main);
		RepaintManager.setCurrentManager(new RepaintManager() {
			public void addDirtyRegion(JComponent c, int x, int y, int w, int h) {
				if (!SwingUtilities.isEventDispatchThread() && (c instanceof ServiceSelectionPanel || SwingUtilities.getAncestorOfClass(ServiceSelectionPanel.class, c) != null))
					offThread.add(c.getClass().getSimpleName());
				super.addDirtyRegion(c, x, y, w, h);
			}
		});
		try {
			applyPrintServices(image, panel -> {});
		} finally {
			RepaintManager.setCurrentManager(standard);
		}
		assertEquals("[]", offThread.toString());
	}

	/** Create Lab Order: the details, Add Order Services, and the order sent to the lab stand-in. */
	@Test
	public void createLabOrderSendsTheOrderToTheLab() throws Exception {
		File received = Files.createTempDirectory("received").toFile();
		LabOrderStandIn standIn = LabOrderStandIn.start(received, 0);
		System.setProperty(OrderUploader.LAB_URL_PROPERTY, standIn.getUrl());
		try {
			ImageProject project = project("Send", "lake");
			ImageItem image = image(project, 0);
			project.getCurrentOrder().setQuantity(image, crop(image), size("101"), 5);
			JMenuItem item = edt(() -> find(main.getJMenuBar(), javax.swing.JMenu.class, "Order").getItem(0));
			assertEquals("Create Lab Order...", item.getText());
			javax.swing.SwingUtilities.invokeLater(item::doClick);
			Window dialog = window("Create Lab Order");
			edt(() -> {
				find(dialog, JTextField.class, null).setText("A-17");
				find(dialog, JTextArea.class, null).setText("Deliver by Friday");
				return null;
			});
			click(dialog, "Next >");
			click(dialog, "Add Order Services");
			Window services = window("Order Services");
			edt(() -> { find(services, JToggleButton.class, "Rush Processing").setSelected(true); services.dispose(); return null; });
			waitFor("the services chosen", () -> String.valueOf(findLabel(dialog, "Order services:")).contains("Rush Processing"));
			click(dialog, "Send Order");
			assertTrue(closeMessage("Order Sent").contains("Your order was sent"));

			File[] stored = new File(received, lab.getId()).listFiles();
			assertEquals(1, stored.length);
			try (ZipFile zip = new ZipFile(stored[0])) {
				assertNotNull(zip.getEntry(image.getImageId() + ".jpg"));
				ZipEntry entry = zip.getEntry(Order.ORDER_FILE_NAME);
				Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(zip.getInputStream(entry));
				assertEquals("Deliver by Friday", XmlUtil.getText(doc, "notes"));
				assertEquals("A-17", XmlUtil.getText(doc, "order-id"));
				assertEquals("[RUSH]", texts((Element) doc.getElementsByTagName("lab-order-services").item(0), "id").toString());
				assertEquals("[4x6=5]", totals(doc).toString());
			}
		} finally {
			standIn.stop();
			System.clearProperty(OrderUploader.LAB_URL_PROPERTY);
		}
	}

	private static String findLabel(java.awt.Container root, String start) {
		for (java.awt.Component c : root.getComponents()) {
			if (c instanceof javax.swing.JLabel && ((javax.swing.JLabel) c).getText().contains(start)) return ((javax.swing.JLabel) c).getText();
			if (c instanceof java.awt.Container) {
				String text = findLabel((java.awt.Container) c, start);
				if (text != null) return text;
			}
		}
		return null;
	}

	/** The upload tells the listener why it failed: nothing answers, or an image file is missing. */
	@Test
	public void uploadFailuresGiveTheirReasons() throws Exception {
		ImageProject project = project("Fail", "river");
		ImageItem image = image(project, 0);
		project.getCurrentOrder().setQuantity(image, crop(image), size("101"), 1);
		StandInServerPort closed = new StandInServerPort();
		System.setProperty(OrderUploader.LAB_URL_PROPERTY, "http://127.0.0.1:" + closed.port);
		try {
			int[] reason = {0};
			OrderUploader uploader = new OrderUploader(project, true, orderData(""));
			uploader.setOrderFileListener(new OrderUploader.OrderFileListener() {
				public void onUploadFailed(int r, OrderData data) {
					reason[0] = r;
				}

				public void onUploadSucceeded(File container, OrderData data) {
					fail("sent to nothing");
				}
			});
			uploader.run();
			assertEquals(OrderUploader.NO_CONNECTION, reason[0]);
			assertTrue(uploader.getFailureDetail(), uploader.getFailureDetail().contains("127.0.0.1:" + closed.port));

			assertTrue(image.getImageFile().delete());
			uploader.run();
			assertEquals(OrderUploader.MISSING_IMAGES, reason[0]);
			assertTrue(uploader.getFailureDetail().contains("river.jpg"));
		} finally {
			System.clearProperty(OrderUploader.LAB_URL_PROPERTY);
		}
	}

	/** A port nothing listens on. */
	private static class StandInServerPort {
		final int port;

		StandInServerPort() throws Exception {
			try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
				port = socket.getLocalPort();
			}
		}
	}

	/**
	 * The lab order document: packages expanded into their sizes, the notes set on the order
	 * data, image notes and the drop shipping typed into Create Lab Order; with the setting on, the
	 * legacy export writes the drop-ship recipient.
	 */
	@Test
	public void orderDocumentExpandsPackagesAndExportsTheLegacyOrder() throws Exception {
		ImageProject project = project("Document", "family");
		Order order = project.getCurrentOrder();
		ImageItem image = image(project, 0);
		order.setQuantity(image, crop(image), lab.getPrintSize("201"), 2);
		order.setQuantity(image, crop(image), size("102"), 1);
		order.setImageNotes(image.getImageId(), "Remove the red eye");
		File photoOne = Files.createTempDirectory("photoone").toFile();
		PhotoOnePreferences.setPhotoOnePath(photoOne.getPath());
		Files.write(new File(AppPaths.DATA_DIR, "settings.properties").toPath(), "legacy-order-export=true\n".getBytes());
		AppSettings.load();
		try {
			// the drop shipping typed into Create Lab Order
			OrderData data = edt(() -> {
				CreateLabOrderDialog dialog = new CreateLabOrderDialog(main);
				find(dialog, JTextArea.class, null).setText("Call before printing");
				find(dialog, javax.swing.JCheckBox.class, "Drop ship this order to:").setSelected(true);
				java.util.List<JTextField> fields = findAll(dialog, JTextField.class);
				fields.get(fields.size() - 7).setText("Ann Lee");
				fields.get(fields.size() - 6).setText("12 Elm Street");
				fields.get(fields.size() - 4).setText("Springfield");
				return dialog.getOrderData();
			});
			Document doc = order.buildOrderDocument(project, data, Order.STANDARD_ORDER_TYPE);
			assertEquals("[5x7=5, 8x10=2, Wallets (2.5x3.5)=8]", totals(doc).toString());
			assertEquals("Call before printing", XmlUtil.getText(doc, "notes"));
			assertEquals("Remove the red eye", XmlUtil.getText(doc, "image-notes"));
			assertEquals("Ann Lee", XmlUtil.getText(doc, "drop-ship-name"));
			ArrayList prints = new ArrayList();
			java.util.Set crops = new java.util.HashSet();
			NodeList sizes = doc.getElementsByTagName("image-size");
			for (int i = 0; i < sizes.getLength(); i++) {
				Element print = (Element) sizes.item(i);
				if (XmlUtil.getChildText(print, "size-id") == null) continue;
				prints.add(XmlUtil.getChildText(print, "size-id") + "x" + XmlUtil.getChildText(print, "qty"));
				crops.add(print.getAttribute("crop-set-id"));
			}
			java.util.Collections.sort(prints);
			assertEquals("[102x1, 102x4, 103x2, 104x8]", prints.toString());
			// each print of the package has its own crop, fitted to its size
			assertEquals(4, crops.size());

			File[] exported = new File(photoOne, "LPOrders").listFiles((dir, name) -> name.endsWith(".xml"));
			assertEquals(1, exported.length);
			Document legacy = XmlUtil.parse(exported[0]);
			assertEquals("Ann Lee", XmlUtil.getText(legacy, "Ship_Name"));
			assertEquals("12 Elm Street", XmlUtil.getText(legacy, "Ship_Address"));
			assertEquals("Springfield", XmlUtil.getText(legacy, "Ship_City"));
			assertTrue(new File(exported[0].getParentFile(), exported[0].getName().replace(".xml", "") + "/" + image.getImageId() + ".jpg").exists());
		} finally {
			Files.write(new File(AppPaths.DATA_DIR, "settings.properties").toPath(), "legacy-order-export=false\n".getBytes());
			AppSettings.load();
		}
	}

	/**
	 * The Order Preview tab: each ordered image with its prints and services. In album order the
	 * album's images are listed, and one without prints is left out.
	 */
	@Test
	public void orderPreviewShowsTheOrderedImages() throws Exception {
		ImageProject project = project("Preview", "dune", "field");
		ImageItem dune = image(project, 0);
		project.getCurrentOrder().setQuantity(dune, crop(dune), size("102"), 2);
		project.getCurrentOrder().setLabCropServices(dune.getImageId(), "1", "102", "SEPIA", true);
		assertEquals("[[dune.jpg, <html>(2) H-5x7, Sepia]]", preview().toString());

		com.torberel.client.group.AlbumGroup album = new com.torberel.client.group.AlbumGroup(new File(project.getDirectory(), "Album - Preview"), project);
		project.addRankedGroupOption(album, false);
		album.addImage(image(project, 1));
		album.addImage(dune);
		Files.write(new File(AppPaths.DATA_DIR, "settings.properties").toPath(), "image-sort-mode=sort_images_via_ordered_images\n".getBytes());
		AppSettings.load();
		try {
			assertEquals("[[dune.jpg, <html>(2) H-5x7, Sepia]]", preview().toString());
		} finally {
			Files.write(new File(AppPaths.DATA_DIR, "settings.properties").toPath(), "image-sort-mode=\n".getBytes());
			AppSettings.load();
		}
	}

	/** Shows the Order Preview tab (built again each time it is shown) and gives the lines of each image. */
	private static ArrayList preview() throws Exception {
		return edt(() -> {
			javax.swing.JTabbedPane tabs = main.getTabbedPane();
			tabs.setSelectedIndex(0);
			tabs.setSelectedIndex(tabs.indexOfTab("Order Preview"));
			ArrayList images = new ArrayList();
			for (javax.swing.JList list : findAll(main.getPreviewPanel(), javax.swing.JList.class)) {
				ArrayList lines = new ArrayList();
				for (int i = 0; i < list.getModel().getSize(); i++) lines.add(list.getModel().getElementAt(i));
				images.add(lines);
			}
			return images;
		});
	}

	/** Opens Order > Batch Order... and gives its panel. */
	private static BatchOrderPanel batchOrder() throws Exception {
		JMenuItem item = edt(() -> find(main.getJMenuBar(), javax.swing.JMenu.class, "Order").getItem(1));
		assertEquals("Batch Order...", item.getText());
		javax.swing.SwingUtilities.invokeLater(item::doClick);
		Window dialog = window("Batch Order");
		return edt(() -> find(dialog, BatchOrderPanel.class, null));
	}

	/** Picks the group, the two sizes (by description) and the quantity, and generates the order. */
	private static void generate(BatchOrderPanel panel, String group, String rect, String square, long quantity) throws Exception {
		edt(() -> {
			for (javax.swing.JComboBox combo : new javax.swing.JComboBox[] {panel.groupCombo, panel.rectSizeCombo, panel.squareSizeCombo}) {
				String name = combo == panel.groupCombo ? group : combo == panel.rectSizeCombo ? rect : square;
				for (int i = 0; i < combo.getItemCount(); i++) {
					if (String.valueOf(combo.getItemAt(i)).equals(name)) combo.setSelectedIndex(i);
				}
			}
			panel.quantityField.setValue(quantity);
			return null;
		});
		click(SwingUtilities.getWindowAncestor(panel), "<html><strong>Generate Batch order</strong></html>");
	}

	/**
	 * Batch Order gives every image of the group a batch crop fitted to its first crop, with the
	 * rectangular size for H/V crops and the square size for square ones; the order is saved, and
	 * a second batch changes the same crop instead of adding one.
	 */
	@Test
	public void batchOrderOrdersEveryImageOfTheGroup() throws Exception {
		ImageProject project = project("Batch", "tree", "wall");
		ImageItem tree = image(project, 0);
		ImageItem wall = image(project, 1);
		crop(wall).setOrientation(CropMask.SQUARE);
		BatchOrderPanel panel = batchOrder();
		for (int run = 0; run < 2; run++) {
			generate(panel, "All Images", "5x7", "5x5", 3);
			assertTrue(closeMessage("Success!").contains("Batch order complete"));
		}
		click(SwingUtilities.getWindowAncestor(panel), "Close");
		waitFor("the dialog closed", () -> !panel.isShowing());

		edt(() -> { main.clearProject(); return null; });
		ProjectManager.getInstance().closeProject(project);
		ImageProject reopened = ProjectManager.getInstance().openProject(project.getDirectory(), null, true, main, false);
		Order order = reopened.getCurrentOrder();
		for (ImageItem image : new ImageItem[] {image(reopened, 0), image(reopened, 1)}) {
			assertEquals(2, image.getCropSetList().size());
			CropMask batch = (CropMask) image.getCropSetList().get(1);
			assertEquals(3, batch.getType());
			boolean square = image.getName().equals("wall.jpg");
			assertEquals(square ? CropMask.SQUARE : CropMask.HORIZONTAL, batch.getOrientation());
			ArrayList quantities = order.getQuantitiesForCrop(image, batch);
			assertEquals(1, quantities.size());
			ImageOrder.Qty qty = (ImageOrder.Qty) quantities.get(0);
			assertEquals(square ? "105" : "102", qty.size.getId());
			assertEquals(3, qty.quantity);
			// fitted to the size in the image's first crop: 5x7 across a 600x400 image is 560x400
			if (!square) assertEquals(560.0 / 600, batch.getCropRect().getWidth(), 0.001);
		}
		ProjectManager.getInstance().closeProject(reopened);
	}

	/** Offers on the lab's price lists only the sizes with these ids (every size, with none given). */
	private static void offer(String... ids) {
		for (Object list : com.torberel.utils.PriceList.loadAllForLab(lab).values()) {
			for (Object size : ((com.torberel.utils.PriceList) list).getItems()) {
				((PrintSize) size).setVisible(ids.length == 0 || java.util.Arrays.asList(ids).contains(((PrintSize) size).getId()));
			}
		}
	}

	/**
	 * With a price list of one shape's sizes only, Batch Order (after its "No Size Selected"
	 * confirmation) orders the images of that shape and leaves the others as they are.
	 */
	@Test
	public void batchOrderOfOneShapeLeavesTheOtherShape() throws Exception {
		ImageProject project = project("Shapes", "hill", "pond");
		ImageItem hill = image(project, 0);
		ImageItem pond = image(project, 1);
		crop(pond).setOrientation(CropMask.SQUARE);
		try {
			for (String only : new String[] {"105", "102"}) {
				offer(only);
				BatchOrderPanel panel = batchOrder();
				generate(panel, "All Images", "5x7", "5x5", 2);
				assertTrue(closeMessage("No Size Selected").contains("You have not selected a size for"));
				assertTrue(closeMessage("Success!").contains("Batch order complete"));
				click(SwingUtilities.getWindowAncestor(panel), "Close");
				waitFor("the dialog closed", () -> !panel.isShowing());
				assertEquals("a batch crop for the square image only, then for the other", only.equals("105") ? 1 : 2, hill.getCropSetList().size());
			}
			Order order = project.getCurrentOrder();
			assertEquals(2, order.getQuantity(pond, (CropMask) pond.getCropSetList().get(1), size("105")));
			assertEquals(2, order.getQuantity(hill, (CropMask) hill.getCropSetList().get(1), size("102")));
		} finally {
			offer();
		}
	}

	/** Batch Order's checks, in their order: an empty group, no quantity, a quantity not a multiple of a size's. */
	@Test
	public void batchOrderChecksTheGroupAndQuantity() throws Exception {
		ImageProject project = project("Checks", "rock");
		project.createGroupNamed("Empty");
		BatchOrderPanel panel = batchOrder();
		generate(panel, "Empty", "5x7", "5x5", 4);
		assertTrue(closeMessage("No images").contains("There are no images in the group"));
		generate(panel, "All Images", "5x7", "5x5", 0);
		assertTrue(closeMessage("No images").contains("No quantity was specified"));
		generate(panel, "All Images", "Wallets (2.5x3.5)", "5x5", 6);
		String message = closeMessage("Change Quantity");
		assertTrue(message, message.contains("Wallets (2.5x3.5)") && message.contains("quantities of 4"));
		assertTrue(project.getCurrentOrder().getImagesInOrder().isEmpty());
		click(SwingUtilities.getWindowAncestor(panel), "Close");
		waitFor("the dialog closed", () -> !panel.isShowing());
	}
}
