package com.cydero.remot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.cydero.remot.launch.Launcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** A pushed message shown as a notification, whose tap opens the popup that leads to its action. */
@RunWith(RobolectricTestRunner.class)
public class NotificationPopupJobsTest {

    @Test
    public void aPushedMessagesNotificationOpensItsPopupWhoseOkOpensTheAction() throws Exception {
        Launcher.prepareHost();
        Application app = RuntimeEnvironment.getApplication();
        GCMIntentService push = Robolectric.buildService(GCMIntentService.class).create().get();
        push.onMessage(app, new Intent().putExtra("message",
                "{\"message\":\"New codes for your TV\",\"action\":\"market://details?id=com.cydero.remo\"}"));

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).size());
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        Intent tapped = shadowOf(shown.contentIntent).getSavedIntent();
        NotificationPopup popup = Robolectric.buildActivity(NotificationPopup.class, tapped).setup().get();
        assertNotNull(Launcher.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "New codes for your TV"));

        assertTrue(Launcher.click(popup, popup.getString(R.string.ok)));
        Intent action = shadowOf(popup).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, action.getAction());
        assertEquals("market://details?id=com.cydero.remo", action.getDataString());
        assertTrue(popup.isFinishing());
    }
}
