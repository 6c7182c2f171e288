package com.cydero.remot.controller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;

import com.cydero.remot.pojo.Item;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NetUtilsTest {

    @Test
    public void tcpCommandSendsItsHexDataAndReportsAnUnreachablePort() throws Exception {
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        server.setSoTimeout(5000);
        Item fct = new Item();
        fct.setCode1("network_raw_tcp");
        fct.setCode2("127.0.0.1:" + server.getLocalPort());
        fct.setExtra("0x01 A0 ff");
        fct.setMacro_name("true");
        try {
            assertEquals("", NetUtils.sendTCPData(fct));
            Socket s = server.accept();
            InputStream in = s.getInputStream();
            assertArrayEquals(new byte[] { 0x01, (byte) 0xa0, (byte) 0xff }, new byte[] { (byte) in.read(), (byte) in.read(), (byte) in.read() });
            assertEquals(-1, in.read());
            s.close();
        } finally {
            server.close();
        }
        // the port is closed now: the error text comes back for the popup
        assertFalse(NetUtils.sendTCPData(fct).isEmpty());
    }
}
