/*
 * Shows the finishing services that can be ordered for one image's crop mask, based on the prints
 * already ordered for that crop, and writes the chosen services back to the order. The constructor
 * starts a thread that loads the options, the ordered sizes and the service keys already stored
 * for them, and groups the options by category. It then builds either the service list or a notice
 * on the event thread. applyServices joins the applicable option keys for each print size with
 * "--", stores them through the order controller, updates the crop's master flags, applies the
 * paper type and product selections, and marks the order changed.
 */
package com.torberel.utils.order;

import com.torberel.client.ImageMain;
import com.torberel.client.ImageOrder;
import com.torberel.client.Order;
import com.torberel.client.PrintPackage;
import com.torberel.ui.FlowPanel;
import com.torberel.utils.ImageItem;
import com.torberel.utils.Lab;
import com.torberel.utils.CropMask;
import com.torberel.utils.PrintSize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

import info.clearthought.layout.TableLayout;

/**
 * Per-print services panel for one image and crop mask; options are loaded on a background
 * thread started by the constructor, and the layout is then built on the event thread.
 */
public class ServiceSelectionPanel extends JPanel implements OptionView.ServiceDisplay {
	
	private HashMap servicesByCategory = new HashMap();
	private ArrayList categoryOrder = new ArrayList();
	/**
	 * These are the non-package sizes ordered for this crop. itemNames holds their names, which
	 * are used when building the exclusion text.
	 */
	private ArrayList orderItems = new ArrayList();
	private ArrayList itemNames = new ArrayList();
	protected ArrayList options = new ArrayList();
	protected Lab catalog = null;
	protected Order orderController = null;
	private JScrollPane scrollPane = null;
	private ImageItem image = null;
	private CropMask crop = null;
	/**
	 * Keys parsed from the services already stored for the ordered sizes. This stays null until
	 * loadQuantities runs on the loading thread.
	 */
	private ArrayList preselected = null;
	/**
	 * For each option passed to collectMatches, this holds the ordered sizes it has a value for.
	 * applyServices walks this map.
	 */
	private HashMap matchesByOption = new HashMap();
	
	private boolean projectionSales = true;
	/**
	 * Set when any ordered quantity is a package. That switches the view to the package notice.
	 */
	private boolean orderIsPackage = false;
	
	private OptionView selectedOption = null;
	/**
	 * Caches, for each OptionView, the ImageProduct that getSelection found or created.
	 */
	private HashMap selections = new HashMap();
	
	
	/**
	 * Delegates with projectionSales set to false.
	 */
	public ServiceSelectionPanel(Lab lab, ImageItem image, CropMask crop, Order controller) {
		this(lab, image, crop, controller, false);
	}

