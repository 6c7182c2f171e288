/*
 * Runs a draggable floating head over other apps that opens a panel showing the "chathead"
 * remote's button grid, plus a spinner to jump into a full remote and buttons for settings and
 * editing. onCreate builds both overlay windows once. constructRemote then fills the panel, and it
 * runs again whenever an ACTION_REFRESH broadcast arrives. A short tap on the head toggles the
 * panel through showContent and hideContent, and a drag moves the head and saves its position.
 * When a widget starts the service, the panel opens straight away and closing it stops the
 * service.
 */
package com.cydero.remot.chatheads;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cydero.remot.ApplicationContext;
import com.cydero.remot.BaseActivity;
import com.cydero.remot.BaseContext;
import com.cydero.remot.BaseService;
import com.cydero.remot.R;
import com.cydero.remot.RemoteActivity;
import com.cydero.remot.Settings;
import com.cydero.remot.StartActivity;
import com.cydero.remot.controller.IconImageGetter;
import com.cydero.remot.controller.RemoteManager;
import com.cydero.remot.controller.Utils;
import com.cydero.remot.fragments.FragmentButtonGrid;
import com.cydero.remot.helpers.CommandManager;
import com.cydero.remot.model.Globals;
import com.cydero.remot.model.GoagalAnalytics;
import com.cydero.remot.model.NDSpinner;
import com.cydero.remot.pojo.Element;
import com.cydero.remot.pojo.Group;
import com.cydero.remot.pojo.Item;
import com.cydero.remot.pojo.Remote;
import com.cydero.remot.ui.AppIcons;
import com.cydero.remot.ui.material.MaterialDrawable;

import java.util.ArrayList;

public class ChatHeadService extends BaseService {

	/**
	 * Broadcast action that makes the panel rebuild from the current chathead remote data.
	 */
	public static final String ACTION_REFRESH = "com.cydero.remot.floatingremote.refresh";
	private static final int ANIM_DURATION = 3000;
	private LinearLayout root;
	private LayoutInflater inflater;
	private WindowManager windowManager;
    public static ImageView chatHead;
    private LinearLayout buttonContainer;
	TextView noButtons = null;
	/**
	 * Display density factor, used to size the 65 dp head window.
	 */
	float dpi = 1;
	int currRemoteIndex = 0;
	/**
	 * Remotes of kind "default" offered by the spinner; indexes here differ from spinner positions
	 * because hidden and unnamed remotes are left out of the spinner.
	 */
	ArrayList<Remote> remotesList = new ArrayList<Remote>();
	Remote remote;

	/**
	 * True when the latest start came from a widget; hideContent then stops the whole service
	 * instead of only closing the panel.
	 */
	boolean fromWidget = false;
	ArrayList<ArrayList<ViewGroup>> buttonMatrix = null;
	View chatheadBg, titleBar;
	LinearLayout.LayoutParams tempLp;

	CommandManager commandManager;
	NDSpinner selectRemoteSpinner;
	TextView add, settings;

	boolean hapticFeedback = true;

	/**
	 * Cached screen class shared by all instances: -1 means not computed yet, 1 means tablet, 0
	 * means phone.
	 */
	private static byte isTablet = -1;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public boolean isTablet() {
		if (isTablet == -1) {
			checkScreenSize();
		}
		return isTablet == 1 ? true : false;
	}

