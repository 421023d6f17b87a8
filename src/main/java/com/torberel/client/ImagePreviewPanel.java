/*
 * Shows each ordered image of the project's current order as a thumbnail pane in a centered,
 * wrapping grid inside a scroll pane. buildPanes walks the images, skips any with no ordered
 * quantities, and fills one ImageDetailPane per remaining image while advancing the shared
 * progress bar. Each pane draws a scaled preview on a black background above a list with the image
 * name, one line per ordered size with its extra options, and then the image-level options. reload
 * and clear empty both this panel and the grid; reload then rebuilds from the project's current
 * order.
 */
package com.torberel.client;

import com.torberel.ui.FlowPanel;
import com.torberel.utils.AppSettings;
import com.torberel.utils.CropMask;
import com.torberel.utils.ImageItem;
import com.torberel.utils.order.OrderOption;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import info.clearthought.layout.TableLayout;

public class ImagePreviewPanel extends JPanel
{
	/**
	 * The order being previewed; panes read its quantities and lab services, so it must be set
	 * before buildPanes or setImage runs.
	 */
	private Order catalog = null;
	private static final int THUMB_WIDTH = 175;
	private static final int THUMB_HEIGHT = 180;
	private JProgressBar progressBar = null;
	private ImageProject project = null;
	/**
	 * buildPanes refills entries from here by position before it creates new panes.
	 */
	private ArrayList detailPanes = new ArrayList();
	private FlowPanel thumbnailGrid = null;
	private static final int GAP = 10; 
	
	public ImagePreviewPanel(ImageProject project, JProgressBar progressBar) 
	{
		this.project = project;
		this.progressBar = progressBar;
		this.progressBar.setString("Building Preview Images");
		// A 10-pixel margin on every side around one filling cell, where buildPanes puts the
		// scroll pane at "1,1".
		double[][] size = {{GAP, TableLayout.FILL, GAP}, {GAP, TableLayout.FILL, GAP}};
		setLayout(new TableLayout(size));
		setOpaque(true);
		setBackground(Color.white);
		
		//Set up thumbnail grid
		thumbnailGrid = new FlowPanel();
		thumbnailGrid.setOpaque(true);
		thumbnailGrid.setLayout(new FlowLayout(FlowLayout.CENTER, GAP, GAP));
		thumbnailGrid.setItemHeight(THUMB_HEIGHT);
		thumbnailGrid.setBackground(Color.white);
		
		//Pre-Build the image preview list
		this.catalog = project.getCurrentOrder();
		buildPanes();				
	}
	
	/**
	 * Synchronized so two rebuilds cannot fill the grid at once; a null progress bar keeps the one
	 * already held.
	 */
	public synchronized void reload(ImageProject project, JProgressBar progressBar)
	{
		this.project = project;
		if (progressBar != null)
			this.progressBar = progressBar;				
		this.catalog = project.getCurrentOrder();
		
		// Both containers are emptied before rebuilding; otherwise the old scroll pane and
		// thumbnails would stay beside the new ones.
		this.removeAll();
		thumbnailGrid.removeAll();
		buildPanes();
	}
	
