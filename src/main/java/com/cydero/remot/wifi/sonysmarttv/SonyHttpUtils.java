/*
 * Sends requests to a Sony TV's HTTP endpoints over one stored HttpURLConnection at a time, and
 * holds the paths and request bodies those endpoints take. A caller calls setUrl to open the
 * connection, configures it with setIsPost, setHeader and the body setters, then calls postData.
 * postData writes the body and returns either the response text or the Set-Cookie header.
 * readFromUrl is a separate GET that never touches the stored connection. Errors are logged or
 * printed and come back as empty results rather than exceptions.
 */
package com.cydero.remot.wifi.sonysmarttv;

import com.cydero.remot.wifi.util.Debug;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class SonyHttpUtils {

    private URL url;
    /**
     * Created by setUrl. The configuration methods and postData all act on this object, so they
     * need setUrl first, and each new POST needs a new setUrl.
     */
    private HttpURLConnection urlConnection;

    // Sony HTTP API paths
    public static String URL_SERVICE_DESCRIPTOR = "/dmr.xml";
    public static String URL_AUTH = "/sony/accessControl";
    public static String URL_SEND_COMMAND = "/sony/IRCC";
    public static String URL_APP_LIST = "/DIAL/sony/applist";
    public static String URL_LAUNCH_APP = "/DIAL/apps";

    // soap xml body for ir command
    public static String DATA_SEND_COMMAND = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
            "  <s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">\n" +
            "  <s:Body><u:X_SendIRCC xmlns:u=\"urn:schemas-sony-com:service:IRCC:1\">\n" +
            "    <IRCCCode>%s</IRCCCode>\n" +
            "    </u:X_SendIRCC></s:Body></s:Envelope>";

    // json body for registering this client with the tv
    public static String DATA_AUTH = "{\n" +
            "  \"id\" : 38,\n" +
            "  \"method\" : \"actRegister\",\n" +
            "  \"params\" : [\n" +
            "    {\n" +
            "      \"clientid\" : \"AnyMote:CLIENT_ID_PLACEHOLDER\",\n" +
            "      \"nickname\" : \"AnyMote (TV SideView)\"\n" +
            "    },\n" +
            "    [\n" +
            "      {\n" +
            "        \"value\" : \"yes\",\n" +
            "        \"function\" : \"WOL\"\n" +
            "      }\n" +
            "    ]\n" +
            "  ],\n" +
            "  \"version\" : \"1.0\"\n" +
            "}";


    // json body for getting the remote controller info (additional available keys)
    public static String EXTRA_KEYS_DATA = "{\"id\":20,\"method\":\"getRemoteControllerInfo\",\"version\":\"1.0\",\"params\":[]}";


    /**
     * Written before postContent. It starts empty, so a request with a raw body writes only
     * postContent.
     */
    private HashMap<String, String> postParams = new HashMap<>();
    private String postContent = "";

    public void setCookie() {
    }

    public void setUrl(URL url) {
        try {
            this.url = url;
            this.urlConnection = (HttpURLConnection) url.openConnection();
        } catch (Exception ex) {
            Debug.d("LgHttpError" + ex.getStackTrace());
        }
    }

    public String postData() {
        return postData(false);
    }

    public String postData(boolean returnCookie) {
        String returnValue = "";
        try {
            // create the connection and get its OutputStream
            OutputStream os;
            // Needs setIsPost first, because getOutputStream throws unless doOutput is set, and
            // the catch below turns that into an empty result.
            os = urlConnection.getOutputStream();

            // create the writer and write the POST parameters
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            if (postParams.size() > 0) {
                writer.write(getPostDataString(postParams));
            }
            // The encoded params and postContent are written back to back with no separator.
            writer.write(postContent);
            writer.flush();
            writer.close();
            os.close();

            int responseCode = urlConnection.getResponseCode();
            if (returnCookie) {
                // HttpURLConnection gives null when the reply has no Set-Cookie header, so callers
                // can get null here instead of an empty string.
                returnValue = this.urlConnection.getHeaderField("Set-Cookie");
            } else {
                Debug.d("#SONY HTTP POST RESPONSE " + responseCode);
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    String line;
                    BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    try {
                        while ((line = br.readLine()) != null) {
                            // Lines are joined without their line breaks, so a multi-line reply
                            // comes back as a single line, and any status other than 200 returns
                            // an empty string.
                            returnValue += line;
                        }
                    } finally {
                        br.close();
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return "";
        }
        return returnValue;
    }

    /**
     * Sends a plain GET with the cookie wrapped as auth=<cookie>, so a cookie of abc gives the
     * header "Cookie: auth=abc". Any failure, including an HTTP error status that makes
     * getInputStream throw, returns an empty string.
     */
    public String readFromUrl(String urlString, String cookie) {
        String returnValue = "";
        try {
            URL url = new URL(urlString);
            URLConnection conn = url.openConnection();

            conn.setRequestProperty("Cookie", "auth=" + cookie);
            conn.setRequestProperty("User-Agent", "TVSideView/3.0.1 CFNetwork/758.1.6 Darwin/15.0.0");

            // open the stream and put it into BufferedReader
            String line;
            BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            try {
                while ((line = br.readLine()) != null) {
                    returnValue += line;
                }
            } finally {
                br.close();
            }
            Debug.d("#SONY GET APPS " + returnValue);
        } catch (Exception e) {
            e.printStackTrace();
            returnValue = "";
        }
        return returnValue;
    }


    /**
     * Must run after setUrl and before postData, because postData can only open its output stream
     * with both settings in place.
     */
    public void setIsPost() {
        try {
            this.urlConnection.setRequestMethod("POST");
            this.urlConnection.setDoOutput(true);
        } catch (Exception ex) {
            Debug.d("LgHttpError" + ex.getStackTrace());
        }
    }

    /**
     * Builds form-urlencoded text, so a:"1 2" and b:"x&y" give a=1+2&b=x%26y. Pairs come out in
     * HashMap iteration order, not in the order they were added.
     */
    private String getPostDataString(HashMap<String, String> params) throws UnsupportedEncodingException {

        StringBuilder result = new StringBuilder();
        boolean first = true;

        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (first) {
                first = false;
            } else {
                result.append("&");
            }

            result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }

        return result.toString();
    }


    public void setPostParams(HashMap<String, String> params) {
        // Stores the caller's map itself, so later changes to that map still change what postData
        // writes.
        this.postParams = params;
    }

    public void setHeader(String fieldName, String fieldValue) {
        // Adds a value rather than replacing one. It throws IllegalStateException once the
        // connection has connected, so it must come before postData.
        urlConnection.addRequestProperty(fieldName, fieldValue);
    }

    public void setPostContent(String content) {
        this.postContent = content;
    }

}
