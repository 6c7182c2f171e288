/*
 * Activity that leads the user from a grid of device categories to a list of brands and then a
 * list of models, for adding a remote. All three lists take turns in one fragment container and
 * each step is pushed onto the back stack. onCreate lays out the views, starts an asynchronous
 * download of a category-to-brands map into dataStore, and pushes the category grid.
 * showFragmentBrandWithData turns one category's names into CategorizedBrand entries for
 * setFragmentBrands, and setFragmentModels then pushes the models for the chosen brand.
 * onBackPressed reads the name of the top back-stack entry to decide which screen to rebuild. When
 * launched with the WiFi extra, or when the download fails and the user confirms the popup, the
 * brand list is filled instead from the enabled RemoteType values under "WIFI DEVICES".
 */
package com.cydero.remot;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cydero.remot.analytics.Analytics;
import com.cydero.remot.controller.ApiConnect;
import com.cydero.remot.controller.RemoteManager;
import com.cydero.remot.controller.Utils;
import com.cydero.remot.fragments.FragmentCategoryGrid;
import com.cydero.remot.fragments.FragmentListSearchBrands;
import com.cydero.remot.fragments.FragmentListSearchModels;
import com.cydero.remot.model.ApiCallback;
import com.cydero.remot.model.CategorizedBrand;
import com.cydero.remot.model.ConfirmPopupInterface;
import com.cydero.remot.model.DeviceAdapter;
import com.cydero.remot.model.GeneralException;
import com.cydero.remot.model.Globals;
import com.cydero.remot.model.ir.IRFactory;
import com.cydero.remot.tablet.TabBackupRestore;
import com.cydero.remot.tablet.TabSearch;
import com.cydero.remot.tablet.TabTestDevice;
import com.cydero.remot.wifi.RemoteType;
import com.cydero.remot.wifi.util.Debug;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.codehaus.jackson.type.TypeReference;

public class Search extends BaseActivity {
	/**
	 * Intent extra key; only whether its value is non-null matters. When set, onCreate shows only
	 * the enabled WiFi device types, and leaving the brand list finishes the activity instead of
	 * going back to the categories.
	 */
	static public String EXTRA_WIFI = "wifi_cat";
	static public String MODELS_ALL = "allModels";
	/**
	 * Intent extra key checked only for presence; when present, a hint is shown saying the WiFi
	 * list needs an internet connection.
	 */
	static public String FROM_ONBOARDING = "from_onboarding";
	DeviceAdapter adapter;
	public FragmentListSearchBrands fragBrands;
	FragmentListSearchModels fragModels;
	FragmentCategoryGrid fragCategories;
	public RelativeLayout hintLayout; // hint layout
	TextView tabSearch, tabBrowse;
	TextView textBrand;
	boolean isFromOnboarding;
	private boolean isOnboardig = false;
	List<String> devicesTypes = new ArrayList<String>();
	/**
	 * Maps each category name to its brand names. The download callback replaces it as a whole. It
	 * stays empty until that call succeeds, so showFragmentBrandWithData only logs an error for a
	 * category asked for before then.
	 */
	public HashMap<String, List<String>> dataStore = new HashMap<String, List<String>>();

	/**
	 * Jackson type token that keeps the generic map type at runtime, so the brands response parses
	 * as a map of string lists and not as raw objects.
	 */
	TypeReference<HashMap<String, List<String>>> typeRef = new TypeReference<HashMap<String, List<String>>>() {
	};
	/**
	 * Screen codes compared against chosenTypeBrand by the help button to choose between the
	 * device, brand and model help texts.
	 */
	int TYPE = 0;
	int BRAND = 1;
	int MODEL = 2;
	float dpi = 1;
	/**
	 * Holds -1 until onCreate sets it to TYPE.
	 */
	int chosenTypeBrand = -1;
	String chosenType;
	String chosenBrand;
	String chosenModel;
	/**
	 * Holds the upper-cased category from setFragmentBrands; onBackPressed uses it to rebuild the
	 * brand list when leaving the models screen.
	 */
	String selectedCategory = "";
	public String selectedBrand = "";
	ViewGroup mainLayout;
	View reportContainer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasActionBar(true);
		setContentView();
		enableActionBarSimple("");
		setListenersActonBar();

		// Demo users who already have a default remote are sent to the upgrade screen. The return
		// keeps the rest of the setup from running on an activity that is finishing.
		if (isDemo() && !proWithAds()
				&& RemoteManager.getRemotesByKind("default").size() > 0) {
			showUpgradeScreen(BaseActivity.Upgrade.ADD_REMOTE);
			finish();
			return;
		}

