package com.torberel.client;

import com.torberel.client.album.flush.AlbumCanvas;
import com.torberel.client.album.flush.AlbumModel;
import com.torberel.client.album.flush.AlbumWorkspace;
import com.torberel.client.album.flush.FlushAlbumPanel;
import com.torberel.client.album.flush.TemplateManagerDialog;
import com.torberel.client.album.flush.TemplateSource;
import com.torberel.client.labtemplates.TemplateChooserPanel;
import com.torberel.client.album.AlbumPanel;
import com.torberel.client.album.DialogHost;
import com.torberel.core.file.DirectoryLock;
import com.torberel.core.file.LockContext;
import com.torberel.utils.AppSettings;
import com.torberel.utils.DialogUtils;
import com.torberel.utils.ImageItem;
import com.torberel.utils.Lab;

import java.awt.BorderLayout;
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
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The main window of the program and its start. It holds the current project and lab, the menus
 * and the tabbed pane, and the static names and edition flags that the other classes read.
 */
public class ImageMain extends JFrame implements MouseListener, ActionListener {

	/** The main window; every name is set as soon as the window is built. */
	public static ImageMain instance = null;
	public static ImageMain mainFrame = null;

	public static String appName = "Lab Prints";
	public static String programName = appName;
	public static final String PRODUCT_NAME = "Lab Prints";
	public static String version = "5.1.0";
	/** Stamped on new orders; must parse as a number. */
	public static String orderFormatVersion = "2.0";

	// Edition flags, with the values of the standard edition.
	public static boolean IS_PIDCIS = false;
	/** Album pages offer the Composite Designer in their menu. */
	public static boolean compositeEnabled = true;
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
	// Composite designer: the current project as the composite classes name it, the
	// edition flags of its menus and template archives
	public static ImageProject session = null;
	public static boolean switchMenus = false;
	public static boolean cstTemplates = false;
	// PSD export: composites are exported at AppSettings.getDpi() rather than at
	// the composite editor's DefaultDPI
	public static boolean useAppDpi = false;

	private ImageProject currentProject = null;
	private Lab currentLab = null;
	private RemoteProjectManager projectList = null;

	private final JTabbedPane tabbedPane = new JTabbedPane();
	private JMenuItem closeItem = null;
	private JMenuItem addImagesItem = null;
	// Composite designer: the workspace tab, its menu and view items, the templates
	private AlbumWorkspace workspace = null;
	private ImageProject workspaceProject = null;
	private JMenu compositeMenu = null;
	public JCheckBoxMenuItem rulersItem = null;
	public JCheckBoxMenuItem layerGuidesItem = null;
	public JCheckBoxMenuItem snapItem = null;
	private TemplateSource templateSource = null;
	// PSD export: the export tab, and the composite editor it loads the composites
	// into while the Composites tab was never opened
	private PsdExportPanel psdExportPanel = null;
	private AlbumWorkspace exportWorkspace = null;

	// Order view and the Order menu
	private final OrderView orderView = new OrderView();
	// Order preview: the ordered images, built again whenever the tab is shown
	private final JPanel previewTab = new JPanel(new BorderLayout());
	private final JProgressBar previewProgress = new JProgressBar();
	private ImagePreviewPanel previewPanel = null;
	private JMenu orderMenu = null;

	// Light table: the group panel (the "Light Table" tab) and the Edit menu's items
	private ImageGroupPanel groupPanel = null;
	private JMenuItem selectAllItem = null;
	private JMenuItem deleteItem = null;

