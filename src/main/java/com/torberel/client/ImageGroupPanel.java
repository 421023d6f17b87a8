/*
 * Hosts the light table for one group of the current project, with a toolbar of rotate, slide
 * show, compare, projection and tool box controls and a combo for choosing which group to view.
 * Choosing a group runs through refreshImages, which moves this panel's listener onto that group,
 * records it as the project's selected group, hands its images to the main frame, the light
 * table's drop target and the Group menu, and returns the list that showImages lays out.
 * setProject must run before a group is chosen, since most methods read the project and the
 * combo's selection. The nested ToolBox dialog sorts, renames, relinks and prints the selected
 * group and is refreshed from here.
 */
package com.torberel.client;

import com.torberel.client.group.AllImagesGroup;
import com.torberel.client.group.GroupTree;
import com.torberel.client.group.ImageGroup;
import com.torberel.client.group.ProjectGroup;
import com.torberel.client.group.RankedGroup;
import com.torberel.client.group.RootGroup;
import com.torberel.client.group.TrashGroup;
import com.torberel.client.projectionsales.ProjectionSalesFrame;
import com.torberel.ui.FileChooser;
import com.torberel.ui.GroupComboBox;
import com.torberel.utils.AppSettings;
import com.torberel.utils.DialogUtils;
import com.torberel.utils.IconLoader;
import com.torberel.utils.ImageItem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.JViewport;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeListener;

import info.clearthought.layout.TableLayout;

// ImageGroupPanel shows the images in a group as well as a group combobox
public class ImageGroupPanel extends javax.swing.JPanel implements ImageGroup.ImageGroupListener, GroupListener, ActionListener {
	/**
	 * Built with this panel as its owner; it is the view inside the scroll pane's viewport and
	 * holds the selection that the menu items, toolbar buttons and key shortcuts act on.
	 */
	private LightTable lightTable = new LightTable(this); // container
	private GroupComboBox groupCombo = null;
	/**
	 * Holds one entry per group, then Trash, then New Group and, for most groups, a Remove entry;
	 * rebuildMenus only appends, so every caller clears it first.
	 */
	private JMenu groupMenu = new JMenu("Group");
	/**
	 * Replaced by a new item each time updateRemoveItem adds one; the old one is taken out of the
	 * menu first, so the menu never holds two Remove entries.
	 */
	private JMenuItem removeItem = new JMenuItem("Remove");
	private ImageProject project = null;
	private ImageMain mainFrame = null;
	/**
	 * True only for the span of rebuildMenus; the combo's item listener ignores SELECTED events
	 * while it is set.
	 */
	private boolean updatingMenu = false;
	private JToggleButton toolBoxButton = null;
	/**
	 * Null while the tool box dialog is closed; the toggle handler and the dialog's windowClosing
	 * both reset it, and the refresh calls elsewhere run only when it is non-null.
	 */
	private ToolBox toolBox = null;
	/**
	 * The rank-key listeners that setProject added to the light table, kept so the next setProject
	 * can remove them before adding the new project's.
	 */
	private Collection keyListeners = new ArrayList();

	private JScrollPane scrollPane = null;

	private boolean projectionOpen = false;

	// called from {@link ImageGroup} when the list of images for the
	// group is changed.
	public void groupChanged(ImageGroup updatedGroup) {
		// Going through refreshImages rather than only repainting also rebuilds the Group menu and
		// pushes the changed list to the main frame.
		showImages(refreshImages());
	}

	// shows the given images in the light table
	public void showImages(ArrayList images) {
		revalidate();
		lightTable.setItems(images);

		lightTable.revalidate();
		lightTable.repaint();

		// The tool box button is disabled for root, project and trash groups and enabled for every
		// other group; the null check lets this run before the button exists.
		ImageGroup group = project.getSelectedGroup();
		if (group instanceof RootGroup || group instanceof ProjectGroup || group instanceof TrashGroup) {
			if (toolBoxButton != null)
				toolBoxButton.setEnabled(false);
		} else {
			if (toolBoxButton != null)
				toolBoxButton.setEnabled(true);
		}
	}

