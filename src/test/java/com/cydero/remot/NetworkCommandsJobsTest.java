package com.cydero.remot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.widget.EditText;

import com.cydero.remot.controller.NetUtils;
import com.cydero.remot.controller.RemoteManager;
import com.cydero.remot.ui.FloatLabelEditText;
import com.cydero.remot.helpers.CommandManager;
import com.cydero.remot.launch.Launcher;
import com.cydero.remot.model.Globals;
import com.cydero.remot.pojo.Item;
import com.cydero.remot.pojo.Remote;

import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** Network commands and wake-on-LAN, each sent to a listener this test opens on loopback. */
@RunWith(RobolectricTestRunner.class)
public class NetworkCommandsJobsTest {

	@Before
	public void host() {
		Launcher.prepareHost();
	}

	@After
	public void forget() {
		ChannelsAndMacrosJobsTest.forgetRemotes();
	}

	@Test
	public void rawTcpAndUdpCommandsAreSavedAndSentToTheListeners() throws Exception {
		// Port 0 lets the system choose a free port, and a backlog of 1 is enough for the single
		// connection expected.
		ServerSocket listener = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		final AtomicReference<String> received = new AtomicReference<String>();
		// accept blocks until the command connects, so it waits on its own thread while the test
		// drives the screens. readAllBytes returns once the sender closes, and any exception is
		// swallowed, which leaves received null and fails the assertion below.
		Thread accept = new Thread(() -> {
			try (Socket s = listener.accept(); InputStream in = s.getInputStream()) {
				received.set(new String(in.readAllBytes(), "UTF-8"));
			} catch (Exception e) {
			}
		});
		accept.start();

		NetworkCommandsListActivity list = Robolectric.buildActivity(NetworkCommandsListActivity.class).setup().get();
		list.addNetCommButton.performClick();
		// Idling lets the add popup show before its "Raw TCP" entry is clicked.
		ShadowLooper.idleMainLooper();
		assertTrue(Launcher.click(list, "Raw TCP"));
		// The choice starts the editor by intent, and the editor is then built from that same
		// intent as the system would start it.
		Intent create = shadowOf(list).getNextStartedActivity();
		NetworkCommandCreateNewActivity editor = Robolectric
				.buildActivity(NetworkCommandCreateNewActivity.class, create).setup().get();
		ShadowLooper.idleMainLooper();
		((FloatLabelEditText) editor.findViewById(R.id.edit_name)).setText("Lamp on");
		((FloatLabelEditText) editor.findViewById(R.id.edit_ip)).setText("127.0.0.1");
		((FloatLabelEditText) editor.findViewById(R.id.edit_port)).setText("" + listener.getLocalPort());
		((EditText) editor.findViewById(R.id.edit_content)).setText("LAMP ON");
		editor.executeCommand.performClick();
		// join waits at most 10 seconds, so a command that never connects leaves received null
		// instead of hanging.
		accept.join(10000);
		listener.close();
		assertEquals("LAMP ON", received.get());

		// saved into the network commands remote (the action bar's save)
		editor.actionbarMore.performClick();
		ShadowLooper.idleMainLooper();
		// The first remote of kind network_commands holds the commands, and the newly saved one is
		// its last item.
		Remote network = RemoteManager.getRemotesByKind("network_commands").get(0);
		Item saved = network.getItems().get(network.getItems().size() - 1);
		assertEquals("Lamp on", saved.getFunction());
		assertEquals("127.0.0.1:" + listener.getLocalPort(), saved.getCode2());

		// the same over UDP, its content given as hex
		try (DatagramSocket udp = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
			// With this timeout, receive throws instead of blocking forever when no datagram
			// arrives.
			udp.setSoTimeout(10000);
			NetworkCommandCreateNewActivity udpEditor = editorFor("Raw UDP");
			((FloatLabelEditText) udpEditor.findViewById(R.id.edit_ip)).setText("127.0.0.1");
			((FloatLabelEditText) udpEditor.findViewById(R.id.edit_port)).setText("" + udp.getLocalPort());
			((android.widget.CheckBox) udpEditor.findViewById(R.id.check_hex)).setChecked(true);
			((EditText) udpEditor.findViewById(R.id.edit_content)).setText("4C 41 4D 50");
			udpEditor.executeCommand.performClick();
			DatagramPacket packet = new DatagramPacket(new byte[64], 64);
			udp.receive(packet);
			// With the hex box checked, the content "4C 41 4D 50" goes out as four bytes that read
			// as "LAMP".
			assertEquals("LAMP", new String(packet.getData(), 0, packet.getLength(), "UTF-8"));
		}
	}

	/** Opens the editor for the command type picked in the list's add popup. */
	static NetworkCommandCreateNewActivity editorFor(String type) {
		NetworkCommandsListActivity list = Robolectric.buildActivity(NetworkCommandsListActivity.class).setup().get();
		list.addNetCommButton.performClick();
		ShadowLooper.idleMainLooper();
		// Launcher.click reports whether a view with that text was found and clicked.
		assertTrue(Launcher.click(list, type));
		NetworkCommandCreateNewActivity editor = Robolectric.buildActivity(NetworkCommandCreateNewActivity.class,
				shadowOf(list).getNextStartedActivity()).setup().get();
		ShadowLooper.idleMainLooper();
		return editor;
	}

