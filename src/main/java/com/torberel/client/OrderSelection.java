package com.torberel.client;

import com.torberel.utils.CropMask;
import com.torberel.utils.PrintSize;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * The strip of prints ordered for the crop editor's image in the current order: one thumbnail per
 * crop mask and size, showing the crop with the quantity and size. The print chosen in the
 * quantity list is added to the strip (addOrder) and selected; a click on a thumbnail shows its
 * mask and size in the editor.
 */
public class OrderSelection extends JPanel {

	private final CropMaskDialog dialog;
	private OrderThumb selected = null;

	OrderSelection(CropMaskDialog dialog) {
		super(new FlowLayout(FlowLayout.LEFT));
		this.dialog = dialog;
	}

	public OrderThumb getSelectedThumb() {
		return selected;
	}

	/** True when the thumbnail is the selected one and still in the strip. */
	public boolean isSelected(OrderThumb thumb) {
		return thumb == selected && thumb.getParent() == this;
	}

	/** Adds the print of the crop and size (when it is not there yet) and selects it. */
	public void addOrder(CropMask crop, PrintSize size) {
		if (find(crop, size) == null) add(new OrderThumb(crop, size));
		select(crop, size);
	}

	/** Selects the print of the crop and size, when the strip has it. */
	void select(CropMask crop, PrintSize size) {
		selected = find(crop, size);
		revalidate();
		repaint();
	}

	private OrderThumb find(CropMask crop, PrintSize size) {
		for (int i = 0; i < getComponentCount(); i++) {
			OrderThumb thumb = (OrderThumb) getComponent(i);
			if (thumb.crop.equals(crop) && thumb.size.equals(size)) return thumb;
		}
		return null;
	}

	/**
	 * The strip is built again from the order's quantities for the image; the selected print stays
	 * when it is of the mask shown (the very mask: masks of other images have the same ids).
	 */
	void refresh() {
		OrderThumb keep = selected;
		removeAll();
		selected = null;
		Order order = dialog.project.getCurrentOrder();
		ArrayList crops = dialog.getImageItem().getCropSetList();
		for (Iterator c = crops.iterator(); c.hasNext();) {
			CropMask crop = (CropMask) c.next();
			for (Iterator q = order.getQuantitiesForCrop(dialog.getImageItem(), crop).iterator(); q.hasNext();) {
				ImageOrder.Qty qty = (ImageOrder.Qty) q.next();
				if (qty.quantity > 0) add(new OrderThumb(crop, qty.size));
			}
		}
		if (keep != null && keep.crop == dialog.getCurrentMask()) addOrder(keep.crop, keep.size);
		revalidate();
		repaint();
	}

	/** One print in the strip: the crop of the image, its quantity and size. */
	public class OrderThumb extends JComponent {
		final CropMask crop;
		final PrintSize size;

		OrderThumb(CropMask crop, PrintSize size) {
			this.crop = crop;
			this.size = size;
			setPreferredSize(new Dimension(100, 95));
			setToolTipText(size.toString());
			addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent e) {
					select(OrderThumb.this.crop, OrderThumb.this.size);
					dialog.showOrder(OrderThumb.this.crop, OrderThumb.this.size);
				}
			});
		}

		public PrintSize getPrintSize() {
			return size;
		}

		/** The quantity of the print in the order and its size, e.g. "2 x 5x7". */
		String getLabel() {
			return dialog.project.getCurrentOrder().getQuantity(dialog.getImageItem(), crop, size) + " x " + size;
		}

		protected void paintComponent(Graphics g) {
			Graphics2D g2 = (Graphics2D) g;
			BufferedImage picture = dialog.getDisplayPane().getPicture();
			if (picture != null) {
				Rectangle2D r = crop.getPixelCrop(new Dimension(picture.getWidth(), picture.getHeight()));
				double scale = Math.min(90 / r.getWidth(), 70 / r.getHeight());
				int w = (int) (r.getWidth() * scale), h = (int) (r.getHeight() * scale);
				int x = (getWidth() - w) / 2;
				g2.drawImage(picture, x, 2, x + w, 2 + h, (int) r.getX(), (int) r.getY(), (int) r.getMaxX(), (int) r.getMaxY(), null);
			}
			g2.setColor(Color.black);
			g2.drawString(getLabel(), 4, getHeight() - 6);
			if (isSelected(this)) {
				g2.setColor(Color.blue);
				g2.setStroke(new BasicStroke(3));
				g2.draw(new Rectangle(1, 1, getWidth() - 3, getHeight() - 3));
			}
		}
	}
}
