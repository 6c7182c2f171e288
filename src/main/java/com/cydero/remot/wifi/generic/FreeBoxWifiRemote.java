/*
 * Drives a set-top box over HTTP by sending key codes to the box's remote_control page, with the
 * code query parameter filled from getUsername(). The JSON in jsonData describes the device and
 * its key commands and is handed to the GenericWifiRemote constructor. preProcessRawCommand turns
 * a key token into a relative request path. discoverDevices checks whether the box is reachable by
 * requesting the up key on a background thread through readFromUrlWithTimeout, then reports the
 * outcome to the listener on the main thread. The host comes from host() on every use, so a
 * changed system property affects later requests.
 */
package com.cydero.remot.wifi.generic;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.cydero.remot.wifi.RemoteType;
import com.cydero.remot.wifi.callbacks.OnWifiDiscoveryListener;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;

/**
 * Remote for one fixed box: the command table is built in, and only the host (through host()) and
 * the code (through getUsername()) vary between uses.
 */
public class FreeBoxWifiRemote extends GenericWifiRemote {
    /** The box's address; the setting "freebox.host" points it elsewhere (host or host:port). */
    static String host() {
        // The property is read again on every call and nothing is cached, so setting it at runtime
        // redirects later probes and discovery reports. When the property is unset, the built-in
        // default host is returned.
        return System.getProperty("freebox.host", "hd1.freebox.fr");
    }

    @Override
    public String preProcessRawCommand(String cmd) {

        // The path has no leading slash, unlike the absolute URL built in discoverDevices, and
        // both the code and the key are inserted as they are. For example, with username 12345 and
        // cmd vol_inc the result is pub/remote_control?code=12345&key=vol_inc.
        String newCommand = "pub/remote_control?code="+getUsername()+"&key=" + cmd;

        return newCommand;
    }

    /**
     * Leaves the context unset because setCtx is not called here; the Context overload sets it.
     */
    public FreeBoxWifiRemote() {
        // jsonData is static, so it is initialised when the class is loaded, before either
        // constructor can pass it to super, even though it is declared further down.
        super(jsonData);
    }


