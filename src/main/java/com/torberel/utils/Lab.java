package com.torberel.utils;

import com.torberel.client.ImageProject;
import com.torberel.client.Order;
import com.torberel.client.PrintPackage;
import com.torberel.utils.order.OptionView;
import com.torberel.utils.order.OrderOption;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.crimson.tree.XmlDocument;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A photo lab read from its lab XML (the lab.xml resource, an "id".lab file or a project's
 * cislab.xml): its id and name, print sizes, packages, and the image and crop services it offers.
 *
 * <pre>
 * &lt;lab&gt;
 *   &lt;id&gt; &lt;name&gt; &lt;size-based-order-services&gt; &lt;image-service-id&gt; &lt;crop-service-id&gt;
 *   &lt;black-and-white-id&gt; &lt;sepia-id&gt; &lt;default-price-list-url&gt; &lt;password-required&gt; &lt;account-password&gt;
 *   &lt;master-fl-id&gt; &lt;master-bk-id&gt; &lt;master-flags-locked&gt; &lt;flip-horizontal-id&gt; &lt;flip-vertical-id&gt;
 *   &lt;print-sizes&gt; &lt;print-size&gt; fields read by PrintSize(Element) &lt;/print-size&gt;... &lt;/print-sizes&gt;
 *   &lt;packages&gt; &lt;package&gt; &lt;id&gt; &lt;description&gt; &lt;price&gt; &lt;pack-visible&gt;
 *       &lt;image-size&gt; &lt;id&gt;print size id&lt;/id&gt; &lt;quantity&gt; &lt;/image-size&gt;... &lt;/package&gt;... &lt;/packages&gt;
 *   &lt;image-services&gt; &lt;option .../&gt;... &lt;/image-services&gt;   (read by OrderOption.fromElement)
 *   &lt;crop-services&gt; &lt;option .../&gt;... &lt;/crop-services&gt;
 * &lt;/lab&gt;
 * </pre>
 */
public class Lab implements Comparable<Lab> {

	public static final String ID_TAG = "id";
	public static final String NAME_TAG = "name";
	public static final String SIZE_BASED_SERVICES_TAG = "size-based-order-services";
	public static final String IMAGE_SERVICE_ID_TAG = "image-service-id";
	public static final String CROP_SERVICE_ID_TAG = "crop-service-id";
	public static final String BLACK_AND_WHITE_ID_TAG = "black-and-white-id";
	public static final String SEPIA_ID_TAG = "sepia-id";
	public static final String FLIP_HORIZONTAL_ID_TAG = "flip-horizontal-id";
	public static final String FLIP_VERTICAL_ID_TAG = "flip-vertical-id";
	public static final String PRICE_LIST_URL_TAG = "default-price-list-url";
	public static final String PASSWORD_REQUIRED_TAG = "password-required";
	public static final String ACCOUNT_PASSWORD_TAG = "account-password";
	public static final String MASTER_FL_ID_TAG = "master-fl-id";
	public static final String MASTER_BK_ID_TAG = "master-bk-id";
	public static final String MASTER_FLAGS_LOCKED_TAG = "master-flags-locked";
	public static final String PRINT_SIZE_TAG = "print-size";
	public static final String PACKAGE_TAG = "package";
	public static final String IMAGE_SIZE_TAG = "image-size";
	public static final String QUANTITY_TAG = "quantity";
	public static final String PACK_VISIBLE_TAG = "pack-visible";
	public static final String IMAGE_SERVICES_TAG = "image-services";
	public static final String CROP_SERVICES_TAG = "crop-services";
	public static final String OPTION_TAG = "option";

	/** the document read, written back by save() */
	private Document document = null;
	private String id = null;
	private String name = null;
	private boolean sizeBasedOrderServices = false;
	private String imageServiceId = null;
	private String cropServiceId = null;
	private String blackAndWhiteId = null;
	private String sepiaId = null;
	private String flipHorizontalId = null;
	private String flipVerticalId = null;
	private String priceListUrl = null;
	private boolean passwordRequired = false;
	private String accountPassword = null;
	private String masterFlId = null;
	private String masterBkId = null;
	private boolean masterFlagsLocked = false;
	/** print sizes followed by packages */
	private ArrayList sizes = new ArrayList();
	private ArrayList packages = new ArrayList();
	/** options by id, in file order */
	private Map imageServices = new LinkedHashMap();
	private Map cropServices = new LinkedHashMap();
	private ImageProject project = null;

