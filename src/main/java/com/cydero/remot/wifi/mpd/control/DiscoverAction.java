/*
 * Finds MPD servers on the local network and reports each to a discovery listener. A HostScanner
 * sweeps the subnet and calls onHostFound for each live host. That callback port-scans the host
 * and reads the banner on the MPD port. It publishes the host as progress only when the banner
 * looks like an MPD greeting, and onProgress then forwards the address, port, hardware address and
 * name. Cancellation and interruption stop both scanners and report a user interrupt.
 */
package com.cydero.remot.wifi.mpd.control;

import android.util.Log;

import com.cydero.remot.wifi.RemoteType;
import com.cydero.remot.wifi.callbacks.OnWifiDiscoveryListener;
import com.cydero.remot.wifi.control.RemoteAction;
import com.cydero.remot.wifi.network.HostBean;
import com.cydero.remot.wifi.network.NetInfo;
import com.cydero.remot.wifi.network.discovery.HostScanner;
import com.cydero.remot.wifi.network.discovery.PortScanner;

import java.util.ArrayList;

public class DiscoverAction extends RemoteAction<Void, OnWifiDiscoveryListener, HostBean, Void> implements HostScanner.HostScannerCallback {

	private HostScanner hostScanner;
	/**
	 * Replaced for every host found, so it holds the most recent port scanner, which is the one
	 * stopped on cancel or interrupt.
	 */
	private PortScanner portScanner;
	public static final String MPD_BANNER = "MPD";
	public static final String MPD_RESPONSE_OK = "OK";
	public static final int DEFAULT_MPD_PORT = 6600;
    /**
     * Start and end are equal, so only port 6600 is scanned.
     */
    public static final int MPD_SCAN_PORT_START = 6600;
    public static final int MPD_SCAN_PORT_END = 6600;
	
	public DiscoverAction(OnWifiDiscoveryListener callback, NetInfo currentNetwork) {
		// The defaults are automatic rate control and a /24 subnet.
		this(callback, currentNetwork, true, 24);
	}
	
	public DiscoverAction(OnWifiDiscoveryListener callback, NetInfo currentNetwork, boolean autoRateControl, int cidr) {
		super(callback, null, new Void[0]);
		hostScanner = new HostScanner(currentNetwork, autoRateControl, cidr);
		hostScanner.setCallback(this);
	}
	
	@Override
	public void onFail(OnWifiDiscoveryListener callback, Throwable failureException) {
		if (failureException instanceof InterruptedException) {
			if (hostScanner != null)
				hostScanner.stop();
			if (portScanner != null)
				portScanner.stopScan();
			// Only an interrupt stops the scanners; other failures just report ERR_EXCEPTION.
			callback.onWifiScanInterrupted(OnWifiDiscoveryListener.ERR_USER_INTERRUPT);
		} else {
			callback.onWifiScanInterrupted(OnWifiDiscoveryListener.ERR_EXCEPTION);
		}
	}
	
	@Override
	public void onCancelled(OnWifiDiscoveryListener callback, Void result) {
		if (hostScanner != null) 
			hostScanner.stop();
		if (portScanner != null)
			portScanner.stopScan();
		callback.onWifiScanInterrupted(OnWifiDiscoveryListener.ERR_USER_INTERRUPT);
	}
	
	@Override
	public void onPreExecute(OnWifiDiscoveryListener callback) {
		callback.onWifiScanStarted();
	}

	@Override
	public void onSuccess(OnWifiDiscoveryListener callback, Void result) {
		callback.onWifiScanStopped();
	}

	@Override
	public void onProgress(OnWifiDiscoveryListener callback, HostBean... progress) {
		HostBean host = progress[0]; 
		Log.d("MPD DISCOVERY", "got host: " + host);
		// onHostFound replaced portsOpen with a one-element list, so index 0 is the MPD port and
		// is sent as the text "6600".
		callback.onWifiRemoteDiscovered(host.ipAddress,
										host.portsOpen.get(0).toString(),
										host.hardwareAddress,
										host.hostname,
										RemoteType.MPD, null);
	}

	@Override
	public void execute(Void... noParams) throws InterruptedException  {
			// Hosts come back through onHostFound, which the constructor set as the scanner's
			// callback.
			hostScanner.setPrefferedPort(DEFAULT_MPD_PORT);
			hostScanner.scan();
	}

    @Override
    public void onHostFound(HostBean host) {
        // Hosts found after cancellation are skipped, so no new port scan starts.
        if (!cancelled.get()) {
            portScanner = new PortScanner();
            portScanner.scan(host, hostScanner.getRate(), true, MPD_SCAN_PORT_START, MPD_SCAN_PORT_END);
            if (PortScanner.portIsOpen(host.ipAddress, DEFAULT_MPD_PORT)) {
                String banner = null;
                if (host.banners != null)
                    banner = host.banners.get(DEFAULT_MPD_PORT);
                else
                    Log.d("MPD", host.toString());
                // A host with no banner map, or no banner for 6600, is dropped without a report.
                if (banner != null && isValidMPDBanner(banner)) {
                    String[] bannerBits = banner.split(" ");
                    // The open-port list is narrowed to the MPD port alone, which onProgress reads
                    // at index 0.
                    host.portsOpen = new ArrayList<Integer>() {{
                        add(DEFAULT_MPD_PORT);
                    }};
                    // A valid banner has exactly three words, so indices 1 and 2 exist; "OK MPD
                    // v1" with hostname "box" gives "MPD v1 (box)".
                    host.hostname = bannerBits[1] + " " + bannerBits[2] + " (" + host.hostname + ")";
                    publishProgress(host);
                }
            }
        }
    }


	private boolean isValidMPDBanner(String recvBanner) {
		String[] bannerBits = recvBanner.split(" ");
		// Accepts exactly three space-separated words beginning "OK MPD"; the third word is not
		// checked.
		return (bannerBits.length == 3)
				&& bannerBits[0].equals(MPD_RESPONSE_OK)
				&& bannerBits[1].equals(MPD_BANNER);
	}
}
