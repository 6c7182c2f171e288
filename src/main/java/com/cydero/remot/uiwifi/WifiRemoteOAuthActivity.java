package com.cydero.remot.uiwifi;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.cydero.remot.wifi.OttoBus;
import com.cydero.remot.wifi.ottoevents.InsteonAuthComplete;
import com.cydero.remot.wifi.ottoevents.LifxAuthComplete;
import com.cydero.remot.wifi.ottoevents.NestAuthComplete;

/**
 * Shows a cloud device's authorization page (AUTH_URL_KEY, titled customTitle). When the page
 * redirects with its tokens (access_token/refresh_token, or the code), the matching auth-complete
 * event goes on the bus for WifiRemoteHelper and OnBoardingActivity, and the screen closes.
 */
public class WifiRemoteOAuthActivity extends Activity {

	private String authUrl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		authUrl = getIntent().getStringExtra("AUTH_URL_KEY");
		setTitle(getIntent().getStringExtra("customTitle"));
		WebView web = new WebView(this);
		web.getSettings().setJavaScriptEnabled(true);
		web.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return onRedirect(Uri.parse(url));
			}
		});
		setContentView(web);
		web.loadUrl(authUrl);
	}

	/** Posts the tokens a redirect carries; false lets the page load on while it carries none. */
	public boolean onRedirect(Uri uri) {
		String token = uri.getQueryParameter("access_token");
		if (token == null) {
			token = uri.getQueryParameter("code");
		}
		if (token == null) {
			return false;
		}
		String refresh = uri.getQueryParameter("refresh_token");
		if (authUrl.contains("insteon")) {
			OttoBus.post(new InsteonAuthComplete(token, refresh));
		} else if (authUrl.contains("lifx")) {
			OttoBus.post(new LifxAuthComplete(token, refresh));
		} else {
			OttoBus.post(new NestAuthComplete(token));
		}
		finish();
		return true;
	}
}
