/*
 * Builds a bare test screen for trying the Samsung remote by hand. Its buttons unlock in sequence:
 * first discovery must find a TV, then the connection must succeed, and only then can volume and
 * text keys be sent. All device state lives in the remote field, which the discovery callback
 * fills and the later buttons use.
 */
package com.cydero.remot.wifi.samsungtv;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.cydero.remot.wifi.RemoteType;
import com.cydero.remot.wifi.WifiFeature;
import com.cydero.remot.wifi.callbacks.OnWifiConnectCallback;
import com.cydero.remot.wifi.callbacks.OnWifiDiscoveryListener;

public class TestMainActivity extends Activity {

	/**
	 * Built in onCreate with the activity as context, so a failed connect can read package details
	 * for its log upload.
	 */
	SamsungTVWifiRemote remote;
	Discoverer manager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Has to run before any b(i) call, because the buttons are looked up by the ids assigned
		// there.
		createContentView();
		
		
		remote = new SamsungTVWifiRemote(TestMainActivity.this);
		
		b(0).setText("discovery");
		b(0).setEnabled(true);
		b(0).setOnClickListener(new View.OnClickListener() {
			
			@Override 
			public void onClick(View v) {
				remote.discoverDevices(getApplicationContext(), new OnWifiDiscoveryListener() {
					
					@Override
					public void onWifiScanStopped() {
						b(0).setText("Finished, nothing found");
					}
					
					@Override
					public void onWifiScanStarted() {
						b(0).setText("scan started");
					}
					
					@Override
					public void onWifiScanInterrupted(int errorCode) {
						b(0).setText("scan interrupted: " + errorCode);
					}
					
					@Override
					public void onWifiRemoteDiscovered(String ipAddress,
							String port, String deviceId, String name, RemoteType remoteType, String distinguir) {
						b(0).setText("found: " + name.toUpperCase());
						// The reported port is ignored and 55000 is used instead; deviceId is
						// stored as the MAC address.
						remote.setIpAddress(ipAddress);
						remote.setPort(55000);
						remote.setMacAddress(deviceId);
						remote.setName(name);
						// The connect button is enabled only here, after the address has been
						// stored on the remote.
						b(1).setEnabled(true);
					}
				});
			}
		});
		
		b(1).setText("connect");
		b(1).setOnClickListener(new View.OnClickListener() {
			
			@Override 
			public void onClick(View v) {
				b(1).setText("connecting...");
				// The remote posts these callbacks through its main-thread handler, so they can
				// update the buttons directly.
				remote.connect(new OnWifiConnectCallback() {
					
					@Override
					public void onDeviceConnected() {
						b(1).setText("connect successful!");
						// The volume and text buttons unlock only once a session exists, since
						// sending keys earlier would hit a null session.
						b(2).setEnabled(true);
						b(3).setEnabled(true);
						b(4).setEnabled(true);
					}
					
					@Override
					public void onConnectFailed(int errorCode) {
						b(1).setText("connect failed: " + errorCode);
					}
				});
			}
		});
		
		b(2).setText("volume up");
		b(2).setOnClickListener(new View.OnClickListener() {
			
			@Override 
			public void onClick(View v) {
				remote.sendButtonKey(WifiFeature.KEY_VOLUME_UP);
			}
		});
		
		b(3).setText("volume down");
		b(3).setOnClickListener(new View.OnClickListener() {
			
			@Override 
			public void onClick(View v) {
				remote.sendButtonKey(WifiFeature.KEY_VOLUME_DOWN);
			}
		});
		
		b(4).setText("send 'superbowl'");
		b(4).setOnClickListener(new View.OnClickListener() {
			
			@Override 
			public void onClick(View v) {
				// The letters and pauses run on their own thread, so the screen stays responsive.
				new Thread() {
				@Override
				public void run() {
				remote.sendKeyboardKey('s');
				// Each pause is 700 ms, so the eight gaps between the nine letters take about 5.6
				// s in total; an interrupted sleep is ignored and the next letter is sent at once.
				try{Thread.sleep(700);}catch(Exception e){}
				remote.sendKeyboardKey('u');
				try{Thread.sleep(700);}catch(Exception e){}
				remote.sendKeyboardKey('p');
				try{Thread.sleep(700);}catch(Exception e){}
				remote.sendKeyboardKey('e');
				try{Thread.sleep(700);}catch(Exception e){}
				remote.sendKeyboardKey('r');
				try{Thread.sleep(700);}catch(Exception e){}
				remote.sendKeyboardKey('b');
				try{Thread.sleep(700);}catch(Exception e){}
				remote.sendKeyboardKey('o');
				try{Thread.sleep(700);}catch(Exception e){}
				remote.sendKeyboardKey('w');
				try{Thread.sleep(700);}catch(Exception e){}
				remote.sendKeyboardKey('l');
				}
				}.start();
			}
		});
		
	}

	@Override
	protected void onPause() {
		// Ends any open session whenever the screen leaves the foreground.
		remote.disconnect();
		super.onPause();
	}

	public Button b(int id) {
		// Looks up buttons by the ids 0 to 19 set in createContentView; any other id gives null.
		return ((Button) findViewById(id));
	}
	
	public void createContentView() {
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.bottomMargin = 10;
		params.topMargin = 10;
		// Creates twenty disabled buttons whose ids equal their index; onCreate gives roles only
		// to the first five.
		int count = 20;
		for(int i=0;i<count;i++) {
			Button btn = new Button(this);
			btn.setId(i);
			btn.setText("button " + i);
			btn.setEnabled(false);
			layout.addView(btn, params);
		}
		setContentView(layout);
		layout.setBackgroundColor(Color.WHITE);
	}

}
