/*
 * Robolectric tests that drive a remote's edit mode from its options. One test reassigns a button
 * to a command picked on the import screens, renames it, drags it and saves, then checks that the
 * saved screen sends the same IR as the source button and places it one height lower. The other
 * checks that the background colour popup keeps the colour on an empty OK and offers a typed
 * colour again. Each test prepares the host and launches BackendServer in setUp, and tearDown
 * shuts the server down. Results between chained activities are passed on by hand through
 * handBack, and RemoteJobsTest supplies next, click, popup and openOptions.
 */
package com.cydero.remot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;

import com.cydero.remot.controller.RemoteManager;
import com.cydero.remot.database.ColorsDb;
import com.cydero.remot.helpers.PopupsHelper;
import com.cydero.remot.host.ShadowConsumerIrManager;
import com.cydero.remot.launch.Launcher;
import com.cydero.remot.pojo.Element;
import com.cydero.remot.standin.backend.BackendServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

/** Editing a remote's buttons from its options, kept for the next start. */
@RunWith(RobolectricTestRunner.class)
public class RemoteEditingJobsTest {

    @Before
    public void setUp() throws Exception {
        Launcher.prepareHost();
        BackendServer.launch();
    }

    @After
    public void tearDown() {
        BackendServer.shutdown();
    }

    /** Hands the started activity's result back to the activity that started it. */
    static void handBack(Activity caller, Intent started, Activity callee) {
        // The callee's result code and intent come from its shadow. receiveResult matches them to
        // the caller's request by the intent that started the callee and delivers them to
        // onActivityResult.
        ShadowActivity result = shadowOf(callee);
        shadowOf(caller).receiveResult(started, result.getResultCode(), result.getResultIntent());
        // Idling runs whatever the caller posted while handling the result, so the next step sees
        // its effect.
        ShadowLooper.idleMainLooper();
    }

    /** After a tap on caller that opens the import screen: the TV's POWER is chosen there and handed back. */
    static void importTvPower(Activity caller) throws Exception {
        // The intent is peeked here, before next() builds the importer, so that handBack can match
        // the importer's result to this request.
        Intent importIntent = shadowOf(caller).peekNextStartedActivityForResult().intent;
        Activity importer = RemoteJobsTest.next(caller);
        RemoteJobsTest.click(importer, "TV");
        Intent listIntent = shadowOf(importer).peekNextStartedActivityForResult().intent;
        Activity functions = RemoteJobsTest.next(importer);
        tapRow(functions, "POWER");
        ((BaseActivity) functions).actionbarMore.performClick();
        // The functions screen's result reaches the importer first. Only then does the importer
        // have a command to hand back to the caller, so these two calls cannot swap order.
        handBack(importer, listIntent, functions);
        handBack(caller, importIntent, importer);
    }

    /** Taps the list row showing the text, as a finger does: the row's own click listener. */
    static void tapRow(Activity activity, String text) throws Exception {
        // Waiting first lets a list that fills in the background show the text before the search.
        Launcher.await(activity, text);
        View row = Launcher.find(activity.getWindow().getDecorView(), text);
        // Launcher.find may return a text view inside the row. The walk climbs until the direct
        // parent is the AdapterView, so the click goes to the row itself, which must sit inside an
        // AdapterView.
        while (!(row.getParent() instanceof AdapterView)) {
            row = (View) row.getParent();
        }
        row.performClick();
        ShadowLooper.idleMainLooper();
    }

    static int[] sent(Activity remote, String button) throws Exception {
        // Resetting first means only this click's transmission is counted.
        ShadowConsumerIrManager.reset();
        assertTrue(button, Launcher.click(remote, button));
        // Polls up to 100 times at 20 ms, about 2 s, because sending happens off the main thread.
        for (int wait = 0; wait < 100 && ShadowConsumerIrManager.transmitted().isEmpty(); wait++) {
            Thread.sleep(20);
        }
        // Exactly one transmission is required, and its pattern array is returned for comparison.
        assertEquals(1, ShadowConsumerIrManager.transmitted().size());
        return ShadowConsumerIrManager.transmitted().get(0);
    }

