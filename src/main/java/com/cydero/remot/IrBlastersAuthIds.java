/*
 * Lists the phones authorized on one AnyMote IR blaster and lets the user revoke any of them.
 * onCreate looks up the blaster from the "id" intent extra and binds an adapter to the shared
 * phoneIds list. It then asks the device to list its allowed ids; each id with a nonzero byte is
 * added to phoneIds on the main looper, and the adapter is refreshed. Tapping a row asks for
 * confirmation, then removes the id from the device and from phoneIds. Rows show the device name
 * and a relative "last seen" time, using this phone's own hashed id to decide when a zero age is
 * still shown.
 */
package com.cydero.remot;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welvivio.anymotesdk.OnAuthIdListedListener;
import com.welvivio.anymotesdk.util.Util;
import com.cydero.remot.model.IDialogComm;
import com.cydero.remot.model.ir.AnyMoteIR;
import com.cydero.remot.model.ir.IRFactory;
import com.cydero.remot.ui.AppIcons;
import com.cydero.remot.ui.material.MaterialDrawable;

import java.util.ArrayList;
import java.util.List;

public class IrBlastersAuthIds extends BaseActivity {

	String macroName = "";
	ListView listView;
	AuthIdsAdapter adapter;
	TextView title;
	ImageView help;
	int index = 0;
	private AnyMoteIR anymote;
	private Handler uiHandler = null;
	private RelativeLayout hint;
	private RelativeLayout parent;
	private LayoutInflater inflater;
	/**
	 * Backing list shared by reference with AuthIdsAdapter, so changing it and then calling
	 * notifyDataSetChanged is what updates the rows on screen.
	 */
	private ArrayList<AuthId> phoneIds = new ArrayList<AuthId>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setHasActionBar(true);
		setContentView();
		enableActionBarSimple(getResources().getString(R.string.list_blasters));
		// Bound to the main looper so that listing results reach phoneIds on the same thread as
		// item clicks and row rendering.
		uiHandler = new Handler(Looper.getMainLooper());
		inflater = LayoutInflater.from(IrBlastersAuthIds.this);

		listView = (ListView) findViewById(R.id.listView);
		hint = (RelativeLayout) findViewById(R.id.layout_hint);
		parent = (RelativeLayout) findViewById(R.id.parent);

		// The blaster is resolved from the "id" extra and cast to AnyMoteIR; every later step
		// calls into it, so the extra must name an AnyMote blaster.
		anymote = (AnyMoteIR)IRFactory.getBlaster(getIntent().getStringExtra("id"));

		listView.setDivider(null);
		parent.setBackgroundColor(ApplicationContext.getApplicationTheme()
				.getScreenBgColor());
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				// position indexes phoneIds directly, which matches the rows because the adapter
				// wraps that same list.
				final AuthId authId = phoneIds.get(position);

				String warningMsg = "If you remove " + authId.name + " from this list, it will no longer be able to connect to " + anymote.getName() + " without pairing first. Are you sure you want to continue?";

