/*
 * Maps each key to one file in dir through entryName, and every operation locks on this instance.
 * store writes the header and copies the stream. load skips the header and returns the stream
 * still open. isExpired reads only the header. load and contains do not check the time, so an
 * expired entry stays loadable until it is removed.
 */
package com.cydero.remot.wifi.cache;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * One file per entry in a directory. Each file starts with the entry's expiration time (ms since
 * the epoch, 8 bytes), followed by the stored bytes.
 */
public class FileSystemCache extends Cache {

	private final File dir;

	public FileSystemCache(File dir) {
		super();
		this.dir = dir;
	}

	@Override
	public synchronized void store(String key, InputStream value, long expiration) {
		File file = fileFor(key);
		DataOutputStream out = null;
		try {
			// Opening the file truncates any earlier entry for the same key; the value stream is
			// read to its end but is not closed here.
			out = new DataOutputStream(new FileOutputStream(file));
			out.writeLong(expiration);
			byte[] buf = new byte[8192];
			int n;
			while ((n = value.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
			out.close();
		} catch (IOException e) {
			// On failure the half-written file is deleted, so no entry with a cut header or body
			// is left behind.
			closeQuietly(out);
			file.delete();
		}
	}

	/**
	 * Returns the stored bytes, or null when there is no entry.
	 */
	@Override
	public synchronized InputStream load(String key) {
		File file = fileFor(key);
		if (!file.isFile()) {
			return null;
		}
		DataInputStream in = null;
		try {
			in = new DataInputStream(new FileInputStream(file));
			// A file shorter than 8 bytes throws EOFException here and loads as null; otherwise
			// the stream is returned past the header, and the caller must close it.
			in.readLong();
			return in;
		} catch (IOException e) {
			closeQuietly(in);
			return null;
		}
	}

	@Override
	public synchronized boolean contains(String key) {
		return fileFor(key).isFile();
	}

	/**
	 * A missing or unreadable entry counts as expired.
	 */
	@Override
	public synchronized boolean isExpired(String key) {
		DataInputStream in = null;
		try {
			in = new DataInputStream(new FileInputStream(fileFor(key)));
			// An entry is expired only when its stored time is strictly before now.
			return in.readLong() < System.currentTimeMillis();
		} catch (IOException e) {
			return true;
		} finally {
			closeQuietly(in);
		}
	}

	@Override
	public synchronized void remove(String key) {
		fileFor(key).delete();
	}

	@Override
	public synchronized void clear() {
		// Deletes every file directly in dir, not only the ones this cache wrote; a missing dir
		// does nothing.
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				f.delete();
			}
		}
	}

	@Override
	public synchronized int count() {
		File[] files = dir.listFiles();
		return files == null ? 0 : files.length;
	}

	private static void closeQuietly(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
			}
		}
	}

	private File fileFor(String key) {
		return new File(dir, entryName(key));
	}

	private static String entryName(String key) {
		try {
			if (isHashCacheEntryNames()) {
				MessageDigest md = MessageDigest.getInstance("MD5");
				// %032x pads with leading zeros, so every name is 32 hex digits even when the
				// digest's top bits are 0. MD5 and UTF-8 are required of every Java platform, so
				// both exceptions are rethrown unchecked.
				return String.format("%032x", new BigInteger(1, md.digest(key.getBytes("UTF-8"))));
			}
			// Without hashing, the key is URL-encoded so that slashes and spaces make a single
			// file name: "a/b c" becomes "a%2Fb+c".
			return URLEncoder.encode(key, "UTF-8");
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
