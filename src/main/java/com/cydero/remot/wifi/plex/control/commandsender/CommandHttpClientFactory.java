/*
 * Builds the HTTP client that command requests go through. The Type enum selects either an Apache
 * HttpClient on a thread-safe connection manager or a client based on HttpURLConnection. All
 * connection settings are fixed here, and callers get back only the wrapping CommandHttpClient.
 */
package com.cydero.remot.wifi.plex.control.commandsender;

import android.os.Build;

import com.cydero.remot.wifi.plex.control.commandsender.httpclient.ApacheHttpClientClient;
import com.cydero.remot.wifi.plex.control.commandsender.httpclient.CommandHttpClient;
import com.cydero.remot.wifi.plex.control.commandsender.httpclient.HttpURLConnectionClient;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class CommandHttpClientFactory {
	
	public enum Type {
		ApacheHttpClient, 
		HttpUrlConnection 
	}
	
	/**
	 * Each enum constant produces a client; a null type throws NullPointerException from the
	 * switch.
	 */
	public static CommandHttpClient create(Type type) {
		CommandHttpClient client = null;
		switch (type) {
			case ApacheHttpClient:
				SchemeRegistry schemeRegistry = new SchemeRegistry();
				// Only plain http on port 80 is registered with this scheme registry, so the
				// Apache variant has no scheme for https.
				schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
				HttpParams httpParams = new BasicHttpParams();
				// A socket read timeout of 2000 ms limits how long a request waits on a silent
				// player. TCP_NODELAY sends small command requests without Nagle buffering.
				HttpConnectionParams.setSoTimeout(httpParams, 2000);
				HttpConnectionParams.setTcpNoDelay(httpParams, true);
				ClientConnectionManager clientConnectionManager = 
						new ThreadSafeClientConnManager(httpParams, schemeRegistry);
				HttpClient httpClient = new DefaultHttpClient(clientConnectionManager, httpParams);
				client = new ApacheHttpClientClient(httpClient);
				break;
			case HttpUrlConnection:
				// Disable keep-alive on very old platform versions
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
					System.setProperty("http.keepAlive", "false");   
				}
				client = new HttpURLConnectionClient();
				break;
		}
		return client;
	}
}
