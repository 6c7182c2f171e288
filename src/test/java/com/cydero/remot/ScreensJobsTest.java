/*
 * Robolectric smoke tests that the app's screens start and show the expected text: help, settings
 * and the apps list, the tablet screens and their remote, the licence and upgrade screens, the
 * AmazonEchoActivity pairing screen and the TV listings store. Most checks go through screen,
 * which builds an activity, idles the main looper and returns its visible text from texts. setUp
 * launches BackendServer, prepares the host and clears recorded IR. tearDown stops the server and
 * forgets the remotes a test saved.
 */
package com.cydero.remot;

import static com.cydero.remot.BackendJobsTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.cydero.remot.host.ShadowConsumerIrManager;
import com.cydero.remot.launch.Launcher;
import com.cydero.remot.model.Globals;
import com.cydero.remot.standin.backend.BackendServer;
import com.cydero.remot.tablet.TabBackupRestore;
import com.cydero.remot.tablet.TabImportServerButton;
import com.cydero.remot.tablet.TabListMacros;
import com.cydero.remot.tablet.TabListRemotes;
import com.cydero.remot.tablet.TabListTasks;
import com.cydero.remot.tablet.TabRemoteActivity;
import com.cydero.remot.tablet.TabSearch;
import com.cydero.remot.tablet.TabSettings;
import com.cydero.remot.widgets.WidgetJobsTest;
import com.welvivio.tv.TVDb;
import com.welvivio.tv.TVListingsFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreensJobsTest {

    /**
     * Set from Robolectric's application in setUp, for preferences and the package manager.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        BackendServer.launch();
        Launcher.prepareHost();
        // Cleared so transmitted() holds only what this test sends.
        ShadowConsumerIrManager.reset();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        BackendServer.shutdown();
        ChannelsAndMacrosJobsTest.forgetRemotes();
    }

    static String texts(View view) {
        StringBuilder out = new StringBuilder();
        // Launcher.collect gathers the tree's text. Newlines are turned into '|' so regular
        // expressions using ".*", which stops at newlines, can match across the whole screen.
        Launcher.collect(view, out);
        return out.toString().replace('\n', '|');
    }

    static String screen(Class<? extends Activity> type) {
        Activity shown = Robolectric.buildActivity(type).setup().get();
        // Idling runs work the screen posts while starting, so that text is present before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        return texts(shown.getWindow().getDecorView());
    }

    @Test
    public void helpSettingsAndTheAppsListOpen() {
        // an app the phone has, with its launcher entry
        PackageInfo player = new PackageInfo();
        player.packageName = "org.example.player";
        player.applicationInfo = new ApplicationInfo();
        player.applicationInfo.packageName = player.packageName;
        player.applicationInfo.nonLocalizedLabel = "Music Player";
        ActivityInfo main = new ActivityInfo();
        main.packageName = player.packageName;
        main.name = "org.example.player.Main";
        main.applicationInfo = player.applicationInfo;
        player.activities = new ActivityInfo[] {main};
        // The package is installed, and a ResolveInfo is registered for a MAIN and LAUNCHER intent
        // limited to that package, so a launcher query for it finds the activity.
        shadowOf(app.getPackageManager()).installPackage(player);
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(player.packageName),
                new android.content.pm.ResolveInfo() {{ activityInfo = main; }});

        assertTrue(screen(AppsListActivity.class).contains("Music Player"));
        assertTrue(screen(HelpActivity.class).contains("Help"));
        assertTrue(screen(Settings.class).contains("IFTTT notifications"));
    }

    @Test
    public void theTabletScreensStartAndItsRemoteSendsIr() throws Exception {
        assertTrue(screen(TabSettings.class).contains("Settings"));
        assertTrue(screen(TabSearch.class).contains("TV"));
        assertTrue(screen(TabListRemotes.class).contains("Remotes"));
        assertTrue(screen(TabListMacros.class).contains("Macros"));
        assertTrue(screen(TabListTasks.class).contains("Automated tasks"));
        assertTrue(screen(TabBackupRestore.class).contains("Backup"));
        // Only started, to show the tablet server import screen opens without failing. No text is
        // checked.
        screen(TabImportServerButton.class);

        // saveIrRemote saves a remote named "TV". The loop keeps the id of the last such remote,
        // and tv stays null when there is none.
        WidgetJobsTest.saveIrRemote();
        String tv = null;
        for (com.cydero.remot.pojo.Remote r : com.cydero.remot.controller.RemoteManager.getRemotesByKind("default")) {
            if ("TV".equals(r.getName())) {
                tv = r.getId();
            }
        }
        // Stored as the last used remote, which the tablet remote screen opens. commit writes it
        // before the activity is built.
        app.getSharedPreferences(Globals.FAIRY_SHARED_PREFF, 0).edit().putString(Globals.FAIRY_PREFF_LASTUSED_ID, tv).commit();
        Activity remote = Robolectric.buildActivity(TabRemoteActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View power = WidgetJobsTest.findText(remote.getWindow().getDecorView(), "POWER");
        assertNotNull(power);
        power.performClick();
        // The tap must make the IR host record a transmission.
        await(() -> !ShadowConsumerIrManager.transmitted().isEmpty());
    }

    @Test
    public void aLicenceKeyIsRefusedAndTheUpgradeScreenStaysUnpaid() throws Exception {
        // permanentlyPro is a static flag that another test sets to true, so it is reset here
        // before the purchase screen is checked.
        ApplicationContext.permanentlyPro = false;
        assertTrue(screen(PurchaseActivity.class).contains("UPGRADE"));

        LicenseActivity licence = Robolectric.buildActivity(LicenseActivity.class).setup().get();
        ((EditText) licence.findViewById(R.id.email)).setText("someone@example.com");
        ((EditText) licence.findViewById(R.id.edit)).setText("abcd-efgh");
        licence.findViewById(R.id.submit).performClick();
        // The refusal is shown as a toast. Once the toast appears, neither the flag nor the stored
        // preference may mark the app as pro.
        await(() -> ShadowToast.getLatestToast() != null);
        assertFalse(ApplicationContext.permanentlyPro);
        assertFalse("true".equals(licence.retrieveStringFromPreff("permanently_pro")));

        // UPGRADE: the store's purchase flow ends with nothing bought, the app says so and stays demo
        PurchaseActivity upgrade = Robolectric.buildActivity(PurchaseActivity.class).setup().get();
        // The upgrade button gets its click listener only after the screen finishes loading, so
        // the test waits for that before clicking.
        await(() -> upgrade.upgradeButton.hasOnClickListeners());
        assertTrue(texts(upgrade.getWindow().getDecorView()).contains("I have an AnyMote IR blaster"));
        assertTrue(Launcher.click(upgrade, "UPGRADE - "));
        // The intent sender request gives the request code. The store activity it started is
        // built, and its result is fed back to onActivityResult with that code.
        ShadowActivity.IntentSenderRequest buy = shadowOf(upgrade).getLastIntentSenderRequest();
        Intent flow = shadowOf(upgrade).getNextStartedActivity();
        Activity store = Robolectric.buildActivity(
                Class.forName(flow.getComponent().getClassName()).asSubclass(Activity.class), flow).setup().get();
        upgrade.onActivityResult(buy.requestCode, shadowOf(store).getResultCode(), shadowOf(store).getResultIntent());
        // A flow that ends with nothing bought shows the cancel toast and leaves the app in demo
        // mode.
        assertEquals("Purchase cancelled.", ShadowToast.getTextOfLatestToast());
        assertTrue(ApplicationContext.isDemo());
    }

    @Test
    public void theEchoScreenShowsAPairingPinAndTvListingsAreStored() throws Exception {
        // Settings -> Amazon Echo (the row the server's ping turns on): Play services are there, so
        // the Echo screen opens
        app.getSharedPreferences(Globals.FAIRY_SHARED_PREFF, 0).edit().putString("settings_enable_echo", "true").commit();
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        assertTrue(Launcher.click(settings, "Amazon Echo"));
        Intent echo = shadowOf(settings).getNextStartedActivity();
        assertEquals(AmazonEchoActivity.class.getName(), echo.getComponent().getClassName());
        Activity shown = Robolectric.buildActivity(AmazonEchoActivity.class, echo).setup().get();
        // Six digits in quotes after "pin code". The match works on texts' single line, and the
        // wait lasts until the pin arrives.
        await(() -> texts(shown.getWindow().getDecorView()).matches(".*pin code \"\\d{6}\".*"));

        // TVListingsFragment is hosted in a bare BaseActivity's content view.
        // executePendingTransactions attaches it at once, so its loading starts now.
        BaseActivity host = Robolectric.buildActivity(BaseActivity.class).setup().get();
        host.getFragmentManager().beginTransaction().add(android.R.id.content, new TVListingsFragment()).commit();
        host.getFragmentManager().executePendingTransactions();
        // A separate TVDb reads what the fragment stored. The wait ends once at least one channel
        // is present, and that channel must have shows.
        TVDb db = new TVDb(app);
        await(() -> db.getChannels(true).size() > 0);
        assertFalse(db.getChannels(true).get(0).getShows().isEmpty());
    }
}
