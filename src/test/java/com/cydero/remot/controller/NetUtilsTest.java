/*
 * Checks that a raw TCP command to a loopback port with nothing listening returns non-empty error
 * text rather than throwing.
 */
package com.cydero.remot.controller;

import static org.junit.Assert.assertFalse;

import android.app.Application;

import com.cydero.remot.pojo.Item;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NetUtilsTest {

    @Test
    public void tcpCommandToAnUnreachablePortReportsTheError() throws Exception {
        // Port 0 lets the system choose a free port; the socket is closed before the send, so the
        // connection to that port is refused.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Item fct = new Item();
        fct.setCode1("network_raw_tcp");
        fct.setCode2("127.0.0.1:" + server.getLocalPort());
        fct.setExtra("0x01 A0 ff");
        fct.setMacro_name("true");
        server.close();
        // the port is closed: the error text comes back for the popup
        assertFalse(NetUtils.sendTCPData(fct).isEmpty());
    }
}
