package com.torberel.utils.order;

import com.torberel.client.ImageProject;
import com.torberel.client.Order;
import com.torberel.utils.ImageItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.crimson.tree.XmlDocument;
import org.w3c.dom.Document;

/**
 * Sends the current order of a project to the lab. It builds the lab order document
 * (Order.buildOrderDocument), packs it as Order.ORDER_FILE_NAME with the ordered images (each
 * named by its image id) into the order container, a zip file in the project's lab-orders folder,
 * and when asked to upload posts the container to the lab's order address: the system property
 * torberel.laborders.url (default http://127.0.0.1:8766) followed by /orders. The listener hears
 * of the container sent, or of the failure with its reason. run() works on the caller's thread.
 */
public class OrderUploader implements Runnable {

	public static final String LAB_URL_PROPERTY = "torberel.laborders.url";

	/** Failure reasons told to the listener. */
	public static final int NO_CONNECTION = 1;
	public static final int ORDER_NOT_BUILT = 2;
	public static final int MISSING_IMAGES = 3;
	public static final int LAB_REFUSED = 7;

	/**
	 * Told how an upload ended.
	 */
	public interface OrderFileListener {
		public void onUploadFailed(int reason, OrderData orderData);

		public void onUploadSucceeded(File orderContainer, OrderData orderData);
	}

	private ImageProject project = null;
	private boolean upload = false;
	private OrderData orderData = null;
	private OrderFileListener listener = null;
	/** what went wrong in the last failure, for the user */
	private String failureDetail = "";

	/**
	 * Sends the project's current order with the order details of orderData; upload false only
	 * builds the order container.
	 */
	public OrderUploader(ImageProject project, boolean upload, OrderData orderData) {
		this.project = project;
		this.upload = upload;
		this.orderData = orderData;
	}

	public void setOrderFileListener(OrderFileListener listener) {
		this.listener = listener;
	}

	/** The lab's address for orders. */
	public static String getLabUrl() {
		String url = System.getProperty(LAB_URL_PROPERTY, "http://127.0.0.1:8766");
		return (url.endsWith("/") ? url.substring(0, url.length() - 1) : url);
	}

	/** The text for a failure reason. */
	public static String getReasonText(int reason) {
		switch (reason) {
		case NO_CONNECTION:
			return "The connection to your lab could not be established.";
		case ORDER_NOT_BUILT:
			return "There was a problem preparing the order.";
		case MISSING_IMAGES:
			return "High resolution images of the order are missing.";
		case LAB_REFUSED:
			return "Your lab did not accept the order.";
		default:
			return "The order could not be sent.";
		}
	}

	/** What went wrong in the last failure. */
	public String getFailureDetail() {
		return failureDetail;
	}

	public void run() {
		Order order = project.getCurrentOrder();
		File container = null;
		try {
			for (Iterator i = order.getImagesInOrder().iterator(); i.hasNext();) {
				ImageItem image = (ImageItem) i.next();
				if (!image.getImageFile().isFile()) {
					fail(MISSING_IMAGES, image.getName() + ": " + image.getImageFile().getPath());
					return;
				}
			}
			Document doc = order.buildOrderDocument(project, orderData, Order.STANDARD_ORDER_TYPE);
			container = writeContainer(order, doc);
		} catch (Exception e) {
			e.printStackTrace();
			fail(ORDER_NOT_BUILT, String.valueOf(e));
			return;
		}
		if (upload && !send(container))
			return;
		if (listener != null)
			listener.onUploadSucceeded(container, orderData);
	}

	/** Writes the zip file of the order document and the ordered images. */
	private File writeContainer(Order order, Document doc) throws IOException {
		File dir = new File(project.getDirectory(), "lab-orders");
		dir.mkdirs();
		File container = new File(dir, "Order" + order.getOrderNumber() + "-" + System.currentTimeMillis() + ".zip");
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(container));
		try {
			zip.putNextEntry(new ZipEntry(Order.ORDER_FILE_NAME));
			((XmlDocument) doc).write(zip);
			zip.closeEntry();
			for (Iterator i = order.getImagesInOrder().iterator(); i.hasNext();) {
				ImageItem image = (ImageItem) i.next();
				String fileName = image.getImageFile().getName();
				zip.putNextEntry(new ZipEntry(image.getImageId() + fileName.substring(Math.max(0, fileName.lastIndexOf('.')))));
				copy(new FileInputStream(image.getImageFile()), zip);
				zip.closeEntry();
			}
		} finally {
			zip.close();
		}
		return container;
	}

	/** Posts the container to the lab; false after telling the listener why it failed. */
	private boolean send(File container) {
		HttpURLConnection connection = null;
		try {
			URL url = new URL(getLabUrl() + "/orders?lab=" + project.getLab().getId() + "&file=" + container.getName());
			connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(60000);
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/zip");
			connection.setFixedLengthStreamingMode(container.length());
			try {
				OutputStream out = connection.getOutputStream();
				copy(new FileInputStream(container), out);
				out.close();
			} catch (IOException e) {
				fail(NO_CONNECTION, getLabUrl() + ": " + e);
				return false;
			}
			int status = connection.getResponseCode();
			if (status / 100 != 2) {
				fail(LAB_REFUSED, getLabUrl() + " answered " + status + " " + connection.getResponseMessage());
				return false;
			}
			return true;
		} catch (IOException e) {
			fail(NO_CONNECTION, getLabUrl() + ": " + e);
			return false;
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}

	private void fail(int reason, String detail) {
		failureDetail = detail;
		if (listener != null)
			listener.onUploadFailed(reason, orderData);
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0;)
				out.write(buffer, 0, n);
		} finally {
			in.close();
		}
	}
}
