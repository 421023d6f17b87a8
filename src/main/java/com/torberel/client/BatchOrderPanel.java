/*
 * Builds and shows a modal dialog that sets one print size and quantity for every image of a
 * chosen group in the project's current order. The constructor keeps the main frame, project and
 * current order, builds the controls, then shows the dialog, which blocks until it is disposed.
 * The Generate button runs validateOrder and, if it passes, applyOrder. applyOrder stores the two
 * selected sizes in fields that createBatchMask reads, then for each image makes a batch mask
 * fitted to its first crop mask, sets that mask's quantity, and saves the order. Close resets the
 * order view's size list and disposes the dialog.
 */
package com.torberel.client;

import com.torberel.client.group.ImageGroup;
import com.torberel.core.ui.LayoutConstants;
import com.torberel.ui.GroupComboBox;
import com.torberel.utils.AppSettings;
import com.torberel.utils.DialogUtils;
import com.torberel.utils.ImageItem;
import com.torberel.utils.PrintSize;
import com.torberel.utils.CropMask;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import info.clearthought.layout.TableLayout;

/**
 * This panel is used when the user needs to specify a Batch Order
 *
 */
public class BatchOrderPanel extends JPanel{

	private static final long serialVersionUID = 1L;
	
	//Variables
	private javax.swing.JDialog batchDialog = null; //Dialog to hold onto the batch order panel
	/**
	 * Taken from the main frame in the constructor; the combo builders and applyOrder read it.
	 */
	private ImageProject project = null;
	/**
	 * Set by applyOrder just before its loop and read by createBatchMask; null when no rectangular
	 * size was chosen.
	 */
	private PrintSize rectSize = null; //The rectangular size
	private PrintSize squareSize = null; //The square size
	private Order orderProcessor = null; //The current order processor
	private ImageMain mainFrame = null; //The main image frame
	
	//UI components
	String title =AppSettings.compactLayout?
            "<html><font size=4><b>Batch Ordering Tool":
            "<html><font size=5><b>Batch Ordering Tool";
	JLabel groupLabel = null;
	/**
	 * Filled from the project's groups; its selected item is cast to ImageGroup when an order is
	 * generated.
	 */
	JComboBox groupCombo = null;
	JLabel sizeLabel = null;
	JLabel rectMaskLabel = null;
	JLabel squareMaskLabel = null;
	/**
	 * Holds only sizes whose aspect ratio is not exactly 1.0, while squareSizeCombo holds those
	 * equal to 1.0.
	 */
	JComboBox rectSizeCombo = null;
	JComboBox squareSizeCombo = null;
	/**
	 * Holds a Number, not text; the Generate handler reads it with getValue.
	 */
	JFormattedTextField quantityField = null;

	/**
	 * Constructor
	 * @param mainFrame The main image frame
	 */
	public BatchOrderPanel(ImageMain mainFrame){

		// These three fields are set before buildUi because createSizeCombo and createGroupCombo
		// read the project.
		this.mainFrame = mainFrame;
		this.project = mainFrame.getProject();
		this.orderProcessor = project.getCurrentOrder();
		
		buildUi();

		// One filling cell, so the panel takes the whole content pane.
		double size[][] =
			{{TableLayout.FILL},
			 {TableLayout.FILL}};

		//Modal dialog with the main frame as its parent
		batchDialog = new JDialog(mainFrame,"Batch Order", true);
		batchDialog.getContentPane().setLayout(new TableLayout(size));
		batchDialog.getContentPane().add(this,"0,0");
		batchDialog.setResizable(false);

		int dialogWidth = 430;
		int dialogHeight = 410;

		batchDialog.setSize(dialogWidth,dialogHeight);
		Rectangle mainBounds = mainFrame.getBounds();

		// Centres the dialog on the main frame: with the frame at x=100 and width 1000, x is
		// 100+500-215=385.
		batchDialog.setLocation((int)(mainBounds.getX()+(mainBounds.getWidth()/2)-(dialogWidth/2)),
				(int)(mainBounds.getY()+(mainBounds.getHeight()/2)-(dialogHeight/2)));
		batchDialog.setVisible(true);
	}

