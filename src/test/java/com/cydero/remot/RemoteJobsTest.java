package com.cydero.remot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.cydero.remot.controller.RemoteManager;
import com.cydero.remot.host.ShadowConsumerIrManager;
import com.cydero.remot.launch.Launcher;
import com.cydero.remot.pojo.Remote;
import com.cydero.remot.standin.backend.BackendServer;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** Managing, adding, using and learning remotes, each from the start as a person reaches it. */
@RunWith(RobolectricTestRunner.class)
public class RemoteJobsTest {

    @Before
    public void setUp() throws Exception {
        Launcher.prepareHost();
        BackendServer.launch();
    }

    @After
    public void tearDown() {
        BackendServer.shutdown();
    }

    /** The activity the screen starts next (waiting for its background work), set up. */
    static Activity next(Activity activity) throws Exception {
        Intent next = null;
        for (int wait = 0; wait < 500 && next == null; wait++) {
            ShadowLooper.idleMainLooper();
            next = shadowOf(activity).getNextStartedActivity();
            if (next == null) {
                Thread.sleep(20);
            }
        }
        assertNotNull("no activity started by " + activity, next);
        Activity started = Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        ShadowLooper.idleMainLooper();
        return started;
    }

    static void click(Activity activity, String text) throws Exception {
        Launcher.await(activity, text);
        assertTrue(text, Launcher.click(activity, text));
    }

    /** Start, search the code database, add a model; StartActivity then opens it. */
    static Activity addRemoteBySearch() throws Exception {
        Activity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        click(start, "I agree");
        Activity search = next(start);
        assertEquals(Search.class, search.getClass());
        click(search, "TV");
        click(search, "Altavox");
        click(search, search.getString(R.string.search_all_models_hint));
        click(search, "AV-40F2");
        return next(search);
    }

    @Test
    public void searchedRemoteIsAddedSendsIrAndOpensOnTheNextStart() throws Exception {
        Activity remoteScreen = addRemoteBySearch();
        List<Remote> remotes = RemoteManager.getRemotesByKind("default");
        assertEquals(1, remotes.size());
        assertEquals("Altavox AV-40F2", remotes.get(0).getName());

        ShadowConsumerIrManager.reset();
        click(remoteScreen, "POWER");
        for (int wait = 0; wait < 100 && ShadowConsumerIrManager.transmitted().isEmpty(); wait++) {
            Thread.sleep(20);
        }
        assertEquals(1, ShadowConsumerIrManager.transmitted().size());

        Activity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        Activity remote = next(start);
        assertEquals(RemoteActivity.class, remote.getClass());
        Launcher.await(remote, "VOL +");
        assertTrue(Launcher.click(remote, "VOL +"));
    }
}
