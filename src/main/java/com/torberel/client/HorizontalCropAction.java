package com.torberel.client;

import com.torberel.utils.CropMask;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * 
 * Class to handle the change from any other crop dimensions to Horizontal
 */
final class HorizontalCropAction implements ActionListener {

	/**
	 * Editor whose crop mask, display pane and order panel this action changes.
	 */
	final CropMaskDialog owner;

	HorizontalCropAction(CropMaskDialog owner) {
		this.owner = owner;
	}

	/**
	 * Steps run in order: convert a type 2 mask first, so later checks read the new mask, then
	 * stop if the mask is already horizontal, then ask for confirmation only when orders exist.
	 */
	public void actionPerformed(ActionEvent e) {

		if (owner.cropMask.getType() == 2) {
			/**
			 * If there is already a crop mask then make this select rect a crop
			 * mask
			 */
			if (!owner.canConvertSelection()) {
				owner.refreshCropButtons();
				return;
			}
			else {
				// Same bounds, orientation and ratio, rebuilt with mask type 1; the image is given
				// the new mask so both refer to the same object.
				owner.cropMask = new CropMask(owner.cropMask.getCropRect(), owner.cropMask.getOrientation(),
						1, owner.cropMask.getRatio());
				owner.image.updateCropMask(
						owner.cropMask);
				owner.resizeList(owner.getImageList().getModel().getSize());

			}
		}
		
		// Change the button to horizontal
		owner.selectCropButton(owner.getHorizontalButton());

		// Read before any change and kept final so the deferred dialog still sees the orientation
		// from before the switch.
		final int cropType = owner.cropMask.getOrientation();

		// If aspect ratio already in horizontal then quit
		if (cropType == CropMask.HORIZONTAL) {
			owner.updateControls();
			return;
		}

		if (!owner.project.getOrdersForImage(owner.image, owner.cropMask).isEmpty()) {
			// Open a dialog with the option to cancel or continue
			SwingUtilities.invokeLater(new Thread(new Runnable() {
				public void run() {
					// Stays 1 (Continue) when no dialog is shown, which goes on to the switch.
					int answer = 1;
					String type = null;
					String extraText = null;
					switch (cropType) {
						case (CropMask.VERTICAL):
							type = "vertical";
							break;
						case (CropMask.SQUARE):
							type = "square";
							break;
					}

					if (cropType == CropMask.SQUARE) {
						extraText = "<html>There are " + type
								+ " prints ordered for this Crop Mask. <p>Switching to a horizontal Crop Mask will remove these orders!</p>"
								+ "<p>Do you wish to continue?</p></html>";
					}
					else {
						extraText = "<html>There are " + type
								+ " prints ordered for this Crop Mask. Switching to <p>a horizontal Crop Mask will change these to horizontal print orders!</p>"
								+ "<p>Do you wish to continue?</p></html>";
					}

					String[] buttons = { "Cancel", "Continue" };
					// Only vertical and square orders need confirming
					if (type != null) {
						answer = JOptionPane
								.showOptionDialog(
										ImageMain.instance,
										extraText,
										((cropType == CropMask.VERTICAL) ? "Replace Orders?" : "Remove Orders?"),
										JOptionPane.YES_NO_OPTION,
										JOptionPane.WARNING_MESSAGE, null, buttons,
										buttons[1]);
					}

					// 1 is the index of "Continue"; "Cancel" (0) and closing the dialog (-1)
					// keep the crop and its orders.
					if (answer != 1) {
						owner.refreshCropButtons();
						return;
					}
					else {

						CropMaskDialog.ImageDisplayPane.setCropOrientation(owner.displayPane, CropMask.HORIZONTAL);
						owner.cropMask.setOrientation(CropMask.HORIZONTAL);
						owner.setModified(false);
						owner.displayPane.repaint();

						// Square orders are dropped from the order book and the panel; vertical
						// orders are converted in place.
						if (cropType == CropMask.SQUARE) {
							// If there are square prints ordered we need to
							// remove them
							owner.project.removeCropSetOrders(owner.image, owner.cropMask);
							owner.orderPanel.refreshFields();
						}
						else {
							owner.orderPanel.orderCropType(owner.cropMask, cropType);
							owner.updatePrints();
						}

						owner.displayPane.repaint();
					}
				}
			}));
		}
		// There are no prints ordered for this crop mask so we are free
		// to switch the type
		else {
			owner.cropMask.reset();
			CropMaskDialog.ImageDisplayPane.setCropOrientation(owner.displayPane, CropMask.HORIZONTAL);
			owner.cropMask.setOrientation(CropMask.HORIZONTAL);
			owner.setModified(false);
			owner.refreshCropButtons();
			owner.displayPane.repaint();
			if (cropType == CropMask.SQUARE)
				owner.orderPanel.refreshFields();
			else{
				owner.orderPanel.refreshFields();
			}
		}

		// Runs at once, before any deferred dialog has been answered.
		owner.updateControls();
	}
}
