package com.torberel.client.album.flush;

import com.torberel.client.ImageMain;
import com.torberel.client.labtemplates.XmlTemplateGroup;
import com.torberel.utils.XmlUtil;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * The templates on this computer: one folder per template in the templates folder (template.xml,
 * thumb.jpg, description.txt and the template's files), the user's groups of them (folder
 * "groups") and the groups a lab sends with its templates (folder "products", read as
 * XmlTemplateGroup).
 */
public class TemplateSource {

	private File folder = null;
	private TemplateGroup allTemplates = null;
	private ArrayList groups = null;

	public TemplateSource(File folder) {
		this.folder = folder;
		reload();
	}

	/** Reads the templates and the user's groups again. */
	public synchronized void reload() {
		allTemplates = new TemplateGroup();
		allTemplates.name = "All Templates";
		allTemplates.source = this;
		File[] dirs = folder.listFiles(new FileFilter() {
			public boolean accept(File f) {
				return f.isDirectory() && new File(f, Album.TEMPLATE_FILE).isFile();
			}
		});
		for (int i = 0; dirs != null && i < dirs.length; i++)
			allTemplates.addTemplate(dirs[i]);
		groups = new ArrayList();
		File[] files = new File(folder, "groups").listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			try {
				Document doc = XmlUtil.parse(files[i]);
				TemplateGroup group = new TemplateGroup();
				group.name = XmlUtil.getText(doc, "GroupName");
				group.source = this;
				group.file = files[i];
				NodeList items = doc.getElementsByTagName("DigitalTemplateThumb");
				for (int j = 0; j < items.getLength(); j++) {
					TemplateItem item = findTemplate(XmlUtil.getText((org.w3c.dom.Element) items.item(j)));
					if (item != null)
						group.templates.add(item);
				}
				groups.add(group);
			} catch (Exception e) {
				System.err.println("Could not read the template group " + files[i] + ": " + e);
			}
		}
	}

	/**
	 * A tile of the template whose folder is named dirName, or null. Each call gives a new tile, so
	 * that each panel shows its own.
	 */
	public TemplateItem findTemplate(String dirName) {
		TemplateItem item = allTemplates.getTemplate(dirName);
		return item == null ? null : new TemplateItem(item.getDirectory());
	}

	public File getFolder() {
		return folder;
	}

	public TemplateGroup getAllTemplatesGroup() {
		return allTemplates;
	}

	/** The user's groups (TemplateGroup); the list may be changed. */
	public ArrayList getTemplateGroups() {
		return groups;
	}

	/** A file for a new user group. */
	File newGroupFile() {
		File dir = new File(folder, "groups");
		dir.mkdirs();
		return new File(dir, "group" + System.currentTimeMillis() + ".xml");
	}

	/** The current lab's templates (those whose lid is the lab's id). */
	public TemplateGroup getDigitalProducts() {
		TemplateGroup group = new TemplateGroup();
		group.name = "All Digital Products";
		group.source = this;
		String labId = labId();
		for (Iterator it = allTemplates.getTemplates().iterator(); it.hasNext(); ) {
			TemplateItem item = (TemplateItem) it.next();
			if (labId != null && labId.equals(item.getLid()))
				group.templates.add(new TemplateItem(item.getDirectory()));
		}
		return group;
	}

	/** The groups of lab products the lab sent (XmlTemplateGroup), read from the folder "products". */
	public Collection getProductGroups() {
		ArrayList ret = new ArrayList();
		File[] files = new File(folder, "products").listFiles();
		if (files == null || ImageMain.session == null)
			return ret;
		for (int i = 0; i < files.length; i++) {
			if (!files[i].getName().toLowerCase().endsWith(".xml"))
				continue;
			try {
				ret.add(new XmlTemplateGroup(files[i], this));
			} catch (Exception e) {
				System.err.println("Could not read the product group " + files[i] + ": " + e);
			}
		}
		return ret;
	}

	private String labId() {
		if (ImageMain.session == null || ImageMain.session.getLab() == null)
			return null;
		return ImageMain.session.getLab().getId();
	}
}
