/*
 * Keeps one TLS connection to a remote host and carries packets in both directions. Connect,
 * disconnect, write and ping-timeout requests are numbered messages handled on a dedicated network
 * thread, so socket setup, writes and teardown run there in the order they were queued. After the
 * handshake, a separate listening thread reads length-prefixed packets and posts each one to the
 * main looper. There the stream parser decodes it, and the command listener forwards the result to
 * the Listener. A repeating delayed message counts missed pings and tears the connection down once
 * the count passes the limit.
 */
package com.cydero.remot.wifi.androidtv;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.EditorInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

class NetClient {
	private final Context mContext;
	private final InetAddress mAddress;
	private final String mTo;
	private final int mPort;
	private final Listener mListener;
	private final AndroidTvStreamManager mParser;
	private final Handler mNetHandler;
	private final Handler mCallbackHandler;
	private final KeyStoreManager mKeyStoreManager;
	/**
	 * Assigned in connectImpl and set to null by disconnectImpl; that null ends the listening loop
	 * and makes isConnected return false.
	 */
	private Socket mSocket;
	private Thread mListeningThread;
	private InputStream mInputStream;
	private OutputStream mOutputStream;
	private final OnClientCommandListener mCommandListener = new ClientCommandListener();

	public NetClient(Context context, InetAddress address, int port,
					 Listener listener, KeyStoreManager keyStoreManager) {
		mContext = context;
		mAddress = address;
		mTo = mAddress.getHostAddress();
		mPort = port;
		mListener = listener;
		// mCommandListener is a field initializer, so it has already run and is non-null when the
		// parser is built here.
		mParser = new AndroidTvStreamManager(
				mCommandListener);

		HandlerThread netThread = new HandlerThread("ATVRemote.Network");
		// The thread must be started before getLooper, which otherwise has no looper to return.
		netThread.start();

		mNetHandler = new NetHandler(netThread.getLooper());
		// Callbacks go to the main looper, so every Listener method runs on the UI thread.
		mCallbackHandler = new CallbackHandler(Looper.getMainLooper());
		mKeyStoreManager = keyStoreManager;
	}

	/**
	 * With fakeCallback, onConnecting is posted at once; message 1 then makes the network thread
	 * run connectImpl.
	 */
	public void connect(boolean fakeCallback) {
		if (fakeCallback) {
			mCallbackHandler.post(new ConnectingRunnable());
		}

		mNetHandler.sendEmptyMessage(1);
	}

	/**
	 * Runs on the network thread. It builds a TLS context from the key store's managers, connects,
	 * and blocks through the handshake. Each failure tears down without an onDisconnected callback
	 * and reports through onSslFailed or onConnectFailed instead.
	 */
	private void connectImpl() {
		try {
			KeyManager[] keyManagers = mKeyStoreManager.getKeyManagers();
			TrustManager[] trustManagers = mKeyStoreManager.getTrustManagers();

			// Client authentication is requested below, so an empty key manager set is refused and
			// surfaces through the RuntimeException catch.
			if (keyManagers.length == 0) {
				throw new IllegalStateException("No key managers");
			}

			SSLContext sslContext;
			sslContext = SSLContext.getInstance("TLS");
			sslContext.init(keyManagers, trustManagers, new SecureRandom());

			SSLSocket sock = (SSLSocket) sslContext.getSocketFactory()
				.createSocket(mAddress, mPort);
			mSocket = sock;

			// Blocking reads give up after 6000 ms; the resulting IOException in the listening
			// thread leads to disconnect().
			sock.setSoTimeout(6000);

			sock.setNeedClientAuth(true);
			sock.setUseClientMode(true);
			sock.setKeepAlive(true);
			sock.setTcpNoDelay(true);
			// The TLS library calls this once the handshake finishes; it only posts
			// onSslHandshakeCompleted to the main thread.
			sock.addHandshakeCompletedListener(new HandshakeCompleteRunnable());

			// Blocks until TLS handshake completes
			sock.startHandshake();

			mSocket = sock;
			
			try {
				mInputStream = mSocket.getInputStream();
				mOutputStream = mSocket.getOutputStream();
				
				// Started only after both streams are assigned, because the loop reads
				// mInputStream straight away.
				mListeningThread = new Thread(mSocketListener);
				mListeningThread.start();
				// A fresh connection starts with no missed pings.
				mPingMissed = 0;

				mCallbackHandler.post(new ConnectedRunnable());
			} catch (IOException ioe) {
				onConnectFailed(ioe);
			}
		} catch (SSLException se) {
			// SSLException is a subclass of IOException, so this catch must stay ahead of the
			// IOException one to reach onSslFailed.
			onSslFailed(se);
		} catch (GeneralSecurityException gse) {
			onConnectFailed(gse);
		} catch (IOException ioe) {
			onConnectFailed(ioe);
		} catch (RuntimeException re) {
			onConnectFailed(re);
		}
	}
	
