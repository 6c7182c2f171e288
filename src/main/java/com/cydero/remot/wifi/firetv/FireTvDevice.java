/*
 * Provides the base for Fire TV remotes. forAddress picks an implementation by Android version.
 * Named buttons become key codes by prefixing "KEYCODE_" and resolving the result through
 * KeyEvent. Text is typed by turning each character into key events via the virtual keyboard map.
 * Subclasses supply the transport (connect, disconnect, runCommand, sendKeyCode), and every button
 * and text method funnels into sendKeyCode.
 */
package com.cydero.remot.wifi.firetv;

import android.content.Context;
import android.os.Build;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;

public abstract class FireTvDevice {

    /**
     * These are Android key code names without their "KEYCODE_" prefix; for example, "DPAD_UP"
     * resolves to KEYCODE_DPAD_UP in sendAction.
     */
    public static final String BUTTON_UP_KEY = "DPAD_UP";
    public static final String BUTTON_DOWN_KEY = "DPAD_DOWN";
    public static final String BUTTON_LEFT_KEY = "DPAD_LEFT";
    public static final String BUTTON_RIGHT_KEY = "DPAD_RIGHT";
    public static final String BUTTON_SELECT_KEY = "ENTER";
    /**
     * Enter and select send the same key.
     */
    public static final String BUTTON_ENTER_KEY = BUTTON_SELECT_KEY;
    public static final String BUTTON_BACK_KEY = "BACK";
    public static final String BUTTON_REV_KEY = "MEDIA_REWIND";
    public static final String BUTTON_FWD_KEY = "MEDIA_FAST_FORWARD";
    public static final String BUTTON_MENU = "MENU";
    public static final String BUTTON_HOME_KEY = "HOME";
    public static final String BUTTON_PLAY_KEY = "MEDIA_PLAY_PAUSE";

    public static FireTvDevice forAddress(String address, int port, Context ctx) {
        // Versions newer than Lollipop MR1 use the in-app ADB client; older ones run the adb tool
        // as a local process.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            return new FireTvCustomAdbDevice(address, port, ctx);
        } else {
            return new FireTvNativeAdbDevice(address, port);
        }
    }

    public abstract boolean connect();
    public abstract void disconnect();

    protected abstract String runCommand(String cmd, boolean getResponse);

    public abstract void sendKeyCode(int actionType);

    /**
     * This runs the command without collecting output.
     */
    protected void runCommand(String cmd) {
        runCommand(cmd, false);
    }

    protected String address;
    protected int port;
    /**
     * The subclasses' connect methods fill in these fields.
     */
    protected String mac;
    protected String name;

    public int getPort() {
        return port;
    }

    public String getMac() {
        return mac;
    }

    public String getAddress() {
        return address;
    }

    public String getName() {
        return name;
    }


    public void enter() {
        sendAction(BUTTON_ENTER_KEY);
    }

    public void select() {
        sendAction(BUTTON_SELECT_KEY);
    }

    public void left(){
        sendAction(BUTTON_LEFT_KEY);
    }

    public void right() {
        sendAction(BUTTON_RIGHT_KEY);
    }

    public void down() {
        sendAction(BUTTON_DOWN_KEY);
    }

    public void up() {
        sendAction(BUTTON_UP_KEY);
    }

    public void rewind() {
        sendAction(BUTTON_REV_KEY);
    }

    public void fastForward() {
        sendAction(BUTTON_FWD_KEY);
    }

    public void back() {
        sendAction(BUTTON_BACK_KEY);
    }

    public void menu() {
        sendAction(BUTTON_MENU);
    }

    public void sendChar(char key) {
        // getEvents returns null for characters the map cannot type. One character can yield
        // several events, and modifiers such as shift appear as separate keys.
        KeyEvent[] events = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(new char[]{key});
        if (events == null) {
            return;
        }
        for (KeyEvent event : events) {
            // Only key-up events are sent, so each key in the sequence is sent once rather than
            // twice.
            if (event.getAction() == KeyEvent.ACTION_UP) {
                sendKeyCode(event.getKeyCode());
            }
        }
    }

    public void sendText(String text) {
        KeyCharacterMap keyCharacterMap = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD);
        for (char theChar : text.toCharArray()) {
            char[] arr = {theChar};
            KeyEvent[] events = keyCharacterMap.getEvents(arr);
            for (KeyEvent event : events) {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    sendKeyCode(event.getKeyCode());
                    try {
                        // Pauses 200 ms after each key so the device can keep up with the typed
                        // text.
                        Thread.sleep(200);
                    } catch (Exception ignored) {

                    }
                }
            }
        }
    }

    public void home() {
        sendAction(BUTTON_HOME_KEY);
    }

    @Override
    public String toString() {
        return "FireTvDevice{" +
                "name='" + name + '\'' +
                ", address=" + address +
                ", port=" + port +
                '}';
    }

    public void play() {
        sendAction(BUTTON_PLAY_KEY);
    }

    private void sendAction(String action) {
        // Unknown names resolve to KEYCODE_UNKNOWN (0), which is still sent.
        int keyCode = KeyEvent.keyCodeFromString("KEYCODE_" + action);
        sendKeyCode(keyCode);
    }

}
