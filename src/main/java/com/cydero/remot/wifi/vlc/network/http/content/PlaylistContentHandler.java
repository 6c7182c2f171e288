package com.cydero.remot.wifi.vlc.network.http.content;

import com.cydero.remot.wifi.vlc.model.Playlist;
import com.cydero.remot.wifi.vlc.model.Track;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLConnection;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;

public class PlaylistContentHandler extends JsonContentHandler<Playlist> {

	public static final String NODE_CHILDREN = "children";

	public static final String NODE_CURRENT = "current";
	public static final String NODE_DURATION = "duration";
	public static final String NODE_ID = "id";
	public static final String NODE_NAME = "name";
	public static final String NODE_TYPE = "type";
	public static final String NODE_URI = "uri";

	public static final String TRACK_URI_VLC_NOP = "vlc://nop";

	public static final String TYPE_LEAF = "leaf";
	public static final String TYPE_NODE = "node";

	/**
	 * Returned when no "node" element was found, for example after malformed JSON. Being static,
	 * the same instance is shared by every handler.
	 */
	private static final Playlist EMPTY_PLAYLIST = new Playlist(1, "Undefined");

	private Playlist root;


	/**
	 * Creates an object of the playlist recursively.
	 *
	 * @param node   The current node in json
	 * @param parent The parent of the current node
	 */
	private void createPlaylist(JsonNode node, Playlist parent) {
		// A missing type reads as "", so elements that are neither "node" nor "leaf" are skipped
		// together with their children.
		String type = node.path(NODE_TYPE).asText();


		if (TYPE_NODE.equals(type)) {

			// The id defaults to 0 when absent; the name is null when absent or not a text value.
			Playlist playlist = new Playlist(node.path(NODE_ID).asInt(), node.path(NODE_NAME).getTextValue());

			if (root == null) {
				root = playlist;
			} else {
				parent.add(playlist);
			}

			JsonNode children = node.path(NODE_CHILDREN);
			// Children are visited in array order, so playlist order follows the JSON.
			if (!children.isMissingNode() && children.isArray()) {

				for (JsonNode jsonNode : children) {
					createPlaylist(jsonNode, playlist);
				}
			}
		} else if (TYPE_LEAF.equals(type)) {
			Track track = createTrack(node);

			if (!TRACK_URI_VLC_NOP.equals(track.getUri())) {
				parent.add(track);
			}
		}
	}

	/**
	 * Extracts the track details from the json and save them into track obj.
	 *
	 * @param jsonTrack The json track to extract the details from.
	 * @return The track obj that represents the provided json track.
	 *
	 */
	private static Track createTrack(JsonNode jsonTrack) {

		Track track = new Track();
		track.setId(jsonTrack.path(NODE_ID).asInt());
		// Only the text "current" marks the track, as in "current":"current". A missing field
		// reads as "" and gives false.
		boolean current = NODE_CURRENT.equals(jsonTrack.path(NODE_CURRENT).asText());
		track.setCurrent(current);
		track.setUri(jsonTrack.path(NODE_URI).asText());
		track.setName(jsonTrack.path(NODE_NAME).asText());
		track.setDuration(jsonTrack.path(NODE_DURATION).asInt());

		for (String elementName : Track.TEXT_ELEMENTS_MAP.keySet()) {

			JsonNode jsonNode = jsonTrack.path(elementName);

			// Only fields present in the JSON are set. A setter that fails is printed, and the
			// remaining fields are still set.
			if (!jsonNode.isMissingNode()) {
				Method method = Track.TEXT_ELEMENTS_MAP.get(elementName);
				try {

					method.invoke(track, jsonNode.asText());

				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				}
			}
		}

		return track;
	}

	@Override
	protected Playlist parse(URLConnection connection) throws IOException {
		InputStream inputStream = connection.getInputStream();
		try {
			JsonNode root = mapper.readTree(inputStream);
			createPlaylist(root, null);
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
		return root == null ? EMPTY_PLAYLIST : root;
	}
	@Override
	public Playlist getContent(URLConnection connection) throws IOException {
		return parse(connection);
	}

	@Override
	protected Class<Playlist> getTargetClass() {
		return Playlist.class;
	}
}
