package com.cydero.remot.uiwifi;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.cydero.remot.R;
import com.cydero.remot.BaseActivity;
import com.cydero.remot.ui.AppIcons;
import com.cydero.remot.wifi.OttoBus;
import com.cydero.remot.wifi.ottoevents.InsteonAuthComplete;
import com.cydero.remot.wifi.ottoevents.LifxAuthComplete;
import com.cydero.remot.wifi.ottoevents.NestAuthComplete;

/**
 * Shows a service's authorisation page (AUTH_URL_KEY, titled customTitle). When the page
 * redirects to an address carrying the granted token (access_token or token, and refresh_token),
 * the token is posted on the bus as the auth-complete event of that service (Insteon, LIFX or
 * Nest, told by the authorisation address) and the screen closes.
 */
public class WifiRemoteOAuthActivity extends BaseActivity {
    public static final String AUTH_URL_KEY = "AUTH_URL_KEY";

    private String authUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasActionBar(true);
        setContentView(R.layout.help_webview);
        String title = getIntent().getStringExtra("customTitle");
        enableActionBarSimple(title == null ? "" : title);
        actionBarMenuIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        AppIcons.setIcon(actionBarMenuIcon, "\uf00d");

        authUrl = getIntent().getStringExtra(AUTH_URL_KEY);
        WebView wv = (WebView) findViewById(R.id.wv);
        wv.getSettings().setJavaScriptEnabled(true);
        wv.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return onRedirect(url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                onRedirect(url);
            }
        });
        if (authUrl != null) {
            wv.loadUrl(authUrl);
        }
    }

    /** True (and the screen closes) when url carries the token. */
    boolean onRedirect(String url) {
        if (url == null || isFinishing()) {
            return false;
        }
        Uri uri = Uri.parse(url.replaceFirst("#", "?"));
        String token = uri.getQueryParameter("access_token");
        if (token == null) {
            token = uri.getQueryParameter("token");
        }
        if (token == null || token.isEmpty()) {
            return false;
        }
        String refresh = uri.getQueryParameter("refresh_token");
        String service = authUrl == null ? "" : authUrl.toLowerCase();
        if (service.contains("insteon")) {
            OttoBus.post(new InsteonAuthComplete(token, refresh));
        } else if (service.contains("lifx")) {
            OttoBus.post(new LifxAuthComplete(token, refresh));
        } else if (service.contains("nest")) {
            OttoBus.post(new NestAuthComplete(token));
        }
        finish();
        return true;
    }
}
