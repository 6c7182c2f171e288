package com.cydero.remot.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GlobalsTest {

    @Test
    public void endpointsHangOffTheServerSetting() {
        String old = System.getProperty("remote.server");
        try {
            System.setProperty("remote.server", "http://127.0.0.1:9/base/");
            assertEquals("http://127.0.0.1:9/base", Globals.baseUrl());
            System.clearProperty("remote.server");
            assertTrue(Globals.baseUrl().startsWith("http://127.0.0.1:"));
        } finally {
            if (old != null) System.setProperty("remote.server", old);
        }
        assertTrue(Globals.BRANDS.startsWith(Globals.BASE_URL + "/"));
        assertTrue(Globals.API_V2_BACKUPS.startsWith(Globals.BASE_URL + "/"));
    }
}
