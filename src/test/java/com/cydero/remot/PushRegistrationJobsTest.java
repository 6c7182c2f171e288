/*
 * Checks of push registration. The first test runs the RegistrationIntentService start queued by
 * the app's launch and waits for the gcm_token preference. It confirms through the backend's
 * status URL that the device is registered, and that requestTokenIfNeeded starts nothing once a
 * token is kept. The second broadcasts GCM registration and receive intents, runs the
 * GCMIntentService starts they lead to, and follows the message's notification and popup to the
 * ACTION_VIEW intent for its action. The backend is launched before each test and shut down after.
 */
package com.cydero.remot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.cydero.remot.controller.HttpConnectionUtils;
import com.cydero.remot.gcm.RegistrationIntentService;
import com.cydero.remot.launch.Launcher;
import com.cydero.remot.model.Globals;
import com.cydero.remot.standin.backend.BackendServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Push registration as the app starts it, and the GCM service's registration and messages. */
@RunWith(RobolectricTestRunner.class)
public class PushRegistrationJobsTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        BackendServer.launch();
        Launcher.prepareHost();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        BackendServer.shutdown();
    }

    private static boolean registered() throws Exception {
        // The status URL answers "true" for a registered UDID, and trim drops surrounding
        // whitespace before the comparison.
        return HttpConnectionUtils.readFromUrl(Globals.GCM_GET_STATUS + "?udid=" + ApplicationContext.getUDID()).trim().equals("true");
    }

    /** The app's start asks for a token; the token reaches the server and is kept, so the next start asks no more. */
    @Test
    public void theStartRegistersATokenWithTheServerOnce() throws Exception {
        // This start was queued by the application's launch before the test body ran.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(RegistrationIntentService.class, started).create().startCommand(0, 1);
        // The token is saved asynchronously, so the preference is polled for up to 5 seconds.
        for (int i = 0; i < 200 && ApplicationContext.retrieveStringFromPreff("gcm_token", "").isEmpty(); i++) {
            Thread.sleep(25);
        }
        assertTrue(ApplicationContext.retrieveStringFromPreff("gcm_token", "").length() > 0);
        assertTrue(registered());

        RegistrationIntentService.requestTokenIfNeeded((ApplicationContext) app);
        // A null here means the second request started no service, because a token is already
        // stored.
        assertNull(shadowOf(app).getNextStartedService());
    }

    /** Broadcasts the intent as GCM does; returns the service start it leads to, which must be GCMIntentService's. */
    private Intent delivered(Intent intent) {
        // Earlier starts are cleared, so the start returned below is the one this broadcast
        // caused.
        shadowOf(app).clearStartedServices();
        // The app's package is added as a category, as GCM addresses its broadcasts, and idling
        // delivers the broadcast to the receiver.
        app.sendBroadcast(intent.addCategory(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GCMIntentService.class.getName(), started.getComponent().getClassName());
        return started;
    }

    /** GCM's registration broadcast posts the id to the server; a message with an action shows a notification whose popup opens the action. */
    @Test
    public void gcmRegistrationAndMessageReachServerAndNotification() throws Exception {
        Intent registration = new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "reg-1");
        // The registration id "reg-1" is posted to the backend, which registered() then polls for
        // up to 5 seconds.
        Robolectric.buildService(GCMIntentService.class, delivered(registration)).create().startCommand(0, 1);
        for (int i = 0; i < 200 && !registered(); i++) {
            Thread.sleep(25);
        }
        assertTrue(registered());

        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("message", "{\"message\":\"New remotes\",\"action\":\"market://details?id=com.cydero.remo\"}");
        Robolectric.buildService(GCMIntentService.class, delivered(message)).create().startCommand(0, 2);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(nm).getAllNotifications().get(0);
        // The "message" field of the JSON becomes the notification's content text.
        assertEquals("New remotes", shadowOf(shown).getContentText());
        // The content intent's saved intent shows that a tap opens NotificationPopup.
        Intent opens = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(NotificationPopup.class.getName(), opens.getComponent().getClassName());
        NotificationPopup popup = Robolectric.buildActivity(NotificationPopup.class, opens).setup().get();
        assertNotNull(Launcher.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "New remotes"));
        // OK starts ACTION_VIEW with the message's "action" string as its data and finishes the
        // popup.
        assertTrue(Launcher.click(popup, popup.getString(R.string.ok)));
        Intent action = shadowOf(popup).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, action.getAction());
        assertEquals("market://details?id=com.cydero.remo", action.getDataString());
        assertTrue(popup.isFinishing());
    }
}
