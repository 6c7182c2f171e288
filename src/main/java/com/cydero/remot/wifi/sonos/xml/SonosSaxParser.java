/*
 * Parses an XML stream through XMLHelper into a tree of SonosNode objects and returns the
 * outermost element. A null stream leaves nothing parsed and returns null. Any failure, including
 * the RuntimeException XMLHelper throws, is rethrown as ParserException.
 */
package com.cydero.remot.wifi.sonos.xml;

import java.io.InputStream;

import org.cybergarage.xml.Parser;
import org.cybergarage.xml.ParserException;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SonosSaxParser extends Parser {

	@Override
	public SonosNode parse(InputStream inStream) throws ParserException {
		try {
			GenericContentHandler handler = new GenericContentHandler();

			XMLHelper.parseXML(inStream, handler);

			return handler.doc;
		} catch (Exception e) {
			throw new ParserException(e);
		}
	}

	/**
	 * root is the currently open element: each start tag adds a child under it and descends, and
	 * each end tag climbs back to its parent.
	 */
	private static class GenericContentHandler extends DefaultHandler {
		private SonosNode doc;
		private SonosNode root;

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			// localName is filled because XMLHelper's factory is namespace aware; attribute names
			// are local too, so prefixes are dropped.
			SonosNode child = new SonosNode(localName);

			if (this.root != null) {
				this.root.addNode(child);
			}

			int al = attributes.getLength();
			for (int i = 0; i < al; ++i) {
				child.addAttribute(attributes.getLocalName(i), attributes.getValue(i));
			}

			root = child;
			if (doc == null) {
				doc = root;
			}
		}

		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			// Every parent was created here as a SonosNode, so the cast in getParentNode holds;
			// after the outermost element root is null.
			root = root.getParentNode();
		}

		@Override
		public void characters(char[] ch, int start, int length) throws SAXException {
			// Text, including whitespace between tags, goes to the open element, and one text run
			// may arrive split across several calls.
			root.addValue(ch, start, length);
		}

	}

}
