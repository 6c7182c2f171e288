/*
 * Fetches a Plex server's library sections from /library/sections by passing the path and
 * SectionsResponseModel class to PlexGsonRequest. Errors go straight to the caller's error
 * listener.
 */
package com.cydero.remot.wifi.plex.control.communication.requests;

import com.android.volley.Response;
import com.cydero.remot.wifi.plex.control.communication.responsemodels.SectionsResponseModel;
import com.cydero.remot.wifi.plex.model.PlexSection;
import com.cydero.remot.wifi.plex.model.PlexServer;

import java.util.List;

public class PlexSectionsRequest extends PlexGsonRequest<SectionsResponseModel>
{
	public static final String PATH = "/library/sections";
	
    public PlexSectionsRequest(PlexServer plexServer, final Response.Listener<List<PlexSection>> listener,
			Response.ErrorListener errorListener) {
    	super(plexServer, PATH, SectionsResponseModel.class, new Response.Listener<SectionsResponseModel>() {

			@Override
			public void onResponse(SectionsResponseModel response) {
				// Unwraps the model so the caller gets only the section list, which is null if the
				// reply had no "_children".
				listener.onResponse(response.getSectionsList());
			}
		}, errorListener);
	}
	
}
