/*
 * Tests of the [projection] jobs: the projection sales screen opened as the light table's
 * Projection button opens it (new ProjectionSalesFrame(ImageMain.instance), behind the product's
 * demo check), the image at print size on the measured screen, moving through images, products,
 * flips and layouts, the quantities typed into the project's order, and closing. Each test opens
 * its own project of images made for it.
 */
package com.torberel.client;

import static com.torberel.client.GuiSteps.*;
import static org.junit.Assert.*;

import com.torberel.client.album.flush.AbstractLayer;
import com.torberel.client.album.flush.Album;
import com.torberel.client.album.flush.LayerContent;
import com.torberel.client.projectionsales.ImageBrowser;
import com.torberel.client.projectionsales.LayoutPanel;
import com.torberel.client.projectionsales.ProjectionCanvas;
import com.torberel.client.projectionsales.ProjectionSalesFrame;
import com.torberel.client.projectionsales.TemplateBrowser;
import com.torberel.stubs.RegistrationServerStandIn;
import com.torberel.utils.AppPaths;
import com.torberel.utils.AppSettings;
import com.torberel.utils.CropMask;
import com.torberel.utils.ImageItem;
import com.torberel.utils.PrintSize;

import java.awt.Color;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Opens the projection sales screen as the light table does and drives it through its controls.
 * Each test makes its own project, so no test depends on another's images, crops or quantities.
 */
public class ProjectionJobsTest {

	/**
	 * Milliseconds in a day. trials() multiplies it by fractional day counts and then truncates to
	 * long, so 0.5 gives 43,200,000 ms earlier than now.
	 */
	private static final long DAY = 24L * 60 * 60 * 1000;
	/**
	 * The main window, read once after the program starts and shared by every test and helper.
	 * closeWindows keeps it open.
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

	/**
	 * After each test, disposes every displayable window except the main one, on the event thread.
	 * A screen or dialog left open by one test would otherwise be found by the next test's lookups
	 * by type or title.
	 */
	@After
	public void closeWindows() throws Exception {
		edt(() -> {
			for (Window w : Window.getWindows())
				if (w != main && w.isDisplayable()) w.dispose();
			return null;
		});
	}

	/** A project of images, each a left red and right blue half, of these sizes (width, height pairs). */
	static ImageProject openProject(String name, int... sizes) throws Exception {
		// The project takes the lab the registry gives. Its originals go to a folder in the data
		// directory named after the project, so each test writes its own files.
		ImageProject created = ImageProject.createProject(name, LabRegistry.getInstance().getLab());
		File originals = new File(AppPaths.DATA_DIR, name + "-originals");
		originals.mkdirs();
		// sizes holds width,height pairs and i steps by 2. For example, (600, 400, 400, 600) makes
		// img0 at 600x400 and img1 at 400x600.
		for (int i = 0; i < sizes.length; i += 2) {
			BufferedImage picture = new BufferedImage(sizes[i], sizes[i + 1], BufferedImage.TYPE_INT_RGB);
			java.awt.Graphics2D g = picture.createGraphics();
			g.setColor(Color.red);
			g.fillRect(0, 0, sizes[i] / 2, sizes[i + 1]);
			g.setColor(Color.blue);
			// The blue rectangle starts at width/2 and is clipped to the picture. A 600-wide image
			// gets red on columns 0-299 and blue on 300-599.
			g.fillRect(sizes[i] / 2, 0, sizes[i], sizes[i + 1]);
			g.dispose();
			// i / 2 is the number of the pair, so files are named img0.jpg, img1.jpg and so on, in
			// the order of the pairs.
			File f = new File(originals, "img" + i / 2 + ".jpg");
			ImageIO.write(picture, "jpg", f);
			created.importImageNamed(f, f.getName(), System.currentTimeMillis());
		}
		return saveAndReopen(created);
	}

