package com.torberel.client;

import com.torberel.utils.CropMask;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * 
 * Class to handle the change from any other crop dimensions to vertical
 */
final class VerticalCropAction implements ActionListener {

	/**
	 * Editor whose crop mask, display pane and order panel this action changes.
	 */
	final CropMaskDialog owner;

	VerticalCropAction(CropMaskDialog owner) {
		this.owner = owner;
	}

	/**
	 * Order matters: a type 2 mask is converted first, so the orientation check and order lookup
	 * see the rebuilt mask.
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
				// the new mask.
				owner.cropMask = new CropMask(owner.cropMask.getCropRect(), owner.cropMask.getOrientation(),
						1, owner.cropMask.getRatio());
				owner.image.updateCropMask(owner.cropMask);
				owner.resizeList(owner.getImageList().getModel().getSize());

			}
		}

		owner.selectCropButton(owner.getVerticalButton());

		// If aspect ratio already in vertical then quit
		final int cropType = owner.cropMask.getOrientation();
		// Already vertical: only the controls are refreshed.
		if (cropType == CropMask.VERTICAL) {
			owner.updateControls();
			return;
		}

		if (!owner.project.getOrdersForImage(owner.image, owner.cropMask).isEmpty()) {
			// Open a dialog with the option to cancel or
			// continue
			SwingUtilities.invokeLater(new Thread(new Runnable() {
				public void run() {
					// Stays 1 (Continue) if no dialog is shown.
					int answer = 1;
					String type = null;
					String extraText = null;
					switch (cropType) {
						case (CropMask.HORIZONTAL):
							type = "horizontal";
							break;
						case (CropMask.SQUARE):
							type = "square";
							break;
					}

					if (cropType == CropMask.SQUARE) {
						extraText = "<html>There are " + type
								+ " prints ordered for this Crop Mask. <p>Switching to a vertical Crop Mask will remove these orders!</p>"
								+ "<p>Do you wish to continue?</p></html>";
					}
					else { // Is a horizontal print
						extraText = "<html>There are " + type
								+ " prints ordered for this Crop Mask. Switching to <p>a vertical Crop Mask will change these to vertical print orders!</p>"
								+ "<p>Do you wish to continue?</p></html>";
					}

					String[] buttons = { "Cancel", "Continue" };
					// Only horizontal and square orders need confirming
					if (type != null) {
						answer = JOptionPane
								.showOptionDialog(
										ImageMain.instance,
										extraText,
										((cropType == CropMask.HORIZONTAL) ? "Replace Orders?" : "Remove Orders?"),
										JOptionPane.YES_NO_OPTION,
										JOptionPane.WARNING_MESSAGE, null, buttons,
										buttons[1]);
					}

					// 1 is "Continue"; "Cancel" (0) and closing the dialog (-1) keep the crop.
					if (answer != 1) {
						owner.refreshCropButtons();
						return;
					}
					else {

						CropMaskDialog.ImageDisplayPane.setCropOrientation(owner.displayPane, CropMask.VERTICAL);
						owner.setModified(false);
						owner.displayPane.repaint();

						// Square orders are removed; horizontal ones are converted to vertical.
						if (cropType == CropMask.SQUARE) {
							// If there are square prints ordered we need
							// to remove them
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
			CropMaskDialog.ImageDisplayPane.setCropOrientation(owner.displayPane, CropMask.VERTICAL);
			owner.setModified(false);
			owner.refreshCropButtons();
			owner.displayPane.repaint();
			if (cropType == CropMask.SQUARE)
				owner.orderPanel.refreshFields();
			else{
				owner.orderPanel.refreshFields();
			}
		}

		// Runs immediately, before the deferred dialog is answered.
		owner.updateControls();
	}
}
