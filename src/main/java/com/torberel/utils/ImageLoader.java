package com.torberel.utils;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Reads image files.
 */
public class ImageLoader {

	/**
	 * The image in file, or null when the file is missing or not an image format that can be
	 * read. A file that is there but fails to read throws.
	 */
	public static BufferedImage loadImage(File file) throws IOException {
		if (file == null || !file.isFile()) return null;
		return ImageIO.read(file);
	}
}
