/*
 * Wraps one HttpURLConnection per URL for JSON requests to the cloud API. setUrl opens the
 * connection, setHeader and setIsPost or setIsGet configure it, and postData sends the request and
 * returns the body. The configuration calls need setUrl to have run first. postData disconnects
 * when it finishes, so each later request needs setUrl again.
 */
package com.cydero.remot.wifi.insteon;

import com.cydero.remot.wifi.util.Debug;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

public class InsteonHttpUtils {
    public static String INSTEON_PERM_AUTH_URL =
            "https://connect.insteon.com/api/v2/oauth2/token";
    public static String INSTEON_GET_DEVICES_URL = "https://connect.insteon.com/api/v2/devices?properties=all";
    public static String INSTEON_POST_COMMANDS = "https://connect.insteon.com/api/v2/commands";
    public static String INSTEON_GET_SCENES = "https://connect.insteon.com/api/v2/scenes";
    public static String INSTEON_BASE_URL = "https://connect.insteon.com";
    /**
     * Format arguments go in unquoted, so ids must be numeric text; command "on" for device 12
     * gives {"command": "on", "device_id": 12}.
     */
    public static String POST_COMMAND_DATA = "{\"command\": \"%s\", \"device_id\": %s}";
    public static String POST_COMMAND_LEVEL = "{\"command\":\"on\",\"level\":%s,\"device_id\":%s}";
    public static String POST_COMMAND_SCENE = "{\"command\":\"on\",\"scene_id\":%s}";
    private HttpURLConnection urlConnection;

    private URL url;
    private HashMap<String, String> postParams = new HashMap<>();
    private String postContent = "";
    private boolean isPost;

    /**
     * Each call opens a new connection, but the isPost flag and the post content carry over from
     * earlier requests. If opening fails, the previous connection stays in place.
     */
    public void setUrl(URL url) {
        try {
            this.url = url;
            urlConnection = (HttpURLConnection) url.openConnection();
        } catch (Exception e) {
            Debug.d("LgHttpError" + e.getStackTrace());
        }
    }

    public void setIsPost() {
        this.isPost = true;
        try {
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoOutput(true);
            this.isPost = true;
        } catch (Exception e) {
            Debug.d("LgHttpError" + e.getStackTrace());
        }
    }

    public void setIsGet() {
        this.isPost = false;
        try {
            urlConnection.setRequestMethod("GET");
            urlConnection.setDoOutput(false);
        } catch (Exception e) {
            Debug.d("LgHttpError" + e.getStackTrace());
        }
    }

    public void setPostParams(HashMap<String, String> params) {
        this.postParams = params;
    }


    public void setHeader(String pr, String value) {
        urlConnection.addRequestProperty(pr, value);
    }

    public void setPostContent(String content) {
        this.postContent = content;
    }

    /**
     * Writes the body only when isPost is set. It reads every response line using the default
     * charset and joins them without line breaks. It returns "" on any error, including error
     * status codes, where getInputStream throws.
     */
    public String postData() {

        String response = "";

        try {
            OutputStream os;


            BufferedWriter writer;
            if (isPost) {
                os = urlConnection.getOutputStream();
                writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(postContent);
                writer.flush();
                writer.close();
                os.close();
            }


            // Sends the request and waits for the status before the body is read.
            urlConnection.getResponseCode();
            BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));

            String line;

            while ((line = br.readLine()) != null) {
                response += line;
            }
            br.close();


        } catch (Exception e) {

            e.printStackTrace();
            response = "";
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        return response;
    }

}
