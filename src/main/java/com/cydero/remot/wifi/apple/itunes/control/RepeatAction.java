package com.cydero.remot.wifi.apple.itunes.control;

import com.cydero.remot.wifi.apple.itunes.AppleTvWiFiRemote;
import com.cydero.remot.wifi.itunes.network.http.daap.Status;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.NoSuchElementException;

/**
 * Action responsible for issue a control->repeat via {@link com.cydero.remot.wifi.apple.itunes.AppleTvWiFiRemote ITunesWiFiRemote}
 * 
 */
public class RepeatAction extends ITunesRemoteAction<Void, Void, Void, Void> {

    /**
     * The repeat modes, in the order they are cycled through
     */
    public static final LinkedList<Integer> REPEAT_MODES = new LinkedList<Integer>();
    /**
     * Cycle order: 0, then 2, then 1, then back to 0.
     */
    private static Integer[] ratios = { 0, 2, 1 };

    static {
        REPEAT_MODES.addAll(Arrays.asList(ratios));
    }

    /**
     * Constructor
     * 
     */
    public RepeatAction() {
        super(null, null);
    }

    @Override
    public void execute(Void... params) throws Exception {
        Status currentStatus = ((AppleTvWiFiRemote) wifiRemote).getiTunesStatus();
        int newRepeatMode = 0;
        Iterator<Integer> modeIterator = REPEAT_MODES.iterator();
        while (modeIterator.hasNext()) {
            // Example: repeat 0 gives 2 and repeat 2 gives 1. For 1, the last mode, next() throws
            // and the result stays 0. A value not in the list also gives 0.
            if (modeIterator.next().equals(currentStatus.getRepeat())) {
                try {
                    newRepeatMode = modeIterator.next();
                } catch (NoSuchElementException e) {
                    // current mode is the last one, so wrap around to mode 0
                }
                break;
            }

        }
        iTunesService.getLibrary().getSession().controlRepeat(newRepeatMode);
    }
}
