/*
 * Finds devices advertising the touch-able mDNS type and pairs with them as a remote. scan and
 * serviceResolved record each found service in devices, keyed by display name. scanAndPair
 * advertises a touch-remote service on a free port and accepts HTTP connections, handling each on
 * its own thread. A handler compares the request's pairing code with an MD5 hash built from
 * pairingSessId and the user's code, then answers 200 or 404. A match sets paired, builds a
 * Library and closes serverSocket, which ends the accept loop so that stop() releases jmdns, the
 * sockets and multicastLock.
 */
package com.cydero.remot.wifi.apple.itunes.service;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.cydero.remot.wifi.itunes.network.http.daap.Library;
import com.cydero.remot.wifi.itunes.network.http.daap.Session;
import com.cydero.remot.wifi.util.Debug;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

public class ITunesService implements ServiceListener {

	/**
	 * Immutable record of one discovered service; macAddress receives the mDNS service instance
	 * name, and address is empty when the service listed no InetAddress.
	 */
	public static class ITunesDevice {

		public final String address;
		public final String port;
		public final String macAddress;
		public final String name;

		public ITunesDevice(String address, String port, String macAddress, String name) {
			this.address = address;
			this.port = port;
			this.macAddress = macAddress;
			this.name = name;

		}

	}

	/**
	 * Starts true and is set to false only by a successful pairing handler; nothing in this class
	 * sets it back to true.
	 */
	private AtomicBoolean running = new AtomicBoolean(true);

	/**
	 * Set by the pairing handler thread once a code matches and the peer host could be parsed;
	 * stays null otherwise.
	 */
	private Library library;

	public Library getLibrary() {
		return library;
	}

	public void setLibrary(Library library) {
		this.library = library;
	}

	private String serviceHost;

	public static final String PAIRING_CODE_KEY = "pairingcode=";
	public static final String REMOTE_TYPE = "_touch-remote._tcp.local.";
	public static final String TOUCH_ABLE_TYPE = "_touch-able._tcp.local.";
	public static final String REMOTE_NAME = "AnyMote - Smart Remote";
	/**
	 * Body sent in both 200 and 404 replies; a successful handler writes the 8 session-id bytes
	 * into it at offset 16, changing this shared static array for every later reply.
	 */
	public static byte[] PAIRING_RAW = new byte[] { 'c', 'm', 'p', 'a', 0, 0, 0, 58,
			'c', 'm', 'p', 'g', 0, 0, 0, 8, 0, 0, 0, 0, 0, 0, 0, 1, 'c', 'm',
			'n', 'm', 0, 0, 0, 22, 'A', 'n', 'y', 'm', 'o', 't', 'e', ' ', '-',
			' ', 'S', 'm', 'a', 'r', 't', ' ', 'R', 'e', 'm', 'o', 't', 'e',
			'c', 'm', 't', 'y', 0, 0, 0, 4, 'i', 'P', 'o', 'd' };

	private JmDNS jmdns;

	/**
	 * Shared by scan, scanAndPair and stop; each scan call creates a new lock and overwrites this
	 * reference.
	 */
	private WifiManager.MulticastLock multicastLock;

	/**
	 * Turns each byte into two uppercase hex digits after masking it to 0..255, so 0xAB gives
	 * b=171, 171/16=10 ('A'), 171%16=11 ('B'), and byte -1 gives "FF"; an empty array gives "".
	 */
	public static String toHex(byte[] code) {
		StringBuilder result = new StringBuilder(code.length * 2);
		for (byte aCode : code) {
			final int b = aCode & 0xff;
			result.append(_nibbleToHex[b / 16]);
			result.append(_nibbleToHex[b % 16]);
		}
		return result.toString();
	}

