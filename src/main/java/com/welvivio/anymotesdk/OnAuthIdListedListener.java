package com.welvivio.anymotesdk;

/**
 * listener to get the authorization ids back from the device's whitelist
 */
public interface OnAuthIdListedListener {

	/**
	 * called for each authorization id found in the device's whitelist
	 * @param authId whitelist id in the device
	 * @param nickname nickname associated with the id
	 * @param uploaded uploaded value reported for the id
	 */
	void onAuthIdFound(byte[] authId, String nickname, long uploaded);

}