	public ImageMain() {
		super(appName);
		instance = this;
		mainFrame = this;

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
		groupPanel.getLightTable().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(selectAllItem.getAccelerator(), "none"); // the table's own select-all would take the key
		// Order view
		tabbedPane.addTab("Order", orderView);
		previewProgress.setStringPainted(true);
		previewTab.add(previewProgress, BorderLayout.SOUTH);
		tabbedPane.addTab("Order Preview", previewTab);
		tabbedPane.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				if (tabbedPane.getSelectedComponent() == previewTab)
					refreshPreview();
			}
		});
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

		// Order menu
		orderMenu = new JMenu("Order");
		orderMenu.add(menuItem("Create Lab Order...", "laborder"));
		orderMenu.add(menuItem("Batch Order...", "batchorder"));
		bar.add(orderMenu);

		// Composite designer
		compositeMenu = new JMenu("Composite");
		compositeMenu.add(menuItem("Composite Designer", "composite:designer"));
		compositeMenu.add(menuItem("New Composite...", "composite:new"));
		compositeMenu.add(menuItem("Save Composite", "composite:save"));
		compositeMenu.add(menuItem("Lab Digital Products...", "composite:labproducts"));
		compositeMenu.add(menuItem("Import Photoshop File...", "composite:importpsd"));
		compositeMenu.add(menuItem("Manage Templates...", "composite:templates"));
		compositeMenu.add(menuItem("Composite Designer Window", "compositewindow"));
		compositeMenu.addSeparator();
		rulersItem = (JCheckBoxMenuItem) compositeMenu.add(new JCheckBoxMenuItem("Show Rulers"));
		layerGuidesItem = (JCheckBoxMenuItem) compositeMenu.add(new JCheckBoxMenuItem("Show Layer Guides"));
		snapItem = (JCheckBoxMenuItem) compositeMenu.add(new JCheckBoxMenuItem("Snap To Grid"));
		rulersItem.setActionCommand("composite:guides");
		layerGuidesItem.setActionCommand("composite:guides");
		snapItem.setActionCommand("composite:guides");
		rulersItem.addActionListener(this);
		layerGuidesItem.addActionListener(this);
		snapItem.addActionListener(this);
		bar.add(compositeMenu);
		// PSD export
		compositeMenu.addSeparator();
		compositeMenu.add(menuItem("Export Composites to PSD...", "psdexport"));
		JMenu help = new JMenu("Help");
		help.add(menuItem("Register...", "register"));
		// Album builder: opens the current project's album
		JMenu album = new JMenu("Album");
		album.add(menuItem("Album Builder...", "albumbuilder"));
		bar.add(album);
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
			if (getProjectList() == null) { // the saved projects unreadable: the dialog tries again and says so
				new NewProjectDialog(this);
				return;
			}
			getProjectList().refreshLocal();
			new NewProjectDialog(this, getProjectList());
		} else if (command.equals("open")) {
			new OpenProjectDialog(this);
		} else if (command.equals("addimages") && currentProject != null) {
			new ProjectWindow(this, currentProject).build().open();
		} else if (command.equals("close")) {
			if (compositeClosed())
				clearProject();
			refreshMenus();
		} else if (command.equals("laborder") && currentProject != null) {
			new CreateLabOrderDialog(this).open();
		} else if (command.equals("batchorder") && currentProject != null) {
			new BatchOrderPanel(this);
		} else if (command.equals("albumbuilder")) {
			openAlbumBuilder();
		} else if (command.equals("selectall") && tabbedPane.getSelectedComponent() == groupPanel) {
			groupPanel.selectAllImages();
		} else if (command.equals("delete") && tabbedPane.getSelectedComponent() == groupPanel) {
			groupPanel.trashSelected();
		} else if (command.equals("register")) {
			new RegistrationManager(this, false);
		} else if (command.equals("exit")) {
			exit();
		} else if (currentProject != null && command.equals("psdexport")) {
			openPsdExport();
		} else if (currentProject != null && command.equals("compositewindow")) {
			new FlushAlbumPanel(this);
		} else if (currentProject != null && command.startsWith("composite:") && openCompositeDesigner()) {
			compositeCommand(command);
		}
	}

	private void exit() {
		if (!compositeClosed())
			return;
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

	private void setCurrentProject(ImageProject project) {
		if (currentProject == project)
			ProjectManager.getInstance().closeProject(project); // opened again: one reference is enough
		else if (currentProject != null)
			closeCurrent();
		currentProject = project;
		session = project;
		if (project.getLab() != null)
			currentLab = project.getLab();
	}

	private void closeCurrent() {
		ImageProject project = currentProject;
		currentProject = null;
		session = null;
		closeAlbumBuilder();
		if (project.getLock() != null)
			project.getLock().release();
		ProjectManager.getInstance().closeProject(project);
	}

	/** Shows the current project (or none) in the window: its groups on the light table. */
	public void showProject() {
		getImagePanel().setProject(currentProject);
		orderView.setProject(currentProject);
		refreshPreview();
		setTitle(currentProject == null ? appName : appName + " - " + currentProject.getProjectName());
		if (groupPanel.getProject() != currentProject)
			groupPanel.setProject(currentProject);
	}

	// Light table: the group panel
	public ImageGroupPanel getGroupPanel() {
		return groupPanel;
	}

	/** Closes the current project and leaves the empty main screen. */
	public void clearProject() {
		if (currentProject != null)
			closeCurrent();
		showProject();
	}

	/** Enables the menus that need a project. */
	public void refreshMenus() {
		closeItem.setEnabled(currentProject != null);
		addImagesItem.setEnabled(currentProject != null);
		orderMenu.setEnabled(currentProject != null);
		// Composite designer: follows the current project
		compositeMenu.setEnabled(currentProject != null);
		if (workspace != null && workspaceProject != currentProject) {
			workspaceProject = currentProject;
			workspace.getCanvas().closeAlbum();
			workspace.setComposite(currentProject);
		}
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

	// Order view
	public OrderView getOrderView() {
		return orderView;
	}

	/** The order preview of the current project (null until a project was shown). */
	public ImagePreviewPanel getPreviewPanel() {
		return previewPanel;
	}

	/** Builds the order preview of the current project again, or empties it without one. */
	private void refreshPreview() {
		if (currentProject == null) {
			if (previewPanel != null) previewPanel.clear();
		} else if (previewPanel == null) {
			previewPanel = new ImagePreviewPanel(currentProject, previewProgress);
			previewTab.add(previewPanel, BorderLayout.CENTER);
		} else {
			previewPanel.reload(currentProject, previewProgress);
		}
		previewTab.revalidate();
		previewTab.repaint();
	}

	/** The tabs of the main window (Batch Order asks whether the light table is showing). */
	public JTabbedPane getTabbedPane() {
		return tabbedPane;
	}

	public boolean isWelcomeEnabled() {
		return true;
	}

	// The panel that holds the screens: the drag cursor of DragDropController is set on it
	public JComponent getMainPanel() {
		return tabbedPane;
	}

	// Composite designer: opened after the product's licence check, as the
	// "Composites" tab; the commands of the Composite menu run in it
	public boolean openCompositeDesigner() {
		if (!RegistrationManager2.checkCompositeDesignerDemo(this))
			return false;
		if (workspace == null) {
			workspace = new AlbumWorkspace(this);
			tabbedPane.addTab("Composites", workspace);
			AlbumCanvas canvas = (AlbumCanvas) workspace.getCanvas();
			workspace.setGuideOptions(true, canvas.isRulersVisible(), canvas.isLayerGuidesVisible(), canvas.isSnapEnabled());
			refreshMenus();
		}
		setMainFlag(false);
		return true;
	}

	/** Lets the open composite be saved before its project closes; false when the user cancelled. */
	private boolean compositeClosed() {
		return workspace == null || workspace.getCanvas().canClose();
	}

	private void compositeCommand(String command) {
		AlbumModel canvas = workspace.getCanvas();
		if (command.equals("composite:new"))
			canvas.loadComposite(null, null);
		else if (command.equals("composite:save"))
			canvas.saveComposite();
		else if (command.equals("composite:importpsd"))
			workspace.importPsd();
		else if (command.equals("composite:templates"))
			new TemplateManagerDialog(canvas);
		else if (command.equals("composite:labproducts")) {
			JDialog dialog = new JDialog(this, "Lab Digital Products");
			dialog.getContentPane().add(new TemplateChooserPanel(canvas, currentProject));
			dialog.setSize(800, 260);
			dialog.setLocationRelativeTo(this);
			dialog.setVisible(true);
		} else if (command.equals("composite:guides"))
			workspace.setGuideOptions(true, rulersItem.isSelected(), layerGuidesItem.isSelected(), snapItem.isSelected());
	}

	public AlbumWorkspace getWorkspace() {
		return workspace;
	}

	/** The panel whose getEditor() is the composite editor: the workspace's canvas. */
	public AlbumModel getCompositePanel() {
		AlbumWorkspace editor = (workspace == null ? exportWorkspace : workspace);
		return editor == null ? null : editor.getCanvas();
	}

	// PSD export: opened after the Production Studio licence check, as the "Export
	// to PSD" tab, which reads the project again whenever it is shown
	public boolean openPsdExport() {
		if (!RegistrationManager2.checkProductionStudioDemo(this))
			return false;
		if (workspace == null && exportWorkspace == null)
			exportWorkspace = new AlbumWorkspace(this);
		if (psdExportPanel == null) {
			psdExportPanel = new PsdExportPanel(this);
			tabbedPane.addTab("Export to PSD", psdExportPanel);
			tabbedPane.addChangeListener(new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					if (tabbedPane.getSelectedComponent() == psdExportPanel)
						psdExportPanel.refresh();
				}
			});
		}
		if (tabbedPane.getSelectedComponent() == psdExportPanel)
			psdExportPanel.refresh();
		else
			tabbedPane.setSelectedComponent(psdExportPanel);
		return true;
	}

	public synchronized TemplateSource getTemplateSource() {
		if (templateSource == null)
			templateSource = new TemplateSource(AppSettings.getTemplatesFolder());
		return templateSource;
	}

	/** Shows the project's screens (true) or the composite workspace (false). */
	public void setMainFlag(boolean flag) {
		tabbedPane.setSelectedIndex(flag || workspace == null ? 0 : tabbedPane.indexOfComponent(workspace));
	}

	public void setGuidesVisible(boolean state) {
		layerGuidesItem.setSelected(state);
		workspace.setGuideOptions(true, rulersItem.isSelected(), state, snapItem.isSelected());
	}

	public void setRulersVisible(boolean state) {
		rulersItem.setSelected(state);
		workspace.setGuideOptions(true, state, layerGuidesItem.isSelected(), snapItem.isSelected());
	}

	public void setSnapEnabled(boolean state) {
		snapItem.setSelected(state);
		workspace.setGuideOptions(true, rulersItem.isSelected(), layerGuidesItem.isSelected(), state);
	}

	/** While the layout panel is shown the canvas's view items do nothing, so they are disabled. */
	public void showLayoutMenus() {
		rulersItem.setEnabled(false);
		layerGuidesItem.setEnabled(false);
		snapItem.setEnabled(false);
	}

	public void showCanvasMenus() {
		rulersItem.setEnabled(true);
		layerGuidesItem.setEnabled(true);
		snapItem.setEnabled(true);
	}

	public void refreshMain() {
		showProject();
		refreshMenus();
	}

	// Album builder: the album panel (in the "Album Builder" window beside the main window, so images
	// can be dragged onto its pages from the light table; its editor null until opened) and the
	// full-screen host its pages are shown and their dialogs parented through
	private final AlbumPanel albumPanel = new AlbumPanel(this);
	private JFrame albumWindow = null;
	private DialogHost fullScreenHost = null;

	public AlbumPanel getAlbumPanel() {
		return albumPanel;
	}

	public synchronized DialogHost getFullScreenHost() {
		if (fullScreenHost == null) fullScreenHost = new DialogHost(this);
		return fullScreenHost;
	}

	/** Opens the current project's album in its window, once the Album Builder trial or registration allows. */
	public void openAlbumBuilder() {
		if (currentProject == null || !RegistrationManager2.checkAlbumBuilderDemo(this)) return;
		albumPanel.open(currentProject);
		if (albumWindow == null) {
			albumWindow = new JFrame(appName + " - Album Builder");
			albumWindow.getContentPane().add(albumPanel);
			albumWindow.setSize(620, getHeight());
			albumWindow.setLocation(getX() + getWidth() - 620, getY());
		}
		albumWindow.setVisible(true);
		albumWindow.toFront();
	}

	/** Closes the album (its pages are saved as they change) once its project is no longer the current one. */
	private void closeAlbumBuilder() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				if (albumPanel.getProject() == null || albumPanel.getProject() == currentProject) return;
				albumPanel.close();
				albumWindow.setVisible(false);
			}
		});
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

	// The image view tab and its crop editor (Edit/Order)
	private ImagePanel imagePanel = null;

	/** The image view, the "Image" tab; made and added the first time it is needed. */
	public ImagePanel getImagePanel() {
		if (imagePanel == null) {
			DialogUtils.runOnEventThread(new Runnable() {
				public void run() {
					imagePanel = new ImagePanel(ImageMain.this);
					tabbedPane.addTab("Image", imagePanel);
				}
			});
		}
		return imagePanel;
	}

	/** The crop editor of the image view, made the first time it is needed. */
	public CropMaskDialog getCropEditor() {
		return getImagePanel().cropEditor();
	}

	/** Shows the image in the image view and brings the view to the front (a light-table double-click). */
	public void openImage(Object image) {
		showImage((ImageItem) image, true);
	}

	/** Shows the image in the image view; select also brings the view to the front. */
	public void showImage(ImageItem image, boolean select) {
		getImagePanel().showImage(image);
		if (select) tabbedPane.setSelectedComponent(imagePanel);
	}

	/** The images the image view steps through: those of the group shown on the light table. */
	public void setImageList(ArrayList images) {
		getImagePanel().setImages(images);
	}

	/** The image view steps through the images of the order. */
	public void setImageList(Order order) {
		getImagePanel().setImages(order.getImagesInOrder());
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
