package com.cydero.remot.wifi.limitlessled.control;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Commands of a LimitlessLED / MiLight bridge (RGBW bulbs): three-byte UDP messages to the bridge,
 * sent in order from one background thread. Zone 0 is every bulb, zones 1 to 4 the bridge's groups;
 * a zone's "on" message also selects it for the brightness and white messages that follow.
 */
public class ControlCommands {
    private static final byte[] ZONE_ON = {0x42, 0x45, 0x47, 0x49, 0x4B};
    private static final byte[] ZONE_OFF = {0x41, 0x46, 0x48, 0x4A, 0x4C};
    private static final byte[] ZONE_WHITE = {(byte) 0xC2, (byte) 0xC5, (byte) 0xC7, (byte) 0xC9, (byte) 0xCB};
    private static final byte BRIGHTNESS = 0x4E;
    private static final byte DISCO_MODE = 0x4D;
    private static final byte DISCO_FASTER = 0x44;
    private static final byte DISCO_SLOWER = 0x43;
    private static final byte SUFFIX = 0x55;
    /** The bridge takes brightness steps 2 to 27. */
    private static final int MIN_STEP = 2, MAX_STEP = 27;

    private final String ip;
    private final int port;
    private String mac;
    private final ExecutorService sender = Executors.newSingleThreadExecutor();
    private volatile Thread candle;

    public ControlCommands(String ip, int port) {
        this.ip = ip;
        this.port = port;
    }

    public String getIp() {
        return ip;
    }

    public int getPort() {
        return port;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    private static int zoneIndex(int zone) {
        return zone < 0 || zone >= ZONE_ON.length ? 0 : zone;
    }

    public void sendMessage(final byte[] message) {
        if (message == null) {
            return;
        }
        sender.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    DatagramSocket socket = new DatagramSocket();
                    try {
                        socket.send(new DatagramPacket(message, message.length, InetAddress.getByName(ip), port));
                        // the bridge drops messages that follow each other too closely
                        Thread.sleep(50);
                    } finally {
                        socket.close();
                    }
                } catch (IOException | InterruptedException e) {
                    // a lost command is not retried: the next key press sends again
                }
            }
        });
    }

    private void send(byte command, int value) {
        sendMessage(new byte[]{command, (byte) value, SUFFIX});
    }

    public void LightsOn(int zone) {
        send(ZONE_ON[zoneIndex(zone)], 0);
    }

    public void LightsOff(int zone) {
        send(ZONE_OFF[zoneIndex(zone)], 0);
    }

    /** percent 0 to 100, scaled to the bridge's steps. */
    public void setBrightness(int zone, int percent) {
        int p = Math.max(0, Math.min(100, percent));
        LightsOn(zone);
        send(BRIGHTNESS, MIN_STEP + Math.round(p * (MAX_STEP - MIN_STEP) / 100f));
    }

    public void setToWhite(int zone) {
        LightsOn(zone);
        send(ZONE_WHITE[zoneIndex(zone)], 0);
    }

    public void toggleDiscoMode(int zone) {
        LightsOn(zone);
        send(DISCO_MODE, 0);
    }

    public void discoModeFaster() {
        send(DISCO_FASTER, 0);
    }

    public void discoModeSlower() {
        send(DISCO_SLOWER, 0);
    }

    /** Flickers the zone's brightness like a candle until {@link #stopCandleMode()}. */
    public synchronized void startCandleMode(final int zone) {
        stopCandleMode();
        Thread t = new Thread("candle") {
            @Override
            public void run() {
                Random random = new Random();
                while (candle == this) {
                    setBrightness(zone, 40 + random.nextInt(45));
                    try {
                        Thread.sleep(150 + random.nextInt(250));
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        };
        candle = t;
        t.setDaemon(true);
        t.start();
    }

    public synchronized void stopCandleMode() {
        Thread t = candle;
        candle = null;
        if (t != null) {
            t.interrupt();
        }
    }
}
