/*
 * Lists stored IR blasters and opens the details screen for the one chosen. onResume rebuilds
 * blastersList from IRFactory, skipping blasters with null or blank names, then sets a fresh
 * adapter, so blasters added in AddIrBlasterActivity appear on return. Row clicks and the
 * adapter's settings button both go through showBlasterDetailsActivity. For a disconnected
 * AnyMote, that method checks authorization first and navigates only on success, posting its
 * callbacks to the main looper. Otto registration follows onCreate and onDestroy.
 */
package com.cydero.remot;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.FloatingActionButton;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welvivio.anymotesdk.AnyMoteManager;
import com.welvivio.anymotesdk.OnConnectionEventListener;
import com.welvivio.anymotesdk.wifi.WifiScanner;
import com.cydero.remot.events.AnyMoteFWUpdateRequired;
import com.cydero.remot.model.IrBlastersAdapter;
import com.cydero.remot.model.ir.AnyMoteIR;
import com.cydero.remot.model.ir.IRCommunication;
import com.cydero.remot.model.ir.IRFactory;
import com.cydero.remot.wifi.OttoBus;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Collection;

import sensortag.MainActivity;

public class IrBlastersActivity extends BaseActivity {

	ListView       listView;
	ImageView      help;
	String         macroName    = "";
	TextView       title;
	int            index        = 0;
	private Handler uiHandler = null;
	private LayoutInflater inflater;
	private RelativeLayout hint, parent;
	/**
	 * Shared by the row click handler and the adapter; list positions index straight into it, so
	 * it must be refilled before the adapter is set.
	 */
	ArrayList<IRCommunication> blastersList = new ArrayList<IRCommunication>();
	IrBlastersAdapter adapter;
	/**
	 * Time in ms of the last Wi-Fi warning; starting at 0 lets the first warning always show.
	 */
	long lastShownTstamp = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasActionBar(true);
		setContentView();
		enableActionBarSimple( getResources().getString(R.string.list_blasters));
		uiHandler = new Handler(Looper.getMainLooper());
		inflater = LayoutInflater.from(this);
		listView = (ListView) findViewById(R.id.listView);
		hint = (RelativeLayout) findViewById(R.id.layout_hint);
		parent = (RelativeLayout) findViewById( R.id.parent );
		listView.setDivider(null);

		final TextView info = (TextView) hint.findViewById(R.id.layout_info);
		final TextView text = (TextView) hint.findViewById(R.id.layout_hint_text);

		info.setTypeface(FONT_THIN);
		text.setTypeface(FONT_THIN);
		parent.setBackgroundColor(ApplicationContext.getApplicationTheme().getScreenBgColor());

