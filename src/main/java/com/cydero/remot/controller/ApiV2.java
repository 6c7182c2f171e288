package com.cydero.remot.controller;

import android.os.Handler;
import android.os.Looper;

import com.cydero.remot.ApplicationContext;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * JSON calls of the backend's second API (login and the per-remote backups). The login answer's
 * tokens are kept in the app preferences and sent as a bearer token with every later call.
 */
public class ApiV2 {

	static final String PREF_ACCESS_TOKEN = "api_v2_access_token";
	static final String PREF_REFRESH_TOKEN = "api_v2_refresh_token";

	public interface OnResponseListener {
		/** Called on the main thread with the reply body, or null when the call failed. */
		void onResponse(String responseBody);
	}

	public static String getClientId() {
		return "android";
	}

	/** The app has no client secret of its own; the server identifies it by its client id. */
	public static String getClientKey() {
		return "";
	}

	public static void saveAccessToken(String token) {
		ApplicationContext.getAppContext().putStringToPreff(PREF_ACCESS_TOKEN, token);
	}

	public static void saveRefreshToken(String token) {
		ApplicationContext.getAppContext().putStringToPreff(PREF_REFRESH_TOKEN, token);
	}

	static String accessToken() {
		return ApplicationContext.getAppContext().retrieveStringFromPreff(PREF_ACCESS_TOKEN, "");
	}

	public static void doPost(final String url, final JSONObject json, final OnResponseListener listener) {
		new Thread() {
			public void run() {
				String body = null;
				try {
					body = doPostSync(url, json.toString());
				} catch (Exception e) {
					e.printStackTrace();
				}
				final String result = body;
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					public void run() {
						listener.onResponse(result);
					}
				});
			}
		}.start();
	}

	public static String doPostSync(String url, String jsonBody) throws Exception {
		return request("POST", url, jsonBody);
	}

	public static String doGetSync(String url) throws Exception {
		return request("GET", url, null);
	}

	/** The reply body, error replies included. */
	static String request(String method, String url, String body) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setRequestMethod(method);
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(60000);
			conn.setRequestProperty("Accept", "application/json");
			String token = accessToken();
			if (token.length() > 0) {
				conn.setRequestProperty("Authorization", "Bearer " + token);
			}
			if (body != null) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
				OutputStream out = conn.getOutputStream();
				out.write(body.getBytes("UTF-8"));
				out.close();
			}
			InputStream in = conn.getResponseCode() >= 400 ? conn.getErrorStream() : conn.getInputStream();
			if (in == null) {
				return "";
			}
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0) {
				bytes.write(buf, 0, n);
			}
			in.close();
			return bytes.toString("UTF-8");
		} finally {
			conn.disconnect();
		}
	}
}
