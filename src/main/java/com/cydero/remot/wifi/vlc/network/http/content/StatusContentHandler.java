/*
 * Converts a status JSON object into a Status. parse reads the body as a tree, and createStatus
 * replaces the status field with a fresh Status and copies the top-level playback fields. When
 * information.category.meta exists, it also fills the status's Track, using "filename" as the name
 * plus the optional text fields listed in Track.TEXT_ELEMENTS_MAP. When the JSON cannot be parsed,
 * createStatus is not reached and parse returns the previously held status, which is an empty one
 * at first.
 */
package com.cydero.remot.wifi.vlc.network.http.content;

import com.cydero.remot.wifi.vlc.model.Status;
import com.cydero.remot.wifi.vlc.model.Track;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLConnection;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;

public class StatusContentHandler extends JsonContentHandler<Status> {


	public static final String NODE_LOOP = "loop";
	public static final String NODE_RANDOM = "random";
	public static final String NODE_REPEAT = "repeat";
	public static final String NODE_FULLSCREEN = "fullscreen";
	public static final String NODE_ASPECTRATIO = "aspectratio";
	public static final String NODE_FILENAME = "filename";
	public static final String NODE_STATE = "state";


	public static final String NODE_LENGTH = "length";
	public static final String NODE_POSITION = "position";
	public static final String NODE_RATE = "rate";
	public static final String NODE_TIME = "time";
	public static final String NODE_VOLUME = "volume";


	private Status status = new Status();

	@Override
	protected Status parse(URLConnection connection) throws IOException {
		InputStream inputStream = connection.getInputStream();
		try {
			JsonNode root = mapper.readTree(inputStream);
			createStatus(root);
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
		return status;
	}

	private void createStatus(JsonNode root) {

		// A fresh object keeps fields from an earlier parse from leaking into this one.
		status = new Status();
		// Missing fields take Jackson's defaults: for example, no "volume" gives 0, no
		// "fullscreen" gives false and no "state" gives "".
		status.setFullscreen(root.path(NODE_FULLSCREEN).asBoolean());
		status.setLength(root.path(NODE_LENGTH).asInt());
		status.setLoop(root.path(NODE_LOOP).asBoolean());
		status.setPosition(root.path(NODE_POSITION).asDouble());
		status.setRandom(root.path(NODE_RANDOM).asBoolean());
		status.setRate(root.path(NODE_RATE).asDouble());
		status.setState(root.path(NODE_STATE).asText());
		status.setTime(root.path(NODE_TIME).asInt());
		status.setRepeat(root.path(NODE_REPEAT).asBoolean());
		status.setVolume(root.path(NODE_VOLUME).asInt());
		status.setAspectRatio(root.path(NODE_ASPECTRATIO).asText());


		// path never returns null, so a chain through missing parents ends in a missing node. For
		// example, a status without "information" leaves the track untouched.
		JsonNode metaInfo = root.path("information").path("category").path("meta");

		if (!metaInfo.isMissingNode()) {
			Track track = status.getTrack();
			track.setName(metaInfo.path(NODE_FILENAME).asText());

			for (String elementName : Track.TEXT_ELEMENTS_MAP.keySet()) {

				JsonNode jsonNode = metaInfo.path(elementName);

				if (!jsonNode.isMissingNode()) {
					Method method = Track.TEXT_ELEMENTS_MAP.get(elementName);
					try {

						// Each setter receives the field as text; reflection failures are printed
						// and the loop continues.
						method.invoke(track, jsonNode.asText());

					} catch (IllegalAccessException e) {
						e.printStackTrace();
					} catch (InvocationTargetException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	@Override
	protected Class<Status> getTargetClass() {
		return Status.class;
	}

	@Override
	public Status getContent(URLConnection connection) throws IOException {
		return parse(connection);
	}
}
