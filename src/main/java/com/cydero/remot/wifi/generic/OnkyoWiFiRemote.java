/*
 * Builds a network remote from an embedded JSON command table and finds receivers by a UDP
 * broadcast query. discoverDevices starts a background thread that frames a query string with
 * iSCPToEISCPMessage, broadcasts it, then unwraps each reply with parseEISCPMessage and reports
 * the sender to the OnWifiDiscoveryListener. The framing helpers share one 16-byte header layout:
 * a four-byte ASCII tag, a four-byte field, a big-endian payload size written by intToByteArray
 * and read back by readMessageSize, and four more bytes. The nested ScannerThread holds a second
 * discovery route, which probes each host that HostScanner finds with a TCP connect on the default
 * port.
 */
package com.cydero.remot.wifi.generic;

import android.content.Context;

import com.cydero.remot.wifi.RemoteType;
import com.cydero.remot.wifi.TrackInfo;
import com.cydero.remot.wifi.callbacks.OnWifiDiscoveryListener;
import com.cydero.remot.wifi.network.HostBean;
import com.cydero.remot.wifi.network.NetInfo;
import com.cydero.remot.wifi.network.discovery.HostScanner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Remote whose commands come from the static JSON below, handed to GenericWifiRemote at
 * construction. The only behaviour it adds is receiver discovery, done by the UDP broadcast thread
 * and the TCP-probing ScannerThread.
 */
public class OnkyoWiFiRemote extends GenericWifiRemote {

    /**
     * Destination port for the discovery broadcast and the port that ScannerThread probes over
     * TCP. It is the same value as the "port" field in the JSON table, so discovered devices and
     * configured commands point at one port.
     */
    public static final int DEFAULT_PORT = 60128;

