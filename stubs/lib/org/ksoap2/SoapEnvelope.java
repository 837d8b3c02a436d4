// Stand-in for ksoap2-android (org.ksoap2), which no registry serves: a small working SOAP 1.1
// client. The envelope writes the request XML and reads the first element of the reply's Body.
package org.ksoap2;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SoapEnvelope {

	public static final int VER11 = 110;

	public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

	public int version;
	/**
	 * Never written into the request here, unlike ksoap2, which puts it on the Envelope as its
	 * encodingStyle attribute.
	 */
	public String encodingStyle;
	public Object bodyOut;
	public Object bodyIn;

	public SoapEnvelope(int version) {
		this.version = version;
	}

	/** The complete request document. */
	public String write() {
		StringBuilder xml = new StringBuilder();
		xml.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		xml.append("<soap:Envelope xmlns:soap=\"").append(ENV).append("\">");
		xml.append("<soap:Body>");
		writeBody(xml);
		xml.append("</soap:Body></soap:Envelope>");
		return xml.toString();
	}

	/** Writes bodyOut; SoapSerializationEnvelope knows how. */
	protected void writeBody(StringBuilder xml) {
	}

	/** Reads a reply document; its Body's first element goes to parseBody. */
	public void parse(InputStream in) throws IOException {
		Document document;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			document = factory.newDocumentBuilder().parse(in);
		} catch (Exception e) {
			throw new IOException("Invalid SOAP reply: " + e.getMessage(), e);
		}
		Element body = firstChildElement(document.getDocumentElement(), "Body");
		if (body == null) {
			throw new IOException("SOAP reply has no Body");
		}
		Element first = firstChildElement(body, null);
		// A fault becomes a plain IOException carrying only the faultstring text, whereas ksoap2
		// keeps a SoapFault in bodyIn and getResponse throws it.
		if (first != null && "Fault".equals(localName(first))) {
			Element faultString = firstChildElement(first, "faultstring");
			throw new IOException("SOAP fault: "
					+ (faultString != null ? faultString.getTextContent() : ""));
		}
		parseBody(first);
	}

	protected void parseBody(Element first) {
		bodyIn = first;
	}

	protected static Element firstChildElement(Element parent, String localName) {
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node.getNodeType() == Node.ELEMENT_NODE
					&& (localName == null || localName.equals(localName(node)))) {
				return (Element) node;
			}
		}
		return null;
	}

	protected static String localName(Node node) {
		return node.getLocalName() != null ? node.getLocalName() : node.getNodeName();
	}

	protected static String escape(String text) {
		StringBuilder out = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '<':
				out.append("&lt;");
				break;
			case '>':
				out.append("&gt;");
				break;
			case '&':
				out.append("&amp;");
				break;
			case '"':
				out.append("&quot;");
				break;
			default:
				out.append(c);
			}
		}
		return out.toString();
	}
}
