package com.welvivio.anymotesdk.wifi;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

/**
 * The SDK's HTTP server base, on NanoHTTPD (org.nanohttpd). Adds the plain HTML Response the
 * proxy server builds from a string.
 */
public abstract class NanoHTTPD extends fi.iki.elonen.NanoHTTPD {

	public NanoHTTPD(int port) {
		super(port);
	}

	@Override
	public abstract Response serve(IHTTPSession session);

	public static class Response extends fi.iki.elonen.NanoHTTPD.Response {

		public Response(String body) {
			this(body.getBytes(StandardCharsets.UTF_8));
		}

		private Response(byte[] bytes) {
			super(Status.OK, MIME_HTML, new ByteArrayInputStream(bytes), bytes.length);
		}
	}
}
