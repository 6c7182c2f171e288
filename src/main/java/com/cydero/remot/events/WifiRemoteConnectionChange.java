/*
 * Event value that pairs a WifiRemote with its new state, one of the four STATE constants below,
 * and an integer fail reason, all set once by the constructor.
 */
package com.cydero.remot.events;

import com.cydero.remot.wifi.WifiRemote;

public class WifiRemoteConnectionChange {

	public static final int STATE_CONNECTING = 1;
	public static final int STATE_DISCONNECTED = 2;
	public static final int STATE_CONNECTED = 3;
	public static final int STATE_CONNECT_FAIL = 4;
	
	public int failReason=0;
	public int state=0;
	public WifiRemote wrem=null;
	
	public WifiRemoteConnectionChange(WifiRemote wrem,int new_state,int fail_reason){
		this.wrem=wrem;
		this.state=new_state;
		this.failReason=fail_reason;
	}
}
