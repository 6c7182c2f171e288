/*
 * Exercises task triggers under Robolectric. A task opened in ViewTask is stored through
 * TaskerService's preferences when the screen is left. VoiceCommandsService starts the task
 * service only for an enabled app-launch task whose extra long matches the foreground package. Its
 * accessibility check reads the secure settings. Before each test the same device id is put in
 * both Secure and System settings. task() builds a task with a POWER function, and windowOf()
 * builds the window-change events the service is fed.
 */
package com.cydero.remot.tasker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;
import android.view.accessibility.AccessibilityEvent;

import com.cydero.remot.ApplicationContext;
import com.cydero.remot.ViewTask;
import com.cydero.remot.chatheads.TaskerService;
import com.cydero.remot.model.Task;
import com.cydero.remot.pojo.Item;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class TaskTriggersTest {

    @Before
    public void deviceId() {
        // the device's id; the host's settings don't send System's android_id on to Secure
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        // System gets the same id under the same key, for code that reads it from there.
        Settings.System.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
    }

    private static Task task(long id, String action, String name) {
        Item fct = new Item();
        fct.setFunction("POWER");
        fct.setCode1("0000 006D 0001 0000 0156 00AB");
        Task t = new Task();
        t.setId(id);
        t.setName(name);
        t.setAction(action);
        t.setFunction(fct);
        return t;
    }

    @Test
    public void taskOpenedInViewTaskIsSavedWhenLeft() {
        Task t = task(42, "com.cydero.remot.tasks.volume_up", "Louder");
        Intent open = new Intent(ApplicationContext.getAppContext(), ViewTask.class).putExtra("task", t);
        ActivityController<ViewTask> screen = Robolectric.buildActivity(ViewTask.class, open).setup();

        screen.get().onBackPressed();

        assertTrue(screen.get().isFinishing());
        // Tasks are kept in preferences keyed by the id as a string, so task 42 is read back under
        // "42".
        Task saved = TaskerService.retrieveTaskFromPreff(screen.get(), "42");
        assertEquals("Louder", saved.getName());
        assertEquals("POWER", saved.getFunction().getFunction());
    }

    @Test
    public void launchOfTheChosenAppRunsItsTaskOnly() {
        ApplicationContext ctx = ApplicationContext.getAppContext();
        Task launch = task(7, TaskerService.ACTION_LAUNCHAPP, "On camera");
        // The launch trigger is the hash of the package name, so a window from com.example.camera
        // is expected to match this task.
        launch.setExtraLong("com.example.camera".hashCode());
        TaskerService.putTaskToPreff(ctx, launch, "7");
        Task off = task(8, TaskerService.ACTION_LAUNCHAPP, "Disabled");
        off.setExtraLong("com.example.camera".hashCode());
        // Same app but disabled: the asserts below expect only task 7's id, so a disabled task
        // must start nothing.
        off.setDisabled(true);
        TaskerService.putTaskToPreff(ctx, off, "8");

        VoiceCommandsService service = Robolectric.setupService(VoiceCommandsService.class);
        // Services started while the service was set up are cleared, so only what the events below
        // start is seen.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        service.onAccessibilityEvent(windowOf("com.example.mail"));
        // A window from a package that no task names starts nothing.
        assertNull(shadowOf(service).getNextStartedService());

        service.onAccessibilityEvent(windowOf("com.example.camera"));
        Intent run = shadowOf(service).getNextStartedService();
        assertEquals("7", run.getStringExtra(TaskerService.EXTRA_TASK_ID));
        assertNull(shadowOf(service).getNextStartedService());
        // the same app staying in front runs nothing more
        service.onAccessibilityEvent(windowOf("com.example.camera"));
        assertNull(shadowOf(service).getNextStartedService());
    }

    @Test
    public void accessibilityCheckNeedsThisServiceTurnedOn() {
        ApplicationContext ctx = ApplicationContext.getAppContext();
        // With nothing set in the secure settings, the check is false.
        assertEquals(false, VoiceCommandsService.isAccessibilitySettingsOn(ctx));
        Settings.Secure.putInt(ctx.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
        // Both the global switch and the service's component in the colon-separated list are set;
        // the first entry checks that the name is found among others.
        Settings.Secure.putString(ctx.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                "other.app/.Service:" + ctx.getPackageName() + "/" + VoiceCommandsService.class.getName());
        assertTrue(VoiceCommandsService.isAccessibilitySettingsOn(ctx));
    }

    private static AccessibilityEvent windowOf(String pkg) {
        // Only window-state changes are sent, each carrying the package now in front.
        AccessibilityEvent e = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        e.setPackageName(pkg);
        return e;
    }
}
