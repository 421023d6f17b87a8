/*
 * Shows one row for each print size returned by the project's getAvailableSizesFor, with a
 * quantity text field, a description and an optional price, and keeps those fields in step with an
 * order calculator for the current image and crop mask. setOrder builds the rows and the
 * fieldsByItem map. setCropView and refreshFields then read quantities from the calculator, colour
 * ordered fields yellow and lock sizes whose aspect ratio differs from what the crop already
 * holds. Clicking or typing in a field calls selectItem, which refits the crop mask to that size
 * and installs a crop tool on the dialog's display pane. Typed edits are deferred with
 * invokeLater, checked against resolution and quantity multiples, stored with setQuantity, and
 * then updateOrder adjusts lab services. The suppressEvents, docUpdating and textEditPending flags
 * stop field text that the code writes itself from re-entering that path.
 */
package com.torberel.client;

import com.torberel.utils.AppSettings;
import com.torberel.utils.CropMask;
import com.torberel.utils.DialogUtils;
import com.torberel.utils.FontUtils;
import com.torberel.utils.ImageItem;
import com.torberel.utils.PrintSize;
import com.torberel.utils.order.OrderManager;
import com.torberel.utils.order.OrderOption;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.Scrollable;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.JTextComponent;

import info.clearthought.layout.TableLayout;

public class QuantityPanel extends JPanel implements Scrollable {

    /**
     * Maps each PrintSize row to its quantity field. setOrder rebuilds it, and refreshFields,
     * markValidity and CropTypeOrder walk it. Those walks follow Hashtable key order, not the
     * order of the rows on screen.
     */
    protected Hashtable fieldsByItem = new Hashtable();

    private JScrollPane scrollPane = null;
    private CropMask cropView = null;
    public TableLayout layout;
    protected ImageItem imageData = null;
    /**
     * Price labels keyed by their row number as a string ("1", "2", ...), so refreshHeader can add
     * them back to column 3 of the same rows without rebuilding them.
     */
    private Hashtable priceLabels = new Hashtable();
    protected Order calculator = null;
    /**
     * Set while refreshFields, refreshFieldsNoSelect and setImageData run, so that the text and
     * colour changes they make are ignored by the document listener and by selectItem.
     */
    private boolean suppressEvents = false;
    /**
     * Raised around setText calls inside the deferred edit handler, so that rewriting a field to
     * an adjusted quantity does not queue another edit.
     */
    private boolean docUpdating = false;
    /**
     * True from the moment a document change queues its runnable until that runnable ends.
     * Document events in that window are dropped, and refreshFieldsNoSelect leaves focusedField
     * and its selection alone.
     */
    private boolean textEditPending = false;
    /**
     * Created on the first orderCropType call and reused afterwards.
     */
    private CropTypeOrder cropTypeOrder = null;
    private ImageProject project = null;
    // crop types: 1 horizontal, 2 vertical, 3 square
    private int cropType = CropMask.HORIZONTAL;
    private CropMaskDialog frame = null;
    /**
     * Largest aspect-ratio gap that still counts as the ratio already ordered. For example, 1.5
     * against 1.505 differs by 0.005 and the field stays editable, while 1.5 against 1.25 differs
     * by 0.25 and the field is locked.
     */
    private static final double tolerance = 0.01;
    /**
     * Holds this panel so that the anonymous focus listener can reach the panel's fields.
     */
    public QuantityPanel self = null;

    /**
     * The size that selectItem last applied. When a package was replaced, this is the project's
     * package rather than the one passed in. setOrder and reapplyLastItem select it again.
     */
    public PrintSize lastItem = null;
    /**
     * Size of the previous typed edit. The edit handler compares aspect ratios with it to decide
     * whether to reset the crop before storing a new quantity.
     */
    private PrintSize lastEdited = null;
    /**
     * Text a field held when it gained focus in crop mode 2 (or when saveFocusedText ran). It is
     * put back if the user declines to clear an album image's quantity.
     */
    private String savedText = "";
    /**
     * Field last pressed with the mouse. focusGained pulls focus back to it, and refreshFields
     * selects its text and then clears it.
     */
    private JTextField focusedField = null;
    private OrderManager orderManager = OrderManager.getDefault();

    public OrderManager getOrderManager() {
        return orderManager;
    }
    
    /**
     * Requires createScrollPane to have run, because the viewport is emptied while the rows are
     * rebuilt with the new manager's sizes and the panel is added back afterwards. Fields are
     * refreshed only once both an image and a crop view are known.
     */
    public void setOrderManager(OrderManager orderManager) {
        this.scrollPane.getViewport().removeAll();
        this.orderManager = orderManager;
        this.setOrder(this.project);
        if (imageData != null && cropView != null) {
            this.refreshFields();
        }
        this.scrollPane.getViewport().add(this);
        this.scrollPane.getViewport().revalidate();
        this.repaint();
    }
    
    /**
     * Does the same as setOrderManager but leaves the scroll pane untouched, so it can be called
     * before createScrollPane.
     */
    public void setOrderWithManager(ImageProject project, OrderManager orderManager) {
        this.orderManager = orderManager;
        this.setOrder(project);
        if (imageData != null && cropView != null) {
            this.refreshFields();
        }
        this.repaint();        
    }

    public QuantityPanel(CropMaskDialog frame) {
        self = this;
        this.frame = frame;
        // Columns are a 3 px margin, a 27 px quantity column, a filling description column, a
        // preferred-width price column and a zero-width spacer. Rows are a 4 px top margin, a fill
        // row and a 4 px bottom margin, and setOrder inserts the 22 px size rows between them.
        double sizes[][] = {{3, 27, TableLayout.FILL, TableLayout.PREFERRED, 0}, {4, TableLayout.FILL, 4}};

        layout = new TableLayout(sizes);
        this.setBackground(Color.white);
        this.setLayout(layout);
    }

