package com.torberel.client;

// Settings of one project (price list, customer id, job type, the name and size of the last new
// composite), kept in the project folder in the file composite.properties.

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

public class CompositeSettings {

	private static final String FILE_NAME = "composite.properties";

	private static final String PRICE_LIST_URL = "price-list-url";
	private static final String CUSTOMER_ID = "customer-id";
	private static final String JOB_TYPE = "job-type";
	private static final String COMPOSITE_NAME = "composite-name";
	private static final String COMPOSITE_WIDTH = "composite-width";
	private static final String COMPOSITE_HEIGHT = "composite-height";

	private File file;
	private Properties values = new Properties();

	/**
	 * Reads the project's settings file. A missing or unreadable file gives empty settings.
	 */
	public CompositeSettings(ImageProject project) {
		file = new File(project.getDirectory(), FILE_NAME);
		if (file.exists()) {
			try {
				InputStream in = new FileInputStream(file);
				try {
					values.load(in);
				} finally {
					in.close();
				}
			} catch (IOException e) {
				System.err.println("COULD NOT READ PROJECT SETTINGS " + file + ": " + e);
			}
		}
	}

	/** The price list chosen for the project, or null when none was stored. */
	public String getPriceListUrl() {
		return values.getProperty(PRICE_LIST_URL);
	}

	public void setPriceListUrl(String url) {
		set(PRICE_LIST_URL, url);
	}

	/** The customer id or phone number given when the project was made, or "". */
	public String getCustomerId() {
		return values.getProperty(CUSTOMER_ID, "");
	}

	public void setCustomerId(String customerId) {
		set(CUSTOMER_ID, customerId);
	}

	/** The job type (Seniors, Family, ...) given when the project was made, or "". */
	public String getJobType() {
		return values.getProperty(JOB_TYPE, "");
	}

	public void setJobType(String jobType) {
		set(JOB_TYPE, jobType);
	}

	/** The name of the last new composite, or null. */
	public String getName() {
		return values.getProperty(COMPOSITE_NAME);
	}

	public void setName(String name) {
		set(COMPOSITE_NAME, name);
	}

	/** The width in inches of the last new composite, or null. */
	public String getWidth() {
		return values.getProperty(COMPOSITE_WIDTH);
	}

	public void setWidth(String width) {
		set(COMPOSITE_WIDTH, width);
	}

	public String getHeight() {
		return values.getProperty(COMPOSITE_HEIGHT);
	}

	public void setHeight(String height) {
		set(COMPOSITE_HEIGHT, height);
	}

	private void set(String key, String value) {
		if (value == null) values.remove(key);
		else values.setProperty(key, value);
	}

	/** Writes the settings file; a failure is reported and the settings stay in memory. */
	public void save() {
		try {
			OutputStream out = new FileOutputStream(file);
			try {
				values.store(out, "Project settings");
			} finally {
				out.close();
			}
		} catch (IOException e) {
			System.err.println("COULD NOT WRITE PROJECT SETTINGS " + file + ": " + e);
		}
	}
}
