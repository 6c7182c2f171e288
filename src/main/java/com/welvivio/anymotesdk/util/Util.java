package com.welvivio.anymotesdk.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;

/**
 * The SDK's helpers: byte formatting, the 20-byte id hash and the auth server calls.
 */
public class Util {

	private static final String LOG_TAG = "AnyMote Util";
	/**
	 * The server that keeps which phone an auth id belongs to (anymote_auth_get.php reads it): the
	 * system property "anymote.auth.server" points it elsewhere.
	 */
	public static final String AUTH_SERVER = System.getProperty("anymote.auth.server", "https://api.vendor.example")
			+ "/staging/ircodes/";

	public static String bytesToHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			sb.append(scanByteToHex(b));
		}
		return sb.toString();
	}

	public static String scanByteToHex(byte b) {
		return String.format("%02X", b & 0xFF);
	}

	/** Signed byte values separated by commas, as the HTTP test page takes them. */
	public static String bytesToStr(byte[] bytes) {
		if (bytes == null) {
			return "null";
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < bytes.length; i++) {
			if (i > 0) sb.append(',');
			sb.append(bytes[i]);
		}
		return sb.toString();
	}

	/** SHA-1 of the text: the 20 bytes an AnyMote keeps as one phone's auth id. */
	public static byte[] hash20(String text) {
		try {
			return MessageDigest.getInstance("SHA-1").digest((text == null ? "" : text).getBytes("UTF-8"));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static String readFromUrl(String url) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		con.setConnectTimeout(5000);
		con.setReadTimeout(10000);
		try {
			return read(con.getInputStream());
		} finally {
			con.disconnect();
		}
	}

	/** Tells the auth server, in the background, which phone (and AnyMote) an auth id is. */
	public static void sendAuthIdToServer(Context ctx, final String authIdHex, final String phoneName, final String anymoteMac) {
		new Thread() {
			public void run() {
				try {
					String body = "auth_id=" + URLEncoder.encode(authIdHex, "UTF-8")
							+ "&name=" + URLEncoder.encode(phoneName, "UTF-8")
							+ "&mac=" + URLEncoder.encode(anymoteMac, "UTF-8");
					HttpURLConnection con = (HttpURLConnection) new URL(AUTH_SERVER + "anymote_auth_set.php").openConnection();
					con.setConnectTimeout(5000);
					con.setReadTimeout(10000);
					con.setDoOutput(true);
					con.setRequestMethod("POST");
					con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					try {
						OutputStream out = con.getOutputStream();
						try {
							out.write(body.getBytes("UTF-8"));
						} finally {
							out.close();
						}
						AnyLog.log(LOG_TAG, "auth id sent: " + con.getResponseCode());
					} finally {
						con.disconnect();
					}
				} catch (Exception e) {
					AnyLog.logw(LOG_TAG, "could not send auth id: " + e);
				}
			}
		}.start();
	}

	static String read(InputStream in) throws Exception {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}
}
