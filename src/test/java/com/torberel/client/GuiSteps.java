/*
 * Small steps the job tests share to drive the program's dialogs: find a showing window by title,
 * find a component in it, click a button, answer a message, wait for a condition.
 */
package com.torberel.client;

import static org.junit.Assert.fail;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import javax.swing.AbstractButton;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import com.torberel.client.webalbum.WebAlbumService;
import com.torberel.stubs.RegistrationServerStandIn;
import com.torberel.utils.AppPaths;
import com.torberel.utils.AppSettings;
import com.torberel.utils.ImageItem;

final class GuiSteps {

	private static final long TIMEOUT = 20000;

	private GuiSteps() {
	}

	/** Runs the code on the event thread and gives its result. */
	static <T> T edt(Callable<T> code) throws Exception {
		Object[] result = new Object[1];
		Exception[] error = new Exception[1];
		SwingUtilities.invokeAndWait(() -> {
			try {
				result[0] = code.call();
			} catch (Exception e) {
				error[0] = e;
			}
		});
		if (error[0] != null) throw error[0];
		@SuppressWarnings("unchecked")
		T value = (T) result[0];
		return value;
	}

	static void waitFor(String what, BooleanSupplier condition) throws Exception {
		long end = System.currentTimeMillis() + TIMEOUT;
		while (!edt(condition::getAsBoolean)) {
			if (System.currentTimeMillis() > end) fail("Timed out waiting for: " + what);
			Thread.sleep(50);
		}
	}

	/** The showing dialog or frame with that title (waits for it, and a moment more). */
	static Window window(String title) throws Exception {
		Window[] found = new Window[1];
		waitFor("window " + title, () -> {
			for (Window w : Window.getWindows()) {
				String t = (w instanceof Dialog ? ((Dialog) w).getTitle() : w instanceof Frame ? ((Frame) w).getTitle() : null);
				if (w.isShowing() && title.equals(t)) {
					found[0] = w;
					return true;
				}
			}
			return false;
		});
		// a modal dialog shown off the event thread is visible a moment before it waits for its
		// answer; an answer given in that moment is lost and the showing thread waits forever
		Thread.sleep(100);
		return found[0];
	}

