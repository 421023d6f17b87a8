/*
 * Builds and runs the album editing panel inside the main application frame: a canvas above a
 * left-tabbed strip of templates, images and saved panels, which can be swapped for a full-height
 * page layout panel. Construction runs init, which creates the layout panel and then calls
 * layoutComponents. That method creates the canvas and then the tab panel, whose template panel
 * needs the canvas. Init then reads the guide flags from the canvas preferences. Most host
 * callbacks forward to the main frame or the canvas, and setComposite passes the open composite to
 * the canvas and to the images, saved and layout panels.
 */
package com.torberel.client.album.flush;

import com.torberel.client.ComponentHelper;
import com.torberel.client.ImageMain;
import com.torberel.client.ImageProject;
import com.torberel.client.album.ImagesPanel;
import com.torberel.client.album.flush.prefs.Preferences;
import com.torberel.client.group.ImageGroup;
import com.torberel.utils.AppSettings;
import com.torberel.utils.CropMask;
import com.torberel.utils.DialogUtils;
import com.torberel.utils.IconLoader;
import com.torberel.utils.ImageItem;

import java.awt.Component;
import java.awt.Window;
import java.awt.Dimension;
import java.awt.event.MouseEvent;
import java.util.Iterator;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import info.clearthought.layout.TableLayout;

/**
 Workspace panel holding the album canvas, the templates, images and saved
 tabs, and the page layout panel.
 */

public class AlbumWorkspace extends JPanel implements AlbumHost, ImageGroup.ImageGroupListener, ChangeListener {
    public static final float SCREEN_WIDTH_RATIO = .95f;
    public static final float SCREEN_HEIGHT_RATIO = .95f;

    /**
     * Set by each constructor, so it holds the most recently built workspace; getInstance returns
     * this field, not necessarily the object it is called on.
     */
    public static AlbumWorkspace instance = null;

    protected ImageMain imageMain = null;
    protected AlbumCanvas canvas = null;
    protected JPanel tabPanel = null;
    protected PageLayoutPanel layoutPanel = null;

    protected TemplatePanelBase templatesPanel = null;
    protected TemplateBrowser savedPanel = null;
    protected ImagesPanel imagesPanel = null;
    protected ImageProject currentComposite = null;
    /**
     * The four guide flags below are loaded from the canvas preferences at the end of init.
     */
    protected boolean rulerEnabled;
    protected boolean layerGuidesEnabled;
    protected boolean customGuidesEnabled;
    protected boolean snapToGridEnabled;

    public AlbumWorkspace(ImageMain imageMain) {
        super();

        this.imageMain = imageMain;
        // Assigned before init runs, so instance is already non-null while the workspace is still
        // being built.
        instance = this;

        init();
    }

    public AlbumHost getInstance() {
        return instance;
    }

    public int getPanelType() {
        return 5;
    }

    public void setMainFlag(boolean flag) {
        imageMain.setMainFlag(flag);
    }

    public void init() {
        // The frame icon is set only on systems other than Mac.
        if (!AppSettings.isMac)
            getFrame().setIconImage(imageMain.getIconImage());

        // Created before layoutComponents so that showLayoutPanel, showCanvas and onActivate can
        // rely on it; it is not added to the grid until showLayoutPanel runs.
        layoutPanel = new PageLayoutPanel(this, imageMain);

        layoutComponents();
        imageMain.addMouseListener(imageMain);

        //ignore the window's close button
        getFrame().setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

        //now set flags so our visual state is in sync with prefs
        Preferences prefs = canvas.getPreferences();
        // These reads must come after layoutComponents, which creates the canvas; a key whose
        // value is null or not a Boolean makes init throw.
        rulerEnabled = ((Boolean) prefs.get("Ruler")).booleanValue();
        layerGuidesEnabled = ((Boolean) prefs.get("LayerGuides")).booleanValue();
        customGuidesEnabled = ((Boolean) prefs.get("CustomGuides")).booleanValue();
        snapToGridEnabled = ((Boolean) prefs.get("SnapToGrid")).booleanValue();
    }

    /**
     * Shows the edited images again: the composite's photos are read anew, and the images and
     * layout panels reloaded.
     */
    public void refresh() {
        // Disposes every layer of the album now on the canvas before the panels reload; with no
        // album open, only the panels and canvas are refreshed.
        Album album = canvas.getComposite();
        if (album != null)
            for (Iterator it = album.getLayers().iterator(); it.hasNext(); )
                ((AbstractLayer) it.next()).dispose();
        // Reloads the images panel from the composite last passed to setComposite, which may be
        // null.
        imagesPanel.setComposite(currentComposite);
        layoutPanel.refresh();
        canvas.repaint();
    }

