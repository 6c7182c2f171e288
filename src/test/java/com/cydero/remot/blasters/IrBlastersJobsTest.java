/*
 * Robolectric tests of IR blaster setup and use: a GlobalCacheIR unit added by address, listed and
 * sent through, an AnyMote over Bluetooth LE found, saved, listed and read for firmware and
 * authorized ids, and the IrBlasterSelector dialog. Each test starts with freshSdk and a prepared
 * host. Screens are chained by taking the intent one activity started and building the next from
 * it. Conditions that the units, the auth server or background work reach are polled with
 * RemoteWait.until, and clickInPopup serves as one such condition for popups that appear late.
 */
package com.cydero.remot.blasters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cydero.remot.AddGCBlaster;
import com.cydero.remot.AddIrBlasterActivity;
import com.cydero.remot.BaseActivity;
import com.cydero.remot.IrBlasterDetailsActivity;
import com.cydero.remot.IrBlastersAuthIds;
import com.cydero.remot.IrBlastersActivity;
import com.cydero.remot.R;
import com.cydero.remot.Settings;
import com.cydero.remot.launch.Launcher;
import com.cydero.remot.model.ir.GlobalCacheIR;
import com.cydero.remot.model.ir.IRCommunication;
import com.cydero.remot.model.ir.IRFactory;
import com.cydero.remot.model.ir.IrBlasterSelector;
import com.cydero.remot.model.ir.IrBlasterSelectorListener;
import com.cydero.remot.ui.FloatLabelEditText;
import com.cydero.remot.wifi.RemoteWait;
import com.welvivio.anymotesdk.util.Util;

