/*
 * Discovers servers by broadcasting a fixed M-SEARCH datagram to the GDM port and turning every
 * other datagram that arrives on the same socket into a GDMResponseMessage for the listener. The
 * constructor binds a reusable broadcast socket, falling back to the port plus 1000, and wraps it
 * in a DatagramReceiver whose thread the first find() starts. Each find() sends the query from a
 * new thread holding mSyncObj, the same lock shutdown() takes, so a send never overlaps closing
 * the socket. setGdmResponseListener must be called before replies arrive, and find throws
 * IllegalStateException after shutdown.
 */
package com.cydero.remot.wifi.plex.discovery.gdm;

import android.util.Log;

import com.cydero.remot.wifi.util.Debug;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;

public class GDMFinder implements DatagramPacketListener {
	private static final String TAG = GDMFinder.class.getSimpleName();
	private static final String MSEARCH = "M-SEARCH * HTTP/1.1\r\n\r\n";

	private final int mGdmPort;
	private final InetAddress mBroadcastAddress;

	private DatagramSocket mDatagramSocket;
	private DatagramReceiver mDatagramReceiver;
	private GDMResponseListener mGdmResponseListener;
	private final Object mSyncObj;
	private boolean mShutdown;

	public GDMFinder(InetAddress broadcastAddress, int gdmPort) throws SocketException {
		mGdmPort = gdmPort;
		mBroadcastAddress = broadcastAddress;
		mSyncObj = new Object();
		init();
	}

	private void init() throws SocketException {
		try{
		// The socket is created unbound because address reuse must be enabled before bind to take
		// effect.
		mDatagramSocket = new DatagramSocket(null);
		mDatagramSocket.setReuseAddress(true); 
		mDatagramSocket.setBroadcast(true); 
				
		// Binds on all local addresses; for example, if port 5000 is taken, the fallback tries
		// 6000.
		mDatagramSocket.bind(new InetSocketAddress(mGdmPort));
		}catch(SocketException socketException){
			Log.e(TAG, new InetSocketAddress(mGdmPort).toString());
			//Fall back to a port 1000 above the GDM port
			try{
				mDatagramSocket = new DatagramSocket(null);
				mDatagramSocket.setReuseAddress(true);
				mDatagramSocket.setBroadcast(true);
				mDatagramSocket.bind(new InetSocketAddress(mGdmPort + 1000));
			}
			catch(SocketException socketException2){
				Log.e(TAG, new InetSocketAddress(mGdmPort+1000).toString());
				//throw original exception
				throw socketException;
			}
		}

		// The receiver shares this socket but does not start listening until find() is called.
		mDatagramReceiver = new DatagramReceiver(mDatagramSocket, this);
	}

	public void find() {
		if (mShutdown) {
			throw new IllegalStateException("shutdown() has been called");
		}
		
		// The receiver is started only once, and later calls just broadcast the query again.
		if (!mDatagramReceiver.isStarted()) {
			mDatagramReceiver.start();
		}
		
		broadcastMSearchMessage();
		Debug.d(TAG, "MSearch message has been broadcasted");
	}

	private void broadcastMSearchMessage() {
		if (mShutdown) {
			throw new IllegalStateException("shutdown() has been called");
		}
		// The send runs on its own thread so find() returns at once; Android also forbids network
		// I/O on the main thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				synchronized (mSyncObj) {
					try {
						// Checked under the lock because shutdown nulls the socket while holding
						// it.
						if (mBroadcastAddress != null && mDatagramSocket != null) {
							Debug.d(TAG, "Broadcasting server request to ip: "
									+ mBroadcastAddress.toString());

							final DatagramPacket packet = createMSearchPacket();

							mDatagramSocket.send(packet);
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
	}

	private DatagramPacket createMSearchPacket() {
		// The message is plain ASCII, so its encoded length is its character count: 23 bytes.
		return new DatagramPacket(MSEARCH.getBytes(),
				MSEARCH.getBytes().length, mBroadcastAddress, mGdmPort);
	}

	public void shutdown() {
		synchronized (mSyncObj) {
			if (!mShutdown) {
				mShutdown = true;
				Debug.d(TAG, "GDMFinder shutting down");
				
				// The receiver closes the same socket and joins its thread, so no packets reach
				// the listener after this; closing an already closed DatagramSocket here does
				// nothing.
				if (mDatagramReceiver != null) {
					mDatagramReceiver.shutdown();
					mDatagramReceiver = null;
				}
	
				if (mDatagramSocket != null) {
					mDatagramSocket.close();
					mDatagramSocket = null;
				}
			}
		}
	}

	public boolean isShutdown() {
		return mShutdown;
	}

	@Override
	public void onDatagramReceived(final DatagramPacket datagramPacket) {
		if (!mShutdown) {
			String datagramMessage = new String(datagramPacket.getData(), 0,
					datagramPacket.getLength());
	
			Debug.d(TAG, "Datagram: "+ datagramMessage);
	
			// The socket listens on the port it broadcasts to, so it can receive its own query,
			// which is ignored by exact match.
			if (!datagramMessage.equals(MSEARCH)) {
				final GDMResponseMessage gdmResponseMessage = new GDMResponseMessage(datagramMessage,
						datagramPacket.getAddress());
				// Called on the receiver thread, so the listener has to handle cross-thread work
				// itself.
				mGdmResponseListener.onGDMResponse(gdmResponseMessage);
			}
		}
	}

	public void setGdmResponseListener(
			final GDMResponseListener gdmResponseListener) {
		mGdmResponseListener = gdmResponseListener;
	}
}
