package com.welvivio.anymotesdk;

import static com.cydero.remot.BackendJobsTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Intent;

import com.cydero.remot.model.ir.AnyMoteIR;
import com.cydero.remot.wifi.RemoteWait;
import com.welvivio.anymotesdk.ble.BleManager;
import com.welvivio.anymotesdk.wifi.AnyMoteWifiConnection;
import com.welvivio.anymotesdk.wifi.AnyMoteWifiProxyServer;
import com.welvivio.anymotesdk.wifi.WifiClient;
import com.welvivio.anymotesdk.wifi.WifiManager;

import devices.anymote.AnyMoteBleStandIn;
import devices.anymote.AnyMoteStandIn;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * The app's AnyMote blaster (AnyMoteIR) over the SDK, with the blaster device's stand-ins: sending
 * over Wi-Fi and learning over Bluetooth LE.
 */
@RunWith(RobolectricTestRunner.class)
public class AnyMoteTest {

    /**
     * The same MAC names the AnyMoteDevice and the adapter's remote device, so the GATT clients
     * the SDK opens can be looked up by it.
     */
    private static final String MAC = "00:11:22:33:44:55";

    private Application app;
    private AnyMoteDevice device;
    private AnyMoteIR blasterIr;

    @Before
    public void startSdk() throws Exception {
        // a fresh process: the SDK keeps its managers in static fields
        for (Class<?> c : new Class<?>[] {AnyMoteManager.class, BleManager.class, WifiManager.class, WifiClient.class}) {
            // Clearing each "instance" field makes the next getInstance build a new manager.
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        Field proxy = AnyMoteWifiProxyServer.class.getDeclaredField("instance");
        proxy.setAccessible(true);
        // A proxy server left by an earlier test is stopped before its field is cleared, so it
        // does not keep running.
        if (proxy.get(null) != null) {
            ((AnyMoteWifiProxyServer) proxy.get(null)).stop();
            proxy.set(null, null);
        }
        // this phone shares no AnyMote of its own over Wi-Fi
        WifiManager.ENABLED = false;
        Field connections = AnyMoteWifiConnection.class.getDeclaredField("staticConnections");
        connections.setAccessible(true);
        ((HashMap<?, ?>) connections.get(null)).clear();

        app = RuntimeEnvironment.getApplication();
        // the host binds the SDK's service the way Android does
        AnyMoteService service = Robolectric.buildService(AnyMoteService.class).create().get();
        // With this mapping, a bindService on AnyMoteService connects to the binder of the service
        // created just above.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AnyMoteService.class), service.onBind(new Intent()));
        device = new AnyMoteDevice(MAC, "Living room", 0);
        device.setContext(app);
        blasterIr = new AnyMoteIR();
        blasterIr.setAnymoteDevice(device);
    }

    @Test
    public void irSentToAnAnyMoteSharedOverWifiReachesIt() throws Exception {
        AnyMoteStandIn blaster = new AnyMoteStandIn(MAC, "Living room").begin();
        try {
            device.setIpAddress("127.0.0.1");
            device.connect();
            AnyMoteManager manager = AnyMoteManager.getInstance(app);
            // Sending is attempted only after the manager reports this device connected over
            // Wi-Fi.
            await(() -> manager.isAnyMoteConnectedOverWifi(device));

            blasterIr.sendIRCode("38000,342,171,21,64", 1, false);

            // Exactly one code must arrive: the sent timings with a trailing comma.
            assertEquals(Arrays.asList("38000,342,171,21,64,"), blaster.received());
        } finally {
            blaster.stop();
        }
    }

    @Test
    public void aScanStoppedBeforeTheServiceIsBoundNeverStarts() throws Exception {
        AnyMoteManager manager = AnyMoteManager.getInstance(app);
        manager.startAnyMoteScan(new OnScanListener() {
            @Override
            public void onBleDeviceFound(AnyMoteDevice found) {
            }

            @Override
            public void onScanStopped() {
            }
        });
        // The scan is stopped right after it is asked for, before the service bind has completed.
        manager.stopAnyMoteScan();
        // Waiting for the bind ensures that any deferred scan start would have had its chance. The
        // next check then gives a scan another second to appear.
        await(() -> manager.mBound);

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        assertFalse(RemoteWait.until(() -> !shadowOf(adapter).getLeScanCallbacks().isEmpty(), 1000));
    }

    @Test
    public void aLinkLostWhileConnectingIsTriedAgainOnANewClient() throws Exception {
        BluetoothDevice bt = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC);
        device.connect();
        // connect opens a GATT client on the shadow device; the test waits until it exists.
        await(() -> !shadowOf(bt).getBluetoothGatts().isEmpty());
        BluetoothGatt gatt = shadowOf(bt).getBluetoothGatts().get(0);
        BluetoothGattCallback link = shadowOf(gatt).getGattCallback();
        // The callbacks are fired on the test thread: first connecting, then a failed disconnect
        // while still connecting.
        link.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTING);
        link.onConnectionStateChange(gatt, BluetoothGatt.GATT_FAILURE, BluetoothProfile.STATE_DISCONNECTED);

