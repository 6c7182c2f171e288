package com.cydero.remot.wifi.apple.itunes.control;

import com.cydero.remot.wifi.apple.itunes.AppleTvWiFiRemote;
import com.cydero.remot.wifi.itunes.network.http.daap.Status;

/**
 * Action responsible for issue a control->shuffle via {@link com.cydero.remot.wifi.apple.itunes.AppleTvWiFiRemote ITunesWiFiRemote}
 * 
 */
public class ShuffleAction extends ITunesRemoteAction<Void, Void, Void, Void> {

    /**
     * Constructor
     * 
     */
    public ShuffleAction() {
        super(null, null);
    }

    @Override
    public void execute(Void... params) throws Exception {
        Status currentStatus = ((AppleTvWiFiRemote) wifiRemote).getiTunesStatus();
        // Only a current state of 0 turns shuffle on; any other value turns it off. The state
        // comes from the cached status.
        int newShuffleState = currentStatus.getShuffle() == 0 ? 1 : 0;
        iTunesService.getLibrary().getSession().controlShuffle(newShuffleState);
    }

}