	/**
	 * Payloads larger than MAX_PACKET_SIZE (65536) are logged and dropped. Otherwise the ping
	 * timeout is pushed back, and the bytes are queued as message 3 so writes leave in call order.
	 */
	public void sendMessage(byte[] message) {
		if (message.length > StreamPackager.MAX_PACKET_SIZE) {
			Log.e("ATVRemote.TcpClient",
				String.format("Packet size %d exceeds host receive buffer size %d, dropping.",
					message.length,
					StreamPackager.MAX_PACKET_SIZE));
		} else {
			if (message == null) {
				Thread.dumpStack();
			}
			reschedulePingTimeout();
			Message msg = mNetHandler.obtainMessage(3, message);
			mNetHandler.sendMessage(msg);
		}
	}

	/**
	 * Cancels any queued connect and queues at most one disconnect; arg1 of 1 asks for an
	 * onDisconnected callback.
	 */
	public void disconnect() {
		mNetHandler.removeMessages(1);
		if (!mNetHandler.hasMessages(2)) {
			mNetHandler.sendMessage(mNetHandler.obtainMessage(2, 1, 0));
		}
	}

	public boolean isConnected() {
		return mSocket != null && mSocket.isConnected();
	}
	
	private void disconnectImpl(boolean callback) {
		// Clears every queued connect, write and ping timeout so nothing runs against the closed
		// socket.
		mNetHandler.removeCallbacksAndMessages(null);

		if (mInputStream != null) {
			try { mInputStream.close(); } catch (IOException e) {  }
			mInputStream = null;
		}

		if (mOutputStream != null) {
			try { mOutputStream.close(); } catch (IOException ex) {  }
			mOutputStream = null;
		}

		if (mSocket != null) {
			try { mSocket.close(); } catch (IOException ex) {  }
			mSocket = null;
		}

		// The hasMessages check keeps repeated teardowns from queuing more than one
		// onDisconnected.
		if (callback && !mCallbackHandler.hasMessages(1)) {
			mCallbackHandler.sendEmptyMessage(1);
		}
	}

	/**
	 * Loops while the socket is open. A closed stream or an IOException queues disconnect() and
	 * ends the loop; other negative sizes are reported as bad messages.
	 */
	private Runnable mSocketListener = new Runnable() {
		@Override
		public void run() {
			IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
			filter.addAction(Intent.ACTION_SCREEN_OFF);

			byte[] buffer = new byte[StreamPackager.MAX_PACKET_SIZE];
			while (mSocket != null && mSocket.isConnected()) {
				try {
					int size = StreamPackager.readPacket(mInputStream, buffer);
					if (StreamPackager.RC_CONNECTION_CLOSED != size) {
						if (size < 0) {
							mCallbackHandler.post(new BadMessageRunnable(size));
						} else {
							// The read buffer is reused for the next packet while the parser runs
							// on the main thread, so each packet gets its own copy. For example, a
							// header announcing a 10-byte body gives size 14 and a 14-byte copy.
							byte[] recBuf = new byte[size];
							System.arraycopy(buffer, 0, recBuf, 0, size);
							mCallbackHandler.post(new PackageParserRunnable(recBuf));
						}
					} else {
						disconnect();
						break;
					}
				} catch (IOException ioe) {
					Log.e("ATVRemote.TcpClient", "Packet parser threw an exception", ioe);
					disconnect();
					break;
				}
			}
			
			mListeningThread = null;
		}

		class PackageParserRunnable implements Runnable {
			final byte[] recBuf;
			
			PackageParserRunnable(byte[] buf) {
				recBuf = buf;
			}
			
			@Override
			public void run() {
				// Runs on the main thread; a negative parse result is passed to onBadMessage.
				int ret = mParser.parse(recBuf);
				if (ret < 0) {
					mListener.onBadMessage(ret);
				}
			}
		}
		
		class BadMessageRunnable implements Runnable {
			final int errorCode;

			BadMessageRunnable(int code) {
				errorCode = code;
			}
			
			@Override
			public void run() {
				mListener.onBadMessage(errorCode);
			}
		}
	};

	private void onSslCompleted() {
		mCallbackHandler.post(new SslHandshakeCompletedRunnable());
	}
	
