/*
 * Turns touch gestures on a full-screen view into remote commands, using the items of the first
 * remote of kind "gestures" as the bindings. For each detected gesture the listener looks up an
 * item by gesture name. The eight hold swipes (one- and two-finger) start a background thread that
 * keeps sending the item until onGestureStopped clears sendContinuous; any other gesture sends it
 * once. Both paths post showStatus through the handler h, which fades the status label in and
 * hides it one second after the latest update. The edit and exit buttons act only on a second tap
 * within half a second, and Back goes through the exit button.
 */
package com.cydero.remot;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cydero.remot.controller.RemoteManager;
import com.cydero.remot.gestures.AnymoteGesture;
import com.cydero.remot.gestures.GestureInterceptorView;
import com.cydero.remot.helpers.CommandManager;
import com.cydero.remot.pojo.Item;
import com.cydero.remot.pojo.Remote;
import com.cydero.remot.ui.AppIcons;
import com.cydero.remot.ui.material.MaterialButton;
import com.cydero.remot.ui.material.UiUtils;

public class GesturesActivity extends BaseActivity  implements View.OnClickListener {

	/**
	 * Holds the gesture bindings as items; re-read in onResume as well as in onCreate.
	 */
	Remote gesturesContainer;
	MaterialButton editButton;
	MaterialButton exitButton;
	/**
	 * Tap counters for the two buttons: 1 after a first tap, reset to 0 by a runnable posted 500
	 * ms later.
	 */
	int indexEditButton=0;
	int indexExitButton=0;
	
	CommandManager commandManager;
	
	GestureInterceptorView gestureLayout;
	
	RelativeLayout hint;
	RelativeLayout parent;
	
	TextView status;
	TextView layout_info;
	TextView layout_hint_text;
	
	/**
	 * Set when a hold gesture starts and cleared by onGestureStopped. It is volatile because the
	 * send thread polls it from another thread.
	 */
	volatile boolean sendContinuous;
	/**
	 * Only the thread stored here keeps looping, so a new hold makes any older send thread stop at
	 * its next check.
	 */
	volatile Thread sendThread;
	/**
	 * Non-null from the fade-in until the fade-out ends; showStatus uses it to choose between
	 * pushing back the pending hide and starting a new fade-in.
	 */
	Runnable hideStatusRunnable=null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GestureRemoteSettings.initGestureTypeStrings();
		setHasActionBar(false);
		setContentView(R.layout.gestures_activity);
		
		// Takes the first remote of kind gestures; if the list is empty, get(0) throws.
		gesturesContainer = (Remote) RemoteManager.getRemotesByKind("gestures").get(0);
		
		commandManager = new CommandManager(this);
		
		gestureLayout = (GestureInterceptorView)findViewById(R.id.gesture_layout);
		parent = (RelativeLayout)findViewById(R.id.parent);
		hint = (RelativeLayout)findViewById(R.id.layout_hint);
		
		exitButton = (MaterialButton)findViewById(R.id.exitButton);
		editButton = (MaterialButton)findViewById(R.id.editButton);
		layout_hint_text = (TextView)findViewById(R.id.layout_hint_text);
		layout_info = (TextView)findViewById(R.id.layout_info); 
		status = (TextView)findViewById(R.id.status); 
		
		// The hint stays visible until onResume finds at least one bound item.
		hint.setVisibility(View.VISIBLE);
		
		parent.setBackgroundColor(Color.BLACK);
		exitButton.setTheme(ApplicationContext.getApplicationRecordButtonTheme());
		editButton.setTheme(ApplicationContext.getApplicationExecGreen());
		layout_info.setTypeface(FONT_THIN);
		layout_hint_text.setTypeface(FONT_THIN);
		
		status.setTypeface(FONT_BOLD);
		status.setTextColor(UiUtils.lightenColor(ApplicationContext.getApplicationTheme().getScreenBgColor(), 50));
		status.setVisibility(View.INVISIBLE);
		
		AppIcons.setIcon(exitButton, "\uf144");
		AppIcons.setIcon(editButton, "\uf13a");
		
		editButton.setOnClickListener(this);
		exitButton.setOnClickListener(this);
		
