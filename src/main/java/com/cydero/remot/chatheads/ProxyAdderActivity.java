/*
 * Opens a chosen remote when started with the "show_remote" extra. It records the remote as last
 * used, preferring a non-blank rpath over rid plus ".json", then starts StartActivity and
 * finishes. Without that extra nothing happens and the activity stays open.
 */
package com.cydero.remot.chatheads;

import android.content.Intent;
import android.os.Bundle;

import com.cydero.remot.BaseActivity;
import com.cydero.remot.StartActivity;
import com.cydero.remot.model.Globals;

public class ProxyAdderActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (getIntent().hasExtra("show_remote")) {
			String rid = getIntent().getStringExtra("rid");
			String rpath = getIntent().getStringExtra("rpath");
			
			if (rpath != null && rpath.trim().length() > 0) {
				this.putStringToPreff(Globals.FAIRY_PREFF_LASTUSED_ID, rpath);
			} else {
				this.putStringToPreff(Globals.FAIRY_PREFF_LASTUSED_ID, rid + ".json");
			}
			
			Intent i = new Intent(this, StartActivity.class);
			startActivity(i);
			finish();
		}
	}
}
