/*
 * Holds HTTP helpers that run on a second shared client, built on first use, plus helpers that
 * read and write text files. readFromUrl does a GET, records the server's Date header in
 * LAST_DATE, and returns the body text, or "" on network failure. doPost, doPostJson and doPostIS
 * post a form or JSON and return the body, and each handles errors in its own way. clearSesssion
 * swaps in a fresh client with an empty cookie store, so later requests start a new session. Each
 * helper except doPostJson and writeFile/readFile that take no URL turns user info in the URL into
 * a Basic Authorization header.
 */
package com.cydero.remot.controller;

import android.content.Context;
import android.util.Base64;

import com.cydero.remot.ApplicationContext;
import com.cydero.remot.Logger;
import com.cydero.remot.model.GeneralException;
import com.cydero.remot.model.Globals;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.Header;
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
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class HttpConnectionUtils {

	/**
	 * Kept apart from HttpConnection.client, though both are configured the same way.
	 */
	static DefaultHttpClient client;
	/**
	 * Holds the raw Date header value of the latest readFromUrl response that had one, or "" until
	 * then. The post methods never update it.
	 */
	public static String LAST_DATE = "";

	/**
	 * Uses the same settings as HttpConnection.getClient: 100 pooled connections, a 15 s connect
	 * timeout and HTTP/1.1.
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

			ClientConnectionManager cm = new ThreadSafeClientConnManager(
					params, schemeRegistry);
			client = new DefaultHttpClient(cm, params);
		}
		return client;
	}

	/**
	 * Rebuilds the client every time it is called. Requests already running on the old client keep
	 * using it, and new calls pick up the fresh client with its empty cookie store.
	 */
	public static void clearSesssion() {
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

		ClientConnectionManager cm = new ThreadSafeClientConnManager(params,
				schemeRegistry);
		client = new DefaultHttpClient(cm, params);
	}


	public static String readFromUrl(String baseUrl) throws Exception {
		String url = baseUrl.replace(" ", "");
		String response = "";
		HttpGet gm = new HttpGet(url);
		try {
			URL urlParsed = new URL(url);
			String userPass = urlParsed.getUserInfo();
			if (userPass != null && userPass.trim().length() > 0) {
				String auth = new String(Base64.encode(
						userPass.trim().getBytes(), Base64.NO_WRAP));
				gm.addHeader("Authorization", "Basic " + auth);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			HttpResponse resp = getClient().execute(gm);

			// Header names are matched case-insensitively, and the first Date header wins.
			Header[] hs = resp.getAllHeaders();
			for (Header h : hs) {
				if (h.getName().toLowerCase().equals("date")) {
					LAST_DATE = h.getValue();
					break;
				}
			}

			// This class's convertStreamToString swallows read errors, so a broken body gives
			// partial text.
			response = convertStreamToString(resp.getEntity().getContent());
		} catch (Exception e) {
			e.printStackTrace();
		}

		return response;
	}

	/**
	 * Works like HttpConnection.convertStreamToString: default charset, "\n" after every line,
	 * partial text on a read error, and the stream always closed.
	 */
	public static String convertStreamToString(java.io.InputStream is) {
		BufferedReader read = new BufferedReader(new InputStreamReader(is));
		StringBuilder buff = new StringBuilder();

		try {
			String line;
			while ((line = read.readLine()) != null) {
				buff.append(line + "\n");
			}
		} catch (IOException e) {
		} finally {
			try {
				is.close();
			} catch (IOException e) {
			}
		}

		return buff.toString();
	}

	/**
	 * Every Exception, including the NullPointerException from null params, becomes a
	 * GeneralException with INTERNET_EX and the cause's message. An Error such as OutOfMemoryError
	 * returns "" instead. The User-Agent is always "UA".
	 */
	public static String doPost(HashMap<String, String> params, String url)
			throws Exception {
		String result = "";
		try {
			Logger.d("URL POST " + url);
			HttpPost httpost = new HttpPost(url);
			httpost.setHeader("User-Agent", "UA");

			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			Set<Map.Entry<String, String>> entryset = params.entrySet();

			Iterator<Map.Entry<String, String>> iterator = entryset.iterator();

			while (iterator.hasNext()) {
				Map.Entry<String, String> mapentry = iterator.next();

				String key = mapentry.getKey().toString();
				String value = mapentry.getValue();
				nvps.add(new BasicNameValuePair(key, value));
				Logger.d("POST var", key + " = " + value);
			}
			httpost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));

			try {
				// Same Basic-auth rule as readFromUrl. A malformed URL here is only printed.
				String userPass = new URL(url).getUserInfo();
				if (userPass != null && userPass.trim().length() > 0) {
					try {
						String auth = new String(Base64.encode(userPass.trim()
								.getBytes(), Base64.NO_WRAP));
						httpost.addHeader("Authorization", "Basic " + auth);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			HttpEntity entity = getClient().execute(httpost).getEntity();
			// readResponse passes read errors on, so they fall into the catch below and become a
			// GeneralException.
			result = HttpConnection.readResponse(entity.getContent());
			Logger.d("#RESP", result);
		} catch (Exception e) {
			e.printStackTrace();
			GeneralException ex = new GeneralException(
					GeneralException.INTERNET_EX);
			// A message over 100 characters is cut to its first 100, so a 250-character message
			// keeps characters 0 to 99. A null message stays null.
			if (e.getMessage() != null && e.getMessage().length() > 100)
				ex.setMessage(e.getMessage().substring(0, 100));
			else
				ex.setMessage(e.getMessage());

			throw ex;
		} catch (Error err) {
			return "";
		}

		return result;
	}

	/**
	 * Posts json as an application/json body, with Basic auth from username and password when a
	 * username is given, and returns the answer body.
	 */
	public static String doPostJson(String json, String url, String username, String password)
			throws Exception {
		// No try block, so every failure reaches the caller as thrown. Only read errors in the
		// body are swallowed, by convertStreamToString.
		HttpPost httpost = new HttpPost(url);
		httpost.setHeader("Content-Type", "application/json");
		if (username != null && username.length() > 0) {
			// A null password counts as empty, so ("bob", null) encodes "bob:". A null or empty
			// username sends no header.
			String auth = new String(Base64.encode((username + ":" + (password == null ? "" : password))
					.getBytes(), Base64.NO_WRAP));
			httpost.addHeader("Authorization", "Basic " + auth);
		}
		httpost.setEntity(new StringEntity(json, "UTF-8"));
		HttpEntity entity = getClient().execute(httpost).getEntity();
		return convertStreamToString(entity.getContent());
	}

	/**
	 * Returns null on any failure in encoding, executing or reading. Null params throw, because
	 * the put runs outside the try.
	 */
	public static String doPostIS(HashMap<String, String> params, String url){
		String result = null;
		HttpPost httpost = new HttpPost(url);

		// Changes the caller's map, replacing any "hash" entry with the current time in
		// milliseconds, so no two requests send the same body.
		params.put("hash", System.currentTimeMillis() + "");

		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		Set<Map.Entry<String, String>> entryset = params.entrySet();

		Iterator<Map.Entry<String, String>> iterator = entryset.iterator();

		while (iterator.hasNext()) {
			Map.Entry<String, String> mapentry = iterator.next();

			String key = mapentry.getKey().toString();
			String value = mapentry.getValue();
			nvps.add(new BasicNameValuePair(key, value));
		}

		try {
			httpost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));

			HttpEntity entity = getClient().execute(httpost)
					.getEntity();
			result = convertStreamToString(entity.getContent());
		} catch (Exception ignored) {

		}

		return result;
	}

	/**
	 * Encodes with the platform default charset. A null string throws.
	 */
	public static InputStream stringToInputStream(String str) {
		byte[] bytes = str.getBytes();
		return new ByteArrayInputStream(bytes);
	}

	/**
	 * The path is resolved inside the app-private directory Globals.FAIRY_FOLDER, which getDir
	 * creates if it is missing. An existing file is overwritten, using the default charset. A path
	 * whose parent folders do not exist throws FileNotFoundException.
	 */
	public static void writeFile(String path, String contents)
			throws IOException {

		File mydir = ApplicationContext.getAppContext().getDir(
				Globals.FAIRY_FOLDER, Context.MODE_PRIVATE);
		File fileWithinMyDir = new File(mydir, path); // Getting a file
														// within the
														// dir.

		BufferedWriter writer = new BufferedWriter(new FileWriter(
				fileWithinMyDir));
		try {
			writer.write(contents);
			writer.flush();
		} finally {
			// Closing in finally frees the file handle even when the write fails.
			writer.close();
		}
	}

	/**
	 * The path is used as given. No directory is resolved or created.
	 */
	public static void writeExternalFile(String path, String contents)
			throws IOException {
		File fileWithinMyDir = new File(path);

		BufferedWriter writer = new BufferedWriter(new FileWriter(
				fileWithinMyDir));
		try {
			writer.write(contents);
			writer.flush();
		} finally {
			writer.close();
		}
	}

	/**
	 * Maps the whole file read-only into memory and decodes it with the platform default charset,
	 * replacing malformed bytes. The mapping stays valid after the stream is closed in finally. A
	 * missing file throws FileNotFoundException.
	 */
	public static String readFile(File fileWithinMyDir)
			throws IOException {
		FileInputStream stream = new FileInputStream(fileWithinMyDir);
		try {
			FileChannel fc = stream.getChannel();
			MappedByteBuffer bb = fc.map(FileChannel.MapMode.READ_ONLY, 0,
					fc.size());
			return Charset.defaultCharset().decode(bb).toString();
		} finally {
			stream.close();
		}
	}

	/**
	 * Same as readFile(File), but inside Globals.FAIRY_FOLDER, and the path is logged.
	 */
	public static String readFile(String path) throws IOException {

		Logger.d("#read file", path);
		File mydir = ApplicationContext.getAppContext().getDir(
				Globals.FAIRY_FOLDER, Context.MODE_PRIVATE);

		File fileWithinMyDir = new File(mydir, path);
		FileInputStream stream = new FileInputStream(fileWithinMyDir);
		try {
			FileChannel fc = stream.getChannel();
			MappedByteBuffer bb = fc.map(FileChannel.MapMode.READ_ONLY, 0,
					fc.size());
			return Charset.defaultCharset().decode(bb).toString();
		} finally {
			stream.close();
		}
	}

	/**
	 * Same as readFile(File), inside the app-private directory named by folder, which getDir
	 * creates if it is missing.
	 */
	public static String readFile(String folder, String path)
			throws IOException {
		File mydir = ApplicationContext.getAppContext().getDir(folder,
				Context.MODE_PRIVATE);

		File fileWithinMyDir = new File(mydir, path);
		FileInputStream stream = new FileInputStream(fileWithinMyDir);
		try {
			FileChannel fc = stream.getChannel();
			MappedByteBuffer bb = fc.map(FileChannel.MapMode.READ_ONLY, 0,
					fc.size());
			return Charset.defaultCharset().decode(bb).toString();
		} finally {
			stream.close();
		}
	}
}
