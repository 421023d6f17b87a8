package com.torberel.client.album.flush;

import com.torberel.client.ImageProject;
import com.torberel.ui.FlowPanel;
import com.torberel.utils.AppSettings;

import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Iterator;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;

import info.clearthought.layout.TableLayout;

/**
 * The templates tab: the templates of a group (all of them, or one of the user's groups) with a
 * given number of images, as tiles. A double click or "Load Template" makes a composite from the
 * template; the tile's menu also edits its description. Built for a project (TemplateChooserPanel)
 * it lists the lab's products instead, and loading one makes a lab composite.
 */
public class TemplatePanelBase extends JPanel implements MouseListener, ActionListener, ItemListener {

	protected AlbumModel model = null;
	/** The project whose lab's products are listed; null for the user's templates. */
	protected ImageProject project = null;
	protected TemplateSource source = null;
	protected JComboBox productCombo = null;
	protected JComboBox countCombo = null;
	protected FlowPanel thumbnailPanel = null;
	protected JScrollPane scrollPane = null;
	/** The component the last menu was asked for over (a tile). */
	protected Component owner = this;
	protected TemplateItem selectedItem = null;

	/** The lab's products for project. */
	public TemplatePanelBase(AlbumModel model, ImageProject project) {
		this.model = model;
		this.project = project;
		initUi();
	}

	/** The user's templates kept by source. */
	public TemplatePanelBase(AlbumModel model, TemplateSource source) {
		this.model = model;
		this.source = source;
		initUi();
	}

	protected void initUi() {
		setLayout(new TableLayout(new double[][] {{5, TableLayout.FILL},
				{0, AppSettings.largeComponents ? 22 : 20, 0, TableLayout.FILL}}));
		JPanel control = new JPanel(new TableLayout(new double[][] {{TableLayout.PREFERRED, TableLayout.PREFERRED, 30,
				TableLayout.PREFERRED, TableLayout.PREFERRED, 30, TableLayout.PREFERRED, TableLayout.FILL},
				{TableLayout.FILL}}));
		productCombo = new JComboBox();
		control.add(new JLabel("Template Group: ", JLabel.RIGHT), "0,0");
		control.add(productCombo, "1,0");
		countCombo = new JComboBox(new String[] {"All", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10"});
		countCombo.addItemListener(this);
		control.add(new JLabel("Number Of Images: "), "3,0");
		control.add(countCombo, "4,0");
		JButton manage = new JButton("Manage Templates...");
		manage.setActionCommand("managetemplates");
		manage.addActionListener(this);
		control.add(manage, "6,0");
		add(control, "1,1");
		thumbnailPanel = new FlowPanel(new FlowLayout(FlowLayout.LEFT));
		thumbnailPanel.setMaxWidth(140);
		thumbnailPanel.setBackground(Color.white);
		scrollPane = new JScrollPane(thumbnailPanel);
		scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
		scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
		add(scrollPane, "0,3,1,3");
		refreshProductList();
	}

	/** Lists all templates and the user's groups, keeping the group chosen. */
	public void refreshProductList() {
		productCombo.removeItemListener(this);
		Object current = productCombo.getSelectedItem();
		productCombo.removeAllItems();
		productCombo.addItem(source.getAllTemplatesGroup());
		for (Iterator it = source.getTemplateGroups().iterator(); it.hasNext(); )
			productCombo.addItem(it.next());
		productCombo.addItemListener(this);
		if (current != null)
			productCombo.setSelectedItem(current);
		refreshThumbnails();
	}

	/** Shows the templates of the chosen group that have the chosen number of images. */
	protected void refreshThumbnails() {
		thumbnailPanel.removeAll();
		TemplateGroup group = (TemplateGroup) productCombo.getSelectedItem();
		int count = countCombo.getSelectedIndex() <= 0 ? 0 : Integer.parseInt((String) countCombo.getSelectedItem());
		if (group != null) {
			// Each panel shows tiles of its own (a tile is a component, with one parent).
			for (Iterator it = group.getTemplates().iterator(); it.hasNext(); )
				addIfMatching(new TemplateItem(((TemplateItem) it.next()).getDirectory()), 0, count);
		}
		thumbnailPanel.revalidate();
		thumbnailPanel.repaint();
	}

	/** Adds the tile of item when it has the aspect ratio and number of images (0: any). */
	public void addIfMatching(TemplateItem item, double targetRatio, int targetCount) {
		if (!(item.matchesAspectRatio(targetRatio) && item.matchesImageCount(targetCount)))
			return;
		item.removeMouseListener(this);
		item.addMouseListener(this);
		thumbnailPanel.add(item);
	}

	/** Reads the groups and templates again (after they were managed). */
	public void refresh() {
		refreshProductList();
	}

	protected void showPopupMenu(Point point) {
		JPopupMenu popup = new JPopupMenu();
		popup.add(item("Load Template", "loadtemplate"));
		popup.addSeparator();
		popup.add(item("Edit Name...", "editname"));
		popup.add(item("Edit Number Of Images...", "editcount"));
		popup.add(item("Edit Aspect Ratio...", "editratio"));
		popup.add(item("Edit Lab ID...", "editlid"));
		popup.show(owner, point.x, point.y);
	}

	private JMenuItem item(String text, String command) {
		JMenuItem item = new JMenuItem(text);
		item.setActionCommand(command);
		item.addActionListener(this);
		return item;
	}

	private void select(MouseEvent e) {
		if (selectedItem != null)
			selectedItem.setSelected(false);
		owner = e.getComponent();
		selectedItem = (owner instanceof TemplateItem) ? (TemplateItem) owner : null;
		if (selectedItem != null) {
			selectedItem.setSelected(true);
			selectedItem.repaint();
		}
	}

	public void mousePressed(MouseEvent e) {
		select(e);
		if (e.isPopupTrigger() && selectedItem != null)
			showPopupMenu(e.getPoint());
	}

	public void mouseReleased(MouseEvent e) {
		if (e.isPopupTrigger() && selectedItem != null)
			showPopupMenu(e.getPoint());
	}

	public void mouseClicked(MouseEvent e) {
		if (e.getClickCount() == 2 && selectedItem != null)
			model.useTemplate(selectedItem, project != null);
	}

	public void mouseEntered(MouseEvent e) {
	}

	public void mouseExited(MouseEvent e) {
	}

	public void itemStateChanged(ItemEvent e) {
		if (e.getStateChange() == ItemEvent.SELECTED)
			refreshThumbnails();
	}

	public void actionPerformed(ActionEvent e) {
		String cmd = e.getActionCommand();
		if ("managetemplates".equals(cmd)) {
			new TemplateManagerDialog(model);
			return;
		}
		if (selectedItem == null)
			return;
		if ("loadtemplate".equals(cmd))
			model.useTemplate(selectedItem, project != null);
		else if ("editname".equals(cmd))
			selectedItem.editName();
		else if ("editcount".equals(cmd))
			selectedItem.editImageCount();
		else if ("editratio".equals(cmd))
			selectedItem.editAspectRatio();
		else if ("editlid".equals(cmd))
			selectedItem.editLid();
		selectedItem.repaint();
		model.templatesChanged();
	}
}