	private void onSslFailed(final Exception e) {
		// Teardown without onDisconnected, because the failure callback below reports the outcome.
		disconnectImpl(false);
		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				mListener.onSslHandshakeFailed(e);
			}
		});
	}

	private void onConnectFailed(final Exception e) {
		disconnectImpl(false);
		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				mListener.onConnectFailed(e);
			}
		});
	}

	/**
	 * Message codes: 1 connects, 2 disconnects (arg1 1 means notify), 3 writes msg.obj, and 4 is
	 * the ping timeout.
	 */
	class NetHandler extends Handler {

		NetHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				connectImpl();
				break;
			case 2:
				disconnectImpl(1 == msg.arg1);
				break;
			case 3:
				// Writes queued after teardown are dropped.
				if (mOutputStream == null) {
					break;
				}
				try {
					mOutputStream.write((byte[])msg.obj);
					mOutputStream.flush();
				} catch (IOException ioe) {
					  // A write error is reported through onException on the main thread; the
					  // connection is not closed here.
					  mCallbackHandler.post(new ExceptionRunnable(ioe));
				}
				break;
				
			case 4:
				// With no sends or pings, timeouts fire at 15, 30 and 45 s; the third raises the
				// count to 3, which is above 2, and tears down with a callback.
				mPingMissed++;
				if (mPingMissed > MAX_PINGS_MISSED) {
					disconnectImpl(true);
				} else {
					reschedulePingTimeout();
				}

			default:
				break;
			}
		}

		class ExceptionRunnable implements Runnable {
			final IOException ioe;

			ExceptionRunnable(IOException ioe) {
				  this.ioe = ioe;
			 }
			@Override
			public void run() {
				mListener.onException(ioe);
			}
		}
	}

	class CallbackHandler extends Handler {
		CallbackHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				mListener.onDisconnected();
				break;
			}
		}
	}

	class ConnectingRunnable implements Runnable {
		@Override
		public void run() {
			mListener.onConnecting();
		}
	}

	class HandshakeCompleteRunnable implements HandshakeCompletedListener {
		@Override
		public void handshakeCompleted(HandshakeCompletedEvent hsce) {
			onSslCompleted();
		}
	}

	class ConnectedRunnable implements Runnable {
		@Override
		public void run() {
			mListener.onConnected();
		}
	}

	class SslHandshakeCompletedRunnable implements Runnable {
		@Override
		public void run() {
			mListener.onSslHandshakeCompleted();
		}
	}

	/**
	 * Receives the parser's callbacks on the main thread and forwards most of them to the matching
	 * Listener method.
	 */
	class ClientCommandListener implements OnClientCommandListener {
		@Override
		public void showIme(EditorInfo info, boolean restarting) {
			mListener.onReceiveShowIme(info, restarting);
		}

		@Override
		public void hideIme() {
			mListener.onReceiveHideIme();
		}

		@Override
		public void configureSuccess(int controllerNumber, String descriptor) {
			mListener.onReceiveConfigureSuccess(controllerNumber, descriptor);
		}

		@Override
		public void startVoice() {
			mListener.onReceiveStartVoice();
		}

		@Override
		public void stopVoice() {
			mListener.onReceiveStopVoice();
		}

		@Override
		public void configureFailure(int error) {
			mListener.onReceiveConfigureFailure(error);
		}

		@Override
		public void onCompletionInfo(CompletionInfo[] completions) {
			mListener.onReceiveCompletionInfo(completions);
		}

		@Override
		public void badPacketVersion(byte receivedVersion) {
			if (receivedVersion < 1) {
				mListener.onReceivePacketVersionTooHigh(receivedVersion);
			} else {
				mListener.onReceivePacketVersionTooLow(receivedVersion);
			}
		}

		@Override
		public void badPacket(String errorMsg) {
		}

		@Override
		public void packetVersionTooHigh(byte target) {
			mListener.onReceivePacketVersionTooHigh(target);
		}

		@Override
		public void packetVersionTooLow(byte target) {
			mListener.onReceivePacketVersionTooLow(target);
		}

		@Override
		public void onPing() {
			reschedulePingTimeout();
			mPingMissed = 0;
			sendMessage(StreamPacker.ENCODED_PACKET_PONG);
		}
	}
	
	/**
	 * Reschedules the ping timeout message
	 */
	private void reschedulePingTimeout() {
		// The old timeout is removed first, so only one is ever pending.
		this.mNetHandler.removeMessages(4);
		this.mNetHandler.sendEmptyMessageDelayed(4, MAX_PING_LATENCY);
	}
	
	private static final long MAX_PING_LATENCY = 15 * 1000; // 15 seconds
	private static final int MAX_PINGS_MISSED = 2;
	private int mPingMissed = 0;
}
