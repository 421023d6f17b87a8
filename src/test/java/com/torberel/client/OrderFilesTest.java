/*
 * Tests that the order model persists through the program's own classes: order<N>.xml (Order,
 * ImageOrder, ImageProject, ProjectManager), package files (PrintPackage) and price lists (PriceList).
 */
package com.torberel.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.torberel.utils.AppPaths;
import com.torberel.utils.AppSettings;
import com.torberel.utils.CropMask;
import com.torberel.utils.ImageItem;
import com.torberel.utils.Lab;
import com.torberel.utils.PriceList;
import com.torberel.utils.PrintSize;
import com.torberel.utils.XmlUtil;
import com.torberel.utils.order.DefaultServiceSelection;
import com.torberel.utils.order.ImageProductRegistry;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.crimson.tree.XmlDocument;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Each test builds its own project under a different name, so no test depends on another's run
 * order.
 */
public class OrderFilesTest {

	/**
	 * The current lab, whose print sizes are used to put prints in orders, packages and price
	 * lists.
	 */
	private static Lab lab;

	@BeforeClass
	public static void startProgram() throws Exception {
		File data = new File(AppPaths.DATA_DIR);
		if (data.exists()) {
			// Sorting paths in reverse puts each child before its parent, so every folder is
			// already empty when its turn comes to be deleted.
			Files.walk(data.toPath()).sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
		}
		AppSettings.load();
		lab = LabRegistry.getInstance().getLab();
		// invokeAndWait returns only after the window is built, so ImageMain.instance, which later
		// calls use, is set by the time a test runs.
		SwingUtilities.invokeAndWait(() -> new ImageMain());
	}

	private static ImageProject open(File dir) throws Exception {
		// The project opened here is what each test later passes to closeProject.
		return ProjectManager.getInstance().openProject(dir, null, true, ImageMain.instance, false);
	}

	private static CropMask crop(ImageItem image) {
		// The first crop set of the image; projectWithOrder gives every image one.
		return (CropMask) image.getCropSetList().get(0);
	}

