package com.torberel.utils;

import com.torberel.core.ui.common.TaskMonitor;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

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

	/** True when name holds a character that a file or image name may not have: \ / : * ? " < > | ~ */
	public static boolean hasIllegalCharacters(String name) {
		for (int i = 0; i < name.length(); i++) {
			if ("\\/:*?\"<>|~".indexOf(name.charAt(i)) >= 0)
				return true;
		}
		return false;
	}

	/** text without any c. */
	public static String removeChar(String text, char c) {
		StringBuffer ret = new StringBuffer(text.length());
		for (int i = 0; i < text.length(); i++) {
			if (text.charAt(i) != c)
				ret.append(text.charAt(i));
		}
		return ret.toString();
	}

	/** The folder the user last imported from, where file choosers start. */
	public static File getLastDirectory() {
		return new File(AppSettings.getImportDirectory());
	}

	/** Deletes an image file that is no longer used, and its mask beside it ("<path>_mask"). */
	public static void recycleImage(String path) {
		deleteFile(new File(path));
		deleteFile(new File(path + "_mask"));
	}

	/** Deletes dir with everything in it. Returns false when something is still there. */
	public static boolean deleteDirectory(File dir) {
		File[] files = dir.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			if (files[i].isDirectory())
				deleteDirectory(files[i]);
			else
				deleteFile(files[i]);
		}
		return deleteFile(dir);
	}

	/** Packs the files under dir into the zip archive, with paths relative to dir (unzip unpacks it). */
	public static void compress(File dir, File archive) throws IOException {
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(archive))) {
			addToZip(out, dir, "");
		}
	}

	private static void addToZip(ZipOutputStream out, File dir, String prefix) throws IOException {
		File[] files = dir.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			String name = prefix + files[i].getName();
			if (files[i].isDirectory()) {
				addToZip(out, files[i], name + "/");
				continue;
			}
			out.putNextEntry(new ZipEntry(name));
			Files.copy(files[i].toPath(), out);
			out.closeEntry();
		}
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
