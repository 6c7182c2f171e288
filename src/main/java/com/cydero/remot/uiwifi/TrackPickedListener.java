package com.cydero.remot.uiwifi;

import com.cydero.remot.wifi.TrackInfo;

/** Told which track the user picked while browsing a Wi-Fi device's folders in select-only mode. */
public interface TrackPickedListener {
	void onTrackPicked(TrackInfo info);
}
