/*
 * Answers the remote screen's exit prompt. Confirming finishes the activity when it is on top, or
 * otherwise sends the user to the home screen, and then shows an interstitial ad. Cancelling does
 * nothing and returns false.
 */
package com.cydero.remot;

import android.content.Intent;

import com.cydero.remot.model.IDialogComm;

class RemoteExitDialog implements IDialogComm {
	final RemoteActivity activity;
	final boolean topActivity;
	
	RemoteExitDialog(RemoteActivity activity, boolean topActivity) {
		this.activity = activity;
		this.topActivity = topActivity;
	}
	
	@Override
	public boolean ok() {
		if(topActivity) {
			activity.finish();
		} else {
			Intent homeIntent = new Intent(Intent.ACTION_MAIN);
			homeIntent.addCategory(Intent.CATEGORY_HOME);
			homeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			activity.startActivity(homeIntent);
		}
		activity.showInterstitialAd();
		return true;
	}
	
	@Override
	public boolean cancel() {
		return false;
	}
}