    /**
     * Rebuilds every row from the project's available sizes for the current order manager. A null
     * project leaves the panel empty with a 22 px preferred height.
     */
    public void setOrder(ImageProject project) {
        this.project = project;

        removeAll();
        fieldsByItem.clear();

        int row = 1;

        Color lightGray = new Color(240, 240, 240);

        if (project != null) {
            ArrayList availableSizes = project.getAvailableSizesFor(true, this.orderManager);
            // Reversed, so the rows appear in the opposite order to the list the project returns.
            Collections.reverse(availableSizes);

            // Row 0 is the top margin, so sizes start at row 1. The loop increments row after each
            // size, so with 5 sizes row ends at 6.
            for (Iterator iter = availableSizes.iterator(); iter.hasNext(); row++) {
                PrintSize item = (PrintSize) iter.next();

                // Inserting at index row pushes the fill row and the bottom margin down, so each
                // new size row sits just above them.
                layout.insertRow(row, 22);

                JLabel descLabel = new JLabel(item.toString());

                // TableLayout constraints are written as "column,row". Descriptions go in column 2
                // and quantity fields in column 1.
                add(descLabel, "2," + String.valueOf(row));

                JTextField qtyfield = new JTextField();
                descLabel.setLabelFor(qtyfield);

                qtyfield.addFocusListener(createFocusListener(item, qtyfield));

                qtyfield.getDocument().addDocumentListener(createDocumentListener(item, qtyfield));

                qtyfield.addMouseListener(createMouseListener(item, qtyfield));

                // Final copies so the anonymous key listener can reach this row's field and size.
                final JTextField field = qtyfield;
                final PrintSize ref = item;

                qtyfield.addKeyListener(new KeyAdapter() {

                    public void keyPressed(KeyEvent e) {
                        // Only editable fields move the crop on a key press. A field locked by
                        // refreshFields leaves the current selection as it is.
                        if (field.isEditable()) {
                            selectItem(ref);
                        }
                    }
                });

                qtyfield.setHorizontalAlignment(JTextField.CENTER);

                add(qtyfield, "1," + row);

                this.fieldsByItem.put(item, qtyfield);

                // The price label is built and stored even when prices are hidden, so that
                // refreshHeader can add it later.
                JLabel priceLabel = new JLabel("$" + item.getPrice());
                this.priceLabels.put(String.valueOf(row), priceLabel);
                if (AppSettings.showPrices()) {
                    this.add(priceLabel, "3," + row);
                }

                JLabel spacer = new JLabel();
                this.add(spacer, "4," + row);

                // Odd rows get the light gray stripe. The labels must be opaque for their
                // background colour to be painted.
                if (row % 2 != 0) {
                    priceLabel.setBackground(lightGray);
                    descLabel.setBackground(lightGray);
                    spacer.setBackground(lightGray);
                    priceLabel.setOpaque(true);
                    descLabel.setOpaque(true);
                    spacer.setOpaque(true);
                } else {
                    priceLabel.setOpaque(false);
                    descLabel.setOpaque(false);
                    spacer.setOpaque(false);
                }
            }

            // Restores the previous selection after a rebuild. On the first build lastItem is
            // null, and selectItem returns at once.
            selectItem(lastItem);
        }

        // Preferred height is row * 22. For example, 5 sizes leave row at 6, giving 132 px, which
        // covers the 22 px rows plus the margins. The width of 10 does not matter because the
        // panel tracks the viewport width.
        this.setPreferredSize(new Dimension(10, row * 22));

        this.invalidate();
        this.validate();

        // Lays the rows out at once rather than waiting for the next validation pass, so that row
        // bounds are right for scrolling straight away.
        layout.layoutContainer(this);
        this.repaint();
    }

    /**
     * Must run before setOrderManager or refreshHeader, both of which use scrollPane. The scroll
     * pane wraps this panel directly.
     */
    public JScrollPane createScrollPane() {
        scrollPane = new JScrollPane(this);
        scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        scrollPane.setBackground(Color.white);

        JLabel colHead = new JLabel(buildHeaderText());

        colHead.setHorizontalAlignment(JLabel.LEFT);
        colHead.setBackground(Color.white);

        return scrollPane;
    }

    /**
     * Returns true as soon as any quantity field owns focus, and false when there are no rows.
     */
    public boolean hasFieldFocus() {
        boolean hasFocus = false;

        for (Iterator iter = this.fieldsByItem.entrySet().iterator(); iter.hasNext();) {
            JTextField element = (JTextField) ((Map.Entry) iter.next()).getValue();

            if (element.hasFocus()) {
                hasFocus = true;
                break;
            }
        }

        return hasFocus;
    }

    /**
     * Puts a new column header on the scroll pane. Then either re-adds the stored price labels to
     * rows 1 through the size count of project.getAvailableSizes(true), right-aligned and centred,
     * or removes every stored label. Requires a project and a scroll pane.
     */
    public void refreshHeader() {
        JLabel colHead = new JLabel(buildHeaderText());

        scrollPane.setColumnHeaderView(colHead);
        if (AppSettings.showPrices()) {
            //add the price labels back in
            for (int i = 1; i <= project.getAvailableSizes(true).size(); i++) {
                String key = String.valueOf(i);
                JLabel priceLabel = (JLabel) this.priceLabels.get(key);
                this.add(priceLabel, "3, " + i + ", r, c");
            }
        } else {
            //remove the price labels
            Iterator iter = priceLabels.keySet().iterator();

            while (iter.hasNext()) {
                JLabel element = (JLabel) this.priceLabels.get(iter.next());
                this.remove(element);
            }
        }

        this.invalidate();
        this.repaint();
    }

    private String buildHeaderText() {
        String headLine = "";

        if (AppSettings.showPrices()) {
            headLine = "  Quantity            Description         Price";

            if (AppSettings.compactHeaders) {
                headLine = "  Quantity        Description       Price";
            }
        } else {
            headLine = "  Quantity            Description";

            if (AppSettings.compactHeaders) {
                headLine = "  Quantity        Description";
            }
        }

        // the column header is currently left empty
        return "";
    }

    /**
     * Refresh the crop view of the currently selected item
     *
     */
    public void selectItem(PrintSize item) {
        // Returns early while fields are being refreshed, for a null item (such as the first
        // setOrder) or with no project. Past this point cropView and frame must be set.
        if (suppressEvents || item == null || project == null) {
            return;
        }

        // Gets the dialog's display pane, which receives the new crop tool for the selected size.
        final CropMaskDialog.ImageDisplayPane pane = frame.getDisplayPane();
        PrintSize selected = item;

        // The orientation of the current crop before any refit. Every package member and single
        // size is refitted against it.
        int crop = cropView.getOrientation();

        // A package is replaced by the project's package of the same name (kept when the project
        // has none), and each of its member sizes gets a crop tool.
        if (selected instanceof PrintPackage) {
            String name = selected.getName();
            PrintPackage pack = project.findFolioByName(name);

            if (pack != null) {
                selected = pack;
            }

            cropView.setSizeName(selected.getName());

            AlbumCropTool mainTool = null;
            ArrayList moreTools = new ArrayList();
            PrintCropTool tempTool = null;
            PrintPackage pack2 = (PrintPackage) selected;

            for (Iterator iter = pack2.getSizeQuantities().keySet().iterator(); iter.hasNext();) {
                PrintSize element = (PrintSize) iter.next();
                // Copies the crop rectangle before refitting for this member. The copy is put back
                // at the end of each pass, so every member is fitted from the same starting
                // rectangle rather than from the previous member's shape.
                Rectangle2D.Double currRect = new Rectangle2D.Double(cropView.getCropRect().getX(), cropView.getCropRect().getY(), cropView.getCropRect().getWidth(), cropView.getCropRect().getHeight());

                //alter crop now
                applyCropOn(element, crop, this.cropView);

                // The first member whose aspect ratio equals the package's exactly gets the
                // AlbumCropTool. Later members, and any member with a different ratio, get a
                // PrintCropTool collected in moreTools.
                if (pack2.getAspectRatio() != element.getAspectRatio() || mainTool != null) {
                    tempTool = new PrintCropTool(pane, cropView, frame, element.getAspectRatio());

                    moreTools.add(tempTool);
                } else {
                    mainTool = new AlbumCropTool(pane, cropView, frame, element.getAspectRatio(), pack2);
                }

                cropView.setCrop(currRect);
            }

            // At least one member must share the package's aspect ratio, otherwise mainTool is
            // still null here.
            mainTool.setExtraTools(moreTools);

            // The extra tools are attached to the main tool before it is installed on the pane, so
            // the pane receives the whole set at once.
            mainTool.attachTools();
            pane.setTool(mainTool);
        } else {
            cropView.setSizeName(item.getName());

            // A single size refits the dialog's current mask with zoom handling. The plain
            // PrintCropTool is created with a ratio of 1.0.
            applyCropMode(selected, crop);

            pane.setTool(new PrintCropTool(pane, cropView, frame, 1.0));
        }

        lastItem = selected;
        // The dialog redraws the crop, its controls and the order display after every successful
        // selection.
        frame.updateCropView();
        frame.updateControls();
        frame.updateOrderDisplay();
    }

