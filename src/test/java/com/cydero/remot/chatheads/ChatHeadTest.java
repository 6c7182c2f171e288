package com.cydero.remot.chatheads;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.cydero.remot.ChannelsAndMacrosJobsTest;
import com.cydero.remot.controller.RemoteManager;
import com.cydero.remot.host.ShadowConsumerIrManager;
import com.cydero.remot.launch.Launcher;
import com.cydero.remot.pojo.Element;
import com.cydero.remot.pojo.Group;
import com.cydero.remot.pojo.Item;
import com.cydero.remot.pojo.Remote;
import com.cydero.remot.standin.backend.BackendServer;
import com.cydero.remot.widgets.WidgetJobsTest;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class ChatHeadTest {

    @Before
    public void setUp() throws Exception {
        BackendServer.launch();
        Launcher.prepareHost();
        ShadowConsumerIrManager.reset();
    }

    @After
    public void tearDown() {
        BackendServer.shutdown();
        ChannelsAndMacrosJobsTest.forgetRemotes();
    }

    @Test
    public void theFloatingRemotesButtonSendsIr() throws Exception {
        // Overlay drawing is reported as allowed before the service is started.
        ShadowSettings.setCanDrawOverlays(true);
        Item power = WidgetJobsTest.saveIrRemote();
        // the floating remote's editor places the button and saves it
        Remote floating = RemoteManager.getRemotesByKind("chathead").get(0);
        Element button = Element.createForItem(floating, power);
        floating.getGroupByType(Group.Type.other).getElements().add(button);
        RemoteManager.saveRemote(floating);

        Robolectric.buildService(ChatHeadService.class).create().startCommand(0, 1);
        WindowManager windows = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        List<View> shown = ((ShadowWindowManagerImpl) org.robolectric.shadow.api.Shadow.extract(windows)).getViews();
        // The last view added to the window manager is taken as the floating head.
        View head = shown.get(shown.size() - 1);
        long now = SystemClock.uptimeMillis();
        // A down and up at the same time and point, a tap with no movement, delivered as touch
        // events rather than performClick.
        head.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        head.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idle();

        // The views are read again because the tap adds the panel as a newer window, the last in
        // the list.
        shown = ((ShadowWindowManagerImpl) org.robolectric.shadow.api.Shadow.extract(windows)).getViews();
        View panel = shown.get(shown.size() - 1);
        View powerButton = WidgetJobsTest.findText(panel, "POWER");
        assertNotNull(powerButton);
        powerButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AutomationJobsTest.awaitIr();
    }
}
