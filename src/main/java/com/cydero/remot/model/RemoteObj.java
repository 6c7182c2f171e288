/*
 * Holds one saved remote control: its identity and display settings, its button lists (all_codes
 * for the free layout, tv_codes and tv_buttons for the TV layout, removed_buttons, numbers and
 * colors) and an optional WifiRemote it drives. The getters for all_codes, tv_codes, tv_buttons
 * and removed_buttons write this remote's id onto any button whose remote id is blank, so callers
 * should read those lists through the getters. Wi-Fi buttons are dispatched by the text in their
 * code1: sendWifiCommand turns it into a key, extra-key or mode call on a WifiRemote and then
 * pauses for some remote types, while isPushyButton and isToggleButton classify the same codes.
 * migrateTvToGrid is a one-time conversion that places the keyed tv_buttons on a 24-cell-wide grid
 * in tv_codes and then empties tv_buttons. Instances sort by sortPosition, and @JsonIgnore keeps
 * the blaster summary out of JSON.
 */
package com.cydero.remot.model;

import com.cydero.remot.ApplicationContext;
import com.cydero.remot.controller.Utils;
import com.cydero.remot.model.ir.IRCommunication;
import com.cydero.remot.model.ir.IRFactory;
import com.cydero.remot.ui.material.ColorTheme;
import com.cydero.remot.wifi.WifiExtraKey;
import com.cydero.remot.wifi.WifiFeature;
import com.cydero.remot.wifi.WifiRemote;
import com.cydero.remot.wifi.belkin.WemoInsightWiFiRemote;
import com.cydero.remot.wifi.belkin.WemoLinkWiFiRemote;
import com.cydero.remot.wifi.boxee.BoxeeWiFiRemote;
import com.cydero.remot.wifi.chromecast.ChromecastWifiRemote;
import com.cydero.remot.wifi.denon.tcp.DenonWifiRemote;
import com.cydero.remot.wifi.generic.DirecTVWifiRemote;
import com.cydero.remot.wifi.generic.FreeBoxWifiRemote;
import com.cydero.remot.wifi.generic.OnkyoWiFiRemote;
import com.cydero.remot.wifi.generic.SharpTvWiFiRemote;
import com.cydero.remot.wifi.itunes.ITunesWiFiRemote;
import com.cydero.remot.wifi.lgtv.LgTvWiFiRemote;
import com.cydero.remot.wifi.philipstv.PhilipsTvWifiRemote;
import com.cydero.remot.wifi.roku.RokuWifiRemote;
import com.cydero.remot.wifi.samsungtv.SamsungTVWifiRemote;
import com.cydero.remot.wifi.sonos.SonosWifiRemote;
import com.cydero.remot.wifi.xbmc.Logger;
import com.cydero.remot.wifi.xbmc.XBMCRemote;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * Template POJO for a remote
 * 
 *
 */
public class RemoteObj implements Serializable, Comparable<RemoteObj>{

	/**
	 * Maps upper-case button labels to Wi-Fi features; wifiFeatureToButton reads it in reverse to
	 * label a feature, so each label here is what the user sees for that feature.
	 */
	public static final HashMap<String, WifiFeature> SIMPLE_WIFI_BUTTONS = new HashMap<String, WifiFeature>();