    /**
     * Refits the crop of the dialog's current mask to newItem's aspect ratio within the rotated
     * image size. Horizontal and vertical modes fit in that direction and record the resulting
     * orientation in cropType. Square mode with a non-square item and a remembered non-square
     * cropType refits in the remembered direction and restores it. Every other case, including
     * square items, fits horizontally.
     */
    private void applyCropMode(PrintSize newItem, int crop) {
        double zoom = frame.getZoom();
        Rectangle2D currentCrop = frame.getCurrentMask().getCropRect();

        if (crop == CropMask.HORIZONTAL) {
            this.cropView.setCrop(CropMask.fitHorizontal(currentCrop,
                    newItem.getAspectRatio(),
                    this.imageData.getRotatedSize()));

            this.cropType = cropView.getOrientation();
        } else if (crop == CropMask.VERTICAL) {
            this.cropView.setCrop(CropMask.fitVertical(currentCrop,
                    newItem.getAspectRatio(),
                    this.imageData.getRotatedSize()));

            this.cropType = cropView.getOrientation();
        } else if (crop == CropMask.SQUARE && newItem.getAspectRatio() != 1d && this.cropType != CropMask.SQUARE) {
            if (cropType == CropMask.HORIZONTAL) {
                this.cropView.setCrop(CropMask.fitHorizontal(currentCrop,
                        newItem.getAspectRatio(),
                        this.imageData.getRotatedSize()));

                this.cropView.setOrientation(this.cropType);
            } else {
                this.cropView.setCrop(CropMask.fitVertical(currentCrop,
                        newItem.getAspectRatio(),
                        this.imageData.getRotatedSize()));

                this.cropView.setOrientation(this.cropType);
            }
        } else {
            this.cropView.setCrop(CropMask.fitHorizontal(currentCrop,
                    newItem.getAspectRatio(),
                    this.imageData.getRotatedSize()));
        }

        boolean scaleChange = false;

        // scaleChange marks a crop orientation opposite to the image's shape. For example, a
        // horizontal crop on a portrait image of ratio 0.75, or a vertical crop on a landscape
        // image of ratio 1.5.
        if ((crop == CropMask.HORIZONTAL && this.imageData.getAspectRatio() < 1d) || (crop == CropMask.VERTICAL && this.imageData.getAspectRatio() > 1d)) {
            scaleChange = true;
        }

        // Zoom is reapplied unless the orientation is opposite to the image and the zoom is 0.99
        // or less. For example, a vertical crop on a 1.5 image at zoom 0.8 keeps the refitted crop
        // as it is. A locked zoom always reapplies.
        if (this.cropView.isZoomLocked() || (!scaleChange) || (scaleChange && zoom > .99)) {
            CropMask.applyZoom(this.cropView.getPixelCrop(this.imageData.getRotatedSize()),
                    zoom,
                    this.frame.getDisplayPane().getViewSize(),
                    this.cropView,
                    false);
        }
    }

    /**
     * Refits targetCrop from its own rectangle, with no zoom step, and is used for package
     * members. Horizontal and vertical behave as in applyCropMode. Other modes use the dialog's
     * crop type when it is not -1. If it is -1, they follow the image's shape: a ratio of 1.0 or
     * more (so a square image too) fits horizontally, and anything below fits vertically.
     */
    private void applyCropOn(PrintSize item, int crop, CropMask targetCrop) {
        Rectangle2D currentCrop = targetCrop.getCropRect();

        if (crop == CropMask.HORIZONTAL) {
            targetCrop.setCrop(CropMask.fitHorizontal(currentCrop,
                    item.getAspectRatio(),
                    this.imageData.getRotatedSize()));

            this.cropType = targetCrop.getOrientation();
        } else if (crop == CropMask.VERTICAL) {
            targetCrop.setCrop(CropMask.fitVertical(currentCrop,
                    item.getAspectRatio(),
                    this.imageData.getRotatedSize()));

            this.cropType = targetCrop.getOrientation();
        } else if (frame.getCropType() != -1) {
            if (frame.getCropType() == CropMask.HORIZONTAL) {
                targetCrop.setCrop(CropMask.fitHorizontal(currentCrop,
                        item.getAspectRatio(),
                        this.imageData.getRotatedSize()));
            } else {
                targetCrop.setCrop(CropMask.fitVertical(currentCrop,
                        item.getAspectRatio(),
                        this.imageData.getRotatedSize()));
            }

            targetCrop.setOrientation(frame.getCropType());
        } else {
            if (this.imageData.getAspectRatio() >= 1d) {
                targetCrop.setCrop(CropMask.fitHorizontal(currentCrop,
                        item.getAspectRatio(),
                        this.imageData.getRotatedSize()));

                targetCrop.setOrientation(CropMask.HORIZONTAL);
            } else {
                targetCrop.setCrop(CropMask.fitVertical(currentCrop,
                        item.getAspectRatio(),
                        this.imageData.getRotatedSize()));

                targetCrop.setOrientation(CropMask.VERTICAL);
            }
        }
    }

    /**
     * Re-runs selectItem on the remembered size, which refits the crop to it again. Does nothing
     * while lastItem is null.
     */
    public void reapplyLastItem() {
        this.selectItem(this.lastItem);
    }

    public Order getCalculator() {
        return calculator;
    }

    public void setCalculator(Order calculator) {
        this.calculator = calculator;
    }

    /**
     * Requires a focused field. refreshFields clears focusedField after selecting its text, so
     * calling this afterwards with no new press would hit null.
     */
    public void saveFocusedText() {
        savedText = this.focusedField.getText();
    }

    public void setLastEdited(PrintSize lastEdited) {
        this.lastEdited = lastEdited;
    }

    /**
     * Rebuilds the rows for the current project, then refreshes the fields through setCropView
     * with the crop view already held.
     */
    public void refresh(ArrayList changedTypes) {
        this.setOrder(this.project);
        this.setCropView(cropView);
    }

    /**
     * Swaps the image with events suppressed. The fields are not refreshed here; setCropView or
     * refreshFields does that.
     */
    public void setImageData(ImageItem imageData) {
        this.suppressEvents = true;
        this.imageData = imageData;
        this.suppressEvents = false;
    }

    /**
     * A null crop view is ignored and the previous one is kept. Otherwise the fields are filled
     * from the calculator for this view straight away.
     */
    public void setCropView(CropMask cropView) {
        if (cropView != null) {
            this.cropView = cropView;
            refreshFields();
        }
    }

