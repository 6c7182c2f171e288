/*
 * Builds JSON-RPC request bodies for one XBMC host and parses its replies into shared state. The
 * wrapped XBMCObject supplies the protocol key and value, id, method, player id and credentials.
 * parseMessage writes mute, volume, player, fullscreen, shuffle and repeat values back into that
 * object, and writes track and folder data into currentTrack and currentFolder. The player id that
 * shuffle, repeat and track queries send is the one last stored from a parsed
 * Player.GetActivePlayers reply, so those replies must be parsed first. getXBMCName and
 * verifyIfXBMC make their own HTTP calls; the other methods only build or read strings.
 */
package com.cydero.remot.wifi.xbmc;

import android.util.Base64;

import com.cydero.remot.controller.HttpConnectionUtils;
import com.cydero.remot.wifi.TrackInfo;
import com.cydero.remot.wifi.WifiFeature;
import com.cydero.remot.wifi.WifiFolder;

import java.io.IOException;
import java.io.Serializable;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class XBMCCommunication implements Serializable {

	/**
	 * Filled in by parseMessage for GET_CURRENT_TRACK and UPDATE_CURRENT_TRACK_INFO; its id is the
	 * file sent by PLAY_SPECIFIC_TRACK requests.
	 */
	TrackInfo currentTrack = new TrackInfo();
	/**
	 * Receives the child folders and tracks parsed from GET_ALL_PLAYLISTS and BROWSE_PLAYLIST
	 * replies; entries build up across parses until the folder is replaced.
	 */
	WifiFolder currentFolder = new WifiFolder();

    XBMCObject xbmc;

	public XBMCCommunication(XBMCObject x) {
		xbmc = x;
	}

	/**
	 * Builds a generic request from the XBMCObject's protocol pair, method and id. A null params
	 * map becomes an empty params object, so the params key is always present.
	 */
	public String createMessage(HashMap<String, Object> params) {
		JSONObject obj = new JSONObject();
		try {
			obj.put(xbmc.getProtocol(), xbmc.getProtocolVal());
			obj.put("method", xbmc.getMethod());
			// The id is sent as a JSON string, not a number.
			obj.put("id", "" + xbmc.getId());
			if (params == null) {
				params = new HashMap<String, Object>();
			}
			JSONObject paramsJson = new JSONObject();
			for (String k : params.keySet()) {
				paramsJson.put(k, params.get(k));
			}
			obj.put("params", paramsJson);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return obj.toString();
	}

	/**
	 * Builds the query that reads state for a feature. Each if sets the method on its own, so a
	 * feature that matches none of them leaves method out of the request.
	 */
	public String createGetProperties(WifiFeature property) {
		JSONObject obj = new JSONObject();
		try {
			obj.put(xbmc.getProtocol(), xbmc.getProtocolVal());
			obj.put("id", "" + xbmc.getId());
			// used for MUTE && VOLUME
			if (property == (WifiFeature.KEY_MUTE) || property == (WifiFeature.KEY_VOLUME_DOWN)
					|| property == (WifiFeature.KEY_VOLUME_UP))
				obj.put("method", "Application.GetProperties");
			if (property == (WifiFeature.KEY_PAUSE) || property == (WifiFeature.KEY_PLAY)
					|| property == (WifiFeature.KEY_STOP) || property == (WifiFeature.KEY_NEXT_TRACK)
					|| property == (WifiFeature.KEY_PREV_TRACK))
				obj.put("method", "Player.GetActivePlayers");
			if (property == (WifiFeature.TOGGLE_FULLSCREEN))
				obj.put("method", "GUI.GetProperties");
			if (property == (WifiFeature.MODE_SHUFFLE) || property == (WifiFeature.MODE_REPEAT))
				obj.put("method", "Player.GetProperties");
            if (property == (WifiFeature.GET_CURRENT_TRACK))
                obj.put("method", "Player.GetItem");
            if(property == (WifiFeature.PLAY_SPECIFIC_TRACK))
                obj.put("method", "Player.Open");
            if(property == (WifiFeature.UPDATE_CURRENT_TRACK_INFO))
                obj.put("method","Player.GetProperties");
            // properties becomes the params object; playerid is added only for the shuffle, repeat
            // and track queries, which act on one player.
            JSONObject properties = new JSONObject();
			JSONArray child = new JSONArray();
			if (property.equals(WifiFeature.KEY_MUTE))
				child.put("muted");
			if (property == (WifiFeature.KEY_VOLUME_DOWN) || property == (WifiFeature.KEY_VOLUME_UP)
					|| property == (WifiFeature.SET_SPECIFIC_VOLUME))
				child.put("volume");
			if (property == (WifiFeature.TOGGLE_FULLSCREEN))
				child.put("fullscreen");
			if (property == (WifiFeature.MODE_SHUFFLE)) {
				child.put("shuffled");
				properties.put("playerid", xbmc.getPlayerId());
			}
			if (property == (WifiFeature.MODE_REPEAT)) {
				child.put("repeat");
				properties.put("playerid", xbmc.getPlayerId());
			}
            if (property == (WifiFeature.GET_CURRENT_TRACK)) {
                child.put("artist");
                child.put("track");
                child.put("album");
                child.put("duration");
                child.put("runtime");
                properties.put("playerid", xbmc.getPlayerId());
            }
            if (property == (WifiFeature.UPDATE_CURRENT_TRACK_INFO)) {
                child.put("time");
                child.put("totaltime");
                properties.put("playerid", xbmc.getPlayerId());
            }
			// Params are attached only when a property name was added. For example, KEY_PLAY gives
			// method Player.GetActivePlayers with no params at all.
			if (child.length() > 0) {
				properties.put("properties", child);
				obj.put("params", properties);
			}
            // Player.Open takes the file path from currentTrack's id, so currentTrack must be set
            // before this request is built.
            if(property == (WifiFeature.PLAY_SPECIFIC_TRACK)){
                JSONObject params = new JSONObject();
                JSONObject item = new JSONObject();
                item.put("file",getCurrentTrack().getId());
                params.put("item",item);
                obj.put("params",params);
            }
			Logger.d("getProperties json: " + obj.toString());

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return obj.toString();
	}

	/**
	 * Requests System.FriendlyName through a synchronous POST that uses the stored credentials.
	 * Any failure, including a reply with no result object, is caught and returns the empty
	 * string.
	 */
	public String getXBMCName() {
		String name = "";
		JSONObject obj = new JSONObject();
		try {
			obj.put("id", "" + xbmc.getId());
			obj.put("method", "XBMC.GetInfoLabels");
			JSONObject properties = new JSONObject();
			JSONArray child = new JSONArray();
			child.put("System.FriendlyName");
			if (child.length() > 0) {
				properties.put("labels", child);
				obj.put("params", properties);
			}
			obj.put("jsonrpc", "2.0");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			String response = HttpConnectionUtils.doPostJson(obj.toString(),
					xbmc.getUrl(), xbmc.getUsername(), xbmc.getPassword());

			name = new JSONObject(response).getJSONObject("result").getString(
					"System.FriendlyName");

		} catch (Exception e) {
			e.printStackTrace();
		}
		return name;
	}

	/**
	 * Decodes the reply to the request built for the same feature and stores the values. A reply
	 * that carries an error key is ignored, while a missing expected field throws a JSONException
	 * to the caller.
	 */
	public void parseMessage(String response, WifiFeature feature) throws Exception {
		JSONObject obj = new JSONObject(response);
		if (!obj.has("error")) {
			if (feature == (WifiFeature.KEY_MUTE)) {
				boolean isMuted = obj.getJSONObject("result").getBoolean("muted");
				xbmc.setMuted(isMuted);
				Logger.d("is muted? " + isMuted);
			}
			if (feature == (WifiFeature.KEY_VOLUME_DOWN) || feature == (WifiFeature.KEY_VOLUME_UP)) {
				int volume = obj.getJSONObject("result").getInt("volume");
				xbmc.setVolume(volume);
				Logger.d("Volume? " + xbmc.getVolume());
			}
			if (feature == (WifiFeature.KEY_PAUSE) || feature == (WifiFeature.KEY_PLAY)
					|| feature == (WifiFeature.KEY_STOP) || feature == (WifiFeature.KEY_PREV_TRACK)
					|| feature == (WifiFeature.KEY_NEXT_TRACK)) {
				// An empty result array means no player is active, so the previous player id and
				// type are kept.
				if (obj.getJSONArray("result").length() > 0) {
					xbmc.setPlayerId(obj.getJSONArray("result").getJSONObject(0).getInt("playerid"));
					xbmc.setPlayerType(obj.getJSONArray("result").getJSONObject(0).getString("type"));
					Logger.d("PLAYER ID: " + xbmc.getPlayerId() + " && PLAYER TYPE " + xbmc.getPlayerType());
				}
			}
			if (feature == (WifiFeature.TOGGLE_FULLSCREEN)) {
				xbmc.setFullscreen(obj.getJSONObject("result").getBoolean("fullscreen"));
				Logger.d("FULLSCREEN " + xbmc.isFullscreen());

			}
			if (feature == (WifiFeature.MODE_SHUFFLE)) {
				boolean isShuffled = obj.getJSONObject("result").getBoolean("shuffled");
				xbmc.setShuffled(isShuffled);
				Logger.d("is shuff? " + isShuffled);
			}
			if (feature == (WifiFeature.MODE_REPEAT)) {
				String repeat = obj.getJSONObject("result").getString("repeat");
				xbmc.setRepeat(repeat);
				Logger.d("is repeat? " + repeat);
			}
            if (feature == (WifiFeature.GET_CURRENT_TRACK)) {
                JSONObject item = obj.getJSONObject("result").getJSONObject("item");
                if (item.has("label"))
                    currentTrack.setTrack(item.getString("label"));
                if (item.has("duration"))
                    currentTrack.setDuration(item.getInt("duration"));
                // runtime is read after duration, so when both are present the runtime value is
                // the one stored as the duration.
                if (item.has("runtime"))
                    currentTrack.setDuration(item.getInt("runtime"));
                if (item.has("album"))
                    currentTrack.setAlbum(item.getString("album"));
                // A null artist is skipped. An empty array stores UNKNOWN; otherwise only the
                // first artist is kept.
                if (item.has("artist") && !item.isNull("artist")) {
                    if(item.getJSONArray("artist").length()>0)
                        currentTrack.setArtist(item.getJSONArray("artist").getString(0));
                    else
                        currentTrack.setArtist("UNKNOWN");
                }
            }
            if(feature == (WifiFeature.UPDATE_CURRENT_TRACK_INFO)){
                // Both objects are converted to whole seconds. For example, hours 1, minutes 2 and
                // seconds 3 give 3723.
                JSONObject timeObj = obj.getJSONObject("result").getJSONObject("time");
                JSONObject totaltimeObj = obj.getJSONObject("result").getJSONObject("totaltime");
                int time = parseGlobalTime(timeObj);
                int totalTime = parseGlobalTime(totaltimeObj);
                currentTrack.setDuration(totalTime);
                currentTrack.setCurrentPosition(time);
            }
            if(feature == (WifiFeature.GET_ALL_PLAYLISTS)) {
                // Sources are appended without clearing earlier children.
                if (getCurrentFolder().getChildFolders() == null)
                    getCurrentFolder().setChildFolders(new ArrayList<WifiFolder>());
                JSONObject result = obj.getJSONObject("result");
                JSONArray sources = result.getJSONArray("sources");
                for (int i = 0; i < sources.length(); i++) {
                    WifiFolder folder = new WifiFolder();
                    folder.setId(sources.getJSONObject(i).getString("file"));
                    folder.setTitle(sources.getJSONObject(i).getString("label"));
                    getCurrentFolder().getChildFolders().add(folder);
                }
                Logger.d("FOLDERS PARSED " + getCurrentFolder().getChildFolders().size());
            }
            if(feature == (WifiFeature.BROWSE_PLAYLIST)){
                if (getCurrentFolder().getChildFolders() == null)
                    getCurrentFolder().setChildFolders(new ArrayList<WifiFolder>());
                if (getCurrentFolder().getTracks() == null)
                    getCurrentFolder().setTracks(new ArrayList<TrackInfo>());

                JSONObject result = obj.getJSONObject("result");
                JSONArray files = result.getJSONArray("files");
                for (int i = 0; i < files.length(); i++) {
                    JSONObject file = files.getJSONObject(i);
                    Logger.d("PARSE filetype"+file.getString("filetype"));
                    // The filetype is matched with contains, and an entry whose filetype contains
                    // neither word is skipped.
                    if(file.getString("filetype").contains("directory")) {
                        WifiFolder folder = new WifiFolder();
                        folder.setId(file.getString("file"));
                        folder.setTitle(file.getString("label"));
                        getCurrentFolder().getChildFolders().add(folder);
                    }
                    if(file.getString("filetype").contains("file")){
                        TrackInfo trInfo = new TrackInfo();
                        trInfo.setId(file.getString("file"));
                        trInfo.setTrack(file.getString("label"));
                        getCurrentFolder().getTracks().add(trInfo);
                    }
                }
                Logger.d("tracks parsed "+getCurrentFolder().getTracks().size());
            }
		}
	}
    /**
     * Sums hours, minutes and seconds into seconds. A null object gives 0, and any part that is
     * missing or not an integer adds 0.
     */
    private int parseGlobalTime(JSONObject obj){
        if(obj==null)
            return 0;
        int seconds = 0;
        if(obj.has("seconds")){
            try {
                seconds += obj.getInt("seconds");
            } catch (Exception e){

            }
        }
        if(obj.has("minutes")){
            try{
                seconds += obj.getInt("minutes") * 60;
            } catch (Exception e){

            }
        }
        if(obj.has("hours")){
            try{
                seconds += obj.getInt("hours") * 60 * 60;
            } catch (Exception e){

            }
        }
        return seconds;
    }

	/**
	 * Sends a GET to the JSON-RPC URL with Basic credentials and maps the outcome to a code.
	 * Status 200 gives XBMC_DETECT_POSITIVE, status 404 or a refused connection gives 1, and other
	 * I/O failures give 2. A 401 whose WWW-Authenticate header mentions XBMC gives 4, and any
	 * other status gives 0.
	 */
	public int verifyIfXBMC() {
		int retCode = 0;

		// Replaces the ip and port tokens of the template with the XBMCObject's values; the port
		// is inserted as a string.
		String url = GlobalsWIFI.XBMC_Url.replace("<your-ip>", xbmc.getIp());
		url = url.replace("<your-port>", xbmc.getPort());

		HttpParams params = new BasicHttpParams();
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

		// A new connection manager is created for each call, and the finally block shuts it down
		// on every outcome.
		ClientConnectionManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);
		String credentials = xbmc.getUsername() + ":" + xbmc.getPassword();
		// NO_WRAP keeps the encoded credentials on one line, as a single header value requires.
		String base64EncodedCredentials = Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
		DefaultHttpClient client = new DefaultHttpClient(cm, params);
		HttpGet gm = new HttpGet(url);
		Logger.d("checking url: " + url);
		gm.addHeader("Authorization", "Basic " + base64EncodedCredentials);
		try {
			HttpResponse resp = client.execute(gm);
			if (resp.getStatusLine().getStatusCode() == 404) {
				retCode = 1;
			} else if (resp.getStatusLine().getStatusCode() == 200) {
				retCode = GlobalsWIFI.XBMC_DETECT_POSITIVE;
			} else if (resp.getStatusLine().getStatusCode() == 401) {
				for (Header h : resp.getAllHeaders()) {
					if (h.getName().contains("WWW-Authenticate") && h.getValue().contains("XBMC")) {
						retCode = 4;
						// Returning here still runs the finally block, so the manager is shut
						// down.
						return retCode;
					}
				}
			}

		} catch (ConnectException e) {
			// ConnectException is caught ahead of IOException, which it extends, so a refused
			// connection yields 1 rather than 2.
			e.printStackTrace();
			retCode = 1;
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			retCode = 2;
		} catch (IOException e) {
			e.printStackTrace();
			retCode = 2;
		} finally {
			cm.shutdown();
		}
		return retCode;
	}

	public TrackInfo getCurrentTrack() {
		return currentTrack;
	}

	public void setCurrentTrack(TrackInfo currentTrack) {
		this.currentTrack = currentTrack;
	}

	public WifiFolder getCurrentFolder() {
		return currentFolder;
	}

	public void setCurrentFolder(WifiFolder currentFolder) {
		this.currentFolder = currentFolder;
	}

    public XBMCObject getXbmc() {
        return xbmc;
    }

    public void setXbmc(XBMCObject xbmc) {
        this.xbmc = xbmc;
    }
}