	/**
	 * One device name is always treated as a tablet. Otherwise the force-phone setting is checked
	 * before force-tablet, so it wins when both are "true". Failing that, the diagonal is measured
	 * in inches from pixels and densityDpi. For example, 1080x1920 at 420 dpi gives 2.57 by 4.57
	 * inches, a diagonal of about 5.24, so the device counts as a phone against the 6.5 threshold.
	 */
	public void checkScreenSize() {
		if (android.os.Build.DEVICE.equalsIgnoreCase("grouper")) {
			isTablet = 1;
		} else {
			try {
				if (this.retrieveStringFromPreff("settings_force_phone", "")
						.equals("true")) {
					isTablet = 0;
					return;
				}
			} catch (Exception e) {
			}
			try {
				if (this.retrieveStringFromPreff("settings_force_tablet", "")
						.equals("true")) {
					isTablet = 1;
					return;
				}
			} catch (Exception e) {
			}
			float screen_size = 6.5f;
			DisplayMetrics displayMetrics = this.getResources()
					.getDisplayMetrics();
			float width = (float) displayMetrics.widthPixels / displayMetrics.densityDpi;
			float height = (float) displayMetrics.heightPixels / displayMetrics.densityDpi;

			double screenDiagonal = Math.sqrt(width * width + height * height);

			if (screenDiagonal >= screen_size) {
				isTablet = 1;
			} else {
				isTablet = 0;
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();

		if (this.retrieveStringFromPreff("haptic_feedback", "true")
				.equals("true")) {
			hapticFeedback = true;
		} else {
			hapticFeedback = false;
		}

		// Without overlay permission the floating remote setting is switched off and setup stops
		// here, leaving windowManager null; onStartCommand checks for that null.
		if (!Utils
				.hasPermission("android.permission.SYSTEM_ALERT_WINDOW")) {
			this.putStringToPreff("floating_remote", "false");
			return;
		}

		// Hides the panel on the system close-dialogs broadcast; it is registered at the end of
		// constructRemote.
		closeWindowReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				hideContent();
			}
		};

		windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		dpi = this.getResources().getDisplayMetrics().density;

		inflater = LayoutInflater.from(this);
		chatHead = new ImageView(this);

		final WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
				(int) (65 * dpi), (int) (65 * dpi),
				WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
						| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED,
				PixelFormat.TRANSLUCENT);
		// retrieveIntFromPreff returns -1 when no position has been saved, so the window keeps its
		// default position until the first drag.
		if (this.retrieveIntFromPreff("chathead_x") != -1) {
			lp.x = this.retrieveIntFromPreff("chathead_x");
			lp.y = this.retrieveIntFromPreff("chathead_y");
		}
		windowManager.addView(chatHead, lp);
		remote = RemoteManager.getRemotesByKind("chathead").get(0);

		root = (LinearLayout) inflater.inflate(R.layout.smart_chathead, null);
		buttonContainer = (LinearLayout) root
				.findViewById(R.id.buttonContainer);
		selectRemoteSpinner = (NDSpinner) root.findViewById(R.id.titleSpinner);
		TextView title = (TextView) root.findViewById(R.id.title);
		title.setText(getString(R.string.app_name) + " "
				+ getString(R.string.down_arrow));
		title.setTextColor(remote.getColor_theme().getActionBarTextColorInt());
		title.setTypeface(BaseActivity.FONT_REGULAR);
		noButtons = (TextView) root.findViewById(R.id.noButtons);
		noButtons.setTypeface(BaseActivity.tf);

		chatheadBg = root.findViewById(R.id.chathead_bg);
		titleBar = root.findViewById(R.id.title_bar);

