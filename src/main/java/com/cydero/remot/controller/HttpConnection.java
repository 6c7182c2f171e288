/*
 * Sends HTTP requests through one shared Apache HttpClient that is built on first use, and turns
 * response bodies into text. getClient creates the client the first time it is called and hands
 * the same one back afterwards. doPost form-encodes a map into a POST body and reads the answer
 * through readResponse. readResponse and convertStreamToString share readLines and differ only in
 * whether a read error reaches the caller. getInputStreamFromUrl hands back the raw body stream of
 * a GET, and the caller is left to read and close it.
 */
package com.cydero.remot.controller;

import com.cydero.remot.Logger;
import com.cydero.remot.model.GeneralException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class HttpConnection {

	/**
	 * Only static members are used, so no instances are made.
	 */
	private HttpConnection() {
	}

	/**
	 * Stays null until the first getClient call, then holds the client shared by every request in
	 * this class.
	 */
	static DefaultHttpClient client;

	/**
	 * Synchronized so that two threads making the first call cannot build two clients. Settings:
	 * at most 100 pooled connections in total, 15000 ms (15 s) to open a connection (this is not a
	 * read timeout), and HTTP/1.1.
	 */
	public static synchronized DefaultHttpClient getClient() {
		// sets up parameters
		if (client == null) {
			HttpParams params = new BasicHttpParams();
			ConnManagerParams.setMaxTotalConnections(params, 100);
			HttpConnectionParams.setConnectionTimeout(params, 15000);

			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);

			// registers schemes for both http and https
			SchemeRegistry schemeRegistry = new SchemeRegistry();
			schemeRegistry.register(new Scheme("http", PlainSocketFactory
					.getSocketFactory(), 80));
			schemeRegistry.register(new Scheme("https", SSLSocketFactory
					.getSocketFactory(), 443));

			// A pooled, thread-shared connection manager lets the single client serve concurrent
			// calls.
			ClientConnectionManager cm = new ThreadSafeClientConnManager(
					params, schemeRegistry);
			client = new DefaultHttpClient(cm, params);
		}
		return client;
	}

	/**
	 * Null params send an empty form body. Any failure in encoding, executing or reading becomes a
	 * GeneralException with INTERNET_EX, and the cause is only printed. Example: {"a":"1","b":"x
	 * y"} is sent as a=1&b=x+y, in HashMap iteration order, which is unspecified.
	 */
	public static String doPost(HashMap<String, String> params, String url)
			throws Exception {
		Logger.d("#REQ", url + " ");
		HttpPost httpost = new HttpPost(url);

		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		if (params != null) {
			Set<Map.Entry<String, String>> entryset = params.entrySet();

			Iterator<Map.Entry<String, String>> iterator = entryset.iterator();

			while (iterator.hasNext()) {
				Map.Entry<String, String> mapentry = iterator.next();

				// A null map key throws NullPointerException here, before the try, so it reaches
				// the caller unwrapped.
				String key = mapentry.getKey().toString();
				String value = mapentry.getValue();
				nvps.add(new BasicNameValuePair(key, value));
				Logger.e("#params", key + "= " + value);
			}
		}
		try {
			httpost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));

			HttpEntity entity = getClient().execute(httpost)
					.getEntity();

			// readResponse closes the content stream after reading, which also lets the pooled
			// connection be reused.
			return readResponse(entity.getContent());
		} catch (Exception e) {
			e.printStackTrace();
			throw new GeneralException(GeneralException.INTERNET_EX);
		}
	}

	/**
	 * Read errors are swallowed, and the text read up to that point is returned. An empty stream
	 * gives "".
	 */
	public static String convertStreamToString(java.io.InputStream is) {
		StringBuilder buff = new StringBuilder();

		try {
			readLines(is, buff);
		} catch (IOException e) {
		}

		return buff.toString();
	}

	/**
	 * Same decoding as convertStreamToString, but a read error is thrown to the caller. The
	 * stream is closed in every case.
	 */
	static String readResponse(InputStream is) throws IOException {
		StringBuilder buff = new StringBuilder();
		readLines(is, buff);
		return buff.toString();
	}

	/**
	 * Decodes with the platform default charset. Every line gets "\n" appended, so the result
	 * always ends in a newline and "\r\n" endings become "\n". The stream is closed in every case,
	 * and close errors are ignored.
	 */
	private static void readLines(InputStream is, StringBuilder buff) throws IOException {
		BufferedReader read = new BufferedReader(new InputStreamReader(is));
		try {
			String line;
			while ((line = read.readLine()) != null) {
				buff.append(line + "\n");
			}
		} finally {
			try {
				is.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Returns null on any failure. The caller must close a non-null stream so the connection goes
	 * back to the pool.
	 */
	public static InputStream getInputStreamFromUrl(String url) {
		InputStream content = null;
		try {
			HttpResponse response = getClient().execute(
					new HttpGet(url));
			content = response.getEntity().getContent();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return content;
	}

}
