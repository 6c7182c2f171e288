/*
 * Tests that automation entry points end in a command: a task picked from another app's content
 * provider becomes an Item whose sending broadcasts a task-run intent, a FIRE_SETTING broadcast
 * starts TaskerService, a delegated send starts it again with ACTION_SEND_COMMAND, and a ringing
 * phone-state broadcast starts it with ACTION_CALL. Robolectric only records service starts, so
 * each test takes the recorded intent with started and runs the service by hand. The static
 * helpers are public and reused elsewhere, for example by ChatHeadTest. The shadow IR emitter
 * keeps its patterns in a static list, which setUp clears so that awaitIr's count of exactly one
 * holds.
 */
package com.cydero.remot.chatheads;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.widget.ListView;

import com.cydero.remot.PhoneCallReceiver;
import com.cydero.remot.R;
import com.cydero.remot.TaskerTasksLists;
import com.cydero.remot.helpers.CommandManager;
import com.cydero.remot.host.ShadowConsumerIrManager;
import com.cydero.remot.launch.Launcher;
import com.cydero.remot.model.Globals;
import com.cydero.remot.model.Task;
import com.cydero.remot.pojo.Item;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AutomationJobsTest {

    private Application app;

    @Before
    public void setUp() {
        Launcher.prepareHost();
        // The recorded patterns are static and outlive a test, so they are cleared first or
        // awaitIr would see an earlier test's transmission.
        ShadowConsumerIrManager.reset();
        app = RuntimeEnvironment.getApplication();
    }

    /** The next start of the given service among those the app made (the start also starts others). */
    public static Intent started(Application app, Class<?> service, String action) {
        Intent next;
        // getNextStartedService removes each intent it returns, so starts that do not match are
        // consumed and a later call only sees later starts.
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            // A null action matches any action, and intents with no component are skipped.
            if (next.getComponent() != null && next.getComponent().getClassName().equals(service.getName())
                    && (action == null || action.equals(next.getAction()))) {
                return next;
            }
        }
        // The queue emptied without a match.
        throw new AssertionError(service.getName() + " not started");
    }

    public static Item power() {
        Item power = new Item();
        power.setFunction("POWER");
        // Frequency, then durations in carrier cycles; awaitIr checks the microsecond pattern this
        // code yields.
        power.setCode1("38000,342,171,21,64,21,1673");
        return power;
    }

    public static void awaitIr() throws InterruptedException {
        // Polls for at most 200 × 25 ms, about 5 s, until the first pattern is recorded.
        for (int i = 0; i < 200 && ShadowConsumerIrManager.transmitted().isEmpty(); i++) {
            Thread.sleep(25);
        }
        assertEquals(1, ShadowConsumerIrManager.transmitted().size());
        // The expected pattern is power's cycle counts at 38 kHz in microseconds, truncated: 342 ×
        // 1,000,000 / 38000 = 9000, 21 → 552, 64 → 1684, 1673 → 44026.
        assertArrayEquals(new int[] {38000, 9000, 4500, 552, 1684, 552, 44026}, ShadowConsumerIrManager.transmitted().get(0));
    }

    /** Tasker's task list as its content provider answers it (the other app, for this test). */
    public static class TaskerTasks extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            // Every query, whatever its URI or selection, gets one row in a "name" column, so the
            // list shows a single task at position 0.
            MatrixCursor tasks = new MatrixCursor(new String[] {"name"});
            tasks.addRow(new Object[] {"Lights off"});
            return tasks;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void aTaskerTaskChosenAsAButtonRunsInTasker() {
        Robolectric.setupContentProvider(TaskerTasks.class, "net.dinglisch.android.tasker");
        TaskerTasksLists list = Robolectric.buildActivity(TaskerTasksLists.class).setup().get();
        ListView rows = (ListView) list.findViewById(R.id.listCommands);
        assertNotNull(rows);
        // Row 0 is the only row; the screen is expected to finish with RESULT_ALLCODES and an Item
        // under "function" whose function prefixes the task name.
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        assertEquals(Globals.RESULT_ALLCODES, shadowOf(list).getResultCode());
        Item task = (Item) shadowOf(list).getResultIntent().getSerializableExtra("function");
        assertEquals("Tasker Lights off", task.getFunction());

        // No IR is sent for this item; the check is the task-run broadcast carrying the bare task
        // name, and findFirst().get() throws if there is none.
        new CommandManager(app).sendCodeSync(task, 0);
        Intent run = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "net.dinglisch.android.tasker.ACTION_TASK".equals(i.getAction())).findFirst().get();
        assertEquals("Lights off", run.getStringExtra("task_name"));
    }

    @Test
    public void theLocalePluginsFireStartsTheTaskServiceWhichSendsACommand() throws Exception {
        new TaskerBroadcast().onReceive(app, new Intent("com.twofortyfouram.locale.intent.action.FIRE_SETTING"));
        // Any action counts here; draining this start keeps it from matching the next lookup.
        started(app, TaskerService.class, null);

        TaskerService.delegateSendCode(app, power());
        Intent send = started(app, TaskerService.class, TaskerService.ACTION_SEND_COMMAND);
        // The captured intent is delivered by building the service and calling startCommand, since
        // the recorded start never runs it.
        Robolectric.buildService(TaskerService.class, send).create().startCommand(0, 1);
        awaitIr();
    }

    @Test
    public void anIncomingCallRunsTheCallTask() throws Exception {
        Task mute = new Task();
        mute.setId(5);
        mute.setName("Mute on call");
        mute.setAction(TaskerService.ACTION_CALL);
        mute.setFunction(power());
        // Stored in preferences under key "5" with ACTION_CALL and the POWER item, where the
        // ringing broadcast should find it.
        TaskerService.putTaskToPreff(app, mute, "5");

        Intent ringing = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING);
        app.sendBroadcast(ringing);
        // Idles the main looper so the broadcast reaches its receivers before the service start is
        // looked for.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        Intent call = started(app, TaskerService.class, TaskerService.ACTION_CALL);
        Robolectric.buildService(TaskerService.class, call).create().startCommand(0, 1);
        awaitIr();
    }
}