    public void refreshFields() {
        if (cropView == null) {
            return;
        }

        suppressEvents = true;

        Enumeration enumIt = this.fieldsByItem.keys();
        Rectangle2D cropRect = null;
        int fittingType = cropView.getCropMode();
        // fit type 2 marks an album image
        boolean isAlbumImage = fittingType == 2;
        // Only set for album images that already hold an order group for this crop. It then locks
        // every field whose quantity is zero.
        boolean hasOrder = false;

        JTextField field = null;
        PrintSize item = null;
        int qty = 0;
        ArrayList orderGroups = null;

        // -1 means nothing ordered for this crop yet. Otherwise it holds the aspect ratio that the
        // other sizes must match to stay editable.
        double maintainedRatio = -1;

        if (this.calculator == null) {
            orderGroups = new ArrayList();
        } else {
            orderGroups = this.calculator.getQuantitiesForCrop(imageData, cropView);
        }

        if (orderGroups.size() > 0) {
            if (isAlbumImage) {
                hasOrder = true;
            }

            // The first order group's size sets the ratio. The per-size fallback below only
            // applies when the calculator reports no groups.
            maintainedRatio = ((ImageOrder.Qty) (orderGroups.get(0))).size.getAspectRatio();
        }

        while (enumIt.hasMoreElements()) {
            item = (PrintSize) enumIt.nextElement();
            field = (JTextField) this.fieldsByItem.get(item);
            qty = 0;

            if (this.calculator != null) {
                qty = this.calculator.getQuantity(imageData, this.cropView, item);
            }

            // Without groups, the first size met with a positive quantity sets the ratio, so the
            // choice follows Hashtable iteration order.
            if (qty > 0 && maintainedRatio == -1) {
                maintainedRatio = item.getAspectRatio();
            }

            // Each field is re-enabled and made editable before the locking rules run, so a lock
            // from an earlier crop does not carry over.
            field.setEnabled(true);
            field.setEditable(true);

            if (qty > 0) {
                field.setBackground(Color.YELLOW);
            } else {
                field.setBackground(Color.white);
            }

            // Written while suppressEvents is true, so the document listener drops the change and
            // no order is updated.
            field.setText(new Integer(qty).toString());

            if (isAlbumImage && hasOrder && qty == 0) {
                //explictly deny changing it at this point
                field.setEditable(false);

                if (AppSettings.grayOutDisabled()) {
                    field.setBackground(Color.lightGray);
                } else {
                    field.setBackground(Color.white);
                }
            }

            // Once a ratio is held, each zero-quantity size more than 0.01 away from it is locked.
            // For example, with 1.5 held, a size of 1.25 is locked and one of 1.505 stays open.
            // Every package with zero quantity is locked regardless of its ratio.
            if (maintainedRatio != -1 && qty == 0 && (Math.abs(maintainedRatio - item.getAspectRatio()) > tolerance || item instanceof PrintPackage)) {
                //explicitly deny changing it at this point, allowing a small ratio tolerance
                field.setEditable(false);

                if (AppSettings.grayOutDisabled()) {
                    field.setBackground(Color.lightGray);
                } else {
                    field.setBackground(Color.white);
                }
            }
        }

        // Selects the pressed field's text so the next keystroke replaces it, then forgets the
        // field.
        if (this.focusedField != null) {
            this.focusedField.selectAll();
            this.focusedField = null;
        }

        // Recolours each field red or black by resolution. The edit handler reads that red later
        // to decide whether to warn.
        this.markValidity();
        this.suppressEvents = false;
    }

    /**
     * Same locking and colouring as refreshFields, but it leaves the text in the fields and skips
     * markValidity. It also has no null check, so cropView must be set.
     */
    public void refreshFieldsNoSelect() {
        suppressEvents = true;

        Enumeration enumIt = this.fieldsByItem.keys();
        Rectangle2D cropRect = null;
        int fittingType = cropView.getCropMode();
        boolean isAlbumImage = fittingType == 2;
        boolean hasOrder = false;

        JTextField field = null;
        PrintSize item = null;
        int qty = 0;
        ArrayList orderGroups = null;

        double maintainedRatio = -1;

        if (this.calculator == null) {
            orderGroups = new ArrayList();
        } else {
            orderGroups = this.calculator.getQuantitiesForCrop(imageData, cropView);
        }

        if (orderGroups.size() > 0) {
            if (isAlbumImage) {
                hasOrder = true;
            }

            maintainedRatio = ((ImageOrder.Qty) (orderGroups.get(0))).size.getAspectRatio();
        }

        while (enumIt.hasMoreElements()) {
            item = (PrintSize) enumIt.nextElement();
            field = (JTextField) this.fieldsByItem.get(item);
            qty = 0;

            if (this.calculator != null) {
                qty = this.calculator.getQuantity(imageData, this.cropView, item);
            }

            if (qty > 0 && maintainedRatio == -1) {
                maintainedRatio = item.getAspectRatio();
            }

            field.setEnabled(true);
            field.setEditable(true);

            if (qty > 0) {
                field.setBackground(Color.YELLOW);
            } else {
                field.setBackground(Color.white);
            }

            if (isAlbumImage && hasOrder && qty == 0) {
                //explictly deny changing it at this point
                field.setEditable(false);

                if (AppSettings.grayOutDisabled()) {
                    field.setBackground(Color.lightGray);
                } else {
                    field.setBackground(Color.white);
                }
            }

            if (maintainedRatio != -1 && qty == 0 && (Math.abs(maintainedRatio - item.getAspectRatio()) > tolerance || item instanceof PrintPackage)) {
                //explicitly deny changing it at this point, allowing a small ratio tolerance
                field.setEditable(false);

                if (AppSettings.grayOutDisabled()) {
                    field.setBackground(Color.lightGray);
                } else {
                    field.setBackground(Color.white);
                }
            }
        }

        //leave the focused field alone while a quantity edit is pending
        if (this.focusedField != null && !this.textEditPending) {
            this.focusedField.selectAll();
            this.focusedField = null;
        }

        this.suppressEvents = false;
    }

    /**
     * Calls run directly rather than start, so the quantity replay executes on the calling thread
     * before this method returns.
     */
    public void orderCropType(CropMask cropView, int crop) {
        this.cropView = cropView;

        if (this.cropTypeOrder == null) {
            this.cropTypeOrder = new CropTypeOrder();
        }

        this.cropTypeOrder.mode = crop;
        this.cropTypeOrder.run();
    }

    private FocusAdapter createFocusListener(final PrintSize item, final JTextField textField) {
        return new FocusAdapter() {

            public void focusGained(FocusEvent e) {
                // In album crop mode the current text is kept so that a declined clearing can be
                // undone.
                if (self.cropView.getCropMode() == 2) {
                    savedText = textField.getText();
                }

                // While a field is remembered from a mouse press, focus moving to any other field
                // is sent back to it, scrolled into view and selected. It stays that way until
                // refreshFields clears focusedField or another press replaces it.
                if (self.focusedField != null && (!e.getSource().equals(self.focusedField))) {
                    focusedField.requestFocus(true);
                    self.scrollRectToVisible(focusedField.getBounds());
                    focusedField.selectAll();
                }
            }

            public void focusLost(FocusEvent e) {
                JTextComponent source = (JTextComponent) e.getSource();

                // Clears the selection in the field that lost focus.
                source.select(0, 0);
            }
        };
    }
    
    private MouseAdapter createMouseListener(final PrintSize item, final JTextField textField) {
        return new QuantityMouseListener(this, textField, item);
    }
    
    /**
     * Handles presses on one quantity field. Control-clicks or popup triggers on editable fields
     * open a 0–10 picker. Plain presses on locked fields explain the lock or offer a new crop
     * mask, and plain presses on editable fields select the size and add an order through the
     * dialog's order selection.
     */
    final class QuantityMouseListener extends MouseAdapter {
        final QuantityPanel outer;
        private final JTextField field;
        private final PrintSize item;
        
        QuantityMouseListener(QuantityPanel outer, JTextField field, PrintSize item) {
            this.outer = outer;
            this.field = field;
            this.item = item;
        }

