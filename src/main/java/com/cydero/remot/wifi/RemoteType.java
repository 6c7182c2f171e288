/*
 * Lists the kinds of network-controlled devices the app can drive, with one enum constant per
 * kind. Each constant supplies a display label, a numeric server id, a default port, a password
 * hint and a factory that builds its WifiRemote handler with a fresh random string id.
 * findByWifiRemote maps a handler object back to a constant by its class, and findByNiceFormat
 * maps a display label back to a constant. isEnabled decides whether a constant may be offered by
 * combining a fixed exclusion set with a '#'-delimited list read from SharedPreferences. Several
 * constants share one handler class, so mapping a created handler back does not always return the
 * constant that built it.
 */
package com.cydero.remot.wifi;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.cydero.remot.wifi.androidtv.AndroidTvWifiRemote;
import com.cydero.remot.wifi.androidtv.SonyAndroidTvWifiRemote;
import com.cydero.remot.wifi.apple.itunes.AppleTvWiFiRemote;
import com.cydero.remot.wifi.belkin.WemoInsightWiFiRemote;
import com.cydero.remot.wifi.belkin.WemoLinkWiFiRemote;
import com.cydero.remot.wifi.boxee.BoxeeWiFiRemote;
import com.cydero.remot.wifi.chromecast.ChromecastWifiRemote;
import com.cydero.remot.wifi.denon.tcp.DenonWifiRemote;
import com.cydero.remot.wifi.denon.upnp.DenonUpnpWifiRemote;
import com.cydero.remot.wifi.firetv.FireTvWifiRemote;
import com.cydero.remot.wifi.generic.AmikoWiFiRemote;
import com.cydero.remot.wifi.generic.DirecTVWifiRemote;
import com.cydero.remot.wifi.generic.FreeBoxWifiRemote;
import com.cydero.remot.wifi.generic.OnkyoWiFiRemote;
import com.cydero.remot.wifi.generic.SharpTvWiFiRemote;
import com.cydero.remot.wifi.generic.Systemline7WiFiRemote;
import com.cydero.remot.wifi.insteon.InsteonWiFiRemote;
import com.cydero.remot.wifi.itunes.ITunesWiFiRemote;
import com.cydero.remot.wifi.lgtv.LgTvWiFiRemote;
import com.cydero.remot.wifi.lgtvold.LgOldWifiRemote;
import com.cydero.remot.wifi.lifx.LifxWiFiRemote;
import com.cydero.remot.wifi.lifxhttp.LifxHttpWiFiRemote;
import com.cydero.remot.wifi.limitlessled.LimitlessLedWiFiRemote;
import com.cydero.remot.wifi.mpd.MPDWiFiRemote;
import com.cydero.remot.wifi.nest.NestWiFiRemote;
import com.cydero.remot.wifi.orvibo.OrviboWifiRemote;
import com.cydero.remot.wifi.philipshue.PhilipsHueWiFiRemote;
import com.cydero.remot.wifi.philipstv.PhilipsTvWifiRemote;
import com.cydero.remot.wifi.plex.PlexWiFiRemote;
import com.cydero.remot.wifi.roku.RokuWifiRemote;
import com.cydero.remot.wifi.samsungtv.SamsungTVWifiRemote;
import com.cydero.remot.wifi.sonos.SonosWifiRemote;
import com.cydero.remot.wifi.sonysmarttv.SonySmartTvWifiRemote;
import com.cydero.remot.wifi.tcplights.TcpLightsWifiRemote;
import com.cydero.remot.wifi.tivo.TivoWiFiRemote;
import com.cydero.remot.wifi.vlc.VlcWiFiRemote;
import com.cydero.remot.wifi.vnc.VncClientWifiRemote;
import com.cydero.remot.wifi.wd.WdTvWifiRemote;
import com.cydero.remot.wifi.xbmc.XBMCRemote;
import com.cydero.remot.wifi.yamaha.YamahaWifiRemote;

import java.util.Random;

/**
 * Each constant overrides, in its own body, the instance methods declared after the constant list;
 * a base version only runs when a constant leaves that method out. Adding a device kind means
 * adding a constant here, adding a branch in findByWifiRemote if its handler class is new, and
 * deciding whether isEnabled should exclude it.
 */