    /**
     * Device description given to the base class: plain HTTP on port 80, permanent_connection
     * false, and one entry per key. Each entry has a display name, a data token, the get method,
     * the raw format and an opaque id. The data tokens use the same key vocabulary as the
     * discovery probe, for example ARROWUP carries up and VOLUMEUP carries vol_inc. Any change to
     * a token changes what is sent for that key.
     */
    private static final String jsonData = "{\n" +
            "    \"name\": \"Freebox\",\n" +
            "    \"brand\": \"Freebox\",\n" +
            "    \"model\": \"Freebox\",\n" +
            "    \"protocol\": \"http\",\n" +
            "    \"permanent_connection\": false,\n" +
            "    \"port\": 80,\n" +
            "    \"id\": \"8083283291\",\n" +
            "    \"commands\": [\n" +
            "        {\n" +
            "            \"name\": \"HELP\",\n" +
            "            \"data\": \"help\",\n" +
            "            \"method\": \"get\",\n" +
            "            \"format\": \"raw\",\n" +
            "            \"id\": \"5793bl3ni23pcjbnpmuajtgruu\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"FORWARD\",\n" +
            "            \"data\": \"fwd\",\n" +
            "            \"method\": \"get\",\n" +
            "            \"format\": \"raw\",\n" +
            "            \"id\": \"ci8a2fqqmaelr60mdf9ditmptt\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"GREEN\",\n" +
            "            \"data\": \"green\",\n" +
            "            \"method\": \"get\",\n" +
            "            \"format\": \"raw\",\n" +
            "            \"id\": \"pul7c71ra3gnifehbsoqustov\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"VOLUMEUP\",\n" +
            "            \"data\": \"vol_inc\",\n" +
            "            \"method\": \"get\",\n" +
            "            \"format\": \"raw\",\n" +
            "            \"id\": \"aekkcim52io9e863e7fqnggocc\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"SWAP\",\n" +
            "            \"data\": \"swap\",\n" +
            "            \"method\": \"get\",\n" +
            "            \"format\": \"raw\",\n" +
            "            \"id\": \"ue5qd3ol9jsom310cee5uj8rli\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"POWERTOGGLE\",\n" +
            "            \"data\": \"power\",\n" +
            "            \"method\": \"get\",\n" +
            "            \"format\": \"raw\",\n" +
            "            \"id\": \"gr2urmfeaqqdd112sf0pdmbpu7\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"MUTE\",\n" +
            "            \"data\": \"mute\",\n" +
            "            \"method\": \"get\",\n" +
            "            \"format\": \"raw\",\n" +
            "            \"id\": \"hlgoh5gn57i90ftm6oci3l9pi1\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"VOLUMEDOWN\",\n" +
            "            \"data\": \"vol_dec\",\n" +
            "            \"method\": \"get\",\n" +
            "            \"format\": \"raw\",\n" +
            "            \"id\": \"j3rd16e0pmonhol4a525a8g7j4\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"DIGIT0\",\n" +
            "            \"data\": \"0\",\n" +
            "            \"method\": \"get\",\n" +
            "            \"format\": \"raw\",\n" +
            "            \"id\": \"r7qmnech9oo77tr6t28kuo6s4v\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"CHANNEL UP\",\n" +
            "            \"data\": \"prgm_inc\",\n" +
            "            \"method\": \"get\",\n" +
            "            \"format\": \"raw\",\n" +
            "            \"id\": \"o7i7apq45fi64v6hdm53kqc02k\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"OK\",\n" +
            "            \"data\": \"ok\",\n" +
            "            \"method\": \"get\",\n" +
            "            \"format\": \"raw\",\n" +
            "            \"id\": \"oi6kcjo159220tiohvj8i2cvvo\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"DIGIT2\",\n" +
            "            \"data\": \"2\",\n" +
            "            \"method\": \"get\",\n" +
            "            \"format\": \"raw\",\n" +
            "            \"id\": \"2i8nim7o7s572h1d6m5hlo82rp\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"DIGIT1\",\n" +
            "            \"data\": \"1\",\n" +
            "            \"method\": \"get\",\n" +
            "            \"format\": \"raw\",\n" +
            "            \"id\": \"vj2d82rq1dfsqsqk9rkiditigv\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"MEDIA\",\n" +
            "            \"data\": \"media\",\n" +
            "            \"method\": \"get\",\n" +
            "            \"format\": \"raw\",\n" +
            "            \"id\": \"20g8u6cspa3kq0foi8evtb8s50\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"PIP\",\n" +
            "            \"data\": \"pip\",\n" +
            "            \"method\": \"get\",\n" +
            "            \"format\": \"raw\",\n" +
            "            \"id\": \"q2t1pgu1evje8g0h8ualdet9n0\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"LIST\",\n" +
            "            \"data\": \"list\",\n" +
            "            \"method\": \"get\",\n" +
            "            \"format\": \"raw\",\n" +
            "            \"id\": \"d1at5niuju0tttclk25epm7sh7\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"EMAIL\",\n" +
            "            \"data\": \"email\",\n" +
            "            \"method\": \"get\",\n" +
            "            \"format\": \"raw\",\n" +
            "            \"id\": \"7bhqr3e5ot1cj0f9f236mpb7ct\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"RED\",\n" +
            "            \"data\": \"red\",\n" +
            "            \"method\": \"get\",\n" +
            "            \"format\": \"raw\",\n" +
            "            \"id\": \"at9rk26eobqbi4h93v7e69mqb\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"INFO\",\n" +
            "            \"data\": \"info\",\n" +
            "            \"method\": \"get\",\n" +
            "            \"format\": \"raw\",\n" +
            "            \"id\": \"paop2avkh4n7gcimi2e2l693kh\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"REC\",\n" +
            "            \"data\": \"rec\",\n" +
            "            \"method\": \"get\",\n" +
            "            \"format\": \"raw\",\n" +
            "            \"id\": \"aa9l93h04efj64pvjkbpuf1ble\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"ARROWUP\",\n" +
            "            \"data\": \"up\",\n" +
            "            \"method\": \"get\",\n" +
            "            \"format\": \"raw\",\n" +
            "            \"id\": \"nr83m70aguvbol89f4sgj7ujeb\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"BLUE\",\n" +
            "            \"data\": \"blue\",\n" +
            "            \"method\": \"get\",\n" +
            "            \"format\": \"raw\",\n" +
            "            \"id\": \"f64egfjrc5s87k1jqr0c1sbeuv\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"CHANNEL DOWN\",\n" +
            "            \"data\": \"prgm_dec\",\n" +
            "            \"method\": \"get\",\n" +
            "            \"format\": \"raw\",\n" +
            "            \"id\": \"6q6kjhffcf1sorv449fqbp20ec\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"BACK\",\n" +
            "            \"data\": \"back\",\n" +
            "            \"method\": \"get\",\n" +
            "            \"format\": \"raw\",\n" +
            "            \"id\": \"otv1vs8qlh8pjirvb778ujqrj1\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"DIGIT9\",\n" +
            "            \"data\": \"9\",\n" +
            "            \"method\": \"get\",\n" +
            "            \"format\": \"raw\",\n" +
            "            \"id\": \"hiubih0mdqcenks6gllkihh9mr\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"REWIND\",\n" +
            "            \"data\": \"bwd\",\n" +
            "            \"method\": \"get\",\n" +
            "            \"format\": \"raw\",\n" +
            "            \"id\": \"53ndmku0g223ci539cq92r7c4u\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"DIGIT7\",\n" +
            "            \"data\": \"7\",\n" +
            "            \"method\": \"get\",\n" +
            "            \"format\": \"raw\",\n" +
            "            \"id\": \"fqbkeoidpjr7i3pqtj8tu4qlfr\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"DIGIT8\",\n" +
            "            \"data\": \"8\",\n" +
            "            \"method\": \"get\",\n" +
            "            \"format\": \"raw\",\n" +
            "            \"id\": \"nc4jav09b7mq9pn8ctmju9p8vi\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"PREVIOUS\",\n" +
            "            \"data\": \"prev\",\n" +
            "            \"method\": \"get\",\n" +
            "            \"format\": \"raw\",\n" +
            "            \"id\": \"ql1bdf5ijebgfrjv1tedlk0joo\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"DIGIT5\",\n" +
            "            \"data\": \"5\",\n" +
            "            \"method\": \"get\",\n" +
            "            \"format\": \"raw\",\n" +
            "            \"id\": \"3j3jf96n164mco2po5t6ooa9nu\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"DIGIT6\",\n" +
            "            \"data\": \"6\",\n" +
            "            \"method\": \"get\",\n" +
            "            \"format\": \"raw\",\n" +
            "            \"id\": \"qgo10mc81cd6ecicnokhf930tc\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"DIGIT3\",\n" +
            "            \"data\": \"3\",\n" +
            "            \"method\": \"get\",\n" +
            "            \"format\": \"raw\",\n" +
            "            \"id\": \"v4iv6q1i3igjhptb45f16jt2bi\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"DIGIT4\",\n" +
            "            \"data\": \"4\",\n" +
            "            \"method\": \"get\",\n" +
            "            \"format\": \"raw\",\n" +
            "            \"id\": \"5g2h601qg4qd8e96amsu1s3s3e\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"HOME\",\n" +
            "            \"data\": \"home\",\n" +
            "            \"method\": \"get\",\n" +
            "            \"format\": \"raw\",\n" +
            "            \"id\": \"val3mpbj3o3sevr58kibhs3i1o\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"NEXT\",\n" +
            "            \"data\": \"next\",\n" +
            "            \"method\": \"get\",\n" +
            "            \"format\": \"raw\",\n" +
            "            \"id\": \"k75753b2okqh60gbcvhiddjvj0\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"ARROWLEFT\",\n" +
            "            \"data\": \"left\",\n" +
            "            \"method\": \"get\",\n" +
            "            \"format\": \"raw\",\n" +
            "            \"id\": \"n78e2fvavevcl9dd7hls71n4qt\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"TVSCART\",\n" +
            "            \"data\": \"tv\",\n" +
            "            \"method\": \"get\",\n" +
            "            \"format\": \"raw\",\n" +
            "            \"id\": \"5kf6fe5rm9n8k6rfphoti88ujd\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"ARROWDOWN\",\n" +
            "            \"data\": \"down\",\n" +
            "            \"method\": \"get\",\n" +
            "            \"format\": \"raw\",\n" +
            "            \"id\": \"lo8aftnf4agkmg6av2leh8c7gs\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"YELLOW\",\n" +
            "            \"data\": \"yellow\",\n" +
            "            \"method\": \"get\",\n" +
            "            \"format\": \"raw\",\n" +
            "            \"id\": \"9dhivnqqcopmilibajje05k5q1\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"PLAY\",\n" +
            "            \"data\": \"play\",\n" +
            "            \"method\": \"get\",\n" +
            "            \"format\": \"raw\",\n" +
            "            \"id\": \"4fecj0idqo2f0dms8lnqkvegj2\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"ARROWRIGHT\",\n" +
            "            \"data\": \"right\",\n" +
            "            \"method\": \"get\",\n" +
            "            \"format\": \"raw\",\n" +
            "            \"id\": \"bhbag6gbkb1jk039pd8umspm4l\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"EPG\",\n" +
            "            \"data\": \"epg\",\n" +
            "            \"method\": \"get\",\n" +
            "            \"format\": \"raw\",\n" +
            "            \"id\": \"3l8u3qkp93btqj3k5dshs1af7u\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"OPTIONS\",\n" +
            "            \"data\": \"options\",\n" +
            "            \"method\": \"get\",\n" +
            "            \"format\": \"raw\",\n" +
            "            \"id\": \"4ffog66klbdainoh8tphvv8a3g\"\n" +
            "        }\n" +
            "    ]\n" +
            "}";

