package com.torberel.client;

import com.torberel.utils.CropMask;
import com.torberel.utils.ImageItem;
import com.torberel.utils.ImageLoader;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The image view, the "Image" tab of the main window: one image of the project with its crop
 * masks, chosen from the images the light table hands over (ImageMain.setImageList; all images of
 * the project otherwise) in the combo box or with Previous/Next. A click picks a crop mask, whose
 * zoom the slider sets; Edit/Order (or a double-click) opens the crop editor (CropMaskDialog) on
 * it. Edit Image opens the image in the external editor (ExternalEditorPanel). The prints
 * ordered for the masks are listed under the image.
 */
public class ImagePanel extends JPanel implements ActionListener {

	private final ImageMain main;
	private ImageProject project = null;
	/** The images to step through; null for all images of the project. */
	private ArrayList images = null;
	private ImageItem image = null;
	private BufferedImage picture = null;
	/** The crop mask the zoom slider and Edit/Order work on. */
	private CropMask selected = null;
	private final JComboBox imageCombo = new JComboBox();
	private final JSlider zoomSlider = new JSlider(10, 100, 100);
	private final JLabel sizesLabel = new JLabel(" ");
	private final ImageViewer viewer = new ImageViewer();
	private CropMaskDialog cropEditor = null;
	/** Set while the controls are filled in code, so that their listeners do nothing. */
	private boolean updating = false;

