/*
 * Shows dismissible hint cards stacked at the bottom of an Activity. showHint shows a given
 * identifier only once, because it stores a true flag in a private preferences file before it
 * builds any view. Cards go into a full-screen RelativeLayout overlay that is created on the first
 * hint and attached with addContentView. Each card is also pushed onto hintsStack, which
 * hintsVisible checks and animateHintsOut pops. A card slides in after 400 ms and leaves through
 * animateHintOut, which slides it right, fades it, and removes it from the overlay 500 ms after
 * the animation ends.
 */
package com.cydero.remot.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cydero.remot.ApplicationContext;
import com.cydero.remot.BaseActivity;
import com.cydero.remot.R;
import com.cydero.remot.analytics.Analytics;
import com.cydero.remot.ui.material.ImageUtils;

import java.util.Stack;

public class HintHelper {

	/**
	 * Name of the private SharedPreferences file that holds every hint flag and string written by
	 * this class.
	 */
	public static String HINT_SHARED_PREFF = "hintsSharedPreff";

	public static String SHOW_HINT_TASKS        = "showHintTasks";
	public static String HINT_SMARTREM_GENERAL = "smartremote_general";

	/**
	 * Created by the first showHint call and reused after that, so all cards share one overlay.
	 */
	private RelativeLayout hintsGroupContainer = null;

	/**
	 * Cards currently on screen, newest last; its size sets the bottom offset of each new card,
	 * and hintsVisible reads it.
	 */
	private Stack<View> hintsStack = new Stack<View>();

	Activity act;

	public HintHelper(Activity context)
	{
		this.act = context;
	}

	public String retrieveStringFromPreff(String hint_id)
	{
		SharedPreferences remotePreffs = act.getSharedPreferences(HINT_SHARED_PREFF, Context.MODE_PRIVATE);
		// Returns an empty string when the key was never stored.
		return remotePreffs.getString(hint_id, "");
	}

	public void putStringToPreff(String hintIdentifier)
	{
		SharedPreferences remotePreffs = act.getSharedPreferences(HINT_SHARED_PREFF, Context.MODE_PRIVATE);
		// commit writes synchronously on the calling thread.
		remotePreffs.edit().putString(hintIdentifier, "").commit();
	}


	public Boolean retrieveBooFromPreff(String hintIdentifier)
	{
		SharedPreferences remotePreffs = act.getSharedPreferences(HINT_SHARED_PREFF, Context.MODE_PRIVATE);
		// A missing key reads as false, so a hint never shown counts as not yet seen.
		return remotePreffs.getBoolean(hintIdentifier, false);
	}

	public void putBooToPreff(String hintIdentifier)
	{
		SharedPreferences remotePreffs = act.getSharedPreferences(HINT_SHARED_PREFF, Context.MODE_PRIVATE);
		// Marks the identifier as shown; once this is committed, checkHint returns false for it.
		remotePreffs.edit().putBoolean(hintIdentifier, true).commit();
	}

	public boolean hintsVisible()
	{
		return  (hintsStack!=null && hintsStack.size()>0);
	}

	public void animateHintsOut()
	{
		// Dismisses only the newest card on each call.
		if(hintsStack.size() > 0)
		{

			View v = hintsStack.pop();
			float dpi = act.getResources().getDisplayMetrics().density;
			animateHintOut(v, dpi);

		}
	}

	public boolean checkHint(final String sharedPreffIdentifier) {
		return !retrieveBooFromPreff(sharedPreffIdentifier);
	}