    /**
     * Device description passed to the parent constructor: display name, brand, protocol "tcp", no
     * permanent connection, the port, an id, and a commands array. The command entries shown are
     * all marked method "raw" with format "base64", so their "data" strings are base64-encoded
     * byte payloads that go to the parent as they stand. To add a command, append an object with
     * the same five keys and keep the JSON valid, including the comma between entries.
     */
    private final static String data = "{\n" +
            "    \"name\": \"Onkyo/Integra\",\n" +
            "    \"brand\": \"Onky\",\n" +
            "    \"model\": \"Most WIFI Models\",\n" +
            "    \"protocol\": \"tcp\",\n" +
            "    \"permanent_connection\": false,\n" +
            "    \"port\": 60128,\n" +
            "    \"id\": \"45219987\",\n" +
            "    \"commands\": [\n" +
            "        {\n" +
            "            \"name\": \"NEO CINEMA DSX\",\n" +
            "            \"data\": \"SVNDUAAAABAAAAAYAQAAACExTE1EQTMN\",\n" +
            "            \"method\": \"raw\",\n" +
            "            \"format\": \"base64\",\n" +
            "            \"id\": \"dv0lvrup8a885vr98vp8u5kv6c\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"UNMUTE\",\n" +
            "            \"data\": \"SVNDUAAAABAAAAAYAQAAACExQU1UMDAN\",\n" +
            "            \"method\": \"raw\",\n" +
            "            \"format\": \"base64\",\n" +
            "            \"id\": \"3tdfqa580555uvjt3h0tuas39f\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"NEO MUSIC DSX\",\n" +
            "            \"data\": \"SVNDUAAAABAAAAAYAQAAACExTE1EQTQN\",\n" +
            "            \"method\": \"raw\",\n" +
            "            \"format\": \"base64\",\n" +
            "            \"id\": \"uk223sr1sl7dqdhnvt0f4ht6ib\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"Input FM\",\n" +
            "            \"data\": \"SVNDUAAAABAAAAAYAQAAACExU0xJMjQN\",\n" +
            "            \"method\": \"raw\",\n" +
            "            \"format\": \"base64\",\n" +
            "            \"id\": \"sar49eili78mhd9k944t87covq\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"PLII MOVIE DSX\",\n" +
            "            \"data\": \"SVNDUAAAABAAAAAYAQAAACExTE1EQTAN\",\n" +
            "            \"method\": \"raw\",\n" +
            "            \"format\": \"base64\",\n" +
            "            \"id\": \"74579t69jms5gl1r770e4jt5ei\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"AUDYSSEY DSX\",\n" +
            "            \"data\": \"SVNDUAAAABAAAAAYAQAAACExTE1EMTYN\",\n" +
            "            \"method\": \"raw\",\n" +
            "            \"format\": \"base64\",\n" +
            "            \"id\": \"drfedp7talqdvqqi84jbh2gaon\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"PLII MUSIC DSX\",\n" +
            "            \"data\": \"SVNDUAAAABAAAAAYAQAAACExTE1EQTEN\",\n" +
            "            \"method\": \"raw\",\n" +
            "            \"format\": \"base64\",\n" +
            "            \"id\": \"636t7t60jo4bheac4eh1gk3nfn\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"Input Game\",\n" +
            "            \"data\": \"SVNDUAAAABAAAAAYAQAAACExU0xJMDIN\",\n" +
            "            \"method\": \"raw\",\n" +
            "            \"format\": \"base64\",\n" +
            "            \"id\": \"81k1om6v9rrgnnrmtlk0mt5od9\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"VOLUME UP\",\n" +
            "            \"data\": \"SVNDUAAAABAAAAAYAQAAACExTVZMVVAN\",\n" +
            "            \"method\": \"raw\",\n" +
            "            \"format\": \"base64\",\n" +
            "            \"id\": \"au9pfohbsf8pbus5otkgrdt9k9\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"Input Aux\",\n" +
            "            \"data\": \"SVNDUAAAABAAAAAYAQAAACExU0xJMDMN\",\n" +
            "            \"method\": \"raw\",\n" +
            "            \"format\": \"base64\",\n" +
            "            \"id\": \"ejvdoug6qitg95qghu18s0730i\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"VideoWide WideZoo\",\n" +
            "            \"data\": \"SVNDUAAAABAAAAAYAQAAACExVldNMDQN\",\n" +
            "            \"method\": \"raw\",\n" +
            "            \"format\": \"base64\",\n" +
            "            \"id\": \"7v4fb1m18gpb8q8rjglrsm8fan\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"VOLUME DOWN\",\n" +
            "            \"data\": \"SVNDUAAAABAAAAAaAQAAACExTVZMRE9XTg0=\",\n" +
            "            \"method\": \"raw\",\n" +
            "            \"format\": \"base64\",\n" +
            "            \"id\": \"rf3572eltoukfpmlh4rjvkr9tt\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"MUTE\",\n" +
            "            \"data\": \"SVNDUAAAABAAAAAYAQAAACExQU1UMDEN\",\n" +
            "            \"method\": \"raw\",\n" +
            "            \"format\": \"base64\",\n" +
            "            \"id\": \"ug6h6vhr15apkctvnhs3aa5t16\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"DIGITAL DSX\",\n" +
            "            \"data\": \"SVNDUAAAABAAAAAYAQAAACExTE1EQTYN\",\n" +
            "            \"method\": \"raw\",\n" +
            "            \"format\": \"base64\",\n" +
            "            \"id\": \"klgpg24bjdisqjt4v785j3go45\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"Input UP\",\n" +
            "            \"data\": \"SVNDUAAAABAAAAAYAQAAACExU0xJVVAN\",\n" +
            "            \"method\": \"raw\",\n" +
            "            \"format\": \"base64\",\n" +
            "            \"id\": \"uksc3j0t9ts6t9qedoc6mufot3\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"Input Network\",\n" +
            "            \"data\": \"SVNDUAAAABAAAAAYAQAAACExU0xJMkMN\",\n" +
            "            \"method\": \"raw\",\n" +
            "            \"format\": \"base64\",\n" +
            "            \"id\": \"g0vvkvdsqfubfva59btsnu1djh\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"VideoWide Auto\",\n" +
            "            \"data\": \"SVNDUAAAABAAAAAYAQAAACExVldNMDAN\",\n" +
            "            \"method\": \"raw\",\n" +
            "            \"format\": \"base64\",\n" +
            "            \"id\": \"nb3u3m195q770377ue3h2a45h3\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"Input CBL/SAT\",\n" +
            "            \"data\": \"SVNDUAAAABAAAAAYAQAAACExU0xJMDEN\",\n" +
            "            \"method\": \"raw\",\n" +
            "            \"format\": \"base64\",\n" +
            "            \"id\": \"ukbi4d7mnrc92ef54sokj7l736\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"SURROUND DSX\",\n" +
            "            \"data\": \"SVNDUAAAABAAAAAYAQAAACExTE1EQTUN\",\n" +
            "            \"method\": \"raw\",\n" +
            "            \"format\": \"base64\",\n" +
            "            \"id\": \"u9v6tg5d01dlfts2pju5uf4an5\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"Input AM\",\n" +
            "            \"data\": \"SVNDUAAAABAAAAAYAQAAACExU0xJMjUN\",\n" +
            "            \"method\": \"raw\",\n" +
            "            \"format\": \"base64\",\n" +
            "            \"id\": \"impavstr6ph126cr0q6h61aga0\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"VideoWide FULL\",\n" +
            "            \"data\": \"SVNDUAAAABAAAAAYAQAAACExVldNMDIN\",\n" +
            "            \"method\": \"raw\",\n" +
            "            \"format\": \"base64\",\n" +
            "            \"id\": \"633m4ek9ms0umn388ufgdppuk3\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"VideoWide Zoom\",\n" +
            "            \"data\": \"SVNDUAAAABAAAAAYAQAAACExVldNMDMN\",\n" +
            "            \"method\": \"raw\",\n" +
            "            \"format\": \"base64\",\n" +
            "            \"id\": \"jmei00h3ruj4mcbelknc710hco\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"INPUT Tape1\",\n" +
            "            \"data\": \"SVNDUAAAABAAAAAYAQAAACExU0xJMjAN\",\n" +
            "            \"method\": \"raw\",\n" +
            "            \"format\": \"base64\",\n" +
            "            \"id\": \"ch9f4s0fa8dmkee5216u8keh0b\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"Input USB\",\n" +
            "            \"data\": \"SVNDUAAAABAAAAAYAQAAACExU0xJMjkN\",\n" +
            "            \"method\": \"raw\",\n" +
            "            \"format\": \"base64\",\n" +
            "            \"id\": \"a8uuf8pf6ekfb89024b9r0ptjl\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"POWER OFF\",\n" +
            "            \"data\": \"SVNDUAAAABAAAAAYAQAAACExUFdSMDAN\",\n" +
            "            \"method\": \"raw\",\n" +
            "            \"format\": \"base64\",\n" +
            "            \"id\": \"gm7aujugjrnv6fgrplv9oh53di\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"Input InternetRadio\",\n" +
            "            \"data\": \"SVNDUAAAABAAAAAYAQAAACExU0xJMjgN\",\n" +
            "            \"method\": \"raw\",\n" +
            "            \"format\": \"base64\",\n" +
            "            \"id\": \"vgornqthutiilou5t71l45n6oi\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"Input USB Back\",\n" +
            "            \"data\": \"SVNDUAAAABAAAAAYAQAAACExU0xJMkEN\",\n" +
            "            \"method\": \"raw\",\n" +
            "            \"format\": \"base64\",\n" +
            "            \"id\": \"o5ffj2rb8vqm49448j2npjmq3l\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"INPUT Computer\",\n" +
            "            \"data\": \"SVNDUAAAABAAAAAYAQAAACExU0xJMDUN\",\n" +
            "            \"method\": \"raw\",\n" +
            "            \"format\": \"base64\",\n" +
            "            \"id\": \"qas8288jus2vp74g2pdb3j4vl4\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"Input Tuner\",\n" +
            "            \"data\": \"SVNDUAAAABAAAAAYAQAAACExU0xJMjYN\",\n" +
            "            \"method\": \"raw\",\n" +
            "            \"format\": \"base64\",\n" +
            "            \"id\": \"o08hv2o3ugjvjo16mcug759e69\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"Input Sirius\",\n" +
            "            \"data\": \"SVNDUAAAABAAAAAYAQAAACExU0xJMzIN\",\n" +
            "            \"method\": \"raw\",\n" +
            "            \"format\": \"base64\",\n" +
            "            \"id\": \"97poj3rflpp8iphk7eo3gln9f2\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"VideoWide Next\",\n" +
            "            \"data\": \"SVNDUAAAABAAAAAYAQAAACExVldNVVAN\",\n" +
            "            \"method\": \"raw\",\n" +
            "            \"format\": \"base64\",\n" +
            "            \"id\": \"grpqmn9c04do4qsqghinha3b3g\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"PLII GAME DSX\",\n" +
            "            \"data\": \"SVNDUAAAABAAAAAYAQAAACExTE1EQTIN\",\n" +
            "            \"method\": \"raw\",\n" +
            "            \"format\": \"base64\",\n" +
            "            \"id\": \"aa54moih73djsloph2f8guoje\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"INPUT BluRay\",\n" +
            "            \"data\": \"SVNDUAAAABAAAAAYAQAAACExU0xJMTAN\",\n" +
            "            \"method\": \"raw\",\n" +
            "            \"format\": \"base64\",\n" +
            "            \"id\": \"iud5b8e661il3uci9a94ehd6gq\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"Input CD\",\n" +
            "            \"data\": \"SVNDUAAAABAAAAAYAQAAACExU0xJMjMN\",\n" +
            "            \"method\": \"raw\",\n" +
            "            \"format\": \"base64\",\n" +
            "            \"id\": \"3ffp9m2kvdqi3e1vu9qo2303oi\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"Input DOWN\",\n" +
            "            \"data\": \"SVNDUAAAABAAAAAaAQAAACExU0xJRE9XTg0=\",\n" +
            "            \"method\": \"raw\",\n" +
            "            \"format\": \"base64\",\n" +
            "            \"id\": \"k5crura1fad69dpcc1990uitql\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"Input Tape2\",\n" +
            "            \"data\": \"SVNDUAAAABAAAAAYAQAAACExU0xJMjEN\",\n" +
            "            \"method\": \"raw\",\n" +
            "            \"format\": \"base64\",\n" +
            "            \"id\": \"4s3e5f3p1s5bmjrbcr0hopj625\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"Input Phono\",\n" +
            "            \"data\": \"SVNDUAAAABAAAAAYAQAAACExU0xJMjIN\",\n" +
            "            \"method\": \"raw\",\n" +
            "            \"format\": \"base64\",\n" +
            "            \"id\": \"816iqo2g1p7q51fmd4aqhm49oc\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"Input DVR\",\n" +
            "            \"data\": \"SVNDUAAAABAAAAAYAQAAACExU0xJMDAN\",\n" +
            "            \"method\": \"raw\",\n" +
            "            \"format\": \"base64\",\n" +
            "            \"id\": \"ovs8kf6vml5c0s4sg3l93gsm2f\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"Stereo\",\n" +
            "            \"data\": \"SVNDUAAAABAAAAAYAQAAACExTE1EMDAN\",\n" +
            "            \"method\": \"raw\",\n" +
            "            \"format\": \"base64\",\n" +
            "            \"id\": \"gfcg382bg4d8jsfbbla2mqjvvp\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"Input MusicServer\",\n" +
            "            \"data\": \"SVNDUAAAABAAAAAYAQAAACExU0xJMjcN\",\n" +
            "            \"method\": \"raw\",\n" +
            "            \"format\": \"base64\",\n" +
            "            \"id\": \"adifggbl1qa0sfpinl2e8fmmdk\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"VideoWide SmartZoo\",\n" +
            "            \"data\": \"SVNDUAAAABAAAAAYAQAAACExVldNMDUN\",\n" +
            "            \"method\": \"raw\",\n" +
            "            \"format\": \"base64\",\n" +
            "            \"id\": \"27nf6a1rgvrjhhcc8qp58o5ddu\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"Input Videos\",\n" +
            "            \"data\": \"SVNDUAAAABAAAAAYAQAAACExU0xJMDQN\",\n" +
            "            \"method\": \"raw\",\n" +
            "            \"format\": \"base64\",\n" +
            "            \"id\": \"sovmroeqlb9qnvqd4cfjb3ppl3\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"POWER ON\",\n" +
            "            \"data\": \"SVNDUAAAABAAAAAYAQAAACExUFdSMDEN\",\n" +
            "            \"method\": \"raw\",\n" +
            "            \"format\": \"base64\",\n" +
            "            \"id\": \"8ie75pcu63vk5hmas14kmt8ucs\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"VideoWide43\",\n" +
            "            \"data\": \"SVNDUAAAABAAAAAYAQAAACExVldNMDEN\",\n" +
            "            \"method\": \"raw\",\n" +
            "            \"format\": \"base64\",\n" +
            "            \"id\": \"t2bchkpesr4hatksdo2t2jfafa\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"Input MultiCH\",\n" +
            "            \"data\": \"SVNDUAAAABAAAAAYAQAAACExU0xJMzAN\",\n" +
            "            \"method\": \"raw\",\n" +
            "            \"format\": \"base64\",\n" +
            "            \"id\": \"9okbj13usgoolfifkerrcf3f1t\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"Alchan Stereo\",\n" +
            "            \"data\": \"SVNDUAAAABAAAAAYAQAAACExTE1EMEMN\",\n" +
            "            \"method\": \"raw\",\n" +
            "            \"format\": \"base64\",\n" +
            "            \"id\": \"2nap355t0h3cmq5lg60m3ivank\"\n" +
            "        }\n" +
            "    ]\n" +
            "}";

