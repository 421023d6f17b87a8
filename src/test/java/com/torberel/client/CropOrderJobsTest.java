/*
 * Tests of the [crop-order] jobs as the main window joins them: the image view (ImageMain.openImage,
 * ImagePanel), the Edit/Order crop dialog (CropMaskDialog with QuantityPanel, the crop tools and
 * OrderSelection), the crop orientation actions and the external editor, with the rules they rest
 * on. Each test opens its own project of images made for it.
 */
package com.torberel.client;

import static com.torberel.client.GuiSteps.*;
import static org.junit.Assert.*;

import com.torberel.client.album.flush.AlbumHost;
import com.torberel.utils.AppPaths;
import com.torberel.utils.AppSettings;
import com.torberel.utils.CropMask;
import com.torberel.utils.ImageItem;
import com.torberel.utils.PrintSize;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

public class CropOrderJobsTest {

	static ImageMain main;

	@BeforeClass
	public static void startProgram() throws Exception {
		File data = new File(AppPaths.DATA_DIR);
		deleteTree(data);
		data.mkdirs();
		AppSettings.load();
		main = edt(() -> {
			ImageMain m = new ImageMain();
			m.setVisible(true);
			return m;
		});
	}

	/** Shows the image in the image view and opens Edit/Order on it. */
	static CropMaskDialog edit(ImageItem image) throws Exception {
		edt(() -> {
			main.openImage(image);
			return null;
		});
		click(main, "Edit/Order...");
		window("Edit/Order - " + image.getName());
		return main.getImagePanel().getCropEditor();
	}

	static PrintSize size(String id) {
		PrintSize size = main.getProject().getLab().getPrintSize(id);
		return size != null ? size : main.getProject().findFolioByName(id);
	}

	static JTextField field(CropMaskDialog dialog, String sizeId) {
		return (JTextField) dialog.orderPanel.fieldsByItem.get(size(sizeId));
	}

	static int quantity(CropMaskDialog dialog, String sizeId) throws Exception {
		return edt(() -> main.getProject().getCurrentOrder().getQuantity(dialog.image, dialog.cropMask, size(sizeId)));
	}

	static void type(CropMaskDialog dialog, String sizeId, String text) throws Exception {
		edt(() -> {
			field(dialog, sizeId).setText(text);
			return null;
		});
	}

