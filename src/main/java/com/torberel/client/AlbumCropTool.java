package com.torberel.client;

import com.torberel.utils.CropMask;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * The crop tool for a package: it moves the package's crop like a PrintCropTool, and the member
 * tools of the package's other prints (setExtraTools) outline their prints inside it and move
 * along with it.
 */
public class AlbumCropTool extends PrintCropTool {

	private final PrintPackage pack;
	ArrayList extraTools = new ArrayList();

	public AlbumCropTool(CropMaskDialog.ImageDisplayPane pane, CropMask mask, CropMaskDialog dialog, double ratio, PrintPackage pack) {
		super(pane, mask, dialog, ratio);
		this.pack = pack;
	}

	public void setExtraTools(ArrayList tools) {
		extraTools = tools;
	}

	/** Makes the extra tools members of the package: they outline their prints inside its crop. */
	public void attachTools() {
		for (Iterator i = extraTools.iterator(); i.hasNext();) {
			((PrintCropTool) i.next()).member = true;
		}
	}

	/** The package crop with its name, then the member prints. */
	void paint(Graphics2D g, Rectangle imageArea) {
		super.paint(g, imageArea);
		Rectangle2D crop = CropMaskDialog.ImageDisplayPane.toView(getArea(), imageArea);
		g.setColor(Color.yellow);
		g.drawString(pack.getDescription(), (float) crop.getX() + 4, (float) crop.getY() + 14);
		for (Iterator i = extraTools.iterator(); i.hasNext();) {
			((PrintCropTool) i.next()).paint(g, imageArea);
		}
	}
}
