package com.torberel.utils;

import com.torberel.client.ImageProject;
import com.torberel.client.ImportQueue;
import com.torberel.client.Order;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.crimson.tree.XmlDocument;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * One image of a project: its id and name, the user's original file, the copy imported into the
 * project's images folder with its thumbnail, trash and composite flags, and its crop sets. From
 * project version 1.3 on it is saved as <key>.xml in the project's image data folder.
 */
public class ImageItem implements Comparable {

	private static final String ROOT_TAG = "image-item";
	private static final String ID_TAG = "image-id";
	private static final String NAME_TAG = "image-name";
	private static final String ORIGINAL_FILE_TAG = "image-original-file";
	private static final String IMPORT_ID_TAG = "image-import-id";
	private static final String IMPORTED_FILE_TAG = "imported-file";
	private static final String THUMBNAIL_FILE_TAG = "thumbnail-file";
	private static final String TRASH_TAG = "trash";
	private static final String ORIGINAL_WIDTH_TAG = "original-width";
	private static final String ORIGINAL_HEIGHT_TAG = "original-height";
	private static final String ROTATION_TAG = "rotation";
	private static final String CROP_SET_LIST_TAG = "crop-set-list";
	private static final String EVENTS_TAG = "image-events";
	private static final String EVENT_TAG = "event";

	/** The id of legacy images that have none; the project keys them by name. */
	private static final String NO_ID = "-1";
	private static final String THUMBS_DIR = "thumbs";
	/** Longest side of a thumbnail in pixels. */
	private static final int THUMBNAIL_SIZE = 256;
	/** Longest side of getPreviewImage in pixels. */
	private static final int PREVIEW_SIZE = 1600;

	/** The image properties the Tool Box can sort by after the name (see ImageGroup.CompareImages), and their labels. */
	public static final String[] PROPERTY_KEYS = {"original-name", "file-date", "import-date"};
	public static final String[] PROPERTY_NAMES = {"Original File Name", "File Date", "Import Date"};

	/** The last id handed out, so that images imported in the same millisecond differ. */
	private static long lastId = 0;

	private ImageProject project = null;
	private File projectDir = null;
	private String id = NO_ID;
	private String name = null;
	private File originalFile = null;
	private long importId = 0;
	/** File names in the images and thumbs folders. */
	private String importedName = null;
	private String thumbnailName = null;
	private boolean trashed = false;
	private boolean composite = false;
	/** Pixel size of the original; null until known. */
	private Dimension originalSize = null;
	/** Degrees clockwise, a multiple of 90. */
	private int rotation = 0;
	private ArrayList cropSets = new ArrayList();
	private long nextCropId = 1;
	private ArrayList editEvents = new ArrayList();
	/** Set once deleteFiles has run, so that no later save writes the data file again. */
	private boolean deleted = false;

	/** Set by the import constructor when the original cannot be read. */
	public boolean needsAttention = false;

	/** The thumbnail as getThumbnail last made it, and the size it was made for. */
	private BufferedImage thumbnail = null;
	private int thumbnailSize = 0;

	/**
	 * Reads the image back from the root element of its image data file.
	 */
	public ImageItem(Element e, ImageProject project) {
		this.project = project;
		this.projectDir = project.getDirectory();
		String value = text(e, ID_TAG);
		if (value != null) this.id = value;
		this.name = text(e, NAME_TAG);
		value = text(e, IMPORT_ID_TAG);
		if (value != null) this.importId = Long.parseLong(value);
		value = text(e, IMPORTED_FILE_TAG);
		this.importedName = (value != null ? value : name);
		value = text(e, THUMBNAIL_FILE_TAG);
		this.thumbnailName = (value != null ? value : importedName);
		value = text(e, ORIGINAL_FILE_TAG);
		this.originalFile = (value != null ? new File(value) : getImportedFile());
		this.trashed = "true".equalsIgnoreCase(text(e, TRASH_TAG));
		String width = text(e, ORIGINAL_WIDTH_TAG);
		String height = text(e, ORIGINAL_HEIGHT_TAG);
		if (width != null && height != null) {
			this.originalSize = new Dimension(Integer.parseInt(width), Integer.parseInt(height));
		}
		value = text(e, ROTATION_TAG);
		if (value != null) this.rotation = Integer.parseInt(value);

		NodeList crops = e.getElementsByTagName(CropMask.CROP_SET_TAG);
		for (int i = 0; i < crops.getLength(); i++) {
			addCrop(new CropMask((Element)crops.item(i)));
		}
		NodeList events = e.getElementsByTagName(EVENT_TAG);
		for (int i = 0; i < events.getLength(); i++) {
			editEvents.add(XmlUtil.getText((Element)events.item(i)));
		}
	}