        // A second GATT client must appear, and the first must be closed.
        assertTrue(RemoteWait.until(() -> shadowOf(bt).getBluetoothGatts().size() == 2, 5000));
        assertTrue(shadowOf(gatt).isClosed());
    }

    @Test
    public void anAnyMoteThatDisconnectsAfterTheCheckIsShownDisconnected() throws Exception {
        AnyMoteBleStandIn blaster = new AnyMoteBleStandIn("RemoteIR1_5");
        BluetoothDevice bt = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC);
        AtomicReference<String> result = new AtomicReference<>();
        // Whichever listener method runs stores "ok" or "fail" plus the reason, so the test can
        // wait for any outcome.
        blasterIr.checkAuthorization(new AnyMoteIR.AuthorizationCheckListener() {
            @Override
            public void onAuthorizationOk() {
                result.set("ok");
            }

            @Override
            public void onAuthorizationFail(OnConnectionEventListener.Reason reason) {
                result.set("fail " + reason);
            }
        });
        await(() -> !shadowOf(bt).getBluetoothGatts().isEmpty());
        BluetoothGatt gatt = shadowOf(bt).getBluetoothGatts().get(0);
        ShadowBluetoothGatt link = shadowOf(gatt);
        for (BluetoothGattService s : blaster.services()) {
            link.addDiscoverableService(s);
        }
        blaster.attach(gatt, link.getGattCallback());
        link.notifyConnection(MAC);
        await(() -> result.get() != null);
        assertEquals("ok", result.get());
        // lastConnectedStatus is static, so it can be read without the listener.
        assertTrue(AnyMoteIR.lastConnectedStatus);

        // the blaster goes out of reach
        link.getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);

        // After the disconnect, the static flag must turn false within 5 s.
        assertTrue(RemoteWait.until(() -> !AnyMoteIR.lastConnectedStatus, 5000));
    }

    @Test
    public void aSignalPointedAtTheAnyMoteWhileRecordingIsLearnt() throws Exception {
        AnyMoteBleStandIn blaster = new AnyMoteBleStandIn("RemoteIR1_5");
        BluetoothDevice bt = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC);
        device.connect();
        await(() -> !shadowOf(bt).getBluetoothGatts().isEmpty());
        BluetoothGatt gatt = shadowOf(bt).getBluetoothGatts().get(0);
        ShadowBluetoothGatt link = shadowOf(gatt);
        for (BluetoothGattService s : blaster.services()) {
            link.addDiscoverableService(s);
        }
        link.allowCharacteristicNotification(blaster.irCharacteristic());
        blaster.attach(gatt, link.getGattCallback());
        link.notifyConnection(MAC);
        AnyMoteManager manager = AnyMoteManager.getInstance(app);
        await(() -> manager.isAnyMoteConnected(device));

        AtomicReference<String> learnt = new AtomicReference<>();
        // The listener keeps only the code and ignores the count.
        blasterIr.waitForIRCode((times, code) -> learnt.set(code));
        // pointRemoteAt is used as the await condition, so it is called until it succeeds.
        await(() -> blaster.pointRemoteAt(38000, new int[] {342, 171, 21, 64, 21, 1673}));
        await(() -> learnt.get() != null);

        // The learnt code is the frequency followed by each duration, each one followed by a
        // comma.
        assertEquals("38000,342,171,21,64,21,1673,", learnt.get());
    }
}
