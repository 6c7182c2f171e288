package com.cydero.remot.helpers;

import com.cydero.remot.model.Globals;
import com.cydero.remot.model.RemoteFunction;
import com.cydero.remot.model.RemoteObj;
import com.cydero.remot.model.wifi.WifiSaver;
import com.cydero.remot.model.wifi.WifiSaverVncClient;
import com.cydero.remot.wifi.RemoteType;
import com.cydero.remot.wifi.WifiExtraKey;
import com.cydero.remot.wifi.WifiRemote;
import com.cydero.remot.wifi.generic.Systemline7WiFiRemote;
import com.cydero.remot.wifi.vnc.VncClientWifiRemote;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

/**
 * Turns a WifiRemote into a RemoteObj for its device type and hands it to saveAndAdvance.
 */
public class WifiRemoteHelper {

	/**
	 * Only BUTTON keys are kept, in key order, and sliders are dropped. The cx/cy counters do not
	 * feed any position here; positions are not set in this method.
	 */
	private void saveAmikoRemote(WifiRemote wrmt) {
		reportAddedRemote(wrmt, RemoteType.AMIKO.getServerId());
		// nextInt(Integer.MAX_VALUE) is never negative, so the id ranges from -(Integer.MAX_VALUE
		// - 1) to 0 and is never positive. For example, a draw of 12345 gives id -12345 and path
		// "-12345.json".
		int id = Math.abs(new Random().nextInt(Integer.MAX_VALUE))*-1;
		RemoteObj remote = new RemoteObj();
		remote.setType("WIFI");
		remote.setBrand("Amiko");
		remote.setModel(wrmt.getName());
		remote.setName(wrmt.getName());
		remote.setHas_colors(false);
		remote.setHas_numbers(false);
		remote.setId(""+id);
		remote.setPathName(remote.getId()+".json");
		remote.setStatus(673);
		remote.setIsWifiRemote(true);
		remote.setWifiRemoteObj(wrmt);

		int cy = 0, cx = 0;
		RemoteFunction fct;

		for(WifiExtraKey key : wrmt.getExtraKeys()) {
			if(key.getType() == WifiExtraKey.Type.BUTTON) {
				fct = wExtra2RemoteFunc(wrmt, remote.getId(), key);
				if (++cx > 3) {cx = 0; cy++;}
				remote.getAll_codes().add(fct);
			}
		}

		remote.migrateTvToGrid();

		saveAndAdvance(remote);
	}