public enum RemoteType {
    /**
     * Fallback constant that findByWifiRemote returns when no handler class matches, including for
     * a null argument. isEnabled always reports it as disabled.
     */
    UNKNOWN {
        public String toNiceFormat() {
            return "UNKNOWN";
        }

        // 99 sits apart from the 101-and-up range the other constants use, so it cannot clash with
        // any device-specific id shown here.
        public int getServerId() {
            return 99;
        }

        public int getDefaultPort() {
            return 55000;
        }

        // Builds a SamsungTVWifiRemote, so a caller asking UNKNOWN for a handler still gets a
        // usable, non-null object. Passing that handler to findByWifiRemote yields SAMSUNG_TV, not
        // UNKNOWN.
        public WifiRemote createWifiRemote(Context ctx) {
            // A freshly created exception is passed only so that the log entry carries the stack
            // trace of whoever called this; nothing is thrown, and execution continues to build
            // the handler.
            Log.e("#UNKNOWN WIFI REMOTE", "", new IllegalArgumentException());
            WifiRemote wrem = new SamsungTVWifiRemote(ctx);
            // The id is the decimal text of a random int, so it can be negative, for example
            // "-42". A new Random is created for each call, and nothing here checks that the id
            // differs from ids already given to other handlers.
            wrem.setId(""+new Random().nextInt());
            return wrem;
        }

        public boolean usuallyRequiresPassword() {
            return true;
        }
    },
    /**
     * Shares default port 55000 with UNKNOWN, which also builds this same handler class.
     */
    SAMSUNG_TV {
        public String toNiceFormat() {
            return "Samsung Smart TV (2007-2014)";
        }

        public int getServerId() {
            return 101;
        }

        public int getDefaultPort() {
            return 55000;
        }

        // Same three-step pattern as every other override that builds a handler: construct, assign
        // a random id, return. The id is set here rather than by the caller, so handlers never
        // leave this factory without one.
        public WifiRemote createWifiRemote(Context ctx) {
            WifiRemote wrem = new SamsungTVWifiRemote(ctx);
            wrem.setId(""+new Random().nextInt());
            return wrem;
        }

        public boolean usuallyRequiresPassword() {
            return false;
        }
    },
    /**
     * Default port 1400 is what callers get from getDefaultPort when the user gives no port.
     */
    SONOS {
        public String toNiceFormat() {
            return "Sonos";
        }

        public int getServerId() {
            return 102;
        }

        public int getDefaultPort() {
            return 1400;
        }

        public WifiRemote createWifiRemote(Context ctx) {
            WifiRemote wrem = new SonosWifiRemote(ctx);
            wrem.setId(""+new Random().nextInt());
            return wrem;
        }

        public boolean usuallyRequiresPassword() {
            return false;
        }
    },
    /**
     * VLC, XBMC, BOXEE, DIRECTTV, LGTV_OLD and TCP_LIGHTS all default to port 8080, so the port
     * alone cannot tell these constants apart; the server id and handler class do.
     */
    VLC {
        public String toNiceFormat() {
            return "VLC Media Player";
        }

        public int getServerId() {
            return 103;
        }

        public int getDefaultPort() {
            return 8080;
        }

        public WifiRemote createWifiRemote(Context ctx) {
            WifiRemote wrem = new VlcWiFiRemote(ctx);
            wrem.setId(""+new Random().nextInt());
            return wrem;
        }

        public boolean usuallyRequiresPassword() {
            return true;
        }
    },
    ROKU {
        public String toNiceFormat() {
            return "Roku";
        }

        public int getServerId() {
            return 104;
        }

        public int getDefaultPort() {
            return 8060;
        }

        public WifiRemote createWifiRemote(Context ctx) {
            WifiRemote wrem = new RokuWifiRemote(ctx);
            wrem.setId(""+new Random().nextInt());
            return wrem;
        }

        public boolean usuallyRequiresPassword() {
            return false;
        }
    },
    /**
     * ITUNES and APPLE_TV both default to port 3689 but build different handler classes, so
     * findByWifiRemote can still tell them apart.
     */
    ITUNES {
        public String toNiceFormat() {
            return "iTunes 10+";
        }

        public int getServerId() {
            return 105;
        }

        public int getDefaultPort() {
            return 3689;
        }

        public WifiRemote createWifiRemote(Context ctx) {
            WifiRemote wrem = new ITunesWiFiRemote(ctx);
            wrem.setId(""+new Random().nextInt());
            return wrem;
        }

        public boolean usuallyRequiresPassword() {
            return true;
        }
    },
    XBMC {
        public String toNiceFormat() {
            return "Kodi (XBMC)";
        }

        public int getServerId() {
            return 106;
        }

        public int getDefaultPort() {
            return 8080;
        }

        public WifiRemote createWifiRemote(Context ctx) {
            WifiRemote wrem = new XBMCRemote(ctx);
            wrem.setId(""+new Random().nextInt());
            return wrem;
        }

        public boolean usuallyRequiresPassword() {
            return true;
        }
    },
    BOXEE {
        public String toNiceFormat() {
            return "Boxee";
        }

        public int getServerId() {
            return 107;
        }

        public int getDefaultPort() {
            return 8080;
        }

        public WifiRemote createWifiRemote(Context ctx) {
            WifiRemote wrem = new BoxeeWiFiRemote(ctx);
            wrem.setId(""+new Random().nextInt());
            return wrem;
        }

        public boolean usuallyRequiresPassword() {
            return false;
        }
    },
    /**
     * Handler class LgTvWiFiRemote; LGTV_OLD uses LgOldWifiRemote, and findByWifiRemote maps each
     * class to its own constant.
     */
    LG_TV {
        public String toNiceFormat() {
            return "LG WebOS TV";
        }

        public int getServerId() {
            return 108;
        }

        public int getDefaultPort() {
            return 19001;
        }

        public WifiRemote createWifiRemote(Context ctx) {
            WifiRemote wrem = new LgTvWiFiRemote(ctx);
            wrem.setId(""+new Random().nextInt());
            return wrem;
        }

        public boolean usuallyRequiresPassword() {
            return true;
        }
    },
    /**
     * This constant does not override createWifiRemote, so it gets the base version, which returns
     * null. isEnabled lists it in its fixed exclusion set, and findByWifiRemote never returns it.
     */
    PANASONIC_TV {
        public String toNiceFormat() {
            return "Panasonic Smart TV";
        }

        public int getServerId() {
            return 109;
        }

        public int getDefaultPort() {
            return 80;
        }

        public boolean usuallyRequiresPassword() {
            return true;
        }
    },
    WD_LIVE {
        public String toNiceFormat() {
            return "WD Western Digital Live (Beta)";
        }

        public int getServerId() {
            return 110;
        }

        public int getDefaultPort() {
            return 10184;
        }

        public WifiRemote createWifiRemote(Context ctx) {
            WifiRemote wrem = new WdTvWifiRemote(ctx);
            wrem.setId(""+new Random().nextInt());
            return wrem;
        }

        public boolean usuallyRequiresPassword() {
            return false;
        }
    },
    /**
     * SONY_TV builds SonySmartTvWifiRemote, which is separate from the SonyAndroidTvWifiRemote
     * that SONY_ANDROID_TV builds.
     */
    SONY_TV {
        public String toNiceFormat() {
            return "Sony Smart TV (2009 - 2014)";
        }

        public int getServerId() {
            return 111;
        }

        public int getDefaultPort() {
            return 80;
        }

        public WifiRemote createWifiRemote(Context ctx) {
            WifiRemote wrem = new SonySmartTvWifiRemote(ctx);
            wrem.setId(""+new Random().nextInt());
            return wrem;
        }

        public boolean usuallyRequiresPassword() {
            return true;
        }
    },
    PHILIPS_TV {
        public String toNiceFormat() {
            return "Philips Smart TV";
        }

        public int getServerId() {
            return 112;
        }

        public int getDefaultPort() {
            return 1925;
        }

        public WifiRemote createWifiRemote(Context ctx) {
            // This handler is constructed without the Context argument that the other handlers in
            // this enum receive; ctx goes unused in this override.
            WifiRemote wrem = new PhilipsTvWifiRemote();
            wrem.setId(""+new Random().nextInt());
            return wrem;
        }

        public boolean usuallyRequiresPassword() {
            return false;
        }
    },
    PLEX {
        public String toNiceFormat() {
            return "PLEX (Beta)";
        }

        public int getServerId() {
            return 113;
        }

        public int getDefaultPort() {
            return 3005;
        }

        public WifiRemote createWifiRemote(Context ctx) {
            WifiRemote wrem = new PlexWiFiRemote(ctx);
            wrem.setId(""+new Random().nextInt());
            return wrem;
        }

        public boolean usuallyRequiresPassword() {
            return true;
        }
    },
    PHILIPS_HUE {
        public String toNiceFormat() {
            return "Philips HUE";
        }

        public int getServerId() {
            return 114;
        }

        public int getDefaultPort() {
            return 80;
        }

        public WifiRemote createWifiRemote(Context ctx) {
            WifiRemote wrem = new PhilipsHueWiFiRemote(ctx);
            wrem.setId(""+new Random().nextInt());
            return wrem;
        }

        public boolean usuallyRequiresPassword() {
            return true;
        }
    },
    /**
     * Excluded by isEnabled's fixed set, while LIFX_HTTP is not, so the two LIFX variants are
     * filtered independently.
     */
    LIFX {
        public String toNiceFormat() {
            return "LIFX Lights";
        }

        public int getServerId() {
            return 115;
        }

        public int getDefaultPort() {
            return 56700;
        }

        public WifiRemote createWifiRemote(Context ctx) {
            WifiRemote wrem = new LifxWiFiRemote(ctx);
            wrem.setId(""+new Random().nextInt());
            return wrem;
        }

        public boolean usuallyRequiresPassword() {
            return false;
        }
    },
    /**
     * LIMITLESS_LED, MILIGHT and EASYBULB all build LimitlessLedWiFiRemote on port 8899;
     * findByWifiRemote maps any such handler back to LIMITLESS_LED.
     */
    LIMITLESS_LED {
        public String toNiceFormat() {
            return "Limitless LED (generic LEDs)";
        }

        public int getServerId() {
            return 116;
        }

        public int getDefaultPort() {
            return 8899;
        }

        public WifiRemote createWifiRemote(Context ctx) {
            WifiRemote wrem = new LimitlessLedWiFiRemote(ctx);
            wrem.setId(""+new Random().nextInt());
            return wrem;
        }

        public boolean usuallyRequiresPassword() {
            return false;
        }
    },
    YAMAHA {
        public String toNiceFormat() {
            return "Yamaha AV Receiver";
        }

        public int getServerId() {
            return 117;
        }

        public int getDefaultPort() {
            return 80;
        }

        public WifiRemote createWifiRemote(Context ctx) {
            WifiRemote wrem = new YamahaWifiRemote(ctx);
            wrem.setId(""+new Random().nextInt());
            return wrem;
        }

        public boolean usuallyRequiresPassword() {
            return false;
        }
    },
    MPD {
        public String toNiceFormat() {
            return "Music Player Daemon";
        }

        public int getServerId() {
            return 118;
        }

        public int getDefaultPort() {
            return 6600;
        }

        public WifiRemote createWifiRemote(Context ctx) {
            WifiRemote wrem = new MPDWiFiRemote(ctx);
            wrem.setId(""+new Random().nextInt());
            return wrem;
        }

        public boolean usuallyRequiresPassword() {
            return true;
        }
    },
    /**
     * Like PANASONIC_TV, this constant has no createWifiRemote override and so receives null from
     * the base method. It is in isEnabled's fixed exclusion set; WEMO_INSIGHT and WEMO_LINK are
     * the Belkin constants that build handlers.
     */
    BELKIN_WEMO {
        public String toNiceFormat() {
            return "Belkin Wemo";
        }

        public int getServerId() {
            return 119;
        }

        public int getDefaultPort() {
            return 80;
        }

        public boolean usuallyRequiresPassword() {
            return false;
        }
    },
    /**
     * Default port 5555; the password hint is true, so callers that follow usuallyRequiresPassword
     * will ask for credentials.
     */
    FIRE_TV {
        public String toNiceFormat() {
            return "Amazon FireTV (Beta)";
        }

        public int getServerId() {
            return 120;
        }

        public int getDefaultPort() {
            return 5555;
        }

        public WifiRemote createWifiRemote(Context ctx) {
            WifiRemote wrem = new FireTvWifiRemote(ctx);
            wrem.setId(""+new Random().nextInt());
            return wrem;
        }

        public boolean usuallyRequiresPassword() {
            return true;
        }
    },
    /**
     * DENON builds the handler from the tcp package on port 23, while DENON2014 builds the upnp
     * handler on port 80.
     */
    DENON {
        public String toNiceFormat() {
            return "Denon AV Receiver";
        }

        public int getServerId() {
            return 121;
        }

        public int getDefaultPort() {
            return 23;
        }

        public WifiRemote createWifiRemote(Context ctx) {
            WifiRemote wrem = new DenonWifiRemote(ctx);
            wrem.setId(""+new Random().nextInt());
            return wrem;
        }

        public boolean usuallyRequiresPassword() {
            return false;
        }
    },
    DENON2014 {
        public String toNiceFormat() {
            return "Denon (2014+) AV Receiver";
        }

        public int getServerId() {
            return 122;
        }

        public int getDefaultPort() {
            return 80;
        }

        public WifiRemote createWifiRemote(Context ctx) {
            WifiRemote wrem = new DenonUpnpWifiRemote(ctx);
            wrem.setId(""+new Random().nextInt());
            return wrem;
        }

        public boolean usuallyRequiresPassword() {
            return false;
        }
    },
    SHARP_TV {
        public String toNiceFormat() {
            return "Sharp Smart TV";
        }

        public int getServerId() {
            return 123;
        }

        public int getDefaultPort() {
            return 10002;
        }

        public WifiRemote createWifiRemote(Context ctx) {
            WifiRemote wrem = new SharpTvWiFiRemote(ctx);
            wrem.setId(""+new Random().nextInt());
            return wrem;
        }

        public boolean usuallyRequiresPassword() {
            return false;
        }
    },
    AMIKO {
        public String toNiceFormat() {
            return "Amiko A3";
        }

        public int getServerId() {
            return 124;
        }

        public int getDefaultPort() {
            return 80;
        }

        public WifiRemote createWifiRemote(Context ctx) {
            WifiRemote wrem = new AmikoWiFiRemote(ctx);
            wrem.setId(""+new Random().nextInt());
            return wrem;
        }

        public boolean usuallyRequiresPassword() {
            return true;
        }
    },
    ONKYO {
        public String toNiceFormat() {
            return "Onkyo AV Receiver";
        }

        public int getServerId() {
            return 125;
        }

        public int getDefaultPort() {
            return 60128;
        }

        public WifiRemote createWifiRemote(Context ctx) {
            WifiRemote wrem = new OnkyoWiFiRemote(ctx);
            wrem.setId(""+new Random().nextInt());
            return wrem;
        }

        public boolean usuallyRequiresPassword() {
            return false;
        }
    },
    DIRECTTV {
        public String toNiceFormat() {
            return "DirecTV";
        }

        public int getServerId() {
            return 126;
        }

        public int getDefaultPort() {
            return 8080;
        }

        public WifiRemote createWifiRemote(Context ctx) {
            WifiRemote wrem = new DirecTVWifiRemote(ctx);
            wrem.setId(""+new Random().nextInt());
            return wrem;
        }

        public boolean usuallyRequiresPassword() {
            return false;
        }
    },
    /**
     * A handler is built here and findByWifiRemote still maps ChromecastWifiRemote back to
     * CHROMECAST, but isEnabled always reports this constant as disabled.
     */
    CHROMECAST {
        public String toNiceFormat() {
            return "Google Chromecast";
        }

        public int getServerId() {
            return 127;
        }

        public int getDefaultPort() {
            return 80;
        }

        public WifiRemote createWifiRemote(Context ctx) {
            WifiRemote wrem = new ChromecastWifiRemote(ctx);
            wrem.setId(""+new Random().nextInt());
            return wrem;
        }

        public boolean usuallyRequiresPassword() {
            return true;
        }
    },
    FREEBOX {
        public String toNiceFormat() {
            return "Freebox V5/V6";
        }

        public int getServerId() {
            return 128;
        }

        public int getDefaultPort() {
            return 80;
        }

        public WifiRemote createWifiRemote(Context ctx) {
            WifiRemote wrem = new FreeBoxWifiRemote(ctx);
            wrem.setId(""+new Random().nextInt());
            return wrem;
        }

        public boolean usuallyRequiresPassword() {
            return false;
        }
    },
    /**
     * WEMO_INSIGHT and WEMO_LINK both default to port 49154 and differ by handler class.
     */
    WEMO_INSIGHT {
        public String toNiceFormat() {
            return "Belkin WeMo Insight / Switch";
        }

        public int getServerId() {
            return 129;
        }

        public int getDefaultPort() {
            return 49154;
        }

        public WifiRemote createWifiRemote(Context ctx) {
            WifiRemote wrem = new WemoInsightWiFiRemote(ctx);
            wrem.setId(""+new Random().nextInt());
            return wrem;
        }

        public boolean usuallyRequiresPassword() {
            return false;
        }
    },
    WEMO_LINK {
        public String toNiceFormat() {
            return "Belkin WeMo Link";
        }

        public int getServerId() {
            return 130;
        }

        public int getDefaultPort() {
            return 49154;
        }

        public WifiRemote createWifiRemote(Context ctx) {
            WifiRemote wrem = new WemoLinkWiFiRemote(ctx);
            wrem.setId(""+new Random().nextInt());
            return wrem;
        }

        public boolean usuallyRequiresPassword() {
            return false;
        }
    },
    APPLE_TV {
        public String toNiceFormat() {
            return "Apple TV (Beta)";
        }

        public int getServerId() {
            return 131;
        }

        public int getDefaultPort() {
            return 3689;
        }

        public WifiRemote createWifiRemote(Context ctx) {
            WifiRemote wrem = new AppleTvWiFiRemote(ctx);
            wrem.setId(""+new Random().nextInt());
            return wrem;
        }

        public boolean usuallyRequiresPassword() {
            return true;
        }
    },
    NEST_THERMO {
        public String toNiceFormat() {
            return "Nest Thermostat (Beta)";
        }

        public int getServerId() {
            return 132;
        }

        public int getDefaultPort() {
            return 80;
        }

        public WifiRemote createWifiRemote(Context ctx) {
            WifiRemote wrem = new NestWiFiRemote(ctx);
            wrem.setId(""+new Random().nextInt());
            return wrem;
        }

        public boolean usuallyRequiresPassword() {
            return true;
        }
    },
    LGTV_OLD {
        public String toNiceFormat() {
            return "LG Smart TV";
        }

        public int getServerId() {
            return 133;
        }

        public int getDefaultPort() {
            return 8080;
        }

        public WifiRemote createWifiRemote(Context ctx) {
            WifiRemote wrem = new LgOldWifiRemote(ctx);
            wrem.setId(""+new Random().nextInt());
            return wrem;
        }

        public boolean usuallyRequiresPassword() {
            return true;
        }
    },
    TCP_LIGHTS {
        public String toNiceFormat() {
            return "TCP Lights";
        }

        public int getServerId() {
            return 134;
        }

        public int getDefaultPort() {
            return 8080;
        }

        public WifiRemote createWifiRemote(Context ctx) {
            // The local variable has the concrete handler type rather than WifiRemote, but the
            // returned value is the same object, so callers see no difference.
            TcpLightsWifiRemote wrem = new TcpLightsWifiRemote(ctx);
            wrem.setId(""+new Random().nextInt());
            return wrem;
        }

        public boolean usuallyRequiresPassword() {
            return true;
        }
    },
    INSTEON {
        public String toNiceFormat() {
            return "Insteon Hub";
        }

        public int getServerId() {
            return 135;
        }

        public int getDefaultPort() {
            return 25105;
        }

        public WifiRemote createWifiRemote(Context ctx) {
            // Same as TCP_LIGHTS: the concrete type is used for the local variable only.
            InsteonWiFiRemote wrem = new InsteonWiFiRemote(ctx);
            wrem.setId(""+new Random().nextInt());
            return wrem;
        }

        public boolean usuallyRequiresPassword() {
            return true;
        }
    },
    /**
     * ANDROID_TV, NEXUS_PLAYER and SONY_ANDROID_TV all default to port 6466. NEXUS_PLAYER builds
     * this same AndroidTvWifiRemote class, so a Nexus handler maps back to ANDROID_TV.
     */
    ANDROID_TV {
        public String toNiceFormat() {
            return "Android TV (Beta)";
        }

        public int getServerId() {
            return 136;
        }

        public int getDefaultPort() {
            return 6466;
        }

        public WifiRemote createWifiRemote(Context ctx) {
            WifiRemote wrem = new AndroidTvWifiRemote(ctx);
            wrem.setId(""+new Random().nextInt());
            return wrem;
        }

        public boolean usuallyRequiresPassword() {
            return true;
        }
    },
    TIVO {
        public String toNiceFormat() {
            return "TiVo RECEIVER";
        }

        public int getServerId() {
            return 137;
        }

        public int getDefaultPort() {
            return 31339;
        }

        public WifiRemote createWifiRemote(Context ctx) {
            WifiRemote wrem = new TivoWiFiRemote(ctx);
            wrem.setId(""+new Random().nextInt());
            return wrem;
        }

        public boolean usuallyRequiresPassword() {
            return false;
        }
    },
    /**
     * ORVIBO, BAUHN_SOCKET, ARLEC_SOCKET, BAYIT_SOCKET, LITEXIM_SOCKET and ITIAN_SOCKET all build
     * OrviboWifiRemote on port 10000. They differ only by label and server id, and
     * findByWifiRemote maps each of their handlers back to ORVIBO.
     */
    ORVIBO {
        public String toNiceFormat() {
            return "Orvibo Power Socket";
        }

        public int getServerId() {
            return 138;
        }

        public int getDefaultPort() {
            return 10000;
        }

        public WifiRemote createWifiRemote(Context ctx) {
            WifiRemote wrem = new OrviboWifiRemote(ctx);
            wrem.setId(""+new Random().nextInt());
            return wrem;
        }

        public boolean usuallyRequiresPassword() {
            return false;
        }
    },
    /**
     * Handler creation is identical to ORVIBO; the saved remote keeps no trace of which of the six
     * socket constants created it, so that must be stored elsewhere if needed.
     */
    BAUHN_SOCKET {
        public String toNiceFormat() {
            return "Bauhn Power Socket";
        }

        public int getServerId() {
            return 139;
        }

        public int getDefaultPort() {
            return 10000;
        }

        public WifiRemote createWifiRemote(Context ctx) {
            WifiRemote wrem = new OrviboWifiRemote(ctx);
            wrem.setId(""+new Random().nextInt());
            return wrem;
        }

        public boolean usuallyRequiresPassword() {
            return false;
        }
    },
    ARLEC_SOCKET {
        public String toNiceFormat() {
            return "Arlec Power Socket";
        }

        public int getServerId() {
            return 140;
        }

        public int getDefaultPort() {
            return 10000;
        }

        public WifiRemote createWifiRemote(Context ctx) {
            WifiRemote wrem = new OrviboWifiRemote(ctx);
            wrem.setId(""+new Random().nextInt());
            return wrem;
        }

        public boolean usuallyRequiresPassword() {
            return false;
        }
    },
    BAYIT_SOCKET {
        public String toNiceFormat() {
            return "Bayit Power Socket";
        }

        public int getServerId() {
            return 141;
        }

        public int getDefaultPort() {
            return 10000;
        }

        public WifiRemote createWifiRemote(Context ctx) {
            WifiRemote wrem = new OrviboWifiRemote(ctx);
            wrem.setId(""+new Random().nextInt());
            return wrem;
        }

        public boolean usuallyRequiresPassword() {
            return false;
        }
    },
    LITEXIM_SOCKET {
        public String toNiceFormat() {
            return "LiteXim Power Socket";
        }

        public int getServerId() {
            return 142;
        }

        public int getDefaultPort() {
            return 10000;
        }

        public WifiRemote createWifiRemote(Context ctx) {
            WifiRemote wrem = new OrviboWifiRemote(ctx);
            wrem.setId(""+new Random().nextInt());
            return wrem;
        }

        public boolean usuallyRequiresPassword() {
            return false;
        }
    },
    ITIAN_SOCKET {
        public String toNiceFormat() {
            return "Itian Power Socket";
        }

        public int getServerId() {
            return 143;
        }

        public int getDefaultPort() {
            return 10000;
        }

        public WifiRemote createWifiRemote(Context ctx) {
            WifiRemote wrem = new OrviboWifiRemote(ctx);
            wrem.setId(""+new Random().nextInt());
            return wrem;
        }

        public boolean usuallyRequiresPassword() {
            return false;
        }
    },
    /**
     * Reuses the LimitlessLedWiFiRemote handler, so a remote created here is reported as
     * LIMITLESS_LED by findByWifiRemote.
     */
    MILIGHT {
        public String toNiceFormat() {
            return "MiLight LED (generic LEDs)";
        }

        public int getServerId() {
            return 144;
        }

        public int getDefaultPort() {
            return 8899;
        }

        public WifiRemote createWifiRemote(Context ctx) {
            WifiRemote wrem = new LimitlessLedWiFiRemote(ctx);
            wrem.setId(""+new Random().nextInt());
            return wrem;
        }

        public boolean usuallyRequiresPassword() {
            return false;
        }
    },
    /**
     * Builds the same handler and default port as MILIGHT and LIMITLESS_LED; only the display
     * label separates it from them in findByNiceFormat.
     */
    EASYBULB {
        public String toNiceFormat() {
            return "EasyBulb Lights";
        }

        public int getServerId() {
            return 144;
        }

        public int getDefaultPort() {
            return 8899;
        }

        public WifiRemote createWifiRemote(Context ctx) {
            WifiRemote wrem = new LimitlessLedWiFiRemote(ctx);
            wrem.setId(""+new Random().nextInt());
            return wrem;
        }

        public boolean usuallyRequiresPassword() {
            return false;
        }
    },
    /**
     * Builds the generic AndroidTvWifiRemote, not a Nexus-specific class.
     */
    NEXUS_PLAYER {
        public String toNiceFormat() {
            return "Nexus Player (Beta)";
        }

        public int getServerId() {
            return 145;
        }

        public int getDefaultPort() {
            return 6466;
        }

        public WifiRemote createWifiRemote(Context ctx) {
            WifiRemote wrem = new AndroidTvWifiRemote(ctx);
            wrem.setId(""+new Random().nextInt());
            return wrem;
        }

        public boolean usuallyRequiresPassword() {
            return true;
        }
    },
    /**
     * Builds SonyAndroidTvWifiRemote. findByWifiRemote tests this class before
     * AndroidTvWifiRemote, so the Sony handler is matched first.
     */
    SONY_ANDROID_TV {
        public String toNiceFormat() {
            return "Sony Android TV (2015+) (Beta)";
        }

        public int getServerId() {
            return 146;
        }

        public int getDefaultPort() {
            return 6466;
        }

        public WifiRemote createWifiRemote(Context ctx) {
            WifiRemote wrem = new SonyAndroidTvWifiRemote(ctx);
            wrem.setId(""+new Random().nextInt());
            return wrem;
        }

        public boolean usuallyRequiresPassword() {
            return true;
        }
    },
    SYSTEMLINE_S7 {
        public String toNiceFormat() {
            return "Systemline S7 (Beta)";
        }

        public int getServerId() {
            return 147;
        }

        public int getDefaultPort() {
            return 9760;
        }

        public WifiRemote createWifiRemote(Context ctx) {
            WifiRemote wrem = new Systemline7WiFiRemote(ctx);
            wrem.setId(""+new Random().nextInt());
            return wrem;
        }

        public boolean usuallyRequiresPassword() {
            return true;
        }
    },
    LIFX_HTTP {
        public String toNiceFormat() {
            return "Lifx Lights - Cloud";
        }

        public int getServerId() {
            return 148;
        }

        public int getDefaultPort() {
            return 80;
        }

        public WifiRemote createWifiRemote(Context ctx) {
            WifiRemote wrem = new LifxHttpWiFiRemote(ctx);
            wrem.setId(""+new Random().nextInt());
            return wrem;
        }

        public boolean usuallyRequiresPassword() {
            return true;
        }
    },
    /**
     * Last constant; the semicolon after its body ends the constant list, so new constants must be
     * added before it.
     */
    VNC_CLIENT {
        public String toNiceFormat() {
            return "VNC Client";
        }

        public int getServerId() {
            return 149;
        }

        public int getDefaultPort() {
            return 5900;
        }

        public WifiRemote createWifiRemote(Context ctx) {
            WifiRemote wrem = new VncClientWifiRemote(ctx);
            wrem.setId(""+new Random().nextInt());
            return wrem;
        }

        public boolean usuallyRequiresPassword() {
            return true;
        }
    };

