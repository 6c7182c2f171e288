/*
 * Finds iTunes instances on the local network in two stages. execute first runs the service's
 * pairing scan; if that finds devices, the pairing session id becomes the remote's username and
 * success is published at once. Otherwise a host scan on port 3689 calls onHostFound for each live
 * host, which records the host by IP in foundHosts and sends an HTTP request to "/". onReachable
 * keeps only responses that look like a DAAP server, removes that host from the map and publishes
 * it as progress. onProgress reports each host and publishes success once the map is empty.
 */
package com.cydero.remot.wifi.itunes.control;

import com.cydero.remot.wifi.RemoteType;
import com.cydero.remot.wifi.callbacks.OnWifiDiscoveryListener;
import com.cydero.remot.wifi.control.RemoteAction;
import com.cydero.remot.wifi.itunes.service.ITunesService;
import com.cydero.remot.wifi.network.HostBean;
import com.cydero.remot.wifi.network.NetInfo;
import com.cydero.remot.wifi.network.discovery.HostScanner;
import com.cydero.remot.wifi.network.discovery.PortScanner;
import com.cydero.remot.wifi.util.Debug;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.Header;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;

/**
 * Action responsible for discovering iTunes services
 * 
 */
public class DiscoverAction extends
		RemoteAction<Void, OnWifiDiscoveryListener, HostBean, ITunesService>
		implements HostScanner.HostScannerCallback, HostScanner.HostRequestCallback {
	public static final int DEFAULT_ITUNES_PORT = 3689;
	public static final int ITUNES_SCAN_PORT_START = 3689;
	/**
	 * Start and end are both 3689, so any range built from them covers a single port.
	 */
	public static final int ITUNES_SCAN_PORT_END = DEFAULT_ITUNES_PORT;
	public static final String ITUNES_SVC_CHECK_PATH = "/";
	public static final String ITUNES_DAAP_SERVER_HEADER_KEY = "DAAP-Server";
	public static final String ITUNES_DAAP_SERVER_CONTENT_TYPE = "application/x-dmap-tagged";

	/**
	 * Keyed by IP address; entries are added in onHostFound and removed in onReachable once
	 * confirmed, and an empty map is what lets onProgress publish success.
	 */
	private Map<String, HostBean> foundHosts = new ConcurrentHashMap<String, HostBean>();
	private HostScanner hostScanner;
	private PortScanner portScanner;

	/**
	 * Constructor
	 * 
	 * @param listener
	 *            Listener that should be called on success/fail updates
	 * @param net
	 *            {@link com.cydero.remot.wifi.network.NetInfo NetInfo}
	 *            describing the network to pass to the host scanner action.
	 * @param autoRateControl
	 *            the auto rate mode flag to set to the host scanner
	 * @param cidr
	 *            the network prefix length to pass to the host scanner
	 */
	public DiscoverAction(OnWifiDiscoveryListener listener, NetInfo net,
			boolean autoRateControl, int cidr) {
		super(listener, null, (Void) null);

		hostScanner = new HostScanner(net, autoRateControl, cidr);
		hostScanner.setCallback(this);
	}

	/**
	 * Constructor
	 * 
	 * @param listener
	 *            Listener that should be called on success/fail updates
	 * @param net
	 *            {@link com.cydero.remot.wifi.network.NetInfo NetInfo}
	 *            describing the network to pass to the host scanner action.
	 */
	public DiscoverAction(OnWifiDiscoveryListener listener, NetInfo net) {
		// Defaults to auto rate control and a /24 prefix, which spans 256 addresses.
		this(listener, net, true, 24);
	}

	@Override
	public void onPreExecute(OnWifiDiscoveryListener listener) {
		listener.onWifiScanStarted();
	}

	@Override
	public void onSuccess(OnWifiDiscoveryListener listener,
			ITunesService service) {

		// Reports the devices found by the pairing scan; hosts confirmed by the HTTP probe were
		// already reported one by one in onProgress.
		for (ITunesService.ITunesDevice dev : service.getDevices().values()) {
			listener.onWifiRemoteDiscovered(dev.address, dev.port,
					dev.macAddress, dev.name, RemoteType.ITUNES,
					wifiRemote.getUsername());
		}

		listener.onWifiScanStopped();
	}

	@Override
	public void onFail(OnWifiDiscoveryListener listener, Throwable t) {
		// Only an interruption stops the service and both scanners; any other failure just reports
		// ERR_EXCEPTION.
		if (t instanceof InterruptedException) {
			// be sure to clean up anything that may be running
			if (result != null) {
				result.stop();
			}
			if (hostScanner != null) {
				hostScanner.stop();
			}
			if (portScanner != null) {
				portScanner.stopScan();
			}

			listener.onWifiScanInterrupted(OnWifiDiscoveryListener.ERR_USER_INTERRUPT);
		} else {
			listener.onWifiScanInterrupted(OnWifiDiscoveryListener.ERR_EXCEPTION);
		}
	}

	@Override
	public void onCancelled(OnWifiDiscoveryListener listener,
			ITunesService service) {
		if (service != null) {
			service.stop();
		}
		if (hostScanner != null) {
			hostScanner.stop();
		}

		if (portScanner != null) {
			portScanner.stopScan();
		}
		listener.onWifiScanInterrupted(OnWifiDiscoveryListener.ERR_USER_INTERRUPT);
	}

	@Override
	public void execute(Void... params) throws Exception {
		// discover PIN locked iTunes sessions
		result = new ITunesService();
		result.scanAndPair(wifiRemote.getCtx(), "8888");
		// A non-empty device map means the pairing scan found devices, so the host scan is
		// skipped.
		if (result.getDevices().size() <= 0) {

			// also try to discover any non PIN-locked iTunes sessions
			if (!cancelled.get()) {
				hostScanner.setPrefferedPort(DEFAULT_ITUNES_PORT);
				hostScanner.scan();
				// also check the found hosts for an open iTunes port
				if (foundHosts.size() > 0) {
					// Hosts still in the map have not been confirmed by a probe. Each one with
					// port 3689 open is probed again, the loop stops on cancellation, and a host
					// whose port is closed ends execute without the rest being checked.
					for (HostBean bean : foundHosts.values()) {
						if (!cancelled.get()) {
							portScanner = new PortScanner();
							if (PortScanner.portIsOpen(bean.ipAddress,
									DEFAULT_ITUNES_PORT)) {
								hostScanner.pingTargetHost(bean.ipAddress,
										DEFAULT_ITUNES_PORT,
										ITUNES_SVC_CHECK_PATH, this, null);
							} else {
								return;
							}
						} else {
							break;
						}
					}
				}
			}

		} else {
			Debug.d("iTunes discover", "wifiRemote.setUsername for: "
					+ result.getPairingSessId());
			wifiRemote.setUsername(result.getPairingSessId());
			publishSuccess();
		}
	}

	@Override
	public void onProgress(OnWifiDiscoveryListener listener, HostBean... beans) {
		for (HostBean bean : beans) {
			listener.onWifiRemoteDiscovered(
					bean.ipAddress,
					bean.portsOpen.get(0) + "",
					bean.hardwareAddress,
					bean.hostname,
					RemoteType.ITUNES,
					null);
		}
		// Success waits until every recorded host has been confirmed and removed from the map.
		if (foundHosts.size() == 0) {
			publishSuccess();
		}
	}

	@Override
	public void onHostFound(HostBean bean) {
		foundHosts.put(bean.ipAddress, bean);
		hostScanner.pingTargetHost(bean.ipAddress, DEFAULT_ITUNES_PORT,
				ITUNES_SVC_CHECK_PATH, this, null);
	}

	@Override
	public void onReachable(HttpResponse response) {
		switch (response.getStatusLine().getStatusCode()) {
		// 401, 501 and 200 all count as a live server; other status codes are ignored.
		case HttpStatus.SC_UNAUTHORIZED:
		case HttpStatus.SC_NOT_IMPLEMENTED:
		case HttpStatus.SC_OK:
			String httpHost = response
					.getFirstHeader(HttpHeaders.HOST).getValue();
			Header daapServHeader = response
					.getFirstHeader(ITUNES_DAAP_SERVER_HEADER_KEY);
			Header contentTypeHeader = response
					.getFirstHeader(HttpHeaders.CONTENT_TYPE);

			if (daapServHeader != null && contentTypeHeader != null
					&& contentTypeHeader.getValue().contains(
							ITUNES_DAAP_SERVER_CONTENT_TYPE)) {

				HostBean host = foundHosts.remove(httpHost.split(":")[0]);
				if (host != null) {
					host.hostname = daapServHeader.getValue();
					host.portsOpen = new ArrayList<Integer>();
					host.portsOpen.add(Integer.parseInt(httpHost.split(":")[1]));
					publishProgress(host);
				}
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onUnreachable(String ip, IOException e) {
		Debug.e("DiscoverAction", hostScanner.getNet().ip + " unreachable host:" + foundHosts.get(ip) + " | " + e.getMessage());
	}

}