    /**
     * Builds the remote from the JSON table alone, with no Context set.
     */
    public OnkyoWiFiRemote() {
        super(data);
    }

    /**
     * Same as the no-argument constructor, but also hands the Context to the parent through setCtx
     * once the JSON has been passed up.
     */
    public OnkyoWiFiRemote(Context ctx) {
        super(data);
        setCtx(ctx);
    }

    /**
     * Delegates unchanged, so track information is whatever GenericWifiRemote provides.
     */
    @Override
    public TrackInfo getCurrentTrack() {
        return super.getCurrentTrack();
    }

    /**
     * Delegates unchanged: raw commands from the table reach the parent's preprocessing with
     * nothing added here.
     */
    @Override
    public String preProcessRawCommand(String cmd) {
        return super.preProcessRawCommand(cmd);
    }

    /**
     * Returns at once, because searchForReceivers does its work on a new thread, and results
     * arrive later through discoveryListener callbacks made on that thread. The Context argument
     * is not used on this path. Each call starts its own thread and socket, so two calls give two
     * independent searches.
     */
    @Override
    public void discoverDevices(Context ctx, OnWifiDiscoveryListener discoveryListener) {
        searchForReceivers(discoveryListener);

    }

    /**
     * Has no body, so it cannot cut a running search short. Each search thread ends by itself once
     * a receive waits 10 seconds with no packet, gets an empty payload, or fails to parse a reply.
     */
    @Override
    public void stopDeviceDiscovery() {
    }