	@Test
	public void httpGetAndPostCommandsReachTheListener() throws Exception {
		// The list is synchronized because the handler adds to it on the server's threads while
		// the test reads its size.
		final java.util.List<String> requests = java.util.Collections.synchronizedList(new java.util.ArrayList<String>());
		com.sun.net.httpserver.HttpServer http = com.sun.net.httpserver.HttpServer
				.create(new java.net.InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		http.createContext("/", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
			// Each request is recorded as "METHOD URI BODY", so a GET with an empty body leaves a
			// trailing space, as in "GET /lamp?on=1 ".
			requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body);
			byte[] answer = "done".getBytes("UTF-8");
			// The length passed here equals the bytes written next, so the client reads a complete
			// response.
			exchange.sendResponseHeaders(200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		http.start();
		String base = "http://127.0.0.1:" + http.getAddress().getPort();
		try {
			NetworkCommandCreateNewActivity get = editorFor("HTTP GET");
			((FloatLabelEditText) get.findViewById(R.id.edit_url)).setText(base + "/lamp?on=1");
			get.executeCommand.performClick();
			BackendJobsTest.await(() -> requests.size() == 1);
			assertEquals("GET /lamp?on=1 ", requests.get(0));
			// saving it without a name stops at the warning: nothing is stored
			int stored = RemoteManager.getRemotesByKind("network_commands").get(0).getItems().size();
			get.actionbarMore.performClick();
			ShadowLooper.idleMainLooper();
			assertEquals(stored, RemoteManager.getRemotesByKind("network_commands").get(0).getItems().size());

			NetworkCommandCreateNewActivity post = editorFor("HTTP POST");
			((FloatLabelEditText) post.findViewById(R.id.edit_url)).setText(base + "/dim");
			((FloatLabelEditText) post.findViewById(R.id.param_name)).setText("level");
			((FloatLabelEditText) post.findViewById(R.id.param_value)).setText("5");
			post.executeCommand.performClick();
			BackendJobsTest.await(() -> requests.size() == 2);
			// The POST parameter's name and value arrive as the body "level=5".
			assertEquals("POST /dim level=5", requests.get(1));
		} finally {
			// stop(0) shuts the server down without waiting for open exchanges.
			http.stop(0);
		}
	}

	@Test
	public void wakeOnLanEntryWithoutAMacIsRefused() throws Exception {
		WakeOnLanListActivity wol = Robolectric.buildActivity(WakeOnLanListActivity.class).setup().get();
		wol.editnName.getEdit().setText("Desk");
		// With no MAC entered, the entry is refused and the activity stays open.
		wol.manualInput.performClick();
		assertFalse(wol.isFinishing());
	}

	@Test
	public void wakeOnLanEntrySendsTheMagicPacket() throws Exception {
		WakeOnLanListActivity wol = Robolectric.buildActivity(WakeOnLanListActivity.class).setup().get();
		wol.editnName.getEdit().setText("Desk");
		wol.editMac.getEdit().setText("AA:BB:CC:00:11:22");
		wol.manualInput.performClick();
		// The accepted entry comes back as an Item in the result extra "function", with result
		// code RESULT_ALLCODES.
		Item wake = (Item) shadowOf(wol).getResultIntent().getSerializableExtra("function");
		assertEquals(Globals.RESULT_ALLCODES, shadowOf(wol).getResultCode());

		// the Wi-Fi network is loopback alone, so its broadcast address is 127.0.0.1
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.ipAddress = 0x0100007f;
		dhcp.netmask = 0xffffffff;
		WifiManager wifi = (WifiManager) ApplicationContext.getAppContext().getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
		shadowOf(wifi).setDhcpInfo(dhcp);
		// The listener binds WOL_PORT on loopback, where the magic packet is expected.
		try (DatagramSocket listener = new DatagramSocket(NetUtils.WOL_PORT, InetAddress.getByName("127.0.0.1"))) {
			listener.setSoTimeout(10000);
			new CommandManager(wol).sendCode(wake);
			DatagramPacket packet = new DatagramPacket(new byte[200], 200);
			listener.receive(packet);
			// The length 102 is 6 marker bytes plus the 6-byte MAC repeated 16 times (6 + 16 × 6).
			assertEquals(102, packet.getLength());
			// six 0xff bytes, then the MAC address sixteen times
			byte[] mac = { (byte) 0xaa, (byte) 0xbb, (byte) 0xcc, 0, 0x11, 0x22 };
			for (int i = 0; i < 102; i++) {
				// After the six 0xff bytes, i % 6 walks the MAC: byte 6 is 0xaa, byte 11 is 0x22,
				// and byte 12 is 0xaa again.
				assertEquals(i < 6 ? (byte) 0xff : mac[i % 6], packet.getData()[i]);
			}
		}
	}
}