		gestureLayout.setGestureInterceptor(new GestureInterceptorView.GestureInterfaceListener() {
			@Override
			public void onGestureDetected(final AnymoteGesture gesture, boolean isTwoPointers) {
				Logger.d(" detected "+gesture+" isTwoPointers: "+isTwoPointers);
				AnymoteGesture finalGesture;
				// A non-null result marks one of the eight hold gestures; only its null-ness is
				// used here.
				if ((finalGesture = isGestureContinuous(gesture)) != null){
					Logger.d("continuous gesture "+finalGesture.name());
					// The original gesture is passed, so a one-finger hold is folded to its plain
					// swipe by the switch in getRemoteFuncByGesture.
					final Item fct = getRemoteFuncByGesture(gesture, isTwoPointers);
					if (fct != null) {
						sendContinuous = true;
						
						Thread sendFrequency = new Thread() {
							public void run() {
								// The repeat value starts at the item's repeat count, goes up by
								// one per send and is capped at 3. With a count of 0 the sends use
								// 1, 2, 3, 3, and so on; with a count of 5 every send uses 3.
								int repeat = fct.getRepeat_count();
								// Exits once the hold ends or once another hold has replaced this
								// thread in sendThread.
								while(sendContinuous && sendThread == this) {
									if (++repeat > 3) repeat = 3;
									// Posting the status on every pass keeps pushing back the hide
									// timer, so the label stays up for the whole hold.
									h.post(new Runnable() {
										public void run() {
											showStatus(fct.getOriginal_function_name());										
										}
									});
									// The loop has no sleep, so how long this call takes sets how
									// often commands go out.
									commandManager.sendItemCommandSync(fct, repeat);
									
								}
							}
						};
						// Stored before start() so that the thread's first check, sendThread ==
						// this, passes.
						sendThread = sendFrequency;
						sendFrequency.start();
					}
					else {
						h.post(new Runnable() {
							public void run() {
								showStatus("Gesture "+GestureRemoteSettings.gestureTypes.get(gesture)+" not set");
							}
						});
					}
				}
				else {
					final Item fct = getRemoteFuncByGesture(gesture, isTwoPointers);
					if (fct != null) {
						h.post(new Runnable() {
							public void run() {
								showStatus(fct.getOriginal_function_name());										
							}
						});
						// A gesture that is not a hold sends its item exactly once.
						commandManager.sendCode(fct);
						
					}
					else{
						Logger.d("COMM TO SEND "+gesture.name()+" NOT SET");
						h.post(new Runnable() {
							public void run() {
								showStatus("Gesture "+GestureRemoteSettings.gestureTypes.get(gesture)+" not set");
							}
						});
					}
				}
			}
			
			@Override
			public void onGestureStopped(AnymoteGesture gest, boolean isTwoPointers) {
					// The running send loop finishes its current send and then exits.
					sendContinuous = false;
			}
		});
	}
	
	/**
	 * Must run on the UI thread, which is why callers post it through h. The text updates at once.
	 * For example, calls at 0 ms and 600 ms give a single fade-in, and the hide starts at 1600 ms.
	 */
	public void showStatus(final String txt) {
		status.setText(txt);
		if (hideStatusRunnable != null) {
			h.removeCallbacks(hideStatusRunnable);
			h.postDelayed(hideStatusRunnable, 1000);
		}
		else {
			AlphaAnimation animShow = new AlphaAnimation(0.0f, 1.0f);
			animShow.setDuration(200);
			animShow.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationStart(Animation animation) {
					status.setVisibility(View.VISIBLE);
				}
				public void onAnimationRepeat(Animation animation) {}
				public void onAnimationEnd(Animation animation) {}
			});
			status.startAnimation(animShow);
			// Fades out over 200 ms, then hides the label and clears the field so the next call
			// fades in again.
			hideStatusRunnable = new Runnable() {
				@Override
				public void run() {
					AlphaAnimation animHide = new AlphaAnimation(1.0f, 0.0f);
					animHide.setDuration(200);
					animHide.setAnimationListener(new Animation.AnimationListener() {
						public void onAnimationStart(Animation animation) {}
						public void onAnimationRepeat(Animation animation) {	}

						public void onAnimationEnd(Animation animation) {
							status.setVisibility(View.INVISIBLE);
							hideStatusRunnable = null;
						}
					});
					status.startAnimation(animHide);
				}
			};
			h.postDelayed(hideStatusRunnable, 1000);
		}
	}
	//Continuous gestures are *_HOLD gestures
	AnymoteGesture isGestureContinuous(AnymoteGesture gesture) {
		// Maps each hold to its plain swipe, for example SWIPE_LEFT_HOLD_2 to SWIPE_LEFT_2. Any
		// other gesture gives null.
		AnymoteGesture plainSwipe = null;
		if (gesture.name().toLowerCase().contains("hold")) {
			if (gesture == AnymoteGesture.SWIPE_UP_HOLD) {
				plainSwipe = AnymoteGesture.SWIPE_UP;
			}
			else if (gesture == AnymoteGesture.SWIPE_DOWN_HOLD) {
				plainSwipe = AnymoteGesture.SWIPE_DOWN;
			}
			else if (gesture == AnymoteGesture.SWIPE_LEFT_HOLD) {
				plainSwipe = AnymoteGesture.SWIPE_LEFT;
			}
			else if (gesture == AnymoteGesture.SWIPE_RIGHT_HOLD) {
				plainSwipe = AnymoteGesture.SWIPE_RIGHT;
			}
			else if (gesture == AnymoteGesture.SWIPE_UP_HOLD_2) {
				plainSwipe = AnymoteGesture.SWIPE_UP_2;
			}
			else if (gesture == AnymoteGesture.SWIPE_DOWN_HOLD_2) {
				plainSwipe = AnymoteGesture.SWIPE_DOWN_2;
			}
			else if (gesture == AnymoteGesture.SWIPE_LEFT_HOLD_2) {
				plainSwipe = AnymoteGesture.SWIPE_LEFT_2;
			}
			else if (gesture == AnymoteGesture.SWIPE_RIGHT_HOLD_2){
				plainSwipe = AnymoteGesture.SWIPE_RIGHT_2;
			}
		}
		return plainSwipe;
	}
	
	
	/**
	 * Folds the gesture into the key it is stored under. With two pointers, TAP, DOUBLE_TAP,
	 * LONG_TAP and the four swipes take their _2 form, and the four single-finger holds map to
	 * their plain or _2 swipe. Returns the first item whose function equals that enum name
	 * exactly, or null when none does.
	 */
	private Item getRemoteFuncByGesture(AnymoteGesture gest, boolean isTwoPoints){
		switch (gest) {
		case TAP:
			if (isTwoPoints) gest = AnymoteGesture.TAP_2;
			break;
		case DOUBLE_TAP:
			if (isTwoPoints) gest = AnymoteGesture.DOUBLE_TAP_2;
			break;
		case LONG_TAP:
			if (isTwoPoints) gest = AnymoteGesture.LONG_TAP_2;
			break;
		case SWIPE_UP:
			if (isTwoPoints)
				gest = AnymoteGesture.SWIPE_UP_2;
			break;
		case SWIPE_LEFT:
			if (isTwoPoints)
				gest = AnymoteGesture.SWIPE_LEFT_2;
			break;
		case SWIPE_RIGHT:
			if (isTwoPoints) 
				gest = AnymoteGesture.SWIPE_RIGHT_2;
			break;
		case SWIPE_DOWN:
			if (isTwoPoints) 
				gest = AnymoteGesture.SWIPE_DOWN_2;
			break;
		case SWIPE_UP_HOLD:
			if (isTwoPoints) 
				gest = AnymoteGesture.SWIPE_UP_2;
			else
				gest = AnymoteGesture.SWIPE_UP;
			break;
		case SWIPE_LEFT_HOLD:
			if (isTwoPoints)
				gest = AnymoteGesture.SWIPE_LEFT_2;
			else
				gest = AnymoteGesture.SWIPE_LEFT;
			break;
		case SWIPE_RIGHT_HOLD:
			if (isTwoPoints) 
				gest = AnymoteGesture.SWIPE_RIGHT_2;
			else
				gest = AnymoteGesture.SWIPE_RIGHT;
			break;
		case SWIPE_DOWN_HOLD:
			if (isTwoPoints)
				gest = AnymoteGesture.SWIPE_DOWN_2;
			else
				gest = AnymoteGesture.SWIPE_DOWN;
			break;
		default:
			break;
		}
		
		// An item with a null function, reached before a match, would throw on equals.
		for(Item f: gesturesContainer.getItems()){
			if( f.getFunction().equals(gest.name()) ){
				return f;
			}
		}
		
		return null;
	}

	@Override
	public void onClick(View v) {
		if (v == editButton){
			// A new Handler and runnable are created on each tap. The reset posted on the first
			// tap brings the count back to 0 after 500 ms. A tap at 0 ms and another at 300 ms
			// open the settings; a second tap at 700 ms only shows the toast again.
			final Handler hand = new Handler();
			final Runnable runAlpha = new Runnable() {
				@Override
				public void run() {
					editButton.setAlpha(1.0f);
					indexEditButton=0;
				}
			};
			indexEditButton++;
			if(indexEditButton==2){
				indexEditButton=0;
				hand.removeCallbacks(runAlpha);
				Intent editGestures = new Intent(this, GestureRemoteSettings.class);
				startActivity(editGestures);
			}else{
				editButton.setAlpha(1.0f);
				Toast.makeText(this, "You need to tap twice to edit", Toast.LENGTH_SHORT).show();
				hand.postDelayed(runAlpha, 500);
			}	
		}
		// The same two-tap rule as for edit, but the second tap closes the activity.
		if (v==exitButton){
			final Handler hand = new Handler();
			final Runnable runAlpha = new Runnable() {
				@Override
				public void run() {
					exitButton.setAlpha(1.0f);
					indexExitButton=0;
				}
			};
			indexExitButton++;
			if(indexExitButton==2){
				indexExitButton=0;
				hand.removeCallbacks(runAlpha);
				finish();
			}else{
				exitButton.setAlpha(1.0f);
				Toast.makeText(this, "You need to tap twice to exit", Toast.LENGTH_SHORT).show();
				hand.postDelayed(runAlpha, 500);
			}		
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Picks up bindings that may have changed while another screen was open.
		gesturesContainer = (Remote) RemoteManager.getRemotesByKind("gestures").get(0);
		// The hint is only hidden here and never shown again, even if the items later become
		// empty.
		if( gesturesContainer.getItems().size() > 0 ){
			hint.setVisibility(View.GONE);
			UiUtils.darkenColor(ApplicationContext.getApplicationTheme().getScreenBgColor(), 5);
			parent.setBackgroundColor(Color.BLACK);
		}
	}
	
	@Override
	public void onBackPressed() {
		// Back also needs two taps, because it reuses the exit button's counter.
		onClick(exitButton);
	}

}
