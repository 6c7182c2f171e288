package com.cydero.remot.wifi.util;

import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Helper class to parse xml and fix xml files.
 */
public class XMLHelper {

	/**
	 * This function aims to fix standalone ampersands in XML data, leaving
	 * ampersands that start an entity reference untouched.
	 * 
	 * @param xmlData Input xml data
	 * @return xmlData with amperand fixed.
	 */
	public static String escapeNonEntityAmpersands(String xmlData) {
		// Example: "a & b &amp; c" becomes "a &amp; b &amp; c". A numeric reference such as
		// "&#38;" is escaped because '#' is not a letter.
		String ret = null;

		if (xmlData == null) {
			return null;
		}

		StringBuilder outBuf = new StringBuilder();
		int inLength = xmlData.length();
		char[] cArr = xmlData.toCharArray();

		for (int i = 0; i < inLength; i++) {
			if (cArr[i] == '&') {
				/*
				 * Do a lookahead over letters until a semicolon is reached.
				 * If the letters after the ampersand are terminated by a
				 * semicolon, the ampersand is not escaped.
				 */

				// jump to first char after '&'
				int j = i + 1;

				// Allows up to five letters before the ';', e.g. "&quot;" and "&apos;" are kept,
				// while "&hellip;" (six letters) is escaped.
				int toIndex = Math.min(i + 6, inLength);

				// Scan at most five characters after '&', stopping at the
				// first semicolon or non-letter.
				for (; j < toIndex; j++) {
					if (cArr[j] == ';' || !Character.isLetter(cArr[j])) {
						break;
					}
				}

				// The bound check covers '&' as the last character, e.g. "a&" leaves j equal to
				// inLength.
				if (j < inLength && cArr[j] == ';') {
					outBuf.append("&");
				} else {
					outBuf.append("&amp;");
				}
			} else {
				outBuf.append(cArr[i]);
			}
		}

		ret = outBuf.toString();

		return ret;

	}

	/**
	 * Preconfigured once; each parseXML call creates its own parser from it.
	 */
	private static final SAXParserFactory spf = SAXParserFactory.newInstance();
	static {
		spf.setNamespaceAware(true);
		// Do not resolve external entities
		try {
			// If the parser lacks either feature, the exception is swallowed and it keeps its
			// default entity handling.
			spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (Exception e) {
			// feature not supported by this parser
		}
	}

	/**
	 * A null stream does nothing. Bytes are decoded as UTF-8, and any parse error is rethrown as
	 * RuntimeException.
	 */
	public static void parseXML(InputStream xmlGuts, ContentHandler contentHandler) {
		if (xmlGuts != null) {

			try {

				SAXParser sp = spf.newSAXParser();
				XMLReader xr = sp.getXMLReader();
				xr.setContentHandler(contentHandler);
				InputSource isrc = new InputSource(xmlGuts);
				isrc.setEncoding("UTF-8");
				xr.parse(isrc);
			} catch (Exception e) {

				throw new RuntimeException("Unable to parse xml", e);

			}

		}
	}

	public static void parseXML(String xmlData, ContentHandler contentHandler) {
		// null or the literal "NOT_IMPLEMENTED" does nothing, and the handler gets no events.
		if (xmlData != null && !"NOT_IMPLEMENTED".equals(xmlData)) {

			try {

				SAXParser sp = spf.newSAXParser();
				XMLReader xr = sp.getXMLReader();
				xr.setContentHandler(contentHandler);
				InputSource isrc = new InputSource(new StringReader(xmlData));
				xr.parse(isrc);
			} catch (Exception e) {

				// The exception message carries the whole XML text.
				throw new RuntimeException("Unable to parse xml: " + xmlData, e);

			}

		}
	}

	/**
	 * A 4xx or 5xx status makes getInputStream() throw, which surfaces here as a RuntimeException.
	 */
	public static void parseXML(URL location,
			ContentHandler contentHandler) {
		String host = location.getHost();

		try {
			HttpURLConnection urlCon = (HttpURLConnection)location.openConnection();
			urlCon.setRequestMethod("GET");
			urlCon.setRequestProperty("Content-Length", "0");
			if (host != null) {
				urlCon.setRequestProperty("Host", host);
			}
			InputStream urlIn = urlCon.getInputStream();
			try {
				parseXML(urlIn, contentHandler);
			} finally {
				urlIn.close();
				urlCon.disconnect();
			}
		} catch (Exception e) {

			throw new RuntimeException("Unable to parse xml: " + location, e);

		}
	}
}