				showPopupOkCancel(warningMsg, getString(R.string.warning),
						new IDialogComm() {
							@Override
							public boolean ok() {
								// The id is revoked on the device first, then the local entry is
								// dropped and the list redrawn; nothing changes unless the user
								// picks Delete.
								anymote.getAnymoteDevice().removeAuthId(authId.authId);
								phoneIds.remove(authId);
								adapter.notifyDataSetChanged();

								return false;
							}

							@Override
							public boolean cancel() {
								return false;
							}
						},
						false, getString(R.string.delete),
						getString(R.string.cancel));
			}
		});

		changeActionBarMenuType(BaseActivity.ACTION_BAR.ARROW_LEFT);

		actionBarMenuIcon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		findViewById(R.id.addButton).setVisibility(View.GONE);

		// The adapter is attached before listing starts, so every posted add has an adapter to
		// notify.
		setAdapter();

		anymote.getAnymoteDevice().listAllowedIds(new OnAuthIdListedListener(){
			@Override
			public void onAuthIdFound(byte[] id, String deviceName, long lastUsedSecondsAgo){
				// an all-zero id marks an empty slot
				boolean allZeros = true;
				// Stops at the first nonzero byte; entries with no nonzero byte are skipped
				// entirely.
				for (byte b : id){
					if (b != 0){
						allZeros = false;
						break;
					}
				}
				if (!allZeros){
					final AuthId aid = new AuthId();
					aid.name = deviceName;
					aid.authId = id;
					aid.lastUsedSeconds = lastUsedSecondsAgo;
					// The add and the refresh are posted to the main looper rather than applied
					// inside the callback.
					uiHandler.post(new Runnable(){
						@Override
						public void run(){
							phoneIds.add(aid);
							adapter.notifyDataSetChanged();
						}
					});
				}
			}
		});

	}

	public void setContentView() {
		setContentView(R.layout.macros_list);
	}

	void setAdapter() {
		adapter = new AuthIdsAdapter(IrBlastersAuthIds.this, phoneIds);

		listView.setAdapter(adapter);
	}

	public static Class getIntentClass(Context ctx) {
		return IrBlastersAuthIds.class;
	}

	/**
	 * Renders AuthId rows, reusing inflated rows through a DeviceView holder kept as the view tag.
	 */
	class AuthIdsAdapter extends ArrayAdapter<AuthId> {
		ArrayList<AuthId> authIds = new ArrayList<AuthId>();
		Activity ctx;

		public AuthIdsAdapter(Activity context, List<AuthId> objects) {
			super(context, R.layout.device_row, objects);
			ctx = context;
			// The cast requires the caller to pass an ArrayList; authIds then aliases phoneIds, so
			// removals and adds made in the activity show up here.
			authIds = (ArrayList<AuthId>) objects;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			DeviceView deviceView;
			// Styling and holder setup run only when a row is first inflated; recycled rows just
			// receive new text.
			if (convertView == null) {
				convertView = ctx.getLayoutInflater().inflate(
						R.layout.auth_id_row, null);

				float rowHeight = ctx.getResources().getDimension(
						R.dimen.settings_list_row);
				AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
						AbsListView.LayoutParams.MATCH_PARENT, (int) rowHeight);
				convertView.setLayoutParams(lp);
				MaterialDrawable mt = new MaterialDrawable(ctx, "rt");
				// setBackground exists only from Jelly Bean on, so older versions use
				// setBackgroundDrawable.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
					convertView.setBackgroundDrawable(mt);
				else
					convertView.setBackground(mt);
				deviceView = new DeviceView();

				deviceView.title = (TextView) convertView
						.findViewById(R.id.title);
				deviceView.subtitle = (TextView) convertView
						.findViewById(R.id.subtitle);
				deviceView.icon = (TextView) convertView.findViewById(R.id.eye);
				deviceView.handler = (ImageView) convertView
						.findViewById(R.id.handler);
				deviceView.handler.setVisibility(View.VISIBLE);
				deviceView.handler.setImageResource(R.drawable.button_delete);
				deviceView.icon.setVisibility(View.VISIBLE);
				AppIcons.setIcon(deviceView.icon, "\uF10B");
				deviceView.icon.setTextSize(24);

				deviceView.title.setGravity(Gravity.LEFT);
				deviceView.title
						.setTextColor(ApplicationContext.getApplicationTheme()
								.getTextNormal());
				deviceView.title.setTypeface(FONT_REGULAR);
				
				deviceView.subtitle.setGravity(Gravity.LEFT);
				deviceView.subtitle
						.setTextColor(ApplicationContext.getApplicationTheme()
								.getTextNormal());
				deviceView.subtitle.setTypeface(FONT_LIGHT);

				convertView.setTag(deviceView);
			} else {
				deviceView = (DeviceView) convertView.getTag();
			}


			AuthId authId = authIds.get(position);
			if (authId.name != null){
				deviceView.title.setText(authId.name);
			}else{
				// A missing name is replaced in the model itself, so later renders and the removal
				// warning also show "unknown device".
				authId.name = "unknown device";
				deviceView.title.setText(authId.name);
			}
			// A zero age shows as unknown unless the id is this phone's own; ids are compared as
			// hex strings because byte arrays lack value equality. Otherwise seconds become
			// milliseconds: an age of 90 gives now minus 90000 ms, formatted relative to the
			// current time.
			if ((authId.lastUsedSeconds == 0) && !(Util.bytesToHex(authId.authId).equals(Util.bytesToHex(getUDID())))){
				deviceView.subtitle.setText("last seen: unknown");
			}else{
				deviceView.subtitle.setText("last seen: " + DateUtils.getRelativeTimeSpanString(System.currentTimeMillis() - authId.lastUsedSeconds*1000));
			}
			return convertView;
		}

		protected class DeviceView {
			protected TextView title;
			protected TextView subtitle;
			protected TextView icon;
			protected ImageView handler;
		}
	}

	private byte[] getUDID() {
		String deviceId = Settings.System.getString(getContentResolver(),
				Settings.Secure.ANDROID_ID);

		// The id string is hashed with hash20, the form compared against listed auth ids in
		// getView.
		byte[] udid = com.welvivio.anymotesdk.util.Util.hash20(deviceId);
		return udid;
	}

	/**
	 * Holder for one listed entry: raw id bytes, the reported device name, and the age in seconds
	 * as given by the device.
	 */
	class AuthId{
		byte[] authId;
		String name;
		long lastUsedSeconds;
	}
}
