/*
 * Runs a background thread that blocks on a UDP socket and hands each received packet to a
 * listener until shutdown. shutdown sets a volatile flag, closes the socket under mSyncObject so
 * the blocked receive fails, then interrupts the thread and joins it. After an IOException the
 * receive loop checks the socket under the same lock to tell a deliberate close from an ordinary
 * error. The thread is created in the constructor, so start can run it only once.
 */
package com.cydero.remot.wifi.plex.discovery.gdm;

import com.cydero.remot.wifi.plex.Shutdownable;
import com.cydero.remot.wifi.util.Debug;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;

public class DatagramReceiver implements Shutdownable {
	private static final String TAG = DatagramReceiver.class.getSimpleName();
	private final DatagramPacketListener mDatagramPacketListener;
	private DatagramSocket mDatagramSocket;
	private Thread mThread;
	private final Object mSyncObject;
	private volatile boolean mShutdown = false;

	public DatagramReceiver(final DatagramSocket datagramSocket,
			final DatagramPacketListener datagramPacketListener) {
		mDatagramSocket = datagramSocket;
		mDatagramPacketListener = datagramPacketListener;
		// receiverRunnable is a field initialiser, and those run before the constructor body, so
		// it is already non-null here.
		mThread = new Thread(receiverRunnable);
		mSyncObject = new Object();
	}

	public void start() {
		mThread.start();
	}
	
	public boolean isStarted()
	{
		return mThread.isAlive();
	}

	@Override
	public void shutdown() {
		if (!mShutdown) {
			mShutdown = true;

			synchronized (mSyncObject) {
				if (mDatagramSocket != null) {
					mDatagramSocket.close();
					mDatagramSocket = null;
				}
			}

			if (mThread != null) {
				mThread.interrupt();
				
				boolean joined = false;
				// The join is retried until it succeeds, so shutdown never returns while the
				// receiver thread could still call the listener. Interrupts to the calling thread
				// are only printed.
				while (!joined) {
					try {
						Debug.d(TAG, "DatagramReceiver: trying to join receiver mThread");
						mThread.join();
						joined = true;
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				Debug.d(TAG, "DatagramReceiver: mThread is now joined");
				mThread = null;
			}
		}
	}

	@Override
	public boolean isShutdown() {
		return mShutdown;
	}

	private final Runnable receiverRunnable = new Runnable() {
		@Override
		public void run() {
			// One buffer is reused for every packet, so the listener must be done with the data
			// before it returns. Datagrams longer than 1024 bytes are truncated to fit.
			final byte[] buffer = new byte[1024];
			while (!mShutdown) {
				final DatagramPacket datagramPacket = new DatagramPacket(
						buffer, buffer.length);
				Debug.d(TAG, "Socket is now waiting for a packet");
				try {
					mDatagramSocket.receive(datagramPacket);
					Debug.d(TAG, "Receved a packet from: " + datagramPacket.getAddress().toString());
					mDatagramPacketListener
							.onDatagramReceived(datagramPacket);
				} catch (IOException e) {
					// Closing the socket in shutdown makes receive throw, and a null or closed
					// socket ends the loop instead of spinning on errors.
					synchronized (mSyncObject) {
						if (mDatagramSocket == null
								|| mDatagramSocket.isClosed()) {
							Debug.d(TAG, "Sock has become null or closed after IOException");
							break;
						}
					}

					// Other I/O errors are printed only while running, and the loop then waits for
					// the next packet.
					if (!mShutdown) {
						e.printStackTrace();
					}
				}
			}
			Debug.d(TAG, "Thread is now in absolute last code line");
		}
	};
}
