/*
 * Supplies Jackson 1.x annotations for a Sonos system type when applied as a mix-in. The concrete
 * class name is written into an "@class" property so deserialization can rebuild the right type,
 * and each getter listed here is left out of the JSON.
 */
package com.cydero.remot.mixins;

import com.cydero.remot.wifi.control.RemoteAction;
import com.cydero.remot.wifi.sonos.MediaServer;
import com.cydero.remot.wifi.sonos.ZoneGroup;
import com.cydero.remot.wifi.sonos.ZonePlayer;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonTypeInfo;

@JsonTypeInfo(include = JsonTypeInfo.As.PROPERTY, property = "@class", use = JsonTypeInfo.Id.CLASS)
public class SonosSystemMixin {
	/**
	 * The bodies return null because a mix-in only lends its annotations, and Jackson matches them
	 * to the target type by method signature.
	 */
	@JsonIgnore
	public synchronized RemoteAction getCurrentAction() { return null; }
	
	@JsonIgnore
	public ZoneGroup getCurrentControlledGroup() { return null; }
	
	@JsonIgnore
	public ZonePlayer getPlayer(String uuid_location) { return null; }
	
	@JsonIgnore
	public ZoneGroup[] getGroups() { return null; }
		 
	@JsonIgnore
	public ZonePlayer[] getPlayers() { return null; }
	
	@JsonIgnore
	public MediaServer getMediaServer(String uuid) { return null; }
	
	@JsonIgnore
	public MediaServer getMediaServerByUDNPrefix(String udnPrefix) { return null; }
		
	@JsonIgnore
	public String getDebugInfo() { return null; }
}