    /** The window the workspace is shown in (the main window, or its own). */
    public Window getWindow() {
        // Null while the workspace is not yet inside a window, and then the main frame is returned
        // instead.
        Window window = SwingUtilities.getWindowAncestor(this);
        return window != null ? window : imageMain;
    }

    public void layoutComponents() {
        // The grid has three columns: 10-pixel margins around one filling column. It has seven
        // rows: a top margin, two zero-height rows, the filling canvas row 3, a 10-pixel gap, the
        // tab panel row 5 (220 pixels on Mac, 210 elsewhere) and a bottom margin.
        double[][] size = {{10, TableLayout.FILL, 10},//x
            {10, 0, 0, TableLayout.FILL, 10, (AppSettings.isMac ? 220 : 210), 10}//y
        };
        setLayout(new TableLayout(size));

        // An existing canvas is reused and added again, so a second call keeps the canvas; the tab
        // panel and its three panels are built anew on each call.
        if (canvas == null) {
            canvas = new AlbumCanvas(this, imageMain);
            add(canvas, "1,3");
        } else
            add(canvas, "1,3");

        canvas.applyDisplaySetting(AppSettings.getDisplaySetting());

        tabPanel = createTabPanel();
        add(tabPanel, "1,5");

        // Size is 95% of the screen, capped at 1024 by 768. A 1920 by 1080 screen gives 1824 by
        // 1026, capped to 1024 by 768; a 1280 by 800 screen gives 1216 by 760 and ends at 1024 by
        // 760.
        Dimension screen = getToolkit().getScreenSize();
        int width = (int) (screen.width * SCREEN_WIDTH_RATIO);
        width = Math.min(width, 1024); //max width
        int height = (int) (screen.height * SCREEN_HEIGHT_RATIO);
        height = Math.min(height, 768); //max height
        setSize(width, height);
        //central location
        setLocation(DialogUtils.getCenteredLocation(this, imageMain));
        setVisible(true);
    }

    public JPanel createTabPanel() {
        double[][] size = {{TableLayout.FILL}, {TableLayout.FILL}};
        JPanel tabPanel = new JPanel(new TableLayout(size));

        //create images panel
        imagesPanel = new ImagesPanel(getFrame());
        // Tabs sit on the left and show only icons, since every title is an empty string.
        JTabbedPane tabbedPane = new JTabbedPane(JTabbedPane.LEFT);

        if (!AppSettings.isMac) {
            // The template panel is built with the canvas, so the canvas must already exist here;
            // Mac builds use the icon files without the "_v" suffix.
            tabbedPane.addTab("", IconLoader.getIcon("templates_v.gif"),
                    templatesPanel = new TemplatePanelBase(canvas, imageMain.getTemplateSource()));
            tabbedPane.addTab("", IconLoader.getIcon("images_v.gif"), imagesPanel);
            tabbedPane.addTab("", IconLoader.getIcon("saved_v.gif"), savedPanel = new TemplateBrowser());
        } else {
            tabbedPane.addTab("", IconLoader.getIcon("templates.gif"),
                    templatesPanel = new TemplatePanelBase(canvas, imageMain.getTemplateSource()));
            tabbedPane.addTab("", IconLoader.getIcon("images.gif"), imagesPanel);
            tabbedPane.addTab("", IconLoader.getIcon("saved.gif"), savedPanel = new TemplateBrowser());
        }

        // Wakes any threads waiting on this workspace's monitor, once all three tab panels have
        // been assigned.
        notifyWaiters();

        // Attached after the tabs are added, so selection changes made while adding them never
        // reach stateChanged.
        tabbedPane.addChangeListener(this);

        ComponentHelper.setOpaque(tabbedPane, false);
        tabPanel.add(tabbedPane, "0,0");

        return tabPanel;
    }

    protected synchronized void notifyWaiters() {
        notifyAll();
    }

    public void stateChanged(ChangeEvent evt) {
        JTabbedPane tabbedPane = (JTabbedPane) evt.getSource();
        Component selected = tabbedPane.getSelectedComponent();

        // Only the images tab marks the images panel active; any other selection deactivates it.
        if (selected instanceof ImagesPanel) {
            imagesPanel.setActive(true);
        } else
            imagesPanel.setActive(false);
    }

    public ImagesPanel getImagesPanel() {
        return imagesPanel;
    }

    public void setGuidesVisible(boolean state) {
        imageMain.setGuidesVisible(state);
    }

    public void setRulersVisible(boolean state) {
        imageMain.setRulersVisible(state);
    }

    public void setSnapEnabled(boolean state) {
        imageMain.setSnapEnabled(state);
    }

