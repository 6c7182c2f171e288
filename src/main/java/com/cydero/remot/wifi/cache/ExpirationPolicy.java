package com.cydero.remot.wifi.cache;

import java.util.Map;

/**
 * Lets callers choose an entry's lifetime from the response headers of its fetch.
 */
public interface ExpirationPolicy {

	/**
	 * Returns the expiration time for the given entry.
	 * 
	 * @param key
	 *            The cache entry key.
	 * @param headerMap
	 *            The response headers.
	 * @return the expiration time
	 */
    long getExpirationTime(String key, Map<String, String> headerMap);
	
}
