/*
 * Appends streams to the queue of the controlled group's coordinator on a background
 * ToastAsyncTask, with a message naming the chosen stream. The caller's filtered flag decides
 * whether only the chosen stream or every stream in the current view is added.
 */
package com.cydero.remot.wifi.sonos.actions;

import android.content.Context;

import com.cydero.remot.wifi.sonos.State;
import com.cydero.remot.wifi.sonos.ToastAsyncTask;
import com.cydero.remot.wifi.sonos.stream.StreamAction;
import com.cydero.remot.wifi.sonos.stream.StreamInfo;

import java.util.List;

public class AddQueueAction implements StreamAction {

	@Override
	public int getActionId() {
		return 2001;
	}

	@Override
	public String getActionName() {
		return "Add to queue";
	}

	@Override
	public void run(final StreamInfo stream, final Context ctx,
			final List<StreamInfo> inview, final boolean filtered) {

		new ToastAsyncTask<Void>(ctx, stream.getTitle() + " added to queue") {

			@Override
			protected Void doInBackground(Void... params) {
				// When unfiltered, only the chosen stream is added. When filtered, each item of
				// inview is added in list order, and the chosen stream is added only if it is in
				// that list.
				if (!filtered) {
					State.getZoneGroup().getCoordinator().addToQueue(stream, false);
				} else {
					for (StreamInfo streamInfo : inview) {
						State.getZoneGroup().getCoordinator().addToQueue(streamInfo, false);
					}
				}
				return null;
			}

		}.execute();

	}
}
