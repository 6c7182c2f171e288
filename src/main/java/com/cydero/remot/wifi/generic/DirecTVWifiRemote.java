/*
 * Adapts the generic Wi-Fi remote to a set-top receiver driven by plain HTTP GET requests on port
 * 8080. The embedded JSON profile handed to the superclass maps each key name to a
 * "remote/processKey" path. The overrides add loading a channel lineup, reading the tuned channel
 * and tuning a channel directly. Discovery runs two searches at once: a UPnP control point that
 * reports devices whose name or manufacturer matches, and a host scan filtered by MAC prefix and
 * confirmed by the isDirectvAtIp probe. Tuning and current-channel requests build their URLs from
 * the inherited getIpAddress and getPort.
 */
package com.cydero.remot.wifi.generic;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.cydero.remot.wifi.NetworkInitializer;
import com.cydero.remot.wifi.RemoteType;
import com.cydero.remot.wifi.TrackInfo;
import com.cydero.remot.wifi.WifiFeature;
import com.cydero.remot.wifi.WifiFolder;
import com.cydero.remot.wifi.callbacks.OnPlaylistLoadListener;
import com.cydero.remot.wifi.callbacks.OnWifiDiscoveryListener;
import com.cydero.remot.wifi.network.HostBean;
import com.cydero.remot.wifi.network.MacAddress;
import com.cydero.remot.wifi.network.NetInfo;
import com.cydero.remot.wifi.network.discovery.HostScanner;
import com.cydero.remot.wifi.network.discovery.PortScanner;
import com.cydero.remot.wifi.util.Debug;
import com.cydero.remot.wifi.util.UpnpControlPoint;
import com.cydero.remot.wifi.util.UpnpDummyDisposer;
import com.cydero.remot.controller.HttpConnectionUtils;

import java.net.URL;
import java.util.ArrayList;

import org.cybergarage.upnp.ControlPoint;
import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.DeviceList;
import org.cybergarage.upnp.UPnP;
import org.cybergarage.upnp.device.DeviceChangeListener;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adds no per-instance state besides cp. The static deviceChangeListener is shared by every
 * instance, so a discovery started from any instance replaces the UPnP listener added by the
 * previous one.
 */
