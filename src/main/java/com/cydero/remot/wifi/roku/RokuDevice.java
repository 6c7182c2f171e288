package com.cydero.remot.wifi.roku;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.cybergarage.upnp.Device;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A Roku player found over SSDP, driven through its External Control Protocol: HTTP POSTs of
 * /keypress/KEY and /launch/APP, and GET /query/apps for the installed channels.
 */
public class RokuDevice {

    /** The inputs a Roku TV switches to with an Input... key. */
    public enum Input {
        AV1("InputAV1"), TUNER("InputTuner"), HDMI1("InputHDMI1"), HDMI2("InputHDMI2"),
        HDMI3("InputHDMI3"), HDMI4("InputHDMI4");

        public final String key;

        Input(String key) {
            this.key = key;
        }
    }

    /** An installed channel. */
    public static class RokuApp {
        public final String appId;
        public final CharSequence appName;
        public final String appVersion;

        public RokuApp(String appId, CharSequence appName, String appVersion) {
            this.appId = appId;
            this.appName = appName;
            this.appVersion = appVersion;
        }
    }

    private static final int TIMEOUT = 5000;

    private final Device device;
    private List<RokuApp> appList = new ArrayList<RokuApp>();

    public RokuDevice(Device device) {
        this.device = device;
    }

    public Device getDevice() {
        return device;
    }

    public String getName() {
        return device.getFriendlyName();
    }

    /** The ECP base, "http://host:port", from the device's description location. */
    public String getLocation() {
        String location = device.getLocation();
        if (location == null) {
            return null;
        }
        int slash = location.indexOf('/', "http://".length());
        return slash < 0 ? location : location.substring(0, slash);
    }

    /** Presses one ECP key, e.g. "Home" or "VolumeUp". */
    public boolean sendKey(String key) {
        return post("/keypress/" + key);
    }

    /** Types one character as an ECP "Lit_" key. */
    public boolean sendCharKey(char c) {
        try {
            return sendKey("Lit_" + URLEncoder.encode(String.valueOf(c), "UTF-8").replace("+", "%20"));
        } catch (UnsupportedEncodingException e) {
            return false;
        }
    }

    public boolean switchInput(Input input) {
        return sendKey(input.key);
    }

    public boolean launchApp(String appId) {
        return post("/launch/" + appId);
    }

    /** Reads the installed channels; false when the device did not answer them. */
    public boolean loadAppList() {
        try {
            HttpURLConnection connection = open("/query/apps", "GET");
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return false;
                }
                InputStream in = connection.getInputStream();
                NodeList apps = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
                        .getElementsByTagName("app");
                List<RokuApp> list = new ArrayList<RokuApp>();
                for (int i = 0; i < apps.getLength(); i++) {
                    Element app = (Element) apps.item(i);
                    list.add(new RokuApp(app.getAttribute("id"), app.getTextContent(), app.getAttribute("version")));
                }
                appList = list;
                return true;
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public List<RokuApp> getAppList() {
        return appList;
    }

    private boolean post(String path) {
        try {
            HttpURLConnection connection = open(path, "POST");
            try {
                connection.setDoOutput(true);
                connection.getOutputStream().close();
                return connection.getResponseCode() / 100 == 2;
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    private HttpURLConnection open(String path, String method) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(getLocation() + path).openConnection();
        connection.setRequestMethod(method);
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);
        return connection;
    }
}