    /**
     * Runs the broadcast search on an anonymous Thread so the caller's thread never blocks on
     * network I/O. The steps are: open a socket, broadcast one framed query, then read replies
     * until a timeout or a bad or empty reply, calling the listener once for each good reply.
     */
    private void searchForReceivers(OnWifiDiscoveryListener discoveryListener) {
        new Thread() {
            @Override
            public void run() {
                // Declared outside the try so the finally block can close it whichever step fails.
                DatagramSocket udpSocket = null;
                try {
                    // A null address creates the socket unbound, so the options below can be set
                    // first. The socket gets bound to a local port when it first sends or
                    // receives.
                    udpSocket = new DatagramSocket(null);
                    // Each receive waits at most 10 seconds. When no reply comes in that time,
                    // receive throws, the outer catch takes over, and the finally block closes the
                    // socket. This is the normal way the loop ends once receivers stop answering.
                    udpSocket.setSoTimeout(10000);
                    // Broadcast has to be enabled before sending to the limited broadcast address
                    // below.
                    udpSocket.setBroadcast(true);

                    byte [] sendData;
                    // Wraps the query string in the 16-byte header plus CR LF. The 9-character
                    // string gives a data size of 11 and a 27-byte packet.
                    sendData = iSCPToEISCPMessage("!xECNQSTN");
                    try {
                        // The limited broadcast address reaches every host on the local segment,
                        // so the sender does not need to know the subnet.
                        DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length, InetAddress.getByName("255.255.255.255"), DEFAULT_PORT);
                        udpSocket.send(sendPacket);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // There is no upper bound on replies. Every answering device gives one pass of
                    // the loop and one listener call, in arrival order.
                    while (true) {
                        // A fresh 1024-byte buffer for each packet, so bytes from an earlier,
                        // longer reply cannot leak into the next one. Payloads longer than the
                        // buffer allows are cut off by the datagram API.
                        byte[] recvBuf = new byte[1024];
                        DatagramPacket receivePacket = new DatagramPacket(recvBuf, recvBuf.length);
                        // Blocks until a packet arrives or the 10-second timeout set above
                        // expires.
                        udpSocket.receive(receivePacket);

                        try {
                            // getData returns the whole 1024-byte buffer, not just the bytes
                            // received, so the size check in parseEISCPMessage bounds the payload
                            // at 1024 - 16 = 1008 bytes.
                            byte [] data = parseEISCPMessage(receivePacket.getData());
                            if (data.length == 0) {
                                // Message data size == 0
                                break;
                            }
                            String dataStr = new String(data);
                            // Drops the first five characters of the payload and splits the rest
                            // on '/'. For a payload "ABCDEname/60128/x", receiverInfo is ["name",
                            // "60128", "x"]. A payload shorter than five characters, or with no
                            // '/', throws here and ends the loop through the catch below.
                            String [] receiverInfo = dataStr.substring(5).split("/");
                            String receiverName = receiverInfo[0];
                            // Parsing the second field throws NumberFormatException for
                            // non-numeric text, which also stops the search.
                            int port = Integer.parseInt(receiverInfo[1]);
                            // The address is taken from the UDP sender, not from the payload, so
                            // it is the address the reply actually came from.
                            String ipAddress = receivePacket.getAddress().getHostAddress();

                            // The IP address fills both the first and third arguments, and the
                            // name comes from the reply. The port is passed as a string and the
                            // last argument is empty. The callback runs on this worker thread, so
                            // a listener that touches UI must switch threads itself.
                            discoveryListener.onWifiRemoteDiscovered(ipAddress, port + "", ipAddress, receiverName, RemoteType.ONKYO, "");


                        } catch (Exception e) {
                            // Any parse error or listener exception stops the whole search, not
                            // just the current packet, so one bad reply hides the receivers that
                            // answer after it.
                            e.printStackTrace();
                            break;
                        }
                    }
                    udpSocket.close();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Runs on success and on every exception path. The null check covers a failure
                    // inside the DatagramSocket constructor.
                    if (udpSocket != null) {
                        udpSocket.close();
                    }
                }
            }
        }.start();
    }

