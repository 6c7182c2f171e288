/*
 * Checks that commands arriving from outside the app reach the IR emitter. One test posts an IFTTT
 * notification to IFTTTNotificationsListenerService with the IFTTT option on and an unrelated
 * notification task stored, then waits for an IR transmission. The other sends
 * MyGcmListenerService a "commands" push and then a "voice" push, counting transmissions on the
 * shadow IR manager after each. It then polls the backend's tutorial page until that page lists
 * "TV: POWER". Each test starts with a fresh backend and a reset IR shadow and removes saved
 * remotes afterwards.
 */
package com.cydero.remot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.os.Bundle;
import android.os.Process;
import android.service.notification.StatusBarNotification;

import com.cydero.remot.chatheads.AutomationJobsTest;
import com.cydero.remot.chatheads.TaskerService;
import com.cydero.remot.controller.AlexaUtils;
import com.cydero.remot.controller.HttpConnectionUtils;
import com.cydero.remot.controller.RemoteManager;
import com.cydero.remot.gcm.MyGcmListenerService;
import com.cydero.remot.host.ShadowConsumerIrManager;
import com.cydero.remot.pojo.Item;
import com.cydero.remot.pojo.Remote;
import com.cydero.remot.launch.Launcher;
import com.cydero.remot.model.Globals;
import com.cydero.remot.model.Task;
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
public class PushAndVoiceJobsTest {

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
    public void anIftttNotificationRunsTheNamedButton() throws Exception {
        WidgetJobsTest.saveIrRemote();
        // the IFTTT notifications option, as Settings stores it
        app.getSharedPreferences(Globals.FAIRY_SHARED_PREFF, 0).edit().putString("ifttt_notification", "true").commit();
        // a task for another app's notifications does not stop IFTTT's from being handled
        Task other = new Task();
        other.setId(7);
        other.setName("Mail arrives");
        other.setAction("com.cydero.remot.tasks.notification");
        // The task's extra is the hash of another package name, so it matches no IFTTT
        // notification.
        other.setExtraLong("com.example.mail".hashCode());
        other.setFunction(AutomationJobsTest.power());
        // The task is stored under the key "7", which matches its id.
        TaskerService.putTaskToPreff(app, other, "7");
        Notification fromIfttt = new Notification.Builder(app, "ifttt")
                .setContentTitle("IFTTT").setContentText("ANYMOTE - Power").build();
        // The notification is posted from IFTTT's package, and its content text carries the button
        // to run.
        StatusBarNotification posted = new StatusBarNotification("com.ifttt.ifttt", "com.ifttt.ifttt", 3, null,
                10123, 0, fromIfttt, Process.myUserHandle(), null, System.currentTimeMillis());

        IFTTTNotificationsListenerService listener = Robolectric.buildService(IFTTTNotificationsListenerService.class).create().get();
        listener.onNotificationPosted(posted);
        AutomationJobsTest.awaitIr();
    }

    @Test
    public void pushedAndVoiceCommandsSendIrAndTheVoiceServiceGetsTheRemotes() throws Exception {
        Item power = WidgetJobsTest.saveIrRemote();
        Remote tv = null;
        // The scan finds the remote that holds the saved item, because the push must name both the
        // item id and the remote id.
        for (Remote r : RemoteManager.getAllRemotes()) {
            if (r.getItem(power.getId()) != null) {
                tv = r;
            }
        }
        MyGcmListenerService push = Robolectric.buildService(MyGcmListenerService.class).create().get();
        // The counter is reset here, so the assertions below count only transmissions caused by
        // the pushes.
        ShadowConsumerIrManager.reset();
        Bundle commands = new Bundle();
        // A "commands" push lists entries whose "c" is the item id and whose "r" is the remote id;
        // one entry gives one transmission.
        commands.putString("message", "{\"action\":\"commands\",\"commands\":[{\"c\":\"" + power.getId() + "\",\"r\":\"" + tv.getId() + "\"}]}");
        push.onMessageReceived("push", commands);
        assertEquals(1, ShadowConsumerIrManager.transmitted().size());

        Bundle voice = new Bundle();
        voice.putString("message", "{\"action\":\"voice\",\"message\":\"Power, please\",\"remote\":\"TV\"}");
        push.onMessageReceived("push", voice);
        // The voice push is handled asynchronously, so the count is polled for up to 200 × 25 ms =
        // 5 seconds.
        for (int i = 0; i < 200 && ShadowConsumerIrManager.transmitted().size() < 2; i++) {
            Thread.sleep(25);
        }
        assertEquals(2, ShadowConsumerIrManager.transmitted().size());

        // a voice push marks the voice service paired and syncs the remotes it can name
        String page = "";
        for (int i = 0; i < 200 && !page.contains("TV: POWER"); i++) {
            Thread.sleep(25);
            // The backend page for this device's UDID is fetched until the synced remotes appear
            // as "TV: POWER".
            page = HttpConnectionUtils.readFromUrl(Globals.ALEXA_WEBVIEW_TUTORIAL + "?udid=" + ApplicationContext.getUDID());
        }
        assertTrue(page.contains("TV: POWER"));
        assertTrue(AlexaUtils.isAlexaPaired());
    }
}
