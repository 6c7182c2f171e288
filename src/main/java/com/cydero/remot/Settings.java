/*
 * Builds and runs the settings screen. Each SETTINGS_OPTIONS value becomes an inflated row in
 * mainContent, tagged with its option so that one click handler and one long-click handler can
 * dispatch on the tag. onCreate picks the short onboarding list or the full list from the intent
 * extra, and createSetting first describes every row in mapsettings; later toggle, value and
 * permission lookups depend on that map. Toggle rows flip string preferences holding "true" or
 * "false" and then flip the row's switcher, while link rows start other activities or share and
 * view intents. Grants for accessibility, the notification listener and the overlay return through
 * onActivityResult with request codes 2, 3 and 173, and log upload runs on a worker thread that
 * reports back through handler.
 */
package com.cydero.remot;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.cydero.remot.analytics.Analytics;
import com.cydero.remot.chatheads.ChatHeadService;
import com.cydero.remot.chatheads.TaskerService;
import com.cydero.remot.controller.HttpConnectionUtils;
import com.cydero.remot.controller.RemoteManager;
import com.cydero.remot.controller.Utils;
import com.cydero.remot.model.ConfirmPopupInterface;
import com.cydero.remot.model.Globals;
import com.cydero.remot.model.IDialogComm;
import com.cydero.remot.model.ir.IRFactory;
import com.cydero.remot.record.AddRemoteToLearn;
import com.cydero.remot.tablet.TabSettings;
import com.cydero.remot.tasker.VoiceCommandsService;
import com.cydero.remot.ui.MaterialSwitcher;
import com.cydero.remot.ui.PopupBuilder;
import com.cydero.remot.ui.material.ImageUtils;
import com.cydero.remot.ui.material.MaterialDrawable;
import com.cydero.remot.wifi.util.Debug;

import java.util.ArrayList;
import java.util.HashMap;

