/*
 * Tests of the [network] jobs as the program joins them: adding a computer from the project
 * chooser (AddressDialogPanel), creating a project on it from NewProjectDialog, listing and
 * opening it from the welcome screen, editing an original kept there (Edit Image...), and the rules:
 * an unreachable computer, a name already used on the networked computer, an unreadable project
 * list. The networked computer is this machine
 * (127.0.0.1), whose share is the folder given by torberel.share.folder. Tests run in name order.
 */
package com.torberel.client;

import static com.torberel.client.GuiSteps.*;
import static org.junit.Assert.*;

import com.torberel.client.network.RemoteComputer;
import com.torberel.utils.AppPaths;
import com.torberel.utils.AppSettings;
import com.torberel.utils.ImageItem;

import java.awt.Color;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Name order matters because the tests share static state: a_ sets remote, b_ creates the project
 * Shared on it, c_ opens it, and both d_ tests edit its one image. The two d_ names sort "edited"
 * before "resized" ('e' < 'r'), so the resize test finds the image the edit test left.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NetworkJobsTest {

	/**
	 * The one main window every test acts on; tests that open or create a project change its
	 * current project for the tests after them.
	 */
	static ImageMain main;
	/**
	 * Folder under the user's home that the networked computer's files are reached through; reset
	 * by startProgram, so any file found in it was made by these tests.
	 */
	static File share;
	static RemoteComputer remote;

	@BeforeClass
	public static void startProgram() throws Exception {
		// Removing and remaking the data folder starts each run with no saved projects and no
		// remote computers, which a_ relies on when it asserts the computer list is empty.
		File data = new File(AppPaths.DATA_DIR);
		deleteTree(data);
		data.mkdirs();
		// The settings file is written before AppSettings.load, so the loaded settings hold only
		// this key.
		Files.writeString(new File(data, "settings.properties").toPath(), "offload-images=true\n");
		share = new File(System.getProperty("user.home"), "network-share");
		// The share is cleared too, so b_'s check that the project folder lies under it cannot
		// pass on a folder left by an earlier run.
		deleteTree(share);
		share.mkdirs();
		// The share property and the settings file are both in place before AppSettings.load and
		// before ImageMain is built.
		System.setProperty("torberel.share.folder", share.getPath());
		AppSettings.load();
		// The window is built and shown inside edt, because Swing components are meant to be
		// created on the event dispatch thread.
		main = edt(() -> {
			ImageMain m = new ImageMain();
			m.setVisible(true);
			return m;
		});
	}

	/** Chooses the computer in the dialog's first combo box (the chooser's or "Create Project On:"). */
	static void chooseComputer(Window window, Object computer) throws Exception {
		edt(() -> {
			// With a non-editable combo box, Swing selects only an item equal to one in its model.
			// e_ therefore depends on its newly built RemoteComputer being equal to the one added
			// to the settings.
			find(window, JComboBox.class, null).setSelectedItem(computer);
			return null;
		});
	}

	/** Waits until the dialog's project list shows the project, and selects it. */
	static void selectProject(Window window, String name) throws Exception {
		// The list is fetched once and then polled, because the entries can arrive after the
		// dialog is found.
		JList list = edt(() -> find(window, JList.class, null));
		// Entries are matched by toString. The first exact match is selected and ends the wait; if
		// nothing matches yet, false keeps waitFor polling.
		waitFor("project " + name + " listed", () -> {
			for (int i = 0; i < list.getModel().getSize(); i++) {
				if (name.equals(list.getModel().getElementAt(i).toString())) {
					list.setSelectedIndex(i);
					return true;
				}
			}
			return false;
		});
	}

	static Window openWelcome() throws Exception {
		// invokeLater returns at once, so the test thread goes on to find the dialog by its title
		// while the event thread runs it.
		SwingUtilities.invokeLater(() -> new WelcomeScreen(main).showDialog());
		return window("Welcome To " + ImageMain.appName);
	}

	static AtomicReference<NewProjectDialog> newProject(String name) throws Exception {
		// The dialog is built on the event thread, so the reference stays null until its
		// constructor returns. Callers therefore check flow.get() != null before asking for its
		// state.
		AtomicReference<NewProjectDialog> flow = new AtomicReference<>();
		SwingUtilities.invokeLater(() -> flow.set(new NewProjectDialog(main, main.getProjectList())));
		Window dialog = window("New Project");
		edt(() -> {
			// The first text field of the dialog is the project name.
			find(dialog, JTextField.class, null).setText(name);
			return null;
		});
		return flow;
	}

	@Test
	public void a_addComputerByNameOrAddressJoinsTheSettingsList() throws Exception {
		Window welcome = openWelcome();
		click(welcome, "Add Computer...");
		Window add = window("Add Computer");
		// The fields are found once and kept: index 0 is the host name, and indexes 1 to 4 are the
		// four parts of the IP address, as the code below fills them.
		List<JTextField> fields = edt(() -> findAll(add, JTextField.class));
		edt(() -> {
			// The .invalid top-level name is reserved and never resolves, so the lookup must fail
			// and the dialog must stay open.
			fields.get(0).setText("no-such-computer.invalid");
			return null;
		});
		click(add, "OK");
		// The refusal message has to name the host that was typed.
		assertTrue(closeMessage("Invalid Host Name").contains("no-such-computer.invalid"));

		click(add, "Add by IP address");
		// The last part, 300, is outside 0 to 255, so the address is refused even though the first
		// three parts are valid.
		String[] parts = { "127", "0", "0", "300" };
		edt(() -> {
			for (int i = 0; i < 4; i++) fields.get(i + 1).setText(parts[i]);
			return null;
		});
		click(add, "OK");
		assertTrue(closeMessage("Invalid IP").contains("between 0 and 255"));
		// Neither refused attempt may leave a computer in the settings.
		assertTrue(AppSettings.getRemoteComputers().isEmpty());

		edt(() -> {
			// Only the last field changes, from 300 to 1; the other three keep 127, 0 and 0.
			fields.get(4).setText("1");
			return null;
		});
		click(add, "OK");
		// Both conditions are needed: the dialog closing alone does not show that the settings
		// list has been updated.
		waitFor("computer added", () -> !add.isShowing() && AppSettings.getRemoteComputers().size() == 1);
		remote = (RemoteComputer) AppSettings.getRemoteComputers().get(0);
		// The stored name must resolve to a loopback address, whether it was stored as the numeric
		// address or as a host name.
		assertTrue(InetAddress.getByName(remote.getName()).isLoopbackAddress());
		// The added computer becomes the selection in the welcome screen's chooser.
		assertEquals(remote, edt(() -> find(welcome, JComboBox.class, null).getSelectedItem()));
		String settings = Files.readString(new File(AppPaths.DATA_DIR, "settings.properties").toPath());
		// The settings file on disk must already hold the new computer, not just the settings in
		// memory.
		assertTrue(settings, settings.contains("remote-computers=" + remote.getName()));
		click(welcome, "Cancel");
	}

	@Test
	public void b_createProjectOnTheComputerMakesItsShareFolder() throws Exception {
		// newProject leaves the dialog open with the name typed; it is looked up again by title to
		// choose the computer.
		AtomicReference<NewProjectDialog> flow = newProject("Shared");
		Window dialog = window("New Project");
		chooseComputer(dialog, remote);
		click(dialog, "Add Images >");
		// Add Images first shows a message about the imaging folder; closing it lets the flow go
		// on to the Add Images window.
		assertTrue(closeMessage("Invalid Orchard Imaging Directory").contains("make this location"));
		click(window("Add Images"), "Done");
		// The flow is done only after Done is clicked; the project is current from then on.
		waitFor("create flow done", () -> flow.get() != null && flow.get().getState().isDone());

		ImageProject p = main.getCurrentProject();
		assertEquals("Shared", p.getProjectName());
		File projects = AppSettings.getProjectsDir(remote);
		// The projects folder of the networked computer must sit inside the share, and the project
		// folder must sit directly in it.
		assertTrue(projects.getPath(), projects.toPath().startsWith(share.toPath()));
		assertEquals(projects, p.getDirectory().getParentFile());
		assertTrue(AppSettings.getProjectFile(p.getDirectory()).isFile());
		// The listing entry is written in the networked computer's listing folder under the
		// project folder's name, while the local listing folder stays empty.
		assertTrue(new File(AppSettings.getProjectListingDir(remote), p.getDirectory().getName()).isFile());
		assertEquals(0, AppSettings.getProjectListingDir().list().length);
	}

	@Test
	public void c_welcomeListsTheComputersProjectsAndOpensOne() throws Exception {
		edt(() -> {
			// Clearing the project first means a non-null current project can only come from the
			// Open below.
			main.clearProject();
			return null;
		});
		Window welcome = openWelcome();
		chooseComputer(welcome, remote);
		selectProject(welcome, "Shared");
		click(welcome, "Open");
		// The wait ends only when the project is open and the welcome screen has closed.
		waitFor("remote project open", () -> main.getCurrentProject() != null && !welcome.isShowing());
		assertEquals("Shared", main.getCurrentProject().getProjectName());
		assertTrue(main.getCurrentProject().getDirectory().toPath().startsWith(share.toPath()));
	}

	/** Job 4: Edit Image... on an original kept on the networked computer edits a copy made here and writes it back there. */
	@Test
	public void d_editedOriginalIsCopiedFromAndBackToTheNetworkedComputer() throws Exception {
		ImageProject p = main.getCurrentProject(); // "Shared", on the networked computer (c)
		// The blank TYPE_INT_RGB image has all pixels zero, so the red check at the end can only
		// pass if the edit was written back.
		File original = new File(System.getProperty("user.home"), "photos" + File.separator + "gray.jpg");
		original.getParentFile().mkdirs();
		ImageIO.write(new BufferedImage(240, 160, BufferedImage.TYPE_INT_RGB), "jpg", original);
		p.importImageNamed(original, original.getName(), System.currentTimeMillis());
		// Import runs in the background; the wait ends when the queue is idle and the project
		// holds exactly one image.
		waitFor("the import", () -> p.getImportQueue().isIdle() && p.getAllImages().size() == 1);
		ImageItem image = (ImageItem) p.getAllImages().get(0);
		// the original is on the networked computer's disk: from here it is reached through its share
		File there = new File(share, original.getAbsolutePath());
		// The original is moved under share plus its own absolute path. The image item still names
		// the old path, which no longer exists here.
		there.getParentFile().mkdirs();
		assertTrue(original.renameTo(there));

		// A solid red image of the same 240 by 160 size, so the edit does not trigger a
		// size-change prompt.
		BufferedImage red = new BufferedImage(240, 160, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics g = red.getGraphics();
		g.setColor(Color.red);
		g.fillRect(0, 0, 240, 160);
		File edited = new File(AppPaths.DATA_DIR, "red.jpg");
		ImageIO.write(red, "jpg", edited);
		File script = new File(AppPaths.DATA_DIR, "edit.sh");
		File done = new File(script.getPath() + ".done");
		// The script copies red.jpg over the path it is given and writes that path into the .done
		// file. The test waits for that file and reads which file was edited.
		Files.writeString(script.toPath(), "#!/bin/sh\ncp '" + edited + "' \"$1\" && echo \"$1\" > '" + done + "'\n");
		script.setExecutable(true);
		// Edit Image... runs whatever program this setting names.
		AppSettings.setEditorPath(script.getAbsolutePath());
		edt(() -> {
			// openImage makes this the image that Edit Image... acts on.
			main.openImage(image);
			return null;
		});
		// The copy that is expected to be edited here, under the data folder's Remote Images
		// folder.
		File copy = new File(AppPaths.DATA_DIR, "Remote Images" + File.separator + "gray.jpg");
		// Cancel, or closing the message, leaves the item on the original there and drops the copy
		for (String option : new String[] { "Cancel", null }) {
			// Each pass runs the editor and then refuses the result: first with Cancel, then by
			// closing the message without a button.
			click(main, "Edit Image...");
			waitFor("the editor ran", done::exists);
			// The marker is removed so the next wait sees a new editor run, not the previous one.
			done.delete();
			if (option != null) answer("Please Wait. Opening Image...", option);
			else dismiss("Please Wait. Opening Image...");
			// After a refusal the item must point at the original path again and the local copy
			// must be gone.
			waitFor("the item is on the original there", () -> original.equals(image.getFile()) && !copy.exists());
		}
		click(main, "Edit Image...");
		waitFor("the editor ran", done::exists);
		// The editor must have been given the local copy's path; trim drops the newline that echo
		// adds.
		assertEquals(copy.getPath(), Files.readString(done.toPath()).trim());
		answer("Please Wait. Opening Image...", "OK");
		closeMessage("Success");
		assertEquals(original, image.getFile());
		// The pixel is read from the file on the share. A red channel above 200 allows for JPEG
		// loss while still telling red from the black original.
		assertTrue("the edit is written back there", new Color(ImageIO.read(there).getRGB(5, 5)).getRed() > 200);
		assertFalse(copy.exists());
	}

	/** Job 4: an original resized in the editor is recropped on Continue and written back there as well. */
	@Test
	public void d_resizedOriginalIsWrittenBackOnContinue() throws Exception {
		ImageItem image = (ImageItem) main.getCurrentProject().getAllImages().get(0); // edited above
		// The item's file is the original path, which the edit test left pointing at the copy on
		// the share.
		File original = image.getFile();
		// At 300 by 100, the image differs in size from the 240 by 160 original, so the size
		// prompt appears.
		File wide = jpeg(new File(AppPaths.DATA_DIR), "wide.jpg", 300, 100, Color.green);
		File script = new File(AppPaths.DATA_DIR, "edit.sh");
		File done = new File(script.getPath() + ".done");
		// Rewriting an existing file keeps its executable bit, so the script does not need
		// setExecutable again. touch is enough here, because this test does not check the path.
		Files.writeString(script.toPath(), "#!/bin/sh\ncp '" + wide + "' \"$1\" && touch '" + done + "'\n");
		// The .done file left by the edit test would otherwise end the wait below at once.
		done.delete();
		click(main, "Edit Image...");
		waitFor("the editor ran", done::exists);
		answer("Please Wait. Opening Image...", "OK");
		answer("Image Size Changed", "Continue");
		closeMessage("Success");
		assertEquals(original, image.getFile());
		// The file on the share must now be 300 wide, showing the resized image was written back.
		assertEquals(300, ImageIO.read(new File(share, original.getAbsolutePath())).getWidth());
	}

	@Test
	public void e_unreachableComputerIsRefusedByOpenAndCreate() throws Exception {
		ImageProject current = main.getCurrentProject();
		// The counts taken here let the test prove the refused actions added no listing entry.
		int listed = AppSettings.getProjectListingDir(remote).list().length;
		AppSettings.addRemoteComputer("nowhere.invalid");
		// A separate object equal to the stored computer, so chooseComputer can select it.
		RemoteComputer nowhere = new RemoteComputer("nowhere.invalid");

		SwingUtilities.invokeLater(() -> new OpenProjectDialog(main));
		// OpenProjectDialog shows under the welcome screen's title.
		Window open = window("Welcome To " + ImageMain.appName);
		chooseComputer(open, nowhere);
		selectProject(open, "Shared");
		click(open, "Open");
		// The open must fail with a message naming the host, and the project opened in c_ must
		// stay current.
		assertTrue(closeMessage("Connect Error").contains("Unable to find computer nowhere.invalid"));
		assertSame(current, main.getCurrentProject());
		click(open, "Cancel");

		AtomicReference<NewProjectDialog> flow = newProject("Elsewhere");
		Window dialog = window("New Project");
		chooseComputer(dialog, nowhere);
		click(dialog, "Add Images >");
		// Create is refused at Add Images with the same connect message.
		assertTrue(closeMessage("Connect Error").contains("Unable to find computer nowhere.invalid"));
		click(dialog, "Cancel");
		waitFor("dialog cancelled", () -> flow.get() != null && flow.get().getState().isDone());
		// The networked computer's listing count must be unchanged.
		assertEquals(listed, AppSettings.getProjectListingDir(remote).list().length);
	}

	@Test
	public void f_nameUsedOnTheNetworkedComputerIsRefused() throws Exception {
		int local = AppSettings.getProjectListingDir().list().length;
		AtomicReference<NewProjectDialog> flow = newProject("Shared");
		Window dialog = window("New Project");
		// The local computer is chosen, yet "Shared" is refused because b_ already used that name
		// on the networked computer.
		chooseComputer(dialog, AppSettings.localComputer);
		click(dialog, "Add Images >");
		assertTrue(closeMessage("Already Exists!").contains("already exists"));
		click(dialog, "Cancel");
		waitFor("dialog cancelled", () -> flow.get() != null && flow.get().getState().isDone());
		// The refused create leaves the local listing count unchanged.
		assertEquals(local, AppSettings.getProjectListingDir().list().length);
	}

	@Test
	public void g_unreadableProjectListEndsNewProjectWithAMessage() throws Exception {
		File listing = AppSettings.getProjectListingDir();
		File kept = new File(listing.getPath() + ".kept");
		// The listing folder is moved aside and a plain file is put at its path, so the project
		// list cannot be read as a folder.
		assertTrue(listing.renameTo(kept));
		Files.writeString(listing.toPath(), "not a folder");
		try {
			AtomicReference<NewProjectDialog> flow = new AtomicReference<>();
			// The single-argument constructor is used, so the dialog reads the project list itself
			// and meets the unreadable folder.
			SwingUtilities.invokeLater(() -> flow.set(new NewProjectDialog(main)));
			// The message must say that the list of saved projects is the problem.
			assertTrue(closeMessage("Problem creating project").contains("list of saved projects"));
			waitFor("new project ended", () -> flow.get() != null && flow.get().getState().isDone());

			// the program started with the list unreadable: Create on the welcome screen says the same
			ImageMain started = edt(ImageMain::new);
			SwingUtilities.invokeLater(() -> new WelcomeScreen(started).showDialog());
			click(window("Welcome To " + ImageMain.appName), "Create A New Project >");
			assertTrue(closeMessage("Problem creating project").contains("list of saved projects"));
			edt(() -> {
				// Disposing the second window keeps it from being found by later title searches.
				started.dispose();
				return null;
			});
		} finally {
			// Even if an assertion fails, the plain file is removed and the real listing folder is
			// put back in place.
			listing.delete();
			kept.renameTo(listing);
		}
	}
}
