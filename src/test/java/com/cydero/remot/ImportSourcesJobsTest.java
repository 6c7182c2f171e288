/*
 * Drives the import screen of a remote in edit mode. One test hands the screen picked files as
 * content URIs; the other imports a macro, another remote, the notification and the floating
 * remote as buttons, saves, and presses them. BackendServer is launched before each test and shut
 * down after. In the second test, started activities are taken with RemoteJobsTest.next. Results
 * are passed back with RemoteEditingJobsTest.handBack, using the intent the caller started for
 * result, so each import lands on the edited remote before it is saved.
 */
package com.cydero.remot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.cydero.remot.controller.ApiConnect;
import com.cydero.remot.controller.RemoteManager;
import com.cydero.remot.controller.Utils;
import com.cydero.remot.host.ShadowConsumerIrManager;
import com.cydero.remot.launch.Launcher;
import com.cydero.remot.model.RemoteFunction;
import com.cydero.remot.model.RemoteObj;
import com.cydero.remot.pojo.Item;
import com.cydero.remot.pojo.Remote;
import com.cydero.remot.standin.backend.BackendServer;

import java.io.ByteArrayInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A remote's import screen, for its sources other than remotes, the server and the network. */
@RunWith(RobolectricTestRunner.class)
public class ImportSourcesJobsTest {

    @Before
    public void setUp() throws Exception {
        Launcher.prepareHost();
        BackendServer.launch();
    }

    @After
    public void tearDown() {
        BackendServer.shutdown();
    }

    /** The edit mode's import button, then the source's row on the import screen. */
    static Activity importFrom(RemoteActivity edit, String source) throws Exception {
        // The import button starts the import activity, which next takes; clicking the row with
        // the source's text then starts that source's flow.
        edit.findViewById(R.id.actionbar_import).performClick();
        Activity importer = RemoteJobsTest.next(edit);
        RemoteJobsTest.click(importer, source);
        return importer;
    }

    @Test
    public void remoteFilesThePickerHandsBackAsContentAreRead() throws Exception {
        RemoteObj json = new RemoteObj();
        json.setName("Den TV");
        RemoteFunction power = new RemoteFunction();
        power.setFunction("POWER");
        power.setCode1("38000,342,171,21,21,21,1700");
        json.getAll_codes().add(power);
        // Two content URIs shaped like those document providers return; the registrations below
        // give each a stream, so no file is opened.
        Uri download = Uri.parse("content://com.android.providers.downloads.documents/document/42");
        Uri pr5 = Uri.parse("content://com.android.externalstorage.documents/document/primary%3ADownload%2Fden.PR5");
        ImportRemote screen = Robolectric.buildActivity(ImportRemote.class).setup().get();
        shadowOf(screen.getContentResolver()).registerInputStream(download,
                new ByteArrayInputStream(ApiConnect.mapper.writeValueAsBytes(json)));
        shadowOf(screen.getContentResolver()).registerInputStream(pr5,
                new ByteArrayInputStream("Device1_DeviceLabel=Den Radio\nDevice1_DeviceButtonMap_Power=AB*CD\n".getBytes("UTF-16")));

        // The picker's result is delivered directly with the screen's request code; an enabled
        // import button and a hint naming the remote show the file was read and parsed.
        screen.onActivityResult(ImportRemote.CHOOSE_FILE_REQUESTCODE, Activity.RESULT_OK, new Intent().setData(download));
        assertTrue(screen.findViewById(R.id.importRemote).isEnabled());
        assertTrue(screen.hintText.getText().toString().contains("Den TV"));
        // The same screen takes a second pick, so the hint must then name the second file's
        // device.
        screen.onActivityResult(ImportRemote.CHOOSE_FILE_REQUESTCODE, Activity.RESULT_OK, new Intent().setData(pr5));
        assertTrue(screen.findViewById(R.id.importRemote).isEnabled());
        assertTrue(screen.hintText.getText().toString().contains("Den Radio"));
    }

