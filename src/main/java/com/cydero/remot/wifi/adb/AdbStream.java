/*
 * Carries one stream's traffic both ways: the connection's reader thread delivers device events
 * through onOkay, onData and onClose, while callers block in write and read. Writes go one at a
 * time: write clears canWrite under the writeReady lock and only the next OKAY sets it again, so
 * the first OKAY both opens the stream and records the device's id. Each incoming payload is
 * queued and acknowledged at once. Closing from either side wakes every waiter and queues an empty
 * payload as the end marker.
 */
package com.cydero.remot.wifi.adb;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;

/** One ADB stream (a service such as "shell:") over an {@link AdbConnection}. */
public class AdbStream {
    private final AdbConnection connection;
    private final int localId;
    /**
     * Written by the reader thread on each OKAY and read by writer threads, hence volatile; it is
     * 0 until the first OKAY.
     */
    private volatile int remoteId;
    private final LinkedBlockingQueue<byte[]> readQueue = new LinkedBlockingQueue<>();
    private final Object writeReady = new Object();
    /**
     * Guarded by writeReady; true only between an OKAY and the next write.
     */
    private boolean canWrite;
    private volatile boolean closed;

    AdbStream(AdbConnection connection, int localId) {
        this.connection = connection;
        this.localId = localId;
    }

    void onOkay(int remote) {
        remoteId = remote;
        synchronized (writeReady) {
            canWrite = true;
            writeReady.notifyAll();
        }
    }

    void onData(byte[] payload) throws IOException {
        readQueue.add(payload);
        connection.send(AdbProtocol.CMD_OKAY, localId, remoteId, null);
    }

    void onClose() {
        closed = true;
        // This empty payload wakes a reader blocked in take, so read returns one empty array after
        // the queued data and throws only after that.
        readQueue.add(new byte[0]);
        synchronized (writeReady) {
            writeReady.notifyAll();
        }
    }

    /** Waits until the device has accepted the stream. */
    boolean waitOpened() throws InterruptedException {
        synchronized (writeReady) {
            while (!canWrite && !closed) {
                writeReady.wait();
            }
        }
        return !closed;
    }

    public void write(String text) throws IOException, InterruptedException {
        write(text.getBytes(StandardCharsets.UTF_8));
    }

    /** Sends one payload and waits for the device's OKAY before the next may go. */
    public void write(byte[] data) throws IOException, InterruptedException {
        synchronized (writeReady) {
            while (!canWrite && !closed) {
                writeReady.wait();
            }
            if (closed) {
                throw new IOException("Stream closed");
            }
            canWrite = false;
        }
        connection.send(AdbProtocol.CMD_WRTE, localId, remoteId, data);
    }

    /** The next payload from the device; empty once the stream is closed. */
    public byte[] read() throws InterruptedException, IOException {
        if (closed && readQueue.isEmpty()) {
            throw new IOException("Stream closed");
        }
        return readQueue.take();
    }

    public boolean isClosed() {
        return closed;
    }

    public void close() throws IOException {
        if (!closed) {
            connection.send(AdbProtocol.CMD_CLSE, localId, remoteId, null);
            onClose();
        }
    }
}
