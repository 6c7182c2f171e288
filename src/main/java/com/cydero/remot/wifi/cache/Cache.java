/*
 * Abstract contract for keyed stream entries with expiration, lookup, removal and counting, plus
 * one static flag, true by default, that subclasses can read through isHashCacheEntryNames() and
 * setHashCacheEntryNames() changes for all instances.
 */
package com.cydero.remot.wifi.cache;

import java.io.InputStream;

public abstract class Cache {

	private static boolean hashCacheEntryNames = true;

	protected Cache() {

	}

	public static void setHashCacheEntryNames(boolean hashCacheEntryNames) {
		Cache.hashCacheEntryNames = hashCacheEntryNames;
	}

	protected static boolean isHashCacheEntryNames() {
		return hashCacheEntryNames;
	}

	public abstract void store(String key, InputStream value, long expiration);

	public abstract InputStream load(String key);

	public abstract boolean contains(String key);

	public abstract boolean isExpired(String key);

	public abstract void remove(String key);

	public abstract void clear();

	public abstract int count();

}
