/*
 * Translates remote-control features into method name strings such as "Input.Down" or
 * "Player.Seek", and keeps a table of action names that can be looked up from their String hash
 * codes. mapFeature is a plain lookup over WifiFeature values and needs no setup. The action-name
 * side shares two static collections: initExtras fills the list and then builds the hash map from
 * it. getExtraKeyforHashCode runs initExtras itself the first time it finds the map empty, so
 * callers need initExtras only when reading extraKeys directly.
 */
package com.cydero.remot.wifi.xbmc;

import android.util.Log;

import com.cydero.remot.wifi.WifiFeature;

import java.util.ArrayList;
import java.util.HashMap;

public class XBMCMapFeatures {

	
	/**
	 * Ordered list of action names; it stays empty until initExtras runs, and its order is the
	 * order of the add calls below.
	 */
	public static  final ArrayList<String> extraKeys = new ArrayList<String>();
	/**
	 * Index from each name's String.hashCode() to the name, built only from extraKeys; if two
	 * names shared a hash code, the one added later would replace the earlier entry.
	 */
	private static final HashMap<Integer, String> extraKeysHash = new HashMap<Integer, String>(); 
	 
	/**
	 * Appends every name to extraKeys and then indexes the whole list by hash code. It does not
	 * check whether it already ran: a second call appends each name again, doubling extraKeys,
	 * while the map keeps the same entries because put replaces the value under an equal key.
	 */
	public static final void initExtras(){
	
		extraKeys.add("left");
		extraKeys.add("right");
		extraKeys.add("up");
		extraKeys.add("down");
		extraKeys.add("pageup");
		extraKeys.add("pagedown");
		extraKeys.add("select");
		extraKeys.add("highlight");
		extraKeys.add("parentdir");
		extraKeys.add("parentfolder");
		extraKeys.add("back");
		extraKeys.add("previousmenu");
		extraKeys.add("info");
		extraKeys.add("pause");
		extraKeys.add("stop");
		extraKeys.add("skipnext");
		extraKeys.add("skipprevious");
		extraKeys.add("fullscreen");
		extraKeys.add("aspectratio");
		extraKeys.add("stepforward");
		extraKeys.add("stepback");
		extraKeys.add("bigstepforward");
		extraKeys.add("bigstepback");
		extraKeys.add("osd");
		extraKeys.add("showsubtitles");
		extraKeys.add("nextsubtitle");
		extraKeys.add("codecinfo");
		extraKeys.add("nextpicture");
		extraKeys.add("previouspicture");
		extraKeys.add("zoomout");
		extraKeys.add("zoomin");
		extraKeys.add("playlist");
		extraKeys.add("queue");
		extraKeys.add("zoomnormal");
		extraKeys.add("zoomlevel1");
		extraKeys.add("zoomlevel2");	
		extraKeys.add("zoomlevel3");	
		extraKeys.add("zoomlevel4");	
		extraKeys.add("zoomlevel5");	
		extraKeys.add("zoomlevel6");	
		extraKeys.add("zoomlevel7");	
		extraKeys.add("zoomlevel8");	
		extraKeys.add("zoomlevel9");	
		extraKeys.add("nextcalibration");
		extraKeys.add("resetcalibration");
		extraKeys.add("analogmove");
		extraKeys.add("rotate");
		extraKeys.add("rotateccw");
		extraKeys.add("close");
		extraKeys.add("subtitledelayminus");
		extraKeys.add("subtitledelay");
		extraKeys.add("subtitledelayplus");
		extraKeys.add("audiodelayminus");
		extraKeys.add("audiodelay");
		extraKeys.add("audiodelayplus");
		extraKeys.add("subtitleshiftup");
		extraKeys.add("subtitleshiftdown");
		extraKeys.add("subtitlealign");
		extraKeys.add("audionextlanguage");
		extraKeys.add("verticalshiftup");
		extraKeys.add("verticalshiftdown");
		extraKeys.add("nextresolution");
		extraKeys.add("audiotoggledigital");
		extraKeys.add("number0");
		extraKeys.add("number1");
		extraKeys.add("number2");
		extraKeys.add("number3");
		extraKeys.add("number4");
		extraKeys.add("number5");
		extraKeys.add("number6");
		extraKeys.add("number7");
		extraKeys.add("number8");
		extraKeys.add("number9");
		extraKeys.add("osdleft");
		extraKeys.add("osdright");
		extraKeys.add("osdup");
		extraKeys.add("osddown");
		extraKeys.add("osdselect");
		extraKeys.add("osdvalueplus");
		extraKeys.add("osdvalueminus");
		extraKeys.add("smallstepback");
		extraKeys.add("fastforward");
		extraKeys.add("rewind");
		extraKeys.add("play");
		extraKeys.add("playpause");
		extraKeys.add("delete");
		extraKeys.add("copy");
		extraKeys.add("move");
		extraKeys.add("mplayerosd");
		extraKeys.add("hidesubmenu");
		extraKeys.add("screenshot");
		extraKeys.add("rename");
		extraKeys.add("togglewatched");
		extraKeys.add("scanitem");
		extraKeys.add("reloadkeymaps");
		extraKeys.add("volumeup");
		extraKeys.add("volumedown");
		extraKeys.add("mute");
		extraKeys.add("backspace");
		extraKeys.add("scrollup");
		extraKeys.add("scrolldown");
		extraKeys.add("analogfastforward");
		extraKeys.add("analogrewind");
		extraKeys.add("moveitemup");
		extraKeys.add("moveitemdown");
		extraKeys.add("contextmenu");
		extraKeys.add("shift");
		extraKeys.add("symbols");
		extraKeys.add("cursorleft");
		extraKeys.add("cursorright");
		extraKeys.add("showtime");
		extraKeys.add("analogseekforward");
		extraKeys.add("analogseekback");
		extraKeys.add("showpreset");
		extraKeys.add("presetlist");
		extraKeys.add("nextpreset");
		extraKeys.add("previouspreset");
		extraKeys.add("lockpreset");
		extraKeys.add("randompreset");
		extraKeys.add("increasevisrating");
		extraKeys.add("decreasevisrating");
		extraKeys.add("showvideomenu");
		extraKeys.add("enter");
		extraKeys.add("increaserating");
		extraKeys.add("decreaserating");
		extraKeys.add("togglefullscreen");
		extraKeys.add("nextscene");
		extraKeys.add("previousscene");
		extraKeys.add("nextletter");
		extraKeys.add("prevletter");
		extraKeys.add("jumpsms2");
		extraKeys.add("jumpsms3");
		extraKeys.add("jumpsms4");
		extraKeys.add("jumpsms5");
		extraKeys.add("jumpsms6");
		extraKeys.add("jumpsms7");
		extraKeys.add("jumpsms8");
		extraKeys.add("jumpsms9");
		extraKeys.add("filter");
		extraKeys.add("filterclear");
		extraKeys.add("filtersms2");
		extraKeys.add("filtersms3");
		extraKeys.add("filtersms4");
		extraKeys.add("filtersms5");
		extraKeys.add("filtersms6");
		extraKeys.add("filtersms7");
		extraKeys.add("filtersms8");
		extraKeys.add("filtersms9");
		extraKeys.add("firstpage");
		extraKeys.add("lastpage");
		extraKeys.add("guiprofile");
		extraKeys.add("red");
		extraKeys.add("green");
		extraKeys.add("yellow");
		extraKeys.add("blue");
		extraKeys.add("increasepar");
		extraKeys.add("decreasepar");
		extraKeys.add("volampup");
		extraKeys.add("volampdown");
		extraKeys.add("channelup");
		extraKeys.add("channeldown");
		extraKeys.add("previouschannelgroup");
		extraKeys.add("nextchannelgroup");
		extraKeys.add("leftclick");
		extraKeys.add("rightclick");
		extraKeys.add("middleclick");
		extraKeys.add("doubleclick");
		extraKeys.add("wheelup");
		extraKeys.add("wheeldown");
		extraKeys.add("mousedrag");
		extraKeys.add("mousemove");
		extraKeys.add("noop");


		// The map is filled only after the list is complete, so every name in extraKeys gets an
		// entry, including any added before this call.
		for(String s : extraKeys){
			extraKeysHash.put(s.hashCode(), s);
		}
}


