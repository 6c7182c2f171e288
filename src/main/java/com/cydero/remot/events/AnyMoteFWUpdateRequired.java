/*
 * Event value that carries one MAC address string, given at construction.
 */
package com.cydero.remot.events;

public class AnyMoteFWUpdateRequired {

	public String macAddress="";
	
	public AnyMoteFWUpdateRequired(String mac){
		this.macAddress=mac;
	}
}
