/*
 * End-to-end check of the notification remote. NotificationEditorActivity gives the first
 * small-notification slot a POWER command, and NotificationService is run by hand from the intent
 * the app queued. The posted notification's RemoteViews are then inflated, and clicking the POWER
 * slot leads to an InfraredService send that reaches the shadow IR manager. Each test starts with
 * a fresh backend and a reset IR shadow, and saved remotes are removed afterwards.
 */
package com.cydero.remot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.cydero.remot.chatheads.AutomationJobsTest;
import com.cydero.remot.host.ShadowConsumerIrManager;
import com.cydero.remot.launch.Launcher;
import com.cydero.remot.model.Globals;
import com.cydero.remot.model.ir.InfraredService;
import com.cydero.remot.standin.backend.BackendServer;
import com.cydero.remot.widgets.WidgetJobsTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationRemoteTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        BackendServer.launch();
        Launcher.prepareHost();
        ShadowConsumerIrManager.reset();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        BackendServer.shutdown();
        ChannelsAndMacrosJobsTest.forgetRemotes();
    }

    @Test
    public void aButtonPutInTheNotificationSendsIr() throws Exception {
        NotificationEditorActivity editor = Robolectric.buildActivity(NotificationEditorActivity.class).setup().get();
        // the small notification is on from the first start
        assertEquals(NotificationEditorActivity.NOTIF_ON, editor.retrieveStringFromPreff(NotificationEditorActivity.NOTIFICATION_SMALL_STATE));

        // its first slot tapped, and a command chosen for it
        ((LinearLayout) editor.findViewById(R.id.layout_small_notif)).getChildAt(0).performClick();
        // The picker's reply is delivered directly: request code RESULT_ALLCODES with the power
        // item in "function", as the command chooser would return it.
        editor.onActivityResult(Globals.RESULT_ALLCODES, android.app.Activity.RESULT_OK,
                new Intent().putExtra("function", AutomationJobsTest.power()));

        // The first NotificationService start is taken, then any later ones queued for the same
        // service are drained, so the newest intent with the updated slots is the one run.
        Intent show = AutomationJobsTest.started(app, NotificationService.class, null);
        Intent latest;
        while ((latest = shadowOf(app).peekNextStartedService()) != null
                && latest.getComponent().getClassName().equals(NotificationService.class.getName())) {
            show = shadowOf(app).getNextStartedService();
        }
        // Robolectric does not run started services by itself, so the service is built and given
        // the start intent here.
        Robolectric.buildService(NotificationService.class, show).create().startCommand(0, 1);

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(manager).getNotification(NotificationService.NOTIFICATION_SMALL_ID);
        assertNotNull(shown);
        // apply inflates the RemoteViews into real views, so text can be found and clicks
        // performed.
        View content = shown.contentView.apply(app, new FrameLayout(app));
        View power = WidgetJobsTest.findText(content, "POWER");
        assertNotNull(power);
        // the button's click is on its slot
        View slot = power;
        // The label has no click listener of its own, so the loop climbs parents until it reaches
        // the slot that has one.
        while (!slot.hasOnClickListeners()) {
            slot = (View) slot.getParent();
        }
        slot.performClick();

        // The slot's click starts InfraredService with ACTION_SEND_COMMAND, which is also run by
        // hand before awaiting the transmission.
        Intent send = AutomationJobsTest.started(app, InfraredService.class, InfraredService.ACTION_SEND_COMMAND);
        Robolectric.buildService(InfraredService.class, send).create().startCommand(0, 1);
        AutomationJobsTest.awaitIr();
    }
}
