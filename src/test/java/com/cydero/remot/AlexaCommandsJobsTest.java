package com.cydero.remot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.View;

import com.cydero.remot.controller.AlexaUtils;
import com.cydero.remot.controller.HttpConnectionUtils;
import com.cydero.remot.controller.RemoteManager;
import com.cydero.remot.gcm.MyGcmListenerService;
import com.cydero.remot.host.ShadowConsumerIrManager;
import com.cydero.remot.launch.Launcher;
import com.cydero.remot.model.Globals;
import com.cydero.remot.pojo.Item;
import com.cydero.remot.standin.backend.BackendServer;
import com.cydero.remot.ui.FloatLabelEditText;
import com.cydero.remot.widgets.WidgetJobsTest;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** A custom voice command made on the Echo screen, kept with the macros, synced to the voice service and run by voice. */
@RunWith(RobolectricTestRunner.class)
public class AlexaCommandsJobsTest {

    @Before
    public void setUp() throws Exception {
        // The host is prepared before the backend is launched; tearDown shuts the backend down
        // again after every test.
        Launcher.prepareHost();
        BackendServer.launch();
    }

    @After
    public void tearDown() {
        BackendServer.shutdown();
    }

    @Test
    public void aCustomCommandIsSavedWithTheMacrosAndSyncedToTheVoiceService() throws Exception {
        // An IR remote is saved first, and each step below imports the POWER button from the
        // import screen.
        WidgetJobsTest.saveIrRemote();
        AlexaUtils.markAlexaPaired(); // as the pairing push leaves it
        AmazonEchoActivity echo = Robolectric.buildActivity(AmazonEchoActivity.class).setup().get();
        RemoteJobsTest.click(echo, "Create Custom Command");
        AlexaCustomCommandsActivity alexa = (AlexaCustomCommandsActivity) RemoteJobsTest.next(echo);
        ((FloatLabelEditText) alexa.findViewById(R.id.edit_name)).getEditText().setText("movie time");

        // two steps, each the command's +, "add command", the TV's POWER from the import screen
        View steps = alexa.findViewById(R.id.layout_list_functions_peralexa);
        // Each pass adds one step, so after two passes the command holds two steps, and the first
        // of them is POWER.
        for (int step = 0; step < 2; step++) {
            steps.findViewById(R.id.addButton).performClick();
            steps.findViewById(R.id.add_comm_layout).performClick();
            RemoteEditingJobsTest.importTvPower(alexa);
        }

        // The action bar button saves the command; after that there must be exactly one command,
        // with this name and POWER as its first macro item.
        alexa.actionbarMore.performClick();
        List<Item> commands = RemoteManager.getAlexaCommands();
        assertEquals(1, commands.size());
        assertEquals("movie time", commands.get(0).getFunction());
        assertEquals("POWER", commands.get(0).getMacro_items().get(0).getFunction());

        RemoteJobsTest.click(echo, "Sync Remotes with Alexa");
        // The page starts empty so the loop runs at least once. It then polls up to 200 times, 25
        // ms apart (about 5 seconds), until the synced name appears.
        String page = "";
        for (int i = 0; i < 200 && !page.contains("movie time"); i++) {
            Thread.sleep(25);
            page = HttpConnectionUtils.readFromUrl(Globals.ALEXA_WEBVIEW_TUTORIAL + "?udid=" + ApplicationContext.getUDID());
        }
        // The page itself is the failure message, so a failed run shows what the server returned.
        assertTrue(page, page.contains("movie time"));

        // the voice push runs both steps while the push's own sync reads the same items
        ShadowConsumerIrManager.reset();
        // The push payload is JSON with action "voice" and the command's name as its message,
        // delivered to a freshly created listener service.
        Bundle voice = new Bundle();
        voice.putString("message", "{\"action\":\"voice\",\"message\":\"movie time\"}");
        Robolectric.buildService(MyGcmListenerService.class).create().get().onMessageReceived("push", voice);
        // The test waits for at least two patterns, then requires exactly two: one per step, so an
        // extra send would fail.
        BackendJobsTest.await(() -> ShadowConsumerIrManager.transmitted().size() >= 2);
        assertEquals(2, ShadowConsumerIrManager.transmitted().size());
    }

    @Test
    public void aCommandLeftWithoutANameOrStepsIsNotKept() throws Exception {
        WidgetJobsTest.saveIrRemote();
        // This baseline count is used because other commands may already be stored.
        int kept = RemoteManager.getAlexaCommands().size();
        AlexaCustomCommandsActivity alexa = Robolectric.buildActivity(AlexaCustomCommandsActivity.class).setup().get();
        // The + is tapped only when it is visible, so the test works whether or not earlier
        // commands are listed.
        if (alexa.addButton.getVisibility() == View.VISIBLE) { // the list of earlier commands: its +
            alexa.addButton.performClick();
            ShadowLooper.idleMainLooper();
        }
        // The screen is left with neither a name nor any steps, and the stored count must still
        // equal the baseline.
        alexa.onBackPressed();
        assertEquals(kept, RemoteManager.getAlexaCommands().size());
    }
}