	/**
	 * A legacy image whose copy is images/<name>. It has no id, so the project keys it by name.
	 */
	public ImageItem(File projectDir, String name, long importId, ImageProject project) {
		this(projectDir, name, importId, name, null, project);
	}

	/**
	 * A legacy image whose copy is images/<id>, with the id read from its image-data entry.
	 */
	public ImageItem(File projectDir, String name, long importId, Node imageData, ImageProject project) {
		this(projectDir, name, importId, idOf(imageData), imageData, project);
	}

	/**
	 * A legacy image whose copy in the images folder is (or, once ImportQueue has copied the
	 * original, will be) importedName, with the id read from its image-data entry. Its thumbnail
	 * is thumbs/<name>, where legacy projects keep them. The original is the copy until the
	 * project sets the original path.
	 */
	public ImageItem(File projectDir, String name, long importId, String importedName, Node imageData, ImageProject project) {
		this.project = project;
		this.projectDir = projectDir;
		this.name = name;
		this.importId = importId;
		this.id = idOf(imageData);
		this.importedName = importedName;
		this.thumbnailName = name;
		this.originalFile = getImportedFile();
	}

	/**
	 * A new image to import from source. It gets a new id; its copy will be images/<id><extension>
	 * and its thumbnail thumbs/<id>.jpg, both made by importFrom. The item is saved at once, so an
	 * import cut short is found again (its copy missing) when the project next opens. In a project
	 * older than 1.3 the names are those its loader looks for: images/<id> and thumbs/<name>.
	 */
	public ImageItem(File projectDir, String displayName, File source, long importId, ImageProject project) throws IOException {
		this.project = project;
		this.projectDir = projectDir;
		this.name = displayName;
		this.originalFile = source;
		this.importId = importId;
		this.id = newId(projectDir, project);
		if (isLegacy()) {
			this.importedName = id;
			this.thumbnailName = name;
		} else {
			String sourceName = source.getName();
			int dot = sourceName.lastIndexOf('.');
			this.importedName = id + (dot > 0 ? sourceName.substring(dot) : "");
			this.thumbnailName = id + ".jpg";
		}
		this.needsAttention = !source.canRead();
		save();
	}

	/** Projects older than 1.3 keep their images in the project file, not in image data files. */
	private boolean isLegacy() {
		return project != null && project.getVersion() < ImageProject.VERSION_1_3;
	}

	private static String idOf(Node imageData) {
		String value = null;
		if (imageData instanceof Element) value = XmlUtil.getChildText((Element)imageData, ID_TAG);
		return (value == null || value.length() == 0) ? NO_ID : value;
	}

	/**
	 * An id (a time in milliseconds) that no image of the project and no image data file has.
	 */
	private static synchronized String newId(File projectDir, ImageProject project) {
		long candidate = Math.max(System.currentTimeMillis(), lastId + 1);
		while ((project != null && project.getImageById(String.valueOf(candidate)) != null)
				|| new File(AppSettings.getImageDataDir(projectDir), candidate + ".xml").exists()) {
			candidate++;
		}
		lastId = candidate;
		return String.valueOf(candidate);
	}

	/** The text of the first child element with that tag, or null when missing or empty. */
	private static String text(Element e, String tag) {
		String value = XmlUtil.getChildText(e, tag);
		return (value == null || value.length() == 0) ? null : value;
	}

	public String getId() {
		return id;
	}

	/**
	 * The key under which the project keeps the image (ImageProject.getImageById) and orders key
	 * its services: the id, or the name for an image without one.
	 */
	public String getImageId() {
		return NO_ID.equals(id) ? name : id;
	}

	public String getKey() {
		return getImageId();
	}

	public String getName() {
		return name;
	}

