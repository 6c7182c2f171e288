/*
 * Runs the app's first-run screen: a full-screen activity with a two-page tutorial pager that also
 * starts a background WiFi scanner service and reacts to each device it reports. Each discovery
 * arrives as a broadcast and is de-duplicated by an ip:port@mac_type key. It is then added to a
 * scrolling ticker, either queued or placed in the WiFi list, and may become the one highlighted
 * "tap to control" button. Listed remotes are built from their RemoteType, connected on a
 * low-priority thread, saved on connect while SAVE_REMOTES_ON_CONNECT is true, and sent to a
 * credentials prompt when connecting fails with code 4. Event-bus subscriptions finish token-based
 * logins for two remote kinds, and onDestroy undoes the receiver and bus registration made in
 * onCreate.
 */
package com.cydero.remot;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cydero.remot.analytics.Analytics;
import com.cydero.remot.controller.RemoteManager;
import com.cydero.remot.controller.Utils;
import com.cydero.remot.helpers.WifiRemoteHelper;
import com.cydero.remot.model.IDialogComm;
import com.cydero.remot.model.ir.IRFactory;
import com.cydero.remot.tablet.TabSettings;
import com.cydero.remot.ui.PopupBuilder;
import com.cydero.remot.ui.hscroll.TwoWayAbsListView;
import com.cydero.remot.ui.hscroll.TwoWayGridView;
import com.cydero.remot.ui.material.ColorTheme;
import com.cydero.remot.ui.material.ImageUtils;
import com.cydero.remot.ui.material.UiUtils;
import com.cydero.remot.wifi.OttoBus;
import com.cydero.remot.wifi.RemoteType;
import com.cydero.remot.wifi.WifiRemote;
import com.cydero.remot.wifi.callbacks.OnWifiConnectCallback;
import com.cydero.remot.wifi.insteon.InsteonWiFiRemote;
import com.cydero.remot.wifi.nest.NestWiFiRemote;
import com.cydero.remot.wifi.ottoevents.InsteonAuthComplete;
import com.cydero.remot.wifi.ottoevents.NestAuthComplete;
import com.cydero.remot.wifi.samsungtv.SamsungTVWifiRemote;
import com.cydero.remot.wifi.util.Debug;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Holds view references bound by initViews and the tutorial layout builders, plus discovery state
 * (seen keys, queued remotes, remotes in the list). The broadcast receiver, connect callbacks and
 * bus subscribers all update that shared state, most of it on the main thread.
 */
public class OnBoardingActivity extends BaseActivity {

    // When true, remotes are saved as soon as they connect.
    public static boolean SAVE_REMOTES_ON_CONNECT = true;

    ImageView imgSettings;
    private RelativeLayout mTutScreen1;
    private RelativeLayout mTutScreen2;
    private RelativeLayout mTutScreen3;
    private RelativeLayout mTutScreen4;
    private TextView mTxtTitle;
    private TextView mTxtTitle4;
    private TextView mTxtOtherWifi;
    private TextView mTxtNoWifi;
    private RelativeLayout mParentLayout;

    /**
     * Bound to the main looper, so Runnables posted from addRemoteToUi or from the connecting
     * thread in connectRemote touch views on the UI thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Set to true by addRemoteToUi as soon as any remote is handed to the list, before the posted
     * work checks whether its type is enabled.
     */
    private boolean foundWifiRemotes = false;

    /**
     * Value holder for one discovery. It parks remotes in remotesDiscoveredBeforeUiReady until
     * createTutLayout4 builds the list, and that method reads its package-private fields directly.
     */
    public static class BasicWifiRemoteData {
        String ip;
        String port;
        String macAddress;
        String name;
        RemoteType type;
        String extraData;

        public BasicWifiRemoteData() {
        }

        public BasicWifiRemoteData(String ip, String port, String macAddress, String name, RemoteType type, String extraData) {
            this.ip = ip;
            this.port = port;
            this.macAddress = macAddress;
            this.name = name;
            this.type = type;
            this.extraData = extraData;
        }

        /**
         * Two entries are equal only when all six fields match, with type compared by reference.
         * ip, port, macAddress and name are dereferenced here, so equals expects them to be
         * non-null. extraData may be null, and two nulls count as equal.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            BasicWifiRemoteData that = (BasicWifiRemoteData) o;

            if (!ip.equals(that.ip)) {
                return false;
            }
            if (!port.equals(that.port)) {
                return false;
            }
            if (!macAddress.equals(that.macAddress)) {
                return false;
            }
            if (!name.equals(that.name)) {
                return false;
            }
            if (type != that.type) {
                return false;
            }
            return extraData != null ? extraData.equals(that.extraData) : that.extraData == null;
        }

        /**
         * Folds the same six fields with the usual multiplier of 31, so equal objects hash alike.
         * A null extraData contributes 0; the other four strings and type must be non-null.
         */
        @Override
        public int hashCode() {
            int result = ip.hashCode();
            result = 31 * result + port.hashCode();
            result = 31 * result + macAddress.hashCode();
            result = 31 * result + name.hashCode();
            result = 31 * result + type.hashCode();
            result = 31 * result + (extraData != null ? extraData.hashCode() : 0);
            return result;
        }
    }

    // remotes discovered while the WiFi list is not ready to show them.
    private ArrayList<BasicWifiRemoteData> remotesDiscoveredBeforeUiReady = new ArrayList<>();

    private ViewPager mTutorialPager;
    private LinearLayout mDotsLayout;

    private TextView mOptHasAnyMote;
    private TextView mOptWifi;
    private TextView mOptPurchase;
    private ImageView mOptAnyMoteImage;

    private RelativeLayout tickerContainer;
    private TextView tickerText;

