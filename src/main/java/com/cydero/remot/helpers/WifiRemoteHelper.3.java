package com.cydero.remot.helpers;
import android.graphics.Color;
import com.cydero.remot.controller.Utils;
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

/**
 * Turns a discovered WifiRemote into a RemoteObj. Fixed TV keys go into the tv_buttons map, and
 * the remaining keys are laid out on a grid in all_codes. Layout is in absolute units, and the
 * full grid width is 24.
 */
public class WifiRemoteHelper {

	/**
	 * Builds the LG layout. It has a 24x8 current-track strip at the top, a 3x3 digit pad with 0
	 * below it, and then every extra key not already mapped, four per row. The report is sent
	 * before building, so it goes out even if building later throws.
	 */
	private void saveLgTvOldRemote(WifiRemote wrmt) {
		
		 // report
		 reportAddedRemote(wrmt, RemoteType.LGTV_OLD.getServerId());
 		 
 		 // create remote
         int id = Math.abs(new Random().nextInt(Integer.MAX_VALUE)) * -1;
         // nextInt(Integer.MAX_VALUE) already returns 0..MAX_VALUE-1, so the id is always zero or
         // negative. For example, 12345 becomes "-12345", and the path becomes "-12345.json".
         RemoteObj remote = new RemoteObj();
         remote.setType("TV");
         remote.setBrand("LG");
         remote.setModel(wrmt.getName());
         remote.setName(wrmt.getName());
         remote.setHas_colors(false);
         remote.setHas_numbers(false);
         remote.setId("" + id);
         remote.setPathName(remote.getId() + ".json");
         remote.setStatus(673);
         remote.setIsWifiRemote(true);
         remote.setWifiRemoteObj(wrmt);
         
         ////////  track
         RemoteFunction fct = wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.GET_CURRENT_TRACK);
         // The track strip spans the full width of 24 and is 8 tall. The digit pad therefore
         // starts at absY 8.
         fct.setAbsWidth(24);
         fct.setAbsHeight(8);
         fct.setAbsX(0);
         fct.setAbsY(0);
         fct.setFunction("CURRENT TRACK");
         remote.getAll_codes().add(fct);
         
         // tv buttons
         ArrayList<WifiExtraKey> usedKeys = new ArrayList<WifiExtraKey>();
         