public class Settings extends BaseActivity implements View.OnClickListener,
		View.OnLongClickListener {

	/**
	 * Value of the INTENT_SETTINGS extra that makes onCreate build the short onboarding list; any
	 * other value, or no extra, gives the full list.
	 */
	public static String SETTINGS_ONBOARD = "from_onboard";
	public static String SETTINGS_APP = "from_app";
	public static String INTENT_SETTINGS = "settings_intent";

	public LinearLayout mainContent;

	/**
	 * Created during construction on the main thread, so runnables posted to it from the
	 * log-upload thread or with a delay run on the UI thread, where views and dialogs may be
	 * touched.
	 */
	Handler handler = new Handler();

	ArrayList<TextView> textsToDisable = new ArrayList<TextView>();
	/**
	 * Views hidden by onResume while no remote of kind "default" exists, and shown again once one
	 * does.
	 */
	ArrayList<View> clicksToDisable = new ArrayList<View>();

	/**
	 * Declaration order matters: the full list in createSettingsFromApp walks values(), so rows
	 * and section headers appear in this order. Each value is also the row tag that onClick and
	 * onLongClick compare against.
	 */
	public static enum SETTINGS_OPTIONS {
		ADD_REMOTE, ADD_SMART_REMOTE, LIST_REMOTES, LIST_THEMES, MACRO_COMMANDS, AUTOMATED_TASK, NETWORK_COMM, AMAZON_ECHO, BACKUP, RESTORE, 
		IMPORT_FROM_FILE, NOTIFICATION_ON, LEARN_REMOTE, IR_BLASTERS,LIST_WIDGETS, GLOBAL_CACHE, AUTOMATED_CREATION, FLOATING_REMOTE, SCREEN_ON, 
		WIDGET_EDIT, HELP_INAPP, GOOGLE_NOW, IFTTT_NOTIF, AIR_GESTURES, HAPTIC,ALTERNATE_COMMANDS, 
		GRID_CELL_SIZE,BUTTON_CORNER_RADIUS, 
		FORCE_PORTRAIT_MODE, BUTTONS_3D, HELP, FB_PAGE, SPREAD_WORLD, PRIVACY, SEND_LOGS, LICENSE_KEY
	};

	/**
	 * Rows shown when the screen is opened from onboarding, in this order. None of them is a
	 * toggle, so initCheckboxes is not run for this list.
	 */
	private SETTINGS_OPTIONS[] SETTINGS_ONBOARDING = {
			SETTINGS_OPTIONS.RESTORE, SETTINGS_OPTIONS.GLOBAL_CACHE,SETTINGS_OPTIONS.IR_BLASTERS, 
			SETTINGS_OPTIONS.LICENSE_KEY,SETTINGS_OPTIONS.HELP,SETTINGS_OPTIONS.SEND_LOGS};

	/**
	 * Replaced by every enum value in createSettingsFromApp before it is read.
	 */
	private SETTINGS_OPTIONS[] SETTINGS_FROMAPP = {};

	/**
	 * Per-option row data written by createSetting and completed with the inflated view by
	 * getViewPerSetting. setRowToggle, setRowValue and the overlay-permission code look rows up
	 * here, and they throw a NullPointerException for an option whose row was never built.
	 */
	private HashMap<SETTINGS_OPTIONS, SettingsROW> mapsettings = new HashMap<Settings.SETTINGS_OPTIONS, SettingsROW>();

	/**
	 * Wall-clock milliseconds of the latest overlay-permission request, set when the user
	 * continues from the chathead prompt.
	 */
	long requestPermissionStart = 0L;

	/**
	 * Data for one row: label, icon, the inflated view, and the flags that decide whether the
	 * switcher and the value text are visible.
	 */
	private class SettingsROW {
		String text;
		Drawable icon;
		View row;
		String value;
		boolean isToogle = false;
		boolean isOn;
		boolean isValueSetting= false;
	}

	private interface OnCheckedListener {
		public void onCheckedSelected();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setHasActionBar(true);
        setContentView();
		
		// The null checks cover a missing extra; only an exact match with SETTINGS_ONBOARD selects
		// the onboarding list.
		if (getIntent() != null
				&& getIntent().getStringExtra(INTENT_SETTINGS) != null
				&& getIntent().getStringExtra(INTENT_SETTINGS).equals(
						SETTINGS_ONBOARD)) {
			createSettingsFromOboarding();
		} else {
			createSettingsFromApp();
		}

		hintHelper.showHint(getString(R.string.information), getString(R.string.hint_settings_help), null, R.drawable.action_bar_help, "hint_settings_help");

	}

	/**
	 * Inflates the material layout and caches the container that every row and header is appended
	 * to.
	 */
	public void setContentView () {
		setContentView(R.layout.settings_material);
        mainContent = (LinearLayout) findViewById(R.id.settings_content);
        
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();

		if (RemoteManager.getRemotesByKind("default")
				.size() == 0) {
			disableNoRemotesItems();
		} else {
			enableAllItmes();
		}
	}

	private void enableAllItmes() {
		for (View v : clicksToDisable) {
			v.setVisibility(View.VISIBLE);
		}
	}

	private void disableNoRemotesItems() {

		for (View v : clicksToDisable) {
			v.setVisibility(View.GONE);
		}
	}

	public void goToListRemotes() {
		Intent list = new Intent(this,
				ListRemotes.getIntentClass(this));
		startActivity(list);
	}

	public void goToListThemes() {
		Intent list = new Intent(this, ColorThemeList.class);
		startActivity(list);
	}

	public void goToListWidgets () {
		Intent list = new Intent(this, ListWidgets.getIntentClass(this));
		startActivity(list);	
	}
	
	/**
	 * Opens the AMAZON_ECHO screen only when Google Play services report SUCCESS. Any other status
	 * shows an error popup instead, with a different message when IRFactory.hasAnyMoteHome() is
	 * true, and that popup's ok callback is empty.
	 */
	public void goToAmazonEcho () {
		GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(this);
        if(result != ConnectionResult.SUCCESS) {
    		String message = getString(R.string.echo_google_required);
    		if (IRFactory.hasAnyMoteHome()) {
    			message = getString(R.string.echo_google_required_with_anymote);
    		}
        	showPopupMessage(message, getString(R.string.error), new ConfirmPopupInterface() {
				
				@Override
				public void ok() {
					
				}
			}, getString(R.string.ok));	  

        } else {
        	Intent list = new Intent(this, AmazonEchoActivity.class);
    		startActivity(list);	
        }
		
	}
	
	public void goToAddDevice () {
		Intent add = new Intent(this, Search.getIntentClass(this));
		startActivity(add);
		
	}

	@Override
	public void onClick(View v) {
		
		// Analytics is sent first for any enum tag, and any exception it throws is swallowed so
		// that the navigation below still runs.
		try {
			if (v.getTag()!=null) {
				Object obj = v.getTag();
				if (obj instanceof Settings.SETTINGS_OPTIONS) {
					SETTINGS_OPTIONS set = (SETTINGS_OPTIONS) obj;
					Analytics.sendUserEvent("navigation", "settings", "row_clicked", set.name(), "", "", "");
				}
			}
		} catch (Exception e) {
			
		}
		
		if (v.getTag() == SETTINGS_OPTIONS.ADD_REMOTE) {
			Intent addR = new Intent(this, Search.getIntentClass(this));
			startActivity(addR);

		}
		if (v.getTag() == SETTINGS_OPTIONS.ADD_SMART_REMOTE) {
			// In demo mode without proWithAds, creating a smart remote is blocked once at least
			// one remote of kind "default" exists. The upgrade screen is shown and the method
			// returns before the switcher step at the end.
			if (isDemo() && !proWithAds() && RemoteManager.getRemotesByKind("default").size() > 0) {
				showUpgradeScreen(Upgrade.ADD_SMART_REMOTE);
				return;
			}
			
			// The popup collects a name: onDataReturned saves it as a custom remote, while ok and
			// cancel only hide the popup.
			final PopupBuilder popup = new PopupBuilder(Settings.this, PopupBuilder.TYPE.OK_CANCEL);
			popup.setMessage(getString(R.string.smart_rem_enter_name)).setTitle(getString(R.string.err_title_info));
			popup.setOKLeftButton(getString(R.string.smart_rem_create_smart)).setCancelRightButton(getString(R.string.cancel));

			popup.setEditorHint(getString(R.string.create_macro_name));
			popup.addEditView(new PopupBuilder.IDialogDataReturn() {
				
				@Override
				public void onDataReturned(String data) {
					// The entered name is passed on unchanged; any checks on it happen inside
					// ApplicationContext.saveCustomRemote.
					ApplicationContext.saveCustomRemote(data, Settings.this);
					popup.hide();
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
		if (v.getTag() == SETTINGS_OPTIONS.RESTORE
				|| v.getTag() == SETTINGS_OPTIONS.BACKUP) {
			Logger.d("CLICKED CLIEKD");
			// Private users whose data cannot be hashed get no response: the click returns early
			// and also skips the switcher step at the end.
			if (ApplicationContext.isPrivateUser() && !ApplicationContext.canHashUserData()) {
				return;
				
			}
			if (isDemo() && !proWithAds()) {
				showUpgradeScreen(Upgrade.BACKUP_RESTORE);
			} else {
				goToBackupRestore((SETTINGS_OPTIONS) v.getTag());
			}
		}
		if (v.getTag() == SETTINGS_OPTIONS.LEARN_REMOTE) {
			// Learning needs either Utils.isHTC() or a blaster of type "type_anymote". The demo
			// gate is checked only after that, so an unsupported device sees the not-supported
			// popup even in demo mode.
			if (!Utils.isHTC() && IRFactory.getAnyBlasterWithType("type_anymote") == null) {
				showPopupMessage(getString(R.string.record_not_supported), getString(R.string.information), null);
			} else {
			if (isDemo() && !proWithAds()) {
					showUpgradeScreen(Upgrade.RECORD_REMOTE);
			} else {
				Intent add = new Intent(this, AddRemoteToLearn.class);
				startActivity(add);
			}
			}
		}
		if (v.getTag() == SETTINGS_OPTIONS.LIST_REMOTES) {
			goToListRemotes();
		}
		if (v.getTag() == SETTINGS_OPTIONS.LIST_THEMES) {
			goToListThemes();
		}
		if (v.getTag() == SETTINGS_OPTIONS.LIST_WIDGETS) {
			goToListWidgets();
		}
		if (v.getTag() == SETTINGS_OPTIONS.GLOBAL_CACHE) {
			goToGC();
		}
		if (v.getTag() == SETTINGS_OPTIONS.AMAZON_ECHO) {
			goToAmazonEcho();
		}
		if (v.getTag() == SETTINGS_OPTIONS.IR_BLASTERS) {
			goToListBlasters();
		}
		if (v.getTag() == SETTINGS_OPTIONS.MACRO_COMMANDS) {
			startActivity(getListMacrosIntent());
		}
		if (v.getTag() == SETTINGS_OPTIONS.NOTIFICATION_ON) {
			Intent notificationEditor = new Intent(this, NotificationEditorActivity.class);
			startActivity(notificationEditor);

		}
		if (v.getTag() == SETTINGS_OPTIONS.HELP) {

			Intent list = new Intent(Intent.ACTION_VIEW);
			list.setData(Uri.parse("https://www.app-site.example/faq/"));
			startActivity(list);
		}
		if (v.getTag() == SETTINGS_OPTIONS.FB_PAGE) {
			String url = "http://www.facebook.com/examplecompany";
			Uri data = Uri.parse(url);
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(data);
			startActivity(intent);
		}

		if (v.getTag() == SETTINGS_OPTIONS.SPREAD_WORLD) {

			Intent i = new Intent(android.content.Intent.ACTION_SEND);
			// Plain-text share intent carrying the share string followed by a short link.
			i.setType("text/plain");
			i.putExtra(android.content.Intent.EXTRA_TEXT,
					getString(R.string.share_s4) + " http://goo.gl/example");
			startActivity(i);
		}

		if (v.getTag() == SETTINGS_OPTIONS.GOOGLE_NOW) {

			// Turning off only stores "false". Turning on may leave the preference unchanged and
			// send the user to accessibility settings instead, finishing through onActivityResult
			// with request code 2.
			if (retrieveStringFromPreff("voice_commands",
					"false").equals("true")) {
				Analytics.sendUserEvent("config","google_voice","enabled","false","","","");
				turnOffVoiceCommands();
			} else {
				turnOnVoiceCommands();
			}

		}
		if (v.getTag() == SETTINGS_OPTIONS.IFTTT_NOTIF) {

			// Same pattern as GOOGLE_NOW, but the turn-on path goes through the notification
			// listener settings and returns with request code 3.
			if (retrieveStringFromPreff("ifttt_notification",
					"false").equals("true")) {
				Analytics.sendUserEvent("config","google_voice","ifttt","false","","","");
				turnOffIFTTTNotif();
			} else {
				turnOnIFTTTNotif();
			}

		}
		if (v.getTag() == SETTINGS_OPTIONS.AUTOMATED_TASK) {
			goToListTasks();
		}

		if (v.getTag() == SETTINGS_OPTIONS.NETWORK_COMM) {
			goToNetworkCommList();
		}

		if (v.getTag() == SETTINGS_OPTIONS.IMPORT_FROM_FILE) {
			Intent intent = new Intent(Settings.this, ImportRemote.class);
			startActivity(intent);
		}
		if (v.getTag() == SETTINGS_OPTIONS.AIR_GESTURES) {

			// An unset key counts as "true", so the first click disables gestures and shows a tip
			// popup; TaskerService is started after either change.
			if (retrieveStringFromPreff(
					"air_gestures", "true").equals(
					"true")) {
				putStringToPreff("air_gestures",
						"false");
				showPopupMessage(getString(R.string.tips_disabling_air_gestures), getString(R.string.information), null);
			} else {
				putStringToPreff("air_gestures",
						"true");
			}
			startService(new Intent(this, TaskerService.class));
		}
		// Each toggle below reads its key with the same default that initCheckboxes uses, so the
		// first click always moves away from the state the switcher was drawn with. For example,
		// an unset haptic_feedback reads "true", so a click stores "false".
		if (v.getTag() == SETTINGS_OPTIONS.SCREEN_ON) {

			if (retrieveStringFromPreff("keep_screen_on",
					"false").equals("true")) {
				putStringToPreff("keep_screen_on", "false");
				Analytics.sendUserEvent("config","screen_on","enabled","false","","","");
			} else {
				putStringToPreff("keep_screen_on", "true");
				Analytics.sendUserEvent("config","screen_on","enabled","true","","","");
			}
		}
		if (v.getTag() == SETTINGS_OPTIONS.HAPTIC) {
			Logger.d("CLICK HAPTIC");
			if (retrieveStringFromPreff(
					"haptic_feedback", "true").equals(
					"true")) {
				putStringToPreff("haptic_feedback", "false");
				Analytics.sendUserEvent("config","haptic_feeback","enabled","false","","","");
			} else {
				putStringToPreff("haptic_feedback", "true");
				Analytics.sendUserEvent("config","haptic_feeback","enabled","true","","","");
			}
		}
		if (v.getTag() == SETTINGS_OPTIONS.HELP_INAPP) {
			if (retrieveStringFromPreff( "help_in_app", "true").equals("true")) {
				putStringToPreff("help_in_app", "false");
				Analytics.sendUserEvent("config","help_in_app","enabled","false","","","");
			} else {
				putStringToPreff("help_in_app", "true");			
				Analytics.sendUserEvent("config","help_in_app","enabled","true","","","");
			}
		}
		
		if (v.getTag() == SETTINGS_OPTIONS.FLOATING_REMOTE) {
			Logger.d("START?STOP CHATHEAD");
			// Turning the floating remote off stops ChatHeadService at once. Turning it on needs
			// the SYSTEM_ALERT_WINDOW permission; without it the preference stays "false" and
			// handleChatheadPermission runs.
			if (retrieveStringFromPreff(
					"floating_remote", "false")
					.equals("true")) {
				putStringToPreff("floating_remote",
						"false");
				stopService(new Intent(this, ChatHeadService.class));
				Analytics.sendUserEvent("config","chathead","enabled","false","","","");
			} else {
				if (Utils.hasPermission("android.permission.SYSTEM_ALERT_WINDOW")) {
					enableChathead();
				} else {
					handleChatheadPermission();
				}
			}
		}
		
		if (v.getTag() == SETTINGS_OPTIONS.WIDGET_EDIT) {
			if (retrieveStringFromPreff(
					"widget_edit_button", "true").equals("true")) {
				putStringToPreff("widget_edit_button",
						"false");
				Analytics.sendUserEvent("config","widget_edit","enabled","false","","","");
			} else {
				putStringToPreff("widget_edit_button",
						"true");
				Analytics.sendUserEvent("config","widget_edit","enabled","true","","","");
			}
			// Widgets are refreshed right away so their edit button follows the new value.
			Utils.refreshWidgets(Settings.this);
		}
		
		if (v.getTag() == SETTINGS_OPTIONS.AUTOMATED_CREATION) {
			if (retrieveStringFromPreff(
					"automated_creation_tasks", "true").equals("true")) {
				putStringToPreff("automated_creation_tasks",
						"false");
				Analytics.sendUserEvent("config","automated_creation","enabled","false","","","");
			} else {
				putStringToPreff("automated_creation_tasks",
						"true");
				Analytics.sendUserEvent("config","automated_creation","enabled","true","","","");
			}
		}
		
		if (v.getTag() == SETTINGS_OPTIONS.ALTERNATE_COMMANDS) {
			// The manual key wins over settings_use_long_codes, which is read only when the manual
			// key is empty. Example: manual "" and settings_use_long_codes "true" give
			// useLongCommands true; the negation makes it false, and "false" is stored in the
			// manual key, which is read from then on.
			String isUsingLong = retrieveStringFromPreff("settings_use_long_codes_manual", "");
			if (isUsingLong.equals("")) {
				isUsingLong = retrieveStringFromPreff("settings_use_long_codes", "");
				if (isUsingLong.equals("true")) {
					ApplicationContext.useLongCommands = true;
				} else {
					ApplicationContext.useLongCommands = false;
				}
			} else {
				if (isUsingLong.equals("true")) {
					ApplicationContext.useLongCommands = true;
				} else {
					ApplicationContext.useLongCommands = false;
				}
			}
			ApplicationContext.useLongCommands = !ApplicationContext.useLongCommands;
			
			
			putStringToPreff("settings_use_long_codes_manual", ApplicationContext.useLongCommands+"");
			Analytics.sendUserEvent("config","alternate_ir","enabled",ApplicationContext.useLongCommands+"","","","");
		}

		if (v.getTag() == SETTINGS_OPTIONS.BUTTONS_3D) {
			if (retrieveStringFromPreff("buttons_3d", "false").equals("true")) {
				putStringToPreff("buttons_3d","false");
				Analytics.sendUserEvent("config","buttons_3d","enabled","false","","","");
			} else {
				putStringToPreff("buttons_3d","true");
				Analytics.sendUserEvent("config","buttons_3d","enabled","true","","","");
			} 
			
		}

		// The stored flags are not read here. On a tablet the click forces the phone layout,
		// otherwise it forces the tablet layout, and the two force keys are always written as
		// opposites.
		if (v.getTag() == SETTINGS_OPTIONS.FORCE_PORTRAIT_MODE) {
			if (isTablet()) {
				putStringToPreff("settings_force_phone","true");
				putStringToPreff("settings_force_tablet","false");
				Analytics.sendUserEvent("config","portrait_mode","enabled","true","","","");
			} else {
				putStringToPreff("settings_force_tablet","true");
				putStringToPreff("settings_force_phone","false");
				Analytics.sendUserEvent("config","portrait_mode","enabled","false","","","");
			}
			ApplicationContext.isTablet = -1;
		}
		
		
		
		if (v.getTag() == SETTINGS_OPTIONS.GRID_CELL_SIZE) {
			showSliderPopup(SETTINGS_OPTIONS.GRID_CELL_SIZE);
		}
		
		if (v.getTag() == SETTINGS_OPTIONS.BUTTON_CORNER_RADIUS) {
			showSliderPopup(SETTINGS_OPTIONS.BUTTON_CORNER_RADIUS);
		}
		
		if (v.getTag() == SETTINGS_OPTIONS.PRIVACY) {
			// Opens the terms page bundled in the app's assets inside HelpActivity rather than in
			// a browser.
			Intent help = new Intent(this, HelpActivity.class);
			help.putExtra("customUrl", "file:///android_asset/terms.html");
			help.putExtra("customTitle", getString(R.string.privacy));
			startActivity(help);
		}
		if (v.getTag() == SETTINGS_OPTIONS.SEND_LOGS) {
			confirmSendLogs();
		}
		
		// Second BUTTONS_3D match. The preference was already flipped above; this block only tells
		// the user a restart is needed, and ApplicationContext.BUTTONS_3D, which initCheckboxes
		// shows, is not changed.
		if (v.getTag() == SETTINGS_OPTIONS.BUTTONS_3D) {
			Toast.makeText(this, "Please restart this app for this setting to take effect.", Toast.LENGTH_SHORT).show();
		}
		
		if (v.getTag() == SETTINGS_OPTIONS.FORCE_PORTRAIT_MODE) {
			Toast.makeText(this, "Please restart this app for this setting to take effect.", Toast.LENGTH_SHORT).show();
		}
		
		if (v.getTag() == SETTINGS_OPTIONS.LICENSE_KEY) {
			goToLicense();
		}
		
		// The clicked view is cast to ViewGroup so it can be searched for the switcher. A null
		// result or a switcher that is not VISIBLE skips the flip; otherwise the switcher flips
		// after the branch above, even when that branch only opened a dialog.
		ViewGroup vg = (ViewGroup) v;
		MaterialSwitcher togg = (MaterialSwitcher) vg.findViewById(R.id.toggle);
		if (togg !=null && togg.getVisibility()==View.VISIBLE) {
			togg.switchState();
		}
	}
	
	/**
	 * Stores the preference before starting ChatHeadService. Called after a direct click when
	 * permission is already held, and from onActivityResult once the grant is confirmed.
	 */
	private void enableChathead () {
		putStringToPreff("floating_remote", "true");
		startService(new Intent(Settings.this, ChatHeadService.class));
		Analytics.sendUserEvent("config","chathead","enabled","true","","","");
	}
	
	/**
	 * onClick flips the switcher on right after this returns, so a runnable posted for 500 ms
	 * later flips it back off until the permission is confirmed. On Continue the start time is
	 * recorded and the overlay-permission page for this package opens with request code 173, which
	 * onActivityResult handles.
	 */
	private void handleChatheadPermission () {
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				((MaterialSwitcher)mapsettings.get(Settings.SETTINGS_OPTIONS.FLOATING_REMOTE).row.findViewById(R.id.toggle)).switchState();
				
			}
		}, 500);

		showPopupMessage(getString(R.string.ask_permission_chathead), "Information", new ConfirmPopupInterface() {
			
			@Override
			public void ok() {
				Settings.this.requestPermissionStart  = System.currentTimeMillis();
				Intent intent = new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION", Uri.parse("package:" + Settings.this.getPackageName()));
				Settings.this.startActivityForResult(intent, 173);
			}
		}, "Continue");
		
	}
	
	/**
	 * Gathers the log text and device details on the UI thread, shows a loading indicator, then
	 * posts them from a new thread. The result is handed back through handler, so dismissLoading
	 * and the popups run on the UI thread.
	 */
	private void sendLogs () {
		final String log = Utils.getLog();
		
		final String email = ApplicationContext.getEmail(Settings.this);
		final String udid = ApplicationContext.rawGetUDID();
		final String packag = getPackageName();
		// Stays 0 when the package lookup throws, so app_ver is then sent as "0".
		int appVer = 0;
		try {
			appVer = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch(Exception e) {
			e.printStackTrace();
		}
		final HashMap<String, String> params = new HashMap<String, String>();
		params.put("logs", log);
		params.put("email", email);
		params.put("udid", udid);
		params.put("package", packag);
		params.put("os_ver", Build.VERSION.RELEASE);
		params.put("app_ver", ""+appVer);
		
		showLoading("uploading logs...");
		
		new Thread() {
			@Override
			public void run() {
		
				boolean sent = false;
				try {
					// A failure leaves sent false; the result is still posted below.
					String res = HttpConnectionUtils.doPost(params, Globals.SEND_LOGS);
					Debug.e("#res", res+ " ");
					sent = true;
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				// Copied into a final local because sent is reassigned and the anonymous Runnable
				// below can only capture effectively final values.
				final boolean success = sent;
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						dismissLoading();
						if (success) {
							showPopupOkCancel("Developer logs sent. Thank you!","Success!", null, false);
						} else {
							showPopupOkCancel("Developer logs could not be sent. Please try again later.", getString(R.string.error), null, false);
						}
					}
				});
			}
		}.start();
		
	}

	/**
	 * The upload starts only from the positive button; Cancel passes a null listener, which just
	 * dismisses the dialog.
	 */
	private void confirmSendLogs() {
		
		new AlertDialog.Builder(this)
		.setTitle("Information")
		.setMessage("Are you sure you would like to upload your logs? This is useful to our developers only if you've been getting crashes or things aren't working as expected.")
		.setPositiveButton("Send Logs", new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) { 
		    	sendLogs();
		    }
		 })
		.setNegativeButton("Cancel", null).show();
		
	}

	private void goToListBlasters() {
		Intent help = new Intent(this, IrBlastersActivity.class);
		startActivity(help);
		
	}

	/**
	 * Reuses the macro delay popup layout for both slider options. For grid cell size the bar runs
	 * from 0 to 25 and shows progress + 5, a range of 5 to 30; with CELL_SIZE / DPI = 12 the bar
	 * starts at 7 and reads "12px". For corner radius the bar runs from 0 to 30 with no offset and
	 * starts at CORNER_RADIUS / DPI.
	 */
	private void showSliderPopup (final SETTINGS_OPTIONS setting) {	
		// inflater is inherited, and it is filled here if still null.
		if (inflater == null)
			inflater = getLayoutInflater();
		View infoPopupLayout = inflater.inflate( R.layout.popup_macro_delay, null);

		final TextView delay = (TextView) infoPopupLayout.findViewById(R.id.delay);
		delay.setTypeface(tf);
		infoPopupLayout.findViewById(R.id.delaySliderContainer).setVisibility(
				View.VISIBLE);

		final SeekBar seeker = (SeekBar) infoPopupLayout.findViewById(R.id.seeker);
		seeker.setMax(25);
		seeker.setVisibility(View.VISIBLE);
		// The label's offset of 5 is subtracted here so that the bar position matches the stored
		// size.
		int prog = (int) (ApplicationContext.CELL_SIZE / ApplicationContext.DPI) - 5;
		
		// The listener is attached before setProgress, so setting the starting position also
		// writes the label.
		seeker.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
					
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		
				delay.setText((progress + 5) + "px");
				
				if (setting == SETTINGS_OPTIONS.BUTTON_CORNER_RADIUS)
					delay.setText((progress) + "px");
			}
		});
		
		seeker.setProgress(prog);
		
		String message = getString(R.string.grid_cell_size_message);
		
		// For corner radius the max is raised to 30 before the second setProgress; otherwise a
		// value above 25 would be clamped to the earlier max.
		if (setting == SETTINGS_OPTIONS.BUTTON_CORNER_RADIUS) {
			message = getString(R.string.button_corner_radius);
			seeker.setMax(30);
			prog = (int) (ApplicationContext.CORNER_RADIUS / ApplicationContext.DPI);
			seeker.setProgress(prog);
		}
		
		final PopupBuilder popup = new PopupBuilder(Settings.this, PopupBuilder.TYPE.OK_CANCEL);
		popup.setMessage(message).setTitle(getString(R.string.err_title_info));
		popup.setOKLeftButton(getString(R.string.ok)).setCancelRightButton(getString(R.string.cancel));
		popup.setCustomContent(infoPopupLayout);
		// On OK the chosen units are converted with ApplicationContext.toPx, stored as a string
		// preference and shown in the row. StartActivity is then restarted in a cleared task and
		// this screen finishes, so the new size applies on relaunch.
		popup.setListner(new IDialogComm() {

			@Override
			public boolean ok() {
				popup.hide();
				if (setting == SETTINGS_OPTIONS.GRID_CELL_SIZE) {
					// Adds back the offset of 5 shown in the label, so the saved value matches
					// what the user saw.
					int prog = seeker.getProgress() + 5;
					
					ApplicationContext.CELL_SIZE = ApplicationContext.toPx(prog);
				
					putStringToPreff("custom_cell_size",ApplicationContext.CELL_SIZE + "");
					
					Toast.makeText(Settings.this, getString(R.string.force_restart), Toast.LENGTH_SHORT).show();
					setRowValue(SETTINGS_OPTIONS.GRID_CELL_SIZE,(int)(ApplicationContext.CELL_SIZE / ApplicationContext.DPI) + "px");
					// Analytics records the slider units (5 to 30), not the pixel value.
					Analytics.sendUserEvent("config","cell_size","",prog+"","","","");
				}
				
				if (setting == SETTINGS_OPTIONS.BUTTON_CORNER_RADIUS) {
					int prog = seeker.getProgress();
					
					ApplicationContext.CORNER_RADIUS = ApplicationContext.toPx(prog);
									
					putStringToPreff("custom_corner_radius",ApplicationContext.CORNER_RADIUS + "");
					Toast.makeText(Settings.this, getString(R.string.force_restart), Toast.LENGTH_SHORT).show();
					setRowValue(SETTINGS_OPTIONS.BUTTON_CORNER_RADIUS,(int)(ApplicationContext.CORNER_RADIUS / ApplicationContext.DPI) + "px");
					Analytics.sendUserEvent("config","corner_radius","",prog+"","","","");
				}
				
				Intent i = new Intent(Settings.this, StartActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Settings.this.startActivity(i);
                Settings.this.finish();
				
				return true;
			}
			
			@Override
			public boolean cancel() {
				popup.hide();
				return true;
			}
		});
    	popup.display();
		
	}

	/**
	 * Needs the option's row to have been built; sets the switcher state directly without touching
	 * preferences.
	 */
	void setRowToggle(SETTINGS_OPTIONS option, boolean isOn) {
		MaterialSwitcher toggle = (MaterialSwitcher) mapsettings.get(option).row
				.findViewById(R.id.toggle);
		if (isOn) {
			toggle.setOn();
		} else {
			toggle.setOff();
		}
	}
	
	/**
	 * Writes the text only when the value view exists and is visible, that is, for rows created
	 * with isValueSetting; other rows are left unchanged.
	 */
	void setRowValue (SETTINGS_OPTIONS option, String value) {
		TextView valueText = (TextView) mapsettings.get(option).row
				.findViewById(R.id.value);
		if (valueText!=null && valueText.getVisibility() == View.VISIBLE) {
			valueText.setText(value);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 2) {
			turnOnVoiceCommands();
		}
		if (requestCode == 3) {
			turnOnIFTTTNotif();
		}
		
		if (requestCode == 173) {
			
			if (Utils.hasPermission("android.permission.SYSTEM_ALERT_WINDOW")) {
				enableChathead();
				((MaterialSwitcher) mapsettings.get(SETTINGS_OPTIONS.FLOATING_REMOTE).row.findViewById(R.id.toggle)).switchState();
			}
		}
		
		
	}

	public void turnOnIFTTTNotif() {

		// The secure setting lists the enabled notification listeners; a null value, or one that
		// does not contain this package name, means the listener is not active.
		String enabledNotificationListeners = android.provider.Settings.Secure.getString(getContentResolver(),"enabled_notification_listeners");
		String packageName = getPackageName();

		// check to see if the enabledNotificationListeners String contains our
		// package name
		if (enabledNotificationListeners == null
				|| !enabledNotificationListeners.contains(packageName)) {
			// ok opens the listener settings with request code 3; if that fails, the exception is
			// caught and a toast is shown instead. Both callbacks return false.
			final IDialogComm dialogCommIfttt = new IDialogComm() {
				
				@Override
				public boolean ok() {
					// the notification listener is not enabled,
					// send the user to the notification listener settings
					// screen
					try {
						Intent intent = new Intent(
								"android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
						startActivityForResult(intent,
								3);
					} catch (Exception e) {
						Toast.makeText(Settings.this,"Error! Your phone doesn't allow notification interception.", Toast.LENGTH_LONG).show();
					}
	
					return false;
				}
				
				@Override
				public boolean cancel() {
					return false;
				}
			};
			Logger.d("NOTIFF LISTENER ENABLE IT");
			showPopupOkCancel(getString(R.string.enable_iftttnotification_service), getString(R.string.information), dialogCommIfttt, false,getString(R.string.enable_notification_ok),getString(R.string.cancel));
		} else {
			if (enabledNotificationListeners != null) {
				Analytics.sendUserEvent("config","ifttt","enabled","true","","","");
				putStringToPreff("ifttt_notification",
						"true");
				showPopupMessage(getString(R.string.ifttt_settings_hint), getString(R.string.information), new ConfirmPopupInterface() {
					
					@Override
					public void ok() {
						
					}
				});
			}

		}

	}

	public void turnOffIFTTTNotif() {
		// Only clears the preference; the system listener grant stays as it is.
		putStringToPreff("ifttt_notification", "false");
	}

	public void turnOffVoiceCommands() {
		putStringToPreff("voice_commands", "false");

	}

	public void turnOnVoiceCommands() {
		// The preference becomes "true" only when VoiceCommandsService reports its accessibility
		// setting on; otherwise a dialog offers to open accessibility settings with request code
		// 2.
		if (VoiceCommandsService.isAccessibilitySettingsOn(Settings.this)) {
			Analytics.sendUserEvent("config","google_voice","enabled","true","","","");
			putStringToPreff("voice_commands", "true");
			showPopupMessage(getString(R.string.voice_commands_usage), getString(R.string.information), null);
		} else {

			final IDialogComm dialogComm = new IDialogComm() {
				
				@Override
				public boolean ok() {
					Intent intent = new Intent(
							android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS);
					startActivityForResult(intent,
							2);

					return false;
				}
				
				@Override
				public boolean cancel() {
					return false;
				}
			};
			showPopupOkCancel(
					getString(R.string.enable_accessibility_service), getString(R.string.information),
					dialogComm, false, getString(R.string.enable_accessibility_ok), getString(R.string.cancel));

		}

	}

	public void goToNetworkCommList() {
		Intent list = new Intent(this, NetworkCommandsListActivity.class);
		startActivity(list);
	}

	public void goToListTasks() {
		Intent list = new Intent(this, AutomatedTasksListActivity.class);
		startActivity(list);
	}

	/**
	 * The backup extra is 1 for BACKUP and 2 for any other option, which from onClick can only be
	 * RESTORE.
	 */
	public void goToBackupRestore(SETTINGS_OPTIONS opt) {
		Intent in = new Intent(this, BackupRestorePreview.class);
		if (opt == SETTINGS_OPTIONS.BACKUP) {
			in.putExtra("backup", 1);
		} else {
			in.putExtra("backup", 2);
		}

		startActivity(in);
	}

	private void goToLicense() {
		Intent i = new Intent(this, LicenseActivity.class);
		startActivity(i);
	}

	/**
	 * Builds only the SETTINGS_ONBOARDING rows, at the fixed row height, with every divider hidden
	 * and no section headers; unlike the full list, it does not call initCheckboxes.
	 */
	private void createSettingsFromOboarding() {
		mainContent = (LinearLayout) findViewById(R.id.settings_content);

		// getDimension returns pixels as a float, which is truncated to int for each row's height.
		float rowHeight = getResources().getDimension(R.dimen.settings_list_row);
		
		for (SETTINGS_OPTIONS elem : SETTINGS_ONBOARDING) {
			LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, (int)rowHeight);
			lp.gravity = Gravity.CENTER_VERTICAL;
			View first = getViewPerSetting(elem);
			((View)mapsettings.get(elem).row.findViewById(R.id.divider)).setVisibility(View.GONE);
			getHoldingView(elem).addView(first, lp);
			

		}
        
        createActionBar();
	}

	/**
	 * Builds the full list from every enum value in declaration order, skipping some: LEARN_REMOTE
	 * unless Utils.isHTC(), AMAZON_ECHO while settings_enable_echo is "false" or unset, and always
	 * GRID_CELL_SIZE, LICENSE_KEY and AIR_GESTURES.
	 */
	private void createSettingsFromApp() {

		SETTINGS_FROMAPP = SETTINGS_OPTIONS.values();
		mainContent = (LinearLayout) findViewById(R.id.settings_content);

		float rowHeight = getResources().getDimension(R.dimen.settings_list_row);
		
		for (SETTINGS_OPTIONS elem : SETTINGS_FROMAPP) {

			LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, (int)rowHeight);
			lp.gravity = Gravity.CENTER_VERTICAL;
			if (!Utils.isHTC() && elem == SETTINGS_OPTIONS.LEARN_REMOTE) {
				continue;
			}
			
			if (retrieveStringFromPreff("settings_enable_echo", "false").equals("false") && elem == SETTINGS_OPTIONS.AMAZON_ECHO) {
				continue;
			}

			if (elem == SETTINGS_OPTIONS.GRID_CELL_SIZE || elem == SETTINGS_OPTIONS.LICENSE_KEY || 
					elem == SETTINGS_OPTIONS.AIR_GESTURES) {
				continue;
			}
			View first = getViewPerSetting(elem);

			// IFTTT_NOTIF is skipped below API 18 only after getViewPerSetting has run, so its
			// mapsettings entry still exists when initCheckboxes sets its toggle. Moving this
			// check above that call would make setRowToggle throw.
			if (elem == SETTINGS_OPTIONS.IFTTT_NOTIF
					&& Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
				continue;

			((View)mapsettings.get(elem).row.findViewById(R.id.divider)).setVisibility(View.GONE);

			// A section header TextView in the theme's accent colour is inserted just before each
			// of these three rows, opening the group that starts with it.
			if (elem == SETTINGS_OPTIONS.AUTOMATED_CREATION || elem == SETTINGS_OPTIONS.HELP || elem == SETTINGS_OPTIONS.ALTERNATE_COMMANDS) {
				TextView tv = new TextView(this);
				LinearLayout.LayoutParams txtLP = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				if (elem == SETTINGS_OPTIONS.AUTOMATED_CREATION) {
					tv.setText(getString(R.string.settings_divider_text1));
				}			
				if (elem == SETTINGS_OPTIONS.ALTERNATE_COMMANDS) {
					tv.setText("Advanced Settings");
				}	
				if (elem == SETTINGS_OPTIONS.HELP) {
					tv.setText(getString(R.string.settings_divider_text2));
				}				
				tv.setTextColor(ApplicationContext.getApplicationTheme().getAccentColor());
				tv.setTypeface(BaseActivity.FONT_REGULAR);
				tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)getResources().getDimension(R.dimen.text_small_size));
				txtLP.setMargins((int)getResources().getDimension(R.dimen.padding_divider_withIcon), (int)getResources().getDimension(R.dimen.padding), 0, 0);
				getHoldingView(elem).addView(tv, txtLP);
				if (isTablet() && elem == SETTINGS_OPTIONS.GOOGLE_NOW) {
					getHoldingView(elem).removeView(tv);
				}
			}
			
			getHoldingView(elem).addView(first, lp);

		}

		// Must follow the loop, because it looks up the rows the loop just built.
		initCheckboxes();
		createActionBar();
	}

	/**
	 * Every row and header goes into mainContent; the option argument is not used.
	 */
	public LinearLayout getHoldingView(SETTINGS_OPTIONS setting) {

		return mainContent;
	}

	/**
	 * The left-arrow icon acts as the back button.
	 */
	void createActionBar() {
        setHasActionBar(true);
        enableActionBarSimple(getResources().getString(R.string.settings_screen_title));
		changeActionBarMenuType(BaseActivity.ACTION_BAR.ARROW_LEFT);
		actionBarMenuIcon.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
	}

	/**
	 * createSetting runs first so that mapsettings holds the label, icon and flags read below. The
	 * tag and the click, long-click and touch handlers are set on list_row_big, and the inflated
	 * view is stored back into the map for later lookups. Non-toggle rows keep the switcher
	 * INVISIBLE, so onClick skips flipping it because it is not VISIBLE.
	 */
	private View getViewPerSetting(SETTINGS_OPTIONS option) {
		View first = null;
		createSetting(option);
		first = inflater.inflate(R.layout.settings_row, null);
		MaterialDrawable rowBg = new MaterialDrawable(this, "rt");
		TextView value = (TextView) first.findViewById(R.id.value);

		ImageView iconBg =  ((ImageView) first.findViewById(R.id.row_icon));
		iconBg.setVisibility(View.VISIBLE);
		
		// setBackground exists only from API 16, so older versions use setBackgroundDrawable.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			iconBg.setBackgroundDrawable(mapsettings.get(option).icon);
		} else {
			iconBg.setBackground(mapsettings.get(option).icon);
		}

		TextView content = (TextView) first.findViewById(R.id.row_text_content);
		content.setText(mapsettings.get(option).text);

		content.setTypeface(BaseActivity.FONT_REGULAR);

		MaterialSwitcher toogle = (MaterialSwitcher) first
				.findViewById(R.id.toggle);

		if (!mapsettings.get(option).isToogle) {
			toogle.setVisibility(View.INVISIBLE);
		}
		
		if (mapsettings.get(option).isValueSetting) {
			value.setVisibility(View.VISIBLE);
		}
		
		first.findViewById(R.id.list_row_big).setOnClickListener(this);
		first.findViewById(R.id.list_row_big).setOnLongClickListener(this);
		first.findViewById(R.id.list_row_big).setTag(option);
		first.findViewById(R.id.list_row_big).setOnTouchListener(rowBg.buildTouchListener());

		mapsettings.get(option).row = first;

		first.setBackgroundDrawable(rowBg);
		return first;

	}
	

	/**
	 * Creates a fresh SettingsROW for the option and replaces any earlier map entry. Only
	 * GRID_CELL_SIZE and BUTTON_CORNER_RADIUS set isValueSetting, and isToogle is true only for
	 * the options that initCheckboxes sets plus AIR_GESTURES.
	 */
	void createSetting(SETTINGS_OPTIONS option) {
		SettingsROW currentSetting = new SettingsROW();
		switch (option) {
		case ADD_REMOTE:
			currentSetting.isToogle = false;
			currentSetting.text = getResources().getString(
					R.string.settings_add_remote);
			currentSetting.icon = getResources().getDrawable(
					R.drawable.settings_add);
			break;
		case ADD_SMART_REMOTE:
			currentSetting.isToogle = false;
			currentSetting.text = getResources().getString(
					R.string.settings_add_smart_remote);
			currentSetting.icon = getResources().getDrawable(
					R.drawable.settings_add);
			break;			
		case LIST_REMOTES:
			currentSetting.isToogle = false;
			currentSetting.text = getResources().getString(
					R.string.list_remotes);
			currentSetting.icon = getResources().getDrawable(
					R.drawable.settings_list_remotes);
			break;
		case LIST_THEMES:
			currentSetting.isToogle = false;
			currentSetting.text = getResources().getString(
					R.string.list_themes);
			currentSetting.icon = getResources().getDrawable(
					R.drawable.settings_color_themes);
			break;

		case LIST_WIDGETS:
			currentSetting.isToogle = false;
			currentSetting.text = getResources().getString(
					R.string.list_widgets);
			currentSetting.icon = getResources().getDrawable(
					R.drawable.settings_list_widgets);
			break;

		case GLOBAL_CACHE:
			currentSetting.isToogle = false;
			currentSetting.text = "Global Cache iTach";
			currentSetting.icon = getResources().getDrawable(R.drawable.settings_list_widgets);
			break;

		case IR_BLASTERS:
			currentSetting.isToogle = false;
			currentSetting.text = getResources().getString(
					R.string.list_blasters);
			currentSetting.icon = getResources().getDrawable(
					R.drawable.settings_keep_screen_on);
			break;

		case MACRO_COMMANDS:
			currentSetting.isToogle = false;
			currentSetting.text = getResources().getString(
					R.string.settings_macro);
			currentSetting.icon = getResources().getDrawable(
					R.drawable.settings_macroicon);
			break;
			
		case AUTOMATED_TASK:
			currentSetting.isToogle = false;
			currentSetting.text = getResources().getString(
					R.string.settings_automated_tasks);
			// The AUTOMATED_TASK and NETWORK_COMM icons are tinted white through ImageUtils; the
			// other options use their drawables as they are.
			currentSetting.icon = ImageUtils.getColoredDrawable(this,
					R.drawable.settings_automatedicon, Color.WHITE);
			break;
			
		case NETWORK_COMM:
			currentSetting.isToogle = false;
			currentSetting.text = getResources().getString(
					R.string.settings_network_comm);
			currentSetting.icon = ImageUtils.getColoredDrawable(this,
					R.drawable.settings_network_commands, Color.WHITE);
			break;

		case BACKUP:
			currentSetting.isToogle = false;
			currentSetting.text = getResources().getString(
					R.string.settings_backup);
			currentSetting.icon = getResources().getDrawable(
					R.drawable.settings_backup);
			break;

		case RESTORE:

			currentSetting.isToogle = false;
			currentSetting.text = getResources().getString(
					R.string.settings_restore);
			currentSetting.icon = getResources().getDrawable(
					R.drawable.settings_restore);
			break;

		case IMPORT_FROM_FILE:

			currentSetting.isToogle = false;
			currentSetting.text = getString(R.string.settings_import_remote);
			currentSetting.icon = getResources().getDrawable(
					R.drawable.settings_import_remote);

			break;

		case NOTIFICATION_ON:
			currentSetting.isToogle = false;
			currentSetting.text = getString(R.string.settings_notification);
			currentSetting.icon = getResources().getDrawable(
					R.drawable.settings_floatingremote);
			break;
		case LEARN_REMOTE:
			currentSetting.isToogle = false;
			currentSetting.text = getResources().getString(
					R.string.settings_learn_remote);
			currentSetting.icon = getResources().getDrawable(
					R.drawable.settings_gear);
			break;
		case AMAZON_ECHO:
			currentSetting.isToogle = false;
			currentSetting.text = "Amazon Echo";
			currentSetting.icon = getResources().getDrawable(
					R.drawable.settings_googlevoice);
			break;
		case GOOGLE_NOW:

			currentSetting.isToogle = true;
			currentSetting.text = getResources().getString(
					R.string.settings_google_now);
			currentSetting.icon = getResources().getDrawable(
					R.drawable.settings_googlevoice);
			break;
		case IFTTT_NOTIF:
			currentSetting.isToogle = true;
			currentSetting.text = getResources().getString(
					R.string.settings_ifttt_notification);
			currentSetting.icon = getResources().getDrawable(
					R.drawable.settings_automatedicon);
			break;
		case FLOATING_REMOTE:

			currentSetting.isToogle = true;
			currentSetting.text = getResources().getString(
					R.string.settings_floating_remote);
			currentSetting.icon = getResources().getDrawable(
					R.drawable.settings_floatingremote);
			break;

		case SCREEN_ON:
			currentSetting.isToogle = true;
			currentSetting.text = getResources().getString(
					R.string.settings_screen_on);
			currentSetting.icon = getResources().getDrawable(
					R.drawable.settings_keep_screen_on);
			break;

		case HAPTIC:
			currentSetting.isToogle = true;
			currentSetting.text = getResources().getString(
					R.string.settings_haptic);
			currentSetting.icon = getResources().getDrawable(
					R.drawable.settings_haptic);
			break;
			
		case HELP_INAPP:

			currentSetting.isToogle = true;
			currentSetting.text = getResources().getString(
					R.string.settings_help_inapp);
			currentSetting.icon = getResources().getDrawable(
					R.drawable.settings_help);
			break;
			
		case AIR_GESTURES:
			currentSetting.isToogle = true;
			currentSetting.text = getResources().getString(
					R.string.settings_air_gestures);
			currentSetting.icon = getResources().getDrawable(
					R.drawable.settings_airgestures);
			break;
			
		case WIDGET_EDIT:

			currentSetting.isToogle = true;
			currentSetting.text = getResources().getString(
					R.string.setings_edit_widget);
			currentSetting.icon = getResources().getDrawable(
					R.drawable.settings_editwidget);
			break;

		case AUTOMATED_CREATION:

			currentSetting.isToogle = true;
			currentSetting.text = getResources().getString(
					R.string.settings_automated_creation);
			currentSetting.icon = getResources().getDrawable(
					R.drawable.settings_editwidget);
			break;
					
		case ALTERNATE_COMMANDS:

			currentSetting.isToogle = true;
			currentSetting.text = Utils.ucWords(getResources().getString(
					R.string.cm11_alt_codes));
			currentSetting.icon = getResources().getDrawable(
					R.drawable.settings_keep_screen_on);
			break;

		case BUTTONS_3D:

			currentSetting.isToogle = true;
			currentSetting.text = Utils.ucWords(getResources().getString(
					R.string.buttons_3d));
			currentSetting.icon = getResources().getDrawable(
					R.drawable.settings_editwidget);
			break;
			
		case FORCE_PORTRAIT_MODE:

			currentSetting.isToogle = true;
			currentSetting.text = Utils.ucWords(getResources().getString(
					R.string.ui_portrait_mode));
			currentSetting.icon = getResources().getDrawable(
					R.drawable.settings_floatingremote);
			break;
			
		case GRID_CELL_SIZE:

			currentSetting.isToogle = false;
			currentSetting.isValueSetting = true;
			currentSetting.text = Utils.ucWords(getResources().getString(
					R.string.grid_cell_size));
			currentSetting.icon = getResources().getDrawable(
					R.drawable.settings_editwidget);
			break;
			
		case BUTTON_CORNER_RADIUS:

			currentSetting.isToogle = false;
			currentSetting.isValueSetting = true;
			currentSetting.text = Utils.ucWords(getResources().getString(
					R.string.button_corner_radius));
			currentSetting.icon = getResources().getDrawable(
					R.drawable.settings_floatingremote);
			break;
			
		case HELP:
			currentSetting.isToogle = false;
			currentSetting.text = getResources().getString(R.string.settings_help);
			currentSetting.icon = getResources().getDrawable(R.drawable.settings_help);
			break;
		case FB_PAGE:
			currentSetting.isToogle = false;
			currentSetting.text = getResources().getString(
					R.string.settings_facebook);
			currentSetting.icon = getResources().getDrawable(
					R.drawable.settings_facebook);
			break;
		case SPREAD_WORLD:
			currentSetting.isToogle = false;
			currentSetting.text = getResources().getString(
					R.string.settings_spread_word);
			currentSetting.icon = getResources().getDrawable(
					R.drawable.settings_spread_word);
			break;

		case PRIVACY:
			currentSetting.isToogle = false;
			currentSetting.text = getResources().getString(
					R.string.privacy);
			currentSetting.icon = getResources().getDrawable(
					R.drawable.settings_contact);
			break;
			
		case SEND_LOGS:
			currentSetting.isToogle = false;
			currentSetting.text = getResources().getString(
					R.string.send_logs);
			currentSetting.icon = getResources().getDrawable(
					R.drawable.settings_contact);
			break;

		case LICENSE_KEY: 
			currentSetting.isToogle = false;
			currentSetting.text = getResources().getString(
					R.string.license_key);
			currentSetting.icon = getResources().getDrawable(
					R.drawable.settings_automatedicon);
			break;
		// Every enum value has its own case, so this branch is reached only by a value without
		// one; such a row gets the gear icon and a null label.
		default:
			currentSetting.icon = getResources().getDrawable(
					R.drawable.settings_gear);

		}

		mapsettings.put(option, currentSetting);
	}

	public void goToGC() {
		Intent intent = new Intent(this, AddGCBlaster.class);
		startActivity(intent);
	}

	public Intent getListMacrosIntent() {
		return new Intent(this, MacroListActivity.getIntentClass(this));
	}

	/**
	 * Sets each toggle row from its source: string preferences read with the same defaults onClick
	 * uses, ApplicationContext.useLongCommands and BUTTONS_3D, and FORCE_PORTRAIT_MODE shown on
	 * whenever the device is not treated as a tablet. Only the corner-radius value is written, as
	 * CORNER_RADIUS / DPI with a px suffix, because GRID_CELL_SIZE has no row in this list.
	 */
	private void initCheckboxes() {

		// toggles
		setRowToggle(SETTINGS_OPTIONS.GOOGLE_NOW, retrieveStringFromPreff(
				"voice_commands", "false").equals("true"));
		setRowToggle(SETTINGS_OPTIONS.IFTTT_NOTIF, retrieveStringFromPreff(
				"ifttt_notification", "false").equals(
				"true"));
		setRowToggle(SETTINGS_OPTIONS.FLOATING_REMOTE, retrieveStringFromPreff(
				"floating_remote", "false").equals(
				"true"));
		
		if (!Utils.isHTC()) {
		}

		setRowToggle(SETTINGS_OPTIONS.SCREEN_ON, retrieveStringFromPreff("keep_screen_on", "false").equals("true"));
		
		setRowToggle(SETTINGS_OPTIONS.HAPTIC, retrieveStringFromPreff("haptic_feedback", "true").equals("true"));
		
		setRowToggle(SETTINGS_OPTIONS.WIDGET_EDIT, retrieveStringFromPreff("widget_edit_button", "true").equals("true"));
		setRowToggle(SETTINGS_OPTIONS.HELP_INAPP, retrieveStringFromPreff("help_in_app", "true").equals("true"));
		setRowToggle(SETTINGS_OPTIONS.AUTOMATED_CREATION, retrieveStringFromPreff("automated_creation_tasks", "true").equals("true"));
		
		

		setRowToggle(SETTINGS_OPTIONS.ALTERNATE_COMMANDS, ApplicationContext.useLongCommands);
		
		setRowToggle(SETTINGS_OPTIONS.BUTTONS_3D, ApplicationContext.BUTTONS_3D);
		
		setRowToggle(SETTINGS_OPTIONS.FORCE_PORTRAIT_MODE, !isTablet());
		
		setRowValue(SETTINGS_OPTIONS.BUTTON_CORNER_RADIUS, (int)( ApplicationContext.CORNER_RADIUS / ApplicationContext.DPI) + "px" );

	}
	
	/**
	 * Callers use this to open TabSettings on tablets and this class otherwise.
	 */
	public static Class getIntentClass(Context ctx) {
		return Utils.isTablet(ctx) ? TabSettings.class : Settings.class;		
	}

	@Override
	public boolean onLongClick(View v) {
		if (v.getTag() != null && v.getTag() instanceof SETTINGS_OPTIONS) {
			SETTINGS_OPTIONS option = (SETTINGS_OPTIONS) v.getTag();
			switch (option) {
			case ADD_REMOTE: 	showHelpSection("2");break;
			case ADD_SMART_REMOTE: showHelpSection("38");break;
			case LIST_REMOTES: showHelpSection("39");break;
			case LIST_THEMES: showHelpSection("45");break;
			case MACRO_COMMANDS: showHelpSection("23");break;
			case AUTOMATED_TASK: showHelpSection("21");break;
			case NETWORK_COMM: showHelpSection("46");break;
			case BACKUP: showHelpSection("32");break;
			case RESTORE: showHelpSection("32");break;
			case IMPORT_FROM_FILE: showHelpSection("42");break;
			case AMAZON_ECHO: showHelpSection("47");break;
			case GOOGLE_NOW: showHelpSection("37");break;
			case IFTTT_NOTIF: showHelpSection("48");break;
			case FLOATING_REMOTE: showHelpSection("49");break;
			case SCREEN_ON: showHelpSection("50");break;
			case HAPTIC: showHelpSection("51");break;
			
			case AIR_GESTURES: showHelpSection("21");break;
			case ALTERNATE_COMMANDS: showHelpSection("52");break;
			
			case BUTTONS_3D: showHelpSection("56");break;
			case FORCE_PORTRAIT_MODE: showHelpSection("55");break;
			
			case GRID_CELL_SIZE: showHelpSection("53");break;
			case BUTTON_CORNER_RADIUS: showHelpSection("54");break;
			default: break;
			}
			
			
		}
		return false;
	}
}
