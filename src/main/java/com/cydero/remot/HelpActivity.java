/*
 * Shows help pages in a WebView under a simple action bar whose icon closes the screen. Optional
 * intent extras set the title and the page: a non-blank customUrl wins over a non-blank topic, and
 * the general help page is used when neither is given. A progress dialog covers the first load and
 * each link followed inside the view, and it is dismissed when a page finishes. Mailto links go to
 * an external ACTION_VIEW intent instead. Back steps through the WebView history before leaving.
 */
package com.cydero.remot;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.cydero.remot.controller.Utils;
import com.cydero.remot.model.Globals;
import com.cydero.remot.ui.AppIcons;
import com.cydero.remot.wifi.util.Debug;

public class HelpActivity extends BaseActivity {
	public static String HELP_BASE_URL = 
			"https://api.remote-help.example/staging/ircodes/v2/help.php?platform=android&key=";
	WebView wv;
	ProgressDialog loadingDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasActionBar(true);
		setContentView(R.layout.help_webview);
		
		String customTitle = getIntent().getStringExtra("customTitle");
		
		// A missing or blank customTitle falls back to the help_title string passed through
		// Utils.ucWords.
		if(customTitle != null && customTitle.trim().length() > 0){
			enableActionBarSimple(customTitle);
		} else {
			enableActionBarSimple(Utils.ucWords(getResources().getString(R.string.help_title)));
		}
		
		
		actionBarMenuIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		AppIcons.setIcon(actionBarMenuIcon, "\uf128");
		
		wv = (WebView) findViewById(R.id.wv);
		wv.setBackgroundColor(ApplicationContext.getApplicationTheme().getScreenBgColor());
		
		String customUrl = getIntent().getStringExtra("customUrl");
		String topicId = getIntent().getStringExtra("topic");
		
		if(customUrl != null && customUrl.trim().length() > 0)
		{
			wv.loadUrl(customUrl);
			Debug.d("#CUSTOM URL " + customUrl);
		}else if (topicId != null && topicId.trim().length() > 0){
			wv.loadUrl(Globals.HELP_TOPIC + topicId);
		} else {
			wv.loadUrl(Globals.HELP);
		}
		
		loadingDialog = ProgressDialog.show(this, "", "loading...");
		
		// Returning true stops the view from following links on its own, so each link other than
		// mailto is loaded here explicitly after a new dialog is shown.
		wv.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if(url.toLowerCase().startsWith("mailto")) {
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(url));
					startActivity(i);
				}
				else {
				    loadingDialog = ProgressDialog.show(HelpActivity.this, "", "loading...");
					view.loadUrl(url);
				}
				return true;
			}
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// Any error while dismissing is ignored.
				if (loadingDialog.isShowing()) {
					try {
						loadingDialog.dismiss();
					} catch (Exception e) {}
				}
			}
		});
	}
	
	@Override
	protected void onDestroy() {
		// Dismisses a dialog that is still showing when the activity is destroyed.
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
		if (wv.canGoBack()) {
			wv.goBack();
		}
		else {
			super.onBackPressed();
		}
	}

}
