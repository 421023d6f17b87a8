/*
 * Tests of the [psd-export] jobs as the main window joins them: the "Export to PSD" tab opened
 * from the Composite menu behind the Production Studio check (PsdExportPanel), the export of the
 * selected composites (PsdWriter; a written PSD read back), the missing originals
 * (LocateImageMessage, the networked computer's share) and the confirmed stop
 * (ExportCloseListener). One project holds the composites Spring and Summer and one made from a
 * lab's template; the tests run in name order.
 */
package com.torberel.client;

import static com.torberel.client.GuiSteps.*;
import static org.junit.Assert.*;

import com.torberel.client.album.flush.AbstractLayer;
import com.torberel.client.album.flush.Album;
import com.torberel.client.album.flush.Background;
import com.torberel.client.network.RemoteComputer;
import com.torberel.stubs.RegistrationServerStandIn;
import com.torberel.utils.AppPaths;
import com.torberel.utils.AppSettings;
import com.torberel.utils.CropMask;
import com.torberel.utils.Dialogs;
import com.torberel.utils.ImageItem;

import java.awt.Color;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Tests run in name order and share state: b_ creates the out folder that the later tests clear
 * and read, and several tests rely on images moved by earlier ones.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PsdExportJobsTest {

	static ImageMain main;
	static RegistrationServerStandIn server;
	/**
	 * The project's two photos, found by name after the reopen. Later tests move or repoint their
	 * files.
	 */
	static ImageItem red, blue;
	/**
	 * The export folder created by b_.
	 */
	static File out;

	@BeforeClass
	public static void startProgram() throws Exception {
		server = startWithRegistrationServer();
		main = ImageMain.instance;
		File data = new File(AppPaths.DATA_DIR);
		ImageProject created = ImageProject.createProject("Psd", LabRegistry.getInstance().getLab());
		File originals = new File(data, "originals");
		originals.mkdirs();
		// red.jpg is a 300x200 landscape image and blue.jpg a 200x300 portrait.
		created.importImageNamed(jpeg(originals, "red.jpg", 300, 200, Color.red), "red.jpg", System.currentTimeMillis());
		created.importImageNamed(jpeg(originals, "blue.jpg", 200, 300, Color.blue), "blue.jpg", System.currentTimeMillis());
		// Polls the import queue every 50 ms and fails if it is not idle within 20 seconds.
		for (long end = System.currentTimeMillis() + 20000; !created.getImportQueue().isIdle(); Thread.sleep(50)) {
			assertTrue("the import did not finish", System.currentTimeMillis() < end);
		}
		created.saveProjectAsync();
		// Waits on the project's monitor until saving ends. The 1-second timeout means a missed
		// notify only delays the next check.
		synchronized (created) {
			while (created.isSaving()) created.wait(1000);
		}
		// Closes the project and opens it again from its directory, so the tests work on the
		// project as loaded from disk.
		ProjectManager.getInstance().closeProject(created);
		ImageProject project = ProjectManager.getInstance().openProject(created.getDirectory(), null, true, main, false);
		main.lockProject(project);
		waitFor("the project is current", () -> main.getProject() == project);
		// Looked up in the reopened project, which is the current one.
		red = image("red.jpg");
		blue = image("blue.jpg");
		// Spring is 4x3 with red and a text layer. Summer is 3x3 with blue turned 15 degrees and
		// red as a second photo. Lab is 2x2 with red.
		composite("Spring", 4, 3, red, 0, null, "Spring");
		composite("Summer", 3, 3, blue, 15, red, null);
		File lab = new File(composite("Lab", 2, 2, red, 0, null, null).getFolder(), Album.TEMPLATE_FILE);
		String xml = Files.readString(lab.toPath());
		// The regex matches both empty forms of Lid, self-closing or open-close, and gives it a
		// value. The export then treats Lab as based on a lab's template.
		Files.writeString(lab.toPath(), xml.replaceAll("<Lid\\s*/>|<Lid></Lid>", "<Lid>lab1</Lid>"));
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	static File jpeg(File dir, String name, int width, int height, Color color) throws Exception {
		// A solid picture of the given color, with a black left quarter width/4 pixels wide.
		BufferedImage picture = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics2D g = picture.createGraphics();
		g.setColor(color);
		g.fillRect(0, 0, width, height);
		g.setColor(Color.black); // a dark left quarter shows which way the photo is turned
		g.fillRect(0, 0, width / 4, height);
		g.dispose();
		File file = new File(dir, name);
		ImageIO.write(picture, "jpg", file);
		return file;
	}

	static ImageItem image(String name) {
		// Linear search of the current project's images by exact name; null when none matches.
		for (Object o : main.getProject().getAllImages()) {
			if (((ImageItem) o).getName().equals(name)) return (ImageItem) o;
		}
		return null;
	}

	/**
	 * A saved composite w x h inches with a photo layer (turned by rotation) and, when given, a
	 * second photo layer and a text layer.
	 */
	static Album composite(String name, double w, double h, ImageItem photo, double rotation, ImageItem second, String text)
			throws Exception {
		// Layers are numbered by nextSequence in the order they are added. The photo area sits at
		// (0.1, 0.1, 0.5, 0.6) of the page with a transparent fill.
		ImageProject project = main.getProject();
		Album album = new Album(project, null);
		album.setWidth(w);
		album.setHeight(h);
		album.setName(name);
		album.initialize();
		AbstractLayer layer = new AbstractLayer(album, album.nextSequence(), new Rectangle2D.Double(0.1, 0.1, 0.5, 0.6), project,
				new Color(0, 0, 0, 0));
		layer.setRotation(rotation);
		album.addLayer(layer);
		// The image is set after the layer is added to the album.
		layer.getContent().setImage(photo);
		if (second != null) {
			AbstractLayer more = new AbstractLayer(album, album.nextSequence(), new Rectangle2D.Double(0.6, 0.6, 0.3, 0.3), project,
					new Color(0, 0, 0, 0));
			album.addLayer(more);
			more.getContent().setImage(second);
		}
		if (text != null) {
			Background words = new Background(album, album.nextSequence(), new Rectangle2D.Double(0.55, 0.7, 0.4, 0.2), project);
			words.getTextImage().setText(text);
			album.addLayer(words);
		}
		// Saved so the export tab can list it.
		album.save();
		return album;
	}

	/** Clicks the menu item with that text (later, as it may open a modal dialog). */
	static void menu(String text) throws Exception {
		JMenuItem item = edt(() -> {
			// Searches only the top-level items of each menu for exactly that text.
			for (int i = 0; i < main.getJMenuBar().getMenuCount(); i++) {
				JMenu m = main.getJMenuBar().getMenu(i);
				for (int j = 0; j < m.getItemCount(); j++) {
					if (m.getItem(j) != null && text.equals(m.getItem(j).getText())) return m.getItem(j);
				}
			}
			return null;
		});
		// Clicked later from the event queue, so a modal dialog it opens cannot block this thread.
		SwingUtilities.invokeLater(item::doClick);
	}

	static PsdExportPanel tab() throws Exception {
		// Waits for the selected tab to be the export panel, then returns it.
		waitFor("the Export to PSD tab", () -> main.getTabbedPane().getSelectedComponent() instanceof PsdExportPanel);
		return edt(() -> (PsdExportPanel) main.getTabbedPane().getSelectedComponent());
	}

	/** The tiles' checkboxes once the tab shows three. */
	static List<JCheckBox> tiles() throws Exception {
		PsdExportPanel panel = tab();
		// Tiles load after the tab shows, so this waits for exactly three checkboxes, one per
		// composite.
		waitFor("three composites", () -> findAll(panel, JCheckBox.class).size() == 3);
		return edt(() -> findAll(panel, JCheckBox.class));
	}


	/** Waits until every tile is checked (or none is). */
	static void waitChecked(boolean state) throws Exception {
		// Re-reads the tiles every 50 ms until all match the state, failing after 20 seconds.
		for (long end = System.currentTimeMillis() + 20000;; Thread.sleep(50)) {
			boolean all = true;
			for (JCheckBox box : tiles()) all &= (box.isSelected() == state);
			if (all) return;
			assertTrue("tiles not all " + state, System.currentTimeMillis() < end);
		}
	}

	/** Clicks Export and picks the folder in the chooser. */
	static void export(File folder) throws Exception {
		// Clicks Export, waits for the folder chooser by title, then picks the folder.
		click(main, "Export Selected Composites to PSD");
		Window chooser = window("Choose a folder to save PSD");
		chooseFile(chooser, folder);
	}

	static void chooseFile(Window window, File file) throws Exception {
		edt(() -> {
			// Selects and approves on the event thread, as pressing the chooser's approve button
			// would.
			JFileChooser c = find(window, JFileChooser.class, null);
			c.setSelectedFile(file);
			c.approveSelection();
			return null;
		});
	}

	/** The showing progress dialog of the export. */
	static Dialogs.ThreadDialog progress() throws Exception {
		Dialogs.ThreadDialog[] found = new Dialogs.ThreadDialog[1];
		waitFor("the progress dialog", () -> {
			// Keeps the last showing ThreadDialog in the window list.
			for (Window w : Window.getWindows()) if (w instanceof Dialogs.ThreadDialog && w.isShowing()) found[0] = (Dialogs.ThreadDialog) w;
			return found[0] != null;
		});
		return found[0];
	}

	static void waitForLabel(String text) throws Exception {
		waitFor("a label " + text, () -> {
			for (Window w : Window.getWindows()) {
				for (JLabel l : findAll(w, JLabel.class)) if (w.isShowing() && l.getText() != null && l.getText().contains(text)) return true;
			}
			return false;
		});
	}

	/** The showing window whose title starts with prefix (waits for it). */
	static Window windowStarting(String prefix) throws Exception {
		Window[] found = new Window[1];
		waitFor("window " + prefix, () -> {
			for (Window w : Window.getWindows()) {
				// Only dialogs are matched, by title prefix.
				if (w.isShowing() && w instanceof java.awt.Dialog && ((java.awt.Dialog) w).getTitle().startsWith(prefix)) found[0] = w;
			}
			return found[0] != null;
		});
		return found[0];
	}

	/** Ticks or unticks the tile of the composite. */
	static void select(String composite, boolean state) throws Exception {
		for (JCheckBox box : tiles()) {
			// A tile's name is the first label in its checkbox's parent: the composite name plus
			// ".comp". Only tiles whose state differs are clicked, so calling twice changes
			// nothing; invokeAndWait finishes the click before returning.
			if (findAll(box.getParent(), JLabel.class).get(0).getText().equals(composite + ".comp") && box.isSelected() != state) {
				SwingUtilities.invokeAndWait(box::doClick);
			}
		}
	}

	/** Locates the missing original the locate dialog asks for in folder. */
	static void locate(File folder) throws Exception {
		Window chooser = windowStarting("Please locate the original file of ");
		String title = edt(() -> ((java.awt.Dialog) chooser).getTitle());
		// The file name is the part of the title after its last space. For example, "... of
		// red.jpg" picks red.jpg in the folder.
		chooseFile(chooser, new File(folder, title.substring(title.lastIndexOf(' ') + 1)));
	}

	static void clearOut() {
		// Deletes the folder's files but leaves the folder.
		for (File f : out.listFiles()) f.delete();
	}

	static List<String> written() {
		String[] names = out.list();
		// Sorted, so the assertions do not depend on listing order.
		Arrays.sort(names);
		return Arrays.asList(names);
	}

	@Test
	public void a_tabShowsCompositesWithCheckboxesAndSelectAllOrNone() throws Exception {
		// The menu item opens the tab, and the selected tab's title must be "Export to PSD".
		menu("Export Composites to PSD...");
		assertEquals("Export to PSD", edt(() -> main.getTabbedPane().getTitleAt(main.getTabbedPane().getSelectedIndex())));
		waitChecked(true); // new composites start selected
		click(main, "Select None");
		waitChecked(false);
		click(main, "Select All");
		waitChecked(true);
	}

	@Test
	public void aa_resizingTheWindowRebuildsTheTabOnceOnTheEventThread() throws Exception {
		PsdExportPanel panel = tab();
		tiles();
		List<Boolean> onEventThread = new java.util.concurrent.CopyOnWriteArrayList<>();
		// Records, for every component added to the panel, whether it was added on the event
		// thread.
		java.awt.event.ContainerListener watch = new java.awt.event.ContainerAdapter() {
			public void componentAdded(java.awt.event.ContainerEvent e) {
				onEventThread.add(SwingUtilities.isEventDispatchThread());
			}
		};
		java.awt.Rectangle was = edt(() -> {
			panel.addContainerListener(watch);
			java.awt.Rectangle bounds = main.getBounds();
			// Three size changes in one event-thread task, each 40 pixels narrower.
			for (int w = 1; w <= 3; w++) {
				main.setSize(bounds.width - 40 * w, bounds.height);
				main.validate();
			}
			return bounds;
		});
		// Waits for at least two additions, then 1 second more for late rebuilds before the
		// listener is removed.
		waitFor("the rebuilds", () -> onEventThread.size() >= 2);
		Thread.sleep(1000);
		edt(() -> {
			panel.removeContainerListener(watch);
			main.setBounds(was);
			return null;
		});
		// Every addition ran on the event thread, and the panel has 2 children afterwards.
		assertFalse("the tab is rebuilt off the event thread", onEventThread.contains(false));
		assertEquals(2, (int) edt(panel::getComponentCount));
		tiles();
	}

	@Test
	public void b_exportWritesEachSelectedCompositeAndSkipsLabTemplates() throws Exception {
		out = new File(AppPaths.DATA_DIR, "psd");
		out.mkdirs();
		tiles();
		export(out);
		progress();
		// Lab is skipped with a message, so only Spring and Summer are written, with the .PSD
		// extension.
		assertTrue(closeMessage("Skipped Composties").contains("based off of a lab's template"));
		assertEquals(Arrays.asList("Spring.PSD", "Summer.PSD"), written());
		// The chosen folder is stored as the last folder.
		assertEquals(out, AppSettings.getLastFolder());
		// each opens in a PSD reader with the composite's size (200 pixels per inch) and its layers
		// over the white base layer
		int[][] expected = { { 800, 600, 3 }, { 600, 600, 3 } };
		for (int i = 0; i < 2; i++) {
			try (ImageInputStream in = ImageIO.createImageInputStream(new File(out, written().get(i)))) {
				// The reader's image count is one more than the layer count. Reading the last
				// layer checks that it decodes.
				ImageReader reader = ImageIO.getImageReadersByFormatName("psd").next();
				reader.setInput(in);
				assertEquals(expected[i][0], reader.getWidth(0));
				assertEquals(expected[i][1], reader.getHeight(0));
				assertEquals(1 + expected[i][2], reader.getNumImages(true));
				reader.read(expected[i][2]);
			}
		}
	}

	@Test
	public void c_writtenPsdHasItsHeaderSizeAndLayerRecords() throws Exception {
		File psd = new File(out, "Spring.PSD");
		try (DataInputStream in = new DataInputStream(new FileInputStream(psd))) {
			byte[] sig = new byte[4];
			in.readFully(sig);
			// The PSD header: signature and version 1. The 6 reserved bytes are skipped, then come
			// 3 channels, height 600 before width 800, 8 bits a channel, and color mode 3.
			assertEquals("8BPS", new String(sig));
			assertEquals(1, in.readShort());
			in.skipBytes(6);
			assertEquals(3, in.readShort());
			assertEquals(600, in.readInt());
			assertEquals(800, in.readInt());
			assertEquals(8, in.readShort());
			assertEquals(3, in.readShort());
			// Skips the color mode data section and the image resources section, each prefixed by
			// its length.
			in.skipBytes(in.readInt());
			in.skipBytes(in.readInt());
			// The layer and mask section's length, read as unsigned.
			long section = in.readInt() & 0xffffffffL;
			// 800*600*3 is the raw merged image of three 8-bit channels and 2 is its compression
			// field. Together with the section, they must fill the file after the fixed-size parts
			// subtracted here.
			assertEquals(psd.length() - 26 - 4 - 4 - 28 - 4, section + 2 + 800 * 600 * 3);
			int infoLength = in.readInt();
			// start is the file position just after the layer info length.
			long start = psd.length() - in.available();
			assertEquals(3, in.readShort());
			int[][] boxes = new int[3][];
			long data = 0;
			for (int l = 0; l < 3; l++) {
				// Each record's bounds are top, left, bottom, right. Slots 4 to 7 are filled later
				// with the mask rectangle.
				boxes[l] = new int[] { in.readInt(), in.readInt(), in.readInt(), in.readInt(), 0, 0, 0, 0 };
				// Five channels: -1 is transparency, 0 to 2 are the color channels and -2 is the
				// user mask. data adds up each channel's declared length.
				assertEquals(5, in.readShort());
				List<Integer> ids = new ArrayList<>();
				for (int ch = 0; ch < 5; ch++) {
					ids.add((int) in.readShort());
					data += in.readInt();
				}
				assertEquals(Arrays.asList(-1, 0, 1, 2, -2), ids);
				in.readFully(sig);
				assertEquals("8BIM", new String(sig));
				// Skips the blend mode key, opacity, clipping, flags and filler (8 bytes). The
				// extra data then starts with a mask record of 20 bytes, whose first 16 bytes are
				// its rectangle.
				in.skipBytes(8);
				int extra = in.readInt();
				assertEquals(20, in.readInt());
				for (int k = 4; k < 8; k++) boxes[l][k] = in.readInt();
				// Skips the rest of the extra data: its length minus the 4-byte mask length and
				// the 16-byte rectangle.
				in.skipBytes(extra - 4 - 16);
			}
			// the records and every channel's declared data fill the layer info exactly
			assertEquals(infoLength, psd.length() - in.available() - start + data);
			// The base layer covers the whole 600x800 canvas.
			assertTrue(Arrays.equals(new int[] { 0, 0, 600, 800 }, Arrays.copyOf(boxes[0], 4)));
			// the photo layer: the whole photo (3:2) placed so that its crop fills the area, which
			// the layer mask shows
			assertTrue(Arrays.equals(new int[] { 60, 80, 420, 480 }, Arrays.copyOfRange(boxes[1], 4, 8)));
			// The layer's width and height, from its bounds. Their ratio must be 1.5, like the
			// 300x200 photo.
			double w = boxes[1][3] - boxes[1][1], h = boxes[1][2] - boxes[1][0];
			assertEquals(1.5, w / h, 0.01);
			assertTrue(boxes[1][1] < 80 && boxes[1][3] > 480 && boxes[1][0] == 60 && boxes[1][2] == 420);
			// the text layer over its box
			assertTrue(Arrays.equals(new int[] { 420, 440, 540, 760 }, Arrays.copyOf(boxes[2], 4)));
		}
	}

	/** Layer n of a PSD file, as the reader gives it. */
	static BufferedImage layer(File psd, int n) throws Exception {
		try (ImageInputStream in = ImageIO.createImageInputStream(psd)) {
			ImageReader reader = ImageIO.getImageReadersByFormatName("psd").next();
			reader.setInput(in);
			// The stream is closed once the layer has been read.
			return reader.read(n);
		}
	}

	static boolean dark(int rgb) {
		// True when the red component is under 64. The black quarter passes; red and white do not.
		return ((rgb >> 16) & 0xff) < 64;
	}

	@Test
	public void ca_flipServiceOnThePhotoFlipsItsLayer() throws Exception {
		ImageProject project = main.getProject();
		// The default crop is stored on red, ordered once at 101, and given the lab crop service
		// "FLIPH" for that image, crop id and size.
		CropMask crop = red.getDefaultCropMask(1);
		red.updateCropMask(crop);
		project.getCurrentOrder().setQuantity(red, crop, project.getLab().getPrintSize("101"), 1);
		project.getCurrentOrder().setLabCropServices(red.getImageId(), String.valueOf(crop.getId()), "101", "FLIPH");
		File flipped = new File(AppPaths.DATA_DIR, "flipped");
		flipped.mkdirs();
		// Only Spring is exported, into its own folder.
		select("Summer", false);
		select("Lab", false);
		export(flipped);
		// The export is over once Spring.PSD exists and the composite panel holds no composite.
		waitFor("the export ends", () -> new File(flipped, "Spring.PSD").isFile() && main.getCompositePanel().getComposite() == null);
		// Selects everything again for the later tests.
		click(main, "Select All");
		waitChecked(true);
		// the dark left quarter of the photo is on the right of its flipped layer
		BufferedImage before = layer(new File(out, "Spring.PSD"), 2), after = layer(new File(flipped, "Spring.PSD"), 2);
		// Samples 5 pixels from each side edge, at mid height.
		int y = before.getHeight() / 2, right = before.getWidth() - 5;
		assertEquals(before.getWidth(), after.getWidth());
		assertTrue(dark(before.getRGB(5, y)) && !dark(before.getRGB(right, y)));
		assertTrue(!dark(after.getRGB(5, y)) && dark(after.getRGB(right, y)));
	}

	@Test
	public void d_existingPsdIsKeptWhenOverwriteIsCancelled() throws Exception {
		File spring = new File(out, "Spring.PSD");
		// Spring.PSD is replaced by the text "kept", so any overwrite would show.
		Files.writeString(spring.toPath(), "kept");
		export(out);
		// Cancel at the overwrite question leaves the file unchanged a second later.
		assertTrue(answer("Overwrite PSD File(s)?", "Cancel").contains("already exist"));
		Thread.sleep(1000);
		assertEquals("kept", Files.readString(spring.toPath()));
		// closed with its window's close control: as Cancel
		export(out);
		// Closing the question with its window control must start no export either.
		dismiss("Overwrite PSD File(s)?");
		Thread.sleep(1000);
		assertFalse("an export runs", edt(() -> Arrays.stream(Window.getWindows()).anyMatch(w -> w instanceof Dialogs.ThreadDialog && w.isShowing())));
		assertEquals("kept", Files.readString(spring.toPath()));
	}

	@Test
	public void e_missingOriginalsAreLocatedOnceAndFoundInThatFolder() throws Exception {
		File moved = new File(AppPaths.DATA_DIR, "moved");
		moved.mkdirs();
		// Both originals move away, so the images point at missing files.
		for (ImageItem image : new ImageItem[] { red, blue }) {
			Files.move(image.getFile().toPath(), new File(moved, image.getFileName()).toPath());
		}
		select("Spring", false);
		select("Lab", false);
		// An existing Summer.PSD makes the overwrite question appear, and Continue is answered.
		Files.writeString(new File(out, "Summer.PSD").toPath(), "old");
		export(out);
		answer("Overwrite PSD File(s)?", "Continue");
		locate(moved); // Summer's other original is then found in the same folder without asking
		waitFor("the export ends", () -> main.getCompositePanel().getComposite() == null);
		// Both images now point into the moved folder.
		assertEquals(new File(moved, "red.jpg"), red.getFile());
		assertEquals(new File(moved, "blue.jpg"), blue.getFile());
		// More than 1000 bytes shows that a real PSD replaced "old".
		assertTrue(new File(out, "Summer.PSD").length() > 1000);
		// Spring was unticked, so its file is untouched.
		assertEquals("kept", Files.readString(new File(out, "Spring.PSD").toPath()));
	}

	@Test
	public void f_missingOriginalIsCopiedFromTheNetworkedComputer() throws Exception {
		File share = new File(AppPaths.DATA_DIR, "share");
		File there = new File("/photos/red.jpg"); // the path on the networked computer
		new File(share, "photos").mkdirs();
		// The copy sits under the share folder at the networked computer's path.
		Files.copy(red.getFile().toPath(), new File(share, there.getPath()).toPath());
		red.setFile(there);
		clearOut();
		click(main, "Select All");
		waitChecked(true);
		// The share and the remote computer are reset in finally, so later tests run locally.
		AppSettings.shareFolder = share;
		AppSettings.setCurrentComputer(new RemoteComputer("127.0.0.1"));
		try {
			export(out);
			closeMessage("Skipped Composties");
		} finally {
			AppSettings.setCurrentComputer(AppSettings.localComputer);
			AppSettings.shareFolder = null;
		}
		// The original is copied into "Remote Images" in the data directory, and the image points
		// to that copy.
		assertEquals(new File(AppPaths.DATA_DIR, "Remote Images" + File.separator + "red.jpg"), red.getFile());
		assertTrue(red.getFile().isFile());
		// Lab is skipped again; blue is still found in the moved folder.
		assertEquals(Arrays.asList("Spring.PSD", "Summer.PSD"), written());
	}

	@Test
	public void g_anOriginalThatStaysMissingStopsTheExport() throws Exception {
		// Both images point into a folder that does not exist.
		red.setFile(new File(AppPaths.DATA_DIR, "gone" + File.separator + "red.jpg"));
		blue.setFile(new File(AppPaths.DATA_DIR, "gone" + File.separator + "blue.jpg"));
		clearOut();
		export(out);
		Window chooser = windowStarting("Please locate the original file of ");
		edt(() -> {
			// Cancelling the chooser and then answering Cancel leaves the original missing. The
			// export must stop with a message and write nothing.
			find(chooser, JFileChooser.class, null).cancelSelection();
			return null;
		});
		answer("Cancel Renaming?", "Cancel");
		assertTrue(closeMessage("Can't locate image").contains("cannot Continue"));
		waitFor("the export ends", () -> main.getCompositePanel().getComposite() == null);
		assertEquals(Arrays.asList(), written());
	}

	@Test
	public void h_closingTheProgressAsksAndYesStopsBeforeTheNextComposite() throws Exception {
		// Spring and Summer stay ticked, and both originals are still missing.
		select("Lab", false);
		export(out); // red and blue are still missing: the first composite waits for its original
		Dialogs.ThreadDialog dialog = progress();
		windowStarting("Please locate the original file of ");
		edt(() -> {
			// A WINDOW_CLOSING event acts like the progress dialog's close control, sent while the
			// first composite waits for its original.
			dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING));
			return null;
		});
		// Yes closes the progress dialog, but the waiting composite still finishes once its
		// original is located, and no further composite starts: one file.
		assertTrue(answer("Stop Image Upload?", "Yes").contains("stop exporting"));
		waitFor("the progress dialog closes", () -> !dialog.isShowing());
		locate(new File(AppPaths.DATA_DIR, "moved"));
		waitFor("the export ends", () -> main.getCompositePanel().getComposite() == null);
		assertEquals(1, written().size());
	}

	@Test
	public void z_expiredTrialRefusesTheExportAndTheTab() throws Exception {
		// The fourth trial starts 31 days back and the others start now. The file is written in
		// the same layout as ProjectionJobsTest.trials.
		long start = System.currentTimeMillis() - 31L * 24 * 60 * 60 * 1000;
		StringBuilder config = new StringBuilder("5.1.0\n");
		for (long t : new long[] { 0, 0, 0, start, 0 }) config.append("::\n").append(t == 0 ? System.currentTimeMillis() : t).append("\n#35YERT4922Q\n");
		Files.write(RegistrationManager2.getCurrentConfigFile().toPath(), config.toString().getBytes());
		RegistrationManager2.setRegistrationCode(null);
		RegistrationManager2.refreshRegistrationsAsync(3);
		clearOut();
		click(main, "Export Selected Composites to PSD");
		// Cancel at the expired message exports nothing.
		assertTrue(answer("Registration", "Cancel").contains("expired"));
		Thread.sleep(1000);
		assertEquals(Arrays.asList(), written());
		edt(() -> {
			// The first tab is selected, so a refused menu item shows by the tab staying at 0.
			main.getTabbedPane().setSelectedIndex(0);
			return null;
		});
		menu("Export Composites to PSD...");
		assertTrue(answer("Registration", "Register Now").contains("expired"));
		waitForLabel("Enter Your Registration Code");
		// Register Now opens the registration dialog, but the export tab is not selected.
		assertEquals(0, (int) edt(() -> main.getTabbedPane().getSelectedIndex()));
	}
}
