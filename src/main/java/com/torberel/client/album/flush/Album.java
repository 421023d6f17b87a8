package com.torberel.client.album.flush;

import com.torberel.client.ImageProject;
import com.torberel.utils.AppSettings;
import com.torberel.utils.DialogUtils;
import com.torberel.utils.FileUtils;
import com.torberel.utils.ImageItem;
import com.torberel.utils.XmlUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.swing.JOptionPane;

import org.apache.crimson.tree.XmlDocument;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * One composite: a page of a size (inches) holding layers, bottom first. A composite belongs to
 * its project as an image named "<name>.comp" (the rendered page) and a folder named by that
 * image's id in the project's templates folder, holding template.xml and the layers' files.
 */
public class Album implements ActionListener {

	public static final String TEMPLATE_FILE = "template.xml";
	/** The version of template.xml written; older files are read as legacy. */
	public static final int VERSION = 2;
	/** Resolution of the composite's image in the project, in pixels per inch. */
	public static final int IMAGE_DPI = 200;

	protected ImageProject project = null;
	protected AlbumApp app = null;
	protected String name = "Composite";
	/** Page size in page units (inches for a composite). */
	protected double width = 10;
	protected double height = 8;
	/** AbstractLayer, bottom first. */
	protected ArrayList layers = new ArrayList();
	protected AbstractLayer selected = null;
	protected boolean saved = false;
	/** The id of the composite's image in the project; null until initialize(). */
	protected String imageId = null;
	/** The lab owning the template the composite was made from; "" when none. */
	protected String lid = "";
	/** The folder the composite was read from when it is not the project's (a template). */
	protected File folder = null;
	private boolean rendering = false;

	/** A new, empty composite of project edited by app; initialize() makes it part of the project. */
	public Album(ImageProject project, AlbumApp app) {
		this.project = project;
		this.app = app;
	}

	/** Reads the composite (or template) in xmlFile. */
	public Album(AlbumModel model, ImageProject project, File xmlFile) throws Exception {
		this(model, project, xmlFile, VERSION);
	}

	/** Reads the composite (or template) in xmlFile, written in the given version. */
	public Album(AlbumModel model, ImageProject project, File xmlFile, int version) throws Exception {
		this(project, model);
		read(xmlFile, version < VERSION);
	}

	private void read(File xmlFile, boolean legacy) throws Exception {
		Document doc = XmlUtil.parse(xmlFile);
		Element root = doc.getDocumentElement();
		name = XmlUtil.getChildText(root, "Name");
		width = Double.parseDouble(XmlUtil.getChildText(root, "Width"));
		height = Double.parseDouble(XmlUtil.getChildText(root, "Height"));
		imageId = XmlUtil.getChildText(root, "ImageID");
		String value = XmlUtil.getChildText(root, "Lid");
		lid = (value == null ? "" : value);
		folder = xmlFile.getParentFile();
		Element list = (Element) root.getElementsByTagName("Layers").item(0);
		for (Node n = list.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (!(n instanceof Element))
				continue;
			Element e = (Element) n;
			String type = XmlUtil.getChildText(e, "LayerType");
			if ("type-frame".equals(type))
				layers.add(new FrameLayer(this, project, e, legacy, lid.length() == 0));
			else if ("type-text".equals(type))
				layers.add(new Background(this, project, e, legacy));
			else
				layers.add(new AbstractLayer(this, project, e, legacy));
		}
		saved = true;
	}

	/** Writes the composite to xmlFile; exportAll false leaves out the photos (a template). */
	public void write(File xmlFile, boolean exportAll) throws Exception {
		Document doc = XmlUtil.newDocument();
		Element root = doc.createElement("Composite");
		doc.appendChild(root);
		root.appendChild(XmlUtil.createTextElement(doc, "Version", String.valueOf(VERSION)));
		root.appendChild(XmlUtil.createTextElement(doc, "Name", name));
		root.appendChild(XmlUtil.createTextElement(doc, "Width", String.valueOf(width)));
		root.appendChild(XmlUtil.createTextElement(doc, "Height", String.valueOf(height)));
		if (imageId != null && exportAll)
			root.appendChild(XmlUtil.createTextElement(doc, "ImageID", imageId));
		root.appendChild(XmlUtil.createTextElement(doc, "Lid", lid));
		Element list = doc.createElement("Layers");
		root.appendChild(list);
		for (Iterator it = layers.iterator(); it.hasNext(); )
			((AbstractLayer) it.next()).saveToXml(doc, list, exportAll, false);
		xmlFile.getParentFile().mkdirs();
		OutputStream out = new FileOutputStream(xmlFile);
		try {
			((XmlDocument) doc).write(out);
		} finally {
			out.close();
		}
	}

	/**
	 * Makes the new composite part of the project: its image "<name>.comp" (the rendered page) and
	 * its folder with template.xml. Files of a template it was read from are copied along.
	 */
	public void initialize() {
		try {
			File picture = renderToFile();
			ImageItem item = project.importImageNamed(picture, name + ".comp", System.currentTimeMillis());
			// The import queue copies the picture and makes its thumbnail, which the saved strip
			// shows; it is waited for (at most ten seconds).
			for (int i = 0; i < 200 && project.getImportQueue().getPosition(item) >= 0; i++)
				Thread.sleep(50);
			picture.delete();
			item.setComposite(true);
			imageId = item.getImageId();
			File source = folder;
			folder = null;
			File[] files = (source == null ? null : source.listFiles());
			for (int i = 0; files != null && i < files.length; i++) {
				String n = files[i].getName();
				if (files[i].isFile() && !n.equals(TEMPLATE_FILE) && !n.equals("thumb.jpg") && !n.equals("description.txt"))
					FileUtils.copyFile(files[i], new File(getFolder(), n));
			}
			save();
			project.getCompositeGroup().addImage(item);
			project.saveProjectAsync();
		} catch (Exception e) {
			e.printStackTrace();
			DialogUtils.showMessage((Component) (app instanceof Component ? app : null),
					"<html>The composite could not be created:<p>" + e, "Composite Not Created", JOptionPane.ERROR_MESSAGE);
		}
	}

