package com.torberel.client;

import com.torberel.utils.CropMask;
import com.torberel.utils.ImageItem;
import com.torberel.utils.PrintSize;
import com.torberel.utils.order.ServiceSelectionPanel;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JToggleButton;
import javax.swing.ListSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * The Edit/Order dialog (the crop editor) of the image shown in the image view: the image's crop
 * masks, the chosen mask's crop on the image (dragged with the crop tool of the chosen size), its
 * orientation (H, V, S), its zoom, its print quantities in the project's current order
 * (QuantityPanel) and the prints ordered for the image (OrderSelection).
 */
public class CropMaskDialog extends JDialog {

	// The state the crop actions (Horizontal/Vertical/SquareCropAction) read and change.
	CropMask cropMask = null;
	ImageItem image = null;
	ImageProject project = null;
	ImageDisplayPane displayPane = null;
	QuantityPanel orderPanel = null;

	private final ImagePanel imagePanel;
	private final MaskPanel maskPanel = new MaskPanel();
	private final OrderSelection orderSelection;
	private final JToggleButton horizontalButton = new JToggleButton("H");
	private final JToggleButton verticalButton = new JToggleButton("V");
	private final JToggleButton squareButton = new JToggleButton("S");
	private final JSlider zoomSlider = new JSlider(10, 100, 100);
	/** Set while the controls are filled in code, so that their listeners do nothing. */
	private boolean updating = false;