	/** The first component of the type (and, for buttons, with the text) inside root, or null. */
	static <T extends Component> T find(Container root, Class<T> type, String text) {
		for (Component c : root.getComponents()) {
			if (type.isInstance(c) && (text == null || (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText())))) {
				return type.cast(c);
			}
			if (c instanceof Container) {
				T inner = find((Container) c, type, text);
				if (inner != null) return inner;
			}
		}
		return null;
	}

	/**
	 * Clicks the button later on the event thread, as the click may open a modal dialog; waits for
	 * the button, as a panel rebuilt on a worker thread is without it for a moment.
	 */
	static void click(Window window, String text) throws Exception {
		AbstractButton[] button = new AbstractButton[1];
		waitFor("button " + text + " in " + window, () -> (button[0] = find(window, AbstractButton.class, text)) != null);
		SwingUtilities.invokeLater(button[0]::doClick);
	}

	/** A JPEG of one colour. */
	static File jpeg(File dir, String name, int width, int height, Color color) throws Exception {
		BufferedImage picture = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics2D g = picture.createGraphics();
		g.setColor(color);
		g.fillRect(0, 0, width, height);
		g.dispose();
		File file = new File(dir, name);
		ImageIO.write(picture, "jpg", file);
		return file;
	}

	/** Waits for the message with that title, closes it and gives its text. */
	static String closeMessage(String title) throws Exception {
		Window message = window(title);
		return edt(() -> {
			JOptionPane pane = find(message, JOptionPane.class, null);
			String text = String.valueOf(pane.getMessage());
			pane.setValue(JOptionPane.OK_OPTION);
			return text;
		});
	}

	static void deleteTree(File dir) throws IOException {
		if (!dir.exists()) return;
		try (Stream<java.nio.file.Path> paths = Files.walk(dir.toPath())) {
			paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		}
	}

	/** Waits for the option dialog with that title, picks the option with that text and gives the message. */
	static String answer(String title, String option) throws Exception {
		Window dialog = window(title);
		return edt(() -> {
			JOptionPane pane = find(dialog, JOptionPane.class, null);
			String text = String.valueOf(pane.getMessage());
			for (Object o : pane.getOptions()) {
				if (option.equals(String.valueOf(o))) pane.setValue(o);
			}
			return text;
		});
	}

	/** Waits for the dialog with that title and closes it with its window's close control; gives its message, if it has one. */
	static String dismiss(String title) throws Exception {
		Window dialog = window(title);
		return edt(() -> {
			JOptionPane pane = find(dialog, JOptionPane.class, null);
			dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING));
			return pane == null ? null : String.valueOf(pane.getMessage());
		});
	}

	/** Waits for the input dialog with that title, enters the text and picks its first option; gives the message. */
	static String enter(String title, String input) throws Exception {
		Window dialog = window(title);
		return edt(() -> {
			JOptionPane pane = find(dialog, JOptionPane.class, null);
			pane.setInputValue(input);
			pane.setValue(pane.getOptions() != null ? pane.getOptions()[0] : Integer.valueOf(JOptionPane.OK_OPTION));
			return String.valueOf(pane.getMessage());
		});
	}

	/** Every component of the type inside root, in the order they were added. */
	static <T extends Component> java.util.List<T> findAll(Container root, Class<T> type) {
		java.util.List<T> found = new java.util.ArrayList<>();
		for (Component c : root.getComponents()) {
			if (type.isInstance(c)) found.add(type.cast(c));
			if (c instanceof Container) found.addAll(findAll((Container) c, type));
		}
		return found;
	}

	/** A saved project of gray images of these sizes (width, height pairs) named img0.jpg..., opened as the current project. */
	static ImageProject openProject(String name, int... sizes) throws Exception {
		ImageProject created = ImageProject.createProject(name, LabRegistry.getInstance().getLab());
		File originals = new File(AppPaths.DATA_DIR, name + "-originals");
		originals.mkdirs();
		for (int i = 0; i < sizes.length; i += 2) {
			File f = jpeg(originals, "img" + i / 2 + ".jpg", sizes[i], sizes[i + 1], Color.gray);
			created.importImageNamed(f, f.getName(), System.currentTimeMillis());
		}
		return saveAndReopen(created);
	}

	/** Waits for the project's import, saves and closes it, and opens it again as the current project. */
	static ImageProject saveAndReopen(ImageProject created) throws Exception {
		waitFor("the import", () -> created.getImportQueue().isIdle());
		created.saveProjectAsync();
		synchronized (created) {
			while (created.isSaving()) created.wait(1000);
		}
		ProjectManager.getInstance().closeProject(created);
		return reopen(created);
	}

	/** Opens the project's folder again and makes it the current project of the main window. */
	static ImageProject reopen(ImageProject project) throws Exception {
		ImageMain main = ImageMain.instance;
		edt(() -> {
			main.clearProject();
			return null;
		});
		ImageProject opened = ProjectManager.getInstance().openProject(project.getDirectory(), null, true, main, false);
		main.lockProject(opened);
		waitFor("the project is current", () -> main.getProject() == opened);
		return opened;
	}

	/** The current project's image imported as img<i>.jpg. */
	static ImageItem image(int i) {
		for (Object o : ImageMain.instance.getProject().getAllImages()) {
			if (((ImageItem) o).getName().equals("img" + i + ".jpg")) return (ImageItem) o;
		}
		return null;
	}

	/**
	 * Starts the program as ImageMain.main does, on an empty data folder, with the registration
	 * server's stand-in (given back, to be stopped) as its registration server.
	 */
	static RegistrationServerStandIn startWithRegistrationServer() throws Exception {
		File data = new File(AppPaths.DATA_DIR);
		deleteTree(data);
		data.mkdirs();
		RegistrationServerStandIn server = RegistrationServerStandIn.start(0);
		System.setProperty(WebAlbumService.SERVER_URL_PROPERTY, server.getUrl());
		AppSettings.load();
		RegistrationManager2.refreshRegistrationsAsync(3);
		edt(() -> {
			new ImageMain().setVisible(true);
			return null;
		});
		return server;
	}
}
