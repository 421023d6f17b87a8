package com.torberel.client;

import com.torberel.utils.DialogUtils;
import com.torberel.utils.ImageItem;
import com.torberel.utils.PageRenderer;
import com.torberel.utils.PrintPreviewDialog;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import info.clearthought.layout.TableLayout;

/**
 * The Tool Box's Print tab: lays out the images selected on the light table (or all the images of
 * the current group) on pages, a chosen number to a page with their names below them, and shows
 * the pages in PrintPreviewDialog, whose Print button hands them to the printer.
 */
public class PrintPanel extends JPanel implements ActionListener {
	/** Each layout: images per page, columns, rows. */
	private static final int[][] LAYOUTS = { { 1, 1, 1 }, { 2, 1, 2 }, { 4, 2, 2 }, { 6, 2, 3 }, { 9, 3, 3 }, { 12, 3, 4 }, { 20, 4, 5 } };

	private ImageGroupPanel groupPanel = null;
	private ImageGroupPanel.ToolBox toolBox = null;
	private JRadioButton selectedButton = null;
	private JComboBox perPageCombo = null;
	private JCheckBox namesBox = null;
	private PrintPreviewDialog previewDialog = null;

	/** Previews the selected images at once, with the default layout. */
	public PrintPanel(ImageGroupPanel groupPanel) {
		this(groupPanel, null);
		preview();
	}

	public PrintPanel(ImageGroupPanel groupPanel, ImageGroupPanel.ToolBox toolBox) {
		this.groupPanel = groupPanel;
		this.toolBox = toolBox;
		setLayout(new TableLayout(new double[][] { { 5, TableLayout.PREFERRED, 5, TableLayout.FILL, 5 }, { 5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 10, TableLayout.PREFERRED, 5 } }));

		ButtonGroup which = new ButtonGroup();
		selectedButton = new JRadioButton("Selected Images");
		selectedButton.setSelected(true);
		which.add(selectedButton);
		add(selectedButton, "1,1,3,1");
		JRadioButton groupButton = new JRadioButton("All Images In Group");
		which.add(groupButton);
		add(groupButton, "1,3,3,3");

		add(new JLabel("Images Per Page:"), "1,5");
		String[] counts = new String[LAYOUTS.length];
		for (int i = 0; i < LAYOUTS.length; i++)
			counts[i] = String.valueOf(LAYOUTS[i][0]);
		perPageCombo = new JComboBox(counts);
		perPageCombo.setSelectedIndex(2);
		add(perPageCombo, "3,5");

		namesBox = new JCheckBox("Print Image Names");
		namesBox.setSelected(true);
		add(namesBox, "1,7,3,7");

		JButton preview = new JButton("Print Preview");
		preview.addActionListener(this);
		add(preview, "1,11,3,11,c,c");
	}

	public void actionPerformed(ActionEvent e) {
		preview();
	}

	/**
	 * The images to print, in the light table's order: the selection, or the whole group when
	 * that is chosen or nothing is selected.
	 */
	private ArrayList getImages() {
		ArrayList images = groupPanel.refreshImages();
		ImageItem[] selected = groupPanel.getLightTable().getSelectedImages();
		if (selectedButton.isSelected() && selected != null) {
			ArrayList chosen = new ArrayList(images);
			chosen.retainAll(Arrays.asList(selected));
			return chosen;
		}
		return new ArrayList(images);
	}

	/** Lays out the pages and shows them in the print preview, over the Tool Box when there is one. */
	public void preview() {
		ArrayList images = getImages();
		if (images.isEmpty()) {
			DialogUtils.showMessage(this, "There are no images to print.", "Print", JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		Pages pages = new Pages(images, PrinterJob.getPrinterJob().defaultPage(), LAYOUTS[perPageCombo.getSelectedIndex()], namesBox.isSelected());
		if (toolBox == null) {
			PrintPreviewDialog.display(pages, ImageMain.instance);
			return;
		}
		if (previewDialog == null)
			previewDialog = new PrintPreviewDialog(toolBox);
		previewDialog.setPageable(pages);
		previewDialog.setVisible(true);
	}

	/**
	 * The pages: the images fill a grid of columns x rows inside the imageable area, row by row,
	 * each turned as the light table shows it and scaled to fit its cell, with its name below.
	 */
	static class Pages implements Pageable, Printable, PageRenderer {
		private static final double GAP = 6;
		private ArrayList images;
		private PageFormat format;
		private int perPage, columns, rows;
		private boolean names;

		Pages(ArrayList images, PageFormat format, int[] layout, boolean names) {
			this.images = images;
			this.format = format;
			this.perPage = layout[0];
			this.columns = layout[1];
			this.rows = layout[2];
			this.names = names;
		}

		public int getNumberOfPages() {
			return (images.size() + perPage - 1) / perPage;
		}

		public PageFormat getPageFormat(int pageIndex) {
			return format;
		}

		public Printable getPrintable(int pageIndex) {
			return this;
		}

		public int print(Graphics g, PageFormat pf, int pageIndex) throws PrinterException {
			if (pageIndex >= getNumberOfPages())
				return NO_SUCH_PAGE;
			renderPage((Graphics2D) g, pf, pageIndex);
			return PAGE_EXISTS;
		}

		public void renderPage(Graphics2D g2, PageFormat pf, int pageIndex) throws PrinterException {
			double cellWidth = pf.getImageableWidth() / columns;
			double cellHeight = pf.getImageableHeight() / rows;
			g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g2.setFont(new Font("SansSerif", Font.PLAIN, 9));
			FontMetrics fm = g2.getFontMetrics();
			double captionHeight = (names ? fm.getHeight() : 0);
			for (int i = 0; i < perPage && pageIndex * perPage + i < images.size(); i++) {
				ImageItem item = (ImageItem) images.get(pageIndex * perPage + i);
				double x = pf.getImageableX() + (i % columns) * cellWidth + GAP / 2;
				double y = pf.getImageableY() + (i / columns) * cellHeight + GAP / 2;
				double w = cellWidth - GAP;
				double h = cellHeight - GAP - captionHeight;
				BufferedImage image = item.getPreviewImage();
				if (image != null) {
					double scale = Math.min(w / image.getWidth(), h / image.getHeight());
					int iw = (int) Math.round(image.getWidth() * scale);
					int ih = (int) Math.round(image.getHeight() * scale);
					g2.drawImage(image, (int) Math.round(x + (w - iw) / 2), (int) Math.round(y + (h - ih) / 2), iw, ih, null);
				}
				if (names) {
					Shape clip = g2.getClip();
					g2.clip(new Rectangle2D.Double(x, y + h, w, captionHeight));
					g2.setColor(Color.black);
					String name = item.getName();
					g2.drawString(name, (float) (x + Math.max(0, (w - fm.stringWidth(name)) / 2)), (float) (y + h + fm.getAscent()));
					g2.setClip(clip);
				}
			}
		}
	}
}
