/*
 * Tests of the [composite] jobs as ImageMain joins them: the designer behind its demo check, new
 * composites, layers, templates and their archives, Photoshop import, lab products and the
 * designer window. The tests run in name order on one main window and share the project Comp.
 */
package com.torberel.client;

import static com.torberel.client.GuiSteps.*;
import static org.junit.Assert.*;

import com.torberel.client.album.ImagesPanel;
import com.torberel.client.album.flush.*;
import com.torberel.client.labtemplates.CompositeDocument;
import com.torberel.client.labtemplates.TemplateChooserPanel;
import com.torberel.client.webalbum.WebAlbumService;
import com.torberel.stubs.RegistrationServerStandIn;
import com.torberel.utils.AppPaths;
import com.torberel.utils.AppSettings;
import com.torberel.utils.ImageItem;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.*;
import javax.swing.text.JTextComponent;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Name-ascending order runs the tests as a, b, c, ca, d, e, f, g, h, i, because '_' sorts before
 * 'a'. Each test works on the composite, layers, templates and registration state the earlier ones
 * left, so renaming a test can move it in the chain and break the tests after it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CompositeJobsTest {

	/**
	 * Built once in startProgram and shared by every test and helper; the helpers read its menus,
	 * workspace and current project.
	 */
	static ImageMain main;
	/**
	 * Stopped in stopServer after the last test; its URL is put into the system property before
	 * the main window is built.
	 */
	static RegistrationServerStandIn server;
	/**
	 * Wiped and made again at start so a run never sees projects or files from an earlier run.
	 */
	static File data;

	@BeforeClass
	public static void startProgram() throws Exception {
		// Deleting before mkdirs leaves the folder present but empty.
		data = new File(AppPaths.DATA_DIR);
		deleteTree(data);
		data.mkdirs();
		// Started before any client code runs so the property below already holds its URL when the
		// window and the registration refresh start.
		server = RegistrationServerStandIn.start(0);
		System.setProperty(WebAlbumService.SERVER_URL_PROPERTY, server.getUrl());
		File pictures = new File(data, "camera");
		pictures.mkdirs();
		// Exactly two pictures are written, and the import wait below counts on that number.
		for (int i = 1; i <= 2; i++) {
			BufferedImage img = new BufferedImage(80, 60, BufferedImage.TYPE_INT_RGB);
			img.getGraphics().fillRect(0, 0, 40, 60);
			ImageIO.write(img, "jpg", new File(pictures, "img" + i + ".jpg"));
		}
		AppSettings.load();
		RegistrationManager2.refreshRegistrationsAsync(3); // as ImageMain.main: the trials start
		main = edt(() -> {
			ImageMain m = new ImageMain();
			m.setVisible(true);
			return m;
		});
		// Shown through invokeLater so this thread goes on to look the dialog up by its title even
		// if the dialog blocks while it opens.
		SwingUtilities.invokeLater(() -> new NewProjectDialog(main, main.getProjectList()));
		Window dialog = window("New Project");
		edt(() -> {
			// The first text field found in the dialog is taken as the project name.
			find(dialog, JTextField.class, null).setText("Comp");
			return null;
		});
		click(dialog, "Add Images >");
		Window adder = window("Add Images");
		click(adder, "Choose Folder...");
		Window chooser = window("Choose A Folder Of Images");
		edt(() -> {
			JFileChooser fc = find(chooser, JFileChooser.class, null);
			// approveSelection acts as the chooser's approve button, so the dialog's folder
			// handling runs as it would after a user's choice.
			fc.setSelectedFile(pictures);
			fc.approveSelection();
			return null;
		});
		ImageProject p = main.getCurrentProject();
		// The import runs in the background; the test waits for both images, an idle queue and no
		// save in progress, so later tests start from a settled project.
		waitFor("images imported", () -> p.getAllImages().size() == 2 && p.getImportQueue().isIdle() && !p.isSaving());
		click(adder, "Done");
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	static AlbumCanvas canvas() {
		// The cast holds once the designer's workspace exists, which the first test waits for.
		return (AlbumCanvas) main.getWorkspace().getCanvas();
	}

	static Album album() throws Exception {
		// Read on the event thread; null while no composite is open, as the second test asserts
		// before creating one.
		return edt(() -> canvas().getComposite());
	}

	/** Clicks the menu item with that text (later: it may open a modal dialog). */
	static void menu(String text) throws Exception {
		// Only the direct items of each top-level menu are compared, so an item inside a submenu
		// is not found; the first item whose text matches is returned.
		JMenuItem item = edt(() -> {
			for (int i = 0; i < main.getJMenuBar().getMenuCount(); i++) {
				for (Component c : main.getJMenuBar().getMenu(i).getMenuComponents()) {
					if (c instanceof JMenuItem && text.equals(((JMenuItem) c).getText())) return (JMenuItem) c;
				}
			}
			return null;
		});
		assertNotNull("menu item " + text, item);
		// Clicked later on the event thread so a modal dialog the item opens cannot block this
		// thread.
		SwingUtilities.invokeLater(item::doClick);
	}

	/** Sets the text of the n-th text field or area in window. */
	static void type(Window window, int n, String text) throws Exception {
		edt(() -> {
			// Fields are counted in depth-first component order, text fields and areas together:
			// in the New Composite dialog index 0 is the name and 1 the width. An index past the
			// end throws.
			List<JTextComponent> fields = new ArrayList<>();
			collect(window, JTextComponent.class, fields);
			fields.get(n).setText(text);
			return null;
		});
	}

	/**
	 * Pre-order walk: a matching container is added before its children, and its children are
	 * still searched.
	 */
	static <T> void collect(Container root, Class<T> type, List<T> found) {
		for (Component c : root.getComponents()) {
			if (type.isInstance(c)) found.add(type.cast(c));
			if (c instanceof Container) collect((Container) c, type, found);
		}
	}

	/** Answers the input dialog with that title. */
	static void answerInput(String title, String text) throws Exception {
		// The input dialog's value is taken to be its first text component.
		Window input = window(title);
		type(input, 0, text);
		click(input, "OK");
	}

	/** Chooses file in the file chooser that shows in the window with that title. */
	static void choose(String title, File file) throws Exception {
		Window w = window(title);
		edt(() -> {
			JFileChooser fc = find(w, JFileChooser.class, null);
			// A one-element array is set and approved at once, as a user choosing that single
			// file.
			fc.setSelectedFiles(new File[] {file});
			fc.approveSelection();
			return null;
		});
	}

	/** A double click (later: it may open a modal dialog). */
	static void doubleClick(Component c) {
		// The three events are sent later so a modal dialog a double click opens cannot block the
		// caller; each carries a click count of 2, which is what makes it a double click to
		// listeners, at point (5,5) with no modifiers.
		SwingUtilities.invokeLater(() -> {
			for (int id : new int[] {MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED}) {
				c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), 0, 5, 5, 2, false, MouseEvent.BUTTON1));
			}
		});
	}

	/** The button with that action command inside root. */
	static JButton button(Container root, String command) throws Exception {
		return edt(() -> {
			List<JButton> buttons = new ArrayList<>();
			collect(root, JButton.class, buttons);
			// getActionCommand falls back to the button text when no command is set, so a plain
			// button also matches its label; null when none matches.
			for (JButton b : buttons) if (command.equals(b.getActionCommand())) return b;
			return null;
		});
	}

	/** Creates a composite through the open new-composite dialog. */
	static void create(String title, String name) throws Exception {
		// The dialog is looked up by the title the caller passes, so the same steps serve a new
		// composite made from the menu or from a template tile.
		Window dialog = window(title);
		type(dialog, 0, name);
		click(dialog, "Create Composite");
		// Creation completes later, so the test waits until the canvas holds a composite with
		// exactly that name.
		waitFor("composite " + name, () -> canvas().getComposite() != null && name.equals(canvas().getComposite().getName()));
	}

	/** The composite's image in the project and whether its folder holds template.xml. */
	static ImageItem compositeImage(Album album) throws Exception {
		// A composite is kept in the project as an image named after it plus ".comp", and its
		// folder must hold template.xml.
		ImageItem item = album.getImage();
		assertEquals(album.getName() + ".comp", item.getName());
		assertTrue(new File(album.getFolder(), "template.xml").isFile());
		return item;
	}

	@Test
	public void a_designerOpensWithItsPanelsAndViewItems() throws Exception {
		// Opening the designer builds the workspace; the later tests all use the canvas it holds.
		menu("Composite Designer");
		waitFor("workspace tab", () -> main.getWorkspace() != null && main.getWorkspace().isShowing());
		AlbumWorkspace ws = main.getWorkspace();
		// The tab order is fixed: template panel, images, then the saved-composites browser.
		JTabbedPane tabs = edt(() -> find(ws, JTabbedPane.class, null));
		assertTrue(tabs.getComponentAt(0) instanceof TemplatePanelBase);
		assertTrue(tabs.getComponentAt(1) instanceof ImagesPanel);
		assertTrue(tabs.getComponentAt(2) instanceof TemplateBrowser);
		// The Saved tab's import button appears later, so it is waited for rather than looked up
		// once.
		waitFor("the Saved tab's import button", () -> find((TemplateBrowser) tabs.getComponentAt(2), JButton.class, "<html>Import Photoshop<font size=1>(TM)</font> File") != null);
		assertTrue(canvas().isShowing());
		// Rulers start in whatever state the settings give; the test only needs the menu check to
		// match and then flips it.
		boolean rulers = canvas().isRulersVisible();
		assertEquals(rulers, main.rulersItem.isSelected());
		menu("Show Rulers");
		menu("Show Layer Guides");
		menu("Snap To Grid");
		// Snap must end up on, so it is expected to start off before the menu click toggles it.
		waitFor("view items applied", () -> canvas().isRulersVisible() != rulers && canvas().isLayerGuidesVisible() == main.layerGuidesItem.isSelected()
				&& canvas().isSnapEnabled() == main.snapItem.isSelected() && main.snapItem.isSelected());
		// The flipped ruler state is stored in the canvas preferences under the key "Ruler".
		assertEquals(Boolean.valueOf(!rulers), canvas().getPreferences().get("Ruler"));
	}

	@Test
	public void b_newCompositeRefusesBadNamesAndSizesAndIsSavedInProject() throws Exception {
		menu("New Composite...");
		Window dialog = window("New Composite");
		// Each row is a name, a width and the title of the message expected; a width of 0.5 is
		// refused under Numbers Only while 10 is accepted below.
		String[][] refused = {{"a/b", "10", "No Special Characters"}, {"...", "10", "Choose Different Name"},
				{"IMG1", "10", "Choose Different Name"}, {"Team", "0.5", "Numbers Only"}};
		for (String[] r : refused) {
			type(dialog, 0, r[0]);
			type(dialog, 1, r[1]);
			click(dialog, "Create Composite");
			// Each refusal shows a message that is closed before the next row is typed into the
			// same dialog.
			closeMessage(r[2]);
		}
		// No refused row may leave a composite open.
		assertNull(album());
		// The name field still holds "Team" from the last row, so only the width needs resetting
		// before create types the name again.
		type(dialog, 1, "10");
		create("New Composite", "Team");
		Album team = album();
		ImageProject p = main.getCurrentProject();
		ImageItem image = compositeImage(team);
		assertTrue(p.getCompositeGroup().getImages().contains(image));
		assertEquals(10.0, team.getWidth(), 0);
		// Creating the first composite also renames the project's settings to the composite's
		// name.
		assertEquals("Team", p.getProjectSettings().getName());

		menu("New Composite...");
		Window again = window("New Composite");
		// With "Team" taken, the dialog proposes the name with a "_001" suffix, which this test
		// then cancels.
		assertEquals("Team_001", edt(() -> find(again, JTextField.class, null).getText()));
		click(again, "Cancel");
	}

	@Test
	public void c_imagesTextAndShadowAreEditedAndComeBackAfterRestart() throws Exception {
		AlbumCanvas c = canvas();
		ImageItem photo = (ImageItem) main.getCurrentProject().getAllImages().get(0);
		edt(() -> {
			// Both steps run in one event-thread task: the new image layer is created and the
			// first project photo placed into it, leaving it selected.
			c.actionPerformed(new ActionEvent(c, 0, "addimagelayer"));
			main.getWorkspace().getImagesPanel().placeImage(photo);
			return null;
		});
		AbstractLayer picture = album().getSelected();
		assertSame(photo, picture.getContent().getImageItem());

		edt(() -> {
			// The layout panel takes the canvas's place, so the wait ends when the canvas is no
			// longer showing.
			main.getWorkspace().showLayoutPanel(photo, null, picture.getContent());
			return null;
		});
		waitFor("layout panel", () -> !c.isShowing());
		// The panel is found as the ancestor of its Done button rather than by a direct lookup.
		PageLayoutPanel layout = (PageLayoutPanel) SwingUtilities.getAncestorOfClass(PageLayoutPanel.class,
				edt(() -> find(main.getWorkspace(), JButton.class, "Done")));
		edt(() -> {
			// Halving the crop scale gives a crop that must be copied back into the layer when
			// Done is pressed.
			layout.scaleCrop(0.5);
			return null;
		});
		click(main, "Done");
		waitFor("canvas back", () -> c.isShowing());
		assertEquals(layout.getCrop(), picture.getContent().getCrop());

		// Sent later because the Edit Text dialog is modal and would block the event-thread task
		// that opens it.
		SwingUtilities.invokeLater(() -> c.actionPerformed(new ActionEvent(c, 0, "addtextlayer")));
		Window edit = window("Edit Text");
		edt(() -> {
			find(edit, JTextArea.class, null).setText("Class of 2024");
			return null;
		});
		click(edit, "<html><b>Bold");
		click(edit, "OK");
		// A text layer is of class Background; the wait also needs the dialog closed so the layer
		// is complete.
		waitFor("text layer", () -> canvas().getComposite().getSelected() instanceof Background && !edit.isShowing());
		Background text = (Background) album().getSelected();
		assertEquals("Class of 2024", text.getTextImage().getText());
		assertEquals(Font.BOLD, text.getTextImage().getStyle());

		edt(() -> {
			// The shadow is added and its x offset set to 9 in one task, before the text is
			// edited.
			c.actionPerformed(new ActionEvent(c, 0, "shadow"));
			text.getShadow().setOffsetX(9);
			return null;
		});
		ImageShadow shadow = text.getShadow();
		assertTrue(shadow instanceof ShapedTextElement);
		// Editing the text must keep the shadow's offset even though the layer gets a new shadow
		// object, as the asserts below check.
		SwingUtilities.invokeLater(() -> c.actionPerformed(new ActionEvent(c, 0, "edittext")));
		Window again = window("Edit Text");
		JButton colour = button(again, "color");
		edt(() -> {
			colour.doClick(); // the chooser opens later
			return null;
		});
		Window chooser = window("Choose Shadow Color");
		edt(() -> {
			find(chooser, JColorChooser.class, null).setColor(Color.red);
			return null;
		});
		click(chooser, "OK");
		waitFor("colour chosen", () -> !chooser.isShowing());
		click(again, "OK");
		// The red picked in the chooser shows up as the text image's colour.
		waitFor("text edited", () -> Color.red.equals(text.getTextImage().getColor()));
		assertNotSame(shadow, text.getShadow());
		assertEquals(9, text.getShadow().getOffsetX());

		// Cancelling a new text layer's dialog leaves no layer.
		int layers = album().getLayers().size();
		// Cancelling a newly added text layer must remove it again, so the count returns to what
		// it was before the add.
		SwingUtilities.invokeLater(() -> c.actionPerformed(new ActionEvent(c, 0, "addtextlayer")));
		click(window("Edit Text"), "Cancel");
		waitFor("empty text layer removed", () -> canvas().getComposite().getLayers().size() == layers);

		edt(() -> {
			// Saved on the event thread; isModified false afterwards shows the save cleared the
			// change flag.
			c.saveComposite();
			return null;
		});
		assertFalse(c.isModified());
		ImageProject p = main.getCurrentProject();
		File dir = p.getDirectory();
		edt(() -> {
			// The project is cleared and opened again from its folder to prove the layers come
			// back from disk, not from memory.
			main.clearProject();
			return null;
		});
		ImageProject q = ProjectManager.getInstance().openProject(dir, null, true, main, false);
		edt(() -> main.lockProject(q));
		// Locking the reopened project resets the designer: the canvas switches to the new session
		// with no composite open.
		waitFor("designer reset", () -> canvas().getSession() == q && canvas().getComposite() == null);
		ImageItem team = null;
		// The composite is looked up by its image name; if two matched, the last one would be
		// used.
		for (Object o : q.getCompositeGroup().getImages()) if ("Team.comp".equals(((ImageItem) o).getName())) team = (ImageItem) o;
		assertNotNull(team);
		// A composite's template lives in the project's templates folder under its image id.
		File xml = new File(new File(q.getTemplatesDir(), team.getImageId()), "template.xml");
		edt(() -> {
			canvas().openTemplate(xml);
			return null;
		});
		Album back = album();
		// Two layers: the picture and the text, in that order, because the cancelled text layer
		// was removed.
		assertEquals(2, back.getLayers().size());
		LayerContent content = ((AbstractLayer) back.getLayers().get(0)).getContent();
		assertEquals(photo.getImageId(), content.getImageItem().getImageId());
		assertEquals(picture.getContent().getCrop(), content.getCrop());
		Background backText = (Background) back.getLayers().get(1);
		assertEquals("Class of 2024", backText.getTextImage().getText());
		assertEquals(Color.red, backText.getTextImage().getColor());
		assertEquals(9, backText.getShadow().getOffsetX());
		// The text is also rendered to an image file, which must exist after reopening.
		assertTrue(backText.getTextImage().getImageFile().isFile());
	}

	@Test
	public void ca_savedStripIsBuiltOnceOnTheEventThreadWhenTheProjectOpensAgain() throws Exception {
		TemplateBrowser saved = main.getWorkspace().getSavedPanel();
		// Taken before the reopen, since the canvas holds no composite afterwards and album()
		// would return null.
		File xml = new File(album().getFolder(), "template.xml");
		List<Boolean> onEventThread = new java.util.Vector<>();
		edt(() -> {
			// Records, for each component added to the Saved panel, whether the addition ran on
			// the event thread.
			saved.addContainerListener(new java.awt.event.ContainerAdapter() {
				public void componentAdded(java.awt.event.ContainerEvent e) {
					onEventThread.add(SwingUtilities.isEventDispatchThread());
				}
			});
			return null;
		});
		ImageProject q = reopen(main.getCurrentProject());
		// Two additions are expected when the project opens again; the list is a Vector because
		// listeners and this thread touch it.
		waitFor("saved strip rebuilt", () -> canvas().getSession() == q && onEventThread.size() == 2);
		edt(() -> {
			// The composite is opened again so later tests have one to work on.
			canvas().openTemplate(xml);
			return null;
		});
		assertEquals("[true, true]", onEventThread.toString());
		// Exactly one scroll pane proves the strip was built once and not stacked on an older
		// copy.
		assertEquals(1, (int) edt(() -> findAll(saved, JScrollPane.class).size()));
	}

	@Test
	public void d_layerXmlRoundTripKeepsEveryKindOfLayer() throws Exception {
		Album page = album();
		File frameImage = new File(page.getFolder(), "frame.png");
		BufferedImage red = new BufferedImage(10, 10, BufferedImage.TYPE_INT_ARGB);
		red.getGraphics().setColor(Color.red);
		red.getGraphics().fillRect(0, 0, 10, 10);
		ImageIO.write(red, "png", frameImage);
		// Area fractions 0.5 to 0.75 across and down put the frame in the lower-right quarter of
		// the page, with sequence 7 and a green colour to check after the read.
		FrameLayer frame = new FrameLayer(page, 7, new Rectangle2D.Double(0.5, 0.5, 0.25, 0.25), page.getProject(), Color.green, true);
		frame.addLayer(new FrameImageArea(frame, frameImage));
		frame.setOpacity(0.5f);
		frame.setShadow(new ImageShadow(frame));
		frame.getShadow().setSize(3);
		page.addLayer(frame);
		AbstractLayer turned = (AbstractLayer) page.getLayers().get(0);
		// Turning the first layer checks that rotation is written and read back as well.
		turned.setRotation(30);
		File copy = new File(page.getFolder(), "roundtrip.xml");
		// Written to a side file so the composite's own template.xml is left untouched; the copy
		// is deleted after the checks.
		page.write(copy, true);
		Album read = new Album(canvas(), page.getProject(), copy);

		// Three layers: picture, text, and the new frame last.
		assertEquals(3, read.getLayers().size());
		for (int i = 0; i < 3; i++) {
			AbstractLayer a = (AbstractLayer) page.getLayers().get(i);
			AbstractLayer b = (AbstractLayer) read.getLayers().get(i);
			assertSame(a.getClass(), b.getClass());
			assertEquals(a.getArea(), b.getArea());
			assertEquals(a.getRotation(), b.getRotation(), 0);
			assertEquals(a.getOpacity(), b.getOpacity(), 0);
			assertEquals(a.hasShadow(), b.hasShadow());
		}
		FrameLayer f = (FrameLayer) read.getLayers().get(2);
		assertEquals(7, f.getSequence());
		assertEquals(Color.green, f.getColor());
		assertEquals(3, f.getShadow().getSize());
		// The frame's image area keeps the full path of the image file it was given.
		assertEquals(frameImage.getPath(), f.getFirstImageArea().getImageName());
		copy.delete();

		// A frame layer draws its image over its box: the middle of the page's lower right quarter.
		BufferedImage drawn = new BufferedImage(100, 80, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics2D g = drawn.createGraphics();
		g.scale(10, 10);
		f.draw(g);
		g.dispose();
		assertEquals(Color.red.getRGB() | 0xff000000, drawn.getRGB(62, 50) | 0xff000000, 0x7f7f7f);
		// (20,20) lies outside the frame box, so it keeps the zero fill of a new RGB image, read
		// back with full alpha as 0xff000000.
		assertEquals(0xff000000, drawn.getRGB(20, 20));
		edt(() -> {
			// The extra frame is removed so the later tests see the picture and text layers only.
			page.removeLayer(frame);
			return null;
		});
	}

	@Test
	public void e_templatesAreSavedUsedAndDescribed() throws Exception {
		AlbumWorkspace ws = main.getWorkspace();
		// Started later because it opens an input dialog for the template name.
		SwingUtilities.invokeLater(() -> canvas().saveAsTemplate());
		answerInput("Input", "Class Photo");
		closeMessage("Template Saved");
		TemplateGroup all = canvas().getAllTemplatesGroup();
		assertEquals(1, all.getTemplates().size());
		TemplateItem item = (TemplateItem) all.getTemplates().get(0);
		assertEquals("Class Photo", item.getTemplateName());
		// The template counts one image, matching the composite's one image layer.
		assertEquals(1, item.getImageCount());

		waitFor("tile", () -> find(ws.getTemplatesPanel(), TemplateItem.class, null) != null);
		TemplateItem tile = edt(() -> find(ws.getTemplatesPanel(), TemplateItem.class, null));
		// Renaming through the tile's menu changes the name held in the all-templates group.
		popup(main, tile, "Edit Name...");
		answerInput("Input", "Seniors");
		waitFor("description", () -> "Seniors".equals(((TemplateItem) canvas().getAllTemplatesGroup().getTemplates().get(0)).getTemplateName()));

		// Double-clicking a template opens the New Composite dialog, and the new composite copies
		// the template's layers.
		doubleClick(tile);
		create("New Composite", "FromTemplate");
		Album made = album();
		assertEquals(2, made.getLayers().size());
		// The copied image layer keeps no photo, while the text layer keeps its text.
		assertNull(((AbstractLayer) made.getLayers().get(0)).getContent().getImageItem());
		assertEquals("Class of 2024", ((Background) made.getLayers().get(1)).getTextImage().getText());

		// The saved strip opens a composite on a double click.
		JPanel strip = edt(() -> ws.getSavedPanel());
		// Two saved tiles are expected: Team and FromTemplate.
		waitFor("saved tiles", () -> ws.getSavedPanel().count() == 2);
		List<JPanel> tiles = new ArrayList<>();
		edt(() -> {
			collect(strip, JPanel.class, tiles);
			return null;
		});
		JPanel teamTile = null;
		// Keeps the first Thumbnails panel found in depth-first order, which the wait below
		// expects to be Team.
		for (JPanel t : tiles) if (t.getClass().getSimpleName().equals("Thumbnails")) teamTile = teamTile == null ? t : teamTile;
		doubleClick(teamTile);
		waitFor("opened", () -> "Team".equals(canvas().getComposite().getName()));
	}

	@Test
	public void f_templateArchivesRoundTripAndLabTemplatesStayHome() throws Exception {
		File out = new File(data, "export");
		out.mkdirs();
		SwingUtilities.invokeLater(() -> new TemplateManagerDialog(canvas()));
		Window dialog = window("Manage Templates");
		// Lists in depth-first order: index 0 holds all templates, index 1 the selected group's
		// templates.
		JList[] lists = edt(() -> {
			List<JList> l = new ArrayList<>();
			collect(dialog, JList.class, l);
			return l.toArray(new JList[0]);
		});
		SwingUtilities.invokeLater(button(dialog, "addgroup")::doClick);
		answerInput("Enter Group Name", "Mine");
		waitFor("group", () -> canvas().getTemplateGroups().size() == 1);
		edt(() -> {
			lists[0].setSelectedIndex(0);
			return null;
		});
		// Moves the selected template into the new group, where it is selected for export.
		click(dialog, ">>");
		waitFor("template in group", () -> lists[1].getModel().getSize() == 1);
		edt(() -> {
			lists[1].setSelectedIndex(0);
			return null;
		});
		click(dialog, "Export Selected Templates");
		choose("Select Folder To Export Into", out);
		closeMessage("Complete");
		// The archive is named after the template with the .lpt extension.
		File archive = new File(out, "Seniors.lpt");
		assertTrue(archive.isFile());

		// The group list's menu deletes; closing the confirmation keeps the template, Delete removes its folder.
		TemplateItem item = (TemplateItem) lists[1].getModel().getElementAt(0);
		popup(dialog, lists[1], "Delete Selected Templates");
		Window confirm = window("Are your sure?");
		edt(() -> {
			// Disposing the confirmation without a button must keep the template; the sleep gives
			// any deletion time to happen before the check.
			confirm.dispose();
			return null;
		});
		Thread.sleep(300);
		assertTrue(item.getDirectory().isDirectory());
		popup(dialog, lists[1], "Delete Selected Templates");
		click(window("Are your sure?"), "Delete");
		waitFor("deleted", () -> !item.getDirectory().exists() && lists[1].getModel().getSize() == 0);

		click(dialog, "Import Templates");
		choose("Import", archive);
		String done = closeMessage("Import Complete");
		// The message is passed as the assert's text so a wrong count is shown on failure.
		assertTrue(done, done.startsWith("1 templates"));
		waitFor("imported into group", () -> lists[1].getModel().getSize() == 1);
		TemplateItem imported = (TemplateItem) lists[1].getModel().getElementAt(0);
		assertEquals("Seniors", imported.getTemplateName());
		assertTrue(imported.getTemplateFile().isFile());

		// A template of the current lab is not exported.
		Files.writeString(new File(imported.getDirectory(), "description.txt").toPath(), "Seniors\r\n1.25\r\n1\r\n"
				+ main.getCurrentProject().getLab().getId() + "\r\n");
		click(dialog, "Close");
		SwingUtilities.invokeLater(() -> new TemplateManagerDialog(canvas()));
		Window reopened = window("Manage Templates");
		// The reopened dialog's second list is the group list; its first entry is selected for the
		// export attempt.
		JList groupList = edt(() -> {
			List<JList> l = new ArrayList<>();
			collect(reopened, JList.class, l);
			l.get(1).setSelectedIndex(0);
			return l.get(1);
		});
		assertEquals(1, groupList.getSelectedValues().length);
		click(reopened, "Export Selected Templates");
		choose("Select Folder To Export Into", out);
		// Exporting a template of the current lab is refused with Cannot Export, and no archive is
		// written for it.
		closeMessage("Cannot Export");
		// Closing the delete-group confirmation keeps the group.
		SwingUtilities.invokeLater(button(reopened, "removegroup")::doClick);
		// Closing the confirmation without answering must keep the group; the sleep gives a
		// deletion time to show before the count is checked.
		dismiss("Delete Group?");
		Thread.sleep(300);
		assertEquals(1, canvas().getTemplateGroups().size());
		click(reopened, "Close");
	}

	/** Opens the component's menu (a popup-trigger press) in window and chooses the item. */
	static void popup(Window window, Component c, String text) throws Exception {
		edt(() -> {
			// A right-button press with the popup-trigger flag set makes the component show its
			// menu.
			c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0, 5, 5, 1, true, MouseEvent.BUTTON3));
			return null;
		});
		// The item is looked up in the window passed in, then clicked later so a modal dialog it
		// opens cannot block this thread.
		JMenuItem item = edt(() -> find(window, JMenuItem.class, text));
		assertNotNull("menu item " + text, item);
		SwingUtilities.invokeLater(item::doClick);
	}

	@Test
	public void g_photoshopAndBackgroundFilesAreImported() throws Exception {
		File psd = new File(data, "layers.psd");
		// The Photoshop file comes from the test resources; the broken file is plain text with a
		// .psd name.
		Files.copy(getClass().getResourceAsStream("/layers.psd"), psd.toPath());
		File notPsd = new File(data, "broken.psd");
		Files.writeString(notPsd.toPath(), "not a photoshop file");
		Album page = album();
		int before = page.getLayers().size();

		menu("Import Photoshop File...");
		Window dialog = window("Import Template Files");
		List<Boolean> onEventThread = new java.util.Vector<>(); // where the controls are disabled and enabled again
		edt(() -> {
			// The Locate button's enabled changes record whether they happen on the event thread.
			find(dialog, JButton.class, "Locate...").addPropertyChangeListener("enabled", e -> onEventThread.add(SwingUtilities.isEventDispatchThread()));
			return null;
		});
		click(dialog, "Locate...");
		choose("Locate Image File", notPsd);
		click(dialog, "Import");
		closeMessage("Error Importing PSD");
		// A failed import must leave the layers as they were.
		assertEquals(before, page.getLayers().size());
		waitFor("dialog usable again", () -> find(dialog, JButton.class, "Locate...").isEnabled());
		// Exactly two changes are expected, the disable and the enable, both on the event thread.
		assertEquals("[true, true]", onEventThread.toString());
		click(dialog, "Locate...");
		choose("Locate Image File", psd);
		click(dialog, "Import");
		waitFor("imported", () -> !dialog.isShowing());
		// The Photoshop file adds three layers.
		assertEquals(before + 3, page.getLayers().size());
		// The 40x30 page fills the 10x8 composite's width: the red 10x6 layer at (4,6) is at 0.1 across.
		FrameLayer red = (FrameLayer) page.getLayers().get(before + 1);
		// Width scale is 10/40 = 0.25, so x = 4 × 0.25 / 10 = 0.1 and width = 10 × 0.25 / 10 =
		// 0.25 of the page.
		Rectangle2D area = red.getArea();
		assertEquals(0.1, area.getX(), 1e-9);
		assertEquals(0.25, area.getWidth(), 1e-9);
		assertTrue(red.getFirstImageArea().getFile().isFile());

		File jpg = ((ImageItem) main.getCurrentProject().getAllImages().get(0)).getImageFile();
		menu("Import Photoshop File...");
		Window again = window("Import Template Files");
		click(again, "Locate...");
		choose("Locate Image File", jpg);
		click(again, "Import");
		// A plain picture becomes one more layer, which ends up at index 0 beneath the rest.
		waitFor("background", () -> !again.isShowing() && page.getLayers().size() == before + 4);
		// The 4:3 picture covers the 5:4 page: full height, wider than the page.
		Rectangle2D background = ((FrameLayer) page.getLayers().get(0)).getArea();
		assertEquals(1.0, background.getHeight(), 1e-9);
		// 80/60 over 10/8 gives about 1.067, so with full height the width passes 1 and the layer
		// starts left of the page.
		assertTrue(background.getWidth() > 1 && background.getX() < 0);
		edt(() -> {
			// Saved so the composite on disk matches the layers now on the canvas.
			canvas().saveComposite();
			return null;
		});
	}

	@Test
	public void h_labProductsMakeLabComposites() throws Exception {
		File templates = AppSettings.getTemplatesFolder();
		// Takes the first template folder the listing returns; listFiles gives no fixed order, and
		// an empty result throws.
		File dir = templates.listFiles((f) -> f.isDirectory() && new File(f, "template.xml").isFile())[0];
		File products = new File(templates, "products");
		products.mkdirs();
		// The products file names a group and points a thumbnail at that template folder, so the
		// chooser offers it as a product.
		Files.writeString(new File(products, "seniors.xml").toPath(), "<Group><GroupName>Seniors Packages</GroupName>"
				+ "<DigitalTemplateThumb>thumbs/" + dir.getName() + "</DigitalTemplateThumb></Group>");
		edt(() -> {
			// Tells the canvas the templates changed so the products file is read before the
			// dialog opens.
			canvas().templatesChanged();
			return null;
		});
		menu("Lab Digital Products...");
		Window w = window("Lab Digital Products");
		TemplateChooserPanel chooser = edt(() -> find(w, TemplateChooserPanel.class, null));
		JComboBox products0 = edt(() -> find(chooser, JComboBox.class, null));
		assertEquals("[All Digital Products, Seniors Packages]", edt(() -> {
			List<String> names = new ArrayList<>();
			for (int i = 0; i < products0.getItemCount(); i++) names.add(products0.getItemAt(i).toString());
			return names.toString();
		}));
		edt(() -> {
			products0.setSelectedIndex(1);
			return null;
		});
		TemplateItem product = edt(() -> find(chooser, TemplateItem.class, null));
		assertNotNull(product);
		// Listing the products must not mark the open composite as changed.
		assertFalse(edt(() -> canvas().isModified())); // listing the products changes no composite
		doubleClick(product);
		Window dialog = window("New Composite");
		type(dialog, 0, "Senior");
		click(dialog, "Create Composite");
		Window reminder = window("Save when finished");
		edt(() -> {
			// Ticking the reminder's check box before OK turns the save reminder off in the
			// settings.
			find(reminder, JCheckBox.class, null).setSelected(true);
			return null;
		});
		click(reminder, "OK");
		waitFor("lab composite", () -> canvas().getComposite() instanceof CompositeDocument);
		assertFalse(AppSettings.isSaveReminderEnabled());
		Album lab = album();
		assertTrue(lab.isLabTemplate());
		// A lab composite refuses a plain layer.
		assertFalse(lab.canAccept(new AbstractLayer()));
		File xml = new File(lab.getFolder(), "template.xml");
		edt(() -> {
			// Closing and reopening the saved template must again give a lab composite; the
			// products window is disposed in the same task.
			canvas().closeAlbum();
			canvas().openTemplate(xml);
			w.dispose();
			return null;
		});
		assertTrue(album() instanceof CompositeDocument);
	}

	@Test
	public void i_designerWindowOpensWhileTheTrialRunsAndIsRefusedAfter() throws Exception {
		menu("Composite Designer Window");
		// While the trial runs, the menu opens the designer in a window of its own.
		Window frame = window("Composite Designer");
		assertTrue(frame instanceof FlushAlbumPanel);
		edt(() -> {
			frame.dispose();
			return null;
		});

		// The start time is 40 days back: 40 × 24 × 60 × 60 × 1000 milliseconds.
		long start = System.currentTimeMillis() - 40L * 24 * 60 * 60 * 1000;
		StringBuilder config = new StringBuilder("5.1.0\n");
		// Five entries are written; only the third carries the old start time, and the rest carry
		// the current time.
		for (int i = 0; i < 5; i++) config.append("::\n").append(i == 2 ? start : System.currentTimeMillis()).append("\n#35YERT4922Q\n");
		Files.write(RegistrationManager2.getCurrentConfigFile().toPath(), config.toString().getBytes());
		// The registrations are read again from the file just written; the wait ends once no
		// designer days remain.
		RegistrationManager2.refreshRegistrationsAsync(3);
		waitFor("trial over", () -> RegistrationManager2.getCompositeDesignerDaysLeft() <= 0);
		menu("Composite Designer Window");
		// After the trial both menu items show the Registration dialog instead; cancelling must
		// leave no New Composite dialog.
		click(window("Registration"), "Cancel");
		menu("New Composite...");
		click(window("Registration"), "Cancel");
		Thread.sleep(300);
		assertNull(edt(() -> {
			for (Window x : Window.getWindows()) if (x.isShowing() && x instanceof JDialog && "New Composite".equals(((JDialog) x).getTitle())) return x;
			return null;
		}));
		menu("Composite Designer");
		// Register Now leads on to the Registration Code dialog, which is then disposed.
		click(window("Registration"), "Register Now");
		Window registration = window("Registration Code");
		edt(() -> {
			registration.dispose();
			return null;
		});
	}
}