	/**
	 * Linear search of the current project's images by exact name. Returns null when no image
	 * matches.
	 */
	static ImageItem named(String name) {
		for (Object o : main.getProject().getAllImages()) {
			if (((ImageItem) o).getName().equals(name)) return (ImageItem) o;
		}
		return null;
	}

	static PrintSize size(String id) {
		return main.getProject().getLab().getPrintSize(id);
	}

	/** Writes the trials of the products as started that many days ago (base, album, composite, studio, projection). */
	static void trials(double... daysAgo) throws Exception {
		// Each entry of daysAgo becomes one "::" block whose time is now minus days*DAY. For
		// example, trials(0, 0, 0, 0, 31) starts only the fifth product 31 days back.
		long now = System.currentTimeMillis();
		StringBuilder config = new StringBuilder("5.1.0\n");
		for (double days : daysAgo) config.append("::\n").append(now - (long) (days * DAY)).append("\n#35YERT4922Q\n");
		Files.write(RegistrationManager2.getCurrentConfigFile().toPath(), config.toString().getBytes());
		// The registration code is cleared before the refresh, so the program reads only the
		// trials just written.
		RegistrationManager2.setRegistrationCode(null);
		RegistrationManager2.refreshRegistrationsAsync(3);
	}

	/**
	 * Opens the screen as the light table does, later on the event thread since its checks may ask.
	 * A screen not measured yet is measured as a 400x300 pixel box of 5 x 3.75 inches (80 pixels an inch).
	 */
	static ProjectionSalesFrame open() throws Exception {
		// The frame is built later on the event thread because its checks may show a modal
		// message. The atomic reference lets this thread see the frame once the constructor
		// returns.
		AtomicReference<ProjectionSalesFrame> frame = new AtomicReference<>();
		SwingUtilities.invokeLater(() -> frame.set(new ProjectionSalesFrame(ImageMain.instance)));
		// Either outcome ends the wait: the frame showing, or the settings dialog that an
		// unmeasured screen brings first.
		waitFor("the projection screen or its settings", () -> (frame.get() != null && frame.get().isShowing()) || showing("Need To Adjust Settings"));
		// Only when the settings dialog came first: closes its message and measures the box as 5 x
		// 3.75 inches, which is 400/5 = 80 pixels an inch. It then waits for the frame itself.
		if (frame.get() == null || !frame.get().isShowing()) {
			closeMessage("Need To Adjust Settings");
			measure("5", "3.75");
			waitFor("the projection screen", () -> frame.get() != null && frame.get().isShowing());
		}
		// The canvas has no width until it is laid out, so callers reading its size earlier would
		// see zero.
		waitFor("the print laid out", () -> canvas(frame.get()).getWidth() > 0);
		return frame.get();
	}

	/**
	 * Enters the measured size of the box in the showing Display Settings and presses OK; gives the
	 * size of the red-bordered box on screen.
	 */
	static java.awt.Dimension measure(String width, String height) throws Exception {
		Window settings = window("Display Settings");
		java.awt.Dimension box = edt(() -> {
			// The width field is taken to be the first text field and the height field the second,
			// in the order of the dialog's component tree.
			java.util.List<JTextField> fields = findAll(settings, JTextField.class);
			fields.get(0).setText(width);
			fields.get(1).setText(height);
			// The box is the first panel with a LineBorder. Its size is read on the event thread
			// before OK closes the dialog, and null is returned when no panel has such a border.
			for (javax.swing.JPanel p : findAll(settings, javax.swing.JPanel.class))
				if (p.getBorder() instanceof javax.swing.border.LineBorder) return p.getSize();
			return null;
		});
		click(settings, "OK");
		return box;
	}

	/**
	 * Matches only showing dialogs whose title equals the text exactly; frames never match.
	 */
	static boolean showing(String title) {
		for (Window w : Window.getWindows())
			if (w.isShowing() && w instanceof java.awt.Dialog && title.equals(((java.awt.Dialog) w).getTitle())) return true;
		return false;
	}

