package com.torberel.client.album.flush;

import com.torberel.client.ImageMain;
import com.torberel.client.RegistrationManager2;
import com.torberel.client.album.flush.prefs.Preferences;
import com.torberel.utils.CropMask;
import com.torberel.utils.ImageItem;

import java.awt.GraphicsDevice;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

/**
 * A window that edits composites: the check of the product's licence, then the window with the
 * canvas, the layout panel and the template browser. Subclasses (the projection-sales screen)
 * replace the parts through the hooks; this class on its own is the composite designer window
 * (FlushAlbumPanel), built around an AlbumWorkspace.
 */
public class AlbumPanelBase extends JFrame implements ActionListener, ItemListener, ComponentListener {

	protected ImageMain main = null;
	protected AlbumCanvas canvas = null;
	protected PageLayoutPanel layoutPanel = null;
	protected JComponent templateBrowser = null;
	/** The panel shown under the canvas. */
	protected JPanel currentPanel = null;
	protected AlbumWorkspace workspace = null;
	private boolean built = false;

	protected JMenu editMenu = null;
	protected JMenuItem undoItem = null;
	protected JMenuItem redoItem = null;
	protected JCheckBoxMenuItem showRulerItem = null;
	protected JCheckBoxMenuItem showLayerGuidesItem = null;
	protected JCheckBoxMenuItem showCustomGuidesItem = null;
	protected JCheckBoxMenuItem snapToGridItem = null;
	protected JMenuItem addDefaultGuidesItem = null;
	protected JMenu viewMenu = null;
	protected JMenu gridOptionsMenu = null;
	protected JMenu zoomMenu = null;

	public AlbumPanelBase(ImageMain main) {
		this(main, null);
	}

	/** Opens the window on device (null: the main window's screen) when the licence check passes. */
	public AlbumPanelBase(ImageMain main, GraphicsDevice device) {
		super(device == null ? null : device.getDefaultConfiguration());
		this.main = main;
		if (checkSettings(main)) {
			built = true;
			buildWindow();
		} else
			super.dispose();
	}

	/** Whether the window may be used: here, whether it opened. */
	public boolean canProceed() {
		return built;
	}

	/** The licence check done before the window is built; false leaves it closed. */
	protected boolean checkSettings(ImageMain main) {
		return RegistrationManager2.checkCompositeDesignerDemo(main);
	}

	/** Builds and shows the composite designer window for the current project. */
	public void buildWindow() {
		setTitle("Composite Designer");
		setIconImage(main.getIconImage());
		createMenus();
		workspace = new AlbumWorkspace(main);
		canvas = (AlbumCanvas) workspace.getCanvas();
		layoutPanel = workspace.layoutPanel;
		templateBrowser = workspace.getSavedPanel();
		currentPanel = workspace.tabPanel;
		workspace.setComposite(main.getCurrentProject());
		initLayout();
		JMenuBar bar = new JMenuBar();
		bar.add(editMenu);
		bar.add(viewMenu);
		setJMenuBar(bar);
		setContentPane(workspace);
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				if (commitChanges())
					dispose();
			}
		});
		setSize(1000, 760);
		setLocationRelativeTo(main);
		setVisible(true);
	}

	/** Listens to the window's size, and lets Escape give back the view the hooks left. */
	protected void initLayout() {
		addComponentListener(this);
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
				"restore");
		getRootPane().getActionMap().put("restore", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				restoreMode();
			}
		});
	}

	/** The Edit menu (composite and layer commands) and the View menu (rulers, guides, snap, templates). */
	public void createMenus() {
		editMenu = new JMenu("Edit");
		editMenu.add(item("New Composite...", "newcomposite"));
		editMenu.add(item("Save Composite", "savecomposite"));
		editMenu.add(item("Save As Template...", "saveastemplate"));
		editMenu.add(item("Import Photoshop File...", "importpsd"));
		editMenu.addSeparator();
		editMenu.add(item("Add Image Layer", "addimagelayer"));
		editMenu.add(item("Add Text Layer", "addtextlayer"));
		viewMenu = new JMenu("View");
		Preferences prefs = new Preferences();
		showRulerItem = check("Show Ruler", prefs.get("Ruler"));
		showLayerGuidesItem = check("Show Layer Guide Lines", prefs.get("LayerGuides"));
		snapToGridItem = check("Enable Snap-To-Grid", prefs.get("SnapToGrid"));
		viewMenu.add(showRulerItem);
		viewMenu.add(showLayerGuidesItem);
		viewMenu.add(snapToGridItem);
		JCheckBoxMenuItem templates = check("Show Templates", Boolean.TRUE);
		templates.setActionCommand("templates");
		viewMenu.add(templates);
	}

	private JMenuItem item(String text, String command) {
		JMenuItem item = new JMenuItem(text);
		item.setActionCommand(command);
		item.addActionListener(this);
		return item;
	}

	private JCheckBoxMenuItem check(String text, Object selected) {
		JCheckBoxMenuItem item = new JCheckBoxMenuItem(text, ((Boolean) selected).booleanValue());
		item.addItemListener(this);
		return item;
	}

	/** Shows or hides the template, image and saved tabs under the canvas. */
	public void showTemplates(boolean enable) {
		if (currentPanel != null) {
			currentPanel.setVisible(enable);
			workspace.revalidate();
		}
	}

	/** Gives back the canvas after the layout panel. */
	public void restoreMode() {
		reopenPreview();
	}

	public int getDefaultMode() {
		return 0;
	}

	/** Told by the layout panel after the crop of a layer changed. */
	public void onLayoutChanged() {
		canvas.setModified(true);
		canvas.refreshView();
	}

	/** Shows the layout panel for the image of content, in place of the canvas. */
	public void showPreview(ImageItem order, CropMask mask, LayerContent content) {
		workspace.showLayoutPanel(order, mask, content);
	}

	public void reopenPreview() {
		if (layoutPanel.getParent() != null)
			workspace.showCanvas();
	}

	public void componentResized(ComponentEvent evt) {
		canvas.refreshView();
	}

	public void componentMoved(ComponentEvent evt) {
	}

	public void componentShown(ComponentEvent evt) {
	}

	public void componentHidden(ComponentEvent evt) {
	}

	/** Lets the open composite be saved before the window closes; false keeps the window open. */
	public boolean commitChanges() {
		return canvas.canClose();
	}

	public void dispose() {
		super.dispose();
	}

	/** The composite editor of the window. */
	public AlbumModel getEditor() {
		return canvas;
	}

	public void actionPerformed(ActionEvent evt) {
		String cmd = evt.getActionCommand();
		if ("newcomposite".equals(cmd))
			canvas.loadComposite(null, null);
		else if ("savecomposite".equals(cmd))
			canvas.saveComposite();
		else if ("saveastemplate".equals(cmd))
			canvas.saveAsTemplate();
		else if ("importpsd".equals(cmd))
			workspace.importPsd();
		else if ("addimagelayer".equals(cmd) || "addtextlayer".equals(cmd))
			canvas.actionPerformed(evt);
	}

	public void itemStateChanged(ItemEvent evt) {
		Object source = evt.getSource();
		boolean on = evt.getStateChange() == ItemEvent.SELECTED;
		if (source == showRulerItem)
			canvas.setRulersVisible(on);
		else if (source == showLayerGuidesItem)
			canvas.setLayerGuidesVisible(on);
		else if (source == snapToGridItem)
			canvas.setSnapEnabled(on);
		else if (source instanceof JCheckBoxMenuItem && "templates".equals(((JCheckBoxMenuItem) source).getActionCommand()))
			showTemplates(on);
	}
}
