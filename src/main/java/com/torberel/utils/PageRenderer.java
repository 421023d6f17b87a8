package com.torberel.utils;

import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.PrinterException;

/**
 * A Printable that can also draw a page for the screen: PrintPreviewDialog uses renderPage, in
 * place of print, to show the page.
 */
public interface PageRenderer {

	/** Draws page pageIndex of the format onto g2, whose origin is the page's top left corner. */
	public void renderPage(Graphics2D g2, PageFormat pf, int pageIndex) throws PrinterException;
}
