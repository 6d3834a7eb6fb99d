/*
 * Stand-in: the Smack 4.0.7 extension provider for the app's MessageExtension (no Smack jar has
 * one). Parses <name xmlns="name">value</name> into a MessageExtension, so incoming messages carry
 * MessageExtension objects where MessageListener casts them.
 */
package org.jivesoftware.smack.util;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.xmlpull.v1.XmlPullParser;

public class MessageExtensionProvider implements PacketExtensionProvider {

	/** The extensions the app's messages carry; each uses its name as its namespace. */
	private static final String[] NAMES = {"msgType", "chatType", "itemType", "size", "groupId", "uid",
			"detailId", "state", "sendTime"};

	/** Registers the provider with Smack for every name above (element and namespace alike). */
	public static void register() {
		MessageExtensionProvider provider = new MessageExtensionProvider();
		for (String name : NAMES) {
			ProviderManager.addExtensionProvider(name, name, provider);
		}
	}

	/** Called at the element's start tag; leaves the parser at its end tag. */
	@Override
	public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
		String element = parser.getName();
		String namespace = parser.getNamespace();
		int depth = parser.getDepth();
		StringBuilder text = new StringBuilder();
		while (true) {
			int event = parser.next();
			if (event == XmlPullParser.TEXT) {
				if (parser.getDepth() == depth) text.append(parser.getText());
			} else if (event == XmlPullParser.END_TAG && parser.getDepth() == depth) {
				break;
			} else if (event == XmlPullParser.END_DOCUMENT) {
				break;
			}
		}
		return new MessageExtension(element, namespace, text.toString());
	}
}
