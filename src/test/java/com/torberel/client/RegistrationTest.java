/*
 * Tests of registration and trials through the program's own classes: the product trials that
 * RegistrationManager2 loads at start (ImageMain), their days left, warning and expiry, and the
 * registration dialog (Help > Register, RegistrationManager) against the refusing server stand-in.
 * No key is made and no hard-coded code is used: everything starts from a trial.
 */
package com.torberel.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torberel.client.webalbum.WebAlbumService;
import com.torberel.stubs.RegistrationServerStandIn;
import com.torberel.utils.AppPaths;
import com.torberel.utils.AppSettings;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class RegistrationTest {

	/**
	 * Milliseconds in a day, 86,400,000; startWithTrials scales it by fractional days, so 12.5
	 * days becomes 1,080,000,000 ms.
	 */
	private static final long DAY = 24L * 60 * 60 * 1000;
	private static RegistrationServerStandIn server;

	@BeforeClass
	public static void startProgram() throws Exception {
		// The data folder is cleared before anything loads, so settings and trial dates come only
		// from what the tests write.
		File data = new File(AppPaths.DATA_DIR);
		if (data.exists()) {
			// Reverse path order lists each file before the folder holding it, so every folder is
			// already empty when its delete runs.
			Files.walk(data.toPath()).sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
		}
		server = RegistrationServerStandIn.start(0);
		System.setProperty(WebAlbumService.SERVER_URL_PROPERTY, server.getUrl());
		AppSettings.load();
		// invokeAndWait returns only once the main window exists on the event thread, so later
		// tests can reach ImageMain.instance.
		SwingUtilities.invokeAndWait(() -> new ImageMain());
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@After
	public void closeDialogs() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			// Disposing every dialog left open, such as the registration dialog, keeps find in the
			// next test from picking up its components.
			for (Window w : Window.getWindows()) if (w instanceof JDialog) w.dispose();
		});
	}

	/** A program start (as ImageMain.main) over the config file as it is. */
	private static void start() {
		// Clearing the stored code first keeps a code set by an earlier test, like T9876, out of
		// this start.
		RegistrationManager2.setRegistrationCode(null);
		RegistrationManager2.refreshRegistrationsAsync(3);
	}

	/** Writes the config with each product's trial started that many days ago (base, album, composite, studio, projection), then starts. */
	private static void startWithTrials(double... daysAgo) throws Exception {
		long now = System.currentTimeMillis();
		StringBuilder config = new StringBuilder("5.1.0\n");
		// Each product adds three lines after the version line: a separator, its trial start in
		// epoch milliseconds and one fixed line; the cast drops fractions of a millisecond.
		for (double days : daysAgo) config.append("::\n").append(now - (long) (days * DAY)).append("\n#35YERT4922Q\n");
		Files.write(RegistrationManager2.getCurrentConfigFile().toPath(), config.toString().getBytes());
		start();
	}

	/**
	 * The order is album, composite, studio, projection; the base product has no count here, so
	 * the first value given to startWithTrials never shows in the result.
	 */
	private static int[] daysLeft() {
		return new int[] { RegistrationManager2.getAlbumBuilderDaysLeft(), RegistrationManager2.getCompositeDesignerDaysLeft(),
				RegistrationManager2.getProductionStudioDaysLeft(), RegistrationManager2.getProjectionSalesDaysLeft() };
	}

	private static boolean anyRegistered() {
		return RegistrationManager2.isBaseProductRegistered() || RegistrationManager2.isAlbumBuilderRegistered()
				|| RegistrationManager2.isCompositeDesignerRegistered() || RegistrationManager2.isProductionStudioRegistered()
				|| RegistrationManager2.isProjectionSalesRegistered();
	}

	/**
	 * Buttons, labels and text components give their text; anything else gives null, which search
	 * treats as no match.
	 */
	private static String textOf(Component c) {
		if (c instanceof AbstractButton) return ((AbstractButton) c).getText();
		if (c instanceof JLabel) return ((JLabel) c).getText();
		return c instanceof JTextComponent ? ((JTextComponent) c).getText() : null;
	}

	/** Waits for a showing component of the type whose text contains text. */
	private static <T extends JComponent> T find(Class<T> type, String text) throws Exception {
		AtomicReference<T> found = new AtomicReference<>();
		// Polls every 100 ms and fails with the message once 15 seconds pass without a match.
		for (long end = System.currentTimeMillis() + 15000; found.get() == null; Thread.sleep(100)) {
			assertTrue("no " + type.getSimpleName() + " \"" + text + "\" showed", System.currentTimeMillis() < end);
			// The tree is walked on the event thread; when several components match, the last one
			// visited wins, and empty text matches any showing component of the type whose text is
			// not null.
			SwingUtilities.invokeAndWait(() -> {
				for (Window w : Window.getWindows()) if (w.isShowing()) search(w, type, text, found);
			});
		}
		return found.get();
	}

	private static <T> void search(Container parent, Class<T> type, String text, AtomicReference<T> found) {
		for (Component c : parent.getComponents()) {
			if (type.isInstance(c) && c.isShowing() && textOf(c) != null && textOf(c).contains(text)) found.set(type.cast(c));
			if (c instanceof Container) search((Container) c, type, text, found);
		}
	}

	/** Clicks the showing button; later, since it may open a modal dialog. */
	private static void click(String text) throws Exception {
		AbstractButton button = find(AbstractButton.class, text);
		SwingUtilities.invokeLater(button::doClick);
	}

	/** Runs a demo check on the event thread, answers its dialog with the button, and returns what it returned. */
	private static boolean answer(BooleanSupplier check, String button) throws Exception {
		AtomicReference<Boolean> result = new AtomicReference<>();
		// The check runs on the event thread, where it may block inside its modal dialog, while
		// click finds that dialog's button from the test thread.
		SwingUtilities.invokeLater(() -> result.set(check.getAsBoolean()));
		click(button);
		// Polls every 50 ms, up to 10 seconds, for the check to return once its dialog closes;
		// null means it has not returned yet.
		for (long end = System.currentTimeMillis() + 10000; result.get() == null; Thread.sleep(50)) {
			assertTrue("the check did not return", System.currentTimeMillis() < end);
		}
		return result.get();
	}

	@Test
	public void firstRunStartsThirtyDayTrialForEachProduct() throws Exception {
		// With both config files gone, this start finds no stored trial and must write a new
		// config.
		new File(AppPaths.DATA_DIR, "product510.config").delete();
		new File(AppPaths.DATA_DIR, "product.config").delete();
		start();
		assertTrue(RegistrationManager2.getCurrentConfigFile().exists());
		assertEquals("[30, 30, 30, 30]", Arrays.toString(daysLeft()));
		assertFalse(anyRegistered());
		// With days left, each demo check passes on the test thread without showing a dialog.
		assertTrue(RegistrationManager2.checkAlbumBuilderDemo(null));
		assertTrue(RegistrationManager2.checkCompositeDesignerDemo(null));
		assertTrue(RegistrationManager2.checkProductionStudioDemo(null));
		assertTrue(RegistrationManager2.checkProjectionSalesDemo(null));
	}

	@Test
	public void daysLeftAreCountedFromTheStoredTrialStart() throws Exception {
		startWithTrials(0, 0.5, 12.5, 30.5, 45);
		// The numbers fit 30 minus whole elapsed days, not below zero: album 0.5 days ago gives
		// 30, composite 12.5 gives 18, studio 30.5 gives 0 and projection 45 gives 0, not a
		// negative count.
		assertEquals("[30, 18, 0, 0]", Arrays.toString(daysLeft()));
	}

	@Test
	public void trialEndingWarningStartsAtTenDaysLeft() throws Exception {
		// By that count 19.5 days ago leaves 11 days and no warning, while 20.5 days leaves 10 and
		// turns the warning on.
		startWithTrials(0, 19.5, 0, 0, 0);
		assertFalse(RegistrationManager2.isAlbumBuilderTrialEnding());
		startWithTrials(0, 20.5, 0, 0, 0);
		assertTrue(RegistrationManager2.isAlbumBuilderTrialEnding());
	}

	@Test
	public void expiredTrialIsRefusedAndRegisterNowOpensRegistration() throws Exception {
		startWithTrials(0, 0, 0, 0, 31);
		assertFalse(RegistrationManager2.isProjectionSalesRegistered());
		// Cancel and Register Now both make the check refuse; only Register Now goes on to open
		// the registration dialog, whose label is looked up next.
		assertFalse(answer(() -> RegistrationManager2.checkProjectionSalesDemo(null), "Cancel"));
		assertFalse(answer(() -> RegistrationManager2.checkProjectionSalesDemo(null), "Register Now"));
		find(JLabel.class, "Enter Your Registration Code");
	}

	@Test
	public void refusedUpdateLeavesProductsAsTheyWere() throws Exception {
		startWithTrials(0, 5.5, 5.5, 5.5, 5.5);
		// The first item of the Help menu opens registration; its click is queued because the
		// dialog may be modal.
		JMenuItem register = GuiSteps.find(ImageMain.instance.getJMenuBar(), javax.swing.JMenu.class, "Help").getItem(0);
		assertEquals("Register...", register.getText());
		SwingUtilities.invokeLater(register::doClick);
		// Empty text matches any showing text field with non-null text, here the code field of the
		// dialog just opened.
		JTextField code = find(JTextField.class, "");
		SwingUtilities.invokeAndWait(() -> code.setText("T9876"));
		click("Update");
		click("OK");
		find(AbstractButton.class, "Register Additional Components"); // the code is stored by now
		// The bytes are read after the code is stored and before the refused update, so the
		// comparison below sees only what the update changed.
		byte[] config = Files.readAllBytes(RegistrationManager2.getCurrentConfigFile().toPath());
		click("Register Additional Components");
		click("Update The Registration On This Computer");
		find(JLabel.class, "did not accept");
		// The code, the 25 days left from 5.5 days ago, the unregistered state and the config
		// bytes must all be as before the update.
		assertEquals("T9876", RegistrationManager2.getRegistrationCode());
		assertEquals("[25, 25, 25, 25]", Arrays.toString(daysLeft()));
		assertFalse(anyRegistered());
		assertTrue(Arrays.equals(config, Files.readAllBytes(RegistrationManager2.getCurrentConfigFile().toPath())));
	}
}
