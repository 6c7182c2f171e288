package com.welvivio.anymotesdk.wifi;

import com.welvivio.anymotesdk.AnyMoteDevice;
import com.welvivio.anymotesdk.OnScanListener;
import com.welvivio.anymotesdk.util.AnyLog;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Finds the phones on this WiFi network that share AnyMotes through their proxy server (port
 * 9009): each host of the /24 network with the port open is asked for its status.
 */
public class WifiScanner {
	private static final String LOG_TAG = "AnyMote Wifi Scanner";
	static final int PORT = 9009;

	/** AnyMote MAC address -> name of the phone that shares it over WiFi. */
	public static Map<String, String> wifiMacNameMap = new ConcurrentHashMap<String, String>();

	private final OnScanListener listener;
	private volatile boolean stopped = false;
	private ExecutorService pool;

	WifiScanner(OnScanListener listener) {
		this.listener = listener;
	}

	void start() {
		final String myIp = WifiManager.getIPAddress(true);
		new Thread() {
			public void run() {
				if (myIp.length() > 0) {
					String prefix = myIp.substring(0, myIp.lastIndexOf('.') + 1);
					pool = Executors.newFixedThreadPool(32);
					for (int i = 1; i < 255; i++) {
						final String ip = prefix + i;
						if (ip.equals(myIp)) continue;
						pool.execute(new Runnable() {
							public void run() {
								probe(ip);
							}
						});
					}
					pool.shutdown();
					try {
						pool.awaitTermination(1, TimeUnit.MINUTES);
					} catch (InterruptedException e) {
					}
				}
				AnyLog.log(LOG_TAG, "WiFi scan finished");
				listener.onScanStopped();
			}
		}.start();
	}

	void stop() {
		stopped = true;
		if (pool != null) pool.shutdownNow();
	}

	private void probe(String ip) {
		if (stopped) return;
		try {
			Socket s = new Socket();
			s.connect(new InetSocketAddress(ip, PORT), 500);
			s.close();
		} catch (Exception e) {
			return;
		}
		for (AnyMoteDevice dev : getAnyMotesAtIp(ip)) {
			if (stopped) return;
			listener.onBleDeviceFound(dev);
		}
	}

	/**
	 * The AnyMotes the phone at ip shares, each with that ip; also notes which phone shares it.
	 */
	static List<AnyMoteDevice> getAnyMotesAtIp(String ip) {
		List<AnyMoteDevice> found = new ArrayList<AnyMoteDevice>();
		try {
			JSONObject status = new JSONObject(WifiManager.getResponseFromUrl("http://" + ip + ":" + PORT + "/api/status"));
			String phoneName = status.optString("name", ip);
			JSONArray anymotes = status.getJSONArray("anymotes");
			for (int i = 0; i < anymotes.length(); i++) {
				JSONObject a = anymotes.getJSONObject(i);
				AnyMoteDevice dev = new AnyMoteDevice(a.getString("address"), a.optString("name", "AnyMote"), 0);
				dev.setIpAddress(ip);
				wifiMacNameMap.put(dev.getAddress(), phoneName);
				found.add(dev);
			}
		} catch (Exception e) {
			AnyLog.log(LOG_TAG, ip + " gave no AnyMote status: " + e);
		}
		return found;
	}

	/**
	 * True when the phone at ip answers that it has the AnyMote with this address connected.
	 */
	public static boolean isAnyMoteAtIp(String ip, String anymoteAddress) {
		try {
			String resp = WifiManager.getResponseFromUrl("http://" + ip + ":" + PORT + "/api/isconnected",
					"address=" + URLEncoder.encode(anymoteAddress, "UTF-8"));
			return !"error".equals(new JSONObject(resp).optString("status", "error"));
		} catch (Exception e) {
			return false;
		}
	}
}
