/*
 * Tests of the [lighttable] jobs as ImageMain joins them: the "Light Table" tab (ImageGroupPanel
 * and LightTable) on a project of five images, its selection, popup menu, toolbar and keys, the
 * trash, drag and drop, and the group files that keep it all; then the rules they rest on (moving
 * between groups, the trash, the rank order). The tests run in name order on one main window.
 */
package com.torberel.client;

import static com.torberel.client.GuiSteps.*;
import static org.junit.Assert.*;

import com.torberel.client.group.ImageGroup;
import com.torberel.client.group.RankedGroup;
import com.torberel.client.projectionsales.ProjectionSalesFrame;
import com.torberel.utils.AppPaths;
import com.torberel.utils.AppSettings;
import com.torberel.utils.ImageItem;

import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Window;
import java.awt.dnd.DropTarget;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.JToggleButton;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The tests share one window and one project, and each relies on what the earlier ones left
 * behind, so they must run in name order; for example "ba_" sorts after "b_" and before "c_", so
 * it runs between those two.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LightTableJobsTest {

	/**
	 * Set once by startProgram and used by every test until the class ends.
	 */
	static ImageMain main;
	/**
	 * g_ reassigns this to the reopened project, so every helper and later test works on the
	 * reopened project from then on.
	 */
	static ImageProject p;
	/**
	 * Taken once from the main window; after g_ reopens the project, the tests still use this same
	 * panel and table.
	 */
	static ImageGroupPanel panel;
	static LightTable table;

	/**
	 * Clears the data directory and writes five 90x60 JPEGs in different colours. It opens the
	 * main window at 640x480 and builds a project with the groups Portraits and Candids. It
	 * imports the five images, then waits until the import queue is idle and no save is running
	 * before locking the project and viewing All Images.
	 */
	@BeforeClass
	public static void startProgram() throws Exception {
		File data = new File(AppPaths.DATA_DIR);
		// Starting from an empty data directory means no project or group file survives from an
		// earlier run.
		deleteTree(data);
		File camera = new File(data, "camera");
		camera.mkdirs();
		Color[] colors = { Color.RED, Color.GREEN, Color.BLUE, Color.ORANGE, Color.MAGENTA };
		// The pictures are 90 wide and 60 high (landscape), so later tests can detect a quarter
		// turn by comparing thumbnail height with width.
		for (int i = 0; i < 5; i++) jpeg(camera, "img" + (i + 1) + ".jpg", 90, 60, colors[i]);
		AppSettings.load();
		RegistrationManager2.refreshRegistrationsAsync(3);
		// The window is built and shown on the event thread, and edt hands the new window back to
		// this thread.
		main = edt(() -> {
			ImageMain m = new ImageMain();
			m.setBounds(0, 0, 640, 480);
			m.setVisible(true);
			return m;
		});
		p = ImageProject.createProject("Table", main.getLab());
		p.saveProjectAsync();
		p.createGroupNamed("Portraits");
		p.createGroupNamed("Candids");
		// The images are imported as img1 to img5 in that order, and the tests assume they sit at
		// indexes 0 to 4 of All Images.
		for (int i = 1; i <= 5; i++) p.importImageNamed(new File(camera, "img" + i + ".jpg"), "img" + i + ".jpg", 1);
		waitFor("images imported", () -> p.getImportQueue().isIdle() && !p.isSaving());
		// The test expects lockProject to return null for this project.
		assertNull(main.lockProject(p));
		panel = main.getGroupPanel();
		table = panel.getLightTable();
		show("All Images");
	}

	// ---- steps ----

	static ImageItem image(String name) {
		// Searches the project's images by name and returns null if none matches; for example,
		// img5.jpg is no longer found after e_ deletes it for good.
		for (Object o : p.getAllImages()) {
			if (((ImageItem) o).getName().equals(name)) return (ImageItem) o;
		}
		return null;
	}

	/** Views the group through the "View Group" combo and waits until the table shows it. */
	static void show(String group) throws Exception {
		// All Images is fetched through its own getter, and every other name through
		// findGroupByName.
		ImageGroup g = "All Images".equals(group) ? p.getAllImagesGroup() : p.findGroupByName(group);
		edt(() -> {
			panel.getGroupCombo().setSelectedItem(g);
			return null;
		});
		// Waits until three things hold: the table uses its own tableModel, that model holds this
		// group's own image list (the same object), and the table has rows exactly when the group
		// has images. For example, an empty Portraits group passes with zero rows.
		waitFor("group " + group + " shown", () -> table.getModel() == table.tableModel && table.tableModel.getItems() == g.getImages()
				&& table.getRowCount() > 0 == g.getImages().size() > 0);
	}

	/**
	 * Returns an empty list for a null array; each image's toString is what the tests compare with
	 * file names.
	 */
	static List<String> names(Object[] images) {
		List<String> ret = new ArrayList<>();
		if (images != null) for (Object o : images) ret.add(o.toString());
		return ret;
	}

	static List<String> shown() throws Exception {
		return edt(() -> names(table.tableModel.getItems().toArray()));
	}

	static List<String> selected() throws Exception {
		return edt(() -> names(table.getSelectedImages()));
	}

	/** The centre of the cell that shows the image at index in the viewed group. */
	static Point cell(int index) throws Exception {
		return edt(() -> {
			table.getColumnCount();
			// rowOf and columnOf turn the image's index in the group into its grid cell, and the
			// point returned is relative to the table.
			Rectangle r = table.getCellRect(table.tableModel.rowOf(index), table.tableModel.columnOf(index), true);
			return new Point(r.x + r.width / 2, r.y + r.height / 2);
		});
	}

	/** Presses and releases (clicks times) a button on the light table at the point. */
	static void mouse(Point at, int button, int modifiers, int clicks) throws Exception {
		edt(() -> {
			// Only the press carries the button-down mask, and only a right press is flagged as a
			// popup trigger; the release and click carry just the modifiers, because by then the
			// button is up.
			int mask = modifiers | (button == MouseEvent.BUTTON3 ? InputEvent.BUTTON3_DOWN_MASK : InputEvent.BUTTON1_DOWN_MASK);
			long now = System.currentTimeMillis();
			// The click count rises with each round, so clicks = 2 sends a second press with count
			// 2, which the table sees as a double click.
			for (int i = 1; i <= clicks; i++) {
				table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_PRESSED, now, mask, at.x, at.y, i, button == MouseEvent.BUTTON3, button));
				table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_RELEASED, now, modifiers, at.x, at.y, i, false, button));
				table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_CLICKED, now, modifiers, at.x, at.y, i, false, button));
			}
			return null;
		});
	}

	static void click(int index, int modifiers) throws Exception {
		mouse(cell(index), MouseEvent.BUTTON1, modifiers, 1);
	}

	/** Selects the images of the viewed group at the indexes. */
	static void select(int... indexes) throws Exception {
		// The first click is plain, so it replaces the old selection; each later click holds Ctrl,
		// so it adds to the selection.
		click(indexes[0], 0);
		for (int i = 1; i < indexes.length; i++) click(indexes[i], InputEvent.CTRL_DOWN_MASK);
	}

	/** Right-clicks (on the Mac with meta held) at the point and gives the popup menu that shows, or null. */
	static JPopupMenu popup(Point at) throws Exception {
		mouse(at, MouseEvent.BUTTON3, AppSettings.isMac ? InputEvent.META_DOWN_MASK : 0, 1);
		return edt(() -> {
			// Every window is searched, and the first popup menu found that is showing is
			// returned.
			for (Window w : Window.getWindows()) {
				JPopupMenu menu = find(w, JPopupMenu.class, null);
				if (menu != null && menu.isShowing()) return menu;
			}
			return null;
		});
	}

	/** The menu item with the text anywhere under the menu element, or null. */
	static JMenuItem item(MenuElement menu, String text) {
		// Searches depth first through submenus and returns the first item whose text matches
		// exactly.
		for (MenuElement e : menu.getSubElements()) {
			if (e instanceof JMenuItem && text.equals(((JMenuItem) e).getText())) return (JMenuItem) e;
			JMenuItem inner = item(e, text);
			if (inner != null) return inner;
		}
		return null;
	}

	/** Chooses the item of the popup menu opened on the image at index (later: it may open a dialog). */
	static void choose(int index, String text) throws Exception {
		JPopupMenu menu = popup(cell(index));
		JMenuItem item = edt(() -> item(menu, text));
		assertNotNull(text, item);
		// The click is queued rather than run inside edt because it may open a modal dialog that
		// would block. The empty edt call that follows returns once the queued click has run, or
		// once a modal dialog it opened is pumping events.
		SwingUtilities.invokeLater(() -> {
			menu.setVisible(false);
			item.doClick();
		});
		edt(() -> null);
	}

	/** True when the popup menu opened on the image at index has the item. */
	static boolean hasItem(int index, String text) throws Exception {
		JPopupMenu menu = popup(cell(index));
		return edt(() -> {
			// The menu is hidden before returning so that it does not catch the next mouse event.
			menu.setVisible(false);
			return item(menu, text) != null;
		});
	}

	/** Nothing selected: neither an image nor a cell of the table. */
	static void selectNothing() throws Exception {
		edt(() -> {
			// Both are cleared: the table's own set of selected images and the JTable's cell
			// selection.
			table.selectedItems.clear();
			table.clearSelection();
			return null;
		});
	}

	/** The image ids of a group file, in its order. */
	static List<String> groupFileIds(File file) throws Exception {
		List<String> ids = new ArrayList<>();
		// Parses the group file as XML and collects the id attribute of each image element, in
		// document order.
		org.w3c.dom.NodeList nl = com.torberel.utils.XmlUtil.parse(file).getElementsByTagName("image");
		for (int i = 0; i < nl.getLength(); i++) ids.add(((org.w3c.dom.Element) nl.item(i)).getAttribute("id"));
		return ids;
	}

	static void key(int code, int modifiers) throws Exception {
		edt(() -> {
			// Calls the table's key listeners directly instead of dispatching the event, so only
			// those listeners see the key, not key bindings or menu accelerators.
			KeyEvent e = new KeyEvent(table, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), modifiers, code, KeyEvent.CHAR_UNDEFINED);
			for (KeyListener l : table.getKeyListeners()) l.keyPressed(e);
			return null;
		});
	}

	/** Types the text into the input dialog with that title and presses OK. */
	static void answer(String title, String text) throws Exception {
		Window dialog = window(title);
		edt(() -> {
			JOptionPane pane = find(dialog, JOptionPane.class, null);
			// The input value is set first; setting the value to OK_OPTION then closes the option
			// pane's dialog with that input.
			pane.setInputValue(text);
			pane.setValue(JOptionPane.OK_OPTION);
			return null;
		});
	}

	/** Clicks the toolbar button; later on the event thread when the click may open a modal dialog. */
	static void toolbar(String name) throws Exception {
		// The toolbar is the panel's first child, and every component in it named name is clicked.
		// The projection button is clicked later on the event thread, because it may open the
		// modal "Need To Adjust Settings" message.
		for (Component c : edt(() -> ((JComponent) panel.getComponent(0)).getComponents())) {
			if (!name.equals(c.getName())) continue;
			if (name.equals("projection")) SwingUtilities.invokeLater(((javax.swing.AbstractButton) c)::doClick);
			else edt(() -> {
				((javax.swing.AbstractButton) c).doClick();
				return null;
			});
		}
	}

	static List<String> group(String name) {
		return names(p.findGroupByName(name).getImages().toArray());
	}

	static <T extends Window> T showingWindow(Class<T> type) throws Exception {
		// The array lets the polling lambda store the window it finds; when several match, the
		// last matching window that is showing is returned.
		Window[] found = new Window[1];
		waitFor("a " + type.getSimpleName(), () -> {
			for (Window w : Window.getWindows()) {
				if (type.isInstance(w) && w.isShowing()) found[0] = w;
			}
			return found[0] != null;
		});
		return type.cast(found[0]);
	}

	// ---- jobs ----

	@Test
	public void a_lightTableTabShowsTheViewedGroupAndRemembersIt() throws Exception {
		// The first tabbed pane in the main window is the one that holds the Light Table tab.
		JTabbedPane tabs = edt(() -> find(main, JTabbedPane.class, null));
		assertEquals("Light Table", tabs.getTitleAt(0));
		assertSame(panel, tabs.getComponentAt(0));
		List<String> combo = edt(() -> {
			List<String> items = new ArrayList<>();
			for (int i = 0; i < panel.getGroupCombo().getItemCount(); i++) items.add(panel.getGroupCombo().getItemAt(i).toString());
			return items;
		});
		// The expected order is All Images, the five rankings, the user groups sorted by name
		// (Candids before Portraits, though Portraits was created first), then Ungrouped, Albums
		// and Trash.
		assertEquals(Arrays.asList("All Images", "Ranking - 1 Star", "Ranking - 2 Stars", "Ranking - 3 Stars", "Ranking - 4 Stars",
				"Ranking - 5 Stars", "Candids", "Portraits", "Ungrouped", "Albums", "Trash"), combo);
		assertEquals(Arrays.asList("img1.jpg", "img2.jpg", "img3.jpg", "img4.jpg", "img5.jpg"), shown());
		BufferedImage thumb = image("img1.jpg").getThumbnail();
		// For a 90x60 landscape picture, the test expects the thumbnail width to equal the
		// configured thumbnail size.
		assertEquals(AppSettings.getThumbnailSize(), thumb.getWidth());

		show("Portraits");
		assertEquals(Arrays.asList(), shown());
		assertSame(p.findGroupByName("Portraits"), p.getSelectedGroup());
		// Viewing a group writes its name into groups/LastAccessedGroup in the project directory;
		// g_ reads the name back after reopening.
		assertEquals("Portraits", Files.readString(new File(p.getDirectory(), "groups/LastAccessedGroup").toPath()));
		show("All Images");
	}

	@Test
	public void b_selectionByClicksAndSelectAllAndDoubleClickOpens() throws Exception {
		click(0, 0);
		assertEquals(Arrays.asList("img1.jpg"), selected());
		// Ctrl-clicking toggles one image: it adds img3 here, and the next Ctrl-click takes img1
		// out again.
		click(2, InputEvent.CTRL_DOWN_MASK);
		assertEquals(Arrays.asList("img1.jpg", "img3.jpg"), selected());
		click(0, InputEvent.CTRL_DOWN_MASK);
		assertEquals(Arrays.asList("img3.jpg"), selected());
		// Shift-clicking selects the range from the last clicked image, img3, through index 4,
		// which gives img3, img4 and img5.
		click(4, InputEvent.SHIFT_DOWN_MASK);
		assertEquals(Arrays.asList("img3.jpg", "img4.jpg", "img5.jpg"), selected());

		edt(() -> { // Ctrl+A reaches Edit > Select All past the table's own select-all
			table.dispatchEvent(new KeyEvent(table, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), InputEvent.CTRL_DOWN_MASK, KeyEvent.VK_A, KeyEvent.CHAR_UNDEFINED));
			return null;
		});
		assertEquals(5, selected().size());

		// A double click on index 1 must switch to the Image tab showing img2.
		mouse(cell(1), MouseEvent.BUTTON1, 0, 2);
		JTabbedPane tabs = edt(() -> find(main, JTabbedPane.class, null));
		waitFor("the Image tab shows img2", () -> tabs.getSelectedComponent() == main.getImagePanel() && main.getImagePanel().getImage() == image("img2.jpg"));
		edt(() -> {
			// Returns to the Light Table tab so that later tests act on the table again.
			tabs.setSelectedIndex(0);
			return null;
		});
	}

	@Test
	public void ba_aWindowNarrowerThanOneThumbnailShowsNoColumnsAndStillFinds() throws Exception {
		select(1);
		try {
			// At 120 pixels wide no thumbnail fits across, so the model reports zero columns, yet
			// selectImage must still select img3.
			assertEquals(0, (int) edt(() -> {
				main.setSize(120, 480);
				main.validate();
				return table.tableModel.getColumnCount();
			}));
			edt(() -> {
				panel.selectImage(image("img3.jpg"));
				return null;
			});
			assertEquals(Arrays.asList("img3.jpg"), selected());
		} finally {
			edt(() -> {
				main.setSize(640, 480);
				main.validate();
				return null;
			});
		}
		// Waits until the restored width brings back more than one column and the table is using
		// its own model again.
		waitFor("the columns back", () -> table.tableModel.getColumnCount() > 1 && table.getModel() == table.tableModel);
	}

	@Test
	public void c_popupMenuRotatesGroupsRanksAndRenames() throws Exception {
		selectNothing();
		// A point 5 pixels in from the table's bottom-right corner, which the test treats as empty
		// space.
		Point empty = edt(() -> new Point(table.getWidth() - 5, table.getHeight() - 5));
		JPopupMenu menu = popup(empty);
		assertNotNull("the popup opens over empty space with nothing selected", menu);
		edt(() -> {
			menu.setVisible(false);
			return null;
		});

		select(0);
		choose(0, "Rotate Right");
		// Rotating right turns the 90x60 thumbnail portrait, and rotating left turns it back to
		// landscape.
		assertTrue(image("img1.jpg").getThumbnail().getHeight() > image("img1.jpg").getThumbnail().getWidth());
		choose(0, "Rotate Left");
		assertTrue(image("img1.jpg").getThumbnail().getHeight() < image("img1.jpg").getThumbnail().getWidth());

		// a new picture in the original: the light table on screen shows it once it is copied
		File img1 = image("img1.jpg").getOriginalFile();
		// Overwrites the original with a 3000x2000 yellow picture. After the update, a screen
		// robot reads the pixel at the cell's centre until it is yellow, meaning red and green
		// above 200 and blue below 80.
		jpeg(img1.getParentFile(), img1.getName(), 3000, 2000, Color.YELLOW);
		choose(0, "Update Thumbnails From Originals");
		Point centre = cell(0);
		waitFor("the new thumbnail on screen", () -> {
			Point at = new Point(centre);
			SwingUtilities.convertPointToScreen(at, table);
			try {
				Color shown = new Color(new Robot().getPixelColor(at.x, at.y).getRGB());
				return shown.getRed() > 200 && shown.getGreen() > 200 && shown.getBlue() < 80;
			} catch (java.awt.AWTException e) {
				throw new RuntimeException(e);
			}
		});

		assertTrue(hasItem(0, "Open Containing Folder"));
		// isMac is forced on so that the menu offers the external editor item; the finally block
		// restores it even if the assertion fails.
		AppSettings.isMac = true;
		try {
			assertTrue(hasItem(0, "Open In External Editor"));
		} finally {
			AppSettings.isMac = false;
		}

		select(0, 1);
		// Choosing a group's name from the popup adds every selected image to that group.
		choose(1, "Candids");
		assertEquals(Arrays.asList("img1.jpg", "img2.jpg"), group("Candids"));
		show("Candids");
		select(0, 1);
		choose(1, "New Group...");
		answer("New Group", "Favourites");
		waitFor("new group", () -> p.findGroupByName("Favourites") != null);
		assertEquals(Arrays.asList("img1.jpg", "img2.jpg"), group("Favourites"));
		assertTrue(new File(p.getDirectory(), "groups/Favourites").isFile());

		show("All Images");
		select(0, 1);
		// Ranks are exclusive: pressing 4 on img2 moves it from the 2-star group to the 4-star
		// group, while img1 stays at 2 stars.
		choose(1, "Ranking - 2 Stars");
		assertEquals(Arrays.asList("img1.jpg", "img2.jpg"), group("Ranking - 2 Stars"));
		select(1);
		key(KeyEvent.VK_4, 0);
		assertEquals(Arrays.asList("img1.jpg"), group("Ranking - 2 Stars"));
		assertEquals(Arrays.asList("img2.jpg"), group("Ranking - 4 Stars"));

		// an empty name renames nothing
		select(2);
		choose(2, "Rename");
		Window rename = window("Rename Image");
		// The name is read at index 2 before the rename, so the check afterwards compares against
		// whatever image sits there.
		String name = shown().get(2);
		File original = image(name).getOriginalFile();
		edt(() -> {
			find(rename, javax.swing.JTextField.class, null).setText("");
			return null;
		});
		GuiSteps.click(rename, "OK");
		waitFor("the dialog closed", () -> !rename.isShowing());
		// An empty new name must leave both the shown name and the original file as they were.
		assertEquals(name, shown().get(2));
		assertTrue(original.isFile());
	}

	@Test
	public void d_toolbarAndKeysRotateShowCompareFindAndProject() throws Exception {
		select(2);
		toolbar("rotateright");
		assertTrue(image("img3.jpg").getThumbnail().getHeight() > image("img3.jpg").getThumbnail().getWidth());
		toolbar("rotateleft");
		assertTrue(image("img3.jpg").getThumbnail().getHeight() < image("img3.jpg").getThumbnail().getWidth());

		toolbar("slideshow");
		SlideShow show = showingWindow(SlideShow.class);
		// The test expects the slideshow's first label to begin with img1.jpg, even though img3 is
		// selected.
		assertTrue(edt(() -> find(show, javax.swing.JLabel.class, null).getText()).startsWith("img1.jpg"));
		edt(() -> {
			// Escape is sent straight to the slideshow's key listeners, and it must dispose the
			// window.
			for (KeyListener l : show.getKeyListeners()) l.keyPressed(new KeyEvent(show, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ESCAPE, ' '));
			return null;
		});
		assertFalse(show.isDisplayable());

		selectNothing();
		// With nothing selected, compareImages shows a modal "Select images" message, so the call
		// is queued and the message is then closed.
		SwingUtilities.invokeLater(() -> panel.compareImages());
		closeMessage("Select images");
		select(0, 3);
		// F5 with img1 and img4 selected must open a compare window with one panel per image, two
		// in all.
		key(KeyEvent.VK_F5, 0);
		CompareWindow compare = showingWindow(CompareWindow.class);
		assertEquals("Compare Images - All Images", compare.getTitle());
		assertEquals(2, ((JPanel) compare.getContentPane().getComponent(0)).getComponentCount());
		compare.dispose();

		SwingUtilities.invokeLater(() -> panel.findImage());
		// The test expects a search for G5 to select only img5, and a search for "nothing" to
		// report "Image Not Found".
		answer("Find Image", "G5");
		waitFor("img5 found", () -> Arrays.asList("img5.jpg").equals(names(table.getSelectedImages())));
		SwingUtilities.invokeLater(() -> panel.findImage());
		answer("Find Image", "nothing");
		closeMessage("Image Not Found");

		toolbar("projection");
		// The first projection asks for settings, which ProjectionJobsTest.measure answers. The
		// second click shows no message and must open a new frame rather than reuse the disposed
		// one.
		closeMessage("Need To Adjust Settings");
		ProjectionJobsTest.measure("5", "3.75");
		ProjectionSalesFrame first = showingWindow(ProjectionSalesFrame.class);
		assertSame("the image selected on the light table is shown", image("img5.jpg"), first.getOrder());
		edt(() -> {
			first.dispose();
			return null;
		});
		toolbar("projection");
		ProjectionSalesFrame second = showingWindow(ProjectionSalesFrame.class);
		assertNotSame(first, second);
		edt(() -> {
			second.dispose();
			return null;
		});
	}

	@Test
	public void e_deleteTrashesThenDeletesForGood() throws Exception {
		ImageItem img5 = image("img5.jpg");
		select(4);
		// The Delete item of the main menu bar is found once and clicked twice: first in All
		// Images, which moves img5 to the Trash, then in the Trash view, which deletes it.
		JMenuItem delete = edt(() -> item(main.getJMenuBar(), "Delete"));
		edt(() -> {
			delete.doClick();
			return null;
		});
		assertTrue(img5.isTrashed());
		assertEquals(Arrays.asList("img5.jpg"), group("Trash"));
		assertFalse(p.getAllImagesGroup().getImages().contains(img5));
		assertEquals(4, shown().size());

		show("Trash");
		select(0);
		toolbar("projection");
		ProjectionSalesFrame projection = showingWindow(ProjectionSalesFrame.class);
		assertSame("the Trash's image is shown", img5, projection.getOrder());
		edt(() -> {
			projection.dispose();
			return null;
		});
		edt(() -> {
			delete.doClick();
			return null;
		});
		// Deleting from the Trash empties the Trash, drops the image from the project and removes
		// its imported copy, while the camera original checked next stays.
		waitFor("deleted for good", () -> p.getTrashGroup().getImages().isEmpty() && !p.getAllImages().contains(img5)
				&& !img5.getImportedFile().exists());
		assertTrue(new File(AppPaths.DATA_DIR, "camera/img5.jpg").exists());
		show("All Images");
	}

	@Test
	public void f_dragReordersTheGroupAndDropsOnAnAlbumPage() throws Exception {
		show("Candids");
		// The drop listener below fills this list with the images dropped on the page.
		ArrayList<Object> dropped = new ArrayList<>();
		JFrame page = edt(() -> {
			JFrame f = new JFrame("Album Page");
			JPanel target = new JPanel();
			AlbumDropHandler handler = new AlbumDropHandler(new AlbumDropHandler.DnDListener() {
				public void dropped(ArrayList images, Point p) {
					dropped.addAll(images);
				}

				public void draggedOver(Point p) {
				}

				public void dragExited() {
				}
			});
			// The drop target and the handler each keep a reference to the other.
			target.setDropTarget(new DropTarget(target, handler));
			handler.setDropTarget(target.getDropTarget());
			f.getContentPane().add(target);
			// The page is placed at 420,330, which is inside the 640x480 main window's area, and
			// the second drag ends at the centre of its 200x130 content.
			f.setBounds(420, 330, 200, 130);
			f.setVisible(true);
			return f;
		});
		Robot robot = new Robot();
		// The robot waits 15 ms after each event so that the drag-and-drop machinery sees the
		// motion.
		robot.setAutoDelay(15);
		Point origin = edt(() -> table.getLocationOnScreen());

		select(0);
		Point from = cell(0);
		Point to = cell(1);
		// The drop point is 40 pixels right of the second cell's centre, so img1 must end up after
		// img2.
		drag(robot, new Point(origin.x + from.x, origin.y + from.y), new Point(origin.x + to.x + 40, origin.y + to.y));
		waitFor("img1 after img2", () -> Arrays.asList("img2.jpg", "img1.jpg").equals(group("Candids")));
		// The reordered group must also be written to groups/Candids, with the image ids in the
		// new order.
		assertEquals("group file saved in the new order", Arrays.asList(image("img2.jpg").getImageId(), image("img1.jpg").getImageId()),
				groupFileIds(new File(p.getDirectory(), "groups/Candids")));

		select(1);
		Point pageAt = edt(() -> page.getContentPane().getLocationOnScreen());
		from = cell(1);
		drag(robot, new Point(origin.x + from.x, origin.y + from.y), new Point(pageAt.x + 100, pageAt.y + 60));
		waitFor("image dropped on the page", () -> dropped.size() == 1);
		assertSame(image("img1.jpg"), dropped.get(0));
		edt(() -> {
			page.dispose();
			return null;
		});
		show("All Images");
	}

	static void drag(Robot robot, Point from, Point to) throws Exception {
		robot.mouseMove(from.x, from.y);
		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		// Moves in 20 equal steps with integer division; for example, from (100,100) to (300,200)
		// the tenth step is (200,150).
		for (int i = 1; i <= 20; i++) robot.mouseMove(from.x + (to.x - from.x) * i / 20, from.y + (to.y - from.y) * i / 20);
		// The pause before releasing gives the drop target time to register the final position.
		robot.delay(200);
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		robot.waitForIdle();
	}

	@Test
	public void g_reopenedProjectKeepsGroupsRanksRotationAndLastGroup() throws Exception {
		// The rotation is applied to the item directly, and after the reopen the test expects
		// img4's thumbnail to be portrait.
		image("img4.jpg").rotate(true);
		show("Favourites");
		File dir = p.getDirectory();
		// Waits for the save to finish before closing, so that the reopened project reads the
		// latest files.
		waitFor("project saved", () -> !p.isSaving());
		edt(() -> {
			main.clearProject();
			return null;
		});
		// After clearProject the group combo must be empty.
		assertEquals(0, edt(() -> panel.getGroupCombo().getItemCount()).intValue());

		ImageProject q = ProjectManager.getInstance().openProject(dir, null, true, main, false);
		assertNull(main.lockProject(q));
		// From here on, every helper works on the reopened project.
		p = q;
		waitFor("reopened project shown", () -> panel.getProject() == q && panel.getSelectedGroup() != null);
		// The reopened project must show Favourites, the last group viewed before closing.
		assertEquals("Favourites", edt(() -> panel.getSelectedGroup().getName()));
		assertEquals(Arrays.asList("img2.jpg", "img1.jpg"), group("Candids"));
		assertEquals(Arrays.asList("img1.jpg"), group("Ranking - 2 Stars"));
		assertEquals(Arrays.asList("img2.jpg"), group("Ranking - 4 Stars"));
		assertEquals(Arrays.asList(), group("Trash"));
		// Four images remain because img5 was deleted for good in e_.
		assertEquals(4, p.getAllImages().size());
		assertTrue(image("img4.jpg").getThumbnail().getHeight() > image("img4.jpg").getThumbnail().getWidth());
		show("All Images");
	}

	// ---- rules ----

	@Test
	public void h_groupMenuMovesOnlyBetweenExclusiveGroups() throws Exception {
		select(2);
		// The popup in All Images offers the user groups and Move to Trash, but no remove item for
		// All Images itself.
		JPopupMenu menu = popup(cell(2));
		assertNotNull(item(menu, "Candids"));
		assertNotNull(item(menu, "Move to Trash"));
		assertNull("no Remove from All Images", item(menu, "Remove from All Images"));
		edt(() -> {
			menu.setVisible(false);
			return null;
		});
		choose(2, "Portraits");
		assertTrue("moving from All Images keeps the image there", shown().contains("img3.jpg"));
		assertEquals(Arrays.asList("img3.jpg"), group("Portraits"));

		show("Ranking - 4 Stars");
		select(0);
		JPopupMenu ranked = popup(cell(0));
		// An image in a ranking can still be added to Portraits; the popup just offers no remove
		// item for the ranking.
		assertNotNull(item(ranked, "Portraits"));
		assertNull("no Remove from a ranking", item(ranked, "Remove from Ranking - 4 Stars"));
		edt(() -> {
			ranked.setVisible(false);
			return null;
		});

		show("Portraits");
		select(0);
		// Removing from Portraits empties that group but keeps img3 in All Images.
		choose(0, "Remove from Portraits");
		assertEquals(Arrays.asList(), group("Portraits"));
		assertTrue(p.getAllImagesGroup().getImages().contains(image("img3.jpg")));
		show("All Images");
	}

	@Test
	public void i_anImageHasOneRankShownByItsIconAndKeyInRankOrder() throws Exception {
		RankedGroup three = (RankedGroup) p.findGroupByName("Ranking - 3 Stars");
		RankedGroup four = (RankedGroup) p.findGroupByName("Ranking - 4 Stars");
		ImageItem img2 = image("img2.jpg");
		// Adding img2 to three stars takes it out of four stars, since only one rank is allowed.
		three.addImages(new ImageItem[] { img2 });
		assertEquals(Arrays.asList("img2.jpg"), group("Ranking - 3 Stars"));
		assertEquals(Arrays.asList(), group("Ranking - 4 Stars"));
		assertNotNull(three.getIcon());
		assertNotSame(three.getIcon(), four.getIcon());
		assertTrue(three.isRankKey(KeyEvent.VK_3) && three.isRankKey(KeyEvent.VK_NUMPAD3));
		assertFalse(three.isRankKey(KeyEvent.VK_4));
		assertTrue(three.isExclusiveWith(four));
		assertFalse(three.isExclusiveWith(p.findGroupByName("Candids")));

		List<String> rankMenu = new ArrayList<>();
		// createRankingMenu is called with null for both its last arguments, and its items must
		// list the five rankings in rank order.
		for (Component c : p.createRankingMenu(panel, null, null).getMenuComponents()) rankMenu.add(((JMenuItem) c).getText());
		assertEquals(Arrays.asList("Ranking - 1 Star", "Ranking - 2 Stars", "Ranking - 3 Stars", "Ranking - 4 Stars", "Ranking - 5 Stars"),
				rankMenu);
	}

	@Test
	public void j_trashTakesImagesOutOfEveryGroupAndOnlyFromTheViewedGroup() throws Exception {
		ImageItem img2 = image("img2.jpg");
		show("Portraits");
		selectNothing();
		// Portraits is empty at this point and img2 is placed in the selection by hand, so
		// trashSelected must leave img2 alone because it is not in the viewed group.
		edt(() -> {
			table.selectedItems.add(img2);
			panel.trashSelected();
			return null;
		});
		assertFalse("an image not in the viewed group is not trashed", img2.isTrashed());

		show("Candids");
		select(0);
		choose(0, "Move to Trash");
		assertTrue(img2.isTrashed());
		// Trashing removes img2 from each of these groups and from All Images, and puts it only in
		// the Trash.
		for (String g : new String[] { "Candids", "Favourites", "Ranking - 3 Stars", "Ungrouped" }) assertFalse(g, group(g).contains("img2.jpg"));
		assertFalse(p.getAllImagesGroup().getImages().contains(img2));
		assertEquals(Arrays.asList("img2.jpg"), group("Trash"));
		waitFor("project saved", () -> !p.isSaving());
		// Once the save finishes, the image's data file, named after its key with ".xml", must
		// record the trash flag.
		assertTrue(Files.readString(new File(AppSettings.getImageDataDir(p.getDirectory()), img2.getKey() + ".xml").toPath()).contains("<trash>true</trash>"));
		show("All Images");
	}

	@Test
	public void k_toolBoxOpensWhenAnImageNameHasNoExtension() throws Exception {
		// The name loses its extension, and the tool box must still open for the group that holds
		// this image.
		image("img1.jpg").setName("img1");
		show("Candids");
		// The first toggle button in the panel opens the tool box; the second click toggles it
		// back off.
		JToggleButton tools = edt(() -> find(panel, JToggleButton.class, null));
		edt(() -> {
			tools.doClick();
			return null;
		});
		waitFor("tool box", () -> panel.getToolBox() != null && panel.getToolBox().isShowing());
		edt(() -> {
			tools.doClick();
			return null;
		});
	}
}
