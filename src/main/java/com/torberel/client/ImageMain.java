package com.torberel.client;

import com.torberel.core.file.DirectoryLock;
import com.torberel.core.file.LockContext;
import com.torberel.utils.AppSettings;
import com.torberel.utils.DialogUtils;
import com.torberel.utils.Lab;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * The main window of the program and its start. It holds the current project and lab, the menus
 * and the tabbed pane, and the static names and edition flags that the other classes read.
 */
public class ImageMain extends JFrame implements MouseListener, ActionListener {

	/** The main window; every name is set as soon as the window is built. */
	public static ImageMain instance = null;
	public static ImageMain mainFrame = null;
	public static ImageMain application = null;
	public static Component frame = null;

	public static String appName = "Lab Prints";
	public static String programName = appName;
	public static final String PRODUCT_NAME = "Lab Prints";
	public static String version = "5.1.0";
	/** Stamped on new orders; must parse as a number. */
	public static String orderFormatVersion = "2.0";

	// Edition flags, with the values of the standard edition.
	public static boolean IS_PIDCIS = false;
	public static boolean multiLabMode = false;
	public static boolean projectionSalesMode = false;
	public static boolean projectionSalesEnabled = false;
	public static boolean projectionSales = false;
	public static boolean cisMode = false;
	public static boolean rankingEnabled = true;
	public static boolean rankKeysEnabled = true;
	/** While true, rotating images on the light table does not refresh the image view. */
	public static boolean refreshDisabled = false;
	public static boolean useRegistrationSite = true;
	public static boolean showTmp = false;
	public static boolean skipRestartNotice = false;

	private ImageProject currentProject = null;
	private Lab currentLab = null;
	private RemoteProjectManager projectList = null;

	private final JTabbedPane tabbedPane = new JTabbedPane();
	private JMenuItem closeItem = null;
	private JMenuItem addImagesItem = null;

	// Light table: the group panel (the "Light Table" tab) and the Edit menu's items
	private ImageGroupPanel groupPanel = null;
	private JMenuItem selectAllItem = null;
	private JMenuItem deleteItem = null;