		isFromOnboarding = getIntent().getStringExtra(FROM_ONBOARDING) != null;
		// retrieveData calls showLoading again; both of its callbacks dismiss the loading view, so
		// it stays up until the download ends either way.
		showLoading();
		retrieveData(); // read and parse brands
		// textBrand is looked up in setContentView, so that call must come before this styling.
		textBrand.setTextColor(getResources().getColor(R.color.list_item_gray));
		textBrand.setTypeface(FONT_THIN);
		textBrand.setAlpha(0.4f);
		dpi = getResources().getDisplayMetrics().density;

		chosenTypeBrand = TYPE;
		// The transition animates children as they appear in mainLayout. The APPEARING type is
		// enabled explicitly only on API 16 and later.
		LayoutTransition l = new LayoutTransition();
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			l.enableTransitionType(LayoutTransition.APPEARING);
		}
		mainLayout.setLayoutTransition(l);

		mainLayout.setBackgroundColor(ApplicationContext
				.getApplicationTheme().getScreenBgColor());

		// welcome tips only for new users.
		if (retrieveStringFromPreff("tips_welcome").equals("")) {
			if (Utils.isHTC()) {
				String email = "support@remote-app.example";
				// Wraps each occurrence of the support address in a font tag so the popup shows it
				// in blue.
				String tip = getString(R.string.htc_learn_own_remote_tip)
						.replace(email,
								"<font color=\"#0000FF\">" + email + "</font>");
				showPopupMessage(tip, getString(R.string.information), null);
			}
			putStringToPreff("tips_welcome", "true");
		}

		// Set Categories
		setFragmentCategories();

		// If Search is started with wifi_cat Extra we have to show all the wifi
		// devices
		if (getIntent().getStringExtra(EXTRA_WIFI) != null) {
			// Flags onboarding mode so onBackPressed finishes the activity.
			isOnboardig = true;
			// retrieve all defined from RemoteType Devices
			ArrayList<CategorizedBrand> brands = new ArrayList<CategorizedBrand>();

			for (RemoteType rt : RemoteType.values()) {
				if (RemoteType.isEnabled(this, rt)) {
					CategorizedBrand catBrand = new CategorizedBrand();
					brands.add(new CategorizedBrand(rt.toNiceFormat(),
							"WIFI DEVICES"));
				}
			}

			// Sorts by CategorizedBrand's natural ordering before the list reaches the brand
			// fragment.
			Collections.sort(brands);
			setFragmentBrands("WIFI DEVICES", brands);
		}

		if (isFromOnboarding) {
			hintHelper.showHint(
					getString(R.string.attention),
					getString(R.string.wifi_list_hintneedsinternet),
					null,
					R.drawable.action_bar_help,
					"hint_wifi_needsconnection_hint");
		}
		
		Analytics.sendAppEvent("specs", "", "has_ir", ""+IRFactory.hasInternalIR(), "", "", "");
		
		// Stops the WiFi scanner service while the user is choosing a device.
		WifiScannerService.stopScannerService(this);
	}

	public void setListenersActonBar() {
		actionBarHelp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The help text is chosen by chosenTypeBrand and filled in with the chosen type
				// and brand names.
				if (chosenTypeBrand == BRAND) {
					showPopupMessage(
							getString(R.string.choose_brand_help, chosenType),
							getString(R.string.err_title_info), null);
				} else if (chosenTypeBrand == MODEL) {
					showPopupMessage(getString(R.string.choose_model_help,
							chosenBrand + " " + chosenType),
							getString(R.string.err_title_info), null);
				} else {
					showPopupMessage(getString(R.string.choose_devices_help),
							getString(R.string.err_title_info), null);
				}

			}
		});

		actionBarMenuIcon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		actionBarCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				actionBarEditName.setText("");
				Search.this.openOptionsMenu();
			}
		});
		// Long-pressing either the cancel icon or the menu icon mails the logs, the same as the
		// SEND LOGS menu item.
		actionBarCancel.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				sendLogs(Search.this);
				return true;
			}
		});

		actionBarMenuIcon.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				sendLogs(Search.this);
				return true;
			}
		});
		
		updateActiveSubscription();

		// Demo users get a check on whether they have in fact bought the pro version.
		if (isDemo() && !proWithAds()) {
			checkIfActuallyPro();
		}
	}

	@Override
	public void onBackPressed() {
		// finish only marks the activity to close, so the fragment handling below still runs
		// during this call.
		if (isOnboardig) {
			finish();
		}
		// With both references null the category grid is on screen, so the default back handling
		// runs after an interstitial ad.
		if (fragBrands == null && fragModels == null) {
			showInterstitialAd();
			super.onBackPressed();
			return;
		}
		// The top entry is read at count minus one, which needs at least one entry. That holds
		// here because a brands or models fragment is only set after a transaction has been
		// pushed.
		android.app.FragmentManager.BackStackEntry ft = getFragmentManager()
				.getBackStackEntryAt(
						getFragmentManager().getBackStackEntryCount() - 1);
		// Example: after setFragmentModels the top entry is "models", so the brand list for
		// selectedCategory is rebuilt. That pushes a new "brands" entry rather than popping the
		// old one.
		if (ft.getName().trim().toLowerCase().equals("models")) {
			showFragmentBrandWithData(selectedCategory);
			textBrand.setVisibility(View.VISIBLE);
			textBrand.setText(selectedCategory);
		} else {
			// Models were shown without a brand list, so the default back handling applies.
			if (fragBrands == null) {
				super.onBackPressed();
				return;
			}
			// Leaving the brand list clears both fragment references and restores the title-only
			// action bar. It then either finishes, for a WiFi launch, or pushes a fresh category
			// grid.
			fragBrands.onBackPressed();
			fragBrands = null;
			fragModels = null;
			disableEditActionBar();
			actionBarOnlyTitle();
			if (getIntent().getStringExtra(EXTRA_WIFI) != null) {
				finish();
			} else {
				setFragmentCategories();
			}
		}
	}

	/**
	 * Each call replaces the container with a new grid and adds a "categories" back-stack entry.
	 * Clearing fragBrands at the end is what makes onBackPressed treat the grid as the top level.
	 */
	public void setFragmentCategories() {
		actionBarTitle.setText(getString(R.string.actionbar_categories));
		changeActionBarMenuType(ACTION_BAR.ARROW_LEFT);
		hintLayout.setVisibility(View.GONE);
		textBrand.setVisibility(View.GONE);
		actionBarMenuIcon.setVisibility(View.VISIBLE);
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		fragCategories = new FragmentCategoryGrid();
		ft.replace(getPrimaryFragmentContainerId(), fragCategories)
				.addToBackStack("categories");
		ft.commit();
		// The settings shortcut appears only while the user has no default remotes.
		if (RemoteManager.getRemotesByKind("default").size() == 0) {
			actionbarMore.setVisibility(View.VISIBLE);
			actionbarMore.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent settings = new Intent(Search.this,
							Settings.getIntentClass(Search.this));
					startActivity(settings);
				}
			});
		}
		fragBrands = null;
		showHelpButton("screen_category");

	}

	/**
	 * Shows the hint layout and the brand label, and sets the thin font on both hint text views.
	 */
	public void initHintsLayout() {
		// set other variables for hint layout
		hintLayout.setVisibility(View.VISIBLE);
		textBrand.setVisibility(View.VISIBLE);
		TextView info = (TextView) hintLayout.findViewById(R.id.layout_info);
		TextView text = (TextView) hintLayout
				.findViewById(R.id.layout_hint_text);
		info.setTypeface(FONT_THIN);
		text.setTypeface(FONT_THIN);
	}

	public void setFragmentBrands(String category, ArrayList<CategorizedBrand> brands) {
		// A category other than WiFi on a device without any IR blaster goes to
		// AddIrBlasterActivity instead. Example: "WIFI DEVICES" lower-cased starts with "wifi", so
		// it is allowed even without IR.
		if(!IRFactory.hasAnyIr() && !category.toLowerCase().trim().startsWith("wifi")){
			Intent intent = new Intent(this, AddIrBlasterActivity.class);
			intent.putExtra("from_categories", true);
			startActivity(intent);
		}
		else {
			// otherwise show fragment with brands
	        enableEditActionWithSearch();
			
			hintLayout.setVisibility(View.GONE);
			
			actionBarEditName.setHint(R.string.please_type_brand); // set correct
																// hint to the
																// hint text
			actionBarEditName.setText("");
			fragBrands = new FragmentListSearchBrands();
			// Upper-casing lets the "AIR CON" check below match, e.g. "Air Conditioner" becomes
			// "AIR CONDITIONER".
			selectedCategory = category.toUpperCase();
			fragBrands.setBrands(brands);
			fragBrands.setType(selectedCategory);
	
			setFragmentBrands();
			if (selectedCategory.startsWith("AIR CON")) {
				showPopupMessage(getString(R.string.climate_control_info), getString(R.string.information), null,
						getString(R.string.iunderstand));
			}
			Analytics.sendUserEvent("navigation", "", "picked_category", ""+category, "", "", "");

		}
	}
	
	/**
	 * Both container ids point to the same view, so the models list replaces the brand list rather
	 * than showing beside it.
	 */
	public int getPrimaryFragmentContainerId(){
		return R.id.fragmentContainer;
	}
	
	public int getSecondaryFragmentContainerId(){
		return R.id.fragmentContainer;
	}
	
	/**
	 * Pushes fragBrands as a "brands" back-stack entry. commit throws IllegalStateException once
	 * the activity state has been saved. The exception is swallowed so the action bar is still
	 * updated.
	 */
	public void setFragmentBrands(){
		Debug.d("SET FRAGMENT BRANDS");
		FragmentTransaction ft = getFragmentManager()
				.beginTransaction();
         ft.replace(getPrimaryFragmentContainerId(), fragBrands).addToBackStack("brands");
         try{
        	 ft.commit();
         }catch(Exception e){
        	 
         }
         enableEditActionBar();
         showHelpButton("screen_brands");
       
	}
	
	
	public void setFragmentModels(String brand){
		initHintsLayout();
        
		// The brand fragment's watch listener is removed before the shared edit field is cleared
		// and given the model hint.
		if (fragBrands != null) {
			fragBrands.removeWatchListener();
		}
        enableEditActionWithSearch();
		actionBarEditName.setText("");
		actionBarEditName.setHint(R.string.please_type_model); // set correct hint
		selectedBrand = brand;
		textBrand.setVisibility(View.VISIBLE);
		textBrand.setText(selectedBrand); // put the selected brand there
		// after that we are passing the selected brand in the models fragment
		// which is a little different
		fragModels = new FragmentListSearchModels();
		fragModels.setBrand(selectedBrand);
		fragModels.setType(selectedCategory);
		FragmentTransaction ft = getFragmentManager()
				.beginTransaction();
		ft.replace(getSecondaryFragmentContainerId(), fragModels).addToBackStack("models");// show list with models
		ft.commit();
		// An interstitial ad is shown every time a models list is opened.
		showInterstitialAd();
        showHelpButton("screen_models");

	}

	public void setContentView() {
		setContentView(R.layout.search);
		// / hint layout from xml layout (using separated layout)
		hintLayout = (RelativeLayout) findViewById(R.id.layout_hint);
		mainLayout = (ViewGroup) findViewById(R.id.mainLayout);
		textBrand = (TextView) findViewById(R.id.textBrand);

		loadAd("banner_activity_search", R.id.adBannerBottom);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The upgrade item is offered only for that package id and only to demo users without pro.
		if (getPackageName().equals("com.cydero.remo")) {
			if (isDemo() && !proWithAds()) {
				MenuItem item = menu.add(getString(R.string.upgrade_title));
				item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

					@Override
					public boolean onMenuItemClick(MenuItem item) {
						Intent i = new Intent(Search.this,
								PurchaseActivity.class);
						startActivity(i);
						return false;
					}
				});
			}
		}
		MenuItem item = menu.add(getString(R.string.settings_title));
		item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {
				Intent i = new Intent(Search.this, Settings.getIntentClass(Search.this));
				startActivity(i);
				return false;
			}
		});

		item = menu.add("SEND LOGS");
		item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {
				sendLogs(Search.this);
				return false;
			}
		});

		// Checkable items don't toggle themselves, so the listener flips the state. It stores it
		// as "true" or "false" and mirrors it into ApplicationContext.useExternalBlasters.
		final MenuItem iritem = menu.add("USE EXTERNAL IR BLASTERS");
		iritem.setCheckable(true);
		if(retrieveStringFromPreff("use_external_blasters", "false").equals("true")){
			iritem.setChecked(true);
		}
		iritem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				iritem.setChecked(!iritem.isChecked());
				putStringToPreff("use_external_blasters", ""+iritem.isChecked());
				ApplicationContext.useExternalBlasters = iritem.isChecked();
				return false;
			}
		});
		
		// Returns the result of the superclass onPrepareOptionsMenu instead of
		// onCreateOptionsMenu.
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Static so any Activity can use it. It builds a mailto SENDTO intent with the logcat text as
	 * the body and the version code in the subject, and offers it through a chooser.
	 */
	public static void sendLogs(Activity ctx) {
		// get logcat
		String log = Utils.getLog();
		Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
				"mailto", "support@remote-app.example", null));
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Smart IR Remote Crash Logs "
				+ ApplicationContext.getVersionCode());
		emailIntent.putExtra(Intent.EXTRA_TEXT, log);
		ctx.startActivity(Intent.createChooser(emailIntent, "Send logs..."));
	}

	public void goToRestoreRemotes() {
		// Restore is gated like adding remotes: demo users without pro see the upgrade screen
		// instead.
		if (isDemo() && !proWithAds()) {
			showUpgradeScreen(BaseActivity.Upgrade.BACKUP_RESTORE);
			return;
		}
		Intent i = new Intent(this, BackupRestore.class);
		if (isTablet()) {
			i = new Intent(this, TabBackupRestore.class);
		}
		// Tells BackupRestore, or its tablet version, to run in restore-only mode.
		i.putExtra("restore_only", true); // the activity will only restore
		startActivity(i);
	}

	/**
	 * Asynchronous. On error, a popup is shown and the loading view is dismissed right away,
	 * without waiting for the popup. Only the popup's OK fills the brand list with the enabled
	 * WiFi devices. On success, dataStore is replaced and its keys are appended to devicesTypes.
	 */
	private void retrieveData() {
		showLoading();
		// Get the list of brands and parse it with Jackson
		ApiConnect.retrieveAndParse(Globals.BRANDS, null, typeRef,
				new ApiCallback<HashMap<String, List<String>>>() {

					@Override
					public void onError(GeneralException ex) {
						Logger.d("error " + ex.getExceptionType());
						showPopupMessage(
								"An Internet connection is not available to download InfraRed remotes.\n\nYou can continue and control only WiFi devices.",
								getString(R.string.err_title_err),
								new ConfirmPopupInterface() {

									@Override
									public void ok() {

										// retrieve all defined from RemoteType Devices
										ArrayList<CategorizedBrand> brands = new ArrayList<CategorizedBrand>();

										for (RemoteType rt : RemoteType
												.values()) {
											if (RemoteType.isEnabled(Search.this, rt)) {
												brands.add(new CategorizedBrand(rt
														.toNiceFormat(),
														"WIFI DEVICES"));
											}
										}
										Collections.sort(brands);
										setFragmentBrands("WIFI DEVICES", brands);
									}
								});
						dismissLoading();
					}

					@Override
					public void onSuccess(HashMap<String, List<String>> entity) {
						// INSERT WIFI DEVICES
						if (retrieveStringFromPreff("settings_has_wifi", "false").equals("true")){
							ArrayList<String> wifiRemotes = new ArrayList<String>();
							for (RemoteType rt : RemoteType.values()) {
								if(RemoteType.isEnabled(Search.this, rt)) {
									wifiRemotes.add(rt.toNiceFormat());
								}
							}
							Collections.sort(wifiRemotes);
							// put overwrites any list the server sent under the same key.
							entity.put("WIFI DEVICES", wifiRemotes);
						}
						dataStore = entity;
						
						
						devicesTypes.addAll(dataStore.keySet());
						
						dismissLoading();
					}
				});

	}

	/**
	 * Returns the installed version code, or the fallback value when the package lookup throws.
	 */
	private int getCurrentVersion() {
		int v = 82;
		try {
			v = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return v;
	}

	public Class getTestDeviceClass() {
		// Tablets get the tablet versions of the test-device and search screens.
		return (isTablet() ? TabTestDevice.class : TestDeviceMaterial.class);
	}

	public static Class getIntentClass(Context ctx) {
		return (Utils.isTablet(ctx) ? TabSearch.class : Search.class);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		//we need to handle the result back from the test device (here)
		super.onActivityResult(requestCode, resultCode, data);
		// Result code 203 asks the models list to reload its current model. This relies on
		// fragModels having been set by setFragmentModels.
		if (resultCode == 203) {
			// Request that we need to recall
			fragModels.refreshCurrentModel();
		}
	}
	
	public HashMap<String, List<String>> getDataStore() {
		return dataStore;
	}
	
	public void setSelectedCategory(String categ) {
		this.selectedCategory = categ;
	}
	
	/**
	 * Looks the category up by exact key. Example: a category holding two brand names yields two
	 * CategorizedBrand entries that share that category, which then go to setFragmentBrands.
	 */
	public void showFragmentBrandWithData(String category) {
		ArrayList<String> brands = (ArrayList<String>) this.dataStore.get(category);
		if (brands == null) {
			Log.e("Smart IR Remote ERROR", "user clicked <"+category+"> category, but there are no brands in it");
		} else {
			ArrayList<CategorizedBrand> catBrands = new ArrayList<CategorizedBrand>();
			for (String brand : brands) {
				CategorizedBrand br = new CategorizedBrand();
				br.brand = brand;
				br.category = category;
				catBrands.add(br);

			}
			setFragmentBrands(category, catBrands);
		}
	}
}
