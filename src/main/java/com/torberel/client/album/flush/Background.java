package com.torberel.client.album.flush;

import com.torberel.client.ImageProject;
import com.torberel.utils.XmlUtil;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The text layer of a composite: its text (an EditorContext) rendered into the layer's box.
 */
public class Background extends AbstractLayer {

	/** The base name of the text's image and mask files in the composite's folder. */
	protected String imageName = null;
	protected EditorContext textImage = null;

	/** A new text layer at area (fractions of the page); its text is set with TextEditDialog. */
	public Background(Album page, int sequence, Rectangle2D area, ImageProject project) {
		this.page = page;
		this.sequence = sequence;
		this.area = (Rectangle2D) area.clone();
		this.composite = project;
		this.imageName = "text" + System.currentTimeMillis() + "_" + sequence;
		this.textImage = new EditorContext(project, this);
	}

	/** Reads a text layer written by saveToXml. */
	public Background(Album page, ImageProject project, Element element, boolean legacy) throws Exception {
		this.page = page;
		this.composite = project;
		readLayerXml(element);
		readStyleXml(element);
		imageName = XmlUtil.getChildText(element, "TextImage");
		textImage = new EditorContext(project, this);
		textImage.setText(XmlUtil.getChildText(element, "Text"));
		textImage.setFontName(XmlUtil.getChildText(element, "FontName"));
		textImage.setFontSize((float) number(element, "FontSize", 36));
		textImage.setStyle((int) number(element, "FontStyle", 0));
		textImage.setColor(new Color((int) number(element, "TextColor", 0xff000000), true));
		textImage.setAlignment((int) number(element, "Alignment", 0));
		textImage.setAntialias(!"false".equals(XmlUtil.getChildText(element, "Antialias")));
		for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
			if ("ImageShadow".equals(n.getNodeName())) {
				imageShadow = new ShapedTextElement(new Rectangle2D.Double(0, 0, 1, 1), getShape(), this);
				imageShadow.readXml((Element) n);
			}
		}
	}

	public String getLayerName() {
		return "Text Layer";
	}

	protected String getLayerType() {
		return "type-text";
	}

	/** The text element of the layer. */
	public EditorContext getTextImage() {
		return textImage;
	}

	/** The outline of the letters, as fractions of the layer's box. */
	public Shape getShape() {
		return textImage.getOutline();
	}

	String getImageName() {
		return imageName;
	}

	/** Draws the shadow and the rendered text stretched over the box. */
	public void draw(Graphics2D g) {
		AffineTransform saveAt = null;
		if (rotation != 0)
			saveAt = applyRotation(g);
		if (imageShadow != null)
			imageShadow.drawShadow(g);
		Rectangle2D r = getFrameBounds();
		BufferedImage img = textImage.getRendered();
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		if (opacity < 1f)
			g2.setComposite(java.awt.AlphaComposite.getInstance(java.awt.AlphaComposite.SRC_OVER, Math.max(0f, opacity)));
		g2.translate(r.getX(), r.getY());
		g2.scale(r.getWidth() / img.getWidth(), r.getHeight() / img.getHeight());
		g2.drawImage(img, 0, 0, null);
		g2.dispose();
		if (page.isSelected(this))
			drawSelection(g, r);
		if (saveAt != null)
			g.setTransform(saveAt);
	}

	/** Adds the text and its look, and writes the text's image and mask files beside the template. */
	public void saveToXml(Document doc, Element parent, boolean exportAll, boolean forPreview)
			throws ParserConfigurationException, IOException {
		Element node = doc.createElement(getXmlTag());
		parent.appendChild(node);
		writeLayerXml(doc, node);
		node.appendChild(XmlUtil.createTextElement(doc, "TextImage", imageName));
		node.appendChild(XmlUtil.createTextElement(doc, "Text", textImage.getText()));
		node.appendChild(XmlUtil.createTextElement(doc, "FontName", textImage.getFontName()));
		node.appendChild(XmlUtil.createTextElement(doc, "FontSize", String.valueOf(textImage.getFontSize())));
		node.appendChild(XmlUtil.createTextElement(doc, "FontStyle", String.valueOf(textImage.getStyle())));
		node.appendChild(XmlUtil.createTextElement(doc, "TextColor", String.valueOf(textImage.getColor().getRGB())));
		node.appendChild(XmlUtil.createTextElement(doc, "Alignment", String.valueOf(textImage.getAlignment())));
		node.appendChild(XmlUtil.createTextElement(doc, "Antialias", String.valueOf(textImage.isAntialias())));
		if (imageShadow != null) {
			Element shadow = doc.createElement("ImageShadow");
			node.appendChild(shadow);
			imageShadow.writeXml(doc, shadow, exportAll, forPreview);
		}
		textImage.writeFiles();
	}
}
