package com.torberel.client;

import com.torberel.utils.ImageItem;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Images dragged inside the program: from the light table (the selection), or one image from a
 * location of an album page, which then also carries the page and the location.
 */
public class ImageTransferable implements Transferable {

	/** The dragged images, an ArrayList of ImageItems. */
	public static final DataFlavor IMAGES_FLAVOR = new DataFlavor(DataFlavor.javaJVMLocalObjectMimeType
			+ ";class=" + ArrayList.class.getName(), "Images");
	/** This transferable itself, offered when the image comes from an album page. */
	public static final DataFlavor SOURCE_FLAVOR = new DataFlavor(DataFlavor.javaJVMLocalObjectMimeType
			+ ";class=" + ImageTransferable.class.getName(), "Album Image");

	private ArrayList images = new ArrayList();
	private AlbumDropHandler.AlbumImageDropped source = null;
	private String location = null;

	public ImageTransferable(ImageItem[] images) {
		if (images != null)
			this.images.addAll(Arrays.asList(images));
	}

	/** An image dragged from a location of an album page. */
	public ImageTransferable(ImageItem image, AlbumDropHandler.AlbumImageDropped source, String location) {
		images.add(image);
		this.source = source;
		this.location = location;
	}

	public ImageItem getImage() {
		return (ImageItem) images.get(0);
	}

	public AlbumDropHandler.AlbumImageDropped getSource() {
		return source;
	}

	public String getLocation() {
		return location;
	}

	public DataFlavor[] getTransferDataFlavors() {
		if (source == null)
			return new DataFlavor[] { IMAGES_FLAVOR };
		return new DataFlavor[] { SOURCE_FLAVOR, IMAGES_FLAVOR };
	}

	public boolean isDataFlavorSupported(DataFlavor flavor) {
		return Arrays.asList(getTransferDataFlavors()).contains(flavor);
	}

	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
		if (!isDataFlavorSupported(flavor))
			throw new UnsupportedFlavorException(flavor);
		if (flavor.equals(SOURCE_FLAVOR))
			return this;
		return new ArrayList(images);
	}
}