		// The panel window fills the screen, so a tap outside the inner content lands on root and
		// closes it.
		root.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				hideContent();
			}
		});

		chatHead.setImageResource(R.drawable.chat_head);
		// params is the full-screen panel layout; its field initializer has already run, so it can
		// be changed here.
		params.gravity = Gravity.TOP | Gravity.LEFT;
		// A press shorter than 200 ms counts as a tap and toggles the panel, and any longer press
		// counts as a drag whose final position is saved. For example, a head at (20,40) pressed
		// at raw (100,300) and moved to (150,320) ends up at (70,60).
		chatHead.setOnTouchListener(new View.OnTouchListener() {
			long downTime = 0;
			private int initialX;
			private int initialY;
			private float initialTouchX;
			private float initialTouchY;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {

				case MotionEvent.ACTION_DOWN:
					initialX = lp.x;
					initialY = lp.y;
					initialTouchX = event.getRawX();
					initialTouchY = event.getRawY();
					downTime = System.currentTimeMillis();
					break;
				case MotionEvent.ACTION_UP:
					if (System.currentTimeMillis() - downTime < 200) {
						// The panel is showing only while root is attached to a window, so its
						// parent shows which way to toggle.
						if (root.getParent() == null) {
							showContent();
						} else {
							hideContent();
						}
					} else {
						putIntToPreff("chathead_x", lp.x);
						putIntToPreff("chathead_y", lp.y);
					}
					break;
				case MotionEvent.ACTION_MOVE:
					lp.x = initialX + (int) (event.getRawX() - initialTouchX);
					lp.y = initialY + (int) (event.getRawY() - initialTouchY);
					windowManager.updateViewLayout(chatHead, lp);
					break;
				default:
					return false;
				}
				return true;
			}
		});

		this.add = (TextView) root.findViewById(R.id.add);
		settings = (TextView) root.findViewById(R.id.settings);

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			add.setBackgroundDrawable(new MaterialDrawable(ChatHeadService.this,
					"rt"));
			settings.setBackgroundDrawable(new MaterialDrawable(
					ChatHeadService.this, "rt"));
		} else {
			add.setBackground(new MaterialDrawable(ChatHeadService.this, "rt"));
			settings.setBackground(new MaterialDrawable(ChatHeadService.this,
					"rt"));
		}

		settings.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(ChatHeadService.this, Settings.getIntentClass(ChatHeadService.this));
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(i);
				hideContent();
			}
		});

		add.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				editRemote();
			}
		});

		// Builds the panel's grid and registers closeWindowReceiver before the refresh receiver is
		// registered.
		constructRemote();
		registerReceiver(receiver, new IntentFilter(ACTION_REFRESH));
		commandManager = new CommandManager(this);
		remotesList = RemoteManager.getRemotesByKind("default");
		final ArrayList<String> remoteNames = new ArrayList<String>();
		// Only visible remotes with a non-blank name get a spinner entry.
		for (Remote r : remotesList) {
			if (!r.isHidden() && r.getName() != null
					&& r.getName().trim().length() > 0) {
				remoteNames.add(r.getName());
			}
		}

		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
				R.layout.transparent_spinner_item, remoteNames) {
			public View getDropDownView(int position, View convertView,
					android.view.ViewGroup parent) {
				View v = super.getDropDownView(position, convertView, parent);
				TextView tv = (TextView) v;
				// Drop-down rows use the chathead remote's action bar colours so the list matches
				// the title bar.
				tv.setTextColor(remote.getColor_theme()
						.getActionBarTextColorInt());
				tv.setBackgroundColor(remote.getColor_theme()
						.getActionBarBgColorInt());
				return v;
			}
		};
		dataAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		selectRemoteSpinner.setAdapter(dataAdapter);
		selectRemoteSpinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					// Counts callbacks so the first one is ignored and only later selections open
					// a remote.
					int count = 0;

					@Override
					public void onItemSelected(AdapterView<?> arg0, View arg1,
							int pos, long arg3) {
						count++;
						if (count > 1) {
							currRemoteIndex = pos;
							// The spinner position is mapped back to remotesList by name, and the
							// first remote with that name wins. The two bounds checks then keep
							// the index inside the list.
							for (Remote r : remotesList) {
								if (remoteNames.get(pos).equals(r.getName())) {
									currRemoteIndex = remotesList.indexOf(r);
									break;
								}
							}
							if (currRemoteIndex < 0) {
								currRemoteIndex = remotesList.size() - 1;
							}
							if (currRemoteIndex >= remotesList.size()) {
								currRemoteIndex = 0;
							}
							// The chosen remote's path is stored as the last used one before
							// StartActivity is launched in a new task, and the panel is then
							// closed.
							putStringToPreff(Globals.FAIRY_PREFF_LASTUSED_ID,
									remotesList.get(currRemoteIndex)
											.getPathName());
							Intent i = new Intent(ChatHeadService.this,
									StartActivity.class);
							i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(i);
							hideContent();
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) {
					}
				});

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		fromWidget = false;
		if (intent != null) {
			fromWidget = intent.getBooleanExtra("fromWidget", false);
		}

		// A widget launch turns the floating remote setting on, shows the panel without the head,
		// and asks the widgets to refresh, passing on the widget id. It is skipped when onCreate
		// stopped early.
		if (fromWidget && windowManager != null && chatHead != null) {
			this.putStringToPreff("floating_remote", "true");
			showContent();
			chatHead.setVisibility(View.GONE);
			Intent i = new Intent(
					"com.cydero.remot.FORCE_UPDATE_ACTION_WIDGETS");
			i.putExtra("widget-id", intent.getStringExtra("appWidgetId"));
			this.sendBroadcast(i);
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Runs at creation and on each refresh broadcast, rebuilding the grid from a fresh lookup of
	 * the first "chathead" remote.
	 */
	public void constructRemote() {
		remote = RemoteManager.getRemotesByKind("chathead").get(0);
		AppIcons.setIcon(add, "\uf13a");
		AppIcons.setIcon(settings, "\uf14f");
		add.setTextColor(remote.getColor_theme().getActionBarTextColorInt());
		settings.setTextColor(remote.getColor_theme()
				.getActionBarTextColorInt());

		Group group = remote.getGroupByType(Group.Type.other);
		// With no buttons the hint text shows and the panel keeps its layout width; otherwise the
		// background is widened to 350.
		if (group == null || group.getElements() == null
				|| group.getElements().size() == 0) {
			noButtons.setVisibility(View.VISIBLE);
		} else {
			noButtons.setVisibility(View.GONE);
			try {
				tempLp = (LinearLayout.LayoutParams) chatheadBg
						.getLayoutParams();
				tempLp.width = ApplicationContext.toPx(350f);
			} catch (Exception e) {
			}
			chatheadBg.requestLayout();
		}

		// A missing "other" group is replaced by an empty 24-cell group that is added to the
		// remote, so the grid below always has a group to show.
		if (group == null) {
			group = new Group();
			group.setType(Group.Type.other);
			group.setElements(new ArrayList<Element>());
			group.setGrid_size(24);
			group.setHidden(false);
			remote.getMainLayout().getGroups().add(group);
		}

		MaterialDrawable bgDrawable = new MaterialDrawable(this, "r");
		bgDrawable.setBackgroundColor(remote.getColor_theme().getScreenBgColorInt());
		bgDrawable.setTouchable(false);

		MaterialDrawable titleBarDrawable = new MaterialDrawable(this, "rs");
		titleBarDrawable.setBackgroundColor(remote.getColor_theme().getActionBarBgColorInt());
		titleBarDrawable.setTouchable(false);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			chatheadBg.setBackgroundDrawable(bgDrawable);
			titleBar.setBackgroundDrawable(titleBarDrawable);
		} else {
			chatheadBg.setBackground(bgDrawable);
			titleBar.setBackground(titleBarDrawable);
		}

		// Cell size is the screen width less a 16 margin, minus a further 80 on tablets whose grid
		// is below the minimum cell count, divided by the group's cell count. For example, 1038 px
		// left over across 24 cells gives 43 px per cell.
		int w = ApplicationContext.getAppContext().getResources()
				.getDisplayMetrics().widthPixels;
		w -= ApplicationContext.toPx(16f);
		int numCells = group.getWidthCells();
		if (ApplicationContext.getAppContext().isTablet()
				&& numCells < ApplicationContext.getMinGridCells()) {
			w -= ApplicationContext.toPx(80f);
		}

		final int gridCellSize = w / numCells;
		FragmentButtonGrid fbg = new FragmentButtonGrid() {
			private CommandManager commandManager;

			@Override
			public View onCreateView(LayoutInflater inflater,
					ViewGroup container, Bundle savedInstanceState) {

				View v = super.onCreateView(inflater, container,
						savedInstanceState);
				commandManager = new CommandManager(ChatHeadService.this);
				cellSize = gridCellSize;
				// Inside the fragment the cell size is capped at 21, but the panel measurements
				// below still use the uncapped gridCellSize.
				if (cellSize > ApplicationContext.toPx(21f)) {
					cellSize = ApplicationContext.toPx(21f);
				}
				return v;
			}

			@Override
			public Context getContext() {
				return ChatHeadService.this;
			}

			@Override
			public boolean isTablet() {
				return ChatHeadService.this.isTablet();
			}

			@Override
			public View.OnClickListener getClickListener() {
				return new View.OnClickListener() {
					public void onClick(View v) {
						// Haptic feedback fires before the tag check, so a tap on a view without
						// an Element tag still vibrates. A code is sent only when the item's first
						// code is not NOT_SET.
						if (hapticFeedback) {
							v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
						}
						if (v == null || v.getTag() == null
								|| !(v.getTag() instanceof Element)) {
							return;
						}
						Element fct = (Element) v.getTag();
						if (!fct.getItem().getCode1().equals(Globals.NOT_SET)) {
							commandManager.sendCode(fct.getItem());
						}
					}
				};
			}
		};
		// The grid view is created first and then replaces anything left from an earlier build.
		View v = fbg.onCreateView(inflater, buttonContainer, null);
		buttonContainer.removeAllViews();

		int screenWidth = getResources().getDisplayMetrics().widthPixels
				- ApplicationContext.toPx(10.0f);
		int screenHeight = getResources().getDisplayMetrics().heightPixels
				- ApplicationContext.toPx(100.0f);

		// find remote size
		int remoteWidth = 0;
		int remoteHeight = 0;
		try {
			// The remote's extent is the furthest right and bottom edge of any element in cells
			// times gridCellSize. An element at x=2 with width 3 and 43 px cells reaches 215. If
			// reading the group fails, the extent stays 0 and only the padding below is used.
			for (Element fct : remote.getGroupByType(Group.Type.other)
					.getElements()) {
				remoteWidth = Math.max(
						(fct.getX() * gridCellSize + fct.getWidth()
								* gridCellSize), remoteWidth);
				remoteHeight = Math.max(
						(fct.getY() * gridCellSize + fct.getHeight()
								* gridCellSize), remoteHeight);
			}
		} catch (Exception e) {
		}

		// Padding is added, then the size is limited to the screen less 10 across and 100 down.
		remoteWidth += ApplicationContext.toPx(20.0f);
		remoteHeight += ApplicationContext.toPx(17.0f);
		int width = Math.min(screenWidth, remoteWidth);
		int height = Math.min(screenHeight, remoteHeight);
		LinearLayout.LayoutParams vlp = new LinearLayout.LayoutParams(width,
														height);

		vlp.topMargin = ApplicationContext.toPx(3.0f);
		buttonContainer.addView(v, vlp);
		// The fragment gets the remote only after its view has been attached to the container.
		fbg.setRemote(remote, group);

		// On tablets the background is made at least 300 wide plus 10 of margin.
		if (isTablet()) {
			if (width < ApplicationContext.toPx(300.0f)) {
				width = ApplicationContext.toPx(300.0f);
			}
			try {
				tempLp = (LinearLayout.LayoutParams) chatheadBg
						.getLayoutParams();
				tempLp.width = ApplicationContext.toPx(10.0f) + width;
			} catch (Exception e) {
			}
			chatheadBg.requestLayout();
		}

		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
		// constructRemote runs again on each refresh, so the receiver is unregistered first. The
		// failure on the first run, before anything is registered, is swallowed.
		try {
			unregisterReceiver(closeWindowReceiver);
		} catch (Exception e) {
		}
		registerReceiver(closeWindowReceiver, filter);
	}

	public void editRemote() {
		// Opens the editor as a fresh task, with the "chathead" extra telling it which remote is
		// being edited, and then closes the panel.
		Intent i = new Intent(this, RemoteActivity.getIntentClass(this));
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
				| Intent.FLAG_ACTIVITY_NEW_TASK);
		i.putExtra("chathead", true);
		startActivity(i);
		hideContent();
	}

	public void showContent() {
		// Adding root again while it is already shown throws; the exception is swallowed, so a
		// repeated call leaves the panel as it is.
		try {
			windowManager.addView(root, params);
		} catch (Exception e) {

		}
	}

	/**
	 * Full-screen, non-focusable overlay for the panel; it is also shown over the lock screen.
	 */
	final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
			WindowManager.LayoutParams.FILL_PARENT,
			WindowManager.LayoutParams.FILL_PARENT,
			WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
			WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
					| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED,
			PixelFormat.TRANSLUCENT);

	/**
	 * Rebuilds the panel when ACTION_REFRESH arrives.
	 */
	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			constructRemote();
		}
	};
	BroadcastReceiver closeWindowReceiver;

	public void hideContent() {
		if (root.getParent() != null) {
			windowManager.removeView(root);
		}
		// A widget-started panel is a one-shot, so closing it turns the floating remote setting
		// off and ends the service.
		if (fromWidget) {
			this.putStringToPreff("floating_remote", "false");
			this.stopSelf();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (chatHead != null) {
			windowManager.removeView(chatHead);
		}
		if (root != null && root.getParent() != null) {
			windowManager.removeView(root);
		}
		// Each unregister can fail when its receiver was never registered, as when onCreate stops
		// early; those failures are ignored.
		try {
			this.unregisterReceiver(receiver);
		} catch (Exception e) {

		}

		try {
			this.unregisterReceiver(closeWindowReceiver);
		} catch (Exception e) {

		}
	}

	/**
	 * The placeholder label "fct_fake" is shown as "+". Labels containing an img tag have that tag
	 * stripped to a drawable name that fills the icon, with the text cleared. Other labels are
	 * rendered as HTML with the given size and colour over a transparent icon.
	 */
	void setTextPerButton(ViewGroup btn, String fct, int size, int textColor) {
		if (fct.equals("fct_fake")) {
			fct = "+";
		}
		TextView b = (TextView) btn.findViewById(R.id.text);
		ImageView i = (ImageView) btn.findViewById(R.id.icon);

		if (fct.contains("<img")) {
			b.setText("");
			String source = fct.replace("<img src=\"", "").replace("\">", "")
					.trim();
			i.setImageResource(IconImageGetter.get().getResourceDrawable(source));
		} else {
			i.setImageResource(R.drawable.transparent);
			b.setText(Html.fromHtml(fct, IconImageGetter.get(), null));
			b.setTextSize(size);
			b.setTextColor(textColor);
			b.setTypeface(BaseActivity.tf);
		}

	}

	/**
	 * Macros are logged as analytics events here, since single commands are logged by
	 * CommandManager. Sending runs on a new thread: a single item is sent once, and a macro's
	 * items are sent in order, sleeping for each delay item. An error stops the rest of the macro.
	 */
	private void sendCode(Item fct) {
		try {
			// A single command's event is sent by CommandManager.
			if (fct.isMacro()) {
				GoagalAnalytics.get(ChatHeadService.this).sendUserEvent(
						"remote_macro", fct.getMacro_name());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (!fct.isMacro()) {
			Thread t = new Thread() {
				public void run() {
					commandManager.sendCode(fct);
				}
			};
			t.start();
		} else {
			Thread t = new Thread() {
				public void run() {
					try {
						for (Item codes : fct.getMacro_items()) {
							if (codes.isDelay()) {
								try {
									Thread.sleep(codes.getDelay_length());
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							} else {
								commandManager.sendCode(codes);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			};
			t.start();
		}
	}

	/**
	 * Returns -1 for a missing key, which callers use to mean "not saved".
	 */
	@Override
	public int retrieveIntFromPreff(String key) {
		SharedPreferences remotePreffs = getSharedPreferences(
				Globals.FAIRY_SHARED_PREFF, 0);
		return remotePreffs.getInt(key, -1);
	}

	@Override
	public void putIntToPreff(String key, int value) {
		SharedPreferences remotePreffs = getSharedPreferences(
				Globals.FAIRY_SHARED_PREFF, 0);
		SharedPreferences.Editor e = remotePreffs.edit();
		e.putInt(key, value);
		// commit writes synchronously, so a saved head position is on disk before the touch
		// handler returns.
		e.commit();
	}

	@Override
	public BaseContext getIBaseContext() {
		return this;
	}
}