    /**
     * Callers pass a Context because the user's exclusion list is read fresh from
     * SharedPreferences on each call, so a change to the stored value takes effect on the next
     * call without reloading anything.
     */
    public static boolean isEnabled(Context ctx, RemoteType rt){
        SharedPreferences prefs = ctx.getSharedPreferences("REMOTE_FAIRY_REMOTE", Context.MODE_PRIVATE);
        // When the key is missing, the empty default contains no '#NAME#' pattern, so only the
        // fixed set is excluded. The stored value is expected to wrap each disabled name in '#',
        // for example "#ROKU##SONOS#".
        final String disabledWifis = prefs.getString("settings_disabled_wifis", "");

        // A type is enabled only if it is outside the fixed set CHROMECAST, BELKIN_WEMO,
        // PANASONIC_TV, UNKNOWN and LIFX, and its name is not in the user's list. The '#' on both
        // sides of the name keeps one name from matching inside a longer one. For example, the
        // stored value "#LIFX_HTTP#" contains "LIFX_HTTP" but not "#LIFX#", so disabling LIFX_HTTP
        // leaves LIFX untouched by the user list. A null rt throws NullPointerException on the
        // first equals call. True means the type may be offered. False covers both the fixed
        // exclusions and the user's own choices, with no way to tell which applied.
        return !(
                rt.equals(RemoteType.CHROMECAST) ||
                        rt.equals(RemoteType.BELKIN_WEMO) ||
                        rt.equals(RemoteType.PANASONIC_TV) ||
                        rt.equals(RemoteType.UNKNOWN) ||
                        rt.equals(RemoteType.LIFX) ||
                        disabledWifis.contains("#"+rt.name()+"#")
        );
    }

