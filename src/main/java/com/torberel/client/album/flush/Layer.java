package com.torberel.client.album.flush;

import com.torberel.utils.XmlUtil;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * An area inside a layer: a rectangle or ellipse given as a fraction of the layer's frame, with
 * an optional border. LayerContent holds a photo in it, FrameImageArea a frame image.
 */
public class Layer {

	/** The layer the area belongs to. */
	protected AbstractLayer owner = null;
	/** Position and size as fractions of the owner's frame. */
	protected Rectangle2D area = new Rectangle2D.Double(0, 0, 1, 1);
	protected boolean ellipse = false;
	protected Color borderColor = Color.white;
	/** Border width in points (1/72 inch); 0 draws none. */
	protected double borderWidth = 0;

	public Layer(AbstractLayer owner, Rectangle2D area) {
		this.owner = owner;
		this.area = (Rectangle2D) area.clone();
	}

	/**
	 * The area on the page in page units. Rotated, it is the box around the area turned with its
	 * layer.
	 */
	public Rectangle2D getBounds(boolean rotated) {
		Rectangle2D f = owner.getFrameBounds();
		Rectangle2D r = new Rectangle2D.Double(f.getX() + area.getX() * f.getWidth(), f.getY() + area.getY() * f.getHeight(),
				area.getWidth() * f.getWidth(), area.getHeight() * f.getHeight());
		if (!rotated || owner.getRotation() == 0)
			return r;
		return AffineTransform.getRotateInstance(Math.toRadians(owner.getRotation()), f.getCenterX(), f.getCenterY())
				.createTransformedShape(r).getBounds2D();
	}

	/** The outline of the area on the page, unrotated. */
	public Shape getShape() {
		Rectangle2D r = getBounds(false);
		if (ellipse)
			return new Ellipse2D.Double(r.getX(), r.getY(), r.getWidth(), r.getHeight());
		return r;
	}

	public void setEllipse(boolean ellipse) {
		this.ellipse = ellipse;
	}

	/** Fills the area with its layer's colour, if that colour is not transparent. */
	public void drawBackground(Graphics2D g) {
		Color c = owner.getColor();
		if (c == null || c.getAlpha() == 0)
			return;
		g.setColor(c);
		g.fill(getShape());
	}

	/** Draws the border. Subclasses draw their image first. */
	public void draw(Graphics2D g) {
		if (borderWidth <= 0)
			return;
		double w = owner.page.convertLength(borderWidth);
		g.setColor(borderColor);
		g.setStroke(new BasicStroke((float) w));
		Rectangle2D r = getBounds(false);
		Rectangle2D inner = new Rectangle2D.Double(r.getX() + w / 2, r.getY() + w / 2, r.getWidth() - w, r.getHeight() - w);
		g.draw(ellipse ? (Shape) new Ellipse2D.Double(inner.getX(), inner.getY(), inner.getWidth(), inner.getHeight()) : inner);
	}

	/** The image that gives the area its shape (a mask); none for plain rectangles and ellipses. */
	public File getImageFile() {
		return null;
	}

	public float getImageScale() {
		return 1f;
	}

	public com.torberel.utils.ImageItem getImageItem() {
		return null;
	}

	public com.torberel.utils.CropMask getCropMask() {
		return null;
	}

	/** The lab services (OrderOption) ordered for the area's photo; none without a photo. */
	public java.util.ArrayList getOptions() {
		return null;
	}

	public Color getBorderColor() {
		return borderColor;
	}

	public double getBorderWidth() {
		return borderWidth;
	}

	public void setBorder(Color color, double width) {
		borderColor = color;
		borderWidth = width;
	}

	/** Lets go of cached pixels. */
	public void dispose() {
	}

	/** Writes the area into element (the caller creates it, named after the kind of area). */
	public void saveToXml(Document doc, Element element, boolean exportAll, boolean forPreview)
			throws ParserConfigurationException, IOException {
		element.appendChild(XmlUtil.createTextElement(doc, "X", String.valueOf(area.getX())));
		element.appendChild(XmlUtil.createTextElement(doc, "Y", String.valueOf(area.getY())));
		element.appendChild(XmlUtil.createTextElement(doc, "Width", String.valueOf(area.getWidth())));
		element.appendChild(XmlUtil.createTextElement(doc, "Height", String.valueOf(area.getHeight())));
		element.appendChild(XmlUtil.createTextElement(doc, "Shape", ellipse ? "ellipse" : "rectangle"));
		element.appendChild(XmlUtil.createTextElement(doc, "BorderColor", String.valueOf(borderColor.getRGB())));
		element.appendChild(XmlUtil.createTextElement(doc, "BorderWidth", String.valueOf(borderWidth)));
	}

	/** Reads what saveToXml wrote; missing values keep their defaults. */
	protected void readXml(Element element) {
		String x = XmlUtil.getChildText(element, "X");
		if (x != null)
			area = new Rectangle2D.Double(Double.parseDouble(x), Double.parseDouble(XmlUtil.getChildText(element, "Y")),
					Double.parseDouble(XmlUtil.getChildText(element, "Width")),
					Double.parseDouble(XmlUtil.getChildText(element, "Height")));
		ellipse = "ellipse".equals(XmlUtil.getChildText(element, "Shape"));
		String value = XmlUtil.getChildText(element, "BorderColor");
		if (value != null)
			borderColor = new Color(Integer.parseInt(value), true);
		value = XmlUtil.getChildText(element, "BorderWidth");
		if (value != null)
			borderWidth = Double.parseDouble(value);
	}
}
