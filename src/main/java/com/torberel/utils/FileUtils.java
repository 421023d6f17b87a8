package com.torberel.utils;

import com.torberel.core.ui.common.TaskMonitor;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * File helpers: filters, file names, copying, deleting and unpacking zip files.
 */
public class FileUtils {

	/** Accepts the files whose name ends with extension, in any case (".XML" takes "a.xml"). */
	public static FileFilter extensionFilter(final String extension) {
		final String ending = extension.toLowerCase();
		return new FileFilter() {
			public boolean accept(File file) {
				return file.isFile() && file.getName().toLowerCase().endsWith(ending);
			}
		};
	}

	/** name made usable as a file name: the characters no file system takes become '_'. */
	public static String toFileName(String name) {
		StringBuffer fileName = new StringBuffer(name.length());
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			fileName.append(c < ' ' || "\\/:*?\"<>|".indexOf(c) >= 0 ? '_' : c);
		}
		return fileName.toString();
	}

	/** The name of a path without its folders and its extension ("a/b.xml" gives "b"). */
	public static String getBaseName(String path) {
		String name = path.substring(Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\')) + 1);
		int dot = name.lastIndexOf('.');
		return (dot > 0 ? name.substring(0, dot) : name);
	}

	public static void copyFile(File from, File to) throws IOException {
		Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/** Deletes a file. Returns false when the file is still there. */
	public static boolean deleteFile(File file) {
		return file.delete() || !file.exists();
	}

	/**
	 * Unpacks zip into destDir. The monitor may be null.
	 */
	public void unzip(File zip, File destDir, TaskMonitor monitor) throws IOException {
		File root = destDir.getCanonicalFile();
		try (ZipFile zipFile = new ZipFile(zip)) {
			for (Enumeration entries = zipFile.entries(); entries.hasMoreElements();) {
				ZipEntry entry = (ZipEntry) entries.nextElement();
				File target = new File(root, entry.getName()).getCanonicalFile();
				if (entry.isDirectory()) {
					target.mkdirs();
					continue;
				}
				target.getParentFile().mkdirs();
				try (InputStream in = zipFile.getInputStream(entry)) {
					Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}
}