	private void buildPanes()
	{
		//Create preview panes
		ImageItem current = null;
		ArrayList images = catalog.getImagesInOrder();
		Collections.sort(images);
		progressBar.setMaximum(images.size());
		int counter = 0;
		int panelOrdinal = 0;
		// Taken before the loop, so only panes that existed when the build started are refilled.
		int paneSize = detailPanes.size();
		// In this sort mode the sorted order list is replaced by the album group's images, so
		// album order wins and unordered images are filtered out below.
		if (AppSettings.getImageSortMode().equals("sort_images_via_ordered_images"))
			images = project.getAlbumGroup().getImages();
		ImageOrder order = null;
		for (Iterator i=images.iterator(); i.hasNext();)
		{
			counter++;
			current = (ImageItem)i.next();
			order = catalog.getImageOrder(current);
			// An album image that is not in the order has no entry in it.
			ArrayList qty = order != null ? order.getQuantities() : new ArrayList();
			// An image with no quantities gets no pane, though the progress bar still advances for
			// it.
			if (qty.size()>0)	//Only show image if it is ordered!
			{
				//Find pane to fill in
				if (panelOrdinal < paneSize)
				{
					ImageDetailPane pane = (ImageDetailPane)detailPanes.get(panelOrdinal);
					pane.setImage(current, qty);
					thumbnailGrid.add(pane);
				}
				else
				{
					thumbnailGrid.add(new ImageDetailPane(current, qty));									
				}	
				panelOrdinal++;
			}
			progressBar.setValue(counter);
		}
		// Estimate the grid height from how many thumbnails fit in one row
		int gridWidth = ImageMain.instance.getMainPanel().getSize().width-65;
		int columns = gridWidth / (THUMB_WIDTH + GAP);
		int panelHeight = panelOrdinal / (columns == 0 ? 1 : columns) * 202 + THUMB_HEIGHT + GAP;
		thumbnailGrid.setPreferredSize(new Dimension(gridWidth, panelHeight));
		thumbnailGrid.validate();
		add(new JScrollPane(thumbnailGrid), "1,1");
		validate();
	}
	
	public void clear()
	{
		this.removeAll();
		thumbnailGrid.removeAll();
	}
	
	/**
	 * One thumbnail cell: a preview image painted in a 100-pixel top row and a list of order
	 * details in the rest. Double-clicking the pane opens the image in the main window.
	 */
	private class ImageDetailPane extends JPanel implements MouseListener
	{
		private Dimension size = null;
		private Dimension scaledSize = null;
		private double rowHeight = ImageDetailPane.ROWS_HEIGHT;
		private int offsetX = -1;
		private int offsetY = -1;
		
		ImageItem image = null;
		/** The image as the pane draws it, read once when the image is set. */
		private BufferedImage preview = null;
		JList detailList = null;
		
		private static final int ROWS_HEIGHT = 100;
		
		public ImageDetailPane(ImageItem image, ArrayList sizes)
		{
			this.size = new Dimension(THUMB_WIDTH, ImagePreviewPanel.THUMB_HEIGHT);
			setPreferredSize(size);
			setBackground(Color.black);
			
			detailList = new JList();
			
			// Rows are a 1-pixel border, the 100-pixel image row, the detail list filling the
			// rest, and a 1-pixel border. The image itself is painted in paint(), not added as a
			// child.
			double[][] rowSizes = {{1,TableLayout.FILL,1},{1, rowHeight, TableLayout.FILL, 1}};
			setLayout(new TableLayout(rowSizes));
			setImage(image, sizes);
						
			addMouseListener(this);	
		}
		
		public void mouseClicked(MouseEvent evt)
		{
			if (evt.getClickCount() > 1)
			{
				ImageMain.instance.showImage(this.image, true);
			}
		}
		public void mousePressed(MouseEvent evt) {}
		public void mouseReleased(MouseEvent evt) {}
		public void mouseEntered(MouseEvent evt) {}
		public void mouseExited(MouseEvent evt) {}
		
