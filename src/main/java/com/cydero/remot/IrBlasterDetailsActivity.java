/*
 * Shows and manages one IR blaster, found through IRFactory from the "id" intent extra. If that
 * blaster is an AnyMoteIR, its SDK device is kept in blaster. The screen then reads hardware
 * version, firmware version and battery level asynchronously and posts the results to views
 * through a main-looper handler. It also wires reboot, reset, disconnect and auth-id rows. With no
 * device those rows are hidden, leaving only rename and "apply to all remotes", which both act on
 * the shared irComm field. The activity listens on OttoBus between onCreate and onDestroy and
 * opens a firmware update screen when asked.
 */
package com.cydero.remot;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welvivio.anymotesdk.AnyMoteDevice;
import com.welvivio.anymotesdk.ble.OnValueReadListener;
import com.cydero.remot.controller.RemoteManager;
import com.cydero.remot.events.AnyMoteFWUpdateRequired;
import com.cydero.remot.model.IDialogComm;
import com.cydero.remot.model.ir.AnyMoteIR;
import com.cydero.remot.model.ir.IRCommunication;
import com.cydero.remot.model.ir.IRFactory;
import com.cydero.remot.pojo.Item;
import com.cydero.remot.pojo.Remote;
import com.cydero.remot.pojo.RemoteIrConfig;
import com.cydero.remot.ui.AppIcons;
import com.cydero.remot.ui.PopupBuilder;
import com.cydero.remot.ui.material.MaterialDrawable;
import com.cydero.remot.wifi.OttoBus;
import com.squareup.otto.Subscribe;

import sensortag.MainActivity;

public class IrBlasterDetailsActivity extends BaseActivity {

