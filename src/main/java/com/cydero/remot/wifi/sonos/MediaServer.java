/*
 * Immutable record of a media server's UDN, an md string and login credentials, all set once in
 * the constructor and read back through getters.
 */
package com.cydero.remot.wifi.sonos;

public class MediaServer { 
	private final String md, username, password;
	private final String udn;
	/**
	 * All fields are final, and arguments are stored exactly as given, nulls included.
	 */
	public MediaServer(String udn, String md, String username, String password) {
		super();
		this.udn = udn;
		this.md = md;
		this.username = username;
		this.password = password;
	}
	public String getUdn() {
		return udn;
	}
	public String getMd() {
		return md;
	}
	public String getUsername() {
		return username;
	}
	public String getPassword() {
		return password;
	}
	
	@Override
	public String toString() {
		return "MediaServer [md=" + md + ", password=" + password + ", udn="
				+ udn + ", username=" + username + "]";
	}
	
	
}
