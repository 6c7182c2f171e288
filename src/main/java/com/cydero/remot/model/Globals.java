/*
 * Shared constants for the app: request and result codes, the keys of the fixed TV buttons,
 * preference and folder names, two colour tables, and the backend URLs. Every URL is a string
 * concatenated onto BASE_URL, which baseUrl() works out once when the class loads. The colour
 * tables are filled in a static block. Because static fields initialise from top to bottom,
 * BASE_URL must be declared before API and the endpoint fields that are built from it.
 */
package com.cydero.remot.model;

import android.graphics.Color;

import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * App-wide constants: request/result codes, names of the fixed TV keys, preference keys, folders,
 * colours, and the backend endpoints.
 *
 * Every endpoint hangs off BASE_URL, which the system property "remote.server" gives (default: a
 * server on this machine, http://127.0.0.1:8765).
 */
public class Globals {

	// Request and result codes
	public static final int RESULT_ALLCODES = 101;
	/**
	 * The four codes are distinct values from 101 to 104, so a screen that gets a result can tell
	 * which request it answers.
	 */
	public static final int RESULT_REMOTE = 102;
	public static final int RESULT_SELECT_FCT = 103;
	public static final int RESULT_CHANGE_MACRO = 104;

	// Keys of the fixed TV buttons (RemoteObj.tv_buttons); keyToName makes them function names
	public static final String FCT_POWER = "POWER";
	public static final String FCT_MUTE = "MUTE";
	public static final String FCT_VOLUP = "VOL +";
	public static final String FCT_VOLDO = "VOL -";
	public static final String FCT_CHUP = "CH +";
	public static final String FCT_CHDO = "CH -";
	public static final String FCT_CURUP = "CURSOR UP";
	public static final String FCT_CURDO = "CURSOR DOWN";
	public static final String FCT_CURL = "CURSOR LEFT";
	public static final String FCT_CURR = "CURSOR RIGHT";
	public static final String FCT_BUT1 = "button1";
	public static final String FCT_BUT2 = "button2";
	public static final String FCT_BUT3 = "button3";
	public static final String FCT_EXTRA0 = "extra0";
	public static final String FCT_EXTRA1 = "extra1";
	public static final String FCT_EXTRA2 = "extra2";
	public static final String FCT_EXTRA3 = "extra3";

	/** code1 of a button that has no code yet. */
	public static final String NOT_SET = "not_set";

	// Preferences and folders
	public static final String FAIRY_SHARED_PREFF = "REMOTE_FAIRY_REMOTE";
	public static final String FAIRY_PREFF_LASTUSED_ID = "last_used_remote_id";
	public static final String FAIRY_PREFF_CUSTOM_SHOWAGAIN = "custom_remote_show_again";
	public static final String FAIRY_NO_REMOTES = "number_of_remotes";
	public static final String FAIRY_FOLDER = "remotes";
	public static final String FAIRY_ICONS_FOLDER = "remote_icons";

	/** Licence public key: none ships, so the licence check cannot pass. */
	public static final String LVL_KEY = "";

	// Named button colours and font colours
	public static final HashMap<String, Integer> BG_COLORS_INTS = new LinkedHashMap<String, Integer>();
	public static final HashMap<String, Integer> FONT_COLORS = new LinkedHashMap<String, Integer>();

	static {
		// Both maps are LinkedHashMaps, so iterating them gives the names in the order they are
		// put here, starting with "plain" here and "white" in FONT_COLORS. The red, green, blue
		// and yellow entries use the same values in both maps.
		BG_COLORS_INTS.put("plain", Color.rgb(0x42, 0x42, 0x42));
		// TRANSPARENT has zero alpha, so a button with this colour shows whatever is behind it.
		BG_COLORS_INTS.put("transparent", Color.TRANSPARENT);
		BG_COLORS_INTS.put("red", Color.rgb(0xd3, 0x2f, 0x2f));
		BG_COLORS_INTS.put("green", Color.rgb(0x38, 0x8e, 0x3c));
		BG_COLORS_INTS.put("blue", Color.rgb(0x19, 0x76, 0xd2));
		BG_COLORS_INTS.put("yellow", Color.rgb(0xfb, 0xc0, 0x2d));
		BG_COLORS_INTS.put("orange", Color.rgb(0xf5, 0x7c, 0x00));
		BG_COLORS_INTS.put("purple", Color.rgb(0x7b, 0x1f, 0xa2));
		BG_COLORS_INTS.put("black", Color.BLACK);
		BG_COLORS_INTS.put("white", Color.WHITE);

		// FONT_COLORS has no "plain" or "transparent" key, so looking up those names here returns
		// null.
		FONT_COLORS.put("white", Color.WHITE);
		FONT_COLORS.put("black", Color.BLACK);
		FONT_COLORS.put("gray", Color.rgb(0x9e, 0x9e, 0x9e));
		FONT_COLORS.put("red", Color.rgb(0xd3, 0x2f, 0x2f));
		FONT_COLORS.put("green", Color.rgb(0x38, 0x8e, 0x3c));
		FONT_COLORS.put("blue", Color.rgb(0x19, 0x76, 0xd2));
		FONT_COLORS.put("yellow", Color.rgb(0xfb, 0xc0, 0x2d));
	}

	// Backend
	public static final String BASE_URL = baseUrl();

	static String baseUrl() {
		String url = System.getProperty("remote.server", "http://127.0.0.1:8765").trim();
		while (url.endsWith("/")) {
			url = url.substring(0, url.length() - 1);
		}
		return url;
	}

	private static final String API = BASE_URL + "/api/";

	public static final String VERSION = API + "version";
	public static final String PING = API + "ping";
	public static final String PING_CAPABILITIES = API + "ping_capabilities";
	public static final String GEOIP = API + "geoip";
	public static final String SEND_LOGS = API + "send_logs";
	public static final String ANALYTICS_POST = API + "analytics";
	public static final String STAT_REVIEW_ACCEPT = API + "stat/review_accept";
	public static final String STAT_REVIEW_DISCARD = API + "stat/review_discard";
	public static final String EXIT_APP_POPUP = API + "exit_app_popup";
	/**
	 * The help pages, the public share URL, the Alexa tutorial and the IFTTT images sit directly
	 * under BASE_URL, not under /api/.
	 */
	public static final String HELP = BASE_URL + "/help";
	/**
	 * Ends in "/", unlike HELP, so text appended to it becomes a path segment under /help/.
	 */
	public static final String HELP_TOPIC = BASE_URL + "/help/";

	// Code database
	public static final String BRANDS = API + "brands";
	public static final String MODELS = API + "models";
	public static final String MODEL_FULL_SEARCH = API + "model_full_search";
	public static final String RETRIEVE_MODELS_DECIDE_FLOW = API + "models_decide_flow";
	/**
	 * Some calls have a "v2/" segment inside the api path, for example CODES_V2,
	 * SHARE_REMOTE_DOWNURL_V2, API_V2_LOGIN and API_V2_BACKUPS.
	 */
	public static final String CODES_V2 = API + "v2/codes";
	public static final String ADD_DEVICE = API + "add_device";
	public static final String ASSOCIATE_MODEL = API + "associate_model";
	public static final String ASSOCIATE_BUTTON = API + "associate_button";
	public static final String FIND_BUTTON = API + "find_button";
	public static final String EXPAND_FOUND_BUTTON = API + "expand_found_button";
	public static final String REPORT_MISSING_DEVICE = API + "report_missing_device";
	public static final String TV_LISTINGS = API + "tv_listings";
	public static final String CHANNEL_GALLERY_COUNTRIES = API + "channel_gallery_countries";

	// Remotes: upload, share, backup
	public static final String UPLOADREMOTE = API + "upload_remote";
	public static final String SHARE_REMOTE = API + "share_remote";
	public static final String SHARE_REMOTE_DOWNURL_V2 = API + "v2/shared_remote";
	/**
	 * This is just BASE_URL plus a slash; whatever is appended forms a path at the server's root.
	 */
	public static final String SHARE_REMOTE_PUBLICURL = BASE_URL + "/";
	public static final String BACKUP = API + "backup";
	public static final String RESTORE = API + "restore";
	public static final String API_V2_LOGIN = API + "v2/login";
	public static final String API_V2_BACKUPS = API + "v2/backups";

	// Licence and purchases
	public static final String LICENSE_CHECK = API + "license/check";
	public static final String LICENSE_STATUS = API + "license/status";
	public static final String LICENSE_VERIFY = API + "license/verify";
	public static final String LVL_PING = API + "license/lvl_ping";
	public static final String IAP_CHECK = API + "iap_check";
	public static final String SUBSCRIPTION_ITEMS = API + "subscription_items";
	public static final String ADD_SUBSCRIPTION = API + "add_subscription";

	// Push messages and scheduled tasks
	public static final String REGISTER_GCM = API + "gcm/register";
	public static final String GCM_GET_STATUS = API + "gcm/status";
	public static final String SCHEDULE_ALARM_GCM = API + "schedule/alarm";
	public static final String SCHEDULE_CANCEL_ALARM = API + "schedule/cancel";
	public static final String SCHEDULE_CANCEL_ALL_ALARMS = API + "schedule/cancel_all";
	public static final String SCHEDULE_CONFIRM_RECEIPT = API + "schedule/confirm_receipt";

	// Voice assistants and IFTTT
	public static final String ECHO_GENERATE_PIN = API + "echo/generate_pin";
	public static final String ALEXA_WEBVIEW_TUTORIAL = BASE_URL + "/alexa/tutorial";
	public static final String SYNC_ALEXA_REMOTE = API + "alexa/sync_remote";
	public static final String DELETE_ALEXA_REMOTE = API + "alexa/delete_remote";
	public static final String CLEAR_ALEXA_ACCOUNT = API + "alexa/clear_account";
	public static final String IFTTT_TRIGER = API + "ifttt/trigger";
	/**
	 * These four are files fetched straight from the server's /files/ifttt/ path.
	 */
	public static final String IFTTT_PIC1 = BASE_URL + "/files/ifttt/step1.png";
	public static final String IFTTT_PIC2 = BASE_URL + "/files/ifttt/step2.png";
	public static final String IFTTT_PIC3 = BASE_URL + "/files/ifttt/step3.png";
	public static final String IFTTT_PIC4 = BASE_URL + "/files/ifttt/step4.png";
}