	/**
	 * Reads a lab document. The lab must have an id and a name; a package naming a print size the
	 * lab lacks makes the document invalid.
	 */
	public Lab(Document doc) throws Exception {
		document = doc;
		Element root = doc.getDocumentElement();
		id = XmlUtil.getChildText(root, ID_TAG);
		name = XmlUtil.getChildText(root, NAME_TAG);
		if (id == null || "".equals(id) || name == null)
			throw new Exception("The lab document has no " + ID_TAG + " or " + NAME_TAG);
		sizeBasedOrderServices = "true".equalsIgnoreCase(XmlUtil.getChildText(root, SIZE_BASED_SERVICES_TAG));
		imageServiceId = XmlUtil.getChildText(root, IMAGE_SERVICE_ID_TAG);
		cropServiceId = XmlUtil.getChildText(root, CROP_SERVICE_ID_TAG);
		blackAndWhiteId = XmlUtil.getChildText(root, BLACK_AND_WHITE_ID_TAG);
		sepiaId = XmlUtil.getChildText(root, SEPIA_ID_TAG);
		flipHorizontalId = XmlUtil.getChildText(root, FLIP_HORIZONTAL_ID_TAG);
		flipVerticalId = XmlUtil.getChildText(root, FLIP_VERTICAL_ID_TAG);
		priceListUrl = XmlUtil.getChildText(root, PRICE_LIST_URL_TAG);
		passwordRequired = "true".equalsIgnoreCase(XmlUtil.getChildText(root, PASSWORD_REQUIRED_TAG));
		accountPassword = XmlUtil.getChildText(root, ACCOUNT_PASSWORD_TAG);
		masterFlId = XmlUtil.getChildText(root, MASTER_FL_ID_TAG);
		masterBkId = XmlUtil.getChildText(root, MASTER_BK_ID_TAG);
		masterFlagsLocked = "true".equalsIgnoreCase(XmlUtil.getChildText(root, MASTER_FLAGS_LOCKED_TAG));

		NodeList nodes = root.getElementsByTagName(PRINT_SIZE_TAG);
		for (int i = 0; i < nodes.getLength(); i++) {
			PrintSize size = new PrintSize((Element) nodes.item(i));
			size.setLabId(id);
			sizes.add(size);
		}

		nodes = root.getElementsByTagName(PACKAGE_TAG);
		for (int i = 0; i < nodes.getLength(); i++) {
			addPackage(readPackage((Element) nodes.item(i)));
		}

		readOptions(root, IMAGE_SERVICES_TAG, imageServices);
		readOptions(root, CROP_SERVICES_TAG, cropServices);
	}

	private PrintPackage readPackage(Element e) throws Exception {
		PrintPackage pkg = new PrintPackage(XmlUtil.getChildText(e, PrintSize.DESCRIPTION_TAG), id);
		String pkgId = XmlUtil.getChildText(e, PrintSize.ID_TAG);
		if (pkgId == null || "".equals(pkgId))
			throw new Exception("A package of lab " + id + " has no " + PrintSize.ID_TAG);
		pkg.id = pkgId;
		pkg.setLabId(id);
		String price = XmlUtil.getChildText(e, PrintSize.PRICE_TAG);
		if (price != null && !"".equals(price))
			pkg.price = Double.parseDouble(price);
		String visible = XmlUtil.getChildText(e, PACK_VISIBLE_TAG);
		pkg.packVisible = visible == null || "".equals(visible) || Boolean.valueOf(visible).booleanValue();

		NodeList items = e.getElementsByTagName(IMAGE_SIZE_TAG);
		for (int i = 0; i < items.getLength(); i++) {
			Element item = (Element) items.item(i);
			String sizeId = XmlUtil.getChildText(item, PrintSize.ID_TAG);
			PrintSize size = getPrintSize(sizeId);
			if (size == null || size instanceof PrintPackage)
				throw new Exception("Package " + pkgId + " of lab " + id + " names an unknown print size " + sizeId);
			pkg.putSizeQuantity(size, Integer.valueOf(XmlUtil.getChildText(item, QUANTITY_TAG).trim()));
		}
		return pkg;
	}

