/*
 * Describes a stream action by its id, 2008, and the label shown for adding a new network share.
 */
package com.cydero.remot.wifi.sonos.actions;

import android.content.Context;

import com.cydero.remot.wifi.sonos.stream.StreamAction;
import com.cydero.remot.wifi.sonos.stream.StreamInfo;

import java.util.List;

public class CreateShareAction implements StreamAction {

	@Override
	public int getActionId() {
		// Each action class shown returns a distinct id in the 2000 range.
		return 2008;
	}

	@Override
	public String getActionName() {
		return "Add New Network Share";
	}

	@Override
	public void run(final StreamInfo info, final Context ctx,
			final List<StreamInfo> inView, final boolean filtered) { 
	}

}
