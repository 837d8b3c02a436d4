// Stand-in for ksoap2-android (org.ksoap2.serialization), which no registry serves: writes the
// outgoing SoapObject as <name xmlns="namespace"><property>value</property>...</name> and reads the
// reply's first Body element back into a SoapObject of its child elements' texts.
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SoapSerializationEnvelope extends SoapEnvelope {

	/**
	 * Never read here; in ksoap2 this flag changes how the request elements are written.
	 */
	public boolean dotNet;

	public SoapSerializationEnvelope(int version) {
		super(version);
	}

	public void setOutputSoapObject(Object soapObject) {
		bodyOut = soapObject;
	}

	/** The first property of the reply, or null when it has none. */
	public Object getResponse() {
		if (bodyIn instanceof SoapObject) {
			SoapObject reply = (SoapObject) bodyIn;
			if (!reply.propertyValues.isEmpty()) {
				return reply.propertyValues.get(0);
			}
		}
		return null;
	}

	@Override
	protected void writeBody(StringBuilder xml) {
		if (!(bodyOut instanceof SoapObject)) {
			return;
		}
		SoapObject request = (SoapObject) bodyOut;
		xml.append('<').append(request.name);
		if (request.namespace != null) {
			xml.append(" xmlns=\"").append(escape(request.namespace)).append('"');
		}
		xml.append('>');
		for (int i = 0; i < request.propertyNames.size(); i++) {
			String property = request.propertyNames.get(i);
			Object value = request.propertyValues.get(i);
			xml.append('<').append(property).append('>');
			if (value != null) {
				xml.append(escape(value.toString()));
			}
			xml.append("</").append(property).append('>');
		}
		xml.append("</").append(request.name).append('>');
	}

	@Override
	protected void parseBody(Element first) {
		if (first == null) {
			bodyIn = null;
			return;
		}
		SoapObject reply = new SoapObject(first.getNamespaceURI(), localName(first));
		for (Node node = first.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				// Values are plain strings and nested elements collapse to their text, whereas
				// ksoap2 gives SoapPrimitive values and nested SoapObjects.
				reply.addProperty(localName(node), node.getTextContent());
			}
		}
		bodyIn = reply;
	}
}
