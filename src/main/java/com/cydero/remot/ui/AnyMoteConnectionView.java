/*
 * Shows the link to an AnyMote Home as a view whose background either cycles through four
 * connecting frames or shows a finished image. The state comes from three places: the static
 * AnyMoteIR.lastConnectedStatus on attach and on visibility change, connection events from the
 * Otto bus, and polling of AnyMoteManager's connected device list. Attaching registers on the bus
 * and starts a worker thread that posts a redraw to the UI thread every 300 ms; detaching stops
 * that thread and unregisters. Tapping shows a toast naming the current state.
 */
package com.cydero.remot.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Toast;

import com.welvivio.anymotesdk.AnyMoteManager;
import com.cydero.remot.R;
import com.cydero.remot.model.ir.AnyMoteIR;
import com.cydero.remot.wifi.OttoBus;
import com.cydero.remot.wifi.ottoevents.AnyMoteConnectionEvent;
import com.squareup.otto.Subscribe;

public class AnyMoteConnectionView extends View {

	public AnyMoteConnectionView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init();
	}

	// 3 states:
	// Connected
	// Connecting
	// Disconnected
	private int state = 0;
	private static final int STATE_CONNECTED = 1;
	/**
	 * Equals the initial value of state, so the view starts in the connecting animation until
	 * something reports a connection.
	 */
	private static final int STATE_CONNECTING = 0;
	private static final int STATE_DISCONNECTED = 2;

	/**
	 * Index of the next connecting frame; it runs 0, 1, 2, 3 and then wraps to 0, so at 300 ms per
	 * step the four-frame cycle repeats every 1.2 s.
	 */
	private int currentIndex = 0;

	public AnyMoteConnectionView(Context context) {
		super(context);
		init();
	}

	public AnyMoteConnectionView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public AnyMoteConnectionView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}


	public void setConnected() {
		state = STATE_CONNECTED;
	}

	public void setConnecting() {
		state = STATE_CONNECTING;
	}


	private int[] connectingImages = { R.drawable.connecting_anymote_step_1,
			R.drawable.connecting_anymote_step_2,
			R.drawable.connecting_anymote_step_3,
			R.drawable.connecting_anymote_step_4 };


	private void init() {
		setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(final View v) {
				String toShow = "Connecting to your AnyMote Home...";
				if (state == STATE_CONNECTED) {
					toShow = "Connected to your AnyMote Home";
				}
				Toast.makeText(getContext(), toShow, Toast.LENGTH_SHORT).show();
			}
		});
		setClickable(true);

	}

	@Subscribe
	public void onConnectionEvent(AnyMoteConnectionEvent event) {
		if (event.connected) {
			setConnected();
		} else {
			setConnecting();
		}
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		if (AnyMoteIR.lastConnectedStatus)
			setConnected();
		else
			setConnecting();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (AnyMoteIR.lastConnectedStatus)
			setConnected();
		else
			setConnecting();
		// Registration here is undone in onDetachedFromWindow; while registered, the bus delivers
		// AnyMoteConnectionEvent to onConnectionEvent.
		OttoBus.register(this);
		jobRunner = new Thread() {
			@Override
			public void run() {
				// The loop ends once onDetachedFromWindow sets jobRunner to null or a newer thread
				// replaces it; the interrupt alone may not end it, because catching it during
				// sleep clears the interrupted flag.
				while (jobRunner == this && !isInterrupted()) {
					post(new Runnable() {

						@Override
						public void run() {
							if (state == STATE_CONNECTED) {
								setBackgroundResource(R.drawable.connecting_anymote_done);
							} else if (state == STATE_CONNECTING) {
								setBackgroundResource(connectingImages[currentIndex]);
								currentIndex++;
								if (currentIndex > 3) {
									currentIndex = 0;
								}
							} else if (state == STATE_DISCONNECTED) {
								setBackgroundResource(connectingImages[0]);
							}
						}
					});

					if (AnyMoteIR.lastConnectedStatus) {
						state = STATE_CONNECTED;
					}

					// Polls the manager only while the view is visible and not yet connected; once
					// set here, the state stays connected until a bus event, an attach or a
					// visibility change sets it back.
					if (state != STATE_CONNECTED && getVisibility() == View.VISIBLE && AnyMoteManager.getInstance(getContext()).getConnectedDeviceAddresses().size() > 0) {
						state = STATE_CONNECTED;
					}

					try {
						Thread.sleep(300);
					} catch (Exception ex) {
					}
				}
			}
		};
		jobRunner.start();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (jobRunner != null) {
			jobRunner.interrupt();
			jobRunner = null;
		}
		OttoBus.unregister(this);
	}

	private Thread jobRunner = null;

}
