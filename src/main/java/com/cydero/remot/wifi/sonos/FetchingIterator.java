/*
 * Iterates StreamInfo items, also reporting pending fetches, total count and search support.
 */
package com.cydero.remot.wifi.sonos;

import com.cydero.remot.wifi.sonos.stream.StreamInfo;

import java.util.Iterator;

public interface FetchingIterator extends Iterator<StreamInfo> {

	boolean needsFetch();

	int getTotal();

	boolean canSearch();

}