	static {
		SIMPLE_WIFI_BUTTONS.put("ARROW DOWN", WifiFeature.KEY_ARROW_DOWN);
		SIMPLE_WIFI_BUTTONS.put("ARROW LEFT", WifiFeature.KEY_ARROW_LEFT);
		SIMPLE_WIFI_BUTTONS.put("ARROW RIGHT", WifiFeature.KEY_ARROW_RIGHT);
		SIMPLE_WIFI_BUTTONS.put("ARROW UP", WifiFeature.KEY_ARROW_UP);
		SIMPLE_WIFI_BUTTONS.put("BACK", WifiFeature.KEY_BACK);
		SIMPLE_WIFI_BUTTONS.put("CH -", WifiFeature.KEY_CHANNEL_DOWN);
		SIMPLE_WIFI_BUTTONS.put("CHANNEL LIST", WifiFeature.KEY_CHANNEL_LIST);
		SIMPLE_WIFI_BUTTONS.put("CH +", WifiFeature.KEY_CHANNEL_UP);
		SIMPLE_WIFI_BUTTONS.put("EJECT", WifiFeature.KEY_EJECT);
		SIMPLE_WIFI_BUTTONS.put("EXIT", WifiFeature.KEY_EXIT);
		SIMPLE_WIFI_BUTTONS.put("HDMI", WifiFeature.KEY_HDMI);
		SIMPLE_WIFI_BUTTONS.put("HDMI 1", WifiFeature.KEY_HDMI1);
		SIMPLE_WIFI_BUTTONS.put("HDMI 2", WifiFeature.KEY_HDMI2);
		SIMPLE_WIFI_BUTTONS.put("HDMI 3", WifiFeature.KEY_HDMI3);
		SIMPLE_WIFI_BUTTONS.put("HDMI 4", WifiFeature.KEY_HDMI4);
		SIMPLE_WIFI_BUTTONS.put("HOME", WifiFeature.KEY_HOME);
		SIMPLE_WIFI_BUTTONS.put("MENU", WifiFeature.KEY_MENU);
		SIMPLE_WIFI_BUTTONS.put("MUTE", WifiFeature.KEY_MUTE);
		SIMPLE_WIFI_BUTTONS.put("NEXT TRACK", WifiFeature.KEY_NEXT_TRACK);
		SIMPLE_WIFI_BUTTONS.put("PAUSE", WifiFeature.KEY_PAUSE);
		SIMPLE_WIFI_BUTTONS.put("PLAY", WifiFeature.KEY_PLAY);
		SIMPLE_WIFI_BUTTONS.put("POWER OFF", WifiFeature.KEY_POWEROFF);
		SIMPLE_WIFI_BUTTONS.put("PREV TRACK", WifiFeature.KEY_PREV_TRACK);
		SIMPLE_WIFI_BUTTONS.put("SELECT", WifiFeature.KEY_SELECT);
		SIMPLE_WIFI_BUTTONS.put("STOP", WifiFeature.KEY_STOP);
		SIMPLE_WIFI_BUTTONS.put("VOL -", WifiFeature.KEY_VOLUME_DOWN);
		SIMPLE_WIFI_BUTTONS.put("VOL +", WifiFeature.KEY_VOLUME_UP);
		SIMPLE_WIFI_BUTTONS.put("MODE REPEAT", WifiFeature.MODE_REPEAT);
		SIMPLE_WIFI_BUTTONS.put("MODE SHUFFLE", WifiFeature.MODE_SHUFFLE);
		SIMPLE_WIFI_BUTTONS.put("ASPECT", WifiFeature.SCROLL_ASPECT_RATIO);
		SIMPLE_WIFI_BUTTONS.put("TOGGLE CROSSFADE", WifiFeature.TOGGLE_CROSSFADE);
		SIMPLE_WIFI_BUTTONS.put("TOGGLE FULLSCREEN", WifiFeature.TOGGLE_FULLSCREEN);

		SIMPLE_WIFI_BUTTONS.put("APP LIST", WifiFeature.KEY_APP_LIST);
		SIMPLE_WIFI_BUTTONS.put("KEYBOARD", WifiFeature.SEND_STRING_TEXT);
		SIMPLE_WIFI_BUTTONS.put("FFWD", WifiFeature.KEY_FAST_FORWARD);
		SIMPLE_WIFI_BUTTONS.put("FBWD", WifiFeature.KEY_FAST_BACKWARD);
		SIMPLE_WIFI_BUTTONS.put("CURRENT PLAYLIST", WifiFeature.GET_CURRENT_PLAYLIST);

		SIMPLE_WIFI_BUTTONS.put("INSTANT REPLAY", WifiFeature.KEY_INSTANT_REPLAY);
		SIMPLE_WIFI_BUTTONS.put("SEARCH", WifiFeature.KEY_SEARCH);
		SIMPLE_WIFI_BUTTONS.put("INFO", WifiFeature.KEY_INFO);
		SIMPLE_WIFI_BUTTONS.put("STAR", WifiFeature.KEY_STAR);

	}

	/**
	 * Finds the label whose value is feat through Utils.getKeyByValue, and falls back to the enum
	 * constant's own name when no label maps to it. For example, KEY_VOLUME_UP gives "VOL +",
	 * while a feature absent from the map returns its name unchanged.
	 */
	public static final String wifiFeatureToButton(WifiFeature feat){
		String res = Utils.getKeyByValue(SIMPLE_WIFI_BUTTONS, feat);
		if(res == null){
			res = feat.name();
		}
		return res;
	}
	
	/**
	 * Compares names after trimming both sides, so " MUTE" matches "MUTE". The loop does not stop
	 * at the first hit, so every button in all_codes with that name gets the new code1.
	 */
	public void replaceCodeOfFunction(String fct, String code){
		for(RemoteFunction rm : this.all_codes){
			if(rm.getFunction().trim().equals(fct.trim())){
				rm.setCode1(code);
			}
		}
	}
	
	/**
	 * Unlike replaceCodeOfFunction, this compares names exactly, with no trimming, and looks only
	 * in all_codes.
	 */
	public boolean containsFct(String fct){
		for(RemoteFunction rm : this.all_codes){
			if(rm.getFunction().equals(fct)){
				return true;
			}
		}
		return false;
	}
	
	private ColorTheme theme = new ColorTheme();
	/**
	 * Replaces a null theme with a default one on read, so callers always get an object even after
	 * setTheme(null).
	 */
	public ColorTheme getTheme() { 
		if(theme == null){
			theme =  new ColorTheme();
		}
		return theme;
	}
	public void setTheme(ColorTheme thm){
		this.theme=thm;
	}
	
	private boolean visible = true;
	public boolean isVisible(){
		return visible;
	}
	public void setVisible(boolean visible){
		this.visible = visible;
	}
	
	/**
	 * Carried and returned as is; nothing in this class reads the value.
	 */
	private int status;
	
	private String type = "";
	private String brand = "";
	private String name = "";
	private String model = "";
	private boolean has_colors = false;
	private boolean has_numbers = false;
	private String pathName = "";
	private String id = "";
	