public class DirecTVWifiRemote extends GenericWifiRemote {
    private static String TAG = "#DIRECT TV";
    /**
     * Used by the isDirectvAtIp probe, the ScannerThread port check and the UPnP discovery report.
     * It matches the "port" value in the profile, and UPnP matches are reported on this port
     * whatever port their description location uses.
     */
    public static final int DEFAULT_PORT = 8080;
    /**
     * getCurrentPlaylist fetches the channel lineup from this address (the setting
     * "directv.channels.url" points it elsewhere) and expects the JSON array that parseChannels
     * reads.
     */
    private static String CHANNELS_URL = System.getProperty("directv.channels.url", "https://api.channels.example/staging/ircodes/directv_lineup.php");
    /**
     * Profile passed to the GenericWifiRemote constructor. Each command carries a display name, a
     * path relative to the device, the HTTP method, the format and an id. connect_command refers
     * to the "connect" entry by its id, so ids must stay unique, and a new key needs a new object
     * with its own id. The connect path is the same request that isDirectvAtIp sends.
     */
    private static final String data = "{\n" +
            "    \"name\": \"DirecTV\",\n" +
            "    \"brand\": \"DirecTV\",\n" +
            "    \"model\": \"Most WIFI Models\",\n" +
            "    \"protocol\": \"http\",\n" +
            "    \"permanent_connection\": false,\n" +
            "    \"port\": 8080,\n" +
            "    \"id\": \"45219987\",\n" +
            "    \"connect_response\": \"YW55bW90ZQ==\",\n" +
            "    \"connect_command\": \"directvconnectcommand223173\",\n" +
            "    \"commands\": [\n" +
            "        {\n" +
            "            \"name\": \"connect\",\n" +
            "            \"data\": \"info/getOptions?callback=anymote\",\n" +
            "            \"method\": \"get\",\n" +
            "            \"format\": \"raw\",\n" +
            "            \"id\": \"directvconnectcommand223173\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"POWER TOGGLE\",\n" +
            "            \"data\": \"remote/processKey?key=power\",\n" +
            "            \"method\": \"get\",\n" +
            "            \"format\": \"raw\",\n" +
            "            \"id\": \"47f713clb4f8vpdisqouamce5b\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"POWER ON\",\n" +
            "            \"data\": \"remote/processKey?key=poweron\",\n" +
            "            \"method\": \"get\",\n" +
            "            \"format\": \"raw\",\n" +
            "            \"id\": \"oeomchr5hit8g0nc2v1paqajkt\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"POWER OFF\",\n" +
            "            \"data\": \"remote/processKey?key=poweroff\",\n" +
            "            \"method\": \"get\",\n" +
            "            \"format\": \"raw\",\n" +
            "            \"id\": \"i6gje65js4h8p77r3opk02tmie\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"FORMAT\",\n" +
            "            \"data\": \"remote/processKey?key=format\",\n" +
            "            \"method\": \"get\",\n" +
            "            \"format\": \"raw\",\n" +
            "            \"id\": \"9v15t3d25vnm16j5f2ufcb0lt7\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"PAUSE\",\n" +
            "            \"data\": \"remote/processKey?key=pause\",\n" +
            "            \"method\": \"get\",\n" +
            "            \"format\": \"raw\",\n" +
            "            \"id\": \"ltffpk0qnj91i3bevqkj8gmfse\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"REWIND\",\n" +
            "            \"data\": \"remote/processKey?key=rew\",\n" +
            "            \"method\": \"get\",\n" +
            "            \"format\": \"raw\",\n" +
            "            \"id\": \"390had756ftepd1n0bm9b3jerj\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"REPLAY\",\n" +
            "            \"data\": \"remote/processKey?key=replay\",\n" +
            "            \"method\": \"get\",\n" +
            "            \"format\": \"raw\",\n" +
            "            \"id\": \"s4vjgse6uhjpktgb174gdvsjf\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"STOP\",\n" +
            "            \"data\": \"remote/processKey?key=stop\",\n" +
            "            \"method\": \"get\",\n" +
            "            \"format\": \"raw\",\n" +
            "            \"id\": \"2hi83oksge3rlngmmm7dnav1lb\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"ADVANCE\",\n" +
            "            \"data\": \"remote/processKey?key=advance\",\n" +
            "            \"method\": \"get\",\n" +
            "            \"format\": \"raw\",\n" +
            "            \"id\": \"arl2voivrg00ggbk4k9r4niflm\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"FAST FORWARD\",\n" +
            "            \"data\": \"remote/processKey?key=ffwd\",\n" +
            "            \"method\": \"get\",\n" +
            "            \"format\": \"raw\",\n" +
            "            \"id\": \"rs8ldqho3rv440cdgocjld9b0q\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"RECORD\",\n" +
            "            \"data\": \"remote/processKey?key=record\",\n" +
            "            \"method\": \"get\",\n" +
            "            \"format\": \"raw\",\n" +
            "            \"id\": \"1ik3vhaq38tl52lhogqe2pv837\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"PLAY\",\n" +
            "            \"data\": \"remote/processKey?key=play\",\n" +
            "            \"method\": \"get\",\n" +
            "            \"format\": \"raw\",\n" +
            "            \"id\": \"3d89nss5i63ouqklfo7o0tuai8\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"GUIDE\",\n" +
            "            \"data\": \"remote/processKey?key=guide\",\n" +
            "            \"method\": \"get\",\n" +
            "            \"format\": \"raw\",\n" +
            "            \"id\": \"7kmjhfptqutbo0d2ud10jov4sc\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"ACTIVE\",\n" +
            "            \"data\": \"remote/processKey?key=active\",\n" +
            "            \"method\": \"get\",\n" +
            "            \"format\": \"raw\",\n" +
            "            \"id\": \"65rad5a2vfmohvre8furbrrn83\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"LIST\",\n" +
            "            \"data\": \"remote/processKey?key=list\",\n" +
            "            \"method\": \"get\",\n" +
            "            \"format\": \"raw\",\n" +
            "            \"id\": \"af51pliorus12pf689fts6l2a9\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"EXIT\",\n" +
            "            \"data\": \"remote/processKey?key=exit\",\n" +
            "            \"method\": \"get\",\n" +
            "            \"format\": \"raw\",\n" +
            "            \"id\": \"kaq13bccusms5uvj8f5k1pm0ps\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"BACK\",\n" +
            "            \"data\": \"remote/processKey?key=back\",\n" +
            "            \"method\": \"get\",\n" +
            "            \"format\": \"raw\",\n" +
            "            \"id\": \"gg8nah3f3tv2cff4s4hhl9uqcm\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"MENU\",\n" +
            "            \"data\": \"remote/processKey?key=menu\",\n" +
            "            \"method\": \"get\",\n" +
            "            \"format\": \"raw\",\n" +
            "            \"id\": \"pssodvogtjimq2nhbb632153pi\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"INFO\",\n" +
            "            \"data\": \"remote/processKey?key=info\",\n" +
            "            \"method\": \"get\",\n" +
            "            \"format\": \"raw\",\n" +
            "            \"id\": \"5iakok5p5c73sem6hg31elnj2t\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"ARROW UP\",\n" +
            "            \"data\": \"remote/processKey?key=up\",\n" +
            "            \"method\": \"get\",\n" +
            "            \"format\": \"raw\",\n" +
            "            \"id\": \"80vlnd6k2jslcru35cguaktjhr\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"ARROW DOWN\",\n" +
            "            \"data\": \"remote/processKey?key=down\",\n" +
            "            \"method\": \"get\",\n" +
            "            \"format\": \"raw\",\n" +
            "            \"id\": \"9kra3ct27rrj0ovo61nh7ns2fb\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"ARROW LEFT\",\n" +
            "            \"data\": \"remote/processKey?key=left\",\n" +
            "            \"method\": \"get\",\n" +
            "            \"format\": \"raw\",\n" +
            "            \"id\": \"jc0mma16l7f0po8bo3isdjajsi\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"ARROW RIGHT\",\n" +
            "            \"data\": \"remote/processKey?key=right\",\n" +
            "            \"method\": \"get\",\n" +
            "            \"format\": \"raw\",\n" +
            "            \"id\": \"nnjq0t01c3fc5to3mgn6pdc1rm\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"OK\",\n" +
            "            \"data\": \"remote/processKey?key=select\",\n" +
            "            \"method\": \"get\",\n" +
            "            \"format\": \"raw\",\n" +
            "            \"id\": \"8hsilbeublo4qqm9hepcvlebfo\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"RED\",\n" +
            "            \"data\": \"remote/processKey?key=red\",\n" +
            "            \"method\": \"get\",\n" +
            "            \"format\": \"raw\",\n" +
            "            \"id\": \"3a8970bedejid1n49gaf7l6k51\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"GREEN\",\n" +
            "            \"data\": \"remote/processKey?key=green\",\n" +
            "            \"method\": \"get\",\n" +
            "            \"format\": \"raw\",\n" +
            "            \"id\": \"u5mliv8arskgi080a17admoe9l\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"YELLOW\",\n" +
            "            \"data\": \"remote/processKey?key=yellow\",\n" +
            "            \"method\": \"get\",\n" +
            "            \"format\": \"raw\",\n" +
            "            \"id\": \"vna8ulpsolpdbv1qhh39roclhr\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"BLUE\",\n" +
            "            \"data\": \"remote/processKey?key=blue\",\n" +
            "            \"method\": \"get\",\n" +
            "            \"format\": \"raw\",\n" +
            "            \"id\": \"rmn1bb3os35pudpc4jmgqb4h9a\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"CHANNEL UP\",\n" +
            "            \"data\": \"remote/processKey?key=chanup\",\n" +
            "            \"method\": \"get\",\n" +
            "            \"format\": \"raw\",\n" +
            "            \"id\": \"56blqs3g62b3c0m671pti5eo1k\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"CHANNEL DOWN\",\n" +
            "            \"data\": \"remote/processKey?key=chandown\",\n" +
            "            \"method\": \"get\",\n" +
            "            \"format\": \"raw\",\n" +
            "            \"id\": \"41u4nn19fs8ru2khb0avvdkbvd\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"PREVIOUS\",\n" +
            "            \"data\": \"remote/processKey?key=prev\",\n" +
            "            \"method\": \"get\",\n" +
            "            \"format\": \"raw\",\n" +
            "            \"id\": \"41snd0hjs7hbmdpdj5101aldo0\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"DIGIT 0\",\n" +
            "            \"data\": \"remote/processKey?key=0\",\n" +
            "            \"method\": \"get\",\n" +
            "            \"format\": \"raw\",\n" +
            "            \"id\": \"hmlho78d63kb5pgv3sa6i9g7tv\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"DIGIT 1\",\n" +
            "            \"data\": \"remote/processKey?key=1\",\n" +
            "            \"method\": \"get\",\n" +
            "            \"format\": \"raw\",\n" +
            "            \"id\": \"f4hbpkrolg2tcqtcahj0edppt5\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"DIGIT 2\",\n" +
            "            \"data\": \"remote/processKey?key=2\",\n" +
            "            \"method\": \"get\",\n" +
            "            \"format\": \"raw\",\n" +
            "            \"id\": \"v91drrucbpiqathhj87spblb0t\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"DIGIT 3\",\n" +
            "            \"data\": \"remote/processKey?key=3\",\n" +
            "            \"method\": \"get\",\n" +
            "            \"format\": \"raw\",\n" +
            "            \"id\": \"mh2tcbkhku0cp7k9m9kepjoa8u\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"DIGIT 4\",\n" +
            "            \"data\": \"remote/processKey?key=4\",\n" +
            "            \"method\": \"get\",\n" +
            "            \"format\": \"raw\",\n" +
            "            \"id\": \"ln2u01hoqfsgisoekemtv3or91\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"DIGIT 5\",\n" +
            "            \"data\": \"remote/processKey?key=5\",\n" +
            "            \"method\": \"get\",\n" +
            "            \"format\": \"raw\",\n" +
            "            \"id\": \"lo4fahbq9kq4v63lc07h350jhg\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"DIGIT 6\",\n" +
            "            \"data\": \"remote/processKey?key=6\",\n" +
            "            \"method\": \"get\",\n" +
            "            \"format\": \"raw\",\n" +
            "            \"id\": \"5na24jj8ltat0p2en56f18bir6\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"DIGIT 7\",\n" +
            "            \"data\": \"remote/processKey?key=7\",\n" +
            "            \"method\": \"get\",\n" +
            "            \"format\": \"raw\",\n" +
            "            \"id\": \"bqivmcl28b654iif4r9aq46lu4\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"DIGIT 8\",\n" +
            "            \"data\": \"remote/processKey?key=8\",\n" +
            "            \"method\": \"get\",\n" +
            "            \"format\": \"raw\",\n" +
            "            \"id\": \"qlf99v5fsgv6vul3crc64bbud\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"DIGIT 9\",\n" +
            "            \"data\": \"remote/processKey?key=9\",\n" +
            "            \"method\": \"get\",\n" +
            "            \"format\": \"raw\",\n" +
            "            \"id\": \"hgqfedvioi9jj62j0s6juqfb1t\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"DOT\",\n" +
            "            \"data\": \"remote/processKey?key=dash\",\n" +
            "            \"method\": \"get\",\n" +
            "            \"format\": \"raw\",\n" +
            "            \"id\": \"j3j5lbsqhcf0qnql60i2mhg2se\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"ENTER\",\n" +
            "            \"data\": \"remote/processKey?key=enter\",\n" +
            "            \"method\": \"get\",\n" +
            "            \"format\": \"raw\",\n" +
            "            \"id\": \"kv5e8ofluv1ub21d5ve8vp92a9\"\n" +
            "        }\n" +
            "    ]\n" +
            "}";