    /**
     * Frames an ASCII message as header + message + CR LF. The size field counts the message bytes
     * plus the two trailing bytes. It throws before writing anything when that count exceeds 255,
     * so messages may be at most 253 bytes long.
     */
    private static byte [] iSCPToEISCPMessage(String message) throws IOException {

        byte [] messageBytes = message.getBytes();
        // The extra 2 is for the '\r' and '\n' appended after the message. For "!xECNQSTN", 9 + 2
        // = 11.
        int dataSize = messageBytes.length + 2;
        if (dataSize > 255) {
            throw new IOException("dataSize > 255");
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // The first four header bytes are the ASCII tag; getBytes uses the platform charset, which
        // gives the same four bytes for these characters on common charsets.
        bos.write("ISCP".getBytes());
        bos.write(0);
        bos.write(0);
        bos.write(0);
        // The four bytes 0, 0, 0, 16 form the big-endian value 16, equal to the 16-byte header
        // built by these writes. parseEISCPMessage reads the payload from offset 16 and does not
        // read this field.
        bos.write(16);

        // Header bytes 8 to 11 hold the payload size, big-endian. These are the bytes
        // readMessageSize decodes at offset 8. For 11 they are 00 00 00 0B.
        bos.write(intToByteArray(dataSize));

        // Bytes 12 to 15 complete the 16-byte header, and the message bytes start right after them
        // at offset 16.
        bos.write(1);
        bos.write(0);
        bos.write(0);
        bos.write(0);

        // Written after the full header, so the message occupies exactly the bytes that the size
        // field counts, apart from the CR LF that follows.
        bos.write(messageBytes);
        // Append \r\n
        bos.write('\r');
        bos.write('\n');

        return bos.toByteArray();
    }

    /**
     * Reads a big-endian 32-bit int from four bytes starting at offset, as the reverse of
     * intToByteArray. The caller has to make sure offset + 3 is inside the buffer.
     */
    private static int readMessageSize(byte [] buffer, int offset) {
        // Masking each byte with 0xFF stops sign extension. Without it, a byte 0x80 would widen to
        // -128 and set all high bits. Example: bytes 00 00 00 0B give 11, and bytes 80 00 00 00
        // give a negative int, which the caller rejects.
        return ((buffer[offset + 3] & 0xFF) | (buffer[offset + 2] & 0xFF) << 8 | (buffer[offset + 1] & 0xFF) << 16 | (buffer[offset] & 0xFF) << 24);
    }

    /**
     * Returns a copy of the payload that follows the 16-byte header. Its length is taken from the
     * size field, not from the buffer length. It throws on a null buffer, on one shorter than the
     * header, or on a size that is negative or runs past the end of the buffer. A size of 0
     * returns an empty array, which the discovery loop treats as the end of the search.
     */
    private static byte [] parseEISCPMessage(byte [] data) throws Exception {
        if (data == null || data.length < 16) {
            throw new IOException("Message too short");
        }
        // The size field sits at bytes 8 to 11, matching the layout written by iSCPToEISCPMessage.
        int dataSize = readMessageSize(data, 8);
        // The negative check catches sizes whose top byte is 0x80 or above. The upper bound keeps
        // the arraycopy below within the buffer. For a 1024-byte buffer the largest accepted size
        // is 1008.
        if (dataSize < 0 || dataSize > data.length - 16) {
            throw new IOException("Invalid message size: " + dataSize);
        }
        // The copy holds exactly dataSize bytes, so any CR LF the sender counted in the size stays
        // in the returned payload.
        byte [] message = new byte[dataSize];
        System.arraycopy(data, 16, message, 0, dataSize);
        return message;
    }

    /**
     * Splits an int into four bytes, most significant first. For example, 11 gives {0, 0, 0, 11}
     * and 256 gives {0, 0, 1, 0}. Shifting and masking each byte keeps negative values correct
     * too, because only the low 8 bits of each shifted value are stored.
     */
    public static byte [] intToByteArray(int value) {
        byte[] ret = new byte[4];

        ret[3] = (byte) (value & 0xFF);
        ret[2] = (byte) ((value >> 8) & 0xFF);
        ret[1] = (byte) ((value >> 16) & 0xFF);
        ret[0] = (byte) ((value >> 24) & 0xFF);
        return ret;
    }

    /**
     * Alternative discovery that scans the local network with HostScanner and counts a host as a
     * receiver if a TCP connection to DEFAULT_PORT succeeds. Unlike the broadcast search, it
     * reports the host's hardware address and hostname from the scan result.
     */
    private static class ScannerThread extends Thread {

        /**
         * Created inside run, so the scanner is built on the scanning thread rather than the one
         * that constructs this object.
         */
        private HostScanner hostScanner;
        private NetInfo netInfo;
        private OnWifiDiscoveryListener listener;

        /**
         * The Context is used only to build NetInfo here. It is not kept after construction.
         */
        public ScannerThread(Context ctx, OnWifiDiscoveryListener discoveryListener) {
            netInfo = new NetInfo(ctx);
            listener = discoveryListener;
        }

        @Override
        public void run() {
            // Scanner settings are passed as they stand, with the DEFAULT_PORT preference set
            // below before scanning starts.
            hostScanner = new HostScanner(netInfo, true, 24);
            // The callback must be registered before scan() so that no found host goes unchecked.
            hostScanner.setCallback(new HostScanner.HostScannerCallback() {
                @Override
                public void onHostFound(HostBean host) {
                    try {
                        // Each found host gets a fresh socket, and the connect waits at most 1000
                        // ms, so unreachable hosts slow the scan by up to one second each. Only a
                        // completed connect leads to the listener call. Refused or timed-out
                        // connections land in the empty catch and that host is skipped.
                        Socket socket = new Socket();
                        socket.connect(new InetSocketAddress(host.ipAddress, DEFAULT_PORT), 1000);
                        socket.close();

                        // Connection was successful, it's an Onkyo
                        ScannerThread.this.listener.onWifiRemoteDiscovered(host.ipAddress, DEFAULT_PORT + "", host.hardwareAddress, host.hostname, RemoteType.ONKYO, "");

                    } catch (Exception e) {
                        // connection: been refused or something
                    }
                }
            });
            // Set before scan() is called, so it applies to the whole scan.
            hostScanner.setPrefferedPort(DEFAULT_PORT);
            try {
                // scan() runs on this thread, and onHostFound probes are made from inside it.
                hostScanner.scan();
            } catch (Exception e) {
                // Any exception from the scan is reported as an interruption with the code 2, and
                // no further hosts are reported.
                listener.onWifiScanInterrupted(2);
            }
        }
    }
}
