/*
 * Shows a remote VNC desktop on a canvas and turns local keys, touch gestures and mouse input into
 * pointer and key events for the remote connection. onCreate registers on the event bus and builds
 * the gesture handler; onCreateView starts the visual connection with a listener that forwards
 * redraw, notification and size requests to the canvas, then wires up the zoom controls, the
 * virtual mouse buttons and the touch point view. setWifiRemote must be called before
 * onCreateView, because view setup and every later lifecycle callback read the connection through
 * it without a null check. Clipboard text goes to the remote on resume and comes back on pause,
 * and onDestroyView unregisters from the bus, closes the connection and releases the velocity
 * tracker.
 */
package com.cydero.remot.uiwifi;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.cydero.remot.ApplicationContext;
import com.cydero.remot.BaseActivity;
import com.cydero.remot.R;
import com.cydero.remot.RemoteActivity;
import com.cydero.remot.fragments.BaseFragment;
import com.cydero.remot.ui.vnc.AbstractGestureInputHandler;
import com.cydero.remot.ui.vnc.MouseButtonView;
import com.cydero.remot.ui.vnc.TouchPointView;
import com.cydero.remot.ui.vnc.VncCanvas;
import com.cydero.remot.ui.vnc.ZoomControls;
import com.cydero.remot.wifi.OttoBus;
import com.cydero.remot.wifi.ottoevents.RemoteActivityKeyDownEvent;
import com.cydero.remot.wifi.ottoevents.RemoteActivityKeyUpEvent;
import com.cydero.remot.wifi.vnc.VncClientWifiRemote;
import com.cydero.remot.wifi.vnc.connection.ConnectionBean;
import com.cydero.remot.wifi.vnc.connection.VNCConnection;
import com.cydero.remot.wifi.vnc.drawing.color.COLORMODEL;
import com.cydero.remot.wifi.vnc.input.MetaKeyBean;
import com.cydero.remot.wifi.vnc.util.Utils;
import com.squareup.otto.Subscribe;

public class FragmentVncCanvas extends BaseFragment {

	// *********************************************************************************
	// static datamembers
	// *********************************************************************************

	private static final String TAG = "FragmentVncCanvas";

	/**
	 * Time the zoom controls stay up after showZoomer before HideZoomRunnable may hide them.
	 */
	static final long ZOOM_HIDE_DELAY_MS = 2500;

	// *********************************************************************************
	// datamembers
	// *********************************************************************************

	MightyInputHandler inputHandler;

	/**
	 * Supplies the connection, the address, port and password, and the context for toasts and
	 * dialogs; null until setWifiRemote is called.
	 */
	private VncClientWifiRemote wifiRemote;

	private ZoomControls zoomer;

	/**
	 * Uptime deadline for hiding the zoom controls. Each showZoomer call moves it forward, so a
	 * hide runnable posted earlier finds the deadline not yet reached and does nothing.
	 */
	long hideZoomAfterMs;

	/**
	 * Its visibility decides whether single and double taps are sent as clicks and whether a long
	 * press holds a button down.
	 */
	ViewGroup mousebuttons;

	/**
	 * Last finger position used by touchPan, in view coordinates.
	 */
	float panTouchX, panTouchY;

	TouchPointView touchpoints;

	private ClipboardManager mClipboardManager;