	/**
	 * Returns the card's root layout, or null when the hint was already shown. The flag is stored
	 * before the view is built, so a second call with the same identifier returns null even while
	 * the first card is still visible. listener may be null; swipe and close still dismiss the
	 * card.
	 */
	public View showHint(final String title, final String text, final BaseActivity.OnHintListener listener, int resource, final String sharedPreffIdentifier)
	{

		if(checkHint(sharedPreffIdentifier)) {
			Analytics.sendUserEvent("config", "hint", "show", sharedPreffIdentifier, "", "", "");
			putBooToPreff(sharedPreffIdentifier);
		}
		else
		{
			return null;
		}


		// Adds the overlay once, on top of the activity's content, filling the parent.
		if(hintsGroupContainer==null)
		{
			hintsGroupContainer = new RelativeLayout(this.act);
			hintsGroupContainer.setGravity(Gravity.CENTER_HORIZONTAL);
			this.act.addContentView(hintsGroupContainer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}

		float dpi = this.act.getResources().getDisplayMetrics().density;

		final RelativeLayout layout = new RelativeLayout(this.act);
		// Lifts each new card 20 dp per card already stacked; for example, at density 2 the third
		// card gets 2*2*20 = 80 px of bottom padding.
		layout.setPadding(0,0,0, (int) (hintsStack.size()*dpi*20));
		layout.setGravity(Gravity.CENTER_HORIZONTAL);

		final RelativeLayout hintRow = new RelativeLayout(this.act);
		hintRow.setBackgroundResource(R.drawable.hint_white_bg);

		RelativeLayout.LayoutParams rowLayout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		DisplayMetrics metrics = this.act.getResources().getDisplayMetrics();

		// When the screen width divided by ApplicationContext.DPI is over 500, the row width
		// becomes toPx(500) instead of matching the parent.
		if((metrics.widthPixels/ApplicationContext.DPI)>500) {
			rowLayout.width = ApplicationContext.toPx(500);
		}

		rowLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		rowLayout.addRule(RelativeLayout.CENTER_HORIZONTAL);

		layout.addView(hintRow, rowLayout);

		final TextView xClose = new TextView(this.act);
		xClose.setText("x");
		xClose.setTextColor(Color.GRAY);
		xClose.setTypeface(BaseActivity.FONT_MEDIUM);

		int pad = (int) (20f*dpi);
		xClose.setPadding(pad,(int)(2f*dpi),pad,pad);

		RelativeLayout.LayoutParams logoS = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		logoS.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		hintRow.addView(xClose, logoS);


		// Takes the card off the stack at once; the view itself leaves the overlay only after
		// animateHintOut finishes.
		xClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Analytics.sendUserEvent("config", "hint", "hide", sharedPreffIdentifier, "", "", "");
				animateHintOut(layout, dpi);
				hintsStack.remove(layout);

			}
		});

		ImageView icon = new ImageView(this.act);
		icon.setImageDrawable(ImageUtils.getColoredDrawable(this.act, R.drawable.settings_automatedicon, Color.GRAY));
		// These ids let the title and message position themselves with RIGHT_OF and BELOW rules.
		icon.setId(R.id.icon);

		logoS = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		logoS.addRule(RelativeLayout.ALIGN_LEFT);
		icon.setPadding(pad,pad,0,0);
		hintRow.addView(icon, logoS);


		TextView titleView = new TextView(this.act);
		// Title and text are parsed as HTML, so markup in them is rendered.
		titleView.setText(Html.fromHtml(title));
		titleView.setTypeface(BaseActivity.FONT_CONDENSED);
		titleView.setTextSize(15);
		titleView.setTextColor(Color.DKGRAY);

		titleView.setPadding(pad,5,pad,ApplicationContext.toPx(3));
		titleView.setId(R.id.titleContainer);

		RelativeLayout.LayoutParams logT = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		logT.addRule(RelativeLayout.RIGHT_OF, R.id.icon);

		hintRow.addView(titleView, logT);

		//message
		TextView msg = new TextView(this.act);
		msg.setText(Html.fromHtml(text));
		msg.setTypeface(BaseActivity.FONT_LIGHT);
		msg.setTextSize(13);
		msg.setTextColor(Color.GRAY);

		msg.setPadding(pad,5,pad,(int)(3f*dpi));

		RelativeLayout.LayoutParams pref = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		pref.addRule(RelativeLayout.BELOW, R.id.titleContainer);
		pref.addRule(RelativeLayout.RIGHT_OF, R.id.icon);

		hintRow.addView(msg, pref);


		//add hint to the end of the group container
		hintsGroupContainer.addView(layout);

		hintsStack.add(layout);

		// Stays hidden until the delayed slide-in starts, when animateHintIn makes it visible, so
		// the card never flashes at its final position.
		layout.setVisibility(View.INVISIBLE);

		layout.postDelayed(new Runnable() {
			@Override
			public void run() {
				animateHintIn(layout, dpi);
			}
		}, 400);


		// swipe right to dismiss, tap to select
		hintRow.setOnTouchListener(new View.OnTouchListener() {
			// Holds the raw x recorded at ACTION_DOWN, one value per card listener.
			int initialX = 0;

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				if (event.getAction() == MotionEvent.ACTION_DOWN)
				{
					initialX = (int) event.getRawX();

				}
				if (event.getAction() == MotionEvent.ACTION_MOVE)
				{
					int dist=(int) (event.getRawX()-initialX);
					// Leftward drags return false and do not move the row; only rightward distance
					// shifts it.
					if(dist<0)
						return false;
					RelativeLayout.LayoutParams par = (RelativeLayout.LayoutParams) v.getLayoutParams();
					par.leftMargin = dist;

					v.setX(dist);
				}
				if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL  || event.getAction() == MotionEvent.ACTION_OUTSIDE)
				{
					int dist=(int) (event.getRawX()-initialX);
					// A release more than 20 dp to the right counts as a swipe-dismiss (more than
					// 60 px at density 3). Anything shorter is treated as a tap, which acts only
					// when a listener exists: it calls onSelected, then animates the card out.
					if(dist>dpi*20)
					{

						animateHintOut(layout, dpi);
						Analytics.sendUserEvent("config", "hint", "hide", sharedPreffIdentifier, "", "", "");
						hintsStack.remove(layout);
					}else {

						if(listener!=null)
						{
							Analytics.sendUserEvent("config", "hint", "click", sharedPreffIdentifier, "", "", "");

							listener.onSelected();
							animateHintOut(layout, dpi);
							hintsStack.remove(layout);
						}
					}
				}
				// Consumes every event, so the row receives the whole gesture.
				return true;
			}
		});

		return layout;
	}


	public void animateHintIn(View hintRow, float dpi)
	{
		// Starts 1000*dpi px below its place and rises over one second while fading from half to
		// full opacity.
		final TranslateAnimation moveTo = new TranslateAnimation( 0, 0, (int)(1000*dpi), 0) ;
		moveTo.setDuration(1000);
		moveTo.setInterpolator(new AccelerateDecelerateInterpolator());
		moveTo.setFillAfter(true);

		AlphaAnimation animation4 = new AlphaAnimation(0.5f, 1f);
		animation4.setDuration(1000);
		animation4.setInterpolator(new AccelerateDecelerateInterpolator());
		animation4.setFillAfter(true);

		AnimationSet as = new AnimationSet(true);
		as.setInterpolator(new AccelerateDecelerateInterpolator());
		as.addAnimation(moveTo);

		as.addAnimation(animation4);

		as.setDuration(1000);

		as.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

				// Made visible here because showHint left the card INVISIBLE.
				hintRow.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
			}
		});

		hintRow.startAnimation(as);
	}

	public void animateHintOut(final View hintRow, float dpi)
	{
		// Slides right by twice the view's current width; the width is read at call time.
		TranslateAnimation moveTo = new TranslateAnimation( 0, hintRow.getWidth()*2, 0, 0);
		moveTo.setDuration(300);
		moveTo.setInterpolator(new AccelerateDecelerateInterpolator());
		moveTo.setFillAfter(true);

		AlphaAnimation animation4 = new AlphaAnimation(1f, 0f);
		animation4.setDuration(300);
		animation4.setInterpolator(new AccelerateDecelerateInterpolator());
		animation4.setFillAfter(true);

		AnimationSet aS = new AnimationSet(true);
		aS.setInterpolator(new AccelerateDecelerateInterpolator());
		aS.addAnimation(moveTo);

		aS.addAnimation(animation4);
		// Keeps the faded, shifted state until the view is removed.
		aS.setFillAfter(true);

		aS.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Removes the card from the overlay 500 ms after the exit animation ends.
				hintsGroupContainer.postDelayed(new Runnable() {
					@Override
					public void run() {
						hintsGroupContainer.removeView(hintRow);
					}
				}, 500);
			}
		});


		hintRow.startAnimation(aS);

		// Setting a listener makes the departing card clickable, so touches on it are consumed
		// instead of reaching the views beneath.
		hintRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

			}
		});
	}

}
