/*
 * Sends one HTTP request to an LG TV's XML endpoints and returns the response body as a string.
 * The expected call order is setUrl, which opens the connection, then setIsPost, any setHeader
 * calls and the body setters, and last postData. An HttpURLConnection serves a single request, so
 * each new request needs another setUrl. The public constants are request paths and XML bodies,
 * and the %s slots in the bodies must be filled before the text is passed to setPostContent,
 * because postData writes it verbatim.
 */
package com.cydero.remot.wifi.lgtvold;

import com.cydero.remot.wifi.util.Debug;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class LgHttpUtils  {

    private URL url;
    private  HttpURLConnection urlConnection;
    /**
     * Optional form fields. They are only written when the map is non-empty, so an empty map sends
     * just postContent.
     */
    private HashMap<String, String> postParams = new HashMap<>();
    /**
     * Templates with %s placeholders take one value per slot in the order shown. For example, the
     * pairing body takes the PIN and the key command body takes the key code.
     */
    public static String CONTENT_REQUEST_AUTH="<?xml version=\"1.0\"?>\n" +
            "<!--?xml version=\"1.0\" encoding=\"utf-8\"?-->\n" +
            "<auth><type>AuthKeyReq</type></auth>";
    public static String CONTENT_REQUEST_SEND_PIN="<?xml version=\"1.0\"?>\n" +
            "<!--?xml version=\"1.0\" encoding=\"utf-8\"?-->\n" +
            "<auth><type>AuthReq</type><value>%s</value></auth>";
    public static String CONTENT_REQUEST_SEND_COMD="<?xml version=\"1.0\"?>\n" +
            "<!--?xml version=\"1.0\" encoding=\"utf-8\"?-->\n" +
            "<command><value>%s</value><name>HandleKeyInput</name></command>";
    public static String CONTENT_MOUSE_X_Y="<?xml version=\"1.0\"?>\n" +
            "<!--?xml version=\"1.0\" encoding=\"utf-8\"?-->\n" +
            "<command><x>%s</x><y>%s</y><name>HandleTouchMove</name></command>";
    public static String CONTENT_MOUSE_ON="<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
            "<envelope>\n" +
            "    <api type=\"event\">\n" +
            "        <name>CursorVisible</name>\n" +
            "        <value>true</value>\n" +
            "        <mode>auto</mode>\n" +
            "    </api>\n" +
            "</envelope>";
    public static String CONTENT_MOUSE_ENTER="<?xml version=\"1.0\"?>\n" +
            "<!--?xml version=\"1.0\" encoding=\"utf-8\"?-->\n" +
            "<command><name>HandleTouchClick</name></command>";
    public static String  CONTENT_SEND_TEXT ="<event><name>TextEdited</name><state>Editing</state><value>%s</value></event>";
    public static String CONTENT_LAUNCH_APP = "<command><name>AppExecute</name><auid>%s</auid><appname>%s</appname><contentId>%s</contentId></command>";
    public static String CONTENT_CHANGE_CHANNEL = "<command><name>HandleChannelChange</name><major>%s</major><minor>%s</minor><sourceIndex>%s</sourceIndex><physicalNum>%s</physicalNum></command>";

    /**
     * Paths carry a query string but no host, so the caller must prefix the TV address before
     * building the URL for setUrl.
     */
    public static String URL_REQUEST_GET_ICON = "/udap/api/data?target=appicon_get&auid=%s&appname=";
    public static String URL_REQUEST_AUTH = "/roap/api/auth";
    public static String URL_REQUEST_SEND_CMD= "/roap/api/command";
    public static String URL_REQUEST_SEND_TEXT= "/udap/api/event";
    public static String URL_REQUEST_APPS_LIST= "/udap/api/data?target=applist_get&index=0&number=1000&type=";
    public static String COMMAND_GET_CHANNEL = "/roap/api/data?target=cur_channel";
    public static String COMMAND_GET_CHANNEL_LIST = "/udap/api/data?target=channel_list";
    public static String COMMAND_GET_SCREENSHOT = "/udap/api/data?target=screen_image";
    /**
     * Defaults to empty, so a POST with no content set sends only the form fields, or an empty
     * body.
     */
    private String postContent = "";

    /**
     * The headers must be added before getOutputStream, because HttpURLConnection rejects request
     * properties once the connection is in use. Any exception, for example no connection because
     * setUrl failed, is printed and turns the result into "".
     */
    public String postData(){
        String bufferedContent="";
        try{
            urlConnection.addRequestProperty("Content-Type", "application/atom+xml");
            urlConnection.addRequestProperty("Connection", "Keep-Alive");
            urlConnection.addRequestProperty("Accept", "*/*");
            OutputStream os = urlConnection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            try {
                // The encoded fields come first and postContent follows directly with no
                // separator. For example, fields {a=1} and content "<x/>" are sent as "a=1<x/>".
                if(postParams.size()>0)
                    writer.write(getPostDataString(postParams));
                writer.write(postContent);
                writer.flush();
            } finally {
                writer.close();
            }
            // A non-200 status, such as 401 for an unpaired device, skips reading and returns ""
            // the same way an error does.
            if(urlConnection.getResponseCode()==200){
                BufferedReader br = new BufferedReader(new InputStreamReader(
                        urlConnection.getInputStream()));
                try {
                    String line;
                    // readLine drops line terminators, so a multi-line XML reply comes back as one
                    // joined line. For example, "<a>\n<b/>" becomes "<a><b/>".
                    while ((line = br.readLine()) != null) {
                        bufferedContent += line;
                    }
                } finally {
                    br.close();
                }
            }

        }catch (Exception e){
            e.printStackTrace();
            bufferedContent="";
        }
        return bufferedContent;
    }


    /**
     * Opens a new connection object without connecting. If opening fails, the error is logged and
     * urlConnection keeps its previous value.
     */
    public void setUrl(URL url) {
        try{
            this.url = url;
            urlConnection = (HttpURLConnection) url.openConnection();
        }catch (Exception e){
            Debug.d("LgHttpError"+e.getStackTrace());
        }
    }

    /**
     * setDoOutput(true) is what lets postData call getOutputStream. It must run before postData
     * and after setUrl, because it works on the current connection.
     */
    public void setIsPost() {
        try{
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoOutput(true);
        }catch (Exception e){
            Debug.d("LgHttpError"+e.getStackTrace());
        }
    }

    /**
     * Builds an application/x-www-form-urlencoded string. HashMap order is unspecified, so the
     * order of the pairs may vary. For example, {"k":"a b&c"} becomes "k=a+b%26c".
     */
    private String getPostDataString(HashMap<String, String> params)
            throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (first)
                first = false;
            else
                result.append("&");

            result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }

        return result.toString();
    }

    /**
     * Replaces the map reference rather than copying it, so later changes to the caller's map
     * before postData are still sent.
     */
    public void setPostParams(HashMap<String, String> params){
        this.postParams=params;
    }

    /**
     * Adds rather than replaces, so calling it twice with one name sends both values. It needs a
     * prior successful setUrl.
     */
    public void setHeader(String name, String value) {
        urlConnection.addRequestProperty(name, value);
    }


    public void setPostContent(String content) {
        this.postContent=content;
    }
}
