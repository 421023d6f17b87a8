package com.torberel.client.projectionsales;

import com.torberel.client.ImageMain;
import com.torberel.client.Order;
import com.torberel.utils.ImageItem;
import com.torberel.utils.PrintSize;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;

/**
 * The images the projection screen goes through (the project's order list), as a strip of
 * thumbnails, each with its quantity of the product shown: a click shows the image, "<" and ">"
 * the previous and next one. The flip boxes flip the image shown; "Back To Order" shows the
 * product and quantity bar again.
 */
public class ImageBrowser extends JPanel implements ActionListener {

	private static final int THUMB_SIZE = 100;

	private ProjectionSalesFrame frame = null;
	private PrintSize product = null;
	private ImageItem[] images = new ImageItem[0];
	private JPanel strip = new JPanel(new FlowLayout(FlowLayout.LEFT));
	private JCheckBox horizontalFlip = new JCheckBox("Flip Horizontal");
	private JCheckBox verticalFlip = new JCheckBox("Flip Vertical");
	/** The thumbnails made so far (ImageItem to ImageIcon). */
	private Map icons = new HashMap();
	private boolean updating = false;

	public ImageBrowser(ProjectionSalesFrame frame) {
		super(new BorderLayout());
		this.frame = frame;
		setBackground(Color.black);
		strip.setBackground(Color.black);
		JPanel west = new JPanel();
		west.setBackground(Color.black);
		west.add(button("<", "previous"));
		JPanel east = new JPanel(new FlowLayout(FlowLayout.LEFT));
		east.setBackground(Color.black);
		east.add(button(">", "next"));
		JPanel flips = new JPanel(new java.awt.GridLayout(2, 1));
		flips.setBackground(Color.black);
		flips.add(check(horizontalFlip, "fliphorizontal"));
		flips.add(check(verticalFlip, "flipvertical"));
		east.add(flips);
		east.add(button("Back To Order", "back"));
		JScrollPane scroll = new JScrollPane(strip, JScrollPane.VERTICAL_SCROLLBAR_NEVER,
				JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		scroll.setBorder(null);
		scroll.getViewport().setBackground(Color.black);
		add(west, BorderLayout.WEST);
		add(scroll, BorderLayout.CENTER);
		add(east, BorderLayout.EAST);
	}

	/** Black behind the strip, also when the frame makes the browser see-through. */
	protected void paintComponent(Graphics g) {
		g.setColor(Color.black);
		g.fillRect(0, 0, getWidth(), getHeight());
	}

	private JButton button(String text, String command) {
		JButton button = new JButton(text);
		button.setActionCommand(command);
		button.addActionListener(this);
		return button;
	}

	private JCheckBox check(JCheckBox box, String command) {
		box.setForeground(Color.white);
		box.setBackground(Color.black);
		box.setActionCommand(command);
		box.addActionListener(this);
		return box;
	}

	/** Shows the images again, with their quantities of the product. */
	public void setProduct(PrintSize product) {
		this.product = product;
		refresh();
	}

	/** Shows the flips of the image shown, without flipping anything. */
	public void setFlips(boolean horizontal, boolean vertical) {
		updating = true;
		horizontalFlip.setSelected(horizontal);
		verticalFlip.setSelected(vertical);
		updating = false;
	}

	/** Builds the strip again from the project's order list. */
	private void refresh() {
		images = ImageMain.instance.getProject().getOrderList().getOrders();
		Order order = ImageMain.instance.getProject().getCurrentOrder();
		strip.removeAll();
		for (int i = 0; i < images.length; i++) {
			int count = (order == null || product == null) ? 0 : order.countForSize(images[i], product);
			JToggleButton b = new JToggleButton(images[i].getName() + (count > 0 ? " (" + count + ")" : ""),
					icon(images[i]), images[i] == frame.getOrder());
			b.setVerticalTextPosition(AbstractButton.BOTTOM);
			b.setHorizontalTextPosition(AbstractButton.CENTER);
			b.setActionCommand("image" + i);
			b.addActionListener(this);
			strip.add(b);
		}
		strip.revalidate();
		strip.repaint();
	}

	private ImageIcon icon(ImageItem image) {
		ImageIcon icon = (ImageIcon) icons.get(image);
		if (icon == null) {
			BufferedImage thumb = image.getThumbnail();
			double s = Math.min(1.0, (double) THUMB_SIZE / Math.max(thumb.getWidth(), thumb.getHeight()));
			icon = new ImageIcon(thumb.getScaledInstance(Math.max(1, (int) (thumb.getWidth() * s)),
					Math.max(1, (int) (thumb.getHeight() * s)), Image.SCALE_SMOOTH));
			icons.put(image, icon);
		}
		return icon;
	}

	/**
	 * Shows the image, the print turned as the image is (as the frame turns it for the first
	 * image); the quantity of the one shown is kept first.
	 */
	private void show(int index) {
		if (index < 0 || index >= images.length || images[index] == frame.getOrder()) {
			refresh();
			return;
		}
		frame.commitQuantity(frame.getProduct());
		frame.setOrientation(images[index].getAspectRatio() >= 1 ? ProjectionSalesFrame.ORIENTATION_PORTRAIT
				: ProjectionSalesFrame.ORIENTATION_LANDSCAPE);
		frame.setOrder(images[index]);
		refresh();
	}

	private int current() {
		for (int i = 0; i < images.length; i++)
			if (images[i] == frame.getOrder())
				return i;
		return -1;
	}

	public void actionPerformed(ActionEvent e) {
		String command = e.getActionCommand();
		if (command.equals("previous"))
			show(current() - 1);
		else if (command.equals("next"))
			show(current() + 1);
		else if (command.equals("back"))
			frame.showTemplates(false);
		else if (command.startsWith("image"))
			show(Integer.parseInt(command.substring(5)));
		else if (!updating && command.startsWith("flip")) {
			if (command.equals("fliphorizontal"))
				frame.setHorizontalFlip(horizontalFlip.isSelected(), this);
			else
				frame.setVerticalFlip(verticalFlip.isSelected(), this);
			// The frame tells only the other browser; the flips exclude each other.
			setFlips(frame.isHorizontalFlip(), frame.isVerticalFlip());
		}
	}
}
