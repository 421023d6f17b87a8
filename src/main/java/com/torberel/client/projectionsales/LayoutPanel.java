package com.torberel.client.projectionsales;

import com.torberel.client.ImageMain;
import com.torberel.client.album.flush.Layer;
import com.torberel.client.album.flush.PageLayoutPanel;
import com.torberel.utils.CropMask;
import com.torberel.utils.ImageItem;

import java.awt.event.ActionEvent;

/**
 * The projection screen's layout panel: the whole image with the frame of the print over it.
 * "Done" keeps the part chosen in the print's crop (which the image keeps, so the order prints
 * it), "Cancel" leaves it; both go back to the projection.
 */
public class LayoutPanel extends PageLayoutPanel {

	private ProjectionSalesFrame frame = null;
	private ImageItem image = null;
	private CropMask mask = null;

	public LayoutPanel(ProjectionSalesFrame frame, ImageMain main) {
		super(null, main);
		this.frame = frame;
	}

	public void showItem(ImageItem item, CropMask crop, Layer layer) {
		image = item;
		mask = crop;
		super.showItem(item, crop, layer);
	}

	public void actionPerformed(ActionEvent e) {
		super.actionPerformed(e);
		if ("done".equals(e.getActionCommand()) && mask != null && getCrop() != null) {
			mask.setCrop(getCrop());
			image.updateCropMask(mask);
		}
		frame.reopenPreview();
	}
}
