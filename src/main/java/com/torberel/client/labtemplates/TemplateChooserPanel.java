/*
 * Shows a lab's digital-product templates as thumbnails in a horizontally scrolling strip. A
 * product combo lists the model's digital-products entry followed by each product group, and a
 * count combo narrows the templates by image count. refreshThumbnails rebuilds the strip from the
 * selected TemplateGroup, passing each item through addIfMatching. That method keeps only items
 * whose lab id equals the session lab's id. The panel registers itself as item, mouse and action
 * listener, so the base class handles selection changes, clicks and the "loadtemplate" popup
 * command.
 */
package com.torberel.client.labtemplates;

import com.torberel.client.ImageProject;
import com.torberel.client.album.flush.AlbumModel;
import com.torberel.client.album.flush.TemplateGroup;
import com.torberel.client.album.flush.TemplateItem;
import com.torberel.client.album.flush.TemplatePanelBase;
import com.torberel.ui.FlowPanel;
import com.torberel.utils.AppSettings;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Point;
import java.util.Iterator;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;

import info.clearthought.layout.TableLayout;

public class TemplateChooserPanel extends TemplatePanelBase {
	
	
	public TemplateChooserPanel(AlbumModel model, ImageProject owner) {
		super(model, owner);
	}

	
	
	
	protected void initUi() {
		double border = 5;
		// Column 0 is a 5px border and row 1 holds the control bar. The scroll pane spans both
		// columns in row 3 and fills the remaining height.
		double[][] layoutSize = new double[][] {
				{border, TableLayout.FILL},
				{0, AppSettings.largeComponents?22:20,0,TableLayout.FILL}};
		setLayout(new TableLayout(layoutSize));
		
		
		// Only columns 0, 1, 3 and 4 are filled below; the 30px columns separate the two
		// label-and-combo pairs.
		double[][] panelSize = new double[][] {
				{TableLayout.PREFERRED,TableLayout.PREFERRED, 30,TableLayout.PREFERRED,TableLayout.PREFERRED, 30,TableLayout.PREFERRED, TableLayout.PREFERRED, 30, TableLayout.PREFERRED,TableLayout.PREFERRED,  TableLayout.FILL, TableLayout.PREFERRED},
				{TableLayout.FILL}};
		JPanel control = new JPanel (new TableLayout(panelSize));
		//add the lab product combo
		productCombo = new JComboBox();
		control.add(new JLabel ("Lab Digital Products: ", JLabel.RIGHT), "0,0");
		control.add(productCombo, "1,0");
		
		//add the count combo
		String[]cItems = {"All", "1","2","3","4", "5", "6", "7","8","9","10"};
		countCombo = new JComboBox (cItems);
        countCombo.addItemListener(this);
		control.add (new JLabel ("Number Of Images:"), "3,0");
		control.add (countCombo, "4,0");

		add(control, "1,1");
		
		
		// The loading placeholder stays until refreshThumbnails clears the panel.
		thumbnailPanel = new  FlowPanel (new FlowLayout(FlowLayout.LEFT));
		thumbnailPanel.setMaxWidth(140);
		thumbnailPanel.setBackground(Color.white);
		double [][]gridSize = {{TableLayout.FILL},{60,TableLayout.FILL}};
		JPanel loading = new JPanel (new TableLayout(gridSize));
		loading.setBackground(Color.white);
		loading.add (new JLabel("<html><font size=+1><b>LOADING TEMPLATES....",JLabel.CENTER), "0,1");
		thumbnailPanel.add(loading);
		scrollPane = new JScrollPane(thumbnailPanel);
		scrollPane.setVerticalScrollBarPolicy (JScrollPane.VERTICAL_SCROLLBAR_NEVER);
		scrollPane.setHorizontalScrollBarPolicy (JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
		
		
		
		add (scrollPane, "0,3,1,3");
		// Fills the product combo and triggers the first thumbnail refresh.
		refreshProductList ();
		validate();
	}
	/**
	* refreshes the list of combogroups that once pull from the lab's templates
	*/
	public void refreshProductList () {

		// Without the listener, the item events from clearing and refilling the combo do not start
		// refreshes partway through the rebuild.
		productCombo.removeItemListener(this);
		Object current = productCombo.getSelectedItem();
		productCombo.removeAllItems();
		productCombo.addItem(model.getDigitalProducts());
		Iterator it = model.getProductGroups().iterator();
		while (it.hasNext()) {
			productCombo.addItem (it.next());
		}
		// The listener is restored before the old selection is reapplied, so a change of selection
		// notifies this panel.
		productCombo.addItemListener (this);
		// The previous selection is kept only if that item is still in the refilled list;
		// otherwise the first entry stays selected.
		if (current!=null) 
			productCombo.setSelectedItem(current);
		refreshThumbnails();
	}


	protected void refreshThumbnails() {
		Object selected = productCombo.getSelectedItem();
		// A selection that is not a TemplateGroup, or none at all, leaves the current thumbnails
		// as they are.
		if (!(selected instanceof TemplateGroup))
			return;
		// When the selected group is empty, the message replaces the thumbnails.
		if (((TemplateGroup)selected).getTemplates().size()==0) {
			thumbnailPanel.removeAll();
			double[][] gridSize = {{TableLayout.FILL, TableLayout.PREFERRED,TableLayout.FILL},{60,TableLayout.FILL}};
			JPanel loading = new JPanel (new TableLayout(gridSize));
			loading.setBackground(Color.white);
			loading.add (new JLabel("<html><font size=+1><b>  Your lab has not setup any digital products.",JLabel.CENTER), "1,1");
			thumbnailPanel.add(loading);
			repaint ();
			return;
		}
		
		thumbnailPanel.removeAll();
		// The ratio stays 0.0 here. The count is 0 for "All"; choosing "3" gives targetCount 3.
		double targetRatio = 0.0;
		int targetCount = 0;
		Object countItem = countCombo.getSelectedItem();
		if (!"All".equals(countItem)) {
			try {
				targetCount = Integer.parseInt((String)countItem);
			}
			catch (Exception ex) {
				// If parsing fails, the error is printed and the count stays 0.
				ex.printStackTrace();
			}
		}
		TemplateGroup group = (TemplateGroup)selected;
		Iterator it = group.getTemplates().iterator();
		while (it.hasNext()) {
			TemplateItem item = (TemplateItem) it.next();
			addIfMatching (item, targetRatio, targetCount);
		}
		// The viewport and scroll pane are revalidated so the scroll range follows the new set of
		// thumbnails.
		scrollPane.getViewport().revalidate();
		scrollPane.revalidate();
		thumbnailPanel.doLayout();
		thumbnailPanel.invalidate();
		thumbnailPanel.validate();
		thumbnailPanel.repaint();
		repaint();

	}
	
	public void addIfMatching (TemplateItem item, double targetRatio, int targetCount) {
		// An item needs a matching ratio, a matching count and a lab id; failing any of these
		// skips it.
		if (!(item.matchesAspectRatio(targetRatio) && item.matchesImageCount(targetCount) && item.hasLid()))
			return;
		// If the session lab's id is null, equals returns false and no item is added.
		if (!item.getLid().equals(model.getSession().getLab().getId()))
			return;
		
		// Removing before adding keeps a single registration of this panel when the same item is
		// added again on a later refresh.
		item.removeMouseListener(this);
		item.addMouseListener (this);
		thumbnailPanel.add(item);
	}
	
	protected void showPopupMenu(Point point) {
		JPopupMenu popup = new JPopupMenu ();
		JMenuItem it = new JMenuItem ("Load Template");
		it.addActionListener(this);
		it.setActionCommand("loadtemplate");
		popup.add (it);
		// The point is taken relative to owner, since the popup is shown on that component.
		popup.show(owner, point.x,point.y);
	}


}