	private static String TAG = "IR_BLASTER";
	int index = 0;
	TextView title;
	private RelativeLayout parent ;
	/**
	 * Bound to the main looper in onCreate; SDK read callbacks and the delayed finish after a
	 * reset go through it so views are touched on the main thread.
	 */
	private Handler uiHandler = null;
	/**
	 * Set only when irComm is an AnyMoteIR; null means the device-only rows are hidden in
	 * setDataAndListeners.
	 */
	private AnyMoteDevice blaster = null;
	private IRCommunication irComm = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasActionBar(true);
		setContentView();
		// irComm must be assigned before setDataAndListeners runs, because rename, change-blaster
		// and auth-ids handlers read it later.
		irComm = IRFactory.getBlaster(getIntent().getStringExtra("id"));
		if( irComm instanceof AnyMoteIR ){
			// For AnyMote blasters, keep the SDK device so the hardware rows can talk to it; any
			// other blaster type leaves blaster null.
			blaster = ((AnyMoteIR) IRFactory.getBlaster(getIntent().getStringExtra("id"))).getAnymoteDevice();
		}
		if( blaster != null ){
			enableActionBarSimple( blaster.getName());
		} else {
			enableActionBarSimple("Internal Blaster");
		}
		changeActionBarMenuType(ACTION_BAR.ARROW_LEFT);
		uiHandler = new Handler(Looper.getMainLooper());
		// Exceptions while wiring rows are only printed, so the screen still opens with whatever
		// listeners were attached before the failure.
		try {
			setDataAndListeners();
		} catch( Exception ex){
			ex.printStackTrace();
		}
		// Pairs with the unregister in onDestroy; while registered, onAnyMoteFwUpdateRequired
		// receives events.
		OttoBus.register(this);
	}

	/**
	 * Otto calls this for each posted AnyMoteFWUpdateRequired and opens MainActivity with the
	 * device MAC under "mac".
	 */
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

	/**
	 * Wires the rows of the details screen. A connected AnyMote device gets three asynchronous
	 * reads plus device actions. A disconnected device shows a toast and finishes the activity
	 * before any row is styled or hidden. Without a device, the device-only rows are hidden at the
	 * end, so only rename and change-blaster stay visible.
	 */
	public void setDataAndListeners(){

		Log.d(TAG , " is blaster null ? " + ( blaster == null));
		if( blaster != null){
			// The early return skips the styling and hiding below, since the activity is closing
			// anyway.
			if( !blaster.isConnected()){
				Toast.makeText(IrBlasterDetailsActivity.this, "not connected", Toast.LENGTH_SHORT).show();;
				finish();
				return;
			}
			// The value arrives in onStringRead and is written to its TextView only via uiHandler.
			blaster.getHardwareVersion(new OnValueReadListener() {
				@Override
				public void onStringRead(final String value) {
					uiHandler.post(new Runnable() {
						@Override 
						public void run() {
							final TextView tv = (TextView)findViewById(R.id.hw_version_value);
							tv.setText( value);

						}
					});
				}
			});

			blaster.getFirmwareVersion(new OnValueReadListener() {
				@Override
				public void onStringRead(final String value) {
					uiHandler.post(new Runnable() {
						@Override 
						public void run() {
							final TextView tv = (TextView)findViewById(R.id.fw_version_value);
							tv.setText( value );
						}
					});
				}
			});


			// The level maps to four bands: above 80 is full (green), 61–80 is medium (colour left
			// as is), 40–60 is low (yellow), and 39 or less is very low (red). For example, 75
			// gives medium, 40 gives low and 39 gives very low.
			blaster.getBatteryLevel(new OnValueReadListener() {
				@Override
				public void onIntRead(final int value) {
					uiHandler.post(new Runnable() {
						public void run() {
							final TextView tv = (TextView)findViewById(R.id.battery_value);
							if(value > 80) {
								tv.setTextColor( Color.GREEN );
								tv.setText( getString(R.string.battery_full) );
							}else if (value > 60){
								tv.setText( getString(R.string.battery_medium) );
							}else if(value > 39){
								tv.setTextColor(Color.YELLOW);
								tv.setText( getString(R.string.battery_low) );
							}else{
								tv.setTextColor(Color.RED);
								tv.setText( getString(R.string.battery_very_low) );
							}
							// The click listener and ripple background are attached only once a
							// level has been read, so the battery row does nothing before then.
							// The toast shows the raw number.
							findViewById(R.id.list_row_battery).setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									Toast.makeText(IrBlasterDetailsActivity.this, "Approximate battery level: "+value, Toast.LENGTH_SHORT).show();
								}
							});
							findViewById(R.id.list_row_battery).setBackgroundDrawable(new MaterialDrawable( IrBlasterDetailsActivity.this , "rt"));
						}
					});
				}
			});

			// Reboot is sent and the screen closes at once, without waiting for any reply from the
			// device.
			findViewById(R.id.list_row_reboot).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					blaster.reboot();
					finish();
				}
			});

			findViewById(R.id.list_row_reset).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					resetConfirm();
				}
			});

			findViewById(R.id.list_row_disconnect).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					blaster.disconnect();
					finish();
				}
			});

			findViewById(R.id.list_row_authids).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					final Intent i = new Intent(IrBlasterDetailsActivity.this , IrBlastersAuthIds.class);
					i.putExtra("id" , irComm.getId() );
					startActivity(i);
				}
			});

		}

		// Rename and change-blaster are wired for every blaster type, with or without a device.
		findViewById(R.id.list_row_rename).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showRenamePopup();
			}
		});

		findViewById(R.id.list_row_changeblaster).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changeIrBlaster();				
			}
		});

		// Backgrounds are set even on rows that the block below may hide.
		findViewById(R.id.list_row_reboot).setBackgroundDrawable(new MaterialDrawable( this , "rt"));
		findViewById(R.id.list_row_reset).setBackgroundDrawable(new MaterialDrawable( this , "rt"));
		findViewById(R.id.list_row_disconnect).setBackgroundDrawable(new MaterialDrawable( this , "rt"));
		findViewById(R.id.list_row_rename).setBackgroundDrawable(new MaterialDrawable(   this , "rt") );			
		findViewById(R.id.list_row_authids).setBackgroundDrawable(new MaterialDrawable( this , "rt") );
		findViewById(R.id.list_row_changeblaster).setBackgroundDrawable(new MaterialDrawable( this , "rt"));

		if( blaster == null ){
			findViewById(R.id.list_row_reboot).setVisibility(View.GONE);
			findViewById(R.id.list_row_reset).setVisibility(View.GONE);
			findViewById(R.id.list_row_disconnect).setVisibility(View.GONE);
			findViewById(R.id.list_row_authids).setVisibility(View.GONE);
			findViewById(R.id.list_row_hw_version).setVisibility(View.GONE);
			findViewById(R.id.list_row_fw_version).setVisibility(View.GONE);
			findViewById(R.id.list_row_battery).setVisibility(View.GONE);
		}

	}

	/**
	 * Points every remote and all of its items, including nested macro items, at this blaster,
	 * then saves each remote. Infrared remotes also get their config replaced by
	 * irComm.toConfig(), stored both as an object and as its JSON, so the two stay in step.
	 */
	private void changeIrBlaster(){
		for( Remote currentRemote : RemoteManager.getAllRemotes() ){
			Log.d( TAG , currentRemote.getName() + "   " + currentRemote.getIrBlaster().getId() );
			if( currentRemote.getType().equals(Remote.Type.infrared)){
				final RemoteIrConfig config = irComm.toConfig();
				currentRemote.setConfig(config);
				currentRemote.setConfiguration( config.toJson() );
			}
			for( Item fct : currentRemote.getItems() ){
				fct.setIr_blaster_id( irComm.getId() );
				// Only macros with a non-null item list are descended into; changeBlasterMacro
				// handles deeper levels.
				if( fct.isMacro() && fct.getMacro_items() != null ){
					changeBlasterMacro(fct);
				}
			}
			RemoteManager.saveRemote(currentRemote);
		}	Toast.makeText(IrBlasterDetailsActivity.this, "Applied to all remotes - OK" , Toast.LENGTH_LONG).show();
	}

	/**
	 * Recursively sets this blaster's id on each child of a macro. It descends into child macros
	 * that have item lists, so a macro of macros gets the id at every level.
	 */
	private void changeBlasterMacro( Item macro ){
		for( Item itm : macro.getMacro_items() ){
			itm.setIr_blaster_id( irComm.getId() );
			if( itm.isMacro() && itm.getMacro_items() != null ){
				changeBlasterMacro(itm);
			}
		}
	}

	/**
	 * Builds an OK/Cancel popup with a text field. A blank or whitespace-only name shows an error
	 * and leaves the popup open. Otherwise the name is applied and saved, and the action bar title
	 * is updated.
	 */
	public void showRenamePopup(){
		final PopupBuilder popup = new PopupBuilder(this, PopupBuilder.TYPE.OK_CANCEL);
		popup.setTitle( getString( R.string.popup_rename_action) );
		popup.setOKLeftButton(getString(R.string.popup_rename_action)).setCancelRightButton( getString(R.string.cancel) );
		popup.setEditorHint(getString(R.string.popup_save_remote_hint));
		popup.setMessage( getString( R.string.popup_rename_remote_hint ));
		popup.addEditView(new PopupBuilder.IDialogDataReturn() {

			@Override
			public void onDataReturned( String data) {
				if ( data.toString().trim().length() == 0 ){
					showPopupMessage(getString(R.string.enter_blaster_name), getString(R.string.error), null);
				} else {

					if ( blaster != null ){
						// On AnyMote devices both rename and setName are called on the device
						// object before the local irComm is renamed.
						blaster.rename(data);
						blaster.setName(data);
					}
					popup.hide();
					irComm.setName(data);
					// Persists the new name through IRFactory so the blaster list shows it after
					// returning.
					IRFactory.saveBlaster(irComm);
					actionBarTitle.setText(data);
				}


			}

			@Override
			public boolean ok() {
				popup.hide();
				return true;
			}

			@Override
			public boolean cancel() {
				popup.hide();
				return false;
			}
		});

		popup.display();
	}

	/**
	 * Asks for confirmation first; only the OK button runs performReset, and both callbacks return
	 * false.
	 */
	private void resetConfirm(){
		showPopupOkCancel(getString(R.string.reset_message), getString(R.string.warning), new IDialogComm() {

			@Override
			public boolean ok() {
				performReset();
				return false;
			}

			@Override
			public boolean cancel() {
				return false;
			}
		}, false, getString(R.string.reset), getString(R.string.cancel) );
	}

	/**
	 * Reachable only from the reset row, which is visible only when blaster is non-null. It shows
	 * loading and closes the screen after a fixed 6000 ms on the main handler, without waiting for
	 * the device to confirm.
	 */
	private void performReset(){
		blaster.factoryReset();
		showLoading();
		uiHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				finish();
			}
		}, 6000);
	}

	/**
	 * Inflates the layout, applies the theme's screen colour and sets up an action bar whose left
	 * icon acts as back.
	 */
	@Override
	public void setContentView() {
		setContentView(R.layout.ir_blaster_details);
		findViewById( R.id.parent ).setBackgroundColor(ApplicationContext.getApplicationTheme().getScreenBgColor());
		initActionBar();	
		changeActionBarMenuType( ACTION_BAR.ARROW_LEFT );
		actionBarMenuIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		AppIcons.setIcon(actionBarMenuIcon, "\uf128");
	}

	/**
	 * Ignores ctx and always returns this activity class.
	 */
	public static Class getIntentClass( Context ctx){
		return IrBlasterDetailsActivity.class;
	}

}