    /**
     * Same description as the no-argument constructor, plus the Android context stored through
     * setCtx for later use by the base class.
     */
    public FreeBoxWifiRemote(Context ctx) {
        super(jsonData);
        setCtx(ctx);
    }

    @Override
    public void discoverDevices(final Context ctx, final OnWifiDiscoveryListener discoveryListener) {
        // The handler is bound to the main looper so that both listener callbacks run on the UI
        // thread, whichever thread this method is called from.
        final Handler handler = new Handler(Looper.getMainLooper());

        // Android does not allow network I/O on the main thread, so the blocking probe runs on a
        // new plain thread. Every discovery call starts a separate thread.
        new Thread() {
            @Override
            public void run() {

                // The probe is an ordinary key request for up on the configured host, so a box
                // that answers also receives that key press. The call can block for up to two
                // 10-second timeouts before returning.
                final String readFromUrlAnswer = readFromUrlWithTimeout("http://" + host() + "/pub/remote_control?code="+getUsername()+"&key=up");

                // The result is captured in a final local so that the posted Runnable can read it
                // once it runs on the main thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {

                        // A null result means an exception occurred anywhere in the request. An
                        // empty body is still a non-null string, so a box that answers with no
                        // content counts as discovered.
                        if (readFromUrlAnswer == null) {
                            // The failure path reports only that the scan stopped; the listener is
                            // not told about any device.
                            discoveryListener.onWifiScanStopped();
                        } else {
                            // host() is passed as both address and display name, and the port is
                            // the literal "80" whatever port the host setting may include. The
                            // device name, the type and the current username are passed unchanged.
                            discoveryListener.onWifiRemoteDiscovered(host(), "80", host(), "Freebox STB 1", RemoteType.FREEBOX, getUsername());
                        }


                    }
                });
            }
        }.start();


    }

    /**
     * Performs a GET request and returns the whole response body. Each line read is followed by a
     * "\n", so a body of a\r\nb comes back as a\nb\n. Any exception is printed and turned into
     * null, including a malformed URL, an unreachable host, a timeout or an HTTP error status that
     * makes getInputStream throw. Callers therefore cannot tell the causes apart.
     */
    private static String readFromUrlWithTimeout(String urlString) {
        try {
            // Milliseconds; the same value is used separately for connecting and for each read, so
            // a slow response can take longer than 10 s in total.
            int TIMEOUT_VALUE = 10000;
            URL testUrl = new URL(urlString);

            StringBuilder answer = new StringBuilder();
            String inputLine;

            long start = System.nanoTime();

            // openConnection only prepares the connection; nothing goes over the network until
            // getInputStream, so the timeouts below must be set before that call to take effect.
            URLConnection testConnection = testUrl.openConnection();

            //Connect and read with a timeout of 10s
            testConnection.setConnectTimeout(TIMEOUT_VALUE);
            testConnection.setReadTimeout(TIMEOUT_VALUE);

            // getInputStream is where the connection is made and the request sent. The reader
            // decodes with the platform default charset because none is given.
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(testConnection.getInputStream()));

            // The inner finally closes the reader even if a read times out midway; the exception
            // still reaches the outer catch, which then returns null.
            try {
                // readLine drops the line terminator, which is why a "\n" is appended after every
                // line, including the last one.
                while ((inputLine = in.readLine()) != null) {
                    answer.append(inputLine);
                    answer.append("\n");
                }
            } finally {
                in.close();
            }

            long end = System.nanoTime();
            long time = end - start;

            HashMap<String, String> params = new HashMap<String, String>();
            params.put("text", urlString + "\n\n" + answer.toString());
            // On success the returned string is non-null, even when the body was empty.
            return answer.toString();

        } catch (Exception e) {
            // The error is only printed; the null returned below is the caller's single failure
            // signal.
            e.printStackTrace();
        }
        return null;
    }

}
