/*
 * Shows a dialog for picking an IR blaster: the internal one if present, then external blasters as
 * discovery reports them. show fills the supplied layout, opens the dialog, adds one clickable row
 * per blaster to irContainer and starts discovery through IRFactory. Every exit path stops
 * discovery. Choosing a row also saves that blaster, dismisses the dialog and calls
 * onBlasterSelected, while cancelling calls onCancel. It also shows a warning when Bluetooth is
 * off or Bluetooth LE is missing, without stopping discovery.
 */
package com.cydero.remot.model.ir;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cydero.remot.BaseActivity;
import com.cydero.remot.R;
import com.cydero.remot.helpers.PopupsHandler;

public class IrBlasterSelector {

	private BaseActivity mActivity;
	private String titleText;
	private String messageText;
	private ViewGroup layout;
	/**
	 * Multiplier for the pixel sizes in createRow; for example, a row is 43 × dpi high.
	 */
	private float dpi = 1f;
	private LinearLayout irContainer;

	/**
	 * layout holds the title, message, ok and cancel views; irContainer, inside it, takes one row
	 * per blaster.
	 */
	public IrBlasterSelector(BaseActivity activity, ViewGroup layout, LinearLayout irContainer){
		this.mActivity = activity;
		this.layout = layout;
		this.irContainer = irContainer;
	}

	/**
	 * Builder-style setters; show applies a title or message only when it is non-null, and
	 * otherwise leaves the layout's own text.
	 */
	public IrBlasterSelector setTitle(String title){
		this.titleText = title;
		return this;
	}
	
	public IrBlasterSelector setMessage(String message) {
		this.messageText = message;
		return this;
	}
	
	public IrBlasterSelector show(final IrBlasterSelectorListener listener){
		final TextView title, message, ok, cancel;
		title = (TextView) layout.findViewById(R.id.title);
		message = (TextView) layout.findViewById(R.id.message);
		ok = (TextView) layout.findViewById(R.id.ok);
		cancel = (TextView) layout.findViewById(R.id.cancel);
		PopupsHandler.setMultipleTypefaces(BaseActivity.tf, title, message, ok, cancel);
		if(titleText != null){
			title.setText(titleText);
		}
		if(messageText != null){
			message.setText(messageText);
		}
		
		final Dialog dialog = new Dialog(mActivity, android.R.style.Theme_Translucent_NoTitleBar);
		dialog.setContentView(layout);
		dialog.show();
		// Cancelling the dialog, for example with back, stops discovery and reports onCancel.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface arg0) {
				IRFactory.stopIRBlasterDiscovery();
				listener.onCancel();
			}
		});

		cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				IRFactory.stopIRBlasterDiscovery();
				// dismiss does not fire the cancel listener, so onCancel is reported only once on
				// this path.
				dialog.dismiss();
				listener.onCancel();
			}
		});

		// The internal row is added before discovery starts, so it comes before any discovered
		// row.
		if(IRFactory.hasInternalIR()){
			final IRCommunication internal = IRFactory.getInternalIRBlaster();
			createRow(internal.getName()).setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View arg0) {
					IRFactory.stopIRBlasterDiscovery();
					IRFactory.saveBlaster(internal);
					dialog.dismiss();
					listener.onBlasterSelected(internal);
				}
				
			});
		}
				// Discovery starts whether or not Bluetooth is available; the checks below only
				// show a message.
				IRFactory.discoverExternalIRBlasters(new IrDeviceDiscoveryListener(){

					@Override
					public void onDeviceFound(final IRCommunication device) {
						// Posting to irContainer runs the row change on the view's UI thread,
						// whichever thread reports the device. Each report adds a new row, with no
						// check against rows already shown.
						irContainer.post(new Runnable(){
							@Override
							public void run() {
								createRow(device.getName()).setOnClickListener(new View.OnClickListener(){

									@Override
									public void onClick(View arg0) {
										IRFactory.stopIRBlasterDiscovery();
										IRFactory.saveBlaster(device);
										dialog.dismiss();
										listener.onBlasterSelected(device);
									}
									
								});
							}
						});
					}
				
				});

		
		boolean bleAvailable = true;
		// A failure while reading the adapter is logged and leaves bleAvailable true.
		try {
			BluetoothManager bluetoothManager = (BluetoothManager) mActivity
					.getSystemService(Context.BLUETOOTH_SERVICE);
			BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
			if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
				bleAvailable = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} catch (Error e){
			e.printStackTrace();
		}
		if (!bleAvailable) {
			mActivity
					.showPopupMessage(
							"Bluetooth is turned OFF on your device, or not available. Please enable Bluetooth to discover AnyMote Home devices.",
							mActivity.getString(R.string.information), null);
		} else if (!mActivity.getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_BLUETOOTH_LE)) {
			mActivity
					.showPopupMessage(
							"Bluetooth LE is not available on your device - any AnyMote Home devices will not be discovered.",
							mActivity.getString(R.string.information), null);
		}

		return this;
	}
	
	/**
	 * Appends a row of height 43 × dpi and a separator of height 2 × dpi to irContainer, and
	 * returns the row so the caller can attach its click handler.
	 */
	private View createRow(String string) {
		TextView tv = new TextView(mActivity);
		LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, (int) (43f * dpi));
		irContainer.addView(tv, lp);
		tv.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
		tv.setBackgroundResource(R.drawable.report_missing_selector);
		tv.setPadding((int) (30f * dpi), 0, 0, 0);
		tv.setTextSize(17f);
		tv.setTypeface(BaseActivity.tf);
		tv.setText(string);
		View separator = new View(mActivity);
		separator.setBackgroundResource(R.drawable.device_select_separator);
		irContainer.addView(separator, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				(int) (2f * dpi)));
		return tv;
	}

}
