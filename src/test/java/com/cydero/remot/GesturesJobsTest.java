/*
 * Checks that a command assigned to a gesture in GestureRemoteSettings is stored on the
 * gestures-kind remote and later transmitted when that gesture is made on GesturesActivity's pad.
 * It also checks that a two-finger right hold maps to its continuous swipe. Before each test the
 * host is prepared, recorded IR transmissions are cleared and a remote with one POWER button is
 * saved; after each, remotes are removed. Touches are built as MotionEvents and dispatched
 * straight to the pad. Sent patterns are read back from ShadowConsumerIrManager after waiting on
 * BackendJobsTest.await.
 */
package com.cydero.remot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.cydero.remot.controller.RemoteManager;
import com.cydero.remot.gestures.AnymoteGesture;
import com.cydero.remot.host.ShadowConsumerIrManager;
import com.cydero.remot.launch.Launcher;
import com.cydero.remot.model.Globals;
import com.cydero.remot.pojo.Item;
import com.cydero.remot.pojo.Remote;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** Gestures: a command set for a swipe (and a two-finger double tap) in the gesture settings, then sent by it on the gesture screen. */
@RunWith(RobolectricTestRunner.class)
public class GesturesJobsTest {

	/**
	 * The POWER button saved in setUp; clones of it are assigned to gestures.
	 */
	Item power;

	@Before
	public void setUp() {
		Launcher.prepareHost();
		// patterns sent by earlier tests in this JVM
		ShadowConsumerIrManager.reset();
		Remote tv = new Remote("tv" + System.nanoTime(), Remote.Type.infrared, "Living TV", "default");
		// The code string is comma-separated integers; the transmission checks later compare
		// against its last entry.
		power = ChannelsAndMacrosJobsTest.button("POWER", "38000,342,171,21,21,21,1700");
		power.setParent_remote_name(tv.getName());
		tv.getItems().add(power);
		RemoteManager.saveRemote(tv);
	}

	/**
	 * Depth-first search for the first view whose tag equals the given one; equals is called on
	 * the argument, so views with a null tag are skipped, while a null argument would throw.
	 */
	static View tagged(View view, Object tag) {
		if (tag.equals(view.getTag())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = tagged(((ViewGroup) view).getChildAt(i), tag);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@After
	public void forget() {
		ChannelsAndMacrosJobsTest.forgetRemotes();
	}

	@Test
	public void swipeSendsTheCommandSetForIt() throws Exception {
		GestureRemoteSettings settings = Robolectric.buildActivity(GestureRemoteSettings.class).setup().get();
		// Settings rows carry their gesture as tag, so the swipe-up row is found by tag; its click
		// opens a popup once the looper idles.
		tagged(settings.getWindow().getDecorView(), AnymoteGesture.SWIPE_UP).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(Launcher.click(settings, "Pick Command"));
		ArrayList<Item> chosen = new ArrayList<Item>();
		chosen.add(power.clone());
		// The command picker's answer is delivered directly, with the request and result codes the
		// settings screen expects and the chosen items in the "function" extra.
		settings.onActivityResult(Globals.RESULT_ALLCODES, Globals.RESULT_SELECT_FCT,
				new Intent().putExtra("function", chosen));
		Remote gestures = RemoteManager.getRemotesByKind("gestures").get(0);
		// The new mapping is the last item on the first gestures remote, and its function holds
		// the gesture's name.
		assertEquals("SWIPE_UP", gestures.getItems().get(gestures.getItems().size() - 1).getFunction());

		// a quick one-finger swipe up on the gesture screen
		GesturesActivity screen = Robolectric.buildActivity(GesturesActivity.class).setup().get();
		View pad = screen.findViewById(R.id.gesture_layout);
		long t = SystemClock.uptimeMillis();
		// A down at y 700, four moves of 100 px up each 10 ms apart, and an up at y 300 make a 400
		// px upward swipe in 50 ms.
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 700, 0));
		for (int i = 1; i <= 4; i++) {
			pad.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 200, 700 - i * 100, 0));
		}
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 200, 300, 0));
		// The test waits through await until at least one pattern is recorded, rather than
		// assuming the send is done when dispatch returns.
		BackendJobsTest.await(() -> ShadowConsumerIrManager.transmitted().size() >= 1);
		int[] sent = ShadowConsumerIrManager.transmitted().get(0);
		// The last value sent is the code's last entry scaled by 1000000/38000 in integer
		// arithmetic: 1700000000 / 38000 = 44736.
		assertEquals(1700 * 1000000 / 38000, sent[sent.length - 1]);

		// a command for the two-finger double tap, then that tap: its own command is sent
		tagged(settings.getWindow().getDecorView(), AnymoteGesture.DOUBLE_TAP_2).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(Launcher.click(settings, "Pick Command"));
		// The list is reused with a MUTE button whose last entry differs, so the assertion can
		// tell the two commands apart.
		chosen.set(0, ChannelsAndMacrosJobsTest.button("MUTE", "38000,342,171,21,21,21,1610"));
		settings.onActivityResult(Globals.RESULT_ALLCODES, Globals.RESULT_SELECT_FCT,
				new Intent().putExtra("function", chosen));
		// Cleared so that get(0) below is the tap's transmission, not the swipe's.
		ShadowConsumerIrManager.reset();
		// Two taps, at 1000 and 1150 ms after t: first finger down, second finger down 20 ms
		// later, second up at 60 ms, first up at 80 ms.
		for (long down = t + 1000; down < t + 1300; down += 150) {
			pad.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 300, 500, 0));
			pad.dispatchTouchEvent(twoFingers(down, down + 20, MotionEvent.ACTION_POINTER_DOWN));
			pad.dispatchTouchEvent(twoFingers(down, down + 60, MotionEvent.ACTION_POINTER_UP));
			pad.dispatchTouchEvent(MotionEvent.obtain(down, down + 80, MotionEvent.ACTION_UP, 300, 500, 0));
		}
		BackendJobsTest.await(() -> ShadowConsumerIrManager.transmitted().size() >= 1);
		sent = ShadowConsumerIrManager.transmitted().get(0);
		// The same scaling for 1610: 1610000000 / 38000 = 42368.
		assertEquals(1610 * 1000000 / 38000, sent[sent.length - 1]);
	}

	@Test
	public void twoFingerRightHoldIsContinuous() {
		GesturesActivity screen = Robolectric.buildActivity(GesturesActivity.class).setup().get();
		// isGestureContinuous is given the hold gesture and must return the matching two-finger
		// swipe.
		assertEquals(AnymoteGesture.SWIPE_RIGHT_2, screen.isGestureContinuous(AnymoteGesture.SWIPE_RIGHT_HOLD_2));
	}

	/** The second finger (pointer 1) going down or up beside the first. */
	static MotionEvent twoFingers(long down, long at, int action) {
		// Pointers get ids 0 and 1 and sit 100 px apart on y 500, the first where the
		// single-finger down was dispatched.
		MotionEvent.PointerProperties[] ids = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		MotionEvent.PointerCoords[] where = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		for (int p = 0; p < 2; p++) {
			ids[p].id = p;
			where[p].x = 300 + p * 100;
			where[p].y = 500;
		}
		// Pointer index 1 is ORed into the action shifted by ACTION_POINTER_INDEX_SHIFT, so
		// POINTER_DOWN or POINTER_UP names the second finger; the rest gives two pointers, no meta
		// or button state, precision 1, and zero device, edge flags, source and flags.
		return MotionEvent.obtain(down, at, action | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, ids, where, 0, 0, 1, 1, 0, 0, 0, 0);
	}
}
