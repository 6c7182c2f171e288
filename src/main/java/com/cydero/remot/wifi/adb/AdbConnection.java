/*
 * Created on an open socket, then connect() sends CNXN and starts a reader thread. That thread
 * answers AUTH, wakes connect() on the device's CNXN, and routes OKAY, WRTE and CLSE to streams by
 * local id. Writes from both the reader and callers go through the synchronized send(), so frames
 * never interleave. open() only works after connect() has returned. When reading fails or close()
 * is called, every stream is closed and the socket with it.
 */
package com.cydero.remot.wifi.adb;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * An ADB connection over a socket: CNXN handshake with RSA auth (signed token first, the public key
 * when the device does not know this remote yet), then streams opened by service name.
 */
public class AdbConnection {
    private final Socket socket;
    private final InputStream in;
    private final OutputStream out;
    private final AdbCrypto crypto;
    /**
     * Streams keyed by local id. The map is concurrent because the reader thread and callers of
     * open() both touch it.
     */
    private final Map<Integer, AdbStream> streams = new ConcurrentHashMap<>();
    /**
     * The first stream gets id 1.
     */
    private final AtomicInteger lastLocalId = new AtomicInteger();
    private final Object connectLock = new Object();
    /**
     * Volatile, since the reader thread sets these flags and other threads read them.
     */
    private volatile boolean connected;
    private volatile boolean closed;
    /**
     * The first token is answered with a signature. Any later token means the signature was
     * refused, so the public key is sent for the device to accept.
     */
    private volatile boolean sentSignature;
    private Thread reader;

    private AdbConnection(Socket socket, AdbCrypto crypto) throws IOException {
        this.socket = socket;
        this.crypto = crypto;
        this.in = socket.getInputStream();
        this.out = socket.getOutputStream();
    }

    public static AdbConnection create(Socket socket, AdbCrypto crypto) throws IOException {
        return new AdbConnection(socket, crypto);
    }

    /**
     * Synchronized so a whole header and payload go out as one unit.
     */
    synchronized void send(int command, int arg0, int arg1, byte[] payload) throws IOException {
        out.write(AdbProtocol.message(command, arg0, arg1, payload));
        out.flush();
    }

    /** Blocks until the device accepts the connection; fails when it closes it instead. */
    public void connect() throws IOException, InterruptedException {
        // A connection can only be set up once.
        if (connected) {
            throw new IllegalStateException("Already connected");
        }
        // CNXN goes out before the reader starts. Any reply waits in the socket until read.
        send(AdbProtocol.CMD_CNXN, AdbProtocol.CONNECT_VERSION, AdbProtocol.CONNECT_MAXDATA,
                "host::\0".getBytes(StandardCharsets.UTF_8));
        reader = new Thread("ADB reader") {
            @Override
            public void run() {
                readLoop();
            }
        };
        reader.start();
        synchronized (connectLock) {
            // The loop guards against spurious wakeups. closeQuietly sets closed and notifies, so
            // a failed handshake ends the wait.
            while (!connected && !closed) {
                connectLock.wait();
            }
        }
        // Reached when the connection closed before the device sent CNXN.
        if (!connected) {
            throw new IOException("Connection failed");
        }
    }

    private void readLoop() {
        try {
            while (!closed) {
                AdbProtocol.Message msg = AdbProtocol.read(in);
                switch (msg.command) {
                    case AdbProtocol.CMD_AUTH:
                        // With no crypto, tokens get no reply. connect() then waits until the
                        // device closes the connection.
                        if (msg.arg0 == AdbProtocol.AUTH_TYPE_TOKEN) {
                            if (!sentSignature && crypto != null) {
                                sentSignature = true;
                                send(AdbProtocol.CMD_AUTH, AdbProtocol.AUTH_TYPE_SIGNATURE, 0,
                                        crypto.signAdbTokenPayload(msg.payload));
                            } else if (crypto != null) {
                                send(AdbProtocol.CMD_AUTH, AdbProtocol.AUTH_TYPE_RSA_PUBLIC, 0,
                                        crypto.getAdbPublicKeyPayload());
                            }
                        }
                        break;
                    case AdbProtocol.CMD_CNXN:
                        synchronized (connectLock) {
                            connected = true;
                            connectLock.notifyAll();
                        }
                        break;
                    case AdbProtocol.CMD_OKAY: {
                        // arg1 holds our local id, and arg0 the device's id for the stream.
                        AdbStream s = streams.get(msg.arg1);
                        if (s != null) {
                            s.onOkay(msg.arg0);
                        }
                        break;
                    }
                    case AdbProtocol.CMD_WRTE: {
                        AdbStream s = streams.get(msg.arg1);
                        if (s != null) {
                            s.onData(msg.payload);
                        }
                        break;
                    }
                    case AdbProtocol.CMD_CLSE: {
                        // Removed on close, so later messages for that id are dropped.
                        AdbStream s = streams.remove(msg.arg1);
                        if (s != null) {
                            s.onClose();
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
        } catch (IOException | GeneralSecurityException e) {
            // connection gone
        }
        // Runs however the loop ends, so waiting connect() calls and open streams are released.
        closeQuietly();
    }

    public AdbStream open(String destination) throws UnsupportedEncodingException, IOException, InterruptedException {
        if (!connected) {
            throw new IllegalStateException("Not connected");
        }
        int localId = lastLocalId.incrementAndGet();
        AdbStream stream = new AdbStream(this, localId);
        // Registered before OPEN is sent, so the device's OKAY finds the stream.
        streams.put(localId, stream);
        send(AdbProtocol.CMD_OPEN, localId, 0, (destination + "\0").getBytes("UTF-8"));
        if (!stream.waitOpened()) {
            // A refused stream is dropped from the map so it gets no more messages.
            streams.remove(localId);
            throw new IOException("Stream open refused");
        }
        return stream;
    }

    private void closeQuietly() {
        closed = true;
        for (AdbStream s : streams.values()) {
            s.onClose();
        }
        streams.clear();
        // Wakes a connect() still waiting, which then sees closed and fails.
        synchronized (connectLock) {
            connectLock.notifyAll();
        }
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
    }

    public void close() throws IOException {
        closeQuietly();
    }
}
