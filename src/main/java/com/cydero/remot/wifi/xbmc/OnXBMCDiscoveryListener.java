/*
 * Callback that receives discovered XBMC hosts as a list, or an error code.
 */
package com.cydero.remot.wifi.xbmc;

import java.util.ArrayList;

public interface OnXBMCDiscoveryListener {
	
	public void XBMCDiscovered(ArrayList<XBMCObject> xbmcs);
	
	public void XBMCDiscoverError(int errorCode);

}
