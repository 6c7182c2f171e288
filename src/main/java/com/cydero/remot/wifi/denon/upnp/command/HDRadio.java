package com.cydero.remot.wifi.denon.upnp.command;

import com.cydero.remot.wifi.WifiExtraKey;
import com.cydero.remot.wifi.denon.tcp.Zone;

import java.util.HashMap;
import java.util.Map;

public class HDRadio extends CommandBase {

   /**
    * Keyed by Property; the initial capacity is the number of constants, 11.
    */
   private Map<Property, String> properties = new HashMap<>(Property.values().length);

    public HDRadio() {
        super("HD", "HD RADIO", Zone.MAIN, WifiExtraKey.Type.BUTTON, true);
    }

    @Override
    public CommandBase getCmd() {
        // Leaves a %s placeholder for the property part.
        commandMessage = "HD%s";
        return this;
    }

    public enum Property {
        ST_NAME,//	當前電台的呼號	ST_NAME( String ) 	
        STL_NAME,//	電台名稱	STL_NAME( String ) 	
        SIG_LEV,//	信號		SIG_LEV( 0x0000 ) 	
        MLT_CURRCH,//	當前子通道		MLT_CURRCH( 0x0000 ) 	
        MLT_CAST_CH,//	子通道的總數	MLT_CAST_CH( 0x0000 ) 	
        PTY,//	行業類別		PTY( 0x0000 ) 	
        ARTIST,//	歌手	ARTIST( String ) 	
        TITLE,//	音樂名稱	TITLE( String ) 	
        ALBUM,//	專輯	ALBUM( String ) 	
        GENRE,//	音樂風格	GENRE( String ) 	
        MODE,//	模式		MODE( 0x0000 ) 	        
    }

    /**
     * Returns the live map, so changes by callers are shared.
     */
    public Map<Property, String> getProperties() {
        return properties;
    }
}
