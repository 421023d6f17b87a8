// A small XML-RPC client over plain java.net HTTP: builds a methodCall for the registration server,
// posts it and decodes the reply (a struct becomes a HashMap); a fault or refusal is an IOException.
package com.torberel.core.utils;

import com.torberel.client.webalbum.WebAlbumService;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class XmlRpcClient {
	/** The XML-RPC endpoint below the registration server's address. */
	public static final String ENDPOINT_PATH = "/xmlrpc";
	
	private static final int CONNECT_TIMEOUT = 10000;
	private static final int READ_TIMEOUT = 20000;
	
	/**
	 * @param secure whether the caller wants an encrypted connection; the registration address
	 *               setting (http or https) decides it.
	 */
	public XmlRpcClient(boolean secure) {
	}
	
	public String getServerUrl() {
		return WebAlbumService.getServerUrl() + ENDPOINT_PATH;
	}
	
	/** Builds the methodCall for the method with the document as its one (string) parameter. */
	public String createRequest(String method, Document param) {
		StringBuffer request = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		request.append("<methodCall><methodName>").append(escape(method)).append("</methodName><params>");
		if(param != null) {
			StringBuffer xml = new StringBuffer();
			writeXml(param.getDocumentElement(), xml);
			request.append("<param><value><string>").append(escape(xml.toString())).append("</string></value></param>");
		}
		request.append("</params></methodCall>\n");
		return request.toString();
	}
	
	/**
	 * Posts the request and returns the decoded reply value: a HashMap for a struct, an ArrayList
	 * for an array, String, Integer, Boolean or Double otherwise. Throws IOException when the
	 * server can't be reached, answers with an HTTP error, or answers with a fault.
	 */
	public Object execute(String request) throws IOException {
		URL url = new URL(getServerUrl());
		
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setConnectTimeout(CONNECT_TIMEOUT);
		connection.setReadTimeout(READ_TIMEOUT);
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
		try {
			OutputStream out = connection.getOutputStream();
			out.write(request.getBytes(StandardCharsets.UTF_8));
			out.close();
			
			int status = connection.getResponseCode();
			if(status != HttpURLConnection.HTTP_OK)
				throw new IOException("XML-RPC server answered HTTP " + status + " " + connection.getResponseMessage());
			
			InputStream in = connection.getInputStream();
			try {
				return parseResponse(in);
			} finally {
				in.close();
			}
		} finally {
			connection.disconnect();
		}
	}
	
	private static Object parseResponse(InputStream in) throws IOException {
		Document doc;
		try {
			doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
		} catch (Exception e) {
			throw new IOException("Unreadable XML-RPC reply: " + e, e);
		}
		
		Element root = doc.getDocumentElement();
		Element fault = firstChild(root, "fault");
		if(fault != null) {
			Object detail = decodeValue(firstChild(fault, "value"));
			if(detail instanceof HashMap) {
				HashMap<?, ?> faultStruct = (HashMap<?, ?>) detail;
				throw new IOException("XML-RPC fault " + faultStruct.get("faultCode") + ": " + faultStruct.get("faultString"));
			}
			throw new IOException("XML-RPC fault: " + detail);
		}
		
		Element param = firstChild(firstChild(root, "params"), "param");
		if(param == null)
			throw new IOException("XML-RPC reply without a value");
		return decodeValue(firstChild(param, "value"));
	}
	
	private static Object decodeValue(Element value) throws IOException {
		if(value == null)
			throw new IOException("XML-RPC reply without a value");
		Element typed = firstChild(value, null);
		if(typed == null)
			return text(value); // a value without a type element is a string
		
		String type = typed.getTagName();
		String text = text(typed).trim();
		try {
			if(type.equals("string"))
				return text(typed);
			if(type.equals("int") || type.equals("i4"))
				return Integer.valueOf(text);
			if(type.equals("boolean"))
				return Boolean.valueOf(text.equals("1"));
			if(type.equals("double"))
				return Double.valueOf(text);
			if(type.equals("struct")) {
				HashMap<String, Object> struct = new HashMap<String, Object>();
				for(Node n = typed.getFirstChild(); n != null; n = n.getNextSibling()) {
					if(n instanceof Element && ((Element) n).getTagName().equals("member")) {
						Element member = (Element) n;
						struct.put(text(firstChild(member, "name")).trim(), decodeValue(firstChild(member, "value")));
					}
				}
				return struct;
			}
			if(type.equals("array")) {
				ArrayList<Object> array = new ArrayList<Object>();
				Element data = firstChild(typed, "data");
				for(Node n = data==null ? null : data.getFirstChild(); n != null; n = n.getNextSibling()) {
					if(n instanceof Element && ((Element) n).getTagName().equals("value"))
						array.add(decodeValue((Element) n));
				}
				return array;
			}
		} catch (NumberFormatException e) {
			throw new IOException("Bad XML-RPC " + type + " value: " + text);
		}
		return text; // dateTime.iso8601, base64: kept as their text
	}
	
	/** The first child element with the tag (any tag for null), or null. */
	private static Element firstChild(Element parent, String tag) {
		if(parent == null)
			return null;
		for(Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if(n instanceof Element && (tag == null || ((Element) n).getTagName().equals(tag)))
				return (Element) n;
		}
		return null;
	}
	
	/** The text inside an element (DOM level 2: Crimson has no getTextContent). */
	private static String text(Element element) {
		if(element == null)
			return "";
		StringBuffer text = new StringBuffer();
		for(Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
			if(n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE)
				text.append(n.getNodeValue());
			else if(n instanceof Element)
				text.append(text((Element) n));
		}
		return text.toString();
	}
	
	/** Writes the document's elements, attributes and text (DOM level 2 only, so any DOM, Crimson's too). */
	private static void writeXml(Element element, StringBuffer out) {
		out.append('<').append(element.getTagName());
		NamedNodeMap attributes = element.getAttributes();
		for(int i=0; i<attributes.getLength(); i++) {
			Node attribute = attributes.item(i);
			out.append(' ').append(attribute.getNodeName()).append("=\"").append(escape(attribute.getNodeValue()).replace("\"", "&quot;")).append('"');
		}
		out.append('>');
		for(Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
			if(n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE)
				out.append(escape(n.getNodeValue()));
			else if(n instanceof Element)
				writeXml((Element) n, out);
		}
		out.append("</").append(element.getTagName()).append('>');
	}
	
	private static String escape(String s) {
		StringBuffer out = new StringBuffer(s.length());
		for(int i=0; i<s.length(); i++) {
			char c = s.charAt(i);
			if(c == '&')
				out.append("&amp;");
			else if(c == '<')
				out.append("&lt;");
			else if(c == '>')
				out.append("&gt;");
			else
				out.append(c);
		}
		return out.toString();
	}
}
