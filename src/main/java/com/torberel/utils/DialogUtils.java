package com.torberel.utils;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.lang.reflect.InvocationTargetException;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Dialog helpers: messages (safe to call from any thread: they run on the event thread and wait
 * there), placing windows on the screen, and a worker for long jobs started from dialogs.
 */
public class DialogUtils {

	/**
	 * Runs a job of a dialog off the event thread: start() calls construct() on a new thread.
	 */
	public abstract static class SwingWorker {

		public abstract Object construct();

		public void start() {
			Thread worker = new Thread(new Runnable() {
				public void run() {
					construct();
				}
			}, "SwingWorker");
			worker.start();
		}
	}

	public static void showMessage(final Component parent, final Object message, final String title, final int messageType) {
		runOnEventThread(new Runnable() {
			public void run() {
				JOptionPane.showMessageDialog(parent, message, title, messageType);
			}
		});
	}

	/** JOptionPane.showOptionDialog on the event thread; gives the index of the chosen option. */
	public static int showOptions(final Component parent, final Object message, final String title, final int optionType,
			final int messageType, final Icon icon, final Object[] options, final Object initial) {
		final int[] answer = { JOptionPane.CLOSED_OPTION };
		runOnEventThread(new Runnable() {
			public void run() {
				answer[0] = JOptionPane.showOptionDialog(parent, message, title, optionType, messageType, icon, options, initial);
			}
		});
		return answer[0];
	}

	/**
	 * Asks for a text, starting from initialText, with the given option buttons; gives the text,
	 * or null when the dialog was closed.
	 */
	public static String showInput(final Component parent, final Object message, final String title, final int messageType,
			final int optionType, final Icon icon, final Object[] options, final Object initial, final String initialText) {
		final String[] answer = { null };
		runOnEventThread(new Runnable() {
			public void run() {
				JOptionPane pane = new JOptionPane(message, messageType, optionType, icon, options, initial);
				pane.setWantsInput(true);
				pane.setInitialSelectionValue(initialText);
				pane.selectInitialValue();
				pane.createDialog(parent, title).setVisible(true);
				Object input = pane.getInputValue();
				if (pane.getValue() != null && input != JOptionPane.UNINITIALIZED_VALUE) answer[0] = String.valueOf(input);
			}
		});
		return answer[0];
	}

	/**
	 * A message that the user can turn off with "Do not show this message again" when optional is
	 * true; the choice is kept in the settings under the title. Returns false only when the
	 * message could not be shown, so that the caller can show it plainly.
	 */
	public static boolean showOptionalMessage(final Component parent, final Object message, final String title,
			final int messageType, final boolean optional) {
		final String key = "hide-message." + title;
		if (optional && AppSettings.getBoolean(key, false)) return true;
		final JCheckBox hide = new JCheckBox("Do not show this message again");
		final boolean[] shown = { false };
		runOnEventThread(new Runnable() {
			public void run() {
				Object content = (optional ? new Object[] { message, hide } : message);
				JOptionPane.showMessageDialog(parent, content, title, messageType);
				shown[0] = true;
			}
		});
		if (shown[0] && hide.isSelected()) {
			AppSettings.setBoolean(key, true);
			AppSettings.save();
		}
		return shown[0];
	}

	/**
	 * An option dialog with a check box under the message. Returns {Integer chosen option index
	 * (-1 when the window was closed), Boolean check box ticked}.
	 */
	public static Object[] showMessageWithCheckbox(final Component parent, final String message, final String title,
			final int optionType, final int messageType, final Icon icon, final Object[] options, final Object initial,
			String checkboxText) {
		final JCheckBox box = new JCheckBox(checkboxText);
		final int[] choice = { JOptionPane.CLOSED_OPTION };
		runOnEventThread(new Runnable() {
			public void run() {
				choice[0] = JOptionPane.showOptionDialog(parent, new Object[] { message, box }, title, optionType,
						messageType, icon, options, initial);
			}
		});
		return new Object[] { Integer.valueOf(choice[0]), Boolean.valueOf(box.isSelected()) };
	}

	/**
	 * Where window goes to be centred over owner (over the screen when owner is not showing),
	 * kept on the screen.
	 */
	public static Point getCenteredLocation(Component window, Component owner) {
		Dimension size = window.getSize();
		Rectangle screen = getScreenBounds();
		Rectangle area = screen;
		if (owner != null && owner.isShowing()) area = new Rectangle(owner.getLocationOnScreen(), owner.getSize());
		int x = area.x + (area.width - size.width) / 2;
		int y = area.y + (area.height - size.height) / 2;
		x = Math.max(screen.x, Math.min(x, screen.x + screen.width - size.width));
		y = Math.max(screen.y, Math.min(y, screen.y + screen.height - size.height));
		return new Point(x, y);
	}

	/** Shrinks window to the screen and moves it onto it. */
	public static void fitToScreen(Window window) {
		Rectangle screen = getScreenBounds();
		Rectangle bounds = window.getBounds();
		bounds.width = Math.min(bounds.width, screen.width);
		bounds.height = Math.min(bounds.height, screen.height);
		bounds.x = Math.max(screen.x, Math.min(bounds.x, screen.x + screen.width - bounds.width));
		bounds.y = Math.max(screen.y, Math.min(bounds.y, screen.y + screen.height - bounds.height));
		window.setBounds(bounds);
	}

	/** Enables or disables container and everything inside it. */
	public static void setEnabledAll(Container container, boolean enabled) {
		container.setEnabled(enabled);
		Component[] children = container.getComponents();
		for (int i = 0; i < children.length; i++) {
			if (children[i] instanceof Container) setEnabledAll((Container) children[i], enabled);
			else children[i].setEnabled(enabled);
		}
	}

	private static Rectangle getScreenBounds() {
		return GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
	}

	/** Runs job on the event thread and waits for it to end. */
	public static void runOnEventThread(Runnable job) {
		if (SwingUtilities.isEventDispatchThread()) {
			job.run();
			return;
		}
		try {
			SwingUtilities.invokeAndWait(job);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} catch (InvocationTargetException e) {
			e.getCause().printStackTrace();
		}
	}
}