	private static void readOptions(Element root, String listTag, Map options) {
		NodeList lists = root.getElementsByTagName(listTag);
		for (int l = 0; l < lists.getLength(); l++) {
			for (Node n = lists.item(l).getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n instanceof Element && OPTION_TAG.equals(n.getNodeName())) {
					OrderOption option = OrderOption.fromElement((Element) n);
					options.put(option.getId(), option);
				}
			}
		}
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String toString() {
		return name;
	}

	/**
	 * Labs sort by name, ignoring case.
	 */
	public int compareTo(Lab other) {
		return name.compareToIgnoreCase(other.name);
	}

	/**
	 * All print sizes, followed by the packages. This is the live list.
	 */
	public ArrayList getSizes() {
		return sizes;
	}

	/**
	 * The size or package with this id, or null.
	 */
	public PrintSize getPrintSize(String sizeId) {
		if (sizeId == null)
			return null;
		for (Iterator i = sizes.iterator(); i.hasNext();) {
			PrintSize size = (PrintSize) i.next();
			if (sizeId.equals(size.getId()))
				return size;
		}
		return null;
	}

	/**
	 * The print size (not package) whose getSizeKey equals key, or null.
	 */
	public PrintSize findSizeByKey(String key) {
		for (Iterator i = sizes.iterator(); i.hasNext();) {
			PrintSize size = (PrintSize) i.next();
			if (!(size instanceof PrintPackage) && size.getSizeKey().equals(key))
				return size;
		}
		return null;
	}

	/**
	 * The lab's packages: those of the lab file and those added with addPackage.
	 */
	public ArrayList getFolios() {
		return packages;
	}

	/**
	 * The package whose name (its id) is name: the lab's own, else the attached project's, else
	 * null.
	 */
	public PrintPackage findFolioByName(String name) {
		for (Iterator i = packages.iterator(); i.hasNext();) {
			PrintPackage pkg = (PrintPackage) i.next();
			if (pkg.getName().equals(name))
				return pkg;
		}
		if (project != null)
			return project.findFolioByName(name);
		return null;
	}

	/**
	 * Adds a package to the lab's sizes; a package with the same id is replaced.
	 */
	public void addPackage(PrintPackage pkg) {
		for (int i = 0; i < packages.size(); i++) {
			PrintPackage old = (PrintPackage) packages.get(i);
			if (old.getId().equals(pkg.getId())) {
				packages.set(i, pkg);
				for (int s = 0; s < sizes.size(); s++) {
					if (sizes.get(s) == old)
						sizes.set(s, pkg);
				}
				return;
			}
		}
		packages.add(pkg);
		sizes.add(pkg);
	}

	/**
	 * Links the lab to the project opened with it, whose folios findFolioByName then also finds.
	 */
	public void attachProject(ImageProject project) {
		this.project = project;
	}

	public String getBlackAndWhiteId() {
		return blackAndWhiteId;
	}

	public String getSepiaId() {
		return sepiaId;
	}

	/** The service that prints an image mirrored left to right ("" if none). */
	public String getFlipHorizontal() {
		return (flipHorizontalId == null) ? "" : flipHorizontalId;
	}

	/** The service that prints an image upside down ("" if none). */
	public String getFlipVertical() {
		return (flipVerticalId == null) ? "" : flipVerticalId;
	}

	/**
	 * The id of the price list to use when a project has none, or null.
	 */
	public String getDefaultPriceListUrl() {
		return priceListUrl;
	}

	public void setPriceListUrl(String url) {
		priceListUrl = url;
	}

