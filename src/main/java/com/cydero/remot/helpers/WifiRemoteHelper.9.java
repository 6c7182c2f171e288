package com.cydero.remot.helpers;
import com.cydero.remot.model.Globals;
import com.cydero.remot.model.RemoteFunction;
import com.cydero.remot.model.RemoteObj;
import com.cydero.remot.wifi.RemoteType;
import com.cydero.remot.wifi.WifiExtraKey;
import com.cydero.remot.wifi.WifiFeature;
import com.cydero.remot.wifi.WifiRemote;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

public class WifiRemoteHelper {

	/**
	 * Builds a TiVo remote from the wifi remote: fixed TV buttons, a 3 by 4 number pad, then a
	 * 4-column grid of the remaining keys and features. The result goes to saveAndAdvance.
	 */
	private void saveTivoRemote(WifiRemote wrmt) {
		// Report wifi remote
		reportAddedRemote(wrmt, RemoteType.TIVO.getServerId());

		// nextInt(Integer.MAX_VALUE) is never negative, so the id ranges from -(Integer.MAX_VALUE
		// - 1) to 0. For example, 12345 gives id -12345.
		int id = Math.abs(new Random().nextInt(Integer.MAX_VALUE)) * -1;

		RemoteObj remote = new RemoteObj();
		remote.setType("WIFI");
		remote.setBrand("Tivo");
		remote.setModel(wrmt.getName());
		remote.setName(wrmt.getName());
		remote.setHas_colors(false);
		remote.setHas_numbers(false);
		remote.setId("" + id);
		// The file name follows the id, e.g. "-12345.json".
		remote.setPathName(remote.getId() + ".json");
		// The flags combine to 673 (32 + 1 + 128 + 512). The same value is used for every wifi
		// remote type below.
		remote.setStatus(32 | 1 | 128 | 512);
		remote.setIsWifiRemote(true);
		remote.setWifiRemoteObj(wrmt);

		RemoteFunction fct;
		// f holds the function just put into the map, so the setFunction calls after each put
		// relabel the stored entry in place.
		RemoteFunction f;
		ArrayList<WifiExtraKey> usedKeys = new ArrayList<WifiExtraKey>();

		// start of TV
		remote.setIs_tv(true);
		HashMap<String, RemoteFunction> tvButtons = new HashMap<String, RemoteFunction>();

		// Standard buttons
		// up
		tvButtons.put(Globals.FCT_CURUP,
				wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "UP")));
		// down
		tvButtons.put(Globals.FCT_CURDO,
				wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "DOWN")));
		// right
		tvButtons.put(Globals.FCT_CURR,
				wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "RIGHT")));
		// left
		tvButtons.put(Globals.FCT_CURL,
				wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "LEFT")));
		// ok/enter
		tvButtons.put(Globals.FCT_BUT1,
				wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "SELECT")));

		// Up
		tvButtons.put(Globals.FCT_CHUP, f = wExtra2RemoteFunc(wrmt, remote.getId(),
				findExtraKey(wrmt, "CHANNELUP")));
		f.setFunction("CH +");
		// Down
		tvButtons.put(Globals.FCT_CHDO, f = wExtra2RemoteFunc(wrmt, remote.getId(),
				findExtraKey(wrmt, "CHANNELDOWN")));
		f.setFunction("CH -");
		// thumbs up
		tvButtons.put(Globals.FCT_VOLUP,
				f = wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "THUMBSUP")));
		// The volume slots carry the thumbs keys, so the label overrides the default text.
		// Function text may hold markup such as <br> and <img>.
		f.setFunction("THUMBS<br>UP");
		// thumbs down
		tvButtons.put(Globals.FCT_VOLDO,
				f = wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "THUMBSDOWN")));
		f.setFunction("THUMBS<br>DOWN");

		RemoteFunction fct2;
		fct2 = wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "STANDBY"));
		fct2.setColor("#FFFF0000");
		fct2.setFunction("<img src=\"button_icon_power_togle\">");
		tvButtons.put(Globals.FCT_POWER, fct2);

		// tivo
		tvButtons.put(Globals.FCT_MUTE,
				wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "TIVO")));

		// guide
		tvButtons.put(Globals.FCT_BUT2,
				wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "GUIDE")));
		tvButtons.put(
				Globals.FCT_BUT3,
				f = wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.SEND_STRING_TEXT));
		f.setFunction("KEYBOARD");

		// Rewind
		tvButtons.put(Globals.FCT_EXTRA0, f = wExtra2RemoteFunc(wrmt, remote.getId(),
				findExtraKey(wrmt, "REVERSE")));
		f.setFunction("<img src=\"button_icon_rewind\">");
		// Pause
		tvButtons.put(Globals.FCT_EXTRA1,
				f = wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "PAUSE")));
		f.setFunction("<img src=\"button_icon_pause\">");
		// Play
		tvButtons.put(Globals.FCT_EXTRA2,
				f = wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "PLAY")));
		f.setFunction("<img src=\"button_icon_play\">");
		// Ffwd
		tvButtons.put(Globals.FCT_EXTRA3, f = wExtra2RemoteFunc(wrmt, remote.getId(),
				findExtraKey(wrmt, "FORWARD")));
		f.setFunction("<img src=\"button_icon_ffwd\">");

		// Mark the main TV buttons as used so they are not added again as
		// extra buttons
		usedKeys.add(findExtraKey(wrmt, "UP"));
		usedKeys.add(findExtraKey(wrmt, "DOWN"));
		usedKeys.add(findExtraKey(wrmt, "RIGHT"));
		usedKeys.add(findExtraKey(wrmt, "LEFT"));
		usedKeys.add(findExtraKey(wrmt, "SELECT"));
		usedKeys.add(findExtraKey(wrmt, "CHANNELUP"));
		usedKeys.add(findExtraKey(wrmt, "CHANNELDOWN"));
		usedKeys.add(findExtraKey(wrmt, "THUMBSUP"));
		usedKeys.add(findExtraKey(wrmt, "THUMBSDOWN"));
		usedKeys.add(findExtraKey(wrmt, "STANDBY"));
		usedKeys.add(findExtraKey(wrmt, "TIVO"));
		usedKeys.add(findExtraKey(wrmt, "GUIDE"));
		usedKeys.add(findExtraKey(wrmt, "REVERSE"));
		usedKeys.add(findExtraKey(wrmt, "PAUSE"));
		usedKeys.add(findExtraKey(wrmt, "PLAY"));
		usedKeys.add(findExtraKey(wrmt, "FORWARD"));

		remote.setTv_buttons(tvButtons);

		// cy and cx give the current y and x, coordinates in the grid
		int cx, cy;
		// Every TV-layout grid unit here is 6 wide and 4 high. Four columns of 6 match the pad's
		// three columns of 8, both 24 wide.
		cx = cy = 0;

		fct = wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "NUM1"));
		fct.setAbsWidth(8);
		fct.setAbsHeight(4);
		fct.setAbsX(0);
		fct.setAbsY(0);
		remote.getAll_codes().add(fct);

		fct = wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "NUM2"));
		fct.setAbsWidth(8);
		fct.setAbsHeight(4);
		fct.setAbsX(8);
		fct.setAbsY(0);
		remote.getAll_codes().add(fct);

		fct = wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "NUM3"));
		fct.setAbsWidth(8);
		fct.setAbsHeight(4);
		fct.setAbsX(16);
		fct.setAbsY(0);
		remote.getAll_codes().add(fct);

		// The pad uses fixed absolute positions. cy only counts its rows so the grid can start
		// below it.
		cy++;

		fct = wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "NUM4"));
		fct.setAbsWidth(8);
		fct.setAbsHeight(4);
		fct.setAbsX(0);
		fct.setAbsY(4);
		remote.getAll_codes().add(fct);

		fct = wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "NUM5"));
		fct.setAbsWidth(8);
		fct.setAbsHeight(4);
		fct.setAbsX(8);
		fct.setAbsY(4);
		remote.getAll_codes().add(fct);

		fct = wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "NUM6"));
		fct.setAbsWidth(8);
		fct.setAbsHeight(4);
		fct.setAbsX(16);
		fct.setAbsY(4);
		remote.getAll_codes().add(fct);

		cy++;

		fct = wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "NUM7"));
		fct.setAbsWidth(8);
		fct.setAbsHeight(4);
		fct.setAbsX(0);
		fct.setAbsY(8);
		remote.getAll_codes().add(fct);

		fct = wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "NUM8"));
		fct.setAbsWidth(8);
		fct.setAbsHeight(4);
		fct.setAbsX(8);
		fct.setAbsY(8);
		remote.getAll_codes().add(fct);

		fct = wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "NUM9"));
		fct.setAbsWidth(8);
		fct.setAbsHeight(4);
		fct.setAbsX(16);
		fct.setAbsY(8);
		remote.getAll_codes().add(fct);

		cy++;

		fct = wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "MINUS"));
		fct.setAbsWidth(8);
		fct.setAbsHeight(4);
		fct.setAbsX(0);
		fct.setAbsY(12);
		remote.getAll_codes().add(fct);

		fct = wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "NUM0"));
		fct.setAbsWidth(8);
		fct.setAbsHeight(4);
		fct.setAbsX(8);
		fct.setAbsY(12);
		remote.getAll_codes().add(fct);

		fct = wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "ENTER"));
		fct.setAbsWidth(8);
		fct.setAbsHeight(4);
		fct.setAbsX(16);
		fct.setAbsY(12);
		remote.getAll_codes().add(fct);

		// After the pad cy is 4, so the first grid row sits at absY 4 * 4 + 1 = 17, one unit below
		// the pad's bottom edge at 16.
		cy++;

		// Add rest of unused extra buttons
		for (WifiExtraKey key : wrmt.getExtraKeys()) {
			// Any key whose name starts with "NUM" is skipped, whether or not the pad placed it.
			// Only BUTTON keys are taken.
			if (!usedKeys.contains(key) && !key.getName().startsWith("NUM")
					&& key.getType() == WifiExtraKey.Type.BUTTON) {
				fct = wExtra2RemoteFunc(wrmt, remote.getId(), key);
				fct.setX(cx);
				fct.setY(cy);
				fct.setAbsX(cx * 6);
				fct.setAbsY(cy * 4 + 1);
				// Columns run 0 to 3 (absX 0, 6, 12, 18). The fifth button wraps to a new row.
				if (++cx > 3) {
					cx = 0;
					cy++;
				}
				remote.getAll_codes().add(fct);
			}
		}

		// Add supported features
		for (WifiFeature feat : wrmt.getSupportedFeatures()) {
			// Features that inHash reports in the TV button map are not added again. cx and cy
			// carry on from the key loop, so features continue the same grid.
			if (!inHash(remote.getTv_buttons(), feat)) {
				fct = wFeat2RemoteFunc(wrmt, remote.getId(), feat);
				fct.setX(cx);
				fct.setY(cy);
				fct.setAbsX(cx * 6);
				fct.setAbsY(cy * 4 + 1);
				// Same 4-column wrap as the key loop, written as >= 4.
				if (++cx >= 4) {
					cx = 0;
					cy++;
				}
				remote.getAll_codes().add(fct);
			}
		}

		saveAndAdvance(remote);
	}

	/**
	 * Builds a DirecTV remote. Each mapped key is added to usedKeys as it is mapped, so the grid
	 * below gets only the rest.
	 */
	private void saveDirectvRemote(WifiRemote wrmt) {
		// Report wifi remote
		reportAddedRemote(wrmt, RemoteType.DIRECTTV.getServerId());

		int id = Math.abs(new Random().nextInt(Integer.MAX_VALUE)) * -1;

		RemoteObj remote = new RemoteObj();
		remote.setType("Direct TV");
		remote.setBrand("DirecTV");
		remote.setModel(wrmt.getName());
		remote.setName(wrmt.getName());
		remote.setHas_colors(false);
		remote.setHas_numbers(false);
		remote.setId("" + id);
		remote.setPathName(remote.getId() + ".json");
		remote.setStatus(32 | 1 | 128 | 512);
		remote.setIsWifiRemote(true);
		remote.setWifiRemoteObj(wrmt);

		RemoteFunction fct;
		// start of TV
		HashMap<String, RemoteFunction> tvButtons = new HashMap<String, RemoteFunction>();
		// The map is attached before it is filled. The puts below still reach the remote because
		// it holds this same map.
		remote.setTv_buttons(tvButtons);
		ArrayList<WifiExtraKey> usedKeys = new ArrayList<WifiExtraKey>();

		remote.setIs_tv(true);

		// Standard buttons
		// up
		WifiExtraKey extraKey = findExtraKey(wrmt, "ARROW UP");
		fct = wExtra2RemoteFunc(wrmt, remote.getId(), extraKey);
		usedKeys.add(extraKey);
		tvButtons.put(Globals.FCT_CURUP, fct);
		// down
		extraKey = findExtraKey(wrmt, "ARROW DOWN");
		fct = wExtra2RemoteFunc(wrmt, remote.getId(), extraKey);
		usedKeys.add(extraKey);
		tvButtons.put(Globals.FCT_CURDO, fct);
		// right
		extraKey = findExtraKey(wrmt, "ARROW RIGHT");
		fct = wExtra2RemoteFunc(wrmt, remote.getId(), extraKey);
		usedKeys.add(extraKey);
		tvButtons.put(Globals.FCT_CURR, fct);
		// left
		extraKey = findExtraKey(wrmt, "ARROW LEFT");
		fct = wExtra2RemoteFunc(wrmt, remote.getId(), extraKey);
		usedKeys.add(extraKey);
		tvButtons.put(Globals.FCT_CURL, fct);
		// ok,enter
		extraKey = findExtraKey(wrmt, "OK");
		fct = wExtra2RemoteFunc(wrmt, remote.getId(), extraKey);
		usedKeys.add(extraKey);
		tvButtons.put(Globals.FCT_BUT1, fct);

		// Up
		extraKey = findExtraKey(wrmt, "CHANNEL UP");
		fct = wExtra2RemoteFunc(wrmt, remote.getId(), extraKey);
		fct.setFunction("CH +");
		usedKeys.add(extraKey);
		tvButtons.put(Globals.FCT_CHUP, fct);

		// Down
		extraKey = findExtraKey(wrmt, "CHANNEL DOWN");
		fct = wExtra2RemoteFunc(wrmt, remote.getId(), extraKey);
		fct.setFunction("CH -");
		usedKeys.add(extraKey);
		tvButtons.put(Globals.FCT_CHDO, fct);

		// PLAY
		extraKey = findExtraKey(wrmt, "PLAY");
		fct = wExtra2RemoteFunc(wrmt, remote.getId(), extraKey);
		fct.setFunction("PLAY");
		usedKeys.add(extraKey);
		tvButtons.put(Globals.FCT_VOLUP, fct);

		// PAUSE
		extraKey = findExtraKey(wrmt, "PAUSE");
		fct = wExtra2RemoteFunc(wrmt, remote.getId(), extraKey);
		fct.setFunction("PAUSE");
		usedKeys.add(extraKey);
		tvButtons.put(Globals.FCT_VOLDO, fct);

		// POWER/on off
		extraKey = findExtraKey(wrmt, "POWER TOGGLE");
		fct = wExtra2RemoteFunc(wrmt, remote.getId(), extraKey);
		fct.setFunction("POWER");
		fct.setColor("#FF0000");
		usedKeys.add(extraKey);
		tvButtons.put(Globals.FCT_POWER, fct);

		// Enter
		extraKey = findExtraKey(wrmt, "ENTER");
		fct = wExtra2RemoteFunc(wrmt, remote.getId(), extraKey);
		usedKeys.add(extraKey);
		tvButtons.put(Globals.FCT_MUTE, fct);

		// Exit
		extraKey = findExtraKey(wrmt, "EXIT");
		fct = wExtra2RemoteFunc(wrmt, remote.getId(), extraKey);
		usedKeys.add(extraKey);
		tvButtons.put(Globals.FCT_BUT2, fct);

		// MENU
		extraKey = findExtraKey(wrmt, "MENU");
		fct = wExtra2RemoteFunc(wrmt, remote.getId(), extraKey);
		usedKeys.add(extraKey);
		tvButtons.put(Globals.FCT_BUT3, fct);

		// Rewind
		extraKey = findExtraKey(wrmt, "REWIND");
		fct = wExtra2RemoteFunc(wrmt, remote.getId(), extraKey);
		usedKeys.add(extraKey);
		tvButtons.put(Globals.FCT_EXTRA0, fct);
		// Stop
		extraKey = findExtraKey(wrmt, "STOP");
		fct = wExtra2RemoteFunc(wrmt, remote.getId(), extraKey);
		usedKeys.add(extraKey);
		tvButtons.put(Globals.FCT_EXTRA1, fct);
		// Advance
		extraKey = findExtraKey(wrmt, "ADVANCE");
		fct = wExtra2RemoteFunc(wrmt, remote.getId(), extraKey);
		usedKeys.add(extraKey);
		tvButtons.put(Globals.FCT_EXTRA2, fct);
		// Ffwd
		extraKey = findExtraKey(wrmt, "FAST FORWARD");
		fct = wExtra2RemoteFunc(wrmt, remote.getId(), extraKey);
		usedKeys.add(extraKey);
		tvButtons.put(Globals.FCT_EXTRA3, fct);

		// Features

		if (wrmt.isFeatureSupported(WifiFeature.GET_CURRENT_TRACK)) {
			// Current-channel panel: full width (24), absY 0 to 8.
			fct = wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.GET_CURRENT_TRACK);
			fct.setAbsWidth(24);
			fct.setAbsHeight(8);
			fct.setAbsX(0);
			fct.setAbsY(0);
			fct.setFunction("CURRENT CHANNEL");
			remote.getAll_codes().add(fct);
		}

		if (wrmt.isFeatureSupported(WifiFeature.GET_CURRENT_PLAYLIST)) {
			// Channel-list button: full width, absY 8 to 12.
			fct = wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.GET_CURRENT_PLAYLIST);
			fct.setAbsWidth(24);
			fct.setAbsHeight(4);
			fct.setAbsX(0);
			fct.setAbsY(8);
			fct.setFunction("VIEW CHANNELS LIST");
			remote.getAll_codes().add(fct);
		}

		int cx, cy;
		cx = 0;
		// Starting at row 3 puts the grid at absY 12, directly under the two panels. The same spot
		// is used when neither feature is supported.
		cy = 3;
		// Add rest of unused extra buttons
		for (WifiExtraKey key : wrmt.getExtraKeys()) {
			if (!usedKeys.contains(key)) {
				if (key.getType() == WifiExtraKey.Type.BUTTON) {
					fct = wExtra2RemoteFunc(wrmt, remote.getId(), key);
					fct.setX(cx);
					fct.setY(cy);
					fct.setAbsX(cx * 6);
					// No +1 offset here, unlike the TiVo grid.
					fct.setAbsY(cy * 4);
					if (++cx > 3) {
						cx = 0;
						cy++;
					}
					remote.getAll_codes().add(fct);
				}
				// A slider always starts a new row and spans the full width of 24. The following
				// key starts on the row after it. For example, with cx = 2 and cy = 3, the slider
				// lands at cy 4 (absY 16) and the next button at cy 5.
				if (key.getType() == WifiExtraKey.Type.SLIDER) {
					cx = 0;
					cy++;
					fct = wExtra2RemoteFunc(wrmt, remote.getId(), key);
					fct.setX(cx);
					fct.setY(cy);
					fct.setAbsX(0);
					fct.setAbsY(cy * 4);
					fct.setAbsWidth(24);
					fct.setAbsHeight(4);
					cx = 0;
					cy++;
					remote.getAll_codes().add(fct);
				}
			}
		}

		saveAndAdvance(remote);
	}

	/**
	 * Builds a Chromecast remote with no TV buttons. Every BUTTON and SLIDER key goes into one
	 * grid starting at the top, and keys of any other type are left out.
	 */
	private void saveChromecastRemote(WifiRemote wrmt) {
		// Report wifi remote
		reportAddedRemote(wrmt, RemoteType.CHROMECAST.getServerId());

		int id = Math.abs(new Random().nextInt(Integer.MAX_VALUE)) * -1;

		RemoteObj remote = new RemoteObj();
		remote.setType("WIFI");
		remote.setBrand("Chromecast");
		remote.setModel(wrmt.getName());
		remote.setName(wrmt.getName());
		remote.setHas_colors(false);
		remote.setHas_numbers(false);
		remote.setId("" + id);
		remote.setPathName(remote.getId() + ".json");
		remote.setStatus(32 | 1 | 128 | 512);
		remote.setIsWifiRemote(true);
		remote.setWifiRemoteObj(wrmt);

		// Without TV buttons, all_codes is the whole layout.
		remote.setIs_tv(false);

		RemoteFunction fct;
		int cx, cy;
		cx = cy = 0;
		for (WifiExtraKey key : wrmt.getExtraKeys()) {
			if (key.getType() == WifiExtraKey.Type.BUTTON) {
				fct = wExtra2RemoteFunc(wrmt, remote.getId(), key);
				fct.setX(cx);
				fct.setY(cy);
				fct.setAbsX(cx * 6);
				fct.setAbsY(cy * 4);
				if (++cx > 3) {
					cx = 0;
					cy++;
				}
				remote.getAll_codes().add(fct);
			}
			// Same slider rule as the DirecTV grid: a new row, full width 24, then the next row
			// for the following keys.
			if (key.getType() == WifiExtraKey.Type.SLIDER) {
				cx = 0;
				cy++;
				fct = wExtra2RemoteFunc(wrmt, remote.getId(), key);
				fct.setX(cx);
				fct.setY(cy);
				fct.setAbsX(0);
				fct.setAbsY(cy * 4);
				fct.setAbsWidth(24);
				fct.setAbsHeight(4);
				cx = 0;
				cy++;
				remote.getAll_codes().add(fct);
			}
		}

		saveAndAdvance(remote);
	}

}