	private boolean autoUpload = false;

	private String encryptionKey = "";
	
	private int sortPosition = 0;
	private boolean isWifiRemote = false;
	/**
	 * Target used by the one-argument sendWifiCommand and sendWifiText; those calls need it set
	 * first.
	 */
	private WifiRemote wifiRemoteObj = null;

	/**
	 * Set once by migrateTvToGrid; while true, that method does nothing.
	 */
	private boolean tvMigratedToGrid = false;
	

	/**
	 * Remote-wide blaster id, which getContainedBlasters adds next to the per-button blasters.
	 */
	private String irBlasterId = IRFactory.DEFAULT_ID;
	
	private int widgetWidth = 0;
	private int widgetHeight = 0;
	
	
	public boolean isTvMigratedToGrid() {
		return tvMigratedToGrid;
	}
	public void setTvMigratedToGrid(boolean tvMigratedToGrid) {
		this.tvMigratedToGrid = tvMigratedToGrid;
	}
	
	public int getWidgetWidth() {
		return widgetWidth;
	}
	public void setWidgetWidth(int widgetWidth) {
		this.widgetWidth = widgetWidth;
	}
	public int getWidgetHeight() {
		return widgetHeight;
	}
	public void setWidgetHeight(int widgetHeight) {
		this.widgetHeight = widgetHeight;
	}
	
	public String getIrBlasterId() {
		return irBlasterId;
	}
	public void setIrBlasterId(String irBlasterId) {
		this.irBlasterId = irBlasterId;
	}
	