    /**
     * flipIrBrands walks this array in order, one name per flip, and wraps to index 0 after the
     * last. Each entry is trimmed before it is shown, so stray spaces or line breaks around a name
     * do not reach the screen.
     */
    private static final String[] TOP_IR_BRANDS = new String[] {
        "SAMSUNG", "VIZIO", "PANASONIC", "LG", "Roku", "EPSON", "Apple", "iClass", "INSIGNIA", "TOSHIBA", "Onkyo", "Humax",
                "X-Vision", "TCL", "BENQ", "EMERSON", "JVC", "HISENSE", "NEC", "Airtel", "starmax", "DIRECTV", "western digital",
                "Next", "TELEFUNKEN", "GRUNDIG", "Star Sat", "Frigidaire", "DISHNETWORK", "MITSUBISHI", "SCIENTIFIC ATLANTA",
                "AWA", "AccessHD", "VESTEL", "ASTRO", "Verizon", "MIDEA", "Logitech", "Electra", "DAEWOO", "Seiki", "GENERAL",
                "Canon", "Technika", "BEKO", "SAMSAT", "AT&T", "Net Digital", "YAMAHA", "Lasko", "COMCAST/XFINITY", "AOC", "Tiger",
                "Videocon", "Arris", "SUNNY", "BLAUPUNKT", "Changhong", "Newmax", "HARMAN KARDON", "AUX", "ARCELIK", "Haier", "Den",
                "Plex", "D SMART", "LED (GENERAL)", "D-Link", "Carrier", "Smart Technologies", "GENERAL ELECTRIC", "SUPERMAX",
                "Xcruiser", "Yes", "Foxtel", "Hathway", "AMIKO ", "Dell", "Sansui", "Casio", "NIKON", "CCE",
                "Dream Multimedia (Dreambox)", "SKY", "Technisat", "SKYBOX", "ACER", "Canal Plus", "Sylvania", "TATA SKY",
                "Zenith", "Truman", "Oki", "Elco", "Cyfrowy Polsat", "Olevia", "VLC", "Loewe", "Tornado", "COMAG", "O GENERAL",
                "TECHWOOD", "M8 Box", "Indigital", "SUPRA", "CENTURY", "Engel", "Siti Digital", "COBY", "nvidia", "Matricom",
                "Soniq", "Philco", "Komeco", "Sceptre", "astra", "Kenwood", "SEG", "dansat", "TECHNOSAT", "Trust", "Vu PLus",
                "Sharp", "NOW TV", "LUXOR", "Funai", "alpine", "PROMETHEAN", "Celcus", "REGAL", "Kaon", "Alba", "Cisco", "STARCOM",
                "kmc", "Medianet ", "DENON", "DVB", "SANYO", "LED Strip", "istar", "star track", "geant", "NOBLEX", "GoldStar",
                "ACSON", "Mystery", "Orion", "BAUHN", "Viore", "YORK", "Element", "ECHOLINK", "Gigablue", "Honeywell", "TADIRAN",
                "IRIS", "NIKAI", "AIWA", "TECHNICS", "MAG", "Motorola", "Sinotec", "MX", "Galanz", "PDI", "bulsatcom", "shownic",
                "MINIX", "Dstv", "UNITED", "etisalat", "MICROLAB", "Silva Schneider", "FetchTV", "Media", "Pentax", "Rogers",
                "Gadmei", "Arcadyan", "Bell", "Kenmore", "ONIDA", "Hivion", "Aloha breeze", "Qbell", "Numericable", "Micromax",
                "MAGIC LIGHTING", "Pace", "Saba", "Vivitek", "ACOUSTIC SOLUTIONS", "mivar", "SKYWAY", "Evolution", "BPL",
                "Air Kool", "Chigo", "Deka", "Marantz", "stand fan", "Genius", "SFR", "HD BOX", "MEDION", "smartlabs", "Vivo",
                "ARIZER", "cello", "PROSCAN", "KTC", "bbk", "WESTINGHOUSE", "blusens", "Amino", "e-motion", "bluestar", "Jynxbox",
                "Digihome ", "Watson", "White Westinghouse", "Bouygues Telecom", "POLYTRON", "Smart", "Hiremco", "holmes",
                "stargold", "RCA", "Huawei", "Deutsche Telekom", "Mede8er", "Cox Communications", "Asus", "Sony",
                "Galaxy Innovations", "3M", "Amstrad", "Maytag", "AZ America", "SKYWORTH", "ABS", "FRIEDRICH", "OPENBOX",
                "PS3 Toothfairy", "Xiaomi", "ufo", "Telenet", "MBOX", "Digital Stream", "Ok", "Polaroid", "Crafft", "Orton",
                "Opticum", "InFocus", "GENERAL SATELLITE", "VOLTAS", "2Wire", "Elenberg", "kangaroo", "Accell", "Starhub", "Teufel",
                "AC Ryan", "Fujicom", "edifier", "AZbox", "easyone", "Rocketfish", "Oppo Digital", "Lessard", "Orava", "Pioneer",
                "NAD", "Netgem", "Reetech", "Class", "Telus", "LAKES", "Veon", "Osn", "Rotel", "Dyon", "Vivax", "PowerNet",
                "Hyundai", "Sherwood", "Ad Notam", "Videotron", "SIEMENS", "senko", "METRONIC", "POLK AUDIO", "Xoro", "TalkTalk",
                "OCOSMO", "Magnavox", "Kinivo", "Regent", "PEARL", "Durabrand", "UNIONAIRE", "Viasat", "Reliance", "EUROSTAR",
                "VORNADO", "Zon Multimedia", "eurocolor", "VIRGIN MEDIA", "duosat", "Integra", "ComfortStar", "Provision", "Bose",
                "NORDMENDE", "Asahi", "Upstar", "SAUNIER DUVAL", "Patriot", "SENCOR", "Atlanta", "Microsoft", "Springer ", "3Q",
                "TVS", "Elekta", "Wisi", "Walker", "Sun Direct", "Belgacom", "Digicable ", "prifix", "Opentel", "ROLSEN",
                "Whirlpool", "Westpoint", "coship", "Get", "CMX", "IOMEGA", "kelton", "Xtreamer", "ABS-CBN", "vitec", "Meo Box",
                "TVPAD", "General Instrument", "continental edison", "Danby", "Dick Smith", "Singtel", "Hanspree", "Unitymedia",
                "Airfel", "SALORA", "AuraGlow", "Hannspree", "ZYXEL", "Schaub Lorenz", "Teledunya", "Coolstream", "Gorenje",
                "TrueVisions", "Airwell", "Broksonic", "Fedders", "Devant", "Kogan", "CREATIVE", "CHINAVASION", "Cristor",
                "MOVISTAR ", "AEG", "HP", "Roadstar", "DYSON", "CONSUL", "Megasat", "Trimax", "Baird", "JADOO", "Emtec", "TViX",
                "IRT", "BIONAIRE", "Sinclair ", "QMAX", "Inverto", "Pivos", "Baff", "Baymak", "universum", "Amazon", "Maxent",
                "saga", "Astar", "IHome", "Dion", "ZAAPTV", "LogiSat", "BoxLight", "NOVA", "Intek", "DUAL", "Admiral", "Arion",
                "Cambridge Audio", "GENERIC", "Varilight", "RIELLO", "Palsonic", "MAXELL", "Electrolux", "Google", "Telstra",
                "Goodmans", "Neo", "Edision", "NETA", "Fortech Star", "Strong", "Aermec", "JAC", "elmo", "PEL", "VIEWSONIC",
                "Techno Trend", "Metz", "keysmart", "Hanseatic", "GoSat", "M7", "Telestar", "Swisscom", "China", "Voo", "WIWA",
                "Medialink", "AUVISIO", "GENERAL CLIMATE", "Delta", "RICOH", "gree", "Rebox", "Rinnai", "Golden Interstar", "Free",
                "jameson", "F&D", "eGreat", "Telesystem", "DBox", "iP4.tv", "Audioengine ", "Vimawind", "LaCie", "Jax", "Akai",
                "Sonicview", "Popcorn Hour", "Autovox", "ASROCK", "Hualing", "AFFINITY", "SOLEUSAIR", "Proview", "Logik",
                "Venturer", "TRONSMART", "SAB", "vortex", "Multitech", "Digiquest", "ILIVE", "Memorex", "HomeWorx", "Protek",
                "Echostar", "Rank Arena", "Digitalbox", "Schwaiger", "TRANE", "Laser", "ICONE", "Ballu ", "Homecast", "Vodafone",
                "Airties", "dawlance", "Prima", "ilink", "Sirius", "Orbitsound", "Vision", "Altec Lansing", "Fosmon", "CELESTIAL",
                "Ario", "BTVision", "KDK", "KLIPSCH", "KATHREIN", "Satellite Electronic", "FLUID", "Digital Galaxy", "Tatung",
                "LIFX", "Prosonic", "Pilot", "PELONIS", "MATSUI", "AzClass", "luna", "Sumvision", "CHING HAI", "Optibox",
                "GOLD LINE", "eltex", "FINLUX", "Dune", "ODYS", "FUJIFILM", "Zehnder", "Fanco ", "Recco", "Sagem", "Tele_System",
                "Amcor", "Skymaster", "Dvico", "Mecer", "FOX", "I SYMPHONY", "Vigica", "MaxDigital", "Shov", "Dynex", "Linx",
                "Zotac", "THES", "Idylis", "OLYMPUS", "I-JOY", "Austar", "Winix", "4Geek", "ZTE", "Starlite", "MANTA",
                "Foehn&hirsch", "Ortek", "DMTech", "Duraflame", "GENEVA", "amana", "ROCKCHIP", "Teac", "Vantage", "EVOLVE",
                "Nakamichi", "Aftron", "Tealight Candle LED", "Octagon", "Classic Flame", "Lifesmart", "Crypto", "Q Media",
                "Digi", "National", "TECO", "Argos", "Curtis International", "CONIA", "Audio Control", "kenstar", "Sandstrom ",
                "j-tech", "UMC", "Pyle", "Hiteker", "Sabrent", "Daly star", "Cables To Go", "Miraclebox", "Okano", "Pansat",
                "Technomate", "Ilo", "AMI", "eRod", "Liesegang", "barco", "opensat", "Neoclima", "etekcity", "Envision",
                "Accuscreen", "JB Media", "Digixstream", "Philips", "Echolite", "Moon Candles", "KWorld", "Enseo", "Vistron",
                "BLACKBOX", "Black&Decker", "Alaska", "Dgtec", "OPTOMA", "MCQUAY", "Xtrend", "Fisher", "cielo", "Christie", "Mirai",
                "Advance", "INTEX", "BigAssFans", "KOLIN", "Tgm  ", "ZASS", "Smart TV", "Klikaanklikuit", "Cyberhome", "pensonic",
                "Erisson", "Sonyqer", "GOLDMASTER", "Nyko", "NOKIA", "Id-Sat", "einhell", "KDLINKS", "Sonic Gear", "Innova", "Onix",
                "Electron", "SHOW BOX", "3view", "MAGICTV", "Sagemcom", "POLARIS", "climate keeper", "Crown", "I-Set", "Dantax",
                "Botech", "ENTONE", "Symphony", "Bell Aliant", "EI8HT", "Breeze", "DEX", "Shaw", "Symphonic", "Acco Nobo", "Energy ",
                "Boca", "Yuxing", "DSE", "Ligawo", "Sungoo", "CHALLENGE", "Alice Tv", "Proxima", "Wings", "Zvox", "Best Buy",
                "Myria", "SilverCrest", "DREAMLINK", "Celexon", "OSAKA\n", "TURBO", "Aiko", "Viewpia", "Delphi", "Aston", "Lenco",
                "Cube Revo", "RADIOSHACK", "Ozeri", "Western Digita", "LUTRON", "Apex", "Topfield", "Polycom", "HENSON", "Portta",
                "Xm", "Beholder", "KELVINATOR", "MVision", "Akord", "Powerpac", "Kaiser Baas", "Argo", "Handan", "Box Office",
                "globalstar", "Ferguson", "TRUTECH", "Multichoice", "AirChill", "GE", "Darbee", "BOSTON ACOUSTICS", "AUDIOSONIC",
                "Koscom", "VOXSON", "X10", "Sven", "Family", "Sigmac", "AGAiT", "SWEDX", "Matrix", "Avanit", "Wayteq", "Infinity",
                "SLING MEDIA", "Izumi", "DENVER", "SONA", "wansa", "BG", "Bosch ", "PINELL", "IRobot", "ICONBIT", "Toyota ", "He@d",
                "Elta", "Measy", "Golden Media", "hokkaido", "Seagate", "HIYASU", "Altibox", "Jedi", "Woxter", "MONSTER", "Northair",
                "InnoHit", "CGV", "Netgear", "Shinco", "Himedia", "Intertechno", "Sitronics", "TECHNICOLOR", "Auvio", "Radix",
                "Teknika", "Central Air", "THERMALTAKE", "F&u", "BOWERS & WILKINS", "MT LOGIC", "Smartech", "Eminent", "Heller",
                "Mistral", "Digitron", "Omega", "telecom ", "Elit", "coolexpert", "JBL", "OSRAM", "Disney", "CIGNAL",
                "OLIMPIA SPLENDID", "EVERNAL", "DK Digital", "DANTEX", "Velodyne", "EnjoyGadgets", "Daiku", "Suzuki", "zamil",
                "alpha ", "DiVinci", "velux", "Electrohome", "DeLonghi", "Uppleva", "T+A", "Dizipia", "Hama", "Gospell", "KHiND",
                "Fuba", "Tocom", "Faval", "Go Video", "Digital Cable Adapter", "Power Acoustik", "lego", "Clint", "Christie Digital",
                "Swann Security", "Casalux", "Seville Classics", "Fujitsu", "Tivo", "Garrison", "Advent", "DVDO", "Beyonwiz",
                "Chamberlain", "Sampo", "Cyrus", "Nexxtech", "Anthem", "QNAP", "Digital Projection", "Mybox", "Euro Uno", "OLIN",
                "PEAQ", "Arctic Circle", "Sunia", "PLUS", "iView", "SANGEAN", "Denstar", "euromax", "Spiderbox", "RIF6", "Konka",
                "I-Can", "JENSEN", "GPX", "IOGEAR", "Naim", "xomax", "Lenoxx", "NET LINE", "Dimplex", "Clarke-Tech", "SHINELCO",
                "SimpleAudio", "Monoprice", "palcom", "Sabro ", "Aon", "HIRSCHMANN", "Tivoli Audio", "Mustek", "CARE", "Atoll",
                "ViewHD", "Ziggo", "Rowenta", "Napoleon", "MASCOM", "Canal Digital", "Sunfire", "Algolith", "Mediacom", "AVERMEDIA",
                "HB MULTIMEDIA", "Terratec", "Atemio ", "Avtex", "KORAX", "Arcon", "One For All", "Blade", "DI-Way", "Conrac", "bmw",
                "Audiolab", "argosy", "DVD2000", "Airolite", "Insteon", "Encore", "Gigabox", "SuperFan", "FINNSAT", "Geniatech",
                "Wyrestorm", "FTE Maximal", "COMFORT-AIRE", "Atlona", "Helios", "TERRIS", "CYTAVISION", "Genesis", "AlfaView",
                "Elite Screens", "MasterFlame ", "MAJESTIC", "Optimus", "Muvid", "Digitrex", "Indovision", "Real Box TV", "sigma",
                "Sansonic", "Lakewood ", "Aten", "Onyx", "Adesso", "Noki", "Brite-View", "Speakercraft", "ROTH", "MAXTOR", "Koss",
                "Panavox", "Channel Master", "KLH", "Lloyd", "Dre Beats", "Digiturk", "chimney free", "EXCELLENT", "Starview",
                "Q-See", "TVonics", "Somfy", "COOPER AND HUNTER", "FUSION", "Elba", "WBOX", "Tivax", "Dr. HD", "sensei", "X-site",
                "Fantasia", "OK.", "Vincent", "LogiLink", "Zune", "TV One", "NEW LINE", "Apacer", "Mobil Air", "BigBen", "OpenHour",
                "Innovative Technology", "Digiline", "KEF", "BlueDiamond", "KTV", "Arcam", "Redline", "Rega", "Clarion", "Eiki",
                "Limesat", "Antik", "Outlaw Audio", "Duracraft", "warm light", "Audiovox", "HCT", "Lorex", "ProBox", "Maximum",
                "International Receiver Company", "PREMIERE", "Bytecc", "LexuzBox", "Craig", "Cardiff AIR", "Galaxis", "Psyclone",
                "Commercial Electric", "Astone", "Synaps", "Intertek", "NOVATRON", "Platinium", "XAVI", "MUSKOKA", "Peachtree Audio",
                "Technocom", "Paulmann", "B Tech", "Twister Heating ", "Windchaser", "hi cool", "Impact Acoustics", "Electronics",
                "Gear4", "Cytron", "Cosmosat", "Pauxis", "Merten", "Spherex", "INLINE"
    };

