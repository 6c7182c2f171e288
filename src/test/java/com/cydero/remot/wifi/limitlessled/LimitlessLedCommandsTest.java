package com.cydero.remot.wifi.limitlessled;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.cydero.remot.wifi.limitlessled.control.ControlCommands;

import devices.limitlessled.LimitlessLedStandIn;

import java.util.List;

import org.junit.Test;

public class LimitlessLedCommandsTest {

    private static List<byte[]> waitFor(LimitlessLedStandIn bridge, int count) throws InterruptedException {
        for (int i = 0; i < 100 && bridge.received().size() < count; i++) {
            Thread.sleep(20);
        }
        return bridge.received();
    }

    @Test
    public void zoneOnOffAndBrightnessReachTheBridge() throws Exception {
        try (LimitlessLedStandIn bridge = new LimitlessLedStandIn()) {
            ControlCommands control = new ControlCommands("127.0.0.1", bridge.getPort());
            control.LightsOn(1);
            control.LightsOff(0);
            // brightness selects the zone first, then sends the step (50% -> 15 of 2..27)
            control.setBrightness(2, 50);
            List<byte[]> got = waitFor(bridge, 4);
            assertEquals(4, got.size());
            assertArrayEquals(new byte[]{0x45, 0, 0x55}, got.get(0));
            assertArrayEquals(new byte[]{0x41, 0, 0x55}, got.get(1));
            assertArrayEquals(new byte[]{0x47, 0, 0x55}, got.get(2));
            assertArrayEquals(new byte[]{0x4E, 15, 0x55}, got.get(3));
        }
    }
}