	/**
	 * Turns a name's hashCode back into the name; for example, passing "number2".hashCode()
	 * returns "number2". Returns null when no listed name has that hash code, so callers must
	 * handle null.
	 */
	public static String getExtraKeyforHashCode(int hashCode){
		// Lazy setup: an empty map means initExtras has not run yet, so the first lookup fills
		// both collections and later lookups skip this step.
		if(extraKeysHash.size()==0){
			initExtras();
		}
		
		// These three lines log the map size, the hash of "number2" and the lookup result at error
		// level on every call; they do not affect the result.
		Log.e("#extra keys hash", "size: "+extraKeysHash.size());
		Log.e("#hash for number2 is ", " "+String.valueOf("number2".hashCode()));
		Log.e("#getting key for "+hashCode, " "+String.valueOf(extraKeysHash.get(hashCode)));
		
		return extraKeysHash.get(hashCode);
	}

	/**
	 * Returns the method name for a feature by comparing it by identity against each WifiFeature
	 * constant in turn. Some features share a name, so the name alone does not tell them apart,
	 * and the code that builds the request must supply the difference. A null or unlisted feature
	 * matches no branch and gets the empty string.
	 */
	public static String mapFeature(WifiFeature f){

 
		if (f == WifiFeature.KEY_ARROW_DOWN){
			return "Input.Down";
		}else if (f == WifiFeature.KEY_ARROW_UP) {
			return "Input.Up";
 
		}else if (f == WifiFeature.KEY_ARROW_LEFT) {
			return "Input.Left";

		}else if (f == WifiFeature.KEY_ARROW_RIGHT) {
			return "Input.Right";
 
		}else if (f == WifiFeature.KEY_BACK) {

			return "Input.Back";

		}else if (f == WifiFeature.KEY_SELECT) { 
			return "Input.Select"; 
 
		}else if (f == WifiFeature.KEY_HOME) { 
			return "Input.Home"; 
 
		}else if (f == WifiFeature.KEY_INFO) { 
			return "Input.Info"; 
 
		}else if (f == WifiFeature.KEY_MENU) { 
			return "Input.ContextMenu";
 
		} else if (f == WifiFeature.KEY_FAST_FORWARD) {
			return "Input.ExecuteAction";
 
		} else if (f == WifiFeature.KEY_FAST_BACKWARD) {
			return "Input.ExecuteAction";
			} else if (f == WifiFeature.SEND_STRING_TEXT) {
				return "Input.SendText";
			} else if (f == WifiFeature.KEY_MUTE) {
			return "Application.SetMute";
		} else if (f == WifiFeature.KEY_POWEROFF) {
			return "Application.Quit";
		} else if ((f == WifiFeature.KEY_VOLUME_DOWN)||(f == WifiFeature.KEY_VOLUME_UP)||f == WifiFeature.SET_SPECIFIC_VOLUME) { 
			return "Application.SetVolume";

		} else if (f == WifiFeature.GET_CURRENT_TRACK) {
			return "Player.GetItem";
		} else if ((f== WifiFeature.KEY_NEXT_TRACK) ||(f== WifiFeature.KEY_PREV_TRACK)) {
			return "Player.GoTo"; 
		} else if (f == WifiFeature.KEY_PAUSE) {
			return "Player.PlayPause";
		} else if (f == WifiFeature.KEY_PLAY) {

			return "Player.PlayPause";
		} else if (f == WifiFeature.KEY_STOP) {
			return "Player.Stop"; 
		} else if (f == WifiFeature.MODE_SHUFFLE) {
			return "Player.SetShuffle";
		} else if (f == WifiFeature.TOGGLE_FULLSCREEN) {
			return "GUI.SetFullscreen";
		} else if (f == WifiFeature.MODE_REPEAT) {
			return "Player.SetRepeat";
		} else if (f == WifiFeature.SEEK_TO_TRACK_POSITION) {
			return "Player.Seek"; 

		} else if (f == WifiFeature.GET_ALL_PLAYLISTS) {
			return "Files.GetSources";

		} else if (f == WifiFeature.BROWSE_PLAYLIST) {
			
			return "Files.GetDirectory";

		} else if (f == WifiFeature.PLAY_SPECIFIC_TRACK) {
			return "Player.Open";

		} 

		// The empty string is the no-match result for null and for any feature not tested above;
		// callers should check for it, not for null.
		return "";

	}

}