        public void mousePressed(MouseEvent e) {
            // Focus is requested first, so focusGained has run before the branches below read the
            // field's state.
            field.requestFocus();

            if (field.isEditable() && (e.isPopupTrigger() || e.isControlDown())) {
                final JPopupMenu popupMenu = new JPopupMenu();
                // The list holds 0 through 10 at positions equal to their values. The listener
                // writes an index into the field, which then goes through the document listener
                // like typed text.
                Integer indices[] = {
                    new Integer(0), new Integer(1), new Integer(2), new Integer(3), new Integer(4),
                    new Integer(5), new Integer(6), new Integer(7), new Integer(8), new Integer(9), new Integer(10)
                };

                JList newList = new JList(indices);
                newList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
                newList.addListSelectionListener(new ListSelectionListener() {
                    public void valueChanged(ListSelectionEvent e) {
                        field.setText(String.valueOf(e.getFirstIndex()));
                        outer.selectItem(item);

                        popupMenu.setVisible(false);
                    }
                });

                popupMenu.add(new JScrollPane(newList));
                popupMenu.show(field, e.getX(), e.getY());
            } else if (!outer.suppressEvents && field.isEnabled()) {
                if (!field.isEditable()) {
                    int boxChoice = -1;
                    final JCheckBox boxMultiple;
                    String cropModeString = null;

                    // Trashed images get a warning and no order at all. The return also skips the
                    // selection update at the end.
                    if (outer.imageData.isTrashed()) {
                        DialogUtils.showMessage(field, "<html>Please remove this image from the trash before <p>placing an order for it.", "Remove From Trash", JOptionPane.WARNING_MESSAGE);
                        return;
                    } else {
                        // A positive count means this crop already holds orders, so the field was
                        // locked by an aspect-ratio clash and a new mask can be offered. The
                        // stored preference is -1 when the user should be asked.
                        if (outer.calculator.countForCrop(outer.frame.getImageItem(), outer.frame.getCurrentMask()) > 0) {
                            //ISSUE WARNING: this field can't be edited at this point
                            boxChoice = AppSettings.getAddMaskChoice();

                            boxMultiple = new JCheckBox("Remember my preference");

                            if (boxChoice == -1) {
                                String message = "<html>PLEASE NOTE: This print size has a noticeably different aspect "
                                        + "<p>ratio than a print already ordered for this crop. <p><p>Would you like to add a new crop mask?</html>";

                                JPanel msgPanel = new JPanel();
                                msgPanel.setLayout(new BorderLayout());

                                JLabel msgLabel = new JLabel();
                                msgLabel.setText(message);

                                msgPanel.add(msgLabel, BorderLayout.CENTER);
                                msgPanel.add(boxMultiple, BorderLayout.SOUTH);

                                String btnLabels[] = {"Add new mask now", "Don't add new mask now"};

                                boxChoice = JOptionPane.showOptionDialog(
                                        outer.getParent(), msgPanel, "Add Crop Mask",
                                        JOptionPane.YES_NO_OPTION,
                                        JOptionPane.INFORMATION_MESSAGE,
                                        null,
                                        btnLabels,
                                        btnLabels[0]);
                            }

                            // Choice 0 is "Add new mask now". focusedField is set first, so the
                            // refresh leaves the pressed field for selectAll. The new mask is then
                            // refreshed, selected for this size and redrawn.
                            if (boxChoice == 0) {
                                outer.focusedField = field;
                                outer.frame.addCropMask(item);

                                //a new crop mask was added so we need to refresh the available fields
                                outer.frame.refreshMasks();

                                outer.selectItem(item);
                                outer.refreshFieldsNoSelect();

                                outer.frame.getDisplayPane().refreshTool();
                                outer.frame.repaint();
                            }

                            // The preference is stored only when the checkbox is ticked. When a
                            // stored preference skipped the dialog, the box was never shown and
                            // stays unticked.
                            if (boxMultiple.isSelected()) {
                                AppSettings.setAddMaskChoice(boxChoice);
                            }
                        } else {
                            // A locked field on a crop with no orders points the user to another
                            // crop type: any non-square crop is told to switch to square, and a
                            // square crop to horizontal or vertical.
                            if (outer.frame.getCurrentMask().getOrientation() != CropMask.SQUARE) {
                                String warningString = "<html>Please switch to a Square Crop type<p>by pressing the S button above.";
                                DialogUtils.showMessage(field, warningString, "Add Crop Mask", JOptionPane.WARNING_MESSAGE);
                            } else {
                                String warningString = "<html>Please switch to either a Horizontal <p>or Vertical crop type by pressing the <p>H or V buttons above.";
                                DialogUtils.showMessage(field, warningString, "Add Crop Mask", JOptionPane.WARNING_MESSAGE);
                            }
                        }
                    }
                } else {
                    // Editable fields select the size and add an order. If a selected thumbnail
                    // belongs to a different size, a new mask is created first, so the order lands
                    // on the new crop view.
                    OrderSelection oSel = outer.frame.getOrderSelection();
                    OrderSelection.OrderThumb oThumb = oSel.getSelectedThumb();

                    //CHECK TO SEE IF THERE IS AN IMAGE SELECTED
                    if (oThumb != null && oSel.isSelected(oThumb)) {
                        //CHECK TO SEE IF THE SELECTED THUMBNAIL IS FOR A DIFFERENT SIZE
                        if (!oThumb.getPrintSize().equals(item)) {
                            outer.focusedField = field;
                            outer.frame.addCropMask(item);

                            //a new crop mask was added so we need to refresh the available fields
                            outer.frame.refreshMasks();

                            outer.selectItem(item);
                            outer.refreshFieldsNoSelect();

                            outer.frame.getDisplayPane().refreshTool();
                            outer.frame.repaint();

                            //AND AUTOMATICALLY ADD IT
                            oSel.addOrder(outer.cropView, item);
                        } else {
                            //select the item
                            outer.selectItem(item);
                            outer.selectItem(item);

                            //AND AUTOMATICALLY ADD IT
                            oSel.addOrder(outer.cropView, item);
                        }
                    } else {
                        //select the item
                        outer.selectItem(item);
                        outer.selectItem(item);

                        //AND AUTOMATICALLY ADD IT
                        oSel.addOrder(outer.cropView, item);
                    }
                }
            }

            // Runs after every press except the trash case, including popup presses, so the
            // dialog's selection and order display always follow the click.
            outer.frame.updateSelection();
            outer.frame.updateOrderDisplay();

            field.selectAll();

            // Remembered last, so focusGained pulls focus back here until the next refresh clears
            // it.
            outer.focusedField = field;
        }

        /**
         * Some platforms report the popup trigger on release rather than press, so the same 0–10
         * picker is offered here too.
         */
        public void mouseReleased(MouseEvent e) {
            if (field.isEditable() && (e.isPopupTrigger() || e.isControlDown())) {
                final JPopupMenu popupMenu = new JPopupMenu();
                Integer indices[] = {
                    new Integer(0), new Integer(1), new Integer(2), new Integer(3), new Integer(4),
                    new Integer(5), new Integer(6), new Integer(7), new Integer(8), new Integer(9), new Integer(10)
                };

                JList newList = new JList(indices);
                newList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
                newList.addListSelectionListener(new ListSelectionListener() {
                    public void valueChanged(ListSelectionEvent e) {
                        field.setText(String.valueOf(e.getFirstIndex()));
                        outer.selectItem(item);
                        popupMenu.setVisible(false);
                    }
                });

                popupMenu.add(new JScrollPane(newList));
                popupMenu.show(field, e.getX(), e.getY());
            }
        }
    }

