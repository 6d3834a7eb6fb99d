/*
 * Stand-in for org.jivesoftware.smack.util.MessageExtension, the app's custom message extension
 * (not in any Smack jar): a Smack 4.0.7 PacketExtension written as
 * <element xmlns="namespace">value</element>, value XML-escaped.
 */
package org.jivesoftware.smack.util;

import org.jivesoftware.smack.packet.PacketExtension;

public class MessageExtension implements PacketExtension {

	private final String element;
	private final String namespace;
	private final String value;

	public MessageExtension(String element, String namespace, String value) {
		this.element = element;
		this.namespace = namespace;
		this.value = value;
	}

	@Override
	public String getElementName() {
		return element;
	}

	@Override
	public String getNamespace() {
		return namespace;
	}

	@Override
	public CharSequence toXML() {
		XmlStringBuilder xml = new XmlStringBuilder(this);
		xml.rightAngelBracket();
		xml.escape(value == null ? "" : value);
		xml.closeElement(this);
		return xml;
	}
}
