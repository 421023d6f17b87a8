package com.torberel.client.album.flush;

import com.torberel.client.CropMaskDialog;
import com.torberel.client.ImageMain;
import com.torberel.client.ImageProject;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * The context of an edit on a composite: the project, and for a text layer (Background) its text
 * with font, size, style, colour, alignment and antialiasing, rendered to an image.
 */
public class EditorContext {

	/** Resolution the text is rendered at, in pixels per inch. */
	public static final int RENDER_DPI = 150;

	private ImageProject project = null;
	private Background layer = null;
	private String text = "";
	private String fontName = "SansSerif";
	private float fontSize = 36f;
	private int style = Font.PLAIN;
	private Color color = Color.black;
	/** 0 left, 1 centre, 2 right. */
	private int alignment = 0;
	private boolean antialias = true;
	private BufferedImage rendered = null;
	private Shape outline = null;

	/** The context of a project, or of the text of layer when it is not null. */
	public EditorContext(ImageProject project, Background layer) {
		this.project = project;
		this.layer = layer;
	}

	public ImageProject getProject() {
		return project;
	}

	/** The crop editor (Edit/Order) of the main window, which shows the crops and quantities of an image. */
	public CropMaskDialog getMaskDialog() {
		return ImageMain.instance.getCropEditor();
	}

	public AbstractLayer getLayer() {
		return layer;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getFontName() {
		return fontName;
	}

	public void setFontName(String fontName) {
		this.fontName = fontName;
	}

	public float getFontSize() {
		return fontSize;
	}

	public void setFontSize(float fontSize) {
		this.fontSize = fontSize;
	}

	public int getStyle() {
		return style;
	}

	public void setStyle(int style) {
		this.style = style;
	}

	public Color getColor() {
		return color;
	}

	public void setColor(Color color) {
		this.color = color;
	}

	public int getAlignment() {
		return alignment;
	}

	public void setAlignment(int alignment) {
		this.alignment = alignment;
	}

	public boolean isAntialias() {
		return antialias;
	}

	public void setAntialias(boolean antialias) {
		this.antialias = antialias;
	}

	/**
	 * Renders the text (one line per line of text, aligned) to an image with a transparent
	 * background, and keeps the outline of the letters for shadows.
	 */
	public void updateText() {
		Font font = new Font(fontName, style, Math.round(fontSize * RENDER_DPI / 72f));
		FontRenderContext frc = new FontRenderContext(null, antialias, true);
		String[] lines = (text.length() == 0 ? " " : text).split("\n", -1);
		TextLayout[] layouts = new TextLayout[lines.length];
		double width = 1;
		double lineHeight = font.getSize2D() * 1.2;
		for (int i = 0; i < lines.length; i++) {
			if (lines[i].length() == 0)
				continue;
			layouts[i] = new TextLayout(lines[i], font, frc);
			width = Math.max(width, layouts[i].getAdvance());
			lineHeight = Math.max(lineHeight, layouts[i].getAscent() + layouts[i].getDescent() + layouts[i].getLeading());
		}
		int w = (int) Math.ceil(width) + 2;
		int h = (int) Math.ceil(lineHeight * lines.length) + 2;
		GeneralPath path = new GeneralPath();
		for (int i = 0; i < lines.length; i++) {
			if (layouts[i] == null)
				continue;
			double x = 1;
			if (alignment == 1)
				x = (w - layouts[i].getAdvance()) / 2;
			else if (alignment == 2)
				x = w - 1 - layouts[i].getAdvance();
			double y = 1 + i * lineHeight + layouts[i].getAscent();
			path.append(layouts[i].getOutline(AffineTransform.getTranslateInstance(x, y)), false);
		}
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				antialias ? RenderingHints.VALUE_ANTIALIAS_ON : RenderingHints.VALUE_ANTIALIAS_OFF);
		g.setColor(color);
		g.fill(path);
		g.dispose();
		rendered = img;
		outline = AffineTransform.getScaleInstance(1.0 / w, 1.0 / h).createTransformedShape(path);
	}

	/** Sizes the layer to the rendered text, keeping its top left corner. */
	public void updateBounds() {
		if (rendered == null)
			updateText();
		Album page = layer.getPage();
		Rectangle2D area = layer.getArea();
		double w = (double) rendered.getWidth() / RENDER_DPI / page.getWidth();
		double h = (double) rendered.getHeight() / RENDER_DPI / page.getHeight();
		layer.setArea(new Rectangle2D.Double(area.getX(), area.getY(), w, h));
	}

	/** The rendered text, made on first use. */
	public BufferedImage getRendered() {
		if (rendered == null)
			updateText();
		return rendered;
	}

	/** The outline of the letters, as fractions of the text box. */
	public Shape getOutline() {
		if (outline == null)
			updateText();
		return outline;
	}

	/** The text box on the page, in page units (rotated: the box around it turned). */
	public Rectangle2D getBounds(boolean rotated) {
		Rectangle2D r = layer.getFrameBounds();
		if (!rotated || layer.getRotation() == 0)
			return r;
		return AffineTransform.getRotateInstance(Math.toRadians(layer.getRotation()), r.getCenterX(), r.getCenterY())
				.createTransformedShape(r).getBounds2D();
	}

	/** The rendered text as a PNG in the composite's folder, written when the composite is saved. */
	public File getImageFile() {
		return new File(layer.getPage().getFolder(), layer.getImageName() + ".png");
	}

	/** The text's mask beside the image: black letters on white, as the PSD export reads masks. */
	public File getMaskFile() {
		return new File(layer.getPage().getFolder(), layer.getImageName() + "_mask.png");
	}

	/** Writes the image and mask files. */
	public void writeFiles() throws IOException {
		BufferedImage img = getRendered();
		BufferedImage mask = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_BYTE_GRAY);
		for (int y = 0; y < img.getHeight(); y++) {
			for (int x = 0; x < img.getWidth(); x++) {
				int a = img.getRGB(x, y) >>> 24;
				mask.getRaster().setSample(x, y, 0, 255 - a);
			}
		}
		getImageFile().getParentFile().mkdirs();
		ImageIO.write(img, "png", getImageFile());
		ImageIO.write(mask, "png", getMaskFile());
	}
}
