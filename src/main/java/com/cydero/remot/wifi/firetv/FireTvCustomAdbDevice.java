/*
 * Controls a Fire TV through an in-app ADB client. The constructor loads or creates a key pair
 * stored in the app's files directory. connect then opens a TCP socket, performs the ADB handshake
 * and opens a "shell:" stream. runCommand writes command lines to that stream and can read output
 * back. connect must succeed before runCommand or sendKeyCode, since shell is only assigned there.
 */
package com.cydero.remot.wifi.firetv;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.cydero.remot.wifi.adb.AdbBase64;
import com.cydero.remot.wifi.adb.AdbConnection;
import com.cydero.remot.wifi.adb.AdbCrypto;
import com.cydero.remot.wifi.adb.AdbStream;
import com.cydero.remot.wifi.network.MacAddress;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

public class FireTvCustomAdbDevice extends FireTvDevice {

	/**
	 * Each connect replaces this connection and closes the previous one first.
	 */
	private AdbConnection adb;
	private AdbStream shell;
	private AdbCrypto crypto;

	public FireTvCustomAdbDevice(String address, int port, Context ctx) {
		this.address = address;
		this.port = port;
		try {
			// Errors are only printed, leaving crypto null, which connect then hands to
			// AdbConnection.create.
			crypto = setupCrypto("pub.key", "priv.key", ctx);
		} catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
		} catch (InvalidKeySpecException e) {
            e.printStackTrace();
		} catch (IOException e) {
            e.printStackTrace();
		}
	}

	/**
	 * Adapts Android's Base64 encoder to the interface the ADB library expects.
	 */
	private static AdbBase64 getBase64Impl() {
		return new AdbBase64() {
			@Override
			public String encodeToString(byte[] data) {
				return Base64.encodeToString(data, Base64.DEFAULT);
			}
		};
	}

	private static AdbCrypto setupCrypto(String pubKeyFile, String privKeyFile, Context ctx)
			throws NoSuchAlgorithmException, InvalidKeySpecException, IOException {
		File pub = new File(ctx.getFilesDir(), pubKeyFile);
		File priv = new File(ctx.getFilesDir(), privKeyFile);
		AdbCrypto c = null;

		// Try to load a key pair from the files
		if (pub.exists() && priv.exists()) {
			try {
				c = AdbCrypto.loadAdbKeyPair(getBase64Impl(), priv, pub);
            } catch (IOException e) {
                //ignore
			} catch (InvalidKeySpecException e) {
                //ignore
			} catch (NoSuchAlgorithmException e) {
                //ignore
			}
		}

		if (c == null) {
			// We couldn't load a key, so let's generate a new one
			c = AdbCrypto.generateAdbKeyPair(getBase64Impl());

			// Save it
			c.saveAdbKeyPair(priv, pub);
			Log.d("FIRE_TV", "Generated new keypair");
		} else {
			Log.d("FIRE_TV", "Loaded existing keypair");
		}

		return c;
	}

	@Override
	public boolean connect() {
		// Closing the old connection first avoids leaving a stale session open when reconnecting.
		if (adb != null) {
			try {
				adb.close();
			} catch (IOException e) {
                e.printStackTrace();
			}
		}

		Log.d("FIRE_TV", "Socket connecting...");
		Socket sock = null;
		try {
			sock = new Socket(address, port);
		} catch (UnknownHostException e) {
            e.printStackTrace();
			return false;
		} catch (IOException e) {
            e.printStackTrace();
			return false;
		}
		Log.d("FIRE_TV", "Socket connected");

		try {
			adb = AdbConnection.create(sock, crypto);
		} catch (IOException e) {
            e.printStackTrace();
			try {
				// The socket is closed directly here because no AdbConnection exists yet to own
				// it. Later failures close through closeAdb.
				sock.close();
			} catch (IOException ignored) {
			}
			return false;
		}

		Log.d("FIRE_TV", "ADB connecting...");

		try {
			adb.connect();
		} catch (IOException e) {
            e.printStackTrace();
			closeAdb();
			return false;
		} catch (InterruptedException e) {
            e.printStackTrace();
			closeAdb();
			return false;
		}

		Log.d("FIRE_TV", "ADB connected");

		try {
			// This opens the shell stream that runCommand writes to for every command.
			shell = adb.open("shell:");
		} catch (UnsupportedEncodingException e) {
            e.printStackTrace();
			closeAdb();
			return false;
		} catch (IOException e) {
            e.printStackTrace();
			closeAdb();
			return false;
		} catch (InterruptedException e) {
            e.printStackTrace();
			closeAdb();
			return false;
		}

		this.mac = MacAddress.getHardwareAddress(address);

		return true;
	}

	/**
	 * This assumes adb is non-null, which holds on every path in connect that calls it.
	 */
	private void closeAdb() {
		try {
			adb.close();
		} catch (IOException e) {
            e.printStackTrace();
		}
	}

	@Override
	public void disconnect() {
		if (adb == null) {
			return;
		}
		try {
			adb.close();
		} catch (IOException e) {
            e.printStackTrace();
		}
	}

	@Override
	protected String runCommand(String cmd, boolean getResponse) {
		Log.d("FIRE_TV", "#running cmd: " + cmd);

		try {
			// The trailing newline submits the line to the remote shell. Write errors are only
			// printed.
			shell.write(cmd + "\n");
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		if (getResponse) {
			StringBuilder sb = new StringBuilder();
			// Output is collected until the stream reports closed or a read fails, decoding each
			// chunk as US-ASCII.
			while (!shell.isClosed()) {
				try {
					sb.append(new String(shell.read(), "US-ASCII"));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					break;
				} catch (InterruptedException e) {
					e.printStackTrace();
					break;
				} catch (IOException e) {
					e.printStackTrace();
					break;
				}
			}
			return sb.toString();
		} else {
			return null;
		}
	}

	@Override
	public void sendKeyCode(int keyCode) {
		// The single-argument overload passes false, so no output is read back.
		runCommand("input keyevent " + keyCode);
	}
}
