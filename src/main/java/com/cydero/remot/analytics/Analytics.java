/*
 * Builds analytics events from app data and posts them as form-encoded HTTPS requests. The public
 * send methods all funnel into sendFullEvent, which snapshots the fields into a fresh map and
 * appends a posting task to a shared queue. A single background thread, started lazily, waits ten
 * seconds and then drains that queue one task at a time, clearing its own reference when the queue
 * is empty. The Item helpers turn a command into short descriptive strings and return an empty
 * string instead of throwing. trustMyHost separately installs process-wide TLS trust and hostname
 * rules for HTTPS connections.
 */
package com.cydero.remot.analytics;

import android.content.pm.PackageInfo;
import android.util.Base64;

import com.cydero.remot.ApplicationContext;
import com.cydero.remot.controller.HttpConnectionUtils;
import com.cydero.remot.model.Globals;
import com.cydero.remot.pojo.Item;
import com.cydero.remot.pojo.Remote;
import com.cydero.remot.wifi.RemoteType;
import com.cydero.remot.wifi.util.Debug;

import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class Analytics {
    /**
     * The category values go into the category field, separating user actions from app-originated
     * events.
     */
    private static final String CATEGORY_APP_EVENT = "app_event";
    private static final String CATEGORY_USER_EVENT = "user_event";
    public static final String TYPE_AUTO_TASK = "automated_task";

    /**
     * Wi-Fi commands with a Wi-Fi remote report the matching RemoteType enum name. Otherwise the
     * remote's original id is returned untrimmed, but only if it is non-blank. A null lookup
     * result or any other exception yields "".
     */
    final static public String getRemoteId(Item cmd) {
        String result = "";
        try {
            if (cmd.getParentRemote() != null) {
                Remote r = cmd.getParentRemote();
                if (cmd.isWifi() && r.getWifi_remote() != null) {
                    result = RemoteType.findByWifiRemote(r.getWifi_remote()).name();
                } else {
                    if (r.getOriginal_remote_id() != null && r.getOriginal_remote_id().trim().length() > 0) {
                        result = r.getOriginal_remote_id();
                    }
                }
            }
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Precedence is wifi, delay, macro, then a code1 prefix test, with "ir" as the fallback. For
     * example, a plain item whose code1 is "action_power" gives "action_command". A null code1 on
     * a non-wifi, non-delay, non-macro item throws inside the try, so the result stays "".
     */
    final static public String getType(Item cmd) {
        String result = "";
        try {
            result = (cmd.isWifi()) ? "wifi" :
                    cmd.isDelay() ? "delay" :
                            cmd.isMacro() ? "macro" :
                                    cmd.getCode1().startsWith("action_") ? "action_command" :
                                            cmd.getCode1().startsWith("network_") ? "network_command" :
                                                    "ir";
        } catch (Exception e) {
        }
        ;
        return result;
    }

    /**
     * Only codes with the action_ or network_ prefix are reported verbatim. Any other code gives
     * "".
     */
    final static public String getAction(Item cmd) {
        String result = "";
        try {
            if (cmd.getCode1() != null) {
                String data = cmd.getCode1();
                if (data.startsWith("action_")) {
                    result = data;
                } else if (data.startsWith("network_")) {
                    result = data;
                }
            }
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * A function name starting with "<" is not reported. The original function name is used
     * instead when it is non-blank, and otherwise the result is "".
     */
    final static public String getName(Item cmd) {
        String result = "";
        try {
            if (cmd.getFunction() != null && cmd.getFunction().trim().length() > 0) {
                if (!cmd.getFunction().startsWith("<")) {
                    result = cmd.getFunction();
                } else if (cmd.getOriginal_function_name() != null && cmd.getOriginal_function_name().trim().length() > 0) {
                    result = cmd.getOriginal_function_name();
                }
            }
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Returns the parent remote's kind as is, so this can be null. sendFullEvent later turns a
     * null into the text "null".
     */
    final static public String getSubtype(Item cmd) {
        String result = "";
        try {
            if (cmd.getParentRemote() != null) {
                Remote r = cmd.getParentRemote();
                result = r.getKind();
            }
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Unused positional fields are passed as empty strings so that every event carries the same
     * set of keys.
     */
    public static void sendUserEvent(String type, String subtype, String action) {
        sendFullEvent(CATEGORY_USER_EVENT, type, subtype, action, "", "", "", "", "", "", "", "", "", "", "", "");
    }

    public static void sendUserEvent(String type, String subtype, String action, String cmd_type, String cmd_remote_id, String cmd_name, String extra1) {
        sendFullEvent(CATEGORY_USER_EVENT, type, subtype, action, cmd_type, cmd_remote_id, cmd_name, extra1, "", "", "", "", "", "", "", "");
    }

    public static void sendAppEvent(String type, String subtype) {
        sendFullEvent(CATEGORY_APP_EVENT, type, subtype, "", "", "", "", "", "", "", "", "", "", "", "", "");
    }

    /**
     * Each Item argument goes through a different helper. Passing the same command four times
     * therefore yields its type, remote id, name and action.
     */
    public static void sendAppEvent(String type, String subtype, String action, Item cmd_type, Item cmd_remote_id, Item cmd_name, Item extra1) {
        sendFullEvent(CATEGORY_APP_EVENT, type, subtype, action, Analytics.getType(cmd_type), Analytics.getRemoteId(cmd_remote_id), Analytics.getName(cmd_name), Analytics.getAction(extra1), "", "", "", "", "", "", "", "");
    }

    public static void sendAppEvent(String type, String subtype, String action, String cmd_type, String cmd_remote_id, String cmd_name, String extra1) {
        sendFullEvent(CATEGORY_APP_EVENT, type, subtype, action, cmd_type, cmd_remote_id, cmd_name, extra1, "", "", "", "", "", "", "", "");
    }

    /**
     * Every argument is written as ("" + x).trim(), so a null becomes the string "null" instead of
     * throwing. The extra9 slot is overwritten with the app version name.
     */
    private static void sendFullEvent(final String category, final String type,
                                      final String subtype, final String action,
                                      final String cmd_type,
                                      final String cmd_remote_id, final String cmd_name,
                                      final String extra1, final String extra2, final String extra3,
                                      final String extra4, final String extra5, final String extra6,
                                      final String extra7, final String extra8, final String extra9) {
        // Falls back to "0.0.0" if the package lookup fails.
        String v = "0.0.0";
        try {
            PackageInfo pInfo = ApplicationContext.getAppContext().getPackageManager().getPackageInfo(ApplicationContext.getAppContext().getPackageName(), 0);
            v = pInfo.versionName;
        } catch (Exception e) {
        }
        final HashMap<String, String> params = new HashMap<String, String>();
        params.put("udid", udid());
        // Unix time in seconds, taken when the event is queued, not when it is sent.
        params.put("tstamp", "" + (System.currentTimeMillis() / 1000));
        params.put("package", ApplicationContext.getAppContext().getPackageName());
        params.put("category", ("" + category).trim());
        params.put("type", ("" + type).trim());
        params.put("subtype", ("" + subtype).trim());
        params.put("action", ("" + action).trim());
        params.put("cmd_type", ("" + cmd_type).trim());
        params.put("cmd_remote_id", ("" + cmd_remote_id).trim());
        params.put("cmd_name", ("" + cmd_name).trim());
        params.put("extra1", ("" + extra1).trim());
        params.put("extra2", ("" + extra2).trim());
        params.put("extra3", ("" + extra3).trim());
        params.put("extra4", ("" + extra4).trim());
        params.put("extra5", ("" + extra5).trim());
        params.put("extra6", ("" + extra6).trim());
        params.put("extra7", ("" + extra7).trim());
        params.put("extra8", ("" + extra8).trim());
        params.put("extra9", "" + v);
        // posterThread is read and written only while holding the queue lock. A caller therefore
        // either sees a live poster that will still find its task, or sees null and starts a new
        // one.
        synchronized (queue) {
        queue.add(new Runnable() {

            @Override
            public void run() {
                try {
                    doPostSync(Globals.ANALYTICS_POST, params);
                } catch (Exception e) {
                    if (Debug.isOn()) {
                        e.printStackTrace();
                    }
                }
            }
        });
        // The posting task above catches its own exceptions, so a failed post is logged only in
        // debug mode and then dropped, not retried.
        if (posterThread == null) {
            posterThread = new Thread() {

                @Override
                public void run() {
                    try {
                        // The initial ten-second delay batches events queued soon after the first
                        // one. Any interrupt just ends the wait early.
                        Thread.sleep(1000 * 10);
                    } catch (Exception e) {
                    }
                    ;
                    while (true) {
                        Runnable i;
                        synchronized (queue) {
                            // The thread clears posterThread under the lock before exiting, so the
                            // next sendFullEvent call starts a fresh thread.
                            if (queue.size() == 0) {
                                posterThread = null;
                                break;
                            }
                            // The head task is read under the lock but run outside it, so senders
                            // are not blocked during network I/O. It is removed only after run()
                            // returns.
                            i = queue.get(0);
                        }
                        try {
                            i.run();
                            synchronized (queue) {
                                queue.remove(0);
                            }
                        } catch (Exception e) {
                        }
                        try {
                            Thread.sleep(10);
                        } catch (Exception e) {
                        }
                    }
                }
            };
            posterThread.start();
        }
        }
    }

    /**
     * Both fields are shared across all callers and guarded by the queue monitor.
     */
    static Thread posterThread = null;
    static ArrayList<Runnable> queue = new ArrayList<Runnable>();

    private static String udid()
    {
        return ApplicationContext.rawGetUDID().trim();
    }

    /**
     * Fire-and-forget variant that bypasses the queue and logs the response body through Debug.
     */
    private static void doPost(final String uri, final HashMap<String, String> params) {
        Thread t = new Thread() {

            @Override
            public void run() {
                try {
                    String resp = doPostSync(uri, params);
                    Debug.d("#analytics ", resp);
                } catch (Exception e) {
                    if (Debug.isOn()) {
                        e.printStackTrace();
                    }
                }
            }
        };
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
    }

    /**
     * The cast requires an https URL, otherwise a ClassCastException is thrown. Entries with null
     * keys or values are skipped, and iteration order follows the HashMap, so field order in the
     * body is not fixed.
     */
    private static String doPostSync(final String uri,
                                     final HashMap<String, String> postParams) throws Exception {
        // Making HTTP request
        URL url = new URL(uri);
        HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
        conn.setReadTimeout(10000 /* milliseconds */);
        conn.setConnectTimeout(15000 /* milliseconds */);
        conn.setRequestMethod("POST");
        conn.setDoInput(true);
        conn.setDoOutput(true);
        List<NameValuePair> params = new ArrayList<>();
        for (Map.Entry<String, String> e : postParams.entrySet()) {
            if (null != e.getKey() && null != e.getValue()) {
                params.add(new BasicNameValuePair(e.getKey(), e.getValue()));
            }
        }
        // getOutputStream opens the connection itself, so the body is written before connect() is
        // reached and that call has no further effect.
        OutputStream os = conn.getOutputStream();
        BufferedWriter writer = new BufferedWriter(
                new OutputStreamWriter(os, "UTF-8"));
        writer.write(getQuery(params));
        writer.flush();
        writer.close();
        os.close();
        // getInputStream throws an IOException for HTTP error statuses, which propagates to the
        // caller.
        conn.connect();
        // receive response as inputStream
        InputStream in = conn.getInputStream();
        // convert inputstream to string
        return HttpConnectionUtils.convertStreamToString(in);
    }

    /**
     * Builds an x-www-form-urlencoded body using UTF-8. For example, pairs (a, "x y") and (b, "1")
     * give "a=x+y&b=1", since URLEncoder writes spaces as "+".
     */
    private static String getQuery(List<NameValuePair> params)
            throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;
        for (NameValuePair pair : params) {
            if (first)
                first = false;
            else
                result.append("&");
            result.append(URLEncoder.encode(pair.getName(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
        }
        return result.toString();
    }

    /**
     * Compared against the Base64 form of each certificate signature in a server chain.
     */
    private static final String MYCERT = "UQXuXnPKGy2HC/E1xC0zdDpKaDvIaqYEcK4oqVvzo63bp1rxtFUkOvIDhgfWknbzczL7ShXFGi/MJX0N95UH+soPWK8jJsfRDpFaMGLF1OR/CT+AzpezYTvPNZQi8jiqK3K1bnlPGPz+vqRXwruv5Hn0eKREBMZd7JbIzp1zW9lgi2Bwf8IVK+UU1qhwFGd4mk8MMJBvVL+EA4hTRlNfNj550IQbcYTc8cWEXhCya40a/jiV/ls1TOAMATv6r74c0xU1NqJ3dtAVtVfHOnvPtSYa0SBwEHI9w6RwmtI2wzgiLs+Zjf9kLLPAoOlLWeZRyEN0eovOyyqOpE1NuVY1dQ==";

    /**
     * Becomes true only after both defaults are installed, so a failed attempt is retried on the
     * next call.
     */
    static boolean hostset = false;

    private static void trustMyHost() {
        if (!hostset) {
            try {
                // Initialising with a null KeyStore loads the platform's default trusted
                // certificates. The first manager is assumed to be an X509TrustManager.
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init((KeyStore) null);
                final X509TrustManager xtm =
                        (X509TrustManager) tmf.getTrustManagers()[0];

                X509TrustManager m = new X509TrustManager() {
                    public X509Certificate[] getAcceptedIssuers() {
                        return xtm.getAcceptedIssuers();
                    }

                    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                        xtm.checkClientTrusted(chain, authType);
                    }

                    // The chain is accepted as soon as any certificate's signature matches MYCERT.
                    // Otherwise the decision falls back to the platform trust manager.
                    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                        // accept the chain if it carries the pinned certificate signature
                        for (X509Certificate i : chain) {
                            // Flag 0 is Base64.DEFAULT, which inserts line breaks, so they are
                            // stripped before the comparison.
                            String info = Base64.encodeToString(i.getSignature(), 0).replaceAll("\n", "");
                            if (info.equals(MYCERT)) {
                                return;
                            }
                        }
                        xtm.checkServerTrusted(chain, authType);
                    }
                };
                TrustManager[] trustAllCerts = new TrustManager[]{m};

                SSLContext sc;
                try {
                    sc = SSLContext.getInstance("TLS");
                    sc.init(null, trustAllCerts, new SecureRandom());
                    // This replaces the default socket factory for every HttpsURLConnection the
                    // process opens afterwards, including those in doPostSync.
                    HttpsURLConnection.setDefaultSSLSocketFactory(sc
                            .getSocketFactory());

                    // The previous verifier is captured so that all other host names keep their
                    // usual checks.
                    final HostnameVerifier defaultHostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
                    HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier() {

                        @Override
                        public boolean verify(String hostname,
                                              SSLSession session) {
                            // One fixed host name is accepted without checking the session. Every
                            // other host name is delegated to the previous verifier.
                            if (hostname.equals("ping.analytics.example")) {
                                return true;
                            } else {
                                return defaultHostnameVerifier.verify(
                                        hostname, session);
                            }
                        }
                    });
                    hostset = true;

                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