	/**
	 * Returns false and changes nothing when already migrated; otherwise it lays out the TV
	 * buttons and returns true. extraCells and totalCells are truncated by the int casts and
	 * divisions, and the cells left over decide two one-cell bonuses. extraY adds a gap between
	 * rows once 33 or more cells are left, and extraH makes the small buttons one cell taller once
	 * 38 or more are left.
	 */
	public boolean migrateTvToGrid(){
		if(this.tvMigratedToGrid){
			return false;
		}else{
			this.tvMigratedToGrid = true;
			int extraCells = (int) (169f*ApplicationContext.DPI / ApplicationContext.CELL_SIZE);
			int totalCells = (ApplicationContext.SCREEN_HEIGHT_PX/ApplicationContext.CELL_SIZE);
			int availableCells = (totalCells - extraCells);
			Logger.e("#cells", "extra: " + extraCells + ", total: " + totalCells + ", avail: " + availableCells);
			
			int extraY = availableCells < 33 ? 0 : 1;
			int extraH = availableCells < 38 ? 0 : 1;
			int yc = 0;
			
			// Template for buttons that tv_buttons lacks; each gets its own copy carrying the
			// NOT_SET code and a fresh random id, while buttons already in tv_buttons keep their
			// id and code.
			RemoteFunction notSet = new RemoteFunction();
			notSet.setCode1(Globals.NOT_SET);
			
			//all others are lower
			{
				RemoteFunction fct = this.tv_buttons.containsKey(Globals.FCT_POWER) ? this.tv_buttons.get(Globals.FCT_POWER) : new RemoteFunction(notSet);
				if(!this.tv_buttons.containsKey(Globals.FCT_POWER)) fct.setId(ApplicationContext.random.nextInt()+"");
				// The top row is four 6-wide buttons at x 0, 6, 12 and 18, filling a width of 24
				// cells.
				fct.setAbsX(0).setAbsY(yc).setAbsWidth(6).setAbsHeight(4+extraH);
				this.tv_codes.add(fct);
			}
			{
				RemoteFunction fct = this.tv_buttons.containsKey(Globals.FCT_MUTE) ? this.tv_buttons.get(Globals.FCT_MUTE) : new RemoteFunction(notSet);
				if(!this.tv_buttons.containsKey(Globals.FCT_MUTE)) fct.setId(ApplicationContext.random.nextInt()+"");
				fct.setAbsX(6).setAbsY(yc).setAbsWidth(6).setAbsHeight(4+extraH);
				this.tv_codes.add(fct);
			}
			{
				RemoteFunction fct = this.tv_buttons.containsKey(Globals.FCT_BUT2) ? this.tv_buttons.get(Globals.FCT_BUT2) : new RemoteFunction(notSet);
				if(!this.tv_buttons.containsKey(Globals.FCT_BUT2)) fct.setId(ApplicationContext.random.nextInt()+"");
				fct.setAbsX(12).setAbsY(yc).setAbsWidth(6).setAbsHeight(4+extraH);
				this.tv_codes.add(fct);
			}
			{
				RemoteFunction fct = this.tv_buttons.containsKey(Globals.FCT_BUT3) ? this.tv_buttons.get(Globals.FCT_BUT3) : new RemoteFunction(notSet);
				if(!this.tv_buttons.containsKey(Globals.FCT_BUT3)) fct.setId(ApplicationContext.random.nextInt()+"");
				fct.setAbsX(18).setAbsY(yc).setAbsWidth(6).setAbsHeight(4+extraH);
				this.tv_codes.add(fct);
			}
			
			// Moves down past the top row plus the gap. With extraH and extraY both 1 this gives
			// yc = 6; with both 0 it gives yc = 4.
			yc += 4+extraH + extraY;
			
			{
				RemoteFunction fct = this.tv_buttons.containsKey(Globals.FCT_VOLUP) ? this.tv_buttons.get(Globals.FCT_VOLUP) : new RemoteFunction(notSet);
				// Volume and channel buttons are 11x11, with volume at x 0 and channel at x 13,
				// and each down button 13 cells below its up button. Only buttons taken from
				// tv_buttons get font size 21; new placeholders keep their default.
				fct.setShape(1);
				if(this.tv_buttons.containsKey(Globals.FCT_VOLUP)) fct.setFontSize(21);
				if(!this.tv_buttons.containsKey(Globals.FCT_VOLUP)) fct.setId(ApplicationContext.random.nextInt()+"");
				fct.setAbsX(0).setAbsY(yc).setAbsWidth(11).setAbsHeight(11);
				this.tv_codes.add(fct);
			}
			{
				RemoteFunction fct = this.tv_buttons.containsKey(Globals.FCT_VOLDO) ? this.tv_buttons.get(Globals.FCT_VOLDO) : new RemoteFunction(notSet);
				fct.setShape(3);
				if(this.tv_buttons.containsKey(Globals.FCT_VOLDO)) fct.setFontSize(21);
				if(!this.tv_buttons.containsKey(Globals.FCT_VOLDO)) fct.setId(ApplicationContext.random.nextInt()+"");
				fct.setAbsX(0).setAbsY(yc+13).setAbsWidth(11).setAbsHeight(11);
				this.tv_codes.add(fct);
			}
			{
				RemoteFunction fct = this.tv_buttons.containsKey(Globals.FCT_CHUP) ? this.tv_buttons.get(Globals.FCT_CHUP) : new RemoteFunction(notSet);
				fct.setShape(2);
				if(this.tv_buttons.containsKey(Globals.FCT_CHUP)) fct.setFontSize(21);
				if(!this.tv_buttons.containsKey(Globals.FCT_CHUP)) fct.setId(ApplicationContext.random.nextInt()+"");
				fct.setAbsX(13).setAbsY(yc).setAbsWidth(11).setAbsHeight(11);
				this.tv_codes.add(fct);
			}
			{
				RemoteFunction fct = this.tv_buttons.containsKey(Globals.FCT_CHDO) ? this.tv_buttons.get(Globals.FCT_CHDO) : new RemoteFunction(notSet);
				fct.setShape(4);
				if(this.tv_buttons.containsKey(Globals.FCT_CHDO)) fct.setFontSize(21);
				if(!this.tv_buttons.containsKey(Globals.FCT_CHDO)) fct.setId(ApplicationContext.random.nextInt()+"");
				fct.setAbsX(13).setAbsY(yc+13).setAbsWidth(11).setAbsHeight(11);
				this.tv_codes.add(fct);
			}	

			// 24 covers the two 11-cell buttons and the 2-cell space between them. Continuing the
			// examples, yc becomes 31 when extraY is 1, and 28 when it is 0.
			yc += 24 + extraY;
			{
				RemoteFunction fct = this.tv_buttons.containsKey(Globals.FCT_EXTRA0) ? this.tv_buttons.get(Globals.FCT_EXTRA0) : new RemoteFunction(notSet);
				if(!this.tv_buttons.containsKey(Globals.FCT_EXTRA0)) fct.setId(ApplicationContext.random.nextInt()+"");
				fct.setAbsX(0).setAbsY(yc).setAbsWidth(6).setAbsHeight(4+extraH);
				this.tv_codes.add(fct);
			}
			{
				RemoteFunction fct = this.tv_buttons.containsKey(Globals.FCT_EXTRA1) ? this.tv_buttons.get(Globals.FCT_EXTRA1) : new RemoteFunction(notSet);
				if(!this.tv_buttons.containsKey(Globals.FCT_EXTRA1)) fct.setId(ApplicationContext.random.nextInt()+"");
				fct.setAbsX(6).setAbsY(yc).setAbsWidth(6).setAbsHeight(4+extraH);
				this.tv_codes.add(fct);
			}
			{
				RemoteFunction fct = this.tv_buttons.containsKey(Globals.FCT_EXTRA2) ? this.tv_buttons.get(Globals.FCT_EXTRA2) : new RemoteFunction(notSet);
				if(!this.tv_buttons.containsKey(Globals.FCT_EXTRA2)) fct.setId(ApplicationContext.random.nextInt()+"");
				fct.setAbsX(12).setAbsY(yc).setAbsWidth(6).setAbsHeight(4+extraH);
				this.tv_codes.add(fct);
			}
			{
				RemoteFunction fct = this.tv_buttons.containsKey(Globals.FCT_EXTRA3) ? this.tv_buttons.get(Globals.FCT_EXTRA3) : new RemoteFunction(notSet);
				if(!this.tv_buttons.containsKey(Globals.FCT_EXTRA3)) fct.setId(ApplicationContext.random.nextInt()+"");
				fct.setAbsX(18).setAbsY(yc).setAbsWidth(6).setAbsHeight(4+extraH);
				this.tv_codes.add(fct);
			}
			
			// The cursor pad is one grid item whose five child buttons sit in its macro list
			// instead of taking their own cells.
			RemoteFunction fct = new RemoteFunction();
			fct.setFunction("CURSOR PAD");
			fct.setCode1("arrows_pad");
			fct.setColor("plain");
			fct.setId(ApplicationContext.random.nextInt()+"");
			this.tv_codes.add(fct);
			
			// Each cursor key is moved, not copied: the button (or a NOT_SET placeholder) is named
			// through keyToName, added to the pad's macro, removed from tv_buttons and recorded in
			// removed_buttons. The same steps repeat for down, left, right and FCT_BUT1.
			String key = Globals.FCT_CURUP;
			RemoteFunction f = this.tv_buttons.get(key);
			if(f == null){
				f = new RemoteFunction();
				f.setCode1(Globals.NOT_SET);
				f.setId(ApplicationContext.random.nextInt()+"");
			}
			f.setFunction(keyToName(key));
			fct.getFunctionsMacro().add(f);
			this.tv_buttons.remove(key);
			this.removed_buttons.add(f);
			
			key = Globals.FCT_CURDO;
			RemoteFunction f1 = this.tv_buttons.get(key);
			if(f1 == null){
				f1 = new RemoteFunction();
				f1.setCode1(Globals.NOT_SET);
				f1.setId(ApplicationContext.random.nextInt()+"");
			}
			f1.setFunction(keyToName(key));
			fct.getFunctionsMacro().add(f1);
			this.tv_buttons.remove(key);
			this.removed_buttons.add(f1);
			
			key = Globals.FCT_CURL;
			RemoteFunction f2 = this.tv_buttons.get(key);
			if(f2 == null){
				f2 = new RemoteFunction();
				f2.setCode1(Globals.NOT_SET);
				f2.setId(ApplicationContext.random.nextInt()+"");
			}
			f2.setFunction(keyToName(key));
			fct.getFunctionsMacro().add(f2);
			this.tv_buttons.remove(key);
			this.removed_buttons.add(f2);
			
			key = Globals.FCT_CURR;
			RemoteFunction f3 = this.tv_buttons.get(key);
			if(f3 == null){
				f3 = new RemoteFunction();
				f3.setCode1(Globals.NOT_SET);
				f3.setId(ApplicationContext.random.nextInt()+"");
			}
			f3.setFunction(keyToName(key));
			fct.getFunctionsMacro().add(f3);
			this.tv_buttons.remove(key);
			this.removed_buttons.add(f3);
			
			key = Globals.FCT_BUT1;
			RemoteFunction f4 = this.tv_buttons.get(key);
			if(f4 == null){
				f4 = new RemoteFunction();
				f4.setCode1(Globals.NOT_SET);
				f4.setId(ApplicationContext.random.nextInt()+"");
			}
			f4.setFunction(keyToName(key));
			fct.getFunctionsMacro().add(f4);
			this.tv_buttons.remove(key);
			this.removed_buttons.add(f4);

			this.tvMigratedToGrid = true;
			
			// This is the second row's top plus its height and gap, so the pad sits below that
			// row.
			fct.setAbsX(0).setAbsY(yc + 4 + extraH + extraY).setAbsWidth(24).setAbsHeight(24);
			// Every placed button now lives in tv_codes, so the keyed map is emptied. With extraY
			// and extraH both 1 the pad lands at y = 31 + 4 + 1 + 1 = 37, and it covers 24x24
			// cells.
			this.tv_buttons.clear();
			
			return true;
		}
		
	}
	/**
	 * Returns the key unchanged; migrateTvToGrid uses it to name the cursor buttons it moves into
	 * the pad.
	 */
	public static String keyToName(String key){
		return key;
	}
	
