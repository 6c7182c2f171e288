/*
 * Deletes the chosen playlist object through the controlled group's coordinator in a background
 * ToastAsyncTask. Once that finishes, it closes the activity passed in as the context.
 */
package com.cydero.remot.wifi.sonos.actions;

import android.app.Activity;
import android.content.Context;

import com.cydero.remot.wifi.sonos.State;
import com.cydero.remot.wifi.sonos.ToastAsyncTask;
import com.cydero.remot.wifi.sonos.stream.StreamAction;
import com.cydero.remot.wifi.sonos.stream.StreamInfo;

import java.util.List;

public class DeletePlaylistAction implements StreamAction {

	@Override
	public int getActionId() {
		return 2007;
	}

	@Override
	public String getActionName() {
		return "Delete Playlist";
	}

	@Override
	public void run(final StreamInfo info, final Context ctx,
			final List<StreamInfo> inView, final boolean filtered) {

		new ToastAsyncTask<Void>(ctx, "Playlist deleted") {

			@Override
			protected Void doInBackground(Void... params) {

				// Only info's id is sent, and inView and filtered are ignored, so even a filtered
				// list deletes one object.
				State.getZoneGroup().getCoordinator()
						.deleteObject(info.getId());

				return null;
			}

			// ctx must be an Activity here, or the cast throws ClassCastException.
			@Override
			protected void onResult(Void result) {
				((Activity) ctx).finish();
			}

		}.execute();
	}
}
