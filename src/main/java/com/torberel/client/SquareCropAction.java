package com.torberel.client;

import com.torberel.utils.CropMask;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * 
 * Class to handle the change from any other crop dimensions to square
 */
final class SquareCropAction implements ActionListener {

	final CropMaskDialog owner;

	SquareCropAction(CropMaskDialog owner) {
		this.owner = owner;
	}

	/**
	 * A type 2 mask is rebuilt first so the orientation check and order lookup use the converted
	 * mask.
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
				owner.image.updateCropMask(
						owner.cropMask);
				owner.resizeList(owner.getImageList().getModel().getSize());

			}
		}

		owner.selectCropButton(owner.getSquareButton());

		// If aspect ratio already in square then quit
		final int cropType = owner.cropMask.getOrientation();
		if (cropType == CropMask.SQUARE) {
			owner.updateControls();
			return;
		}

		if (!owner.project.getOrdersForImage(owner.image, owner.cropMask).isEmpty()) {
			// Open a dialog with the option to cancel or
			// continue
			SwingUtilities.invokeLater(new Thread(new Runnable() {
				public void run() {
					int answer = -1;
					String type = null;

					switch (cropType) {
						case (CropMask.HORIZONTAL):
							type = "horizontal";
							break;
						case (CropMask.VERTICAL):
							type = "vertical";
							break;
					}

					String extraText = "<html>There are "
							+ type
							+ " prints ordered for this Crop Mask. <p>Switching to a square Crop Mask will remove these orders!</p>"
							+ "<p>Do you wish to continue?</p></html>";

					String[] buttons = { "Cancel", "Continue" };
					// The dialog is always shown here, since every non-square orientation loses
					// its orders.
					answer = JOptionPane
							.showOptionDialog(
									ImageMain.instance,
									extraText,
									"Remove Orders?",
									JOptionPane.YES_NO_OPTION,
									JOptionPane.WARNING_MESSAGE, null, buttons,
									buttons[1]);

					// 1 is "Continue"; "Cancel" (0) and closing the dialog (-1) keep the orders.
					if (answer != 1) {
						owner.refreshCropButtons();
						return;
					}
					else {
						// If there are prints ordered for the crop mask then
							// remove them
							owner.project.removeCropSetOrders(owner.image, owner.cropMask);
							
							// Alter the display mode
							CropMaskDialog.ImageDisplayPane.setCropOrientation(owner.displayPane, CropMask.SQUARE);
							owner.cropMask.setOrientation(CropMask.SQUARE);
							owner.orderPanel.refreshFields();
							
							owner.setModified(false);

							owner.displayPane.repaint();
							owner.orderPanel.refreshFields();
							owner.updatePrints();
					}
				}
			}));
		}
		// There are no prints ordered for this crop mask so we are free
		// to switch the type
		else {

			// No orders exist, so the panel is cleared without asking.
			CropMaskDialog.ImageDisplayPane.setCropOrientation(owner.displayPane, CropMask.SQUARE);
			owner.setModified(false);
			owner.refreshCropButtons();
			owner.displayPane.repaint();
			owner.orderPanel.refreshFields();
		}

		// Runs before any deferred dialog is answered.
		owner.updateControls();
	}
}
