/*
 * Finds devices on the local network by UDP broadcast on port 10000 and reports each one to the
 * listener on the main thread. startDiscovery runs runDiscovery on a worker thread. That method
 * binds port 10000 for replies, starts a receive thread, then broadcasts the probe once from a
 * separate multicast socket. Replies are deduplicated by sender IP, and the receive loop ends when
 * discoverySocket is closed, either by its 20-second timer or by a caller through
 * getDiscoverySocket. A multicast lock is held during the scan and released by
 * ensureStoppedDiscovery.
 */
package com.cydero.remot.wifi.orvibo;

import android.app.ActivityManager;
import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import com.cydero.remot.wifi.RemoteType;
import com.cydero.remot.wifi.callbacks.OnWifiDiscoveryListener;
import com.cydero.remot.wifi.network.MacAddress;
import com.cydero.remot.wifi.util.Debug;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.ArrayList;

public class DiscovererOrvibo {

    public static void log(String log) {
    }

    private OnWifiDiscoveryListener listener;
    /**
     * Every listener callback is posted through this handler so that it runs on the main looper,
     * not on the worker threads.
     */
    private Handler h = new Handler(Looper.getMainLooper());

    Context ctx;

    /**
     * Bound to port 10000 and receives the replies. Closing it from any thread ends the receive
     * loop.
     */
    private DatagramSocket discoverySocket;

    /**
     * Probe payload, broadcast once per scan. Replies are recognised by starting with the same
     * first two bytes.
     */
    private byte[] discoverData = {0x68, 0x64, 0x00, 0x06, 0x71, 0x61};

    public DiscovererOrvibo(Context context, OnWifiDiscoveryListener list) {
        ctx = context;
        this.listener = list;
    }


