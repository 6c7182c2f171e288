/*
 * Sends HTTP requests to a VLC-style server and returns the result as the class's Response type. A
 * request URI is built from an authority and a path. execute then adds a query, and sendRequest
 * picks the route: a query carrying a "command" parameter goes to read(); otherwise a ModelLoader
 * from getLoader is started; otherwise load() is called and its RemoteObject unwrapped. Subclasses
 * supply read, load and getLoader, usually by calling read(ContentHandler) or
 * load(ContentHandler). Those two fetch whatever URI sendRequest last stored in mUri, send Basic
 * credentials when set, accept only status 200 and let the handler parse the body.
 */
package com.cydero.remot.wifi.vlc.network.http;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.cydero.remot.wifi.util.Debug;
import com.cydero.remot.wifi.vlc.model.RemoteObject;
import com.cydero.remot.wifi.vlc.network.http.content.loader.ModelLoader;

import java.io.IOException;
import java.net.ContentHandler;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.Header;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.HttpResponseException;
import org.apache.http.impl.auth.BasicScheme;

public class VlcRequest<Response> {

	private static final String TAG = "VlcRequest";
	protected static final int DELAY = 500;

	private Uri mUri;
	private UsernamePasswordCredentials credentials;
	protected boolean mNotifyPlaylist;
	protected long mDelay;

	/**
	 * True when the query has at least one "command" parameter; for example "command=pl_pause"
	 * gives a list of size one.
	 */
	private static boolean isCommand(Uri uri) {
		return uri.getQueryParameters("command").size() != 0;
	}

	private static Uri readOnly(Uri uri) {
		Uri.Builder builder = uri.buildUpon();
		builder.encodedQuery("");
		return builder.build();
	}

	private static boolean isSeek(Uri uri) {
		return "seek".equals(uri.getQueryParameter("command"));
	}

	private static boolean isVolume(Uri uri) {
		return "volume".equals(uri.getQueryParameter("command"));
	}

	private static boolean isAbsoluteValue(Uri uri) {
		String value = uri.getQueryParameter("val");
		return value != null && !value.startsWith("+") && !value.startsWith("-");
	}

	protected VlcRequest(VlcAuthority authority, String path) {
		// The URI has no query yet, since getUri attaches one per request. The credentials are
		// copied from the authority and may be null, in which case read sends no Authorization
		// header.
		mUri = Uri.parse("http://" + authority.authority + path);
		credentials = authority.credentials;
	}

	protected VlcRequest(Uri uri) {
		mUri = uri;
	}

	protected final Uri getUri(String params) {
		return mUri.buildUpon().encodedQuery(params).build();
	}

	protected ModelLoader getLoader(Uri uri) {
		return null;
	}

	protected final Response sendRequest(Uri uri) throws Exception {

		Debug.e("REQUEST: ", uri.toString());
			// This must be stored before read or load run, because read(ContentHandler) and
			// load(ContentHandler) fetch mUri rather than taking the URI as a parameter.
			mUri = uri;

			if (isCommand(uri)) {
					return read();
			}

			ModelLoader loader = getLoader(uri);

			// A loader delivers its result elsewhere, so this path returns null to the caller.
			if (loader != null) {
					loader.startLoading();

					return null;
			}

					// load(ContentHandler) wraps failures in a RemoteObject, so an error arrives
					// here as null data and becomes a null result.
					RemoteObject<Response> rm = load();
					if (rm.data != null) return rm.data;
					else return null;
	}

  protected Response read() throws Exception  {
      throw new UnsupportedOperationException("Read not implemented!");
  }

  protected RemoteObject<Response> load() throws  Exception {
      throw new UnsupportedOperationException("Load not implemented!");
  }

	/** The parts are joined with '&' into the query. */
	protected final Response execute(String... params) throws Exception{
		// For example, execute("command=seek", "val=10") requests the query "command=seek&val=10".
		// The parts must already be encoded.
		return sendRequest(getUri(TextUtils.join("&", params)));
	}

	/**
	 * Basic Request. All requests performed throw this.
	 */
	protected final <Response> RemoteObject<Response> load(ContentHandler handler) {

		String uri = mUri.toString();
		RemoteObject<Response> remote;
		try {
			// Any Throwable, including HTTP errors and parse failures, is logged and returned as
			// an error RemoteObject, so this method never throws.
			Response response = read(handler);

			remote = RemoteObject.data(response);
		} catch (Throwable e) {
			Log.e(TAG, "Unable to load: " + uri, e);
			remote = RemoteObject.error(e);
		}

		return remote;
	}

	protected final <Response> Response read(ContentHandler handler) throws IOException {
		String uri = mUri.toString();
		URL url = new URL(uri);

		Response response;
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();

		try {
			// The credentials go in as a header before getResponseCode, which is the call that
			// sends the request.
			if (credentials != null) {
				Header authHeader = BasicScheme.authenticate(credentials, "UTF-8", false);
				connection.setRequestProperty(authHeader.getName(), authHeader.getValue());
			}

			// Handle status codes
			int code = connection.getResponseCode();
			String message = connection.getResponseMessage();

			// OK
			if (code == HttpURLConnection.HTTP_OK) {
				response = (Response)handler.getContent(connection);
			} else {
				// Any other status, such as 401 for wrong credentials, becomes an
				// HttpResponseException carrying the server's code and message.
				throw new HttpResponseException(code, message);
			}
		} finally {
			// This runs after success or failure, so the connection is released even when the
			// handler throws.
			connection.disconnect();
		}

		return response;
	}

}
