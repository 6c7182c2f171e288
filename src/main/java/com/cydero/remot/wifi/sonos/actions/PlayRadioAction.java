/*
 * Plays a radio stream by switching the coordinator's source to it and then starting playback, off
 * the UI thread through ToastAsyncTask. Unlike the track actions, it never touches the queue.
 */
package com.cydero.remot.wifi.sonos.actions;

import android.content.Context;

import com.cydero.remot.wifi.sonos.State;
import com.cydero.remot.wifi.sonos.ToastAsyncTask;
import com.cydero.remot.wifi.sonos.stream.StreamAction;
import com.cydero.remot.wifi.sonos.stream.StreamInfo;

import java.util.List;

/**
 * An action to play a {@link StreamInfo} object on the user's currently controlled {@link com.cydero.remot.wifi.sonos.ZoneGroup ZoneGroup}
 */
public class PlayRadioAction implements StreamAction {

	@Override
	public int getActionId() {
		return 2003;
	}

	@Override
	public String getActionName() {
		return "Play";
	}

	@Override
	public void run(final StreamInfo stream, final Context ctx, final List<StreamInfo> inView, final boolean filtered) {
		new ToastAsyncTask<Void>(ctx, stream.getTitle() + " started") {

			@Override
			protected Void doInBackground(Void... params) {
                // Both the group and its coordinator are checked because either may be null. In
                // that case nothing is sent, but the task still runs to completion.
                if (State.getZoneGroup() != null && State.getZoneGroup().getCoordinator() != null) {
                    State.getZoneGroup().getCoordinator().changeTo(stream);
                    // play comes after changeTo so that the stream just selected is the one
                    // started.
                    State.getZoneGroup().getCoordinator().play();
                }

				return null;
			}

		}.execute();
	}
}