	/** A mouse press on the component, sent later as a press may open a modal dialog. */
	static void press(JComponent c, int x, int y) {
		SwingUtilities.invokeLater(() -> c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, 0, 0, x, y, 1, false)));
	}

	static Rectangle2D pixels(CropMaskDialog dialog) throws Exception {
		return edt(() -> dialog.cropMask.getPixelCrop(dialog.image.getRotatedSize()));
	}

	/** Job 1: the light table's double-click shows the image in the image view tab, with its masks and their zoom. */
	@Test
	public void imageViewShowsImageMasksAndZoom() throws Exception {
		openProject("View", 2400, 1600, 1200, 1800);
		CropMaskDialog dialog = edit(image(1));
		edt(() -> {
			dialog.setVisible(false);
			main.openImage(image(0));
			return null;
		});
		ImagePanel view = main.getImagePanel();
		assertSame(view, edt(() -> find(main, javax.swing.JTabbedPane.class, null).getSelectedComponent()));
		assertSame(image(0), view.getImage());
		edt(() -> {
			find(main.getImagePanel(), javax.swing.JComboBox.class, null).setSelectedItem(image(1));
			return null;
		});
		waitFor("the image picked", () -> view.getImage() == image(1));
		CropMask mask = (CropMask) image(1).getCropSetList().get(0);
		assertEquals("a portrait image gets a vertical mask", CropMask.VERTICAL, mask.getOrientation());
		assertEquals(1.0, view.getZoom(), 0.01);
		edt(() -> {
			find(main, javax.swing.JSlider.class, null).setValue(50);
			return null;
		});
		assertEquals(600, mask.getPixelCrop(image(1).getRotatedSize()).getWidth(), 1);
	}

	/** Job 2: quantities typed for a crop go into order1.xml and come back when the project opens again. */
	@Test
	public void quantitiesAreSavedAndShownAgain() throws Exception {
		ImageProject project = openProject("Quantities", 2400, 1600);
		CropMaskDialog dialog = edit(image(0));
		type(dialog, "102", "3");
		waitFor("3 of 5x7 in the order", () -> main.getProject().getCurrentOrder().countForCrop(image(0), dialog.cropMask) == 3);
		assertTrue(new String(Files.readAllBytes(project.getOrderFile(1).toPath())).contains("102"));

		reopen(project);
		CropMaskDialog again = edit(image(0));
		assertEquals("3", edt(() -> field(again, "102").getText()));
		assertEquals(3, quantity(again, "102"));
	}

	/** QuantityPanel's checks: whole numbers, too large, multiples, and a locked size offering a new mask. */
	@Test
	public void quantityRules() throws Exception {
		openProject("Rules", 2400, 1600);
		CropMaskDialog dialog = edit(image(0));
		// a refused quantity leaves 0 in the order, as the field shows, not the quantity typed before
		type(dialog, "101", "3");
		waitFor("3 of 4x6", () -> main.getProject().getCurrentOrder().getQuantity(image(0), dialog.cropMask, size("101")) == 3);
		type(dialog, "101", "3a");
		assertTrue(closeMessage("Numbers Only").contains("whole numbers"));
		waitFor("the refused quantity leaves the order", () -> main.getProject().getCurrentOrder().getQuantity(image(0), dialog.cropMask, size("101")) == 0);
		type(dialog, "101", "3000000000");
		assertTrue(closeMessage("Numbers Only").contains("Cannot create an order that large"));
		waitFor("the field is reset", () -> field(dialog, "101").getText().equals("0"));
		assertEquals(0, quantity(dialog, "101"));

		type(dialog, "104", "3");
		assertTrue(enter("Enter Quantity", "5").contains("multiple of 4"));
		assertTrue("5 is no multiple either", enter("Enter Quantity", "8").contains("How about a quantity of 4"));
		waitFor("8 wallets", () -> main.getProject().getCurrentOrder().getQuantity(image(0), dialog.cropMask, size("104")) == 8);
		assertEquals("8", edt(() -> field(dialog, "104").getText()));

		// 8x10 has another aspect ratio than the wallets ordered: it is locked and offers a new mask
		assertFalse(edt(() -> field(dialog, "103").isEditable()));
		press(field(dialog, "103"), 5, 5);
		answer("Add Crop Mask", "Add new mask now");
		waitFor("a second mask", () -> image(0).getCropSetList().size() == 2);
		assertEquals("the new mask has no orders", 0, quantity(dialog, "104"));
		assertTrue(edt(() -> field(dialog, "103").isEditable()));
		assertEquals("103", edt(() -> dialog.cropMask.getSizeName()));
	}

	/** A crop too small for the size warns; "Set to min size" grows the crop, Cancel on a small image orders nothing. */
	@Test
	public void printAreaTooSmall() throws Exception {
		openProject("Small", 2400, 1600, 600, 400);
		CropMaskDialog dialog = edit(image(0));
		press(field(dialog, "103"), 5, 5);
		waitFor("8x10 chosen", () -> "103".equals(dialog.cropMask.getSizeName()));
		edt(() -> {
			find(dialog, javax.swing.JSlider.class, null).setValue(30);
			return null;
		});
		waitFor("the field turns red", () -> field(dialog, "103").getForeground() == Color.red);
		type(dialog, "103", "1");
		answer("Print area too small", "Set to min size");
		waitFor("1 of 8x10", () -> main.getProject().getCurrentOrder().getQuantity(image(0), dialog.cropMask, size("103")) == 1);
		Rectangle2D crop = pixels(dialog);
		assertTrue("the crop grew to the minimum: " + crop, Math.max(crop.getWidth(), crop.getHeight()) > 1990);

		CropMaskDialog small = edit(image(1));
		type(small, "101", "2");
		assertTrue(answer("Print area too small", "Cancel").contains("600x400"));
		waitFor("the field is reset", () -> field(small, "101").getText().equals("0"));
		assertEquals(0, quantity(small, "101"));
	}

	/** Choosing a size sets the crop tool (a package: the album tool with one tool per other member), the crop drags, the strip shows the prints. */
	@Test
	public void cropToolsAndOrderedPrints() throws Exception {
		openProject("Tools", 2400, 1600);
		CropMaskDialog dialog = edit(image(0));
		press(field(dialog, "201"), 5, 5);
		waitFor("the package tool", () -> dialog.displayPane.tool instanceof AlbumCropTool);
		AlbumCropTool album = (AlbumCropTool) dialog.displayPane.tool;
		assertEquals(2, album.extraTools.size());
		assertTrue(((PrintCropTool) album.extraTools.get(0)).member);

		press(field(dialog, "101"), 5, 5);
		waitFor("the print tool", () -> dialog.displayPane.tool.getClass() == PrintCropTool.class);
		Rectangle2D before = pixels(dialog);
		assertEquals("4x6 fits the landscape image: 2400 wide", 1.5, before.getWidth() / before.getHeight(), 0.01);
		edt(() -> {
			find(dialog, javax.swing.JSlider.class, null).setValue(60);
			return null;
		});
		Rectangle area = edt(() -> dialog.displayPane.getImageArea());
		JComponent pane = dialog.displayPane;
		int x = (int) area.getCenterX(), y = (int) area.getCenterY();
		edt(() -> {
			pane.dispatchEvent(new MouseEvent(pane, MouseEvent.MOUSE_PRESSED, 0, 0, x, y, 1, false));
			pane.dispatchEvent(new MouseEvent(pane, MouseEvent.MOUSE_DRAGGED, 0, 0, x + area.width, y, 1, false));
			pane.dispatchEvent(new MouseEvent(pane, MouseEvent.MOUSE_RELEASED, 0, 0, x + area.width, y, 1, false));
			return null;
		});
		assertEquals("dragged to the right edge", 2400, pixels(dialog).getMaxX(), 1);

		type(dialog, "101", "2");
		waitFor("the ordered print in the strip", () -> {
			OrderSelection.OrderThumb thumb = dialog.getOrderSelection().getSelectedThumb();
			return thumb != null && thumb.getLabel().equals("2 x 4x6");
		});
		assertEquals(1, edt(() -> dialog.getOrderSelection().getComponentCount()).intValue());
	}

	/** A package that the project's package list lacks (its lookup gives none) is chosen as listed. */
	@Test
	public void packageMissingFromTheProjectIsChosenAsListed() throws Exception {
		openProject("Listed", 2400, 1600);
		CropMaskDialog dialog = edit(image(0));
		edt(() -> {
			main.getProject().clearFolios();
			return null;
		});
		press(field(dialog, "201"), 5, 5);
		waitFor("the package tool", () -> dialog.displayPane.tool instanceof AlbumCropTool);
		assertEquals("201", edt(() -> dialog.cropMask.getSizeName()));
	}

	/** The strip keeps no print of the image shown before: choosing a size on the next image makes no new mask. */
	@Test
	public void orderedPrintsFollowTheImageShown() throws Exception {
		openProject("Strip", 2400, 1600, 1200, 1800);
		CropMaskDialog dialog = edit(image(0));
		press(field(dialog, "101"), 5, 5);
		waitFor("4x6 in the strip", () -> dialog.getOrderSelection().getSelectedThumb() != null);
		edit(image(1));
		assertEquals(0, edt(() -> dialog.getOrderSelection().getComponentCount()).intValue());
		press(field(dialog, "102"), 5, 5);
		waitFor("5x7 chosen", () -> "102".equals(dialog.cropMask.getSizeName()));
		assertEquals(1, image(1).getCropSetList().size());
	}

	/** H, V and S switch the crop; orders are converted (H/V) or removed (S) after asking, and kept on Cancel. */
	@Test
	public void cropOrientation() throws Exception {
		openProject("Orientation", 2400, 1600);
		CropMaskDialog dialog = edit(image(0));
		press(field(dialog, "101"), 5, 5);
		type(dialog, "101", "2");
		waitFor("2 of 4x6", () -> main.getProject().getCurrentOrder().countForCrop(image(0), dialog.cropMask) == 2);

		click(dialog, "V");
		assertTrue(answer("Replace Orders?", "Cancel").contains("horizontal prints"));
		waitFor("the H button again", () -> dialog.getHorizontalButton().isSelected());
		assertEquals(CropMask.HORIZONTAL, dialog.cropMask.getOrientation());

		click(dialog, "V");
		answer("Replace Orders?", "Continue");
		waitFor("a vertical crop", () -> dialog.cropMask.getOrientation() == CropMask.VERTICAL);
		Rectangle2D crop = pixels(dialog);
		assertEquals("a portrait 4x6 crop", 1 / 1.5, crop.getWidth() / crop.getHeight(), 0.01);
		assertEquals("the order is converted, not removed", 2, quantity(dialog, "101"));

		click(dialog, "S");
		assertTrue(answer("Remove Orders?", "Continue").contains("remove these orders"));
		waitFor("a square crop", () -> dialog.cropMask.getOrientation() == CropMask.SQUARE);
		assertEquals(0, quantity(dialog, "101"));
		crop = pixels(dialog);
		assertEquals(crop.getWidth(), crop.getHeight(), 1);

		click(dialog, "H");
		waitFor("no orders: switched without asking", () -> dialog.cropMask.getOrientation() == CropMask.HORIZONTAL);
		crop = pixels(dialog);
		assertTrue(crop.getWidth() > crop.getHeight());
	}

	/** Edit/Order on a landscape image with 2 of 4x6 ordered for its crop. */
	static CropMaskDialog twoPrints(String project) throws Exception {
		openProject(project, 2400, 1600);
		CropMaskDialog dialog = edit(image(0));
		press(field(dialog, "101"), 5, 5);
		type(dialog, "101", "2");
		waitFor("2 of 4x6", () -> main.getProject().getCurrentOrder().countForCrop(image(0), dialog.cropMask) == 2);
		return dialog;
	}

	/** Closing V's warning with its window's close control keeps the crop and its orders, as Cancel does. */
	@Test
	public void closingTheVerticalWarningKeepsTheCrop() throws Exception {
		CropMaskDialog dialog = twoPrints("CloseV");
		click(dialog, "V");
		dismiss("Replace Orders?");
		waitFor("the H button again", () -> dialog.getHorizontalButton().isSelected());
		assertEquals(CropMask.HORIZONTAL, dialog.cropMask.getOrientation());
		assertEquals(2, quantity(dialog, "101"));
	}

	/** Closing H's warning keeps the vertical crop and its orders. */
	@Test
	public void closingTheHorizontalWarningKeepsTheCrop() throws Exception {
		CropMaskDialog dialog = twoPrints("CloseH");
		click(dialog, "V");
		answer("Replace Orders?", "Continue");
		waitFor("a vertical crop", () -> dialog.cropMask.getOrientation() == CropMask.VERTICAL);
		click(dialog, "H");
		dismiss("Replace Orders?");
		waitFor("the V button again", () -> dialog.getVerticalButton().isSelected());
		assertEquals(CropMask.VERTICAL, dialog.cropMask.getOrientation());
		assertEquals(2, quantity(dialog, "101"));
	}

	/** Closing S's warning keeps the orders and the crop. */
	@Test
	public void closingTheSquareWarningKeepsTheOrders() throws Exception {
		CropMaskDialog dialog = twoPrints("CloseS");
		click(dialog, "S");
		dismiss("Remove Orders?");
		waitFor("the H button again", () -> dialog.getHorizontalButton().isSelected());
		assertEquals(CropMask.HORIZONTAL, dialog.cropMask.getOrientation());
		assertEquals(2, quantity(dialog, "101"));
	}

	/** An editor script that copies the given picture over the image file it is started on. */
	static void editorWrites(File script, File picture) throws Exception {
		File done = new File(script.getPath() + ".done");
		done.delete();
		Files.writeString(script.toPath(), "#!/bin/sh\ncp '" + picture.getAbsolutePath() + "' \"$1\" && touch '" + done.getAbsolutePath() + "'\n");
		script.setExecutable(true);
	}

	/** Job 4 (Edit Image, the 2-argument form the light table uses): Setup picks the program, which runs on the image's file; OK reads it back and remakes the project's copies. */
	@Test
	public void externalEditorSetupLaunchAndUpdate() throws Exception {
		openProject("Editor", 240, 160);
		ImageItem image = image(0);
		File dir = new File(AppPaths.DATA_DIR, "editor");
		dir.mkdirs();
		File script = new File(dir, "edit.sh");
		editorWrites(script, jpeg(dir, "red.jpg", 240, 160, Color.red));
		AppSettings.setEditorPath("");
		edt(() -> {
			main.openImage(image);
			return null;
		});
		click(main, "Edit Image...");

		Window setup = window("External Editor Setup");
		click(setup, "Locate Program...");
		Window chooser = window("Locate Program");
		edt(() -> {
			JFileChooser c = find(chooser, JFileChooser.class, null);
			c.setSelectedFile(script);
			c.approveSelection();
			return null;
		});
		click(setup, "Close");
		waitFor("the editor ran", () -> new File(script.getPath() + ".done").exists());
		assertTrue(answer("Please Wait. Opening Image...", "OK").contains("save the changes"));
		closeMessage("Success");
		assertEquals(script.getAbsolutePath(), AppSettings.getEditorPath());
		assertTrue("the thumbnail is remade from the edited file", new Color(ImageIO.read(image.getThumbnailFile()).getRGB(5, 5)).getRed() > 200);
	}

	/** Swapped width and height ask which way the image turned and turn its masks; another size recomputes the crops. */
	@Test
	public void externalEditorTurnedOrResizedImage() throws Exception {
		openProject("Turned", 240, 160);
		ImageItem image = image(0);
		CropMaskDialog dialog = edit(image);
		press(field(dialog, "101"), 5, 5);
		type(dialog, "101", "1");
		answer("Print area too small", "Continue");
		waitFor("1 of 4x6", () -> main.getProject().getCurrentOrder().countForCrop(image, dialog.cropMask) == 1);
		File dir = new File(AppPaths.DATA_DIR, "turned");
		dir.mkdirs();
		File script = new File(dir, "edit.sh");
		editorWrites(script, jpeg(dir, "tall.jpg", 160, 240, Color.blue));
		AppSettings.setEditorPath(script.getAbsolutePath());

		SwingUtilities.invokeLater(() -> new ExternalEditorPanel(main, image));
		waitFor("the editor ran", () -> new File(script.getPath() + ".done").exists());
		answer("Please Wait. Opening Image...", "OK");
		assertTrue(answer("Image Turned", "Turned Right").contains("swapped"));
		closeMessage("Success");
		CropMask mask = (CropMask) image.getCropSetList().get(0);
		assertEquals(CropMask.VERTICAL, mask.getOrientation());
		assertEquals(160, image.getOriginalSize().width);

		editorWrites(script, jpeg(dir, "wide.jpg", 300, 100, Color.green));
		SwingUtilities.invokeLater(() -> new ExternalEditorPanel(main, image));
		waitFor("the editor ran", () -> new File(script.getPath() + ".done").exists());
		answer("Please Wait. Opening Image...", "OK");
		answer("Image Size Changed", "Continue");
		closeMessage("Success");
		waitFor("the new size is read", () -> image.getOriginalSize().width == 300);
		waitFor("the crop is fitted to a portrait 4x6 in the new size", () -> {
			Rectangle2D crop = mask.getPixelCrop(image.getRotatedSize());
			return Math.abs(crop.getHeight() - 100) < 1 && Math.abs(crop.getHeight() / crop.getWidth() - 1.5) < 0.02;
		});
	}

	/** An original that can't be written to (as on a CD) asks to copy it first; closing that warning stops as Cancel does. */
	@Test
	public void externalEditorUnwritableOriginalWarningClosed() throws Exception {
		openProject("Unwritable", 240, 160);
		ImageItem image = image(0);
		image.setFile(new File(image.getFile().getPath()) {
			public boolean canWrite() {
				return false; // a read-only file is still writable to root
			}
		});
		AppSettings.setEditorPath("edit.sh"); // not started
		SwingUtilities.invokeLater(() -> new ExternalEditorPanel(main, image));
		window("Cannot save to location");
		Thread editing = Thread.getAllStackTraces().keySet().stream()
				.filter(t -> Arrays.stream(t.getStackTrace()).anyMatch(e -> e.getMethodName().equals("ensureWritable"))).findFirst().get();
		dismiss("Cannot save to location");
		editing.join(20000);
		assertEquals("no copy was started", Cursor.DEFAULT_CURSOR, main.getCursor().getType());
	}

	/** From an album screen: a failed read stops with a warning; Setup opens over the album's window, and OK refreshes it on the event thread. */
	@Test
	public void externalEditorFromAlbumHost() throws Exception {
		openProject("Album", 240, 160);
		ImageItem image = image(0);
		File dir = new File(AppPaths.DATA_DIR, "album");
		dir.mkdirs();
		File script = new File(dir, "edit.sh");
		File bad = new File(dir, "bad.jpg");
		Files.writeString(bad.toPath(), "not an image");
		editorWrites(script, bad);
		AppSettings.setEditorPath(script.getAbsolutePath());
		int[] refreshed = { 0 };
		AlbumHost host = new AlbumHost() {
			public Window getWindow() {
				return main;
			}

			public void refresh() {
				if (SwingUtilities.isEventDispatchThread()) refreshed[0]++;
			}
		};
		SwingUtilities.invokeLater(() -> new ExternalEditorPanel(main, image, host));
		waitFor("the editor ran", () -> new File(script.getPath() + ".done").exists());
		answer("Please Wait. Opening Image...", "OK");
		closeMessage("Bad Image File");

		editorWrites(script, jpeg(dir, "fine.jpg", 240, 160, Color.red));
		AppSettings.setEditorPath("");
		SwingUtilities.invokeLater(() -> new ExternalEditorPanel(main, image, host));
		Window setup = window("External Editor Setup");
		AppSettings.setEditorPath(script.getAbsolutePath());
		click(setup, "Close");
		waitFor("the editor ran", () -> new File(script.getPath() + ".done").exists());
		answer("Please Wait. Opening Image...", "OK");
		closeMessage("Success");
		assertEquals(1, refreshed[0]);
	}
}
