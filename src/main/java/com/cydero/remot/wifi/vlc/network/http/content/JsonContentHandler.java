package com.cydero.remot.wifi.vlc.network.http.content;

import java.io.IOException;
import java.io.InputStream;
import java.net.ContentHandler;
import java.net.URLConnection;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Base for handlers that map a JSON body onto T. The mapper is static and shared by every handler.
 */
public abstract class JsonContentHandler<T> extends ContentHandler {

	protected static final ObjectMapper mapper = new ObjectMapper();

	protected T parse(URLConnection connection) throws IOException {
		T response = null;
		InputStream inputStream = connection.getInputStream();
		try {
			response = mapper.readValue(inputStream, getTargetClass());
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
	  // A null result, from malformed JSON or a literal null body, goes through
	  // handleEmptyResponse. By default that returns null.
	  if (response == null) return handleEmptyResponse(response);
		else return response;
	}

	/**
	 * Called when the server response could not be parsed into an object.
	 *
	 * @return The object to use in place of the empty response.
	 */
	protected T handleEmptyResponse(T response) {
		return response;
	}

	/**
	 * Get abstract data type. This method is used internally, in order to get the proper class representing the json content.
	 * @return Returns the clazz of the object wanted
	 */
	protected abstract Class<T> getTargetClass();

	@Override
	public abstract T getContent(URLConnection connection) throws IOException;

}
