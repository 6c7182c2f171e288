package com.cydero.remot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;

import com.cydero.remot.controller.RemoteManager;
import com.cydero.remot.pojo.Remote;
import com.mobeta.android.dslv.DragSortListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The remotes list's drag-to-reorder: dragging a remote's row by its handle onto another position
 * moves it there, and the new order is stored.
 */
@RunWith(RobolectricTestRunner.class)
public class DragSortReorderTest {

    @After
    public void tearDown() {
        ChannelsAndMacrosJobsTest.forgetRemotes();
    }

    @Test
    public void draggingFirstRemoteByItsHandleOntoTheThirdStoresTheNewOrder() {
        // a real device always has an id, which the screens' analytics read
        Settings.System.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        String[] names = {"TV", "Amp", "Lamp"};
        for (int i = 0; i < names.length; i++) {
            Remote remote = new Remote("r" + i, Remote.Type.infrared, names[i], Remote.Kind.Default);
            remote.setSort_position(i);
            RemoteManager.saveRemote(remote);
        }

        ListRemotes screen = Robolectric.buildActivity(ListRemotes.class).setup().get();
        pump(100);
        DragSortListView list = (DragSortListView) screen.findViewById(R.id.listRemotes);
        View first = list.getChildAt(0);
        View handle = first.findViewById(R.id.handler);
        int rowHeight = first.getHeight();

        // press the first row's handle, move down to the middle of the third row, lift
        long down = SystemClock.uptimeMillis();
        float x = handle.getLeft() + handle.getWidth() / 2f, y = first.getTop() + rowHeight / 2f;
        touch(list, down, MotionEvent.ACTION_DOWN, x, y);
        for (int i = 1; i <= 20; i++) {
            pump(16);
            touch(list, down, MotionEvent.ACTION_MOVE, x, y + i * (2 * rowHeight) / 20f);
        }
        touch(list, down, MotionEvent.ACTION_UP, x, y + 2 * rowHeight);
        pump(2000);

        // the list holds TV, Trash Bin, Amp, Lamp; TV moves behind Amp
        assertEquals(2, RemoteManager.getRemoteById("r0").getSort_position());
        assertEquals(1, RemoteManager.getRemoteById("r1").getSort_position());
        assertEquals(3, RemoteManager.getRemoteById("r2").getSort_position());
    }

    @Test
    public void choosingARemoteForNumbersLeavesOutTheExcludedOne() {
        Settings.System.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        RemoteManager.saveRemote(new Remote("x0", Remote.Type.infrared, "Den TV", Remote.Kind.Default));
        RemoteManager.saveRemote(new Remote("x1", Remote.Type.infrared, "Den Amp", Remote.Kind.Default));

        Intent choose = new Intent(RuntimeEnvironment.getApplication(), ListRemotes.class)
                .putExtra("chooseRemote", "true").putExtra("function", "all_numbers").putExtra("noNumbers", "x0");
        ListRemotes screen = Robolectric.buildActivity(ListRemotes.class, choose).setup().get();
        DragSortListView list = (DragSortListView) screen.findViewById(R.id.listRemotes);
        List<Object> names = new ArrayList<Object>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(list.getAdapter().getItem(i));
        }
        assertTrue(names.contains("Den Amp"));
        assertFalse(names.contains("Den TV"));
    }

    /**
     * Lets ms of time pass on the main looper a few milliseconds at a time: the list animates by
     * re-posting itself at once until its clock-based animation ends, which idleFor would never
     * get past.
     */
    private static void pump(int ms) {
        for (int t = 0; t < ms; t += 4) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(4));
            for (int k = 0; k < 50 && !shadowOf(Looper.getMainLooper()).isIdle(); k++) {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
        }
    }

    /** A touch at x, y in the view, whose raw (screen) point is where the view lies on screen. */
    private static void touch(View view, long downTime, int action, float x, float y) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        MotionEvent e = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x + at[0], y + at[1], 0);
        e.offsetLocation(-at[0], -at[1]);
        view.dispatchTouchEvent(e);
        e.recycle();
    }
}
