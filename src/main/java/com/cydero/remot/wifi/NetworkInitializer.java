/*
 * Finds hosts on the device's Wi-Fi subnet by probing addresses 0 to 254 under its IPv4 prefix
 * from a pool of 40 low-priority threads. Each ScanWorker tries a port-80 connect, then a MAC
 * lookup, then a reachability check, and reports hits through hostFound into a synchronized list.
 * getComputersOnNetwork lets only the caller that creates the singleton run the scan; other
 * callers poll scanCompleted and then copy the list. The instance is never reset, so later calls
 * return the first scan's hosts without probing again.
 */
package com.cydero.remot.wifi;

import android.os.Looper;
import android.util.Log;

import com.cydero.remot.wifi.network.HostBean;
import com.cydero.remot.wifi.network.MacAddress;
import com.cydero.remot.wifi.util.Debug;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class NetworkInitializer {
	/**
	 * Used as 20 ms for queue offers, as 20 s for each shutdown wait, and as the responseTime
	 * stored for port-80 hits.
	 */
	private static int TIMEOUT_SCAN = 20;
	public static boolean noHurryMode = false;
	private final List<HostBean> computersOnNetwork = Collections.synchronizedList(new ArrayList<HostBean>());
	private ThreadPoolExecutor executorService;
	/**
	 * Set after findHostsOnNetwork returns, including its shutdown waits; volatile so polling
	 * threads see it.
	 */
	private volatile boolean scanCompleted = false;
	private static volatile NetworkInitializer instance;
	private NetworkInitializer(){
	}
	public static ArrayList<HostBean> getComputersOnNetwork(){
		ArrayList<HostBean> hosts;
		String ip = getLocalIPAddress();
		// No site-local IPv4 address on a wlan interface means no subnet to scan, so an empty list
		// comes back.
		if(ip.trim().length() == 0){
			Debug.d("#scanner", "not connected to wifi,returning empty list ");
			hosts = new ArrayList<HostBean>();
		} else if (Looper.getMainLooper() == Looper.myLooper()) {
			Log.e("NetworkInitializer", "wifi scanner attempted to start on main thread. Returning empty list");
			hosts = new ArrayList<HostBean>();
		} else {
			NetworkInitializer scanner = null;
			// Only the thread that creates the instance gets a non-null scanner and runs the scan;
			// every other caller skips to the wait loop.
			synchronized (NetworkInitializer.class) {
				if(instance == null){
					instance = new NetworkInitializer();
					scanner = instance;
				}
			}
			if(scanner != null){
				Debug.d("#scanner", "start scan, my ip: " + getLocalIPAddress());
				long start = System.currentTimeMillis();
				scanner.scartNetworkScan();
				Debug.d("#scanner", "end scan " + (System.currentTimeMillis()-start)/1000 + "sec");
			}
			// Polls every 10 ms; an interrupt restores the flag and returns whatever hosts were
			// found so far.
			while(!instance.scanCompleted){
				try{
					Thread.sleep(10);
				}catch(InterruptedException ex){
					Thread.currentThread().interrupt();
					break;
				}
			}
			hosts = new ArrayList<HostBean>();
			// A copy is returned so callers can change it without touching the shared list.
			hosts.addAll(instance.computersOnNetwork);
		}
		return hosts;
	}

	private void scartNetworkScan() {
		if(!scanCompleted){
			findHostsOnNetwork();
			scanCompleted = true;
		}
	}

	private static String getLocalIPAddress() {
		try {
			List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
			for (NetworkInterface intf : interfaces) {
				if (intf.getName().contains("wlan")) {
					List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
					for (InetAddress addr : addrs) {
						if (!addr.isLoopbackAddress() && addr.isSiteLocalAddress() && (addr instanceof Inet4Address)) {
							String sAddr = addr.getHostAddress().toUpperCase();
							return sAddr;
						}
					}
				}
			}
		} catch (Exception ex) {
		}
		return "";
	}



	private void findHostsOnNetwork() {

		int maxThreads = 40;
		// The queue holds 120 tasks and waits 20 ms on offer, so execute rejects only when all 40
		// threads are busy and the queue stays full that long.
		executorService = new ThreadPoolExecutor(maxThreads, maxThreads, 10,
				TimeUnit.MINUTES, new WaitingBlockingQueue<Runnable>(30*4, TIMEOUT_SCAN),
				new ThreadFactory() {
					@Override
					public Thread newThread(Runnable r) {
						Thread t = new Thread(r);
						t.setPriority(Thread.MIN_PRIORITY);
						return t;
					}
				});



		String ip = getLocalIPAddress();
		String lastDotIp = ip.substring(0, ip.lastIndexOf('.') + 1);
		for (int i = 0; i < 255; i++) {
			String addr = lastDotIp + i;
			try{
				executorService.execute(new ScanWorker(addr));
			}catch (RejectedExecutionException e){
				// On rejection, waits 50 ms and retries once; a second rejection skips that
				// address.
				try{Thread.sleep(50);}catch(Exception ex){}
				try{
					executorService.execute(new ScanWorker(addr));
				}catch (RejectedExecutionException ex){}
			}
		}
		// No new tasks are accepted; queued ones still run during the first 20 s wait.
		executorService.shutdown();

		try {
			if (!executorService.awaitTermination(TIMEOUT_SCAN,
					TimeUnit.SECONDS)) {
				// After 20 s the workers are interrupted and given another 20 s before the scan
				// counts as done.
				executorService.shutdownNow();
				executorService.awaitTermination(TIMEOUT_SCAN,
						TimeUnit.SECONDS);
			}
		} catch (InterruptedException e) {
			executorService.shutdownNow();
			e.printStackTrace();
		}
	}

	/**
	 * A failed reverse lookup leaves hostname unchanged; the MAC is looked up only when the bean
	 * holds the all-zero MAC.
	 */
	private void hostFound(HostBean b) {
		if (b != null) {
			try {
				b.hostname = InetAddress.getByName(b.ipAddress).getCanonicalHostName();
			} catch (UnknownHostException e) {
			}
			if ("00:00:00:00:00:00".equals(b.hardwareAddress)) {
				String hardwareAddress = MacAddress.getHardwareAddress(b.ipAddress);
				b.hardwareAddress = hardwareAddress;
			}

			computersOnNetwork.add(b);
		}
	}

	private class ScanWorker implements Runnable {

		private String addr;

		ScanWorker(String addr) {
			this.addr = addr;
		}

		@Override
		public void run() {
			try {

				try {
					Socket s = null;
					try {
						s = new Socket();
						// Binding to null takes any free local port; the connect then waits at
						// most 1 s for port 80.
						s.bind(null);
						s.connect(new InetSocketAddress(this.addr, 80), 1000);

						// port 80 answered
						HostBean b = new HostBean();
						b.responseTime = TIMEOUT_SCAN;
						b.ipAddress = this.addr;
						s.close();
						hostFound(b);
						return;

					} catch (IOException e) {

					} catch (IllegalArgumentException e) {

					} finally {
						if (!s.isClosed())
							try {
								s.close();
							} catch (Exception e2) {

							}
					}
				} catch (Exception e) {
				}

				// An address that cannot be resolved ends the worker through the
				// UnknownHostException catch.
				InetAddress a = InetAddress.getByName(this.addr);
				String mac = MacAddress.getHardwareAddress(this.addr);
				if (!"00:00:00:00:00:00".equals(mac)) {
					HostBean b = new HostBean();
					b.ipAddress = this.addr;
					mac = MacAddress.getHardwareAddress(this.addr);
					b.hardwareAddress = mac;
					hostFound(b);
					return;
				} else if (a.isReachable(1000)) {
					HostBean b = new HostBean();
					b.ipAddress = this.addr;
					hostFound(b);
					return;
				} else {
					try {
						// One more MAC lookup after the reachability check failed; exceptions here
						// count as not found.
						mac = MacAddress.getHardwareAddress(this.addr);
						if (!"00:00:00:00:00:00".equals(mac)) {
							HostBean b = new HostBean();
							b.ipAddress = this.addr;
							mac = MacAddress.getHardwareAddress(this.addr);
							b.hardwareAddress = mac;
							hostFound(b);
							return;
						}
					} catch (Exception e) {
					}

				}
			} catch (UnknownHostException e) {
			} catch (IOException e) {
			}

			// Adds a random 0 to 299 ms pause before a missed address's thread takes its next
			// task.
			if(noHurryMode){
				try{Thread.sleep((int)(Math.random()*300d));}catch(Exception ex){}
			}
		}

	}

	private class WaitingBlockingQueue<E> extends ArrayBlockingQueue<E> {
		private final long timeoutMS;

		public WaitingBlockingQueue(int capacity, long timeoutMS) {
			super(capacity);
			this.timeoutMS = timeoutMS;
		}

		/**
		 * ThreadPoolExecutor.execute calls offer when its core threads are busy, so waiting here
		 * delays rejection; an interrupt restores the flag and returns false, which rejects the
		 * task.
		 */
		@Override
		public boolean offer(E e) {
			try {
				return super.offer(e, this.timeoutMS, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e1) {
				Thread.currentThread().interrupt();
				return false;
			}
		}
	}
}
