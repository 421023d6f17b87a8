package com.torberel.ui;

// A combo box of image groups whose items can have their own colours and a separator line
// below them.

import java.awt.Color;
import java.awt.Component;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JList;

public class GroupComboBox extends JComboBox {

	public static final Color DEFAULT_BACKGROUND = Color.white;
	public static final Color DEFAULT_FOREGROUND = Color.black;

	private Color defaultBackground = DEFAULT_BACKGROUND;
	private Color defaultForeground = DEFAULT_FOREGROUND;

	/** Item index (Integer) to its own colours. */
	private Map itemBackgrounds = new HashMap();
	private Map itemForegrounds = new HashMap();
	/** Item indexes (Integer) drawn with a line below them. */
	private Set separators = new HashSet();

	public GroupComboBox() {
		setRenderer(new GroupRenderer());
	}

	/** Colours of the items that have none of their own. */
	public void setDefaultBackground(Color color) {
		defaultBackground = color;
		repaint();
	}

	public void setDefaultForeground(Color color) {
		defaultForeground = color;
		repaint();
	}

	/** Forgets the items' own colours and separators (for refilling the box). */
	public void resetItemStyles() {
		itemBackgrounds.clear();
		itemForegrounds.clear();
		separators.clear();
		repaint();
	}

	public void setSeparator(int index, boolean separator) {
		if (separator) separators.add(Integer.valueOf(index));
		else separators.remove(Integer.valueOf(index));
	}

	/** The index of the last item, -1 when the box is empty. */
	public int getLastIndex() {
		return getItemCount() - 1;
	}

	public void setItemBackground(int index, Color color) {
		itemBackgrounds.put(Integer.valueOf(index), color);
	}

	public void setItemForeground(int index, Color color) {
		itemForegrounds.put(Integer.valueOf(index), color);
	}

	private class GroupRenderer extends DefaultListCellRenderer {
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			Integer key = Integer.valueOf(index);
			if (!isSelected) {
				Color bg = (Color)itemBackgrounds.get(key);
				Color fg = (Color)itemForegrounds.get(key);
				setBackground(bg != null ? bg : defaultBackground);
				setForeground(fg != null ? fg : defaultForeground);
			}
			if (index >= 0 && separators.contains(key)) {
				setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.gray), getBorder()));
			}
			return this;
		}
	}
}
