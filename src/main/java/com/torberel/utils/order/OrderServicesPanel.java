/*
 * Shows a modal "Order Services" dialog that lists a toggle button for each grouped option the
 * catalog loads that is not available at order level, with the buttons arranged under category
 * headings. The constructor loads the options, groups them by category, builds the table layout
 * and scroll pane, refreshes every option, and then shows the dialog. Because the dialog is modal,
 * setVisible blocks, so the constructor does not return until the dialog is closed. Registered
 * OrderServicesSelected listeners receive the panel's options list when notifyListeners runs.
 */
package com.torberel.utils.order;

import com.torberel.client.Order;
import com.torberel.ui.FlowPanel;
import com.torberel.utils.DialogUtils;
import com.torberel.utils.Lab;
import com.torberel.utils.PrintSize;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;

import info.clearthought.layout.TableLayout;

public class OrderServicesPanel extends JPanel implements OptionView.ServiceDisplay {
	
	/**
	 * Holds OrderServicesSelected callbacks; notifyListeners hands each one the options field
	 * itself, in registration order.
	 */
	protected ArrayList listeners = new ArrayList();

	public void addListener(OrderServiceEvents.OrderServicesSelected action) {
		listeners.add(action);
		}
	
	public void removeListener(OrderServiceEvents.OrderServicesSelected action) {
		listeners.remove(action);
		}
	
	protected void notifyListeners() {
		for (Iterator actions = listeners.iterator(); actions.hasNext();) {
			OrderServiceEvents.OrderServicesSelected action = (OrderServiceEvents.OrderServicesSelected) actions.next();
			action.accept(options);
			}
		}
	
	/**
	 * Maps a group name to its OptionViews. categoryOrder keeps the order in which groups were
	 * first seen, because a HashMap has no order of its own.
	 */
	private HashMap categoryItems = new HashMap();
	private ArrayList categoryOrder = new ArrayList();
	private ArrayList itemNames = new ArrayList();
	private ArrayList pendingItems = new ArrayList();
	protected ArrayList options = new ArrayList();
	protected Lab catalog = null;
	protected Order orderController = null;
	private JScrollPane scrollPane = null;
	private HashMap buttonGroups = new HashMap();
	private JDialog dialog = null;
	private Window owner = null;
	
	public OrderServicesPanel(Lab lab, Window owner, Order controller) {
		catalog = lab;
		orderController = controller;
		this.owner = owner;
		initialize();
		}

	/**
	 * The order matters: groupOptions needs the loaded options, buildLayout reads the grouped
	 * lists, and refreshOptions runs once the buttons exist.
	 */
	protected void initialize() {
		options = catalog.loadOptions(this, orderController);
		groupOptions();
		buildLayout();
		refreshOptions();
		this.repaint();
		if (dialog != null)
			dialog.setVisible(true);
		}
	
	private void buildLayout() {
		// A single fill column with zero-height rows around row 3, which holds the scroll pane.
		double[][] tableSize = {{0, TableLayout.FILL, 0}, {0,0,0, TableLayout.FILL, 0}};
		this.setLayout(new TableLayout(tableSize));
		String noticeStr = "<html>PLEASE NOTE: All the services you select below will be applied to the specific print selected unless otherwise specified.";
		JScrollPane scrollPane = new JScrollPane(buildServicesPanel());
		scrollPane.getViewport().setBackground(this.getBackground());
		this.add(scrollPane, "1,3");
		// The dialog is created once. An owner that is not a Dialog is cast to Frame, so any other
		// Window type fails the cast.
		if (dialog == null) {
			if (owner instanceof Dialog)
				dialog = new JDialog((Dialog) owner, "Order Services", true);
			else
				dialog = new JDialog((Frame) owner, "Order Services", true);
			dialog.getContentPane().add(this);
			dialog.setSize(450,500);
			dialog.setLocation(DialogUtils.getCenteredLocation(dialog, owner));
			}
		}
	
	/**
	 * Rows 0 and 1 are fixed, so placement starts at row 2. Each category adds a 22-high heading,
	 * a 5 spacer, a 22-high row per item, then a 10 spacer. For example, two items give a heading
	 * at row 2, a spacer at 3, items at 4 and 5, and a spacer at 6, so the next category starts at
	 * 7.
	 */
	private JPanel buildServicesPanel() {
		HashMap groupsByIndex = new HashMap();
		double catHeight = 22;
		double height = 28;
		double[][] tableSize = {{10, 15, TableLayout.PREFERRED, TableLayout.FILL, 15}, {0, 10}};
		TableLayout layout = new TableLayout(tableSize);
		JPanel services = new FlowPanel(layout);

		int y = 2;
		for (Iterator cats = categoryOrder.iterator(); cats.hasNext();) {
			String category = (String) cats.next();
			ArrayList items = (ArrayList) categoryItems.get(category);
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
				recordsAdded = true;
				layout.insertRow(y, catHeight);
				services.add(servView.getButton(), "2," + String.valueOf(y));
				services.add(servView.getButton(), "2," + String.valueOf(y));
				// groupsByIndex is local to this build, so buttons that share an index become
				// mutually exclusive across categories within this panel.
				if (servView.getIndex() != 0)		// index of 0 means no button group
					addToGroupByIndex(servView.getButton(), servView.getIndex(), groupsByIndex);
				// A preselected option is shown selected, and its selection is applied at once.
				if (servView.isPreselected()) {
					servView.getButton().setSelected(true);
					servView.applySelection();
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

	private void addToGroupByIndex(JToggleButton button, int index, Map groupsByIndex) {
		addToGroup(button, String.valueOf(index), groupsByIndex);
		}
	
	/**
	 * Creates a ButtonGroup the first time a name is seen and reuses it afterwards.
	 */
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
	 * Options with a null group or that are available at order level are left out, so they get no
	 * button.
	 */
	private void groupOptions() {
		for (Iterator it = options.iterator(); it.hasNext();) {
			OptionView ov = (OptionView) it.next();
			String category = ov.getOption().getGroup();
			if (category != null && !ov.getOption().isOrderLevelAvailable()) {
				ArrayList oList = (ArrayList) categoryItems.get(category);
				if (oList == null) {
					oList = new ArrayList();
					categoryItems.put(category, oList);
					categoryOrder.add(category);
					}
				oList.add(ov);
				}
			}
		}
		
	public void refreshOptions() {
		for (Iterator it = options.iterator(); it.hasNext();) {
			OptionView option = (OptionView) it.next();
			option.refresh();
			}
		}
	
	/**
	 * Passes the chosen print size to every option so that each one can adjust itself to it.
	 */
	public void updateItems(PrintSize selectedItem) {
		for (Iterator it = options.iterator(); it.hasNext();) {
			OptionView option = (OptionView) it.next();
			option.updateForItem(selectedItem);
			}
		}

	public void setSelectedOption(OptionView option) {
		
		}

	public OptionView getSelectedOption() {
		return null;
		}

	public ImageProduct getSelection(String group, OptionView view) {
		return null;
		}
	}