	private void buildUi(){
		int margin=LayoutConstants.LEFT_MARGIN;
		int spacing=LayoutConstants.TOP_MARGIN;
        int innermargin = LayoutConstants.ROW_SPACING;
        int outerspacing = LayoutConstants.BOTTOM_MARGIN;
        int horizontalspacing = LayoutConstants.RIGHT_MARGIN;

		javax.swing.JButton button = null;
		javax.swing.JPanel tablePanel = null;

		// The content panel sits in row 1 and the buttons in row 3, with the filling row 2 taking
		// any extra height between them.
		double size[][] =
			{{margin,TableLayout.FILL,horizontalspacing},
			 {spacing,TableLayout.PREFERRED,TableLayout.FILL,TableLayout.PREFERRED,outerspacing}};

		setLayout(new TableLayout(size));

		//Add title panel 
		double titleSize[][] =
				{{0.6,LayoutConstants.GAP,0.4},
				 {TableLayout.PREFERRED,innermargin,TableLayout.PREFERRED,innermargin,TableLayout.PREFERRED,LayoutConstants.GAP,TableLayout.PREFERRED,LayoutConstants.GAP,TableLayout.PREFERRED,innermargin,TableLayout.PREFERRED}};

		//Add table panel
		tablePanel = new JPanel(new TableLayout(titleSize));
		// Column 0 of this grid holds the step labels and column 2 their controls; content goes in
		// the even rows and the odd rows are spacing.
		add(tablePanel, "1,1");

		//Add title label
		javax.swing.JLabel titleLabel = new JLabel(title);
		tablePanel.add(titleLabel, "0,0");

		button = new javax.swing.JButton("<html><strong>Batch FAQ</html></strong>");
		button.setToolTipText("Batch FAQ");
		// Each listener keeps the enclosing panel in owner, set in an instance initializer, and
		// calls through it.
		button.addActionListener(new ActionListener(){
			final BatchOrderPanel owner;
			{
				owner=BatchOrderPanel.this;
			}
			public void actionPerformed(ActionEvent ae){

				DialogUtils.showMessage(owner, owner.buildFaqText(), "Answers to FAQ", JOptionPane.PLAIN_MESSAGE);
			}
		});
		tablePanel.add(button, "2,0,f,f");

		groupLabel = new JLabel("<html><strong>1) Select a group of images to order:</strong><html>");
		tablePanel.add(groupLabel, "0,2,l,c");
		// Centres the shown group; the cast requires the combo's renderer to be a JLabel, as it
		// does for both size combos.
		groupCombo = createGroupCombo();
		((JLabel) groupCombo.getRenderer()).setHorizontalAlignment(JLabel.CENTER);
		tablePanel.add(groupCombo, "2,2,f,f");

		sizeLabel = new JLabel("<html><strong>2) Select an order size:</strong><html>");
		tablePanel.add(sizeLabel, "0,4,l,c");
		
		rectMaskLabel = new JLabel("<html><em>Horizontal or Vertical crop mask:</em></html>");
		tablePanel.add(rectMaskLabel, "0,6,r,c");
		// false asks for the non-square sizes, true below for the square ones.
		rectSizeCombo = createSizeCombo(false);
		((JLabel) rectSizeCombo.getRenderer()).setHorizontalAlignment(JLabel.CENTER);
		tablePanel.add(rectSizeCombo,"2,6,f,c");
		
		squareMaskLabel = new JLabel("<html><em>Square crop mask:</em></html>");
		tablePanel.add(squareMaskLabel, "0,8,r,c");
		squareSizeCombo = createSizeCombo(true);
		((JLabel) squareSizeCombo.getRenderer()).setHorizontalAlignment(JLabel.CENTER);
		tablePanel.add(squareSizeCombo,"2,8,f,c");
		JLabel quantityLabel = new JLabel("<html><strong>3) Enter the quantity: </strong><html>");
		tablePanel.add(quantityLabel,"0,10,l,c");

		// The number format follows the default locale, so grouping separators are accepted and
		// the value is parsed as a Number.
		quantityField= new javax.swing.JFormattedTextField(NumberFormat.getNumberInstance());
		// Starts at 0, so generating without editing it is stopped by the zero-quantity check in
		// validateOrder.
		quantityField.setValue(new Long(0L));
		quantityField.setHorizontalAlignment(JFormattedTextField.CENTER);
		quantityField.setPreferredSize(new Dimension(LayoutConstants.FIELD_WIDTH, LayoutConstants.FIELD_HEIGHT));
		tablePanel.add(quantityField, "2,10,c,c");


		double buttonSize[][] =
		{{TableLayout.FILL},
		 {TableLayout.PREFERRED,innermargin,TableLayout.PREFERRED}};
		
		JPanel buttonPanel = new JPanel(new TableLayout(buttonSize));
		button = new javax.swing.JButton("<html><strong>Generate Batch order</strong></html>");
		button.addActionListener(new ActionListener(){
			final BatchOrderPanel owner;
			{
				owner=BatchOrderPanel.this;
			}
			public void actionPerformed(ActionEvent ae){
				// A value that does not fit an int is narrowed by intValue.
				int quantity = ((Number)owner.quantityField.getValue()).intValue();
				// The same three selections are read again for applyOrder, so it works on exactly
				// what was validated.
				if(owner.validateOrder((ImageGroup)owner.groupCombo.getSelectedItem(), (PrintSize)owner.rectSizeCombo.getSelectedItem(), (PrintSize)owner.squareSizeCombo.getSelectedItem(), quantity))
					owner.applyOrder((ImageGroup)owner.groupCombo.getSelectedItem(), (PrintSize)owner.rectSizeCombo.getSelectedItem(), (PrintSize)owner.squareSizeCombo.getSelectedItem(), quantity);
			}
		});
		buttonPanel.add(button, "0,0,c,c");

		
		button = new javax.swing.JButton("Close");
		button.addActionListener(new ActionListener(){
			final BatchOrderPanel owner;
			{
				owner=BatchOrderPanel.this;
			}
			public void actionPerformed(ActionEvent ae){

				// Reloads the order view's size selector from the project before the dialog goes
				// away.
				owner.mainFrame.getOrderView().getSizeSelector().setSizes(owner.mainFrame.getProject().getAvailableSizes(true));
				owner.batchDialog.dispose();
			}
		});
		buttonPanel.add(button, "0,2,c,c");
		
		add(buttonPanel, "1,3");
		
		validate();

	}

