package com.torberel.client;

import java.awt.Component;

import javax.swing.JComponent;

/**
 * Helpers for setting up Swing components.
 */
public class ComponentHelper {

	/** Makes component and every component inside it opaque or see-through. */
	public static void setOpaque(JComponent component, boolean opaque) {
		component.setOpaque(opaque);
		Component[] children = component.getComponents();
		for (int i = 0; i < children.length; i++) {
			if (children[i] instanceof JComponent) setOpaque((JComponent) children[i], opaque);
		}
	}
}
