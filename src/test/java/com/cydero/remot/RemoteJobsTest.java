/*
 * Robolectric tests of remote management as reached from the start screen: adding a model by
 * search and using it, duplicating, renaming and deleting from the options, sharing a link and
 * opening it, importing a server command, and the search screen's back stack. setUp prepares the
 * host, launches BackendServer and deletes every "default" remote that RemoteManager loads, so
 * each test starts with none. tearDown stops the server. The static helpers are shared with the
 * editing tests: next waits for and builds whatever activity a screen started, click waits for a
 * text before clicking it, and popup types into and clicks the newest dialog.
 */
package com.cydero.remot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.cydero.remot.controller.RemoteManager;
import com.cydero.remot.helpers.PopupsHelper;
import com.cydero.remot.host.ShadowConsumerIrManager;
import com.cydero.remot.pojo.Item;
import com.cydero.remot.launch.Launcher;
import com.cydero.remot.pojo.Remote;
import com.cydero.remot.standin.backend.BackendServer;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Managing, adding, using and learning remotes, each from the start as a person reaches it. */
@RunWith(RobolectricTestRunner.class)
public class RemoteJobsTest {

    @Before
    public void setUp() throws Exception {
        Launcher.prepareHost();
        BackendServer.launch();
        // a first start: no remote left on the host's disk by an earlier test
        RemoteManager.loadRemotes();
        for (Remote remote : RemoteManager.getRemotesByKind("default")) {
            RemoteManager.deleteRemote(remote);
        }
    }

    @After
    public void tearDown() {
        BackendServer.shutdown();
    }

    /** The activity the screen starts next (waiting for its background work), set up. */
    public static Activity next(Activity activity) throws Exception {
        // Up to 500 passes, each idling the main looper and sleeping 20 ms while nothing is
        // started, so background work has about 10 s to start an activity.
        Intent next = null;
        for (int wait = 0; wait < 500 && next == null; wait++) {
            ShadowLooper.idleMainLooper();
            // getNextStartedActivity removes the intent it returns, so a later call finds the
            // activity started after this one.
            next = shadowOf(activity).getNextStartedActivity();
            if (next == null) {
                Thread.sleep(20);
            }
        }
        // Fails with the activity named when nothing was started in time.
        assertNotNull("no activity started by " + activity, next);
        // The class comes from the started intent's component, and the intent itself is passed so
        // the new activity sees its extras. setup runs it through create, start and resume.
        Activity started = Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        ShadowLooper.idleMainLooper();
        return started;
    }

    static void click(Activity activity, String text) throws Exception {
        // Waiting first covers text that appears after background loading, and the assertion
        // message names the missing text.
        Launcher.await(activity, text);
        assertTrue(text, Launcher.click(activity, text));
    }

    /** Start (behind the licence check), search the code database, add a model; it then opens. */
    static Activity addRemoteBySearch() throws Exception {
        Activity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        // The licence must be agreed to before behindLicenceCheck, which then yields the search
        // screen on a first start.
        click(start, "I agree");
        Activity search = Launcher.behindLicenceCheck(start);
        assertEquals(Search.class, search.getClass());
        click(search, "TV");
        click(search, "Altavox");
        // The path goes category, brand, then the all-models entry to reach the model by its name.
        click(search, search.getString(R.string.search_all_models_hint));
        click(search, "AV-40F2");
        // Adding the model opens its remote screen, which is returned.
        return next(search);
    }