	/**
	 * Known key names are bound to fixed TV slots. Every remaining button and slider is laid out
	 * below them in a four-column grid.
	 */
	private void saveSharpTvRemote(WifiRemote wrmt) {
		reportAddedRemote(wrmt, RemoteType.SHARP_TV.getServerId());
		int id = Math.abs(new Random().nextInt(Integer.MAX_VALUE))*-1;
		RemoteObj remote = new RemoteObj();
		remote.setType("TV");
		remote.setBrand("Sharp");
		remote.setModel(wrmt.getName());
		remote.setName(wrmt.getName());
		remote.setHas_colors(false);
		remote.setHas_numbers(false);
		remote.setId(""+id);
		remote.setPathName(remote.getId()+".json");
		remote.setStatus(673);
		remote.setIsWifiRemote(true);
		remote.setWifiRemoteObj(wrmt);
		remote.setIs_tv(true);

		HashMap<String, RemoteFunction> tvButtons = new HashMap<String, RemoteFunction>();
		remote.setTv_buttons(tvButtons);

		RemoteFunction fct;
		WifiExtraKey extraKey;
		ArrayList<WifiExtraKey> usedKeys = new ArrayList<WifiExtraKey>();
		extraKey = findExtraKey(wrmt, "ARROW UP");
		fct = wExtra2RemoteFunc(wrmt, remote.getId(), extraKey);
		usedKeys.add(extraKey);
		tvButtons.put(Globals.FCT_CURUP, fct);

		extraKey = findExtraKey(wrmt, "ARROW DOWN");
		fct = wExtra2RemoteFunc(wrmt, remote.getId(), extraKey);
		usedKeys.add(extraKey);
		tvButtons.put(Globals.FCT_CURDO, fct);

		extraKey = findExtraKey(wrmt, "ARROW RIGHT");
		fct = wExtra2RemoteFunc(wrmt, remote.getId(), extraKey);
		usedKeys.add(extraKey);
		tvButtons.put(Globals.FCT_CURR, fct);

		extraKey = findExtraKey(wrmt, "ARROW LEFT");
		fct = wExtra2RemoteFunc(wrmt, remote.getId(), extraKey);
		usedKeys.add(extraKey);
		tvButtons.put(Globals.FCT_CURL, fct);

		extraKey = findExtraKey(wrmt, "OK");
		fct = wExtra2RemoteFunc(wrmt, remote.getId(), extraKey);
		usedKeys.add(extraKey);
		tvButtons.put(Globals.FCT_BUT1, fct);

		extraKey = findExtraKey(wrmt, "CHANNEL UP");
		fct = wExtra2RemoteFunc(wrmt, remote.getId(), extraKey);
		// Short labels replace the function text for the channel, volume and power slots.
		fct.setFunction("CH +");
		usedKeys.add(extraKey);
		tvButtons.put(Globals.FCT_CHUP, fct);

		extraKey = findExtraKey(wrmt, "CHANNEL DOWN");
		fct = wExtra2RemoteFunc(wrmt, remote.getId(), extraKey);
		fct.setFunction("CH -");
		usedKeys.add(extraKey);
		tvButtons.put(Globals.FCT_CHDO, fct);

		extraKey = findExtraKey(wrmt, "VOLUME UP");
		fct = wExtra2RemoteFunc(wrmt, remote.getId(), extraKey);
		fct.setFunction("VOL +");
		usedKeys.add(extraKey);
		tvButtons.put(Globals.FCT_VOLUP, fct);

		extraKey = findExtraKey(wrmt, "VOLUME DOWN");
		fct = wExtra2RemoteFunc(wrmt, remote.getId(), extraKey);
		fct.setFunction("VOL -");
		usedKeys.add(extraKey);
		tvButtons.put(Globals.FCT_VOLDO, fct);

		extraKey = findExtraKey(wrmt, "POWER TOGGLE");
		fct = wExtra2RemoteFunc(wrmt, remote.getId(), extraKey);
		fct.setFunction("POWER");
		fct.setColor("#FF0000");
		usedKeys.add(extraKey);
		tvButtons.put(Globals.FCT_POWER, fct);

		extraKey = findExtraKey(wrmt, "MUTE TOGGLE");
		fct = wExtra2RemoteFunc(wrmt, remote.getId(), extraKey);
		usedKeys.add(extraKey);
		tvButtons.put(Globals.FCT_MUTE, fct);

		extraKey = findExtraKey(wrmt, "EXIT");
		fct = wExtra2RemoteFunc(wrmt, remote.getId(), extraKey);
		usedKeys.add(extraKey);
		tvButtons.put(Globals.FCT_BUT2, fct);

		extraKey = findExtraKey(wrmt, "MENU");
		fct = wExtra2RemoteFunc(wrmt, remote.getId(), extraKey);
		usedKeys.add(extraKey);
		tvButtons.put(Globals.FCT_BUT3, fct);

		extraKey = findExtraKey(wrmt, "INPUT");
		fct = wExtra2RemoteFunc(wrmt, remote.getId(), extraKey);
		usedKeys.add(extraKey);
		tvButtons.put(Globals.FCT_EXTRA0, fct);

		extraKey = findExtraKey(wrmt, "STOP");
		fct = wExtra2RemoteFunc(wrmt, remote.getId(), extraKey);
		usedKeys.add(extraKey);
		tvButtons.put(Globals.FCT_EXTRA1, fct);

		extraKey = findExtraKey(wrmt, "PAUSE");
		fct = wExtra2RemoteFunc(wrmt, remote.getId(), extraKey);
		usedKeys.add(extraKey);
		tvButtons.put(Globals.FCT_EXTRA2, fct);

		extraKey = findExtraKey(wrmt, "PLAY");
		fct = wExtra2RemoteFunc(wrmt, remote.getId(), extraKey);
		usedKeys.add(extraKey);
		tvButtons.put(Globals.FCT_EXTRA3, fct);

		// VOLUME goes into all_codes rather than tv_buttons. It sits at the top left and spans the
		// full 24-unit width.
		extraKey = findExtraKey(wrmt, "VOLUME");
		fct = wExtra2RemoteFunc(wrmt, remote.getId(), extraKey);
		usedKeys.add(extraKey);
		fct.setX(0);
		fct.setY(0);
		fct.setAbsX(0);
		fct.setAbsY(0);
		fct.setAbsWidth(24);
		fct.setAbsHeight(6);
		remote.getAll_codes().add(fct);

		// Button rows start at 2 because rows are 4 units tall (absY = cy*4) and the VOLUME
		// control above is 6 units high. Row 2 begins at absY 8, clear of it.
		int cy = 2, cx = 0;
		for(WifiExtraKey key : wrmt.getExtraKeys()) {
			// Keys already bound to fixed TV slots above are skipped so they are not laid out a
			// second time.
			if(!usedKeys.contains(key)) {
				if(key.getType() == WifiExtraKey.Type.BUTTON) {
					fct = wExtra2RemoteFunc(wrmt, remote.getId(), key);
					fct.setX(cx);
					fct.setY(cy);
					// There are four columns, each 6 units wide, across a 24-unit row: cx 0..3
					// gives absX 0, 6, 12 and 18.
					fct.setAbsX(cx*6);
					fct.setAbsY(cy*4);
					if (++cx > 3) {cx = 0; cy++;}
					remote.getAll_codes().add(fct);
				}

				if(key.getType() == WifiExtraKey.Type.SLIDER) {
					// A slider always starts a new row and spans the full 24-unit width, and the
					// row after it starts again at column 0. If four buttons have just wrapped cy,
					// this still moves down one more row.
					cx = 0; cy++;
					fct = wExtra2RemoteFunc(wrmt, remote.getId(), key);
					fct.setX(cx);
					fct.setY(cy);
					fct.setAbsX(0);
					fct.setAbsY(cy*4);
					fct.setAbsWidth(24);
					fct.setAbsHeight(4);
					cx = 0; cy++;
					remote.getAll_codes().add(fct);
				}
			}
		}

		saveAndAdvance(remote);
	}