	public ImageMain() {
		super(appName);
		instance = this;
		mainFrame = this;
		application = this;
		frame = this;

		this.currentLab = LabRegistry.getInstance().getLab();

		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				exit();
			}
		});
		setJMenuBar(buildMenuBar());
		getContentPane().setLayout(new BorderLayout());
		groupPanel = new ImageGroupPanel(this);
		tabbedPane.addTab("Light Table", groupPanel);
		getContentPane().add(tabbedPane, BorderLayout.CENTER);
		setSize(1024, 720);
		setLocationRelativeTo(null);
		showProject();
		refreshMenus();
	}

	/**
	 * Starts the program: the settings and folders, the registrations, the labs, then the window
	 * and the welcome screen.
	 */
	public static void main(String[] args) {
		AppSettings.load();
		RegistrationManager2.refreshRegistrationsAsync(3);
		LabRegistry.getInstance();
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				ImageMain main = new ImageMain();
				main.setVisible(true);
				new WelcomeScreen(main).showDialog();
			}
		});
	}

	private JMenuBar buildMenuBar() {
		JMenuBar bar = new JMenuBar();
		JMenu file = new JMenu("File");
		file.add(menuItem("New Project...", "new"));
		file.add(menuItem("Open Project...", "open"));
		addImagesItem = file.add(menuItem("Add Images...", "addimages"));
		closeItem = file.add(menuItem("Close Project", "close"));
		file.addSeparator();
		file.add(menuItem("Exit", "exit"));
		bar.add(file);
		// Light table: select all, and trash (or, in the Trash, delete) the selection, while it is shown
		JMenu edit = new JMenu("Edit");
		selectAllItem = edit.add(menuItem("Select All", "selectall"));
		selectAllItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_A, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		deleteItem = edit.add(menuItem("Delete", "delete"));
		deleteItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
		bar.add(edit);
		JMenu help = new JMenu("Help");
		help.add(menuItem("Register...", "register"));
		bar.add(help);
		return bar;
	}

	private JMenuItem menuItem(String text, String command) {
		JMenuItem item = new JMenuItem(text);
		item.setActionCommand(command);
		item.addActionListener(this);
		return item;
	}

	public void actionPerformed(ActionEvent e) {
		String command = e.getActionCommand();
		if (command.equals("new")) {
			getProjectList().refreshLocal();
			new NewProjectDialog(this, getProjectList());
		} else if (command.equals("open")) {
			new OpenProjectDialog(this);
		} else if (command.equals("addimages") && currentProject != null) {
			new ProjectWindow(this, currentProject).build().open();
		} else if (command.equals("close")) {
			clearProject();
			refreshMenus();
		} else if (command.equals("selectall") && tabbedPane.getSelectedComponent() == groupPanel) {
			groupPanel.refreshLightTable();
		} else if (command.equals("delete") && tabbedPane.getSelectedComponent() == groupPanel) {
			groupPanel.trashSelected();
		} else if (command.equals("register")) {
			new RegistrationManager(this, false);
		} else if (command.equals("exit")) {
			exit();
		}
	}

	private void exit() {
		clearProject();
		AppSettings.save();
		System.exit(0);
	}

	/** The saved projects of this computer and of the networked computers. */
	public synchronized RemoteProjectManager getProjectList() {
		if (projectList == null) {
			ArrayList labIds = new ArrayList();
			if (LabRegistry.getInstance().isLabMissing())
				labIds.addAll(LabRegistry.getInstance().getLabMap().keySet());
			else
				labIds.add(LabRegistry.getInstance().getLab().getId());
			try {
				projectList = new RemoteProjectManager(labIds, true);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return projectList;
	}

	/**
	 * Locks the project's folder and, unless another computer holds it, makes it the current
	 * project. Returns null when locked, "" when the system gave no lock (the caller warns and
	 * goes on), or the name of the computer that holds the project.
	 */
	public String lockProject(ImageProject project) {
		File dir = project.getDirectory();
		String holder;
		try {
			DirectoryLock lock = project.getLock();
			if (lock == null) {
				lock = new DirectoryLock(new LockContext(), dir, dir.getParentFile());
				project.setLock(lock);
			}
			holder = lock.acquire();
		} catch (IOException e) {
			e.printStackTrace();
			holder = "";
		}
		if (holder == null || holder.equals("")) {
			setCurrentProject(project);
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					showProject();
					refreshMenus();
				}
			});
		}
		return holder;
	}

	/** Makes a newly created project current and locks it (same answers as lockProject). */
	public String openProject(ImageProject project) {
		return lockProject(project);
	}

	private void setCurrentProject(ImageProject project) {
		if (currentProject == project)
			ProjectManager.getInstance().closeProject(project); // opened again: one reference is enough
		else if (currentProject != null)
			closeCurrent();
		currentProject = project;
		if (project.getLab() != null)
			currentLab = project.getLab();
	}

	private void closeCurrent() {
		ImageProject project = currentProject;
		currentProject = null;
		if (project.getLock() != null)
			project.getLock().release();
		ProjectManager.getInstance().closeProject(project);
	}

	/** Shows the current project (or none) in the window: its groups on the light table. */
	public void showProject() {
		setTitle(currentProject == null ? appName : appName + " - " + currentProject.getProjectName());
		if (groupPanel.getGroup() != currentProject)
			groupPanel.setGroup(currentProject);
	}

	// Light table: the group panel
	public ImageGroupPanel getGroupPanel() {
		return groupPanel;
	}

	public void refreshProjects() {
		showProject();
	}

	/** Closes the current project and leaves the empty main screen. */
	public void clearProject() {
		if (currentProject != null)
			closeCurrent();
		showProject();
	}

	public void cancelProjectCreation() {
		clearProject();
	}

	/** Enables the menus that need a project. */
	public void refreshMenus() {
		closeItem.setEnabled(currentProject != null);
		addImagesItem.setEnabled(currentProject != null);
		selectAllItem.setEnabled(currentProject != null);
		deleteItem.setEnabled(currentProject != null);
	}

	/** A project may be created once a lab is known or can be chosen. */
	public boolean canCreateProject() {
		if (LabRegistry.getInstance().getLabMap().isEmpty() && LabRegistry.getInstance().isLabMissing()) {
			DialogUtils.showMessage(this, "<html>No lab is installed. Please install a lab first.",
					"No Lab", JOptionPane.WARNING_MESSAGE);
			return false;
		}
		return true;
	}

	/** The lab must be chosen for a new project when there is no default lab. */
	public boolean needsLabChoice() {
		return LabRegistry.getInstance().isLabMissing() || multiLabMode;
	}

	public boolean isWelcomeEnabled() {
		return true;
	}

	// The panel that holds the screens: the drag cursor of DragDropController is set on it
	public JComponent getMainPanel() {
		return tabbedPane;
	}

	public ImageProject getCurrentProject() {
		return currentProject;
	}

	public ImageProject getProject() {
		return currentProject;
	}

	public Lab getLab() {
		return currentLab;
	}

	public Lab getCurrentLab() {
		return currentLab;
	}

	/** The catalog of sizes and packages on offer: the current lab's. */
	public Lab getCatalog() {
		return currentLab;
	}

	/** Takes the lab of the current project after it was looked up. */
	public void refreshLab() {
		if (currentProject != null && currentProject.getLab() != null)
			currentLab = currentProject.getLab();
	}

	public void mouseClicked(MouseEvent e) {
	}

	public void mousePressed(MouseEvent e) {
	}

	public void mouseReleased(MouseEvent e) {
	}

	public void mouseEntered(MouseEvent e) {
	}

	public void mouseExited(MouseEvent e) {
	}
}
