package com.cydero.remot.wifi.tcplights;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import com.cydero.remot.wifi.RemoteType;
import com.cydero.remot.wifi.callbacks.OnWifiDiscoveryListener;
import com.cydero.remot.wifi.network.MacAddress;
import com.cydero.remot.wifi.network.discovery.PortScanner;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.ArrayList;

public class TcpDiscoverer {
    /**
     * The text has no format specifiers, so the String.format call in runDiscovery sends it
     * unchanged.
     */
    public static final String SEARCH_STRING = "M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nMAN: \"ssdp:discover\"\r\nUSER-AGENT: iOS UPnP/1.1 Lighting/1.0\r\nST: urn:greenwavereality-com:service:gop:1\r\nMX: 3\r\n\r\n";

    public static void log(String s) {
    }

    Context ctx;
    NsdManager mNsdManager;
    NsdManager.DiscoveryListener mDiscoveryListener;
    MulticastSocket multicastsocket;
    WifiManager.MulticastLock multicastLock;

    private OnWifiDiscoveryListener listener;

    public TcpDiscoverer(Context context, OnWifiDiscoveryListener listener) {
        this.ctx = context;
        this.listener = listener;
    }

    private void runDiscovery() {

        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onWifiScanStarted();
            }
        });

        // start stopper
        StopperThread stopper = new StopperThread();
        stopper.setPriority(Thread.MIN_PRIORITY);
        stopper.start();

        WifiManager wifi = (WifiManager) ctx.getSystemService(android.content.Context.WIFI_SERVICE);
        this.multicastLock = wifi.createMulticastLock("multicastLock");
        this.multicastLock.setReferenceCounted(true);
        // Android drops incoming multicast packets unless a multicast lock is held. This lock is
        // reference-counted, and ensureStoppedDiscovery balances this single acquire.
        this.multicastLock.acquire();


        try {
            this.multicastsocket = new MulticastSocket();


            this.multicastsocket.setReuseAddress(true);
            this.multicastsocket.joinGroup(InetAddress.getByName("239.255.255.250"));

            this.sendMulticastMessage(String.format(SEARCH_STRING, "urn:samsung.com:device:RemoteControlReceiver:1", 3), multicastsocket);

            while (true) {
                // The flag is checked only between packets. A receive that is still waiting ends
                // when the stopper closes the socket, which throws and leaves the loop through the
                // catch below.
                if (stopper.isStopped) break;

                byte[] buf = new byte[8192];
                DatagramPacket recv = new DatagramPacket(buf, buf.length);

                multicastsocket.receive(recv);
                byte[] data = recv.getData();
                ArrayList<Byte> byteList = new ArrayList<>();
                // The new buffer is all zeros, so copying up to the first zero byte trims it to
                // the datagram. For example, a 300-byte reply keeps 300 bytes, while a reply that
                // contains a zero byte is cut at that byte.
                for (byte b : data) {
                    if (b != 0) {
                        byteList.add(b);
                    } else {
                        break;
                    }
                }
                data = new byte[byteList.size()];
                for (int i = 0; i < data.length; i++) {
                    data[i] = byteList.get(i);
                }
                String receivedAdvertisement = new String(data);

                if (receivedAdvertisement.contains("greenwavereality")) {
                    String ip = "";


                    for (String advertisementLine : receivedAdvertisement.split("\n")) {
                        if (advertisementLine.trim().toLowerCase().startsWith("location")) {
                            ip = advertisementLine.split(":", 2)[1].replace("https://", "").trim();
                            String serialNumber = "";
                            // If either probe fails, the error is only printed and the device is
                            // still reported, with serialNumber left empty.
                            try {
                                int port = 443;
                                PortScanner.portIsOpen(ip, port);
                                serialNumber = MacAddress.getHardwareAddress(ip);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // A result is delivered for each LOCATION line, so a hub that replies
                            // several times is reported several times.
                            deliverResult(ip, 443, RemoteType.TCP_LIGHTS.toNiceFormat(), serialNumber);
                        }
                    }
                }
            }

        } catch (Exception e) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onWifiScanInterrupted(OnWifiDiscoveryListener.ERR_EXCEPTION);
                }
            });
        }

        // Reached both after a normal exit and after an error, so the lock is released on both
        // paths.
        ensureStoppedDiscovery();

    }

    /**
     * Field initializers run in the constructor, so this main-looper handler exists before
     * runDiscovery posts to it.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    private void deliverResult(final String ipAddress, final int port, final String modelName, final String serialNumber) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onWifiRemoteDiscovered(ipAddress, port + "", serialNumber, modelName, RemoteType.TCP_LIGHTS, null);
            }
        });

    }

    private void sendMulticastMessage(String data, MulticastSocket multicastsocket) throws IOException {
        if (data == null || data.trim().length() == 0) {
            return;
        }
        byte[] dataBytes = data.getBytes("UTF-8");
        DatagramPacket packet = new DatagramPacket(dataBytes, dataBytes.length, InetAddress.getByName("239.255.255.250"), 1900);
        multicastsocket.send(packet);
    }


    public void startDiscovery() {
        new Thread() {
            @Override
            public void run() {
                runDiscovery();
            }
        }.start();
    }


    class StopperThread extends Thread {
        boolean isStopped;

        public StopperThread() {
            isStopped = false;
        }

        public void stopScan() {
            isStopped = true;
        }

        @Override
        public void run() {
            // The flag is checked once a second, so stopScan takes effect within about a second.
            // Without it, the scan lasts 20 seconds.
            int secLeft = 20;
            while (secLeft > 0) {
                secLeft--;
                try {
                    Thread.sleep(1000);
                } catch (Exception e) {
                }

                if (isStopped) break;
            }

            // closing the socket unblocks the pending receive in runDiscovery
            if (multicastsocket != null && !multicastsocket.isClosed())
                multicastsocket.close();
        }
    }

    public void ensureStoppedDiscovery() {
        // Calls release once, which balances the one acquire made on this reference-counted lock.
        if (multicastLock != null && multicastLock.isHeld()) multicastLock.release();
    }
}
