// Stand-in for the Hue SDK (com.philips.lighting, served by no registry), written from its callers: the SDK object: connects to bridges (pushlink user creation when the user is
// unknown), keeps them fresh with a heartbeat and reports to the registered listeners.
package com.philips.lighting.hue.sdk;

import com.philips.lighting.model.PHBridge;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

public class PHHueSDK {
    /** The bridges' HTTP port (80); a setting may point it elsewhere. */
    public static int bridgePort = 80;
    /** How long pushlink waits for the bridge's link button. */
    public static long pushlinkTimeoutMs = 30000;

    private static PHHueSDK instance;

    private final PHNotificationManager notificationManager = new PHNotificationManager();
    private final PHBridgeSearchManager searchManager = new PHBridgeSearchManager(this);
    private final List<PHAccessPoint> accessPointsFound = Collections.synchronizedList(new ArrayList<PHAccessPoint>());
    private final Map<String, Long> lastHeartbeat = new ConcurrentHashMap<>();
    private final Map<String, PHBridge> connected = new ConcurrentHashMap<>();
    private final Map<PHBridge, Timer> heartbeats = new ConcurrentHashMap<>();
    private String deviceName = "remote";
    private PHBridge selectedBridge;

    public static synchronized PHHueSDK create() {
        if (instance == null) {
            instance = new PHHueSDK();
        }
        return instance;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public PHNotificationManager getNotificationManager() {
        return notificationManager;
    }

    /** Service 1 is the bridge search manager. */
    public Object getSDKService(byte type) {
        return type == 1 ? searchManager : null;
    }

    public List<PHAccessPoint> getAccessPointsFound() {
        return accessPointsFound;
    }

    public Map<String, Long> getLastHeartbeat() {
        return lastHeartbeat;
    }

    public PHBridge getSelectedBridge() {
        return selectedBridge;
    }

    public void setSelectedBridge(PHBridge bridge) {
        selectedBridge = bridge;
    }

    public boolean isAccessPointConnected(PHAccessPoint ap) {
        return ap.getIpAddress() != null && connected.containsKey(ap.getIpAddress());
    }

    public void connect(final PHAccessPoint ap) {
        new Thread("hue connect") {
            @Override
            public void run() {
                PHBridge bridge = new PHBridge(ap.getIpAddress(), bridgePort, ap.getUsername());
                try {
                    bridge.refresh();
                } catch (JSONException e) {
                    notifyError(PHMessageType.BRIDGE_NOT_RESPONDING, e.getMessage());
                    return;
                } catch (IOException e) {
                    if ("unauthorized user".equals(e.getMessage())) {
                        for (PHSDKListener l : notificationManager.getListeners()) {
                            l.onAuthenticationRequired(ap);
                        }
                    } else {
                        notifyError(PHMessageType.BRIDGE_NOT_RESPONDING, String.valueOf(e.getMessage()));
                    }
                    return;
                }
                connected.put(ap.getIpAddress(), bridge);
                for (PHSDKListener l : notificationManager.getListeners()) {
                    l.onBridgeConnected(bridge, ap.getUsername());
                }
            }
        }.start();
    }

    /** Asks the bridge for a new user until its link button is pressed or the time is up. */
    public void startPushlinkAuthentication(final PHAccessPoint ap) {
        new Thread("hue pushlink") {
            @Override
            public void run() {
                long end = System.currentTimeMillis() + pushlinkTimeoutMs;
                while (System.currentTimeMillis() < end) {
                    try {
                        Object answer = PHBridge.http("POST", ap.getIpAddress(), bridgePort, "/api",
                                new JSONObject().put("devicetype", "remote#" + deviceName).toString());
                        JSONObject first = answer instanceof JSONArray ? ((JSONArray) answer).optJSONObject(0) : null;
                        JSONObject success = first == null ? null : first.optJSONObject("success");
                        if (success != null) {
                            ap.setUsername(success.getString("username"));
                            connect(ap);
                            return;
                        }
                        Thread.sleep(1000);
                    } catch (IOException | JSONException e) {
                        notifyError(PHMessageType.BRIDGE_NOT_RESPONDING, String.valueOf(e.getMessage()));
                        return;
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                notifyError(PHMessageType.PUSHLINK_AUTHENTICATION_FAILED, "Authentication failed");
            }
        }.start();
    }

    public void enableHeartbeat(final PHBridge bridge, long intervalMs) {
        final String ip = bridge.getResourceCache().getBridgeConfiguration().getIpAddress();
        Timer timer = new Timer("hue heartbeat", true);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    bridge.refresh();
                    lastHeartbeat.put(ip, System.currentTimeMillis());
                    List<Integer> updates = new ArrayList<>();
                    updates.add(PHMessageType.LIGHTS_CACHE_UPDATED);
                    updates.add(PHMessageType.SCENE_CACHE_UPDATED);
                    for (PHSDKListener l : notificationManager.getListeners()) {
                        l.onCacheUpdated(updates, bridge);
                    }
                } catch (IOException | JSONException e) {
                    PHAccessPoint ap = new PHAccessPoint(ip, bridge.getUsername(), null);
                    for (PHSDKListener l : notificationManager.getListeners()) {
                        l.onConnectionLost(ap);
                    }
                }
            }
        }, intervalMs, intervalMs);
        Timer old = heartbeats.put(bridge, timer);
        if (old != null) {
            old.cancel();
        }
    }

    public void disableAllHeartbeat() {
        for (Timer t : heartbeats.values()) {
            t.cancel();
        }
        heartbeats.clear();
    }

    public void disconnect(PHBridge bridge) {
        Timer t = heartbeats.remove(bridge);
        if (t != null) {
            t.cancel();
        }
        connected.values().remove(bridge);
        if (selectedBridge == bridge) {
            selectedBridge = null;
        }
    }

    void notifyError(int code, String message) {
        for (PHSDKListener l : notificationManager.getListeners()) {
            l.onError(code, message);
        }
    }

    void notifyAccessPointsFound(List<PHAccessPoint> found) {
        for (PHSDKListener l : notificationManager.getListeners()) {
            l.onAccessPointsFound(found);
        }
    }
}
