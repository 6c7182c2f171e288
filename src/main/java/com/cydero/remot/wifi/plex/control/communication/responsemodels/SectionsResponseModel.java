/*
 * Gson model for a sections reply: the JSON "_children" array fills the section list, which stays
 * null when that key is absent.
 */
package com.cydero.remot.wifi.plex.control.communication.responsemodels;

import com.google.gson.annotations.SerializedName;
import com.cydero.remot.wifi.plex.model.PlexSection;

import java.util.List;

public class SectionsResponseModel {
	@SerializedName("_children")
	private List<PlexSection> mSectionList;
	
	public List<PlexSection> getSectionsList()
	{
		return mSectionList;
	}
}
