/*
 * Unit-tests the main-zone Volume command: building set and step commands, and parsing level
 * replies while ignoring replies for another zone.
 */
package com.cydero.remot.wifi.denon.tcp.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cydero.remot.wifi.denon.tcp.Zone;

import org.junit.Test;

public class VolumeTest {

    @Test
    public void mainZoneSendsPaddedLevelAndParsesReply() {
        Volume volume = new Volume(Zone.MAIN);
        // A level of 5 is padded to two digits and terminated with CR LF.
        assertEquals("MV05\r\n", volume.getCmd().getExecutableCmd(5));
        assertEquals("MVUP\r\n", volume.getCmd().getExecutableCmd("UP"));
        assertTrue(volume.match("MV455"));
        assertEquals(455, volume.getLevel());
        // A Z2 reply belongs to another zone, so it does not match and the stored level stays 455.
        assertFalse(volume.match("Z2455"));
        assertEquals(455, volume.getLevel());
    }
}
