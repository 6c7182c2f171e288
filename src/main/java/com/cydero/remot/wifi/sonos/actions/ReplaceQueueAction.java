/*
 * Clears the coordinator's queue, refills it with the chosen stream (or with every stream in view
 * when filtered), and then starts playback, all in one background task.
 */
package com.cydero.remot.wifi.sonos.actions;

import android.content.Context;

import com.cydero.remot.wifi.sonos.State;
import com.cydero.remot.wifi.sonos.ToastAsyncTask;
import com.cydero.remot.wifi.sonos.stream.StreamAction;
import com.cydero.remot.wifi.sonos.stream.StreamInfo;

import java.util.List;

public class ReplaceQueueAction implements StreamAction {

	@Override
	public int getActionId() {
		return 2002;
	}

	@Override
	public String getActionName() {
		return "Replace queue";
	}

	@Override
	public void run(final StreamInfo stream, final Context ctx,
			final List<StreamInfo> inView, final boolean filtered) {

		new ToastAsyncTask<Void>(ctx, "Cleared queue and added " + stream.getTitle()) {

			@Override
			protected Void doInBackground(Void... params) {
				// Clearing first means the queue holds only what this action adds. If clearQueue
				// throws, the later steps never run, so nothing is added or played.
				State.getZoneGroup().getCoordinator().clearQueue();

				// When filtered, inView takes the place of the single stream. An empty inView
				// leaves the queue empty when play is called.
				if (!filtered) {
					State.getZoneGroup().getCoordinator().addToQueue(stream, false);
				} else {
					for (StreamInfo streamInfo : inView) {
						State.getZoneGroup().getCoordinator().addToQueue(streamInfo, false);
					}
				}

				State.getZoneGroup().getCoordinator().play();
				return null;
			}

		}.execute();
	}
}
