/*
 * Starts a single stream on the controlled group inside a background ToastAsyncTask, by passing it
 * to the coordinator's addToQueue with the flag set to true.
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
public class PlayAction implements StreamAction {

	@Override
	public int getActionId() {
		return 2000;
	}

	@Override
	public String getActionName() {
		return "Play";
	}

	@Override
	public void run(final StreamInfo stream, final Context ctx, final List<StreamInfo> inview, final boolean filtered) {
		new ToastAsyncTask<Void>(ctx, stream.getTitle() + " started") {

			@Override
			protected Void doInBackground(Void... params) {
				// Unlike AddQueueAction, inview and filtered are ignored, so only the chosen
				// stream is sent, even from a filtered view. The true flag is the only difference
				// from the plain add.
				State.getZoneGroup().getCoordinator().addToQueue(stream, true);
				return null;
			}
			
		}.execute();
	}
}