	private void applyOrder(ImageGroup group, PrintSize rectS, PrintSize squareS, int quantity){
		// The wait cursor stays until the work below is done and is reset just before the success
		// message.
		batchDialog.setCursor(new Cursor(Cursor.WAIT_CURSOR));
		// The sizes are stored in fields before the loop because createBatchMask reads rectSize.
		rectSize = rectS;
		squareSize = squareS;

		// validateOrder rejects 0 but not a negative value; a negative quantity such as -4 with
		// size multiples of 2 passes the checks and is turned into 0 here, which removes batch
		// orders.
		if(quantity<0) quantity= 0;

		//Make sure the current group is created first (a group of the user's: the project's own
		//groups, such as Ungrouped or Trash, are never added as one)
		if(mainFrame.getTabbedPane().getSelectedComponent().equals(mainFrame.getGroupPanel())
				&& mainFrame.getGroupPanel().getSelectedGroup().getClass() == ImageGroup.class)
			project.addGroup(mainFrame.getGroupPanel().getSelectedGroup());

		// Image ids in the group's order are resolved through the project, one batch mask per
		// image.
		Iterator iter = group.getOrderedImageNames().iterator();
		ImageItem image = null;
		while(iter.hasNext()){
			image = project.getImageById((String)iter.next());
			CropMask crop = createBatchMask(image);
			// An image of the shape whose size was left unselected gets no batch order
			if(crop==null) continue;
			// Shape 3 is the square shape
			orderProcessor.setQuantity(image , crop, crop.getOrientation()==CropMask.SQUARE? squareSize:rectSize, quantity, false);
			//If the batch mask has no orders left, remove it
			if(quantity==0 && project.getOrdersForImage(image, crop).size()==0) image.removeMask(crop);
		}

		//Save the order
		project.saveOrder(orderProcessor);
			
		//Select the group and refresh its view
		if(mainFrame.getTabbedPane().getSelectedComponent().equals(mainFrame.getGroupPanel())){
			project.setSelectedGroup(mainFrame.getGroupPanel().getSelectedGroup());
			mainFrame.getGroupPanel().refreshImages();
		}
		
		mainFrame.getOrderView().refreshView();
		batchDialog.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		DialogUtils.showMessage(batchDialog, "<html>Batch order complete!", "Success!", JOptionPane.INFORMATION_MESSAGE);
	}

