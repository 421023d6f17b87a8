/*
 * Tests of the [album] jobs as the main window joins them: the Album menu's album builder behind
 * its trial check, images dropped on its pages as the light table's drag ends (AlbumDropHandler),
 * images dragged between pages, page layouts and the pages' menu, full screen, the low-resolution
 * warning, the order kept in step and the page files, with the rules they rest on. The tests run
 * in name order; each opens its own project of images made for it.
 */
package com.torberel.client;

import static com.torberel.client.GuiSteps.*;
import static org.junit.Assert.*;

import com.torberel.client.album.AlbumEditor;
import com.torberel.client.album.AlbumMatPanel;
import com.torberel.client.album.DetailPanel;
import com.torberel.client.album.LayoutChooser;
import com.torberel.client.album.PairedMatPanel;
import com.torberel.client.album.SpreadPanel;
import com.torberel.stubs.RegistrationServerStandIn;
import com.torberel.utils.CropMask;
import com.torberel.utils.ImageItem;
import com.torberel.utils.PrintSize;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The letters set the run order: z_ runs last because it rewrites the registration so that the
 * album builder is refused, which would stop any test after it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AlbumJobsTest {

	/**
	 * One program instance serves every test; each test opens a new project in it rather than
	 * restarting.
	 */
	static ImageMain main;
	static RegistrationServerStandIn server;

	@BeforeClass
	public static void startProgram() throws Exception {
		server = startWithRegistrationServer();
		main = ImageMain.instance;
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@After
	public void closeWindows() throws Exception {
		// Every dialog is disposed after each test, so a warning left open by a failed test cannot
		// be matched by window() in the next one.
		edt(() -> {
			main.getFullScreenHost().close();
			for (Window w : Window.getWindows()) if (w instanceof JDialog) w.dispose();
			return null;
		});
	}

	/** Album > Album Builder..., as the user chooses it. */
	static void chooseAlbumBuilder() throws Exception {
		// Read on the event thread; the text check makes the test fail plainly if the Album menu's
		// first item changes.
		JMenuItem item = edt(() -> find(main.getJMenuBar(), javax.swing.JMenu.class, "Album").getItem(0));
		assertEquals("Album Builder...", item.getText());
		// Posted rather than run through edt, because the click may open a modal dialog, such as
		// the refusal in z_, that would hold the event thread until the test answers it.
		SwingUtilities.invokeLater(item::doClick);
	}

	static AlbumEditor openAlbum() throws Exception {
		chooseAlbumBuilder();
		// The project check stops an editor left over from an earlier test's project from counting
		// as open.
		waitFor("the album builder", () -> main.getAlbumPanel().getEditor() != null
				&& main.getAlbumPanel().getEditor().getProject() == main.getProject() && main.getAlbumPanel().isShowing());
		return main.getAlbumPanel().getEditor();
	}

	/** A project of four square images, its album open, and the first two images dropped on the first side (given back). */
	static AlbumMatPanel twoImagesOnTheFirstSide(String project) throws Exception {
		openProject(project, 2400, 2400, 2400, 2400);
		openAlbum();
		AlbumMatPanel page = side(0);
		// A drop outside every location lets the page choose its layout: b_ expects 1H for one
		// image, and the second drop turns it into 2V (d_).
		drop(page, null, image(0));
		waitForImage(page, "A", image(0));
		drop(page, null, image(1));
		waitFor("two images", () -> page.getImages().size() == 2);
		return page;
	}

	static AlbumMatPanel side(int i) {
		return (AlbumMatPanel) main.getAlbumPanel().getEditor().getSides().get(i);
	}

	/** The centre of the page's location, or a corner outside every location for null. */
	static Point at(AlbumMatPanel page, String loc) throws Exception {
		return edt(() -> {
			if (loc == null) return new Point(1, 1);
			Rectangle r = ((Shape) page.getLocationShapes().get(loc)).getBounds();
			return new Point((int) r.getCenterX(), (int) r.getCenterY());
		});
	}

	/** The light table's drop on the page: its AlbumDropHandler gets the dragged selection. */
	static void drop(AlbumMatPanel page, String loc, ImageItem image) throws Exception {
		Point p = at(page, loc);
		// Posted, not waited for, so a dialog the drop raises (duplicate, trash, resolution) can
		// still be answered from the test thread.
		SwingUtilities.invokeLater(() -> new AlbumDropHandler(page).handleDrop(p, new ImageTransferable(new ImageItem[] { image })));
	}

	/** An image dragged from a location of one page to a location of another, as the drag controller runs it. */
	static void drag(AlbumMatPanel from, String fromLoc, AlbumMatPanel to, String toLoc) throws Exception {
		Point start = at(from, fromLoc);
		Point end = at(to, toLoc);
		// The same steps the drag controller takes, in its order: the target gets a handler with
		// itself as drop listener, the source gives up the transferable from startDrag, the drop
		// runs, and only then does the source end its drag at the start point.
		SwingUtilities.invokeLater(() -> {
			AlbumDropHandler handler = new AlbumDropHandler(to);
			handler.addDropListener(to);
			handler.handleDrop(end, from.startDrag(start));
			from.endDrag(start);
		});
	}

	/** Chooses the item of the page's menu, opened by a right click at the point. */
	static void menu(AlbumMatPanel page, Point p, String... path) throws Exception {
		MenuElement item = edt(() -> {
			page.showPopup(new MouseEvent(page, MouseEvent.MOUSE_PRESSED, 0, 0, p.x, p.y, 1, true));
			MenuElement e = page.contextMenu;
			for (String text : path) {
				MenuElement found = null;
				// A popup holds its items directly, but a submenu's first sub-element is its
				// popup, whose sub-elements are the items, so each level after the first looks one
				// step deeper. With duplicate texts the last match wins.
				for (MenuElement c : e.getSubElements()[0] instanceof JMenuItem ? e.getSubElements() : e.getSubElements()[0].getSubElements())
					if (c instanceof JMenuItem && ((JMenuItem) c).getText().equals(text)) found = c;
				assertNotNull("menu item " + text, found);
				e = found;
			}
			page.contextMenu.setVisible(false);
			return e;
		});
		SwingUtilities.invokeLater(((JMenuItem) item)::doClick);
	}

	static CropMask crop(AlbumMatPanel page, String loc) {
		return page.getCropSetFor(loc);
	}

	/** The prints of the location's size ordered for the image's crop there. */
	static int prints(ImageItem image, CropMask crop, String size) {
		// The quantity ordered for that image, crop and lab size; 0 when there is none, which the
		// tests use to check that a print left an old crop.
		return main.getProject().getCurrentOrder().getQuantity(image, crop, lab(size));
	}

	static PrintSize lab(String size) {
		// Null when the current lab has no size of that name.
		for (Object o : main.getProject().getLab().getSizes()) if (((PrintSize) o).getSizeName().equals(size)) return (PrintSize) o;
		return null;
	}

	static void waitForImage(AlbumMatPanel page, String loc, ImageItem image) throws Exception {
		// Both the image at the location and its crop set must be there before a test reads the
		// crop.
		waitFor(image + " at " + loc, () -> page.getImages().get(loc) == image && page.getCropSetFor(loc) != null);
	}

	@Test
	public void a_albumBuilderOpensDuringTrialAndShowsThePages() throws Exception {
		// Opened while the trial still runs: the builder gets its own window, both facing sides
		// show, and an empty side has no layout until an image lands on it.
		openProject("Pages", 2400, 2400);
		AlbumEditor album = openAlbum();
		assertSame(window(ImageMain.appName + " - Album Builder"), SwingUtilities.getWindowAncestor(main.getAlbumPanel()));
		assertEquals(2, edt(() -> album.getSides().size()).intValue());
		assertTrue(side(0).isShowing() && side(1).isShowing());
		assertNull(side(0).getLocationShapes());
		assertEquals("#1", edt(() -> side(0).getToolTipText(null).trim()));
	}

	@Test
	public void b_droppedImageIsPlacedWithPrintSizeAndFittedCrop() throws Exception {
		openProject("Drop", 2400, 2400);
		openAlbum();
		AlbumMatPanel page = side(0);
		drop(page, null, image(0));
		waitForImage(page, "A", image(0));
		assertEquals("1H", page.getLayoutKey());
		CropMask crop = crop(page, "A");
		Rectangle2D r = crop.getCropRect();
		// For a 2400 by 2400 image the crop's pixel aspect must be 10/8 = 1.25, the 8x10 print of
		// the one-image 1H layout, and exactly one such print is ordered.
		assertEquals(1.25, r.getWidth() * 2400 / (r.getHeight() * 2400), 0.01);
		assertEquals(1, prints(image(0), crop, "8x10"));
	}

	@Test
	public void c_trashedImageIsRefusedAndDuplicateIsAsked() throws Exception {
		openProject("Rules", 2400, 2400, 2400, 2400);
		openAlbum();
		edt(() -> {
			image(1).setTrashed(true);
			return null;
		});
		drop(side(0), null, image(1));
		assertTrue(closeMessage("Remove From Trash").contains("trash"));
		assertTrue(side(0).getImages().isEmpty());

		drop(side(0), null, image(0));
		waitForImage(side(0), "A", image(0));
		// The same image on a second side asks first: Cancel still leaves the layout set but
		// places nothing, the sleep giving the posted drop time to finish; OK places it with its
		// own 8x10 print.
		drop(side(1), null, image(0));
		click(window("Duplicate Image"), "Cancel");
		waitFor("the layout", () -> side(1).getLocationShapes() != null);
		Thread.sleep(300);
		assertTrue(side(1).getImages().isEmpty());
		drop(side(1), "A", image(0));
		click(window("Duplicate Image"), "OK");
		waitForImage(side(1), "A", image(0));
		assertEquals(1, prints(image(0), crop(side(1), "A"), "8x10"));
	}

	@Test
	public void d_fullPageTakesLayoutWithOneMoreLocation() throws Exception {
		twoImagesOnTheFirstSide("Full");
		assertEquals("2V", side(0).getLayoutKey());
		// The first image keeps A and the second fills B; the 2V locations print as 5x7.
		assertEquals(Arrays.asList(image(1), image(0)), edt(() -> Arrays.asList(side(0).getImages().get("B"), side(0).getImages().get("A"))));
		assertEquals(1, prints(image(0), crop(side(0), "A"), "5x7"));
	}

	@Test
	public void e_imagesMoveAndSwapWithTheirOrderKeys() throws Exception {
		openProject("Move", 2400, 2400, 2400, 2400);
		openAlbum();
		AlbumMatPanel one = side(0);
		AlbumMatPanel two = side(1);
		drop(one, null, image(0));
		waitForImage(one, "A", image(0));
		drop(two, null, image(1));
		waitForImage(two, "A", image(1));
		CropMask old = crop(one, "A");
		Order order = main.getProject().getCurrentOrder();
		edt(() -> {
			// Services are keyed by the image key plus the crop id; after the move the key with
			// the new crop must carry BW, so the service follows the image.
			order.setLabImageServices(image(0).getKey() + old.getId(), "BW");
			return null;
		});

		drag(one, "A", two, "A");
		waitForImage(two, "A", image(0));
		waitForImage(one, "A", image(1));
		CropMask moved = crop(two, "A");
		assertEquals("BW", order.getLabImageServices(image(0).getKey() + moved.getId()));
		assertEquals(1, prints(image(0), moved, "8x10"));
		// The print moves with the image: the old crop's 8x10 count drops to 0.
		assertEquals(0, prints(image(0), old, "8x10"));
		assertEquals(1, prints(image(1), crop(one, "A"), "8x10"));

		// M-201 gives side one the 2V layout; its one image keeps one location, and the other then
		// takes image(0) from side two as a 5x7 print.
		menu(one, at(one, "A"), "Select Page Layout");
		click(window("Select Page Layout"), "M-201");
		waitFor("the new layout", () -> "2V".equals(one.getLayoutKey()) && one.getImages().size() == 1);
		String free = one.getImages().containsKey("A") ? "B" : "A";
		drag(two, "A", one, free);
		waitFor("the move", () -> two.getImages().isEmpty() && one.getImages().size() == 2);
		assertEquals(1, prints(image(0), crop(one, free), "5x7"));
		assertEquals(0, prints(image(0), moved, "8x10"));
	}

	@Test
	public void f_layoutChoiceReplacesImagesAndKeepsTheOrder() throws Exception {
		AlbumMatPanel page = twoImagesOnTheFirstSide("Layouts");
		CropMask fiveBySeven = crop(page, "A");

		menu(page, at(page, null), "Select Page Layout");
		Window chooser = window("Select Page Layout");
		assertTrue(edt(() -> main.getAlbumPanel().getEditor().layoutChooser) instanceof LayoutChooser);
		click(chooser, "M-301");
		waitFor("the new layout", () -> "3V".equals(page.getLayoutKey()) && page.getImages().size() == 2);
		// The image may land in B or C of 3V, so its location is looked up; its new crop is 4/6 ≈
		// 0.667 and its 5x7 print turns into a 4x6 print.
		String loc = edt(() -> page.getImages().get("B") == image(0) ? "B" : "C");
		assertSame(image(0), page.getImages().get(loc));
		CropMask fourBySix = crop(page, loc);
		assertEquals(0.667, fourBySix.getCropRect().getWidth() / fourBySix.getCropRect().getHeight(), 0.01);
		assertEquals(0, prints(image(0), fiveBySeven, "5x7"));
		assertEquals(1, prints(image(0), fourBySix, "4x6"));
	}

	@Test
	public void f_layoutOfASizeTheLabLacksPlacesTheImagesWithoutPrints() throws Exception {
		AlbumMatPanel page = twoImagesOnTheFirstSide("Lacking");
		// both prints carry a service, and the lab makes no 4x6 (the size of the three locations)
		Order order = main.getProject().getCurrentOrder();
		PrintSize fourBySix = lab("4x6");
		// The index is kept so that the finally block puts 4x6 back in the same place, leaving the
		// lab's list as later tests expect.
		int at = main.getProject().getLab().getSizes().indexOf(fourBySix);
		edt(() -> {
			for (String loc : new String[] { "A", "B" })
				order.setLabCropServices(((ImageItem) page.getImages().get(loc)).getKey(), String.valueOf(crop(page, loc).getId()), lab("5x7").getId(), "BW", false);
			main.getProject().getLab().getSizes().remove(fourBySix);
			return null;
		});
		try {
			menu(page, at(page, null), "Select Page Layout");
			click(window("Select Page Layout"), "M-301");
			// Only the placing is checked: both images must reach the 3V layout although the lab
			// cannot print its size.
			waitFor("both images in the new layout", () -> "3V".equals(page.getLayoutKey()) && page.getImages().size() == 2);
		} finally {
			main.getProject().getLab().getSizes().add(at, fourBySix);
		}
	}

	@Test
	public void g_pageMenuClearsInsertsRemovesAndMovesSides() throws Exception {
		openProject("Menu", 2400, 2400, 2400, 2400);
		AlbumEditor album = openAlbum();
		AlbumMatPanel first = side(0);
		AlbumMatPanel second = side(1);
		drop(first, null, image(0));
		waitForImage(first, "A", image(0));
		CropMask placed = crop(first, "A");

		menu(first, at(first, "A"), "Remove Image");
		waitFor("removed", () -> first.getImages().isEmpty());
		assertEquals(0, prints(image(0), placed, "8x10"));

		// Insert Side on the second side adds a side ahead of it, so second moves to index 2 of
		// three.
		menu(second, at(second, null), "Insert Side");
		waitFor("inserted", () -> album.getSides().size() == 3 && album.getSides().get(2) == second);
		menu(first, at(first, null), "Clear Side");
		waitFor("cleared", () -> first.getLocationShapes() == null);
		// Move To takes a 1-based position: 3 moves first to index 2.
		menu(first, at(first, null), "Move To");
		Window ask = window("Move Mat Operation");
		edt(() -> {
			find(ask, javax.swing.JTextField.class, null).setText("3");
			return null;
		});
		click(ask, "OK");
		waitFor("moved", () -> album.getSides().get(2) == first);
		menu(first, at(first, null), "Remove Side");
		waitFor("removed side", () -> album.getSides().size() == 2 && !album.getSides().contains(first));
		// Removing the side must leave no page file for the third position.
		assertFalse(new File(main.getProject().getLayoutsDir(), "page3.xml").exists());
	}

	@Test
	public void h_fullScreenShowsSelectedSideOrBothSides() throws Exception {
		openProject("Screen", 2400, 2400);
		openAlbum();
		AlbumMatPanel page = side(0);
		drop(page, null, image(0));
		waitForImage(page, "A", image(0));
		menu(page, at(page, "A"), "View Full Screen", "Selected Side");
		// Selected Side shows a DetailPanel of the page in the full screen window, and the host's
		// parent becomes that window.
		waitFor("full screen", () -> main.getFullScreenHost().isActive());
		Component view = edt(() -> main.getFullScreenHost().getWindow().getContentPane().getComponent(0));
		assertTrue(view instanceof DetailPanel);
		assertSame(image(0), ((DetailPanel) view).getImages().get("A"));
		assertSame(main.getFullScreenHost().getWindow(), main.getFullScreenHost().parent);

		menu(page, at(page, "A"), "View Full Screen", "Both Sides (Shift + Click)");
		waitFor("both sides", () -> main.getFullScreenHost().getWindow().getContentPane().getComponentCount() == 2);
		assertTrue(edt(() -> main.getFullScreenHost().getWindow().getContentPane().getComponent(1)) instanceof SpreadPanel);
		// A click on the content pane leaves full screen; edt waits for the dispatch, so the host
		// is already inactive and its parent is main again.
		edt(() -> {
			main.getFullScreenHost().getWindow().getContentPane().dispatchEvent(
					new MouseEvent(main.getFullScreenHost().getWindow().getContentPane(), MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false));
			return null;
		});
		assertFalse(main.getFullScreenHost().isActive());
		assertSame(main, main.getFullScreenHost().parent);
	}

	@Test
	public void i_lowResolutionWarnsAndSetsCropToMinimum() throws Exception {
		openProject("Resolution", 2400, 2400, 900, 700);
		openAlbum();
		edt(() -> {
			// A crop of half the width and height, 1200 by 1200 pixels of image(0), is too small
			// for 8x10; Set to min size enlarges it until the lab's resolution test passes.
			image(0).addCropMask(new CropMask(new Rectangle2D.Double(0.25, 0.25, 0.5, 0.5), CropMask.SQUARE, 1, 1), false);
			return null;
		});
		drop(side(0), null, image(0));
		Window warning = window("Print area too small");
		click(warning, "Set to min size");
		waitForImage(side(0), "A", image(0));
		waitFor("the order", () -> prints(image(0), crop(side(0), "A"), "8x10") == 1);
		assertTrue(lab("8x10").meetsResolution(crop(side(0), "A").getCropSize(image(0).getRotatedSize()), 1));

		// image(1), 900 by 700, warns as well, and Cancel keeps it off the page.
		drop(side(1), null, image(1));
		click(window("Print area too small"), "Cancel");
		waitFor("not added", () -> side(1).getImages().isEmpty());
	}

	@Test
	public void j_swapChecksEachImageAgainstTheSizeItGoesTo() throws Exception {
		openProject("Swap", 2400, 2400, 1800, 1300);
		openAlbum();
		AlbumMatPanel one = side(0);
		AlbumMatPanel two = side(1);
		drop(one, null, image(1));
		// The 1800 by 1300 image is too small for 8x10, and Continue places it anyway.
		click(window("Print area too small"), "Continue");
		waitForImage(one, "A", image(1));
		edt(() -> {
			two.setLayout(main.getAlbumPanel().getEditor().getLayout("3V"), "3V");
			return null;
		});
		drop(two, "B", image(0));
		waitForImage(two, "B", image(0));

		// After the swap each image is checked against the size it moves to: image(0) fits 8x10
		// and image(1) fits 4x6, so no warning may be showing.
		drag(two, "B", one, "A");
		waitForImage(one, "A", image(0));
		waitForImage(two, "B", image(1));
		for (Window w : Window.getWindows()) assertFalse(w.isShowing() && w instanceof JDialog && "Print area too small".equals(((JDialog) w).getTitle()));
		assertEquals(1, prints(image(1), crop(two, "B"), "4x6"));
	}

	@Test
	public void j_swapSetsTheCropOfTheImageWarnedAboutToTheMinimumOfTheSizeItGoesTo() throws Exception {
		openProject("SwapMin", 2400, 2400, 2400, 2400);
		openAlbum();
		AlbumMatPanel one = side(0);
		AlbumMatPanel two = side(1);
		edt(() -> {
			image(1).addCropMask(new CropMask(new Rectangle2D.Double(0.25, 0.25, 0.5, 0.5), CropMask.SQUARE, 1, 1), false);
			two.setLayout(main.getAlbumPanel().getEditor().getLayout("3V"), "3V");
			return null;
		});
		drop(one, null, image(0));
		waitForImage(one, "A", image(0));
		drop(two, "B", image(1));
		waitForImage(two, "B", image(1));

		// the small crop is enough for the 4x6 but not for the 8x10 it goes to
		drag(two, "B", one, "A");
		click(window("Print area too small"), "Set to min size");
		waitForImage(one, "A", image(1));
		waitForImage(two, "B", image(0));
		assertTrue(lab("8x10").meetsResolution(crop(one, "A").getCropSize(image(1).getRotatedSize()), 1));
	}

	@Test
	public void k_spreadLayoutJoinsFacingSides() throws Exception {
		openProject("Spread", 2400, 2400, 2400, 2400);
		AlbumEditor album = openAlbum();
		drop(side(0), null, image(0));
		waitForImage(side(0), "A", image(0));
		edt(() -> {
			side(0).setLayout(album.getLayout("3S"), "3S");
			return null;
		});
		// 3S joins the two sides into paired panels sharing one image map, so image(0) at side 0's
		// A shows as side 1's C, and a drop on side 0's A lands in side 1's A.
		waitFor("the spread", () -> side(0) instanceof PairedMatPanel && side(1) instanceof PairedMatPanel);
		waitForImage(side(1), "C", image(0));
		drop(side(0), "A", image(1));
		waitForImage(side(1), "A", image(1));
		assertSame(side(0).getImages(), side(1).getImages());
		assertEquals(2, side(0).getImages().size());
	}

	@Test
	public void l_pagesAreSavedAsNestedElementsAndReadBackWhenTheProjectReopens() throws Exception {
		twoImagesOnTheFirstSide("Files");
		ImageProject project = main.getProject();
		String id = side(0).getLayoutId();
		Map crops = new java.util.HashMap(side(0).getCropSetIds());

		File file = new File(project.getLayoutsDir(), "page1.xml");
		String xml = new String(Files.readAllBytes(file.toPath()));
		// The file must nest MatID, LayoutID and MatImage inside AlbumPage, with the id's dots
		// escaped for the regex, and hold exactly two MatImage elements.
		assertTrue(xml, xml.matches("(?s).*<AlbumPage>\\s*<MatID>" + id.replace(".", "\\.") + "</MatID>\\s*<LayoutID>2V</LayoutID>\\s*<MatImage>\\s*<MatImageName>.*"));
		assertEquals(2, xml.split("<MatImage>").length - 1);

		// After reopening, the layout id, layout, images and crop set ids must come back as saved.
		reopen(project);
		openAlbum();
		assertEquals(id, side(0).getLayoutId());
		assertEquals("2V", side(0).getLayoutKey());
		assertSame(image(0), side(0).getImages().get("A"));
		assertSame(image(1), side(0).getImages().get("B"));
		assertEquals(crops, side(0).getCropSetIds());
	}

	@Test
	public void z_expiredTrialRefusesTheAlbumBuilderAndRegisterNowOpensRegistration() throws Exception {
		ImageProject project = openProject("Expired", 2400, 2400);
		long now = System.currentTimeMillis();
		StringBuilder config = new StringBuilder("5.1.0\n");
		// The configuration file is rewritten, the code cleared and the registrations refreshed,
		// and the test waits until the album builder has 0 days left.
		for (int days : new int[] { 0, 31, 0, 0, 0 }) config.append("::\n").append(now - days * 24L * 3600 * 1000).append("\n#35YERT4922Q\n");
		Files.write(RegistrationManager2.getCurrentConfigFile().toPath(), config.toString().getBytes());
		RegistrationManager2.setRegistrationCode(null);
		RegistrationManager2.refreshRegistrationsAsync(3);
		waitFor("the trial ran out", () -> RegistrationManager2.getAlbumBuilderDaysLeft() == 0);

		chooseAlbumBuilder();
		Window refusal = window("Registration");
		assertTrue(edt(() -> find(refusal, javax.swing.JOptionPane.class, null).getMessage().toString()).contains("has expired"));
		// Cancel on the refusal opens no editor; the sleep gives a builder time to appear before
		// the check.
		click(refusal, "Cancel");
		Thread.sleep(300);
		assertNull(main.getAlbumPanel().getEditor());

		chooseAlbumBuilder();
		// Register Now opens the window with the Enter Your Registration Code label, shown by
		// AccountUpdateDialog, still without an editor and with the project unchanged.
		click(window("Registration"), "Register Now");
		waitFor("the registration dialog", () -> Arrays.stream(Window.getWindows())
				.anyMatch(w -> w.isShowing() && labelWith(w, "Enter Your Registration Code")));
		assertNull(main.getAlbumPanel().getEditor());
		assertSame(project, main.getProject());
	}

	static boolean labelWith(java.awt.Container root, String text) {
		for (Component c : root.getComponents()) {
			if (c instanceof JLabel && ((JLabel) c).getText() != null && ((JLabel) c).getText().contains(text)) return true;
			// Buttons are not searched, so the components inside them cannot match.
			if (c instanceof AbstractButton) continue;
			if (c instanceof java.awt.Container && labelWith((java.awt.Container) c, text)) return true;
		}
		return false;
	}
}
