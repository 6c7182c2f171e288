/*
 * Wraps one lazily built Apache HttpClient for JSON-over-HTTP calls. readFromUrl issues GETs and
 * doPost issues JSON POSTs, both through the shared pooled client from getClient, and both turn
 * the response body into a String via convertStreamToString. Failures are caught and returned as
 * null rather than thrown. Each GET also records the response's Date header in the shared
 * LAST_DATE field.
 */
package com.cydero.remot.wifi.philipstv;

import com.cydero.remot.wifi.util.Debug;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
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
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONObject;

/**
 * Utility class for simple HTTP requests.
 */
public class HttpConnectionUtils {


    /**
     * Shared by every caller; getClient creates it once and never replaces it.
     */
    static DefaultHttpClient client;

    /**
     * Synchronized so that concurrent first calls build only one client; later calls return the
     * same instance.
     */
    public static synchronized DefaultHttpClient getClient() {
        if (client == null) {
            HttpParams params = new BasicHttpParams();
            // The pool allows up to 100 connections in total, and connect and read timeouts are 3
            // s each, so a silent host fails a request after about 3 s in either phase.
            ConnManagerParams.setMaxTotalConnections(params, 100);
            HttpConnectionParams.setConnectionTimeout(params, 3000);
            HttpConnectionParams.setSoTimeout(params, 3000);
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);

            // register standard protocols
            SchemeRegistry schemeRegistry = new SchemeRegistry();
            schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

            // The thread-safe manager lets many threads share this one client at the same time.
            ClientConnectionManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);

            client = new DefaultHttpClient(cm, params);

        }
        return client;
    }
    /**
     * Holds the Date header of the most recent GET that returned one; it starts empty and keeps
     * its old value when a response has none.
     */
    public static String LAST_DATE = "";

    /**
     * Returns the body text, or null if the request or the read fails; the exception is printed
     * only when debug output is on, and nothing is thrown despite the signature.
     */
    public static String readFromUrl(String url) throws Exception {
        String result = null;
        HttpGet get = new HttpGet(url);
        try {
            HttpResponse res = getClient().execute(get);

            Header[] headers = res.getAllHeaders();
            for (Header header : headers) {
                // Header names are compared case-insensitively, and only the first Date header is
                // kept.
                if (header.getName().toLowerCase().equals("date")) {
                    LAST_DATE = header.getValue();
                    break;
                }
            }
            HttpEntity ent = res.getEntity();
            InputStream inM = ent.getContent();
            result = convertStreamToString(inM);

        } catch (Exception e) {
            if (Debug.isOn())
                e.printStackTrace();
        }
        return result;
    }
    /**
     * Decodes with the platform default charset. readLine drops line terminators, so every line,
     * the last included, ends with a single \n: "a\r\nb" becomes "a\nb\n". An empty stream gives
     * an empty string.
     */
    public static String convertStreamToString(InputStream is) {
        // reads the stream line by line and closes it afterwards
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));

        StringBuilder sb = new StringBuilder();

        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                // The caller's stream is closed here even after a read error, and any text read
                // before the error is still returned.
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }

    /**
     * Sends a post request to a url.
     *
     * @param url  String url to go to
     * @param json JSON Object to be sent in body
     * @return String response, or null on failure
     * @throws Exception
     */
    public static String doPost(String url, JSONObject json) throws Exception {
        String result = null;
        HttpPost httpost = new HttpPost(url);

        try {
            StringEntity se = new StringEntity(json.toString(), "UTF-8");
            httpost.setEntity(se);
            httpost.addHeader("Content-Type", "application/json");
            // The HTTP status is not checked, so an error response with a body still returns that
            // body; only transport failures, a null json or a response without an entity yield
            // null.
            HttpResponse httpresponse = getClient().execute(httpost);
            HttpEntity ent = httpresponse.getEntity();
            InputStream inM = ent.getContent();
            result = HttpConnectionUtils.convertStreamToString(inM);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }



    public static InputStream stringToInputStream(String str) {
        InputStream is = null;
        // Encodes with the platform default charset; a null str throws.
        byte[] bytes = str.getBytes();
        is = new ByteArrayInputStream(bytes);
        return is;
    }


}