	/** Writes template.xml and renders the composite's image in the project again. */
	public void save() throws Exception {
		write(new File(getFolder(), TEMPLATE_FILE), true);
		ImageItem item = getImage();
		if (item != null) {
			File picture = renderToFile();
			item.importFrom(picture);
			picture.delete();
		}
		saved = true;
	}

	/** The page rendered at dpi pixels per inch, on white. */
	public BufferedImage render(int dpi) {
		BufferedImage img = new BufferedImage(Math.max(1, (int) Math.round(width * dpi)),
				Math.max(1, (int) Math.round(height * dpi)), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.scale(dpi, dpi);
		rendering = true;
		try {
			draw(g);
		} finally {
			rendering = false;
			g.dispose();
		}
		return img;
	}

	private File renderToFile() throws IOException {
		File file = new File(AppSettings.getTempDir(), "composite" + System.currentTimeMillis() + ".jpg");
		ImageIO.write(render(IMAGE_DPI), "jpg", file);
		return file;
	}

	/** Draws the page in page units: white, then the layers bottom first. */
	public void draw(Graphics2D g) {
		g.setColor(Color.white);
		g.fill(new java.awt.geom.Rectangle2D.Double(0, 0, width, height));
		for (Iterator it = new ArrayList(layers).iterator(); it.hasNext(); )
			((AbstractLayer) it.next()).draw(g);
	}

	public void repaint() {
		if (app instanceof Component)
			((Component) app).repaint();
	}

	/** The folder holding template.xml and the layers' files. */
	public File getFolder() {
		if (folder != null)
			return folder;
		return new File(project.getTemplatesDir(), String.valueOf(imageId));
	}

	/** The composite's image in the project, or null before initialize(). */
	public ImageItem getImage() {
		return imageId == null ? null : project.getImageById(imageId);
	}

	public String getImageId() {
		return imageId;
	}

	public ImageProject getProject() {
		return project;
	}

	public AlbumApp getApp() {
		return app;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public double getWidth() {
		return width;
	}

	public void setWidth(double width) {
		this.width = width;
	}

	public double getHeight() {
		return height;
	}

	public void setHeight(double height) {
		this.height = height;
	}

	public double getWidthInches() {
		return width;
	}

	public double getHeightInches() {
		return height;
	}

	/** A length in points (1/72 inch) in page units. */
	public double convertLength(double points) {
		return points / 72.0;
	}

	public boolean isSaved() {
		return saved;
	}

	public void setSaved(boolean saved) {
		this.saved = saved;
	}

	/** True for a composite made from a lab's template. */
	public boolean isLabTemplate() {
		return lid != null && lid.length() > 0;
	}

	public boolean isSelected(AbstractLayer layer) {
		return !rendering && layer != null && layer == selected;
	}

	public AbstractLayer getSelected() {
		return selected;
	}

	public void setSelected(AbstractLayer layer) {
		selected = layer;
	}

	/** Whether the user may add layer to this composite. */
	public boolean canAccept(AbstractLayer layer) {
		return true;
	}

	public void addLayer(AbstractLayer layer) {
		layers.add(layer);
	}

	public void removeLayer(AbstractLayer layer) {
		layers.remove(layer);
		if (selected == layer)
			selected = null;
	}

	/** The layers, bottom first. */
	public ArrayList getLayers() {
		return layers;
	}

	/** A sequence number no layer has yet. */
	public int nextSequence() {
		int next = 0;
		for (Iterator it = layers.iterator(); it.hasNext(); )
			next = Math.max(next, ((AbstractLayer) it.next()).getSequence() + 1);
		return next;
	}

	/** The top layer at the page point (page units), or null. */
	public AbstractLayer layerAt(double x, double y) {
		for (int i = layers.size() - 1; i >= 0; i--) {
			AbstractLayer layer = (AbstractLayer) layers.get(i);
			if (layer.contains(x, y))
				return layer;
		}
		return null;
	}

	/** A click on the page where there is no layer: nothing stays selected. */
	protected void onPointClick(Point point) {
		selected = null;
		repaint();
	}

	/** The layer commands of the canvas menu, on the selected layer. */
	public void actionPerformed(ActionEvent event) {
		String cmd = event.getActionCommand();
		if (selected == null || cmd == null)
			return;
		int i = layers.indexOf(selected);
		if (cmd.equals("bringforward") && i < layers.size() - 1) {
			layers.remove(i);
			layers.add(i + 1, selected);
		} else if (cmd.equals("sendbackward") && i > 0) {
			layers.remove(i);
			layers.add(i - 1, selected);
		} else if (cmd.equals("deletelayer") && selected.isEditable()) {
			removeLayer(selected);
		} else
			return;
		if (app instanceof AlbumModel)
			((AlbumModel) app).setModified(true);
		repaint();
	}
}
