package com.welvivio.anymotesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import devices.anymote.AnyMoteStandIn;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AnyMoteWifiTest {

    private static final String MAC = "00:11:22:33:44:55";

    @Test
    public void irSentToAnAnyMoteSharedOverWifiReachesIt() throws Exception {
        AnyMoteStandIn blaster = new AnyMoteStandIn(MAC, "Living room").begin();
        try {
            Application app = RuntimeEnvironment.getApplication();
            // the host binds the SDK's service the way Android does
            AnyMoteService service = Robolectric.buildService(AnyMoteService.class).create().get();
            shadowOf(app).setComponentNameAndServiceForBindService(
                    new ComponentName(app, AnyMoteService.class), service.onBind(new Intent()));

            AnyMoteDevice device = new AnyMoteDevice(MAC, "Living room", 0);
            device.setIpAddress("127.0.0.1");
            device.setContext(app);
            device.connect();

            AnyMoteManager manager = AnyMoteManager.getInstance(app);
            for (int i = 0; i < 100 && !manager.isAnyMoteConnectedOverWifi(device); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            assertTrue(manager.isAnyMoteConnectedOverWifi(device));

            device.sendIrPattern(38000, new int[] {342, 171, 21, 64});

            assertEquals(Arrays.asList("38000,342,171,21,64,"), blaster.received());
        } finally {
            blaster.stop();
        }
    }
}