    private DocumentListener createDocumentListener(final PrintSize item, final JTextField textField) {
        return new QuantityDocumentListener(this, textField, item);
    }
    
    /**
     * Turns typed text in one quantity field into a stored quantity. It handles blanks and text
     * that is not a number, album clearing, low-resolution warnings and quantity multiples, then
     * updates the order.
     */
    final class QuantityDocumentListener implements DocumentListener {

        final QuantityPanel outer;
        private final JTextField field;
        private final PrintSize item;
        
        QuantityDocumentListener(QuantityPanel outer, JTextField field, PrintSize item) {
            this.outer = outer;
            this.field = field;
            this.item = item;
        }

        public void insertUpdate(DocumentEvent e) {
            handleChange(e);
        }

        public void removeUpdate(DocumentEvent e) {
            handleChange(e);
        }

        public void changedUpdate(DocumentEvent e) {
            handleChange(e);
        }

        /**
         * Insert, remove and attribute changes all go through here. Changes during a refresh,
         * during an internal rewrite, while an edit is pending or without a calculator are
         * ignored.
         */
        private void handleChange(DocumentEvent e) {
            if (suppressEvents || docUpdating || textEditPending) {
                return;
            }

            if (calculator == null) {
                return;
            }

            //set a flag so that subsequent presses are ignored
            textEditPending = true;

            // The Thread is used only as a Runnable. invokeLater runs it later on the event
            // dispatch thread, and no separate thread is started. Because the flag is already set,
            // keystrokes before it runs are dropped, and it reads the whole text at that point.
            SwingUtilities.invokeLater(new Thread(new Runnable() {
                public void run() {
                    try {
                        String text = field.getText();
                        if (text == null) {
                            //clear the flag before leaving
                            textEditPending = false;
                            return;
                        }

                        // an empty field counts as zero
                        if ("".equals(text.trim())) {
                            // The "0" is written while textEditPending is true, so it does not
                            // queue another edit, and parsing continues with 0.
                            text = "0";
                            field.setText(text);
                        }

                        int qty = 0;

                        // Text that fails to parse is tried again once trimmed, so " 12 " is read
                        // as 12.
                        try {
                            qty = Integer.parseInt(text);
                        } catch (Exception ex1) {
                            text = text.trim();
                            
                            try {
                                qty = Integer.parseInt(text);
                            } catch (Exception exHack) {
                                System.err.println(" THERE WAS AN ERROR SETTING THE VAL OF THE EDIT ORDER QTY ---" + ex1);

                                String errorString = "<html>Please use whole numbers only!";
                                
                                // A digits-only text that failed to parse is above
                                // Integer.MAX_VALUE (2147483647), e.g. "3000000000", and gets the
                                // "too large" message. Anything else gets the whole-numbers
                                // message. Resetting the field to "0" happens while the flag is
                                // set, so it does not come back through this handler: the 0 is
                                // stored here.
                                if (text.matches("^\\d*$")) {
                                    errorString = "<html>Cannot create an order that large";
                                }
                                
                                field.setText("0");
                                // The zero is stored and the order updated only when the dialog
                                // has a current mask. The message is shown either way.
                                if (outer.frame.getCurrentMask() != null) {
                                    outer.calculator.setQuantity(outer.imageData, outer.cropView, item, 0);
                                    outer.updateOrder(item, 0, field.getLocationOnScreen());
                                }

                                DialogUtils.showMessage(field, errorString, "Numbers Only", JOptionPane.WARNING_MESSAGE);
                                
                                textEditPending = false;
                                return;
                            }
                        }

                        // Fit type 2 marks an album image. Clearing its quantity asks first, and a
                        // No answer puts back the text saved in focusGained.
                        if(outer.cropView.getCropMode() == 2) {
                            if(qty == 0) {
                                // Only a zero quantity asks. Closing the dialog without choosing
                                // No goes on and clears the order.
                                int choice = JOptionPane.showConfirmDialog(ImageMain.mainFrame, 
                                    "<html>Warning: Deleting this order will cause this image not to<br>be ordered for the album it was included in.<br><br>Would you like to continue?",
                                    "Deleting Album Image Order",
                                                JOptionPane.YES_NO_OPTION,
                                                JOptionPane.WARNING_MESSAGE);
                                
                                if(choice == JOptionPane.NO_OPTION) {
                                    field.setText(savedText);
                                    
                                    textEditPending = false;
                                    return;
                                }
                            }
                        }

                        // Red is the exact colour markValidity sets when the crop falls below this
                        // size's minimum resolution.
                        boolean isTooSmall = field.getForeground() == Color.red;

                        // The warning runs only for a red field, a nonzero quantity and a project
                        // with resolution checking on. Otherwise the plain path below stores the
                        // quantity.
                        if (isTooSmall && qty != 0 && outer.project.isResolutionCheckEnabled()) {
                            Rectangle2D resolutionRect = outer.cropView.getPixelCrop(outer.imageData.getRotatedSize());
                            int finSize = 1;
                            String resolutionString = "";
                            String actualResolution = "";
                            String btnString1;
                            String noThanksString;
                            String printSizeResolution = "";

                            String message = "";

                            // In vertical crops the minimum is shown as width x height and the
                            // crop as height x width. In other crops both orders are swapped, so
                            // the crop's pixel size is shown next to the minimum for the same
                            // orientation.
                            if (outer.cropView.getOrientation() == CropMask.VERTICAL) {
                                printSizeResolution = item.getPixelMin().width + "x" + item.getPixelMin().height;
                                resolutionString = ((int) resolutionRect.getHeight() * finSize) + "x" + ((int) resolutionRect.getWidth() * finSize);
                            } else {
                                printSizeResolution = item.getPixelMin().height + "x" + item.getPixelMin().width;
                                resolutionString = ((int) resolutionRect.getWidth() * finSize) + "x" + ((int) resolutionRect.getHeight() * finSize);
                            }

                            boolean offerMinSize = false;

                            // If the whole rotated image meets the minimum, shrinking the crop can
                            // fix the problem, so "Set to min size" is offered. Otherwise only
                            // cancelling to 0 or continuing is possible.
                            if (item.meetsResolution(outer.imageData.getRotatedSize(), outer.cropView.getOrientation())) {
                                message = "<html>NOTE: The print area you are attempting to order has a resolution "
                                        + "<p>of " + resolutionString + ". Your lab recommends a minimum resolution of "
                                        + "<p>" + printSizeResolution + " to make a " + item.getSizeName() + " print. If you continue with this order "
                                        + "<p>there is a chance the print quality may suffer. <p><p>To set the Crop Mask to the "
                                        + "recommended minimum size press <p>the \"Set to min size\" button, or press the \"Continue\" button to <p>"
                                        + "continue adding this print order.";

                                noThanksString = "Set to min size";
                                btnString1 = "Continue";
                                offerMinSize = true;
                            } else {
                                actualResolution = (outer.imageData.getRotatedSize().width * finSize) + "x" + (outer.imageData.getRotatedSize().height * finSize);
                                message = "<html>NOTE: The high-resolution copy of this image has a resolution "
                                        + "<p>of " + actualResolution + ". Your lab recommends a minimum resolution of "
                                        + "<p>" + printSizeResolution + " to make a " + item.getSizeName() + " print. If you continue with this order, "
                                        + "<p>there is a chance the print quality may suffer. <p><p>Press the \"Cancel\" button to set the quantity for this size to 0,<p>"
                                        + " or press the \"Continue\" button to continue adding this print order.";
                                noThanksString = "Cancel";
                                btnString1 = "Continue";
                            }

                            String[] btnLabels = {noThanksString, btnString1};

                            int result = DialogUtils.showOptions(ImageMain.mainFrame, message, "Print area too small", JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE, null, btnLabels, btnLabels[1]);

                            // NO_OPTION is 1, the position of "Continue" in btnLabels, so this
                            // branch keeps the quantity after the multiple check.
                            if (result == JOptionPane.NO_OPTION) {
                                int promptResult = outer.promptMultiple(item, qty, field);

                                if (promptResult != qty) {
                                    docUpdating = true;
                                    field.setText(String.valueOf(promptResult));
                                    docUpdating = false;
                                }

                                // The first edit only records its size. A later nonzero edit of a
                                // different size with exactly the same ratio resets the crop,
                                // rewrites the text and becomes lastEdited. An edit with a
                                // different ratio leaves lastEdited unchanged.
                                if (outer.lastEdited == null) {
                                    outer.lastEdited = item;
                                } else if (item != outer.lastEdited && promptResult != 0
                                        && item.getAspectRatio() == outer.lastEdited.getAspectRatio()) {
                                    outer.frame.resetCrop();
                                    field.setText(String.valueOf(promptResult));
                                    outer.lastEdited = item;
                                }

                                outer.calculator.setQuantity(outer.imageData, outer.cropView, item, promptResult);

                                outer.updateOrder(item, promptResult, field.getLocationOnScreen());
                            } else if (!offerMinSize) {
                                // Cancelling, with no minimum size offered, clears the quantity
                                // and removes the matching services.
                                field.setText("0");
                                outer.calculator.setQuantity(outer.imageData, outer.cropView, item, 0);

                                outer.updateOrder(item, 0, field.getLocationOnScreen());
                            } else {
                                // "Set to min size" branch: commitItem resizes the crop before
                                // setQuantity runs, so the calculator receives the resized crop
                                // view.
                                int promptResult = outer.promptMultiple(item, qty, field);

                                if (outer.lastEdited == null) {
                                    outer.lastEdited = item;
                                } else if (item != outer.lastEdited && promptResult != 0
                                        && item.getAspectRatio() == outer.lastEdited.getAspectRatio()) {
                                    outer.frame.resetCrop();
                                    field.setText(String.valueOf(promptResult));
                                    outer.lastEdited = item;
                                }

                                if (promptResult != qty) {
                                    docUpdating = true;
                                    field.setText(String.valueOf(promptResult));
                                    docUpdating = false;
                                }

                                outer.commitItem(item);
                                outer.calculator.setQuantity(outer.imageData, outer.cropView, item, promptResult);

                                outer.updateOrder(item, promptResult, field.getLocationOnScreen());
                            }

                            // The fields are re-coloured and re-locked after the dialog, keeping
                            // the text just written.
                            outer.refreshFieldsNoSelect();
                        } else {
                            // The ordinary path stores a quantity only when the dialog has a
                            // current mask.
                            if (outer.frame.getCurrentMask() != null) {
                                int promptResult = outer.promptMultiple(item, qty, field);

                                if (outer.lastEdited == null) {
                                    outer.lastEdited = item;
                                } else if (item != outer.lastEdited && promptResult != 0
                                        && item.getAspectRatio() == outer.lastEdited.getAspectRatio()) {
                                    outer.frame.resetCrop();
                                    field.setText(String.valueOf(promptResult));
                                    outer.lastEdited = item;
                                }

                                if (promptResult != qty) {
                                    docUpdating = true;
                                    field.setText(String.valueOf(promptResult));
                                    docUpdating = false;
                                }

                                //store the adjusted quantity rather than the typed one
                                outer.calculator.setQuantity(outer.imageData, outer.cropView, item, promptResult);
                                outer.refreshFieldsNoSelect();
                                outer.updateOrder(item, promptResult, field.getLocationOnScreen());
                            }
                        }
                    } catch (Exception ex) {
                        // Any failure is logged and swallowed, and the flag is then cleared below,
                        // so later edits are handled again.
                        ex.printStackTrace();
                        System.err.println("ERROR WHEN SETTING THE VAL IN THE EDIT ORDER SCREEN " + ex);
                    }

                    //clear the flag
                    textEditPending = false;
                }
            }));
        }
    }

