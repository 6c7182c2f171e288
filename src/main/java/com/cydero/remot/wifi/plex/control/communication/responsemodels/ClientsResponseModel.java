/*
 * Gson model for a clients reply: the JSON "_children" array fills the client list, which stays
 * null when that key is absent.
 */
package com.cydero.remot.wifi.plex.control.communication.responsemodels;

import com.google.gson.annotations.SerializedName;
import com.cydero.remot.wifi.plex.model.PlexClient;

import java.util.List;

public class ClientsResponseModel {
	@SerializedName("_children")
	private List<PlexClient> mClientList;
	
	public List<PlexClient> getClientList()
	{
		return mClientList;
	}
}
