package com.cydero.remot.widgets;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydero.remot.ActionWidget;
import com.cydero.remot.ChannelsAndMacrosJobsTest;
import com.cydero.remot.R;
import com.cydero.remot.StartActivity;
import com.cydero.remot.WidgetActionNotSetActivity;
import com.cydero.remot.chatheads.ProxyAdderActivity;
import com.cydero.remot.model.Globals;
import com.cydero.remot.chatheads.AutomationJobsTest;
import com.cydero.remot.controller.RemoteManager;
import com.cydero.remot.controller.Utils;
import com.cydero.remot.host.ShadowConsumerIrManager;
import com.cydero.remot.launch.Launcher;
import com.cydero.remot.model.ir.InfraredService;
import com.cydero.remot.pojo.Element;
import com.cydero.remot.pojo.Group;
import com.cydero.remot.pojo.Item;
import com.cydero.remot.pojo.Remote;
import com.cydero.remot.standin.backend.BackendServer;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class WidgetJobsTest {

    /**
     * The Robolectric application, fetched in setUp after the host is prepared.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        BackendServer.launch();
        Launcher.prepareHost();
        // The IR shadow's record is cleared so the count of transmissions starts at zero in each
        // test.
        ShadowConsumerIrManager.reset();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        BackendServer.shutdown();
        // Removes the remotes saved by the test, so the next test does not see them.
        ChannelsAndMacrosJobsTest.forgetRemotes();
    }

    /** A saved infrared remote with one button on its screen, as the app's import saves it. */
    public static Item saveIrRemote() {
        // The random id makes each call save a new remote; its "other" group holds the screen's
        // single button, made from the POWER item.
        Remote tv = new Remote(Utils.randomId(), Remote.Type.infrared, "TV", Remote.Kind.Default);
        Item power = new Item();
        power.setFunction("POWER");
        // A frequency followed by cycle counts. Sent through the phone's blaster it becomes 38000,
        // 9000, 4500, 552, 1684, 552, 44026 microseconds, as the 4x2 test asserts.
        power.setCode1("38000,342,171,21,64,21,1673");
        tv.getGroupByType(Group.Type.other).getElements().add(Element.createForItem(tv, power));
        RemoteManager.saveRemote(tv);
        return power;
    }

    /**
     * Depth-first search that checks a view before its children, and the children in index order,
     * returning the first TextView whose text equals the string, or null if none does.
     * contentEquals compares the characters of the CharSequence, so styled text with the same
     * letters also matches.
     */
    public static View findText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void aConfiguredFourByTwoWidgetSendsIrFromItsSecondRow() throws Exception {
        Item power = saveIrRemote();

        // the launcher places a 4x2 widget: its provider as the manifest declares it
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        ShadowAppWidgetManager shadowManager = shadowOf(manager);
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(app, AnyMoteWidget4x2.class);
        info.initialLayout = R.layout.anymote_widget_4x2;
        shadowManager.addInstalledProvider(info);
        // Any id works once it is bound; 7 is what the configure intent and getWidgetRemote use
        // below.
        int widgetId = 7;
        shadowManager.bindAppWidgetId(widgetId, info.provider);
        Bundle size = new Bundle();
        // The size options are set before configuration, and the title checked below reports the
        // widget as [4x2].
        size.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 320);
        size.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 160);
        manager.updateAppWidgetOptions(widgetId, size);

        // its configuration screen, named and submitted
        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        AnyMoteWidgetConfActivity conf = Robolectric.buildActivity(AnyMoteWidgetConfActivity.class, configure).setup().get();
        assertEquals("CONFIGURE WIDGET [4x2]", conf.actionBarTitle.getText().toString());
        conf.name.setText("Living room");
        conf.submit.performClick();
        // Runs the posted work so the activity has set its result before the result is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Activity.RESULT_OK, shadowOf(conf).getResultCode());

        // the editor puts the button in the last cell of the second row and saves the widget
        Remote widget = RemoteManager.getWidgetRemote(widgetId);
        assertEquals("Living room", widget.getName());
        // the id given to the widget's configuration when it was made, read back from its JSON
        assertNotNull(widget.getConfig().getId());
        Element button = new Element();
        // The cell links to the saved remote's POWER item by its id, which is how a press finds
        // the code to send.
        button.setItem_id(power.getId());
        button.setName("POWER");
        button.setFg_color("#FFFFFF");
        button.setBg_color("#000000");
        // With a zero-based grid, x 3 and y 1 put the button in the fourth column of the second
        // row, the last cell of a 4x2 widget.
        button.setX(3);
        button.setY(1);
        button.setWidth(1);
        button.setHeight(1);
        widget.getGroupByType(Group.Type.other).getElements().add(button);
        RemoteManager.saveRemote(widget);
        // as the configuration's completion redraws it (Robolectric hands an explicit broadcast to
        // every provider in the manifest, so the app's refresh broadcast can't be followed here)
        AnyMoteWidget.refreshWidget(widgetId);
        shadowOf(Looper.getMainLooper()).idle();

        // The view drawn for the widget; its POWER cell is found by its text.
        View shown = shadowManager.getViewFor(widgetId);
        assertNotNull(shown);
        View cell = findText(shown, "POWER");
        assertNotNull(cell);
        cell.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The cell's press starts InfraredService with the send action. Robolectric only records
        // started services, so the recorded intent is delivered here to a service built by hand.
        Intent send = AutomationJobsTest.started(app, InfraredService.class, InfraredService.ACTION_SEND_COMMAND);
        Robolectric.buildService(InfraredService.class, send).create().startCommand(0, 1);
        // The transmission can land after startCommand returns, so this polls every 25 ms for up
        // to 200 tries, about five seconds, and stops as soon as one is recorded.
        for (int i = 0; i < 200 && ShadowConsumerIrManager.transmitted().isEmpty(); i++) {
            Thread.sleep(25);
        }
        assertEquals(1, ShadowConsumerIrManager.transmitted().size());
        // Cycles become microseconds at the code's frequency, for example 342 * 1000000 / 38000 =
        // 9000.
        assertArrayEquals(new int[] {38000, 9000, 4500, 552, 1684, 552, 44026}, ShadowConsumerIrManager.transmitted().get(0));
    }

    @Test
    public void anActionWidgetSetToShowARemoteOpensIt() {
        WidgetJobsTest.saveIrRemote();
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        ShadowAppWidgetManager shadowManager = shadowOf(manager);
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(app, ActionWidget.class);
        info.initialLayout = R.layout.action_widget;
        shadowManager.addInstalledProvider(info);
        int widgetId = 9;
        shadowManager.bindAppWidgetId(widgetId, info.provider);
        // the launcher's first update (the platform sends it to this provider alone)
        new ActionWidget().onUpdate(app, manager, new int[] {widgetId});

        // unset: its press asks what it should do
        shadowManager.getViewFor(widgetId).findViewById(R.id.command).performClick();
        // The unset press opens WidgetActionNotSetActivity. The intent is taken from the app's
        // started list and built by hand, because Robolectric does not launch it.
        Intent unset = shadowOf(app).getNextStartedActivity();
        assertEquals(WidgetActionNotSetActivity.class.getName(), unset.getComponent().getClassName());
        Activity ask = Robolectric.buildActivity(WidgetActionNotSetActivity.class, unset).setup().get();
        // Once the click succeeds, the latest dialog lists the saved remotes, TV among them.
        assertTrue(Launcher.click(ask, "Show remote"));
        // the remote picked from the list
        View row = findText(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(), "TV");
        // The matched TextView can sit inside the row that holds the click listener, so this
        // climbs through the parents until it reaches a view that has one.
        while (!row.hasOnClickListeners()) {
            row = (View) row.getParent();
        }
        row.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // the widget now names the remote and opens it
        View shown = findText(shadowManager.getViewFor(widgetId), "TV");
        assertNotNull(shown);
        shown.performClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(ProxyAdderActivity.class.getName(), open.getComponent().getClassName());
        Activity proxy = Robolectric.buildActivity(ProxyAdderActivity.class, open).setup().get();
        // The intent carries the remote's id as rid. ProxyAdderActivity stores it as the last used
        // remote and then starts StartActivity, as the asserts below check.
        String tv = open.getStringExtra("rid");
        assertEquals(tv, app.getSharedPreferences(Globals.FAIRY_SHARED_PREFF, 0).getString(Globals.FAIRY_PREFF_LASTUSED_ID, ""));
        assertEquals("TV", RemoteManager.getRemoteById(tv).getName());
        assertEquals(StartActivity.class.getName(), shadowOf(proxy).getNextStartedActivity().getComponent().getClassName());
    }
}
