/*
 * Maps an extra remote key to one command on the remote's currently controlled WD TV device. Only
 * the first parameter is used, and a null or empty argument list does nothing.
 */
package com.cydero.remot.wifi.wd.control;

import com.cydero.remot.wifi.WifiExtraKey;
import com.cydero.remot.wifi.control.RemoteAction;
import com.cydero.remot.wifi.wd.WdTvDevice;
import com.cydero.remot.wifi.wd.WdTvWifiRemote;

public class ExtraKeyAction extends RemoteAction<WifiExtraKey, Void, Void, Void>{
    private static final String TAG = ExtraKeyAction.class.getSimpleName();

    public ExtraKeyAction(WifiExtraKey... params) {
        super(null, null, params);
    }

    @Override
    public void execute(WifiExtraKey... params) throws Exception {
        if (params!=null&&params.length>0){
            // Keys are matched by integer id; each comparison is a separate if, so an id equal to
            // several constants fires each matching command, and an id matching none sends
            // nothing.
            int key = params[0].getId();
            WdTvDevice device = ((WdTvWifiRemote)wifiRemote).getCurrentControlledDevice();
            // commands
            if (key == WdTvWifiRemote.KEY_AUDIO.getId()) device.audio();
            if (key == WdTvWifiRemote.KEY_SETUP.getId()) device.setup();
            if (key == WdTvWifiRemote.KEY_SUBTITLE.getId()) device.subtitles();
            if (key == WdTvWifiRemote.KEY_NEXT_PAGE.getId()) device.nextPage();
            if (key == WdTvWifiRemote.KEY_PREV_PAGE.getId()) device.previousPage();
            if (key == WdTvWifiRemote.KEY_RED.getId()) device.red();
            if (key == WdTvWifiRemote.KEY_GREEN.getId()) device.green();
            if (key == WdTvWifiRemote.KEY_YELLOW.getId()) device.yellow();
            if (key == WdTvWifiRemote.KEY_BLUE.getId()) device.blue();
            // Digit keys are recognised by comparing the id with the hash codes of "DIGIT_0" to
            // "DIGIT_9", and the matching index i is sent as the digit.
            for (int i=0; i<10; i++) {
                if (key == ("DIGIT_"+i).hashCode()) device.digit(i);
            }
        }
    }
}
