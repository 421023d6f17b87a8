package com.torberel.client.album.flush;

import com.torberel.utils.FileUtils;
import com.torberel.utils.ImageLoader;

import java.awt.Color;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

/**
 * Brings a TIFF or JPEG into the open composite as its background: a frame layer under all the
 * others that covers the page, keeping the picture's shape (what overhangs is cut by the page).
 */
public class BackgroundImporter {

	private File file = null;
	private AlbumModel composite = null;
	private BufferedImage image = null;

	public BackgroundImporter(File file, AlbumModel composite) {
		this.file = file;
		this.composite = composite;
	}

	/** Reads the picture. */
	public void loadImage() throws IOException {
		image = ImageLoader.loadImage(file);
		if (image == null)
			throw new IOException("Not a readable TIFF or JPEG file: " + file.getName());
	}

	/** Copies the picture into the composite's folder and puts it under the other layers. */
	public void placeImage() throws Exception {
		Album album = composite.getComposite();
		double pageAspect = album.getWidth() / album.getHeight();
		double imageAspect = (double) image.getWidth() / image.getHeight();
		Rectangle2D area = (imageAspect > pageAspect)
				? new Rectangle2D.Double((1 - imageAspect / pageAspect) / 2, 0, imageAspect / pageAspect, 1)
				: new Rectangle2D.Double(0, (1 - pageAspect / imageAspect) / 2, 1, pageAspect / imageAspect);
		FrameLayer layer = new FrameLayer(album, album.nextSequence(), area, album.getProject(), Color.white, true);
		if (!album.canAccept(layer))
			throw new Exception("This composite does not take new layers.");
		String name = file.getName();
		File copy = new File(album.getFolder(), "background" + System.currentTimeMillis() + name.substring(name.lastIndexOf('.')));
		copy.getParentFile().mkdirs();
		FileUtils.copyFile(file, copy);
		layer.updateMaxSize(layer.getFrameBounds());
		layer.addLayer(new FrameImageArea(layer, copy));
		album.getLayers().add(0, layer);
		composite.setModified(true);
	}
}
