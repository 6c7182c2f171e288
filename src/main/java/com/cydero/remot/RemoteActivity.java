/*
 * Runs the main remote-control screen. It loads one Remote, shows its button groups as ViewPager
 * pages and sends the command behind a tapped or held button through CommandManager. The same
 * screen also edits remotes, home-screen widgets and the floating chathead remote. onCreate reads
 * intent extras to choose a mode (normal, edit, widget edit, chathead edit, recording or testing),
 * then inflates the views before initButtons, setPanels and loadRemote look them up. The fields
 * currentRemote, selectedButton, selectedFunction and selectedGrid connect the tap handlers, the
 * import popups and onActivityResult: a tap selects a slot, a child activity returns an Item, and
 * addFunctionToCurrentRemotePanel puts it in that slot or grid and saves the remote. OttoBus
 * events drive a connection status bar and a firmware screen while the activity is registered.
 */
package com.cydero.remot;

import android.Manifest;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.BounceInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.welvivio.anymotesdk.ble.BleManager;
import com.cydero.remot.analytics.Analytics;
import com.cydero.remot.chatheads.ChatHeadService;
import com.cydero.remot.chatheads.TaskerService;
import com.cydero.remot.controller.ApiConnect;
import com.cydero.remot.controller.HttpConnectionUtils;
import com.cydero.remot.controller.IconImageGetter;
import com.cydero.remot.controller.RemoteManager;
import com.cydero.remot.controller.Utils;
import com.cydero.remot.events.AnyMoteFWUpdateRequired;
import com.cydero.remot.database.ColorsDb;
import com.cydero.remot.events.WifiRemoteConnectionChange;
import com.cydero.remot.fragments.FragmentButtonGrid;
import com.cydero.remot.helpers.CommandManager;
import com.cydero.remot.helpers.HintHelper;
import com.cydero.remot.helpers.PopupsHandler;
import com.cydero.remot.helpers.PopupsHelper;
import com.cydero.remot.helpers.RemoteMainUI;
import com.cydero.remot.helpers.RemotesOtherOptionsHandler;
import com.cydero.remot.model.ApiCallback;
import com.cydero.remot.model.CodeProcessor;
import com.cydero.remot.model.ConfirmPopupInterface;
import com.cydero.remot.model.ExitPopup;
import com.cydero.remot.model.ExitPopupListItem;
import com.cydero.remot.model.GeneralException;
import com.cydero.remot.model.Globals;
import com.cydero.remot.model.IDialogComm;
import com.cydero.remot.model.OnStartPressingListener;
import com.cydero.remot.model.Task;
import com.cydero.remot.model.ir.AnyMoteIR;
import com.cydero.remot.model.ir.AnyMoteIrAuthListener;
import com.cydero.remot.model.ir.IRCommunication;
import com.cydero.remot.model.ir.IRFactory;
import com.cydero.remot.pojo.Element;
import com.cydero.remot.pojo.Group;
import com.cydero.remot.pojo.Item;
import com.cydero.remot.pojo.Layout;
import com.cydero.remot.pojo.Remote;
import com.cydero.remot.pojo.RemoteIrConfig;
import com.cydero.remot.pojo.Theme;
import com.cydero.remot.tablet.TabRemoteActivity;
import com.cydero.remot.ui.AnyMoteConnectionView;
import com.cydero.remot.ui.AppIcons;
import com.cydero.remot.ui.DotsViewPagerLayout;
import com.cydero.remot.ui.MaterialSwitcher;
import com.cydero.remot.ui.PopupBuilder;
import com.cydero.remot.ui.material.ColorTheme;
import com.cydero.remot.ui.material.MaterialButton;
import com.cydero.remot.ui.material.MaterialDrawable;
import com.cydero.remot.ui.material.UiUtils;
import com.cydero.remot.widgets.AnyMoteWidget;
import com.cydero.remot.wifi.OttoBus;
import com.cydero.remot.wifi.RemoteType;
import com.cydero.remot.wifi.ottoevents.RemoteActivityKeyDownEvent;
import com.cydero.remot.wifi.ottoevents.RemoteActivityKeyUpEvent;
import com.cydero.remot.wifi.util.Debug;
import com.squareup.otto.Subscribe;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.codehaus.jackson.type.TypeReference;

import sensortag.MainActivity;

public class RemoteActivity extends BaseActivity implements OnClickListener, OnStartPressingListener {
	/**
	 * Current page adapter, replaced in setPanels and again in loadRemote. It is a single-page
	 * RemoteAdapterWidget while a widget is edited, and otherwise a RemoteAdapterAdvanced with one
	 * page per visible group.
	 */
	PagerAdapter adapter;
	/**
	 * Positions of the number pad slider. sliderPOS starts at SLIDER_DOWN, and onClick animates
	 * the pad up when it reads SLIDER_DOWN and down otherwise.
	 */
	public static final int SLIDER_UP = 0;
	public static final int SLIDER_DOWN = 1;

    /**
     * Request codes for startActivityForResult. onActivityResult recolours the remote for
     * REQUEST_CHOOSE_THEME and handles REQUEST_IMPORT_SERVER_BUTTON in the same branch as
     * Globals.RESULT_ALLCODES.
     */
    public static final int REQUEST_CHOOSE_THEME = 771;
	public static final int REQUEST_IMPORT_SERVER_BUTTON = 667;
	public AnyMoteConnectionView anyMoteConnectionView;
	public CommandManager commandManager;
	/**
	 * Per-button edit toolbar laid over the action bar. Only handleButtonEditActionBar creates it,
	 * and rightButtonClickListener shows it when a grid cell is selected.
	 */
	public LinearLayout buttonEditOptions;
	public View coverRemote;
	public RelativeLayout parent;
	public DrawerLayout drawerLayout;
	public ImageButton numberSlider;
	public LinearLayout numbersLayout;
	public LinearLayout swipeLayout;
	public View numberShader;
	public View saveDeviceBar;
	/**
	 * Buttons of the testing save bar. handleRemoteTesting wires keep to accept the tested remote,
	 * and next to either delete it or open a report.
	 */
	MaterialButton next;
	MaterialButton keep;

	public View remoteBackgroundHolder;
	public FragmentNavigationDrawer navDrawerFragment;
	public View remoteContent;
	public FragmentButtonGrid tvFragment;
	public FragmentButtonGrid gridFragment;
	public RemoteMainUI uiHelper;
	PopupsHandler popupsHandler;
	RemotesOtherOptionsHandler remotesOptionsHandler;
	public PopupsHelper popupHelper;
	public RelativeLayout tvFragmentContainer;
	public RelativeLayout gridFragmentContainer;
	protected RelativeLayout linearLayCommandsRight;
	public DotsViewPagerLayout pageViewDotsLayout;
	public ViewPager viewPager;
	public LayoutInflater inflater;
	View addLayerLayout;
	View addContainer;
	FloatingActionButton addMacro;
	FloatingActionButton addChannel;
	FloatingActionButton addTask;
	FloatingActionButton addButton;
	MaterialButton addTaskLabel;
	MaterialButton addMacroLabel;
	MaterialButton addChannelLabel;
	MaterialButton addLabel;
	/**
	 * True while the floating add menu is open. expandAddOptions flips it, and the addButton
	 * handler reads it to choose between opening the add screen and expanding the menu.
	 */
	boolean isAddExpanded;

	/**
	 * Time in milliseconds when the location permission request started.
	 * onRequestPermissionsResult treats a denial that arrives less than 300 ms later as refused
	 * without a dialog.
	 */
	long requestPermissionStart = 0;
	/**
	 * Id and path name of the loaded remote. loadRemote sets them outside widget and chathead
	 * editing. The path is also stored as the last used remote preference, which getCurrentRemote
	 * and prepBlaster read back.
	 */
	String currentRemoteId;
	String currentRemotePath = "";
	public Remote currentRemote = null;

	/**
	 * Number pad buttons. Outside editing, onClick sends their tagged command at once. The 9 is
	 * only the initial capacity.
	 */
	protected ArrayList<MaterialButton> numberButtons = new ArrayList<MaterialButton>(9);
	/**
	 * Remotes filled in by retrieveAllRemotes. chooseFctForRemote scans this list to build the
	 * exclusion string, and the testing next button stores its size.
	 */
	ArrayList<Remote> remotesList = new ArrayList<Remote>();
	private ArrayList<Task> tasksList = new ArrayList<Task>();

	/**
	 * Mode flags. editingChathead and isEditingWidget narrow isEditing, which puts the screen into
	 * layout editing. isRecording sends taps on unassigned buttons to recordButton instead of the
	 * import flow.
	 */
	public boolean editingChathead = false;
	public int sliderPOS = SLIDER_DOWN;
	boolean isCustom = false;
	/**
	 * Set by dispatchTouchEvent on down or move and cleared on up or cancel. The repeat loops in
	 * startPressing keep sending only while it is true.
	 */
	boolean isTouchingActivity = false;
	/**
	 * Ensures loadRemote shows the custom remote hint at most once per activity instance.
	 */
	boolean showed = false;
	public boolean isEditing = false;
	public boolean isEditingWidget = false;
	/**
	 * Home-screen widget being edited, 0 when none. It is the key under which the widget's
	 * hide_unset_buttons setting is read and written.
	 */
	int appWidgetId = 0;
	public boolean isRecording = false;
	/**
	 * Loaded from the unnasigned_clickable preference in onResume. When it is true, makeDisabled
	 * leaves unassigned buttons enabled.
	 */
	boolean unnasignedButtonsClickable = true;
	/**
	 * Display density, used to turn dp into pixels. For example, 20 * dpi gives 60 px at density
	 * 3.
	 */
	public float dpi = 1;
	/**
	 * One-based page number, kept in step by the page change listener in setPanels.
	 */
	public int currentPage = 1;
	/**
	 * Current edit selection, shared by tap handlers, popups and onActivityResult: the tapped
	 * view, the grid fragment that holds it and the Element it shows. Import results are written
	 * into selectedFunction when it is set.
	 */
	public View selectedButton = null;
	public FragmentButtonGrid selectedGrid = null;
	public Element selectedFunction = null;
	public RelativeLayout navigationLayout = null;
	/**
	 * Counter for showAdIfNeeded. Because it starts at 2, the first interstitial appears on the
	 * fifth sent command, when the count reaches 7.
	 */
	private int codesSent = 2;
	/**
	 * Exit popup fetched from the server and the runnable that shows it. Both stay null while no
	 * popup is pending.
	 */
	private ExitPopup exitPopup;
	private Runnable exitPopupShower = null;
	/**
	 * Background colours for the add-task and add-macro floating buttons and their labels.
	 */
	int taskColor = Color.parseColor("#C43643");
	int macroColor = Color.parseColor("#6CA651");

	/**
	 * Guards rightPanelLoaded so the function passed in the intent is added to the panel only
	 * once.
	 */
	boolean alreadyAssigned = false;
	boolean wasFromTesting = false;
	/**
	 * Remote on which onRemoteLoaded last ran its blaster checks. It is compared by identity, so
	 * the checks run once per loaded Remote object.
	 */
	private Remote authLoadedRemote = null;

	/**
	 * Picks the mode from the intent and builds the screen. With no default remote, the user is
	 * sent to StartActivity. Views are inflated before the helpers, the blaster is chosen before
	 * the remote loads, and both edit bars exist before loadRemote colours and fills the screen.
	 */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Start timestamp read by MaterialDrawable, set before any view is inflated.
		MaterialDrawable.startDraw = System.currentTimeMillis();
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Lets the layout draw under a translucent status bar. loadRemote later picks the status
		// bar colour.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		// With no default remote there is nothing to show, and the final get(0) fallback in
		// getCurrentRemote would fail, so setup hands over to StartActivity and stops here.
		List<Remote> list = RemoteManager.getRemotesByKind("default");
		if (list.size() == 0) {
			startActivity(new Intent(this, StartActivity.class));

			finish();
			return;
		}
		// Copies the testing flag saved by onSaveInstanceState back into the intent, so
		// handleRemoteTesting still sees it after the activity is recreated.
		if (savedInstanceState != null && savedInstanceState.containsKey("testing")) {
			getIntent().putExtra("testing", savedInstanceState.getBoolean("testing", false));
		}
		// The chathead and widget extras set the editing flags early, before setContentView and
		// initHelpers run. Further down they are set again together with the remote to load.
		if (this.getIntent().getBooleanExtra("chathead", false)) {
			this.editingChathead = true;
			this.isEditing = true;
		}

		if (this.getIntent().getIntExtra("appWidgetId", 0) != 0) {
			this.appWidgetId = this.getIntent().getIntExtra("appWidgetId", 0);
			this.isEditingWidget = true;
			this.isEditing = true;
		}

		// Registered here and unregistered in onDestroy, so the @Subscribe handlers get firmware
		// and connection events only while this activity exists.
		OttoBus.register(this);

		// Inflates the drawer layout and the action bar. The findViewById calls in initButtons and
		// later steps depend on it.
		setContentView();
		initHelpers();
		
		
		// These extras overwrite the isEditing value set above. The edit flag therefore comes from
		// the edit extra until the widget and chathead checks below set it again.
		isEditing = getIntent().getBooleanExtra("edit", false);
		isRecording = getIntent().getBooleanExtra("record", false);

		// Picks the blaster once per intent. The id stays in the extras for recordButton,
		// goToRecordHelp and the import flow.
		if(!this.getIntent().hasExtra("blaster_id")){
			this.getIntent().putExtra("blaster_id", prepBlaster());	
		}
		
		this.dpi = this.getResources().getDisplayMetrics().density;
		this.inflater = this.getLayoutInflater();

		// These layouts are inflated without a parent. RemoteAdapterWidget later attaches the
		// right-side layout as its only page.
		this.linearLayCommandsRight = (RelativeLayout) this.getLayoutInflater().inflate(R.layout.right_side_remote, null);
		this.tvFragmentContainer = (RelativeLayout) this.getLayoutInflater().inflate(R.layout.tv_fragment, null);
		this.gridFragmentContainer = (RelativeLayout) this.getLayoutInflater().inflate(R.layout.grid_fragment, null);

		// On phones the right-side scroll view gets 20 dp of extra top padding, scaled by dpi.
		if (!isTablet()) {
			ScrollView sv = (ScrollView) linearLayCommandsRight.findViewById(R.id.scrollView);
			sv.setPadding(sv.getPaddingLeft(), (int) (20 * dpi), sv.getPaddingRight(), sv.getPaddingBottom());
		}
		initButtons();

		// Widget, new-widget and chathead modes load a specific remote through setCurrentRemote,
		// which also calls loadRemote.
		if (this.getIntent().getIntExtra("appWidgetId", 0) != 0) {
			this.appWidgetId = this.getIntent().getIntExtra("appWidgetId", 0);
			this.isEditingWidget = true;
			this.isEditing = true;
			setCurrentRemote((Remote) this.getIntent().getSerializableExtra("remote"));
		}
		if (this.getIntent().getBooleanExtra("editNewWidget", false)) {
			this.isEditingWidget = true;
			this.isEditing = true;
			setCurrentRemote((Remote) this.getIntent().getSerializableExtra("remote"));
		}
		if (this.getIntent().getBooleanExtra("chathead", false)) {
			this.editingChathead = true;
			this.isEditing = true;
			setCurrentRemote(RemoteManager.getRemotesByKind("chathead").get(0));
		}
		// Creates the pager adapter now. loadRemote below replaces it once the remote has been
		// chosen.
		setPanels();

		if(isEditing){
			showHelpButton("screen_remote_edit");
		}else{
			showHelpButton("screen_main_remote");
		}

		this.handleRemoteTesting();

		// The task service starts on every creation. The chathead service starts only when the
		// floating_remote preference is "true".
		startChatHead();
		startService(new Intent(this, TaskerService.class));

		if(!IRFactory.hasAnyMoteHome()){
			popupsHandler.hintGooglePlayReview();
		}

		preparePopupAskReview();
		this.updateActiveSubscription();
		
		if (this.isDemo()&&!proWithAds()) {
			checkIfActuallyPro();
		}

		handleDontKeepActivities();

		handleNotLearningActionBar();
		
		// Starts the notification service when the small notification preference equals NOTIF_ON.
		if (retrieveStringFromPreff(NotificationEditorActivity.NOTIFICATION_SMALL_STATE).equals(NotificationEditorActivity.NOTIF_ON)) {
			Intent intent = new Intent(this, NotificationService.class);
			this.startService(intent);
		}


		// Both edit bars are built before loadRemote. Both do nothing unless isEditing is set.
		handleDefaultEditActionBar();
		handleButtonEditActionBar();
		