    /**
     * A zero quantity removes services. Labs with size-based services drop them for this image,
     * crop and size; other labs drop those keyed by the image id joined to the crop id, and the
     * image-level services go once no positive quantity remains. A nonzero quantity reconciles
     * this crop's services with the size and adds crop or mask services. orderChanged is called in
     * every case.
     */
    public void updateOrder(PrintSize item, int promptResult, Point initialLoc) {
        if (promptResult == 0) {
            if (project.getLab().isSizeBasedOrderServices()) {
                calculator.removeLabCropServices(imageData.getId(), String.valueOf(cropView.getId()), item.getName(), false);
            } else {
                calculator.removeLabImageServices(imageData.getId() + String.valueOf(cropView.getId()));
            }

            //weed out the image services
            if (!calculator.hasPositiveQuantity(imageData)) {
                calculator.removeLabImageServices(imageData.getId());
            }
        } else {
            if (project.getLab().isSizeBasedOrderServices()) {
                //come up with the label for this crop   
                String labCropName = calculator.joinLabCropServices(imageData.getId(), String.valueOf(cropView.getId()));

                if (labCropName != null && !"".equals(labCropName)) {
                    //check for services ordered for this crop that might not offer the size being altered
                    ArrayList allLabServices = FontUtils.split(labCropName, Order.SERVICE_SEPARATOR);

                    StringBuffer unlinkedServices = null;

                    for (Iterator iter1 = allLabServices.iterator(); iter1.hasNext();) {
                        String serviceName = (String) iter1.next();
                        OrderOption targetService = project.getLab().getCropService(serviceName);

                        // Collects the services that do not list this size, joined by "--". For
                        // example, with services A and B where only B lacks the size, the result
                        // is "B".
                        if (targetService != null && !targetService.getSizes().contains(item.getName())) {
                            //this service does not offer the size that was just changed
                            if (unlinkedServices == null) {
                                unlinkedServices = new StringBuffer();
                            } else {
                                unlinkedServices.append("--");
                            }

                            unlinkedServices.append(serviceName);
                        }
                    }

                    //if there were some unlinked services, they will be listed in unlinkedServices 
                    //as a delimited string
                    if (unlinkedServices != null && !"".equals(unlinkedServices.toString())) {
                        calculator.setLabCropServices(imageData.getId(), String.valueOf(cropView.getId()), item.getName(), unlinkedServices.toString(), false);
                    } else {
                        if (unlinkedServices != null) {
                            calculator.removeLabCropServices(imageData.getId(), String.valueOf(cropView.getId()), item.getName(), false);
                        }
                    }
                }

                //then add the service to the order
                if (cropView.usesCropServices()) {
                    ArrayList items = new ArrayList();
                    items.add(item);

                    project.getLab().addCropServices(imageData, cropView, items, calculator, true);
                } else if (cropView.usesMaskServices()) {
                    ArrayList items = new ArrayList();
                    items.add(item);

                    project.getLab().addMaskServices(imageData, cropView, items, calculator, true);
                }
            } else {
                if (cropView.usesCropServices()) {
                    ArrayList items = new ArrayList();
                    items.add(item);

                    project.getLab().addCropServices(imageData, cropView, items, calculator, true);
                } else if (cropView.usesMaskServices()) {
                    ArrayList items = new ArrayList();
                    items.add(item);

                    project.getLab().addMaskServices(imageData, cropView, items, calculator, true);
                }
            }
        }

        this.frame.orderChanged();
    }

