package com.welvivio.anymotesdk;

import android.view.MotionEvent;
import android.view.View;

/**
 * Class helps you to tie IR pattern sending to a view's touch events
 */
public class IrButtonTouchListener implements View.OnTouchListener {

	private AnyMoteDevice mAnymoteDevice;
	private int mRepeat;
	private int mFrequency;
	private int[] mPattern;
	/**
	 * Stays null until a press lasts past the hold delay; it keeps the last holder afterwards.
	 */
	private ContinuousHolder holder;
	private Runnable pressRunnable;

	/**
	 * sets up IR sending on button touch with single pattern send
	 * @param anymoteDevice AnyMote device instance
	 * @param frequency carrier frequency
	 * @param pattern pattern to send
	 */
	public IrButtonTouchListener(AnyMoteDevice anymoteDevice, int frequency, int[] pattern){
		this(anymoteDevice, frequency, pattern, 0);
	}
	
	/**
	 * sets up IR sending on button touch with repeat option
	 * @param anymoteDevice AnyMote device instance
	 * @param frequency carrier frequency
	 * @param pattern pattern to send
	 * @param repeat repeat value passed along with the pattern sent on touch down
	 */
	public IrButtonTouchListener(AnyMoteDevice anymoteDevice, int frequency, int[] pattern, int repeat){
		mAnymoteDevice = anymoteDevice;
		mFrequency = frequency;
		mPattern = pattern;
		mRepeat = repeat;
		// One runnable instance is reused so removeCallbacks can cancel exactly the pending start.
		pressRunnable = new Runnable() {
			
			@Override
			public void run() {
					// Only frequency and pattern are passed here; mRepeat applies just to the
					// first send on touch down.
					holder = mAnymoteDevice.holdIrPattern(mFrequency, mPattern);
			}
		};
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		boolean ret = false;
		if (mAnymoteDevice != null) {
			if (event.getAction() == MotionEvent.ACTION_DOWN){
				mAnymoteDevice.sendIrPattern(mFrequency, mPattern, mRepeat);
				// start continuous sending if the button is still held after a short delay
				v.postDelayed(pressRunnable, 350);
				v.setPressed(true);
			}

			if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_OUTSIDE){
				// A release before 350 ms cancels the pending hold, so a short tap sends the
				// pattern only once.
				v.removeCallbacks(pressRunnable);
				if (holder != null)
					holder.stop();
				v.setPressed(false);
			}
			// Returning true consumes the touch so later UP or CANCEL events arrive. With a null
			// device, false is returned and nothing is sent.
			ret = true;
		}
		return ret;
	}

}