		if(this.isRecording){
			this.startRecordingMode();
		}
		
		// setNumbers, called from loadRemote below, sets these visibilities again from the
		// remote's hasNumbers.
		if(isEditing){
			this.findViewById(R.id.numbersTxtSlider).setVisibility(View.GONE);
			this.findViewById(R.id.numberSlider).setVisibility(View.GONE);
		}
		loadRemote();
		
		// OPEN_NAV_FLAG in the intent opens the navigation drawer right after the remote is shown.
		if(this.getIntent().getStringExtra(StartActivity.OPEN_NAV_FLAG)!=null){
			navDrawerFragment.openCloseNavigationDrawer();
		}else{
			Logger.d("OPEN NAV NULL");
		}
		// Analytics failures, including a null field on the remote, are ignored so they cannot
		// stop startup.
		if (isEditing) {
			try {
				Analytics.sendUserEvent("navigation","edit_remote","visit",currentRemote.getKind(),currentRemote.getOriginal_remote_id(),currentRemote.getName(),"");
			}catch (Exception ex) {}
		}
		Utils.postInstalledApps();
		handleAddButtons();
	}

	/**
	 * Asks the server for an exit popup, sending email, udid, platform and the app version code.
	 * Any failure, including a missing package info, is swallowed so the remote still loads.
	 * onError prints the stack trace only when Debug is on.
	 */
	private void preparePopupAskReview() {
		try {

			HashMap<String, String> params = new HashMap<String, String>();
			params.put("email", ApplicationContext.getEmail(this));
			params.put("udid", ApplicationContext.rawGetUDID());
			params.put("platform", "android");
			params.put("app_ver", ""+this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionCode);

			ApiConnect.retrieveAndParse(Globals.EXIT_APP_POPUP, params, new TypeReference<ExitPopup>() {
			}, new ApiCallback<ExitPopup>() {

				@Override
				public void onError(GeneralException ex) {
					if (Debug.isOn()) {
						ex.printStackTrace();
					}
				}

				@Override
				public void onSuccess(ExitPopup pop) {
					// A blank id means the server offers no popup.
					if (pop.id == null || pop.id.trim().length() == 0) {
						exitPopup = null;
						Debug.d("exit popup invalid, ignoring");
						return;
					}

					// skip popups that were already shown
					if (retrieveStringFromPreff("exit_popup_shown_id_" + pop.id, "false").equals("false")) {
						exitPopup = pop;
						Analytics.sendUserEvent("exit_popup", "downloaded", "id_" + exitPopup.id);

						// The popup appears 5 seconds later on handler h. onClick removes and
						// reposts this runnable each time it runs, so the popup only shows after a
						// 5-second pause in clicks.
						exitPopupShower = new Runnable() {
							@Override
							public void run() {
								showExitPopup();
							}
						};

						h.postDelayed(exitPopupShower, 5000);
					} else {
						exitPopup = null;
					}

				}
			});
		}catch (Exception ex) {}
	}

	/**
	 * Builds the floating add menu as an extra content layer, only when the
	 * settings_add_button_in_settings preference is anything other than "true". That preference
	 * defaults to "true". Each floating button collapses the menu, opens its screen and toggles
	 * the navigation drawer 500 ms later.
	 */
	private void handleAddButtons() {
		if(!retrieveStringFromPreff("settings_add_button_in_settings", "true").equals("true")) {
			addContainer = inflater.inflate(R.layout.remote_add_buttons, null);
			addContentView(addContainer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			addChannelLabel = (MaterialButton) addContainer.findViewById(R.id.label_addChannel);
			addLabel = (MaterialButton) addContainer.findViewById(R.id.label_addButton);
			addMacro = (FloatingActionButton) addContainer.findViewById(R.id.addMacro);
			addMacroLabel = (MaterialButton) addContainer.findViewById(R.id.label_addMacro);
			addChannel = (FloatingActionButton) addContainer.findViewById(R.id.addChannel);
			addTask = (FloatingActionButton) addContainer.findViewById(R.id.addTask);
			addTaskLabel = (MaterialButton) addContainer.findViewById(R.id.label_addTask);
			addButton = (FloatingActionButton) addContainer.findViewById(R.id.addButton);
			addLayerLayout = addContainer.findViewById(R.id.add_trasparent_layout);
			// From here on, addContainer is the inner container view, not the inflated root that
			// was added to the window. onDrawerSlide fades this inner view.
			addContainer = addContainer.findViewById(R.id.addContainer);
			addTaskLabel.setCornerRadius(ApplicationContext.toPx(4));
			addMacroLabel.setCornerRadius(ApplicationContext.toPx(4));
			addLabel.setCornerRadius(ApplicationContext.toPx(4));
			addChannelLabel.setCornerRadius(ApplicationContext.toPx(4));
			addLayerLayout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					expandAddOptions();
				}
			});
			addLabel.setTypeface(FONT_REGULAR);
			addMacroLabel.setTypeface(FONT_REGULAR);
			addTaskLabel.setTypeface(FONT_REGULAR);
			addChannelLabel.setTypeface(FONT_REGULAR);
			addTaskLabel.setBackgroundColor(taskColor);
			addMacroLabel.setBackgroundColor(macroColor);
			addTask.setBackgroundColor(taskColor);
			addChannelLabel.setBackgroundColor(Color.parseColor("#FFBB00"));
			// Starts hidden. onDrawerSlide shows it once the drawer offset reaches 0.1.
			addContainer.setVisibility(View.GONE);
			addChannel.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Channel creation first asks which remote to use. ChannelCreationActivity
					// starts only after that, with Globals.RESULT_ALLCODES as request code, so its
					// result goes through the import branch of onActivityResult.
					PopupsHelper.OnRemoteChannelSelected selectionList = new PopupsHelper.OnRemoteChannelSelected() {
						@Override
						public void selectRemote(String id) {
							Intent createChannel = new Intent(RemoteActivity.this, ChannelCreationActivity.class);
							createChannel.putExtra(ChannelCreationActivity.REMOTE_ID, id);
							startActivityForResult(createChannel,Globals.RESULT_ALLCODES);
							addChannel.postDelayed(new Runnable() {
								@Override
								public void run() {
									openCloseNavigationDrawer();
								}
							},500);
						}
						@Override
						public void cancel() {}
					};
					PopupsHelper.showPopupChooseRemoteForChannel(RemoteActivity.this, selectionList);
					expandAddOptions();
				}
			});
			addMacro.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					expandAddOptions();
					Intent macros = new Intent(RemoteActivity.this, MacroListActivity.class);
					macros.putExtra("create",true);
					startActivity(macros);
					addButton.postDelayed(new Runnable() {
						@Override
						public void run() {
							openCloseNavigationDrawer();
						}
					},500);
				}
			});
			addTask.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					expandAddOptions();
					Intent tasks = new Intent(RemoteActivity.this, AutomatedTasksListActivity.class);
					startActivity(tasks);
					addButton.postDelayed(new Runnable() {
						@Override
						public void run() {
							openCloseNavigationDrawer();
						}
					},500);
				}
			});
			addButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The first tap only expands the menu. A tap while it is expanded collapses it
					// and, after the button transition, opens the add-remote search, or the
					// upgrade screen in demo mode without proWithAds.
					if(isAddExpanded){
						expandAddOptions();
						startTransitionAnimation(addButton, ApplicationContext.getApplicationRecordButtonTheme().getButtonBgColor(), new Runnable() {
							@Override
							public void run() {
								if (isDemo()&&!proWithAds()) {
									showUpgradeScreen(Upgrade.ADD_REMOTE);
								} else {
									Intent addR = new Intent(RemoteActivity.this,Search.getIntentClass(RemoteActivity.this));
									startActivity(addR);
									addButton.postDelayed(new Runnable() {
										@Override
										public void run() {
											openCloseNavigationDrawer();
										}
									},500);
								}
							}
						});
					}else{
						expandAddOptions();
					}
				}
			});
			// Before Lollipop the floating buttons get negative right and bottom margins: 11 dp
			// for the add button, and 3 and 37 dp for the other three.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) addButton.getLayoutParams();
				params.setMargins(0, 0, -ApplicationContext.toPx(11), -ApplicationContext.toPx(11));
				addButton.setLayoutParams(params);

				params = (RelativeLayout.LayoutParams) addMacro.getLayoutParams();
				params.setMargins(0, 0, -ApplicationContext.toPx(3), -ApplicationContext.toPx(37));
				addMacro.setLayoutParams(params);

				params = (RelativeLayout.LayoutParams) addTask.getLayoutParams();
				params.setMargins(0, 0, -ApplicationContext.toPx(3), -ApplicationContext.toPx(37));
				addTask.setLayoutParams(params);

				params = (RelativeLayout.LayoutParams) addChannel.getLayoutParams();
				params.setMargins(0, 0, -ApplicationContext.toPx(3), -ApplicationContext.toPx(37));
				addChannel.setLayoutParams(params);
			}
		}
	}

	/**
	 * Fades the add menu with the drawer offset. Below 0.1 it is set GONE, so it takes no touches.
	 * Does nothing when handleAddButtons did not build the menu.
	 */
	public void onDrawerSlide(float alpha){
		if(addContainer!=null) {
			addContainer.setAlpha(alpha);
			if(alpha<0.1){
				addContainer.setVisibility(View.GONE);
			}else{
				addContainer.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Toggles the add menu. Expanding shows the channel option only when RemoteManager reports at
	 * least one remote with digits. Collapsing hides every option, the channel option included.
	 */
	void expandAddOptions() {
		if (!isAddExpanded) {
			isAddExpanded = true;
			addLayerLayout.setVisibility(View.VISIBLE);
			addLabel.setVisibility(View.VISIBLE);
			addMacro.setVisibility(View.VISIBLE);
			addMacroLabel.setVisibility(View.VISIBLE);
			addTask.setVisibility(View.VISIBLE);
			addTaskLabel.setVisibility(View.VISIBLE);
			if (RemoteManager.getRemotesWithDigits().size() > 0) {
				addChannel.setVisibility(View.VISIBLE);
				addChannelLabel.setVisibility(View.VISIBLE);
			}
		} else {
			isAddExpanded = false;
			addLayerLayout.setVisibility(View.GONE);
			addLabel.setVisibility(View.GONE);
			addMacro.setVisibility(View.GONE);
			addMacroLabel.setVisibility(View.GONE);
			addTask.setVisibility(View.GONE);
			addTaskLabel.setVisibility(View.GONE);
			addChannel.setVisibility(View.GONE);
			addChannelLabel.setVisibility(View.GONE);
		}
	}

	/**
	 * Chooses a blaster id from the last used remote. A non-blank MAC in the remote's IR config
	 * wins outright. Otherwise the blaster ids on the remote's items are tallied, and the most
	 * frequent one is used if it supports IR learning. If not, any blaster with learning is used,
	 * or "" when none fits. AnyMoteIR blasters met along the way get an authorization check, or a
	 * Bluetooth-off message when BLE is disabled.
	 */
	private String prepBlaster() {
		Remote rm = RemoteManager.getRemoteById(retrieveStringFromPreff(Globals.FAIRY_PREFF_LASTUSED_ID));
		// Any failure here, including a null remote or an unreadable configuration, falls through
		// to the item tally below.
		try {
			RemoteIrConfig config = RemoteIrConfig.fromJson(rm.getConfiguration());
			if (config.getMac() != null && config.getMac().trim().length()>0){
				if(IRFactory.getBlaster(config.getMac()) instanceof AnyMoteIR) {
					if (BleManager.isBleEnabled(this)) {
						AnyMoteIR anyMote = (AnyMoteIR) IRFactory.getBlaster(config.getMac());
						anyMote.checkAuthorization(new AnyMoteIrAuthListener(anyMote, this, h));
					}else{
						showPopupMessage(getString(R.string.bluetooth_off), getString(R.string.information), null);
					}
				}
				return config.getMac();
			}
		}catch (Exception ex){
		}

		String key = "";
		if(rm!=null && rm.getItems()!=null && rm.getItems().size()!=0) {
			HashMap<String, Integer> map = new HashMap<String, Integer>();
			for(Item itm: rm.getItems()){
				if(itm.getIr_blaster_id()!=null && itm.getIr_blaster_id().trim().length()!=0){
					Integer count = map.get(itm.getIr_blaster_id());

					// Each distinct blaster gets its authorization check only on its first
					// appearance.
					if(!map.containsKey(itm.getIr_blaster_id())) {
						if (IRFactory.getBlaster(itm.getIr_blaster_id()) instanceof AnyMoteIR) {
							if(BleManager.isBleEnabled(this)) {
								AnyMoteIR anyMote = (AnyMoteIR) IRFactory.getBlaster(itm.getIr_blaster_id());
								anyMote.checkAuthorization(new AnyMoteIrAuthListener(anyMote, this, h));
							}
							else{
								showPopupMessage(getString(R.string.bluetooth_off), getString(R.string.information), null);
							}
						}
					}

					
					// The first sighting stores 0 and each later one adds 1, so every value is the
					// occurrence count minus one, which keeps the ranking. Example: items on A, A,
					// B store A=1 and B=0, so A is picked.
					map.put(itm.getIr_blaster_id(), count != null? (count + 1): 0);
				}
			}
			try {
				// Ties go to whichever entry the HashMap iterates first. An empty map makes
				// Collections.max throw, and the catch passes control to the learning fallback
				// below.
				key = java.util.Collections.max(map.entrySet(), new Comparator<Map.Entry<String, Integer>>() {
					@Override
					public int compare(Map.Entry<String, Integer> o1, Map.Entry<String, Integer> o2) {
						return o1.getValue().compareTo(o2.getValue());
					}
				}).getKey();
				if (IRFactory.getBlaster(key).supportsIRLearning()) {
					return key;
				}
			}catch (Exception ex){}
			key = "";
			try {
				key = IRFactory.getAnyBlasterWithLearning().getId();
			}catch (Exception ex){}
		}

		return key;
	}

	/**
	 * Called after each command sent by a tap. An interstitial shows whenever the incremented
	 * counter is a multiple of 7: at 7, 14, 21 and so on.
	 */
	private void showAdIfNeeded(){
		codesSent++;
		if(codesSent%7 == 0){
			showInterstitialAd();
		}
	}
	
	/**
	 * Reads the system always_finish_activities setting. When it is 1, a warning is shown at most
	 * three times, counted in the dont_keep_activities_count preference, which is stored as a
	 * string.
	 */
	public void handleDontKeepActivities() {
		int alwaysfinish = android.provider.Settings.System.getInt(getContentResolver(), "always_finish_activities", 0);
		if (alwaysfinish == 1) {
			int countShown = Integer.parseInt(retrieveStringFromPreff("dont_keep_activities_count", "0"));
			if(countShown<3){
				putStringToPreff("dont_keep_activities_count", "" + (countShown + 1));
				showPopupMessage("Your phone's \"DON'T KEEP ACTIVITIES\" developer setting is enabled, and this will cause " + getString(R.string.app_name) + " to malfunction. \nPlease disable that checkbox, and restart this app.",
						getString(R.string.warning), null);
			}
		}
	}
	/**
	 * Adds the Item passed in the function extra to the current panel with a fresh random id. The
	 * extra is removed after reading, so a repeated call cannot add it twice.
	 */
	public void rightPanelLoaded() {
		if (!alreadyAssigned) {
			if (this.getIntent().getSerializableExtra("function") != null) {
				alreadyAssigned = true;
				Item mcr = (Item) this.getIntent().getSerializableExtra("function");
				this.getIntent().removeExtra("function");
				mcr.setId(Utils.randomId());

				addFunctionToCurrentRemotePanel(mcr);
			}
		}

		// Because the block above removes the function extra, this block only acts when
		// alreadyAssigned is already true and both a new function extra and assignNetworkComm are
		// present.
		if (this.getIntent().getSerializableExtra("assignNetworkComm") != null && this.getIntent().getSerializableExtra("function") != null) {
			Logger.d("ASSIGN NETWORK COMMAND");
			Item item = (Item) this.getIntent().getSerializableExtra("function");
			this.getIntent().removeExtra("function");
			item.setId(Utils.randomId());
			addFunctionToCurrentRemotePanel(item);
		}
	}
	
	/**
	 * Enters recording mode. From then on, unassigned taps go to recordButton, and the action bar
	 * shows the recording status bar.
	 */
	public void startRecordingMode(){
		isRecording = true;
		
		
		this.handleLearnActionBar();
	}

	/**
	 * Action bar outside recording: the help icon goes to onClick, which opens the gestures
	 * screens, and the status bar is hidden if it has been created.
	 */
	private void handleNotLearningActionBar(){
		actionBarHelp.setVisibility(View.VISIBLE);
		AppIcons.setIcon(actionBarHelp, "\uf140");
		actionBarHelp.setOnClickListener(this);
		if(wifiStatusBar!=null) {
			wifiStatusBar.setVisibility(View.GONE);
		}
	}
	/**
	 * Action bar for recording mode. It shows the status bar with a recording label, points help
	 * at goToRecordHelp, the menu icon at the drawer and the extra action at recordButton. The
	 * empty status listener replaces any earlier one that would show a connection message.
	 */
	private void handleLearnActionBar(){
		this.initWifiStatusBar();
		this.wifiStatusBar.setVisibility(View.VISIBLE);
		statusText.setText("RECORDING MODE");
		this.statusIcon.setImageResource(R.drawable.button_icon_record);
		this.statusMore.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				
			} 
		});
		actionBarHelp.setVisibility(View.VISIBLE);
		AppIcons.setIcon(actionBarHelp, "\uf11e");
		actionBarHelp.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				goToRecordHelp();
			}
		});
		
		AppIcons.setIcon(actionBarMenuIcon, "\uf12e");
		actionBarMenuIcon.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				openCloseNavigationDrawer();
			}
		});
		
		actionbarMore.setVisibility(View.VISIBLE);
		AppIcons.setIcon(actionbarMore, "\uf143");
		actionbarMore.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				recordButton();
			}
		});
	}

	private void goToRecordHelp() {
		if(IRFactory.getBlaster(getIntent().getStringExtra("blaster_id")).getType().equals("type_anymote")){
			
		}
	}
	/**
	 * Acts only while recording. It restores the normal action bar, which leaves the status bar
	 * hidden.
	 */
	public void stopRecordingMode(){
		if(isRecording){
			isRecording = false;
			this.wifiStatusBar.setVisibility(View.VISIBLE);
			this.actionbarMore.setVisibility(View.GONE);
			this.handleNotLearningActionBar();
		}
		
	}

	/**
	 * Saves layout edits of an ordinary remote whenever the screen leaves the foreground. Widget
	 * and chathead edits are saved in onDestroy and saveWidgetButtons instead.
	 */
	@Override
	protected void onPause() {
		if (this.currentRemote != null) {
			if(this.isEditing && !this.isEditingWidget && !this.editingChathead){
				saveRemote(currentRemote);
			}			
		}
		super.onPause();
	}

	/**
	 * Shows a full-screen tutorial image once, on phones while editing. The shown_grid_edit_hint
	 * preference is set before the image is shown, so it never returns. A tap fades the image out
	 * over 350 ms and removes it when the animation ends.
	 */
	public void showGridEditHelp(){
		if(isEditing && !isTablet()){
			if(!this.retrieveStringFromPreff("shown_grid_edit_hint").equals("true")){
				this.putStringToPreff("shown_grid_edit_hint", "true");
				final RelativeLayout rl = (RelativeLayout)findViewById(R.id.parent);
				final ImageView img = new ImageView(this);
				img.setBackgroundResource(R.drawable.new_edit_tutorial);
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
				rl.addView(img, lp);
				img.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						AlphaAnimation alpha = new AlphaAnimation(1f, 0f);
						alpha.setDuration(350);
						alpha.setInterpolator(new AccelerateDecelerateInterpolator());
						alpha.setAnimationListener(new Animation.AnimationListener() {
							
							@Override
							public void onAnimationStart(Animation animation) {
							}
							
							@Override
							public void onAnimationRepeat(Animation animation) {
							}
							
							@Override
							public void onAnimationEnd(Animation animation) {
								rl.removeView(img);
							}
						});
						img.startAnimation(alpha);
					}
				});
			}
		}
	}
	

	/**
	 * Looks up the main layout's views and themes the testing bar. linearLayCommandsRight must
	 * already be inflated, because its inner layout replaces it here. The offscreen limit keeps up
	 * to 8 pages alive on each side of the current one.
	 */
	public void initButtons() {
        this.linearLayCommandsRight = (RelativeLayout)linearLayCommandsRight.findViewById(R.id.linearLayCommandsRight);    
		this.viewPager = (ViewPager) findViewById(R.id.viewPager);
		viewPager.setOffscreenPageLimit(8);
		numberSlider = (ImageButton) findViewById(R.id.numberSlider);
		numbersLayout = (LinearLayout) findViewById(R.id.numbersLayout);
		swipeLayout = (LinearLayout) findViewById(R.id.swipe);
		parent = (RelativeLayout) findViewById(R.id.parent);
		numberShader = findViewById(R.id.numberShader);

		coverRemote = findViewById(R.id.cover_remote);
		coverRemote.setOnClickListener(null);
		saveDeviceBar = findViewById(R.id.saveDeviceBar);
		saveDeviceBar.setBackgroundColor(ApplicationContext.getApplicationTheme().getScreenBgColor());
		next = (MaterialButton)this.findViewById(R.id.testNextDevice);
		keep = (MaterialButton)this.findViewById(R.id.testKeepDevice);
		keep.setTheme(ApplicationContext.getApplicationExecGreen());
		next.setTheme(ApplicationContext.getApplicationRecordButtonTheme());
		numberSlider.setOnClickListener(this);
		findViewById(R.id.numbersTxtSlider).setOnClickListener(this);
		this.findViewById(R.id.backgroundHolder).setBackgroundColor(ApplicationContext.getApplicationTheme().getScreenBgColor());
	}

	/**
	 * Creates the helpers that the click handlers and popups use. It must run before
	 * handleRemoteTesting and any popup.
	 */
	private void initHelpers() {
		uiHelper = RemoteMainUI.get(this);
		popupsHandler = PopupsHandler.get(this);
		commandManager = new CommandManager(this);
		remotesOptionsHandler = new RemotesOtherOptionsHandler(this);
		popupHelper = PopupsHelper.get(this);
	}

	public void goToSettings() {
		Intent settingsScreen = new Intent(this, Settings.getIntentClass(this));
		startActivity(settingsScreen);
	}
	
	/**
	 * Installs the page adapter and its page listener. The dots indicator is set up only on phones
	 * and only once, sized to the page count at that moment.
	 */
	public void setPanels() {
		if (isEditingWidget){
			adapter = new RemoteAdapterWidget();
		} else {
			adapter = new RemoteAdapterAdvanced();
		}

		findViewById(R.id.numbersTxtSlider);
		if (!isTablet()&&pageViewDotsLayout==null) {
			pageViewDotsLayout = (DotsViewPagerLayout) findViewById(R.id.dots_layout);
			int size = adapter.getCount();
			pageViewDotsLayout.setDotsSize(size);
			pageViewDotsLayout.setCurrentPage(0, pageViewDotsLayout);
			Logger.d("#DOTS INIT LAYOUT");
		}
		this.viewPager.setAdapter(adapter);
		this.viewPager.setCurrentItem(0);
		// Keeps selectedGrid on the visible page, so additions and swaps go to it. Widget mode
		// always uses gridFragment. currentPage is the position plus one.
		this.viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				if (adapter instanceof RemoteAdapterAdvanced) {
					selectedGrid = ((RemoteAdapterAdvanced) adapter).fragments.get(position);
				} else {
					selectedGrid = gridFragment;
				}

				currentPage = position + 1;
				if (pageViewDotsLayout != null) {
					pageViewDotsLayout.setCurrentPage(position, pageViewDotsLayout);
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

			@Override
			public void onPageScrollStateChanged(int state) {}
		});


		if (adapter instanceof RemoteAdapterAdvanced) {
			showGridEditHelp();
		}

	}

	/**
	 * Inflates the drawer layout, then wires the action bar, the drawer slide callback, the bottom
	 * shadows and the banner ad. It calls getCurrentRemote for the title, so the last used remote
	 * or the first default remote must exist at this point.
	 */
	public void setContentView() {
        this.setHasActionBar(true);
		this.inflater = LayoutInflater.from(this);
		this.setContentView(R.layout.main_remote_drawer);
        this.remoteContent = (View)findViewById(R.id.drawer_layout);
        this.navigationLayout = (RelativeLayout)remoteContent.findViewById(R.id.navigation_fragment_layout);
        this.navDrawerFragment = (FragmentNavigationDrawer)getFragmentManager().findFragmentById(R.id.nav_fragment);
		this.drawerLayout = (DrawerLayout)remoteContent.findViewById(R.id.drawer_layout);
		this.remoteBackgroundHolder = remoteContent.findViewById(R.id.backgroundHolder);
		anyMoteConnectionView = (AnyMoteConnectionView) remoteContent.findViewById(R.id.anymote_connecting_indicator);
		
		this.enableActionBarSimple(getCurrentRemote().getName());
		this.changeActionBarMenuType(ACTION_BAR.MENU);
		this.addActionBarListeners();
		drawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) {
				RemoteActivity.this.onDrawerSlide(slideOffset);
			}

			@Override
			public void onDrawerOpened(View drawerView) {

			}

			@Override
			public void onDrawerStateChanged(int newState) {

			}

			@Override
			public void onDrawerClosed(View drawerView) {

			}
		});
		drawShadowBottom();

		this.loadAd("banner_activity_remote", R.id.adBannerBottom);
	}
	
	public void addActionBarListeners(){
		this.actionBarMenuIcon.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				navDrawerFragment.openCloseNavigationDrawer();
			}
		});

	}

	public void startChatHead() {
		String fairy_preff_if_chathead = this.retrieveStringFromPreff("floating_remote", "false");
		if (fairy_preff_if_chathead.equals("true")) {
			this.startService(new Intent(this, ChatHeadService.class));
		}
	}

	/**
	 * Only the testing flag survives recreation. onCreate and onRestoreInstanceState put it back
	 * into the intent.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putBoolean("testing", this.getIntent().getBooleanExtra("testing", false));
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		getIntent().putExtra("testing", savedInstanceState.getBoolean("testing", false));
	}

	String testingBrandOrigin;

	/**
	 * In testing mode, shows the save bar, the testing help button and a menu icon that acts as
	 * back. Otherwise it picks the help screen by remote kind and makes the save bar INVISIBLE, so
	 * the bar still takes its space.
	 */
	public void handleRemoteTesting() {
		if (getIntent().getBooleanExtra("testing", false)) {
			showHelpButton("screen_remote_testing");

			this.testingBrandOrigin = getIntent().getStringExtra("testingBrand");
			boolean showReport = getIntent().getBooleanExtra("showReport", false);
			Debug.d("SHOW REPORT REMOTE ACT " + showReport);
			// With showReport, or when remotesNo is 1 (also its default), the next button becomes
			// the report button. The next handler tells the two cases apart by comparing its text
			// with the report string.
			if (showReport || getIntent().getIntExtra("remotesNo", 1) == 1) {
				this.saveDeviceBar = (View) findViewById(R.id.saveDeviceBar);
				((MaterialButton)this.saveDeviceBar.findViewById(R.id.testNextDevice)).setText(getString(R.string.report)); 
				((TextView) this.saveDeviceBar.findViewById(R.id.testTxt1)).setText(getString(R.string.test_keep_report));
			}
			saveDeviceBar.setVisibility(View.VISIBLE);
			this.wasFromTesting = true;
            AppIcons.setIcon(actionBarMenuIcon, "\uf128");
			actionBarMenuIcon.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					onBackPressed();
				}
			});
		} else {
			decideHelpButton();
			saveDeviceBar.setVisibility(View.INVISIBLE);
		}
		// Keep clears the testing extra, so onBackPressed no longer deletes the remote, then asks
		// for a model name.
		keep.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				getIntent().putExtra("testing", false);
				setResult(204);

				popupsHandler.promptForModelName2(getIntent().getStringExtra("declared"));
			}
		});
		next.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// A case-insensitive text match chooses between reporting and discarding.
				// Discarding deletes the tested remote, stores the list size, sets the result and
				// finishes.
				if(next.getText().toString().trim().toLowerCase().equals(getString(R.string.report).toLowerCase().trim())){
					popupHelper.showReportPopup(RemoteActivity.this, testingBrandOrigin);
				}else{
					RemoteManager.deleteRemote(currentRemote);
					RemoteActivity.this.putIntToPreff(Globals.FAIRY_NO_REMOTES, remotesList.size());
					RemoteActivity.this.setResult(203);
					RemoteActivity.this.finish();
				}
			}
		});
	}

	/**
	 * Unregisters from the bus first. A widget being edited is saved and refreshed, and a chathead
	 * remote is saved and its service restarted so it reloads. Errors while releasing IR resources
	 * are ignored, so teardown always reaches super.onDestroy.
	 */
	@Override
	protected void onDestroy() {
		OttoBus.unregister(this);
		
		if (this.isEditingWidget) {
			this.saveWidgetButtons();
			Analytics.sendUserEvent("config","widget","saved","","",getCurrentRemote().getName(),"");
		}
		if (this.editingChathead) {
			this.saveRemote(this.getCurrentRemote());
			this.stopService(new Intent(this, ChatHeadService.class));
			this.startService(new Intent(this, ChatHeadService.class));
		}
		try{
			this.commandManager.releaseIrResources();
		}catch(Exception ex){}
		
		super.onDestroy();
	}

	/**
	 * Runs each time the screen returns. It resets the command settings, re-reads the
	 * unassigned-clickable preference and the last used path, and forwards onResume to the drawer
	 * fragment.
	 */
	@Override
	public void onResume() {
		super.onResume();
		this.commandManager.resetSettings();
		this.unnasignedButtonsClickable = this.retrieveStringFromPreff("unnasigned_clickable", "false").equals("true");
		currentRemotePath = retrieveStringFromPreff(Globals.FAIRY_PREFF_LASTUSED_ID);
		
		navDrawerFragment.onResume();
	}

	/**
	 * Logs long strings in 3000-character chunks, recursing on the rest. Example: 7000 characters
	 * are logged as 3000, 3000 and 1000.
	 */
	private void longLog(String str) {
		if (str.length() > 3000) {
			Logger.e("#log", str.substring(0, 3000));
			longLog(str.substring(3000));
		} else
			Logger.e("#log", str);
	}

	/**
	 * Applies getCurrentRemote to the screen. It sets the static CodeProcessor encryption key,
	 * records the remote as last used (except for widgets and chatheads), rebuilds the pager
	 * adapter and the right-side grid, and updates the number slider. It then colours the bars
	 * from the remote's theme and finally runs onRemoteLoaded. setCurrentRemote calls it again,
	 * and so does onActivityResult in widget mode.
	 */
	public void loadRemote() {
		CodeProcessor.encKey = this.getCurrentRemote().getEncryption_key();
		if (!isEditingWidget && !editingChathead) {
			this.currentRemoteId = this.getCurrentRemote().getId();
			currentRemotePath = this.getCurrentRemote().getPathName();
			// Written asynchronously. getCurrentRemote and prepBlaster read this key back on the
			// next start.
			putStringToPreffAsync(Globals.FAIRY_PREFF_LASTUSED_ID, currentRemotePath);
		}

		if (isEditingWidget){
			adapter = new RemoteAdapterWidget();
		} else {
			adapter = new RemoteAdapterAdvanced();
		}

		this.viewPager.setAdapter(adapter);
		viewPager.setCurrentItem(0);
		this.adapter.notifyDataSetChanged();

		if (this.retrieveStringFromPreff(Globals.FAIRY_PREFF_CUSTOM_SHOWAGAIN).equals("true") && !showed) {
			if (this.getCurrentRemote().getType().equals(Remote.Type.custom)) {
				
				hintHelper.showHint(getString(R.string.hint_title), getString(R.string.custom_help), null, R.drawable.action_bar_help, HintHelper.HINT_SMARTREM_GENERAL);
				showed = true;
			}
		}
		this.constructRemote();
		setNumbers();

		TextView tv = (TextView) findViewById(R.id.remoteId);
		if (this.isEditing) {
			tv.setVisibility(View.VISIBLE);
			tv.setText(this.getCurrentRemote().getId());
		} else {
			tv.setVisibility(View.GONE);
		}

		if (adapter instanceof RemoteAdapterAdvanced) {
			if(!this.getCurrentRemote().isIs_tv()) {
				showGridEditHelp();
			}
		}

		this.remoteBackgroundHolder.setBackgroundColor(this.getCurrentRemote().getColor_theme().getScreenBgColorInt());
		this.actionBar.setBackgroundColor(this.getCurrentRemote().getColor_theme().getActionBarBgColorInt());
		this.actionBarTitle.setTextColor(this.getCurrentRemote().getColor_theme().getActionBarTextColorInt());
		this.actionBarMenuIcon.setTextColor(this.getCurrentRemote().getColor_theme().getActionBarTextColorInt());
		
		// If lightening the action bar colour by 20 gives pure white, the status bar uses the
		// screen background darkened by 10. Otherwise it uses the action bar colour darkened by
		// 20.
		if(UiUtils.lightenColor(getCurrentRemote().getColor_theme().getActionBarBgColorInt(),20)==Color.WHITE){
			setStatusBarColor(UiUtils.darkenColor(getCurrentRemote().getColor_theme().getScreenBgColorInt(),10));
		}else{
			setStatusBarColor(UiUtils.darkenColor(getCurrentRemote().getColor_theme().getActionBarBgColorInt(),20));
		}



		onRemoteLoaded();
	}

	/**
	 * Runs blaster checks once per Remote object, compared by identity with authLoadedRemote. On
	 * Lollipop and later, a remote with an AnyMoteIR blaster only triggers the coarse location
	 * request. In the other case each AnyMoteIR gets an authorization check. The connection
	 * indicator is shown only when such a blaster is present.
	 */
	public void onRemoteLoaded(){
		if (currentRemote!=null) {
			if(this.currentRemote==authLoadedRemote) {
				Debug.e("#step", "11");
			}else{
				Debug.e("#step", "12");
				authLoadedRemote = this.getCurrentRemote();
				Set<IRCommunication> irBlasters = authLoadedRemote.getContainedBlasters();

				boolean foundAnyMote = false;
				for (IRCommunication com1: irBlasters){
					if(com1 instanceof AnyMoteIR){
						foundAnyMote = true;
					}
				}
				Debug.e("#step", "found anymote: "+ foundAnyMote+", in remote: "+ authLoadedRemote.getName());
				if(foundAnyMote && Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
					if(!Utils.isLocationEnabled()){
						
					}

					if(!Utils.hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION)){
						handleLocationPermission();
					}
				}else{
					for (IRCommunication com1: irBlasters){
						if(com1 instanceof AnyMoteIR){
							foundAnyMote = true;
							AnyMoteIR anyMote = (AnyMoteIR)com1;
							anyMote.checkAuthorization(new AnyMoteIrAuthListener(anyMote,RemoteActivity.this,h));
						}
					}
				}
				if(!foundAnyMote) {
					anyMoteConnectionView.setVisibility(View.GONE);
				}else{
					anyMoteConnectionView.setVisibility(View.VISIBLE);
				}
			}

		}
	}

	/**
	 * Shows the rationale popup first when the platform asks for one. Either way, the request time
	 * is stored for the quick-denial check.
	 */
	public void handleLocationPermission(){
		if (!Utils.hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION)) {
			if (ActivityCompat.shouldShowRequestPermissionRationale( this,Manifest.permission.ACCESS_COARSE_LOCATION)) {
				showPopupMessage(getString(R.string.ask_permission_location),"Information",new ConfirmPopupInterface() {
					@Override
					public void ok() {
						requestPermissionStart = System.currentTimeMillis();
						Utils.requestPermission(RemoteActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION);
					}
				},"Allow");
			}else{
				requestPermissionStart = System.currentTimeMillis();
				Utils.requestPermission(RemoteActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION);
			}
		}
	}


	/**
	 * Handles only request code 13. A grant just logs, and any denial finishes the activity. A
	 * denial less than 300 ms after the request counts as refused without a dialog; then the user
	 * is first offered the permission settings page. Example: a request at 1000 ms and a denial at
	 * 1150 ms differ by 150 ms, so the settings popup shows.
	 */
	@Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == 13) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				Debug.d("permission", "granted");
			} else {
				Debug.d("permission", "denied");
				if(System.currentTimeMillis()-requestPermissionStart<300) {
					Debug.d("permission", "detect auto denied");
					showPopupMessage(getString(R.string.ask_permission_location), "Information", new ConfirmPopupInterface() {
						@Override
						public void ok() {
							Utils.goToPermissionsPage(RemoteActivity.this);
							finish();
						}
					}, "Allow");
					return;
				}
				finish();
			}
		}
	}

	/**
	 * The number slider and its label are shown exactly when the current remote reports numbers.
	 */
	public void setNumbers() {
		if(!this.getCurrentRemote().hasNumbers()) {
				this.findViewById(R.id.numbersTxtSlider).setVisibility(View.GONE);
				this.findViewById(R.id.numberSlider).setVisibility(View.GONE);

		}else{
			this.findViewById(R.id.numbersTxtSlider).setVisibility(View.VISIBLE);
			this.findViewById(R.id.numberSlider).setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Rebuilds the right-side grid and then dismisses any loading indicator.
	 */
	public void constructRemote() {
		this.createRightSideRemote();
		dismissLoading();
	}

	/**
	 * Builds the per-button edit toolbar as a hidden layer over the action bar.
	 * rightButtonClickListener shows it when a cell is selected, and each tool acts on
	 * selectedButton or selectedFunction. Shape and swap panel are left out for widgets, and swap
	 * panel also for chatheads and tablets.
	 */
	private void handleButtonEditActionBar() {
		// Each call adds another bar. In onCreate, buttonEditOptions is still null, so the bar
		// exists only in editing.
		if (isEditing || buttonEditOptions != null) {
			LinearLayout topBar = new LinearLayout(this);
			buttonEditOptions = topBar;
			topBar.setVisibility(View.GONE);

			RelativeLayout actionBarContainer = ((RelativeLayout)actionBar);
			topBar.setBackgroundColor(ApplicationContext.getApplicationTheme().getActionBarBgColor());
			actionBarContainer.addView(topBar, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
			createButtonForEditToolbar(this, topBar, "\uf12d", "text").setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					popupHelper.popupRenameButton(selectedButton);
				}
			});
			createButtonForEditToolbar(this, topBar, "\uf13f", "icon",4).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					popupHelper.popupButtonIcon(selectedButton);
				}
			});
			createButtonForEditToolbar(this, topBar, "\uf117", "color").setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					popupHelper.showColorPickerPopup(selectedButton,ColorsDb.TYPE_BACKGROUND_COLOR);
				}
			});
			if(!isEditingWidget) {
				createButtonForEditToolbar(this, topBar, "\uf112", "shape",3).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						popupHelper.popupButtonShape(selectedButton);
					}
				});
				if(!editingChathead && !isTablet()){
					createButtonForEditToolbar(this,topBar,"\uf15a","swap panel").setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View view) {
							swapPanel();
						}
					});
				}
			}
			createButtonForEditToolbar(this, topBar, "\uf126", "re-assign").setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					// Cursor pads are reassigned one part at a time. Widget slots pass the
					// element's grid position, so the import result lands in the same cell.
					if(selectedFunction!=null && selectedFunction.getShape().equals(Element.Shape.cursor)){
						showCursorPadAssignPopup();
					}else
					if(isEditingWidget&&selectedFunction!=null){
						showImportPopupButton(false, selectedFunction.getX(),selectedFunction.getY());
					}
					else
					{
						showImportPopupButton(false);
					}
				}
			});
			

			createButtonForEditToolbar(this, topBar, "\uf10c", "delete").setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					// Deletion asks for confirmation first. Both dialog callbacks return false.
					showPopupOkCancel(getString(R.string.permanently_delete),getString(R.string.warning), new IDialogComm() {
						@Override
						public boolean ok() {
							deleteCurrentButton();
							return false;
						}
						
						@Override
						public boolean cancel() {
							return false;
						}
					}, false);
				}
			});
		}
	}
	/**
	 * Hides the selected view and removes its element from the remote. Outside widget editing it
	 * also unfades the grid, drops the view from the grid's list and content, redraws the grid
	 * lines and clears the grid selection.
	 */
	private void deleteCurrentButton() {
		if(selectedButton !=null){
			this.selectedButton.clearAnimation();
			this.selectedButton.setVisibility(View.GONE);
			if(isEditingWidget){
				popupHelper.deleteButtonFromRemote(selectedButton, getCurrentRemote());
			}else{
				this.popupHelper.deleteButtonFromRemote(selectedButton, getCurrentRemote());
				selectedGrid.setViewsFaded(false, selectedButton);

				selectedGrid.buttonList.remove(selectedButton);
				selectedGrid.content.removeView(selectedButton);
				selectedGrid.gridLines.invalidate();
				selectedGrid.deselectButton();

				
			}
		}
	}
	
	/**
	 * Moves the selected element to the next pager page, wrapping to the first. Remotes without
	 * the TV flag get an error popup instead. Example: with 2 pages and index 1 showing, 2 is past
	 * the last index 1, so the element goes to page 0.
	 */
	private void swapPanel() {
		if(!this.getCurrentRemote().isIs_tv()){
			this.showPopupMessage(getString(R.string.swap_panel_err), getString(R.string.error), null);
		}else{
			Element fct = this.selectedFunction;
			if(this.selectedButton!=null){
				this.selectedButton.setVisibility(View.GONE);
				this.currentRemote.removeElement(fct);
				selectedGrid.deselectButton();
				this.selectedButton = null;
				this.selectedFunction = null;
				Logger.e("#current", "panel1: tv - " + selectedGrid.isTv());
				int currentPos = viewPager.getCurrentItem();
				currentPos++;
				if(currentPos > adapter.getCount()-1){
					currentPos = 0;
				}
				// getItem returns the cached fragment for that position, creating it if needed.
				// The element is then added to that fragment's group through
				// addFunctionToCurrentRemotePanel.
				this.selectedGrid = (FragmentButtonGrid) ((RemoteAdapterAdvanced)adapter).getItem(currentPos);
				Logger.e("#current", "panel2: tv - " + selectedGrid.isTv());
				addFunctionToCurrentRemotePanel(fct);
			}
		}
	}

	/**
	 * Adds an equal-weight tool cell to container, with an icon above a small label, and returns
	 * it so the caller can attach a click listener. padRight is an optional right padding for the
	 * icon, in dp. The touch listener returns false, so the click still fires.
	 */
	public static View createButtonForEditToolbar(BaseActivity ctx,LinearLayout container, String iconId, String label, int... padRight) {
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -1);
		lp.weight = 1;
		TextView img = new TextView(ctx);
		img.setTextSize(18);
		img.setGravity(Gravity.CENTER);
		img.setTextColor(ApplicationContext.getApplicationTheme().getActionBarTextColor());
		if(padRight.length>0) {
			img.setPadding(0, 0, ApplicationContext.toPx(padRight[0]), 0);
		}
        AppIcons.setIcon(img, iconId);

		TextView text = new TextView(ctx);
		text.setTypeface(FONT_CONDENSED);
		text.setText(label);
		text.setTextColor(Color.DKGRAY);
		text.setTextSize(10);
		LinearLayout ll = new LinearLayout(ctx);
		ll.setGravity(Gravity.CENTER_HORIZONTAL);
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.setPadding(0, ApplicationContext.toPx(6), 0, 0);
		final MaterialDrawable bg = new MaterialDrawable(ctx, "rt");

		ll.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				bg.setTouchPoint((int) event.getX(), (int) event.getY());
				return false;
			}
		});
		ctx.putDrawableRippleOnActioBarButton(ll);
		ll.addView(img, new LinearLayout.LayoutParams(ApplicationContext.toPx(48), ApplicationContext.toPx(30)));
		ll.addView(text, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		container.addView(ll, lp);

		return ll;
	}

	/**
	 * In edit mode, lays a panel over the action bar with save, import, background colour, theme
	 * and grid size actions and a switch. For widgets the switch toggles hide_unset_buttons,
	 * stored per appWidgetId as 1 or 0. For remotes it only shows the TV panel state, and its
	 * click area stays INVISIBLE.
	 */
	private void handleDefaultEditActionBar() {
		if (this.isEditing) {
			final RelativeLayout actionBarContainer = ((RelativeLayout)actionBar);
			
			final ViewGroup leftPanelHolder = (ViewGroup)inflater.inflate(R.layout.action_bar_left_panel_toggle,null);
			leftPanelHolder.setBackgroundColor(ApplicationContext.getApplicationTheme().getActionBarBgColor());
			actionBarContainer.addView(leftPanelHolder);


			
			final TextView leftPanelText = (TextView) leftPanelHolder.findViewById(R.id.leftpanel_text);
			final TextView leftPanelState = (TextView) leftPanelHolder.findViewById(R.id.leftpanel_state);
			final MaterialSwitcher switcher = (MaterialSwitcher) leftPanelHolder.findViewById(R.id.switcher);
			final TextView importButton = (TextView) leftPanelHolder.findViewById(R.id.actionbar_import);
			final TextView saveRemote = (TextView) leftPanelHolder.findViewById(R.id.actionbar_save);
			final TextView remoteBg = (TextView) leftPanelHolder.findViewById(R.id.actionbar_bg_color_text);
			final TextView theme = (TextView) leftPanelHolder.findViewById(R.id.actionbar_theme);
			final TextView gridSize = (TextView) leftPanelHolder.findViewById(R.id.actionbar_gridsize);
			
			switcher.setOnColor(Color.BLACK);
			switcher.setOffColor(Color.GRAY);
			
			leftPanelText.setTypeface(FONT_CONDENSED);
			leftPanelState.setTypeface(FONT_BOLD);
			// Widgets and chatheads start with the switch hidden. The widget branch below shows it
			// again.
			if (this.isEditingWidget||this.editingChathead) {
				switcher.setVisibility(View.INVISIBLE);
				leftPanelText.setVisibility(View.INVISIBLE);
				leftPanelState.setVisibility(View.INVISIBLE);
			}

            AppIcons.setIcon(remoteBg, "\uf117");
            AppIcons.setIcon(importButton, "\uf100");
            AppIcons.setIcon(saveRemote, "\uf107");
            AppIcons.setIcon(theme, "\uf138");
            AppIcons.setIcon(gridSize, "\uf137");

			remoteBg.setTextColor(ApplicationContext.getApplicationTheme().getActionBarTextColor());
			importButton.setTextColor(ApplicationContext.getApplicationTheme().getActionBarTextColor());
			saveRemote.setTextColor(ApplicationContext.getApplicationTheme().getActionBarTextColor());
			theme.setTextColor(ApplicationContext.getApplicationTheme().getActionBarTextColor());
			gridSize.setTextColor(ApplicationContext.getApplicationTheme().getActionBarTextColor());
			
			this.putDrawableRippleOnActioBarButton(remoteBg);
			this.putDrawableRippleOnActioBarButton(importButton);
			this.putDrawableRippleOnActioBarButton(saveRemote);
			this.putDrawableRippleOnActioBarButton(theme);
			this.putDrawableRippleOnActioBarButton(gridSize);


			if (this.isEditingWidget) {
				gridSize.setVisibility(View.GONE);
				int hideUnsetButtons = AnyMoteWidget.getInt(this, this.appWidgetId, "hide_unset_buttons", 0);
				leftPanelText.setText(getString(R.string.hide_unset_buttons));
				leftPanelText.setTextColor(ApplicationContext.getApplicationTheme().getActionBarTextColor());
				if (hideUnsetButtons == 1) {
					switcher.setOn();
					leftPanelState.setText(this.getString(R.string.on));
				} else {
					switcher.setOff();
					leftPanelState.setText(this.getString(R.string.off));
				}

				importButton.setVisibility(View.GONE);
				remoteBg.setVisibility(View.GONE);			
				switcher.setOnColor(ApplicationContext.getApplicationTheme().getActionBarTextColor());
				switcher.setOffColor(UiUtils.lightenColor(ApplicationContext.getApplicationTheme().getActionBarTextColor(), 30));
				switcher.setVisibility(View.VISIBLE);
				leftPanelState.setVisibility(View.VISIBLE);
				leftPanelText.setVisibility(View.VISIBLE);
			} else {
				if (this.getCurrentRemote().isIs_tv()) {
					switcher.setOn();
					leftPanelState.setText(R.string.on);
				} else {
					switcher.setOff();
					leftPanelState.setText(R.string.off);
				}
			}

			final View leftPanelSwitchClick = leftPanelHolder.findViewById(R.id.leftPanelSwitchClick);
			final MaterialDrawable switcherBg = new MaterialDrawable(this, "rt");
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				leftPanelSwitchClick.setBackgroundDrawable(switcherBg);
			} else {
				leftPanelSwitchClick.setBackground(switcherBg);
			}
			leftPanelSwitchClick.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switcherBg.setTouchPoint((int) event.getX(), (int) event.getY());
					return false;
				}
			});

			if (this.isEditingWidget) {
				leftPanelSwitchClick.setVisibility(View.VISIBLE);
				leftPanelSwitchClick.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						switcher.switchState();
						int hideUnset = 0;
						if (switcher.isOn()) {
							hideUnset = 1;
							leftPanelState.setText(RemoteActivity.this.getString(R.string.on));
						} else {
							leftPanelState.setText(RemoteActivity.this.getString(R.string.off));
						}
						AnyMoteWidget.saveInt(RemoteActivity.this, appWidgetId, "hide_unset_buttons", hideUnset);
					}
				});
			} else {
				leftPanelSwitchClick.setVisibility(View.INVISIBLE);
			}

			saveRemote.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // For a remote, save restarts the screen without the edit extra and finishes;
                    // onPause, which runs as the activity leaves, writes the remote. A widget
                    // saves its buttons first and then finishes.
                    if (!isEditingWidget) {
                        Toast.makeText(RemoteActivity.this, R.string.remote_saved, Toast.LENGTH_SHORT).show();
                        startActivity(new Intent(RemoteActivity.this, getIntentClass(RemoteActivity.this)));
                        finish();

                    } else {
                        Toast.makeText(RemoteActivity.this, R.string.widget_saved, Toast.LENGTH_SHORT).show();
                        saveWidgetButtons();
                        finish();
                    }

                }
            });
			importButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					importButton();
				}
			});

			remoteBg.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					popupHelper.showColorPickerPopup(null,ColorsDb.TYPE_REMOTE_BACKGROUND);
				}
			});
			theme.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent(RemoteActivity.this, ColorThemeList.class);
					i.putExtra("choose", true);
					// The chosen theme comes back in onActivityResult under REQUEST_CHOOSE_THEME.
					startActivityForResult(i, REQUEST_CHOOSE_THEME);
				}
			});
			gridSize.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The grid size offered in the popup comes from the first non-digits group of
					// the main layout, or is 8 when there is none.
					int currentSize = 8;
					for (Group g: getCurrentRemote().getMainLayout().getGroups()){
						if(g.getType()!=Group.Type.digits) {
							currentSize = g.getGrid_size();
							break;
						}
					}
					popupHelper.popupGridSize(currentSize);
				}
			});
		}
	}

	/**
	 * Finds btn in buttonMatrix by identity and returns {x, y}. A button not in the matrix gives
	 * {0, 0}. The break leaves only the inner loop.
	 */
	public int[] getButtonPosition(MaterialButton btn){
		int res[] = new int[2];
		for (int y = 0; y < buttonMatrix.size(); y++) {
			for (int x = 0; x < buttonMatrix.get(y).size(); x++) {
				if(btn==buttonMatrix.get(y).get(x)){
					res[0] = x;
					res[1] = y;
					break;
				}
			}
		}
		return res;
	}
	/**
	 * Builds one widget grid cell, 72 dp tall, sharing the row width by weight. It starts
	 * invisible, and addButtonsRow makes it visible.
	 */
	public MaterialButton createButton() {
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, toPx(72));
		lp.weight = 1;

		final MaterialButton btn = new MaterialButton(this);

		btn.setTextColor(Color.rgb(172, 174, 176));
		btn.setPadding(toPx(8), 0, toPx(8), toPx(5));
		btn.setMaxLines(2);
		btn.setGravity(Gravity.CENTER);
		btn.setVisibility(View.INVISIBLE);
		btn.setEllipsize(TextUtils.TruncateAt.END);
		btn.setTextSize(13);
		btn.setText(" ");
		btn.setShadowLayer(toPx(1), 0, toPx(1), Color.BLACK);
		btn.setLayoutParams(lp);
		btn.setHapticFeedbackEnabled(true);
		btn.setBorderForTransparentButtonsEnabled(true);
		return btn;
	}

	/**
	 * Appends one row of getWidgetWidth cells to otherButtons and to buttonMatrix. Each cell is
	 * tagged with its x and its row for the import popup, and styled as an empty dark grey cell.
	 */
	public void addButtonsRow(int row) {
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		LinearLayout line = new LinearLayout(this);
		line.setOrientation(LinearLayout.HORIZONTAL);
		line.setBaselineAligned(false);
		line.setLayoutParams(lp);

		LinearLayout otherButtons = (LinearLayout)this.linearLayCommandsRight.findViewById(R.id.otherButtons);
		if (!isTablet()) {
			try {
				LinearLayout.LayoutParams lpp = (LinearLayout.LayoutParams) otherButtons.getLayoutParams();
				lpp.topMargin = (int) (dpi * 3);
				otherButtons.setLayoutParams(lpp);
			} catch (Exception ex) {
			}

		}

		ArrayList<MaterialButton> btnRow = new ArrayList<>();
		// Width is measured only once; -1 means it has not been measured yet.
		if (otherButtonsWidth == -1) {
			otherButtonsWidth = otherButtons.getWidth();
		}
		for (int i = 0; i < this.getCurrentRemote().getWidgetWidth(); i++) {
			MaterialButton btn = createButton();
			btn.setTag(R.string.x, i);
			btn.setTag(R.string.y, row);
			line.addView(btn);
			btnRow.add(btn);
		}

		buttonMatrix.add(btnRow);

		for (MaterialButton b : btnRow) {
			b.setVisibility(View.VISIBLE);
			b.setText("");
			b.setOnClickListener(rightButtonClickListener);

			ColorTheme theme = new ColorTheme();
			theme.setButtonBgColor(Color.DKGRAY);
			b.setTheme(theme);
		}
		otherButtons.addView(line);
		
		// A separator follows a row whenever the row count leaves remainder 2 when divided by 3,
		// that is after rows 2, 5, 8 and so on, and only outside widget editing.
		if(buttonMatrix.size()>0){
			if (buttonMatrix.size() % 3 == 2) {
				if (!isEditingWidget) {
					LinearLayout sep2 = (LinearLayout) inflater.inflate(R.layout.separator, null);
					otherButtons.addView(sep2);
				}
			}
		}
	}

	/**
	 * Rebuilds the widget button matrix from the current remote. Rows are created only while a
	 * widget is edited. Height comes from the first group's elements, plus 4 spare rows when
	 * editing, and rows 0 through height are built, so a height of 3 gives 8 rows. Elements of the
	 * other group are styled into their x, y cells, and cells beyond the widget's size extras are
	 * hidden.
	 */
	private void createRightSideRemote() {
		if (gridFragment != null) {
			// Refreshes gridFragment with the first visible cursor, grid or other group.
			gridFragment.setRemote(getCurrentRemote(), getCurrentRemote().getMainLayout().getVisibleGroups(Group.Type.cursor, Group.Type.grid, Group.Type.other).get(0));
		}
		Logger.d("right side remote is custom ? " + isCustom);
		LinearLayout otherButtons = (LinearLayout)this.linearLayCommandsRight.findViewById(R.id.otherButtons);
		otherButtons.removeAllViews();
		if (otherButtonsWidth == -1) {
			otherButtonsWidth = otherButtons.getWidth();
		}
		// fall back to the container width, then to a fixed width, while nothing is measured yet
		if (otherButtonsWidth < 50) {
			otherButtonsWidth = gridFragmentContainer.getWidth();
		}
		if (otherButtonsWidth < 50) {
			otherButtonsWidth = 800;
		}
		otherButtons.removeAllViews();
		int height = getCurrentRemote().getHeight(((Group) getCurrentRemote().getMainLayout().getGroups().get(0)).getElements());
		if (isEditing) {
			height += 4;
		}
		buttonMatrix = new ArrayList<ArrayList<MaterialButton>>();
		if (isEditingWidget) {
			for (int y = 0; y <= height; y++) {
				addButtonsRow(y);
			}
		}
		buttonRows = height;
		if (getCurrentRemote() != null && getCurrentRemote().getGroupByType(Group.Type.other) != null
				&& getCurrentRemote().getGroupByType(Group.Type.other).getElements() != null
				&& getCurrentRemote().getGroupByType(Group.Type.other).getElements().size() > 0 && isEditingWidget) {
			for (Element fct : getCurrentRemote().getGroupByType(Group.Type.other).getElements()) {
				// An element whose x or y lies outside the matrix throws here and is skipped.
				try {
					MaterialButton btn = buttonMatrix.get(fct.getY()).get(fct.getX());
					btn.setPadding((int) (5 * dpi), 0, (int) (5 * dpi), (int) (5 * dpi));
					UiUtils.setStylePerButton(btn, fct, getCurrentRemote().getColor_theme());
					btn.setTag(fct);
					btn.setOnClickListener(rightButtonClickListener);
				} catch (Exception ex) {
				}
			}
		}
		// Example: a widget 3 wide and 2 high hides every cell with x of 3 or more or y of 2 or
		// more. Missing extras default to 1 by 1.
		if (isEditingWidget && !editingChathead) {
			int widgetHeight = getIntent().getIntExtra("height", 1);
			int widgetWidth = getIntent().getIntExtra("width", 1);
			for (int y = 0; y < buttonMatrix.size(); y++) {
				for (int x = 0; x < buttonMatrix.get(0).size(); x++) {
					if (x >= widgetWidth || y >= widgetHeight) {
						buttonMatrix.get(y).get(x).setVisibility(View.INVISIBLE);
					}
				}
			}
		}
	}

	/**
	 * Starts assigning a command to the selected slot. In recording mode it records instead.
	 * Otherwise it opens the import flow with the remote's original id and the intent's blaster
	 * id, or with nulls for Wi-Fi remotes. When two values are given, they are stored as the
	 * widget cell that addFunctionToCurrentRemotePanel fills.
	 */
	private void showImportPopupButton(int... xy) {
		showImportPopupButton(true, xy);
	}

	private void showImportPopupButton(boolean multipleCommands, int... xy) {
		if (this.isRecording) {
			this.recordButton();
		} else {
			if (this.inflater == null) {
				this.inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			}
			if (xy.length > 1) {
				this.widgetButtonX = xy[0];
				this.widgetButtonY = xy[1];
			}
			if (currentRemote.getType() == Remote.Type.wifi) {
				PopupsHelper.importNewCommandFlow(this, null, null);
			} else {
				PopupsHelper.importNewCommandFlow(this, currentRemote.getOriginal_remote_id(), getIntent().getStringExtra("blaster_id"));
			}
		}
	}

	/**
	 * Lists the five cursor pad parts, so the user picks which child of the selected pad to
	 * reassign.
	 */
	private void showCursorPadAssignPopup() {
		if (this.inflater == null) {
			this.inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		PopupBuilder builder = new PopupBuilder(this, PopupBuilder.TYPE.LIST);
		builder.setTitle(getString(R.string.import_server_button_title));
		builder.setMessage(getString(R.string.reassign_cursor_pad));
		ArrayList<PopupBuilder.PopopListItem> items = new ArrayList<PopupBuilder.PopopListItem>();
		items.add(createCursorPadItem(builder, Globals.FCT_CURUP));
		items.add(createCursorPadItem(builder, Globals.FCT_CURDO));
		items.add(createCursorPadItem(builder, Globals.FCT_CURL));
		items.add(createCursorPadItem(builder, Globals.FCT_CURR));
		items.add(createCursorPadItem(builder, Globals.FCT_BUT1));
		builder.setCustomListPopup(items);
		builder.display();
	}

	/**
	 * Builds one list entry. The text is the arrow name, or OK for the centre, and pos picks the
	 * entry type from PopupBuilder.TYPE_ITEM by ordinal. Choosing it makes selectedFunction the
	 * matching child, found by function constant or else by position key, then opens the import
	 * flow so the result goes into that child.
	 */
	PopupBuilder.PopopListItem createCursorPadItem(final PopupBuilder builder, final String whichCursor) {
		String text = "OK";
		int pos = 0;
		if (whichCursor.equals(Globals.FCT_CURUP)) {
			text = "ARROW UP";
			pos = 1;
		}
		if (whichCursor.equals(Globals.FCT_CURDO)) {
			text = "ARROW DOWN";
			pos = 2;
		}
		if (whichCursor.equals(Globals.FCT_CURL)) {
			text = "ARROW LEFT";
			pos = 3;
		}
		if (whichCursor.equals(Globals.FCT_CURR)) {
			text = "ARROW RIGHT";
			pos = 0;
		}
		return builder.new PopopListItem(new IDialogComm() {
			@Override
			public boolean cancel() {
				builder.hide();
				return false;
			}

			@Override
			public boolean ok() {
				builder.hide();
				boolean found = false;
				if (selectedFunction.getChildren().get(whichCursor) != null) {
					selectedFunction = (Element) selectedFunction.getChildren().get(whichCursor);
					found = true;
				}
				// otherwise look the child up by its position key in the pad
				if (!found) {
					String newKey = "center";
					if (whichCursor.equals(Globals.FCT_CURUP)) {
						newKey = "top";
					}
					if (whichCursor.equals(Globals.FCT_CURDO)) {
						newKey = "bottom";
					}
					if (whichCursor.equals(Globals.FCT_CURL)) {
						newKey = "left";
					}
					if (whichCursor.equals(Globals.FCT_CURR)) {
						newKey = "right";
					}
					selectedFunction = (Element) selectedFunction.getChildren().get(newKey);
				}
				showImportPopupButton(false);
				return false;
			}
		}, text, PopupBuilder.TYPE_ITEM.values()[pos]);
	}

	/**
	 * Returns a dialog callback for an import source, identified by its string resource id. The
	 * server-button source starts ImportServerButton for a result, passing the original remote id
	 * and the optional x and y. The record source calls recordButton.
	 */
	IDialogComm chooseSource(PopupBuilder originalBuilder, int source, int... xy) {
		return chooseSource(originalBuilder, true, source, xy);
	}

	IDialogComm chooseSource(final PopupBuilder originalBuilder, boolean importMultiple, final int source, final int... xy) {
		return new IDialogComm() {
			@Override
			public boolean ok() {
				originalBuilder.hide();
				if (source == R.string.import_server_button) {
					Intent i = getImportServerButtonIntent();
					i.putExtra("id", getCurrentRemote().getOriginal_remote_id());
					if (isTablet()) {
					}
					if (xy != null && xy.length > 0) {
						i.putExtra("x", xy[0]);
						if (xy.length > 1) {
							i.putExtra("y", xy[1]);
						}
					}
					startActivityForResult(i, REQUEST_IMPORT_SERVER_BUTTON);
				}
				if (source == R.string.import_record_button) {
					recordButton();
				}
				return true;
			}

			@Override
			public boolean cancel() {
				originalBuilder.hide();
				return false;
			}
		};
	}

	public Intent getImportServerButtonIntent() {
		return new Intent(this, ImportServerButton.class);
	}

	/**
	 * Widget grid as rows of cells, indexed [y][x]; null until createRightSideRemote runs.
	 * buttonRows holds the last row index and grows when an element is placed near the bottom.
	 */
	ArrayList<ArrayList<MaterialButton>> buttonMatrix = null;
	int buttonRows = 0;
	/**
	 * Tap logic for widget grid cells, where the view tag holds the cell's Element and null means
	 * the cell is empty. With nothing selected, an assigned cell becomes the selection and shows
	 * the edit toolbar, and an empty cell opens the import popup with its x and y. With an
	 * assigned cell selected, an empty cell receives the moved element, and another assigned cell
	 * swaps elements with it. Each move or swap saves the widget or the remote.
	 */
	public View.OnClickListener rightButtonClickListener = new android.view.View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (selectedButton == null && v.getTag() != null) {
				if(v instanceof MaterialButton) {
					selectedButton = (MaterialButton) v;
					uiHelper.animateSelectedButton(v);
					buttonEditOptions.setVisibility(View.VISIBLE);
					selectedFunction = (Element) selectedButton.getTag();
				}
				Logger.e("#selected button1: " + selectedButton + ", tag: " + v.getTag());
			} else if (v.getTag() == null && selectedButton == null) {
				// The empty cell becomes selectedButton, and its x and y are passed on, so the
				// imported command is placed in this cell.
				selectedButton = v;

				showImportPopupButton((int) v.getTag(R.string.x), (int) v.getTag(R.string.y));
				Logger.e("#selected button2: " + selectedButton + ", tag: " + v.getTag());
			} else if (v.getTag() == null && selectedButton != null && selectedButton.getTag() != null) {
				// Resets the old cell to an empty grey cell and removes its element from the
				// remote; the element is added back at the new position below.
				Element fct = (Element) selectedButton.getTag();
				if (fct != null) {
					ColorTheme theme = new ColorTheme();
					theme.setButtonBgColor(Color.DKGRAY);
					((MaterialButton)selectedButton).setTheme(theme);

					selectedButton.setTag(null);
					if(selectedButton instanceof TextView) {
						((TextView)selectedButton).setText("");
					}
					selectedButton.setTag(R.string.tag, null);
					getCurrentRemote().removeElement(fct);
				}

				MaterialButton btn = (MaterialButton) v;
				selectedButton.clearAnimation();
				int[] pos = getButtonPosition(btn);
				fct.setX(pos[0]);
				fct.setY(pos[1]);
				getCurrentRemote().getRightSideGroup().getElements().add(fct);
				btn.setPadding((int) (5 * dpi), 0, (int) (5 * dpi), (int) (5 * dpi));
				UiUtils.setStylePerButton(btn,fct, getCurrentRemote().getColor_theme());

				btn.setTag(fct);
				if(fct.getItem()!=null) {
					btn.setTag(R.string.tag, fct.getItem().getCodeToSend());
				}
				btn.setTypeface(tf);
				btn.setOnClickListener(rightButtonClickListener);
				selectedButton.setOnLongClickListener(null);
				selectedButton = null;
				selectedFunction = null;
				buttonEditOptions.setVisibility(View.GONE);

				ScaleAnimation scale = new ScaleAnimation(0, 1, 0, 1, btn.getWidth() / 2, btn.getHeight() / 2);
				scale.setDuration(270);
				scale.setInterpolator(new BounceInterpolator());

				btn.startAnimation(scale);
				if (RemoteActivity.this.isEditingWidget)
					saveWidgetButtons();
				else {
					saveRemote(getCurrentRemote());
				}
				// Placing an element in one of the last two rows appends a spare row. Example:
				// with 8 rows, y of 6 or 7 is more than 5, so row buttonRows + 1 is added.
				if(fct.getY()>buttonMatrix.size()-3){
					buttonRows++;
					addButtonsRow(buttonRows);
				}

				Logger.e("#selected button3: " + selectedButton + ", tag: " + v.getTag());
			} else if (v.getTag() != null && selectedButton != null && selectedButton.getTag() != null) {
				Element fctA = (Element) selectedButton.getTag();
				Element fctB = (Element) v.getTag();

				// Coordinates are swapped on the elements, and each button is restyled with the
				// other's element, so the buttons stay in place while their contents trade.
				int ax = fctA.getX();
				int ay = fctA.getY();
				fctA.setX(fctB.getX());
				fctA.setY(fctB.getY());

				fctB.setX(ax);
				fctB.setY(ay);

				MaterialButton btnA = (MaterialButton)selectedButton;
				MaterialButton btnB = (MaterialButton)v;

				UiUtils.setStylePerButton(btnB,fctA, getCurrentRemote().getColor_theme());
				btnB.setTag(fctA);

				UiUtils.setStylePerButton(btnA,fctB, getCurrentRemote().getColor_theme());
				btnA.setTag(fctB);

				ScaleAnimation scale = new ScaleAnimation(0, 1, 0, 1, btnB.getWidth() / 2, btnB.getHeight() / 2);
				scale.setDuration(270);
				scale.setInterpolator(new BounceInterpolator());

				btnB.startAnimation(scale);
				btnA.startAnimation(scale);

				if (RemoteActivity.this.isEditingWidget)
					saveWidgetButtons();
				else {
					saveRemote(getCurrentRemote());
				}

				selectedButton = null;
				buttonEditOptions.setVisibility(View.GONE);

				Logger.e("#selected button4: " + selectedButton + ", tag: " + v.getTag());
			}

		}
	};

	/**
	 * Measured width of otherButtons, -1 until measured. createRightSideRemote falls back to the
	 * container width, and then to 800, while the value is under 50.
	 */
	int otherButtonsWidth = -1;
	String currentButton = null;

	/**
	 * Resolves the remote lazily: the cached field, then the last used id from preferences, then
	 * the first chathead or default remote. The last fallback needs at least one remote of that
	 * kind, which onCreate checks for default remotes.
	 */
	public Remote getCurrentRemote() {
		if (this.currentRemote == null){
			this.currentRemote = RemoteManager.getRemoteById(retrieveStringFromPreff(Globals.FAIRY_PREFF_LASTUSED_ID));
		}

		if (this.currentRemote == null) {
			if (this.editingChathead) {
				this.currentRemote = RemoteManager.getRemotesByKind("chathead").get(0);
			} else {
				this.currentRemote = RemoteManager.getRemotesByKind("default").get(0);
			}
		}
		return this.currentRemote;
	}
	
	/**
	 * fct_fake is shown as "+". Text containing "<" is parsed as HTML with IconImageGetter, so
	 * embedded images render. size is in sp.
	 */
	public void setTextPerButton(TextView b , String fct, int size, int textColor){
		if(fct.equals("fct_fake")){
			fct = "+";
		}
		if(fct.contains("<")){
			b.setText(Html.fromHtml(fct, IconImageGetter.get(), null));
		}else{
			b.setText(fct);
		}
		
		b.setTextSize(size);
		b.setTextColor(textColor);
	}
	
	public void setTypeface(TextView tv, Typeface tf){
		tv.setTypeface(tf);
	}
	String dat = "";

	/**
	 * Dims the view to 30% opacity. The view is disabled only outside editing, and only when
	 * unassigned buttons are not set to stay clickable.
	 */
	private void makeDisabled(View v) {
		v.setAlpha(0.3f);
		if (!this.unnasignedButtonsClickable && !this.isEditing)
			v.setEnabled(false);
	}

	/**
	 * Restores full opacity, and the view ends up enabled in every case.
	 */
	private void makeEnabled(View v) {
		v.setAlpha(1.0f);
		if (this.unnasignedButtonsClickable && !this.isEditing)
			v.setEnabled(true);
		v.setEnabled(true);
	}

	/**
	 * Opens the add-IR-code popup for the selected slot. The name comes from selectedFunction, or
	 * else from the selected view's tag read as an Element and then as an Item; failed casts are
	 * ignored. The blaster is the intent's blaster_id, which onCreate sets, or otherwise any
	 * blaster with learning.
	 */
	private void recordButton() {
		
		String name = null;
		if(selectedFunction!=null){
			name = selectedFunction.getName();
		}
		if((name==null||name.length()==0) && selectedFunction==null && selectedButton !=null){
			try{
				Element el = (Element)selectedButton.getTag();
				name = el.getName();
			}catch(Exception ex){}
			try{
				Item el = (Item)selectedButton.getTag();
				name = el.getFunction();
			}catch(Exception ex){}
		}
		
		if(this.getIntent().hasExtra("blaster_id")){
			popupsHandler.popupAddIrCode(this.getIntent().getStringExtra("blaster_id"), name);
		}else{
			popupsHandler.popupAddIrCode(IRFactory.getAnyBlasterWithLearning().getId(),name);
		}
	}

	/**
	 * Shared click handler for the number slider, number pad, help icon and tagged remote buttons.
	 * Outside editing, a tag with a set code is sent through CommandManager and counted for ads. A
	 * tag whose first code is NOT_SET, or an element without an item, goes to recordButton in
	 * recording mode and to the import popup otherwise.
	 */
	@Override
	public void onClick(View v) {

		// Every click restarts the 5 s delay before the exit popup, while one is still pending.
		try {
			h.removeCallbacks(exitPopupShower);
			if (exitPopup != null) {
				h.postDelayed(exitPopupShower, 5000);
			}
		} catch (Exception ex) {
		}
		// While editing, this picks a remote to copy all numbers from. For custom remotes the pad
		// slides up when the remote has digits; otherwise number import starts. Other remotes
		// toggle the pad by sliderPOS, and only when they have digits.
		if (v == numberSlider || v == findViewById(R.id.numbersTxtSlider)) {
			if(isEditing){
				chooseFctForRemote("all_numbers");
				return;
			}
			if (this.isCustom) {
				if (getCurrentRemote().getGroupByType(Group.Type.digits) != null) {
					this.uiHelper.animateNumbersUp();
				} else {
					chooseFctForRemote("all_numbers");
				}

			} else {
				if(getCurrentRemote().getGroupByType(Group.Type.digits)!=null) {
					if (sliderPOS == SLIDER_DOWN) {
						uiHelper.animateNumbersUp();
					} else {
						uiHelper.animateNumbersDown();
					}
				}
			}
			return;
		}
		// Tapping the shade behind the open number pad closes it.
		if (v == numberShader && numbersLayout.getVisibility() == View.VISIBLE) {
			this.uiHelper.animateNumbersDown();
			return;
		}

		if (!isEditing && numberButtons.contains(v)) {
			if (v.getTag() instanceof Element) {
				commandManager.sendCode(((Element)v.getTag()).getItem(), uiHelper);
			}else if (v.getTag() instanceof Item) {
				commandManager.sendCode(((Item)v.getTag()), uiHelper);
			}
			showAdIfNeeded();
			return;
		}
		// Outside recording, an element without an item does nothing here and falls through to the
		// generic element handling below, which starts the import flow.
		if (!isEditing) {
			if (v.getTag() instanceof Element) {
				if (((Element)v.getTag()).getItem()!=null) {
					Item itx = ((Element)v.getTag()).getItem();
					if (itx.getCode1().equals(Globals.NOT_SET)) {
						selectedFunction = (Element)v.getTag();
						selectedButton = v;
						if(this.isRecording){
							this.recordButton();
						}else {
							this.importButton();
						}
						return; 
					}else{
						commandManager.sendCode(((Element)v.getTag()).getItem(), uiHelper);
						showAdIfNeeded();
						return;
					}
					
				} else {
					if(isRecording){
						selectedButton = v;
						selectedFunction = (Element) v.getTag();
						this.importButton();
					}
				}
			} else if (v.getTag() instanceof Item) {
				commandManager.sendCode(((Item)v.getTag()), uiHelper);
				showAdIfNeeded();
				return;
			}
		}
		
		// Reached while editing, or outside editing for an element without an item. Unassigned
		// elements start recording or importing. Assigned elements send only outside editing, or
		// start importing when their first code is null or NOT_SET.
		if (v != null && v.getTag() != null && v.getTag() instanceof Element) {
			Element fct = (Element) v.getTag();
			if (fct.getItem() == null) {
				selectedFunction = fct;
				selectedButton = v;
				if(this.isRecording){
					this.recordButton();
				}else {
					this.importButton();
				}
			} else {
				if(!isEditing) {
					if (fct.getItem().getCode1() != null && !fct.getItem().getCode1().equalsIgnoreCase(Globals.NOT_SET)) {
						commandManager.sendCode(fct.getItem(), uiHelper);
					} else {
						selectedFunction = fct;
						selectedButton = v;
						this.importButton();
					}
					showAdIfNeeded();
				}
			}
		} else if (v != null && v.getTag() != null && v.getTag() instanceof Item) {
			Item fct = (Item) v.getTag();
			if (fct.getCode1().equals(Globals.NOT_SET)) {
				selectedButton = v;
				if(this.isRecording){
					this.recordButton();
				}else {
					this.importButton();
				}
			} else {
				if(!isEditing) {
					commandManager.sendCode(fct, uiHelper);
					showAdIfNeeded();
				}
			}
		} else if (v == this.actionBarHelp) {
			Remote gesturesContainer = RemoteManager.getRemotesByKind("gestures").get(0);
			if (gesturesContainer.getItems().size() > 0) {
				Intent gestures = new Intent(RemoteActivity.this, GesturesActivity.class);
				startActivity(gestures);
			} else {
				Intent editGestures = new Intent(RemoteActivity.this, GestureRemoteSettings.class);
				startActivity(editGestures);
			}
			return;
		}
	}

	private Remote retrieveRemote(String id) {
		Remote remote = RemoteManager.getRemoteById(id);
		return remote;
	}
	
	/**
	 * Refills remotesList. For a widget it holds just the current remote. While editing it holds
	 * the default remote whose path matches currentRemotePath, or the first chathead. Otherwise it
	 * holds every default remote. A remote matching currentRemotePath becomes current, which
	 * reloads it, and the list is then sorted by the natural order of Remote.
	 */
	public void retrieveAllRemotes() {

		this.remotesList.clear();
		if (this.isEditingWidget) {
			this.remotesList.add(this.getCurrentRemote());
			this.currentRemoteId = "";
			this.currentRemotePath = "";
		} else {
			if (this.currentRemoteId == null) {
				this.currentRemoteId = "";
			}
			if (this.currentRemotePath == null) {
				this.currentRemotePath = "";
			}
			if (isEditing) {
				if (!this.editingChathead) {
					List<Remote> allRemotes = RemoteManager.getRemotesByKind("default");

					this.remotesList = new ArrayList<Remote>();
					for(Remote rem : allRemotes) {
						if(rem.getPathName().equalsIgnoreCase(this.currentRemotePath)) {
							this.remotesList.add(rem);
							break;
						}
					}
				} else {
					this.remotesList = new ArrayList<Remote>();
					this.remotesList.add(RemoteManager.getRemotesByKind("chathead").get(0));
				}
			} else {
				this.remotesList = (ArrayList<Remote>) RemoteManager.getRemotesByKind("default");
			}

			for (int i = 0; i < this.remotesList.size(); i++) {
				Remote rem = this.remotesList.get(i);
				if (rem.getPathName().equalsIgnoreCase(this.currentRemotePath)) {
					this.setCurrentRemote(rem);
					break;
				}
			}

			ArrayList<String> remoteNames = new ArrayList<String>();
			Collections.sort(remotesList);
			for (Remote r : remotesList) {
				if(!r.isHidden()) {
					remoteNames.add(r.getName());
				}
			}
		}

	}

	/**
	 * Back unwinds one layer per press: open drawer, then remote options fragment, fragment back
	 * stack, content shifted by the drawer and open number pad. Next, a pager on page index 1
	 * returns to page 0, and edit mode restarts the remote screen without the edit extra. In
	 * testing mode the tested remote is deleted before going back; otherwise the user goes to the
	 * home screen without this activity finishing.
	 */
	@Override
	public void onBackPressed() {
		if (drawerLayout.isDrawerOpen(GravityCompat.START)){
			navDrawerFragment.openCloseNavigationDrawer();
		} else if (navDrawerFragment.dismissCurrentRemotOptionsFragment()) {

		} else {
			//exit: close fragment | open nav | hide numbers | switch fragment | exit remote
			int numFragments = getFragmentManager().getBackStackEntryCount();
			if(numFragments>0) {
				getFragmentManager().popBackStack();
			}else if (remoteContent.getX()>0) {
				navDrawerFragment.openCloseNavigationDrawer();
			} else  if (this.numbersLayout.getVisibility() == View.VISIBLE) {
				this.uiHelper.animateNumbersDown();
			} else if(adapter!=null && adapter.getCount()>1 && viewPager.getCurrentItem()==1){
				viewPager.setCurrentItem(0,true);
			} else if (this.isEditing && !this.isEditingWidget) {
				startActivity(new Intent(this, getIntentClass(this)));
				finish();
			} else if (this.getIntent().getBooleanExtra("testing", false)) {
				RemoteManager.deleteRemote(currentRemote);
				super.onBackPressed();
			} else {
				exitToHomescreen();
			}
		}

	}

	/**
	 * Marks the popup id as shown before it is displayed, so it is never offered again. OK follows
	 * action2_type: a hyperlink opens in the browser, and a list opens showExitPopupList. Cancel
	 * logs the event, goes to the home screen and drops the popup.
	 */
	private void showExitPopup() {

		putStringToPreff("exit_popup_shown_id_" + exitPopup.id, "true");
		Analytics.sendUserEvent("exit_popup", "shown", "id_" + exitPopup.id);

		showPopupOkCancel(exitPopup.message, exitPopup.title, new IDialogComm() {
			@Override
			public boolean ok() {
				if (exitPopup.action2_type.equalsIgnoreCase("hyperlink")) {
					openUrlInBrowser(exitPopup.action2_data);
					exitPopup = null;
				} else if (exitPopup.action2_type.equalsIgnoreCase("list")) {
					showExitPopupList();
				}

				return false;
			}

			@Override
			public boolean cancel() {
				Analytics.sendUserEvent("exit_popup", "cancelled", "id_" + exitPopup.id);
				exitToHomescreen();
				exitPopup = null;
				return true;
			}
		}, false, exitPopup.button2, exitPopup.button1, true);

	}

	/**
	 * Shows one list entry per list_actions item. Each entry uses viewThemeOption as its callback.
	 */
	private void showExitPopupList() {
		Analytics.sendUserEvent("exit_popup", "shown_list", "id_" + exitPopup.id);
		final PopupBuilder builder = new PopupBuilder(this, PopupBuilder.TYPE.LIST);
		builder.setTitle(exitPopup.title);

		ArrayList<PopupBuilder.PopopListItem> items = new ArrayList<PopupBuilder.PopopListItem>();

		for (final ExitPopupListItem item : exitPopup.list_actions) {
			PopupBuilder.PopopListItem viewTheme = builder.new PopopListItem(viewThemeOption(builder, item), item.title, PopupBuilder.TYPE_ITEM.POSITIVE);
			items.add(viewTheme);
		}

		builder.setCustomListPopup(items);
		builder.display();
	}

	/**
	 * Callback for one list entry. A hyperlink opens its URL. background_ping fetches the URL on a
	 * new thread, ignoring errors, and shows a thank-you toast. In every case except cancel, the
	 * app then goes home and the popup is dropped.
	 */
	IDialogComm viewThemeOption(final PopupBuilder builder, final ExitPopupListItem item) {
		return new IDialogComm() {

			@Override
			public boolean ok() {
				builder.hide();
				Analytics.sendUserEvent("exit_popup", "clicked_list_item", "popup_id_" + exitPopup.id + "_item_" + item.id);
				if (item.action.equals("hyperlink")) {
					openUrlInBrowser(item.data);
				}
				if (item.action.equals("background_ping")) {
					new Thread() {
						@Override
						public void run() {
							try {
								HttpConnectionUtils.readFromUrl(item.data);
							} catch (Exception ex) {
							}
						}
					}.start();
					Toast.makeText(RemoteActivity.this, "Thank you!", Toast.LENGTH_LONG).show();
				}

				exitToHomescreen();
				exitPopup = null;
				return true;
			}

			@Override
			public boolean cancel() {
				builder.hide();
				return false;
			}
		};
	}

	/**
	 * FLAG_ACTIVITY_NEW_TASK starts the viewer in its own task.
	 */
	private void openUrlInBrowser(String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(url));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	/**
	 * Sends the user to the launcher home screen without calling finish, so this activity stays in
	 * its task.
	 */
	private void exitToHomescreen() {
		Intent homeIntent = new Intent(Intent.ACTION_MAIN);
		homeIntent.addCategory(Intent.CATEGORY_HOME);
		homeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(homeIntent);
	}

	private void confirmAppExit(boolean topActivity) {
	}

	/**
	 * Stores the current remote as last used and restarts the screen with the edit extra, so
	 * getCurrentRemote in the new instance loads the same remote.
	 */
	public void editRemote() {
		this.putStringToPreff(Globals.FAIRY_PREFF_LASTUSED_ID, this.getCurrentRemote().getPathName());
		Intent i = new Intent(this, getIntentClass(this));
		i.putExtra("edit", true);
		this.startActivity(i);
		this.finish();
	}
	
	/**
	 * Every key down is posted on the bus as RemoteActivityKeyDownEvent before the default
	 * handling runs.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		OttoBus.post(new RemoteActivityKeyDownEvent(keyCode, event));
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// The menu key toggles the drawer and is consumed, so it is not posted on the bus.
		if (keyCode == KeyEvent.KEYCODE_MENU) { // handle pressing of menu button
			this.openCloseNavigationDrawer();
			return true;
		}
		OttoBus.post(new RemoteActivityKeyUpEvent(keyCode, event));
		return super.onKeyUp(keyCode, event); // to handle all other keys...
	}

	
	public Intent getListRemotesIntent() {
		Intent listRemote = new Intent(this, ListRemotes.getIntentClass(this));
		return listRemote;
	}
	
	private void importButton() {
		this.showImportPopupButton();
	}
	
	/**
	 * Opens the remote list to pick a source remote for fct. noNumbers is a string of
	 * "&&"-prefixed ids to leave out: the current remote, and for all_numbers every remote without
	 * a digits group. Example: current r1 plus r2 without digits gives "&&r1&&r2". Widgets force
	 * single selection. "anything" uses RESULT_ALLCODES, so its result takes the import branch;
	 * other functions use RESULT_REMOTE.
	 */
	private void chooseFctForRemote(String fct, int... xy) {
		chooseFctForRemote(fct, true, xy);
	}
	
	private void chooseFctForRemote(String fct, boolean importMultiple, int... xy) {
		Logger.d("choose remote for  " + fct);
		Intent chooseRemotes = this.getListRemotesIntent();
		chooseRemotes.putExtra("chooseRemote", "chooseRemote");
		chooseRemotes.putExtra("function", fct);
		chooseRemotes.putExtra("multiple", importMultiple);
		if (this.isEditingWidget){
			chooseRemotes.putExtra("multiple", false);
		}

		if (xy != null && xy.length >0) {
			chooseRemotes.putExtra("x", xy[0]);
			if (xy.length>1){
				chooseRemotes.putExtra("y", xy[1]);
			}

		}
		String noNumbers = "";
		for (Remote r1 : remotesList) {
			if (r1.getId().trim().equals(this.getCurrentRemote().getId())) {
				noNumbers += "&&" + r1.getId();
			}
			if (fct.equals("all_numbers")) {
				if (r1.getGroupByType(Group.Type.digits) == null) {
					noNumbers += "&&" + r1.getId();
				}
			}
		}
		chooseRemotes.putExtra("noNumbers", noNumbers);
		chooseRemotes.putExtra("currentNOT", this.getCurrentRemote().getId());
		if (fct.equals("anything"))
			startActivityForResult(chooseRemotes, Globals.RESULT_ALLCODES);
		else
			startActivityForResult(chooseRemotes, Globals.RESULT_REMOTE);
	}
	/**
	 * Merges child-screen results into the current remote. Theme results recolour every element
	 * and restart the screen. all_numbers results replace the digits group with the source
	 * remote's one. Import results carry one Item or a list of Items. After any non-cancelled
	 * result the grid is rebuilt and the remote or widget is saved. The visible grid fragment is
	 * then refreshed and also receives the result.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Logger.d("onActivityResult", " request: " + requestCode + ", result: " + resultCode);
		Logger.d("#sel func", " " + selectedFunction);
		if (resultCode != RESULT_CANCELED) {
			// Result code 1044 starts recording for the selected slot, whatever the request code.
			if (resultCode == 1044) {
				this.recordButton();
			}
			if (requestCode == REQUEST_CHOOSE_THEME) {
				ColorTheme currentTheme = (ColorTheme) data.getSerializableExtra("theme");
				for (Layout L : this.getCurrentRemote().getLayouts()){
					for (Group G : L.getGroups()){
						for (Element f : G.getElements()){
							f.setBg_color(UiUtils.colorToString(currentTheme.getButtonBgColor()));
							f.setFg_color(UiUtils.colorToString(currentTheme.getButtonTextColor()));
						}
					}
				}

				this.getCurrentRemote().setColor_theme(Theme.fromColorTheme(currentTheme));
				saveRemote(getCurrentRemote());

				Intent i = new Intent(this, getIntentClass(this));
				this.startActivity(i);
				this.finish();
				return;
			}

			if (requestCode == Globals.RESULT_REMOTE) {
				String function = data.getStringExtra("functionSent");

				if (function != null && function.equals("all_numbers")) {
					String remoteID = data.getStringExtra("remoteID");
					Remote rmt = this.retrieveRemote(remoteID);
					if (rmt != null) {
						Group existingDigits = getCurrentRemote().getGroupByType(Group.Type.digits);
						Group newDigits = rmt.getGroupByType(Group.Type.digits);
						if (newDigits != null ) {
							if (existingDigits!=null) {
								getCurrentRemote().getMainLayout().getGroups().remove(existingDigits);
							}
							getCurrentRemote().getMainLayout().getGroups().add(newDigits);
						}
						// has_numbers is set even when the source remote has no digits group.
						getCurrentRemote().setHas_numbers(true);
					}
				}
			}

			if (requestCode == Globals.RESULT_ALLCODES || requestCode == REQUEST_IMPORT_SERVER_BUTTON ) {
				if (data!=null) {
					 Serializable receivedData = data.getSerializableExtra("function");
					 Item fctCHosen = null;
					 ArrayList<Item> fctArray = null;
					 if(receivedData instanceof Item){
						 fctCHosen = (Item)receivedData;
					 }else{
						 fctArray = (ArrayList<Item>)receivedData;
					 }
					 // An Item that replaces a cursor pad part takes that part's function name, so
					 // the replaced child keeps its name.
					 if(fctCHosen!=null && fctCHosen.getFunction()!=null && selectedFunction!=null) {
						 String prevFctName = "" + selectedFunction.getName();
						 if (prevFctName.equalsIgnoreCase(Globals.FCT_CURDO) || prevFctName.equalsIgnoreCase(Globals.FCT_CURL)
								 || prevFctName.equalsIgnoreCase(Globals.FCT_CURR) || prevFctName.equalsIgnoreCase(Globals.FCT_CURUP)
								 || prevFctName.equalsIgnoreCase(Globals.FCT_BUT1)) {
							 fctCHosen.setFunction(prevFctName);
						 }
					 }
					 if(fctArray!=null) {
						 for (Item fct : fctArray) {
							 // button1 in a returned list is renamed OK. After that, a selected
							 // cursor pad part overrides the name of each item in the list.
							 if(fct!=null && fct.getFunction()!=null && fct.getFunction().equalsIgnoreCase("button1") ){
								 fct.setFunction("OK");
							 }
							 if(selectedFunction!=null) {
								 String prevFctName = "" + selectedFunction.getName();

								 if (prevFctName.equalsIgnoreCase(Globals.FCT_CURDO) || prevFctName.equalsIgnoreCase(Globals.FCT_CURL)
										 || prevFctName.equalsIgnoreCase(Globals.FCT_CURR) || prevFctName.equalsIgnoreCase(Globals.FCT_CURUP)
										 || prevFctName.equalsIgnoreCase(Globals.FCT_BUT1)) {
									 fct.setFunction(prevFctName);
								 }
							 }

						 }
					 }
					 if(fctCHosen==null && (fctArray==null||fctArray.size()==0)) {
						 return;
					 }

					 
					 // With no slot selected, outside widget editing, every item in the list is
					 // added to the panel. In widget mode, or with a slot selected, only the first
					 // list item is used.
					 if (selectedFunction == null && fctArray!=null && !isEditingWidget) {
						 for (Item fct : fctArray){
							 addFunctionToCurrentRemotePanel(fct);
						 }
					 }
					 Logger.d("ON RESULT SET XY ");
					 if(isEditingWidget && fctArray!=null && fctArray.size()>0){
						 fctCHosen = fctArray.get(0);
					 }
					 if(selectedFunction!=null && fctArray!=null){
						 fctCHosen = fctArray.get(0);
					 }
					 Logger.d("3. previously selected function: " + selectedFunction);
					 if(fctCHosen!=null){
						 addFunctionToCurrentRemotePanel(fctCHosen);
					 }
					
				}
			}
			// An icon chosen for a channel is stored in the element's name as an HTML img tag with
			// the returned path.
			if (resultCode == ChooseIconForChannelActivity.RESULT) {
				String path = (String)data.getSerializableExtra(ChooseIconForChannelActivity.RESULT_PATH);
				Logger.d("chosen icon path "+path);
				String newImg = "<img src=\""+path+"\">";
				selectedFunction.setName(newImg);
				UiUtils.setStylePerButton(selectedButton, selectedFunction, getCurrentRemote().getColor_theme());
			}
			this.constructRemote();
			// Widget edits are saved and the selection cleared. Remote edits save the whole remote
			// and keep the selection.
			if (isEditingWidget) {
				saveWidgetButtons();
				this.selectedFunction = null;
				this.selectedButton = null;
			} else {
				this.saveRemote(getCurrentRemote());
			}			

		} else {
			// A cancelled pick clears the selection only in widget editing.
			Logger.d("selection canceled");
			if (this.isEditingWidget) {
				this.selectedButton = null;
				this.selectedFunction = null;
			}
		}
		// The TV fragment gets the result when it exists and page 0 is showing; otherwise
		// gridFragment gets it.
		FragmentButtonGrid fragment = gridFragment;
		if (tvFragment != null && viewPager.getCurrentItem()==0) {
			fragment = tvFragment;
		}
		if (fragment != null) {
			fragment.setRemote(this.getCurrentRemote(), this.getCurrentRemote().getMainLayout().getVisibleGroups(Group.Type.cursor,Group.Type.grid , Group.Type.other).get(0));
			fragment.onActivityResult(requestCode,resultCode,data);
		}

		// In widget editing the remote is reloaded, so the matrix matches the saved state.
		if(this.isEditingWidget){
			this.loadRemote();
		}
	}

	/**
	 * Drops the first item whose code2 is arrows_pad before saving. The break right after the
	 * removal stops the for-each before it reads the changed list, so at most one such item is
	 * removed per save.
	 */
	private void saveRemote(Remote rem) {
		for (Item itm : rem.getItems()) {
			if (itm.getCode2() != null && itm.getCode2().equals("arrows_pad")) {
				rem.getItems().remove(itm);
				break;
			}
		}
		RemoteManager.saveRemote(rem);
	}

	/**
	 * Places an Item into the remote with a fresh random id. An arrows_pad item becomes a copy of
	 * the source remote's arrow element and is placed as an element. Any other item is added to
	 * the remote's items and then does one of three things: replaces the element at the stored
	 * widget cell, rewires the selected element to point at it, or becomes a new element on the
	 * selected grid.
	 */
	public void addFunctionToCurrentRemotePanel(Item item) {
		item.setId(Utils.randomId());
		Debug.d("#adding", "fct id: " + item.getId());
		// Falls back to the fragment cached for page 0 when nothing is selected yet.
		if (this.selectedGrid == null) {
			selectedGrid = getSelectedGrid();
		}
		if (!this.isEditingWidget && item.getCode2() != null && item.getCode2().equals("arrows_pad")) {
			Element newArrows = getCurrentRemote().copyArrowsFromOtherRemote(selectedGrid.getGroup(),item.getParent_remote_id(),item.getCode1());
			if(!this.isEditingWidget) {
				selectedGrid.deselectButton();
			}
			
			addFunctionToCurrentRemotePanel(newArrows);
		} else {

			// adds the item to the remote's items
			this.getCurrentRemote().getItems().add(item);

			if (isEditingWidget) {
				Element oldElem = AnyMoteWidget.getElementAtXY(this.currentRemote, this.widgetButtonX, this.widgetButtonY);
				Group mainGroup = this.currentRemote.getGroupByType(Group.Type.other);
				if (oldElem != null) {
					mainGroup.getElements().remove(oldElem);
				}

				Element newElem = Element.createForItem(currentRemote, item);
				newElem.setX(this.widgetButtonX);
				newElem.setY(this.widgetButtonY);

				mainGroup.getElements().add(newElem);
			} else {

				if (this.selectedFunction != null) {
					Logger.e("#adding", "fct to items: " + item);
					this.selectedFunction.setItem_id(item.getId());
					Logger.e("#setting element", " point to item ");
					this.selectedFunction.setName(item.getFunction());
					
					UiUtils.setStylePerButton(selectedButton, selectedFunction, getCurrentRemote().getColor_theme());
					
					if(!this.isEditingWidget) {
						selectedGrid.deselectButton();
					}
				} else {
					Element newElem = Element.createForItem(getCurrentRemote(), item);
					addFunctionToCurrentRemotePanel(newElem);
				}
			}
		}
	}

	/**
	 * Returns the selected grid, defaulting to the fragment cached for page 0. It stays null when
	 * the adapter is not a RemoteAdapterAdvanced, since the cast failure is ignored, or when page
	 * 0 has no cached fragment.
	 */
	public FragmentButtonGrid getSelectedGrid() {
		if (selectedGrid == null) {
			try {
				selectedGrid = ((RemoteAdapterAdvanced) this.adapter).fragments.get(0);
			} catch (Exception ex) {
			}

		}
		return selectedGrid;
	}

	/**
	 * Adds the element to the group of the selected grid through addFunctionToPanel.
	 */
	public void addFunctionToCurrentRemotePanel(Element element) {
		Logger.d("1. adding button " + element);
		Logger.d("1. adding button name " + element.getName());

		this.getCurrentRemote().getItems();

		Group group  = this.getSelectedGrid().getGroup();
		Logger.e("#select group", " " + group.getType());
		this.addFunctionToPanel(group, element);
	}

	/**
	 * Registers the element and its direct children in RemoteManager.elementIdMapToRemote, and
	 * lets UiUtils find a free spot for it in the group. It then adds and saves the element, draws
	 * it on the selected grid and redraws the grid lines when present.
	 */
	public void addFunctionToPanel(Group group, Element newElement) {


		 RemoteManager.elementIdMapToRemote.put(newElement.getId(), this.getCurrentRemote());
		 if(newElement.getChildren()!=null){
			  Collection<Element> elems = newElement.getChildren().values();
			  for (Element elem: elems){
				  RemoteManager.elementIdMapToRemote.put(elem.getId(),this.getCurrentRemote());
			  }
		 }

		 UiUtils.findSpaceForElement(group, newElement);

		 group.getElements().add(newElement);
		 
		 saveRemote(getCurrentRemote());
		 if (this.selectedGrid == null) {
			selectedGrid = ((RemoteAdapterAdvanced) this.adapter).fragments.get(0);
		}
		 selectedGrid.addFunctionToScreen(newElement);
		 if(selectedGrid.gridLines!=null) {
			 selectedGrid.gridLines.invalidate();
		 }
	}

	/**
	 * Widget cell for the next import, set by showImportPopupButton.
	 * addFunctionToCurrentRemotePanel replaces whatever element sits there.
	 */
	int widgetButtonX;
	int widgetButtonY;

	/**
	 * Chathead remotes are saved and their service restarted. Otherwise the remote is saved,
	 * widgets are refreshed, and an APPWIDGET_UPDATE broadcast is sent carrying the remote's
	 * widget id under widget-id.
	 */
	public void saveWidgetButtons() {
		if(this.editingChathead){
			this.saveRemote(this.getCurrentRemote());
			this.stopService(new Intent(this, ChatHeadService.class));
			this.startService(new Intent(this, ChatHeadService.class));

		}else{
			this.saveRemote(getCurrentRemote());
			Utils.refreshWidgets(this);
			Intent updateIntent = new Intent();
			updateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
			updateIntent.putExtra("widget-id", this.getCurrentRemote().getWidgetId());
			sendBroadcast(updateIntent);
			Toast.makeText(this, "Refreshing widget, please wait ...", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * True on page 0 whenever the pager's page count is anything other than 1.
	 */
	public boolean isCurrentPanelTV(){
		if(adapter.getCount() != 1 && viewPager.getCurrentItem()==0){
			return true;
		}else{
			return false;
		}
	}

	/**
	 * Long-press repeat for tagged buttons outside editing, run on a new thread. For an Element it
	 * waits 400 ms and, if the button is still pressed, sends once with the item's repeat count.
	 * After 600 ms more it keeps sending while the touch lasts, for up to 10 s, raising the repeat
	 * count by one per send up to 3. Items use 200 and 400 ms. Example: a repeat count of 1 sends
	 * with 1, then 2, 3, 3 and so on.
	 */
	@Override
	public void startPressing(final View btn) {
		if (btn.getTag() !=null && !isEditing) {
			Object tag = btn.getTag();
			if (tag instanceof Element) {
				final Element fct = (Element) btn.getTag();


				new Thread() {
					@Override
					public void run() {
						try {
							Thread.sleep(400);
						} catch (Exception ex) {
						}

						if (btn.isPressed()) {
							RemoteActivity.this.uiHelper.showCodeSending();

							RemoteActivity.this.commandManager.sendCodeSync(fct.getItem(), fct.getItem().getRepeat_count());
							try {
								Thread.sleep(600);
							} catch (Exception ex) {
							}

							long start = System.currentTimeMillis();
							int repeat = fct.getItem().getRepeat_count();
							// dispatchTouchEvent clears isTouchingActivity on up or cancel, which
							// ends the loop even while the view still reports pressed.
							while (isTouchingActivity && btn.isPressed() && System.currentTimeMillis() < start + 10000) {
								RemoteActivity.this.uiHelper.showCodeSending();

								if ((repeat + 1) > 3) {
									repeat = 3;
								} else {
									repeat++;
								}

								RemoteActivity.this.commandManager.sendCodeSync(fct.getItem(), repeat);
							}
							RemoteActivity.this.uiHelper.hideCodeSending();
						} else {
							RemoteActivity.this.uiHelper.hideCodeSending();
						}
					}
				}.start();
			} else if (tag instanceof Item) {
				final Item fct = (Item) btn.getTag();


					new Thread() {
						@Override
						public void run() {
							try {
								Thread.sleep(200);
							} catch (Exception ex) {
							}
							if (btn.isPressed()) {
								RemoteActivity.this.uiHelper.showCodeSending();

								RemoteActivity.this.commandManager.sendItemCommandSync(fct, fct.getRepeat_count());
								try {
									Thread.sleep(400);
								} catch (Exception ex) {
								}

								long start = System.currentTimeMillis();
								int repeat = fct.getRepeat_count();
								while (isTouchingActivity && btn.isPressed() && System.currentTimeMillis() < start + 10000) {
									RemoteActivity.this.uiHelper.showCodeSending();

									if ((repeat + 1) > 3) {
										repeat = 3;
									} else {
										repeat++;
									}

									RemoteActivity.this.commandManager.sendItemCommandSync(fct, repeat);
								}
								RemoteActivity.this.uiHelper.hideCodeSending();
							} else {
								RemoteActivity.this.uiHelper.hideCodeSending();
							}
						}
					}.start();

			}
		}

	}

	/**
	 * Records whether a finger is on the screen for the startPressing loops, then dispatches the
	 * event normally.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN || ev.getAction() == MotionEvent.ACTION_MOVE) {
			isTouchingActivity = true;
		}
		if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
			isTouchingActivity = false;
		}
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * Callback that receives the option that was carried out, as an enum.
	 */
	public interface OnOtherOptionExecuted {
		void afterExecution(Enum option);

	}

	/**
	 * Switching remotes leaves recording mode first. It then reloads, updates the title and
	 * recolours the status bar from the new remote's theme.
	 */
	public void setCurrentRemote(Remote remoteCur) {
		stopRecordingMode();
		this.currentRemote = remoteCur;
		loadRemote();
		this.actionBarTitle.setText(currentRemote.getName());
		initWifiStatusBar();
	}

	public void openCloseNavigationDrawer() {
		navDrawerFragment.openCloseNavigationDrawer();
	}

	/**
	 * Tablets use TabRemoteActivity. Every restart of this screen in this file goes through here.
	 */
	public static Class getIntentClass(Context ctx) {
		if (Utils.isTablet(ctx)) {
			return TabRemoteActivity.class;
		} else {
			return RemoteActivity.class;
		}
	}

	/**
	 * Replaces tasksList with the tasks that TaskerService keeps in preferences.
	 */
	public void loadTasks() {
		this.tasksList = TaskerService.getAllTasksFromPreff(this);
	}

	/**
	 * Bus event: opens MainActivity with the MAC address the event carries.
	 */
	@Subscribe
	public void onAnyMoteFwUpdateRequired(AnyMoteFWUpdateRequired event) {
		Intent intent = new Intent(this, MainActivity.class);
		intent.putExtra("mac", event.macAddress);
		startActivity(intent);
	}

	/**
	 * Shows a Wi-Fi remote's connection state in the status bar. Any pending auto-hide is
	 * cancelled first; a connected state hides the bar again after 20 s. The longer message starts
	 * as a could-not-connect text and is replaced for each state. On failure it is replaced again
	 * by failReason 1 to 4, with a generic text for any other reason.
	 */
	@Subscribe
	public void onWifiRemoteConnectionChanged(WifiRemoteConnectionChange event) {
		if(hideStatusBarRunnable!=null){
			h.removeCallbacks(hideStatusBarRunnable);
			hideStatusBarRunnable = null;
		}
		if (wifiStatusBar == null) {
			initWifiStatusBar();
		}
		Debug.d("#wifi status", event.state + " / " + event.wrem.getName());
		wifiStatusBar.setVisibility(View.VISIBLE);
		this.statusIcon.setVisibility(View.GONE);
		RemoteType rt = RemoteType.findByWifiRemote(event.wrem);
		String message = event.wrem.getName() + " could not connect at IP " + event.wrem.getIpAddress() + ":" + event.wrem.getPort();
		if (event.state == WifiRemoteConnectionChange.STATE_CONNECTED) {
			message = event.wrem.getName() + " is connected at IP " + event.wrem.getIpAddress() + ":" + event.wrem.getPort();
			statusText.setText(event.wrem.getName() + " connected");
			hideStatusBarRunnable = new Runnable() {
				@Override
				public void run() {
					RemoteActivity.this.wifiStatusBar.setVisibility(View.GONE);
				}
			};
			h.postDelayed(hideStatusBarRunnable, 20000);
		}
		if (event.state == WifiRemoteConnectionChange.STATE_CONNECTING) {
			message = event.wrem.getName() + " is connecting at IP " + event.wrem.getIpAddress() + ":" + event.wrem.getPort();
			statusText.setText(event.wrem.getName() + " connecting");
		}

		if (event.state == WifiRemoteConnectionChange.STATE_CONNECT_FAIL) {
			statusText.setText(event.wrem.getName() + " couldn't connect");
			this.statusIcon.setImageResource(R.drawable.yellow_triangle);
			this.statusIcon.setVisibility(View.VISIBLE);
			switch (event.failReason) {
				case 1:
					message = "Your " + rt.toNiceFormat() + " remote [" + event.wrem.getName() + "] at " + event.wrem.getIpAddress() + ":" + event.wrem.getPort()
							+ " could not be reached.\n\nPlease make sure that the device is still ON, and that your phone is connected to the same WiFi network";
					break;
				case 2:
					message = "Your phone is not connected to a network. Please turn on your WiFi and/or 2G/3G connection and try again";
					break;
				case 3:
					message = "Your " + rt.toNiceFormat() + " remote [" + event.wrem.getName() + "] at " + event.wrem.getIpAddress() + ":" + event.wrem.getPort() + " refused the connection. \n\nPlease make sure that "
							+ event.wrem.getName() + " is still at the same IP, and that firewall settings allow incoming connections";
					break;
				case 4:
					message = "The username and/or password for your " + rt.toNiceFormat() + " remote [" + event.wrem.getName() + "] at " + event.wrem.getIpAddress() + ":" + event.wrem.getPort() + " are incorrect.\n\nPlease update your connection details and try again.";
					break;
				default:
					message = "An unknown error occured while connectiong to your " + rt.toNiceFormat() + " remote [" + event.wrem.getName() + "] at " + event.wrem.getIpAddress() + ":" + event.wrem.getPort() + ".\n\nPlease try again later.";
					break;
			}
		}

		// The message travels in the view tag, so the click listener shows the text of the latest
		// event.
		statusMore.setTag(message);
		statusMore.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String msg = v.getTag().toString();
				showPopupMessage(msg, Utils.ucWords(getString(R.string.information)), new ConfirmPopupInterface() {
					@Override
					public void ok() {
						wifiStatusBar.setVisibility(View.GONE);
					}
				});
			}
		});
	}

	View wifiStatusBar = null;
	TextView statusMore = null;
	TextView statusText = null;
	View statusDivider = null;
	View statusVDivider = null;
	ImageView statusIcon = null;
	Runnable hideStatusBarRunnable = null;

	/**
	 * Looks up the status bar views once, then recolours them on every call from the current
	 * remote's theme, or from a default Theme. The bar uses the button colour darkened by 10, and
	 * the vertical divider darkened by 30.
	 */
	public void initWifiStatusBar() {
		if (wifiStatusBar == null) {
			wifiStatusBar = findViewById(R.id.status_bar);
			statusMore = (TextView) findViewById(R.id.status_more);
			statusText = (TextView) findViewById(R.id.status_text);
			statusDivider = findViewById(R.id.status_divider);
			statusVDivider = findViewById(R.id.status_vdivider);
			statusIcon = (ImageView)findViewById(R.id.status_icon);
			statusMore.setTypeface(FONT_BOLD);
			statusText.setTypeface(FONT_REGULAR);
		}
		Theme theme = null;
		if (currentRemote != null) {
			theme = currentRemote.getColor_theme();
		}
		if (theme==null) {
			theme = new Theme();
		}
		wifiStatusBar.setBackgroundColor(UiUtils.darkenColor(theme.getButtonBgColorInt(), 10));
		statusVDivider.setBackgroundColor(UiUtils.darkenColor(theme.getButtonBgColorInt(), 30));
		statusMore.setTextColor(theme.getButtonTextColorInt());
		statusText.setTextColor(theme.getButtonTextColorInt());
		statusDivider.setBackgroundColor(theme.getButtonTextColorInt());

		statusMore.setText(Html.fromHtml("<u>MORE</u>"));
	}

	/**
	 * Remotes with a Wi-Fi remote attached get the Wi-Fi help screen; others get the infrared one.
	 */
	void decideHelpButton(){
		if (this.currentRemote.getWifi_remote()!=null) {
			showHelpButton("screen_main_remote_wifi");
		} else {
			showHelpButton("screen_main_remote_infrared");
		}
	}

	/**
	 * On phones the five shadow strips take the screen colour at rising opacity, from 0.2 to 0.7.
	 * Tablets hide them.
	 */
	void drawShadowBottom(){
		if(!isTablet()) {
			remoteContent.findViewById(R.id.shadow_bottom1).setBackgroundColor(ApplicationContext.getApplicationTheme().getScreenBgColor());
			remoteContent.findViewById(R.id.shadow_bottom1).setAlpha(0.2f);

			remoteContent.findViewById(R.id.shadow_bottom2).setBackgroundColor(ApplicationContext.getApplicationTheme().getScreenBgColor());
			remoteContent.findViewById(R.id.shadow_bottom2).setAlpha(0.3f);

			remoteContent.findViewById(R.id.shadow_bottom3).setBackgroundColor(ApplicationContext.getApplicationTheme().getScreenBgColor());
			remoteContent.findViewById(R.id.shadow_bottom3).setAlpha(0.4f);

			remoteContent.findViewById(R.id.shadow_bottom4).setBackgroundColor(ApplicationContext.getApplicationTheme().getScreenBgColor());
			remoteContent.findViewById(R.id.shadow_bottom4).setAlpha(0.5f);

			remoteContent.findViewById(R.id.shadow_bottom5).setBackgroundColor(ApplicationContext.getApplicationTheme().getScreenBgColor());
			remoteContent.findViewById(R.id.shadow_bottom5).setAlpha(0.7f);
		}else{
			remoteContent.findViewById(R.id.shadow_bottom1).setVisibility(View.GONE);
			remoteContent.findViewById(R.id.shadow_bottom2).setVisibility(View.GONE);
			remoteContent.findViewById(R.id.shadow_bottom3).setVisibility(View.GONE);
			remoteContent.findViewById(R.id.shadow_bottom4).setVisibility(View.GONE);
			remoteContent.findViewById(R.id.shadow_bottom5).setVisibility(View.GONE);
		}
	}

	/**
	 * Single-page adapter for widget editing. Its page is linearLayCommandsRight, added only when
	 * it has no parent. destroyItem leaves it attached, so the same view is reused.
	 */
	private class RemoteAdapterWidget extends PagerAdapter{
		@Override
		public int getCount() {
			return 1;
		}

		@Override
		public boolean isViewFromObject(View view, Object o) {
			return view == o;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
		}


		@Override
		public Object instantiateItem(View collection, int position) {
			if(linearLayCommandsRight.getParent() == null) {
				((ViewGroup) collection).addView(linearLayCommandsRight);
			}
			return linearLayCommandsRight;
		}
	}


	/**
	 * One page per visible group of the current remote, and 0 pages without a remote. Editing
	 * includes the digits group, so the page count differs between modes. Fragments are cached in
	 * fragments by position, and the first one created becomes selectedGrid when none is selected.
	 */
	public class RemoteAdapterAdvanced extends FragmentStatePagerAdapter {
		public HashMap<Integer, FragmentButtonGrid> fragments = new HashMap<Integer, FragmentButtonGrid>();

		public RemoteAdapterAdvanced() {
			super(getSupportFragmentManager());
		}

		@Override
		public int getCount() {
			int count = 0;
			if (getCurrentRemote()!=null) {
				List<Group> groups = null;
				if (isEditing) {
					groups = getCurrentRemote().getMainLayout().getVisibleGroups(Group.Type.cursor, Group.Type.digits, Group.Type.grid, Group.Type.other);

				} else {
					groups = getCurrentRemote().getMainLayout().getVisibleGroups(Group.Type.cursor, Group.Type.grid, Group.Type.other);

				}
				count = groups.size();
			}
			return count;
		}

		@Override
		public Fragment getItem(int position) {
			// Cached fragments are returned as they are and keep the group they were first given.
			if (fragments.get(position) != null) {
				return fragments.get(position);
			} else {

				FragmentButtonGrid f = new FragmentButtonGrid();
				fragments.put(position, f);

				if (getCurrentRemote() != null) {
					if (isEditing) {
						f.setRemote(getCurrentRemote(), getCurrentRemote().getMainLayout().getVisibleGroups(Group.Type.cursor, Group.Type.grid, Group.Type.other, Group.Type.digits).get(position));
					} else {
						f.setRemote(getCurrentRemote(), getCurrentRemote().getMainLayout().getVisibleGroups(Group.Type.cursor, Group.Type.grid, Group.Type.other).get(position));
					}

				}

				if (selectedGrid == null) {
					selectedGrid = f;
				}

				return f;
			}

		}

	}



}