    private void runDiscovery() {
        try {
            // Binding fails if port 10000 is already in use, for example by an earlier scan whose
            // socket is still open. The scan then reports ERR_EXCEPTION and returns before
            // onWifiScanStarted is posted.
            discoverySocket = new DatagramSocket(10000);
        } catch (Exception e) {
            e.printStackTrace();
            postDiscoveryError(OnWifiDiscoveryListener.ERR_EXCEPTION);
            return;
        }
        h.post(new Runnable() {
            @Override
            public void run() {
                listener.onWifiScanStarted();
            }
        });
        // Counts down twenty one-second sleeps and then closes the sending multicast socket. It is
        // an inner-class instance so it reads the multicastsocket field, which is assigned after
        // it starts.
        StopperThread st = this.new StopperThread();
        st.setPriority(Thread.MIN_PRIORITY);
        st.start();
        WifiManager wifi;
        wifi = (WifiManager) ctx.getSystemService(android.content.Context.WIFI_SERVICE);
        // Reference-counted lock, acquired here and released in ensureStoppedDiscovery. This class
        // calls that method when the receive loop or the setup ends with an exception.
        multicastLock = wifi.createMulticastLock("multicastLock");
        multicastLock.setReferenceCounted(true);
        multicastLock.acquire();
        try {

            multicastsocket = new MulticastSocket();
            multicastsocket.setReuseAddress(true);
            Debug.d("#ORVIBO DISCOVERY BEFORE WHILE");

            new Thread() {
                @Override
                public void run() {
                    try {
                        // closing the socket after 20 seconds ends the receive loop below
                        new Thread() {
                            @Override
                            public void run() {
                                try {
                                    Thread.sleep(1000 * 20);
                                } catch (Exception e) {
                                }
                                if (discoverySocket != null) {
                                    discoverySocket.close();
                                }
                            }
                        }.start();
                        // IPs already reported in this scan, so a device that replies twice is
                        // delivered once.
                        ArrayList<String> foundIps = new ArrayList<>();
                        while (true) {
                            byte[] receiveData = new byte[1024];
                            DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);
                            // Blocks until a reply arrives. Once discoverySocket is closed this
                            // throws, which is the normal way out of the loop and into the catch
                            // below.
                            discoverySocket.receive(receivePacket);
                            // Accepts only packets whose first two bytes match the probe and whose
                            // byte 12 is non-zero. receiveData is a fresh zero-filled 1024-byte
                            // buffer, so a packet shorter than 13 bytes leaves byte 12 at 0 and is
                            // dropped.
                            if (receiveData[0] == 0x68 && receiveData[1] == 0x64 && receiveData[12] != 0) {
                                final String ip = receivePacket.getAddress().getHostAddress();
                                if (!foundIps.contains(ip)) {
                                    foundIps.add(ip);
                                    final String mac = MacAddress.getHardwareAddress(ip);
                                    // The index is one less than the value of byte 3: with 42
                                    // there, index 41 is read. A byte 3 of 0, or above 127 (bytes
                                    // are signed), gives a negative index, which throws and ends
                                    // the scan through the catch.
                                    final byte state = receiveData[receiveData[3] - 1];
                                    h.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Debug.d("#ORVOBO FOUND STATE " + state);
                                            // The port is reported as the string "10000", and the
                                            // last argument carries the state as "state=<n>".
                                            listener.onWifiRemoteDiscovered(ip, "10000", mac, "Socket @ " + ip, RemoteType.ORVIBO, "state=" + state);
                                        }
                                    });
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // On any exit from the loop the socket is closed, if not already, and the
                        // multicast lock is released.
                        if (discoverySocket != null) {
                            discoverySocket.close();
                        }
                        ensureStoppedDiscovery();
                    }
                }

            }.start();
            // Sent after the receive thread starts, but possibly before it blocks in receive.
            // Replies still queue on discoverySocket, which is already bound.
            sendMulticastByteMessage(discoverData, multicastsocket);


        } catch (Exception e) {
            // Failures while creating the multicast socket or sending the probe end up here. A
            // receive thread that was already started keeps running until its 20-second close.
            e.printStackTrace();
            postDiscoveryError(OnWifiDiscoveryListener.ERR_EXCEPTION);
            ensureStoppedDiscovery();
        }
    }

    public DatagramSocket getDiscoverySocket() {
        return discoverySocket;
    }


    /**
     * Reports the error through onWifiScanInterrupted on the main thread, so it can be called from
     * any thread.
     */
    void postDiscoveryError(final int error) {
        h.post(new Runnable() {
            @Override
            public void run() {
                listener.onWifiScanInterrupted(error);
            }
        });
    }

    private void deliverResult(final String ip, final int port, final String name, final String serialNumber) {
        h.post(new Runnable() {
            @Override
            public void run() {
                listener.onWifiRemoteDiscovered(ip, "" + port, serialNumber, name, RemoteType.ORVIBO, null);
            }
        });
    }

    private void sendMulticastByteMessage(byte[] message, MulticastSocket multicastsocket) throws IOException {
        if (message == null) {
            return;
        }
        // Broadcast to the limited broadcast address on port 10000, the same port the replies are
        // received on.
        multicastsocket.send(new DatagramPacket(message, message.length, InetAddress.getByName("255.255.255.255"), 10000));
    }


    MulticastSocket multicastsocket;

    WifiManager.MulticastLock multicastLock;

    NsdManager mNsdManager;
    NsdManager.DiscoveryListener mDiscoveryListener;

    /**
     * killOtherOrviboApps blocks the caller for about 500 ms. After that all socket work runs on
     * new threads, and results arrive only through the listener.
     */
    public void startDiscovery() {
        killOtherOrviboApps();
        new Thread() {
            public void run() {
                runDiscovery();
            }
        }.start();
    }

    /**
     * Asks the system to kill the background processes of the listed packages, then sleeps 500 ms
     * on the calling thread. Any exception, including an interrupt, is swallowed.
     */
    public void killOtherOrviboApps() {
        try {
            ActivityManager man = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
            man.killBackgroundProcesses("com.bayit.irhost");
            man.killBackgroundProcesses("com.orvibo.irhost");
            man.killBackgroundProcesses("com.orvibo.smartpoint");
            man.killBackgroundProcesses("com.arlink.irhost");
            Thread.sleep(500);
        } catch (Exception e) {
        }
    }

    class StopperThread extends Thread {
        boolean isStopped = false;

        public void stopScan() {
            isStopped = true;
        }

        @Override
        public void run() {
            // The flag is checked once per second, so stopScan takes effect within about a second.
            // The multicast socket is closed either way.
            int i = 20;
            while (i-- > 0) {
                try {
                    Thread.sleep(1000);
                } catch (Exception e) {
                }
                if (isStopped) {
                    break;
                }
            }
            // The null check covers the case where creating the multicast socket failed or has not
            // happened yet.
            if (multicastsocket != null && !multicastsocket.isClosed())
                multicastsocket.close();
        }
    }


    /**
     * Releases the lock only while it is held, so calling this again after release does nothing.
     * Neither socket is closed here.
     */
    public void ensureStoppedDiscovery() {
        if (multicastLock != null && multicastLock.isHeld()) {
            multicastLock.release();
        }
    }


}
