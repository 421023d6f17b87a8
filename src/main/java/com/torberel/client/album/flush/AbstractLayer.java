package com.torberel.client.album.flush;

import com.torberel.client.ImageProject;
import com.torberel.utils.XmlUtil;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * One layer of a composite page: a box on the page (kept as fractions of the page, so it follows
 * the page size) with a colour, an opacity, a rotation, an optional shadow and its areas. This
 * plain kind holds photo areas (LayerContent); FrameLayer holds frame images and Background text.
 */
public class AbstractLayer {

	/** Size of the corner handle that resizes a selected layer, in screen pixels. */
	public static final int HANDLE_SIZE = 8;

	protected Album page = null;
	protected int sequence = 0;
	/** The box as fractions of the page. */
	protected Rectangle2D area = new Rectangle2D.Double(0, 0, 1, 1);
	protected ImageProject composite = null;
	protected Color color = new Color(0, 0, 0, 0);
	/** Editable layers can be moved, resized and removed on the canvas. */
	protected boolean editable = true;
	protected float opacity = 1f;
	/** Degrees clockwise about the box centre. */
	protected double rotation = 0;
	protected ImageShadow imageShadow = null;
	/** The areas (Layer) of the layer. */
	protected ArrayList imageAreas = new ArrayList();
	/** The size the layer had when made, in page units; null until known. */
	protected Rectangle2D maxSize = null;

	public AbstractLayer() {
	}

	/** A new layer over area (fractions of the page) with one empty photo area filling it. */
	public AbstractLayer(Album page, int sequence, Rectangle2D area, ImageProject project, Color color) {
		this.page = page;
		this.sequence = sequence;
		this.area = (Rectangle2D) area.clone();
		this.composite = project;
		this.color = color;
		createContent(new Rectangle2D.Double(0, 0, 1, 1));
	}

