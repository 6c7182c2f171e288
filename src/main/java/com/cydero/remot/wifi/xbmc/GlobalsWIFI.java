/*
 * Shared static settings for XBMC probing: the JSON-RPC URL template, positive detection code, and
 * discovery type.
 */
package com.cydero.remot.wifi.xbmc;

// XBMC DETECT
public class GlobalsWIFI {

	public static String XBMC_Identifier = "XBMCRemote";
	public static String XBMC_Url = "http://<your-ip>:<your-port>/jsonrpc";
	public static int XBMC_DETECT_POSITIVE = 11;

	public static String XBMC_DISCOVERY_TYPE = "_http._tcp";
}
