package com.torberel.client.album.flush;

import com.torberel.client.ImageProject;
import com.torberel.utils.CropMask;
import com.torberel.utils.ImageLoader;
import com.torberel.utils.XmlUtil;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The image of a frame layer: a picture file kept in the composite's folder (a Photoshop layer,
 * an imported background), drawn over the area with its own transparency. Its mask, when there
 * is one, is the file beside it named with "_mask" added.
 */
public class FrameImageArea extends Layer {

	/** The file name in the composite's folder. */
	protected String imageName = null;
	protected CropMask cropMask = null;
	private BufferedImage pixels = null;

	/** Reads an area written by saveToXml. Legacy files keep the whole path as the name. */
	public FrameImageArea(ImageProject project, Element element, FrameLayer layer, boolean legacy) {
		super(layer, new Rectangle2D.Double(0, 0, 1, 1));
		readXml(element);
		imageName = XmlUtil.getChildText(element, "ImageName");
		if (legacy && imageName != null)
			imageName = new File(imageName).getName();
	}

	/** A new area over the whole layer showing file, which lies in the composite's folder. */
	public FrameImageArea(FrameLayer layer, File file) {
		super(layer, new Rectangle2D.Double(0, 0, 1, 1));
		imageName = file.getName();
	}

	/** The image file. */
	public File getFile() {
		return new File(owner.page.getFolder(), imageName);
	}

	/** The path of the image file (what FileUtils.recycleImage takes). */
	public String getImageName() {
		return getFile().getPath();
	}

	public void setCropMask(CropMask mask) {
		cropMask = mask;
	}

	public CropMask getCropMask() {
		return cropMask;
	}

	/** Frame images are drawn over nothing: their transparent parts show the layers below. */
	public void drawBackground(Graphics2D g) {
	}

	public void draw(Graphics2D g) {
		if (pixels == null) {
			try {
				pixels = ImageLoader.loadImage(getFile());
			} catch (IOException e) {
				System.err.println("Could not read frame image " + getFile() + ": " + e);
			}
		}
		if (pixels != null) {
			Rectangle2D r = getBounds(false);
			Graphics2D g2 = (Graphics2D) g.create();
			g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g2.translate(r.getX(), r.getY());
			g2.scale(r.getWidth() / pixels.getWidth(), r.getHeight() / pixels.getHeight());
			g2.drawImage(pixels, 0, 0, null);
			g2.dispose();
		}
		super.draw(g);
	}

	public void dispose() {
		pixels = null;
	}

	public void saveToXml(Document doc, Element element, boolean exportAll, boolean forPreview)
			throws ParserConfigurationException, IOException {
		super.saveToXml(doc, element, exportAll, forPreview);
		element.appendChild(XmlUtil.createTextElement(doc, "ImageName", imageName));
	}
}
