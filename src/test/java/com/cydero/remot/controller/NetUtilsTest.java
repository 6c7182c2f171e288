package com.cydero.remot.controller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;

import com.cydero.remot.pojo.Item;

import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NetUtilsTest {

    @Test
    public void wakeOnLanSendsTheMagicPacket() throws Exception {
        DatagramSocket receiver = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        receiver.setSoTimeout(5000);
        try {
            NetUtils.wakeOnLan("00:1a:2B:3c:4D:ff", InetAddress.getLoopbackAddress(), receiver.getLocalPort());
            DatagramPacket p = new DatagramPacket(new byte[200], 200);
            receiver.receive(p);
            byte[] got = Arrays.copyOf(p.getData(), p.getLength());
            assertEquals(102, got.length);
            byte[] ff = new byte[6];
            Arrays.fill(ff, (byte) 0xff);
            assertArrayEquals(ff, Arrays.copyOfRange(got, 0, 6));
            byte[] mac = { 0x00, 0x1a, 0x2b, 0x3c, 0x4d, (byte) 0xff };
            for (int i = 6; i < 102; i += 6) {
                assertArrayEquals(mac, Arrays.copyOfRange(got, i, i + 6));
            }
        } finally {
            receiver.close();
        }
    }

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
