/*
 * Click listener for the duplicate row that forwards each tap to
 * RemotesOtherOptionsHandler.pressDuplicate, passing the listener it was given at construction.
 */
package com.cydero.remot.helpers;

import android.view.View;

import com.cydero.remot.ui.PopupBuilder;

class DuplicateOptionClickListener implements View.OnClickListener {

	final RemotesOtherOptionsHandler handler;
	final PopupBuilder.OnOtherOptionExecuted afterExecutionListener;

	DuplicateOptionClickListener(RemotesOtherOptionsHandler optionsHandler, PopupBuilder.OnOtherOptionExecuted executed) {
		handler = optionsHandler;
		afterExecutionListener = executed;
	}

	@Override
	public void onClick(View v) {
		// Each tap builds and shows a new duplicate popup.
		handler.pressDuplicate(afterExecutionListener);
	}
}