	/**
	 * Returns true only when the order may go ahead; each rejection shows its own message first.
	 */
	private boolean validateOrder(ImageGroup group, PrintSize rect, PrintSize square, int quantity){
		// A null or empty list of image names stops the order before any size is checked.
		if(group.getOrderedImageNames()==null || group.getOrderedImageNames().size()==0){
			DialogUtils.showMessage(batchDialog, "<html>There are no images in the group you selected. Please <p>" +
					"add images to this group, or select a different group <p>to place an order for.",
					"No images", JOptionPane.WARNING_MESSAGE);
			return false;
		}
		else if(quantity==0){
			DialogUtils.showMessage(batchDialog, "<html>No quantity was specified. Please specify<p>a quantity to place an order.", "No images", JOptionPane.WARNING_MESSAGE);
			return false;
		}
		else{
			String errorMsg = new String();
			String largerString=null;
			String smallerString=null;
			
		    int largerNum = -1;
			int smallerNum = -1;
			boolean fRet = true;

			// Check the quantity against both selected sizes
			
			if ( rect!=null && square !=null ){
			
				int rectNum = rect.getQuantityMultiple();  
				int squareNum = square.getQuantityMultiple();
				boolean rectOK		= ((quantity%rectNum)==0)   ? true : false;
				boolean squareOK 	= ((quantity%squareNum)==0) ? true : false;
				
				// Example: quantity 6 with multiples 2 and 3 passes, since 6%2 and 6%3 are both 0.
				if ( rectOK && squareOK ){
					fRet = true;
				}
				else {
										
					errorMsg += "<html>";
				
					// A multiple of 1 accepts any quantity, so when one size has it the other size
					// is the one that failed: quantity 5 with multiples 1 and 2 names only the
					// square size and 2.
					if(rectNum==1){
						errorMsg+="PLEASE NOTE: The print size : <p><p>" +
						square+"</font><p><p>Requires that you order in quantities of "+
						squareNum+".<p>";
					}
					else if(squareNum==1){
						errorMsg+="PLEASE NOTE: The print size : <p><p>" +
						rect+"</font><p><p>Requires that you order in quantities of "+
						rectNum+".<p>"; 
					}
					else{
						errorMsg += "PLEASE NOTE: Both print sizes you selected requre that <p>you order in quantities other than what you specified. Please <p>order in the following quantities : <p><p>" +
						rect+"<font size=3> quantities of "+rectNum+"<p><p>"+
						square+"<font size=3> quantities of "+squareNum+"<p><p>";
					
					}
				
					errorMsg+="Please change your quantity and try again.";
								
					DialogUtils.showMessage(this, errorMsg, "Change Quantity", JOptionPane.WARNING_MESSAGE);
					fRet = false;
				}
			}
			
			else if(rect == null && square == null) {
				DialogUtils.showMessage(this, "<html><strong><p align=center>You must select a size/product for rectangular and/or square cropped images!</strong></html>", "No Size Selected", JOptionPane.WARNING_MESSAGE);
				fRet = false;
			}
			
			else {																			// only one of the sizes is selected
				// With one size chosen there is no multiple check; the user is asked to confirm,
				// and images of the unselected shape get no batch order because createBatchMask
				// returns null for them.
				if(rect==null){
				    largerNum=square.getQuantityMultiple();
					smallerNum=square.getQuantityMultiple();
					largerString="rectangular";
					smallerString="rectangular";
				}
				else{
					largerNum=rect.getQuantityMultiple();
					smallerNum=rect.getQuantityMultiple();
					largerString="square";
					smallerString="square";
				}
				
				String infoText = "<html><strong><p align=center>You have not selected a size for "+largerString+" images.</strong><p align=center>If you choose to continue,<p align=center>please confirm that you have no "+smallerString+" images in this order!</html>";
				if(JOptionPane.showConfirmDialog(this, infoText, "No Size Selected", JOptionPane.OK_CANCEL_OPTION ,JOptionPane.WARNING_MESSAGE) == JOptionPane.OK_OPTION){
				   fRet = true;
				}
				else {
					fRet = false;
				}
				
			}

			return(fRet);
		}
	}

	/**
	 * Sizes come from the project in reversed order and are split by whether the aspect ratio
	 * equals exactly 1.0.
	 */
	private JComboBox createSizeCombo(boolean forSquare){
		JComboBox combo = new GroupComboBox();
		ArrayList availableSizes = project.getAvailableSizes(true);
		Collections.reverse(availableSizes);
		Iterator iter = availableSizes.iterator();
		PrintSize size = null;
		
		while(iter.hasNext()){
			size = (PrintSize)iter.next();
			if(!forSquare && size.getAspectRatio()!=1.0)
				combo.addItem(size);
			else if(forSquare && size.getAspectRatio()==1.0)
				combo.addItem(size);
		}
		
		return combo;
	}
	
	/**
	 * Fills the combo with the project's groups as populateComboBox chooses from its two flags.
	 */
	private JComboBox createGroupCombo(){
		GroupComboBox combo = new GroupComboBox();
		project.populateComboBox(combo, true, false);
		return combo;
	}
	
