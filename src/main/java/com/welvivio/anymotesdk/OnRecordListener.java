package com.welvivio.anymotesdk;

/**
 * Listener interface passed to a recording request to get notified
 * once a pattern has been recorded or the recording timed out.
 */
public interface OnRecordListener {

	/**
	 * Called when no pattern was recorded in time.
	 */
	public void onTimeout();
	/**
	 * Gets the captured pattern together with the carrier frequency it was recorded at.
	 */
	public void onPatternRecorded(int carrierFrequency, int[] pattern);
}
