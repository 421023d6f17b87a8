package com.torberel.client.album.flush;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

/**
 * The shadow of a text layer: cast by the letters, not by the box.
 */
public class ShapedTextElement extends ImageShadow {

	/** The box the shape is given in (the unit square: fractions of the layer's box). */
	private Rectangle2D.Double unit = null;
	private Shape shape = null;

	public ShapedTextElement(Rectangle2D.Double unit, Shape shape, Background layer) {
		super(layer);
		this.unit = unit;
		this.shape = shape;
	}

	/** The letters placed over the layer's box on the page. */
	protected Shape getCastShape() {
		Rectangle2D r = layer.getFrameBounds();
		AffineTransform t = new AffineTransform();
		t.translate(r.getX(), r.getY());
		t.scale(r.getWidth() / unit.getWidth(), r.getHeight() / unit.getHeight());
		t.translate(-unit.getX(), -unit.getY());
		return t.createTransformedShape(shape);
	}

	/** Takes the letters of the layer's current text. */
	public void rebuild() {
		shape = ((Background) layer).getShape();
	}
}
