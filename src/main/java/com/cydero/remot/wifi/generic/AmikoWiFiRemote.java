/*
 * Describes an Amiko A3 box as a Wi-Fi remote and finds such boxes on the local network. Both
 * constructors pass the same static JSON description, with its named commands, to the
 * GenericWifiRemote base. Discovery runs on a new background thread and probes each host that
 * NetworkInitializer reports with one HTTP GET request. Every host whose reply starts with "200"
 * is reported to the listener on the Android main thread, one callback per matching host, in the
 * order the hosts are returned.
 */
package com.cydero.remot.wifi.generic;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.cydero.remot.wifi.NetworkInitializer;
import com.cydero.remot.wifi.RemoteType;
import com.cydero.remot.wifi.callbacks.OnWifiDiscoveryListener;
import com.cydero.remot.wifi.network.HostBean;
import com.cydero.remot.controller.HttpConnectionUtils;

import java.util.ArrayList;

/**
 * Commands for this box are declared only in the static jsonData string at the end of the class.
 * The class itself adds discovery and no per-command code.
 */
public class AmikoWiFiRemote extends GenericWifiRemote {

    /**
     * Builds the remote without a context; only the JSON description is handed to the base.
     */
    public AmikoWiFiRemote() {
        // jsonData can be used inside the super(...) argument only because it is static, since
        // instance fields are not usable before the superclass call. It is assigned when the class
        // is initialised, before either constructor runs, so the base never sees it unset.
        super(jsonData);
    }

    /**
     * Builds the remote and also stores the given context through setCtx.
     */
    public AmikoWiFiRemote(Context ctx) {
        // The superclass call must come first in a Java constructor, so the context can only be
        // recorded after the base has received the JSON.
        super(jsonData);
        // This is the only difference from the no-argument constructor. Callers that need a
        // context in the base must use this form.
        setCtx(ctx);
    }

    /**
     * Returns at once after starting the scan thread, so results arrive later through the listener
     * and never as a return value. The ctx parameter is not read in this body. The listener is
     * told only about matching hosts; nothing is posted for hosts that fail or for the end of the
     * scan.
     */
    @Override
    public void discoverDevices(Context ctx, final OnWifiDiscoveryListener discoveryListener) {
        // The Handler is created on the calling thread but bound to the main looper. Listener
        // callbacks therefore run on the UI thread even when discoverDevices is called from
        // elsewhere.
        final Handler handler = new Handler(Looper.getMainLooper());
        // The network work runs on its own thread because the HTTP reads block, and Android does
        // not allow network calls on the main thread. The thread is started and not kept anywhere.
        new Thread() {
            public void run() {
                // The request path is already percent-encoded: each %20 stands for a space, so it
                // can be joined to the URL without further escaping.
                final String url = "GET%20GROUP%20LIST%201";
                // The host list is fetched inside the background thread, so any blocking done
                // while gathering it also stays off the main thread. An empty list means the loop
                // never runs and the listener is never called.
                ArrayList<HostBean> hosts = NetworkInitializer.getComputersOnNetwork();
                // Hosts are probed one after another, not in parallel. A host that is slow to
                // answer delays every host after it in the list.
                for (final HostBean host : hosts) {
                    // Each host gets its own try block, so a failure on one host only skips that
                    // host and the scan goes on with the next.
                    try {
                        String res = HttpConnectionUtils.readFromUrl("http://" + host.ipAddress + "/" + url);
                        // Only the start of the reply is checked, so a body such as "200 OK ..."
                        // is a match and anything else is ignored without a callback. A null reply
                        // would throw here and end up in the catch block like any other failure.
                        if (res.startsWith("200")) {
                            // Each match is posted separately, so the listener may be called
                            // several times during one scan. The callbacks keep the order in which
                            // the matches were found.
                            handler.post(new Runnable() {
                                // host is declared final in the for loop so this anonymous
                                // Runnable can capture it. Each posted Runnable keeps the host of
                                // its own iteration.
                                @Override
                                public void run() {
                                    discoveryListener.onWifiRemoteDiscovered(host.ipAddress, "80", host.hardwareAddress, "A3 at " + host.ipAddress, RemoteType.AMIKO, "");
                                }
                            });
                        }
                    }
                    catch (Exception e) {
                        // host did not answer as an Amiko box; skip it
                    }
                }
            }
        }.start();
    }

    /**
     * The body is empty: this method does not interact with the thread started by discoverDevices,
     * so a scan already running goes on until it has probed every host.
     */
    @Override
    public void stopDeviceDiscovery() {

    }