    /**
     * Builds the remote from the same profile but leaves the context unset; the overload below
     * also calls setCtx.
     */
    public DirecTVWifiRemote() {
        super(data);
    }

    public DirecTVWifiRemote(Context ctx) {
        super(data);
        setCtx(ctx);
    }

    /**
     * Passes every raw command to the superclass unchanged, so commands are handled exactly as in
     * GenericWifiRemote.
     */
    @Override
    public String preProcessRawCommand(String cmd) {
        return super.preProcessRawCommand(cmd);
    }

    /**
     * Returns at once and does the network fetch and the parse on a new background thread, so it
     * can be called from the UI thread.
     */
    @Override
    public void getCurrentPlaylist(final OnPlaylistLoadListener listener) {
        WifiFolder resultFolder = new WifiFolder();
        // The main-looper Handler makes onPlaylistLoaded run on the UI thread. When the fetch
        // fails, the listener receives an empty folder.
        final Handler handler = new Handler(Looper.getMainLooper());
        // An exception from readFromUrl is printed and leaves response null.
        Thread getPlaylistThread = new Thread() {
            @Override
            public void run() {
                String response = null;
                try {
                    response = HttpConnectionUtils.readFromUrl(CHANNELS_URL);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Only a non-null response reaches parseChannels and the listener; a null response
                // ends the thread without a callback.
                if (response != null) {
                    // Parsing stays on the background thread, and only the listener callback is
                    // posted to the main looper.
                    final WifiFolder resultFolder = parseChannels(response);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onPlaylistLoaded(resultFolder);
                        }
                    });
                }


            }
        };
        getPlaylistThread.start();
    }
    /**
     * Runs on the calling thread and blocks for the whole HTTP request, so callers should keep it
     * off the UI thread. It fills id from "contentId", artist from "callsign" and album from
     * "title". For example, {"contentId":"c1","callsign":"ABC","title":"News"} gives id c1, artist
     * ABC and album News. A failed or blank response returns an empty TrackInfo.
     */
    @Override
    public TrackInfo getCurrentTrack()
    {
        TrackInfo currentTrack=new TrackInfo();
        String url="http://"+getIpAddress()+":"+getPort()+"/tv/getTuned";
        String response= null;
        try {
            response = HttpConnectionUtils.readFromUrl(url);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // A null or whitespace-only body skips parsing, which also keeps JSONObject from
            // throwing on an empty string.
            if(response!=null&&!response.trim().equals("")) {
                JSONObject tracckJson = null;
                try {
                    tracckJson = new JSONObject(response);
                    // getString throws on the first missing key, so the setters run in order and
                    // any fields set before the missing key stay on the returned TrackInfo.
                    currentTrack.setId(tracckJson.getString("contentId"));
                    currentTrack.setArtist(tracckJson.getString("callsign"));
                    currentTrack.setAlbum(tracckJson.getString("title"));

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return currentTrack;

    }
    /**
     * Fires and forgets: the tune request runs on a new thread, its response is ignored, and the
     * caller gets no result or error.
     */
    @Override
    public void playTrack(final TrackInfo track)
    {
        Thread playTrackThread=new Thread(){
            @Override
            public void run() {
                // The track id is sent as the "major" value, so an id of "202" gives
                // ".../tv/tune?major=202". parseChannels copies the channel number into the id, so
                // a lineup entry can be passed here directly. The address and port are read when
                // the thread runs, not when playTrack is called.
                String url="http://"+getIpAddress()+":"+getPort()+"/tv/tune?major="+track.getId();
                String response= null;
                try {
                    response = HttpConnectionUtils.readFromUrl(url);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        };
        playTrackThread.start();
    }

    /**
     * Expects a JSON array of objects, each with string fields "name" and "number". For example,
     * [{"name":"A","number":"2"},{"name":"B","number":"4"}] gives two tracks titled A and B, with
     * album and id "2" and "4". Any error, such as a number stored as a JSON number and so failing
     * the String cast, ends the loop. The entries added before it are kept.
     */
    private WifiFolder parseChannels(String response) {
        WifiFolder channelsFolder = new WifiFolder();
        // The list is created before parsing, so the returned folder always has a non-null track
        // list, even when the body is not a JSON array.
        channelsFolder.setTracks(new ArrayList<>());
        channelsFolder.setTitle("Channels");
        try {
            JSONArray channels=new JSONArray(response);
            for (int i = 0; i <channels.length() ; i++) {
                TrackInfo childFolder=new TrackInfo();
                String channelName=((String)((JSONObject)channels.get(i)).get("name"));
                childFolder.setTrack(channelName);
                String channelNumber=((String)((JSONObject)channels.get(i)).get("number"));
                childFolder.setAlbum(channelNumber);
                // The number goes into the id as well, because playTrack sends the id as the
                // channel to tune.
                childFolder.setId(channelNumber);
                channelsFolder.getTracks().add(childFolder);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return channelsFolder;
    }

    /**
     * Lists the three features added here ahead of the superclass features. A feature that the
     * superclass also reports appears twice, since the list is not de-duplicated.
     */
    @Override
    public ArrayList<WifiFeature> getSupportedFeatures() {
        ArrayList<WifiFeature> features = new ArrayList<>();
        features.add(WifiFeature.GET_CURRENT_TRACK);
        features.add(WifiFeature.GET_CURRENT_PLAYLIST);
        features.add(WifiFeature.PLAY_SPECIFIC_TRACK);
        features.addAll(super.getSupportedFeatures());
        return features;
    }

    /**
     * Answers true for the same three features that getSupportedFeatures adds, and leaves every
     * other feature to the superclass.
     */
    @Override
    public boolean isFeatureSupported(WifiFeature feature) {
        if (feature == WifiFeature.GET_CURRENT_PLAYLIST || feature == WifiFeature.GET_CURRENT_TRACK || feature == WifiFeature.PLAY_SPECIFIC_TRACK) {
            return true;
        }
        return super.isFeatureSupported(feature);
    }

    // MAC address prefixes that identify DirecTV receivers in a network scan
    private static final String KNOWN_MAC = "70:76:30";
    private static final String KNOWN_MAC2 = "10:77:B1";
   /**
    * Each discoverDevices call replaces the listener that the last discovery added to cp.
    */
   final private ControlPoint cp = UpnpControlPoint.getControlPoint();
   /**
    * Static, so it survives across instances. It holds the last listener registered on the shared
    * control point so that the next discovery can remove it.
    */
   private static DeviceChangeListener deviceChangeListener;
    /**
     * Starts UPnP matching and a MAC-prefix host scan, each on its own thread, and reports matches
     * through discoveryListener as they are found. A single device can be reported by both
     * searches. Only ScannerThread uses onWifiScanInterrupted, so this method never calls it.
     */
    @Override
    public void discoverDevices(Context ctx, final OnWifiDiscoveryListener discoveryListener) {

       cp.setNMPRMode(true);
        // Limits the UPnP stack to IPv4 addresses. This is set before cp.start runs on the SSDP
        // thread below.
        UPnP.setEnable(UPnP.USE_ONLY_IPV4_ADDR);

     final   DeviceChangeListener listener=new DeviceChangeListener() {
            @Override
            public void deviceAdded(Device device) {
                // Joining the friendly name and the manufacturer lets the brand token match in
                // either field. Lower-casing and trimming make the substring test
                // case-insensitive.
                String identifier = device.getFriendlyName() + device.getManufacture();
                if (identifier.toLowerCase().trim().contains("directv")) {
                    String location = device.getLocation();
                    String ip = "";
                    try {
                        URL url = new URL(location);
                        ip = url.getHost();

                    } catch (Exception e) {
                        ip = location.substring(0, location.lastIndexOf("/"))
                                .substring(0, location.lastIndexOf(":"));

                    }
                    // If the hardware address lookup fails, the MAC stays "" and the device is
                    // still reported with an empty MAC.
                    String mac = "";
                    try {
                        mac = MacAddress.getHardwareAddress(ip);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Called on whatever thread invokes deviceAdded, either the caller of
                    // discoverDevices during the replay below or the control point's own thread,
                    // and not posted to a Handler.
                    discoveryListener.onWifiRemoteDiscovered(ip, DEFAULT_PORT + "", mac, device.getFriendlyName(), RemoteType.DIRECTTV, "");
                }

            }

            @Override
            public void deviceRemoved(Device device) {

            }
        };
        // Removing the previous listener first keeps repeated discovery calls from stacking
        // listeners on the shared control point. Stacked listeners would report each device once
        // per call.
        if (deviceChangeListener != null) {
            cp.removeDeviceChangeListener(deviceChangeListener);
        }
        deviceChangeListener = listener;
        cp.addDeviceChangeListener(listener);
        // Devices the shared control point already holds go through the same filter right away, on
        // the calling thread, before the new search starts.
        if (cp.getDeviceList()!=null){
            DeviceList dl= cp.getDeviceList();
            for (int i = 0; i <dl.size() ; i++) {
                listener.deviceAdded(dl.getDevice(i));
            }
        }
        // cp.start runs off the calling thread. Any exception is swallowed, so a failed start only
        // means the UPnP search reports nothing. The disposer is installed after start succeeds.
        Thread ssdpThread = new Thread() {
            @Override
            public void run() {
                try {
                    cp.start();
                    cp.setDeviceDisposer(new UpnpDummyDisposer(cp));

                } catch (Exception e) {

                }
            }
        };
        ssdpThread.start();
        // A Handler created without a looper binds to the looper of the thread calling
        // discoverDevices, so scan results are delivered on that thread.
        final Handler h = new Handler();
        Thread scannerThread = new Thread() {
            @Override
            public void run() {
                try {
                    // Blocks while the network is enumerated. Any exception in the scan, including
                    // in the probes below, ends it silently after the hosts already handled.
                    ArrayList<HostBean> hosts = NetworkInitializer.getComputersOnNetwork();
                    for (final HostBean host : hosts) {
                        if (host != null) {
                            if (host.hardwareAddress != null) {
                                // startsWith is case-sensitive, so a hardware address must use the
                                // same letter case as the prefixes, such as "10:77:B1", to match.
                                if (host.hardwareAddress.startsWith(KNOWN_MAC) || host.hardwareAddress.startsWith(KNOWN_MAC2)) {
                                    // Each candidate is probed over HTTP in turn, so the scan
                                    // takes as long as all the probes added together. A MAC match
                                    // alone is never reported.
                                    if (isDirectvAtIp(host.ipAddress)) {
                                        host.hostname = "DirecTV at " + host.ipAddress;
                                        h.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                // The port "8080" is written as a literal with the
                                                // same value as DEFAULT_PORT. The hostname set above
                                                // is what the listener receives as the device name.
                                                discoveryListener.onWifiRemoteDiscovered(host.ipAddress, "8080", host.hardwareAddress, host.hostname, RemoteType.DIRECTTV, "");
                                            }
                                        });
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {

                }

            }
        };
        scannerThread.start();
    }



    @Override
    public void stopDeviceDiscovery() {

    }

    /**
     * A separate scanner that sweeps hosts with HostScanner, checks that DEFAULT_PORT is open on
     * each host found, and then confirms the device with isDirectvAtIp. Matches are reported from
     * the scanner callback without posting to a Handler.
     */
    private static class ScannerThread extends Thread {
        private NetInfo netInfo;
        private HostScanner hostScanner;
        private PortScanner portScanner;
        private OnWifiDiscoveryListener listener;

        /**
         * The NetInfo is built from the context here, while the HostScanner is created only when
         * run starts.
         */
        public ScannerThread(Context ctx, OnWifiDiscoveryListener discoveryListener) {
            netInfo = new NetInfo(ctx);
            listener = discoveryListener;
        }

        @Override
        public void run() {
            hostScanner = new HostScanner(netInfo, true, 24);

            hostScanner.setCallback(new HostScanner.HostScannerCallback() {
                @Override
                public void onHostFound(HostBean host) {
                    portScanner = new PortScanner();
                    // The cheap port check runs first, so the slower HTTP probe is only made
                    // against hosts that accept connections on DEFAULT_PORT.
                    boolean portOpen = PortScanner.portIsOpen(host.ipAddress, DEFAULT_PORT);
                    Debug.d("Directv", DEFAULT_PORT + " port open: " + portOpen);
                    if (portOpen) {
                        if (DirecTVWifiRemote.isDirectvAtIp(host.ipAddress)) {
                            host.hostname = "DirecTV at " + host.ipAddress;
                            listener.onWifiRemoteDiscovered(host.ipAddress, DEFAULT_PORT + "", host.hardwareAddress, host.hostname, RemoteType.DIRECTTV, "");
                        }
                    }
                }
            });
            hostScanner.setPrefferedPort(DEFAULT_PORT);
            try {
                // scan blocks this thread until it finishes; each found host goes through
                // onHostFound above.
                hostScanner.scan();
            } catch (Exception e) {
                // When scan throws, the listener gets the interruption callback with code 2 and
                // the thread ends without further reports.
                listener.onWifiScanInterrupted(2);
                return;
            }

        }
    }
    /**
     * Sends the same request as the profile's connect command and returns true only when the
     * trimmed body starts with "anymote". A body such as "anymote(...)" passes, while an HTML
     * error page fails. Any exception, including a null response, yields false. It blocks for the
     * whole request and is called from the discovery threads.
     */
    public static boolean isDirectvAtIp(String ip)
    {
        String url="http://"+ip+":"+DEFAULT_PORT+"/info/getOptions?callback=anymote";
        String response= null;
        try {
            response = HttpConnectionUtils.readFromUrl(url);

            if (response.trim().startsWith("anymote"))
            {
                return true;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

}