	public void sendWifiCommand(RemoteFunction func){
		sendWifiCommand(this.wifiRemoteObj, func);
	}
	
	/**
	 * Routing depends on code1. Codes starting with "KEY_EXTRA_" go out as an extra key, using the
	 * button's stored WifiExtraKey and otherwise one parsed from code1. Any other "KEY_" code is
	 * trimmed and resolved with WifiFeature.valueOf, which throws IllegalArgumentException when no
	 * constant matches. The five mode names below do not start with "KEY_", so each code triggers
	 * at most one send.
	 */
	public void sendWifiCommand(WifiRemote wrem, RemoteFunction func){
		if(func.getCode1().startsWith("KEY_")){
			if(func.getCode1().startsWith("KEY_EXTRA_")){
				WifiExtraKey extraKey = func.getWifiExtraKey();
				if(extraKey == null){
					extraKey = WifiExtraKey.fromSerializedString(func.getCode1());
				}
				wrem.sendExtraKey(extraKey);
			}else{
				wrem.sendButtonKey(WifiFeature.valueOf(func.getCode1().trim()));
			}			
		}
		
		if(func.getCode1().equals(WifiFeature.SCROLL_ASPECT_RATIO.name())){
			wrem.scrollAspectRatio();
		}

		if(func.getCode1().equals(WifiFeature.MODE_REPEAT.name())){
			wrem.setModeRepeat();
		}

		if(func.getCode1().equals(WifiFeature.MODE_SHUFFLE.name())){
			wrem.setModeShuffle();
		}

		if(func.getCode1().equals(WifiFeature.TOGGLE_CROSSFADE.name())){
			wrem.toggleCrossfade();
		}

		if(func.getCode1().equals(WifiFeature.TOGGLE_FULLSCREEN.name())){
			wrem.toggleFullscreen();
		}
		
		// After sending, the calling thread sleeps: 150 ms for most listed remote types, 100 ms
		// for the LG TV and iTunes types, and 200 ms for XBMC. An interrupt is swallowed. Other
		// types return at once, and the pause happens even when the code matched nothing.
		if(wrem instanceof SonosWifiRemote){
			try { Thread.sleep(150); } catch (Exception e){};
		}
		if(wrem instanceof SamsungTVWifiRemote){
			try { Thread.sleep(150); } catch (Exception e){};
		}
		if(wrem instanceof BoxeeWiFiRemote){
			try { Thread.sleep(150); } catch (Exception e){};
		}
		
		if(wrem instanceof PhilipsTvWifiRemote){
			try { Thread.sleep(150); } catch (Exception e){};
		}
		
		if(wrem instanceof RokuWifiRemote){
			try { Thread.sleep(150); } catch (Exception e){};
		}
		
		if(wrem instanceof LgTvWiFiRemote){
			try { Thread.sleep(100); } catch (Exception e){};
		}
		
		if(wrem instanceof ITunesWiFiRemote){
			try { Thread.sleep(100); } catch (Exception e){};
		}
		
		if(wrem instanceof XBMCRemote){
			try { Thread.sleep(200); } catch (Exception e){};
		}
		
		if(wrem instanceof DenonWifiRemote){
			try { Thread.sleep(150); } catch (Exception e){};
		}
		
		if(wrem instanceof SharpTvWiFiRemote){
			try { Thread.sleep(150); } catch (Exception e){};
		}
		
		if(wrem instanceof OnkyoWiFiRemote){
			try { Thread.sleep(150); } catch (Exception e){};
		}
		
		if(wrem instanceof DirecTVWifiRemote){
			try { Thread.sleep(150); } catch (Exception e){};
		}
		
		if(wrem instanceof ChromecastWifiRemote){
			try { Thread.sleep(150); } catch (Exception e){};
		}
		
		if(wrem instanceof FreeBoxWifiRemote){
			try { Thread.sleep(150); } catch (Exception e){};
		}

		if((wrem instanceof WemoInsightWiFiRemote) || (wrem instanceof WemoLinkWiFiRemote)){
			try { Thread.sleep(150); } catch (Exception e){};
		}

	}


