// Stand-in for the LG Connect SDK's webOS service. The TV's own protocol is JSON messages over a
// WebSocket; this stand-in sends the same kind of messages (register, request, subscribe with ssap://
// URIs, answered by id) one JSON object per line over plain TCP, to the port set in ssapPort.
package com.connectsdk.service;

import com.connectsdk.core.AppInfo;
import com.connectsdk.core.ChannelInfo;
import com.connectsdk.core.ExternalInputInfo;
import com.connectsdk.core.ProgramInfo;
import com.connectsdk.service.capability.ExternalInputControl;
import com.connectsdk.service.capability.KeyControl;
import com.connectsdk.service.capability.Launcher;
import com.connectsdk.service.capability.MediaControl;
import com.connectsdk.service.capability.MouseControl;
import com.connectsdk.service.capability.PowerControl;
import com.connectsdk.service.capability.TVControl;
import com.connectsdk.service.capability.TextInputControl;
import com.connectsdk.service.capability.VolumeControl;
import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.command.ServiceSubscription;
import com.connectsdk.service.sessions.LaunchSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class WebOSTVService extends DeviceService implements KeyControl, MediaControl, PowerControl, TVControl,
        VolumeControl, MouseControl, TextInputControl, Launcher, ExternalInputControl {
    public static final String SERVICE_FILTER = "urn:lge-com:service:webos-second-screen:1";
    /** The TV's port for these messages (the TV listens on 3001). */
    public static int ssapPort = 3001;

    /**
     * Client keys live only in this static map for the life of the process; the SDK keeps a
     * service's client key in that service's config instead.
     */
    private static final Map<String, String> clientKeys = new ConcurrentHashMap<>();

    private interface Converter<T> {
        T convert(JSONObject payload) throws JSONException;
    }

    private static class Pending<T> {
        final ResponseListener<T> listener;
        final Converter<T> converter;

        Pending(ResponseListener<T> listener, Converter<T> converter) {
            this.listener = listener;
            this.converter = converter;
        }

        void deliver(JSONObject message) {
            if (listener == null) {
                return;
            }
            if ("error".equals(message.optString("type"))) {
                listener.onError(toError(message.optString("error")));
                return;
            }
            try {
                listener.onSuccess(converter.convert(message.optJSONObject("payload") == null
                        ? new JSONObject() : message.optJSONObject("payload")));
            } catch (JSONException e) {
                listener.onError(new ServiceCommandError(500, e.getMessage()));
            }
        }
    }

    private final AtomicInteger nextId = new AtomicInteger();
    private final Map<String, Pending<?>> pending = new ConcurrentHashMap<>();
    private final Map<String, Pending<?>> subscriptions = new ConcurrentHashMap<>();
    private Socket socket;
    private OutputStream out;
    private volatile boolean connected;
    private volatile String pendingPin;

    public WebOSTVService(String host) {
        super(host);
    }

    @Override
    public String getServiceName() {
        return "webOS TV";
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    @Override
    public synchronized void connect() {
        if (socket != null) {
            return;
        }
        try {
            socket = new Socket();
            socket.connect(new InetSocketAddress(host, ssapPort), 5000);
            out = socket.getOutputStream();
            final BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            new Thread("webOS reader") {
                @Override
                public void run() {
                    read(in);
                }
            }.start();
            // The register payload holds only the pairing type and any saved key; the SDK's
            // register message also carries a manifest that lists the permissions it asks for.
            JSONObject payload = new JSONObject().put("pairingType", pairingType == PairingType.PIN_CODE ? "PIN" : "PROMPT");
            String key = clientKeys.get(host);
            if (key != null) {
                payload.put("client-key", key);
            }
            send(new JSONObject().put("type", "register").put("id", "register_0").put("payload", payload));
        } catch (IOException | JSONException e) {
            closeSocket();
            if (device != null) {
                device.onConnectionFailed(this, new ServiceCommandError(0, String.valueOf(e.getMessage())));
            }
        }
    }

    private void read(BufferedReader in) {
        try {
            String line;
            while ((line = in.readLine()) != null) {
                handle(new JSONObject(line));
            }
        } catch (IOException | JSONException e) {
            // connection gone
        }
        boolean wasConnected = connected;
        closeSocket();
        if (wasConnected && device != null) {
            device.onServiceDisconnected(this);
        }
    }

    private void handle(JSONObject message) throws JSONException {
        String type = message.optString("type");
        String id = message.optString("id");
        JSONObject payload = message.optJSONObject("payload");
        if ("registered".equals(type)) {
            clientKeys.put(host, payload == null ? "" : payload.optString("client-key"));
            connected = true;
            if (device != null) {
                device.onServiceReady(this);
            }
        } else if (id.startsWith("register") || id.startsWith("pin")) {
            if ("error".equals(type)) {
                if (device != null) {
                    device.onConnectionFailed(this, toError(message.optString("error")));
                }
            } else if (payload != null && "PIN".equals(payload.optString("pairingType"))) {
                String pin = pendingPin;
                pendingPin = null;
                if (pin != null) {
                    sendPairingKey(pin);
                } else if (device != null) {
                    device.onPairingRequired(this, PairingType.PIN_CODE);
                }
            }
        } else {
            Pending<?> p = pending.remove(id);
            if (p == null) {
                p = subscriptions.get(id);
            }
            if (p != null) {
                p.deliver(message);
            }
        }
    }

    private static ServiceCommandError toError(String error) {
        int code = 0;
        try {
            code = Integer.parseInt(error.trim().split(" ")[0]);
        } catch (NumberFormatException e) {
            // no code
        }
        return new ServiceCommandError(code, error);
    }

    private synchronized void send(JSONObject message) throws IOException {
        if (out == null) {
            throw new IOException("not connected");
        }
        out.write((message.toString() + "\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    private synchronized void closeSocket() {
        connected = false;
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                // closing
            }
        }
        socket = null;
        out = null;
    }

    @Override
    public void disconnect() {
        closeSocket();
    }

    @Override
    public void sendPairingKey(String pairingKey) {
        if (out == null) {
            pendingPin = pairingKey;
            connect();
            return;
        }
        try {
            send(new JSONObject().put("type", "request").put("id", "pin_" + nextId.incrementAndGet())
                    .put("uri", "ssap://pairing/setPin").put("payload", new JSONObject().put("pin", pairingKey)));
        } catch (IOException | JSONException e) {
            if (device != null) {
                device.onConnectionFailed(this, new ServiceCommandError(0, String.valueOf(e.getMessage())));
            }
        }
    }

    private <T> String request(String type, String uri, JSONObject payload, ResponseListener<T> listener, Converter<T> converter) {
        String id = type + "_" + nextId.incrementAndGet();
        Pending<T> p = new Pending<>(listener, converter);
        (type.equals("subscribe") ? subscriptions : pending).put(id, p);
        try {
            send(new JSONObject().put("type", type).put("id", id).put("uri", uri)
                    .put("payload", payload == null ? new JSONObject() : payload));
        } catch (IOException | JSONException e) {
            pending.remove(id);
            subscriptions.remove(id);
            if (listener != null) {
                listener.onError(new ServiceCommandError(0, String.valueOf(e.getMessage())));
            }
        }
        return id;
    }

    private void command(String uri, JSONObject payload, ResponseListener<Object> listener) {
        request("request", uri, payload, listener, p -> p);
    }

    private <T> ServiceSubscription<ResponseListener<T>> subscribe(String uri, ResponseListener<T> listener, Converter<T> converter) {
        final String id = request("subscribe", uri, null, listener, converter);
        return () -> {
            subscriptions.remove(id);
            try {
                send(new JSONObject().put("type", "unsubscribe").put("id", id));
            } catch (IOException | JSONException e) {
                // gone already
            }
        };
    }

    private static JSONObject json(Object... pairs) {
        JSONObject json = new JSONObject();
        try {
            for (int i = 0; i < pairs.length; i += 2) {
                json.put((String) pairs[i], pairs[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return json;
    }

    /**
     * Buttons, including those from sendKeyCode, go out here as ordinary ssap requests; the SDK's
     * service sends them over the pointer input socket instead.
     */
    private void button(String name, ResponseListener<Object> listener) {
        command("ssap://com.webos.service.networkinput/button", json("name", name), listener);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static <L> ServiceSubscription<L> cast(ServiceSubscription s) {
        return s;
    }

    // KeyControl
    @Override
    public void up(ResponseListener<Object> listener) {
        button("UP", listener);
    }

    @Override
    public void down(ResponseListener<Object> listener) {
        button("DOWN", listener);
    }

    @Override
    public void left(ResponseListener<Object> listener) {
        button("LEFT", listener);
    }

    @Override
    public void right(ResponseListener<Object> listener) {
        button("RIGHT", listener);
    }

    @Override
    public void ok(ResponseListener<Object> listener) {
        button("ENTER", listener);
    }

    @Override
    public void back(ResponseListener<Object> listener) {
        button("BACK", listener);
    }

    @Override
    public void home(ResponseListener<Object> listener) {
        button("HOME", listener);
    }

    @Override
    public void sendKeyCode(KeyCode keyCode, ResponseListener<Object> listener) {
        if (keyCode == null) {
            if (listener != null) {
                listener.onError(new com.connectsdk.service.command.NotSupportedServiceCommandError());
            }
            return;
        }
        String name = keyCode.getCode() <= 9 ? String.valueOf(keyCode.getCode()) : keyCode.name();
        button(name, listener);
    }

    // MediaControl
    @Override
    public void play(ResponseListener<Object> listener) {
        command("ssap://media.controls/play", null, listener);
    }

    @Override
    public void pause(ResponseListener<Object> listener) {
        command("ssap://media.controls/pause", null, listener);
    }

    @Override
    public void stop(ResponseListener<Object> listener) {
        command("ssap://media.controls/stop", null, listener);
    }

    @Override
    public void rewind(ResponseListener<Object> listener) {
        command("ssap://media.controls/rewind", null, listener);
    }

    @Override
    public void fastForward(ResponseListener<Object> listener) {
        command("ssap://media.controls/fastForward", null, listener);
    }

    @Override
    public void seek(long position, ResponseListener<Object> listener) {
        command("ssap://media.controls/seek", json("position", position), listener);
    }

    // PowerControl
    @Override
    public void powerOff(ResponseListener<Object> listener) {
        command("ssap://system/turnOff", null, listener);
    }

    // TVControl
    @Override
    public void channelUp(ResponseListener<Object> listener) {
        command("ssap://tv/channelUp", null, listener);
    }

    @Override
    public void channelDown(ResponseListener<Object> listener) {
        command("ssap://tv/channelDown", null, listener);
    }

    @Override
    public void setChannel(ChannelInfo channel, ResponseListener<Object> listener) {
        command("ssap://tv/openChannel", json("channelId", channel.getId()), listener);
    }

    @Override
    public void getCurrentChannel(ChannelListener listener) {
        request("request", "ssap://tv/getCurrentChannel", null, listener, ChannelInfo::from);
    }

    @Override
    public ServiceSubscription<ChannelListener> subscribeCurrentChannel(ChannelListener listener) {
        return cast(subscribe("ssap://tv/getCurrentChannel", listener, ChannelInfo::from));
    }

    @Override
    public void getChannelList(ChannelListListener listener) {
        request("request", "ssap://tv/getChannelList", null, listener, p -> {
            List<ChannelInfo> list = new ArrayList<>();
            JSONArray array = p.optJSONArray("channelList");
            for (int i = 0; array != null && i < array.length(); i++) {
                list.add(ChannelInfo.from(array.getJSONObject(i)));
            }
            return list;
        });
    }

    @Override
    public void getProgramInfo(ProgramInfoListener listener) {
        request("request", "ssap://tv/getChannelProgramInfo", null, listener, ProgramInfo::from);
    }

    @Override
    public void get3DEnabled(State3DModeListener listener) {
        request("request", "ssap://com.webos.service.tv.display/get3DStatus", null, listener,
                p -> p.optJSONObject("status3D") != null && p.optJSONObject("status3D").optBoolean("status"));
    }

    @Override
    public void set3DEnabled(boolean enabled, ResponseListener<Object> listener) {
        command(enabled ? "ssap://com.webos.service.tv.display/set3DOn" : "ssap://com.webos.service.tv.display/set3DOff", null, listener);
    }

    // VolumeControl
    @Override
    public void volumeUp(ResponseListener<Object> listener) {
        command("ssap://audio/volumeUp", null, listener);
    }

    @Override
    public void volumeDown(ResponseListener<Object> listener) {
        command("ssap://audio/volumeDown", null, listener);
    }

    @Override
    public void setVolume(float volume, ResponseListener<Object> listener) {
        command("ssap://audio/setVolume", json("volume", Math.round(volume * 100)), listener);
    }

    @Override
    public void setMute(boolean mute, ResponseListener<Object> listener) {
        command("ssap://audio/setMute", json("mute", mute), listener);
    }

    @Override
    public void getVolume(VolumeListener listener) {
        request("request", "ssap://audio/getVolume", null, listener, p -> (float) p.optInt("volume") / 100f);
    }

    @Override
    public void getMute(MuteListener listener) {
        request("request", "ssap://audio/getMute", null, listener, p -> p.optBoolean("mute"));
    }

    @Override
    public ServiceSubscription<VolumeListener> subscribeVolume(VolumeListener listener) {
        return cast(subscribe("ssap://audio/getVolume", listener, p -> (float) p.optInt("volume") / 100f));
    }

    @Override
    public ServiceSubscription<MuteListener> subscribeMute(MuteListener listener) {
        return cast(subscribe("ssap://audio/getMute", listener, p -> p.optBoolean("mute")));
    }

    // MouseControl
    @Override
    public void connectMouse() {
        // The answer is discarded, since the listener is null and no socket is opened; the SDK
        // opens the pointer input socket at the path this request returns.
        command("ssap://com.webos.service.networkinput/getPointerInputSocket", null, null);
    }

    /**
     * Does nothing here; in the SDK this closes the pointer input socket.
     */
    @Override
    public void disconnectMouse() {
    }

    @Override
    public void click() {
        // Clicks and moves go as ordinary requests; the SDK sends them over the pointer input
        // socket.
        command("ssap://com.webos.service.networkinput/click", null, null);
    }

    @Override
    public void move(double dx, double dy) {
        command("ssap://com.webos.service.networkinput/move", json("dx", dx, "dy", dy), null);
    }

    // TextInputControl
    @Override
    public void sendText(String text) {
        command("ssap://com.webos.service.ime/insertText", json("text", text, "replace", 0), null);
    }

    @Override
    public void sendDelete() {
        command("ssap://com.webos.service.ime/deleteCharacters", json("count", 1), null);
    }

    @Override
    public void sendEnter() {
        command("ssap://com.webos.service.ime/sendEnterKey", null, null);
    }

    // Launcher
    private static final Converter<LaunchSession> SESSION = p -> new LaunchSession(p.optString("id"), p.optString("sessionId"));

    private static AppInfo foregroundApp(JSONObject p) throws JSONException {
        JSONObject raw = new JSONObject(p.toString());
        raw.put("id", p.optString("appId"));
        raw.put("title", p.optString("title", p.optString("appId")));
        return AppInfo.from(raw);
    }

    @Override
    public void launchApp(String appId, AppLaunchListener listener) {
        request("request", "ssap://system.launcher/launch", json("id", appId), listener, SESSION);
    }

    @Override
    public void launchYouTube(String contentId, AppLaunchListener listener) {
        // contentId is ignored, so only the app opens; the SDK passes the content id to the app as
        // launch parameters.
        launchApp("youtube.leanback.v4", listener);
    }

    @Override
    public void launchNetflix(String contentId, AppLaunchListener listener) {
        // contentId is ignored here, unlike the SDK, which passes it to the app as a launch
        // parameter.
        launchApp("netflix", listener);
    }

    @Override
    public void launchHulu(String contentId, AppLaunchListener listener) {
        // contentId is ignored here, unlike the SDK, which passes it to the app as a launch
        // parameter.
        launchApp("hulu", listener);
    }

    @Override
    public void getAppList(AppListListener listener) {
        request("request", "ssap://com.webos.applicationManager/listApps", null, listener, p -> {
            List<AppInfo> list = new ArrayList<>();
            JSONArray array = p.optJSONArray("apps");
            for (int i = 0; array != null && i < array.length(); i++) {
                list.add(AppInfo.from(array.getJSONObject(i)));
            }
            return list;
        });
    }

    @Override
    public void getRunningApp(AppInfoListener listener) {
        request("request", "ssap://com.webos.applicationManager/getForegroundAppInfo", null, listener, WebOSTVService::foregroundApp);
    }

    @Override
    public ServiceSubscription<AppInfoListener> subscribeRunningApp(AppInfoListener listener) {
        return cast(subscribe("ssap://com.webos.applicationManager/getForegroundAppInfo", listener, WebOSTVService::foregroundApp));
    }

    // ExternalInputControl
    @Override
    public void getExternalInputList(ExternalInputListListener listener) {
        request("request", "ssap://tv/getExternalInputList", null, listener, p -> {
            List<ExternalInputInfo> list = new ArrayList<>();
            JSONArray array = p.optJSONArray("devices");
            for (int i = 0; array != null && i < array.length(); i++) {
                list.add(ExternalInputInfo.from(array.getJSONObject(i)));
            }
            return list;
        });
    }

    @Override
    public void setExternalInput(ExternalInputInfo input, ResponseListener<Object> listener) {
        command("ssap://tv/switchInput", json("inputId", input == null ? null : input.getId()), listener);
    }

    @Override
    public void launchInputPicker(AppLaunchListener listener) {
        launchApp("com.webos.app.inputpicker", listener);
    }

    @Override
    public void closeInputPicker(LaunchSession session, ResponseListener<Object> listener) {
        command("ssap://system.launcher/close", json("id", session == null ? null : session.getAppId(),
                "sessionId", session == null ? null : session.getSessionId()), listener);
    }
}