	/**
	 * HTML shown by the Batch FAQ button; the p tags break it into lines in the message dialog.
	 */
	private String buildFaqText(){
		return "<html><b>What does the Batch ordering tool do?</b><p>" +
						"The Batch ordering tool automates the process of specifying a size <p>" +
						"and quantity for a group of images. It does the same task as you stepping <p>" +
						"through each image to place an order for it. <p><p><b>How will Batch ordering affect my other existing orders?</b><p>" +
						"Your existing orders (for existing crop masks) will not be changed. The<p>" +
						"Batch tool will create a Batch Mask (the same thing as a Crop Mask, <p>" +
						"just with a different name), and will add or remove orders for this Mask.<p><p>" +
						"<b>What Crop Mask will the order be placed for?</b><p>" +
						"The Batch tool only places orders using a Batch Mask. If a Batch Mask <p>" +
						"does not already exist for an image, one will be automatically created <p>" +
						"for you. The program automatically looks at the first Crop Mask in <p>" +
						"your list, and best fits the new Batch Mask to the first Crop Mask's <p>" +
						"dimensions. This new Batch Mask has the same functionality as a regular <p>" +
						"Crop Mask, just with a different name for you to easily identify it. The <p>" +
						"Batch  Mask will show up in your list of Crop and Album Masks.<p><p>" +
						"<b>Can I remove Batch orders once I create them?</b><p>" +
						"Yes, you can remove orders by specifying a quantity of 0 in the <p>" +
						"quantity field of the Batch tool. PLEASE NOTE: Removing orders <p>" +
						"using the method just specified will only affect the orders for a Batch <p>" +
						"Masks, and will not affect your other orders. If it turns out that the <p>" +
						"quantity for a specific Batch Mask is zero, then that Batch Mask will <p>" +
						"be automatically removed for you. You can also remove a batch order from<p>" +
						"the Edit / Order screen by selecting the yellow/tan Batch thumbnail, and<p>" +
						"setting its order size's quantity to 0.";
	}
	
	/**
	 * The first mask of the current order is the base; an image with none first gets a default
	 * mask added. Shapes 1 and 2 keep their shape and take the rectangular size's ratio; any other
	 * shape becomes a square with ratio 1.0. A new mask is created and put in the place of the
	 * image's batch mask, or added; with no size selected for its shape, none is (null).
	 */
	private CropMask createBatchMask(ImageItem image){
		CropMask newMask = null, currentMask = null;
		double ratio = 1.0;
		// Shapes 1 and 2 are rectangular, 3 is square
		int shape = CropMask.SQUARE;

		// The first entry of this list is the base the batch mask is fitted to.
		ArrayList masks = image.getCropSetList();

		// An image with no masks first gets a default mask for the current order, stored so that
		// it serves as the base.
		if(masks.size()==0){
			currentMask = image.getDefaultCropMask(project.getCurrentOrderNumber());
			image.updateCropMask(currentMask);
		}
		else currentMask = (CropMask)masks.get(0);

		// A rectangular base keeps its orientation and takes the ratio of the chosen rectangular
		// size, such as 1.5 for a 3:2 size; any other orientation stays square with ratio 1.0.
		if(currentMask.getOrientation()==CropMask.HORIZONTAL || currentMask.getOrientation()==CropMask.VERTICAL){
			shape = currentMask.getOrientation();
			// rectSize is set by applyOrder before the loop; it is null when only a square size
			// was selected.
			if(rectSize==null) return null;
			ratio = rectSize.getAspectRatio();
		}
		else if(squareSize==null) return null;

		// The new mask uses the ratio chosen above and the current order number.
		newMask = image.createMask(null, ratio, 1.0, shape, 3, false, project.getCurrentOrderNumber());

		// Shape 1 is fitted with fitHorizontal; every other shape is fitted with fitVertical.
		if(currentMask.getOrientation()==CropMask.HORIZONTAL)
			newMask.setCrop(CropMask.fitHorizontal(currentMask.getCropRect(), ratio, image.getRotatedSize()));
		else newMask.setCrop(CropMask.fitVertical(currentMask.getCropRect(), ratio, image.getRotatedSize()));

		// The flips the base crop is shown with go to the batch crop.
		newMask.setHorizontalFlip(currentMask.isHorizontalFlip());
		newMask.setVerticalFlip(currentMask.isVerticalFlip());
		
		// Stored on the image before returning, so the order applyOrder sets and the later check
		// for removal refer to a mask the image holds.
		image.updateCropMask(newMask);
		return newMask;
	}

}
