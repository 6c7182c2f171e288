package com.cydero.remot;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The remotes list's drag-to-reorder, wired as ListRemotes wires it: dragging a row by its handle
 * onto another position moves it there.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DragSortReorderTest {

    private static final int ROW_HEIGHT = 100;

    @Test
    public void draggingFirstRowByItsHandleOntoTheThirdMovesIt() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DragSortListView list = new DragSortListView(activity, null);
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, 0, new ArrayList<>(Arrays.asList("TV", "Amp", "Lamp", "Fan"))) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                LinearLayout row = new LinearLayout(getContext());
                TextView handler = new TextView(getContext());
                handler.setId(R.id.handler);
                handler.setText("=");
                row.addView(handler, new LinearLayout.LayoutParams(100, ROW_HEIGHT));
                TextView title = new TextView(getContext());
                title.setText(getItem(position));
                row.addView(title, new LinearLayout.LayoutParams(300, ROW_HEIGHT));
                return row;
            }
        };
        list.setAdapter(adapter);

        // as in ListRemotes.onCreate
        DragSortController controller = new DragSortController(list);
        controller.setDragHandleId(R.id.handler);
        controller.setRemoveEnabled(false);
        controller.setSortEnabled(true);
        controller.setDragInitMode(0);
        list.setFloatViewManager(controller);
        list.setOnTouchListener(controller);
        list.setDragEnabled(true);
        list.setDropListener(new DragSortListView.DropListener() {
            @Override
            public void drop(int from, int to) {
                if (from != to) {
                    String item = adapter.getItem(from);
                    adapter.remove(item);
                    adapter.insert(item, to);
                }
            }
        });

        activity.setContentView(list, new ViewGroup.LayoutParams(400, 800));
        list.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 400, 800);

        // press the first row's handle, move down to the middle of the third row, lift
        long down = SystemClock.uptimeMillis();
        float x = 50, y = ROW_HEIGHT / 2f;
        touch(list, down, MotionEvent.ACTION_DOWN, x, y);
        for (int i = 1; i <= 20; i++) {
            pump(16);
            touch(list, down, MotionEvent.ACTION_MOVE, x, y + i * (2 * ROW_HEIGHT) / 20f);
        }
        touch(list, down, MotionEvent.ACTION_UP, x, y + 2 * ROW_HEIGHT);
        pump(2000);

        assertEquals(Arrays.asList("Amp", "Lamp", "TV", "Fan"),
                Arrays.asList(adapter.getItem(0), adapter.getItem(1), adapter.getItem(2), adapter.getItem(3)));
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

    private static void touch(View view, long downTime, int action, float x, float y) {
        MotionEvent e = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(e);
        e.recycle();
    }
}
