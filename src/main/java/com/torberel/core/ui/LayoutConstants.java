package com.torberel.core.ui;

/**
 * The margins, spacings and field sizes in pixels that the dialogs lay themselves out with.
 */
public class LayoutConstants {

	public static final int LEFT_MARGIN = 10;
	public static final int TOP_MARGIN = 10;
	public static final int RIGHT_MARGIN = 10;
	public static final int BOTTOM_MARGIN = 10;
	/** between the rows of a form */
	public static final int ROW_SPACING = 5;
	/** between the columns of a form and between groups of rows */
	public static final int GAP = 10;
	/** a short number field */
	public static final int FIELD_WIDTH = 60;
	public static final int FIELD_HEIGHT = 22;
}
