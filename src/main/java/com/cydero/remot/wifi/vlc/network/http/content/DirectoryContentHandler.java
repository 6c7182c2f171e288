/*
 * Parses a JSON directory listing into a Directory by reading the whole body as a tree and mapping
 * only its top-level "element" field. Malformed JSON is printed and yields null, other I/O errors
 * are rethrown, and the stream is closed either way.
 */
package com.cydero.remot.wifi.vlc.network.http.content;

import com.cydero.remot.wifi.vlc.model.Directory;
import com.cydero.remot.wifi.vlc.model.File;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.type.TypeReference;
import org.xml.sax.Attributes;

public class DirectoryContentHandler extends JsonContentHandler<Directory> {

	public static final String NODE_ELEMENT = "element";


	private File createFile(Attributes attributes) {

		String type = attributes.getValue("", "type");
		String sizeAtr = attributes.getValue("", "size");
		Long size = null;
		if (sizeAtr != null) {
			try {
				if (!sizeAtr.equals("unknown")) {
					size = Long.parseLong(sizeAtr);
				}
			} catch (NumberFormatException e) {
				// Nothing to do
			}
		}
		String date = attributes.getValue("", "date");
		String path = attributes.getValue("", "path");
		String name = attributes.getValue("", "name");
		String extension = attributes.getValue("", "extension");

		return new File(type, size, date, path, name, extension);
	}


	@Override
	protected Directory parse(URLConnection connection) throws IOException {
		InputStream inputStream = connection.getInputStream();
		Directory directory = null;
		try {
			JsonNode root = mapper.readTree(inputStream);
			// The listing is taken from the top-level "element" field, not from the root object.
			directory = mapper.readValue(root.path(NODE_ELEMENT), new TypeReference<Directory>() {});
		} catch (JsonParseException e) {
			e.printStackTrace();
		} catch (JsonMappingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} finally {
			inputStream.close();
		}
		// Null means the JSON could not be parsed or mapped; unlike the base parse, this override
		// does not call handleEmptyResponse.
		return directory;
	}

	@Override
	protected Class<Directory> getTargetClass() {
		return Directory.class;
	}

	@Override
	public Directory getContent(URLConnection connection) throws IOException {
		return parse(connection);
	}

}
