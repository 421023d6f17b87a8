package com.torberel.utils;

import java.io.File;

/**
 * Where the program keeps its settings and data: a folder in the user's home.
 */
public class AppPaths {

	/** The data folder, <user home>/TorberelClient, without a trailing separator. */
	public static final String DATA_DIR = System.getProperty("user.home") + File.separator + "TorberelClient";
}