    public void showLayoutPanel(ImageItem newItem, CropMask crop, Layer layer) {
        if (ImageMain.switchMenus)
            imageMain.showLayoutMenus();

        // The canvas and tab panel are removed, and the layout panel takes rows 3 to 5 of column
        // 1, the space both used before; showCanvas reverses this.
        remove(canvas);
        remove(tabPanel);

        layoutPanel.showItem(newItem, crop, layer);

        add(layoutPanel, "1,3,1,5");

        // The panel is revalidated and repainted because components were swapped in a container
        // that may already be showing.
        invalidate();
        validate();
        repaint();
    }

    /**
     Returns the templates panel.
     */
    public TemplatePanelBase getTemplatesPanel() {
        return templatesPanel;
    }

    public AlbumModel getCanvas() {
        return canvas;
    }

    public TemplateBrowser getSavedPanel() {
        return savedPanel;
    }

    public void showCanvas() {
        if (ImageMain.switchMenus)
            imageMain.showCanvasMenus();

        // Uses the same cells as layoutComponents, so the grid returns to its first arrangement.
        remove(layoutPanel);
        add(canvas, "1,3");
        add(tabPanel, "1,5");

        invalidate();
        validate();
        repaint();
    }

    public void onActivate() {
        layoutPanel.refresh();
    }

    /**
     Opens the import dialog, asking first to create a composite if none is open.
     */
    public void importPsd() {
        // With no composite open, the user must choose Create New Composite before the import
        // dialog is built.
        if (canvas.getComposite() == null) {
            String message = new StringBuffer("<html>Please create a new Composite Image, or open an <p>")
                .append("existing composite image, to import a Photoshop <p>")
                .append("file into.").toString();
            String[] options = {"Cancel", "Create New Composite"};
            // Only choosing Create New Composite (option 1) goes on: the import dialog opens and
            // tries to load a composite itself. Cancel or closing the window stops here.
            if (javax.swing.JOptionPane.showOptionDialog(this, message,
                        "Create Composite First",
                        javax.swing.JOptionPane.YES_NO_OPTION,
                        javax.swing.JOptionPane.WARNING_MESSAGE,
                        null, options, options[0]) != 1)
                return;
        }

        // The dialog's constructor shows it modally, so this call returns only after the dialog
        // closes or if it is never shown.
        new PsdImportDialog(canvas, getFrame(), imageMain);
    }

    /**
     Refreshes the main application.
     */
    public void refreshMain() {
        imageMain.refreshMain();
    }

    public JToolBar createToolBar() {
        //create toolbar
        JToolBar toolBar = new JToolBar();
        toolBar.setFloatable(false);
        return toolBar;
    }

    public void onStatusChanged(boolean editable) {
    }

    public void setGuideOptions(boolean allowGuideOptions, boolean rulersVis, boolean layerGuidesVis, boolean snapEnabled) {
        // Each option is turned on only when guide options are allowed and its own flag is set.
        // The matching main-menu check item gets the same value, so the canvas and the menu agree.
        canvas.setRulersVisible(allowGuideOptions && rulersVis);
        imageMain.rulersItem.setSelected((allowGuideOptions && rulersVis));

        canvas.setLayerGuidesVisible(allowGuideOptions && layerGuidesVis);
        imageMain.layerGuidesItem.setSelected((allowGuideOptions && layerGuidesVis));

        canvas.setSnapEnabled(allowGuideOptions && snapEnabled);
        imageMain.snapItem.setSelected((allowGuideOptions && snapEnabled));
    }

    public boolean closeIfPossible() {
        boolean closable = true;

        // The workspace is hidden only when the canvas allows it; otherwise it stays visible and
        // false is returned.
        if (canvas.canClose())
            setVisible(false);
        else
            closable = false;

        return closable;
    }

    public void setComposite(ImageProject composite) {
        // Kept so that refresh can reload the images panel from it.
        currentComposite = composite;

        // A null composite turns canvas editing off; any other value turns it on.
        if (composite == null)
            canvas.disableEditing();
        else
            canvas.enableEditing();

        imagesPanel.setComposite(composite);
        savedPanel.reset(composite, canvas);
        layoutPanel.setComposite(composite);
    }

    /**
     * This callback and the mouse and group callbacks below have empty bodies, so these events
     * cause no action here.
     */
    public void onCleared() {
    }

    public void onMousePressed(MouseEvent event) {
    }

    public void onMouseReleased(MouseEvent event) {
    }

    public void onMouseEntered(MouseEvent event) {
    }

    public void onMouseExited(MouseEvent event) {
    }

    public void groupChanged(ImageGroup group) {
    }

    public JFrame getFrame() {
        // The main application object serves as the frame for dialogs, the icon and the close
        // setting.
        return imageMain;
    }
}
