/*
 * Reads a layered image through the first ImageIO reader that takes the file and turns it into
 * frame layers of the album held by the AlbumModel. importFile reads the page size and the layer
 * records from image 0's native metadata tree and fits the file's page into the album once. It
 * then hands each kept image with its box to addLayer, which turns the box into fractions of the
 * album, writes the pixels to a PNG and adds the layer. The model is marked modified only after
 * the loop ends.
 */
package com.torberel.utils;

import com.torberel.client.album.flush.Album;
import com.torberel.client.album.flush.AlbumModel;
import com.torberel.client.album.flush.FrameImageArea;
import com.torberel.client.album.flush.FrameLayer;

import java.awt.Color;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageInputStream;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Brings a Photoshop file into the open composite: each visible layer becomes a frame layer at
 * its place, its pixels kept as a PNG in the composite's folder. A file without layers comes in
 * as one layer. The Photoshop page is fitted into the composite's page. The decoding is the
 * TwelveMonkeys PSD reader's.
 */
public class PsdImporter {

	private File file = null;
	private AlbumModel composite = null;

	public PsdImporter(File file, AlbumModel composite) {
		this.file = file;
		this.composite = composite;
	}

	public void importFile() throws Exception {
		Album album = composite.getComposite();
		ImageInputStream in = ImageIO.createImageInputStream(file);
		if (in == null)
			throw new IOException("Cannot read " + file);
		try {
			Iterator readers = ImageIO.getImageReaders(in);
			if (!readers.hasNext())
				throw new IOException("Not a Photoshop file: " + file.getName());
			ImageReader reader = (ImageReader) readers.next();
			reader.setInput(in);
			// With allowSearch true the reader may scan the whole stream to count images. Image 0
			// is used only when it is the only image; otherwise images 1..count-1 are paired in
			// order with the Layers children.
			int count = reader.getNumImages(true);
			IIOMetadata meta = reader.getImageMetadata(0);
			Node root = meta.getAsTree(meta.getNativeMetadataFormatName());
			Element header = child(root, "Header");
			double psdWidth = Double.parseDouble(header.getAttribute("width"));
			double psdHeight = Double.parseDouble(header.getAttribute("height"));
			// The Photoshop page, fitted and centred in the composite's page (fractions of it).
			double s = Math.min(album.getWidth() / psdWidth, album.getHeight() / psdHeight);
			// Worked example: a 10 by 8 album and a 1000 by 1000 file give s = min(0.01, 0.008) =
			// 0.008, so the file covers 8 by 8, offX = (10 - 8) / 2 = 1 and offY = 0.
			double offX = (album.getWidth() - psdWidth * s) / 2;
			double offY = (album.getHeight() - psdHeight * s) / 2;
			Node layers = child(root, "Layers");
			Node info = (layers == null) ? null : layers.getFirstChild();
			// One stamp for the whole import, so the layer index alone keeps the PNG names apart,
			// e.g. psd<stamp>_3.png for image 3.
			long stamp = System.currentTimeMillis();
			if (count == 1)
				addLayer(album, reader.read(0), new Rectangle2D.Double(0, 0, psdWidth, psdHeight), 1f, s, offX, offY, stamp, 0);
			// info advances in the update clause, which also runs after continue, so image i stays
			// paired with the (i-1)th Layers child when layers are skipped; when the children run
			// out the loop stops early.
			for (int i = 1; i < count; i++, info = (info == null ? null : info.getNextSibling())) {
				Element e = (Element) info;
				if (e == null)
					break;
				boolean hidden = (Integer.parseInt(e.getAttribute("flags")) & 2) != 0;
				int left = Integer.parseInt(e.getAttribute("left"));
				int top = Integer.parseInt(e.getAttribute("top"));
				int right = Integer.parseInt(e.getAttribute("right"));
				int bottom = Integer.parseInt(e.getAttribute("bottom"));
				if (hidden || right <= left || bottom <= top)
					continue;
				// Opacity arrives as 0..255 and becomes 0..1, e.g. 128 gives about 0.502.
				float opacity = Integer.parseInt(e.getAttribute("opacity")) / 255f;
				addLayer(album, reader.read(i), new Rectangle2D.Double(left, top, right - left, bottom - top), opacity,
						s, offX, offY, stamp, i);
			}
			reader.dispose();
		} finally {
			in.close();
		}
		composite.setModified(true);
	}

	private void addLayer(Album album, BufferedImage pixels, Rectangle2D box, float opacity, double s, double offX,
			double offY, long stamp, int index) throws Exception {
		// Continuing the example above, a box (0, 0, 1000, 1000) becomes x = (1 + 0) / 10 = 0.1, y
		// = 0, width = 1000 × 0.008 / 10 = 0.8, height = 1000 × 0.008 / 8 = 1.0.
		Rectangle2D area = new Rectangle2D.Double((offX + box.getX() * s) / album.getWidth(),
				(offY + box.getY() * s) / album.getHeight(), box.getWidth() * s / album.getWidth(),
				box.getHeight() * s / album.getHeight());
		FrameLayer layer = new FrameLayer(album, album.nextSequence(), area, album.getProject(), Color.white, true);
		// Checked before the PNG is written, so a refused layer leaves no file.
		if (!album.canAccept(layer))
			throw new Exception("This composite does not take new layers.");
		File png = new File(album.getFolder(), "psd" + stamp + "_" + index + ".png");
		png.getParentFile().mkdirs();
		ImageIO.write(pixels, "png", png);
		layer.setOpacity(opacity);
		layer.updateMaxSize(layer.getFrameBounds());
		layer.addLayer(new FrameImageArea(layer, png));
		album.addLayer(layer);
	}

	/**
	 * Looks only at direct children and returns the first with that node name, or null; a tree
	 * without Header makes importFile fail before any layer is added.
	 */
	private static Element child(Node parent, String name) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (name.equals(n.getNodeName()))
				return (Element) n;
		}
		return null;
	}
}