	public ImagePanel(ImageMain main) {
		super(new BorderLayout());
		this.main = main;
		JPanel tools = new JPanel(new FlowLayout(FlowLayout.LEFT));
		tools.add(button("< Previous", "previous"));
		imageCombo.setActionCommand("image");
		imageCombo.addActionListener(this);
		tools.add(imageCombo);
		tools.add(button("Next >", "next"));
		tools.add(new JLabel("  Zoom:"));
		zoomSlider.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				if (!updating && selected != null) {
					CropMask.applyZoom(selected.getPixelCrop(image.getRotatedSize()), getZoom(), viewer.getScale(), selected, true);
					image.updateCropMask(selected);
					viewer.repaint();
					if (cropEditor != null && cropEditor.isVisible() && cropEditor.getCurrentMask() == selected) cropEditor.updateControls();
				}
			}
		});
		tools.add(zoomSlider);
		tools.add(button("Edit/Order...", "edit"));
		// the "Edit Image" button ExternalEditorPanel's 2-argument constructor and messages speak of
		tools.add(button("Edit Image...", "editimage"));
		add(tools, BorderLayout.NORTH);
		addComponentListener(new ComponentAdapter() {
			public void componentShown(ComponentEvent e) {
				// images may have been added to the project since the view was last shown
				if (image == null && !imageList().isEmpty()) showImage((ImageItem) imageList().get(0));
				else fillCombo();
			}
		});
		add(viewer, BorderLayout.CENTER);
		add(sizesLabel, BorderLayout.SOUTH);
	}

	private JButton button(String text, String command) {
		JButton b = new JButton(text);
		b.setActionCommand(command);
		b.addActionListener(this);
		return b;
	}

	public void actionPerformed(ActionEvent e) {
		String command = e.getActionCommand();
		if (updating || image == null) return;
		ArrayList list = imageList();
		int i = list.indexOf(image);
		if (command.equals("previous") && i > 0) {
			showImage((ImageItem) list.get(i - 1));
		} else if (command.equals("next") && i + 1 < list.size()) {
			showImage((ImageItem) list.get(i + 1));
		} else if (command.equals("image") && imageCombo.getSelectedItem() != image) {
			showImage((ImageItem) imageCombo.getSelectedItem());
		} else if (command.equals("edit")) {
			cropEditor().showCropMask(selected);
		} else if (command.equals("editimage")) {
			new ExternalEditorPanel(main, image);
		}
	}

	/** The project whose images are shown; another project empties the view. */
	void setProject(ImageProject newProject) {
		if (newProject == project) return;
		project = newProject;
		images = null;
		if (cropEditor != null) {
			cropEditor.dispose();
			cropEditor = null;
		}
		ArrayList list = imageList();
		showImage(list.isEmpty() ? null : (ImageItem) list.get(0));
	}

	/** The images to step through (a group or an order's images from the light table). */
	void setImages(ArrayList list) {
		images = list;
		fillCombo();
	}

	private ArrayList imageList() {
		if (images != null) return images;
		return project == null ? new ArrayList() : project.getAllImages();
	}

	private void fillCombo() {
		updating = true;
		imageCombo.removeAllItems();
		for (Iterator i = imageList().iterator(); i.hasNext();) imageCombo.addItem(i.next());
		if (image != null && imageList().indexOf(image) < 0) imageCombo.addItem(image);
		imageCombo.setSelectedItem(image);
		updating = false;
	}

	/** Shows the image (none for null) with its first crop mask chosen. */
	public void showImage(ImageItem newImage) {
		if (main.getProject() != project) setProject(main.getProject());
		image = newImage;
		picture = (image == null) ? null : loadTurned(image);
		selected = null;
		fillCombo();
		refresh();
		viewer.reset();
	}

	public ImageItem getImage() {
		return image;
	}

	/** The zoom of the chosen crop mask: its size over the largest crop of its shape. */
	public double getZoom() {
		return zoomSlider.getValue() / 100d;
	}

	public ImageViewer getViewer() {
		return viewer;
	}

	/** The crop editor, or null before Edit/Order was first used. */
	public CropMaskDialog getCropEditor() {
		return cropEditor;
	}

	/** The crop editor, made the first time it is needed. */
	CropMaskDialog cropEditor() {
		if (cropEditor == null) cropEditor = new CropMaskDialog(main, this);
		return cropEditor;
	}

	/** The crop masks of the image are read again; the chosen one stays chosen while it is there. */
	public void updateCrops() {
		ArrayList crops = (image == null) ? new ArrayList() : image.getCropSetList();
		int i = crops.indexOf(selected);
		selected = (i >= 0) ? (CropMask) crops.get(i) : crops.isEmpty() ? null : (CropMask) crops.get(0);
		updating = true;
		if (selected != null) zoomSlider.setValue((int) Math.round(100 * CropMaskDialog.zoomOf(selected, image.getRotatedSize())));
		updating = false;
		viewer.repaint();
	}

	/** The prints ordered for the image's masks in the current order are listed again. */
	public void updateSizes() {
		StringBuffer text = new StringBuffer(" ");
		if (image != null && project != null && project.getCurrentOrder() != null) {
			ArrayList crops = image.getCropSetList();
			for (int c = 0; c < crops.size(); c++) {
				ArrayList quantities = project.getCurrentOrder().getQuantitiesForCrop(image, (CropMask) crops.get(c));
				for (Iterator q = quantities.iterator(); q.hasNext();) {
					ImageOrder.Qty qty = (ImageOrder.Qty) q.next();
					if (qty.quantity > 0) text.append(" Mask " + (c + 1) + ": " + qty.quantity + " x " + qty.size + ";");
				}
			}
		}
		sizesLabel.setText(text.length() > 1 ? text.toString() : " No prints ordered for this image.");
	}

	public void updateView() {
		viewer.reset();
	}

	/** Crops and ordered prints are shown again. */
	public void refresh() {
		updateCrops();
		updateSizes();
	}

	/** The image is read again from its file (after it was edited) and shown again. */
	public void reload() {
		if (image != null) picture = loadTurned(image);
		refresh();
		viewer.reset();
	}

	/** The project's copy of the image (or the original when there is none), turned as the image is. */
	static BufferedImage loadTurned(ImageItem image) {
		BufferedImage source = null;
		try {
			source = ImageLoader.loadImage(image.getImportedFile());
			if (source == null) source = ImageLoader.loadImage(image.getOriginalFile());
		} catch (IOException e) {
			System.err.println("Could not read " + image.getName() + ": " + e);
		}
		int turns = ((image.getRotation() / 90) % 4 + 4) % 4;
		if (source == null || turns == 0) return source;
		int w = source.getWidth(), h = source.getHeight();
		BufferedImage turned = new BufferedImage(turns == 2 ? w : h, turns == 2 ? h : w, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = turned.createGraphics();
		AffineTransform t = new AffineTransform();
		t.translate(turned.getWidth() / 2.0, turned.getHeight() / 2.0);
		t.rotate(Math.toRadians(90 * turns));
		t.translate(-w / 2.0, -h / 2.0);
		g.drawImage(source, t, null);
		g.dispose();
		return turned;
	}

	/**
	 * The image as large as fits, with its crop masks outlined and numbered (the chosen one in
	 * yellow). A click inside a mask chooses it; a double-click opens it in the crop editor.
	 */
	public class ImageViewer extends JComponent {

		ImageViewer() {
			setPreferredSize(new Dimension(600, 450));
			addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent e) {
					if (image == null) return;
					Rectangle area = getArea();
					ArrayList crops = image.getCropSetList();
					for (int i = crops.size() - 1; i >= 0; i--) {
						CropMask crop = (CropMask) crops.get(i);
						if (CropMaskDialog.ImageDisplayPane.toView(crop.getCropRect(), area).contains(e.getPoint())) {
							selected = crop;
							updateCrops();
							if (e.getClickCount() == 2) cropEditor().showCropMask(selected);
							return;
						}
					}
				}
			});
		}

		/** The part of the image the view shows, in fractions of the image: all of it. */
		public Rectangle2D getImageBounds() {
			return new Rectangle2D.Double(0, 0, 1, 1);
		}

		/** The size the image is shown at; the image's own size before the view is laid out. */
		public Dimension getScale() {
			Rectangle area = getArea();
			return (area.width > 0 && area.height > 0) ? area.getSize() : image.getRotatedSize();
		}

		/** The view is laid out and drawn again for the image. */
		public void reset() {
			revalidate();
			repaint();
		}

		private Rectangle getArea() {
			Dimension size = (image != null) ? image.getRotatedSize() : new Dimension(1, 1);
			double scale = Math.min((getWidth() - 20) / (double) Math.max(1, size.width), (getHeight() - 20) / (double) Math.max(1, size.height));
			int w = (int) Math.round(size.width * scale);
			int h = (int) Math.round(size.height * scale);
			return new Rectangle((getWidth() - w) / 2, (getHeight() - h) / 2, w, h);
		}

		protected void paintComponent(Graphics g) {
			Graphics2D g2 = (Graphics2D) g.create();
			g2.setColor(Color.gray);
			g2.fillRect(0, 0, getWidth(), getHeight());
			if (image == null) {
				g2.setColor(Color.white);
				g2.drawString("No image. Double-click an image on the light table to show it here.", 20, 30);
			} else {
				Rectangle area = getArea();
				if (picture != null) g2.drawImage(picture, area.x, area.y, area.width, area.height, null);
				ArrayList crops = image.getCropSetList();
				for (int i = 0; i < crops.size(); i++) {
					CropMask crop = (CropMask) crops.get(i);
					Rectangle2D r = CropMaskDialog.ImageDisplayPane.toView(crop.getCropRect(), area);
					g2.setColor(crop.equals(selected) ? Color.yellow : Color.white);
					g2.setStroke(new BasicStroke(crop.equals(selected) ? 3 : 1));
					g2.draw(r);
					g2.drawString(String.valueOf(i + 1), (float) r.getX() + 4, (float) r.getY() + 14);
				}
			}
			g2.dispose();
		}
	}
}