	/** The new name, extension included, of a renamed image; refreshFiles() saves it. */
	public void setName(String name) {
		synchronized (this) {
			this.name = name;
		}
	}

	public String getDisplayName() {
		return name;
	}

	public String toString() {
		return name;
	}

	/** Images sort by name, ignoring case. */
	public int compareTo(Object other) {
		return String.valueOf(name).compareToIgnoreCase(String.valueOf(((ImageItem) other).name));
	}

	/** The largest size within box that keeps the image's proportions (box itself while its size is unknown). */
	public Dimension scaleToFit(Dimension box) {
		Dimension size = getOriginalSize();
		if (size == null || size.width <= 0 || size.height <= 0)
			return new Dimension(box);
		double scale = Math.min((double) box.width / size.width, (double) box.height / size.height);
		return new Dimension(Math.max(1, (int) (size.width * scale)), Math.max(1, (int) (size.height * scale)));
	}

	/** The ImportInstance time of the import that brought the image in. */
	public long getImportId() {
		return importId;
	}

	/** The copy of the image in the project's images folder. */
	public File getImportedFile() {
		return new File(AppSettings.getImagesDir(projectDir), importedName);
	}

	public File getImageFile() {
		return getImportedFile();
	}

	public File getThumbnailFile() {
		return new File(new File(projectDir, THUMBS_DIR), thumbnailName);
	}