	/**
	 * No keys are bound to fixed slots, so every button and slider goes into the grid from row 0.
	 */
	private void saveOnkyoRemote(WifiRemote wrmt) {
		reportAddedRemote(wrmt, RemoteType.ONKYO.getServerId());
		int id = Math.abs(new Random().nextInt(Integer.MAX_VALUE))*-1;
		RemoteObj remote = new RemoteObj();
		remote.setType("receiver");
		remote.setBrand("Onkyo");
		remote.setModel(wrmt.getName());
		remote.setName(wrmt.getName());
		remote.setHas_colors(false);
		remote.setHas_numbers(false);
		remote.setId(""+id);
		remote.setPathName(remote.getId()+".json");
		remote.setStatus(673);
		remote.setIsWifiRemote(true);
		remote.setWifiRemoteObj(wrmt);
		remote.setIs_tv(false);

		HashMap<String, RemoteFunction> tvButtons = new HashMap<String, RemoteFunction>();
		remote.setTv_buttons(tvButtons);

		RemoteFunction fct;
		ArrayList<WifiExtraKey> usedKeys = new ArrayList<WifiExtraKey>();

		int cy = 0, cx = 0;
		for(WifiExtraKey key : wrmt.getExtraKeys()) {
			if(!usedKeys.contains(key)) {
				if(key.getType() == WifiExtraKey.Type.BUTTON) {
					fct = wExtra2RemoteFunc(wrmt, remote.getId(), key);
					fct.setX(cx);
					fct.setY(cy);
					fct.setAbsX(cx*6);
					fct.setAbsY(cy*4);
					if (++cx > 3) {cx = 0; cy++;}
					remote.getAll_codes().add(fct);
				}

				if(key.getType() == WifiExtraKey.Type.SLIDER) {
					cx = 0; cy++;
					fct = wExtra2RemoteFunc(wrmt, remote.getId(), key);
					fct.setX(cx);
					fct.setY(cy);
					fct.setAbsX(0);
					fct.setAbsY(cy*4);
					fct.setAbsWidth(24);
					fct.setAbsHeight(4);
					cx = 0; cy++;
					remote.getAll_codes().add(fct);
				}
			}
		}

		saveAndAdvance(remote);
	}