         remote.setIs_tv(true);
         HashMap<String, RemoteFunction> tvButtons = new HashMap<String, RemoteFunction>();
         // Each key is looked up by its exact name. The same names are added to usedKeys below, so
         // the "other keys" loop does not place them a second time.
         tvButtons.put(Globals.FCT_CURUP, wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "ARROW UP")));
         tvButtons.put(Globals.FCT_CURDO, wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "ARROW DOWN")));
         tvButtons.put(Globals.FCT_CURR, wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "ARROW RIGHT")));
         tvButtons.put(Globals.FCT_CURL, wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "ARROW LEFT")));
         tvButtons.put(Globals.FCT_BUT1, wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "OK")));

         RemoteFunction f = wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "CHANNEL UP"));
         f.setFunction("CH +");
         tvButtons.put(Globals.FCT_CHUP, f);
         
         f = wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "CHANNEL DOWN"));
         f.setFunction("CH -");
         tvButtons.put(Globals.FCT_CHDO, f);
         
         f = wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "VOLUME UP"));
         f.setFunction("VOL +");
         tvButtons.put(Globals.FCT_VOLUP, f);
         
         f = wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "VOLUME DOWN"));
         f.setFunction("VOL -");
         tvButtons.put(Globals.FCT_VOLDO, f);
         
         // "#FFFF0000" is an ARGB colour string for opaque red.
         fct = wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "POWER TOGGLE"));
         fct.setColor("#FFFF0000");
         fct.setFunction("<img src=\"button_icon_power_togle\">");
         tvButtons.put(Globals.FCT_POWER, fct);
         
         tvButtons.put(Globals.FCT_MUTE, wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "MUTE")));
         tvButtons.put(Globals.FCT_BUT2, wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "MENU")));
         tvButtons.put(Globals.FCT_BUT3, wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "BACK")));
         
         f = wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.GET_CURRENT_PLAYLIST);
         f.setFunction("CHANNELS");
         tvButtons.put(Globals.FCT_EXTRA0, f);
         
         f = wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.GET_ALL_PLAYLISTS);
         f.setFunction("TV APPS");
         tvButtons.put(Globals.FCT_EXTRA1, f);
         
         f = wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.SEND_STRING_TEXT);
         tvButtons.put(Globals.FCT_EXTRA2, f);
         
         f = wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.MOUSE_CURSOR);
         f.setFunction("MOUSE CONTROL");
         tvButtons.put(Globals.FCT_EXTRA3, f);
         

         // Each entry must match a key mapped into tvButtons above. Any mapped key missing from
         // this list would also appear in the grid.
         usedKeys.add(findExtraKey(wrmt, "ARROW UP"));
         usedKeys.add(findExtraKey(wrmt, "ARROW DOWN"));
         usedKeys.add(findExtraKey(wrmt, "ARROW RIGHT"));
         usedKeys.add(findExtraKey(wrmt, "ARROW LEFT"));
         usedKeys.add(findExtraKey(wrmt, "OK"));
         usedKeys.add(findExtraKey(wrmt, "CHANNEL UP"));
         usedKeys.add(findExtraKey(wrmt, "CHANNEL DOWN"));
         usedKeys.add(findExtraKey(wrmt, "VOLUME UP"));
         usedKeys.add(findExtraKey(wrmt, "VOLUME DOWN"));
         usedKeys.add(findExtraKey(wrmt, "POWER TOGGLE"));
         usedKeys.add(findExtraKey(wrmt, "MUTE"));
         usedKeys.add(findExtraKey(wrmt, "MENU"));
         usedKeys.add(findExtraKey(wrmt, "BACK"));
         
         
         remote.setTv_buttons(tvButtons);
         
         // digits
         int cy = 2;
         int cx = 0;
         
         // Digits are 8 wide, three per row at absX 0, 8 and 16, so each row fills the width of
         // 24.
         fct = wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "DIGIT 1"));
         fct.setAbsWidth(8);
         fct.setAbsHeight(4);
         fct.setAbsX(0);
         fct.setAbsY(8);
         remote.getAll_codes().add(fct);
         
         fct = wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "DIGIT 2"));
         fct.setAbsWidth(8);
         fct.setAbsHeight(4);
         fct.setAbsX(8);
         fct.setAbsY(8);
         remote.getAll_codes().add(fct);
         
         fct = wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "DIGIT 3"));
         fct.setAbsWidth(8);
         fct.setAbsHeight(4);
         fct.setAbsX(16);
         fct.setAbsY(8);
         remote.getAll_codes().add(fct);
         cy++;
         
         fct = wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "DIGIT 4"));
         fct.setAbsWidth(8);
         fct.setAbsHeight(4);
         fct.setAbsX(0);
         fct.setAbsY(12);
         remote.getAll_codes().add(fct);
         
         fct = wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "DIGIT 5"));
         fct.setAbsWidth(8);
         fct.setAbsHeight(4);
         fct.setAbsX(8);
         fct.setAbsY(12);
         remote.getAll_codes().add(fct);
         
         fct = wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "DIGIT 6"));
         fct.setAbsWidth(8);
         fct.setAbsHeight(4);
         fct.setAbsX(16);
         fct.setAbsY(12);
         remote.getAll_codes().add(fct);         
         cy++;
         
         
         fct = wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "DIGIT 7"));
         fct.setAbsWidth(8);
         fct.setAbsHeight(4);
         fct.setAbsX(0);
         fct.setAbsY(16);
         remote.getAll_codes().add(fct);
         
         fct = wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "DIGIT 8"));
         fct.setAbsWidth(8);
         fct.setAbsHeight(4);
         fct.setAbsX(8);
         fct.setAbsY(16);
         remote.getAll_codes().add(fct);
         
         fct = wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "DIGIT 9"));
         fct.setAbsWidth(8);
         fct.setAbsHeight(4);
         fct.setAbsX(16);
         fct.setAbsY(16);
         remote.getAll_codes().add(fct);         
         cy++;
         
         
         // 0 sits alone in the middle column, at absY 20 to 24.
         fct = wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "DIGIT 0"));
         fct.setAbsWidth(8);
         fct.setAbsHeight(4);
         fct.setAbsX(8);
         fct.setAbsY(20);
         remote.getAll_codes().add(fct);         
         cy++;
         
         // other keys
         for (WifiExtraKey key : wrmt.getExtraKeys())
         {
        	 // Any name starting with "DIGIT" is skipped because the digits were placed above.
        	 if (!usedKeys.contains(key) && ! key.getName().startsWith("DIGIT"))    	 
        	 {
        		 if (key.getType() == WifiExtraKey.Type.BUTTON)
        		 {
        			fct = wExtra2RemoteFunc(wrmt, remote.getId(), key);
            		// X/Y hold the grid cell, and AbsX/AbsY hold the same position in layout
            		// units.
            		fct.setX(cx);
            		fct.setY(cy);
            		
            		// Buttons are 6 units apart, four per row (absX 0, 6, 12, 18). absY = cy*4+1,
            		// so with cy 6 the first row sits at 25, one unit below the 0 key.
            		fct.setAbsX(cx * 6);
                    fct.setAbsY(cy * 4 + 1);
            		
            		cx++;
            		// After the fourth button the cursor wraps to column 0 of the next row.
            		if (cx > 3) { cy++; cx = 0; }
            		remote.getAll_codes().add(fct);
        		 }
        		 if (key.getType() == WifiExtraKey.Type.SLIDER)
        		 {
        			// A slider always advances cy first, so it takes its own full-width 24x4 row
        			// below the current one. It then advances cy again so the next button starts
        			// on a fresh row.
        			cx = 0;
     				cy++;
     				
     				fct = wExtra2RemoteFunc(wrmt, remote.getId(), key);
            		fct.setX(cx);
            		fct.setY(cy);
            		fct.setAbsX(0);
                    fct.setAbsY(cy * 4 + 1);
            		fct.setAbsWidth(24);
                    fct.setAbsHeight(4);
            		cx = 0;
            		cy ++;
            		
            		remote.getAll_codes().add(fct);
        		 }
        	 }
         }
		

 		 // save
 		saveAndAdvance(remote);
	}

	/**
	 * Builds the Sony layout. There is no track strip, so the digit pad starts at the top. DOT, 0
	 * and ENTER form a fourth row, the four colour keys a fifth, and the extra keys follow below.
	 */
	private void saveSonySmartTv(WifiRemote wrmt) {
		
		// report
		reportAddedRemote(wrmt, RemoteType.SONY_TV.getServerId());
		 
		 // create remote
        int id = Math.abs(new Random().nextInt(Integer.MAX_VALUE)) * -1;
        RemoteObj remote = new RemoteObj();
        remote.setType("TV");
        remote.setBrand("Sony");
        remote.setModel(wrmt.getName());
        remote.setName(wrmt.getName());
        remote.setHas_colors(false);
        remote.setHas_numbers(false);
        remote.setId("" + id);
        remote.setPathName(remote.getId() + ".json");
        remote.setStatus(673);
        remote.setIsWifiRemote(true);
        remote.setWifiRemoteObj(wrmt);
        remote.setIs_tv(true);
        
        HashMap<String, RemoteFunction> tvButtons = new HashMap<String, RemoteFunction>();
        remote.setTv_buttons(tvButtons);
        
        RemoteFunction f;
        RemoteFunction fct;
        ArrayList<WifiExtraKey> usedKeys = new ArrayList<WifiExtraKey>();
        
	    tvButtons.put(Globals.FCT_CURUP, wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "ARROW UP")));
	    tvButtons.put(Globals.FCT_CURDO, wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "ARROW DOWN")));
	    tvButtons.put(Globals.FCT_CURR, wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "ARROW RIGHT")));
	    tvButtons.put(Globals.FCT_CURL, wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "ARROW LEFT")));
	    tvButtons.put(Globals.FCT_BUT1, wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "CONFIRM")));
	
	    f = wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "CHANNEL UP"));
	    f.setFunction("CH +");
	    tvButtons.put(Globals.FCT_CHUP, f);
	    
	    f = wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "CHANNEL DOWN"));
	    f.setFunction("CH -");
	    tvButtons.put(Globals.FCT_CHDO, f);
	    
	    f = wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "VOLUME UP"));
	    f.setFunction("VOL +");
	    tvButtons.put(Globals.FCT_VOLUP, f);
	    
	    f = wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "VOLUME DOWN"));
	    f.setFunction("VOL -");
	    tvButtons.put(Globals.FCT_VOLDO, f);
	    
	    // ON is not taken from an extra key. It is built as a wake-on-LAN action carrying the TV's
	    // MAC address in code2, with a fresh id from Utils.randomId().
	    fct = new RemoteFunction();
	    fct.setId(Utils.randomId());
	    fct.setCode1("action_wake_on_lan");
	    fct.setFunction("ON");
	    fct.setCode2(wrmt.getMacAddress());
	    fct.setColor("#FFFF0000");
	    fct.setFontColor(Color.WHITE);
	    tvButtons.put(Globals.FCT_POWER, fct);
	    
	    // The FCT_MUTE slot holds POWER OFF here, and MUTE is moved to FCT_EXTRA0.
	    fct = wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "POWER OFF"));
	    fct.setFunction("OFF");
	    tvButtons.put(Globals.FCT_MUTE, fct);
	
	    tvButtons.put(Globals.FCT_BUT2, wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "HOME")));
	    tvButtons.put(Globals.FCT_BUT3, wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "RETURN")));
	    
	    f = wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "MUTE"));
	    tvButtons.put(Globals.FCT_EXTRA0, f);
	    
	    f = wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.GET_CURRENT_PLAYLIST);
	    f.setFunction("TV APPS");
	    tvButtons.put(Globals.FCT_EXTRA1, f);
	    
	    f = wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.MOUSE_CURSOR);
	    f.setFunction("MOUSE CURSOR");
	    tvButtons.put(Globals.FCT_EXTRA2, f);
	    
	    tvButtons.put(Globals.FCT_EXTRA3, wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "EXIT")));
	    
	
	    // These keys are mapped into tvButtons, so the loop must not place them again.
	    usedKeys.add(findExtraKey(wrmt, "ARROW UP"));
	    usedKeys.add(findExtraKey(wrmt, "ARROW DOWN"));
	    usedKeys.add(findExtraKey(wrmt, "ARROW RIGHT"));
	    usedKeys.add(findExtraKey(wrmt, "ARROW LEFT"));
	    usedKeys.add(findExtraKey(wrmt, "CONFIRM"));
	    usedKeys.add(findExtraKey(wrmt, "CHANNEL UP"));
	    usedKeys.add(findExtraKey(wrmt, "CHANNEL DOWN"));
	    usedKeys.add(findExtraKey(wrmt, "VOLUME UP"));
	    usedKeys.add(findExtraKey(wrmt, "VOLUME DOWN"));
	    usedKeys.add(findExtraKey(wrmt, "POWER OFF"));
	    usedKeys.add(findExtraKey(wrmt, "MUTE"));
	    usedKeys.add(findExtraKey(wrmt, "HOME"));
	    usedKeys.add(findExtraKey(wrmt, "RETURN"));
	    usedKeys.add(findExtraKey(wrmt, "EXIT"));
	    
	    remote.setTv_buttons(tvButtons);
	    
	    // digits
	    int cy = 0;
	    int cx = 0;
	    
	    fct = wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "DIGIT 1"));
	    fct.setAbsWidth(8);
	    fct.setAbsHeight(4);
	    fct.setAbsX(0);
	    fct.setAbsY(0);
	    remote.getAll_codes().add(fct);
	    
	    fct = wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "DIGIT 2"));
	    fct.setAbsWidth(8);
	    fct.setAbsHeight(4);
	    fct.setAbsX(8);
	    fct.setAbsY(0);
	    remote.getAll_codes().add(fct);
	    
	    fct = wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "DIGIT 3"));
	    fct.setAbsWidth(8);
	    fct.setAbsHeight(4);
	    fct.setAbsX(16);
	    fct.setAbsY(0);
	    remote.getAll_codes().add(fct);
	    cy++;
	    
	    fct = wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "DIGIT 4"));
	    fct.setAbsWidth(8);
	    fct.setAbsHeight(4);
	    fct.setAbsX(0);
	    fct.setAbsY(4);
	    remote.getAll_codes().add(fct);
	    
	    fct = wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "DIGIT 5"));
	    fct.setAbsWidth(8);
	    fct.setAbsHeight(4);
	    fct.setAbsX(8);
	    fct.setAbsY(4);
	    remote.getAll_codes().add(fct);
	    
	    fct = wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "DIGIT 6"));
	    fct.setAbsWidth(8);
	    fct.setAbsHeight(4);
	    fct.setAbsX(16);
	    fct.setAbsY(4);
	    remote.getAll_codes().add(fct);
	    cy++;
	   
	    
	    fct = wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "DIGIT 7"));
	    fct.setAbsWidth(8);
	    fct.setAbsHeight(4);
	    fct.setAbsX(0);
	    fct.setAbsY(8);
	    remote.getAll_codes().add(fct);
	    
	    fct = wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "DIGIT 8"));
	    fct.setAbsWidth(8);
	    fct.setAbsHeight(4);
	    fct.setAbsX(8);
	    fct.setAbsY(8);
	    remote.getAll_codes().add(fct);
	    
	    fct = wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "DIGIT 9"));
	    fct.setAbsWidth(8);
	    fct.setAbsHeight(4);
	    fct.setAbsX(16);
	    fct.setAbsY(8);
	    remote.getAll_codes().add(fct);         
	    cy++;
	    
	    
	    fct = wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "DOT"));
	    fct.setAbsWidth(8);
	    fct.setAbsHeight(4);
	    fct.setAbsX(0);
	    fct.setAbsY(12);
	    remote.getAll_codes().add(fct);         
	    
	    fct = wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "DIGIT 0"));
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
	    cy++;
	    
	    // The colour keys are 6 wide, four across at absX 0, 6, 12 and 18, giving a total width of
	    // 24.
	    fct = wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "RED"));
	    fct.setAbsWidth(6);
	    fct.setAbsHeight(4);
	    fct.setAbsX(0);
	    fct.setAbsY(16);
	    remote.getAll_codes().add(fct);
	    
	    fct = wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "GREEN"));
	    fct.setAbsWidth(6);
	    fct.setAbsHeight(4);
	    fct.setAbsX(6);
	    fct.setAbsY(16);
	    remote.getAll_codes().add(fct);
	    
	    fct = wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "YELLOW"));
	    fct.setAbsWidth(6);
	    fct.setAbsHeight(4);
	    fct.setAbsX(12);
	    fct.setAbsY(16);
	    remote.getAll_codes().add(fct);
	    
	    fct = wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "BLUE"));
	    fct.setAbsWidth(6);
	    fct.setAbsHeight(4);
	    fct.setAbsX(18);
	    fct.setAbsY(16);
	    remote.getAll_codes().add(fct);
	    cy++;
	    
	    
	    // The colour keys were placed above, so they are excluded from the loop like the mapped
	    // keys.
	    usedKeys.add(findExtraKey(wrmt, "RED"));
	    usedKeys.add(findExtraKey(wrmt, "GREEN"));
	    usedKeys.add(findExtraKey(wrmt, "YELLOW"));
	    usedKeys.add(findExtraKey(wrmt, "BLUE"));
	
	    // other keys
	    for (WifiExtraKey key : wrmt.getExtraKeys())
	    {
	   	 // Null keys are skipped before getName() is called. Only names starting with "DIGIT "
	   	 // (with the space) are excluded as digits.
	   	 if (key != null && !usedKeys.contains(key) && !key.getName().startsWith("DIGIT "))    	 
	   	 {
	   		 if (key.getType() == WifiExtraKey.Type.BUTTON)
	   		 {
	   			fct = wExtra2RemoteFunc(wrmt, remote.getId(), key);
	       		fct.setX(cx);
	       		fct.setY(cy);
	       		
	       		// With cy 5, the first extra row sits at absY 21, one unit below the colour row at
	       		// 16 to 20. There is no slider branch here, so only BUTTON keys are placed.
	       		fct.setAbsX(cx * 6);
	            fct.setAbsY(cy * 4 + 1);
	       		
	       		cx++;
	       		if (cx > 3) { cy++; cx = 0; }
	       		remote.getAll_codes().add(fct);
	   		 }
	   	 }
	    }	

	
	    // save
	 	saveAndAdvance(remote);
	}
}
