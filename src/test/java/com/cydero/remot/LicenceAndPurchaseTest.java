/*
 * Robolectric checks of the start-up licence check and the purchase query. The first runs
 * StartActivity against a BackendServer launched for the test. It accepts the terms, polls until a
 * dialog with the pirate_disabled text shows, and checks that dismissing that dialog finishes the
 * activity without starting another. The second routes the billing bind intent to
 * UnpaidBillingService's store and clears both static flags. It then waits until
 * updateActiveSubscription sets demo both in memory and in preferences.
 */
package com.cydero.remot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.UnpaidBillingService;
import com.cydero.remot.launch.Launcher;
import com.cydero.remot.standin.backend.BackendServer;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LicenceAndPurchaseTest {

    /** The backend refuses every copy: the start ends at the not-licensed popup and opens no other screen. */
    @Test
    public void theStartEndsAtTheNotLicensedPopup() throws Exception {
        Launcher.prepareHost();
        BackendServer.launch();
        // The server is shut down in finally, so a failed assertion or await still stops it before
        // the next test launches one.
        try {
            StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
            assertTrue(Launcher.click(start, "I agree"));
            BackendJobsTest.await(() -> {
                // Each poll advances the main looper by 25 ms so that posted and delayed callbacks
                // run, since the dialog only appears after that work.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
                Dialog popup = ShadowDialog.getLatestDialog();
                return popup != null
                        && Launcher.find(popup.getWindow().getDecorView(), start.getString(R.string.pirate_disabled)) != null;
            });
            // This is checked while the popup is up: refusing the licence must not open any other
            // screen.
            assertNull(shadowOf(start).getNextStartedActivity());
            assertTrue(Launcher.click(start, start.getString(R.string.iunderstand)));
            assertTrue(start.isFinishing());
            assertNull(shadowOf(start).getNextStartedActivity());
        } finally {
            BackendServer.shutdown();
        }
    }

    @Test
    public void aPurchaseQueryFindsNothingPaidAndKeepsDemo() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        // Robolectric sends any bindService call matching this intent (action plus package) to the
        // given component and binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", UnpaidBillingService.class.getName()),
                new UnpaidBillingService.Store(app));
        // Both flags are cleared so the await below can pass only if the query sets demo again.
        ApplicationContext.permanentlyPro = false;
        ApplicationContext.demo = false;

        // get() without setup() returns the activity without running its lifecycle callbacks.
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).get();
        activity.updateActiveSubscription();

        BackendJobsTest.await(() -> ApplicationContext.demo);
        // The flag must also be persisted, as the string "true" under the key "demo".
        BackendJobsTest.await(() -> "true".equals(activity.retrieveStringFromPreff("demo")));
    }
}