	/**
	 * The thumbnail as the light table shows it: turned by the rotation and fitted into a square of
	 * the thumbnail size setting. A gray stand-in while the thumbnail file cannot be read yet.
	 */
	public synchronized BufferedImage getThumbnail() {
		int size = AppSettings.getThumbnailSize();
		if (thumbnail != null && thumbnailSize == size) return thumbnail;
		BufferedImage image = null;
		try {
			if (getThumbnailFile().isFile()) image = ImageIO.read(getThumbnailFile());
		} catch (IOException e) {
			System.err.println("Could not read the thumbnail of " + name + ": " + e);
		}
		if (image == null) {
			BufferedImage blank = new BufferedImage(size, size * 3 / 4, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = blank.createGraphics();
			g.setColor(Color.GRAY);
			g.fillRect(0, 0, size, size * 3 / 4);
			g.dispose();
			return blank;
		}
		thumbnail = turn(image, rotation, size);
		thumbnailSize = size;
		return thumbnail;
	}

	/**
	 * The image for the slide show and compare windows: the imported copy turned by the rotation,
	 * at most PREVIEW_SIZE pixels on its longest side; null when it cannot be read.
	 */
	public BufferedImage getPreviewImage() {
		try {
			BufferedImage image = ImageLoader.loadImage(getImportedFile());
			if (image == null) return null;
			int longest = Math.max(image.getWidth(), image.getHeight());
			return turn(image, rotation, Math.min(longest, PREVIEW_SIZE));
		} catch (IOException e) {
			System.err.println("Could not read " + getImportedFile() + ": " + e);
			return null;
		}
	}

	/** The image turned by degrees clockwise and fitted into a square of size pixels. */
	private static BufferedImage turn(BufferedImage image, int degrees, int size) {
		boolean quarter = (degrees % 180 != 0);
		int w = quarter ? image.getHeight() : image.getWidth();
		int h = quarter ? image.getWidth() : image.getHeight();
		double scale = Math.min((double)size / w, (double)size / h);
		int tw = Math.max(1, (int)Math.round(w * scale));
		int th = Math.max(1, (int)Math.round(h * scale));
		BufferedImage turned = new BufferedImage(tw, th, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = turned.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		AffineTransform at = new AffineTransform();
		at.translate(tw / 2.0, th / 2.0);
		at.rotate(Math.toRadians(degrees));
		at.scale(scale, scale);
		at.translate(-image.getWidth() / 2.0, -image.getHeight() / 2.0);
		g.drawImage(image, at, null);
		g.dispose();
		return turned;
	}

	public File getOriginalFile() {
		return originalFile;
	}

	/** The user's own (high-resolution) file of the image: the original. */
	public File getFile() {
		return getOriginalFile();
	}

	public void setFile(File file) {
		setOriginalFile(file);
	}

	/** The name of the original file. */
	public String getFileName() {
		return getOriginalFile().getName();
	}

	/**
	 * The pixels of the original, unturned (the PSD export writes them); the imported copy's when
	 * the original cannot be read.
	 */
	public BufferedImage getImage() throws IOException {
		BufferedImage image = ImageLoader.loadImage(originalFile);
		return image != null ? image : ImageLoader.loadImage(getImportedFile());
	}

	public void setOriginalFile(File originalFile) {
		synchronized (this) {
			this.originalFile = originalFile;
		}
		saveQuietly();
	}

	/** True when the original is not where the image points (moved, deleted or offline). */
	public boolean isUnlinked() {
		return originalFile == null || !originalFile.exists();
	}

	/**
	 * True when the original is the project's own copy in its images folder: a rename must
	 * leave that file's name alone.
	 */
	public boolean keepsOriginalName() {
		return originalFile == null || originalFile.equals(getImportedFile());
	}

	/**
	 * Waits until the import queue is done with this image, whose original a rename is about
	 * to move.
	 */
	public void prepareForRename() {
		ImportQueue queue = (project == null ? null : project.getImportQueue());
		while (queue != null && queue.getPosition(this) >= 0) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/**
	 * Saves the image after its name or original changed. Its files in the project are named
	 * after its id, so they keep their names.
	 */
	public void refreshFiles() {
		saveQuietly();
	}

	/**
	 * Reads the pixel size again from the original, or from the imported copy when the original
	 * cannot be read, and saves the item.
	 */
	public void updateOriginalInfo() {
		synchronized (this) {
			Dimension size = readSize();
			if (size != null) originalSize = size;
		}
		saveQuietly();
	}

	public boolean isTrashed() {
		return trashed;
	}

	/** The trash flag is kept in the image data file, so a change is saved. */
	public void setTrashed(boolean trashed) {
		synchronized (this) {
			if (this.trashed == trashed) return;
			this.trashed = trashed;
		}
		saveQuietly();
	}

	/** Marked for attention (the original could not be read at import); the light table grays it. */
	public boolean isFlagged() {
		return needsAttention;
	}

	/** True when the original is not on a disk this computer reaches (another computer's, offline). */
	public boolean isRemote() {
		return originalFile == null || !originalFile.exists();
	}

	/** Turns the image a quarter, clockwise or counter-clockwise; the item is saved. */
	public void rotate(boolean clockwise) {
		synchronized (this) {
			rotation = (rotation + (clockwise ? 90 : 270)) % 360;
			thumbnail = null;
		}
		saveQuietly();
	}

	/** The project sets this on every open from its composite templates, so it is not saved. */
	public boolean isComposite() {
		return composite;
	}

	public void setComposite(boolean composite) {
		this.composite = composite;
	}

	/** Pixel size of the original; 0 x 0 when no file of the image can be read. */
	public synchronized Dimension getOriginalSize() {
		if (originalSize == null) originalSize = readSize();
		return originalSize == null ? new Dimension(0, 0) : new Dimension(originalSize);
	}

	/** The original size with width and height swapped when the image is turned a quarter. */
	public Dimension getRotatedSize() {
		Dimension size = getOriginalSize();
		return (rotation % 180 != 0) ? new Dimension(size.height, size.width) : size;
	}

	/** Degrees clockwise the image is turned for showing and ordering, a multiple of 90. */
	public int getRotation() {
		return rotation;
	}

	/** Width over height of the turned image; 1 while its size is not known. */
	public double getAspectRatio() {
		Dimension size = getRotatedSize();
		return size.height == 0 ? 1 : (double) size.width / size.height;
	}

	/** Composites are made at the print's own resolution, so no resolution warning applies. */
	public boolean isResolutionExempt() {
		return isComposite();
	}

	private Dimension readSize() {
		File[] files = new File[] {originalFile, getImportedFile()};
		for (int i = 0; i < files.length; i++) {
			if (files[i] == null || !files[i].canRead()) continue;
			try {
				Dimension size = readPixelSize(files[i]);
				if (size != null) return size;
			} catch (IOException e) {
				System.err.println("Could not read the size of " + files[i] + ": " + e);
			}
		}
		return null;
	}

	/** Reads only the image header, not the pixels. Null when no reader knows the format. */
	private static Dimension readPixelSize(File file) throws IOException {
		ImageInputStream in = ImageIO.createImageInputStream(file);
		if (in == null) return null;
		try {
			Iterator readers = ImageIO.getImageReaders(in);
			if (!readers.hasNext()) return null;
			ImageReader reader = (ImageReader)readers.next();
			try {
				reader.setInput(in);
				return new Dimension(reader.getWidth(0), reader.getHeight(0));
			} finally {
				reader.dispose();
			}
		} finally {
			in.close();
		}
	}

	public ArrayList getEditEvents() {
		return new ArrayList(editEvents);
	}

	/** The image data file, <key>.xml in the project's image data folder. */
	private File getDataFile() {
		return new File(AppSettings.getImageDataDir(projectDir), getKey() + ".xml");
	}

	/** True once deleteFiles removed the image's files from the project. */
	public boolean isDeleted() {
		return deleted;
	}

	/**
	 * Deletes the image's files in the project folder for good: the imported copy, thumbnail,
	 * image data, lab preferences and edit events. The user's original stays.
	 */
	public void deleteFiles() {
		File[] files;
		synchronized (this) {
			deleted = true;
			files = new File[] {getImportedFile(), getThumbnailFile(), getDataFile(), getLabPrefsFile(), getEditEventsFile()};
		}
		for (int i = 0; i < files.length; i++) {
			if (!FileUtils.deleteFile(files[i])) System.err.println("Could not delete " + files[i]);
		}
	}

	/** Where pre-1.3 projects keep the image's edit events, one per line. */
	public File getEditEventsFile() {
		return new File(AppSettings.getImageDataDir(projectDir), getKey() + ".events");
	}

	/** The photographer's lab preferences for this image (CropService elements). */
	public File getLabPrefsFile() {
		return new File(AppSettings.getImageDataDir(projectDir), getKey() + ".labprefs");
	}

	public boolean hasLabPrefs() {
		return getLabPrefsFile().exists();
	}

	/** The parsed lab preferences, or null when the image has none. */
	public Document getLabPrefs() throws ParserConfigurationException, SAXException, IOException {
		File file = getLabPrefsFile();
		if (!file.exists()) return null;
		return XmlUtil.parse(file);
	}

	private synchronized void addCrop(CropMask crop) {
		cropSets.add(crop);
		if (crop.getId() >= nextCropId) nextCropId = crop.getId() + 1;
	}

	/** The crop with that id, or null when the image no longer has it. */
	public synchronized CropMask getCropSet(Long cropId) {
		if (cropId == null) return null;
		for (Iterator i = cropSets.iterator(); i.hasNext();) {
			CropMask crop = (CropMask)i.next();
			if (crop.getId() == cropId.longValue()) return crop;
		}
		return null;
	}

	/**
	 * Puts the crop in place of the image's crop with the same id, or adds it; a crop made without
	 * an id gets the next one. The item is saved, and the album pages showing the crop refit it.
	 */
	public void updateCropMask(CropMask crop) {
		synchronized (this) {
			if (crop.getId() == 0) crop.setId(nextCropId);
			int i = cropSets.indexOf(crop);
			if (i >= 0) cropSets.set(i, crop);
			else addCrop(crop);
		}
		saveQuietly();
		crop.notifySaved(getKey());
	}

	/**
	 * Batch Order's crop (not yet added): the whole image with the shape (CropMask.HORIZONTAL,
	 * VERTICAL or SQUARE), type and ratio (long side over short side) until it is fitted. It takes
	 * the id of the image's crop of that type, so that updateCropMask puts it in that crop's place:
	 * an image keeps one batch crop, whose orders a later batch adds to or removes. The name (null:
	 * listed by its id), zoom (1: the whole crop) and lock (false) are those of any new crop, and
	 * crop ids are the image's whatever the order number.
	 */
	public CropMask createMask(String name, double ratio, double zoom, int shape, int type, boolean locked, int orderNumber) {
		CropMask crop = new CropMask(new java.awt.geom.Rectangle2D.Double(0, 0, 1, 1), shape, type, ratio);
		for (Iterator i = getCropSetList().iterator(); i.hasNext();) {
			CropMask old = (CropMask)i.next();
			if (old.getType() == type) crop.setId(old.getId());
		}
		return crop;
	}

	/** Takes the crop from the image (Batch Order drops a batch crop left without prints) and saves the item. */
	public void removeMask(CropMask crop) {
		synchronized (this) {
			cropSets.remove(crop);
		}
		saveQuietly();
	}

	/** All crops of the image. */
	public synchronized ArrayList getCropSetList() {
		return new ArrayList(cropSets);
	}

	public synchronized boolean hasCropSets() {
		return !cropSets.isEmpty();
	}

	/**
	 * The crops that the order uses (a positive quantity in it) and the crops of the given type,
	 * which are listed in every order.
	 */
	public ArrayList getCropSets(Order order, int type) {
		ArrayList ret = new ArrayList();
		for (Iterator i = getCropSetList().iterator(); i.hasNext();) {
			CropMask crop = (CropMask)i.next();
			if (crop.getType() == type || order.hasCropQuantity(this, crop)) ret.add(crop);
		}
		return ret;
	}

	// Projection sales: the crops the projection screen makes for a print size and fits to it

	/**
	 * A new crop (id 0 until updateCropMask adds it) for the lab's print size with that id: the
	 * largest crop of the print's shape in the image, centred, of the type and crop mode given.
	 * With swapped the print's width and height change places (the print laid across).
	 */
	public CropMask createCropMask(String sizeKey, int type, int cropMode, boolean swapped) {
		PrintSize size = (project == null || project.getLab() == null) ? null : project.getLab().getPrintSize(sizeKey);
		double aspect = (size == null || size.getHeight() <= 0) ? getAspectRatio() : size.getWidth() / size.getHeight();
		if (swapped) aspect = 1 / aspect;
		CropMask crop = new CropMask(new java.awt.geom.Rectangle2D.Double(0, 0, 1, 1), CropMask.HORIZONTAL, type,
				aspect < 1 ? 1 / aspect : aspect);
		crop = fitCropMask(crop, aspect, true);
		crop.setCropMode(cropMode);
		crop.setSizeName(sizeKey);
		return crop;
	}

	/**
	 * The crop with the shape of aspect (width over height): as large as the crop, as far as the
	 * image holds it, centred where the crop is. inPlace changes the crop itself, otherwise a
	 * copy (with the same id) is fitted.
	 */
	public CropMask fitCropMask(CropMask mask, double aspect, boolean inPlace) {
		CropMask crop = inPlace ? mask : mask.copy();
		java.awt.geom.Rectangle2D src = crop.getCropRect();
		Dimension size = getRotatedSize();
		double w = src.getWidth();
		double h = src.getHeight();
		if (aspect > 0 && size.width > 0 && size.height > 0) {
			double area = src.getWidth() * size.width * src.getHeight() * size.height;
			double scale = Math.min(1, Math.min(size.width / Math.sqrt(area * aspect), size.height / Math.sqrt(area / aspect)));
			w = Math.sqrt(area * aspect) * scale / size.width;
			h = Math.sqrt(area / aspect) * scale / size.height;
		}
		crop.setCrop(new java.awt.geom.Rectangle2D.Double(Math.max(0, Math.min(1 - w, src.getCenterX() - w / 2)),
				Math.max(0, Math.min(1 - h, src.getCenterY() - h / 2)), w, h));
		crop.setOrientation(aspect > 1 ? CropMask.HORIZONTAL : (aspect < 1 ? CropMask.VERTICAL : CropMask.SQUARE));
		return crop;
	}

	/** Saves the item after its crops changed. */
	public void update() {
		saveQuietly();
	}

	/**
	 * Hands out ids for crops made for an order. Crop ids are unique over all crops of the image,
	 * whatever their order, so the order number does not change them.
	 */
	public OrderCrops getOrderCrops(int orderNumber) {
		return new OrderCrops();
	}

	/** Crop ids for crops made for one order of this image. */
	public class OrderCrops {
		public long nextId() {
			synchronized (ImageItem.this) {
				return nextCropId++;
			}
		}
	}

	// Album pages: the crops the pages place the image with, and the image's marks there

	/** The ids of crops made for album pages that go once no page holds them (releaseCropMask). */
	private java.util.HashSet releasedCrops = new java.util.HashSet();
	/** Set while the image is on a page of the album. */
	private boolean inAlbum = false;

	public void setInAlbum(boolean inAlbum) {
		this.inAlbum = inAlbum;
	}

	/**
	 * The crop album crops start from: the image's first crop (the one the crop editor opens),
	 * or the whole image. Crops are the image's whatever the order, so the number does not change it.
	 */
	public synchronized CropMask getDefaultCropMask(int orderNumber) {
		if (!cropSets.isEmpty()) return (CropMask)cropSets.get(0);
		return new CropMask(new java.awt.geom.Rectangle2D.Double(0, 0, 1, 1),
				getAspectRatio() < 1 ? CropMask.VERTICAL : CropMask.HORIZONTAL, 1, 0);
	}

	/**
	 * A new crop (with a new id, not yet added) of the aspect (width over height) in pixels: as
	 * large as the source crop, as far as the image holds it, centred where the source is. With
	 * deleteOnDispose the crop is removed from the image again when released.
	 */
	public CropMask createCropMask(CropMask source, double aspect, boolean deleteOnDispose, int type, int orderNumber) {
		java.awt.geom.Rectangle2D src = source.getCropRect();
		Dimension size = getRotatedSize();
		double w = 1;
		double h = 1;
		if (size != null && size.width > 0 && size.height > 0) {
			double area = src.getWidth() * size.width * src.getHeight() * size.height;
			double scale = Math.min(1, Math.min(size.width / Math.sqrt(area * aspect), size.height / Math.sqrt(area / aspect)));
			w = Math.sqrt(area * aspect) * scale / size.width;
			h = Math.sqrt(area / aspect) * scale / size.height;
		}
		java.awt.geom.Rectangle2D rect = new java.awt.geom.Rectangle2D.Double(Math.max(0, Math.min(1 - w, src.getCenterX() - w / 2)),
				Math.max(0, Math.min(1 - h, src.getCenterY() - h / 2)), w, h);
		CropMask crop = new CropMask(rect, aspect > 1 ? CropMask.HORIZONTAL : (aspect < 1 ? CropMask.VERTICAL : CropMask.SQUARE),
				type, aspect < 1 ? 1 / aspect : aspect);
		crop.setId(getOrderCrops(orderNumber).nextId());
		if (deleteOnDispose) {
			synchronized (this) {
				releasedCrops.add(new Long(crop.getId()));
			}
		}
		return crop;
	}

	/** Adds the crop to the image and saves it; an image that has the crop keeps its own unless replace. */
	public void addCropMask(CropMask crop, boolean replace) {
		synchronized (this) {
			int i = cropSets.indexOf(crop);
			if (i >= 0 && !replace) return;
			if (i >= 0) cropSets.set(i, crop);
			else addCrop(crop);
		}
		saveQuietly();
	}

	public void removeCropMask(Long cropId) {
		synchronized (this) {
			CropMask crop = getCropSet(cropId);
			if (crop == null) return;
			cropSets.remove(crop);
			releasedCrops.remove(cropId);
		}
		saveQuietly();
	}

	/** A page no longer holds the crop: a crop made to go with its page is removed. */
	public void releaseCropMask(CropMask crop) {
		boolean remove;
		synchronized (this) {
			remove = releasedCrops.contains(new Long(crop.getId()));
		}
		if (remove) removeCropMask(new Long(crop.getId()));
	}

	/** Makes the turned thumbnail (getThumbnail keeps it) before a page paints the image. */
	public void ensureRotationCache() {
		getThumbnail();
	}

	/** The thumbnail upside down, for a crop shown flipped. */
	public BufferedImage getFlippedThumbnail() {
		return flip(true);
	}

	/** The thumbnail mirrored left to right, for a crop shown mirrored. */
	public BufferedImage getMirroredThumbnail() {
		return flip(false);
	}

	private BufferedImage flip(boolean vertical) {
		BufferedImage thumb = getThumbnail();
		int w = thumb.getWidth();
		int h = thumb.getHeight();
		BufferedImage flipped = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = flipped.createGraphics();
		if (vertical) g.drawImage(thumb, 0, h, w, -h, null);
		else g.drawImage(thumb, w, 0, -w, h, null);
		g.dispose();
		return flipped;
	}

	/**
	 * The import of this image, run by ImportQueue off the event thread: copies source into the
	 * project's images folder as getImportedFile(), takes the pixel size from the copy, writes the
	 * thumbnail (getThumbnailFile()) and saves the item.
	 */
	public void importFrom(File source) throws IOException {
		File target = getImportedFile();
		if (!source.getCanonicalFile().equals(target.getCanonicalFile())) {
			FileUtils.copyFile(source, target);
		}
		BufferedImage image = ImageLoader.loadImage(target);
		if (image == null) throw new IOException("Not a readable image: " + source);
		synchronized (this) {
			originalSize = new Dimension(image.getWidth(), image.getHeight());
		}
		writeThumbnail(image);
		save();
	}

	private void writeThumbnail(BufferedImage image) throws IOException {
		double scale = Math.min(1.0, (double)THUMBNAIL_SIZE / Math.max(image.getWidth(), image.getHeight()));
		int width = Math.max(1, (int)Math.round(image.getWidth() * scale));
		int height = Math.max(1, (int)Math.round(image.getHeight() * scale));
		BufferedImage thumb = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = thumb.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, width, height);
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(image, 0, 0, width, height, null);
		g.dispose();

		File file = getThumbnailFile();
		file.getParentFile().mkdirs();
		String format = file.getName().substring(file.getName().lastIndexOf('.') + 1).toLowerCase();
		if (!ImageIO.getImageWritersBySuffix(format).hasNext()) format = "jpg";
		if (!ImageIO.write(thumb, format, file)) throw new IOException("Could not write thumbnail " + file);
		// dropped once the file is complete, so a paint meanwhile does not keep a half-written one
		synchronized (this) {
			thumbnail = null;
		}
	}

	private void saveQuietly() {
		try {
			save();
		} catch (IOException e) {
			System.err.println("Could not save image data of " + name + ": " + e);
			e.printStackTrace();
		}
	}

	/**
	 * Writes the image data file (not for projects older than 1.3). The file is replaced only once
	 * it is complete.
	 */
	private synchronized void save() throws IOException {
		if (isLegacy() || deleted) return;

		Document doc;
		try {
			doc = XmlUtil.newDocument();
		} catch (ParserConfigurationException e) {
			throw new IOException("Could not create the image data document: " + e);
		}
		Element root = doc.createElement(ROOT_TAG);
		doc.appendChild(root);
		root.appendChild(XmlUtil.createTextElement(doc, ID_TAG, id));
		root.appendChild(XmlUtil.createTextElement(doc, NAME_TAG, name));
		root.appendChild(XmlUtil.createTextElement(doc, ORIGINAL_FILE_TAG, originalFile.getAbsolutePath()));
		root.appendChild(XmlUtil.createTextElement(doc, IMPORT_ID_TAG, String.valueOf(importId)));
		root.appendChild(XmlUtil.createTextElement(doc, IMPORTED_FILE_TAG, importedName));
		root.appendChild(XmlUtil.createTextElement(doc, THUMBNAIL_FILE_TAG, thumbnailName));
		root.appendChild(XmlUtil.createTextElement(doc, TRASH_TAG, String.valueOf(trashed)));
		if (originalSize != null) {
			root.appendChild(XmlUtil.createTextElement(doc, ORIGINAL_WIDTH_TAG, String.valueOf(originalSize.width)));
			root.appendChild(XmlUtil.createTextElement(doc, ORIGINAL_HEIGHT_TAG, String.valueOf(originalSize.height)));
		}
		root.appendChild(XmlUtil.createTextElement(doc, ROTATION_TAG, String.valueOf(rotation)));
		Element crops = doc.createElement(CROP_SET_LIST_TAG);
		for (Iterator i = cropSets.iterator(); i.hasNext();) {
			crops.appendChild(CropMask.toElement((CropMask)i.next(), doc));
		}
		root.appendChild(crops);
		Element events = doc.createElement(EVENTS_TAG);
		for (Iterator i = editEvents.iterator(); i.hasNext();) {
			events.appendChild(XmlUtil.createTextElement(doc, EVENT_TAG, (String)i.next()));
		}
		root.appendChild(events);

		File file = getDataFile();
		File part = new File(file.getPath() + ".part");
		OutputStream out = new FileOutputStream(part);
		try {
			((XmlDocument)doc).write(out);
		} finally {
			out.close();
		}
		Files.move(part.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}
}
