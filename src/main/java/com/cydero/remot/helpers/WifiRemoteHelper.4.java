package com.cydero.remot.helpers;
import android.graphics.Color;
import android.util.Log;

import com.cydero.remot.ApplicationContext;
import com.cydero.remot.BaseActivity;
import com.cydero.remot.analytics.Analytics;
import com.cydero.remot.controller.HttpConnectionUtils;
import com.cydero.remot.controller.RemoteManager;
import com.cydero.remot.model.Globals;
import com.cydero.remot.model.RemoteFunction;
import com.cydero.remot.model.RemoteObj;
import com.cydero.remot.pojo.Remote;
import com.cydero.remot.wifi.RemoteType;
import com.cydero.remot.wifi.WifiExtraKey;
import com.cydero.remot.wifi.WifiFeature;
import com.cydero.remot.wifi.WifiRemote;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

/**
 * Builds and saves wifi-controlled remotes (LG TV, VLC, Samsung TV), turning
 * a wifi remote's supported features into remote functions.
 */
public class WifiRemoteHelper {

	/**
	 * Read once when the class loads, not on each save.
	 */
	public static int WIDTH_CELLS = ApplicationContext.getScreenWidthInCells();
	BaseActivity activity;

	private void saveLgTvRemote(WifiRemote wrmt) {
		Random rand = new Random();
		// Reported before the remote is built, so the report is sent even if a later step throws.
		reportAddedRemote(wrmt, RemoteType.LG_TV.getServerId());
		// nextInt(bound) is never negative, so the id is in the range -(Integer.MAX_VALUE - 1) to
		// 0, and 0 is possible. The id also names the file, for example "-123.json".
		int id = Math.abs(rand.nextInt(Integer.MAX_VALUE)) * -1;
		RemoteObj remote = new RemoteObj();
		remote.setType("TV");
		remote.setBrand("LG");
		remote.setModel(wrmt.getName());
		remote.setName(wrmt.getName());
		remote.setHas_colors(false);
		remote.setHas_numbers(false);
		remote.setId(id + "");
		remote.setPathName(remote.getId() + ".json");
		remote.setStatus(673);
		remote.setIsWifiRemote(true);
		remote.setWifiRemoteObj(wrmt);
		ArrayList<WifiFeature> feats = wrmt.getSupportedFeatures();
		// TV buttons are built only when all four arrows and select are supported. Channel and
		// volume keys are added only in up/down pairs.
		if (feats.contains(WifiFeature.KEY_ARROW_DOWN) && feats.contains(WifiFeature.KEY_ARROW_LEFT) && feats.contains(WifiFeature.KEY_ARROW_UP) && feats.contains(WifiFeature.KEY_ARROW_RIGHT) && feats.contains(WifiFeature.KEY_SELECT)) {
			remote.setIs_tv(true);
			HashMap<String, RemoteFunction> tvButtons = new HashMap<String, RemoteFunction>();
			tvButtons.put(Globals.FCT_CURUP, wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_ARROW_UP));
			tvButtons.put(Globals.FCT_CURDO, wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_ARROW_DOWN));
			tvButtons.put(Globals.FCT_CURR, wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_ARROW_RIGHT));
			tvButtons.put(Globals.FCT_CURL, wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_ARROW_LEFT));
			tvButtons.put(Globals.FCT_BUT1, wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_SELECT));
			if (feats.contains(WifiFeature.KEY_CHANNEL_DOWN) && feats.contains(WifiFeature.KEY_CHANNEL_UP)) {
				tvButtons.put(Globals.FCT_CHUP, wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_CHANNEL_UP));
				tvButtons.put(Globals.FCT_CHDO, wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_CHANNEL_DOWN));
			}
			if (feats.contains(WifiFeature.KEY_VOLUME_DOWN) && feats.contains(WifiFeature.KEY_VOLUME_UP)) {
				tvButtons.put(Globals.FCT_VOLUP, wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_VOLUME_UP));
				tvButtons.put(Globals.FCT_VOLDO, wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_VOLUME_DOWN));
			}
			// Each call is made with the same list, and the call order decides the slot: POWER,
			// MUTE, BUT2, BUT3, then EXTRA0 to EXTRA3. A null result leaves that slot and later
			// empty ones unset.
			WifiFeature feat = getNextAvailableFeature(feats);
			if (feat != null) {
				tvButtons.put(Globals.FCT_POWER, wFeat2RemoteFunc(wrmt, remote.getId(), feat));
			}
			feat = getNextAvailableFeature(feats);
			if (feat != null) {
				tvButtons.put(Globals.FCT_MUTE, wFeat2RemoteFunc(wrmt, remote.getId(), feat));
			}
			feat = getNextAvailableFeature(feats);
			if (feat != null) {
				tvButtons.put(Globals.FCT_BUT2, wFeat2RemoteFunc(wrmt, remote.getId(), feat));
			}
			feat = getNextAvailableFeature(feats);
			if (feat != null) {
				tvButtons.put(Globals.FCT_BUT3, wFeat2RemoteFunc(wrmt, remote.getId(), feat));
			}
			feat = getNextAvailableFeature(feats);
			if (feat != null) {
				tvButtons.put(Globals.FCT_EXTRA0, wFeat2RemoteFunc(wrmt, remote.getId(), feat));
			}
			feat = getNextAvailableFeature(feats);
			if (feat != null) {
				tvButtons.put(Globals.FCT_EXTRA1, wFeat2RemoteFunc(wrmt, remote.getId(), feat));
			}
			feat = getNextAvailableFeature(feats);
			if (feat != null) {
				tvButtons.put(Globals.FCT_EXTRA2, wFeat2RemoteFunc(wrmt, remote.getId(), feat));
			}
			feat = getNextAvailableFeature(feats);
			if (feat != null) {
				tvButtons.put(Globals.FCT_EXTRA3, wFeat2RemoteFunc(wrmt, remote.getId(), feat));
			}
			remote.setTv_buttons(tvButtons);
		}
		// These fixed positions assume a 24-cell-wide grid: volume in rows 0–5, four 6-wide
		// buttons in rows 6–9, and text entry in rows 10–13. They ignore WIDTH_CELLS.
		RemoteFunction fct = wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.SET_SPECIFIC_VOLUME);
		fct.setAbsWidth(24);
		fct.setAbsHeight(6);
		fct.setAbsX(0);
		fct.setAbsY(0);
		fct.setFunction("MASTER VOLUME");
		remote.getAll_codes().add(fct);

		fct = wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.GET_ALL_PLAYLISTS);
		fct.setFunction("APPS");
		fct.setAbsWidth(6);
		fct.setAbsHeight(4);
		fct.setAbsX(0);
		fct.setAbsY(6);
		remote.getAll_codes().add(fct);

		fct = wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.GET_CURRENT_PLAYLIST);
		fct.setFunction("CHANNELS");
		fct.setAbsWidth(6);
		fct.setAbsHeight(4);
		fct.setAbsX(6);
		fct.setAbsY(6);
		remote.getAll_codes().add(fct);

		fct = wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_FAST_BACKWARD);
		fct.setFunction("REWIND");
		fct.setAbsWidth(6);
		fct.setAbsHeight(4);
		fct.setAbsX(12);
		fct.setAbsY(6);
		remote.getAll_codes().add(fct);

		fct = wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_FAST_FORWARD);
		fct.setFunction("FAST FWD");
		fct.setAbsWidth(6);
		fct.setAbsHeight(4);
		fct.setAbsX(18);
		fct.setAbsY(6);
		remote.getAll_codes().add(fct);

		fct = wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.SEND_STRING_TEXT);
		fct.setFunction("SEND TEXT");
		fct.setAbsWidth(24);
		fct.setAbsHeight(4);
		fct.setAbsX(0);
		fct.setAbsY(10);
		remote.getAll_codes().add(fct);

		saveAndAdvance(remote);
	}

	/**
	 * Analytics is sent on the caller's thread. The server call runs on its own thread and only
	 * prints failures, so saving never waits for it or depends on it.
	 */
	public static void reportAddedRemote(WifiRemote wrmt, final int id) {
		Analytics.sendUserEvent("config", "keep_remote", "wifi", RemoteType.findByWifiRemote(wrmt).name(), "", wrmt.getName(), "");
		new Thread() {
			public void run() {
				try {
					// The UDID is URL-encoded because it is put into a query string. The checked
					// encoding exception is caught below along with network errors.
					String str = HttpConnectionUtils.readFromUrl(Globals.ASSOCIATE_MODEL + "?udid=" + URLEncoder.encode(ApplicationContext.getUDID(), "UTF-8") + "&model=wifi&id=" + id);
					Log.e("#server", "response: " + str);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	private RemoteFunction wFeat2RemoteFunc(WifiRemote wrem, String remoteId, WifiFeature feat) {
		Random rand = new Random();
		RemoteFunction rf = new RemoteFunction();
		rf.setCode1(feat.name());
		rf.setFunction(RemoteObj.wifiFeatureToButton(feat));
		// A new Random is used on every call. The id can be negative and is not checked for
		// clashes with other functions.
		rf.setId(rand.nextInt() + "");
		// Records the label derived from the feature before callers replace it with setFunction,
		// so the original name keeps the derived label.
		rf.setOriginalFunctionName(rf.getFunction());
		rf.setRemoteId(remoteId);
		rf.setWifi(true);
		rf.setFontColor(Color.WHITE);
		rf.setWifiRemote(wrem);
		return rf;
	}

	private RemoteFunction wExtra2RemoteFunc(WifiRemote wrem, String remoteId, WifiExtraKey feat) {
		Random rand = new Random();
		RemoteFunction rf = new RemoteFunction();
		rf.setCode1(feat.toSerializedString());
		rf.setFunction(feat.getName());
		rf.setId(rand.nextInt() + "");
		rf.setFontColor(Color.WHITE);
		// A nonzero extra-key id replaces the random one, so the function id matches the key. A
		// zero id keeps the random id.
		if (feat.getId() != 0) {
			rf.setId(feat.getId() + "");
		}
		rf.setOriginalFunctionName(rf.getFunction());
		rf.setRemoteId(remoteId);
		rf.setWifi(true);
		rf.setWifiRemote(wrem);
		rf.setWifiExtraKey(feat);
		return rf;
	}

	private void saveRemote(Remote remote) {
		RemoteManager.saveRemote(remote);
	}

	/**
	 * Unlike the TV builders, this layout is fixed and does not check which features the VLC
	 * remote supports.
	 */
	private RemoteObj saveVlcRemote(WifiRemote wrmt) {
		Random rand = new Random();
		reportAddedRemote(wrmt, RemoteType.VLC.getServerId());
		int id = Math.abs(rand.nextInt(Integer.MAX_VALUE)) * -1;
		RemoteObj remote = new RemoteObj();
		remote.setType("WIFI");
		remote.setBrand("VLC");
		remote.setModel(wrmt.getName());
		remote.setName(wrmt.getName());
		remote.setHas_colors(false);
		remote.setHas_numbers(false);
		remote.setId(id + "");
		remote.setPathName(remote.getId() + ".json");
		remote.setStatus(673);
		remote.setIsWifiRemote(true);
		remote.setWifiRemoteObj(wrmt);

		RemoteFunction fct = wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.GET_CURRENT_TRACK);
		fct.setAbsWidth(24);
		fct.setAbsHeight(8);
		fct.setAbsX(0);
		fct.setAbsY(0);
		fct.setFunction("CURRENT TRACK");
		remote.getAll_codes().add(fct);

		fct = wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_PREV_TRACK);
		// These buttons use setX/setY cell positions, four per row in rows 2 and 3, unlike the
		// abs-positioned elements around them.
		fct.setX(0);
		fct.setY(2);
		fct.setFunction("<img src=\"button_icon_previous\">");
		remote.getAll_codes().add(fct);

		fct = wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_PAUSE);
		fct.setX(1);
		fct.setY(2);
		fct.setFunction("<img src=\"button_icon_pause\">");
		remote.getAll_codes().add(fct);

		fct = wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_PLAY);
		fct.setX(2);
		fct.setY(2);
		fct.setFunction("<img src=\"button_icon_play\">");
		remote.getAll_codes().add(fct);

		fct = wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_NEXT_TRACK);
		fct.setX(3);
		fct.setY(2);
		fct.setFunction("<img src=\"button_icon_next\">");
		remote.getAll_codes().add(fct);

		fct = wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_MUTE);
		fct.setX(0);
		fct.setY(3);
		fct.setFunction("<img src=\"button_icon_mute\">");
		remote.getAll_codes().add(fct);

		fct = wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_VOLUME_DOWN);
		fct.setX(1);
		fct.setY(3);
		fct.setFunction("<img src=\"button_icon_volume_down\">");
		remote.getAll_codes().add(fct);

		fct = wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_VOLUME_UP);
		fct.setX(2);
		fct.setY(3);
		fct.setFunction("<img src=\"button_icon_volume_up\">");
		remote.getAll_codes().add(fct);

		fct = wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.TOGGLE_CROSSFADE);
		fct.setX(3);
		fct.setY(3);
		remote.getAll_codes().add(fct);

		fct = wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.SET_SPECIFIC_VOLUME);
		fct.setAbsWidth(24);
		fct.setAbsHeight(6);
		fct.setAbsX(0);
		fct.setAbsY(16);
		fct.setFunction("VOLUME");
		remote.getAll_codes().add(fct);

		fct = wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.MODE_REPEAT);
		fct.setAbsWidth(6);
		fct.setAbsHeight(4);
		fct.setAbsX(0);
		fct.setAbsY(22);
		remote.getAll_codes().add(fct);

		fct = wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.MODE_SHUFFLE);
		fct.setAbsWidth(6);
		fct.setAbsHeight(4);
		fct.setAbsX(6);
		fct.setAbsY(22);
		remote.getAll_codes().add(fct);

		fct = wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.GET_CURRENT_PLAYLIST);
		fct.setFunction("PLAYLIST");
		fct.setAbsWidth(6);
		fct.setAbsHeight(4);
		fct.setAbsX(12);
		fct.setAbsY(22);
		remote.getAll_codes().add(fct);

		fct = wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.GET_ALL_PLAYLISTS);
		fct.setFunction("FILES");
		fct.setAbsWidth(6);
		fct.setAbsHeight(4);
		fct.setAbsX(18);
		fct.setAbsY(22);
		remote.getAll_codes().add(fct);

		return saveAndAdvance(remote);
	}

	/**
	 * Builds the TV buttons like the LG version, then lays out every remaining feature and
	 * button-type extra key in a grid that wraps at WIDTH_CELLS.
	 */
	private void saveSamsungSmartTvRemote(WifiRemote wrmt) {
		Random rand = new Random();
		reportAddedRemote(wrmt, RemoteType.SAMSUNG_TV.getServerId());
		int id = Math.abs(rand.nextInt(Integer.MAX_VALUE)) * -1;
		RemoteObj remote = new RemoteObj();
		remote.setType("TV");
		remote.setBrand("Samsung");
		remote.setModel(wrmt.getName());
		remote.setName(wrmt.getName());
		remote.setHas_colors(false);
		remote.setHas_numbers(false);
		remote.setId(id + "");
		remote.setPathName(remote.getId() + ".json");
		remote.setStatus(673);
		remote.setIsWifiRemote(true);
		remote.setWifiRemoteObj(wrmt);
		ArrayList<WifiFeature> feats = wrmt.getSupportedFeatures();
		if (feats.contains(WifiFeature.KEY_ARROW_DOWN) && feats.contains(WifiFeature.KEY_ARROW_LEFT) && feats.contains(WifiFeature.KEY_ARROW_UP) && feats.contains(WifiFeature.KEY_ARROW_RIGHT) && feats.contains(WifiFeature.KEY_SELECT)) {
			remote.setIs_tv(true);
			HashMap<String, RemoteFunction> tvButtons = new HashMap<String, RemoteFunction>();
			tvButtons.put(Globals.FCT_CURUP, wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_ARROW_UP));
			tvButtons.put(Globals.FCT_CURDO, wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_ARROW_DOWN));
			tvButtons.put(Globals.FCT_CURR, wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_ARROW_RIGHT));
			tvButtons.put(Globals.FCT_CURL, wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_ARROW_LEFT));
			tvButtons.put(Globals.FCT_BUT1, wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_SELECT));
			if (feats.contains(WifiFeature.KEY_CHANNEL_DOWN) && feats.contains(WifiFeature.KEY_CHANNEL_UP)) {
				tvButtons.put(Globals.FCT_CHUP, wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_CHANNEL_UP));
				tvButtons.put(Globals.FCT_CHDO, wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_CHANNEL_DOWN));
			}
			if (feats.contains(WifiFeature.KEY_VOLUME_DOWN) && feats.contains(WifiFeature.KEY_VOLUME_UP)) {
				tvButtons.put(Globals.FCT_VOLUP, wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_VOLUME_UP));
				tvButtons.put(Globals.FCT_VOLDO, wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_VOLUME_DOWN));
			}
			WifiFeature feat = getNextAvailableFeature(feats);
			if (feat != null) {
				RemoteFunction fct = wFeat2RemoteFunc(wrmt, remote.getId(), feat);
				// The colour is ARGB: opaque red.
				fct.setColor("#FFFF0000");
				fct.setFunction("<img src=\"button_icon_power_togle\">");
				tvButtons.put(Globals.FCT_POWER, fct);
			}
			feat = getNextAvailableFeature(feats);
			if (feat != null) {
				tvButtons.put(Globals.FCT_MUTE, wFeat2RemoteFunc(wrmt, remote.getId(), feat));
			}
			feat = getNextAvailableFeature(feats);
			if (feat != null) {
				tvButtons.put(Globals.FCT_BUT2, wFeat2RemoteFunc(wrmt, remote.getId(), feat));
			}
			feat = getNextAvailableFeature(feats);
			if (feat != null) {
				tvButtons.put(Globals.FCT_BUT3, wFeat2RemoteFunc(wrmt, remote.getId(), feat));
			}
			feat = getNextAvailableFeature(feats);
			if (feat != null) {
				tvButtons.put(Globals.FCT_EXTRA0, wFeat2RemoteFunc(wrmt, remote.getId(), feat));
			}
			feat = getNextAvailableFeature(feats);
			if (feat != null) {
				tvButtons.put(Globals.FCT_EXTRA1, wFeat2RemoteFunc(wrmt, remote.getId(), feat));
			}
			feat = getNextAvailableFeature(feats);
			if (feat != null) {
				tvButtons.put(Globals.FCT_EXTRA2, wFeat2RemoteFunc(wrmt, remote.getId(), feat));
			}
			feat = getNextAvailableFeature(feats);
			if (feat != null) {
				tvButtons.put(Globals.FCT_EXTRA3, wFeat2RemoteFunc(wrmt, remote.getId(), feat));
			}
			remote.setTv_buttons(tvButtons);
		}
		int absX = 0;
		int absY = 0;
		int btnWidth = WIDTH_CELLS / 4;
		// activity must be set before this method runs, or this line throws. Tablets get 7 buttons
		// per row instead of 4.
		if (activity.isTablet()) {
			btnWidth = WIDTH_CELLS / 7;
		}
		for (WifiFeature feat : feats) {
			// Skips features already placed as TV buttons, so each feature appears once. This
			// depends on the same feats list used to fill tvButtons.
			if (inHash(remote.getTv_buttons(), feat))
				continue;
			RemoteFunction fct = wFeat2RemoteFunc(wrmt, remote.getId(), feat);
			fct.setAbsX(absX);
			fct.setAbsY(absY);
			fct.setAbsHeight(4);
			fct.setAbsWidth(btnWidth);

			absX += btnWidth;
			// Wrap when another button would not fit. For example, with WIDTH_CELLS 26 the width
			// is 6, buttons sit at 0, 6, 12 and 18, and absX 24 > 20 starts a new row.
			if (absX > WIDTH_CELLS - btnWidth) {
				absX = 0;
				absY += 4;
				// grow button width //
				while (fct.getAbsX() + fct.getAbsWidth() < WIDTH_CELLS) {
					fct.setAbsWidth(fct.getAbsWidth() + 1);
				}
				// Rows advance 0, 4, 8, 12, 16, so 16 is bumped to 17; 33 is reached only after
				// that bump (17 + 4·4), and it is bumped to 34. Changing the row height or the
				// start row stops these checks from matching.
				if (absY == 16 || absY == 33)
					absY++;
			}
			remote.getAll_codes().add(fct);
		}

		// absX and absY carry over from the feature loop, so extra keys continue on the same row
		// instead of starting a new one. Only BUTTON-type extra keys become functions.
		for (WifiExtraKey key : wrmt.getExtraKeys()) {
			if (key.getType() != WifiExtraKey.Type.BUTTON) {
				continue;
			}
			RemoteFunction fct = wExtra2RemoteFunc(wrmt, remote.getId(), key);
			fct.setAbsX(absX);
			fct.setAbsY(absY);
			fct.setAbsHeight(4);
			fct.setAbsWidth(btnWidth);

			absX += btnWidth;
			if (absX > WIDTH_CELLS - btnWidth) {
				absX = 0;
				absY += 4;
				// grow button width //
				while (fct.getAbsX() + fct.getAbsWidth() < WIDTH_CELLS) {
					fct.setAbsWidth(fct.getAbsWidth() + 1);
				}
				if (absY == 16 || absY == 33)
					absY++;
			}
			remote.getAll_codes().add(fct);
		}

		saveAndAdvance(remote);
	}
}
