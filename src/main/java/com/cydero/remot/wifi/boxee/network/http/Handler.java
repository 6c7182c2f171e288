/*
 * Receives each finished request's HttpResponse and may throw IOException back to the sender.
 */
package com.cydero.remot.wifi.boxee.network.http;

import java.io.IOException;

public interface Handler {
	public void handleResponse(HttpResponse response) throws IOException;
}