	/**
	 * A saved project with one imported image that has 3 prints of 5x7 in the current order;
	 * returns its folder.
	 */
	private static File projectWithOrder(String name) throws Exception {
		ImageProject created = ImageProject.createProject(name, lab);
		File jpeg = new File(AppSettings.getTempDir(), name + ".jpg");
		ImageIO.write(new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
		created.importImageNamed(jpeg, jpeg.getName(), System.currentTimeMillis());
		// The import runs in the background. The loop checks every 50 ms and fails after 20
		// seconds.
		for (long end = System.currentTimeMillis() + 20000; !created.getImportQueue().isIdle(); Thread.sleep(50)) {
			assertTrue("the import did not finish", System.currentTimeMillis() < end);
		}
		created.saveProjectAsync();
		// wait(1000) re-checks isSaving at least once a second, so the loop ends even if no notify
		// arrives.
		synchronized (created) {
			while (created.isSaving()) created.wait(1000);
		}
		// No crop tool is in the build yet: give the image a crop in its image data file, where
		// the program keeps the crops of an image.
		File data = AppSettings.getImageDataDir(created.getDirectory()).listFiles()[0];
		Document doc = XmlUtil.parse(data);
		// A crop-set with id 1 is added under the image's crop-set-list element.
		Element crop = doc.createElement("crop-set");
		crop.setAttribute("id", "1");
		doc.getElementsByTagName("crop-set-list").item(0).appendChild(crop);
		// The document is written back through crimson's XmlDocument, so XmlUtil.parse must return
		// crimson documents for this cast to work.
		try (OutputStream out = new FileOutputStream(data)) {
			((XmlDocument) doc).write(out);
		}

		// The project is reopened so the image is loaded with the crop that was just added.
		ImageProject project = open(created.getDirectory());
		ImageItem image = (ImageItem) project.getAllImages().get(0);
		// The order now holds 3 prints of size "102" for the image and its first crop.
		project.getCurrentOrder().setQuantity(image, crop(image), lab.getPrintSize("102"), 3);
		// The returned folder is reopened by the tests, which expect the quantity set above to
		// still be there after this close.
		ProjectManager.getInstance().closeProject(project);
		return project.getDirectory();
	}

	/** Clicks a button of the dialog with this title once it shows. */
	private static void clickInDialog(String title, String button) throws Exception {
		// The loop scans every window every 50 ms and fails once 10 seconds pass without a showing
		// dialog of that title.
		for (long end = System.currentTimeMillis() + 10000;; Thread.sleep(50)) {
			for (Window w : Window.getWindows()) {
				if (w.isShowing() && w instanceof JDialog && title.equals(((JDialog) w).getTitle())) {
					AbstractButton b = findButton(w, button);
					// The click runs on the event thread and waits there, so the button's action
					// has started before this returns.
					SwingUtilities.invokeAndWait(() -> b.doClick());
					return;
				}
			}
			assertTrue("no dialog " + title, System.currentTimeMillis() < end);
		}
	}

	/**
	 * A depth-first search through nested containers that returns the first button whose text
	 * matches exactly, or null.
	 */
	private static AbstractButton findButton(Container c, String text) {
		for (Component child : c.getComponents()) {
			if (child instanceof AbstractButton && text.equals(((AbstractButton) child).getText())) return (AbstractButton) child;
			AbstractButton b = child instanceof Container ? findButton((Container) child, text) : null;
			if (b != null) return b;
		}
		return null;
	}

	/**
	 * A linear search by print size id that returns null when the list has no such id.
	 */
	private static PrintSize item(PriceList list, String id) {
		for (Iterator i = list.getItems().iterator(); i.hasNext();) {
			PrintSize size = (PrintSize) i.next();
			if (id.equals(size.getId())) return size;
		}
		return null;
	}

	@Test
	public void orderFileKeepsQuantityNameAndNumber() throws Exception {
		ImageProject project = open(projectWithOrder("Orders"));
		ImageItem image = (ImageItem) project.getAllImages().get(0);
		Order order = project.getCurrentOrder();
		// The first order of a new project is named Order1 and numbered 1.
		assertEquals("Order1", order.getOrderName());
		assertEquals(1, order.getOrderNumber());
		assertEquals(3, order.getQuantity(image, crop(image), lab.getPrintSize("102")));
		ProjectManager.getInstance().closeProject(project);
	}

	/** An order made without making it current has its own file: the project opens again with both orders, the first still current. */
	@Test
	public void orderNotMadeCurrentIsSavedInItsOwnFile() throws Exception {
		ImageProject project = open(projectWithOrder("Second"));
		// false leaves the existing order current; the new one is only added.
		project.createNewOrderDefault(false);
		project.saveProjectAsync();
		synchronized (project) {
			while (project.isSaving()) project.wait(1000);
		}
		ProjectManager.getInstance().closeProject(project);

		project = open(project.getDirectory());
		assertNotNull("the project did not open", project);
		assertEquals(2, project.getOrders().size());
		// The second order loads from its own file at index 1, and the quantity check shows the
		// first order is still the current one.
		assertEquals("Order2", ((Order) project.getOrders().get(1)).getOrderName());
		ImageItem image = (ImageItem) project.getAllImages().get(0);
		assertEquals(3, project.getCurrentOrder().getQuantity(image, crop(image), lab.getPrintSize("102")));
		ProjectManager.getInstance().closeProject(project);
	}

	/** An order that names an image deleted from the project (trash emptied) must not stop the project opening. */
	@Test
	public void orderOfDeletedImageStillOpens() throws Exception {
		ImageProject project = open(projectWithOrder("Deleted"));
		ImageItem image = (ImageItem) project.getAllImages().get(0);
		// startTrashJob returns a thread that has not been started. join waits until the image is
		// trashed before the project is closed.
		Thread trashJob = project.startTrashJob(image);
		trashJob.start();
		trashJob.join();
		ProjectManager.getInstance().closeProject(project);

		project = open(project.getDirectory());
		assertNotNull("the project did not open", project);
		// The reopened order counts no images: the entry for the trashed image is dropped instead
		// of stopping the load.
		assertEquals(0, project.getCurrentOrder().countImages());
		ProjectManager.getInstance().closeProject(project);
	}

	/** A product of a type this program does not know (a newer version's) must not stop the order loading. */
	@Test
	public void orderWithUnknownProductTypeStillOpens() throws Exception {
		File dir = projectWithOrder("Products");
		File file = new File(dir, "order1.xml");
		Document doc = XmlUtil.parse(file);
		Element product = doc.createElement("order-product");
		// The added product has a type value this program does not know, and it sits under the
		// first image-size of order1.xml.
		product.setAttribute("product-type", "photo-frame");
		doc.getElementsByTagName("image-size").item(0).appendChild(product);
		try (OutputStream out = new FileOutputStream(file)) {
			((XmlDocument) doc).write(out);
		}

		ImageProject project = open(dir);
		assertNotNull("the project did not open", project);
		ImageItem image = (ImageItem) project.getAllImages().get(0);
		// The unknown product is skipped, and the print quantity around it still loads as 3.
		assertEquals(3, project.getCurrentOrder().getQuantity(image, crop(image), lab.getPrintSize("102")));
		ProjectManager.getInstance().closeProject(project);
	}

	/** The product of the print of crop 31 in size "2" is not that of crop 3 in size "12". */
	@Test
	public void productsOfPrintsWithIdsThatRunTogetherStayApart() throws Exception {
		ImageProject project = open(projectWithOrder("Keys"));
		ImageItem image = (ImageItem) project.getAllImages().get(0);
		// If the registry joined ids as text, crop 31 with size "2" and crop 3 with size "12"
		// would both give "312". Adding one must therefore not let the other be found.
		CropMask crop31 = new CropMask(new Rectangle2D.Double(0, 0, 1, 1), 0, 0, 1);
		crop31.setId(31);
		CropMask crop3 = new CropMask(new Rectangle2D.Double(0, 0, 1, 1), 0, 0, 1);
		crop3.setId(3);
		ImageProductRegistry products = project.getCurrentOrder().getOrderServices();
		products.addProduct(image, crop31, new PrintSize("2x2", "2"), new DefaultServiceSelection(project.getCurrentOrder(), ImageMain.instance));
		assertNull(products.findProduct(image, crop3, new PrintSize("12x12", "12"), DefaultServiceSelection.PRODUCT_TYPE));
		ProjectManager.getInstance().closeProject(project);
	}

	@Test
	public void packageFileKeepsSizesAndQuantities() throws Exception {
		PrintPackage pkg = new PrintPackage("Family Package", lab.getId());
		pkg.putSizeQuantity(lab.getPrintSize("101"), Integer.valueOf(4));
		pkg.putSizeQuantity(lab.getPrintSize("103"), Integer.valueOf(1));
		pkg.save();
		// A saved package is stored as its id plus ".pkg" in the packages folder.
		assertTrue(new File(AppSettings.getPackagesDir(), pkg.getId() + ".pkg").exists());

		// A new project loads the package from disk by its id.
		PrintPackage loaded = ImageProject.createProject("Packages", lab).findFolioByName(pkg.getId());
		assertEquals("Family Package", loaded.getDescription());
		// The size-to-quantity maps must be equal, entry for entry.
		assertEquals(pkg.getSizeQuantities(), loaded.getSizeQuantities());
	}

	/** "Remove permanently" of a size the lab no longer offers takes it out of the package file. */
	@Test
	public void packageSizeMissingFromLabIsRemovedPermanently() throws Exception {
		Thread.sleep(2); // package ids are creation times
		PrintPackage pkg = new PrintPackage("Poster Package", lab.getId());
		pkg.putSizeQuantity(lab.getPrintSize("101"), Integer.valueOf(2));
		// Size id "999" is not offered by the lab, so loading this package shows the Size
		// Unavailable dialog.
		pkg.putSizeQuantity(new PrintSize("Poster", "999"), Integer.valueOf(1));
		pkg.save();
		File file = new File(AppSettings.getPackagesDir(), pkg.getId() + ".pkg");
		try {
			AtomicReference<Object> loaded = new AtomicReference<Object>();
			// fromXml runs on the event thread because it shows a dialog. Its result, or the
			// exception it threw, is put in loaded, which the test thread polls until it is not
			// null.
			SwingUtilities.invokeLater(() -> {
				try {
					loaded.set(PrintPackage.fromXml(XmlUtil.parse(file), lab));
				} catch (Exception e) {
					loaded.set(e);
				}
			});
			clickInDialog("Size Unavailable", "Remove permanently");
			for (long end = System.currentTimeMillis() + 10000; loaded.get() == null; Thread.sleep(50)) {
				assertTrue(System.currentTimeMillis() < end);
			}
			HashMap expected = new HashMap();
			expected.put(lab.getPrintSize("101"), Integer.valueOf(2));
			// Only the lab's size is left in the loaded package.
			assertEquals(expected, ((PrintPackage) loaded.get()).getSizeQuantities());
			// The file itself was rewritten, leaving one image-size element.
			assertEquals(1, XmlUtil.parse(file).getElementsByTagName("image-size").getLength());
		} finally {
			// The package file is deleted even if an assertion fails.
			file.delete();
		}
	}

	@Test
	public void priceListFileKeepsSizesAndPrices() throws Exception {
		// A list is built from all of the lab's sizes.
		PriceList list = PriceList.create(lab.getSizes(), lab, null);
		// Size "101" gets a price and size "104" is hidden, so both changes can be checked after a
		// reload.
		item(list, "101").setPrice(1.5);
		item(list, "104").setVisible(false);
		list.save();
		// A price list's file is its id plus ".pl" in the price list folder.
		assertEquals(new File(AppSettings.getPriceListDir(), list.getId() + ".pl"), list.getFile());
		assertTrue(list.getFile().exists());

		// After a reload from disk, find must return the list by its id.
		PriceList.reloadForLab(lab);
		PriceList loaded = PriceList.find(lab, list.getId());
		assertNotNull(loaded);
		// This holds only while this list is the first one loaded for the lab.
		assertSame(loaded, PriceList.getFirst(lab));
		assertEquals(list.getName(), loaded.getName());
		assertEquals(1.5, item(loaded, "101").getPrice(), 0);
		// Hiding "104" makes it disabled after the reload, while an untouched size such as "103"
		// stays enabled.
		assertFalse(item(loaded, "104").isEnabled());
		assertTrue(item(loaded, "103").isEnabled());
	}

	/** A price list saved for a lab other than the current one loads for its own lab. */
	@Test
	public void priceListOfAnotherLabLoadsForThatLab() throws Exception {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(Lab.class.getResourceAsStream("/lab.xml"));
		((Element) doc.getElementsByTagName("id").item(0)).getFirstChild().setNodeValue("900");
		Lab other = new Lab(doc);
		PriceList list = PriceList.create(other.getSizes(), other, null);
		try {
			// Reloading for the other lab must find the list saved for it.
			PriceList.reloadForLab(other);
			assertNotNull(PriceList.find(other, list.getId()));
		} finally {
			// The other lab's list file is removed so it cannot affect later tests.
			list.getFile().delete();
		}
	}
}
