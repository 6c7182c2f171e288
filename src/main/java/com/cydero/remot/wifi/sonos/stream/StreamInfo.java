/*
 * Holds one DIDL-Lite entry and converts it in both directions. parseList reads the direct
 * children of a document's root into StreamInfo objects through fromElement, and getURIMetadata
 * writes one object back out as a single-entry document with its text escaped. parse is parseList
 * keeping only the first entry. Only provider and the album art URI can be set after parsing; the
 * other fields come only from parsing.
 */
package com.cydero.remot.wifi.sonos.stream;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * One entry of a DIDL-Lite listing (a track, or a container such as a playlist or a folder) as a
 * zone player's ContentDirectory and AVTransport hand it out.
 */
public class StreamInfo {

    private String id;
    private String parentId;
    private String title;
    private String artist;
    private String album;
    private String albumArtUri;
    private String uri;
    private String upnpClass;
    private boolean container;
    /**
     * Parsing never sets this; it stays null until setProvider.
     */
    private Class<? extends StreamProvider> provider;

    public StreamInfo() {
    }

    /** The first item or container of a DIDL-Lite document, or null when it holds none. */
    public static StreamInfo parse(String didl) {
        List<StreamInfo> list = parseList(didl);
        return list.isEmpty() ? null : list.get(0);
    }

    /** Every item and container of a DIDL-Lite document, in order. Unreadable text gives none. */
    public static List<StreamInfo> parseList(String didl) {
        List<StreamInfo> list = new ArrayList<StreamInfo>();
        // "NOT_IMPLEMENTED" is treated like an empty answer instead of being handed to the XML
        // parser.
        if (didl == null || didl.length() == 0 || "NOT_IMPLEMENTED".equals(didl)) {
            return list;
        }
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Namespace awareness makes getLocalName return "title" for dc:title, so fields match
            // whatever prefix the document uses.
            factory.setNamespaceAware(true);
            Document doc = factory.newDocumentBuilder().parse(new InputSource(new StringReader(didl)));
            NodeList children = doc.getDocumentElement().getChildNodes();
            // Only the root's direct children are read, so entries nested deeper are not listed.
            for (int i = 0; i < children.getLength(); i++) {
                Node node = children.item(i);
                if (node instanceof Element) {
                    String name = localName(node);
                    if ("item".equals(name) || "container".equals(name)) {
                        list.add(fromElement((Element) node, "container".equals(name)));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    private static StreamInfo fromElement(Element element, boolean container) {
        StreamInfo info = new StreamInfo();
        info.container = container;
        // getAttribute gives an empty string, not null, for a missing id or parentID.
        info.id = element.getAttribute("id");
        info.parentId = element.getAttribute("parentID");
        NodeList fields = element.getChildNodes();
        for (int i = 0; i < fields.getLength(); i++) {
            Node field = fields.item(i);
            if (!(field instanceof Element)) continue;
            String text = field.getTextContent();
            // Fields are matched by local name. A repeated field such as a second res overwrites
            // the first, so the last one wins, and unknown fields are skipped.
            switch (localName(field)) {
                case "title": info.title = text; break;
                case "creator": info.artist = text; break;
                case "album": info.album = text; break;
                case "albumArtURI": info.albumArtUri = text; break;
                case "res": info.uri = text; break;
                case "class": info.upnpClass = text; break;
                default: break;
            }
        }
        return info;
    }

    private static String localName(Node node) {
        // getLocalName is null for nodes built without namespace support, so the full node name is
        // the fallback.
        return node.getLocalName() != null ? node.getLocalName() : node.getNodeName();
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    public String getAlbumArtUri() {
        return albumArtUri;
    }

    public void setAlbumArtUri(String albumArtUri) {
        this.albumArtUri = albumArtUri;
    }

    public boolean isContainer() {
        return container;
    }

    /** An item of a music track or of an audio broadcast. */
    public boolean isTrack() {
        // For example, "object.item.audioItem.musicTrack" gives true and
        // "object.container.playlistContainer" gives false; a null class or a container is never a
        // track.
        return !container && upnpClass != null && upnpClass.startsWith("object.item");
    }

    /** The resource URI, to be played or queued. */
    public String getEncodedUri() {
        return uri;
    }

    public Class<? extends StreamProvider> getProvider() {
        return provider;
    }

    public void setProvider(Class<? extends StreamProvider> provider) {
        this.provider = provider;
    }

    /** This entry alone as a DIDL-Lite document, the metadata sent along with its URI. */
    public String getURIMetadata() {
        // The tag follows the container flag, so the entry is written back as the kind it was
        // parsed as; restricted is always written as true.
        String tag = container ? "container" : "item";
        StringBuilder sb = new StringBuilder("<DIDL-Lite xmlns:dc=\"http://purl.org/dc/elements/1.1/\""
                + " xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\""
                + " xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\">");
        sb.append('<').append(tag).append(" id=\"").append(escape(id)).append("\" parentID=\"")
                .append(escape(parentId)).append("\" restricted=\"true\">");
        append(sb, "dc:title", title);
        append(sb, "dc:creator", artist);
        append(sb, "upnp:album", album);
        append(sb, "upnp:albumArtURI", albumArtUri);
        append(sb, "upnp:class", upnpClass);
        append(sb, "res", uri);
        sb.append("</").append(tag).append("></DIDL-Lite>");
        return sb.toString();
    }

    private static void append(StringBuilder sb, String tag, String value) {
        // Null fields are left out entirely, whereas a null id or parentID becomes an empty
        // attribute through escape.
        if (value != null) {
            sb.append('<').append(tag).append('>').append(escape(value)).append("</").append(tag).append('>');
        }
    }

    private static String escape(String s) {
        if (s == null) return "";
        // The & must be replaced first, or the & of each new &lt; would itself become &amp;. For
        // example, A&B <x> becomes A&amp;B &lt;x&gt;.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    @Override
    public String toString() {
        return title + " (" + id + ")";
    }
}