    /**
     * Parent of one row per listed remote. It stays null until createTutLayout4 inflates its
     * screen, and onWifiRemoteDiscovered, displayListWifiRem and the connect callbacks all treat
     * null as "list not ready".
     */
    private LinearLayout mLayoutWifiList;
    private ScrollView mLayoutScrollWifiList;
    private View buttonAddRemote;
    /**
     * Created in onCreate and used to verify and save a remote once it connects, or immediately
     * for the token-based kinds in promptForCredentials.
     */
    private WifiRemoteHelper helper;

    /**
     * Kept in a field so onDestroy can unregister the same instance that onCreate registered.
     */
    private BroadcastReceiver wifiRemoteDiscoveredReceiver;

    /**
     * Logos for the endless grid in createTutLayout1. Its adapter indexes this array with position
     * modulo the array length, so entries can be added or removed without touching anything else.
     */
    public final int[] WIFI_LOGOS = {
            R.drawable.logo_wemo,
            R.drawable.logo_roku,
            R.drawable.logo_yamaha,
            R.drawable.logo_itunes,
            R.drawable.logo_onkyo,
            R.drawable.logo_plex,
            R.drawable.logo_samsung_smarttv,
            R.drawable.logo_sonos,
            R.drawable.logo_denon,
            R.drawable.logo_directv,
            R.drawable.logo_freebox,
            R.drawable.logo_firetv,
            R.drawable.logo_hue,
            R.drawable.logo_kodi,
            R.drawable.logo_lg,
            R.drawable.logo_lifx,
            R.drawable.logo_vlc,
            R.drawable.logo_boxee,
            R.drawable.logo_nest,
            R.drawable.logo_limitless_led,

            R.drawable.logo_tcp,
            R.drawable.logo_sharp,
            R.drawable.logo_orvibo,
            R.drawable.logo_sony,
            R.drawable.logo_android_tv, R.drawable.logo_tivo, R.drawable.logo_wd
    };

    /**
     * Keys are built in onWifiRemoteDiscovered. Only the presence of a key matters: the stored
     * value is always true, and no key is ever removed, so a device is handled once per activity
     * instance.
     */
    private HashMap<String, Boolean> foundRemotes = new HashMap<>();

    /**
     * Grows by one sentence per new discovery and is never shortened, so the ticker always shows
     * every find made so far.
     */
    String foundRemotesText = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before initViews calls setContentView, because Android rejects window feature
        // requests once content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setHasActionBar(false);

        // initViews binds the pager, ticker and option views and attaches the adapter.
        // createTutLayout1 then inflates the first tutorial page, which the adapter returns for
        // position 0.
        initViews();
        //The one that's visible now

        mTutScreen1 = (RelativeLayout) createTutLayout1();