    /**
     * Returns 0 for 0, and the quantity itself when the size's multiple is 1 or already divides
     * it. Otherwise it keeps prompting until the answer divides evenly, and returns 0 when the
     * user cancels or leaves the answer empty.
     */
    private int promptMultiple(PrintSize item, int qty, Component referrer) {
        if (qty == 0) {
            return 0;
        }

        int multipleBase = item.getQuantityMultiple();

        if (multipleBase == 1) {
            return qty;
        }

        if (qty % multipleBase == 0) {
            return qty;
        }

        int resultNum = -1;
        int promptNum = qty;
        int myOffset = 0;
        int overNum = qty;
        String message = "";
        String returnString = "";
        String title = "Enter Quantity";

        // The first prompt only asks for a multiple, pre-filled with the typed quantity. Later
        // prompts name the rejected number and suggest the nearest multiple.
        while (promptNum % multipleBase != 0) {
            message = "<html>Please enter in a quantity <p>that is a multiple of " + multipleBase + ".";

            if (myOffset != 0) {
                message = "<html>" + promptNum + " is not a multiple of " + multipleBase + ". <p>"
                        + "How about a quantity of " + String.valueOf(overNum) + "?";
            }

            String btnLabels[] = {"OK"};

            returnString = DialogUtils.showInput(referrer, message, title, JOptionPane.QUESTION_MESSAGE,
                    JOptionPane.YES_NO_OPTION, null, btnLabels, btnLabels[0],
                    String.valueOf(overNum));

            if (returnString == null || "".equals(returnString)) {
                //cancel was selected
                return 0;
            }

            resultNum = -1;

            // Text that is not a number re-asks with a plain input dialog. An entry of -1 also
            // parses to the sentinel and is asked again.
            while (resultNum == -1) {
                try {
                    resultNum = Integer.parseInt(returnString);
                } catch (Exception ex) {
                    System.err.println(ex);
                }

                if (resultNum == -1) {
                    returnString = JOptionPane.showInputDialog(
                            this, "<html>Please enter in a whole number that is a multiple of " + multipleBase + ".");

                    if (returnString == null || "".equals(returnString)) {
                        //cancel was selected
                        return 0;
                    }
                }
            }

            promptNum = resultNum;

            int underNum = (resultNum % multipleBase);

            // The remainder rounds up when it exceeds half the base, using integer division. With
            // base 6, 10 suggests 12 and 8 suggests 6. With base 5, half is 2, so 13 suggests 15.
            if (underNum > multipleBase / 2) {
                overNum = resultNum + (multipleBase - (resultNum % multipleBase));
            } else {
                overNum = resultNum - (resultNum % multipleBase);
            }

            // A small answer that would round down to 0, such as 2 with base 6, suggests the base
            // itself instead.
            if (overNum == 0) {
                overNum = multipleBase;
            }

            myOffset++;
        }

        return promptNum;
    }

    /**
     * Marks each size red when the crop's pixel size misses that size's minimum for the current
     * orientation and the image is not exempt, and black otherwise. Requires cropView once an
     * image is set.
     */
    public void markValidity() {
        if (imageData == null) {
            return;
        }

        Rectangle2D cropRect = cropView.getPixelCrop(this.imageData.getRotatedSize());
        Dimension cropSize = new Dimension((int) cropRect.getWidth(),
                (int) cropRect.getHeight());

        Enumeration enumIt = this.fieldsByItem.keys();
        PrintSize item = null;
        JTextField field = null;
        int crop = cropView.getOrientation();

        while (enumIt.hasMoreElements()) {
            item = (PrintSize) enumIt.nextElement();
            field = (JTextField) this.fieldsByItem.get(item);

            if (!item.meetsResolution(cropSize, crop) && !imageData.isResolutionExempt()) {
                field.setForeground(Color.red);
            } else {
                field.setForeground(Color.black);
            }
        }
    }

    /**
     * Recolours like markValidity and also returns the sizes that were black and are now red with
     * text other than "0", so already-red fields are not reported twice. Returns null with no
     * image.
     */
    public Map markValidityAndCollect() {
        if (imageData == null) {
            return null;
        }

        Rectangle2D cropRect = cropView.getPixelCrop(this.imageData.getRotatedSize());
        Dimension cropSize = new Dimension((int) cropRect.getWidth(),
                (int) cropRect.getHeight());

        Enumeration enumIt = this.fieldsByItem.keys();
        PrintSize item = null;
        JTextField field = null;
        int crop = cropView.getOrientation();
        Map invalidItems = new HashMap();

        while (enumIt.hasMoreElements()) {
            item = (PrintSize) enumIt.nextElement();
            field = (JTextField) this.fieldsByItem.get(item);

            if (!item.meetsResolution(cropSize, crop) && !imageData.isResolutionExempt()) {
                if (field.getForeground() == Color.black && (!"0".equals(field.getText()))) {
                    invalidItems.put(item, field);
                }

                field.setForeground(Color.red);
            } else {
                field.setForeground(Color.black);
            }
        }

        return invalidItems;
    }

    /**
     * Selects the size first so the crop is refitted to its ratio, then shrinks the crop to that
     * size's minimum pixel area, pushes it to the mask panel and recolours the fields.
     */
    public void commitItem(PrintSize item) {
        selectItem(item);

        cropView.setToMinimumSize(imageData.getRotatedSize(), item.getPixelMin());
        this.frame.getMaskPanel().updateMask(cropView);

        this.markValidityAndCollect();

        this.frame.getDisplayPane().repaint();
    }

    /**
     * Scrolls by 15 px per unit or block. The width follows the viewport and the height does not,
     * so a vertical scrollbar appears once the rows are taller than the view.
     */
    public Dimension getPreferredScrollableViewportSize() {
        return this.getPreferredSize();
    }

    public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
        return 15;
    }

    public boolean getScrollableTracksViewportHeight() {
        return false;
    }

    public boolean getScrollableTracksViewportWidth() {
        return true;
    }

    public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
        return 15;
    }

    /**
     * Passes each field's nonzero quantity to setQuantity twice for the current crop view,
     * first negated and then as is. Text that is not a number counts as 0 and is skipped.
     */
    private class CropTypeOrder extends Thread {

        public int mode = -1;

        public synchronized void run() {
            int currCrop = cropView.getOrientation();
            CropMask newMask = null, oldMask = null;

            CropMask first = null;
            Enumeration enumIt = fieldsByItem.keys();

            while (enumIt.hasMoreElements()) {
                PrintSize item = (PrintSize) enumIt.nextElement();
                JTextField field = (JTextField) fieldsByItem.get(item);
                int qty = 0;

                try {
                    // Parsing is not trimmed here, so text such as " 3" counts as 0 and is
                    // skipped.
                    qty = Integer.parseInt(field.getText());
                } catch (NumberFormatException e) {
                    qty = 0;
                }

                if (qty != 0) {
                    calculator.setQuantity(imageData, cropView, item, -qty);
                    calculator.setQuantity(imageData, cropView, item, qty);
                }
            }
        }

    }
}
