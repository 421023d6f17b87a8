package com.torberel.ui;

// A panel of items (thumbnails, option rows) for a scroll pane: with a FlowLayout and no
// horizontal scroll bar it wraps its items at the width of the view and scrolls down; with no
// vertical scroll bar it keeps them in one row and scrolls across.

import java.awt.Dimension;
import java.awt.LayoutManager;
import java.awt.Rectangle;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

public class FlowPanel extends JPanel implements Scrollable {

	/** the height of one row of items: one step of vertical scrolling (0: the scroll increment) */
	private int itemHeight = 0;
	/** the width of one item: one step of horizontal scrolling (0: the scroll increment) */
	private int maxWidth = 0;
	private int scrollIncrement = 10;

	public FlowPanel() {
		super();
	}

	public FlowPanel(LayoutManager layout) {
		super(layout);
	}

	public void setItemHeight(int itemHeight) {
		this.itemHeight = itemHeight;
	}

	public void setMaxWidth(int maxWidth) {
		this.maxWidth = maxWidth;
	}

	public void setScrollIncrement(int scrollIncrement) {
		this.scrollIncrement = scrollIncrement;
	}

	public Dimension getPreferredScrollableViewportSize() {
		return getPreferredSize();
	}

	public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
		int step = (orientation == SwingConstants.VERTICAL) ? itemHeight : maxWidth;
		return step > 0 ? step : scrollIncrement;
	}

	public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
		return (orientation == SwingConstants.VERTICAL) ? visibleRect.height : visibleRect.width;
	}

	/** Wraps at the view's width when the scroll pane never scrolls across. */
	public boolean getScrollableTracksViewportWidth() {
		JScrollPane pane = scrollPane();
		return pane != null && pane.getHorizontalScrollBarPolicy() == JScrollPane.HORIZONTAL_SCROLLBAR_NEVER;
	}

	/** Fills the view's height when the scroll pane never scrolls down. */
	public boolean getScrollableTracksViewportHeight() {
		JScrollPane pane = scrollPane();
		return pane != null && pane.getVerticalScrollBarPolicy() == JScrollPane.VERTICAL_SCROLLBAR_NEVER;
	}

	private JScrollPane scrollPane() {
		return (JScrollPane) SwingUtilities.getAncestorOfClass(JScrollPane.class, this);
	}
}
