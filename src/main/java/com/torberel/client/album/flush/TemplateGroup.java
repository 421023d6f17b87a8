package com.torberel.client.album.flush;

import com.torberel.utils.XmlUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.crimson.tree.XmlDocument;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A named list of templates (TemplateItem). The user's groups are kept each in a file of the
 * templates folder, in the format XmlTemplateGroup reads: GroupName and one DigitalTemplateThumb
 * per template naming its folder.
 */
public class TemplateGroup {

	protected String name = null;
	protected ArrayList templates = new ArrayList();
	protected TemplateSource source = null;
	/** The group's file; null for groups that are not saved (all templates, lab products). */
	protected File file = null;

	public TemplateGroup() {
	}

	/** A new, empty user group, saved at once beside the other groups of allTemplates' source. */
	public TemplateGroup(String name, TemplateGroup allTemplates) throws IOException, ParserConfigurationException {
		this.name = name;
		this.source = allTemplates.source;
		this.file = source.newGroupFile();
		save();
	}

	public ArrayList getTemplates() {
		return templates;
	}

	/** Adds the templates not in the group yet, and saves it. */
	public void addTemplates(Object[] items) throws IOException, ParserConfigurationException {
		for (int i = 0; i < items.length; i++) {
			if (items[i] != null && !templates.contains(items[i]))
				templates.add(items[i]);
		}
		save();
	}

	public void removeTemplates(Object[] items) throws IOException, ParserConfigurationException {
		for (int i = 0; i < items.length; i++)
			templates.remove(items[i]);
		save();
	}

	/** Makes a template of the folder dir and adds it (the group of all templates). */
	public TemplateItem addTemplate(File dir) {
		TemplateItem item = new TemplateItem(dir);
		templates.add(item);
		return item;
	}

	/** The template whose folder is named dirName, or null. */
	public TemplateItem getTemplate(String dirName) {
		for (Iterator it = templates.iterator(); it.hasNext(); ) {
			TemplateItem item = (TemplateItem) it.next();
			if (item.getDirectory().getName().equals(dirName))
				return item;
		}
		return null;
	}

	/** Removes the group's file. */
	public void delete() {
		if (file != null)
			file.delete();
	}

	public String getName() {
		return name;
	}

	public String toString() {
		return name;
	}

	/** Writes the group to its file, if it has one. */
	protected void save() throws IOException, ParserConfigurationException {
		if (file == null)
			return;
		Document doc = XmlUtil.newDocument();
		Element root = doc.createElement("TemplateGroup");
		doc.appendChild(root);
		root.appendChild(XmlUtil.createTextElement(doc, "GroupName", name));
		for (Iterator it = templates.iterator(); it.hasNext(); )
			root.appendChild(XmlUtil.createTextElement(doc, "DigitalTemplateThumb",
					((TemplateItem) it.next()).getDirectory().getName()));
		file.getParentFile().mkdirs();
		OutputStream out = new FileOutputStream(file);
		try {
			((XmlDocument) doc).write(out);
		} finally {
			out.close();
		}
	}
}