	/**
	 * Writes the lab document, with the current price list reference, to the file "id".lab in
	 * AppSettings.getLabDir().
	 */
	public void save() throws Exception {
		Document out = XmlUtil.newDocument();
		Element root = (Element) out.importNode(document.getDocumentElement(), true);
		out.appendChild(root);
		Element urlElement = XmlUtil.createTextElement(out, PRICE_LIST_URL_TAG, priceListUrl == null ? "" : priceListUrl);
		Node oldUrl = null;
		for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && PRICE_LIST_URL_TAG.equals(n.getNodeName()))
				oldUrl = n;
		}
		if (oldUrl != null)
			root.replaceChild(urlElement, oldUrl);
		else
			root.appendChild(urlElement);

		File file = new File(AppSettings.getLabDir(), id + ".lab");
		OutputStream os = new FileOutputStream(file);
		try {
			((XmlDocument) out).write(os);
			os.flush();
		} finally {
			os.close();
		}
	}

	/**
	 * The id of the service that marks an image mask.
	 */
	public String getImageServiceId() {
		return imageServiceId;
	}

	/**
	 * The id of the service that marks a custom crop.
	 */
	public String getCropServiceId() {
		return cropServiceId;
	}

	/**
	 * True if services are kept per crop and print size, false if per image crop.
	 */
	public boolean isSizeBasedOrderServices() {
		return sizeBasedOrderServices;
	}

	/** The image service with this id, or null. */
	public OrderOption getImageService(String serviceId) {
		return (OrderOption) imageServices.get(serviceId);
	}

	/** The crop service with this id, or null. */
	public OrderOption getCropService(String serviceId) {
		return (OrderOption) cropServices.get(serviceId);
	}

	/**
	 * Adds the lab's crop service (a custom crop) to the services of each of the sizes ordered for
	 * the crop, unless it is there already.
	 */
	public void addCropServices(ImageItem image, CropMask crop, ArrayList sizes, Order order, boolean notify) {
		if (cropServiceId == null) return;
		String cropId = String.valueOf(crop.getId());
		for (Iterator i = sizes.iterator(); i.hasNext();) {
			String sizeId = ((PrintSize) i.next()).getId();
			String services = order.getLabCropServices(image.getId(), cropId, sizeId);
			order.setLabCropServices(image.getId(), cropId, sizeId, addService(services, cropServiceId), notify);
		}
	}

	/** Adds the lab's mask service to the image services of the crop, unless it is there already. */
	public void addMaskServices(ImageItem image, CropMask crop, ArrayList sizes, Order order, boolean notify) {
		if (imageServiceId == null) return;
		String key = image.getId() + String.valueOf(crop.getId());
		order.setLabImageServices(key, addService(order.getLabImageServices(key), imageServiceId), notify);
	}

	/** The services joined by Order.SERVICE_SEPARATOR, with the service added when it is not among them. */
	private static String addService(String services, String serviceId) {
		if (services == null || services.length() == 0) return serviceId;
		if (FontUtils.split(services, Order.SERVICE_SEPARATOR).contains(serviceId)) return services;
		return services + Order.SERVICE_SEPARATOR + serviceId;
	}

	/**
	 * One view per crop service, in file order, for a services panel (the display) and an order.
	 */
	public ArrayList loadOptions(OptionView.ServiceDisplay display, Order order) {
		ArrayList views = new ArrayList();
		for (Iterator i = cropServices.values().iterator(); i.hasNext();)
			views.add(((OrderOption) i.next()).createView(display, order));
		return views;
	}

	/** The service ids of a "--" joined service string (none for null or ""). */
	public ArrayList parseNames(String services) {
		ArrayList names = new ArrayList();
		if (services != null && !"".equals(services))
			names.addAll(Arrays.asList(services.split(Order.SERVICE_SEPARATOR)));
		return names;
	}

	/** True when choosing services leaves the crops' master Fl and Bk flags as they are. */
	public boolean isMasterFlagsLocked() {
		return masterFlagsLocked;
	}

	/** The service whose choice sets a crop's master Fl flag ("" if none). */
	public String getMasterFlId() {
		return (masterFlId == null) ? "" : masterFlId;
	}

	/** The service whose choice sets a crop's master Bk flag ("" if none). */
	public String getMasterBkId() {
		return (masterBkId == null) ? "" : masterBkId;
	}

	public boolean isPasswordRequired() {
		return passwordRequired;
	}

	/** The lab account password sent with orders ("" if none). */
	public String getAccountPassword() {
		return (accountPassword == null) ? "" : accountPassword;
	}
}
