package com.torberel.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.apache.crimson.jaxp.DocumentBuilderFactoryImpl;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * XML helpers. Documents are parsed and created through Crimson's JAXP factory, so they are
 * Crimson XmlDocuments that the code can write with XmlDocument.write.
 */
public class XmlUtil {

	private static DocumentBuilder newBuilder() throws ParserConfigurationException {
		return new DocumentBuilderFactoryImpl().newDocumentBuilder();
	}

	public static Document newDocument() throws ParserConfigurationException {
		return newBuilder().newDocument();
	}

	public static Document parse(File file) throws ParserConfigurationException, SAXException, IOException {
		return newBuilder().parse(file);
	}

	/**
	 * The text of an element: its text and CDATA children joined, "" when it has none; null for
	 * no element.
	 */
	public static String getText(Element element) {
		if (element == null) return null;
		StringBuffer text = new StringBuffer();
		for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE)
				text.append(n.getNodeValue());
		}
		return text.toString();
	}

	/** The text of the first element named tag in the document, or null when there is none. */
	public static String getText(Document doc, String tag) {
		return getText((Element) doc.getElementsByTagName(tag).item(0));
	}

	/** The text of the first element named tag inside element, or null when there is none. */
	public static String readValue(Element element, String tag) {
		return getText((Element) element.getElementsByTagName(tag).item(0));
	}

	/** The text of the first child element named tag, or null when there is none. */
	public static String getChildText(Element parent, String tag) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE && tag.equals(n.getNodeName()))
				return getText((Element) n);
		}
		return null;
	}

	/** The value of an attribute, or null when the element does not have it. */
	public static String getAttribute(Element element, String name) {
		Attr attribute = element.getAttributeNode(name);
		return (attribute == null ? null : attribute.getValue());
	}

	/**
	 * A new element named tag holding value.toString() as its text; empty for a null value.
	 */
	public static Element createTextElement(Document doc, String tag, Object value) {
		Element element = doc.createElement(tag);
		if (value != null) element.appendChild(doc.createTextNode(value.toString()));
		return element;
	}

	/** Adds one text element per map entry to parent, named after the key. */
	public static void appendMapEntries(Document doc, Element parent, Map map) {
		for (Iterator i = map.entrySet().iterator(); i.hasNext();) {
			Map.Entry entry = (Map.Entry) i.next();
			parent.appendChild(createTextElement(doc, String.valueOf(entry.getKey()), entry.getValue()));
		}
	}

	/**
	 * Writes an XML file element by element, as SAX events (text is escaped): the album pages'
	 * files. endDocument closes the file.
	 */
	public static class SaxOut {
		private static final char[] NEW_LINE = { '\n' };
		private OutputStream stream = null;
		private TransformerHandler out = null;

		public SaxOut(File file) throws IOException, SAXException {
			try {
				out = ((SAXTransformerFactory) TransformerFactory.newInstance()).newTransformerHandler();
			} catch (TransformerConfigurationException e) {
				throw new SAXException(e);
			}
			stream = new FileOutputStream(file);
			out.setResult(new StreamResult(stream));
		}

		public void startDocument() throws SAXException {
			out.startDocument();
		}

		public void startElement(String name, Attributes attributes) throws SAXException {
			out.startElement("", name, name, attributes == null ? new AttributesImpl() : attributes);
		}

		public void endElement(String name) throws SAXException {
			out.endElement("", name, name);
		}

		public void newLine() throws SAXException {
			out.characters(NEW_LINE, 0, NEW_LINE.length);
		}

		/** An element holding only the text, on a line of its own. */
		public void writeElement(String name, Attributes attributes, String text) throws SAXException {
			startElement(name, attributes);
			if (text != null) out.characters(text.toCharArray(), 0, text.length());
			endElement(name);
			newLine();
		}

		public void endDocument() throws IOException, SAXException {
			try {
				out.endDocument();
			} finally {
				stream.close();
			}
		}
	}
}