	/**
	 * Bridge from the connection to the canvas. Connection results are posted to the canvas view's
	 * handler so they run on its message queue, and notifications are marshalled to the UI thread
	 * before a toast is shown.
	 */
	private VNCConnection.VNCConnChangeListener connChangeListener = new VNCConnection.VNCConnChangeListener() {
		@Override
		public void onRedrawNeeded() {
			getVncCanvas().reDraw();
		}

		@Override
		public void onRenderRequested() {
			getVncCanvas().requestRender();
		}

		@Override
		public void onNotification(final String notif, final int displayLength) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// displayLength is used directly as the toast duration, so callers pass
					// Toast.LENGTH_SHORT or Toast.LENGTH_LONG.
					Toast.makeText(wifiRemote.getCtx(), notif, displayLength).show();
				}
			});
		}

		@Override
		public void onMousePositionChange(int x, int y) {
			getVncCanvas().setMouseX(x);
			getVncCanvas().setMouseY(y);
			// Panning after both coordinates are set keeps the visible area following the new
			// remote cursor position.
			getVncCanvas().panToMouse();
		}

		@Override
		public void onConnectionSuccess(Runnable success) {
			getVncCanvas().getHandler().post(success);
		}

		@Override
		public void onConnectionFailure(Runnable failure) {
			getVncCanvas().getHandler().post(failure);
		}

		@Override
		public Context onContextNeeded() {
			return getVncCanvas().getContext();
		}

		@Override
		public int onCanvasWidthNeeded() {
			return getVncCanvas().getWidth();
		}

		@Override
		public int onCanvasHeightNeeded() {
			return getVncCanvas().getHeight();
		}

		@Override
		public int onVisibleWidthNeeded() {
			return getVncCanvas().getVisibleWidth();
		}

		@Override
		public int onVisibleHeightNeeded() {
			return getVncCanvas().getVisibleHeight();
		}
	};
	private View root = null;

	/**
	 * Action bar title saved in onCreateView and put back in onPause.
	 */
	private String actionBarInitTitle = "";

	// *********************************************************************************
	// methods
	// *********************************************************************************

	public VncCanvas getVncCanvas() {
		// Looked up on every call rather than cached. root is null until onCreateView runs, so any
		// call before that throws a NullPointerException.
		return (VncCanvas) root.findViewById(R.id.vnc_canvas);
	}

	public ZoomControls getZoomer() {
		return zoomer;
	}

	public void setZoomer(ZoomControls zoomer) {
		this.zoomer = zoomer;
	}

	@Override
	public void onBackPressed() {
		if (getActivity() != null) {
			((RemoteActivity) getActivity()).addActionBarListeners();
			FragmentTransaction ft = getActivity().getFragmentManager().beginTransaction();
			ft.remove(this);
			ft.commit();
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Unregistering first stops bus key events from reaching the canvas while it is being torn
		// down.
		OttoBus.unregister(this);
		wifiRemote.getConnection().closeVisualConnection();
		getVncCanvas().onDestroy();
		try {
			inputHandler.shutdown();
		} catch (NullPointerException n) {
			// nothing
		}
		connChangeListener = null;
		mClipboardManager = null;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	@SuppressLint("ShowToast")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registration is paired with the unregister in onDestroyView, not with onDestroy.
		OttoBus.register(this);
		mClipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		// init obtains the VelocityTracker that two-finger scroll detection needs.
		inputHandler = new MightyInputHandler();
		inputHandler.init();
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		root = inflater.inflate(R.layout.fragment_vnc, null);

		root.setBackgroundColor(ApplicationContext.getApplicationTheme().getScreenBgColor());

		// Setting any click listener makes the root view clickable, so taps on empty areas are
		// consumed here and do not reach views underneath.
		root.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

		// setModes runs when the visual connection is ready; connChangeListener then receives
		// redraw, notification and size requests.
		wifiRemote.getConnection().initVisualConnection(new Runnable() {
			@Override
			public void run() {
				setModes();
			}
		}, connChangeListener);

		getVncCanvas().init(inputHandler, wifiRemote.getConnection());

		// Saved before the action bar is switched to the back arrow, so onPause can restore the
		// title.
		actionBarInitTitle = ((RemoteActivity) getActivity()).actionBarTitle.getText().toString();
		((RemoteActivity) getActivity()).changeActionBarMenuType(BaseActivity.ACTION_BAR.ARROW_LEFT);
		((RemoteActivity) getActivity()).actionBarMenuIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		setZoomer((ZoomControls) root.findViewById(R.id.zoomer));
		getZoomer().setOnZoomInClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// showZoomer(true) restarts the hide timer on every click. A NullPointerException,
				// for example when the canvas has no scaling, is swallowed.
				try {
					showZoomer(true);
					getVncCanvas().getScaling().zoomIn(FragmentVncCanvas.this);
				} catch (NullPointerException e) {
					// nothing
				}
			}
		});
		getZoomer().setOnZoomOutClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					showZoomer(true);
					getVncCanvas().getScaling().zoomOut(FragmentVncCanvas.this);
				} catch (NullPointerException e) {
					// nothing
				}
			}
		});
		getZoomer().setOnZoomKeyboardClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleKeyboard();
			}
		});
		mousebuttons = (ViewGroup) root.findViewById(R.id.virtualmousebuttons);
		MouseButtonView mousebutton1 = (MouseButtonView) root.findViewById(R.id.mousebutton1);
		MouseButtonView mousebutton2 = (MouseButtonView) root.findViewById(R.id.mousebutton2);
		MouseButtonView mousebutton3 = (MouseButtonView) root.findViewById(R.id.mousebutton3);
		// Buttons are numbered 1 to 3 and each sends its presses through the canvas.
		mousebutton1.init(1, getVncCanvas());
		mousebutton2.init(2, getVncCanvas());
		mousebutton3.init(3, getVncCanvas());

		touchpoints = (TouchPointView) root.findViewById(R.id.touchpoints);
		touchpoints.setInputHandler(inputHandler);

		// Starts hidden; a long press, a pan with more than two fingers or a zoom click shows it.
		getZoomer().hide();

		return root;
	}

	@Subscribe
	public void onKeyDown(RemoteActivityKeyDownEvent event) {
		int keyCode = event.keyCode;
		KeyEvent evt = event.event;
		Log.d(TAG, "Input: key down: " + evt.toString());

		// The flags are compared for exact equality. A back key whose flags are exactly
		// FLAG_FROM_SYSTEM is forwarded as Escape, and any other back press leaves the fragment
		// without reaching the canvas.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (evt.getFlags() != KeyEvent.FLAG_FROM_SYSTEM) {
				onBackPressed();
				return;
			} else {
				keyCode = KeyEvent.KEYCODE_ESCAPE;
			}
		}
		// Search opens or closes the soft keyboard and is still forwarded to the canvas.
		if (keyCode == KeyEvent.KEYCODE_SEARCH)
			toggleKeyboard();

		getVncCanvas().processLocalKeyEvent(keyCode, evt);
	}

	@Subscribe
	public void onKeyUp(RemoteActivityKeyUpEvent event) {
		int keyCode = event.keyCode;
		KeyEvent evt = event.event;
		Log.d(TAG, "Input: key up: " + evt.toString());

		// Applies the same back-to-Escape rule as onKeyDown; every other key up is passed through
		// unchanged.
		if (keyCode == KeyEvent.KEYCODE_BACK && evt.getFlags() == KeyEvent.FLAG_FROM_SYSTEM) {
			keyCode = KeyEvent.KEYCODE_ESCAPE;
		}

		getVncCanvas().processLocalKeyEvent(keyCode, evt);
	}

	void setModes() {
	}

	public void setWifiRemote(VncClientWifiRemote wifiRemote) {
		this.wifiRemote = wifiRemote;
	}

	/**
	 * Each call builds a new bean from wifiRemote's current address, port and password, with a
	 * kept password, a local cursor and 24-bit colour fixed.
	 */
	public ConnectionBean getConnectionSettings() {
		ConnectionBean connectionSettings = new ConnectionBean();
		connectionSettings.setAddress(wifiRemote.getIpAddress());
		connectionSettings.setPort(wifiRemote.getPort());
		connectionSettings.setPassword(wifiRemote.getPassword());
		connectionSettings.setKeepPassword(true);
		connectionSettings.setUseLocalCursor(true);
		connectionSettings.setColorModel(COLORMODEL.C24bit.nameString());

		return connectionSettings;
	}

	@Override
	public void onStop() {
		// Repaints stop before the base class stops and start again in onStart before the base
		// class starts.
		getVncCanvas().disableRepaints();
		super.onStop();
	}

	@Override
	public void onPause() {
		super.onPause();
		getVncCanvas().onPause();
		// Text cut on the remote side is copied to the local clipboard while the fragment is
		// paused.
		if (wifiRemote.getConnection().getCutText() != null) {
			mClipboardManager.setText(wifiRemote.getConnection().getCutText());
		}
		((RemoteActivity) getActivity()).actionBarTitle.setText(actionBarInitTitle);
		((RemoteActivity) getActivity()).changeActionBarMenuType(BaseActivity.ACTION_BAR.MENU);
	}

	@Override
	public void onResume() {
		super.onResume();
		getVncCanvas().onResume();
		// On resume, any local clipboard text is sent to the remote as cut text, mirroring the
		// copy made in onPause.
		if (mClipboardManager.hasText()) {
			getVncCanvas().getVncConn().sendCutText(mClipboardManager.getText().toString());
		}
	}

	@Override
	public void onStart() {
		getVncCanvas().enableRepaints();
		super.onStart();
	}

	/**
	 * SHOW_FORCED makes the keyboard stay open until it is toggled again.
	 */
	private void toggleKeyboard() {
		((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(
				InputMethodManager.SHOW_FORCED, 0);
	}

	/**
	 * Repaints are off while the dialog is open and are turned back on by its dismiss listener.
	 * currentSelection stays -1 if no model equals the connection's current one, and then no item
	 * is checked.
	 */
	private void selectColorModel() {
		getVncCanvas().disableRepaints();
		String[] choices = new String[COLORMODEL.values().length];
		int currentSelection = -1;
		for (int i = 0; i < choices.length; i++) {
			COLORMODEL cm = COLORMODEL.values()[i];
			choices[i] = cm.toString();
			if (cm.equals(getVncCanvas().getVncConn().getColorModel())) {
				currentSelection = i;
			}
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(wifiRemote.getCtx());
		builder.setSingleChoiceItems(choices, currentSelection, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				// Dismissing fires the dismiss listener, which re-enables repaints. The chosen
				// index maps straight back into COLORMODEL.values().
				try {
					dialog.dismiss();
				} catch (Exception e) {
					// nothing
				}
				COLORMODEL cm = COLORMODEL.values()[item];
				getVncCanvas().getVncConn().setColorModel(cm);
				getConnectionSettings().setColorModel(cm.nameString());
				connChangeListener.onNotification("Updating Color Model to " + cm.toString(), Toast.LENGTH_SHORT);
			}
		});
		AlertDialog dialog = builder.create();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				Log.i(TAG, "Color Model Selector dismissed");
				getVncCanvas().enableRepaints();
			}
		});
		dialog.show();
	}

	/**
	 * The delta is the old position minus the new one. With panTouchX 100 and curX 130, dX is -30.
	 */
	private boolean pan(MotionEvent evt) {
		float curX = evt.getX();
		float curY = evt.getY();
		int dX = (int) (panTouchX - curX);
		int dY = (int) (panTouchY - curY);
		return getVncCanvas().pan(dX, dY);
	}

	/**
	 * DOWN records the start point, MOVE pans and advances it, UP pans once more from the last
	 * stored point. getAction is not masked, so actions that carry a pointer index match no case.
	 * Always returns true.
	 */
	boolean touchPan(MotionEvent evt) {
		switch (evt.getAction()) {
			case MotionEvent.ACTION_DOWN:
				panTouchX = evt.getX();
				panTouchY = evt.getY();
				break;
			case MotionEvent.ACTION_UP:
				// Do pan and don't update panx and pany so the last movement
				// gets done.
				pan(evt);
				break;
			case MotionEvent.ACTION_MOVE:
				pan(evt);
				panTouchX = evt.getX();
				panTouchY = evt.getY();
				break;
		}
		return true;
	}

	/**
	 * This runnable hides the zoom controls after a fixed delay.
	 */
	private class HideZoomRunnable implements Runnable {

		@Override
		public void run() {
			// A later showZoomer call may have moved the deadline forward, and then this run does
			// nothing.
			if (SystemClock.uptimeMillis() >= hideZoomAfterMs) {
				getZoomer().hide();
			}
		}
	}

	HideZoomRunnable hideZoomInstance = new HideZoomRunnable();

	/**
	 * Without force, controls that are already visible are left alone and the hide timer is not
	 * extended.
	 */
	private void showZoomer(boolean force) {
		if (!force) {
			if (getZoomer().getVisibility() == View.VISIBLE) {
				return;
			}
		}
		getZoomer().show();
		hideZoomAfterMs = SystemClock.uptimeMillis() + ZOOM_HIDE_DELAY_MS;
		// Posting 10 ms after the deadline makes sure the runnable's uptime check passes when it
		// runs.
		getVncCanvas().getHandler().postAtTime(hideZoomInstance, hideZoomAfterMs + 10);
	}

	public void showScaleToast() {
		// With a scale of 1.5 this shows "Scale now 150%"; a duration of 0 is Toast.LENGTH_SHORT.
		connChangeListener.onNotification("Scale now " + (int) (100.0f * getVncCanvas().getScale()) + "%", 0);
	}

	// *********************************************************************************
	// inner classes
	// *********************************************************************************

	/**
	 * The mouse gesture input handler.
	 *
	 */
	public class MightyInputHandler extends AbstractGestureInputHandler {
		private static final String TAG = "TouchPadInputHandler";
		/**
		 * Set by a long press and cleared when that finger lifts; while set, touch moves drag the
		 * remote mouse.
		 */
		private boolean dragMode;
		/**
		 * Whether drag moves are sent with a button held, and, through the next flag, whether it
		 * is the second button rather than the first.
		 */
		private boolean dragModeButtonDown = false;
		private boolean dragModeButton2insteadof1 = false;

		/**
		 * Event time of the first down of the two-finger gesture being tracked. A new time starts
		 * a new gesture and resets detection, so at most one fling fires per gesture.
		 */
		private long twoFingerFlingStart = -1;
		private boolean twoFingerFlingDetected = false;
		private VelocityTracker twoFingerFlingVelocityTracker;
		/**
		 * With units of 1000 the tracker reports pixels per second, and the threshold needs more
		 * than 1000 of them along the main axis.
		 */
		private final int TWO_FINGER_FLING_UNITS = 1000;
		private final float TWO_FINGER_FLING_THRESHOLD = 1000.0f;

		float dragX;
		float dragY;

		public void init() {
			twoFingerFlingVelocityTracker = VelocityTracker.obtain();
			Log.d(TAG, "MightyInputHandler " + this + " init!");
		}
		void shutdown() {
			try {
				twoFingerFlingVelocityTracker.recycle();
				twoFingerFlingVelocityTracker = null;
			} catch (NullPointerException n) {
				// nothing
			}
			Log.d(TAG, "MightyInputHandler " + this + " shutdown!");
		}

		MightyInputHandler() {
			super(FragmentVncCanvas.this);
			Log.d(TAG, "MightyInputHandler " + this + " created!");
		}

		/**
		 * Nonlinear touchpad curve. A magnitude from 1 to 3 becomes 1, anything else up to 10 is
		 * multiplied by 0.34, up to 90 it becomes abs squared over 30, and above that it is
		 * tripled. For example 0.5 gives 0.17, 6 gives 2.04, 15 gives 7.5, 60 gives 120 and 100
		 * gives 300. The sign is kept.
		 */
		private float fineCtrlScale(float delta) {
			float sign = (delta > 0) ? 1.0f : -1.0f;
			float absX = Math.abs(delta);

			float scaledX;
			if (absX >= 1.0f && absX <= 3.0f) {
				scaledX = 1.0f;
			} else if (absX <= 10.0f) {
				scaledX = (float) (absX * 0.34);
			} else if (absX <= 30.0f) {
				scaledX = absX * (absX / 30.0f);
			} else if (absX <= 90.0f) {
				scaledX = absX * (absX / 30.0f);
			} else {
				scaledX = (float) (absX * 3.0);
			}
			return sign * scaledX;
		}

		private void twoFingerFlingNotification(String direction) {
			// The haptic feedback ignores the user's global and view settings, so it is felt even
			// when haptics are turned off.
			getVncCanvas().performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING | HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING);
			getVncCanvas().playSoundEffect(SoundEffectConstants.CLICK);
			// Valid chars: ← (\u2190 arrow left) ↑ (\u2191 arrow up)  → (\u2192 arrow right)  ↓ (\u2193 arrow down)
			connChangeListener.onNotification(direction, Toast.LENGTH_SHORT);
		}

		/**
		 * Maps each arrow character to its arrow key; any other character sends nothing.
		 */
		private void twoFingerFlingAction(Character direction) {
			// \u2190 left == meta key left
			// \u2191 up == meta key up
			// \u2192 right == meta key right
			// \u2193 down == meta key down
			switch (direction) {
				case '\u2190':
					getVncCanvas().sendMetaKey(MetaKeyBean.keyArrowLeft);
					break;
				case '\u2191':
					getVncCanvas().sendMetaKey(MetaKeyBean.keyArrowUp);
					break;
				case '\u2192':
					getVncCanvas().sendMetaKey(MetaKeyBean.keyArrowRight);
					break;
				case '\u2193':
					getVncCanvas().sendMetaKey(MetaKeyBean.keyArrowDown);
					break;
			}
		}

		/**
		 * Enters drag mode from the press point. A button is held only when the virtual mouse
		 * buttons are hidden, because those buttons otherwise send the presses themselves.
		 */
		public void onLongPress(MotionEvent e) {
			if (isTouchEvent(e)) {
				if (Utils.DEBUG())
					Log.d(TAG, "Input: long press");

				showZoomer(true);
				getVncCanvas().performHapticFeedback(HapticFeedbackConstants.LONG_PRESS, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING | HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING);
				dragMode = true;
				dragX = e.getX();
				dragY = e.getY();
				if (mousebuttons.getVisibility() != View.VISIBLE) {
					// if no virtual mousebuttons: remember down state for drag to work
					dragModeButtonDown = true;
					dragModeButton2insteadof1 = false;
				}
			}
		}

		/**
		 * Three or more fingers pan the view, two fingers are checked for a fling, and one finger
		 * moves the remote mouse relative to its position, like a touchpad. Scroll distances are
		 * the previous position minus the current one, hence the negation. At scale 1, a distanceX
		 * of -10 gives dx 10, which the curve turns into about 3.33 to the right.
		 */
		public boolean onScroll(MotionEvent e1, final MotionEvent e2,
								float distanceX, float distanceY) {
			boolean result = false;

			if (!isTouchEvent(e1)) {
				result = false;
			} else if (!isTouchEvent(e2)) {
				result = false;
			} else if (e2.getPointerCount() > 1) {
				if (Utils.DEBUG())
					Log.d(TAG, "Input: scroll multitouch");

				if (inScaling) {
					result = false;
				} else if (e2.getPointerCount() > 2) {
					showZoomer(false);
					result = getVncCanvas().pan((int) distanceX, (int) distanceY);
				} else if (e2.getPointerCount() == 2) {
					// 2-finger fling detection
					if (twoFingerFlingStart != e1.getEventTime()) {
						twoFingerFlingStart = e1.getEventTime();
						twoFingerFlingDetected = false;
						twoFingerFlingVelocityTracker.clear();
						if (Utils.DEBUG())
							Log.d(TAG, "new twoFingerFling detection started");
					}

					if (!twoFingerFlingDetected) {
						twoFingerFlingVelocityTracker.addMovement(e2);
						twoFingerFlingVelocityTracker.computeCurrentVelocity(TWO_FINGER_FLING_UNITS);
						float velocityX = twoFingerFlingVelocityTracker.getXVelocity();
						float velocityY = twoFingerFlingVelocityTracker.getYVelocity();

						// The horizontal and vertical tests cannot both pass, since each needs its
						// axis to exceed twice the other. With vx -1500 and vy 400 this reports
						// left.
						if (Math.abs(velocityX) > TWO_FINGER_FLING_THRESHOLD && Math.abs(velocityX) > Math.abs(2.0f * velocityY)) {
							if (velocityX < 0) {
								if (Utils.DEBUG())
									Log.d(TAG, "twoFingerFling LEFT detected");
								// Valid char: ← (\u2190 arrow left)
								twoFingerFlingNotification("\u2190");
								twoFingerFlingAction('\u2190');
							} else {
								if (Utils.DEBUG())
									Log.d(TAG, "twoFingerFling RIGHT detected");
								// Valid char: → (\u2192 arrow right)
								twoFingerFlingNotification("\u2192");
								twoFingerFlingAction('\u2192');
							}
							twoFingerFlingDetected = true;
						}
						if (Math.abs(velocityY) > TWO_FINGER_FLING_THRESHOLD && Math.abs(velocityY) > Math.abs(2.0f * velocityX)) {
							if (velocityY < 0) {
								if (Utils.DEBUG())
									Log.d(TAG, "twoFingerFling UP detected");
								// Valid char: ↑ (\u2191 arrow up)
								twoFingerFlingNotification("\u2191");
								twoFingerFlingAction('\u2191');
							} else {
								if (Utils.DEBUG())
									Log.d(TAG, "twoFingerFling DOWN detected");
								// Valid char: ↓ (\u2193 arrow down)
								twoFingerFlingNotification("\u2193");
								twoFingerFlingAction('\u2193');
							}
							twoFingerFlingDetected = true;
						}
					}
					// Reports the scroll as consumed only once a fling has fired.
					result = twoFingerFlingDetected;
				}
			} else {
				float dx = -distanceX * getVncCanvas().getScale();
				float dy = -distanceY * getVncCanvas().getScale();

				// fine control
				dx = fineCtrlScale(dx);
				dy = fineCtrlScale(dy);

				// calc new mouse position
				float newRemoteX = getVncCanvas().getMouseX() + dx;
				float newRemoteY = getVncCanvas().getMouseY() + dy;
				if (Utils.DEBUG())
					Log.d(TAG, "Input: scroll single touch from " + getVncCanvas().getMouseX() + "," + getVncCanvas().getMouseY()
							+ " to " + (int) newRemoteX + "," + (int) newRemoteY);
				// use motion event to report new position
				e2.setLocation(newRemoteX, newRemoteY);
				getVncCanvas().processPointerEvent(e2, false);
				result = false;
			}

			return result;
		}

		@Override
		public boolean onTouchEvent(MotionEvent evt) {
			boolean result;
			// Non-touch input such as a mouse is converted to full-frame coordinates and sent as a
			// first-button event, and the view follows the cursor.
			if (!isTouchEvent(evt)) {
				MotionEvent e1 = getVncCanvas().changeTouchCoordinatesToFullFrame(evt);
				getVncCanvas().processPointerEvent(e1, true, false);
				getVncCanvas().panToMouse();
				result = true;
			} else if (dragMode) {
				if (Utils.DEBUG())
					Log.d(TAG, "Input: touch dragMode");
				// The delta is taken from the previous drag point, not the long-press point, and
				// is scaled before the curve is applied.
				float dx = (evt.getX() - dragX) * getVncCanvas().getScale();
				float dy = (evt.getY() - dragY) * getVncCanvas().getScale();
				dragX = evt.getX();
				dragY = evt.getY();

				dx = fineCtrlScale(dx);
				dy = fineCtrlScale(dy);

				// calc new mouse position
				float newRemoteX = getVncCanvas().getMouseX() + dx;
				float newRemoteY = getVncCanvas().getMouseY() + dy;

				if (evt.getAction() == MotionEvent.ACTION_UP) {
					if (Utils.DEBUG())
						Log.d(TAG, "Input: touch dragMode, finger up");

					dragMode = false;
					dragModeButtonDown = false;
					dragModeButton2insteadof1 = false;

					// On lift, the event is placed at the current remote cursor and sent with no
					// button, releasing any held button, then handed to the base class.
					remoteMouseStayPut(evt);
					getVncCanvas().processPointerEvent(evt, false);
					result = super.onTouchEvent(evt);
				} else {
					// use motion event to report new position
					evt.setLocation(newRemoteX, newRemoteY);
					// Moves go out with the first button, the second button or no button,
					// depending on how drag mode was entered.
					result = dragModeButtonDown ?
							((!dragModeButton2insteadof1) ? getVncCanvas().processPointerEvent(evt, true, false) : getVncCanvas().processPointerEvent(evt, true, true)) :
							getVncCanvas().processPointerEvent(evt, false);
				}
			} else {
				if (Utils.DEBUG())
					Log.d(TAG, "Input: touch normal: x:" + evt.getX() + " y:" + evt.getY() + " action:" + evt.getAction());

				result = super.onTouchEvent(evt);
			}
			return result;
		}

		/**
		 * Handles mouse events that come without touch. The primary button becomes a first-button
		 * press, the secondary a second-button press, a move with a button held becomes a move,
		 * and a hover move or up with no button becomes a release. 255 marks that nothing is sent,
		 * and before API 14 no event is sent at all, yet non-touch events are still reported as
		 * handled.
		 */
		@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		@Override
		public boolean onGenericMotionEvent(MotionEvent evt) {
			boolean result = false;
			if (!isTouchEvent(evt)) {
				MotionEvent e1 = getVncCanvas().changeTouchCoordinatesToFullFrame(evt);

				int action = 255;
				boolean processIt = false;
				boolean button2insteadofButton1 = false;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					if (e1.getButtonState() != 0) {
						if ((e1.getButtonState() & MotionEvent.BUTTON_PRIMARY) != 0) {
							processIt = true;
							button2insteadofButton1 = false;
							action = MotionEvent.ACTION_DOWN;
						} else if ((e1.getButtonState() & MotionEvent.BUTTON_SECONDARY) != 0) {
							processIt = true;
							button2insteadofButton1 = true;
							action = MotionEvent.ACTION_DOWN;
						}
						if (e1.getAction() == MotionEvent.ACTION_MOVE) {
							action = MotionEvent.ACTION_MOVE;
						}
					} else if (e1.getActionMasked() == MotionEvent.ACTION_HOVER_MOVE || e1.getActionMasked() == MotionEvent.ACTION_UP) {
						action = MotionEvent.ACTION_UP;
						processIt = false;
						button2insteadofButton1 = false;
					}
					if (action != 255) {
						e1.setAction(action);
						if (!processIt) {
							getVncCanvas().processPointerEvent(e1, false);
						} else {
							getVncCanvas().processPointerEvent(e1, true, button2insteadofButton1);
						}
						getVncCanvas().panToMouse();
					}
				}

				if (Utils.DEBUG())
					Log.d(TAG, "Input: touch normal: x:" + e1.getX() + " y:" + e1.getY() + " action:" + e1.getAction());

				result = true;
			}
			return result;
		}

		/**
		 * Clicks land where the remote cursor is, not where the finger touched, as on a touchpad.
		 */
		private void remoteMouseStayPut(MotionEvent evt) {
			evt.setLocation(getVncCanvas().getMouseX(), getVncCanvas().getMouseY());
		}

		/**
		 * Sends a press and release at the cursor, unless the virtual mouse buttons are showing.
		 * Tapping with more than one finger, or holding the camera button, uses the second button.
		 */
		@Override
		public boolean onSingleTapConfirmed(MotionEvent evt) {
			boolean result = false;

			if (!isTouchEvent(evt)) {
				return result;
			}

			if (mousebuttons.getVisibility() == View.VISIBLE)
				return result;

			if (Utils.DEBUG())
				Log.d(TAG, "Input: single tap");

			boolean rightButton = evt.getPointerCount() > 1;

			remoteMouseStayPut(evt);
			getVncCanvas().processPointerEvent(evt, true, rightButton || (getVncCanvas().isCameraButtonDown()));
			evt.setAction(MotionEvent.ACTION_UP);
			result = getVncCanvas().processPointerEvent(evt, false, rightButton || (getVncCanvas().isCameraButtonDown()));

			return result;
		}

		/**
		 * Sends a second-button press and release at the cursor, unless the virtual mouse buttons
		 * are showing.
		 */
		public boolean onDoubleTap(MotionEvent e) {
			boolean result = false;

			if (!isTouchEvent(e)) {
				return result;
			}

			if (mousebuttons.getVisibility() == View.VISIBLE)
				return result;

			if (Utils.DEBUG())
				Log.d(TAG, "Input: double tap");

			// These flags persist after the tap; a later long press drag sets the first button again.
			dragModeButtonDown = true;
			dragModeButton2insteadof1 = true;
			remoteMouseStayPut(e);
			getVncCanvas().processPointerEvent(e, true, true);
			e.setAction(MotionEvent.ACTION_UP);
			result = getVncCanvas().processPointerEvent(e, false, true);

			return result;
		}

		/**
		 * Claims the down event only for touch input, using the base class's isTouchEvent test.
		 */
		@Override
		public boolean onDown(MotionEvent e) {
			return isTouchEvent(e);
		}
	}
}