	public CropMaskDialog(ImageMain owner, ImagePanel imagePanel) {
		super(owner, "Edit/Order", false);
		this.imagePanel = imagePanel;
		displayPane = new ImageDisplayPane(this);
		orderPanel = new QuantityPanel(this);
		orderSelection = new OrderSelection(this);

		JPanel tools = new JPanel(new FlowLayout(FlowLayout.LEFT));
		ButtonGroup group = new ButtonGroup();
		addCropButton(tools, group, horizontalButton, "Horizontal crop", new HorizontalCropAction(this));
		addCropButton(tools, group, verticalButton, "Vertical crop", new VerticalCropAction(this));
		addCropButton(tools, group, squareButton, "Square crop", new SquareCropAction(this));
		tools.add(new JLabel("  Zoom:"));
		zoomSlider.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				if (!updating && cropMask != null) {
					CropMask.applyZoom(cropMask.getPixelCrop(image.getRotatedSize()), getZoom(),
							displayPane.getViewSize(), cropMask, true);
					orderPanel.markValidity();
					setModified(true);
				}
			}
		});
		tools.add(zoomSlider);

		JPanel right = new JPanel(new BorderLayout());
		right.add(new JLabel("Quantity / Size / Price"), BorderLayout.NORTH);
		right.add(orderPanel.createScrollPane(), BorderLayout.CENTER);
		right.setPreferredSize(new Dimension(270, 400));

		JPanel bottom = new JPanel(new BorderLayout());
		JScrollPane prints = new JScrollPane(orderSelection);
		prints.setPreferredSize(new Dimension(400, 120));
		bottom.add(prints, BorderLayout.CENTER);
		JButton close = new JButton("Close");
		close.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
			}
		});
		// Per-print finishing services of the mask's ordered sizes
		JButton services = new JButton("Print Services...");
		services.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				showServices();
			}
		});
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(services);
		buttons.add(close);
		bottom.add(buttons, BorderLayout.SOUTH);

		getContentPane().add(tools, BorderLayout.NORTH);
		getContentPane().add(maskPanel, BorderLayout.WEST);
		getContentPane().add(displayPane, BorderLayout.CENTER);
		getContentPane().add(right, BorderLayout.EAST);
		getContentPane().add(bottom, BorderLayout.SOUTH);
		setSize(1000, 700);
		setLocationRelativeTo(owner);
	}

	private void addCropButton(JPanel tools, ButtonGroup group, JToggleButton button, String tip, ActionListener action) {
		button.setToolTipText(tip);
		button.addActionListener(action);
		group.add(button);
		tools.add(button);
	}

	/**
	 * Shows the crop mask of the image view's image (its first mask when mask is null) and opens
	 * the dialog.
	 */
	public void showCropMask(CropMask mask) {
		if (imagePanel.getImage() != image) setImage(imagePanel.getImage());
		if (mask != null) setCrop(mask);
		setVisible(true);
	}

	/**
	 * Makes the image the one edited. An image without crop masks gets one, over the whole image,
	 * oriented as the image is.
	 */
	void setImage(ImageItem newImage) {
		if (project != ImageMain.instance.getProject()) {
			project = ImageMain.instance.getProject();
			orderPanel.lastItem = null;
			orderPanel.setOrder(project);
		}
		image = newImage;
		orderPanel.setImageData(image);
		orderPanel.setCalculator(project.getCurrentOrder());
		displayPane.setImage(ImagePanel.loadTurned(image));
		if (!image.hasCropSets()) {
			image.updateCropMask(new CropMask(new Rectangle2D.Double(0, 0, 1, 1),
					image.getAspectRatio() < 1 ? CropMask.VERTICAL : CropMask.HORIZONTAL, 1, 0));
		}
		setTitle("Edit/Order - " + image.getName());
		maskPanel.update();
		setCrop((CropMask) image.getCropSetList().get(0));
	}

	/** Shows the mask: its crop with the tool of the size last chosen for it, its quantities and orientation. */
	public void setCrop(CropMask mask) {
		cropMask = mask;
		orderPanel.setCropView(mask);
		orderPanel.lastItem = findSize(mask.getSizeName());
		if (orderPanel.lastItem instanceof PrintPackage) {
			orderPanel.selectItem(orderPanel.lastItem);
		} else {
			displayPane.setTool(new PrintCropTool(displayPane, mask, this, 1.0));
		}
		maskPanel.select(mask);
		updateControls();
		updateOrderDisplay();
	}

	/** The project's size or package with that id, or null. */
	private PrintSize findSize(String id) {
		if (id == null) return null;
		PrintSize size = project.findFolioByName(id);
		return size != null ? size : project.getLab().getPrintSize(id);
	}

	public ImagePanel getImagePanel() {
		return imagePanel;
	}

	public ImageDisplayPane getDisplayPane() {
		return displayPane;
	}

	public MaskPanel getMaskPanel() {
		return maskPanel;
	}

	public OrderSelection getOrderSelection() {
		return orderSelection;
	}

	public CropMask getCurrentMask() {
		return cropMask;
	}

	public ImageItem getImageItem() {
		return image;
	}

	/** The zoom set on the slider: the crop's size over the largest crop of its shape. */
	public double getZoom() {
		return zoomSlider.getValue() / 100d;
	}

	/** 1 or 2 while the horizontal or vertical button is down, otherwise -1. */
	public int getCropType() {
		return horizontalButton.isSelected() ? CropMask.HORIZONTAL : verticalButton.isSelected() ? CropMask.VERTICAL : -1;
	}

	AbstractButton getHorizontalButton() {
		return horizontalButton;
	}

	AbstractButton getVerticalButton() {
		return verticalButton;
	}

	AbstractButton getSquareButton() {
		return squareButton;
	}

	void selectCropButton(AbstractButton button) {
		button.setSelected(true);
	}

	/** Puts the orientation buttons back to the mask's orientation. */
	void refreshCropButtons() {
		int orientation = cropMask.getOrientation();
		selectCropButton(orientation == CropMask.VERTICAL ? verticalButton : orientation == CropMask.SQUARE ? squareButton : horizontalButton);
	}

	/** The list of the image's crop masks. */
	JList getImageList() {
		return maskPanel.list;
	}

	/** Reads the masks of the image into the list again and shows at least that many rows. */
	void resizeList(int rows) {
		maskPanel.update();
		maskPanel.list.setVisibleRowCount(Math.max(rows, maskPanel.list.getModel().getSize()));
		maskPanel.revalidate();
	}

	/**
	 * Asked before a selection rectangle (mask type 2) becomes a crop mask: true when the user
	 * agrees.
	 */
	boolean canConvertSelection() {
		return JOptionPane.showConfirmDialog(this, "<html>Make this selection a crop mask?", "Crop Mask",
				JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;
	}

	/**
	 * Called with true when the user moved or zoomed the crop: it is kept with the image at once
	 * and shown in the image view. A crop fitted in code (false) is kept by the code that fitted it.
	 */
	void setModified(boolean modified) {
		if (modified) {
			image.updateCropMask(cropMask);
			maskPanel.updateMask(cropMask);
			orderSelection.repaint();
			imagePanel.refresh();
		}
	}

	/** The orientation buttons, the zoom slider and the crop shown follow the mask. */
	public void updateControls() {
		if (image == null) return;
		updating = true;
		refreshCropButtons();
		zoomSlider.setValue((int) Math.round(100 * zoomOf(cropMask, image.getRotatedSize())));
		updating = false;
		displayPane.refreshTool();
	}

	/** After the quantity list fitted the crop to a size: the crop is kept with the image and shown. */
	public void updateCropView() {
		image.updateCropMask(cropMask);
		maskPanel.updateMask(cropMask);
		orderPanel.markValidity();
		imagePanel.refresh();
	}

	/** After the orders of the mask were converted or removed: the quantities and prints are shown again. */
	void updatePrints() {
		orderPanel.refreshFields();
		updateOrderDisplay();
		imagePanel.refresh();
	}

	/** The strip of ordered prints is built again from the order. */
	public void updateOrderDisplay() {
		orderSelection.refresh();
	}

	/** The print of the mask and the size last chosen is the one selected in the strip. */
	public void updateSelection() {
		orderSelection.select(cropMask, orderPanel.lastItem);
	}

	/** Adds a crop mask to the image, oriented as the current one, for the size, and shows it. */
	public void addCropMask(PrintSize size) {
		CropMask mask = new CropMask(new Rectangle2D.Double(0, 0, 1, 1), cropMask.getOrientation(), 1, size.getAspectRatio());
		image.updateCropMask(mask);
		cropMask = mask;
		orderPanel.setCropView(mask);
		maskPanel.update();
	}

	/** Reads the image's masks into the list again. */
	public void refreshMasks() {
		maskPanel.update();
	}

	/** The crop goes back to the whole image and is fitted to the size last chosen. */
	public void resetCrop() {
		cropMask.reset();
		orderPanel.reapplyLastItem();
	}

	/** Called when a quantity of the order changed: the crop it is ordered for is kept with the image. */
	public void orderChanged() {
		image.updateCropMask(cropMask);
		updateOrderDisplay();
		imagePanel.updateSizes();
	}

	/**
	 * The print services of the mask's ordered sizes, in a window over the dialog; Apply stores
	 * them in the order.
	 */
	void showServices() {
		final ServiceSelectionPanel panel = new ServiceSelectionPanel(project.getLab(), image, cropMask, project.getCurrentOrder());
		final JDialog dialog = new JDialog(this, "Print Services", true);
		JButton apply = new JButton("Apply");
		apply.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				panel.applyServices();
				dialog.dispose();
				updateOrderDisplay();
			}
		});
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(apply);
		dialog.getContentPane().add(panel, BorderLayout.CENTER);
		dialog.getContentPane().add(buttons, BorderLayout.SOUTH);
		dialog.setSize(450, 500);
		dialog.setLocationRelativeTo(this);
		dialog.setVisible(true);
	}

	/** The current order of the project is shown again (nothing to show before an image was). */
	public void refreshOrders() {
		if (image == null) return;
		orderPanel.setCalculator(project.getCurrentOrder());
		orderPanel.refreshFields();
		updateOrderDisplay();
	}

	public void refreshAll() {
		refreshMasks();
		refreshOrders();
		updateControls();
	}

	/** Shows the mask and chooses the size of a print picked in the strip. */
	void showOrder(CropMask mask, PrintSize size) {
		if (mask != cropMask) setCrop(mask);
		orderPanel.selectItem(size);
	}

	/** The zoom of a crop: its size over the largest crop of its shape in the image. */
	static double zoomOf(CropMask mask, Dimension imageSize) {
		Rectangle2D r = mask.getPixelCrop(imageSize);
		if (r.getHeight() <= 0) return 1;
		return r.getWidth() / Math.min(imageSize.width, imageSize.height * r.getWidth() / r.getHeight());
	}

	/**
	 * The list of the image's crop masks, each shown with its orientation and the size last
	 * chosen for it; picking one shows it.
	 */
	public class MaskPanel extends JPanel {
		final DefaultListModel model = new DefaultListModel();
		final JList list = new JList(model);

		MaskPanel() {
			super(new BorderLayout());
			list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			list.setCellRenderer(new javax.swing.DefaultListCellRenderer() {
				public java.awt.Component getListCellRendererComponent(JList l, Object value, int index, boolean selected, boolean focus) {
					return super.getListCellRendererComponent(l, label((CropMask) value, index), index, selected, focus);
				}
			});
			list.addListSelectionListener(new ListSelectionListener() {
				public void valueChanged(ListSelectionEvent e) {
					CropMask mask = (CropMask) list.getSelectedValue();
					if (!updating && !e.getValueIsAdjusting() && mask != null && mask != cropMask) setCrop(mask);
				}
			});
			add(new JLabel("Crop Masks"), BorderLayout.NORTH);
			add(new JScrollPane(list), BorderLayout.CENTER);
			setPreferredSize(new Dimension(150, 200));
		}

		private String label(CropMask mask, int index) {
			String[] orientation = { "", "H", "V", "S" };
			PrintSize size = findSize(mask.getSizeName());
			return "Mask " + (index + 1) + " " + orientation[Math.max(0, Math.min(3, mask.getOrientation()))]
					+ (size == null ? "" : " " + size);
		}

		/** The masks of the image are listed again. */
		public void update() {
			if (image == null) return;
			updating = true;
			model.clear();
			ArrayList masks = image.getCropSetList();
			for (int i = 0; i < masks.size(); i++) model.addElement(masks.get(i));
			list.setSelectedValue(cropMask, true);
			updating = false;
		}

		/** The mask's entry is drawn again. */
		public void updateMask(CropMask mask) {
			int i = model.indexOf(mask);
			if (i >= 0) model.set(i, mask);
		}

		void select(CropMask mask) {
			updating = true;
			list.setSelectedValue(mask, true);
			updating = false;
		}
	}

	/**
	 * The image with the crop of the current mask: the image outside the crop is shaded, and the
	 * crop tool draws its outline and moves the crop when dragged.
	 */
	public static class ImageDisplayPane extends JComponent {
		private final CropMaskDialog dialog;
		private BufferedImage picture = null;
		PrintCropTool tool = null;

		ImageDisplayPane(CropMaskDialog dialog) {
			this.dialog = dialog;
			setPreferredSize(new Dimension(500, 500));
		}

		void setImage(BufferedImage picture) {
			this.picture = picture;
			repaint();
		}

		/** The crop tool that draws on the image and handles the mouse. */
		public void setTool(PrintCropTool newTool) {
			if (tool != null) {
				removeMouseListener(tool);
				removeMouseMotionListener(tool);
			}
			tool = newTool;
			addMouseListener(tool);
			addMouseMotionListener(tool);
			repaint();
		}

		BufferedImage getPicture() {
			return picture;
		}

		/** The tool follows the mask again (after the mask was changed in code). */
		public void refreshTool() {
			repaint();
		}

		/** Where the image is drawn: as large as fits, centred. */
		Rectangle getImageArea() {
			Dimension size = dialog.image == null ? new Dimension(1, 1) : dialog.image.getRotatedSize();
			double scale = Math.min((getWidth() - 20) / (double) Math.max(1, size.width), (getHeight() - 20) / (double) Math.max(1, size.height));
			int w = (int) Math.round(size.width * scale);
			int h = (int) Math.round(size.height * scale);
			return new Rectangle((getWidth() - w) / 2, (getHeight() - h) / 2, w, h);
		}

		/** The size the image is drawn at; the image's own size before the pane is laid out. */
		public Dimension getViewSize() {
			Rectangle area = getImageArea();
			return (area.width > 0 && area.height > 0) ? area.getSize() : dialog.image.getRotatedSize();
		}

		/** The area of a crop (fractions of the image) on the pane. */
		static Rectangle2D toView(Rectangle2D crop, Rectangle area) {
			return new Rectangle2D.Double(area.x + crop.getX() * area.width, area.y + crop.getY() * area.height,
					crop.getWidth() * area.width, crop.getHeight() * area.height);
		}

		protected void paintComponent(Graphics g) {
			Graphics2D g2 = (Graphics2D) g.create();
			g2.setColor(Color.darkGray);
			g2.fillRect(0, 0, getWidth(), getHeight());
			Rectangle area = getImageArea();
			if (picture != null) g2.drawImage(picture, area.x, area.y, area.width, area.height, null);
			if (dialog.cropMask != null) {
				Area shade = new Area(area);
				shade.subtract(new Area(toView(dialog.cropMask.getCropRect(), area)));
				g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.6f));
				g2.setColor(Color.black);
				g2.fill(shade);
				g2.setComposite(AlphaComposite.SrcOver);
			}
			if (tool != null) tool.paint(g2, area);
			g2.dispose();
		}

		/**
		 * Turns the mask shown to the orientation and fits its crop to it: to the size last chosen
		 * (a square for SQUARE), or to the mask's own print ratio.
		 */
		public static void setCropOrientation(ImageDisplayPane pane, int orientation) {
			CropMaskDialog dialog = pane.dialog;
			CropMask mask = dialog.cropMask;
			mask.setOrientation(orientation);
			Rectangle2D crop = mask.getCropRect();
			Dimension size = dialog.image.getRotatedSize();
			Rectangle2D pixels = mask.getPixelCrop(size);
			double ratio = pixels.getWidth() / pixels.getHeight();
			if (orientation == CropMask.SQUARE) ratio = 1;
			else if (dialog.orderPanel.lastItem != null) ratio = dialog.orderPanel.lastItem.getAspectRatio();
			else if (mask.getRatio() > 0) ratio = mask.getRatio();
			mask.setCrop(orientation == CropMask.VERTICAL ? CropMask.fitVertical(crop, ratio, size) : CropMask.fitHorizontal(crop, ratio, size));
			dialog.image.updateCropMask(mask);
			dialog.maskPanel.updateMask(mask);
			dialog.imagePanel.refresh();
			dialog.updateControls();
		}
	}
}