    @Test
    public void aMacroAnotherRemoteTheNotificationAndTheFloatingRemoteBecomeButtonsThatRunThem() throws Exception {
        RemoteJobsTest.addRemoteBySearch();
        Remote tv = RemoteManager.getRemotesByKind("default").get(0);
        // a second remote and a macro that turns the TV on, as the app keeps them
        String tvId = tv.getId();
        tv.setName("Bedroom TV");
        // The renamed object is duplicated and the original reloaded by id; bedroom ends as the
        // last default remote whose id differs from the original's.
        RemoteManager.duplicateRemote(tv);
        tv = RemoteManager.getRemoteById(tvId);
        Remote bedroom = null;
        for (Remote other : RemoteManager.getRemotesByKind("default")) {
            if (!other.getId().equals(tvId)) {
                bedroom = other;
            }
        }
        // The macro is built by hand: a random id, the macro action type, and clones of the TV's
        // POWER items as its steps, then saved on the first macros-kind remote.
        Item macro = new Item();
        macro.setId(Utils.randomId());
        macro.setAction_type(Item.ActionType.macro);
        macro.setFunction("Movie night");
        for (Item item : tv.getItems()) {
            if ("POWER".equals(item.getFunction())) {
                macro.getMacro_items().add(item.clone());
            }
        }
        Remote macros = RemoteManager.getRemotesByKind("macros").get(0);
        macros.getItems().add(macro);
        RemoteManager.saveRemote(macros);

        // The start screen passes through Launcher.behindLicenceCheck to reach the remote screen,
        // whose options open edit mode.
        Activity remote = Launcher.behindLicenceCheck(Robolectric.buildActivity(StartActivity.class).setup().get());
        RemoteJobsTest.openOptions(remote);
        RemoteJobsTest.click(remote, remote.getString(R.string.settings_remote_edit));
        RemoteActivity edit = (RemoteActivity) RemoteJobsTest.next(remote);

        Activity importer = importFrom(edit, "Macro/Routine");
        // The intent is peeked, not consumed, so next can still take that activity and handBack
        // can answer it.
        Intent pick = shadowOf(importer).peekNextStartedActivityForResult().intent;
        Activity list = RemoteJobsTest.next(importer);
        RemoteJobsTest.click(list, "Movie night");
        // Results go back in order: the macro list to the import screen, then the import screen to
        // edit mode.
        RemoteEditingJobsTest.handBack(importer, pick, list);
        RemoteEditingJobsTest.handBack(edit, shadowOf(edit).getNextStartedActivityForResult().intent, importer);

        importer = importFrom(edit, "Open an existent Remote");
        // The other remote is chosen in a popup by the copy's name; only the import screen's
        // result then needs handing back.
        RemoteJobsTest.popup(null, bedroom.getName());
        RemoteEditingJobsTest.handBack(edit, shadowOf(edit).getNextStartedActivityForResult().intent, importer);

        // The notification and floating sources need no further choice, so the import screen's
        // result goes straight back.
        importer = importFrom(edit, "Notification - SHOW");
        RemoteEditingJobsTest.handBack(edit, shadowOf(edit).getNextStartedActivityForResult().intent, importer);

        importer = importFrom(edit, "Floating Remote - Enable");
        RemoteEditingJobsTest.handBack(edit, shadowOf(edit).getNextStartedActivityForResult().intent, importer);

        // Saving starts a fresh RemoteActivity, and the imported buttons are pressed there.
        edit.findViewById(R.id.actionbar_save).performClick();
        RemoteActivity saved = (RemoteActivity) RemoteJobsTest.next(edit);

        // Recorded transmissions are cleared so the size check counts only the macro's.
        ShadowConsumerIrManager.reset();
        RemoteJobsTest.click(saved, "Movie night");
        // The send may finish after the click returns, so the test polls up to 100 times, 20 ms
        // apart, about two seconds.
        for (int wait = 0; wait < 100 && ShadowConsumerIrManager.transmitted().isEmpty(); wait++) {
            Thread.sleep(20);
        }
        assertEquals(1, ShadowConsumerIrManager.transmitted().size());

        RemoteJobsTest.click(saved, saved.getString(R.string.action_show_notif));
        boolean notificationStarted = false;
        // Started services are drained one by one for up to 200 tries; an intent without a
        // component is skipped, and the loop ends at one whose class is NotificationService.
        for (int wait = 0; wait < 200 && !notificationStarted; wait++) {
            Intent service = shadowOf(saved.getApplication()).getNextStartedService();
            if (service == null) {
                Thread.sleep(20);
            } else if (service.getComponent() != null) {
                notificationStarted = NotificationService.class.getName().equals(service.getComponent().getClassName());
            }
        }
        assertTrue(notificationStarted);
        // Besides starting the service, the button leaves NOTIF_ON in preferences.
        assertEquals(NotificationEditorActivity.NOTIF_ON,
                saved.retrieveStringFromPreff(NotificationEditorActivity.NOTIFICATION_SMALL_STATE));

        RemoteJobsTest.click(saved, saved.getString(R.string.action_enableFloating));
        // The floating button is checked through the "floating_remote" preference, polled up to
        // 200 times 20 ms apart until it reads "true".
        for (int wait = 0; wait < 200 && !"true".equals(saved.retrieveStringFromPreff("floating_remote")); wait++) {
            Thread.sleep(20);
        }
        assertEquals("true", saved.retrieveStringFromPreff("floating_remote"));

        // The button imported from the other remote is labelled SHOW plus that remote's name;
        // pressing it must open a remote screen on the copy, checked by id.
        RemoteJobsTest.click(saved, "SHOW " + bedroom.getName());
        Activity shown = Launcher.behindLicenceCheck(RemoteJobsTest.next(saved));
        assertEquals(bedroom.getId(), ((RemoteActivity) shown).getCurrentRemote().getId());
    }
}
