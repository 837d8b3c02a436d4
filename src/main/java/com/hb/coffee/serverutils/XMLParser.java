/*
 * Turns a SOAP reply string into a DOM document and pulls element text out of it, with both steps
 * degrading to empty results instead of failing. Callers parse once with getDomElement, then read
 * fields with getValue on elements taken from that document.
 */
package com.hb.coffee.serverutils;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import com.hb.coffee.utils.Log;

/**
 * Reads ePay's SOAP replies.
 */
public class XMLParser {

	/** The parsed document; an empty one when the XML cannot be read, never null. */
	public Document getDomElement(String xml) {
		try {
			DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			try {
				// A null string becomes "", which fails to parse and so ends in the empty document
				// below.
				return builder.parse(new InputSource(new StringReader(xml == null ? "" : xml)));
			} catch (Exception e) {
				Log.e("XMLParser", "Invalid XML: " + e.getMessage());
				return builder.newDocument();
			}
		} catch (Exception e) {
			// Only a failure to create the parser itself escapes, rethrown unchecked.
			throw new IllegalStateException(e);
		}
	}

	/** Text of the first element named tag inside item; "" when there is none. */
	public String getValue(Element item, String tag) {
		if (item == null) {
			return "";
		}
		// The search covers all descendants, not just direct children, in document order, so the
		// first match may be nested deeper.
		NodeList nodes = item.getElementsByTagName(tag);
		if (nodes.getLength() == 0) {
			return "";
		}
		String text = nodes.item(0).getTextContent();
		return text == null ? "" : text;
	}
}