	static ProjectionCanvas canvas(ProjectionSalesFrame frame) {
		// Casts the editor to ProjectionCanvas, so any other editor type throws
		// ClassCastException.
		return (ProjectionCanvas) frame.getEditor();
	}

	/** The photo area of the page shown. */
	static LayerContent content(ProjectionSalesFrame frame) {
		// Takes the page's last layer as the photo area. In the single-layer pages used here, that
		// is layer 0.
		Album page = frame.getEditor().getComposite();
		return ((AbstractLayer) page.getLayers().get(page.getLayers().size() - 1)).getContent();
	}

	static void chooseProduct(ProjectionSalesFrame frame, String sizeId) throws Exception {
		edt(() -> {
			// Selects, in the first combo box, the item whose id matches; every item is cast to
			// PrintSize. If no id matches, the selection is unchanged and the wait below times
			// out.
			JComboBox box = find(frame, JComboBox.class, null);
			for (int i = 0; i < box.getItemCount(); i++)
				if (((PrintSize) box.getItemAt(i)).getId().equals(sizeId)) box.setSelectedIndex(i);
			return null;
		});
		// The frame's product changes only after the selection's listeners run, so it is polled
		// rather than read at once.
		waitFor("product " + sizeId, () -> frame.getProduct().getId().equals(sizeId));
	}

	/** Types into the Order: field and waits for the order to take it. */
	static void typeQuantity(ProjectionSalesFrame frame, String text, int expected) throws Exception {
		// The text goes into the first text field, which is the Order: field.
		edt(() -> {
			find(frame, JTextField.class, null).setText(text);
			return null;
		});
		// The wait reads the project's order for the shown image, the photo area's crop and the
		// product, so it passes only once the typed text is stored. An empty text is expected to
		// store 0.
		waitFor("quantity " + expected, () -> quantity(frame.getOrder(), content(frame).getCropMask(), frame.getProduct()) == expected);
	}

	static int quantity(ImageItem image, CropMask mask, PrintSize size) {
		// Reads the project's current order rather than the frame, so callers check what was kept.
		return main.getProject().getCurrentOrder().getQuantity(image, mask, size);
	}

	static String field(ProjectionSalesFrame frame) throws Exception {
		return edt(() -> find(frame, JTextField.class, null).getText());
	}

	/** The shrink shown under the print, or "". */
	static String percent(ProjectionSalesFrame frame) throws Exception {
		return edt(() -> {
			// Returns the first label ending in "%". A print shown at full size has no such label,
			// and "" comes back.
			for (JLabel l : findAll(frame, JLabel.class))
				if (l.getText().endsWith("%")) return l.getText();
			return "";
		});
	}

	/** Shows the template and image browsers under the print ("more options"). */
	static void moreOptions(ProjectionSalesFrame frame) throws Exception {
		edt(() -> {
			// Clicks every button whose action command is "options", then waits until a tabbed
			// pane exists and is showing.
			for (AbstractButton b : findAll(frame, AbstractButton.class))
				if ("options".equals(b.getActionCommand())) b.doClick();
			return null;
		});
		waitFor("the browsers", () -> find(frame, javax.swing.JTabbedPane.class, null) != null
				&& find(frame, javax.swing.JTabbedPane.class, null).isShowing());
	}

	/** The image browser, its tab chosen. */
	static ImageBrowser images(ProjectionSalesFrame frame) throws Exception {
		return edt(() -> {
			// Tab index 1 is taken as the image browser's tab. The browser is then looked up
			// anywhere in the frame.
			find(frame, javax.swing.JTabbedPane.class, null).setSelectedIndex(1);
			return find(frame, ImageBrowser.class, null);
		});
	}

	static void clickIn(Container root, String text) throws Exception {
		// The button is found in one event-thread call and clicked in a second. A missing button
		// fails the test with its text, before any click.
		AbstractButton button = edt(() -> {
			for (AbstractButton b : findAll(root, AbstractButton.class))
				if (text.equals(b.getText())) return b;
			return null;
		});
		assertNotNull("no button " + text, button);
		edt(() -> {
			button.doClick();
			return null;
		});
	}

