package com.torberel.utils;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.InputSource;

/**
 * Crimson's JAXP factory, so parsed and built documents stay Crimson XmlDocuments that the code
 * can write, with the JAXP 1.3 feature calls that LabRegistry makes. Crimson's own factory has no
 * setFeature. The features that turn off external entities and DTDs are honoured by resolving
 * every external entity to nothing. Registered in META-INF/services.
 */
public class CrimsonDocumentBuilderFactory extends org.apache.crimson.jaxp.DocumentBuilderFactoryImpl {

	private final Map features = new HashMap();

	public void setFeature(String name, boolean value) throws ParserConfigurationException {
		if (!name.startsWith("http://xml.org/sax/features/external-") && !name.endsWith("/load-external-dtd"))
			throw new ParserConfigurationException("Feature not supported: " + name);
		features.put(name, Boolean.valueOf(value));
	}

	public boolean getFeature(String name) throws ParserConfigurationException {
		Boolean value = (Boolean) features.get(name);
		return value == null || value.booleanValue();
	}

	public DocumentBuilder newDocumentBuilder() throws ParserConfigurationException {
		DocumentBuilder builder = super.newDocumentBuilder();
		if (features.containsValue(Boolean.FALSE))
			builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
		return builder;
	}
}