    /**
     * Base label for any constant that does not supply its own. It equals UNKNOWN's label, so
     * findByNiceFormat("UNKNOWN") returns UNKNOWN, which is declared first, rather than such a
     * constant.
     */
    public String toNiceFormat() {
        return "UNKNOWN";
    }

    /**
     * Fallback id taken from the constant's name. String.hashCode is fixed by the Java
     * specification, so the value is the same on every run, but it can be negative and is not tied
     * to the 99 to 149 range the overrides use.
     */
    public int getServerId() {
        return this.name().hashCode();
    }

    /**
     * Port used by any constant that does not supply its own.
     */
    public int getDefaultPort() {
        return 80;
    }

    /**
     * Returns null for constants without their own factory, as with PANASONIC_TV and BELKIN_WEMO,
     * so callers must check the result before using it.
     */
    public WifiRemote createWifiRemote(Context ctx) { return null; }

    public boolean usuallyRequiresPassword() { return true; } // by default set to 'true'

    /**
     * Reverse lookup from a display label, as produced by toNiceFormat, back to a constant. For
     * example, "roku" returns ROKU because the match ignores case.
     */
    public static RemoteType findByNiceFormat(String remoteType_toNiceFormat) {
        for (RemoteType type : values()) {
            // Constants are scanned in declaration order and the first match wins, so two
            // constants with the same label would make the later one unreachable. A null argument
            // matches nothing, because equalsIgnoreCase returns false for null.
            if (type.toNiceFormat().equalsIgnoreCase(remoteType_toNiceFormat))
                return type;
        }
        // Unlike findByWifiRemote, a failed lookup gives null rather than UNKNOWN, so callers must
        // handle null here.
        return null;
    }

