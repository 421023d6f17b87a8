package com.torberel.client.album.flush;

// The composites of a project: one folder per composite in the project's templates folder,
// named by the composite image's key (ImageItem.getImageId()) and holding its template.xml.

import com.torberel.client.ImageProject;
import com.torberel.utils.ImageItem;
import com.torberel.utils.XmlUtil;

import java.io.File;
import java.util.ArrayList;

import org.w3c.dom.Document;

public class CompositeTemplates {

	private static final String TEMPLATE_FILE = "template.xml";
	/** The folder beside the composites that holds their images; it is no composite. */
	private static final String IMAGES_FOLDER = "Images";

	/**
	 * The project images that have a composite folder with a template. Folders whose name is
	 * no image id of the project are left out.
	 */
	public static ArrayList getCompositeImages(ImageProject project) {
		ArrayList ret = new ArrayList();
		File[] dirs = project.getTemplatesDir().listFiles();
		if (dirs == null) return ret;
		for (int i = 0; i < dirs.length; i++) {
			File dir = dirs[i];
			if (!dir.isDirectory() || IMAGES_FOLDER.equals(dir.getName())) continue;
			if (!new File(dir, TEMPLATE_FILE).isFile()) continue;
			ImageItem item = project.getImageById(dir.getName());
			if (item != null) ret.add(item);
		}
		return ret;
	}

	/** True when dir holds a composite's or template's template.xml. */
	public static boolean isTemplateDirectory(File dir) {
		return new File(dir, TEMPLATE_FILE).isFile();
	}

	/** The id of the project image whose composite folder dir is (its name), or null when dir is none. */
	public static String getImageId(File dir) {
		if (!dir.isDirectory() || IMAGES_FOLDER.equals(dir.getName()))
			return null;
		return dir.getName();
	}

	/** Parses the template.xml of the image's composite. */
	public static Document loadTemplateDocument(ImageItem image, ImageProject project) throws Exception {
		File file = new File(new File(project.getTemplatesDir(), image.getImageId()), TEMPLATE_FILE);
		return XmlUtil.parse(file);
	}
}
