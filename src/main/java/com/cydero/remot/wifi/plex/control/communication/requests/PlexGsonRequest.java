package com.cydero.remot.wifi.plex.control.communication.requests;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.cydero.remot.wifi.plex.model.PlexServer;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

/** A GET of path on a Plex server, its JSON answer read by Gson into T. */
public class PlexGsonRequest<T> extends Request<T> {

    private static final Gson GSON = new Gson();

    private final Class<T> mClass;
    private final Response.Listener<T> mListener;

    public PlexGsonRequest(PlexServer server, String path, Class<T> clazz, Response.Listener<T> listener,
                           Response.ErrorListener errorListener) {
        super(Method.GET, server.getUrl() + path, errorListener);
        mClass = clazz;
        mListener = listener;
    }

    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Accept", "application/json");
        return headers;
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
            return Response.success(GSON.fromJson(json, mClass), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JsonSyntaxException e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(T response) {
        mListener.onResponse(response);
    }
}
