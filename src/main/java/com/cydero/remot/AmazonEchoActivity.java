/*
 * Shows the Amazon Echo pairing screen. It fetches a pin code from a server on a background thread
 * and shows it after the phrase the user should say. Once pairing is known, either from the stored
 * "alexa_paired" flag or from an ACTION_PAIR_COMPLETE broadcast, it shows a web tutorial over the
 * pin screen, with option rows to sync remotes, view command history or open custom commands. At
 * start it also asks the server for push registration status and closes the screen if the answer
 * is "false". The history overlay is shown over the rest, and the back key or arrow closes it
 * before leaving the screen.
 */
package com.cydero.remot;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.TypedValue;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cydero.remot.analytics.Analytics;
import com.cydero.remot.controller.AlexaUtils;
import com.cydero.remot.controller.ApiConnect;
import com.cydero.remot.controller.HttpConnectionUtils;
import com.cydero.remot.controller.RemoteManager;
import com.cydero.remot.model.ApiCallback;
import com.cydero.remot.model.ConfirmPopupInterface;
import com.cydero.remot.model.GeneralException;
import com.cydero.remot.model.Globals;
import com.cydero.remot.pojo.Remote;
import com.cydero.remot.ui.AppIcons;
import com.cydero.remot.ui.material.MaterialDrawable;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class AmazonEchoActivity extends BaseActivity implements View.OnClickListener {
	RelativeLayout webContainer;
	private RelativeLayout historyList;
	TextView txtTutorial;
	TextView txtTutorial2;
	TextView txtTutorial3;
	TextView txtTutorial4;
	TextView txtPin;
	/**
	 * Prefix for the pin text: a code of 1234 is shown as the phrase followed by "1234" in double
	 * quotes.
	 */
	private String pairing_phrase = "Alexa, tell Anymote to use pin code";
	/**
	 * Assigned on the background thread in retrievePairingCode and read only by the runnable that
	 * thread posts afterwards.
	 */
	private String pairing_code;
	/**
	 * Created along with the activity, so runnables posted to it run on the thread that built the
	 * activity.
	 */
	private Handler handler = new Handler();
	/**
	 * Registered in onCreate and unregistered in onDestroy.
	 */
	private BroadcastReceiver receiver;
	/**
	 * values() returns declaration order, so this order is the order of the rows built in
	 * createOptions.
	 */
	private enum ALEXA_OPT {SYNC, HISTORY, CUSTOM_COMMANDS};
	public static final String ACTION_PAIR_COMPLETE = "com.cydero.remot.amazonecho.pair_complete";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasActionBar(true);
		// This no-argument overload inflates the layout and binds txtPin and historyList. It must
		// run before retrievePairingCode, onClick or onBackPressed, which all use those fields.
		setContentView();
		initActionBar();
		enableActionBarSimple(getResources().getString(R.string.echo_title));
		changeActionBarMenuType(ACTION_BAR.ARROW_LEFT);
		// The action bar loading view doubles as a refresh button; onClick handles taps on it.
		AppIcons.setIcon(actionBarLoading, "\uf15a");
		actionBarLoading.setVisibility(View.VISIBLE);
		actionBarLoading.setTextColor(ApplicationContext.getApplicationTheme().getActionBarTextColor());
		actionBarLoading.setOnClickListener(this);
		actionBarMenuIcon.setOnClickListener(this);
		// The animation started here is cleared only by the runnable that shows a fetched pin.
		actionBarShowAnimateLoading();
		retrievePairingCode();
		showHelpButton("screen_amazon_echo");
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ACTION_PAIR_COMPLETE);
		receiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				showWebView();
			}
		};
		// The receiver is registered before the stored flag is checked, so a pairing that
		// completes later still reveals the web view.
		registerReceiver(receiver, intentFilter);
		// A stored "true" skips straight to the web view, but the pin screen stays underneath and
		// the pin is still fetched.
		if(retrieveStringFromPreff("alexa_paired", "").equals("true")) {
			showWebView();
		}
		ApiConnect.retrieveData(Globals.GCM_GET_STATUS, new HashMap(), new ApiCallback<String>() {
			
			@Override
			public void onSuccess(String entity) {
				// Only the exact string "false" triggers the popup, and its OK button closes the
				// screen. Errors are ignored and the screen stays usable.
				if("false".equals(entity)) {
					showPopupMessage(getString(R.string.echo_gcm_not_registered), getString(R.string.error), new ConfirmPopupInterface() {
						
						@Override
						public void ok() {
							finish();
						}
					}, "Close");
				}
			}
			
			@Override
			public void onError(GeneralException ex) {
			}
		});
	}

	/**
	 * May run more than once, from the stored flag and then from the broadcast. Each call reloads
	 * the tutorial and rebuilds the option rows.
	 */
	public void showWebView() {
		showLoading();
		webContainer = (RelativeLayout) findViewById(R.id.webViewContainer);
		webContainer.setVisibility(View.VISIBLE);
		webContainer.setBackgroundColor(ApplicationContext.getApplicationTheme().getScreenBgColor());
		WebView wv = (WebView) findViewById(R.id.webview);
		wv.getSettings().setJavaScriptEnabled(true);
		wv.setBackgroundColor(Color.TRANSPARENT);

		wv.setWebViewClient(new WebViewClient(){

			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Lowercasing first makes "MAILTO:" match as well. Mail links go to an outside app
				// through ACTION_VIEW, and every other link loads in this same WebView. Returning
				// true stops the WebView's own handling.
				if (url.toLowerCase().startsWith("mailto")) {
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(url));
					AmazonEchoActivity.this.startActivity(i);
				} else {
					showLoading();
					view.loadUrl(url);
				}
				return true;
			}
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// Hides the loading that was shown when the view opened and on each in-page link.
				dismissLoading();
			}
		});

		// The UDID is URL-encoded before it is appended as a query value.
		wv.loadUrl(Globals.ALEXA_WEBVIEW_TUTORIAL+"?udid="+URLEncoder.encode(ApplicationContext.getUDID())+"&platform=android");
		createOptions();
	}
	
	void createOptions() {
		LinearLayout optLayout = (LinearLayout) webContainer.findViewById(R.id.alexa_settings_layout);
		// Clearing first keeps repeated showWebView calls from stacking duplicate rows.
		optLayout.removeAllViews();
		for(final ALEXA_OPT option : ALEXA_OPT.values()) {
			View row = createOptionRows(option);
			optLayout.addView(row);
		}
	}
	
	View createOptionRows(final ALEXA_OPT option) {
		// Inflated with attachToRoot false because createOptions adds the row to the options
		// layout itself.
		View row = inflater.inflate(R.layout.alexa_option_row, webContainer, false);
		MaterialDrawable background = new MaterialDrawable(this, "rt");
		// setBackground needs API 16; older devices fall back to setBackgroundDrawable.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			row.setBackgroundDrawable(background);
		} else {
			row.setBackground(background);
		}
		TextView icon = (TextView) row.findViewById(R.id.eye);
		TextView title = (TextView) row.findViewById(R.id.title);
		
		switch(option) {
		case SYNC:
			AppIcons.setIcon(icon, "\uf10b");
			title.setText("Sync Remotes with Alexa");
			row.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					syncAlexa();
				}
			});
			break;
		case HISTORY:
			AppIcons.setIcon(icon, "\uf15c");						
			title.setText("See last 10 sent commands");
			row.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					showHistory();
				}
			});
			break;
		case CUSTOM_COMMANDS:
			AppIcons.setIcon(icon, "\uf114");
			// The title is chosen when the row is built, so it changes only when createOptions
			// runs again.
			if(RemoteManager.getAlexaCommands().size()>0) {
				title.setText("Custom Alexa Commands");
			} else {
				title.setText("Create Custom Command");
			}
			row.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent createCommand = new Intent(AmazonEchoActivity.this, AlexaCustomCommandsActivity.class);
		        	startActivityForResult(createCommand, Globals.RESULT_CHANGE_MACRO);
				}
			});
			break;
		}
		return row;
	}
	
	@Override
	protected void onDestroy() {
		// unregisterReceiver throws if the receiver is not registered; that exception is swallowed
		// so super.onDestroy still runs.
		try {
		unregisterReceiver(receiver);
		} catch(Exception ex) {
			
		}
		super.onDestroy();
	}
	
	
	void setContentView() {
		setContentView(R.layout.amazon_echo);
		txtTutorial = (TextView) findViewById(R.id.txt_tutorial);
		txtTutorial2 = (TextView) findViewById(R.id.txt_tutorial2);
		txtTutorial3 = (TextView) findViewById(R.id.txt_tutorial3);
		txtTutorial4 = (TextView) findViewById(R.id.txt_tutorial4);
		txtPin = (TextView) findViewById(R.id.txt_pin);
		
		setTypefaceForText(txtTutorial, FONT_THIN);
		setTypefaceForText(txtTutorial2, FONT_THIN);
		setTypefaceForText(txtTutorial3, FONT_THIN);
		setTypefaceForText(txtTutorial4, FONT_THIN);
		txtPin.setTypeface(FONT_BOLD);
		
		txtPin.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_row_size));
		txtPin.setTextColor(ApplicationContext.getApplicationTheme().getAccentColor());
		// Placeholder text, kept until a successful pin fetch replaces it.
		txtPin.setText("generating pin code");
		this.findViewById(R.id.parent).setBackgroundColor(ApplicationContext.getApplicationTheme().getScreenBgColor());	
		
		this.findViewById(R.id.rePair).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Hides the web container to show the pin screen again; the stored "alexa_paired"
				// flag is left as it is.
				findViewById(R.id.webViewContainer).setVisibility(View.GONE);
			}
		});
		historyList = (RelativeLayout) findViewById(R.id.historyList);
		historyList.setBackgroundColor(ApplicationContext.getApplicationTheme().getScreenBgColor());
	}
	
	public void showHistory() {
		// The overlay is shown before the empty check, so an empty history still shows the
		// noHistoryHint text.
		findViewById(R.id.historyList).setVisibility(View.VISIBLE);	
		ArrayList<String> list = AlexaUtils.getCommandHistory(this);
		if(list.size()==0) return;
		findViewById(R.id.noHistoryHint).setVisibility(View.GONE);
		
		LinearLayout ll = (LinearLayout) this.findViewById(R.id.historyContainer);
		// Rows are rebuilt from the stored history on every call.
		ll.removeAllViews();
		for(String str : list) {
			LinearLayout.LayoutParams tvLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			ll.addView(getRowView(str), tvLp);
		}
	}
	
	/**
	 * Renders one history entry as HTML, with a 1-pixel gray divider below it.
	 */
	private View getRowView(String htmlText) {
		LinearLayout ll = new LinearLayout(this);
		ll.setOrientation(LinearLayout.VERTICAL);
		int pad = ApplicationContext.toPx(5);
		TextView tv = new TextView(this);
		tv.setTextSize(15);
		tv.setPadding(pad, pad, pad, pad);
		tv.setTypeface(BaseActivity.FONT_REGULAR);
		tv.setText(Html.fromHtml(htmlText));
		LinearLayout.LayoutParams tvLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		ll.addView(tv,tvLp);
		View line = new View(this);
		line.setBackgroundColor(Color.rgb(150, 150, 150));
		LinearLayout.LayoutParams lineLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 1);
		ll.addView(line, lineLp);
		return ll;
	}
	
	/**
	 * With no remotes, only a popup is shown and nothing is sent. Otherwise pairing is marked and,
	 * on a worker thread, the remote list is cleared and each remote is uploaded. If the clear
	 * fails, no upload is tried.
	 */
	public void syncAlexa() {
		final List<Remote> remotes = RemoteManager.getRemotesByKind("default", "macros");
		if(remotes.size()==0) {
			showPopupMessage("You don't have any remotes to sync", getString(R.string.information), null, getString(R.string.ok));
			return;
		} else {
			AlexaUtils.markAlexaPaired();
			showLoading();
			new Thread() {
				@Override
				public void run() {
					boolean result = AlexaUtils.clearAlexaRemotesSync();
					if(!result) {
						h.post(new Runnable() {
							
							@Override
							public void run() {
								dismissLoading();
								showPopupMessage("Failed to start remote sync. Please try again later.", getString(R.string.information), null, getString(R.string.ok));
							}
						});
						
					} else {
						// Counts only uploads that return true; failed remotes are skipped and the
						// loop goes on.
						int synced = 0;
						for(Remote remote : remotes) {
							if(AlexaUtils.uploadAlexaRemoteSync(remote)) synced++;
						}
						final int numSyncedRemotes = synced;
						h.post(new Runnable() {
							
							@Override
							public void run() {
								dismissLoading();
								String message = "Your remotes have been synced and are now available for Amazon Echo control.";
								// A partial result changes the text; for example, 3 of 5 uploads
								// gives "3 of your 5 remotes have been synced...".
								if(numSyncedRemotes<remotes.size()) message = numSyncedRemotes+ " of your " +remotes.size()+ " remotes have been synced and are now available for Amazon Echo control.";
								showPopupMessage(message, getString(R.string.information), null, getString(R.string.ok));
							}
						});
						
					}
				}
			}.start();
		}
	}
	
	void retrievePairingCode() {
		new Thread(){
			@Override
			public void run() {
				try {
					// The email is URL-encoded as UTF-8, while the UDID is appended as it is.
					String response = HttpConnectionUtils.readFromUrl(Globals.ECHO_GENERATE_PIN
							+"?udid="+ApplicationContext.getUDID()+"&email="+URLEncoder.encode(ApplicationContext.getEmail(AmazonEchoActivity.this), "UTF-8"));
					JSONObject obj = new JSONObject(response);
					// The result is trimmed and lowercased, so " OK " also passes. Any other value
					// leaves the placeholder text in place.
					if(obj.getString("result").trim().toLowerCase().equals("ok")) {
						pairing_code = obj.getString("pairing_code");
						handler.post(new Runnable() {
							
							@Override
							public void run() {
								txtPin.setText(pairing_phrase + " \""+pairing_code+"\"");
								actionBarLoading.clearAnimation();
							}
						});
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
		
	}

	
	@Override
	public void onClick(View v) {
		// The back arrow acts like onBackPressed: it closes an open history overlay first, and
		// finishes only otherwise.
		if(v == actionBarMenuIcon) {
			if(historyList.getVisibility()==View.VISIBLE) {
				historyList.setVisibility(View.GONE);
			} else {
				finish();
			}
		}
		// A refresh restarts the animation and requests a new pin, replacing the shown one on
		// success.
		if(v == actionBarLoading) {
			actionBarShowAnimateLoading();
			retrievePairingCode();
			Analytics.sendUserEvent("navigation", "amazon_echo", "refresh");
		}
	}
	
	@Override
	public void onBackPressed() {
		if(historyList.getVisibility()==View.VISIBLE) {
			historyList.setVisibility(View.GONE);
		} else {
			super.onBackPressed();
		}
	}
}