	/**
	 * A "KEY_" code counts as pushy unless it carries a WifiExtraKey whose type is not BUTTON. Any
	 * other code is pushy only if it is one of the five mode or toggle features. For example,
	 * "KEY_MUTE" with no extra key is pushy, while a non-"KEY_" code such as "arrows_pad" is not.
	 */
	public boolean isPushyButton(RemoteFunction fct){
		boolean pushy = true;
		String key = fct.getCode1();
		if(key.startsWith("KEY_")){
			if((fct.getWifiExtraKey()!=null) && (fct.getWifiExtraKey().getType() != WifiExtraKey.Type.BUTTON)){
				pushy = false;
			}
		} else {
			if(!key.equals(WifiFeature.MODE_SHUFFLE.name()) 
					&& !key.equals(WifiFeature.MODE_REPEAT.name()) 
					&& !key.equals(WifiFeature.TOGGLE_CROSSFADE.name()) 
					&& !key.equals(WifiFeature.TOGGLE_FULLSCREEN.name()) 
					&& !key.equals(WifiFeature.SCROLL_ASPECT_RATIO.name())){
				pushy = false;
			}
		}
		return pushy;
	}
	
	/**
	 * True only for "KEY_" codes whose attached WifiExtraKey has type TOGGLE; a missing extra key
	 * gives false.
	 */
	public boolean isToggleButton(RemoteFunction fct){
		return (fct.getCode1().startsWith("KEY_")) && (fct.getWifiExtraKey()!=null) && (fct.getWifiExtraKey().getType() == WifiExtraKey.Type.TOGGLE);
	}

	public void sendWifiText(String text){
		this.sendWifiText(this.wifiRemoteObj, text);
	}
	
	/**
	 * Sends the text to the given remote, which must not be null.
	 */
	public void sendWifiText(WifiRemote wrem, String text){
		wrem.sendText(text);
	}
	
	public WifiRemote getWifiRemoteObj() {
		return wifiRemoteObj;
	}
	public void setWifiRemoteObj(WifiRemote wifiRemote) {
		this.wifiRemoteObj = wifiRemote;
	}

	public void setIsWifiRemote(boolean isWifiRemote) {
		this.isWifiRemote = isWifiRemote;
	}

	public boolean isWifiRemote(){
		return this.isWifiRemote;
	}

	/**
	 * Overrides the width cache that getWidth fills. Setting -1 clears it, so the next getWidth
	 * call recomputes.
	 */
	public void setWidth(int width){
		this.wid = width;
	}

