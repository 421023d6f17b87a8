/*
 * Loads a template group from an XML file. The GroupName text becomes the group name, and the text
 * of each DigitalTemplateThumb element names a template. Each one is looked up in the given source
 * by base file name and kept only when its lab id equals the session lab's id.
 */
package com.torberel.client.labtemplates;

import com.torberel.client.ImageMain;
import com.torberel.client.album.flush.TemplateGroup;
import com.torberel.client.album.flush.TemplateItem;
import com.torberel.client.album.flush.TemplateSource;
import com.torberel.utils.AppSettings;
import com.torberel.utils.XmlUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class XmlTemplateGroup extends TemplateGroup {
	public XmlTemplateGroup (File file, TemplateSource source)
			throws IOException, ParserConfigurationException, SAXException {
		this.source = source;
		Document doc = XmlUtil.parse(file);
		name = XmlUtil.getText(doc, "GroupName");

		NodeList items = doc.getElementsByTagName("DigitalTemplateThumb");
		templates = new ArrayList<TemplateItem>();
		int count = items.getLength();
		String lid = ImageMain.session.getLab().getId();
		// A missing lab id becomes "-1", so equals has a non-null receiver and only items whose
		// lab id is "-1" are kept.
		if (lid==null) lid = "-1";
		for (int i = 0; i < count; i++) {
			Node itemNode = items.item(i);
			if (itemNode instanceof Element) {
				String text = XmlUtil.getText((Element) itemNode);
				File theFile = new File(AppSettings.getTemplatesFolder(), text);
				// Only the final name component is used, so "sub/a.xml" is looked up as "a.xml".
				TemplateItem item = this.source.findTemplate(theFile.getName());
				if (item != null && lid.equals(item.getLid())) {
					templates.add(item);
				}
			}
		}
		
		// file is set only after parsing has succeeded; a parse error throws before this line.
		this.file = file;
	}
}
