package com.welvivio.anymotesdk.wifi;

import com.welvivio.anymotesdk.AnyMoteDevice;
import com.welvivio.anymotesdk.AnyMoteService;
import com.welvivio.anymotesdk.OnScanListener;
import com.welvivio.anymotesdk.ble.BleManager;
import com.welvivio.anymotesdk.util.AnyLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.util.Collections;

/**
 * The SDK's WiFi side. It finds AnyMotes that other phones share on the network (WifiScanner),
 * and, while ENABLED, shares the AnyMotes connected here over BLE through the HTTP proxy server
 * on port 9009 (AnyMoteWifiProxyServer).
 */
public class WifiManager {
	private static final String LOG_TAG = "AnyMote Wifi Manager";

	/** Off until the app turns the WiFi side on. */
	public static boolean ENABLED = false;

	private static WifiManager instance;

	private final AnyMoteService mContext;
	private BleManager bleManager;
	private WifiScanner scanner;

	private WifiManager(AnyMoteService ctx) {
		this.mContext = ctx;
	}

	public static synchronized WifiManager getInstance(AnyMoteService ctx) {
		if (instance == null) {
			instance = new WifiManager(ctx);
		}
		return instance;
	}

	public void setBleManager(BleManager bleManager) {
		this.bleManager = bleManager;
	}

	/**
	 * Reports each AnyMote shared by another phone on this WiFi network, then onScanStopped.
	 */
	public synchronized void discoverNetworkWifiServers(OnScanListener listener) {
		stopDiscovery();
		if (!ENABLED) {
			listener.onScanStopped();
			return;
		}
		scanner = new WifiScanner(listener);
		scanner.start();
	}

	public synchronized void stopDiscovery() {
		if (scanner != null) {
			scanner.stop();
			scanner = null;
		}
	}

	public void addConnectedAnyMoteDevice(AnyMoteDevice dev) {
		if (!ENABLED) {
			return;
		}
		AnyMoteWifiProxyServer server = AnyMoteWifiProxyServer.getInstance(mContext);
		server.setBleManager(bleManager);
		server.addConnectedAnyMoteDevice(dev);
	}

	public void removeConnectedAnyMoteDevice(AnyMoteDevice dev) {
		if (!ENABLED) {
			return;
		}
		AnyMoteWifiProxyServer.getInstance(mContext).removeConnectedAnyMoteDevice(dev);
	}

	/**
	 * This phone's address on the WiFi interface (wlan*), IPv4 or IPv6; "" when it has none.
	 */
	public static String getIPAddress(boolean useIPv4) {
		try {
			for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (!intf.getName().startsWith("wlan")) {
					continue;
				}
				for (InetAddress addr : Collections.list(intf.getInetAddresses())) {
					if (addr.isLoopbackAddress() || (addr instanceof Inet4Address) != useIPv4) {
						continue;
					}
					String host = addr.getHostAddress();
					int zone = host.indexOf('%');
					return zone < 0 ? host : host.substring(0, zone);
				}
			}
		} catch (Exception e) {
			AnyLog.logw(LOG_TAG, "no network interfaces: " + e);
		}
		return "";
	}

	/**
	 * GETs the url with the given "name=value" parameters (already encoded) and returns the body.
	 */
	public static String getResponseFromUrl(String url, String... params) throws IOException {
		StringBuilder full = new StringBuilder(url);
		for (int i = 0; i < params.length; i++) {
			full.append(i == 0 ? '?' : '&').append(params[i]);
		}
		HttpURLConnection con = (HttpURLConnection) new URL(full.toString()).openConnection();
		con.setConnectTimeout(3000);
		con.setReadTimeout(10000);
		try {
			InputStream in = con.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) > 0) {
				body.write(buf, 0, n);
			}
			in.close();
			return body.toString("UTF-8");
		} finally {
			con.disconnect();
		}
	}
}