	public int getSortPosition() {
		return sortPosition;
	}

	public void setSortPosition(int sortPosition) {
		this.sortPosition = sortPosition;
	}

	public String getEncryptionKey() {
		return encryptionKey;
	}

	public void setEncryptionKey(String encryptionKey) {
		this.encryptionKey = encryptionKey;
	}

	public boolean isAutoUpload() {
		return autoUpload;
	}

	public void setAutoUpload(boolean autoUpload) {
		this.autoUpload = autoUpload;
	}
	
	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	private ArrayList<RemoteFunction> removed_buttons = new ArrayList<RemoteFunction>();
	/**
	 * A null list yields a fresh empty list that is not stored, so anything added to it is lost;
	 * non-null lists are returned live after their blank remote ids are filled in.
	 */
	public ArrayList<RemoteFunction> getRemoved_buttons() {
		if(removed_buttons == null){
			return new ArrayList<RemoteFunction>();
		}
		for(RemoteFunction fct : removed_buttons){
			if(fct.getRemoteId() == null || fct.getRemoteId().trim().length() == 0){
				fct.setRemoteId(this.getId());
			}
		}
		
		return removed_buttons;
	}
	public void setRemoved_buttons(ArrayList<RemoteFunction> removed_buttons) {
		this.removed_buttons = removed_buttons;
	}
	
	private HashMap<String,RemoteFunction> tv_buttons = new HashMap<String, RemoteFunction>();
	/**
	 * Same contract as getRemoved_buttons, applied to the map's values: remote ids are stamped,
	 * and a null map yields a detached empty map.
	 */
	public HashMap<String, RemoteFunction> getTv_buttons() {
		if(tv_buttons == null){
			return new HashMap<String, RemoteFunction>();
		}
		for(RemoteFunction fct : tv_buttons.values()){
			if(fct.getRemoteId() == null || fct.getRemoteId().trim().length() == 0){
				fct.setRemoteId(this.getId());
			}
		}
		return tv_buttons;
	}
	public void setTv_buttons(HashMap<String, RemoteFunction> tv_buttons) {
		this.tv_buttons = tv_buttons;
	}
	
	private ArrayList<RemoteFunction> tv_codes = new ArrayList<RemoteFunction>();
	/**
	 * Unlike the other list getters, this one stores the new list when the field is null, so later
	 * additions to it are kept.
	 */
	public ArrayList<RemoteFunction> getTv_codes() {
		if(tv_codes == null){
			tv_codes = new ArrayList<RemoteFunction>();
		}
		for(RemoteFunction fct : tv_codes){
			if(fct.getRemoteId() == null || fct.getRemoteId().trim().length() == 0){
				fct.setRemoteId(this.getId());
			}
		}
		return tv_codes;
	}
	public void setTv_codes(ArrayList<RemoteFunction> tv_codes) {
		this.tv_codes = tv_codes;
	}
	
	/**
	 * Removes only the first button in all_codes whose name matches exactly. The break is needed
	 * because removing from an ArrayList inside its for-each loop would make the next iteration
	 * throw ConcurrentModificationException.
	 */
	public void remoteButtonWithFCt(String fct){
		for(RemoteFunction rmt : this.getAll_codes()){
			if(rmt.getFunction().equals(fct)){
				this.getAll_codes().remove(rmt);
				break;
			}
		}
	}
	
	private ArrayList<RemoteFunction> all_codes = new ArrayList<RemoteFunction>();
	/**
	 * A null field yields a detached empty list; otherwise every element with a blank remote id
	 * gets this remote's id before the live list is returned.
	 */
	public ArrayList<RemoteFunction> getAll_codes() {
		if(all_codes == null){
			return new ArrayList<RemoteFunction>();
		}
		for(RemoteFunction fct : all_codes){
			if(fct.getRemoteId() == null || fct.getRemoteId().trim().length() == 0){
				fct.setRemoteId(this.getId());
			}
		}
		return all_codes;
	}

	/**
	 * -1 means no width is cached; getWidth fills it on first use.
	 */
	private int wid = -1;  
	/**
	 * The first call divides w by ApplicationContext.BUTTON_WIDTH and floors it, for example 500 /
	 * 120 = 4. That value is cached, so later calls ignore w until setWidth changes it. The result
	 * is made positive with Math.abs, while getCachedWidth returns the raw field.
	 */
	public int getWidth(int w){
		if(wid != -1 )return Math.abs(wid);
		wid = (int) Math.floor(w/(ApplicationContext.BUTTON_WIDTH*1.0f));
		return Math.abs(wid);
	}

	public int getCachedWidth(){
		return wid;
	}

	/**
	 * Returns the largest Y among non-null buttons, skipping nulls. It returns 0 for an empty
	 * collection or when no Y is above 0, and 100 when the collection itself is null.
	 */
	public int getHeight(Collection<RemoteFunction> allCodes) {
		if(allCodes == null){
			return 100;
		}
		int maxY = 0;
		for(RemoteFunction fct : allCodes){
			if(fct != null && fct.getY() > maxY){
				maxY = fct.getY();
			}
		}
		return maxY;
	}

