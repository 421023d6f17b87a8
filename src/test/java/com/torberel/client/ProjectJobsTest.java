/*
 * Tests of the [start] project jobs as ImageMain joins them: the start and the welcome list,
 * creating a project (NewProjectDialog, ProjectWindow, ImportQueue), opening it again, and the
 * rules they rest on. The tests run in name order on one main window and share the project Alpha.
 */
package com.torberel.client;

import static com.torberel.client.GuiSteps.*;
import static org.junit.Assert.*;

import com.torberel.core.file.DirectoryLock;
import com.torberel.utils.AppPaths;
import com.torberel.utils.AppSettings;
import com.torberel.utils.ImageItem;

import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Name order matters: b_ sets alphaDir, c_ and e_ use it, and c_ leaves Alpha as the current
 * project for d_.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ProjectJobsTest {

	/** The main window, which can be told to allow no new project. */
	static class TestMain extends ImageMain {
		/**
		 * volatile because the test thread sets it while canCreateProject may be read on the event
		 * thread.
		 */
		volatile boolean refuse = false;

		public boolean canCreateProject() {
			// While refuse is true, no project may be created; otherwise the parent class decides.
			return !refuse && super.canCreateProject();
		}
	}

	static TestMain main;
	static File imageFolder;
	/**
	 * Set by b_ from the created project; c_ and e_ reopen and lock this folder.
	 */
	static File alphaDir;

	@BeforeClass
	public static void startProgram() throws Exception {
		File data = new File(AppPaths.DATA_DIR);
		deleteTree(data);
		data.mkdirs();
		// The two default groups named here are the ones b_ expects as group files.
		Files.writeString(new File(data, "settings.properties").toPath(), "default-groups=Portraits,Candids\n");
		imageFolder = new File(data, "camera");
		imageFolder.mkdirs();
		// Two blank 60 by 40 JPEGs, img1.jpg and img2.jpg, which b_ imports as a folder.
		for (int i = 1; i <= 2; i++) {
			ImageIO.write(new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB), "jpg", new File(imageFolder, "img" + i + ".jpg"));
		}
		AppSettings.load();
		main = edt(() -> {
			TestMain m = new TestMain();
			m.setVisible(true);
			return m;
		});
	}

	/** The project names the welcome screen lists (its ProjectChooser, made as WelcomeScreen makes it). */
	static List<String> listedProjects() throws Exception {
		return edt(() -> {
			// A new chooser is built on each call, so it lists the projects as they are now.
			ListModel model = new ProjectChooser(main.getProjectList()).getList().getModel();
			List<String> names = new ArrayList<>();
			for (int i = 0; i < model.getSize(); i++) names.add(model.getElementAt(i).toString());
			return names;
		});
	}

	static Set<String> names(Collection<?> items) {
		// A TreeSet sorts the names and drops duplicates, so comparisons ignore the order items
		// come in.
		Set<String> names = new TreeSet<>();
		for (Object o : items) names.add(o.toString());
		return names;
	}

	@Test
	public void a_startShowsWindowAndWelcomeListsSavedProjects() throws Exception {
		assertSame(main, ImageMain.instance);
		assertTrue(main.isShowing());
		// The run starts with nothing saved, so the list is empty.
		assertEquals(Arrays.asList(), listedProjects());
		// Creating a project through the API is enough for the welcome list to show it.
		ImageProject.createProject("Listed", main.getLab());
		assertEquals(Arrays.asList("Listed"), listedProjects());
	}

	@Test
	public void b_createProjectThenAddImagesFromFolder() throws Exception {
		AtomicReference<NewProjectDialog> flow = new AtomicReference<>();
		SwingUtilities.invokeLater(() -> flow.set(new NewProjectDialog(main, main.getProjectList())));
		Window dialog = window("New Project");
		edt(() -> {
			find(dialog, JTextField.class, null).setText("Alpha");
			return null;
		});
		click(dialog, "Add Images >");
		// The project exists and is current once the Add Images window is open.
		Window adder = window("Add Images");

		ImageProject p = main.getCurrentProject();
		assertEquals("Alpha", p.getProjectName());
		alphaDir = p.getDirectory();
		waitFor("project saved", () -> !p.isSaving());
		assertTrue(AppSettings.getProjectFile(alphaDir).isFile());
		assertTrue(new File(alphaDir, "order1.xml").isFile());
		for (String group : new String[] { "Portraits", "Candids", "Ranking - 1 Star" }) {
			// The two default groups and "Ranking - 1 Star" each get a file in the project's
			// groups folder.
			assertTrue(group, new File(alphaDir, "groups/" + group).isFile());
		}

		click(adder, "Choose Folder...");
		Window chooser = window("Choose A Folder Of Images");
		edt(() -> {
			JFileChooser fc = find(chooser, JFileChooser.class, null);
			fc.setSelectedFile(imageFolder);
			// approveSelection acts as if the user accepted the selected folder.
			fc.approveSelection();
			return null;
		});
		JProgressBar progress = edt(() -> find(adder, JProgressBar.class, null));
		// The import is finished only when the progress text reports both images, the queue is
		// idle and no save is running.
		waitFor("images imported", () -> "2 images added".equals(progress.getString()) && p.getImportQueue().isIdle() && !p.isSaving());
		assertEquals(names(Arrays.asList("img1.jpg", "img2.jpg")), names(p.getAllImages()));
		for (Object image : p.getAllImages()) assertTrue(((ImageItem) image).getImportedFile().isFile());
		assertEquals(1, p.getImportInstances().size());
		// The single import remembers the folder the images came from.
		assertEquals(imageFolder, ((ImportInstance) p.getImportInstances().get(0)).getOriginalFolder());

		click(adder, "Done");
		waitFor("create flow done", () -> flow.get() != null && flow.get().getState().isDone());
		// names() sorts the names, so Alpha comes before Listed.
		assertEquals(Arrays.asList("Alpha", "Listed"), new ArrayList<>(names(listedProjects())));
	}

	@Test
	public void c_openAfterCloseHasSameImagesGroupsAndOrders() throws Exception {
		ImageProject p = main.getCurrentProject();
		// An image is put into Portraits before closing, so group membership has to survive the
		// reopen.
		p.findGroupByName("Portraits").addImage((ImageItem) p.getAllImages().get(0));
		edt(() -> {
			main.clearProject();
			return null;
		});
		assertNull(main.getCurrentProject());

		ImageProject q = ProjectManager.getInstance().openProject(alphaDir, null, true, main, false);
		// Reopening gives a new project object, so the checks below compare what was read back
		// from disk.
		assertNotSame(p, q);
		assertEquals(names(p.getAllImages()), names(q.getAllImages()));
		assertEquals(names(Arrays.asList(p.getAllGroups())), names(Arrays.asList(q.getAllGroups())));
		assertEquals(names(p.findGroupByName("Portraits").getImages()), names(q.findGroupByName("Portraits").getImages()));
		assertEquals(names(p.getOrders()), names(q.getOrders()));
		assertEquals(1, q.getImportInstances().size());

		// lockProject returns null when the lock succeeds, and it makes q the current project.
		assertNull(main.lockProject(q));
		assertSame(q, main.getCurrentProject());
	}

	@Test
	public void d_createRefusesEmptyAndDuplicateNames() throws Exception {
		int projects = AppSettings.getProjectListingDir().list().length;
		ImageProject current = main.getCurrentProject();
		AtomicReference<NewProjectDialog> flow = new AtomicReference<>();
		SwingUtilities.invokeLater(() -> flow.set(new NewProjectDialog(main, main.getProjectList())));
		Window dialog = window("New Project");

		click(dialog, "Add Images >");
		// An empty name is refused first.
		assertTrue(closeMessage("Enter Name").contains("enter a name"));
		edt(() -> {
			find(dialog, JTextField.class, null).setText("Listed");
			return null;
		});
		click(dialog, "Add Images >");
		// The name Listed, created in a_, is then refused as a duplicate.
		assertTrue(closeMessage("Already Exists!").contains("already exists"));

		assertEquals(projects, AppSettings.getProjectListingDir().list().length);
		assertSame(current, main.getCurrentProject());
		click(dialog, "Cancel");
		// Cancel must mark the flow as cancelled as well as done.
		waitFor("dialog cancelled", () -> flow.get() != null && flow.get().isCancelled() && flow.get().getState().isDone());
	}

	@Test
	public void e_openRefusesProjectLockedByAnotherComputer() throws Exception {
		edt(() -> {
			main.clearProject();
			return null;
		});
		// The lock file names another computer, as if that computer had the project open.
		File lock = new File(alphaDir, DirectoryLock.LOCK_FILE_NAME);
		Files.writeString(lock.toPath(), "StudioPC2");

		SwingUtilities.invokeLater(() -> new WelcomeScreen(main).showDialog());
		Window welcome = window("Welcome To " + ImageMain.appName);
		edt(() -> {
			JList list = find(welcome, JList.class, null);
			for (int i = 0; i < list.getModel().getSize(); i++) {
				if ("Alpha".equals(list.getModel().getElementAt(i).toString())) list.setSelectedIndex(i);
			}
			return null;
		});
		click(welcome, "Open");
		// The error message must name the computer that holds the lock.
		assertTrue(closeMessage("Error Loading Project").contains("StudioPC2"));
		assertNull(main.getCurrentProject());
		// The refused open leaves the lock file unchanged.
		assertEquals("StudioPC2", Files.readString(lock.toPath()));
		click(welcome, "Cancel");
	}

	@Test
	public void f_newProjectDialogIsDoneWhenNoProjectMayBeCreated() throws Exception {
		main.refuse = true;
		try {
			NewProjectDialog dialog = edt(() -> new NewProjectDialog(main, main.getProjectList()));
			// With creation refused, the flow is already done when its constructor returns.
			assertTrue(dialog.getState().isDone());
		} finally {
			// refuse is reset even on failure, so later tests can create projects.
			main.refuse = false;
		}
	}

	/** The customer id typed in New Project is the new project's while Add Images is open, and stays its own when the project is closed before Done. */
	@Test
	public void g_customerIdGoesToTheNewProject() throws Exception {
		File settings = new File(AppPaths.DATA_DIR, "settings.properties");
		// With customer-id-enabled, the dialog has a second text field for the customer id.
		Files.writeString(settings.toPath(), "default-groups=Portraits,Candids\ncustomer-id-enabled=true\n");
		AppSettings.load();
		try {
			AtomicReference<NewProjectDialog> flow = new AtomicReference<>();
			SwingUtilities.invokeLater(() -> flow.set(new NewProjectDialog(main, main.getProjectList())));
			Window dialog = window("New Project");
			edt(() -> {
				List<JTextField> fields = findAll(dialog, JTextField.class);
				fields.get(0).setText("Gamma");
				fields.get(1).setText("555-1234");
				return null;
			});
			click(dialog, "Add Images >");
			Window adder = window("Add Images");
			ImageProject p = main.getCurrentProject();
			// The id is already on the project's settings while Add Images is open.
			assertEquals("555-1234", p.getProjectSettings().getCustomerId());
			edt(() -> {
				main.clearProject();
				return null;
			});
			click(adder, "Done");
			waitFor("create flow done", () -> flow.get() != null && flow.get().getState().isDone());
			// Although the project was cleared before Done, the id read back through
			// CompositeSettings is still this project's.
			assertEquals("555-1234", new CompositeSettings(p).getCustomerId());
		} finally {
			// The settings without customer ids are put back for the tests that follow.
			Files.writeString(settings.toPath(), "default-groups=Portraits,Candids\n");
			AppSettings.load();
		}
	}

	/** A project file without a project id, opened and saved: the save finishes and writes the id it got. */
	@Test
	public void h_projectWithoutIdIsSavedWithOne() throws Exception {
		ImageProject created = ImageProject.createProject("NoId", main.getLab());
		created.saveProjectAsync();
		waitFor("project saved", () -> !created.isSaving());
		File file = AppSettings.getProjectFile(created.getDirectory());
		// The project-id element is removed from the saved file, so the reopened project has no id
		// to load.
		Files.writeString(file.toPath(), Files.readString(file.toPath()).replaceAll("<project-id>.*</project-id>", ""));
		ProjectManager.getInstance().closeProject(created);

		ImageProject opened = ProjectManager.getInstance().openProject(created.getDirectory(), null, true, main, false);
		opened.saveProjectAsync();
		waitFor("the save", () -> !opened.isSaving());
		// The save must finish and write the id the opened project now has.
		assertTrue(Files.readString(file.toPath()).contains("<project-id>" + opened.getProjectId() + "</project-id>"));
		ProjectManager.getInstance().closeProject(opened);
	}

	/** A project of the old format opened as in use (no prompts) while an image's copy is missing opens with the image. */
	@Test
	public void i_projectInUseOpensWithAnImageCopyMissing() throws Exception {
		double version = ImageProject.defaultVersion;
		// The project is built with default version 1.2, and the default is restored even if
		// building fails.
		ImageProject.defaultVersion = 1.2;
		ImageProject old;
		try {
			old = openProject("InUse", 60, 40);
		} finally {
			ImageProject.defaultVersion = version;
		}
		// The imported copy of the first image is deleted before the reopen.
		assertTrue(image(0).getImportedFile().delete());
		edt(() -> {
			main.clearProject();
			return null;
		});
		// The final true opens the project as in use.
		ImageProject inUse = ProjectManager.getInstance().openProject(old.getDirectory(), null, true, main, true);
		assertNotNull(inUse);
		// The reopened project still lists every image, including the one whose copy is missing.
		assertEquals(names(old.getAllImages()), names(inUse.getAllImages()));
		ProjectManager.getInstance().closeProject(inUse);
	}
}
