/*
 * Robolectric checks of the widget list screen. The first saves an IR remote, registers a 4x2
 * provider with the shadow AppWidgetManager and binds widget id 7. It configures that widget
 * through AnyMoteWidgetConfActivity under the name "Living room", then renames and edits it from
 * ListWidgets, checking the rendered widget view after each change. The second checks that the
 * list adapter, given a row view built for one widget, rebinds the category icon for the other.
 * setUp prepares the host and launches the backend, and tearDown shuts the backend down.
 */
package com.cydero.remot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import com.cydero.remot.controller.RemoteManager;
import com.cydero.remot.launch.Launcher;
import com.cydero.remot.pojo.Remote;
import com.cydero.remot.standin.backend.BackendServer;
import com.cydero.remot.widgets.AnyMoteWidget4x2;
import com.cydero.remot.widgets.AnyMoteWidgetConfActivity;
import com.cydero.remot.widgets.WidgetJobsTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** A configured home-screen widget changed from Settings -> Widgets. */
@RunWith(RobolectricTestRunner.class)
public class ListWidgetsJobsTest {

    @Before
    public void setUp() throws Exception {
        Launcher.prepareHost();
        BackendServer.launch();
    }

    @After
    public void tearDown() {
        BackendServer.shutdown();
    }

    @Test
    public void aWidgetRenamedAndEditedFromTheListIsRedrawn() throws Exception {
        WidgetJobsTest.saveIrRemote();
        // a 4x2 widget placed by the launcher and configured
        AppWidgetManager manager = AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
        // The shadow plays the launcher's part: it holds the installed providers and bound ids,
        // and through getViewFor it returns the views last applied to an id.
        ShadowAppWidgetManager shadowManager = shadowOf(manager);
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(RuntimeEnvironment.getApplication(), AnyMoteWidget4x2.class);
        info.initialLayout = R.layout.anymote_widget_4x2;
        shadowManager.addInstalledProvider(info);
        // This id must match the one in the configure intent and the one later passed to
        // getViewFor.
        int widgetId = 7;
        shadowManager.bindAppWidgetId(widgetId, info.provider);
        Bundle size = new Bundle();
        // The widget's maximum size is stored as options on the bound id before the configuration
        // screen runs.
        size.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 320);
        size.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 160);
        manager.updateAppWidgetOptions(widgetId, size);
        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        AnyMoteWidgetConfActivity conf = Robolectric.buildActivity(AnyMoteWidgetConfActivity.class, configure).setup().get();
        ((com.cydero.remot.ui.FloatLabelEditText) conf.findViewById(R.id.deviceType)).getEdit().setText("Living room");
        conf.findViewById(R.id.submit).performClick();
        // Running the posted work lets the submit finish its widget update before the list reads
        // the saved widgets.
        shadowOf(Looper.getMainLooper()).idle();

        ListWidgets list = Robolectric.buildActivity(ListWidgets.class).setup().get();
        // The list shows names in upper case, so "Living room" is found as "LIVING ROOM".
        RemoteJobsTest.click(list, "LIVING ROOM");
        // the row's popup
        assertTrue(Launcher.click(list, list.getString(R.string.rename)));
        // The rename popup gets "Bedroom" and is confirmed with the popup_rename_action label.
        RemoteJobsTest.popup("Bedroom", list.getString(R.string.popup_rename_action));
        // The widget is redrawn with the new name without the test asking for an update.
        assertNotNull(WidgetJobsTest.findText(shadowManager.getViewFor(widgetId), "Bedroom"));

        RemoteJobsTest.click(list, "BEDROOM");
        assertTrue(Launcher.click(list, list.getString(R.string.edit)));
        // The Edit choice opens the widget's remote in a RemoteActivity.
        RemoteActivity edit = (RemoteActivity) RemoteJobsTest.next(list);
        // its first, unset cell given the TV's POWER from the import screen
        ViewGroup cells = (ViewGroup) edit.findViewById(R.id.otherButtons);
        ((ViewGroup) cells.getChildAt(0)).getChildAt(0).performClick();
        RemoteEditingJobsTest.importTvPower(edit);
        edit.findViewById(R.id.actionbar_save).performClick();
        // Saving posts work, so the looper is idled before checking that the editor finished.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(edit.isFinishing());

        View widget = shadowManager.getViewFor(widgetId);
        assertNotNull(WidgetJobsTest.findText(widget, "Bedroom"));
        // The redrawn widget must show both the renamed title and the label of the imported
        // button.
        assertNotNull(WidgetJobsTest.findText(widget, "POWER"));
    }

    @Test
    public void aRecycledRowShowsTheIconOfItsOwnWidget() {
        // The nanoTime suffix keeps the two ids apart from each other and from remotes saved by
        // earlier runs.
        Remote tv = new Remote("w" + System.nanoTime(), Remote.Type.infrared, "TV widget", Remote.Kind.widget);
        tv.setCategory("TV");
        RemoteManager.saveRemote(tv);
        Remote audio = new Remote("w" + System.nanoTime(), Remote.Type.infrared, "Audio widget", Remote.Kind.widget);
        audio.setCategory("Audio");
        RemoteManager.saveRemote(audio);
        ListWidgets list = Robolectric.buildActivity(ListWidgets.class).setup().get();
        ListAdapter adapter = list.listRemotes.getAdapter();
        // Rows are found by name in the activity's remotes list, so the test does not depend on
        // their order.
        int tvRow = list.remotes.indexOf("TV widget");
        int audioRow = list.remotes.indexOf("Audio widget");
        // the TV row's view handed back for the audio row, as a scrolled list does
        View row = adapter.getView(audioRow, adapter.getView(tvRow, null, list.listRemotes), list.listRemotes);
        // The eye view's background is an InsetDrawable wrapping the category icon, and
        // createdFromResId tells which resource that icon was loaded from.
        Drawable icon = ((InsetDrawable) row.findViewById(R.id.eye).getBackground()).getDrawable();
        assertEquals(R.drawable.cat_audio, shadowOf(icon).getCreatedFromResId());
    }
}