	/**
	 * Shows that a running trial opens the screen, and that an expired projection trial refuses it
	 * whichever answer is given.
	 */
	@Test
	public void trialOpensTheScreenAndAnExpiredTrialIsRefused() throws Exception {
		openProject("trial", 600, 400);
		// Every product's trial starts today, so the demo check lets the screen open.
		trials(0, 0, 0, 0, 0);
		ProjectionSalesFrame frame = open();
		assertEquals(ProjectionSalesFrame.TITLE, frame.getTitle());
		assertFalse("an unregistered screen does not lock the light table's button", frame.canProceed());
		assertEquals(image(0), frame.getOrder());
		edt(() -> {
			frame.dispose();
			return null;
		});
		try {
			// The projection trial started 31 days ago. The Registration message must say it has
			// expired, and it is answered once with each choice.
			trials(0, 0, 0, 0, 31);
			for (String choice : new String[] { "Cancel", "Register Now" }) {
				AtomicReference<ProjectionSalesFrame> refused = new AtomicReference<>();
				// Built later, because the constructor waits on the modal message; refused is set
				// only after that message is answered.
				SwingUtilities.invokeLater(() -> refused.set(new ProjectionSalesFrame(ImageMain.instance)));
				Window message = window("Registration");
				String text = edt(() -> {
					JOptionPane pane = find(message, JOptionPane.class, null);
					// Setting the option pane's value closes it with that choice, as a click on
					// that button would.
					pane.setValue(choice);
					return String.valueOf(pane.getMessage());
				});
				assertTrue(text, text.contains("has expired"));
				// Register Now also opens the registration dialog. It is found by its label and
				// disposed, so the constructor can return.
				if (choice.equals("Register Now")) {
					Window[] registration = new Window[1];
					waitFor("the registration dialog", () -> {
						for (Window w : Window.getWindows())
							for (JLabel l : findAll(w, JLabel.class))
								if (w.isShowing() && String.valueOf(l.getText()).contains("Enter Your Registration Code")) registration[0] = w;
						return registration[0] != null;
					});
					edt(() -> {
						registration[0].dispose();
						return null;
					});
				}
				waitFor("the check's answer", () -> refused.get() != null);
				// With either answer, the frame is never shown and does not lock the light table's
				// button.
				assertFalse(refused.get().isDisplayable());
				assertFalse(refused.get().canProceed());
			}
		} finally {
			// Restores today's trials even on failure, so the later tests can open the screen.
			trials(0, 0, 0, 0, 0);
		}
	}

	@Test
	public void printShowsAtItsSizeOnTheMeasuredScreen() throws Exception {
		openProject("display", 600, 400);
		ProjectionSalesFrame frame = open();
		// open() has measured the screen if it was needed, so the settings count as configured
		// here.
		assertTrue(frame.getDisplayInfo().isConfigured());
		// the 400x300 pixel box measured 8 x 6 inches: 50 pixels an inch; a 4x6 of a wide image is laid across
		SwingUtilities.invokeLater(() -> frame.actionPerformed(new java.awt.event.ActionEvent(frame, 0, "settings")));
		java.awt.Dimension measured = measure("8", "6");
		// the box measured is the box whose pixels are stored
		waitFor("the settings kept", () -> frame.getDisplayInfo().getReferenceWidth() == 8);
		assertEquals(new java.awt.Dimension(frame.getDisplayInfo().getReferenceWidthPixels(),
				frame.getDisplayInfo().getReferenceHeightPixels()), measured);
		chooseProduct(frame, "101");
		// 6 x 4 inches at 400/8 = 50 pixels an inch gives 300x200. The print is wide because the
		// 600x400 image is landscape.
		waitFor("6 x 4 inches", () -> canvas(frame).getWidth() == 300 && canvas(frame).getHeight() == 200);
		assertEquals("", percent(frame));
		// packages are not offered
		assertNull(edt(() -> {
			JComboBox box = find(frame, JComboBox.class, null);
			for (int i = 0; i < box.getItemCount(); i++)
				if (box.getItemAt(i) instanceof PrintPackage) return box.getItemAt(i);
			return null;
		}));
		// at 400 pixels an inch the print is larger than the screen: it shrinks to fit, and says by how much
		SwingUtilities.invokeLater(() -> frame.actionPerformed(new java.awt.event.ActionEvent(frame, 0, "settings")));
		// 400 pixels over 1 inch is 400 pixels an inch, so a 6 x 4 print needs 2400x1600 pixels.
		measure("1", "0.75");
		// The factor is the smaller of the across and down ratios of the frame's room to the
		// print's pixels. For example, a room ratio of 0.5 across gives a 1200-pixel print and a
		// label of "50%".
		double factor = Math.min((frame.getWidth() - 52) / 2400.0, (frame.getHeight() - 30 - 56) / 1600.0);
		waitFor("the print shrunk", () -> canvas(frame).getWidth() == (int) (2400 * factor));
		assertEquals(Math.round(factor * 100) + "%", percent(frame));
		// a second screen object reads the measurements back
		assertTrue(new com.torberel.client.projectionsales.DisplayInfo(frame.getGraphicsConfiguration().getDevice()).isConfigured());
	}

