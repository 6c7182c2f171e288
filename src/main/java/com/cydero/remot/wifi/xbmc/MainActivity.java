/*
 * Activity whose onCreate only calls the superclass; the remote field is not set here.
 */
package com.cydero.remot.wifi.xbmc;

import android.app.Activity;
import android.os.Bundle;

public class MainActivity extends Activity {

	XBMCRemote remote;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