        //Initiate Wifi Service
        helper = new WifiRemoteHelper(this);
        // Stopped through WifiScannerService.stopScannerService in onDestroy and on the paths that
        // open the remote or search screens.
        Intent wifiScanner = new Intent(this, WifiScannerService.class);
        startService(wifiScanner);
        // Registers this activity's @Subscribe handlers, authNestComplete and authInsteonComplete.
        // The registration is paired with OttoBus.unregister in onDestroy.
        OttoBus.register(this);

        // Register a broadcast receiver to receive the remotes discovered by the scanner service.
        wifiRemoteDiscoveredReceiver = new BroadcastReceiver() {
            // Copies the intent extras into onWifiRemoteDiscovered. Any exception from a malformed
            // broadcast is caught and only printed, so one bad delivery does not crash the screen.
            // For example, a missing remote_type makes type.name() throw on null.
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    onWifiRemoteDiscovered(intent.getStringExtra("ip"),
                            intent.getStringExtra("port"),
                            intent.getStringExtra("mac"),
                            intent.getStringExtra("name"),
                            (RemoteType) intent.getSerializableExtra("remote_type"),
                            intent.getStringExtra("extra_data"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.cydero.remot.wifiscanner.ACTION_REMOTE_DISCOVERED");
        // Because a broadcast permission is passed, Android delivers only those
        // ACTION_REMOTE_DISCOVERED broadcasts whose sender holds that permission. A null scheduler
        // means onReceive runs on the main thread.
        registerReceiver(wifiRemoteDiscoveredReceiver, filter, "com.cydero.remo.permission.WIFI_DISCOVERY", null);

        // ask the wifi service to deliver remotes it has.
        sendBroadcast(new Intent("com.cydero.remot.wifiscanner.ACTION_DELIVER_REMOTES"));

    }

    /**
     * Worked key: ip A, port 55000, mac M and type SAMSUNG_TV give "A:55000@M_SAMSUNG_TV". The
     * name and extraData are not part of the key, so the same device reported again under another
     * name is ignored. The same address reported with a different type counts as a new remote.
     */
    public void onWifiRemoteDiscovered(String ip, String port, String macAddress, String name, final RemoteType type, String extraData) {

        String wifiRemoteId = ip + ":" + port + "@" + macAddress + "_" + type.name();
        if (foundRemotes.containsKey(wifiRemoteId)) {
            //Ignore device already displayed
            return;
        } else {
            foundRemotes.put(wifiRemoteId, true);
        }
        // A non-null list means createTutLayout4 has already run. Before that, the remote is
        // parked and added later by that method's flush loop.
        if (mLayoutWifiList != null) {
            // UI is ready therefore process remote.
            addRemoteToUi(ip, port, macAddress, name, type, extraData);
        } else {
            // shelf remote until the UI is ready to display.
            BasicWifiRemoteData rmt = new BasicWifiRemoteData(ip, port, macAddress, name, type, extraData);
            remotesDiscoveredBeforeUiReady.add(rmt);
        }

        // The ticker lives in the activity layout bound by initViews, so it updates even when the
        // row itself is only queued. setSelected(true) is what lets a TextView marquee scroll when
        // its layout asks for one.
        tickerContainer.setVisibility(View.VISIBLE);
        // The long run of trailing spaces keeps consecutive entries apart in the scrolling text.
        foundRemotesText += name + " found on your WiFi network              ";

        tickerText.setText(foundRemotesText);
        tickerText.setSelected(true);

        // The first discovery gets the big button. A later one replaces it only when the shown
        // type usually requires a password and the new one does not. Trace: find 1 has
        // usuallyRequiresPassword() true and find 2 has false, so the button is rebuilt for find
        // 2. After that, no later find can replace it, because the shown type no longer needs a
        // password.
        if (previouslyFoundRemote == null) {
            showBigWifiButton(ip, port, macAddress, name, type, extraData);
        } else if (previouslyFoundRemote.usuallyRequiresPassword() && !type.usuallyRequiresPassword()) {
            //If the remote does not need a password, and the previous one did, show this one
            showBigWifiButton(ip, port, macAddress, name, type, extraData);
        }

    }

    /**
     * Type currently behind the big button. It is null until the first discovery and is set by
     * showBigWifiButton before the delayed work runs.
     */
    RemoteType previouslyFoundRemote = null;

    /**
     * The type is recorded at once, so a second discovery inside the 1000 ms delay is already
     * compared against it in onWifiRemoteDiscovered. The delayed Runnable builds a fresh
     * WifiRemote, separate from the one created for the list row. Integer.parseInt throws
     * NumberFormatException if port is not numeric.
     */
    private void showBigWifiButton(String ip, String port, String macAddress, String name, final RemoteType type, String extraData) {
        previouslyFoundRemote = type;
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                final WifiRemote wifiRemote = type.createWifiRemote(OnBoardingActivity.this);
                wifiRemote.setIpAddress(ip);
                wifiRemote.setPort(Integer.parseInt(port));
                wifiRemote.setMacAddress(macAddress);
                wifiRemote.setName(name);
                wifiRemote.setExtraData(extraData);

                // A Samsung TV is connected before it is offered. The button appears on success,
                // or on a failure with a non-zero reason; reason 0 leaves it hidden. connectRemote
                // uses the same code 0 to drop a Samsung row from the list.
                if (type == RemoteType.SAMSUNG_TV) {
                    wifiRemote.connect(new OnWifiConnectCallback() {
                        @Override
                        public void onDeviceConnected() {
                            displayBigWifiButton(wifiRemote, type, name);
                        }

                        @Override
                        public void onConnectFailed(int reason) {
                            if (reason != 0) {
                                displayBigWifiButton(wifiRemote, type, name);
                            }
                        }
                    });
                } else {
                    displayBigWifiButton(wifiRemote, type, name);
                }
            }
        }, 1000);

    }

    /**
     * Hides the subtitle and logo grid and shows the discovered remote's logo and label instead.
     * The click listener is replaced on every call, so a tap connects only the most recently shown
     * remote, through connectRemote and its save-on-connect path.
     */
    private void displayBigWifiButton(final WifiRemote wifiRemote, final RemoteType type, String name) {
        buttonAddRemote.setVisibility(View.VISIBLE);
        mTutScreen1.findViewById(R.id.txt_wifi_subtitle).setVisibility(View.GONE);
        mTutScreen1.findViewById(R.id.layout_logos).setVisibility(View.GONE);

        TextView wifidiscoveredtext = (TextView) mTutScreen1.findViewById(R.id.wifi_discovered_text);
        // If toNiceFormat() returns T and the name is Den, the label reads "Tap to control your",
        // then a line break, then "T - Den".
        wifidiscoveredtext.setText("Tap to control your\n" + type.toNiceFormat() + " - " + name);
        ImageView wifiDiscoveredLogo = (ImageView) mTutScreen1.findViewById(R.id.wifi_discovered_logo);
        wifiDiscoveredLogo.setImageResource(ImageUtils.getLogoForWifiRemote(type));

        Analytics.sendAppEvent("auto", "onboarding", "show_wifi_button", type.name(), name, "", "");

        buttonAddRemote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.sendAppEvent("user", "onboarding", "click_wifi_button", type.name(), type.name(), "", "");
                connectRemote(wifiRemote, type);
            }
        });
        // A 500 ms fade from full to half opacity, repeated forever in REVERSE mode, so the button
        // pulses 1 to 0.5 and back once every second until another animation replaces it.
        AlphaAnimation anim = new AlphaAnimation(1f, 0.5f);
        anim.setDuration(500);
        anim.setInterpolator(new AccelerateDecelerateInterpolator());
        anim.setRepeatCount(Animation.INFINITE);
        anim.setRepeatMode(Animation.REVERSE);
        buttonAddRemote.startAnimation(anim);
    }

    /**
     * Inflates the activity layout, applies fonts, and wires the option buttons. It then adds two
     * page dots, attaches the pager and its page listener, and schedules flipAnyMote five seconds
     * later.
     */
    private void initViews() {
        setContentView(R.layout.onboard_layout_activity);
        mParentLayout = (RelativeLayout) findViewById(R.id.parent_layout);
        tickerContainer = (RelativeLayout) findViewById(R.id.ticker_container);
        mDotsLayout = (LinearLayout) findViewById(R.id.layout_dots);
        mTutorialPager = (ViewPager) findViewById(R.id.viewpager);
        mOptHasAnyMote = (TextView) findViewById(R.id.opt_already_has);

        mOptPurchase = (TextView) findViewById(R.id.opt_purchase);
        mOptWifi = (TextView) findViewById(R.id.opt_continue_wifi);
        mOptAnyMoteImage = (ImageView) findViewById(R.id.opt_anymote_image);

        tickerText = (TextView) findViewById(R.id.ticker_text);
        tickerText.setTypeface(FONT_THIN);

        mOptPurchase.setTypeface(FONT_BOLD);
        mOptHasAnyMote.setTypeface(FONT_REGULAR);
        mOptWifi.setTypeface(FONT_REGULAR);

        mOptWifi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // With at least one "default" remote saved, this opens the remote screen and
                // finishes onboarding. Otherwise it opens Search in WiFi mode, flagged as coming
                // from onboarding, and leaves this activity on the back stack.
                if (RemoteManager.getRemotesByKind("default").size() > 0) {
                    Intent i = new Intent(OnBoardingActivity.this, RemoteActivity.getIntentClass(OnBoardingActivity.this));
                    startActivity(i);
                    WifiScannerService.stopScannerService(OnBoardingActivity.this);
                    finish();
                } else {
                    Intent wifiRemotesScreen = new Intent(OnBoardingActivity.this, Search.class);
                    wifiRemotesScreen.putExtra(Search.EXTRA_WIFI, Search.EXTRA_WIFI);
                    wifiRemotesScreen.putExtra(Search.FROM_ONBOARDING, Search.FROM_ONBOARDING);
                    WifiScannerService.stopScannerService(OnBoardingActivity.this);
                    startActivity(wifiRemotesScreen);
                }

            }
        });
        mOptPurchase.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hands the purchase page to whichever app handles ACTION_VIEW. The image listener
                // below opens the same address.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://www.shop.example/buy.php"));
                startActivity(intent);
            }
        });

        mOptAnyMoteImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://www.shop.example/buy.php"));
                startActivity(intent);
            }
        });
        // Html.fromHtml turns the <br> into a real line break inside the option text.
        mOptHasAnyMote.setText(Html.fromHtml("I have an<br>AnyMote Home"));

        // Two dots, matching getCount() in PagerViewAdapter and the loop bound in redrawDots;
        // changing the page count means changing all three together.
        for (int i = 0; i < 2; i++)
            mDotsLayout.addView(createDot());

        // The first dot starts highlighted because the pager opens on page 0 and redrawDots has
        // not run yet.
        mDotsLayout.getChildAt(0).setBackgroundDrawable(getResources().getDrawable(R.drawable.pager_dot_white));

        mTutorialPager.setAdapter(new PagerViewAdapter());
        // With only two pages and an offscreen limit of 2, both pages stay attached, which is
        // consistent with the empty destroyItem below.
        mTutorialPager.setOffscreenPageLimit(2);
        mTutorialPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            // Hides the dots on index 3 and fades them while scrolling away from index 2, using
            // alpha 1 - positionOffset. Halfway through the scroll (offset 0.5) gives an alpha of
            // 0.5.
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                if (position == 3) {
                    mDotsLayout.setVisibility(View.INVISIBLE);
                } else {
                    mDotsLayout.setVisibility(View.VISIBLE);
                }
                if (position == 2) {
                    mDotsLayout.setAlpha(1 - positionOffset);
                }

            }

            // Reports the reached page to analytics, then moves the dot highlight. For indexes 3
            // and 2 it also switches which option text is visible.
            @Override
            public void onPageSelected(int position) {

                Analytics.sendUserEvent("onboarding", "viewpager", "page reached", position + "", "", "", "");

                Debug.d("ONBOARDING -> ON PAGE SELECTED " + position);

                redrawDots(position);

                if (position == 3) {
                    // The label changes only when saved "default" remotes exist; the mOptWifi
                    // click handler makes the same check to decide where to go.
                    if (RemoteManager.getRemotesByKind("default").size() > 0) {
                        mOptWifi.setText("Show me the WIFI Remotes");
                    }
                    mOptWifi.setVisibility(View.VISIBLE);
                    mOptHasAnyMote.setVisibility(View.GONE);
                }
                if (position == 2) {
                    mOptWifi.setVisibility(View.GONE);
                    mOptHasAnyMote.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Tints the white artwork with the theme's screen background color, so the image matches
        // the current theme.
        mOptAnyMoteImage.setImageDrawable(ImageUtils.getColoredDrawable(this, R.drawable.anymote_white, ColorTheme.getDefault().getScreenBgColor()));

        h.postDelayed(new Runnable() {

            @Override
            public void run() {
                flipAnyMote();
            }
        }, 5000);

        mOptHasAnyMote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 100. onActivityResult checks neither the request nor the result
                // code, only whether any IR source exists afterwards.
                startActivityForResult(AddIrBlasterActivity.getIntent(OnBoardingActivity.this), 100);
            }
        });
        mOptHasAnyMote.setClickable(true);

    }

    /**
     * A two-stage card flip. First the image's width shrinks from 1 to 0 over 500 ms around its
     * horizontal centre; then the image is hidden and the purchase text grows from 0 to 1 around
     * its own centre. Float pivots here are absolute pixels read at call time: a 200 px wide image
     * pivots at x 100, while a width of 0 pivots at the left edge.
     */
    private void flipAnyMote() {
        ScaleAnimation scale = new ScaleAnimation(1f, 0f, 1f, 1f, mOptAnyMoteImage.getWidth() / 2, 0f);
        scale.setDuration(500);
        scale.setInterpolator(new AccelerateDecelerateInterpolator());
        scale.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mOptAnyMoteImage.setVisibility(View.INVISIBLE);
                ScaleAnimation scale = new ScaleAnimation(0f, 1f, 1f, 1f, mOptPurchase.getWidth() / 2, 0f);
                scale.setDuration(500);
                scale.setInterpolator(new AccelerateDecelerateInterpolator());
                scale.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                        // The purchase text becomes visible only when its grow animation starts,
                        // so it never shows at full width before the flip.
                        mOptPurchase.setVisibility(View.VISIBLE);

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                    }
                });
                mOptPurchase.startAnimation(scale);

            }
        });
        mOptAnyMoteImage.startAnimation(scale);

    }

    /**
     * Sizes pass through ApplicationContext.toPx: 10 on each side and a margin of 3 all round, so
     * neighbouring dots sit 16 of those units apart centre to centre.
     */
    private ImageView createDot() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ApplicationContext.toPx(10), ApplicationContext.toPx(10));
        int margin = ApplicationContext.toPx(3);
        params.setMargins(margin, margin, margin, margin);
        ImageView dot = new ImageView(OnBoardingActivity.this);
        dot.setLayoutParams(params);
        dot.setBackgroundDrawable(ImageUtils.getColoredDrawable(this, R.drawable.pager_dot_black, Color.LTGRAY));
        return dot;
    }

    /**
     * Only indexes 0 and 1 are painted: the selected one white, the other a light-grey tint of the
     * black drawable. Any other position leaves both dots grey.
     */
    private void redrawDots(int positionDotOn) {
        Log.d("POSITION ", positionDotOn + "");

        for (int i = 0; i < 2; i++) {
            if (positionDotOn == i) {
                mDotsLayout.getChildAt(i).setBackgroundDrawable(getResources().getDrawable(R.drawable.pager_dot_white));
            } else {
                mDotsLayout.getChildAt(i).setBackgroundDrawable(ImageUtils.getColoredDrawable(this, R.drawable.pager_dot_black, Color.LTGRAY));
            }
        }

    }

    /**
     * Page 0 returns the prebuilt mTutScreen1. Page 1 inflates a fresh screen-three layout through
     * createTutLayout3 each time it is instantiated. Any other position returns null. destroyItem
     * does nothing, so pages are never removed from the pager.
     */
    private class PagerViewAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public Object instantiateItem(ViewGroup collection, int position) {
            RelativeLayout layout = null;
            if (position == 0) {
                collection.addView(mTutScreen1);
                return mTutScreen1;
            } else if (position == 1) {
                mTutScreen3 = (RelativeLayout) createTutLayout3();
                collection.addView(mTutScreen3);
                return mTutScreen3;
            }

            return layout;
        }

        @Override
        public void destroyItem(View container, int position, Object object) {

        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page view is also its own key object, so a reference comparison is enough.
            return view == object;
        }

    }

    /**
     * Inflates the first tutorial page and assigns it to mTutScreen1 as well as returning it. It
     * wires the settings button (tablet or phone screen), styles the infrared notice, starts the
     * endless logo grid, tints the edge shadows, and makes the brand subtitle flip on tap.
     */
    private View createTutLayout1() {
        mTutScreen1 = (RelativeLayout) getLayoutInflater().inflate(R.layout.onboard_screen1, null);

        imgSettings = (ImageView) mTutScreen1.findViewById(R.id.img_settings);
        imgSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent settingsScreen = new Intent(OnBoardingActivity.this, Settings.class);
                if (isTablet()) {
                    settingsScreen = new Intent(OnBoardingActivity.this, TabSettings.class);
                }
                settingsScreen.putExtra(Settings.INTENT_SETTINGS, Settings.SETTINGS_ONBOARD);
                startActivity(settingsScreen);
            }
        });

        mTxtTitle = (TextView) mTutScreen1.findViewById(R.id.txt_title);
        mTxtTitle.setTypeface(FONT_MEDIUM);

        buttonAddRemote = mTutScreen1.findViewById(R.id.button_add_remote);

        TextView manyOtherIRSubtitle = (TextView) mTutScreen1.findViewById(R.id.txt_manyother_subtitle);
        manyOtherIRSubtitle.setTypeface(FONT_BOLD);

        TextView irSubtitle = (TextView) mTutScreen1.findViewById(R.id.txt_anymote_subtitle);
        irSubtitle.setTypeface(FONT_REGULAR);
        irSubtitle.setText(R.string.no_infrared_blaster_message);

        // setElevation exists only from API 21. On older devices the call throws
        // NoSuchMethodError, which is caught so the notice simply has no shadow.
        try {
            irSubtitle.setElevation(ApplicationContext.toPx(8));
        } catch (NoSuchMethodError e) {

        }
        irSubtitle.setTextColor(Color.WHITE);
        irSubtitle.setGravity(Gravity.CENTER);
        irSubtitle.setBackgroundColor(UiUtils.setAlpha(Color.BLACK, 80));
        irSubtitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.yellow_triangle, 0, 0, 0);
        int pad = ApplicationContext.toPx(5);
        irSubtitle.setPadding(pad, pad, pad, pad);
        ((TextView) mTutScreen1.findViewById(R.id.txt_wifi_subtitle)).setTypeface(FONT_THIN);
        ((TextView) mTutScreen1.findViewById(R.id.txt_wifi_subtitle)).setText(Html.fromHtml("Control all your <big>WiFi</big> devices"));

        TwoWayGridView grid = (TwoWayGridView) mTutScreen1.findViewById(R.id.wifiLogoGrid);

        // An effectively endless adapter: the count is Integer.MAX_VALUE and each position maps
        // onto WIFI_LOGOS. getItem and getItemId return placeholders.
        BaseAdapter adapter = new BaseAdapter() {

            @Override
            public int getCount() {
                return Integer.MAX_VALUE;
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Worked case: WIFI_LOGOS has 27 entries, so the starting position 1073741823
                // gives 1073741823 % 27 = 18, and the first visible cell shows logo index 18. A
                // recycled view is reused as is, and only new views get layout params and a scale
                // type.
                int i = position % WIFI_LOGOS.length;
                ImageView imageView;
                if (convertView == null) {
                    imageView = new ImageView(OnBoardingActivity.this);
                    int widthSize = ApplicationContext.toPx(50);
                    int heightSize = ApplicationContext.toPx(30);
                    imageView.setLayoutParams(new TwoWayAbsListView.LayoutParams(widthSize, heightSize));
                    imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                } else {
                    imageView = (ImageView) convertView;
                }
                imageView.setImageResource(WIFI_LOGOS[i]);
                return imageView;
            }
        };
        grid.setAdapter(adapter);
        // 1073741823 is Integer.MAX_VALUE / 2, so the grid starts in the middle of its range and
        // can scroll a very long way in either direction before reaching an end.
        grid.setSelection(1073741823);
        if (isTablet()) {
            // Tablets get a 2 by 6 grid; phones keep whatever the layout defines.
            grid.setNumRows(2);
            grid.setNumColumns(6);
        }
        grid.smoothScrollBy(10000, 240000);

        // createTutLayout4 computes the same tint for its shade, so both must change together to
        // keep the screens matching. SRC_ATOP keeps each drawable's alpha and replaces its color.
        int shadowColor = UiUtils.darkenColor(Color.parseColor("#65B4CC"), 20);

        Drawable leftDr = getResources().getDrawable(R.drawable.onboarding_scroll_shadow_left);
        leftDr.setColorFilter(shadowColor, PorterDuff.Mode.SRC_ATOP);
        Drawable rightDr = getResources().getDrawable(R.drawable.onboarding_scroll_shadow_right);
        rightDr.setColorFilter(shadowColor, PorterDuff.Mode.SRC_ATOP);

        mTutScreen1.findViewById(R.id.shadow_left).setBackgroundDrawable(leftDr);
        mTutScreen1.findViewById(R.id.shadow_right).setBackgroundDrawable(rightDr);
        // Every tap calls flipIrBrands with a new listener, which starts again from the first
        // brand name.
        manyOtherIRSubtitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                flipIrBrands((TextView) v);
            }
        });

        return mTutScreen1;
    }

    /**
     * The text's height scales from 1 to 0 over 300 ms and, with one REVERSE repeat, back to 1.
     * onAnimationRepeat swaps the text while it is flat, and onAnimationEnd restarts the same
     * animation 300 ms later. That shows a new brand roughly every 900 ms (300 + 300 + 300). The
     * pivot is x 1 px and half the height at call time.
     */
    private void flipIrBrands(final TextView tv) {
        ScaleAnimation anim = new ScaleAnimation(1f, 1f, 1f, 0f, 1f, tv.getHeight() / 2);
        final Animation.AnimationListener listener = new Animation.AnimationListener() {
            // Index of the next name to show. It belongs to this listener, so each call of
            // flipIrBrands starts from the beginning.
            int currentIrBrandPosition = 0;
            int numRepeat = 0;

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                try {
                    // Stops the loop once the activity is destroyed. isDestroyed() exists only
                    // from API 17; on older devices the call throws, the error is swallowed, and
                    // the loop keeps running.
                    if (isDestroyed()) return;
                } catch (Exception | Error e) {
                    // Not available in older devices
                }
                h.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        tv.startAnimation(anim);
                    }
                }, 300);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                // Shows the current index, then advances it. With n names, after index n-1 is
                // shown the position becomes n, which is greater than n-1, so it resets to 0.
                tv.setText(TOP_IR_BRANDS[currentIrBrandPosition++].trim());

                if (currentIrBrandPosition > TOP_IR_BRANDS.length - 1) {
                    currentIrBrandPosition = 0;
                }
            }
        };
        anim.setRepeatCount(1);
        anim.setRepeatMode(Animation.REVERSE);
        anim.setDuration(300);
        anim.setAnimationListener(listener);
        tv.startAnimation(anim);
    }

    /**
     * Inflates the second tutorial layout and sets thin fonts on its title and subtitle.
     */
    private View createTutLayout2() {
        mTutScreen2 = (RelativeLayout) getLayoutInflater().inflate(R.layout.onboard_screen2, null);
        TextView mTxtTitle2 = (TextView) mTutScreen2.findViewById(R.id.txt_title2);
        mTxtTitle2.setTypeface(FONT_THIN);
        ((TextView) mTutScreen2.findViewById(R.id.txt_wifi_subtitle2)).setTypeface(FONT_THIN);

        return mTutScreen2;
    }

    private View createTutLayout3() {
        mTutScreen3 = (RelativeLayout) getLayoutInflater().inflate(R.layout.onboard_screen3, null);
        TextView mTxtTitle = (TextView) mTutScreen3.findViewById(R.id.txt_title3);
        mTxtTitle.setTypeface(FONT_THIN);

        mOptHasAnyMote.setVisibility(View.VISIBLE);

        return mTutScreen3;
    }

    /**
     * Inflates the WiFi list screen and binds its views. It shows a "searching" placeholder, tints
     * the shade, and picks the WiFi or no-WiFi state. The fields must be bound first, because
     * checkForWifiConnection and the flush below both use them. Once this has run, mLayoutWifiList
     * is non-null and new discoveries go straight to addRemoteToUi.
     */
    private View createTutLayout4() {
        mTutScreen4 = (RelativeLayout) getLayoutInflater().inflate(R.layout.onboard_screen4, null);

        mLayoutScrollWifiList = (ScrollView) mTutScreen4.findViewById(R.id.scroll_wifi_layout);
        mTxtTitle4 = (TextView) mTutScreen4.findViewById(R.id.txt_title4);
        mTxtOtherWifi = (TextView) mTutScreen4.findViewById(R.id.txt_go_wifi);
        mTxtNoWifi = (TextView) mTutScreen4.findViewById(R.id.txt_nowifi);
        mLayoutWifiList = (LinearLayout) mTutScreen4.findViewById(R.id.layout_list_wifi);

        mTxtTitle4.setTypeface(FONT_THIN);
        mTxtNoWifi.setTypeface(FONT_THIN);
        mTxtOtherWifi.setTypeface(FONT_REGULAR);
        mTxtOtherWifi.setTextColor(Color.WHITE);
        mTxtOtherWifi.setText(Html.fromHtml("<u>searching for your WiFi devices...</u>"));

        View shade = mTutScreen4.findViewById(R.id.shade);
        int shadowColor = UiUtils.darkenColor(Color.parseColor("#65B4CC"), 20);
        shade.getBackground().setColorFilter(shadowColor, PorterDuff.Mode.SRC_ATOP);

        checkForWifiConnection();

        // Each parked remote goes through addRemoteToUi, which posts its work to the main handler
        // with its own copies of the values. The list can therefore be cleared right after the
        // loop.
        if (remotesDiscoveredBeforeUiReady.size() > 0) {
            for (BasicWifiRemoteData rmt : remotesDiscoveredBeforeUiReady) {
                addRemoteToUi(rmt.ip, rmt.port, rmt.macAddress, rmt.name, rmt.type, rmt.extraData);
            }
            remotesDiscoveredBeforeUiReady.clear();
        }


        return mTutScreen4;
    }

    /**
     * The row is tagged with the remote's name, which onConnectFailed uses to find and remove it.
     * The add button is returned so addRemoteToUi can attach the type and the WifiRemote to it.
     * Drawable IDs serve as tag keys because View.setTag(int, Object) needs application resource
     * IDs.
     */
    private ImageView createRowLayout(String ip, String port, String macAddress, String name, final RemoteType type, String extraData) {
        View row = getLayoutInflater().inflate(R.layout.onboard_wifi_row, null);
        row.setTag(name);
        ImageView icon = (ImageView) row.findViewById(R.id.icon);
        icon.setImageResource(ImageUtils.getLogoForWifiRemote(type));

        TextView title = (TextView) row.findViewById(R.id.title);
        title.setTypeface(FONT_BOLD);

        TextView subtitle = (TextView) row.findViewById(R.id.subtitle);
        subtitle.setTypeface(FONT_LIGHT);

        ImageView btnAdd = (ImageView) row.findViewById(R.id.btn_add_wifi);

        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button acts only when its onboarding_wifi_saved tag holds "needsCredentials"
                // and a WifiRemote is stored under onboarding_shade; it then reopens the
                // credentials prompt for that remote.
                if (v.getTag(R.drawable.onboarding_wifi_saved) != null & v.getTag(R.drawable.onboarding_wifi_saved) == "needsCredentials") {
                    Logger.d("#CREDENIALS STEP 3");
                    if (v.getTag(R.drawable.onboarding_shade) != null) {
                        promptForCredentials((WifiRemote) v.getTag(R.drawable.onboarding_shade), type);
                    }
                }
            }
        });
        title.setText(name);
        subtitle.setText(Utils.ucWords(type.toNiceFormat()));

        // Rows are appended in discovery order and given a fixed height of toPx(60).
        mLayoutWifiList.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ApplicationContext.toPx(60)));

        return btnAdd;
    }

    /**
     * Has the public void (View) shape that layout android:onClick attributes need. It opens the
     * remote screen and stops the scanner without finishing this activity.
     */
    public void optInitExistentAnyMote(View txtView) {

        Intent wifiRemotesScreen = new Intent(this, RemoteActivity.getIntentClass(this));
        startActivity(wifiRemotesScreen);
        WifiScannerService.stopScannerService(this);
    }

    /**
     * Opens the purchase page in whichever app handles ACTION_VIEW.
     */
    public void optPurchase(View txtView) {
        String url = "https://www.shop.example/purchase/android.php";
        Intent viewIntent = new Intent("android.intent.action.VIEW", Uri.parse(url));
        startActivity(viewIntent);
    }

    /**
     * Opens the web info page; goToAnyMoteWebInfo below opens the same address.
     */
    public void goToWIFIWebInfo(View view) {
        String url = "http://www.shop.example";
        Intent viewIntent = new Intent("android.intent.action.VIEW", Uri.parse(url));
        startActivity(viewIntent);
    }

    public void goToAnyMoteWebInfo(View view) {
        String url = "http://www.shop.example";
        Intent viewIntent = new Intent("android.intent.action.VIEW", Uri.parse(url));
        startActivity(viewIntent);
    }

    /**
     * Opens Search in WiFi mode without the from-onboarding extra that the mOptWifi handler adds,
     * and stops the scanner.
     */
    public void goToWIFIApp(View view) {
        Intent wifiRemotesScreen = new Intent(this, Search.class);
        wifiRemotesScreen.putExtra(Search.EXTRA_WIFI, Search.EXTRA_WIFI);
        startActivity(wifiRemotesScreen);
        WifiScannerService.stopScannerService(this);
    }

    /**
     * Every WifiRemote created by addRemoteToUi. The bus handlers walk this list to pass login
     * tokens to matching remotes. Entries are never removed, even when a row is dropped in
     * onConnectFailed.
     */
    private ArrayList<WifiRemote> wifiRemotesOnUI = new ArrayList<>();

    /**
     * The UI work is posted to the main handler because discoveries can arrive from the flush loop
     * or the receiver. A disabled type gets no row. Its key is already in foundRemotes, so the
     * same discovery is not offered again.
     */
    public void addRemoteToUi(final String ip, final String port, final String macAddress, final String name, final RemoteType type, final String extraData) {

        foundWifiRemotes = true;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                displayListWifiRem();
                if (RemoteType.isEnabled(OnBoardingActivity.this, type)) {

                    ImageView img = createRowLayout(ip, port, macAddress, name, type, extraData);

                    final WifiRemote wifiRemote = type.createWifiRemote(OnBoardingActivity.this);
                    wifiRemote.setIpAddress(ip);
                    wifiRemote.setPort(Integer.parseInt(port));
                    wifiRemote.setMacAddress(macAddress);
                    wifiRemote.setName(name);
                    wifiRemote.setExtraData(extraData);
                    wifiRemotesOnUI.add(wifiRemote);

                    // The type is stored under onboarding_wifi_add and the remote under
                    // onboarding_shade. onDeviceConnected and the row's click handler read the
                    // onboarding_shade tag to match rows to remotes.
                    img.setTag(R.drawable.onboarding_wifi_add, type);
                    img.setTag(R.drawable.onboarding_shade, wifiRemote);
                    connectRemote(wifiRemote, type);

                }
            }
        });
    }

    /**
     * Builds one callback per attempt. An unconnected remote connects on a new MIN_PRIORITY thread
     * so network work stays off the UI thread. An already-connected remote gets onDeviceConnected
     * at once, on the caller's thread. Callbacks may run off the main thread, which is why row
     * updates are posted to mHandler.
     */
    private void connectRemote(final WifiRemote wifiRemote, final RemoteType type) {

        final OnWifiConnectCallback connectCallback = new OnWifiConnectCallback() {
            @Override
            public void onDeviceConnected() {

                if (SAVE_REMOTES_ON_CONNECT) helper.verifyAndSaveRemote(wifiRemote, false);
                if (mLayoutWifiList != null) {
                    mHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            Debug.d("#Connecting to a", type.toNiceFormat());
                            // Rows are matched by MAC address, so every row whose remote shares
                            // that MAC gets the saved icon. That includes the same device listed
                            // under two types.
                            for (int i = 0; i < mLayoutWifiList.getChildCount(); i++) {
                                WifiRemote wr = (WifiRemote) ((ImageView) mLayoutWifiList.getChildAt(i).findViewById(R.id.btn_add_wifi)).getTag(R.drawable.onboarding_shade);

                                if (wr.getMacAddress().equals(wifiRemote.getMacAddress())) {
                                    ((ImageView) mLayoutWifiList.getChildAt(i).findViewById(R.id.btn_add_wifi)).setImageResource(R.drawable.onboarding_wifi_saved);
                                }
                            }
                        }
                    });
                }

            }

            @Override
            public void onConnectFailed(int errorType) {
                // 4: the remote requires credentials
                if (errorType == 4) {
                    Analytics.sendAppEvent("user", "onboarding", "prompt_for_credentials", type.name(), type.name(), "", "");
                    promptForCredentials(wifiRemote, type);
                } else {
                    // Rows are matched by name tag here, not by MAC, so the first row with the
                    // same name is removed and the return stops after that one removal.
                    if (wifiRemote instanceof SamsungTVWifiRemote && errorType == 0 && mLayoutWifiList != null) {
                        for (int i = 0; i < mLayoutWifiList.getChildCount(); i++) {
                            if (mLayoutWifiList.getChildAt(i).getTag().equals(wifiRemote.getName())) {
                                mLayoutWifiList.removeViewAt(i);
                                return;
                            }
                        }
                    }
                    if (errorType == 4) {
                        for (int i = 0; i < mLayoutWifiList.getChildCount(); i++) {
                            if (mLayoutWifiList.getChildAt(i).getTag().equals(wifiRemote.getName())) {

                                promptForCredentials(wifiRemote, type);

                            }
                        }
                    }

                }
            }
        };

        // isConnected() decides between a background connect and an immediate success callback.
        // Calling this again for a connected remote therefore repeats the save and the icon update
        // without any network work.
        if (!wifiRemote.isConnected()) {
            Thread connecter = new Thread() {
                @Override
                public void run() {
                    wifiRemote.connect(connectCallback);
                }
            };
            connecter.setPriority(Thread.MIN_PRIORITY);
            connecter.start();
        } else {
            connectCallback.onDeviceConnected();
        }
    }

    /**
     * Does nothing until createTutLayout4 has run. While the list view is GONE, it resets the list
     * gravity and replaces the "searching" placeholder and title with the found-remotes texts; a
     * visible list is left alone.
     */
    private void displayListWifiRem() {
        if (mLayoutWifiList != null) {
            if (mLayoutWifiList.getVisibility() == View.GONE) {
                mLayoutWifiList.setGravity(Gravity.NO_GRAVITY);
                mTxtOtherWifi.setText(getString(R.string.onboard_gotowifiother));
                mTxtTitle4.setText(getString(R.string.onboard_wifi_title));
            }
        }
    }

    /**
     * INSTEON and NEST_THERMO are saved directly; their tokens arrive separately through the bus
     * handlers at the end of the class, which reconnect them. TCP_LIGHTS gets a message-only
     * popup. Every other type gets an edit popup, and submitting it calls connectRemote again. If
     * that attempt fails with code 4 once more, this prompt reopens, so the user is asked until
     * the credentials work or they cancel.
     */
    private void promptForCredentials(final WifiRemote wifiRemote, final RemoteType wifiType) {

        if (wifiType == RemoteType.INSTEON) {
            if (SAVE_REMOTES_ON_CONNECT) helper.verifyAndSaveRemote(wifiRemote);
        } else if (wifiType == RemoteType.NEST_THERMO) {
            if (SAVE_REMOTES_ON_CONNECT) helper.verifyAndSaveRemote(wifiRemote);
        } else if (wifiType == RemoteType.TCP_LIGHTS) {
            promptCredentialsForTCPLights(wifiRemote);
        } else {

            final PopupBuilder popupCredentials = new PopupBuilder(OnBoardingActivity.this, PopupBuilder.TYPE.OK_CANCEL);
            popupCredentials.setOKLeftButton(getString(R.string.ok));
            popupCredentials.setCancelRightButton(getString(R.string.cancel));
            popupCredentials.setTitle(getString(R.string.onboard_credentials_title));
            popupCredentials.addEditView(new PopupBuilder.IDialogDataReturn() {

                @Override
                public void onDataReturned(String data) {
                    // For XBMC the first field is the user name and the second the password,
                    // matching the hints set below. Every other type uses the first field as its
                    // password or PIN.
                    if (wifiType == RemoteType.XBMC) {
                        wifiRemote.setPassword(popupCredentials.getEdit2Text());
                        wifiRemote.setUsername(popupCredentials.getEdit1Text());
                        connectRemote(wifiRemote, wifiType);
                        popupCredentials.hide();
                    } else if (wifiType == RemoteType.LGTV_OLD) {
                        wifiRemote.setPassword(popupCredentials.getEdit1Text());
                        connectRemote(wifiRemote, wifiType);
                        popupCredentials.hide();

                    } else {
                        wifiRemote.setPassword(popupCredentials.getEdit1Text());
                        connectRemote(wifiRemote, wifiType);
                        popupCredentials.hide();
                    }
                }

                @Override
                public boolean ok() {
                    return false;
                }

                @Override
                public boolean cancel() {

                    // Cancel closes the popup itself and leaves the remote unconnected and its row
                    // in place.
                    popupCredentials.hide();

                    return false;
                }
            });
            // LGTV_OLD keeps one field but hints it as a PIN. XBMC adds a second field, so the
            // popup collects a user name and a password.
            if (wifiType == RemoteType.LGTV_OLD) {
                popupCredentials.setEditorHint("Pin Code:");
            }
            if (wifiType == RemoteType.XBMC) {
                popupCredentials.setEditorHint("User");
                popupCredentials.setHasTwoEditView(true, "Password");
            }
            popupCredentials.display();

        }

    }

    /**
     * Shows no input fields. Pressing OK retries connectRemote for TCP_LIGHTS, and cancel does
     * nothing beyond returning false.
     */
    void promptCredentialsForTCPLights(final WifiRemote wifiRemote) {

        final PopupBuilder popupCredentials = new PopupBuilder(OnBoardingActivity.this, PopupBuilder.TYPE.OK_CANCEL);
        popupCredentials.setOKLeftButton(getString(R.string.ok));
        popupCredentials.setCancelRightButton(getString(R.string.cancel));
        popupCredentials.setTitle(getString(R.string.onboard_credentials_title));
        popupCredentials.setListner(new IDialogComm() {
            @Override
            public boolean ok() {
                connectRemote(wifiRemote, RemoteType.TCP_LIGHTS);
                return false;
            }

            @Override
            public boolean cancel() {
                return false;
            }
        });
        popupCredentials.setMessage(getString(R.string.onboard_wifi_tcp_credentials));
        popupCredentials.display();
    }

    /**
     * Runs once, when the WiFi list screen is built; the choice is not updated if WiFi state
     * changes later. Connected shows the title and list, otherwise only the no-WiFi message.
     */
    void checkForWifiConnection() {
        ConnectivityManager conMan = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (mWifi.isConnected()) {
            Logger.d("WiFi CONNECTED");
            mLayoutScrollWifiList.setVisibility(View.VISIBLE);
            mTxtNoWifi.setVisibility(View.GONE);
            mTxtTitle4.setVisibility(View.VISIBLE);
        } else {
            Logger.d("WiFi NOT CONNECTED");
            mTxtTitle4.setVisibility(View.GONE);
            mLayoutScrollWifiList.setVisibility(View.GONE);
            mTxtNoWifi.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Any returned result counts, whatever its request or result code. Once IRFactory reports an
     * IR source, onboarding hands over to Search, stops the scanner and finishes; otherwise the
     * user stays here.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (IRFactory.hasAnyIr()) {
            Intent intent = new Intent(this, Search.class);
            startActivity(intent);
            WifiScannerService.stopScannerService(this);
            finish();
        }
    }

    /**
     * Unregisters the bus and the receiver, broadcasts ACTION_DELIVER_REMOTES, and stops the
     * scanner service, all before super.onDestroy().
     */
    @Override
    protected void onDestroy() {
        OttoBus.unregister(this);
        if (wifiRemoteDiscoveredReceiver != null) {
            unregisterReceiver(wifiRemoteDiscoveredReceiver);
        }
        sendBroadcast(new Intent("com.cydero.remot.wifiscanner.ACTION_DELIVER_REMOTES"));
        WifiScannerService.stopScannerService(OnBoardingActivity.this);
        super.onDestroy();
    }

    /**
     * Every Nest remote in wifiRemotesOnUI gets the event's token as its password and is
     * reconnected through connectRemote, which saves it on success.
     */
    @Subscribe
    public void authNestComplete(NestAuthComplete authEvent) {
        for (WifiRemote rem : wifiRemotesOnUI) {
            if (rem instanceof NestWiFiRemote) {
                rem.setPassword(authEvent.token);
                connectRemote(rem, RemoteType.NEST_THERMO);
            }
        }
    }

    /**
     * Every Insteon remote gets authToken as its password and refreshToken in the username field,
     * then reconnects through connectRemote.
     */
    @Subscribe
    public void authInsteonComplete(InsteonAuthComplete authEvent) {
        for (WifiRemote rem : wifiRemotesOnUI) {
            if (rem instanceof InsteonWiFiRemote) {
                rem.setPassword(authEvent.authToken);
                rem.setUsername(authEvent.refreshToken);
                connectRemote(rem, RemoteType.INSTEON);
            }
        }
    }
}
