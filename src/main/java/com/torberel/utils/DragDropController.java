package com.torberel.utils;

import com.torberel.client.ImageMain;
import com.torberel.client.AlbumDropHandler;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetContext;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.HashMap;

import javax.swing.ImageIcon;

/**
 * Controller to handle drag and drop events
 * Singleton design pattern
 */
public class DragDropController implements MouseListener, MouseMotionListener {
    /**
     * custom cursor image displayed during drag operation
     */
    private static Cursor dragCursor = null;

    /**
     * true when in drag mode
     */
    private boolean dragging = false;

    /**
     * List of known drop targets, each drop target is mapped against its component
     */
    private static HashMap targets = new HashMap();

    /**
     * Singleton instance
     */
    private static DragDropController instance = null;


    /**
     * Current drop target to handle drop event
     */
    private Component currentTarget = null;

    /**
     * Transferable to hold data transfered between drag source and drop target
     */
    private Transferable transferable = null;

    /**
     * Current application frame
     * Contains both the drag source and the drop targets
     */
    protected static Frame frame = ImageMain.instance;

    static {
        // Load the drag cursor
        ImageIcon hand = IconLoader.getIcon("win32_MoveDrop32x32.gif");
        // If the icon cannot be loaded, the standard hand cursor is used so a drag still shows a
        // distinct cursor. The hotspot (0,0) is the image's top-left corner.
        if (hand != null)  // perhaps we can not find the image
            dragCursor = Toolkit.getDefaultToolkit().createCustomCursor(hand.getImage(), new Point(0, 0), "DragCursor");
        else dragCursor = new Cursor(Cursor.HAND_CURSOR);

        // Create an instance of the controller
        instance = new DragDropController();
    }

    /**
     * Protected so the static block makes the only instance. All attached components share it, so
     * the dragging, currentTarget and transferable fields are global and only one drag can run at
     * a time.
     */
    protected DragDropController() {
        super();
    }

    /**
     * Registers the shared controller for mouse and motion events on the component. Components
     * that implement DnDSource can start a drag; any attached component can receive the release.
     */
    public static void attach(Component component) {
        component.addMouseListener(instance);
        component.addMouseMotionListener(instance);

    }

    /**
     * Register a drop target
     *
     * @param target
     */
    public static void registerTarget(AlbumDropHandler target) {
        // A handler without a DropTarget is stored under the null key. A second handler registered
        // for the same component replaces the first.
        Component comp = (target.getDropTarget() == null) ? null : target.getDropTarget().getComponent();
        targets.put(comp, target);
    }

    /**
     * Handles the mouse drag operations on the draggable components
     *
     * @param e
     */
    private void handleDrag(MouseEvent e) {

        // The point starts in the source component's coordinates, and startDrag receives it in
        // that system before it is converted.
        Point p = e.getPoint();

        // The drag starts on the first mouseDragged event. While the source returns no
        // transferable, the method returns early and each later drag event tries startDrag again.
        if (!dragging) {
            // test the draggable component
            Object source = e.getSource();


            if (source instanceof DnDSource) {
                DnDSource ds = (DnDSource) source;

                // start the drag and let the drag source fill in the transferables
                transferable = ds.startDrag(p);
            }

            // if no transferable, we have nothing to drag
            if (transferable == null)
                return;

            // The cursor is also set on the main panel so it shows over that panel, whose own
            // cursor would otherwise apply there.
            frame.setCursor(dragCursor);
            if (frame instanceof ImageMain)
                ImageMain.instance.getMainPanel().setCursor(dragCursor);

            // This is set only once a transferable exists, so later drag events skip startDrag.
            dragging = true;
        }

        // findComponentAt needs frame coordinates. Example: with the source at screen (100,200),
        // the frame at (40,50) and the mouse at (10,5) in the source, the screen point is
        // (110,205) and the frame point is (70,155).
        if (e.getSource() instanceof Component) {
            p = toFramePoint((Component) e.getSource(), p);
        }

        // find the component in the main frame
        Component target = frame.findComponentAt(p);
        // findComponentAt returns the deepest component, so only a registered component found at
        // that depth acts as a target. A child of a registered component does not match.
        if (target != null && targets.containsKey(target)) {

            // declare active drop target
            final AlbumDropHandler dt = (AlbumDropHandler) targets.get(target);


            // If the component is not the same as the current target, trigger the enter/exit event

            if (!target.equals(currentTarget)) {
                // fire enter event on the new drop target
                dt.dragEnter(createDragEvent(dt.getDropTarget().getDropTargetContext(), toComponentPoint(p, dt.getDropTarget().getComponent())));

                // only one active drop target at any time
                // previous drop target must exit if it exists
                if (currentTarget != null) {
                    // The new target receives dragEnter before the old target receives dragExit.
                    AlbumDropHandler lastTarget = (AlbumDropHandler) targets.get(currentTarget);
                    lastTarget.dragExit(new DropTargetEvent(lastTarget.getDropTarget().getDropTargetContext()));
                }

                // save the new drop target
                currentTarget = target;
            } else {
                // same drop target, let's test the over call
                toComponentPoint(p, dt.getDropTarget().getComponent());
                // dragOver is sent on every drag event while the pointer stays over the same
                // target.
                dt.dragOver(createDragEvent(dt.getDropTarget().getDropTargetContext(), toComponentPoint(p, dt.getDropTarget().getComponent())));
            }
        } else {
            // we are not over a target, trigger an exit on last target; the exit is sent once and
            // coming back onto it is an enter again
            if (currentTarget != null) {
                AlbumDropHandler dt = (AlbumDropHandler) targets.get(currentTarget);
                if (dt != null) dt.dragExit(new DropTargetEvent(dt.getDropTarget().getDropTargetContext()));
                currentTarget = null;
            }
        }
    }