    /**
     * Reverse lookup from a handler object to a constant. It is based only on the handler's class,
     * so constants that share a class collapse to one: every OrviboWifiRemote gives ORVIBO, every
     * LimitlessLedWiFiRemote gives LIMITLESS_LED, and a SamsungTVWifiRemote built by UNKNOWN gives
     * SAMSUNG_TV.
     */
    public static RemoteType findByWifiRemote(WifiRemote wifiRem) {
        // The tests run top to bottom and the first instanceof that holds decides the result, so
        // if one handler class extends another in this chain, the subclass has to appear first.
        // SonyAndroidTvWifiRemote is tested before AndroidTvWifiRemote for this reason. A null
        // argument fails every instanceof test and falls through to UNKNOWN, and PANASONIC_TV and
        // BELKIN_WEMO are never returned.
        return wifiRem instanceof SonosWifiRemote ? SONOS
                : wifiRem instanceof XBMCRemote ? XBMC
                    : wifiRem instanceof BoxeeWiFiRemote ? BOXEE
                        : wifiRem instanceof SamsungTVWifiRemote ? SAMSUNG_TV
                            : wifiRem instanceof VlcWiFiRemote ? VLC
                                : wifiRem instanceof RokuWifiRemote ? ROKU
                                    : wifiRem instanceof LgTvWiFiRemote ? LG_TV
                                        : wifiRem instanceof OnkyoWiFiRemote ? ONKYO
                                            : wifiRem instanceof ITunesWiFiRemote ? ITUNES
                                                : wifiRem instanceof DirecTVWifiRemote ? DIRECTTV
                                                    : wifiRem instanceof PhilipsTvWifiRemote ? PHILIPS_TV
                                                        : wifiRem instanceof PlexWiFiRemote ? PLEX
                                                            : wifiRem instanceof PhilipsHueWiFiRemote ? PHILIPS_HUE
                                                                : wifiRem instanceof LifxWiFiRemote ? LIFX
                                                                    : wifiRem instanceof LimitlessLedWiFiRemote ? LIMITLESS_LED
                                                                        : wifiRem instanceof YamahaWifiRemote ? YAMAHA
                                                                            : wifiRem instanceof MPDWiFiRemote ? MPD
                                                                                : wifiRem instanceof WemoLinkWiFiRemote ? WEMO_LINK
                                                                                    : wifiRem instanceof WemoInsightWiFiRemote ? WEMO_INSIGHT
                                                                                        : wifiRem instanceof WdTvWifiRemote ? WD_LIVE
                                                                                            : wifiRem instanceof FireTvWifiRemote ? FIRE_TV
                                                                                                : wifiRem instanceof DenonWifiRemote ? DENON
                                                                                                    : wifiRem instanceof AmikoWiFiRemote ? AMIKO
                                                                                                        : wifiRem instanceof SharpTvWiFiRemote ? SHARP_TV
                                                                                                            : wifiRem instanceof DenonUpnpWifiRemote ? DENON2014
                                                                                                                : wifiRem instanceof AppleTvWiFiRemote ? APPLE_TV
                                                                                                                    : wifiRem instanceof NestWiFiRemote ? NEST_THERMO
                                                                                                                        : wifiRem instanceof LgOldWifiRemote ? LGTV_OLD
                                                                                                                            : wifiRem instanceof TcpLightsWifiRemote ? TCP_LIGHTS
                                                                                                                                : wifiRem instanceof InsteonWiFiRemote ? INSTEON
                                                                                                                                    : wifiRem instanceof TivoWiFiRemote ? TIVO
                                                                                                                                        : wifiRem instanceof OrviboWifiRemote ? ORVIBO
                                                                                                                                            : wifiRem instanceof SonySmartTvWifiRemote ? SONY_TV
                                                                                                                                                : wifiRem instanceof SonyAndroidTvWifiRemote ? SONY_ANDROID_TV
                                                                                                                                                    : wifiRem instanceof AndroidTvWifiRemote ? ANDROID_TV
                                                                                                                                                        : wifiRem instanceof Systemline7WiFiRemote ? SYSTEMLINE_S7
                                                                                                                                                            : wifiRem instanceof LifxHttpWiFiRemote ? LIFX_HTTP
                                                                                                                                                                : wifiRem instanceof VncClientWifiRemote ? VNC_CLIENT
                                                                                                                                                                    : wifiRem instanceof FreeBoxWifiRemote ? FREEBOX
                                                                                                                                                                        : RemoteType.UNKNOWN;
    }
}