		public void setImage(ImageItem image, ArrayList sizes)
		{
			this.image = image;
			// Drops the previous detail list scroll pane so a reused pane does not stack lists.
			removeAll();		
			
			//Scale available size into thumbnail
			preview = image.getPreviewImage();
			Dimension previewSize = new Dimension(preview.getWidth(), preview.getHeight());
			// The target box is capped at the pane width and 4 pixels less than the image row, so
			// a small preview is never enlarged past its own size.
			scaledSize = image.scaleToFit(new Dimension((int)Math.min(size.width, previewSize.getWidth()), (int)Math.min(rowHeight-4, previewSize.getHeight())));
			// Centers the image within the pane width and the 100-pixel row. For example, a 150x96
			// scaled size gives offsetX = (int)(87.5 - 75) = 12 and offsetY = 50 - 48 = 2.
			offsetX = (int)((size.getWidth()/2.0)-(scaledSize.getWidth()/2.0));
			offsetY = (int)((rowHeight/2.0)-(scaledSize.getHeight()/2.0));
			
			String imageServices = catalog.getLabImageServices(image.getImageId());
			ArrayList imageLevelOptions = new ArrayList();
			Map imageOptionMap = catalog.parseImageServices(imageServices, project.getLab());
			Object[] imageOptions = imageOptionMap.values().toArray();
			for (int l=0; l<imageOptions.length; l++)
			{
				if (imageOptions[l]!=null)
					imageLevelOptions.add(((OrderOption)imageOptions[l]).getText());
			}
						
			//Set image details
			int counter = 1;
			// One slot for the name, one per ordered size, then one per image-level option, filled
			// in that order by the counter.
			String[] labels = new String[sizes.size()+1+imageLevelOptions.size()];
			labels[0] = image.getName();
			for (Iterator i=sizes.iterator(); i.hasNext();)
			{
				ImageOrder.Qty sizeInfo = (ImageOrder.Qty)i.next();
				Long cropId = new Long(sizeInfo.crop.getId());
				labels[counter] = new StringBuffer("<html>(").append(sizeInfo.quantity).append(") ").append(orientationPrefix(sizeInfo.crop)).append(sizeInfo.size.getDescription()).toString();
				
				//Add per size options
				String orderId = new StringBuffer(String.valueOf(image.getImageId())).append(cropId).toString();
				String cropImageServices = catalog.getLabImageServices(orderId);
				String cropServices = catalog.getLabCropServices(image.getImageId(), cropId.toString(), sizeInfo.size.getId());
				Map orderOptions = new HashMap();
				if (cropImageServices!=null && !"".equals(cropImageServices))
				{
					orderOptions.putAll(catalog.parseImageServices(cropImageServices, project.getLab()));
				}
				if (cropServices!=null && !"".equals(cropServices))
				{
					// Crop services are merged after crop-image services, so an option under the
					// same key is replaced by the crop-level one.
					orderOptions.putAll(catalog.parseCropServices(cropServices, project.getLab()));
				}
				if (orderOptions.size()>0)
				{
					Object[] selectedOptions = orderOptions.values().toArray();
					int optCount = 0;
					for (int j=0; j<selectedOptions.length; j++)
					{
						OrderOption currentOption = (OrderOption)selectedOptions[j];
						// Only options the user changed from their initial state are appended to
						// the size line.
						if (currentOption!=null && !currentOption.isInitiallySelected())
							labels[counter] += ", " + ((OrderOption)selectedOptions[optCount]).getText();
						optCount++;
					}
				}
				counter++;
			}
			for (Iterator j=imageLevelOptions.iterator(); j.hasNext();)
			{
				labels[counter] = (String)j.next();
				counter++;
			}
													
			detailList.setListData(labels);
			detailList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			add(new JScrollPane(detailList), "1,2");
			validate();
		}
		
		// Label prefix for the crop's orientation (horizontal, vertical, square)
		private String orientationPrefix(CropMask mask)
		{
			if (mask != null)
			{
				switch (mask.getOrientation())
				{
					case CropMask.HORIZONTAL:
						return "H-";
					case CropMask.VERTICAL:
						return "V-";
					case CropMask.SQUARE:
						return "S-";
					default:
						return "";											
				}					
			}	
			return "";
		}


		public void paint(Graphics g)
		{
			// The preview is drawn after the children and background, so it sits on top of the
			// black fill.
			super.paint(g);
			if (this.image!=null)
			{
				Graphics2D g2 = (Graphics2D)g.create();	
				g2.drawImage(preview, offsetX, offsetY, scaledSize.width, scaledSize.height, this);
				g2.dispose();
			}
		}

	}

}
