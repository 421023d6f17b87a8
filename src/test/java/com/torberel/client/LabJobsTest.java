/*
 * Tests of the [start] lab jobs: LabRegistry's default lab and *.lab files, "Find More Labs"
 * (LabSearch against the lab directory stand-in on 127.0.0.1) and LabSelectionDialog's Cancel.
 */
package com.torberel.client;

import static com.torberel.client.GuiSteps.*;
import static org.junit.Assert.*;

import com.torberel.stubs.LabDirectoryStandIn;
import com.torberel.utils.AppPaths;
import com.torberel.utils.AppSettings;
import com.torberel.utils.Lab;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class LabJobsTest {

	static ImageMain main;
	static LabDirectoryStandIn directory;

	@BeforeClass
	public static void startProgram() throws Exception {
		deleteTree(new File(AppPaths.DATA_DIR));
		AppSettings.load();
		directory = LabDirectoryStandIn.start(new File("stubs/com/torberel/stubs/labs"), 0);
		System.setProperty("torberel.labdirectory.url", directory.getUrl());
		main = edt(() -> {
			ImageMain m = new ImageMain();
			m.setVisible(true);
			return m;
		});
	}

	@AfterClass
	public static void stopDirectory() {
		directory.stop();
	}

	@Test
	public void registryHasDefaultLabAndLabFilesAfterReload() throws Exception {
		LabRegistry registry = LabRegistry.getInstance();
		assertEquals("100", registry.getLab().getId());
		assertSame(registry.getLab(), registry.getLabById("100"));

		// The lab file is written after the registry has already been read, so only reload() can
		// make lab 200 known; the next assertion checks that the default lab 100 survives the
		// reload.
		Files.writeString(new File(AppSettings.getLabDir(), "hilltop.lab").toPath(), "<lab><id>200</id><name>Hilltop Lab</name></lab>");
		registry.reload();
		assertEquals("Hilltop Lab", registry.getLabById("200").getName());
		assertNotNull(registry.getLabById("100"));
	}

	@Test
	public void findMoreLabsDownloadsLabIntoLabFolder() throws Exception {
		// The dialog is built later on the event thread, so that a modal dialog does not block the
		// test thread; window() then waits for it to show.
		SwingUtilities.invokeLater(() -> new LabSelectionDialog(main, "Alpha"));
		Window chooser = window("Choose A Lab");
		click(chooser, "Find More Labs");
		Window search = window("Find More Labs");
		JButton add = edt(() -> find(search, JButton.class, "Add Lab"));
		// The button is found once, then its enabled state is polled until the directory's labs
		// have arrived.
		waitFor("the directory's labs", add::isEnabled);
		click(search, "Add Lab");
		waitFor("the search closed", () -> !search.isShowing());

		assertTrue(new File(AppSettings.getLabDir(), "300.lab").isFile());
		assertEquals("Riverside Photo Lab", LabRegistry.getInstance().getLabById("300").getName());
		// The downloaded lab, id 300, must also be the chooser's selected item, not only a file in
		// the lab folder.
		assertEquals("300", edt(() -> ((Lab) find(chooser, JComboBox.class, null).getSelectedItem()).getId()));
		click(chooser, "Cancel");
	}

	@Test
	public void labSelectionCancelLeavesNoLabSelected() throws Exception {
		AtomicReference<LabSelectionDialog> dialog = new AtomicReference<>();
		SwingUtilities.invokeLater(() -> dialog.set(new LabSelectionDialog(main, "Alpha")));
		Window chooser = window("Choose A Lab");
		assertNotNull(edt(() -> find(chooser, JComboBox.class, null).getSelectedItem()));
		click(chooser, "Cancel");
		// The reference is set only once the constructor returns, which here happens after Cancel
		// has closed the dialog; until then getSelectedLab cannot be asked.
		waitFor("the dialog closed", () -> dialog.get() != null);
		assertNull(dialog.get().getSelectedLab());
	}
}
