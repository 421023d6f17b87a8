package com.torberel.client;

import com.torberel.utils.DragDropController;
import com.torberel.utils.ImageItem;

import java.awt.Point;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.util.ArrayList;

/**
 * Takes images dragged onto a component (the light table, an album page), by AWT drag and drop
 * or by the DragDropController, and hands them to the component's DnDListener. An album page
 * that also listens for AlbumImageDropped gets an image dragged from a page together with the
 * page and location it came from.
 */
public class AlbumDropHandler implements DropTargetListener {

	/**
	 * The component side of a drop. Points are in the component's coordinates.
	 */
	public interface DnDListener {
		/** The images (ImageItems) were dropped at p. */
		public void dropped(ArrayList images, Point p);

		/** Images are dragged over p. */
		public void draggedOver(Point p);

		/** The drag left the component. */
		public void dragExited();
	}

	/**
	 * An album page that takes an image dragged from a page, its own or another.
	 */
	public interface AlbumImageDropped {
		/** sourceId is the layout id of the page the image came from, sourceLocation its location there. */
		public void dropImage(ImageItem image, Point p, String sourceId, String sourceLocation);

		/** The id the pages know this page by. */
		public String getLayoutId();
	}

	private DnDListener listener = null;
	private AlbumImageDropped pageListener = null;
	private DropTarget dropTarget = null;

	public AlbumDropHandler(DnDListener listener) {
		this.listener = listener;
	}

	/**
	 * The drop target this handler serves. The handler is also registered with the
	 * DragDropController, so drags it runs end here as well.
	 */
	public void setDropTarget(DropTarget dropTarget) {
		this.dropTarget = dropTarget;
		DragDropController.registerTarget(this);
	}

	public DropTarget getDropTarget() {
		return dropTarget;
	}

	public void addDropListener(AlbumImageDropped pageListener) {
		this.pageListener = pageListener;
	}

	public void dragEnter(DropTargetDragEvent e) {
		dragOver(e);
	}

	public void dragOver(DropTargetDragEvent e) {
		e.acceptDrag(DnDConstants.ACTION_MOVE);
		listener.draggedOver(e.getLocation());
	}

	public void dropActionChanged(DropTargetDragEvent e) {
	}

	public void dragExit(DropTargetEvent e) {
		listener.dragExited();
	}

	/**
	 * Only images dragged inside the program are taken; anything else (files from the desktop)
	 * is refused.
	 */
	public void drop(DropTargetDropEvent e) {
		if (!e.isDataFlavorSupported(ImageTransferable.IMAGES_FLAVOR)) {
			e.rejectDrop();
			listener.dragExited();
			return;
		}
		e.acceptDrop(DnDConstants.ACTION_MOVE);
		handleDrop(e.getLocation(), e.getTransferable());
		e.dropComplete(true);
	}

	/**
	 * Hands the dropped images to the listener: an image from an album page to the page listener
	 * when there is one, everything else to the DnDListener as a list.
	 */
	public void handleDrop(Point p, Transferable t) {
		try {
			if (pageListener != null && t.isDataFlavorSupported(ImageTransferable.SOURCE_FLAVOR)) {
				ImageTransferable it = (ImageTransferable) t.getTransferData(ImageTransferable.SOURCE_FLAVOR);
				pageListener.dropImage(it.getImage(), p, it.getSource().getLayoutId(), it.getLocation());
				return;
			}
			listener.dropped((ArrayList) t.getTransferData(ImageTransferable.IMAGES_FLAVOR), p);
		} catch (Exception e) {
			System.err.println("COULD NOT READ THE DROPPED IMAGES " + e);
		}
	}
}