	@Test
	public void flipsExcludeEachOtherAndMirrorThePrint() throws Exception {
		openProject("flips", 600, 400);
		ProjectionSalesFrame frame = open();
		moreOptions(frame);
		ImageBrowser images = images(frame);
		// Flip Horizontal sets the flag both on the frame and on the photo area's crop mask.
		clickIn(images, "Flip Horizontal");
		assertTrue(frame.isHorizontalFlip());
		assertTrue(content(frame).getCropMask().isHorizontalFlip());
		// Paints the canvas into an image of its own size on the event thread, so its pixels can
		// be read.
		BufferedImage shot = edt(() -> {
			ProjectionCanvas c = canvas(frame);
			BufferedImage b = new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_RGB);
			c.paint(b.getGraphics());
			return b;
		});
		// The sample point is one eighth across, at mid height. Unflipped, that point is red; blue
		// there shows the print mirrored.
		Color left = new Color(shot.getRGB(shot.getWidth() / 8, shot.getHeight() / 2));
		assertTrue("the blue right half shows on the left: " + left, left.getBlue() > 150 && left.getRed() < 100);
		// Choosing the vertical flip clears the horizontal one, so at most one of the two flips is
		// on.
		clickIn(images, "Flip Vertical");
		assertFalse(frame.isHorizontalFlip());
		assertTrue(frame.isVerticalFlip());
		TemplateBrowser layouts = edt(() -> find(frame, TemplateBrowser.class, null));
		// The template browser's checkboxes follow the same state: in component order, the first
		// is horizontal and the second vertical.
		java.util.List<JCheckBox> boxes = edt(() -> findAll(layouts, JCheckBox.class));
		assertFalse("the other browser shows the flips", boxes.get(0).isSelected());
		assertTrue(boxes.get(1).isSelected());
		assertFalse(findAll(images, JCheckBox.class).get(0).isSelected());
	}

	@Test
	public void anImageTurnedOnTheLightTableShowsTurned() throws Exception {
		openProject("turned", 600, 400);
		// The image is turned on the light table before the screen opens, so the screen must read
		// the image's rotation.
		image(0).rotate(true);
		ProjectionSalesFrame frame = open();
		BufferedImage shot = edt(() -> {
			ProjectionCanvas c = canvas(frame);
			BufferedImage b = new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_RGB);
			c.paint(b.getGraphics());
			return b;
		});
		// The 600x400 landscape image, once turned, gives a portrait print.
		assertTrue("a portrait print", shot.getHeight() > shot.getWidth());
		// Samples the middle column at one eighth and seven eighths of the height. The red left
		// half must now be on top and the blue half below.
		Color top = new Color(shot.getRGB(shot.getWidth() / 2, shot.getHeight() / 8));
		Color bottom = new Color(shot.getRGB(shot.getWidth() / 2, shot.getHeight() * 7 / 8));
		assertTrue("the red left half turned to the top: " + top + " " + bottom, top.getRed() > 150 && bottom.getBlue() > 150);
	}

	@Test
	public void quantitiesTypedPerImageAndSizeGoToTheProjectsOrder() throws Exception {
		ImageProject project = openProject("quantities", 600, 400, 400, 600);
		// Counts orderChanged calls; selection events are ignored.
		AtomicReference<Integer> told = new AtomicReference<>(0);
		project.addOrderListener(new ImageProject.OrderListener() {
			public void orderSelected(Order selection) {
			}

			public void orderChanged(Order order) {
				told.set(told.get() + 1);
			}
		});
		ProjectionSalesFrame frame = open();
		// The screen starts on the first image of the project's order list.
		ImageItem[] orders = project.getOrderList().getOrders();
		assertEquals(orders[0], frame.getOrder());
		String first = orders[0].getName();
		String second = orders[1].getName();
		chooseProduct(frame, "101");
		// A size not ordered yet shows 0.
		assertEquals("0", field(frame));
		typeQuantity(frame, "2", 2);
		assertTrue("the order view is told", told.get() > 0);
		chooseProduct(frame, "102");
		assertEquals("0", field(frame));
		typeQuantity(frame, "3", 3);
		// Going back to 101 shows 2 again, because quantities are kept per image and size.
		chooseProduct(frame, "101");
		assertEquals("2", field(frame));
		moreOptions(frame);
		// ">" moves to the next image, the 400x600 portrait one.
		clickIn(images(frame), ">");
		assertEquals(orders[1], frame.getOrder());
		// The print is wide exactly when the image's aspect ratio is above 1.
		assertEquals("the print turned as the image", orders[1].getAspectRatio() > 1, canvas(frame).getWidth() > canvas(frame).getHeight());
		// Back To Order leaves the browsers, which is why moreOptions is called again before using
		// "<".
		clickIn(images(frame), "Back To Order");
		typeQuantity(frame, "1", 1);
		moreOptions(frame);
		clickIn(images(frame), "<");
		assertEquals(orders[0], frame.getOrder());
		clickIn(images(frame), "Back To Order");
		assertEquals("2", field(frame));
		edt(() -> {
			frame.dispose();
			return null;
		});
		// Once the frame is disposed, the main window's order table must list one row per image
		// and size: 3 rows. Column 0 holds the name and column 3 the quantity.
		javax.swing.JTable table = edt(() -> find(main.getOrderView(), javax.swing.JTable.class, null));
		waitFor("the Order tab lists the three prints", () -> table.getRowCount() == 3);
		java.util.List<String> rows = edt(() -> {
			java.util.List<String> r = new java.util.ArrayList<>();
			for (int i = 0; i < table.getRowCount(); i++) r.add(table.getValueAt(i, 0) + " " + table.getValueAt(i, 3));
			return r;
		});
		assertTrue(rows.toString(), rows.contains(first + " 2") && rows.contains(first + " 3") && rows.contains(second + " 1"));
		// The order file keeps the prints; the image keeps only the crops that are ordered.
		reopen(project);
		// Counts are read again from the order loaded from disk.
		Order order = main.getProject().getCurrentOrder();
		assertEquals(2, order.countForSize(named(first), size("101")));
		assertEquals(3, order.countForSize(named(first), size("102")));
		assertEquals(1, order.countForSize(named(second), size("101")));
		// The first image keeps two crops (one at 101, one at 102) and the second image keeps one.
		assertEquals(2, named(first).getCropSetList().size());
		assertEquals(1, named(second).getCropSetList().size());
		// Edit/Order shows the 4x6 crop of the first image with its quantity
		CropMask ordered = null;
		for (Object o : named(first).getCropSetList())
			if (order.getQuantity(named(first), (CropMask) o, size("101")) == 2) ordered = (CropMask) o;
		assertEquals("101", ordered.getSizeName());
		edt(() -> {
			main.openImage(named(first));
			return null;
		});
		CropMaskDialog editor = main.getCropEditor();
		// shown is an effectively final copy of ordered for the lambda. showCropMask runs later
		// because it opens the dialog.
		CropMask shown = ordered;
		SwingUtilities.invokeLater(() -> editor.showCropMask(shown));
		window("Edit/Order - " + first);
		// The Edit/Order dialog's field for 101 must show the stored quantity 2.
		assertEquals("2", edt(() -> ((JTextField) editor.orderPanel.fieldsByItem.get(size("101"))).getText()));
	}

	@Test
	public void wrongEntriesAreRefusedAndUnorderedCropsDoNotStay() throws Exception {
		openProject("rules", 600, 400);
		// a crop ordered at 4x6 and 5x7
		CropMask both = new CropMask(new Rectangle2D.Double(0, 0, 1, 1), CropMask.HORIZONTAL, 1, 1.5);
		image(0).updateCropMask(both);
		Order order = main.getProject().getCurrentOrder();
		order.setQuantity(image(0), both, size("101"), 1);
		order.setQuantity(image(0), both, size("102"), 2);
		ProjectionSalesFrame frame = open();
		chooseProduct(frame, "101");
		// The screen reuses the ordered crop rather than making a new one, and shows its quantity
		// 1.
		assertEquals(both, content(frame).getCropMask());
		assertEquals("1", field(frame));
		// Both a negative number and a non-number bring the Invalid Entry message. The field then
		// returns to the stored 1.
		for (String wrong : new String[] { "-1", "x" }) {
			edt(() -> {
				find(frame, JTextField.class, null).setText(wrong);
				return null;
			});
			assertTrue(closeMessage("Invalid Entry").contains("whole numbers"));
			waitFor("the quantity shown again", () -> "1".equals(find(frame, JTextField.class, null).getText()));
		}
		// emptied: 0, and the crop still ordered at 5x7 stays with the image when the product changes
		typeQuantity(frame, "", 0);
		assertEquals("0", field(frame));
		chooseProduct(frame, "102");
		// The crop is still ordered at 102, so it stays on the image and shows 2.
		assertEquals(both, content(frame).getCropMask());
		assertEquals("2", field(frame));
		assertTrue(image(0).getCropSetList().contains(both));
		// a crop made only to show 8x10 goes when the product changes again
		chooseProduct(frame, "103");
		CropMask shownOnly = content(frame).getCropMask();
		assertTrue(image(0).getCropSetList().contains(shownOnly));
		chooseProduct(frame, "102");
		assertFalse(image(0).getCropSetList().contains(shownOnly));
	}

	@Test
	public void layoutsPlaceThePrintInATemplatesPhotoAreaAndTheLayoutPanelMovesIt() throws Exception {
		ImageProject project = openProject("layouts", 600, 400);
		// a 6x4 template with its photo area inside a border
		Album template = new Album(project, null);
		template.setWidth(6);
		template.setHeight(4);
		template.addLayer(new AbstractLayer(template, 0, new Rectangle2D.Double(0.1, 0.1, 0.8, 0.8), project, Color.white));
		File dir = new File(AppSettings.getTemplatesFolder(), "bordered");
		template.write(new File(dir, Album.TEMPLATE_FILE), false);
		Files.write(new File(dir, "description.txt").toPath(), "Bordered\r\n1.5\r\n1\r\n\r\n".getBytes());
		// Reloads the template source so the browser lists the new folder.
		main.getTemplateSource().reload();
		ProjectionSalesFrame frame = open();
		chooseProduct(frame, "101");
		moreOptions(frame);
		TemplateBrowser layouts = edt(() -> find(frame, TemplateBrowser.class, null));
		// The first template tile must be the one just written.
		com.torberel.client.album.flush.TemplateItem tile = edt(() -> find(layouts, com.torberel.client.album.flush.TemplateItem.class, null));
		assertEquals("Bordered", tile.getTemplateName());
		edt(() -> {
			layouts.useTemplate(tile);
			return null;
		});
		Album page = frame.getEditor().getComposite();
		// The page then holds the template's single layer, at the template's area.
		assertEquals(1, page.getLayers().size());
		assertEquals(new Rectangle2D.Double(0.1, 0.1, 0.8, 0.8), ((AbstractLayer) page.getLayers().get(0)).getArea());
		BufferedImage shot = edt(() -> {
			ProjectionCanvas c = canvas(frame);
			BufferedImage b = new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_RGB);
			c.paint(b.getGraphics());
			return b;
		});
		// Row 1 at mid width lies inside the 10% border, so it shows white paper.
		assertEquals("the border is the paper's", Color.white.getRGB(), shot.getRGB(shot.getWidth() / 2, 1));
		// A quarter across at mid height falls inside the photo area, on the red half.
		assertTrue("the image in the photo area", new Color(shot.getRGB(shot.getWidth() / 4, shot.getHeight() / 2)).getRed() > 150);
		// Full Print makes the photo area the whole page.
		clickIn(layouts, "Full Print");
		assertEquals(new Rectangle2D.Double(0, 0, 1, 1), ((AbstractLayer) frame.getEditor().getComposite().getLayers().get(0)).getArea());
		clickIn(layouts, "Back To Order");
		// double click: the layout panel; the frame moved to the top and kept with the image
		ProjectionCanvas c = canvas(frame);
		edt(() -> {
			// A MOUSE_CLICKED event at (10,10) with a click count of 2 acts as a double click and
			// opens the layout panel.
			c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_CLICKED, 0, 0, 10, 10, 2, false));
			return null;
		});
		LayoutPanel panel = edt(() -> find(frame, LayoutPanel.class, null));
		assertNotNull("the layout panel shows", panel);
		CropMask mask = content(frame).getCropMask();
		edt(() -> {
			// Halves the crop, then moves it up. The assertions below expect its top to be at 0
			// afterwards.
			panel.scaleCrop(0.5);
			panel.moveCrop(0, -1);
			return null;
		});
		clickIn(panel, "Done");
		assertNull(edt(() -> find(frame, LayoutPanel.class, null)));
		// The same CropMask object, the content's crop and the image's stored crop set with that
		// id all have a top of 0, within 1e-9.
		assertEquals(0, mask.getCropRect().getY(), 1e-9);
		assertEquals(0, content(frame).getCrop().getY(), 1e-9);
		assertEquals(0, image(0).getCropSet(mask.getId()).getCropRect().getY(), 1e-9);
	}

	@Test
	public void closingSavesAndTellsTheLightTable() throws Exception {
		openProject("closing", 600, 400);
		ProjectionSalesFrame frame = open();
		AtomicReference<Boolean> closed = new AtomicReference<>(false);
		edt(() -> {
			// The listener is added on the event thread; closed turns true when windowClosed
			// arrives.
			frame.addWindowListener(new WindowAdapter() {
				public void windowClosed(WindowEvent e) {
					closed.set(true);
				}
			});
			return null;
		});
		typeQuantity(frame, "4", 4);
		ImageItem shown = frame.getOrder();
		CropMask mask = content(frame).getCropMask();
		edt(() -> {
			// Clicks every button whose action command is "close".
			for (AbstractButton b : findAll(frame, AbstractButton.class))
				if ("close".equals(b.getActionCommand())) b.doClick();
			return null;
		});
		waitFor("the light table is told", closed::get);
		assertFalse(frame.isDisplayable());
		// After closing, the crop is kept on the image and its quantity of 4 is in the order.
		assertTrue(shown.getCropSetList().contains(mask));
		assertEquals(4, quantity(shown, mask, frame.getProduct()));
		// The screen can be opened again after it closes.
		assertTrue(open().isShowing());
	}
}
