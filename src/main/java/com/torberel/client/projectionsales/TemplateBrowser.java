package com.torberel.client.projectionsales;

import com.torberel.client.album.flush.AbstractLayer;
import com.torberel.client.album.flush.Album;
import com.torberel.client.album.flush.TemplateItem;
import com.torberel.client.album.flush.TemplateSource;
import com.torberel.utils.PrintSize;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.util.Iterator;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * The layouts a print can be shown with: the whole print, or the photo area of a saved template of
 * the print's shape from the template library. A click lays the image out so. The flip boxes flip
 * the image; "Display Settings..." measures the screen again; "Back To Order" shows the product
 * and quantity bar again.
 */
public class TemplateBrowser extends JPanel implements ActionListener {

	private static final Rectangle2D FULL_PRINT = new Rectangle2D.Double(0, 0, 1, 1);

	private ProjectionSalesFrame frame = null;
	private TemplateSource library = null;
	/** The product the strip was made for. */
	private PrintSize product = null;
	private JPanel strip = new JPanel(new FlowLayout(FlowLayout.LEFT));
	private JCheckBox horizontalFlip = new JCheckBox("Flip Horizontal");
	private JCheckBox verticalFlip = new JCheckBox("Flip Vertical");
	private boolean updating = false;

	public TemplateBrowser(ProjectionSalesFrame frame, TemplateSource library) {
		super(new BorderLayout());
		this.frame = frame;
		this.library = library;
		setBackground(Color.black);
		strip.setBackground(Color.black);
		JPanel east = new JPanel(new GridLayout(4, 1));
		east.setBackground(Color.black);
		east.add(check(horizontalFlip, "fliphorizontal"));
		east.add(check(verticalFlip, "flipvertical"));
		JButton settings = new JButton("Display Settings...");
		settings.setActionCommand("settings");
		settings.addActionListener(frame);
		east.add(settings);
		JButton back = new JButton("Back To Order");
		back.setActionCommand("back");
		back.addActionListener(this);
		east.add(back);
		JScrollPane scroll = new JScrollPane(strip, JScrollPane.VERTICAL_SCROLLBAR_NEVER,
				JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		scroll.setBorder(null);
		scroll.getViewport().setBackground(Color.black);
		add(scroll, BorderLayout.CENTER);
		add(east, BorderLayout.EAST);
	}

	/** Black behind the strip, also when the frame makes the browser see-through. */
	protected void paintComponent(Graphics g) {
		g.setColor(Color.black);
		g.fillRect(0, 0, getWidth(), getHeight());
	}

	private JCheckBox check(JCheckBox box, String command) {
		box.setForeground(Color.white);
		box.setBackground(Color.black);
		box.setActionCommand(command);
		box.addActionListener(this);
		return box;
	}

	/** Shows "Full Print" and the library's templates of the product's shape (either way round). */
	public void setProduct(PrintSize product) {
		if (product == this.product && strip.getComponentCount() > 0)
			return;
		this.product = product;
		strip.removeAll();
		JButton full = new JButton("Full Print");
		full.setPreferredSize(new Dimension(140, 140));
		full.setActionCommand("fullprint");
		full.addActionListener(this);
		strip.add(full);
		double ratio = (product == null || product.getHeight() <= 0) ? 0 : product.getWidth() / product.getHeight();
		for (Iterator i = library.getAllTemplatesGroup().getTemplates().iterator(); i.hasNext(); ) {
			TemplateItem template = (TemplateItem) i.next();
			double t = template.getAspectRatio();
			if (ratio == 0 || t == 0 || Math.abs(t - ratio) < 0.01 || Math.abs(t - 1 / ratio) < 0.01) {
				final TemplateItem tile = new TemplateItem(template.getDirectory());
				tile.setToolTipText(tile.getTemplateName());
				tile.addMouseListener(new MouseAdapter() {
					public void mouseClicked(MouseEvent e) {
						useTemplate(tile);
					}
				});
				strip.add(tile);
			}
		}
		strip.revalidate();
		strip.repaint();
	}

	/** Shows the flips of the image shown, without flipping anything. */
	public void setFlips(boolean horizontal, boolean vertical) {
		updating = true;
		horizontalFlip.setSelected(horizontal);
		verticalFlip.setSelected(vertical);
		updating = false;
	}

	/** Lays the image out in the first photo area of the template (the whole print when it has none). */
	public void useTemplate(TemplateItem template) {
		Rectangle2D area = FULL_PRINT;
		try {
			Album album = new Album(frame.getEditor(), frame.getEditor().getSession(), template.getTemplateFile());
			for (Iterator i = album.getLayers().iterator(); i.hasNext(); ) {
				AbstractLayer layer = (AbstractLayer) i.next();
				if (layer.getContent() != null) {
					area = layer.getArea();
					break;
				}
			}
		} catch (Exception e) {
			System.err.println("Could not read the template " + template.getTemplateFile() + ": " + e);
		}
		layOut(area);
	}

	/**
	 * Shows the image on a new page in a photo area (fractions of the page), keeping its flips; the
	 * quantity of the image shown is kept first.
	 */
	private void layOut(Rectangle2D area) {
		boolean h = frame.isHorizontalFlip();
		boolean v = frame.isVerticalFlip();
		frame.commitQuantity(frame.getProduct());
		frame.reloadProjection();
		Album page = frame.getEditor().getComposite();
		frame.setOrderAndLayer(frame.getOrder(), new AbstractLayer(page, 0, area, page.getProject(), Color.black));
		if (h)
			frame.setHorizontalFlip(true, null);
		if (v)
			frame.setVerticalFlip(true, null);
	}

	public void actionPerformed(ActionEvent e) {
		String command = e.getActionCommand();
		if (command.equals("fullprint"))
			layOut(FULL_PRINT);
		else if (command.equals("back"))
			frame.showTemplates(false);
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