	public ServiceSelectionPanel(Lab lab, ImageItem image, CropMask crop, Order controller, boolean projectionSales) {
		catalog = lab;
		orderController = controller;
		this.image = image;
		this.crop = crop;
		this.projectionSales = projectionSales;
		loadServices();
	}

	
	/**
	 * The fields are filled on the background thread. The event-thread runnable is posted only
	 * after all three loads finish, so it sees them populated.
	 */
	protected void loadServices() {
		new Thread(new Runnable() {
			public void run() {
				options = catalog.loadOptions(ServiceSelectionPanel.this, orderController);
				loadQuantities();
				groupByCategory();
				
				// The service list is built only when at least one non-package print is ordered,
				// the product type is not 5, and this is neither projection sales nor a package
				// order; every other case gets a notice. The panel is built on the event thread.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						if (orderItems.size() > 0 && crop.getType() !=5 && !projectionSales && !orderIsPackage) {
							buildServicesLayout();
							} else {
							buildNoticePanel();
							}
						// invalidate and validate are needed because the layout and children are
						// replaced after the panel may already be on screen.
						refreshOptions();
						invalidate();
						validate();
						repaint();
					}
				});
			}
		}).start();
	}
	
	/**
	 * Chooses the message in priority order: projection sales, then a package order, then crop
	 * type 5, and otherwise no prints ordered.
	 */
	private void buildNoticePanel() {
		String str;
		double[][] size = {{40, TableLayout.FILL, 40}, {5, 50, TableLayout.FILL, 5}};
		this.setLayout(new TableLayout(size));
		
		if (projectionSales) {
			str = "<html>Print services are currently not available within the <p>Projection Sales tool.";
			}
		else if (orderIsPackage) {
			str = "<html>Services are currently not available for packages on the print level. <p><p>" +
				"You can add services to these prints in your package when you are ready to submit your order by:" +
				"<ol><li>On Step 2 of 2 of the Create Lab Order process, press the Add Order Services button.</li>" +
				"<li>From here you can apply services to either the whole order, or specific print sizes by selecting the size on the left.</li></ol>" +
				"In the future you will be able to order services on the print level for packages.";
			}
		else {
			if (crop.getType() == 5) {
				str = "<html>PLEASE NOTE: You cannot order print services for an image as PART of a composite image.";
				} else {
				str = "<html>PLEASE NOTE: You have not yet ordered any prints for this Crop Mask. " +
				"You must have an order for this Crop Mask before you can select finishing services for it. " +
				"<p><p>Please close this screen and place an order for this Crop Mask.";
				}
			}
		JLabel label = new JLabel(str);
		this.add(label, "1,2,c,t");
		}
	
	private void buildServicesLayout() {
		// Row 1, 60 high, holds the notice. Row 3 holds the scrolling list.
		double[][] tableSize = {{5, TableLayout.FILL, 5}, {5, 60, 5, TableLayout.FILL, 5}};
		this.setLayout(new TableLayout(tableSize));
		String noticeStr = "<html>PLEASE NOTE: " +
				"All the services you select below will be applied to the specific print selected " +
				"unless otherwise specified.";
		JLabel notice = new JLabel(noticeStr);
		this.add(notice, "1,1");
		JScrollPane scrollPane = new JScrollPane(buildServicesPanel());
		scrollPane.getViewport().setBackground(this.getBackground());
		this.add(scrollPane, "1,3");
		}
	
	private JPanel buildServicesPanel() {
		HashMap groupsByIndex = new HashMap();
		double catHeight = 22;
		double height = 28;
		double[][] tableSize = {{10, 15, TableLayout.PREFERRED, TableLayout.FILL, 15}, {0, 10}};
		TableLayout layout = new TableLayout(tableSize);
		JPanel services = new FlowPanel(layout);
		// An option whose key equals this id is selected as the order's master paper type.
		String selectedMasterPaperTypeId = orderController.getMasterPaperTypeId();

		int y = 2;
		for (Iterator cats = categoryOrder.iterator(); cats.hasNext();) {
			String category = (String) cats.next();
			ArrayList items = (ArrayList) servicesByCategory.get(category);
			JLabel catLabel = null;
			if (items.size() > 0) {
				OptionView item = (OptionView) items.get(0);
				String heading = item.getOption().getGroup();
				catLabel = new JLabel("<html><font size=4><b>" + heading);
				layout.insertRow(y, catHeight);
				services.add(catLabel, "1," + String.valueOf(y) + ",2," + String.valueOf(y));
				y++;
				layout.insertRow(y, 5);
				y++;
				}
			boolean recordsAdded = false;
			for (Iterator s = items.iterator(); s.hasNext();) {
				OptionView servView = (OptionView) s.next();
				// collectMatches runs first for every option and records its matches even when the
				// order-level test then skips the option.
				if (!collectMatches(servView) || !servView.getOption().isOrderLevelAvailable())
					continue;
				recordsAdded = true;
				layout.insertRow(y, catHeight);
				services.add(servView.getButton(), "2," + String.valueOf(y));
				// For example, if an option lists "8x10" among its sizes and "8x10" is ordered,
				// the label gains "  (Excludes: 8x10)".
				String excludeStr = buildExcludesText(servView);
				if (excludeStr != null) {
					String buttonStr = servView.getButton().getText();
					servView.getButton().setText(buttonStr + excludeStr);
					}
				services.add(servView.getButton(), "2," + String.valueOf(y));
				if (servView.getIndex() != 0)		// index of 0 means no button group
					addToGroupByIndex(servView.getButton(), servView.getIndex(), groupsByIndex);
				
				// An option is selected if it is preselected, if its key was stored for these
				// prints, or if it is the master paper type. A later paper-type match replaces
				// selectedOption.
				if (servView.isPreselected() || preselected.contains(servView.getKey()) || servView.getKey().equals(selectedMasterPaperTypeId)) {
					if (servView.getOption().isPaperType())
						selectedOption = servView;
					servView.getButton().setSelected(true);
					}
				y++;
				}
			if (recordsAdded) {
				layout.insertRow(y, 10);
				y++;
				} else {
				// remove the category label
				y--;
				services.remove(catLabel);
				layout.deleteRow(y);
				y--;
				layout.deleteRow(y);
				}
			}
		return services;
		}

	/**
	 * A package size is swapped for the lab's print size with the same id before its value is
	 * checked. The matches are stored only when at least one exists.
	 */
	private boolean collectMatches(OptionView servView) {
		ArrayList matches = new ArrayList();
		for (Iterator z = orderItems.iterator(); z.hasNext();) {
			PrintSize ps = (PrintSize) z.next();
			if (ps instanceof PrintPackage) {
				ps = ImageMain.instance.getLab().getPrintSize(ps.getId());
				}
			if (servView.getValueFor(ps) != null)
				matches.add(ps);
			}
		if (matches.size() > 0) {
			matchesByOption.put(servView, matches);
			return true;
			}
		return false;
		}
	
	public void applyServices() {		
		HashMap finish = new HashMap();
		HashMap applied = new HashMap();
		// The master flags are cleared and re-derived only when the catalog does not lock them. An
		// applied key equal to the master fl or bk id sets the matching flag again.
		boolean resetMasterFlags = catalog.isMasterFlagsLocked() ? false : true;

		if (resetMasterFlags) {
			crop.setMasterFl(false);
			crop.setMasterBk(false);
			}

		String masterFlId = catalog.getMasterFlId();
		String masterBkId = catalog.getMasterBkId();
		for (Iterator opts = matchesByOption.entrySet().iterator(); opts.hasNext();) {
			Map.Entry entry = (Map.Entry) opts.next();
			OptionView o = (OptionView) entry.getKey();
			ArrayList matches = (ArrayList) entry.getValue();
			for (Iterator l = matches.iterator(); l.hasNext();) {
				PrintSize p = (PrintSize) l.next();
				StringBuffer buffer = (StringBuffer) finish.get(p);
				ArrayList appliedServices = (ArrayList) applied.get(p);
				if (appliedServices == null) {
					appliedServices = new ArrayList();
					applied.put(p, appliedServices);
					}
				
				// Preselected options, master paper types and keys already added for this size are
				// left out of the string.
				boolean validData = o.isEnabled() &&
					!o.isPreselected() &&
					!o.getOption().isMasterPaperType() &&
					!appliedServices.contains(o.getKey());
				// The first valid key starts the buffer and later ones are prefixed with "--". For
				// example, keys A then B give "A--B". The order follows HashMap iteration, and
				// sizes with no valid key are never written.
				if (buffer == null && validData) {
					buffer = new StringBuffer();
					finish.put(p, buffer);
					} else if (validData) {
					buffer.append("--");
					}
				if (validData) {
					buffer.append(o.getKey());
					appliedServices.add(o.getKey());
					if (resetMasterFlags) {
						if (masterFlId.equals(o.getKey()))
							crop.setMasterFl(true);
						else if (masterBkId.equals(o.getKey()))
							crop.setMasterBk(true);
						}
					}
				}
			}

		// One joined key string is stored per size for this image and crop.
		for (Iterator keys = finish.entrySet().iterator(); keys.hasNext();) {
			Map.Entry entry = (Map.Entry) keys.next();
			PrintSize size = (PrintSize) entry.getKey();
			
			orderController.setLabCropServices(image.getImageId(), String.valueOf(crop.getId()), size.getId(), entry.getValue().toString(), false);
			}
		
		// Runs after the per-size items are added; the paper type chosen here becomes the order's
		// master paper type when it is one.
		if (selectedOption != null)
			selectedOption.applySelection();
		if (orderController.getMasterPaperTypeId() != null) {
			orderController.applyMasterPaperType();
			}
		
		// For each cached selection, every ordered size not in the option's sizes list gets the
		// product added if the option is enabled, or the product of that type removed if it is
		// not.
		if (selections.size() > 0) {
			for (Iterator opts = selections.entrySet().iterator(); opts.hasNext();) {
				Map.Entry entry = (Map.Entry) opts.next();
				OptionView option = (OptionView) entry.getKey();
				for (Iterator sizes = orderItems.iterator(); sizes.hasNext();) {
					PrintSize size = (PrintSize) sizes.next();
					if (!option.getOption().getSizes().contains(size.getName())) {
						ImageProduct prod = (ImageProduct) entry.getValue();
						if (option.isEnabled()) {
							orderController.getOrderServices().addProduct(image, crop, size, prod);
							} else {
							orderController.getOrderServices().removeProduct(image, crop, size, prod.getProductType());
							}
						}
					}
				}
			}
		
		orderController.markChanged();
		}
	
	private void addToGroupByIndex(JToggleButton button, int index, Map groupsByIndex) {
		addToGroup(button, String.valueOf(index), groupsByIndex);
		}
	
	private void addToGroup(JToggleButton button, String name, Map groups) {
		ButtonGroup group = (ButtonGroup) groups.get(name);
		if (group != null) {
			group.add(button);
			} else {
			group = new ButtonGroup();
			group.add(button);
			groups.put(name, group);
			}
		}

	/**
	 * Returns null when none of the option's listed sizes is ordered. Otherwise it returns the
	 * matching names, comma-separated, in brackets.
	 */
	private String buildExcludesText(OptionView servView) {
		boolean excluding = false;
		StringBuffer excludeStr = new StringBuffer("  (Excludes: ");
		ArrayList excludes = servView.getOption().getSizes();
		for (Iterator x = excludes.iterator(); x.hasNext();) {
			String exclude = (String) x.next();
			if (itemNames.contains(exclude)) {
				if (excluding)
					excludeStr.append(", ");
				excluding = true;
				excludeStr.append(exclude);
				}
			}
		excludeStr.append(")");
		return excluding ? excludeStr.toString() : null;

		}

	/**
	 * Pinned options are always included. Other options are included only if they are not
	 * order-level and are enabled.
	 */
	public ArrayList getSelectedServices() {
		ArrayList selected = new ArrayList();
		for (Iterator r = options.iterator(); r.hasNext();) {
			OptionView ov = (OptionView) r.next();
			if (ov.isPinned()) {
				selected.add(ov);
			} else if (!ov.getOption().isOrderLevelAvailable() && ov.isEnabled()) {
				selected.add(ov);
			}
		}
		return selected;
	}

	/**
	 * Unlike the order-wide panel, this keeps order-level options; they are filtered when the list
	 * is built.
	 */
	private void groupByCategory() {
		for (Iterator it = options.iterator(); it.hasNext();) {
			OptionView ov = (OptionView) it.next();
			String category = ov.getOption().getGroup();
			if (category != null) {
				ArrayList oList = (ArrayList) servicesByCategory.get(category);
				if (oList == null) {
					oList = new ArrayList();
					servicesByCategory.put(category, oList);
					categoryOrder.add(category);
					}
				oList.add(ov);
				}
			}
		}
	
	/**
	 * Package quantities only set orderIsPackage and are skipped. The stored keys for the
	 * remaining sizes are joined with "--" and parsed by the catalog.
	 */
	private void loadQuantities() {
		ArrayList orderQty = orderController.getQuantitiesForCrop(image, crop);
		StringBuffer pinned = new StringBuffer();
		for (Iterator it = orderQty.iterator(); it.hasNext();) {
			ImageOrder.Qty orderQuantity = (ImageOrder.Qty) it.next();
			PrintSize size = orderQuantity.size;
			CropMask orderedCrop = orderQuantity.crop;
			if (size instanceof PrintPackage) {
				orderIsPackage = true;
				continue;
				}
			addOrderItem(size, orderedCrop, pinned);
			}
		preselected = catalog.parseNames(pinned.toString());
		}
	
	private void addOrderItem(PrintSize size, CropMask orderedCrop, StringBuffer pinned) {
		orderItems.add(size);
		itemNames.add(size.getName());
		String keyString = orderController.getLabCropServices(image.getImageId(), String.valueOf(orderedCrop.getId()), size.getId());
		if (keyString != null) {
			// "--" is added only between non-empty parts, so the joined string never starts with
			// it.
			if (!"".equals(pinned.toString()))
				pinned.append("--");
			pinned.append(keyString);
			}
		}
	
	public void refreshOptions() {
		for (Iterator it = options.iterator(); it.hasNext();) {
			OptionView option = (OptionView) it.next();
			option.refresh();
			}
		}
	
	public void updateItems(PrintSize selectedItem) {
		for (Iterator it = options.iterator(); it.hasNext();) {
			OptionView option = (OptionView) it.next();
			option.updateForItem(selectedItem);
			}
		}

	public void setSelectedOption(OptionView option) {
		
		selectedOption = option;
		}

	public OptionView getSelectedOption() {
		
		return selectedOption;
		}

	/**
	 * Tries the cache first. Next it uses a stored product of this group for the first ordered
	 * size the option does not list. Failing that, it creates a default selection. It returns null
	 * when no ordered size qualifies, including when nothing is ordered.
	 */
	public ImageProduct getSelection(String group, OptionView view) {
		
		if (selections.containsKey(view))
			return (ImageProduct) selections.get(view);
		
		for (Iterator sizes = orderItems.iterator(); sizes.hasNext();) {
			PrintSize size = (PrintSize) sizes.next();
			if (!view.getOption().getSizes().contains(size.getName())) {
				ImageProduct prod = orderController.getOrderServices().findProduct(image, crop, size, group);
				if (prod != null) {
					selections.put(view, prod);
					return prod;
					}
				}
			}
		// no stored product found: fall back to a default selection
		for (Iterator sizes = orderItems.iterator(); sizes.hasNext();) {
			PrintSize size = (PrintSize) sizes.next();
			if (!view.getOption().getSizes().contains(size.getName())) {
				DefaultServiceSelection defService = new DefaultServiceSelection(orderController, ImageMain.instance);
				selections.put(view, defService);
				return defService;
				}
			}
		return null;
		}
}