    @Test
    public void aButtonReassignedRenamedAndMovedInEditModeIsKeptAfterSaving() throws Exception {
        RemoteJobsTest.addRemoteBySearch();
        // A fresh StartActivity passes the licence check and reopens the remote that
        // addRemoteBySearch saved.
        Activity remote = Launcher.behindLicenceCheck(Robolectric.buildActivity(StartActivity.class).setup().get());
        RemoteJobsTest.openOptions(remote);
        RemoteJobsTest.click(remote, remote.getString(R.string.settings_remote_edit));
        RemoteActivity edit = (RemoteActivity) RemoteJobsTest.next(remote);
        // The options' edit entry must start a RemoteActivity already in edit mode.
        assertTrue(edit.isEditing);

        // VOL + selected and re-assigned the remote's digit 5, which names it after the command
        RemoteJobsTest.click(edit, "VOL +");
        RemoteJobsTest.click(edit, "re-assign");
        // Peeked before next() so the importer's result can be matched to it in handBack.
        Intent importIntent = shadowOf(edit).peekNextStartedActivityForResult().intent;
        Activity importer = RemoteJobsTest.next(edit);
        RemoteJobsTest.click(importer, "Altavox AV-40F2");
        Intent listIntent = shadowOf(importer).peekNextStartedActivityForResult().intent;
        Activity functions = RemoteJobsTest.next(importer);
        // the list is long: its filter finds the digit
        ((BaseActivity) functions).actionBarEditName.setText("Digit 5");
        // The list row shows the command in capitals, while the button handed back is labelled
        // "Digit 5".
        tapRow(functions, "DIGIT 5");
        ((BaseActivity) functions).actionbarMore.performClick();
        // Inner result first (functions to importer), then the importer's result to the edit
        // screen.
        handBack(importer, listIntent, functions);
        handBack(edit, importIntent, importer);

        // selected again and renamed
        RemoteJobsTest.click(edit, "Digit 5");
        RemoteJobsTest.click(edit, "text");
        RemoteJobsTest.popup("Louder", edit.getString(R.string.apply));

        // dragged down by its own height and half a cell (the finger's way is halved) over the
        // editing overlay: it moves down by its height
        Element louder = edit.selectedFunction;
        // The button's grid Y before the drag is the baseline for the position check after saving.
        int top = louder.getY();
        // The editing overlay is the last child added to the grid's content, so the touches go to
        // it rather than to the button.
        View overlay = edit.selectedGrid.content.getChildAt(edit.selectedGrid.content.getChildCount() - 1);
        // Example: with a height of 1 cell and cellSize 40, fall = 2 × 1.5 × 40 = 120 px. Halved,
        // that is 60 px, one and a half cells, which the assertion expects to become a move of
        // exactly one height.
        float fall = 2 * (louder.getHeight() + 0.5f) * edit.selectedGrid.cellSize;
        // The same x of 40 is used in all three events, so the drag is purely vertical.
        overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 40, 40, 0));
        Thread.sleep(250);
        overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 40, 40 + fall, 0));
        overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 40, 40 + fall, 0));

        // Saving leaves edit mode by starting a new activity, which next() picks up.
        edit.findViewById(R.id.actionbar_save).performClick();
        Activity saved = RemoteJobsTest.next(edit);
        Launcher.await(saved, "Louder");
        // The Louder button's pattern is recorded first, then the Numbers page's 5 is pressed.
        // Equal arrays show that the reassignment kept the exact command.
        int[] sentByLouder = sent(saved, "Louder");
        RemoteJobsTest.click(saved, "Numbers");
        assertArrayEquals(sent(saved, "5"), sentByLouder);
        // Each button's view carries its Element as its tag, and that gives the saved position.
        Element kept = (Element) Launcher.find(saved.getWindow().getDecorView(), "Louder").getTag();
        assertEquals(top + louder.getHeight(), kept.getY());
    }

    @Test
    public void theRemoteBackgroundPopupKeepsTheColourOnAnEmptyOkAndOffersItsOwnRecentColours() throws Exception {
        RemoteJobsTest.addRemoteBySearch();
        Activity remote = Launcher.behindLicenceCheck(Robolectric.buildActivity(StartActivity.class).setup().get());
        RemoteJobsTest.openOptions(remote);
        RemoteJobsTest.click(remote, remote.getString(R.string.settings_remote_edit));
        RemoteActivity edit = (RemoteActivity) RemoteJobsTest.next(remote);
        // The colour before the popup, to compare after an OK with nothing typed.
        int before = edit.currentRemote.getColor_theme().getScreenBgColorInt();
        PopupsHelper.get(edit).showColorPickerPopup(null, ColorsDb.TYPE_REMOTE_BACKGROUND);
        ShadowLooper.idleMainLooper();
        // OK pressed with nothing typed must leave the remote's background colour as it was.
        okInPopup(edit);
        assertEquals(before, edit.currentRemote.getColor_theme().getScreenBgColorInt());

        // a colour typed in is offered again the next time
        PopupsHelper.get(edit).showColorPickerPopup(null, ColorsDb.TYPE_REMOTE_BACKGROUND);
        ShadowLooper.idleMainLooper();
        // The first EditText in the popup takes the colour typed in.
        ColorThemesJobsTest.find(ColorThemesJobsTest.dialog(), EditText.class, null).setText("#5A3C1E");
        okInPopup(edit);
        PopupsHelper.get(edit).showColorPickerPopup(null, ColorsDb.TYPE_REMOTE_BACKGROUND);
        ShadowLooper.idleMainLooper();
        // The reopened popup must show a swatch whose colour equals the parsed value, so the typed
        // colour is stored among this type's recent colours.
        assertNotNull(ColorThemesJobsTest.swatch(ColorThemesJobsTest.dialog(), Color.parseColor("#5A3C1E")));
    }

    /** The popup's OK, as the edit screen shows an OK of its own. */
    static void okInPopup(Activity activity) {
        Launcher.find(ColorThemesJobsTest.dialog(), activity.getString(R.string.ok)).performClick();
        ShadowLooper.idleMainLooper();
    }
}
