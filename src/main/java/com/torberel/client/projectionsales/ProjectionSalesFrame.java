package com.torberel.client.projectionsales;

import com.torberel.client.ImageMain;
import com.torberel.client.ImageProject;
import com.torberel.client.RegistrationManager2;
import com.torberel.client.ComponentHelper;
import com.torberel.client.CropMaskDialog;
import com.torberel.client.Order;
import com.torberel.client.ImageOrder;
import com.torberel.client.PrintPackage;
import com.torberel.client.album.flush.Album;
import com.torberel.client.album.flush.AbstractLayer;
import com.torberel.client.album.flush.AlbumPanelBase;
import com.torberel.client.album.flush.LayerContent;
import com.torberel.ui.GroupComboBox;
import com.torberel.utils.ImageItem;
import com.torberel.utils.PriceList;
import com.torberel.utils.DialogUtils;
import com.torberel.utils.IconLoader;
import com.torberel.utils.PrintSize;
import com.torberel.utils.AppSettings;
import com.torberel.utils.FontUtils;
import com.torberel.utils.CropMask;

import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;

/**
 * Full-screen window for projection sales: shows the current order at the
 * selected print size and lets the user set quantities.
 */
public class ProjectionSalesFrame extends AlbumPanelBase implements
		DocumentListener, FocusListener, MouseListener {

	// Colors
	public static final Color BLACK = Color.black;
	public static final Color WHITE = Color.white;

	// Panel Modes
	private static final int MODE_BLANK = 0;
	private static final int MODE_MAIN = 1;
	private static final int MODE_TEMPLATES = 2;

	// Orientations
	public static final int ORIENTATION_PORTRAIT = 0;
	public static final int ORIENTATION_LANDSCAPE = 1;

	// Panel Height
	private static final int TOP_BAR_HEIGHT = 30;
	private static final int TEMPLATE_PANEL_HEIGHT = AppSettings.isMac ? 220 : 205;

	private static final int INITIAL_MODE = MODE_BLANK;
	private static final int GAP = 10;

	public static final String TITLE = "Projection Sales Tool";

	// The current layer
	private AbstractLayer layer;
	private ImageItem order;
	private PrintSize selectedProduct;
	private ImageBrowser imageBrowser;
	private DisplayInfo displayInfo;
	private JPanel topPanel;
	private JPanel templatePanel;
	private GroupComboBox productSelector;
	private JLabel sizeLabel;
	private JLabel orderNameLabel;
	private JTextField orderField;
	private Order currentOrder;
	private int currentMode = MODE_MAIN;
	private int previousMode = -1;
	private boolean updatingOrderField = false;
	private boolean updatingSelection = false;
	private int orientation;

	public ProjectionSalesFrame(ImageMain main) {
		super(main, DeviceHelper.getScreenDevice(0));

	}

	public boolean canProceed() {
		return RegistrationManager2.isProjectionSalesRegistered();
	}

	protected boolean checkSettings(ImageMain main) {
		return RegistrationManager2.checkProjectionSalesDemo(main);
	}

	public void buildWindow() {

		if (!AppSettings.isMac)
			setIconImage(main.getIconImage());

		// Set properties
		this.setBackground(BLACK);

		// Do basics
		createMenus();
		// The session must hold at least one order. The image selected on the light table is shown
		// (openProjection requires one), else the first order.
		ImageItem[] orders = main.getProject().getOrderList().getOrders();
		ImageItem[] selected = main.getGroupPanel().getLightTable().getSelectedImages();
		order = selected != null && Arrays.asList(orders).contains(selected[0]) ? selected[0] : orders[0];
		orientation = orientationOf(order);

		// Create and set canvas
		canvas = new ProjectionCanvas(this, main);

		// Create layout panel
		layoutPanel = new LayoutPanel(this, main);

		// Create display settings
		displayInfo = new DisplayInfo(DeviceHelper.getScreenDevice(0));
		boolean settingsOk = displayInfo.isConfigured();
		// Unconfigured displays get defaults now; the settings dialog is offered after the window
		// is visible.
		if (!settingsOk)
			displayInfo.loadDefaults();

		// Other Inits
		currentOrder = canvas.getEditorContext().getProject().getCurrentOrder();

		// Create template Browser
		templateBrowser = new TemplateBrowser(this, main.getTemplateSource());
		imageBrowser = new ImageBrowser(this);

		// Initialize layout and build UI
		this.initLayout();

		// Create product selector
		productSelector = new GroupComboBox();
		productSelector.addItemListener(this);
		productSelector.setDefaultBackground(BLACK);
		productSelector.setDefaultForeground(WHITE);
		reloadProducts();

		// Create the various panels for this
		topPanel = buildTopPanel();
		templatePanel = buildTemplatePanel();

		// Show main mode
		this.currentMode = MODE_MAIN;
		showPanel(topPanel, TOP_BAR_HEIGHT);

		// Cover the whole screen
		this.setTitle(TITLE);
		Rectangle bounds = this.getGraphicsConfiguration().getBounds();
		this.setLocation((int) bounds.getX(), (int) bounds.getY());
		this.setSize((int) bounds.getWidth(), (int) bounds.getHeight());
		this.setUndecorated(true);
		this.getRootPane().setWindowDecorationStyle(JRootPane.NONE);

		// Prepare projection
		reloadProjection();
		// setOrder needs orderNameLabel from buildTopPanel and a selectedProduct from
		// reloadProducts.
		setOrder(order);
		selectProduct((PrintSize) productSelector.getSelectedItem());

		// Show
		this.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		this.setVisible(true);

		// Show settings tool
		if (!settingsOk) {
			DialogUtils
					.showMessage(
							this,
							"<html>In order to get images to display at the proper <p>size, you need to adjust the settings.",
							"Need To Adjust Settings", JOptionPane.WARNING_MESSAGE);
			if (displayInfo.showSettings(this)) {
				reloadProducts();
				applyProduct(selectedProduct, true);
			}
		}
	}

	/**
	 * Builds the whole content pane in a TableLayout. The canvas sits in the centre cell, between
	 * fill cells. A height of 0 means no bottom panel, and the size label then shows the product
	 * name.
	 */
	protected void showPanel(JPanel content, int height) {

		// Create panel
		double CLOSE_SIZE = 16;
		double[][] ds = {
				{ GAP, CLOSE_SIZE, TableLayout.FILL, TableLayout.PREFERRED,
						TableLayout.FILL, CLOSE_SIZE, GAP },
				{ GAP, CLOSE_SIZE, TableLayout.FILL, TableLayout.PREFERRED, 2 * GAP,
						TableLayout.FILL, height, GAP } };

		currentPanel = content;

		JPanel panel = new JPanel(new TableLayout(ds));
		panel.setBackground(BLACK);

		// Add close symbol
		JButton closeBtn = new JButton(IconLoader.getIcon("button_proj_close.gif"));
		closeBtn.setBorder(BorderFactory.createEmptyBorder());
		closeBtn.setBackground(BLACK);
		closeBtn.setFocusable(false);
		closeBtn.setActionCommand("close");
		closeBtn.addActionListener(this);
		panel.add(closeBtn, "5,1");

		// Add canvas
		panel.add(canvas, "3,3");

		// Add size label
		sizeLabel = new JLabel((height == 0) ? selectedProduct.toString() : "", JLabel.CENTER);
		sizeLabel.setForeground(WHITE);
		panel.add(sizeLabel, "1,4,5,4");

		// Add panel
		if (height != 0)
			panel.add(content, "1,6,5,6");

		// Set
		this.setContentPane(panel);
	}

	protected void setMode(int mode) {
		switchMode(mode, true);
	}

	/**
	 * An unknown mode, including the initial previousMode of -1, returns without changing
	 * anything. Only UI-driven switches record previousMode, so reopenPreview's rebuild keeps the
	 * mode that restoreMode returns to.
	 */
	protected void switchMode(int mode, boolean fromUI) {

		// Do custom behavior
		switch (mode) {
		case MODE_BLANK:
			showPanel(new JPanel(), 0);
			break;
		case MODE_MAIN:
			showPanel(topPanel, TOP_BAR_HEIGHT);
			break;
		case MODE_TEMPLATES:
			showPanel(templatePanel, TEMPLATE_PANEL_HEIGHT);
			break;
		default:
			return;
		}

		if (fromUI)
			previousMode = currentMode;

		// Set
		currentMode = mode;

		// Update product
		applyProduct(selectedProduct, true);
	}

	protected JPanel buildTopPanel() {

		// Create panel
		double[][] ds = { { GAP, 100, 20, TableLayout.PREFERRED, GAP, TableLayout.PREFERRED, 30, 120,
				TableLayout.FILL, 0.25, GAP }, { TableLayout.FILL } };
		JPanel panel = new JPanel(new TableLayout(ds));
		panel.setBackground(BLACK);

		// Add product selector
		panel.add(productSelector, "1,0");

		// Add order controls
		JLabel orderFieldLabel = new JLabel("Order:", JLabel.RIGHT);
		orderFieldLabel.setForeground(WHITE);
		orderField = new JTextField(5);
		orderField.setBackground(BLACK);
		orderField.setForeground(WHITE);
		orderField.setCaretColor(WHITE);
		orderField.setHorizontalAlignment(JTextField.CENTER);
		orderField.getDocument().addDocumentListener(this);
		orderField.addFocusListener(this);
		panel.add(orderFieldLabel, "3,0");
		panel.add(orderField, "5,0");

		// Add more options button
		JButton optionsBtn = new JButton(IconLoader
				.getIcon("button_proj_more_options.gif"));
		optionsBtn.setBorder(BorderFactory.createEmptyBorder());
		optionsBtn.setBackground(BLACK);
		optionsBtn.setActionCommand("options");
		optionsBtn.addActionListener(this);
		panel.add(optionsBtn, "7,0");

		// Add order name
		orderNameLabel = new JLabel(order.getName(), JLabel.RIGHT);
		orderNameLabel.setForeground(WHITE);
		panel.add(orderNameLabel, "9,0");

		// Return
		return panel;
	}

	public JPanel buildTemplatePanel() {
		double[][] ds = { { TableLayout.FILL }, { TableLayout.FILL } };

		JPanel panel = new JPanel(new TableLayout(ds));
		panel.setBackground(BLACK);

		JPanel imagePanel = new JPanel(new BorderLayout());
		imagePanel.add(imageBrowser, BorderLayout.CENTER);

		// Create tabbed pane
		JTabbedPane jTabbedPane = new JTabbedPane(JTabbedPane.LEFT) {
			@Override
			public void paint(Graphics g) {
				g.setColor(BLACK);
				g.fillRect(0, 0, getSize().width, getSize().height);
				super.paint(g);
			}
		};

		jTabbedPane.setBackground(null);

		// Add panels
		if (!AppSettings.isMac) {
			jTabbedPane.addTab("", IconLoader.getIcon("templates_v.gif"),
					templateBrowser);
			jTabbedPane.addTab("", IconLoader.getIcon("images_v.gif"), imagePanel);
		} else {
			jTabbedPane
					.addTab("", IconLoader.getIcon("templates.gif"), templateBrowser);
			jTabbedPane.addTab("", IconLoader.getIcon("images.gif"), imagePanel);
		}
		jTabbedPane.setOpaque(false);
		jTabbedPane.setBackground(BLACK);
		jTabbedPane.setBackgroundAt(0, BLACK);
		jTabbedPane.setBackgroundAt(1, BLACK);
		jTabbedPane.setForegroundAt(0, BLACK);
		jTabbedPane.setForegroundAt(1, BLACK);

		templateBrowser.setOpaque(true);
		templateBrowser.setBackground(BLACK);

		imagePanel.setOpaque(true);
		imagePanel.setBackground(BLACK);

		ComponentHelper.setOpaque(jTabbedPane, false);

		// Add and return
		panel.add(jTabbedPane, "0,0");
		return panel;
	}

	public void reloadProjection() {
		Album album = new ProjectionPageEditor(canvas.getEditorContext()
				.getProject(), (ProjectionCanvas) canvas);
		album.setName(order.getName());
		album.setWidth(((PrintSize) productSelector
				.getSelectedItem()).getWidth());
		album.setHeight(((PrintSize) productSelector
				.getSelectedItem()).getHeight());

		// Set to canvas
		canvas.setAlbum(album);
	}

	public void createMenus() {
		// Create menus
		editMenu = new JMenu("Edit");
		undoItem = new JMenuItem("Undo", KeyEvent.VK_Z);
		redoItem = new JMenuItem("Redo", KeyEvent.VK_Y);
		showRulerItem = new JCheckBoxMenuItem("Show Ruler");
		showLayerGuidesItem = new JCheckBoxMenuItem("Show Layer Guide Lines");
		showCustomGuidesItem = new JCheckBoxMenuItem("Show Custom Guide Lines");
		snapToGridItem = new JCheckBoxMenuItem("Enable Snap-To-Grid");
		addDefaultGuidesItem = new JMenuItem("Add Default Guide Lines");

		viewMenu = new JMenu("View");
		gridOptionsMenu = new JMenu("Grid Options");
		zoomMenu = new JMenu("Zoom Menu");
	}

	public void showTemplates(boolean enable) {
		// Show or hide
		if (enable)
			setMode(MODE_TEMPLATES);
		else
			setMode(MODE_MAIN);
	}

	/**
	 * Toggles between blank and the last mode. It does nothing while the settings dialog is
	 * showing.
	 */
	public void restoreMode() {
		if (!displayInfo.isShowingSettings())
			if (currentMode == MODE_BLANK)
				setMode(previousMode);
			else
				setMode(MODE_BLANK);
	}

	/**
	 * Rebuilds the product list without firing selectProduct. Items are fresh objects, so the
	 * previous selection is found again by its display text. Packages are left out. If the list
	 * ends up empty, selectedProduct becomes null.
	 */
	public void reloadProducts() {

		// Lock
		updatingSelection = true;

		// Clear
		productSelector.removeAllItems();

		// Get project and pricing table
		ImageProject project = canvas.getEditorContext().getProject();

		PriceList priceList = displayInfo.getPriceList();
		ArrayList sizes;

		if (priceList != null)
			sizes = priceList.getFilteredItems(false);
		else
			sizes = project.getAvailableSizes(true);

		// Add all sizes except packages, remembering the current selection
		PrintSize match = null;
		Iterator i = sizes.iterator();
		while (i.hasNext()) {
			PrintSize size = (PrintSize) i.next();
			// Exclude sizes that do not make sense for projection
			if (!(size instanceof PrintPackage)) {
				if (selectedProduct != null
						&& size.toString()
								.equals(
										selectedProduct.toString()))
					match = size;
				productSelector.addItem(size);
			}
		}

		// Select first one if the current one is gone
		if (match == null && productSelector.getItemCount() > 0)
			selectedProduct = (PrintSize) productSelector.getItemAt(0);
		else
			selectedProduct = match;
		productSelector.setSelectedItem(selectedProduct);

		// Unlock
		updatingSelection = false;
	}

	public void setOrder(ImageItem newOrder) {

		// Create layer if it is not already created
		boolean hFlip = false, vFlip = false;
		// A new layer covers the unit rectangle, so fitProduct's area factors start at 1.
		if (layer == null)
			layer = new AbstractLayer(canvas.getPage(),
					0, new Rectangle2D.Double(0, 0, 1, 1),
					canvas.getEditorContext().getProject(), BLACK);
		else {

			// Save flips
			if (layer.getContent() != null) {
				CropMask cMask = layer.getContent().getCropMask();
				if (cMask != null) {
					hFlip = cMask.isHorizontalFlip();
					vFlip = cMask.isVerticalFlip();
				}
			}

			// Already exists, remove from the page
			canvas.getPage().removeLayer(layer);
		}

		// Bounds for the layer
		LayerContent content = layer.getContent();
		if (content == null) {
			layer.createContent(new Rectangle2D.Double(0, 0, 1, 1));
			content = layer.getContent();
		}

		// Set order and restore flips
		order = newOrder;
		// Runs before the aspect is read, because applyQuantity sets the content's crop mask that
		// oCode comes from.
		applyFlips(hFlip, vFlip);

		// Scale mask
		double aspect = 0;
		int oCode = content.getCropMask().getOrientation();
		double w = selectedProduct.getWidth();
		double h = selectedProduct.getHeight();
		double max = 0;
		double min = 0;
		if (w > h) {
			min = h;
			max = w;
		} else if (h > w) {
			min = w;
			max = h;
		} else {
			min = w;
			max = h;
		}
		aspect = min / max;
		if (oCode == CropMask.HORIZONTAL)
			aspect = max / min;

		// Get aspect to choose from
		CropMask mask = content.getCropMask();
		if (mask != null)
			content.setCropMask(order.fitCropMask(mask, aspect, true));

		// Add content
		content.setImage(newOrder);

		// Add to canvas
		canvas.getPage().addLayer(layer);

		// Show order name on canvas
		((ProjectionCanvas) canvas).setOrderName(newOrder.getName());

		// Set name
		orderNameLabel.setText(newOrder.getName());

		// Refresh product display
		if (selectedProduct != null)
			applyProduct(selectedProduct, true);

	}

	public void setOrderAndLayer(ImageItem newOrder, AbstractLayer newLayer) {
		replaceLayer(newLayer);
		setOrder(newOrder);
	}

	public void selectProduct(PrintSize product) {
		applyProduct(product, false);
	}

	/**
	 * Lays out the canvas for the product and, only when the product object actually changes,
	 * swaps quantities. Objects are compared by identity, so forceSize re-lays out the same
	 * product without touching quantities.
	 */
	public synchronized void applyProduct(PrintSize product, boolean forceSize) {
		// Only if the product has changed
		if (selectedProduct != product || forceSize) {

			// Show that we are working on it
			this.setCursor(new Cursor(Cursor.WAIT_CURSOR));

			// Save current flip status
			boolean hFlip = false, vFlip = false;
			LayerContent lc = layer.getContent();
			if (lc != null) {
				lc.stopEditing();
				if (lc.getCropMask() != null) {
					hFlip = lc.getCropMask().isHorizontalFlip();
					vFlip = lc.getCropMask().isVerticalFlip();
				}
			}

			// Get panel height
			double panelHeight = this.currentPanel.getHeight();

			// Fit area
			double width = this.getWidth() - 20 - 16 * 2;
			double height = this.getHeight() - panelHeight - 40 - 16;
			Rectangle2D modArea = fitProduct(product, width, height);

			// Scale
			Rectangle2D fitArea = new Rectangle2D.Double(this.getX(), this.getY(),
					width, height);
			double factorZ = scaleToFit(modArea, fitArea);
			double percentZ = FontUtils.round(factorZ * 100, 0);

			// Change label
			String sText = "";
			// With no bottom panel (blank mode), the label also carries the product name. The
			// percentage appears only when the product had to shrink to fit.
			if (panelHeight == 0)
				sText += product;
			if (percentZ < 100)
				sText += ((panelHeight == 0) ? ", " : "")
						+ (String.valueOf((int) percentZ) + "%");
			sizeLabel.setText(sText);

			// Resize component to fit size
			canvas.setPreferredSize(new Dimension((int) modArea.getWidth(),
					(int) modArea.getHeight()));
			canvas.setSize(new Dimension((int) modArea.getWidth(),
					(int) modArea.getHeight()));
			canvas.setLocation((int) modArea.getX(), (int) modArea.getY());
			canvas.getPage().setWidth(modArea.getWidth());
			canvas.getPage().setHeight(modArea.getHeight());

			// Resize
			this.validate();
			this.repaint();
			canvas.refreshView();

			// Commit quantity to order and move to new quantities
			if (product != selectedProduct) {
				// Order matters: the quantity of the outgoing product is committed while
				// selectedProduct still points to it, then the new product's quantity and mask are
				// loaded, and only then is selectedProduct replaced.
				commitQuantity(selectedProduct);
				applyQuantity(product, hFlip, vFlip);
				refreshEditorState();
				selectedProduct = product;
			}

			// Select product and pass to all others
			((TemplateBrowser) templateBrowser).setProduct(product);
			imageBrowser.setProduct(product);

			// Guarded so the combo box's item event does not call selectProduct again.
			updatingSelection = true;
			productSelector.setSelectedItem(product);
			updatingSelection = false;

			// Hide cursor
			this.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		}

	}

	public boolean isHorizontalFlip() {
		boolean result = false;
		if (layer != null && layer.getContent() != null) {
			LayerContent content = layer.getContent();
			CropMask mask = content.getCropMask();
			if (mask != null)
				result = mask.isHorizontalFlip();
		}
		return result;
	}

	public boolean isVerticalFlip() {
		boolean result = false;
		if (layer != null && layer.getContent() != null) {
			LayerContent content = layer.getContent();
			CropMask mask = content.getCropMask();
			if (mask != null)
				result = mask.isVerticalFlip();
		}
		return result;
	}

	/**
	 * Returns 1 when the ratio is above 1, 2 when below, and 3 when exactly 1.
	 */
	protected int computeAspectCode() {
		// Classify the aspect ratio of the projection canvas
		double v = ((ProjectionCanvas) canvas).getAspectRatio();
		return (v > 1) ? 1 : v < 1 ? 2
				: 3;

	}

	protected int aspectCodeOf(ImageItem item) {
		// Classify the aspect ratio of the given order
		double v = item.getAspectRatio();
		return (v > 1) ? 1 : v < 1 ? 2
				: 3;
	}

	/**
	 * A ratio of exactly 1 maps to ORIENTATION_PORTRAIT.
	 */
	protected int orientationOf(ImageItem item) {
		return (item.getAspectRatio() >= 1) ? ORIENTATION_PORTRAIT
				: ORIENTATION_LANDSCAPE;
	}

	public int getOrientation() {
		return orientation;
	}

	/**
	 * Values other than the two orientation constants, and the current orientation, are ignored.
	 */
	public void setOrientation(int orientation) {
		if (orientation != this.orientation
				&& (orientation == ORIENTATION_PORTRAIT || orientation == ORIENTATION_LANDSCAPE)) {
			this.orientation = orientation;
			applyProduct(selectedProduct, true);
		}
	}

	/**
	 * Returns the product's size in screen pixels, centred in maxWidth x maxHeight. Product units
	 * are converted through the display's reference size and its pixel count. The layer area is a
	 * fraction of the page, so its reciprocal enlarges the result: an area 0.5 wide doubles the
	 * width. A zero, negative or NaN area is treated as 1.
	 */
	protected Rectangle2D fitProduct(PrintSize product, double maxWidth,
			double maxHeight) {

		// Figure out width and height of the current modifiable area
		// relative to the size of the underlying image
		Rectangle2D currentArea = layer.getArea();
		double cWidth = currentArea.getWidth();
		double cHeight = currentArea.getHeight();
		if (cWidth <= 0 || Double.isNaN(cWidth))
			cWidth = 1;
		if (cHeight <= 0 || Double.isNaN(cHeight))
			cHeight = 1;
		double cfWidth = 1 / cWidth;
		double cfHeight = 1 / cHeight;

		// Presize and prelocation
		double pWidth = 0;
		double pHeight = 0;
		double pX = 0;
		double pY = 0;

		// Horizontal and Vertical
		if (orientation == ORIENTATION_PORTRAIT) {

			// Convert product dimensions to screen pixels using the
			// display reference sizes (width and height swapped)
			pWidth = product.getHeight()
					/ displayInfo.getReferenceHeight()
					* displayInfo.getReferenceHeightPixels()
					* cfWidth;
			pHeight = product.getWidth()
					/ displayInfo.getReferenceWidth()
					* displayInfo.getReferenceWidthPixels()
					* cfHeight;
			pX = (maxWidth - pWidth) / 2;
			pY = (maxHeight - pHeight) / 2;

		} else {

			// Convert product dimensions to screen pixels using the
			// display reference sizes
			pWidth = product.getWidth()
					/ displayInfo.getReferenceWidth()
					* displayInfo.getReferenceWidthPixels()
					* cfWidth;
			pHeight = product.getHeight()
					/ displayInfo.getReferenceHeight()
					* displayInfo.getReferenceHeightPixels()
					* cfHeight;
			pX = (maxWidth - pWidth) / 2;
			pY = (maxHeight - pHeight) / 2;
		}

		// Return rectangle
		return new Rectangle2D.Double(pX, pY, pWidth, pHeight);

	}

	/**
	 * Only shrinks, never enlarges. If inner sticks out of outer anywhere, inner is scaled by the
	 * smaller of the two ratios and recentred in outer. Inner is modified in place. Example:
	 * 2000x1000 inside 1868x994 gives min(0.934, 0.994) = 0.934.
	 */
	public double scaleToFit(Rectangle2D inner, Rectangle2D outer) {
		double factor = 1;
		if (inner.getX() < outer.getX()
				|| inner.getX() + inner.getWidth() > outer.getX()
						+ outer.getWidth()
				|| inner.getY() < outer.getY()
				|| inner.getY() + inner.getHeight() > outer.getY()
						+ outer.getHeight()) {
			factor = Math.min(factor, Math.min(outer.getWidth()
					/ inner.getWidth(), outer.getHeight() / inner.getHeight()));
			double newWidth = inner.getWidth() * factor;
			double newHeight = inner.getHeight() * factor;
			inner.setRect(outer.getX() + (outer.getWidth() - newWidth) / 2,
					outer.getY() + (outer.getHeight() - newHeight) / 2,
					newWidth, newHeight);
		}

		// Return factor
		return factor;
	}

	/**
	 * Horizontal and vertical flips are exclusive: turning one on clears the other.
	 */
	public void setHorizontalFlip(boolean horizontalFlip, Object source) {

		// Get layer and crop mask
		LayerContent content = layer.getContent();
		CropMask mask = content.getCropMask();

		// Disable vertical flip if already set
		if (horizontalFlip && mask.isVerticalFlip())
			mask.setVerticalFlip(false);

		// Set
		mask.setHorizontalFlip(horizontalFlip);

		// Repaint
		this.setCursor(new Cursor(Cursor.WAIT_CURSOR));
		content.refresh();
		// Flip mask
		refreshViews(mask, source);
		this.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
	}

	public void setVerticalFlip(boolean verticalFlip, Object source) {

		// Get layer and crop mask
		LayerContent content = layer.getContent();
		CropMask mask = content.getCropMask();

		// Disable horizontal flip if already set
		if (verticalFlip && mask.isHorizontalFlip())
			mask.setHorizontalFlip(false);

		// Set
		mask.setVerticalFlip(verticalFlip);

		// Repaint
		this.setCursor(new Cursor(Cursor.WAIT_CURSOR));
		content.refresh();
		// Flip mask
		refreshViews(mask, source);
		this.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
	}

	/**
	 * The browser that caused the change is skipped, so it is not told about its own flip again.
	 */
	private void refreshViews(CropMask mask, Object source) {

		if (source != templateBrowser)
			((TemplateBrowser) templateBrowser).setFlips(mask.isHorizontalFlip(),
					mask.isVerticalFlip());

		if (source != imageBrowser)
			imageBrowser.setFlips(mask.isHorizontalFlip(), mask.isVerticalFlip());
	}

	/**
	 * The old layer is disposed only when it is really being replaced. Passing the current layer
	 * keeps it alive.
	 */
	public synchronized void replaceLayer(AbstractLayer newLayer) {
		// Get layer and remove
		if (layer != newLayer) {
			layer.dispose();
			layer = newLayer;
		}
	}

	/**
	 * Removes the current crop mask from the image when there is no image order or the mask has no
	 * quantity of any size in it. Masks created only for display therefore do not stay with the
	 * image, while a mask still ordered at another size keeps its prints.
	 */
	public void commitQuantity(PrintSize product) {

		// Check if there is something to update
		if (layer != null) {

			// Drop the mask when the product has no quantity
			LayerContent content = layer.getContent();
			ImageOrder iOrder = currentOrder.getImageOrder(order);
			if (content != null && content.getCropMask() != null)
				if (iOrder == null
						|| iOrder.countForCrop(content.getCropMask()) <= 0) {
					order.removeMask(content.getCropMask());
					order.update();
				}
		}

	}

	public void applyFlips(boolean hFlip, boolean vFlip) {
		applyQuantity(selectedProduct, hFlip, vFlip);
	}

	/**
	 * Loads the stored quantity for the product into the order field, showing 0 when none exists.
	 * If the order has no mask for the product, one is created and added to the order, so the
	 * canvas always has a mask to show.
	 */
	private void applyQuantity(PrintSize product, boolean hFlip, boolean vFlip) {

		LayerContent content = layer.getContent();

		// Find quantity and get flip state
		ImageOrder.Qty adjQty = findQuantity(product);
		int newQty = 0;
		CropMask newMask = null;
		if (adjQty != null) {
			newQty = adjQty.quantity;
			newMask = adjQty.crop;
		}

		// Update order field
		updatingOrderField = true;
		orderField.setText(String.valueOf(newQty));
		updatingOrderField = false;

		// Apply mask
		if (newMask == null) {
			newMask = order.createCropMask(product.getId(), 1,
					currentOrder.getDefaultOption(),
					(orientation == ORIENTATION_PORTRAIT));
			newMask.setContent(content);
			order.updateCropMask(newMask);
		}

		// Update flips
		newMask.setHorizontalFlip(hFlip);
		newMask.setVerticalFlip(vFlip);
		content.setCropMask(newMask);

	}

	private ImageOrder.Qty findQuantity(PrintSize product) {

		// Get order
		ImageOrder iOrder = currentOrder.getImageOrder(order);
		if (iOrder == null)
			return null;

		// Get quantity
		return iOrder.findQtyForSize(product, 1);
	}

	/**
	 * Flips are read before the layer is disposed. A null layer makes setOrder build a fresh one.
	 */
	public synchronized void reloadOrder() {

		// Flips
		boolean hFlip = isHorizontalFlip();
		boolean vFlip = isVerticalFlip();

		// Get layer and remove
		if (layer != null) {
			layer.dispose();
			layer = null;
		}

		// Reload
		reloadProjection();
		setOrder(order);

		// Flips
		applyFlips(hFlip, vFlip);
	}

	public void actionPerformed(ActionEvent evt) {

		// Get action command
		String command = evt.getActionCommand();
		if ("settings".equals(command)) {
			if (displayInfo.showSettings(this)) {
				reloadProducts();
				applyProduct(selectedProduct, true);
			}
		} else if ("options".equals(command)) {
			showTemplates(true);
			applyProduct(selectedProduct, true);
		} else if ("close".equals(command))
			this.dispose();
	}

	/**
	 * JComboBox sends both a deselect and a select event. The second call finds the same product
	 * and is skipped by applyProduct. Events before a page exists, or during guarded updates, are
	 * ignored.
	 */
	public void itemStateChanged(ItemEvent evt) {

		// Do we need to refresh layout
		if (evt.getSource() == productSelector
				&& canvas.getPage() != null && !updatingSelection)
			selectProduct((PrintSize) productSelector
					.getSelectedItem());

		// Repaint
		canvas.invalidate();
		canvas.validate();
		canvas.repaint();
	}

	/**
	 * Selecting all lets a typed number replace the current quantity.
	 */
	public void focusGained(FocusEvent evt) {

		// Order field
		if (evt.getSource() == orderField)
			orderField.selectAll();
	}

	public void focusLost(FocusEvent evt) {
	}

	public void mousePressed(MouseEvent evt) {
		this.requestFocusInWindow();
	}

	public void mouseReleased(MouseEvent evt) {
	}

	public void mouseClicked(MouseEvent evt) {
	}

	public void mouseEntered(MouseEvent evt) {
	}

	public void mouseExited(MouseEvent evt) {
	}

	/**
	 * Changing the index fires itemStateChanged, which applies the product. There is no wrap at
	 * the ends, and with nothing selected (-1) the first item is chosen.
	 */
	public void selectNextProduct() {
		int index = productSelector.getSelectedIndex();
		if (index < productSelector.getItemCount() - 1)
			productSelector.setSelectedIndex(index + 1);
	}

	public void selectPreviousProduct() {
		int index = productSelector.getSelectedIndex();
		if (index > 0)
			productSelector.setSelectedIndex(index - 1);
	}

	/**
	 * Always returns true.
	 */
	public synchronized boolean commitChanges() {
		commitQuantity(selectedProduct);
		refreshEditorState();
		canvas.savePage(canvas.getPage());
		main.getProject().refresh(false);
		return true;
	}

	/**
	 * Quantities and the page are saved before the window is torn down. The close button goes
	 * through here as well.
	 */
	public void dispose() {

		// Commit changes before closing
		commitChanges();

		// Call super
		super.dispose();
	}

	public DisplayInfo getDisplayInfo() {
		return displayInfo;
	}

	public ImageItem getOrder() {
		return order;
	}

	public PrintSize getProduct() {
		return selectedProduct;
	}

	public int getDefaultMode() {
		return MODE_MAIN;
	}

	public void onLayoutChanged() {
	}

	/**
	 * Replaces the whole content pane. The layout panel spans table cells 2-4 by 1-5 of the pane
	 * that showPanel built. reopenPreview restores the normal view.
	 */
	public void showPreview(ImageItem order, CropMask mask, LayerContent content) {

		// Set visible
		Container container = this.getContentPane();
		container.removeAll();

		// Prepare
		layoutPanel.showItem(order, mask, content);

		// Show in the central area that is not currently used
		container.add(layoutPanel, "2,1,4,5");

		// Refresh
		container.invalidate();
		container.validate();
		container.repaint();
	}

	public void reopenPreview() {

		// Rebuild the content pane for the current mode
		this.getContentPane().removeAll();
		switchMode(currentMode, false);

		// Refresh
		refreshViews(layer.getContent().getCropMask(), this);
		refreshEditorState();

	}

	/**
	 * Refits the product to the new window size.
	 */
	public void componentResized(ComponentEvent evt) {
		applyProduct(selectedProduct, true);
		canvas.refreshView();
	}

	public void changedUpdate(DocumentEvent e) {
		scheduleOrderUpdate(e);
	}

	public void insertUpdate(DocumentEvent e) {
		scheduleOrderUpdate(e);
	}

	public void removeUpdate(DocumentEvent e) {
		scheduleOrderUpdate(e);
	}

	/**
	 * The text is read and rewritten later on the event thread, because a Swing Document cannot be
	 * changed from inside its own listener callback. The updatingOrderField flag stops
	 * programmatic setText calls from being handled as user edits; it is read when the text
	 * changes, as those calls reset it before the task runs, and again in the task, which the
	 * Invalid Entry message's wait may run.
	 */
	private void scheduleOrderUpdate(final DocumentEvent e) {

		final boolean programmatic = updatingOrderField;
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {

				// Check if we have to update order
				Document doc = e.getDocument();
				if (doc == orderField.getDocument()
						&& !programmatic && !updatingOrderField) {
					int newVal = 0;
					try {

						// Retrieve and update
						String orderQty = orderField.getText();
						// An empty field counts as 0 and is written back, so clearing the field
						// sets the quantity to zero.
						if (orderQty == null || orderQty.equals("")) {
							orderQty = "0";
							updatingOrderField = true;
							orderField.setText(orderQty);
							updatingOrderField = false;
						}

						newVal = Integer.parseInt(orderQty);

						// Check
						if (newVal < 0)
							throw new NumberFormatException();

						// Attempt to update
						LayerContent content = layer.getContent();
						if (content != null) {
							CropMask mask = content.getCropMask();
							currentOrder.setQuantity(order, mask,
									selectedProduct, newVal);
							refreshEditorState();
						}

					} catch (NumberFormatException e) {

						// Turn off updating, show error message
						// and turn back on
						updatingOrderField = true;
						JOptionPane
								.showMessageDialog(
										ProjectionSalesFrame.this,
										"Please only use whole numbers greater than or equal to zero.",
										"Invalid Entry",
										JOptionPane.WARNING_MESSAGE);

						// Restore value
						CropMask mask = layer.getContent().getCropMask();
						orderField.setText(String
								.valueOf(currentOrder.getQuantity(
												order, mask,
												selectedProduct)));
						updatingOrderField = false;
					}
				}
			}
		});
	}

	private void refreshEditorState() {
		CropMaskDialog editor = canvas.getEditorContext().getMaskDialog();
		// Until Edit/Order has shown an image there is nothing in it to refresh; it reads the order
		// when it opens.
		if (editor.getImageItem() == null)
			return;
		editor.getImagePanel().reload();
		editor.getMaskPanel().update();
		editor.refreshMasks();
		editor.refreshOrders();
		editor.refreshAll();
	}

}