    /** Clicks the view with the text in the popup on top, after typing the text given into its editor. */
    static void popup(String typed, String button) throws Exception {
        // The newest dialog is re-read on each pass, because the popup may appear or be replaced
        // while background work runs. The wait lasts up to 300 passes of 20 ms.
        Dialog dialog = ShadowDialog.getLatestDialog();
        for (int wait = 0; wait < 300 && Launcher.find(dialog.getWindow().getDecorView(), button) == null; wait++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
            dialog = ShadowDialog.getLatestDialog();
        }
        // A null typed value clicks without typing, for popups such as delete and share.
        if (typed != null) {
            editor(dialog.getWindow().getDecorView()).setText(typed);
        }
        View view = Launcher.find(dialog.getWindow().getDecorView(), button);
        assertNotNull(button, view);
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    static EditText editor(View view) {
        // Depth-first and in child order, so the first EditText found wins. The result is null
        // when the tree holds none.
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = editor(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The remote's options, from the settings icon of its row in the navigation drawer. */
    static void openOptions(Activity remote) {
        remote.findViewById(R.id.settings_icon).performClick();
        // Advances the main looper's clock by 200 ms, so work posted with a delay up to that long
        // runs before the options are used.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    @Test
    public void remoteIsDuplicatedRenamedAndDeletedFromItsOptions() throws Exception {
        addRemoteBySearch();
        // With a remote saved, a new start behind the licence check goes straight to
        // RemoteActivity.
        Activity remote = Launcher.behindLicenceCheck(Robolectric.buildActivity(StartActivity.class).setup().get());
        assertEquals(RemoteActivity.class, remote.getClass());
        // The original name is kept to show that duplicating does not change the current remote.
        String name = ((RemoteActivity) remote).getCurrentRemote().getName();

        openOptions(remote);
        click(remote, remote.getString(R.string.popup_duplicate_name));
        popup("Bedroom TV", remote.getString(R.string.popup_duplicate_action));
        List<Remote> remotes = RemoteManager.getRemotesByKind("default");
        // Duplicating adds a second "default" remote while the screen stays on the original.
        assertEquals(2, remotes.size());
        assertEquals(name, ((RemoteActivity) remote).getCurrentRemote().getName());

        openOptions(remote);
        click(remote, remote.getString(R.string.settings_remote_rename));
        popup("Living room TV", remote.getString(R.string.popup_rename_action));
        // The new name is read back from RemoteManager by id, so the check covers what was stored,
        // not just what is shown.
        assertEquals("Living room TV", RemoteManager.getRemoteById(((RemoteActivity) remote).getCurrentRemote().getId()).getName());

        openOptions(remote);
        click(remote, remote.getString(R.string.settings_remote_delete));
        popup(null, remote.getString(R.string.popup_delete));
        // Deleting from the options leaves only the duplicate.
        assertEquals(1, RemoteManager.getRemotesByKind("default").size());
    }

    @Test
    public void sharedRemoteLinkDownloadsItForAProAccountOnly() throws Exception {
        addRemoteBySearch();
        Activity remote = Launcher.behindLicenceCheck(Robolectric.buildActivity(StartActivity.class).setup().get());
        openOptions(remote);
        click(remote, remote.getString(R.string.settings_remote_share));
        popup(null, remote.getString(R.string.popup_share_action));
        // Sharing starts ACTION_SEND, and its text ends with the link. The substring from the
        // first "http" to the end gives the URI.
        Intent send = shadowOf(remote).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        Uri link = Uri.parse(text.substring(text.indexOf("http")));

        Intent view = new Intent(Intent.ACTION_VIEW, link);
        // Resolving an ACTION_VIEW of the link through the package manager checks that the
        // manifest routes it to DownloadSharedRemote.
        assertEquals(DownloadSharedRemote.class.getName(),
                remote.getPackageManager().resolveActivity(view, 0).activityInfo.name);
        ActivityController<DownloadSharedRemote> download = Robolectric.buildActivity(DownloadSharedRemote.class, view).setup();
        // The downloaded remote's name shows once its fetch from BackendServer completes.
        Launcher.await(download.get(), "Altavox AV-40F2");
        // the free app, unpaid: the upgrade screen, nothing saved
        download.get().findViewById(R.id.executeButton).performClick();
        // Without pro, the tap opens PurchaseActivity and the count of remotes stays at one.
        assertEquals(PurchaseActivity.class.getName(),
                shadowOf(download.get()).getNextStartedActivity().getComponent().getClassName());
        assertEquals(1, RemoteManager.getRemotesByKind("default").size());

        ApplicationContext.permanentlyPro = true; // paid, as only a test may set it (the billing check running behind leaves it)
        download.pause().resume();
        download.get().findViewById(R.id.executeButton).performClick();
        // With pro set, the same tap saves a second remote and opens it in RemoteActivity.
        assertEquals(2, RemoteManager.getRemotesByKind("default").size());
        assertEquals(RemoteActivity.class.getName(),
                shadowOf(download.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void serverButtonIsTestedAndImportedForAnUnsetButton() throws Exception {
        addRemoteBySearch();
        RemoteActivity remote = (RemoteActivity) Launcher.behindLicenceCheck(Robolectric.buildActivity(StartActivity.class).setup().get());
        // what tapping a button not set yet opens
        PopupsHelper.importNewCommandFlow(remote, remote.getCurrentRemote().getOriginal_remote_id(),
                remote.getCurrentRemote().getItems().get(0).getIr_blaster_id());
        Activity importer = next(remote);
        click(importer, "New Command from server");
        Activity server = next(importer);
        assertEquals(ImportServerButton.class, server.getClass());
        click(server, "Digit 1");
        // The test button appears only after the chosen command loads, so the loop waits up to 300
        // passes of 20 ms for it.
        for (int wait = 0; wait < 300 && server.findViewById(R.id.test) == null; wait++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        // Reset so the count that follows covers only the test tap.
        ShadowConsumerIrManager.reset();
        server.findViewById(R.id.test).performClick();
        for (int wait = 0; wait < 100 && ShadowConsumerIrManager.transmitted().isEmpty(); wait++) {
            Thread.sleep(20);
        }
        assertEquals(1, ShadowConsumerIrManager.transmitted().size());
        server.findViewById(R.id.save).performClick();
        // Saving finishes the import screen, and its result carries the chosen command as the
        // serializable Item under "function".
        assertTrue(server.isFinishing());
        Item imported = (Item) shadowOf(server).getResultIntent().getSerializableExtra("function");
        assertEquals("Digit 1", imported.getFunction());
    }

    @Test
    public void searchedRemoteIsAddedSendsIrAndOpensOnTheNextStart() throws Exception {
        Activity remoteScreen = addRemoteBySearch();
        List<Remote> remotes = RemoteManager.getRemotesByKind("default");
        assertEquals(1, remotes.size());
        assertEquals("Altavox AV-40F2", remotes.get(0).getName());
        // A newly added remote shows its test mode: the next-model button and the prompt text.
        assertEquals("Next model", ((TextView) remoteScreen.findViewById(R.id.testNextDevice)).getText().toString());
        assertEquals(remoteScreen.getString(R.string.test_keep_next), ((TextView) remoteScreen.findViewById(R.id.testTxt1)).getText().toString());

        // Reset so only the POWER tap's transmission is counted. The loop that follows waits up to
        // about 2 s for it.
        ShadowConsumerIrManager.reset();
        click(remoteScreen, "POWER");
        for (int wait = 0; wait < 100 && ShadowConsumerIrManager.transmitted().isEmpty(); wait++) {
            Thread.sleep(20);
        }
        assertEquals(1, ShadowConsumerIrManager.transmitted().size());

        // A second start must open the saved remote directly, and its VOL + button must be
        // clickable.
        Activity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        Activity remote = Launcher.behindLicenceCheck(start);
        assertEquals(RemoteActivity.class, remote.getClass());
        Launcher.await(remote, "VOL +");
        assertTrue(Launcher.click(remote, "VOL +"));
    }

    @Test
    public void searchOpensWithOneCategoriesEntrySoBackOnTheGridLeaves() throws Exception {
        Activity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        click(start, "I agree");
        Activity search = Launcher.behindLicenceCheck(start);
        Launcher.await(search, "TV");
        // Back on the grid pops this entry; a second one would bring the same grid back
        assertEquals(1, search.getFragmentManager().getBackStackEntryCount());
        assertEquals("categories", search.getFragmentManager().getBackStackEntryAt(0).getName());
    }
}