	/*
	 * groupCombo->A JComboBox of all the groups in the project toolBar-> all
	 * the buttons in the panel
	 */
	public ImageGroupPanel(ImageMain mainFrame) {
		setLayout(new BorderLayout());
		this.mainFrame = mainFrame;
		// The toolbar puts glue between the controls so spare width is shared among the group
		// combo, the rotate pair, the three text buttons and the tool box toggle.
		JToolBar toolBar = new JToolBar();

		toolBar.add(Box.createHorizontalGlue());
		toolBar.add(new JLabel("View Group: "));

		groupCombo = new GroupComboBox();

		// A newly selected group is shown, its name is stored as the project's last accessed group
		// and the tool box rename list is refreshed; deselect events and events during a menu
		// rebuild are skipped.
		groupCombo.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED && !updatingMenu) {
					showImages(refreshImages());
					project.setLastAccessedGroup(((ImageGroup) groupCombo.getSelectedItem()).getName());
					if (toolBox != null)
						toolBox.refreshImages();

				}
			}
		});
		toolBar.add(groupCombo);
		groupCombo.addNotify();

		toolBar.add(Box.createHorizontalGlue());
		toolBar.add(new JLabel("Rotate Image(s): "));

		Border buttonBorder = null;
		if (!AppSettings.isMac) {
			try {
				buttonBorder = null;
			}

			catch (Exception e) {
				System.err.println(" THE BORDER FOR THE BUTTONS ON THE LIGHT TABLE COULD NOT BE CREATED ");
			}
		}

		// Each button's name is the key actionPerformed dispatches on, so a button and its branch
		// there must use the same name.
		JButton rotateLeftButton = new JButton(IconLoader.getIcon("Undo16.gif"));
		rotateLeftButton.setName("rotateleft");
		rotateLeftButton.addActionListener(this);
		toolBar.add(rotateLeftButton);

		JButton rotateRightButton = new JButton(IconLoader.getIcon("Redo16.gif"));
		rotateRightButton.setName("rotateright");
		rotateRightButton.addActionListener(this);
		toolBar.add(rotateRightButton);

		toolBar.add(Box.createHorizontalGlue());

		JButton slideShowButton = new JButton(" Slide Show ");
		slideShowButton.setName("slideshow");
		slideShowButton.addActionListener(this);
		if (buttonBorder != null)
			slideShowButton.setBorder(buttonBorder);
		toolBar.add(slideShowButton);

		toolBar.add(Box.createHorizontalGlue());

		JButton compareButton = new JButton(" Compare ");
		compareButton.setName("compare");
		compareButton.addActionListener(this);
		if (buttonBorder != null)
			compareButton.setBorder(buttonBorder);
		toolBar.add(compareButton);

		toolBar.add(Box.createHorizontalGlue());

		JButton projectionButton = new JButton(" Projection ");
		projectionButton.setName("projection");
		projectionButton.addActionListener(this);
		if (buttonBorder != null)
			projectionButton.setBorder(buttonBorder);
		toolBar.add(projectionButton);

		toolBar.add(Box.createHorizontalGlue());

		// Named sort, which is the actionPerformed branch that opens or closes the ToolBox dialog.
		toolBoxButton = new JToggleButton(IconLoader.getIcon("toolbox.gif"));
		toolBoxButton.setName("sort");
		toolBoxButton.setToolTipText("Tools");
		toolBoxButton.addActionListener(this);
		if (buttonBorder != null)
			toolBoxButton.setBorder(buttonBorder);
		toolBar.add(toolBoxButton);

		toolBar.add(Box.createHorizontalGlue());

		toolBar.setFloatable(false);
		add(toolBar, BorderLayout.NORTH);

		scrollPane = new JScrollPane();
		JViewport viewport;
		// Off the Mac the viewport fills its visible rectangle with its background colour before
		// painting, so areas the light table leaves unpainted still show the chosen colour.
		if (!AppSettings.isMac) {
			viewport = new JViewport() {
				public void paint(Graphics g) {
					// fill the visible area with the background
					// before painting the view
					Rectangle viewRect = getVisibleRect();
					g.setColor(getBackground());
					g.fillRect(viewRect.x, viewRect.y, viewRect.width, viewRect.height);
					super.paint(g);
				}

			};
		} else {
			viewport = new JViewport();
		}
		viewport.setView(lightTable);
		scrollPane.setViewport(viewport);
		// Must follow setViewport, because updateBackground colours whichever viewport the scroll
		// pane holds at that moment.
		updateBackground();

		add(scrollPane, BorderLayout.CENTER);

		// opens compare window for select images in the light table
		lightTable.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				// F5 compares the selection, while Ctrl+F, Ctrl+H and Ctrl+G all open the same
				// find prompt; these keys work only while the light table has keyboard focus.
				if (e.getKeyCode() == KeyEvent.VK_F5) {
					compareImages();
				}
				if (e.getKeyCode() == KeyEvent.VK_F && e.isControlDown()) {
					findImage();
				}
				if (e.getKeyCode() == KeyEvent.VK_H && e.isControlDown()) {
					findImage();
				}
				if (e.getKeyCode() == KeyEvent.VK_G && e.isControlDown()) {
					findImage();
				}
			}
		});
		// shortcut for opening compare window that is not dependant on
		// where the cursor is

		mainFrame.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				// Only F5 is handled here, so the find shortcuts still need the light table
				// focused.
				if (e.getKeyCode() == KeyEvent.VK_F5) {
					compareImages();
				}
			}
		});
	}

	public void updateBackground() {
		// The RGB value is read from AppSettings on each call, so calling this again after the
		// setting changes recolours both the light table and the viewport.
		lightTable.setBackground(new Color(AppSettings.getBackgroundRgb()));
		scrollPane.getViewport().setBackground(new Color(AppSettings.getBackgroundRgb()));
	}

	/**
	 * brings up the "Find Image" Dialog so users can search via typed keywords.
	 */
	public void findImage() {
		// refreshImages also re-registers listeners and rebuilds the menu; an empty group returns
		// before any prompt, and a cancelled prompt returns without a message.
		ArrayList images = refreshImages();
		if (images == null) {
			return;
		}
		if (images.size() == 0) {
			return;
		}
		String name = null;

		name = JOptionPane.showInputDialog(this, "Please enter an image name to find:", "Find Image", JOptionPane.QUESTION_MESSAGE);

		if (name == null)
			return;

		// The test is a case-insensitive substring match and the first hit in group order wins, so
		// typing abc finds an image named IMG_ABC.jpg.
		name = name.toUpperCase();

		for (Iterator i = images.iterator(); i.hasNext();) {
			ImageItem imageItem = (ImageItem) i.next();
			if (imageItem.getName().toUpperCase().indexOf(name) != -1) {
				selectImage(imageItem);
				this.repaint(); // causes the new selection to show up
				return;
			}
		}
		// if we get here, display a message saying that no image was found.
		DialogUtils.showMessage(this, "Sorry, your image was not found.", "Image Not Found", JOptionPane.INFORMATION_MESSAGE);

	}

	public void trashSelected() {
		// Only the first selected image is checked: if it is in the viewed group but not in Trash,
		// the whole selection goes into Trash; if it is already in Trash, the selection is deleted
		// from Trash on a separate thread, off the event thread. If the first image is not in the
		// viewed group nothing happens.
		final ImageItem selectedImages[] = lightTable.getSelectedImages();
		if (selectedImages == null || selectedImages.length <= 0)
			return;

		// The cast throws ClassCastException if the group named Trash is not a TrashGroup.
		final TrashGroup trashGroup = (TrashGroup) project.findGroupByName("Trash");
		if (project.getSelectedGroup().contains(selectedImages[0])) {
			if (!trashGroup.contains(selectedImages[0])) {
				project.findGroupByName("Trash").addImages(selectedImages);
			} else {
				Thread trasher = new Thread() {
					public void run() {
						trashGroup.deleteImages(selectedImages);
					}
				};
				trasher.start();
			}
		}
	}

	/**
	 * Column is an index into buildSortOptions, where 0 is the image name, and order is 0 for
	 * ascending or 1 for descending; after sorting, the light table is rebuilt from the reordered
	 * group.
	 */
	private void applySort(int column, int order) {
		if (project.getSelectedGroup() != null) {
			project.getSelectedGroup().sort(column, order);
			showImages(refreshImages());
		}
	}

	public ImageProject getProject() {
		return project;
	}

	public void selectGroup(ImageGroup targetGroup) {
		// setSelectedItem fires the combo's listener only when the selection actually changes, so
		// the explicit groupChanged refreshes the view even when the group was already selected.
		groupCombo.setSelectedItem(targetGroup);
		this.groupChanged(targetGroup);
		if (toolBox != null)
			toolBox.refreshImages();
	}

	public ImageGroup getSelectedGroup() {
		return (ImageGroup) groupCombo.getSelectedItem();
	}

	protected void compareImages() {
		setCursor(new Cursor(Cursor.WAIT_CURSOR));
		// Only a null selection shows the warning; the wait cursor covers the CompareWindow
		// construction, which gets the selected images and the group shown in the combo.
		if (lightTable.getSelectedImages() == null) {
			DialogUtils.showMessage(ImageMain.instance, "Please select images to compare.", "Select images", JOptionPane.WARNING_MESSAGE);
		} else {
			new CompareWindow(lightTable.getSelectedImages(), groupCombo.getSelectedItem());
		}
		setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
	}

	public void scrollToVisible(Rectangle r) {
		scrollPane.getViewport().scrollRectToVisible(r);
	}

	/**
	 * Makes the combo's selected group the project's current group and pushes its images
	 * everywhere they are used. This panel stays registered only on that group, so only its
	 * changes reach groupChanged. The combo must have a selection and a project must be set, or
	 * this throws.
	 */
	public ArrayList refreshImages() {
		ArrayList images = null;

		// Listeners are detached from every group except the combo's selected one before that one
		// is checked, so switching groups leaves the old group unobserved.
		for (int i = 0; i < groupCombo.getItemCount(); i++) {
			if (groupCombo.getSelectedIndex() == i)
				continue;

			ImageGroup temp = (ImageGroup) groupCombo.getItemAt(i);
			if (temp != null)
				temp.removeImageGroupListener(this);
		}
		ImageGroup selectedGroup = (ImageGroup) groupCombo.getSelectedItem();

		// The check means repeated refreshes register the panel on the selected group once.
		if (!selectedGroup.hasImageGroupListener(this))
			selectedGroup.addListener(this);

		project.setSelectedGroup(selectedGroup);

		images = selectedGroup.getImages();

		// With the current-order setting on, the main frame gets the project's current order
		// instead of the group's images; the returned list is still the group's own.
		if (AppSettings.useCurrentOrder()) {
			mainFrame.setImageList(project.getCurrentOrder());
		} else
			mainFrame.setImageList(images);

		lightTable.setDropGroup(selectedGroup);

		// Cleared first because rebuildMenus only appends; refreshGroups follows the same order.
		groupMenu.removeAll();
		rebuildMenus(project);
		updateRemoveItem(selectedGroup);

		return images;
	}

	public GroupTree getCurrentGroup() {
		return project.getSelectedGroup();
	}

	public LightTable getLightTable() {
		return lightTable;
	}

	public ImageMain getMainFrame() {
		return mainFrame;
	}

	public void setProject(ImageProject project) {
		this.project = project;
		// remove all prior rank listeners
		for (Iterator i = keyListeners.iterator(); i.hasNext();)
			lightTable.removeKeyListener((KeyListener) i.next());
		keyListeners.clear();

		// A null project empties the light table and clears both the combo and the Group menu,
		// leaving the panel blank until a project is set.
		if (project == null) {
			lightTable.setItems(new ArrayList());
			lightTable.removeAll();
			lightTable.invalidate();
			lightTable.validate();
			lightTable.repaint();
			clearGroups();
		} else {
			if (toolBox != null) {
				toolBox.refreshImages();
				toolBox.refreshRelinkPanel();
			}

			// the group viewed last in this project, read before the combo's events overwrite it
			ImageGroup last = project.findGroupByName(project.getLastAccessedGroup());
			project.populateComboBox(groupCombo, true, true);

			// Index 0 is selected first so the combo always ends with a selection, then the last
			// accessed group, when it still exists, replaces it; each change may run the combo's
			// listener.
			groupCombo.setSelectedIndex(0);
			if (last != null)
				groupCombo.setSelectedItem(last);
			// Whenever the project's group list changes, the menu entries and the combo are
			// rebuilt from the project.
			project.addImageGroupListener(new ImageProject.ImageGroupListChanged() {
				public void onImageGroupListChanged(ImageProject project) {
					rebuildMenus(project);
					project.populateComboBox(groupCombo, true, true);
				}
			});
			rebuildMenus(project);
			// This refresh runs whether or not the combo's listener already refreshed above, so
			// the light table matches the final selection.
			showImages(refreshImages());

			// register rank keyListeners

			if (ImageMain.rankKeysEnabled) {
				// With rank keys enabled, each ranked group gets a light table key listener that
				// adds the current selection to that group when its rank key is pressed, then lays
				// the light table out again.
				ArrayList rankedGroups = project.getRankedGroups();

				for (Iterator i = rankedGroups.iterator(); i.hasNext();) {
					final RankedGroup rankedGroup = (RankedGroup) i.next();
					KeyAdapter kp = new KeyAdapter() {
						public void keyPressed(KeyEvent e) {
							if (rankedGroup.isRankKey(e.getKeyCode())) {
								rankedGroup.addImages(lightTable.getSelectedImages());
								lightTable.invalidate();
								lightTable.validate();
								lightTable.repaint();

							}
						}
					};
					keyListeners.add(kp);
					lightTable.addKeyListener(kp);
				}
			}

		}
	}

	public void refreshGroups() {
		// Rebuilds only the Group menu; the combo and the light table are left as they are.
		groupMenu.removeAll();
		rebuildMenus(project);
	}

	private void updateRemoveItem(ImageGroup selectedGroup) {
		// No Remove entry is added for a null group, a group shown as All Images or Ungrouped, any
		// AllImagesGroup or any RankedGroup.
		groupMenu.remove(removeItem);

		if (selectedGroup == null)
			return;

		final String text = selectedGroup.toString();
		if ("All Images".equals(text) || "Ungrouped".equals(text) || (selectedGroup instanceof AllImagesGroup) || (selectedGroup instanceof RankedGroup))
			return;
		// The label names the group, for example Remove from Weddings, and the listener keeps that
		// group in target, so a later combo change does not redirect the removal.
		removeItem = new JMenuItem(new StringBuffer("Remove from ").append(text).toString());
		final ImageGroup target = selectedGroup;
		removeItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {

				ImageItem[] images = lightTable.getSelectedImages();
				if (images == null) {
					System.err.println(" NO IMAGES SELECTED TO REMOVE FROM GROUP");
					return;
				}
				setCursor(new Cursor(Cursor.WAIT_CURSOR));
				target.removeImages(images);
				setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			}
		});
		groupMenu.add(removeItem);
	}

	public JComboBox getGroupCombo() {
		return groupCombo;
	}

	private void clearGroups() {
		if (groupMenu == null)
			return;

		// Used when the panel has no project; both the combo and the menu end up empty.
		groupCombo.removeAllItems();
		groupMenu.removeAll();
	}

	private void rebuildMenus(ImageProject project) {
		updatingMenu = true;
		// Appends a move entry for each group from getAllGroups, then Trash, then New Group, and
		// ends by adding or dropping the Remove entry for the combo's selection.
		Object[] groups = project.getAllGroups();
		for (int i = 0; i < groups.length; i++)
			addGroupMenuItem((ImageGroup) groups[i]);
		addGroupMenuItem(project.getTrashGroup());
		addNewGroupItem();

		updateRemoveItem((ImageGroup) groupCombo.getSelectedItem());

		updatingMenu = false;
	}

	/** "New Group...": asks a name, makes the group and puts the selected images in it. */
	private void addNewGroupItem() {
		JMenuItem item = new JMenuItem("New Group...");
		item.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// A cancelled or blank name does nothing; surrounding spaces are trimmed, so "
				// Birthday " becomes Birthday.
				String name = JOptionPane.showInputDialog(ImageGroupPanel.this, "Name of the new group:", "New Group",
						JOptionPane.QUESTION_MESSAGE);
				if (name == null || name.trim().length() == 0)
					return;
				name = name.trim();
				// taken first: making the group refills the combo, which drops the light table's selection
				ImageItem[] images = lightTable.getSelectedImages();
				// The same warning shows whether the name is already taken or createGroupNamed
				// returns false.
				if (project.findGroupByName(name) != null || !project.createGroupNamed(name)) {
					DialogUtils.showMessage(ImageGroupPanel.this, "There is already a group named " + name + ".", "New Group",
							JOptionPane.WARNING_MESSAGE);
					return;
				}
				// The new group is looked up again by name, and the selection captured earlier is
				// added to it only when there was one.
				if (images != null)
					project.findGroupByName(name).addImages(images);
			}
		});
		groupMenu.add(item);
	}

	private void addGroupMenuItem(ImageGroup targetGroup) {
		this.addMoveMenuItem(targetGroup, groupMenu);
	}

	public JMenu getGroupMenu() {
		return groupMenu;
	}

	private void addMoveMenuItem(final ImageGroup target, JMenu menu) {
		String groupName = target.getName();
		// Groups named All Images or Ungrouped never get an entry.
		if ("All Images".equals(groupName) || "Ungrouped".equals(groupName))
			return;

		ImageGroup selectedGroup = (ImageGroup) groupCombo.getSelectedItem();
		String text;
		// The label is Move to plus the group name when the viewed group is exclusive with the
		// target, or when the target is the viewed group itself and that group is exclusive;
		// otherwise it is the plain group name. The combo must have a selection here.
		if (!selectedGroup.isExclusiveWith(target) && (selectedGroup != target || !selectedGroup.isExclusive()))
			text = target.toString();
		else
			text = new StringBuffer("Move to ").append(target.toString()).toString();

		JMenuItem item = new JMenuItem(text);
		item.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {

				ImageItem[] images = lightTable.getSelectedImages();
				if (images == null) {
					System.err.println("NO IMAGES SELECTED TO GROUP ");
					return;
				}
				// Choosing the viewed group does nothing. When the viewed group is named All
				// Images the images are removed from it before addImages; for any other viewed
				// group this only calls addImages on the target.
				if (target == groupCombo.getSelectedItem())
					return;

				setCursor(new Cursor(Cursor.WAIT_CURSOR));
				if (((ImageGroup) groupCombo.getSelectedItem()).getName().equals("All Images"))
					((ImageGroup) groupCombo.getSelectedItem()).removeImages(images);
				target.addImages(images);
				setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			}
		});
		menu.add(item);
	}

	public void selectImage(ImageItem image) {

		// findImage calls this for the match it found and repaints afterwards to show it.
		lightTable.addImage(image);
		return;
	}

	public void setProjectionOpen(boolean open) {
		projectionOpen = open;
	}

	private void openProjection() {
		// The selection is checked before the open flag, so with nothing selected the warning
		// appears even while a projection frame is open.
		if (lightTable.getSelectedImages() == null || lightTable.getSelectedImages().length == 0) {

			DialogUtils.showMessage(mainFrame, "Please select an image from the light table.", "Unable to Open Projection Screen",
					JOptionPane.WARNING_MESSAGE);
			return;
		}

		// projectionOpen allows only one projection frame. It is set only when the frame reports
		// it can proceed, and it is cleared through setProjectionOpen when that frame closes.
		if (projectionOpen)
			return;

		setCursor(new Cursor(Cursor.WAIT_CURSOR));
		// If canProceed returns false, the flag stays clear and no close listener is attached, so
		// a later press can try again.
		ProjectionSalesFrame psf = new ProjectionSalesFrame(mainFrame);

		if (psf.canProceed()) {
			projectionOpen = true;
			psf.addWindowListener(new WindowAdapter() {
				public void windowClosed(WindowEvent e) {
					setProjectionOpen(false);
				}
			});
		}

		setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
	}

	public void actionPerformed(ActionEvent e) {
		// Dispatch uses the source component's name rather than an action command; components
		// without a name are ignored.
		String r = ((Component) e.getSource()).getName();
		if (r == null)
			return;

		if (r.equals("rotateleft")) {
			ImageItem[] image = lightTable.getSelectedImages();
			if (image == null) {
				DialogUtils.showMessage(ImageMain.instance, "Please select image(s) to rotate.", "Select image(s)", JOptionPane.WARNING_MESSAGE);
				return;
			}
			this.setCursor(new Cursor(Cursor.WAIT_CURSOR));
			// Each non-null selected image is rotated in place, rotate(false) here and
			// rotate(true) in the rotateright branch; the main image panel is refreshed unless
			// refreshes are turned off globally, then the light table is laid out and repainted.
			for (int i = 0; i < image.length; i++)
				if (image[i] != null)
					image[i].rotate(false);

			if (!ImageMain.refreshDisabled)
				ImageMain.instance.getImagePanel().refresh();

			lightTable.invalidate();
			lightTable.validate();
			lightTable.repaint();
			this.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		} else if (r.equals("rotateright")) {
			ImageItem[] image = lightTable.getSelectedImages();
			if (image == null) {
				DialogUtils.showMessage(ImageMain.instance, "Please select image(s) to rotate.", "Select image(s)", JOptionPane.WARNING_MESSAGE);
				return;
			}
			this.setCursor(new Cursor(Cursor.WAIT_CURSOR));
			for (int i = 0; i < image.length; i++)
				if (image[i] != null)
					image[i].rotate(true);

			if (!ImageMain.refreshDisabled)
				ImageMain.instance.getImagePanel().refresh();
			lightTable.invalidate();
			lightTable.validate();
			lightTable.repaint();
			this.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		} else if (r.equals("slideshow")) {
			// The slide show gets the whole selected group's images from refreshImages, not only
			// the selection.
			new SlideShow(refreshImages());
		} else if (r.equals("compare")) {
			compareImages();
		} else if (r.equals("print")) {
			new PrintPanel(ImageGroupPanel.this);
		} else if (r.equals("projection")) {
			openProjection();
		} else if (r.equals("sort")) {
			// Toggling on builds the ToolBox the first time, which shows itself at the end of its
			// layout, or shows the existing one; toggling off disposes it and drops the reference,
			// so the next press builds a new dialog.
			if (((JToggleButton) e.getSource()).isSelected()) {
				if (toolBox == null)
					toolBox = new ToolBox(mainFrame, buildSortOptions());
				else
					toolBox.showToolBox();
			} else {
				toolBox.closeToolBox();
				toolBox = null;
			}

		}
	}

	private Object[] buildSortOptions() {
		// Index 0 is Image Name and index i+1 is PROPERTY_NAMES[i] for each property key; with
		// three keys the combo has four entries. PROPERTY_NAMES must be at least as long as
		// PROPERTY_KEYS.
		ArrayList list = new ArrayList();
		list.add("Image Name");

		for (int i = 0; i < ImageItem.PROPERTY_KEYS.length; i++)
			list.add(ImageItem.PROPERTY_NAMES[i]);

		return list.toArray();

	}

	/**
	 * A non-modal dialog with Sort, Rename, Relink and Print tabs for the project's selected
	 * group; it listens to the project so its relink combo follows changes to the group list.
	 */
	public class ToolBox extends JDialog implements ActionListener, ImageProject.ImageGroupListChanged {
		JComboBox sortCombo = null;
		ButtonGroup sortGroup = null;
		RenameDialogPanel renamePanel = null;
		JPanel relinkPanel = null;
		JComboBox relinkGroupCombo = null;

		public ToolBox(Frame owner, Object[] sortOptions) {
			super(owner);
			layoutDialog(sortOptions);
			// Layout runs before registering, so relinkGroupCombo exists when the first group list
			// change arrives.
			getProject().addImageGroupListener(this);
		}

		private void layoutDialog(Object[] sortOptions) {
			double size[][] = { { TableLayout.PREFERRED }, { TableLayout.PREFERRED } };
			getContentPane().setLayout(new TableLayout(size));

			JTabbedPane tabbedPane = new JTabbedPane();

			setModal(false);
			setResizable(false);
			Rectangle mainBounds = ImageMain.instance.getBounds();

			setTitle("Tool Box");

			// Closing is handled by the window listener, which disposes the dialog, untoggles the
			// toolbar button and clears the outer panel's reference together.
			setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

			addWindowListener(new WindowAdapter() {
				public void windowClosing(WindowEvent we) {
					closeToolBox();
					ImageGroupPanel.this.toolBox = null;
				}

				public void windowActivated(WindowEvent we) {}

				public void windowClosed(WindowEvent we) {}

				public void windowDeactivated(WindowEvent we) {}

				public void windowDeiconified(WindowEvent we) {}

				public void windowIconified(WindowEvent we) {}

				public void windowOpened(WindowEvent we) {}
			});

			JPanel sortPanel = createSortPanel(sortOptions);

			tabbedPane.addTab("Sort", sortPanel);
			// The rename tab starts with an array copy of the selected group's images;
			// refreshImages later replaces it with the current list.
			ArrayList temp = getProject().getSelectedGroup().getImages();
			ImageItem[] allImages = new ImageItem[temp.size()];
			for (int i = 0; i < allImages.length; ++i) {
				allImages[i] = (ImageItem) temp.get(i);
			}
			renamePanel = new RenameDialogPanel(allImages, RenameDialogPanel.MODE_LIST, ImageGroupPanel.this.getProject());
			renamePanel.setBorder(new TitledBorder("Rename Images"));

			tabbedPane.addTab("Rename", renamePanel);

			ChangeListener changeListener = new ChangeListener() {
				public void stateChanged(javax.swing.event.ChangeEvent changeEvent) {
					JTabbedPane sourceTabbedPane = (JTabbedPane) changeEvent.getSource();
					// Selecting the rename tab shows a blocking message on a separate thread for
					// projects whose version is below 1.3, and resets the rename fields otherwise.
					if (sourceTabbedPane.getSelectedComponent() == renamePanel) {
						if (getProject().getVersion() < 1.3) {
							new Thread() {
								public void run() {
									renamePanel.showRenameBlockedMessage();
								}
							}.start();
						} else
							renamePanel.resetFields();
					} else
						return;
				}
			};

			tabbedPane.addChangeListener(changeListener);

			relinkPanel = new JPanel();
			relinkPanel.add(createRelinkPanel());
			tabbedPane.addTab("Relink", relinkPanel);

			tabbedPane.addTab("Print", createPrintPanel());

			getContentPane().add(tabbedPane, "0,0");

			pack();

			// After pack the dialog's size is known, so its right edge lines up with the main
			// window's right edge, 70 pixels below that window's top; a main window at x 100 and
			// 1200 wide with a 300-wide dialog gives x 1000.
			Point mainLoc = new Point((int) (mainBounds.getX() + mainBounds.getWidth() - getSize().getWidth()), (int) (mainBounds.getY() + 70));

			setLocation(mainLoc);

			// showToolBox also sets the toolbar toggle, so constructing the dialog opens it.
			showToolBox();
		}

		private JPanel createSortPanel(Object[] sortOptions) {
			JPanel panel = new JPanel();
			// The two grids differ only in column 5, which holds the Sort button and is 75 pixels
			// wide on the Mac and 60 elsewhere.
			if (AppSettings.isMac)
				panel.setLayout(new TableLayout(new double[][]{{5, 30, 25, 5, TableLayout.FILL, 75, TableLayout.FILL, 60, 5}, {5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5}}));
			else
				panel.setLayout(new TableLayout(new double[][]{{5, 30, 25, 5, TableLayout.FILL, 60, TableLayout.FILL, 60, 5}, {5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5}}));
			panel.setBorder(new TitledBorder("Sort Current Group"));

			JLabel label = new JLabel("<html><font size=4>Sort By:</font></html>");
			label.setHorizontalAlignment(SwingConstants.RIGHT);
			panel.add(label, "1,1,2,1");

			sortCombo = new JComboBox(sortOptions);
			sortCombo.setEditable(false);

			// The saved sort index selects the first option shown and must be below the option
			// count, since setSelectedIndex throws for larger values.
			sortCombo.setSelectedIndex(AppSettings.getImageSortOrder());

			panel.add(sortCombo, "4,1,7,1");

			sortGroup = new ButtonGroup();

			JRadioButton ascending = new JRadioButton("Ascending");
			ascending.setActionCommand("ascending");
			sortGroup.add(ascending);

			// A saved direction of 0 preselects Ascending and 1 preselects Descending; any other
			// value leaves both buttons unselected.
			if (AppSettings.getImageSortDirection() == 0)
				ascending.setSelected(true);

			panel.add(ascending, "2,3,7,3");

			JRadioButton descending = new JRadioButton("Descending");
			descending.setActionCommand("descending");
			sortGroup.add(descending);

			if (AppSettings.getImageSortDirection() == 1)
				descending.setSelected(true);

			panel.add(descending, "2,5,7,5");

			JPanel buttonPanel = new JPanel();
			buttonPanel.setLayout(new TableLayout(new double[][]{{TableLayout.FILL, TableLayout.PREFERRED, TableLayout.FILL}, {1, TableLayout.PREFERRED, 1}}));
			JButton sort = new JButton("Sort");
			sort.setActionCommand("sort");
			sort.addActionListener(this);

			buttonPanel.add(sort, "1,1");

			panel.add(buttonPanel, "5,7,5,7,c,c");

			return panel;
		}

		private JPanel createRelinkPanel() {

			JPanel panel = new JPanel();
			if (AppSettings.isMac) {
				panel.setLayout(new TableLayout(new double[][]{{5, 50, 5, 120, 5, 50, 5}, {5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 10, TableLayout.PREFERRED, 5}}));
			} else {
				panel.setLayout(new TableLayout(new double[][]{{5, 50, 5, 110, 5, 50, 5}, {5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 10, TableLayout.PREFERRED, 5}}));
			}

			panel.setBorder(new TitledBorder("Relink High-Res Images"));

			panel.add(new JLabel("<html><font size=3><b>This will relink the low-res proxy images used by the " + "program, to your high-res files."), "1,1,5,1");

			JLabel label = new JLabel("Group:");
			label.setHorizontalAlignment(SwingConstants.LEFT);
			panel.add(label, "1,3");

			// Entry 0 is All Images, followed by each group's toString; Process later looks the
			// chosen text up with findGroupByName, so each entry must resolve to a group by that
			// name.
			Object[] groups = getProject().getGroups();

			String[] displayGroups = new String[groups.length + 1];
			displayGroups[0] = "All Images";
			for (int i = 0; i < groups.length; i++)
				displayGroups[i + 1] = groups[i].toString();

			relinkGroupCombo = new JComboBox(displayGroups);
			relinkGroupCombo.setEditable(false);
			panel.add(relinkGroupCombo, "3,3,5,3");

			final JTextField textField = new JTextField();
			String txt = null;

			// The path field starts at the parent folder of the first linked image in All Images
			// that has one, or empty when no image qualifies.
			ArrayList allImages = getProject().getAllImagesGroup().getImages();
			for (int i = 0; i < allImages.size() && txt == null; i++) {
				if (!((ImageItem) allImages.get(i)).isUnlinked()) {
					File temp = ((ImageItem) allImages.get(i)).getOriginalFile().getParentFile();
					if (temp != null)
						txt = temp.getAbsolutePath();
				}
			}
			if (txt == null)
				txt = "";
			textField.setText(txt);

			panel.add(textField, "1,5,5,5");

			JButton location = new JButton("New Location");
			panel.add(location, "3,7");

			location.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					File startDir = null;

					// A path that does not exist makes the chooser open at its default folder.
					if (textField.getText() != null) {
						startDir = new File(textField.getText());

						if (startDir != null && !startDir.exists())
							startDir = null;
					}
					FileChooser fc;
					if (startDir == null)
						fc = new FileChooser();
					else {
						fc = new FileChooser(startDir);
					}
					int mode;
					if (AppSettings.isMac)
						mode = JFileChooser.DIRECTORIES_ONLY;
					else
						mode = JFileChooser.FILES_AND_DIRECTORIES;

					// Off the Mac a file may be picked as well; a picked file is replaced by its
					// parent folder below.
					if (!AppSettings.isMac)
						fc.setAcceptAllFiles(true);

					fc.setSelectionMode(mode);
					fc.setTitle("Relink to Directory");
					fc.setApproveText("Select Directory");

					File dir = null;
					if (fc.showChooser(toolBox) == JFileChooser.APPROVE_OPTION)
						dir = fc.getSelectedFile();
					if (dir != null) {
						if (!dir.isDirectory())
							dir = dir.getParentFile();
						textField.setText(dir.getAbsolutePath());
					}
				}
			});

			JButton process = new JButton("Process");
			panel.add(process, "3,9");

			process.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Each image in the chosen group is relinked to a file of the same name
					// directly inside the chosen folder, and its original info is updated; images
					// without such a file are collected for the report.
					ArrayList noImages = new ArrayList();

					File startDir = null;

					if (textField.getText() != null) {
						startDir = new File(textField.getText());

						if (startDir != null && !startDir.exists())
							startDir = null;
					}

					// A path that does not exist shows the invalid-path message and relinks
					// nothing.
					if (textField == null || startDir == null || !startDir.exists()) {
						DialogUtils.showMessage(toolBox, "The location path is not valid.", "Invalid Path", JOptionPane.INFORMATION_MESSAGE);

						return;
					}
					ArrayList list = getProject().findGroupByName((String) relinkGroupCombo.getSelectedItem()).getImages();
					File file;
					ImageItem imageItem;
					for (int i = 0; i < list.size(); ++i) {
						imageItem = (ImageItem) list.get(i);
						file = new File(startDir, imageItem.getOriginalFile().getName());
						if (file.exists()) {
							imageItem.setOriginalFile(file);
							imageItem.updateOriginalInfo();
						} else {
							noImages.add(imageItem);
						}
					}

					// The success count is the group size minus the misses, so 20 images with 3
					// missing reports 17 relinked.
					String dialogtext = "<html>" + (list.size()-noImages.size()) + " files successfully relinked.";
					final JPanel optionPane = new JPanel();
					optionPane.setLayout(new BorderLayout());

					if (noImages.size() > 0) {
						
						dialogtext += "<p>" + "Unable to relink the following images:<p>";
						int length = 0;
						
						String fails = "";
						// The missing names are joined with a comma and a space, with nothing
						// after the last one, and the wrapping text area breaks the result into
						// lines.
						for (int index = 0; index < noImages.size(); ++index) {
							length += noImages.get(index).toString().length();
							if (length < 40) {
								fails += "" + noImages.get(index);
								fails += (index == noImages.size() - 1) ? "" : ", ";
							} else {
								length = noImages.get(index).toString().length();
								fails += "" + noImages.get(index);
								fails += (index == noImages.size() - 1) ? "" : ", ";
							}
						}
						JTextArea textArea = new JTextArea(fails);
						textArea.setEditable(false);
						textArea.setLineWrap(true);
						textArea.setWrapStyleWord(true);
						textArea.setColumns(35);
						JScrollPane aScrollPane = new JScrollPane(textArea);
						aScrollPane.setPreferredSize(new Dimension(150, 100));
						optionPane.add(aScrollPane, BorderLayout.CENTER);
					}
					optionPane.add(new JLabel(dialogtext), BorderLayout.NORTH);

					// Queued with invokeLater, so the result dialog appears after this handler
					// returns.
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							JOptionPane.showMessageDialog(toolBox, optionPane, "Relink Complete", JOptionPane.INFORMATION_MESSAGE);
						}
					});
				}
			});

			return panel;
		}

		private JPanel createPrintPanel() {
			JPanel panel = new PrintPanel(ImageGroupPanel.this, this);
			panel.setBorder(new TitledBorder("Print Options"));

			return panel;
		}

		public void onImageGroupListChanged(ImageProject project) {
			// The previous choice is kept by its text before the model is emptied and refilled
			// with the current group list.
			String selected = (String) relinkGroupCombo.getSelectedItem();
			((DefaultComboBoxModel) relinkGroupCombo.getModel()).removeAllElements();

			Object[] groups = getProject().getGroups();

			String[] displayGroups = new String[groups.length + 1];
			displayGroups[0] = "All Images";
			for (int i = 0; i < groups.length; i++)
				displayGroups[i + 1] = groups[i].toString();

			for (int i = 0; i < displayGroups.length; i++)
				((DefaultComboBoxModel) relinkGroupCombo.getModel()).addElement(displayGroups[i]);
			// Refilling the model selects its first element, All Images; setSelectedItem then
			// restores the previous name if it is still listed, otherwise All Images stays
			// selected.
			relinkGroupCombo.setSelectedItem(selected);
			if (relinkGroupCombo.getSelectedItem() == null)
				relinkGroupCombo.setSelectedIndex(0);

		}

		public void closeToolBox() {
			// Callers clear the outer toolBox reference themselves after this.
			dispose();
			toolBoxButton.setSelected(false);
		}

		public void showToolBox() {
			setVisible(true);
			toolBoxButton.setSelected(true);
		}

		public void actionPerformed(final ActionEvent ae) {
			if (ae.getActionCommand().equals("sort")) {
				int column = 0;
				int order;

				String sortOrder = sortGroup.getSelection().getActionCommand();
				// Order 0 means ascending and 1 means descending, the same values read from
				// AppSettings.getImageSortDirection.
				if (sortOrder.equalsIgnoreCase("ascending"))
					order = 0;
				else
					order = 1;

				// Index 0, the image name, sorts for any project; other columns need a project
				// version of at least 1.3, or a message is shown on a separate thread instead.
				int index = sortCombo.getSelectedIndex();

				if (index == 0 || getProject().getVersion() >= 1.3) {
					applySort(index, order);
				} else {
					new Thread() {
						public void run() {
							JOptionPane.showMessageDialog((Component) ae.getSource(), "<html>Unfortunately, projects made before version<p>4.0 can only sort by name.");
						}
					}.start();

				}

			}

		}

		public void refreshImages() {
			// Copies the selected group's current images into the rename panel; nothing happens
			// when no group is selected.
			if (getProject().getSelectedGroup() != null) {
				ArrayList temp = getProject().getSelectedGroup().getImages();
				ImageItem[] allImages = new ImageItem[temp.size()];
				for (int i = 0; i < allImages.length; ++i) {
					allImages[i] = (ImageItem) temp.get(i);
				}
				renamePanel.setImages(allImages);
			}
		}

		public void refreshRelinkPanel() {
			// Rebuilds the relink tab's contents, which makes a new relinkGroupCombo and
			// recomputes the default path; setProject calls this when a new project is set.
			if (relinkPanel != null) {
				relinkPanel.removeAll();
				relinkPanel.add(createRelinkPanel());
				relinkPanel.invalidate();
				relinkPanel.validate();
				relinkPanel.repaint();
			}
		}
	}

	public void selectAllImages() {
		this.getLightTable().selectAllImages();
	}

	public ToolBox getToolBox() {
		// Null while the tool box dialog is closed.
		return toolBox;
	}
}
