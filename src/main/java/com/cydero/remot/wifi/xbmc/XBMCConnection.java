/*
 * Scans the hosts found on the local network for XBMC and reports each hit to a listener. Each
 * host is first reached on port 8080 over TCP and then checked over HTTP. A background thread
 * submits one probe per host to a fixed thread pool, and each confirmed host is added to the
 * shared static xbmcs list. The static scannedIps counter starts at 1 for the submitting thread
 * and rises by one for each submitted host. Probes and the submitter count it down through
 * scanFinished, and the call that brings it to zero reports onWifiScanStopped.
 */
package com.cydero.remot.wifi.xbmc;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.os.Build;

import com.cydero.remot.wifi.NetworkInitializer;
import com.cydero.remot.wifi.RemoteType;
import com.cydero.remot.wifi.callbacks.OnWifiDiscoveryListener;
import com.cydero.remot.wifi.network.HostBean;
import com.cydero.remot.wifi.network.MacAddress;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.cybergarage.upnp.ControlPoint;

public class XBMCConnection {

    /**
     * Shared by all instances and probe threads. It is replaced with a new list at the start of
     * each scan and added to under the class lock.
     */
    static ArrayList<XBMCObject> xbmcs = new ArrayList<XBMCObject>();
    NsdManager.DiscoveryListener mDiscoveryListener;
    ControlPoint cp;
    /**
     * Count of outstanding work, guarded by the class lock; see scanFinished.
     */
    private static int scannedIps = 0;
    /**
     * volatile so that a stop set from another thread is seen by the submitting loop. It stops
     * further submissions but not probes already queued.
     */
    volatile boolean stopDiscovery = false;

    /**
     * Scans the hosts on the network in a background thread, probing port 8080 of each for XBMC.
     *
     * @param ctx
     * @param discoveryXBMC
     * @return always false; results are reported through the listener
     * @throws SocketException
     */
    public boolean discoverOnNetwork(Context ctx, OnWifiDiscoveryListener discoveryXBMC) throws SocketException {

        new Thread() {
            public void run() {
                List<Future<Boolean>> futures = new ArrayList<Future<Boolean>>();
                xbmcs = new ArrayList<XBMCObject>();
                synchronized (XBMCConnection.class) {
                    // Starts at 1 so the count cannot reach zero while hosts are still being
                    // submitted; the submitter's own decrement comes after the loop.
                    scannedIps = 1;
                }
                ArrayList<HostBean> beans = NetworkInitializer.getComputersOnNetwork();
                ExecutorService es;
                // Samsung devices get a pool of 10 concurrent probes; all others get 50.
                if (Build.MANUFACTURER.toLowerCase().contains("samsung")) {
                    es = Executors.newFixedThreadPool(10);
                } else {
                    es = Executors.newFixedThreadPool(50);
                }
                for (HostBean bean : beans) {
                    if (!XBMCConnection.this.stopDiscovery) {
                        synchronized (XBMCConnection.class) {
                            scannedIps++;
                        }
                        futures.add(portIsXBMC(es, bean.ipAddress, 8080, discoveryXBMC));
                    }
                }
                // Releases the submitter's initial count. With no hosts, this alone reaches zero
                // and reports the scan as stopped.
                if (scanFinished())
                    discoveryXBMC.onWifiScanStopped();
                // shutdown lets queued probes finish but accepts no new ones.
                es.shutdown();

            }
        }.start();


        // Returns before the scan runs; results arrive only through the listener.
        return false;
    }

    /**
     * Runs the HTTP check on one host. A positive host gets its friendly name, a host that answers
     * 401 from XBMC is named XBMC, and both are added to xbmcs; any other result returns null.
     */
    static XBMCObject detectXBMCdevices(String ip, int port) {
        XBMCObject xbmc = new XBMCObject();
        xbmc.setIp(ip);
        xbmc.setPort("" + port);
        XBMCCommunication xbmcComm = new XBMCCommunication(xbmc);
        int res = xbmcComm.verifyIfXBMC();
        if (res == (GlobalsWIFI.XBMC_DETECT_POSITIVE)) {
            Logger.d("positive " + ip);
            xbmc.setName(xbmcComm.getXBMCName());
            Logger.d("## XBMC name @" + xbmc.getName());
            synchronized (XBMCConnection.class) {
                xbmcs.add(xbmc);
            }
        } else if (res == 4) {
            Logger.d("## XBMC CREDENTIALS NEEDE");
            xbmc.setName("XBMC");
            synchronized (XBMCConnection.class) {
                xbmcs.add(xbmc);
            }
        } else {
            Logger.d("negative " + ip);
            xbmc = null;
        }
        return xbmc;
    }

    /**
     * Queues a probe that first opens a plain TCP connection with a 5000 ms timeout, so closed
     * ports fail before any HTTP request. The future yields whether XBMC was found.
     */
    public static Future<Boolean> portIsXBMC(ExecutorService es, final String ip, final int port, final OnWifiDiscoveryListener discoveryXBMC) {
        final Callable<Boolean> callable = new Callable<Boolean>() {
            @Override
            public Boolean call() {
                try {
                    Socket socket = new Socket();
                    Logger.d("XBMC checking: " + ip + ":" + port);
                    socket.connect(new InetSocketAddress(ip, port), 5000);

                    socket.close();
                    XBMCObject xbmc = detectXBMCdevices(ip, port);
                    if (xbmc != null) {
                        Logger.d("XBMC FOUND " + ip);
                        String mac = "";
                        try {
                            // A failed MAC lookup leaves mac empty rather than failing the probe.
                            mac = MacAddress.getHardwareAddress(ip);
                        } catch (Exception e) {
                        }
                        discoveryXBMC.onWifiRemoteDiscovered(ip, "" + port, mac, xbmc.getName(), RemoteType.XBMC, null);
                        if (scanFinished())
                            discoveryXBMC.onWifiScanStopped();
                        return true;
                    } else {
                        if (scanFinished())
                            discoveryXBMC.onWifiScanStopped();
                        return false;
                    }

                } catch (Exception ex) {
                    // Connection failures end up here and still count down, so the scan can
                    // finish.
                    if (scanFinished())
                        discoveryXBMC.onWifiScanStopped();
                    return false;
                }
            }
        };
        return es.submit(callable);
    }

    /**
     * Pre-decrements under the class lock, so only the caller that takes the count from 1 to 0
     * gets true.
     */
    private static synchronized boolean scanFinished() {
        return --scannedIps == 0;
    }

    public boolean isStopDiscovery() {
        return stopDiscovery;
    }

    public void setStopDiscovery(boolean stopDiscovery) {
        this.stopDiscovery = stopDiscovery;
    }


}