    /**
     * Converts a frame point to the given component's coordinates by way of the screen. Both
     * components must be showing, or getLocationOnScreen throws IllegalComponentStateException.
     */
    private Point toComponentPoint(Point p, Component to) {
        Point compPos = to.getLocationOnScreen();
        Point framePos = frame.getLocationOnScreen();
        int x = p.x + framePos.x;
        int y = p.y + framePos.y;
        return new Point(x - compPos.x, y - compPos.y);
    }

    /**
     * This is the inverse of toComponentPoint: it converts a point in the source's coordinates to
     * frame coordinates.
     */
    private Point toFramePoint(Component from, Point p) {
        Point compPos = from.getLocationOnScreen();
        Point framePos = frame.getLocationOnScreen();
        Point sc = new Point(compPos.x + p.x, compPos.y + p.y);
        return new Point(sc.x - framePos.x, sc.y - framePos.y);
    }

    /**
     * Handle the drop event on the drop target
     *
     * @param e
     */
    private void handleRelease(MouseEvent e) {

        // A release without an active drag is ignored, so plain clicks never reach a drop handler.
        if (dragging) {
            dragging = false;
            // The event source must be a Component here, or the cast fails.
            Point p = toFramePoint((Component) e.getSource(), e.getPoint());
            Component component = frame.findComponentAt(p);

            // dragExit is sent only when the pointer has left the last target. A drop on the
            // current target gets no exit.
            if (currentTarget != null && !currentTarget.equals(component)) {
                AlbumDropHandler lastTarget = (AlbumDropHandler) targets.get(currentTarget);
                if (lastTarget != null)
                    lastTarget.dragExit(new DropTargetEvent(lastTarget.getDropTarget().getDropTargetContext()));
            }

            // release the mouse
            AlbumDropHandler target = (AlbumDropHandler) targets.get(component);
            // With no handler under the pointer, nothing receives the data, but endDrag and the
            // cursor reset below still run.
            if (target != null) target.handleDrop(toComponentPoint(p, component), transferable);

            // cleanup the drag source
            Object source = e.getSource();
            if (source instanceof DnDSource) {
                DnDSource ds = (DnDSource) source;
                // endDrag receives the point in the source's own coordinates, not the converted
                // one.
                ds.endDrag(e.getPoint());
            }

            // restore the cursors
            frame.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
            if (frame instanceof ImageMain)
                ImageMain.instance.getMainPanel().setCursor(new Cursor(Cursor.DEFAULT_CURSOR));

            // Both fields are cleared so the next drag starts with no target and no data.
            currentTarget = null;
            transferable = null;
        }
    }

    /**
     * MOVE is both the drop action and the source actions of every synthesized event.
     */
    private DropTargetDragEvent createDragEvent(DropTargetContext ctx, Point p) {
        return new DropTargetDragEvent(ctx,
                p, DnDConstants.ACTION_MOVE, DnDConstants.ACTION_MOVE);
    }

    private DropTargetDropEvent createDropEvent(DropTargetContext ctx, Point p) {
        return new DropTargetDropEvent(ctx, p, DnDConstants.ACTION_MOVE, DnDConstants.ACTION_MOVE);

    }

    /**
     * Listeners
     */
    public void mouseDragged(MouseEvent e) {
        handleDrag(e);
    }

    public void mouseReleased(MouseEvent e) {
        handleRelease(e);
    }

    // not used
    public void mousePressed(MouseEvent e) {
    }

    public void mouseClicked(MouseEvent e) {
    }

    public void mouseMoved(MouseEvent e) {
    }

    public void mouseEntered(MouseEvent e) {
    }

    public void mouseExited(MouseEvent e) {
    }


    /**
     * Interface to attach a component as a DnDSource
     */
    public interface DnDSource {
        /**
         * Initiate a DnD operation on the DnDSource
         *
         * @param p mouse coordinates in the source component's coordinate system
         * @return the data to transfer, or null if nothing is dragged
         */
        public Transferable startDrag(Point p);

        /**
         * Mouse released after a drag
         *
         * @param p mouse coordinates in the source component's coordinate system
         */
        public void endDrag(Point p);

        /**
         * Add a mouse listener to this DnDSource
         *
         * @param mouseListener
         */
        public void addMouseListener(MouseListener mouseListener);

        /**
         * Add a mouse motion listener to this DnDSource
         */
        public void addMouseMotionListener(MouseMotionListener ml);
    }
}
