package com.cydero.remot.model.ir;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.provider.Settings;

import com.cydero.remot.helpers.CommandManager;
import com.cydero.remot.host.ShadowConsumerIrManager;
import com.cydero.remot.pojo.Item;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InternalBlasterTest {

    @Test
    public void aButtonIsSentThroughThePhonesOwnBlaster() {
        // the phone's id, which the app reads (as Settings.System) for its analytics
        Settings.System.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "0123456789abcdef");
        Item power = new Item();
        power.setFunction("POWER");
        // frequency, then durations in carrier cycles: a plain code the native processor leaves as it is
        power.setCode1("38000,342,171,21,64,21,1673");

        new CommandManager(RuntimeEnvironment.getApplication()).sendCodeSync(power, 1);

        List<int[]> sent = ShadowConsumerIrManager.transmitted();
        assertEquals(1, sent.size());
        // ConsumerIrManager takes microseconds: cycles * 1000000 / 38000
        assertArrayEquals(new int[] {38000, 9000, 4500, 552, 1684, 552, 44026}, sent.get(0));
    }
}