	public void setAll_codes(ArrayList<RemoteFunction> all_codes) {
		this.all_codes = all_codes;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getBrand() {
		return brand;
	}
	public void setBrand(String brand) {
		this.brand = brand;
	}
	public boolean isIs_tv() {
		return is_tv;
	}
	public void setIs_tv(boolean is_tv) {
		this.is_tv = is_tv;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getModel() {
		return model;
	}
	public void setModel(String model) {
		this.model = model;
	}
	public boolean isHas_colors() {
		return has_colors;
	}
	public void setHas_colors(boolean has_colors) {
		this.has_colors = has_colors;
	}
	public boolean isHas_numbers() {
		return has_numbers;
	}
	public void setHas_numbers(boolean has_numbers) {
		this.has_numbers = has_numbers;
	}
	
	private HashMap<String, RemoteFunction> numbers = new HashMap<String, RemoteFunction>();
	public HashMap<String, RemoteFunction> getNumbers() {
		return numbers;
	}
	public void setNumbers(HashMap<String, RemoteFunction> numbers) {
		this.numbers = numbers;
	}
	
	private HashMap<String, RemoteFunction> colors = new HashMap<String, RemoteFunction>();
	public HashMap<String, RemoteFunction> getColors() {
		return colors;
	}
	public void setColors(HashMap<String, RemoteFunction> colors) {
		this.colors = colors;
	}
	public String getPathName() {
		return pathName;
	}
	public void setPathName(String pathName) {
		this.pathName = pathName;
	}
	public String getId() {
		return id;
	}
	public void setId(String name2) {
		this.id = name2;
	}
	
	@Override
	public int compareTo(RemoteObj another) {
		if( another.getSortPosition() > this.getSortPosition() ){
			return -1;
		}else if( another.getSortPosition() < this.getSortPosition() ){
			return 1;
		}else return 0;
	}

	/**
	 * Touches only all_codes, not tv_codes: every button becomes 6 wide and 4 high, and its
	 * position is cleared to NOT_SET so a layout step can place it again.
	 */
	public void resetLayout() {
		for(RemoteFunction fct : this.all_codes){
			fct.setAbsHeight(4);
			fct.setAbsWidth(6);
			fct.setAbsX(RemoteFunction.NOT_SET);
			fct.setAbsY(RemoteFunction.NOT_SET);
		}
	}
	
	/**
	 * Matches on getX and getY, not the absolute coordinates that setAbsX and setAbsY write, and
	 * returns the first match or null.
	 */
	public RemoteFunction getFunctionAtXY(int x, int y){
		for(RemoteFunction fct : this.getAll_codes()){
			if(fct.getX() == x && fct.getY() == y){
				return fct;
			}
		}
		return null;
	}

	private boolean is_tv;

	@JsonIgnore
	public Set<IRCommunication> getContainedBlasters(){
		Set<IRCommunication> result = new TreeSet<IRCommunication>();
		for(RemoteFunction fct : this.getTv_codes()){
			result.addAll(getBlastersInFunction(fct));
		}
		for(RemoteFunction fct : this.getNumbers().values()){
			result.addAll(getBlastersInFunction(fct));
		}
		for(RemoteFunction fct : this.getAll_codes()){
			result.addAll(getBlastersInFunction(fct));
		}
		
		if(this.getIrBlasterId() != null) {
			result.add(IRFactory.getBlaster(this.getIrBlasterId()));
		}
		
		return result;
	}
	
	@JsonIgnore
	private ArrayList<IRCommunication> getBlastersInFunction(RemoteFunction fct){
		if(fct.getFunctionsMacro() != null && fct.getFunctionsMacro().size() > 0){
			ArrayList<IRCommunication> result = new ArrayList<IRCommunication>();
			for(RemoteFunction f : fct.getFunctionsMacro()){
				result.addAll(getBlastersInFunction(f));
			}
			return result;
		}else{
			ArrayList<IRCommunication> result = new ArrayList<IRCommunication>();
			result.add(IRFactory.getBlaster(fct.getIrBlasterId()));
			return result;
		}
	}

	/**
	 * Blank or null input returns false straight away. Otherwise it searches all_codes, tv_codes
	 * and removed_buttons in turn, but not numbers or colors, and the getters used also stamp
	 * remote ids as they go.
	 */
	public boolean containsCode1(String code1) {
		if(code1 == null || code1.trim().length() == 0) return false;
		
		for(RemoteFunction fct : this.getAll_codes()){
			if(fct.getCode1() != null &&  fct.getCode1().equals(code1)){
				return true;
			}
		}
		for(RemoteFunction fct : this.getTv_codes()){
			if(fct.getCode1() != null && fct.getCode1().equals(code1)){
				return true;
			}
		}
		for(RemoteFunction fct : this.getRemoved_buttons()){
			if(fct.getCode1() != null &&  fct.getCode1().equals(code1)){
				return true;
			}
		}
		
		return false;
	}
	/**
	 * Inverse view of visible; setHidden and setVisible write the same field.
	 */
	public boolean isHidden() {
		return !visible;
	}
	public void setHidden(boolean hidden) {
		this.visible = !hidden;
	}
	
}