    /**
     * connect_command holds the same value as the id of the ARROW UP entry below, so change the
     * two together. CONNECT is the only command with empty data, and connect_response is empty.
     * Every command uses the get method, and each data value is the base64 of the path sent.
     */
    private static final String jsonData =
            "{\n" +
            "    \"name\": \"Amiko A3\",\n" +
            "    \"brand\": \"Amiko\",\n" +
            "    \"model\": \"A3\",\n" +
            "    \"protocol\": \"http\",\n" +
            "    \"id\": \"10001\",\n" +
            "    \"connect_response\": \"\",\n" +
            "    \"connect_command\": \"d713e5b0b2\",\n" +
            "    \"commands\": [\n" +
            "        {\n" +
            "            \"name\": \"CONNECT\",\n" +
            "            \"data\": \"\",\n" +
            "            \"method\": \"get\",\n" +
            "            \"format\": \"base64\",\n" +
            "            \"id\": \"d41d8cd98f\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"POWER OFF\",\n" +
            "            \"data\": \"U0hVVERPV04lMjAw\",\n" +
            "            \"method\": \"get\",\n" +
            "            \"format\": \"base64\",\n" +
            "            \"id\": \"2eb18b6361\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"POWER STANDBY\",\n" +
            "            \"data\": \"U0hVVERPV04lMjAz\",\n" +
            "            \"method\": \"get\",\n" +
            "            \"format\": \"base64\",\n" +
            "            \"id\": \"85c229adfa\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"POWER RESTART\",\n" +
            "            \"data\": \"U0hVVERPV04lMjA1\",\n" +
            "            \"method\": \"get\",\n" +
            "            \"format\": \"base64\",\n" +
            "            \"id\": \"4a1a78d775\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"MUTE\",\n" +
            "            \"data\": \"UE9TVCUyMEtFWSUyMDE2NA==\",\n" +
            "            \"method\": \"get\",\n" +
            "            \"format\": \"base64\",\n" +
            "            \"id\": \"b873063a14\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"GAME\",\n" +
            "            \"data\": \"UE9TVCUyMEtFWSUyMDQ4\",\n" +
            "            \"method\": \"get\",\n" +
            "            \"format\": \"base64\",\n" +
            "            \"id\": \"0406cb50f9\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"MENU\",\n" +
            "            \"data\": \"UE9TVCUyMEtFWSUyMDgy\",\n" +
            "            \"method\": \"get\",\n" +
            "            \"format\": \"base64\",\n" +
            "            \"id\": \"4efa68bc81\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"BACK\",\n" +
            "            \"data\": \"UE9TVCUyMEtFWSUyMDQ=\",\n" +
            "            \"method\": \"get\",\n" +
            "            \"format\": \"base64\",\n" +
            "            \"id\": \"ddace4603f\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"ARROW UP\",\n" +
            "            \"data\": \"UE9TVCUyMEtFWSUyMDE5\",\n" +
            "            \"method\": \"get\",\n" +
            "            \"format\": \"base64\",\n" +
            "            \"id\": \"d713e5b0b2\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"ARROW DOWN\",\n" +
            "            \"data\": \"UE9TVCUyMEtFWSUyMDIw\",\n" +
            "            \"method\": \"get\",\n" +
            "            \"format\": \"base64\",\n" +
            "            \"id\": \"c840290383\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"ARROW LEFT\",\n" +
            "            \"data\": \"UE9TVCUyMEtFWSUyMDIx\",\n" +
            "            \"method\": \"get\",\n" +
            "            \"format\": \"base64\",\n" +
            "            \"id\": \"de04ecdd7b\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"ARROW RIGHT\",\n" +
            "            \"data\": \"UE9TVCUyMEtFWSUyMDIy\",\n" +
            "            \"method\": \"get\",\n" +
            "            \"format\": \"base64\",\n" +
            "            \"id\": \"fcc21448fe\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"OK\",\n" +
            "            \"data\": \"UE9TVCUyMEtFWSUyMDY2\",\n" +
            "            \"method\": \"get\",\n" +
            "            \"format\": \"base64\",\n" +
            "            \"id\": \"48f79439a3\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"ARROW LEFT X2\",\n" +
            "            \"data\": \"UE9TVCUyMEtFWSUyMDEzMg==\",\n" +
            "            \"method\": \"get\",\n" +
            "            \"format\": \"base64\",\n" +
            "            \"id\": \"17e8d25289\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"HOME\",\n" +
            "            \"data\": \"UE9TVCUyMEtFWSUyMDM=\",\n" +
            "            \"method\": \"get\",\n" +
            "            \"format\": \"base64\",\n" +
            "            \"id\": \"8b7a17011b\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"ARROW RIGHT X2\",\n" +
            "            \"data\": \"UE9TVCUyMEtFWSUyMDEzMw==\",\n" +
            "            \"method\": \"get\",\n" +
            "            \"format\": \"base64\",\n" +
            "            \"id\": \"80775f2a22\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"RED\",\n" +
            "            \"data\": \"UE9TVCUyMEtFWSUyMDEzNQ==\",\n" +
            "            \"method\": \"get\",\n" +
            "            \"format\": \"base64\",\n" +
            "            \"id\": \"b4e492e446\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"GREEN\",\n" +
            "            \"data\": \"UE9TVCUyMEtFWSUyMDEzNg==\",\n" +
            "            \"method\": \"get\",\n" +
            "            \"format\": \"base64\",\n" +
            "            \"id\": \"10536895ab\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"YELLOW\",\n" +
            "            \"data\": \"UE9TVCUyMEtFWSUyMDEzNw==\",\n" +
            "            \"method\": \"get\",\n" +
            "            \"format\": \"base64\",\n" +
            "            \"id\": \"a0d4e90fc1\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"BLUE\",\n" +
            "            \"data\": \"UE9TVCUyMEtFWSUyMDEzOA==\",\n" +
            "            \"method\": \"get\",\n" +
            "            \"format\": \"base64\",\n" +
            "            \"id\": \"431bb9917f\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"VOLUME UP\",\n" +
            "            \"data\": \"UE9TVCUyMEtFWSUyMDI0\",\n" +
            "            \"method\": \"get\",\n" +
            "            \"format\": \"base64\",\n" +
            "            \"id\": \"43a49159f3\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"VOLUME DOWN\",\n" +
            "            \"data\": \"UE9TVCUyMEtFWSUyMDI1\",\n" +
            "            \"method\": \"get\",\n" +
            "            \"format\": \"base64\",\n" +
            "            \"id\": \"24de9090b3\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"EPG\",\n" +
            "            \"data\": \"UE9TVCUyMEtFWSUyMDE3Mg==\",\n" +
            "            \"method\": \"get\",\n" +
            "            \"format\": \"base64\",\n" +
            "            \"id\": \"3c39acea3a\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"INFO\",\n" +
            "            \"data\": \"UE9TVCUyMEtFWSUyMDE2NQ==\",\n" +
            "            \"method\": \"get\",\n" +
            "            \"format\": \"base64\",\n" +
            "            \"id\": \"abed446987\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"SEARCH\",\n" +
            "            \"data\": \"UE9TVCUyMEtFWSUyMDEzNCA=\",\n" +
            "            \"method\": \"get\",\n" +
            "            \"format\": \"base64\",\n" +
            "            \"id\": \"8d2252da90\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"DIGIT 1\",\n" +
            "            \"data\": \"UE9TVCUyMEtFWSUyMDg=\",\n" +
            "            \"method\": \"get\",\n" +
            "            \"format\": \"base64\",\n" +
            "            \"id\": \"af0ff553f8\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"DIGIT 2\",\n" +
            "            \"data\": \"UE9TVCUyMEtFWSUyMDk=\",\n" +
            "            \"method\": \"get\",\n" +
            "            \"format\": \"base64\",\n" +
            "            \"id\": \"8c43b9e2aa\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"DIGIT 3\",\n" +
            "            \"data\": \"UE9TVCUyMEtFWSUyMDEw\",\n" +
            "            \"method\": \"get\",\n" +
            "            \"format\": \"base64\",\n" +
            "            \"id\": \"16ba48c985\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"DIGIT 4\",\n" +
            "            \"data\": \"UE9TVCUyMEtFWSUyMDEx\",\n" +
            "            \"method\": \"get\",\n" +
            "            \"format\": \"base64\",\n" +
            "            \"id\": \"9ff851a8de\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"DIGIT 5\",\n" +
            "            \"data\": \"UE9TVCUyMEtFWSUyMDEy\",\n" +
            "            \"method\": \"get\",\n" +
            "            \"format\": \"base64\",\n" +
            "            \"id\": \"c314bca8b5\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"DIGIT 6\",\n" +
            "            \"data\": \"UE9TVCUyMEtFWSUyMDEz\",\n" +
            "            \"method\": \"get\",\n" +
            "            \"format\": \"base64\",\n" +
            "            \"id\": \"9ad70f1fef\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"DIGIT 7\",\n" +
            "            \"data\": \"UE9TVCUyMEtFWSUyMDE0\",\n" +
            "            \"method\": \"get\",\n" +
            "            \"format\": \"base64\",\n" +
            "            \"id\": \"c5d7472143\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"DIGIT 8\",\n" +
            "            \"data\": \"UE9TVCUyMEtFWSUyMDE1\",\n" +
            "            \"method\": \"get\",\n" +
            "            \"format\": \"base64\",\n" +
            "            \"id\": \"be39a2ea6c\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"DIGIT 9\",\n" +
            "            \"data\": \"UE9TVCUyMEtFWSUyMDE2\",\n" +
            "            \"method\": \"get\",\n" +
            "            \"format\": \"base64\",\n" +
            "            \"id\": \"46c70239e1\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"DIGIT 0\",\n" +
            "            \"data\": \"UE9TVCUyMEtFWSUyMDc=\",\n" +
            "            \"method\": \"get\",\n" +
            "            \"format\": \"base64\",\n" +
            "            \"id\": \"dc5799abce\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"Rec\",\n" +
            "            \"data\": \"UE9TVCUyMEtFWSUyMDE3Mw==\",\n" +
            "            \"method\": \"get\",\n" +
            "            \"format\": \"base64\",\n" +
            "            \"id\": \"a00783fe10\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"F1\",\n" +
            "            \"data\": \"UE9TVCUyMEtFWSUyMDEzMQ==\",\n" +
            "            \"method\": \"get\",\n" +
            "            \"format\": \"base64\",\n" +
            "            \"id\": \"1eacadd832\"\n" +
            "        }\n" +
            "    ]\n" +
            "}";
}
