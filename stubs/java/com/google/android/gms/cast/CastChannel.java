/*
 * Part of the Google Cast stand-in: the link to one Cast device. The real Cast protocol (TLS and
 * framed binary messages) is not rebuilt; here each message is one text line,
 * "<namespace> <message>", over TCP to the device's address and port. Lines the device sends
 * reach the callback set for their namespace, on the main thread.
 */
package com.google.android.gms.cast;

import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class CastChannel implements Closeable {

    private final CastDevice device;
    private final Cast.Listener listener;
    private final Socket socket = new Socket();
    private final Map<String, Cast.MessageReceivedCallback> callbacks = new ConcurrentHashMap<>();
    private final ExecutorService writer = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());

    private CastChannel(CastDevice device, Cast.Listener listener) {
        this.device = device;
        this.listener = listener;
    }

    static CastChannel open(CastDevice device, Cast.Listener listener) throws IOException {
        InetAddress address = device == null ? null : device.getIpAddress();
        if (address == null) {
            throw new IOException("no address for " + device);
        }
        CastChannel channel = new CastChannel(device, listener);
        channel.socket.connect(new InetSocketAddress(address, device.getServicePort()), 5000);
        Thread reader = new Thread(channel::read, "Cast channel");
        reader.setDaemon(true);
        reader.start();
        return channel;
    }

    void setCallback(String namespace, Cast.MessageReceivedCallback callback) {
        callbacks.put(namespace, callback);
    }

    /** Sends one message; the write happens off the caller's thread, in the order sent. */
    void send(String namespace, String message) throws IOException {
        if (socket.isClosed()) {
            throw new IOException("not connected to " + device);
        }
        final byte[] line = (namespace + " " + message + "\n").getBytes(StandardCharsets.UTF_8);
        writer.execute(() -> {
            try {
                OutputStream out = socket.getOutputStream();
                out.write(line);
                out.flush();
            } catch (IOException ignored) {
                // the reader sees the link close
            }
        });
    }

    private void read() {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = in.readLine()) != null) {
                int space = line.indexOf(' ');
                if (space < 0) continue;
                final String namespace = line.substring(0, space);
                final String message = line.substring(space + 1);
                final Cast.MessageReceivedCallback callback = callbacks.get(namespace);
                if (callback != null) {
                    main.post(() -> callback.onMessageReceived(device, namespace, message));
                }
            }
        } catch (IOException ignored) {
        }
        if (!socket.isClosed() && listener != null) {
            main.post(() -> listener.onApplicationDisconnected(0));
        }
    }

    @Override
    public void close() throws IOException {
        writer.shutdown();
        socket.close();
    }
}