	private void saveSystemlineWifiRemote(Systemline7WiFiRemote wrmt) {
		reportAddedRemote(wrmt, RemoteType.SYSTEMLINE_S7.getServerId());
		int id = Math.abs(new Random().nextInt(Integer.MAX_VALUE))*-1;
		RemoteObj remote = new RemoteObj();
		remote.setType("receiver");
		remote.setBrand("Systemline");
		remote.setModel(wrmt.getName());
		remote.setName(wrmt.getName());
		remote.setHas_colors(false);
		remote.setHas_numbers(false);
		remote.setId(""+id);
		remote.setPathName(remote.getId()+".json");
		remote.setStatus(673);
		remote.setIsWifiRemote(true);
		remote.setWifiRemoteObj(wrmt);
		remote.setIs_tv(false);

		HashMap<String, RemoteFunction> tvButtons = new HashMap<String, RemoteFunction>();
		remote.setTv_buttons(tvButtons);

		RemoteFunction fct;
		ArrayList<WifiExtraKey> usedKeys = new ArrayList<WifiExtraKey>();

		int cy = 0, cx = 0;
		// Starts true, so a leading slider lands on row 1. It is set false when four buttons wrap
		// to a fresh row, or after a slider. The next slider then reuses that row instead of
		// skipping one.
		boolean incrementForSlider = true;
		for(WifiExtraKey key : wrmt.getExtraKeys()) {
			if(!usedKeys.contains(key)) {
				if(key.getType() == WifiExtraKey.Type.BUTTON) {
					incrementForSlider=true;
					fct = wExtra2RemoteFunc(wrmt, remote.getId(), key);
					fct.setX(cx);
					fct.setY(cy);
					fct.setAbsX(cx*6);
					fct.setAbsY(cy*4);
					if (++cx > 3) {
						cx = 0;
						cy++;
						incrementForSlider = false;
					}

					// Only Fav1..Fav10 are shown; other favourites go to the removed buttons
					if(key.getName().startsWith("Fav")) {
						boolean isVisibleFav = false;
						for(int i=1;i<=10;i++) {
							// Favourite ids are compared with the String hash of "Fav1" to
							// "Fav10". A key named "Fav11" starts with "Fav" but matches none of
							// them, so it goes to the removed buttons. Its grid cell was already
							// taken above, so a hidden favourite still leaves a gap in the grid.
							if(key.getId() == ("Fav" + i).hashCode()) {
								isVisibleFav = true;
								break;
							}
						}
						if(isVisibleFav) remote.getAll_codes().add(fct);
						else remote.getRemoved_buttons().add(fct);
					} else remote.getAll_codes().add(fct);
				}

				if(key.getType() == WifiExtraKey.Type.SLIDER) {
					cx = 0;
					if(incrementForSlider) cy++;
					incrementForSlider = false;
					fct = wExtra2RemoteFunc(wrmt, remote.getId(), key);
					fct.setX(cx);
					fct.setY(cy);
					fct.setAbsX(0);
					fct.setAbsY(cy*4);
					fct.setAbsWidth(24);
					fct.setAbsHeight(4);
					cx = 0; cy++;
					remote.getAll_codes().add(fct);
				}
			}
		}

		saveAndAdvance(remote);
	}

	/**
	 * Fields and layout come from WifiSaverVncClient; this method only saves the result.
	 */
	private void saveVncClientWifiRemote(VncClientWifiRemote wrmt) {
		WifiSaver saver = new WifiSaverVncClient(wrmt);
		RemoteObj remote = saver.getRemote();
		saveAndAdvance(remote);
	}

}
