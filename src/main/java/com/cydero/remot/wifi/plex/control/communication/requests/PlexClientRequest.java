package com.cydero.remot.wifi.plex.control.communication.requests;

import com.android.volley.Response;
import com.cydero.remot.wifi.plex.control.communication.responsemodels.ClientsResponseModel;
import com.cydero.remot.wifi.plex.model.PlexClient;
import com.cydero.remot.wifi.plex.model.PlexServer;

import java.util.List;

/** Asks a server for the players it knows; listeners get the list (null without "_children"). */
public class PlexClientRequest extends PlexGsonRequest<ClientsResponseModel> {

    public static final String PATH = "/clients";

    public PlexClientRequest(PlexServer plexServer, final Response.Listener<List<PlexClient>> listener,
                             Response.ErrorListener errorListener) {
        super(plexServer, PATH, ClientsResponseModel.class, new Response.Listener<ClientsResponseModel>() {
            @Override
            public void onResponse(ClientsResponseModel response) {
                listener.onResponse(response.getClientList());
            }
        }, errorListener);
    }
}