	/** Reads a layer written by saveToXml, with its photo areas and shadow. */
	public AbstractLayer(Album page, ImageProject project, Element element, boolean legacy) throws Exception {
		this.page = page;
		this.composite = project;
		readLayerXml(element);
		readStyleXml(element);
		for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
			if ("ImageArea".equals(n.getNodeName()))
				addLayer(new LayerContent(this, (Element) n));
			else if ("ImageShadow".equals(n.getNodeName()))
				imageShadow = new ImageShadow((Element) n, this, legacy);
		}
	}

	/** Reads the box, the original size, the rotation and whether the layer is editable. */
	protected void readLayerXml(Element element) {
		area = new Rectangle2D.Double(number(element, "X", 0), number(element, "Y", 0),
				number(element, "Width", 1), number(element, "Height", 1));
		if (XmlUtil.getChildText(element, "MaxX") != null)
			maxSize = new Rectangle2D.Double(0, 0, number(element, "MaxX", 0), number(element, "MaxY", 0));
		rotation = number(element, "Rotation", 0);
		String value = XmlUtil.getChildText(element, "Editable");
		if (value != null)
			editable = Boolean.valueOf(value).booleanValue();
	}

	/** Reads the sequence, colour and opacity. */
	protected void readStyleXml(Element element) {
		sequence = (int) number(element, "Sequence", 0);
		color = new Color((int) number(element, "ColorR", 0), (int) number(element, "ColorG", 0),
				(int) number(element, "ColorB", 0), (int) number(element, "ColorA", 255));
		opacity = (float) number(element, "Opacity", 1);
	}

	protected static double number(Element element, String tag, double defaultValue) {
		String value = XmlUtil.getChildText(element, tag);
		return (value == null || value.length() == 0) ? defaultValue : Double.parseDouble(value);
	}

	/** The element name of every kind of layer; LayerType tells the kinds apart. */
	public String getXmlTag() {
		return "Layer";
	}

	public String getLayerName() {
		return "Image Layer";
	}

	/** The box on the page, in page units. */
	public Rectangle2D getFrameBounds() {
		double w = page.getWidth();
		double h = page.getHeight();
		return new Rectangle2D.Double(area.getX() * w, area.getY() * h, area.getWidth() * w, area.getHeight() * h);
	}

	/** A copy of the box on the page, in page units. */
	public Rectangle2D getBounds() {
		return getFrameBounds();
	}

	/** A copy of the box as fractions of the page. */
	public Rectangle2D getArea() {
		return (Rectangle2D) area.clone();
	}

	/** Moves or resizes the layer to area (fractions of the page). */
	public void setArea(Rectangle2D area) {
		this.area = (Rectangle2D) area.clone();
		Rectangle2D r = getFrameBounds();
		onResize(r.getBounds());
	}

	public void updateMaxSize(Rectangle2D rect) {
		maxSize = new Rectangle2D.Double(0, 0, rect.getWidth(), rect.getHeight());
	}

	/** True when the page point (page units) lies on the layer, rotation included. */
	public boolean contains(double x, double y) {
		Rectangle2D r = getFrameBounds();
		if (rotation == 0)
			return r.contains(x, y);
		Shape turned = AffineTransform.getRotateInstance(Math.toRadians(rotation), r.getCenterX(), r.getCenterY())
				.createTransformedShape(r);
		return turned.contains(x, y);
	}

	/** Outlines a selected layer and marks its resize handle (bottom right). */
	public void drawSelection(Graphics2D g, Rectangle2D rect) {
		double pixel = 1 / g.getTransform().getScaleX();
		g.setColor(Color.blue);
		g.setStroke(new BasicStroke((float) (2 * pixel), BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10,
				new float[] {(float) (6 * pixel), (float) (4 * pixel)}, 0));
		g.draw(rect);
		double s = HANDLE_SIZE * pixel;
		g.fill(new Rectangle2D.Double(rect.getMaxX() - s, rect.getMaxY() - s, s, s));
	}

	/** Turns g about the box centre; returns the transform to restore. */
	public AffineTransform applyRotation(Graphics2D g) {
		AffineTransform saved = g.getTransform();
		Rectangle2D r = getFrameBounds();
		g.rotate(Math.toRadians(rotation), r.getCenterX(), r.getCenterY());
		return saved;
	}

	/** Draws the shadow, the areas' backgrounds, then their pictures, at the layer's opacity. */
	public void draw(Graphics2D g) {
		Shape clip = g.getClip();
		Composite comp = g.getComposite();
		if (opacity < 1f)
			g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, Math.max(0f, opacity)));
		AffineTransform saveAt = null;
		if (rotation != 0)
			saveAt = applyRotation(g);
		if (imageShadow != null)
			imageShadow.drawShadow(g);
		for (Iterator it = imageAreas.iterator(); it.hasNext(); )
			((Layer) it.next()).drawBackground(g);
		for (Iterator it = imageAreas.iterator(); it.hasNext(); )
			((Layer) it.next()).draw(g);
		g.setComposite(comp);
		if (page.isSelected(this))
			drawSelection(g, getFrameBounds());
		if (saveAt != null)
			g.setTransform(saveAt);
		g.setClip(clip);
	}

	/** Whether pictures are cut to their area's shape. */
	protected boolean shouldClip(float scale) {
		return true;
	}

	/** Told after the box changed; area is the new box on the page. */
	public void onResize(Rectangle area) {
	}

	public void addLayer(Layer layer) {
		imageAreas.add(layer);
	}

	/** The areas of the layer (Layer). */
	public Collection getItems() {
		return imageAreas;
	}

	/** The first photo area, or null when the layer has none. */
	public LayerContent getContent() {
		for (Iterator it = imageAreas.iterator(); it.hasNext(); ) {
			Object o = it.next();
			if (o instanceof LayerContent)
				return (LayerContent) o;
		}
		return null;
	}

	/** Adds a photo area over area (fractions of the layer). */
	public void createContent(Rectangle2D area) {
		addLayer(new LayerContent(this, area));
	}

	/** Lets go of the pixels the areas keep. */
	public void dispose() {
		for (Iterator it = imageAreas.iterator(); it.hasNext(); )
			((Layer) it.next()).dispose();
	}

	public ImageShadow getShadow() {
		return imageShadow;
	}

	public void setShadow(ImageShadow shadow) {
		imageShadow = shadow;
	}

	public boolean hasShadow() {
		return imageShadow != null;
	}

	/** The canvas the layer's page is edited on. */
	public AlbumCanvas getEditCanvas() {
		return (AlbumCanvas) page.getApp();
	}

	public Album getPage() {
		return page;
	}

	public Color getColor() {
		return color;
	}

	public void setColor(Color color) {
		this.color = color;
	}

	public double getRotation() {
		return rotation;
	}

	public void setRotation(double rotation) {
		this.rotation = rotation;
	}

	public float getOpacity() {
		return opacity;
	}

	public void setOpacity(float opacity) {
		this.opacity = opacity;
	}

	public int getSequence() {
		return sequence;
	}

	public boolean isEditable() {
		return editable;
	}

	/** The layer type written to LayerType. */
	protected String getLayerType() {
		return "type-image";
	}

	/**
	 * Writes the layer as an element named getXmlTag() under parent. exportAll false leaves out
	 * the photos (a template).
	 */
	public void saveToXml(Document doc, Element parent, boolean exportAll, boolean forPreview)
			throws ParserConfigurationException, IOException {
		Element node = doc.createElement(getXmlTag());
		parent.appendChild(node);
		writeLayerXml(doc, node);
		for (Iterator it = imageAreas.iterator(); it.hasNext(); ) {
			Element area = doc.createElement("ImageArea");
			node.appendChild(area);
			((Layer) it.next()).saveToXml(doc, area, exportAll, forPreview);
		}
		if (imageShadow != null) {
			Element shadow = doc.createElement("ImageShadow");
			node.appendChild(shadow);
			imageShadow.writeXml(doc, shadow, exportAll, forPreview);
		}
	}

	/** The tags every kind of layer writes (FrameLayer writes the same ones itself). */
	protected void writeLayerXml(Document doc, Element node) {
		node.appendChild(XmlUtil.createTextElement(doc, "LayerType", getLayerType()));
		node.appendChild(XmlUtil.createTextElement(doc, "X", String.valueOf(area.getX())));
		node.appendChild(XmlUtil.createTextElement(doc, "Y", String.valueOf(area.getY())));
		node.appendChild(XmlUtil.createTextElement(doc, "Width", String.valueOf(area.getWidth())));
		node.appendChild(XmlUtil.createTextElement(doc, "Height", String.valueOf(area.getHeight())));
		if (maxSize != null) {
			node.appendChild(XmlUtil.createTextElement(doc, "MaxX", String.valueOf(maxSize.getWidth())));
			node.appendChild(XmlUtil.createTextElement(doc, "MaxY", String.valueOf(maxSize.getHeight())));
		}
		node.appendChild(XmlUtil.createTextElement(doc, "ColorR", String.valueOf(color.getRed())));
		node.appendChild(XmlUtil.createTextElement(doc, "ColorG", String.valueOf(color.getGreen())));
		node.appendChild(XmlUtil.createTextElement(doc, "ColorB", String.valueOf(color.getBlue())));
		node.appendChild(XmlUtil.createTextElement(doc, "ColorA", String.valueOf(color.getAlpha())));
		node.appendChild(XmlUtil.createTextElement(doc, "Opacity", String.valueOf(opacity)));
		node.appendChild(XmlUtil.createTextElement(doc, "Rotation", String.valueOf(rotation)));
		node.appendChild(XmlUtil.createTextElement(doc, "Sequence", String.valueOf(sequence)));
		node.appendChild(XmlUtil.createTextElement(doc, "Editable", String.valueOf(editable)));
	}
}