		listView.setOnItemClickListener( new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
									long id) {
				final IRCommunication blaster = blastersList.get(position);
				showBlasterDetailsActivity(blaster);

			}
		});


		changeActionBarMenuType(ACTION_BAR.ARROW_LEFT);
		actionBarMenuIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		final FloatingActionButton addButton = (FloatingActionButton) findViewById(R.id.addButton);
		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final Intent goToAddIntent = new Intent(IrBlastersActivity.this, AddIrBlasterActivity.class);
				startActivity(goToAddIntent);
			}
		});

		addButton.setVisibility(View.VISIBLE);

		OttoBus.register(this);
	}

	@Subscribe
	public void onAnyMoteFwUpdateRequired( final AnyMoteFWUpdateRequired event ){
		final Intent intent = new Intent(this, MainActivity.class);
		intent.putExtra("mac", event.macAddress);
		startActivity(intent);
	}

	@Override
	protected void onDestroy() {
		OttoBus.unregister(this);
		super.onDestroy();
	}

	@Override
	public void setContentView() {
		setContentView(R.layout.macros_list);
	}

	/**
	 * retrieveBlasters must run before setAdapter, since the new adapter is built on blastersList.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		retrieveBlasters();
		setAdapter();
	}

	void setAdapter(){
		adapter = new IrBlastersAdapter(this, blastersList, new IrBlastersAdapter.SettingsClickListener() {
			@Override
			public void onSettingsClick(int position) {
				showBlasterDetailsActivity(blastersList.get(position));
			}
		});
		listView.setAdapter(adapter);
	}

	/**
	 * Non-AnyMote blasters and AnyMotes already connected go straight to the details screen. A
	 * disconnected AnyMote shows loading and a toast, then checks authorization. On success, a
	 * device reached over Wi-Fi gets a warning instead of navigation. On failure, NOT_AUTHORIZED
	 * and UNREACHABLE get their own messages and any other reason gets generic text.
	 */
	void showBlasterDetailsActivity(final IRCommunication blaster){
		if( !(blaster instanceof AnyMoteIR) ){
			goToBlasterDetails(blaster);
		} else {
			final AnyMoteIR anymote = (AnyMoteIR) blaster;
			if ( !anymote.getAnymoteDevice().isConnected() ){
				showLoading();
				Toast.makeText(IrBlastersActivity.this, "Connecting to " + blaster.getName() + "...", Toast.LENGTH_SHORT).show();
				anymote.checkAuthorization(new AnyMoteIR.AuthorizationCheckListener() {
					@Override
					public void onAuthorizationOk() {
						uiHandler.post(new Runnable() {
							@Override
							public void run() {
								dismissLoading();
								if( AnyMoteManager.getInstance( IrBlastersActivity.this).isAnyMoteConnectedOverWifi( anymote.getAnymoteDevice() ) ){
									showWifiWarning(anymote);
								} else {
									goToBlasterDetails(blaster);
								}
							}
						});
					}
					@Override
					public void onAuthorizationFail(final OnConnectionEventListener.Reason reason) {
						uiHandler.post(new Runnable() {
							@Override
							public void run() {
								dismissLoading();
								// Default text includes the reason via String.valueOf, so a null
								// reason prints as "null".
								String message = "Unknown error (" + String.valueOf(reason) +"). Please try again.";
								if( reason == OnConnectionEventListener.Reason.NOT_AUTHORIZED) {
									message = getString(R.string.anymote_not_authorized);
								}
								if( reason == OnConnectionEventListener.Reason.UNREACHABLE ){
									message = getString(R.string.anymote_unreachable);
								}
								showPopupMessage(message, getString(R.string.error), null);
							}
						});
					}
				});
			} else {
				goToBlasterDetails(blaster);
			}
		}
	}

	/**
	 * Throttled to one popup per 3000 ms. For example, shown at t=10000, a call at 12500 is
	 * dropped and one at 13000 is shown. The phone name comes from WifiScanner's map keyed by
	 * device address; when it is missing, the message leaves the name out.
	 */
	void showWifiWarning(final AnyMoteIR anymote){
		if (System.currentTimeMillis() - lastShownTstamp >= 3000) {
			lastShownTstamp = System.currentTimeMillis();
			final String phoneName =  WifiScanner.wifiMacNameMap.get( anymote.getAnymoteDevice().getAddress() );
			String errorMessage = "You are currently connected to " + anymote.getAnymoteDevice().getName() + " through another phone (" +phoneName + "). IR Blaster management is only possible through direct BLE connection.";
			if( phoneName == null ){
				errorMessage = "You are currently connected to " + anymote.getAnymoteDevice().getName() + " through another phone. IR Blaster management is only possible through direct BLE connection.";
			}
			showPopupMessage(
					errorMessage,
					getString(R.string.error), null);
		}
	}

	/**
	 * Passes only the id; the details screen looks the blaster up again through IRFactory.
	 */
	void goToBlasterDetails( IRCommunication blaster){
		Intent i = new Intent(IrBlastersActivity.this, IrBlasterDetailsActivity.class);
		i.putExtra("id", blaster.getId());
		startActivity(i);
	}

	/**
	 * Clears and refills the list. For example, blasters named "Living", "   " and null give a
	 * list holding only "Living".
	 */
	void retrieveBlasters() {
		blastersList.clear();
		Collection<IRCommunication> coms = IRFactory.getAllBlasters(true);
		for (IRCommunication communication : coms) {
			if( communication.getName() != null && communication.getName().trim().length() > 0 ){
				blastersList.add( communication );
			}
		}
	}

	@SuppressWarnings("rawtypes")
	public static Class getIntentClass( Context ctx){
		return IrBlastersActivity.class;
	}

}