	private static final char[] _nibbleToHex = { '0', '1', '2', '3', '4', '5',
			'6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
	private ServerSocket serverSocket;
	/**
	 * Holds the most recently accepted connection; stop closes only this one, while each handler
	 * thread keeps its own copy.
	 */
	private Socket pairingServiceServerSocket;
	/**
	 * volatile because a handler thread writes it and isPaired may be read from any thread.
	 */
	private volatile boolean paired = false;
	protected final Random random = new SecureRandom();
	/**
	 * Random 8-byte ids: the service name is advertised as 16 hex chars, and the session id is
	 * sent in the Pair TXT value and mixed into the expected code hash.
	 */
	private byte[] pairingSvcName = new byte[8];
    private byte[] pairingSessId = new byte[8];

	/**
	 * Synchronized because scan's thread and JmDNS listener callbacks both write to it; a later
	 * entry with the same name replaces the earlier one.
	 */
	private Map<String, ITunesDevice> devices = Collections.synchronizedMap(new HashMap<String, ITunesDevice>());

	/**
	 * Acquires the multicast lock, lists services of TOUCH_ABLE_TYPE, and records each in devices;
	 * the finally block closes JmDNS and releases the lock even when listing throws.
	 */
	public void scan(Context ctx) throws IOException {
		// Setup
		WifiManager wifi = (WifiManager) ctx.getSystemService(android.content.Context.WIFI_SERVICE);
		// Without a multicast lock Android may drop the incoming mDNS multicast packets, so
		// listing would find nothing.
		multicastLock = wifi.createMulticastLock("Smart iTunes Remote lock");
		multicastLock.setReferenceCounted(true);
		multicastLock.acquire();

		try {
			jmdns = JmDNS.create();
			// Add a service listener
			jmdns.addServiceListener(TOUCH_ABLE_TYPE, this);

			final ServiceInfo[] services = jmdns.list(TOUCH_ABLE_TYPE);

			for (final ServiceInfo serviceInfo : services) {

				String address = "";
				if (serviceInfo.getInetAddresses() != null
						&& serviceInfo.getInetAddresses().length > 0) {
					address = serviceInfo.getInetAddresses()[0]
							.getHostAddress();
				}

				final String port = String.valueOf(serviceInfo.getPort());
				String name;
				// The application name is the fallback; a CtlN TXT property, if present, replaces
				// it as the display name and map key.
				name = serviceInfo.getApplication();
				final List<String> propertyNames = Collections
						.list(serviceInfo.getPropertyNames());
				for (String string : propertyNames) {
					if (string.equals("CtlN")) {
						name = serviceInfo.getPropertyString(string);
					}
				}
				Debug.message("Got service: " + name);
				final ITunesDevice dev = new ITunesDevice(address, port,
						serviceInfo.getName(), name);
				devices.put(dev.name, dev);

			}
			// The listener is removed before close so no callbacks arrive for a closed JmDNS
			// instance.
			jmdns.removeServiceListener(TOUCH_ABLE_TYPE, this);
		} finally {
			Debug.message("Closing JmDNS");
			if (jmdns != null) {
				jmdns.close();
			}
			multicastLock.release();
		}

	}

	/**
	 * Closing serverSocket makes a blocked accept() in scanAndPair throw, ending its loop; each
	 * resource is null-checked because stop can run before scanAndPair set them.
	 */
	public void stop() {

		if (pairingServiceServerSocket != null) {
			try {
				pairingServiceServerSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (serverSocket != null) {
			try {
				serverSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (jmdns != null) {
			// We are done with our jmdns networking, disconnect
			jmdns.unregisterAllServices();
			try {
				jmdns.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// The isHeld check keeps release() from being called on a lock that has already been fully
		// released.
		if (multicastLock != null && multicastLock.isHeld()) {
			multicastLock.release();
		}
	}

	public void scanAndPair(Context ctx, String pairingCodeTV)
			throws IOException {
		scanAndPair(ctx, pairingCodeTV, null);

	}

	/**
	 * Blocks the caller until pairing succeeds or serverSocket is closed. When selectedDevice is
	 * non-null, a connection from any other address gets a 404 whatever code it sends.
	 */
	public void scanAndPair(Context ctx, String pairingCodeTV, ITunesDevice selectedDevice)
			throws IOException {
		// Setup
		final WifiManager wifi = (WifiManager) ctx.getSystemService(android.content.Context.WIFI_SERVICE);
		multicastLock = wifi.createMulticastLock("Smart iTunes Remote lock");
		multicastLock.setReferenceCounted(true);
		multicastLock.acquire();

		final WifiInfo wifiinfo = wifi.getConnectionInfo();
		int intaddr = wifiinfo.getIpAddress();
		byte[] byteaddr = new byte[] { (byte) (intaddr & 0xff),
				(byte) (intaddr >> 8 & 0xff),
				(byte) (intaddr >> 16 & 0xff),
				(byte) (intaddr >> 24 & 0xff) };
		final InetAddress addr = InetAddress.getByAddress(byteaddr);
		jmdns = JmDNS.create(addr);
		// Add a service listener
		jmdns.addServiceListener(TOUCH_ABLE_TYPE, this);

		final HashMap<String, String> values = new HashMap<String, String>();
		final byte[] number = new byte[4];
		random.nextBytes(number);
		values.put("DvNm", REMOTE_NAME);
		values.put("RemV", "10000");
		values.put("DvTy", "iPod");
		values.put("RemN", "Remote");
		values.put("txtvers", "1");
		// The Pair value must be the same hex id later hashed in the handler, so pairingSessId is
		// set once here before any connection is accepted.
		random.nextBytes(pairingSessId);
		values.put("Pair", toHex(pairingSessId));

		random.nextBytes(pairingSvcName);
		Debug.message("Requesting pairing for " + toHex(pairingSvcName));
		Debug
				.message("Requesting pairing with " + values);
		// Port 0 lets the OS choose a free port, which is then advertised in the service record.
		serverSocket = new ServerSocket(0);
		ServiceInfo pairService = ServiceInfo.create(REMOTE_TYPE, toHex(pairingSvcName),
						serverSocket.getLocalPort(), 0, 0, values);
		jmdns.registerService(pairService);

		Debug.message("Pairing pass code: ****");

		Debug.message("Waiting for pass code");

		// The accept loop ends after a successful handler clears running and closes serverSocket,
		// or after a SocketException closes the socket.
		while (running.get() && !serverSocket.isClosed()) {
			Debug.message("Now opening " + serverSocket.getInetAddress().getHostName());
			try {
				pairingServiceServerSocket = serverSocket.accept();
			} catch (SocketException ex) {
				ex.printStackTrace();
				// accept() throws SocketException when stop or a handler closes the socket;
				// closing it here if still open makes the loop condition fail on continue.
				if (!serverSocket.isClosed()) {
					try {
						serverSocket.close();
					} catch (SocketException ex1) {
						ex1.printStackTrace();
					}

				}
				continue;
			}
			Thread handler = new Thread() {
				// Copies the just-accepted socket into the thread so the next accept(), which
				// overwrites the outer field, does not change which connection this handler
				// serves.
				private final Socket pairingServiceServerSocket = ITunesService.this.pairingServiceServerSocket;

				// Reads request lines until a blank line, takes the 32 chars after "pairingcode=",
				// and writes one HTTP reply; the finally block flushes and closes the output and
				// the socket on every path.
				@Override
				public void run() {
					boolean done = false;
					OutputStream output = null;
					String serviceHost = null;
					try {
						if (pairingServiceServerSocket != null) {
							output = pairingServiceServerSocket.getOutputStream();
							Debug.message("Waiting for pass code from IP "
											+ pairingServiceServerSocket.getInetAddress());
							final BufferedReader br = new BufferedReader(
									new InputStreamReader(
											pairingServiceServerSocket.getInputStream()));
							String line;
                            String pairCheckCode = null;

                            Debug.message("Buffered reader ready: " + br.ready());
                            // Waits until the peer has sent data, so the line loop below does not
                            // stop at once on a not-yet-ready reader.
                            while (!br.ready()) {
                                // do nothing
                            }
                            try {
                                serviceHost = pairingServiceServerSocket.getRemoteSocketAddress().toString().split("/")[1].split(":")[0];
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Stops at the blank line that ends the HTTP headers, or earlier when
                            // no more input is ready.
                            while (!done) {
                                if (!br.ready()) {
                                    break;
                                }
                                line = br.readLine();
                                if (line.contains(PAIRING_CODE_KEY)) {
                                    final int codeIdx = line
                                            .indexOf(PAIRING_CODE_KEY)
                                            + PAIRING_CODE_KEY.length();
                                    pairCheckCode = line
                                            .substring(codeIdx, codeIdx + 32);
                                }
                                Debug.message("JmDNS response line: " + line);

                                if (line.equals("")) {
                                    done = true;
                                }
                            }

                            final MessageDigest md = MessageDigest.getInstance("MD5");
                            final StringBuilder pairCode = new StringBuilder();
                            // The hashed text is the 16-char hex session id, then each code char
                            // followed by a NUL, so code "1234" appends 1,\0,2,\0,3,\0,4,\0; the
                            // MD5 digest becomes 32 uppercase hex chars.
                            for (char ch : toHex(pairingSessId).toCharArray()) {
                                pairCode.append(ch);
                            }
                            for (char ch : pairingCodeTV.toCharArray()) {
                                pairCode.append(ch);
                                pairCode.append('\0');
                            }
                            md.update(pairCode.toString().getBytes());
                            String pairCodeStr = toHex(md.digest());
                            if (selectedDevice != null) {
                                SocketAddress remoteSocketAddress = pairingServiceServerSocket.getRemoteSocketAddress();
                                // Rejects any connection not coming from the chosen device's
                                // address, before the code is checked.
                                if (!pairingServiceServerSocket.getInetAddress().getHostAddress().equals(selectedDevice.address)) {
                                    byte[] h = String.format("HTTP/1.1 404 Not Found\r\nContent-Length: %d\r\n\r\n",
                                            PAIRING_RAW.length).getBytes();
                                    byte[] response = new byte[h.length + PAIRING_RAW.length];
                                    System.arraycopy(h, 0, response, 0, h.length);
                                    System.arraycopy(PAIRING_RAW, 0, response, h.length, PAIRING_RAW.length);
                                    Debug.message("Response: " + new String(response));
                                    Debug.warning("Pairing code invalid! Actual: " + pairCheckCode);
                                    output.write(response);
                                    return;
                                }
                            }
                            // A null pairCheckCode, meaning no line contained the key, falls
                            // through to the 404 reply below.
                            if (pairCheckCode != null) {
                                if (pairCodeStr.toUpperCase().equals(pairCheckCode)) {
                                    System.arraycopy(pairingSessId, 0, PAIRING_RAW, 16, 8);
                                    byte[] h = String.format("HTTP/1.1 200 OK\r\nContent-Length: %d\r\n\r\n", PAIRING_RAW.length).getBytes();
                                    byte[] response = new byte[h.length + PAIRING_RAW.length];
                                    System.arraycopy(h, 0, response, 0, h.length);
                                    System.arraycopy(PAIRING_RAW, 0, response, h.length, PAIRING_RAW.length);
                                    Debug.message("Response: " + new String(response));
                                    output.write(response);
                                    Debug.message("someone paired with me!");
                                    // Clearing running and closing serverSocket together make the
                                    // accept loop in the calling thread exit and call stop().
                                    running.set(false);
                                    paired = true;
                                    if (serviceHost != null) {
                                        try {
                                            // Session and Library receive the peer host and the
                                            // hex session id; any failure here is only printed,
                                            // while paired stays true.
                                            setLibrary(new Library(new Session(serviceHost, getPairingSessId())));
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    serverSocket.close();
                                    return;
                                }
                            }
                            // Default reply for a missing or mismatched code; the listening socket
                            // stays open so another attempt can connect.
                            byte[] h = String.format("HTTP/1.1 404 Not Found\r\nContent-Length: %d\r\n\r\n", PAIRING_RAW.length).getBytes();
                            byte[] response = new byte[h.length + PAIRING_RAW.length];
                            System.arraycopy(h, 0, response, 0, h.length);
                            System.arraycopy(PAIRING_RAW, 0, response, h.length, PAIRING_RAW.length);
                            Debug.message("Response: " + new String(response));
                            Debug.warning("Pairing code invalid! Actual: " + pairCheckCode);
                            output.write(response);

						}
					} catch(NoSuchAlgorithmException ex){
						ex.printStackTrace();
					}catch (IOException ex) {
						ex.printStackTrace();
					} finally {
						if (output != null) {
							try {
								output.flush();
								output.close();
							} catch (IOException ex) {
								ex.printStackTrace();
							}

						}
						if (pairingServiceServerSocket != null && !pairingServiceServerSocket.isClosed()) {
							try {
								pairingServiceServerSocket.close();
							} catch (IOException ex) {
								ex.printStackTrace();
							}

						}

					}
				}

			};
			handler.start();

		}

		// Runs after the accept loop ends, for success and for closed-socket exits alike.
		stop();

	}

	public boolean isPaired() {
		return paired;
	}

	/**
	 * requestServiceInfo with a 1 ms timeout asks JmDNS to resolve the service so that
	 * serviceResolved is called with its address, port and properties.
	 */
	@Override
	public void serviceAdded(ServiceEvent event) {
		Debug.message("Service added   : " + event.getName() + "."
				+ event.getType());
		// Required to force serviceResolved to be called
		jmdns.requestServiceInfo(event.getType(), event.getName(), 1L);
	}

	@Override
	public void serviceRemoved(ServiceEvent event) {
		Debug.message("Service removed : " + event.getName() + "."
				+ event.getType());
	}

	/**
	 * Builds the device the same way as scan: first address or "", port as text, and the CtlN
	 * property overriding the application name.
	 */
	@Override
	public void serviceResolved(ServiceEvent event) {
		Debug.message("Service resolved: " + event.getName() + "."
				+ event.getType() + "\n" + event.getInfo());

		String address = "";
		if (event.getInfo().getInetAddresses() != null
				&& event.getInfo().getInetAddresses().length > 0) {
			address = event.getInfo().getInetAddresses()[0].getHostAddress();
		}

		final String port = String.valueOf(event.getInfo().getPort());
		String name = event.getInfo().getApplication();
		final List<String> propertyNames = Collections.list(event.getInfo()
				.getPropertyNames());
		for (String string : propertyNames) {
			if (string.equals("CtlN")) {
				name = event.getInfo().getPropertyString(string);
			}
		}
		final ITunesDevice dev = new ITunesDevice(address, port,
				event.getName(), name);
		devices.put(dev.name, dev);

	}

	/**
	 * Returns the same 16-char uppercase hex text that was advertised as Pair and passed to
	 * Session.
	 */
	public String getPairingSessId() {
		return toHex(pairingSessId);
	}

	/**
	 * Returns the live synchronized map itself, so callers see later additions; iterating it needs
	 * a lock on the map.
	 */
	public Map<String, ITunesDevice> getDevices() {
		return devices;
	}

}
