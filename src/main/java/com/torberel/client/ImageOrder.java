/*
 * Tracks how many prints are ordered for one image, as a list of Qty entries that each pair a crop
 * mask and a print size with a count. Through setQuantity and removeQuantity there is at most one
 * entry per crop and size pair, and a zero or negative count removes the entry instead of storing
 * it. The lookup and count methods scan the list in order and return the first match or a sum.
 * totalItemCount asks the lab for package definitions so that each ordered package counts as all
 * the prints inside it.
 */
package com.torberel.client;

import com.torberel.utils.CropMask;
import com.torberel.utils.ImageItem;
import com.torberel.utils.PrintSize;

import java.util.ArrayList;
import java.util.Iterator;

public class ImageOrder {
	
	private ImageItem image = null;
	/**
	 * getQuantities returns this list itself, so callers share it and any change they make shows
	 * up here.
	 */
	private ArrayList quantities = new ArrayList();
	
	public ImageOrder(ImageItem image) {
		this.image = image;
	}
	
	public ArrayList getQuantities() {
		return quantities;
	}
	
	public ImageItem getImage() {
		return image;
	}
	
	/**
	 * Stops at the first entry with a count above zero; an empty list gives false.
	 */
	public boolean hasPositiveQuantity() {
		Iterator i = quantities.iterator();
		while(i.hasNext()) {
			Qty next = (Qty) i.next();
			if(next.quantity > 0)
				return true;
		}
		return false;
	}
	
	
	/**
	 * Both size and crop must match; no match gives 0, the same result as an entry that was
	 * removed.
	 */
	public int getQuantity(CropMask crop, PrintSize size) {
		Iterator i = quantities.iterator();
		while(i.hasNext()) {
			Qty next = (Qty) i.next();
			if(next.size.equals(size) && next.crop.equals(crop))
				return next.quantity;
		}
		return 0;
	}	

	/**
	 * Passes -1, the wildcard that matches any crop type.
	 */
	public Qty findQtyForSizeAny(PrintSize size) {
		return findQtyForSize(size, -1);
	}
	
	/**
	 * A cropType of -1 matches any crop type; any other value must equal the crop's type.
	 * Returns the first matching entry with a positive quantity, or null.
	 */
	public Qty findQtyForSize(PrintSize size, int cropType) {
		Iterator i = getQuantitiesForSize(size).iterator();
		while(i.hasNext()) {
			Qty next = (Qty) i.next();
			if((cropType == -1 || cropType == next.crop.getType()) && next.quantity > 0) {
				return next;
			}
		}
		return null;
	}
	
	public int totalItemCount() {
		int count = 0;
		Iterator it = quantities.iterator();
		while(it.hasNext()) {
			Qty qty = (Qty) it.next();
			// A size whose id names a lab folio is a package. For example, a quantity of 2 of a
			// package holding 3 prints adds 6, while a plain size adds only its own quantity.
			PrintPackage pack = ImageMain.instance.getLab().findFolioByName(qty.size.getId());
			if(pack != null) {
				count += qty.quantity * pack.getTotalQuantity();
			}
			else count += qty.quantity;
		}
		return count;
	}
	
	/**
	 * Returns true only when the list changed. A qty of 0 or less removes the entry, an equal
	 * count returns false, and otherwise the matching entry is updated in place or a new one is
	 * appended.
	 */
	public boolean setQuantity(CropMask crop, PrintSize size, int qty) {
		if(qty <=0)
			return removeQuantity(crop, size);
		Iterator i = quantities.iterator();
		while(i.hasNext()) {
			Qty next = (Qty) i.next();
			if(next.size.equals(size) && next.crop.equals(crop)) {
				if(next.quantity == qty)
					return false;
				next.quantity = qty;
				return true;
			}
		}
		if(qty > 0) {
			Qty qty_ = new Qty();
			qty_.crop = crop;
			qty_.size = size;
			qty_.quantity = qty;
			quantities.add(qty_);
			return true;
		}
		return false;
	}	
	
	public boolean removeQuantity(CropMask crop, PrintSize size) {
		// Only the first matching entry is removed before returning.
		ArrayList qtyCpy = new ArrayList(quantities);
		Iterator i = qtyCpy.iterator();
		while(i.hasNext()) {
			Qty next = (Qty) i.next();
			if(next.size.equals(size) && next.crop.equals(crop)) {
				quantities.remove(next);
				return true;
			}
		}
		return false;
	}		

	/**
	 * Sums the raw counts; packages are not expanded here as they are in totalItemCount.
	 */
	public int countForSize(PrintSize size) {
		int count = 0;
		Iterator i = quantities.iterator();
		while(i.hasNext()) {
			Qty next = (Qty) i.next();
			if(next.size.equals(size)) {
				count += next.quantity;
			}
		}
		return count;
	}
	
	public int countForCrop(CropMask crop) {
		int count = 0;
		Iterator i = quantities.iterator();
		while(i.hasNext()) {
			Qty next = (Qty) i.next();
			if(next.crop.equals(crop)) {
				count += next.quantity;
			}
		}
		return count;
	}
	
	public ArrayList getQuantitiesForCrop(CropMask crop) {
		ArrayList l =  new ArrayList();
		Iterator i = quantities.iterator();
		while(i.hasNext()) {
			Qty next = (Qty) i.next();
			if(next.crop.equals(crop)) {
				l.add(next);
			}
		}
		return l;	
	}
	
	public boolean removeCrop(CropMask crop) {
		boolean b = false;
		// A copy is iterated because entries are removed from the live list during the loop, which
		// would make its iterator throw ConcurrentModificationException.
		ArrayList qtyCpy = new ArrayList(quantities);
		Iterator i = qtyCpy.iterator();
		while(i.hasNext()) {
			Qty next = (Qty) i.next();
			if(next.crop.equals(crop)) {
				quantities.remove(next);
				b = true;
			}
		}
		return b;
	}		
	
	public ArrayList getQuantitiesForSize(PrintSize size) {
		ArrayList l =  new ArrayList();
		Iterator i = quantities.iterator();
		while(i.hasNext()) {
			Qty next = (Qty) i.next();
			if(next.size.equals(size)) {
				l.add(next);
			}
		}
		return l;
	}
	/**
	 * Entries are changed in place by setQuantity, so lists from getQuantitiesForSize or
	 * getQuantitiesForCrop see the new counts.
	 */
	public class Qty {
		public PrintSize size = null;
		public CropMask crop = null;
		public int quantity = 0;
		
		public String toString() {
			return " Crop " + crop.getName()  + " Size " + size + " qty " + quantity;
		}
	}
	
	public String toString() {
		return " Image Order " + image.getName() + quantities.toString();
	}
}
