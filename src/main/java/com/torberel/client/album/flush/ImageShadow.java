package com.torberel.client.album.flush;

import com.torberel.utils.XmlUtil;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The drop shadow of a layer: the layer's box, moved by the offsets and softened over the size,
 * in a colour at an opacity. Offsets and size are in points (1/72 inch).
 */
public class ImageShadow {

	/** Number of passes that soften the edge. */
	private static final int STEPS = 8;

	protected AbstractLayer layer = null;
	protected Color color = Color.black;
	protected float opacity = 0.5f;
	protected int size = 6;
	protected int offsetX = 6;
	protected int offsetY = 6;

	/** A new shadow of layer with the default look. */
	public ImageShadow(AbstractLayer layer) {
		this.layer = layer;
	}

	/** Reads a shadow written by writeXml. */
	public ImageShadow(Element element, AbstractLayer layer, boolean legacy) {
		this.layer = layer;
		readXml(element);
	}

	/** Reads the values writeXml wrote; missing ones keep their defaults. */
	protected void readXml(Element element) {
		String value = XmlUtil.getChildText(element, "ShadowColor");
		if (value != null)
			color = new Color(Integer.parseInt(value), true);
		value = XmlUtil.getChildText(element, "ShadowOpacity");
		if (value != null)
			opacity = Float.parseFloat(value);
		value = XmlUtil.getChildText(element, "ShadowSize");
		if (value != null)
			size = Integer.parseInt(value);
		value = XmlUtil.getChildText(element, "OffsetX");
		if (value != null)
			offsetX = Integer.parseInt(value);
		value = XmlUtil.getChildText(element, "OffsetY");
		if (value != null)
			offsetY = Integer.parseInt(value);
	}

	/** Writes the shadow's values into element. */
	public void writeXml(Document doc, Element element, boolean exportAll, boolean forPreview) {
		element.appendChild(XmlUtil.createTextElement(doc, "ShadowColor", String.valueOf(color.getRGB())));
		element.appendChild(XmlUtil.createTextElement(doc, "ShadowOpacity", String.valueOf(opacity)));
		element.appendChild(XmlUtil.createTextElement(doc, "ShadowSize", String.valueOf(size)));
		element.appendChild(XmlUtil.createTextElement(doc, "OffsetX", String.valueOf(offsetX)));
		element.appendChild(XmlUtil.createTextElement(doc, "OffsetY", String.valueOf(offsetY)));
	}

	/** The shape that casts the shadow, on the page: the layer's box. */
	protected Shape getCastShape() {
		return layer.getFrameBounds();
	}

	/** Draws the shadow in page units: the cast shape moved by the offsets, its edge softened. */
	public void drawShadow(Graphics2D g) {
		Shape shape = AffineTransform.getTranslateInstance(layer.page.convertLength(offsetX),
				layer.page.convertLength(offsetY)).createTransformedShape(getCastShape());
		Composite comp = g.getComposite();
		g.setColor(color);
		double blur = layer.page.convertLength(size);
		if (blur <= 0) {
			g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, opacity));
			g.fill(shape);
		} else {
			// Each pass fills the shape grown by a smaller stroke, so the middle gets all the passes
			// and the edge fades out.
			float alpha = opacity / STEPS;
			for (int i = STEPS; i > 0; i--) {
				g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
				Area grown = new Area(shape);
				grown.add(new Area(new BasicStroke((float) (blur * i / STEPS)).createStrokedShape(shape)));
				g.fill(grown);
			}
		}
		g.setComposite(comp);
	}

	/** Takes the cast shape again after the layer changed. */
	public void rebuild() {
	}

	public Color getColor() {
		return color;
	}

	public void setColor(Color color) {
		this.color = color;
	}

	public float getOpacity() {
		return opacity;
	}

	public void setOpacity(float opacity) {
		this.opacity = opacity;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public int getOffsetX() {
		return offsetX;
	}

	public void setOffsetX(int offsetX) {
		this.offsetX = offsetX;
	}

	public int getOffsetY() {
		return offsetY;
	}

	public void setOffsetY(int offsetY) {
		this.offsetY = offsetY;
	}
}
