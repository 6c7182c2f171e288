package com.cydero.remot.blasters;

import static com.cydero.remot.RemoteJobsTest.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;

import com.cydero.remot.R;
import com.cydero.remot.RemoteActivity;
import com.cydero.remot.Search;
import com.cydero.remot.StartActivity;
import com.cydero.remot.controller.RemoteManager;
import com.cydero.remot.launch.Launcher;
import com.cydero.remot.model.ir.AnyMoteIR;
import com.cydero.remot.model.ir.IRFactory;
import com.cydero.remot.pojo.Item;
import com.cydero.remot.pojo.Remote;
import com.cydero.remot.record.AddRemoteToLearn;
import com.cydero.remot.standin.backend.BackendServer;
import com.cydero.remot.ui.FloatLabelEditText;
import com.cydero.remot.wifi.RemoteWait;
import com.welvivio.anymotesdk.AnyMoteDevice;
import com.welvivio.anymotesdk.AnyMoteManager;
import com.welvivio.anymotesdk.ble.BleManager;
import com.welvivio.anymotesdk.wifi.WifiClient;
import com.welvivio.anymotesdk.wifi.WifiManager;

import devices.anymote.AnyMoteBleStandIn;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Learning a remote's IR codes through a paired AnyMote (AddRemoteToLearn, then record mode). */
@RunWith(RobolectricTestRunner.class)
public class LearnRemoteJobsTest {

    private static final String MAC = "00:11:22:33:44:55";
    private static final int[] SIGNAL = {342, 171, 21, 21, 21, 64, 21, 21, 21, 64, 21, 21, 21, 64, 21, 21, 21, 64, 21, 1673};
    private static final int[] MUTE = {342, 171, 21, 64, 21, 64, 21, 21, 21, 21, 21, 64, 21, 64, 21, 21, 21, 21, 21, 1673};

    @Before
    public void host() throws Exception {
        Launcher.prepareHost();
        BackendServer.launch();
    }

    @After
    public void stop() {
        BackendServer.shutdown();
    }

    /**
     * Start -> "I agree" -> Search -> "Record Your Own Remote" -> the form (type, brand, model,
     * "Save"; tapping each field marks it) -> "No" to sharing -> the AnyMote among the blasters ->
     * the remote in recording mode: the record action, the button's name typed, the unit hands
     * back the signal pointed at it, and the valid recording saves the button, with its code and
     * blaster, into the remote; a second recording right after saves only its own code.
     */
    @Test
    public void aCodeLearntThroughTheAnyMoteIsSavedIntoTheNewRemote() throws Exception {
        AnyMoteBleStandIn unit = pairedAnyMote();

        Activity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        assertTrue(Launcher.click(start, "I agree"));
        Activity search = Launcher.behindLicenceCheck(start);
        assertEquals(Search.class, search.getClass());
        Launcher.await(search, "Record Your\nOwn Remote");
        assertTrue(Launcher.click(search, "Record Your\nOwn Remote"));
        Activity form = next(search);
        assertEquals(AddRemoteToLearn.class, form.getClass());
        // tapping each field marks its hint and line
        for (int id : new int[] {R.id.deviceType, R.id.brandType, R.id.modelType}) {
            FloatLabelEditText field = (FloatLabelEditText) form.findViewById(id);
            assertTrue(field.getEdit().requestFocus());
            assertEquals(Color.GREEN, field.getLabel().getCurrentTextColor());
            assertEquals(Color.GREEN, ((ColorDrawable) field.getEdit().getBackground()).getColor());
        }
        ((FloatLabelEditText) form.findViewById(R.id.deviceType)).setText("TV");
        ((FloatLabelEditText) form.findViewById(R.id.brandType)).setText("Acme");
        ((FloatLabelEditText) form.findViewById(R.id.modelType)).setText("L1");
        form.findViewById(R.id.submit).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(Launcher.click(form, form.getString(R.string.no)));
        Launcher.await(form, "Living room");
        assertTrue(Launcher.click(form, "Living room"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        RemoteActivity remote = (RemoteActivity) next(form);
        assertTrue(remote.isRecording);

        // the record action: the popup asks for the button's name, then the signal; twice at once
        learn(remote, unit, "POWER", SIGNAL);
        learn(remote, unit, "MUTE", MUTE);

        String id = remote.getCurrentRemote().getId();
        RemoteManager.loadRemotes();
        Remote saved = RemoteManager.getRemoteById(id);
        Item power = null;
        Item mute = null;
        for (Item item : saved.getItems()) {
            if ("POWER".equals(item.getFunction())) {
                power = item;
            }
            if ("MUTE".equals(item.getFunction())) {
                mute = item;
            }
        }
        assertNotNull(power);
        assertEquals("38000,342,171,21,21,21,64,21,21,21,64,21,21,21,64,21,21,21,64,21,1673,", power.getCode1());
        assertEquals(MAC, power.getIr_blaster_id());
        assertEquals("38000,342,171,21,64,21,64,21,21,21,21,21,64,21,64,21,21,21,21,21,1673,", mute.getCode1());
    }

    private static void learn(RemoteActivity remote, AnyMoteBleStandIn unit, String name, int[] signal) throws Exception {
        remote.findViewById(R.id.actionbar_more).performClick();
        ShadowLooper.idleMainLooper();
        ((FloatLabelEditText) ShadowDialog.getLatestDialog().findViewById(R.id.name)).setText(name);
        assertTrue(RemoteWait.until(() -> unit.pointRemoteAt(38000, signal), 5000));
        ShadowLooper.idleMainLooper();
    }

    /** An AnyMote paired over Bluetooth LE and saved as a blaster, as the add screen does. */
    static AnyMoteBleStandIn pairedAnyMote() throws Exception {
        freshSdk();
        Application app = RuntimeEnvironment.getApplication();
        AnyMoteDevice device = new AnyMoteDevice(MAC, "Living room", 0);
        device.setContext(app);
        device.connect();
        AnyMoteBleStandIn unit = answer(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC));
        assertTrue(RemoteWait.until(() -> AnyMoteManager.getInstance(app).isAnyMoteConnected(device), 5000));
        AnyMoteIR any = new AnyMoteIR();
        any.setAnymoteDevice(device);
        any.setId(MAC);
        any.setName("Living room");
        any.setInternal(false);
        any.setType("type_anymote");
        IRFactory.saveBlaster(any);
        return unit;
    }

    /** The SDK's managers (static fields) as a fresh process has them; no AnyMote shared over Wi-Fi. */
    static void freshSdk() throws Exception {
        for (Class<?> c : new Class<?>[] {AnyMoteManager.class, BleManager.class, WifiManager.class, WifiClient.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        WifiManager.ENABLED = false;
    }

    /** The unit answers the app's Bluetooth LE connection to it: its services, then connected. */
    static AnyMoteBleStandIn answer(BluetoothDevice bt) throws Exception {
        AnyMoteBleStandIn unit = new AnyMoteBleStandIn("RemoteIR1_5");
        assertTrue(RemoteWait.until(() -> !shadowOf(bt).getBluetoothGatts().isEmpty(), 5000));
        BluetoothGatt gatt = shadowOf(bt).getBluetoothGatts().get(0);
        ShadowBluetoothGatt link = shadowOf(gatt);
        for (BluetoothGattService s : unit.services()) {
            link.addDiscoverableService(s);
        }
        link.allowCharacteristicNotification(unit.irCharacteristic());
        unit.attach(gatt, link.getGattCallback());
        link.notifyConnection(bt.getAddress());
        return unit;
    }
}
