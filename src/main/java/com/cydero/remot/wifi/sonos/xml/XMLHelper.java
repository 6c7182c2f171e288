package com.cydero.remot.wifi.sonos.xml;

import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class XMLHelper {

    /**
     * One factory is shared, and a new parser is created per call.
     */
    private static final SAXParserFactory spf = SAXParserFactory.newInstance();

    static {
        spf.setNamespaceAware(true);
        // Do not resolve external entities; not every parser supports these features
        try {
            spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        } catch (Exception ignored) {
        }
        try {
            spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (Exception ignored) {
        }
    }

    /**
     * Escapes every ampersand that does not start an entity reference, i.e.
     * that is not followed by up to five letters and a semicolon.
     *
     * @param xmlData The xml data to process
     * @return The input xml data where all ampersands are properly escaped
     */
    public static String escapeNonEntityAmpersands(String xmlData) {
        if (xmlData == null) {
            return null;
        }

        final StringBuilder outBuf = new StringBuilder();
        final int inLength = xmlData.length();
        final char[] in = xmlData.toCharArray();

        // The letters after an ampersand are scanned but not consumed. They are copied in later
        // iterations.
        for (int i = 0; i < inLength; ++i) {
            // try to detect ampersands and process them
            if (in[i] == '&') {
                int offset = i + 1;
                // Up to five letters may follow the ampersand. "&abcde;" is kept, while "&abcdef;"
                // and "&#38;" become "&amp;..." because a '#' is not a letter.
                int limit = i + 6;
                if (limit > inLength) {
                    limit = inLength;
                }

                while ((offset < limit) && (in[offset] != ';') && Character.isLetter(in[offset])) {
                    ++offset;
                }

                // Input such as "a & b" or a trailing "&" is escaped. "&amp;" passes unchanged.
                if (offset >= inLength || in[offset] != ';') {
                    outBuf.append("&amp;");
                } else {
                    outBuf.append("&");
                }
            } else {
                outBuf.append(in[i]);
            }
        }

        return outBuf.toString();
    }

    public static void parseXML(InputStream inputStream, ContentHandler handler) {
        // A null stream sends no events to the handler.
        if (inputStream != null) {
            try {
                // Force the input to be read as UTF-8
                SAXParser parser = spf.newSAXParser();
                XMLReader reader = parser.getXMLReader();
                reader.setContentHandler(handler);
                InputSource in = new InputSource(inputStream);
                // This overrides any encoding named in the XML declaration.
                in.setEncoding("UTF-8");
                reader.parse(in);
            } catch (Exception e) {
                // Any parse or configuration failure is wrapped in a RuntimeException.
                throw new RuntimeException("Unable to parse xml", e);
            }
        }
    }

    public static void parseXML(String inputStream, ContentHandler handler) {
        // The sentinel "NOT_IMPLEMENTED" and null are silently skipped.
        if (inputStream != null && !("NOT_IMPLEMENTED".equals(inputStream))) {
            try {
                SAXParser parser = spf.newSAXParser();
                XMLReader reader = parser.getXMLReader();
                reader.setContentHandler(handler);
                // No encoding is set, because a string is already decoded.
                InputSource in = new InputSource(new StringReader(inputStream));
                reader.parse(in);
            } catch (Exception e) {
                // The message includes the whole input.
                throw new RuntimeException("Unable to parse xml: " + inputStream, e);
            }
        }
    }
}
