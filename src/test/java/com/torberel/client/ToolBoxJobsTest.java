/*
 * Tests of the [toolbox] jobs as the program joins them: renaming one image, several images or a
 * group with a pattern (the originals follow), the refusals and the help text, and the print
 * preview. The tests run in name order on one main window and share the project Renames.
 */
package com.torberel.client;

import static com.torberel.client.GuiSteps.*;
import static org.junit.Assert.*;

import com.torberel.utils.AppPaths;
import com.torberel.utils.AppSettings;
import com.torberel.utils.ImageItem;
import com.torberel.utils.PrintPreviewDialog;

import java.awt.Color;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;
import javax.print.DocFlavor;
import javax.print.MultiDocPrintService;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.StreamPrintServiceFactory;
import javax.print.attribute.AttributeSet;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Name order makes the tests a chain over one project: a_ turns 3.jpg into Beach.jpg, c_ swaps
 * 1.jpg and 2.jpg, d_ makes Trip092.jpg and Trip10noext, h_ sorts, i_ renames all four to Set1 to
 * Set4 and j_ moves three, so each expected name depends on the tests before it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ToolBoxJobsTest {

	/**
	 * Set once in startProgram: the shown main window, the current project and the folder its
	 * originals are imported from.
	 */
	static ImageMain main;
	static ImageProject project;
	static File camera;

	@BeforeClass
	public static void startProgram() throws Exception {
		File data = new File(AppPaths.DATA_DIR);
		// The data folder is emptied first so camera and the project start with no files from an
		// earlier run.
		deleteTree(data);
		camera = new File(data, "camera");
		camera.mkdirs();
		AppSettings.load();
		// The main window is built and shown on the event thread, and edt hands back what the
		// block returns.
		main = edt(() -> {
			ImageMain m = new ImageMain();
			m.setVisible(true);
			return m;
		});
		// Four images of widths 60 to 63; 3.jpg is 62 wide, and noext, the only name without an
		// extension, is 63.
		project = openProject("Renames", "1.jpg", "2.jpg", "3.jpg", "noext");
	}

	/** A new current project with images of those names (widths 60, 61...) imported from camera. */
	static ImageProject openProject(String name, String... images) throws Exception {
		ImageProject p = ImageProject.createProject(name, main.getLab());
		// The test expects lockProject to return null when it makes the new project current.
		assertNull(edt(() -> main.lockProject(p)));
		for (int i = 0; i < images.length; i++) {
			File f = new File(camera, images[i]);
			// The width, 60 plus the index, later tells which file a renamed original started as;
			// a new BufferedImage's pixels are all zero, so every image is black.
			ImageIO.write(new BufferedImage(60 + i, 40, BufferedImage.TYPE_INT_RGB), "jpg", f);
			p.importImage(f, System.currentTimeMillis());
		}
		// Imports go through the project's queue, so the method returns only once that queue is
		// idle.
		waitFor("images imported", () -> p.getImportQueue().isIdle());
		return p;
	}

	static ImageItem image(String name) {
		// Linear search by current name; fail throws, so an unknown name ends the test there.
		for (Object o : project.getAllImages()) {
			if (((ImageItem) o).getName().equals(name)) return (ImageItem) o;
		}
		fail("No image " + name);
		return null;
	}

	static int width(File f) throws Exception {
		return ImageIO.read(f).getWidth();
	}

	/** Opens the single rename dialog for the image and types the new name. */
	static Window renameDialog(ImageItem image, String newName) throws Exception {
		// The dialog is shown later on the event thread because it may block; window then waits
		// for it by its title.
		SwingUtilities.invokeLater(() -> RenameDialogPanel.showRenameDialog(main, image, project));
		Window dialog = window("Rename Image");
		edt(() -> {
			find(dialog, JTextField.class, null).setText(newName);
			return null;
		});
		return dialog;
	}

	static void closeWindow(Window w) throws Exception {
		edt(() -> {
			w.dispose();
			return null;
		});
	}

	@Test
	public void a_renameOneImageRenamesItsOriginal() throws Exception {
		ImageItem image = image("3.jpg");
		Window dialog = renameDialog(image, "Beach");
		click(dialog, "OK");
		waitFor("dialog closed", () -> !dialog.isShowing());

		// The typed name gains the original extension, Beach becoming Beach.jpg, and the original
		// file is renamed beside it.
		assertEquals("Beach.jpg", image.getName());
		assertEquals(new File(camera, "Beach.jpg"), image.getOriginalFile());
		// Width 62 shows this is the former 3.jpg and not another image's file.
		assertEquals(62, width(image.getOriginalFile()));
		assertFalse(new File(camera, "3.jpg").exists());
		// The image's XML data, named by its id in the project's image data folder, records the
		// new name, and the project still returns the same object for that id.
		String data = Files.readString(new File(AppSettings.getImageDataDir(project.getDirectory()), image.getId() + ".xml").toPath());
		assertTrue(data.contains("Beach.jpg"));
		assertSame(image, project.getImageById(image.getId()));
	}

	@Test
	public void b_renameRefusesNameClashes() throws Exception {
		ImageItem image = image("Beach.jpg");
		// another image's name, and a name with a character files may not hold
		for (String bad : new String[] { "1", "Sea:Side" }) {
			Window dialog = renameDialog(image, bad);
			click(dialog, "OK");
			assertTrue(closeMessage("Can't rename images").contains("conflicts"));
			// The rename dialog stays open after a refusal, so it is closed by hand.
			closeWindow(dialog);
		}
		// a file of that name beside the original that is no image of the project: it is kept
		File taken = new File(camera, "taken.jpg");
		Files.writeString(taken.toPath(), "not an image");
		Window dialog = renameDialog(image, "taken");
		click(dialog, "OK");
		// Rename Complete is awaited first, then looked up again after the rename dialog closes so
		// it can be disposed.
		window("Rename Complete");
		waitFor("dialog closed", () -> !dialog.isShowing());
		closeWindow(window("Rename Complete"));

		// Though completion is reported, the foreign file keeps its content and the image keeps
		// Beach.jpg.
		assertEquals("not an image", Files.readString(taken.toPath()));
		assertEquals("Beach.jpg", image.getName());
		assertTrue(new File(camera, "Beach.jpg").exists());
	}

	/** Sets the three position boxes (base name, number, image name) and the two fields of a group rename. */
	static void pattern(Container dialog, String base, String number, String name, String baseName, String start) throws Exception {
		edt(() -> {
			// Boxes are taken in dialog order: base name, number, image name; the expected names
			// fit "-" leaving a part out and "1" to "3" setting its place.
			List<JComboBox> boxes = findAll(dialog, JComboBox.class);
			boxes.get(0).setSelectedItem(base);
			boxes.get(1).setSelectedItem(number);
			boxes.get(2).setSelectedItem(name);
			// The first two text fields are the base name and the start number; a third shows the
			// preview.
			List<JTextField> fields = findAll(dialog, JTextField.class);
			fields.get(0).setText(baseName);
			fields.get(1).setText(start);
			return null;
		});
	}

	@Test
	public void c_renameSeveralImagesSwapsNamesThroughTemporaryNames() throws Exception {
		ImageItem one = image("1.jpg");
		ImageItem two = image("2.jpg");
		// The images go in as two, then one, so two is numbered first.
		SwingUtilities.invokeLater(() -> RenameDialogPanel.showRenamesDialog(main, new ImageItem[] { two, one }, project));
		Window dialog = window("Rename Images");
		// Only the number is used, from 1, with extensions kept: two becomes 1.jpg and one becomes
		// 2.jpg, each taking the other's current name.
		pattern(dialog, "-", "1", "-", "Image", "1");
		click(dialog, "OK");
		waitFor("dialog closed", () -> !dialog.isShowing());

		assertEquals("1.jpg", two.getName());
		assertEquals("2.jpg", one.getName());
		// The widths show the files themselves swapped: 1.jpg now holds the 61-wide former 2.jpg.
		assertEquals(61, width(new File(camera, "1.jpg")));
		assertEquals(60, width(new File(camera, "2.jpg")));
		assertEquals(new File(camera, "1.jpg"), two.getOriginalFile());
	}

	@Test
	public void d_renameWithPatternKeepsEachExtension() throws Exception {
		ImageItem one = image("2.jpg");
		ImageItem plain = image("noext");
		SwingUtilities.invokeLater(() -> RenameDialogPanel.showRenamesDialog(main, new ImageItem[] { one, plain }, project));
		Window dialog = window("Rename Images");
		// Base Trip, then the number from 09, then the image name: 2.jpg becomes Trip092.jpg,
		// while noext gets 10, still two digits, and no extension since it had none.
		pattern(dialog, "1", "2", "3", "Trip", "09");
		// The third text field shows the preview, with a placeholder for the image name.
		String preview = edt(() -> findAll(dialog, JTextField.class).get(2).getText());
		assertEquals("Trip09<Image Name Here>.jpg", preview);
		click(dialog, "OK");
		waitFor("dialog closed", () -> !dialog.isShowing());

		assertEquals("Trip092.jpg", one.getName());
		assertEquals("Trip10noext", plain.getName());
		assertTrue(new File(camera, "Trip092.jpg").exists());
		assertTrue(new File(camera, "Trip10noext").exists());
		assertFalse(new File(camera, "noext").exists());
	}

	@Test
	public void e_renameRefusedWhileWebAlbumsExistAndShowsHelp() throws Exception {
		// A folder under the project's WebAlbums makes renames refused; it is deleted after the
		// check so later tests can rename.
		File album = new File(project.getDirectory(), "WebAlbums/album1");
		album.mkdirs();
		ImageItem image = image("Beach.jpg");
		Window dialog = renameDialog(image, "Lake");
		click(dialog, "OK");
		assertTrue(closeMessage("Can't rename images").contains("web albums"));
		assertEquals("Beach.jpg", image.getName());
		deleteTree(album.getParentFile());

		// The same rename dialog is still open after the refusal, so its Help button is used.
		click(dialog, "Help");
		Window help = window("Rename Help");
		assertTrue(edt(() -> ((JLabel) find(help, JLabel.class, null)).getText()).contains("The rename panel allows you to rename"));
		// The help label's preferred width must not exceed its parent's width, so the text is not
		// cut off sideways.
		assertTrue("the text fits across", edt(() -> find(help, JLabel.class, null).getPreferredSize().width <= find(help, JLabel.class, null).getParent().getWidth()));
		click(help, "OK");
		waitFor("help closed", () -> !help.isShowing());
		closeWindow(dialog);
	}

	static Window toolBox() throws Exception {
		return window("Tool Box");
	}

	/**
	 * Shows the current project's All Images on the light table, opens the Tool Box from the
	 * group panel's Tools button (closing one already open) and gives its tabs.
	 */
	static JTabbedPane openToolBox() throws Exception {
		// Selecting All Images first makes the tool box act on all four images.
		JToggleButton tools = edt(() -> {
			main.getGroupPanel().selectGroup(main.getProject().getAllImagesGroup());
			return find(main.getGroupPanel(), JToggleButton.class, null);
		});
		// The Tools button toggles the box: when it is already selected, the first click closes
		// the open box and the second opens a fresh one.
		if (edt(tools::isSelected)) edt(() -> {
			tools.doClick();
			return null;
		});
		edt(() -> {
			tools.doClick();
			return null;
		});
		Window box = toolBox();
		return edt(() -> find(box, JTabbedPane.class, null));
	}

	static ArrayList<String> groupNames() {
		ArrayList<String> names = new ArrayList<>();
		for (Object o : project.getSelectedGroup().getImages()) names.add(o.toString());
		return names;
	}

	@Test
	public void h_toolBoxOpensFromGroupPanelAndSorts() throws Exception {
		JTabbedPane tabs = openToolBox();
		assertEquals(Arrays.asList("Sort", "Rename", "Relink", "Print"), edt(() -> Arrays.asList(tabs.getTitleAt(0), tabs.getTitleAt(1), tabs.getTitleAt(2), tabs.getTitleAt(3))));
		edt(() -> {
			// With the key at index 0 and descending order, the expected list is by name, highest
			// first, Trip10noext before Trip092.jpg since '1' follows '0'.
			find(tabs, JComboBox.class, null).setSelectedIndex(0);
			find(tabs, JRadioButton.class, "Descending").setSelected(true);
			return null;
		});
		click(toolBox(), "Sort");
		waitFor("sorted", () -> groupNames().equals(Arrays.asList("Trip10noext", "Trip092.jpg", "Beach.jpg", "1.jpg")));
	}

	@Test
	public void i_toolBoxRenamesTheGroupWithAPattern() throws Exception {
		JTabbedPane tabs = openToolBox();
		edt(() -> {
			tabs.setSelectedIndex(1);
			return null;
		});
		// Base Set, then the number from 1, no image name, in the order h_ left: Trip10noext
		// becomes Set1, Trip092.jpg Set2.jpg, Beach.jpg Set3.jpg and 1.jpg Set4.jpg.
		pattern((Container) tabs.getComponentAt(1), "1", "2", "-", "Set", "1");
		click(toolBox(), "OK");
		waitFor("renamed", () -> groupNames().equals(Arrays.asList("Set1", "Set2.jpg", "Set3.jpg", "Set4.jpg")));
		for (String name : new String[] { "Set1", "Set2.jpg", "Set3.jpg", "Set4.jpg" }) {
			assertEquals(new File(camera, name), image(name).getOriginalFile());
			assertTrue(name, image(name).getOriginalFile().exists());
		}
	}

	@Test
	public void j_relinkPointsImagesAtMovedOriginals() throws Exception {
		// Three originals move to a sibling folder while Set4.jpg stays in camera, so the report
		// must name it and its link must stay as it was.
		File moved = new File(camera.getParentFile(), "moved");
		moved.mkdirs();
		for (String name : new String[] { "Set1", "Set2.jpg", "Set3.jpg" }) {
			assertTrue(new File(camera, name).renameTo(new File(moved, name)));
		}
		JTabbedPane tabs = openToolBox();
		edt(() -> {
			tabs.setSelectedIndex(2);
			// The relink tab's text field gets the folder to search.
			find((Container) tabs.getComponentAt(2), JTextField.class, null).setText(moved.getPath());
			return null;
		});
		click(toolBox(), "Process");
		Window report = window("Relink Complete");
		String text = edt(() -> findAll(report, JLabel.class).get(0).getText() + find(report, javax.swing.JTextArea.class, null).getText());
		assertTrue(text, text.contains("3 files successfully relinked") && text.contains("Set4.jpg"));
		closeWindow(report);
		assertEquals(new File(moved, "Set2.jpg"), image("Set2.jpg").getOriginalFile());
		assertEquals(new File(camera, "Set4.jpg"), image("Set4.jpg").getOriginalFile());
	}

	/**
	 * The printer these machines lack: a print service (found through
	 * META-INF/services/javax.print.PrintServiceLookup) that writes the PostScript of what it is
	 * given into printed.ps in the test home.
	 */
	public static class PrintToFile extends PrintServiceLookup {
		/**
		 * The output sits in the home folder; every lookup returns one lazily made service, so all
		 * print jobs write to the same stream.
		 */
		static final File OUT = new File(System.getProperty("user.home"), "printed.ps");
		private static PrintService service;

		/**
		 * Synchronized so concurrent lookups cannot make two services, and two streams, on the
		 * same file.
		 */
		static synchronized PrintService service() {
			if (service == null) {
				try {
					// The first factory that turns a pageable into PostScript is used; its
					// FileOutputStream is opened once and stays open.
					service = StreamPrintServiceFactory.lookupStreamPrintServiceFactories(DocFlavor.SERVICE_FORMATTED.PAGEABLE, "application/postscript")[0].getPrintService(new FileOutputStream(OUT));
				} catch (IOException e) {
					// Opening the file can throw FileNotFoundException; it is rethrown unchecked
					// because the lookup methods declare no exception.
					throw new IllegalStateException(e);
				}
			}
			return service;
		}

		public PrintService[] getPrintServices(DocFlavor flavor, AttributeSet attributes) {
			return new PrintService[] { service() };
		}

		public PrintService[] getPrintServices() {
			return new PrintService[] { service() };
		}

		/**
		 * No multi-document services are offered.
		 */
		public MultiDocPrintService[] getMultiDocPrintServices(DocFlavor[] flavors, AttributeSet attributes) {
			return new MultiDocPrintService[0];
		}

		public PrintService getDefaultPrintService() {
			return service();
		}
	}

	static String readQuietly(File f) {
		try {
			// ISO-8859-1 maps every byte to a character, so PostScript with any bytes reads
			// without a decoding error.
			return Files.readString(f.toPath(), java.nio.charset.StandardCharsets.ISO_8859_1);
		} catch (IOException e) {
			// A failed read gives empty text, which the waiting check treats as not printed yet.
			return "";
		}
	}

	static boolean dark(int rgb) {
		// True when red, green and blue are each below 40 of 255; alpha is ignored.
		return ((rgb >> 16) & 255) < 40 && ((rgb >> 8) & 255) < 40 && (rgb & 255) < 40;
	}

	@Test
	public void k_printTabPreviewsThePagesAndPrintsThem() throws Exception {
		JTabbedPane tabs = openToolBox();
		edt(() -> {
			tabs.setSelectedIndex(3);
			// All four images of the group are printed, and with these settings the test expects
			// two pages.
			find(tabs, JRadioButton.class, "All Images In Group").setSelected(true);
			find((Container) tabs.getComponentAt(3), JComboBox.class, null).setSelectedItem("2");
			return null;
		});
		click(toolBox(), "Print Preview");
		Window preview = window("Print Preview");
		// The page counter shows the current page over the page count.
		JLabel count = edt(() -> findAll(preview, JLabel.class).stream().filter(l -> "1/2".equals(l.getText())).findFirst().orElse(null));
		assertNotNull(count);
		// Previous is disabled on the first page and Next on the last.
		assertFalse(edt(() -> find(preview, JButton.class, "Previous").isEnabled()));
		click(preview, "Next");
		waitFor("second page", () -> "2/2".equals(count.getText()) && !find(preview, JButton.class, "Next").isEnabled());
		click(preview, "Previous");
		waitFor("first page", () -> "1/2".equals(count.getText()));
		// The first page's preview image is kept for the colour checks below.
		BufferedImage shown = edt(() -> (BufferedImage) ((ImageIcon) findAll(preview, JLabel.class).stream().filter(l -> l.getIcon() != null).findFirst().get().getIcon()).getImage());

		click(preview, "Print");
		// The preview's Print opens a print dialog whose own Print button starts the job.
		click(window("Print"), "Print");
		// The job is finished once the file holds the PostScript %%EOF marker; exactly two pages
		// shows as a page 2 comment and no page 3 comment.
		waitFor("pages printed", () -> PrintToFile.OUT.exists() && readQuietly(PrintToFile.OUT).contains("%%EOF"));
		String ps = readQuietly(PrintToFile.OUT);
		assertTrue(ps.contains("%%Page: 2 2") && !ps.contains("%%Page: 3 3"));
		// the images (black) fill the middle of the upper half of the page, the bottom margin stays white
		assertTrue(dark(shown.getRGB(shown.getWidth() / 2, shown.getHeight() / 4)));
		assertFalse(dark(shown.getRGB(shown.getWidth() / 2, shown.getHeight() - 10)));
		closeWindow(preview);
	}

	@Test
	public void z_renameAndPropertySortRefusedInProjectsOlderThan13() throws Exception {
		// The default version is restored in finally, so projects made later are not created as
		// 1.2 even if opening fails.
		double version = ImageProject.defaultVersion;
		ImageProject.defaultVersion = 1.2;
		ImageProject old;
		try {
			old = openProject("Old", "old.jpg");
		} finally {
			ImageProject.defaultVersion = version;
		}
		ImageItem image = (ImageItem) old.getAllImages().get(0);
		SwingUtilities.invokeLater(() -> RenameDialogPanel.showRenameDialog(main, image, old));
		Window dialog = window("Rename Image");
		JTextField field = edt(() -> find(dialog, JTextField.class, null));
		// In a 1.2 project the dialog shows with OK disabled, and a click into the name field
		// brings the refusal.
		assertFalse(edt(() -> find(dialog, JButton.class, "OK").isEnabled()));
		edt(() -> {
			// A MOUSE_CLICKED event at 5,5 with one click is dispatched straight to the field on
			// the event thread.
			field.dispatchEvent(new MouseEvent(field, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 5, 5, 1, false));
			return null;
		});
		assertTrue(closeMessage("Cannot Rename Image(s)").contains("version"));
		closeWindow(dialog);

		JTabbedPane tabs = openToolBox();
		edt(() -> {
			tabs.setSelectedIndex(1);
			return null;
		});
		// Merely choosing the Rename tab is refused for this project.
		assertTrue(closeMessage("Cannot Rename Image(s)").contains("version"));
		edt(() -> {
			tabs.setSelectedIndex(0);
			// Key index 1 is a sort other than by name, which the message says older projects
			// cannot use.
			find(tabs, JComboBox.class, null).setSelectedIndex(1);
			return null;
		});
		click(toolBox(), "Sort");
		assertTrue(closeMessage("Message").contains("only sort by name"));
		// The image keeps its name after all three refusals.
		assertEquals("old.jpg", image.getName());
	}

	/** A page that is black all over, margins included. */
	static class BlackPage implements Printable {
		public int print(Graphics g, PageFormat pf, int index) {
			g.setColor(Color.black);
			g.fillRect(0, 0, (int) pf.getWidth(), (int) pf.getHeight());
			return PAGE_EXISTS;
		}
	}

	@Test
	public void g_previewPaintsUnevenMarginsWhite() throws Exception {
		PageFormat pf = new PageFormat();
		Paper paper = new Paper();
		paper.setSize(300, 400);
		paper.setImageableArea(10, 20, 200, 300); // margins: left 10, right 90, top 20, bottom 80
		pf.setPaper(paper);
		Book book = new Book();
		// Two pages, both in that format.
		book.append(new BlackPage(), pf, 2);
		PrintPreviewDialog preview = edt(() -> {
			// The preview is built directly over the book, without the tool box.
			PrintPreviewDialog d = new PrintPreviewDialog();
			d.setPageable(book);
			return d;
		});
		BufferedImage page = edt(() -> (BufferedImage) ((ImageIcon) findAll(preview, JLabel.class).stream().filter(l -> l.getIcon() != null).findFirst().get().getIcon()).getImage());
		// The preview image is read in page points: the middle of the printable area stays black.
		assertEquals(Color.black.getRGB(), page.getRGB(100, 200));
		// One point in each margin, left 5, right 250, top 10 and bottom 360, must come out white
		// although the page painted it black.
		for (int[] xy : new int[][] { { 5, 200 }, { 250, 200 }, { 100, 10 }, { 100, 360 } }) {
			assertEquals(xy[0] + "," + xy[1], Color.white.getRGB(), page.getRGB(xy[0], xy[1]));
		}
		closeWindow(preview);
	}
}