import devices.anymote.AnyMoteAuthServerStandIn;
import devices.anymote.AnyMoteBleStandIn;
import devices.globalcache.GlobalCacheStandIn;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class IrBlastersJobsTest {

    /**
     * The Bluetooth address the AnyMote tests pair and scan. BLE blasters are found by comparing
     * their getId to it.
     */
    private static final String MAC = "00:11:22:33:44:55";

    @Before
    public void host() throws Exception {
        // a fresh process: the AnyMote SDK keeps its managers in static fields
        LearnRemoteJobsTest.freshSdk();
        Launcher.prepareHost();
    }

    /**
     * Settings -> "Global Cache iTach": the form shows its title and field hints; a unit added by
     * its address (the check fetches its config page, which the unit here does not serve, so
     * "Save anyway") is saved, listed on the blasters screen, opens its details, and IR sent
     * through it reaches the unit.
     */
    @Test
    public void globalCacheBlasterAddedByAddressIsListedAndSendsIr() throws Exception {
        // Created before the try so the finally block stops it even when an assertion fails.
        GlobalCacheStandIn unit = new GlobalCacheStandIn();
        try {
            Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
            assertTrue(Launcher.click(settings, "Global Cache iTach"));
            Intent next = shadowOf(settings).getNextStartedActivity();
            final AddGCBlaster add = Robolectric.buildActivity(AddGCBlaster.class, next).setup().get();
            assertEquals("Global Cache iTach", ((TextView) add.findViewById(R.id.title)).getText().toString());
            assertEquals("IP address of the iTach", ((FloatLabelEditText) add.findViewById(R.id.gc_ip)).getEditText().getHint().toString());
            ((FloatLabelEditText) add.findViewById(R.id.gc_name)).setText("Den iTach");
            ((FloatLabelEditText) add.findViewById(R.id.gc_ip)).setText("127.0.0.1");
            ((FloatLabelEditText) add.findViewById(R.id.gc_module)).setText("1:1");
            add.findViewById(R.id.executeButton).performClick();
            // Polls up to 10 s until the "Save anyway" button of the check's popup can be clicked.
            assertTrue(RemoteWait.until(() -> clickInPopup("Save anyway"), 10000));

            IRCommunication saved = null;
            // Keeps the last blaster with the typed name, which must be a GlobalCacheIR.
            for (IRCommunication blaster : IRFactory.getAllBlasters(true)) {
                if ("Den iTach".equals(blaster.getName())) {
                    saved = blaster;
                }
            }
            assertTrue(saved instanceof GlobalCacheIR);
            // Saving opens IrBlastersActivity, built from the intent the add screen started.
            Intent list = shadowOf(add).getNextStartedActivity();
            assertEquals(IrBlastersActivity.class.getName(), list.getComponent().getClassName());
            IrBlastersActivity blasters = Robolectric.buildActivity(IrBlastersActivity.class, list).setup().get();
            ListView listView = (ListView) blasters.findViewById(R.id.listView);
            // The row is the list position whose blaster id matches the saved one. It stays -1
            // when none matches, and the assertion rejects that.
            int row = -1;
            for (int i = 0; i < listView.getAdapter().getCount(); i++) {
                if (saved.getId().equals(((IRCommunication) listView.getAdapter().getItem(i)).getId())) {
                    row = i;
                }
            }
            assertTrue(row >= 0);
            // A null view is passed, with the row as both position and id. The list's item
            // listener must start the details screen with the blaster's id as "id".
            listView.performItemClick(null, row, row);
            Intent details = shadowOf(blasters).getNextStartedActivity();
            assertEquals(IrBlasterDetailsActivity.class.getName(), details.getComponent().getClassName());
            assertEquals(saved.getId(), details.getStringExtra("id"));

            // The blaster is fetched again by id, so the send goes through whatever IRFactory
            // holds for it.
            IRFactory.getBlaster(saved.getId()).sendIRCode("38000,342,171,21,64", 1, false);
            assertTrue(RemoteWait.until(() -> !unit.received().isEmpty(), 5000));
            // The first message the unit got must be a sendir to module 1:1, and the message
            // itself is the assertion text.
            assertTrue(unit.received().get(0), unit.received().get(0).startsWith("sendir,1:1,"));
        } finally {
            unit.stop();
        }
    }

    /**
     * An AnyMote paired over Bluetooth LE is on the blasters list; tapping it (connected, so no
     * authorization round) opens its details, which read the firmware revision from the unit.
     */
    @Test
    public void connectedAnyMoteIsListedAndItsDetailsReadTheUnit() throws Exception {
        // pairedAnyMote leaves an AnyMote connected under MAC, so the list can show it.
        LearnRemoteJobsTest.pairedAnyMote();

        IrBlastersActivity blasters = Robolectric.buildActivity(IrBlastersActivity.class).setup().get();
        ListView listView = (ListView) blasters.findViewById(R.id.listView);
        int row = -1;
        for (int i = 0; i < listView.getAdapter().getCount(); i++) {
            if (MAC.equals(((IRCommunication) listView.getAdapter().getItem(i)).getId())) {
                row = i;
            }
        }
        assertTrue(row >= 0);
        listView.performItemClick(null, row, row);
        // The tap's handling is posted, so the looper is idled before the started intent is read.
        ShadowLooper.idleMainLooper();
        Intent details = shadowOf(blasters).getNextStartedActivity();
        assertEquals(IrBlasterDetailsActivity.class.getName(), details.getComponent().getClassName());
        final IrBlasterDetailsActivity screen = Robolectric.buildActivity(IrBlasterDetailsActivity.class, details).setup().get();
        // contentEquals compares against the CharSequence from getText. The poll lasts until the
        // firmware value read from the unit is shown.
        assertTrue(RemoteWait.until(() -> "RemoteIR1_5".contentEquals(
                ((TextView) screen.findViewById(R.id.fw_version_value)).getText()), 5000));
    }

    /**
     * Details of a connected AnyMote -> its authorized phones: the ids the unit keeps are listed
     * by the names the auth server knows them by (empty slots left out, an id it doesn't know as
     * "unknown").
     */
    @Test
    public void authIdsOfAnAnyMoteAreListedByName() throws Exception {
        // begin returns the started auth server, and finally stops it.
        AnyMoteAuthServerStandIn names = new AnyMoteAuthServerStandIn().begin();
        try {
            AnyMoteBleStandIn unit = LearnRemoteJobsTest.pairedAnyMote();
            Application app = RuntimeEnvironment.getApplication();
            // Two hashed ids are allowed on the unit, but only the first is registered with the
            // server under a name.
            byte[] phone = Util.hash20("0123456789abcdef");
            unit.allow(phone);
            unit.allow(Util.hash20("another phone"));
            // as this phone registered itself when it paired
            Util.sendAuthIdToServer(app, Util.bytesToHex(phone), "Pixel 7", MAC);
            // Waits until the server holds that hex id for this MAC, so the screen's lookup finds
            // it.
            assertTrue(RemoteWait.until(() -> names.knows(Util.bytesToHex(phone), MAC), 5000));

            // The details screen is opened straight from an intent whose "id" extra is the paired
            // unit's MAC.
            Intent open = new Intent(app, IrBlasterDetailsActivity.class).putExtra("id", MAC);
            IrBlasterDetailsActivity details = Robolectric.buildActivity(IrBlasterDetailsActivity.class, open).setup().get();
            details.findViewById(R.id.list_row_authids).performClick();
            Intent next = shadowOf(details).getNextStartedActivity();
            assertEquals(IrBlastersAuthIds.class.getName(), next.getComponent().getClassName());
            IrBlastersAuthIds screen = Robolectric.buildActivity(IrBlastersAuthIds.class, next).setup().get();
            // The screen's request reaches the unit asynchronously, so the unit's answer is polled
            // until it succeeds.
            assertTrue(RemoteWait.until(unit::answerAuthListRequest, 5000));
            ListView list = (ListView) screen.findViewById(R.id.listView);
            // Two rows: the empty slots are left out.
            assertTrue(RemoteWait.until(() -> list.getAdapter().getCount() == 2, 5000));
            Set<String> shown = new HashSet<>();
            for (int i = 0; i < 2; i++) {
                View row = list.getAdapter().getView(i, null, list);
                shown.add(((TextView) row.findViewById(R.id.title)).getText().toString());
            }
            // Compared as a set because the order of the rows is not fixed by the unit's list.
            assertEquals(new HashSet<>(Arrays.asList("Pixel 7", "unknown")), shown);
        } finally {
            names.stop();
        }
    }

    /**
     * IR blasters -> + -> the add screen's button: the scan hears an AnyMote advertising over
     * Bluetooth LE, connects to it, and the name typed for it is the saved blaster's name.
     */
    @Test
    public void anAnyMoteFoundOverBluetoothIsSavedUnderTheTypedName() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The location permission, the BLE feature and location mode turned on are what the add
        // screen needs before it scans.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        android.provider.Settings.Secure.putInt(app.getContentResolver(), android.provider.Settings.Secure.LOCATION_MODE,
                android.provider.Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        IrBlastersActivity blasters = Robolectric.buildActivity(IrBlastersActivity.class).setup().get();
        blasters.findViewById(R.id.addButton).performClick();
        Intent open = shadowOf(blasters).getNextStartedActivity();
        AddIrBlasterActivity add = Robolectric.buildActivity(AddIrBlasterActivity.class, open).setup().get();
        assertTrue(add.findViewById(R.id.addButton).isShown());
        add.findViewById(R.id.addButton).performClick();

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The scan has started once a LE scan callback is registered with the adapter.
        assertTrue(RemoteWait.until(() -> !shadowOf(adapter).getLeScanCallbacks().isEmpty(), 5000));
        BluetoothDevice bt = adapter.getRemoteDevice(MAC);
        shadowOf(bt).setName("AnyMote Home");
        // The named device is reported to the first callback at -50 dBm, with an advertisement
        // built for MAC.
        shadowOf(adapter).getLeScanCallbacks().iterator().next().onLeScan(bt, -50, AnyMoteBleStandIn.advertisement(MAC));
        // answer lets the connection to the found device complete, and the name field then
        // appears.
        LearnRemoteJobsTest.answer(bt);
        View nameHolder = add.findViewById(R.id.anymote_name_holder);
        assertTrue(RemoteWait.until(() -> nameHolder.getVisibility() == View.VISIBLE, 5000));
        ((TextView) add.findViewById(R.id.nameEdit)).setText("Den AnyMote");
        // The same button, tapped again once the name field shows, saves the blaster.
        add.findViewById(R.id.addButton).performClick();

        IRCommunication saved = null;
        for (IRCommunication blaster : IRFactory.getAllBlasters(true)) {
            if (MAC.equals(blaster.getId())) {
                saved = blaster;
            }
        }
        // The saved blaster, found by MAC, carries the name typed rather than the device's
        // advertised name.
        assertEquals("Den AnyMote", saved.getName());
    }

    /** The blaster picker dialog lists the phone's own blaster, and a tap on its row picks it. */
    @Test
    public void aBlasterIsPickedFromTheBlasterSelector() {
        BaseActivity host = Robolectric.buildActivity(BaseActivity.class).setup().get();
        LinearLayout layout = new LinearLayout(host);
        // A hand-built layout with the ids the selector reads (title, message, ok, cancel) plus a
        // container for the rows, used in place of an inflated dialog layout.
        for (int id : new int[] {R.id.title, R.id.message, R.id.ok, R.id.cancel}) {
            TextView view = new TextView(host);
            view.setId(id);
            layout.addView(view);
        }
        LinearLayout rows = new LinearLayout(host);
        layout.addView(rows);
        AtomicReference<IRCommunication> picked = new AtomicReference<>();

        // The listener records the blaster picked. Cancel does nothing, so picked stays null if no
        // row is chosen.
        new IrBlasterSelector(host, layout, rows).setTitle("Pick a blaster").show(new IrBlasterSelectorListener() {
            @Override
            public void onBlasterSelected(IRCommunication blaster) {
                picked.set(blaster);
            }

            @Override
            public void onCancel() {
            }
        });
        String internal = IRFactory.getInternalIRBlaster().getName();
        // The row is found by the phone's internal blaster name inside the rows container and
        // tapped.
        Launcher.find(rows, internal).performClick();

        assertEquals(internal, picked.get().getName());
    }

    /** Clicks a button of the app's popup (shown once laid out, which the host doesn't do). */
    static boolean clickInPopup(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // No dialog, one not showing, or no view with the text all give false, so a poller can
        // retry.
        View button = dialog == null || !dialog.isShowing() ? null : Launcher.find(dialog.getWindow().getDecorView(), text);
        if (button != null) {
            button.performClick();
            // Idled after the click so work the button posts runs before the caller goes on.
            ShadowLooper.idleMainLooper();
        }
        return button != null;
    }
}
