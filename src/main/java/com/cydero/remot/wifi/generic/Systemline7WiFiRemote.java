/*
 * Describes a multi-zone audio device as a JSON command table handed to GenericWifiRemote, and
 * adapts it at runtime to one zone. Discovery broadcasts a UDP probe and collects replies for a
 * short window. It then queries each device for both zones and reports each zone to the listener
 * as a separate remote, passing the raw zone reply along. When such a reply is given to
 * setExtraData, parseZoneInfo sets the current zone and source names. preProcessRawCommand then
 * uses the zone to fill commands, and getExtraKeys uses the source names to rename keys. Until
 * then, commands go to zone 1.
 */
package com.cydero.remot.wifi.generic;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.cydero.remot.wifi.RemoteType;
import com.cydero.remot.wifi.WifiExtraKey;
import com.cydero.remot.wifi.callbacks.OnWifiDiscoveryListener;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

public class Systemline7WiFiRemote extends GenericWifiRemote {

	/**
	 * UDP port the discovery probe is broadcast to; replies are read on the same ephemeral socket
	 * that sent it.
	 */
	private static final int DISCOVERY_PORT = 30303;
    /**
     * Applies to each receive call, so discovery ends 500 ms after the last reply arrives, not 500
     * ms after the probe.
     */
    private static final int DISCOVERY_TIMEOUT_MS = 500;

    /**
     * Probe text sent during discovery; because a broadcast can come back to the sender, replies
     * equal to it are dropped in listenForResponses.
     */
    public static final String DISCOVERY_PAYLOAD = "IPNetAmp:0:FIND:";
    /**
     * Port given to every discovered device, since replies are not read for a port.
     */
    public static final int DEFAULT_PORT = 9760;

	/**
	 * Each entry's data is a raw template: <zone> is filled by preProcessRawCommand, and slider
	 * entries take a <value> within min_value..max_value, e.g. VOLUME 0 to 30 and ABS BAL -15 to
	 * 15. The SOURCE ids are repeated in the SRC_*_CMD_ID constants below, so changing one here
	 * must be mirrored there.
	 */
	private static final String data = "{\n" +
			"    \"name\": \"Systemline 7\",\n" +
			"    \"brand\": \"Systemline\",\n" +
			"    \"model\": \"S7\",\n" +
			"    \"protocol\": \"tcp\",\n" +
			"    \"permanent_connection\": false,\n" +
			"    \"connect_command\": \"$g1gpn\r\n\",\n" +
			"    \"connect_response\": \"\",\n" +
			"    \"port\": 9760,\n" +
			"    \"id\": \"42214993\",\n" +
			"    \"commands\": [\n" +
			"        {\n" +
			"            \"name\": \"POWER OFF\",\n" +
			"            \"data\": \"$s<zone>srcoff\r\n\",\n" +
			"            \"method\": \"raw\",\n" +
			"            \"format\": \"raw\",\n" +
			"            \"id\": \"44ipzyzggz\"\n" +
			"        },\n" +
			"        {\n" +
			"            \"name\": \"POWER ON\",\n" +
			"            \"data\": \"$s<zone>srcon\r\n\",\n" +
			"            \"method\": \"raw\",\n" +
			"            \"format\": \"raw\",\n" +
			"            \"id\": \"7fkbwyx6s5\"\n" +
			"        },\n" +
			"        {\n" +
			"            \"name\": \"SOURCE 1\",\n" +
			"            \"data\": \"$s<zone>src1\r\n\",\n" +
			"            \"method\": \"raw\",\n" +
			"            \"format\": \"raw\",\n" +
			"            \"id\": \"aoq4pxbs1b\"\n" +
			"        },\n" +
			"        {\n" +
			"            \"name\": \"SOURCE 2\",\n" +
			"            \"data\": \"$s<zone>src2\r\n\",\n" +
			"            \"method\": \"raw\",\n" +
			"            \"format\": \"raw\",\n" +
			"            \"id\": \"esfzn93xp8\"\n" +
			"        },\n" +
			"        {\n" +
			"            \"name\": \"SOURCE 3\",\n" +
			"            \"data\": \"$s<zone>src3\r\n\",\n" +
			"            \"method\": \"raw\",\n" +
			"            \"format\": \"raw\",\n" +
			"            \"id\": \"pd9wl5r2wo\"\n" +
			"        },\n" +
			"        {\n" +
			"            \"name\": \"SOURCE LOCAL\",\n" +
			"            \"data\": \"$s<zone>srcloc\r\n\",\n" +
			"            \"method\": \"raw\",\n" +
			"            \"format\": \"raw\",\n" +
			"            \"id\": \"ep4lfanq0b\"\n" +
			"        },\n" +
			"        {\n" +
			"            \"name\": \"SOURCE PREVIOUS\",\n" +
			"            \"data\": \"$s<zone>srcpre\r\n\",\n" +
			"            \"method\": \"raw\",\n" +
			"            \"format\": \"raw\",\n" +
			"            \"id\": \"zus898e39j\"\n" +
			"        },\n" +
			"        {\n" +
			"            \"name\": \"VOL+\",\n" +
			"            \"data\": \"$s<zone>vol+\r\n\",\n" +
			"            \"method\": \"raw\",\n" +
			"            \"format\": \"raw\",\n" +
			"            \"id\": \"tsv67k8d0e\"\n" +
			"        },\n" +
			"                {\n" +
			"            \"name\": \"VOL-\",\n" +
			"            \"data\": \"$s<zone>vol-\r\n\",\n" +
			"            \"method\": \"raw\",\n" +
			"            \"format\": \"raw\",\n" +
			"            \"id\": \"cgvco3432z\"\n" +
			"        },\n" +
			"        {\n" +
			"            \"name\": \"VOLUME\",\n" +
			"            \"data\": \"$s<zone>vol<value>\r\n\",\n" +
			"            \"type\": \"slider\",\n" +
			"            \"min_value\": 0,\n" +
			"            \"max_value\": 30,\n" +
			"            \"method\": \"raw\",\n" +
			"            \"format\": \"raw\",\n" +
			"            \"id\": \"i0zk11encc\"\n" +
			"        },\n" +
			"        {\n" +
			"            \"name\": \"ABS MAX-VOL\",\n" +
			"            \"data\": \"$s<zone>mxv<value>\r\n\",\n" +
			"            \"type\": \"slider\",\n" +
			"            \"min_value\": 0,\n" +
			"            \"max_value\": 30,\n" +
			"            \"method\": \"raw\",\n" +
			"            \"format\": \"raw\",\n" +
			"            \"id\": \"iu1vzlcssx\"\n" +
			"        },\n" +
			"        {\n" +
			"            \"name\": \"MUTE ON\",\n" +
			"            \"data\": \"$s<zone>volmute\r\n\",\n" +
			"            \"method\": \"raw\",\n" +
			"            \"format\": \"raw\",\n" +
			"            \"id\": \"zfam4u038l\"\n" +
			"        },\n" +
			"        {\n" +
			"            \"name\": \"MUTE OFF\",\n" +
			"            \"data\": \"$s<zone>volmoff\r\n\",\n" +
			"            \"method\": \"raw\",\n" +
			"            \"format\": \"raw\",\n" +
			"            \"id\": \"c7ts52qmnx\"\n" +
			"        },\n" +
			"        {\n" +
			"            \"name\": \"BAS+\",\n" +
			"            \"data\": \"$s<zone>bas+\r\n\",\n" +
			"            \"method\": \"raw\",\n" +
			"            \"format\": \"raw\",\n" +
			"            \"id\": \"ze24mlfsw8\"\n" +
			"        },\n" +
			"        {\n" +
			"            \"name\": \"BAS-\",\n" +
			"            \"data\": \"$s<zone>bas-\r\n\",\n" +
			"            \"method\": \"raw\",\n" +
			"            \"format\": \"raw\",\n" +
			"            \"id\": \"d1o56p086z\"\n" +
			"        },\n" +
			"        {\n" +
			"            \"name\": \"ABS BAS\",\n" +
			"            \"data\": \"$s<zone>bas<value>\r\n\",\n" +
			"            \"type\": \"slider\",\n" +
			"            \"min_value\": -7,\n" +
			"            \"max_value\": 7,\n" +
			"            \"method\": \"raw\",\n" +
			"            \"format\": \"raw\",\n" +
			"            \"id\": \"1gol7gt0in\"\n" +
			"        },\n" +
			"        {\n" +
			"            \"name\": \"TRE+\",\n" +
			"            \"data\": \"$s<zone>tre+\r\n\",\n" +
			"            \"method\": \"raw\",\n" +
			"            \"format\": \"raw\",\n" +
			"            \"id\": \"ba63l3cdxf\"\n" +
			"        },\n" +
			"        {\n" +
			"            \"name\": \"TRE-\",\n" +
			"            \"data\": \"$s<zone>tre-\r\n\",\n" +
			"            \"method\": \"raw\",\n" +
			"            \"format\": \"raw\",\n" +
			"            \"id\": \"o7dm1wf48i\"\n" +
			"        },\n" +
			"        {\n" +
			"            \"name\": \"ABS TRE\",\n" +
			"            \"data\": \"$s<zone>tre<value>\r\n\",\n" +
			"            \"type\": \"slider\",\n" +
			"            \"min_value\": -7,\n" +
			"            \"max_value\": 7,\n" +
			"            \"method\": \"raw\",\n" +
			"            \"format\": \"raw\",\n" +
			"            \"id\": \"tnqvekl673\"\n" +
			"        },\n" +
			"        {\n" +
			"            \"name\": \"BAL+\",\n" +
			"            \"data\": \"$s<zone>bal+\r\n\",\n" +
			"            \"method\": \"raw\",\n" +
			"            \"format\": \"raw\",\n" +
			"            \"id\": \"fonmujfwyu\"\n" +
			"        },\n" +
			"        {\n" +
			"            \"name\": \"BAL-\",\n" +
			"            \"data\": \"$s<zone>bal-\r\n\",\n" +
			"            \"method\": \"raw\",\n" +
			"            \"format\": \"raw\",\n" +
			"            \"id\": \"3jnvzlphqb\"\n" +
			"        },\n" +
			"        {\n" +
			"            \"name\": \"ABS BAL\",\n" +
			"            \"data\": \"$s<zone>bal<value>\r\n\",\n" +
			"            \"type\": \"slider\",\n" +
			"            \"min_value\": -15,\n" +
			"            \"max_value\": 15,\n" +
			"            \"method\": \"raw\",\n" +
			"            \"format\": \"raw\",\n" +
			"            \"id\": \"skz4sefxxi\"\n" +
			"        },\n" +
			"        {\n" +
			"            \"name\": \"PLAY\",\n" +
			"            \"data\": \"$s<zone>trn1\r\n\",\n" +
			"            \"method\": \"raw\",\n" +
			"            \"format\": \"raw\",\n" +
			"            \"id\": \"5c8789b3f8\"\n" +
			"        },\n" +
			"        {\n" +
			"            \"name\": \"STOP\",\n" +
			"            \"data\": \"$s<zone>trn2\r\n\",\n" +
			"            \"method\": \"raw\",\n" +
			"            \"format\": \"raw\",\n" +
			"            \"id\": \"6c4ae1d9fb\"\n" +
			"        },\n" +
			"        {\n" +
			"            \"name\": \"PAUSE\",\n" +
			"            \"data\": \"$s<zone>trn3\r\n\",\n" +
			"            \"method\": \"raw\",\n" +
			"            \"format\": \"raw\",\n" +
			"            \"id\": \"96a66fa53f\"\n" +
			"        },\n" +
			"        {\n" +
			"            \"name\": \"SKIP >|\",\n" +
			"            \"data\": \"$s<zone>trn4\r\n\",\n" +
			"            \"method\": \"raw\",\n" +
			"            \"format\": \"raw\",\n" +
			"            \"id\": \"5c21f73fe7\"\n" +
			"        },\n" +
			"        {\n" +
			"            \"name\": \"SKIP |<\",\n" +
			"            \"data\": \"$s<zone>trn5\r\n\",\n" +
			"            \"method\": \"raw\",\n" +
			"            \"format\": \"raw\",\n" +
			"            \"id\": \"xoqb8a62yx\"\n" +
			"        },\n" +
			"        {\n" +
			"            \"name\": \"REPEAT ON\",\n" +
			"            \"data\": \"$s<zone>trn6\r\n\",\n" +
			"            \"method\": \"raw\",\n" +
			"            \"format\": \"raw\",\n" +
			"            \"id\": \"eb46afaa2b\"\n" +
			"        },\n" +
			"        {\n" +
			"            \"name\": \"REPEAT OFF\",\n" +
			"            \"data\": \"$s<zone>trn7\r\n\",\n" +
			"            \"method\": \"raw\",\n" +
			"            \"format\": \"raw\",\n" +
			"            \"id\": \"a315d9d67a\"\n" +
			"        },\n" +
			"        {\n" +
			"            \"name\": \"RANDOM ON\",\n" +
			"            \"data\": \"$s<zone>trn8\r\n\",\n" +
			"            \"method\": \"raw\",\n" +
			"            \"format\": \"raw\",\n" +
			"            \"id\": \"ptfe90fthu\"\n" +
			"        },\n" +
			"        {\n" +
			"            \"name\": \"RANDOM OFF\",\n" +
			"            \"data\": \"$s<zone>trn9\r\n\",\n" +
			"            \"method\": \"raw\",\n" +
			"            \"format\": \"raw\",\n" +
			"            \"id\": \"szli2lviag\"\n" +
			"        },\n" +
			"        {\n" +
			"            \"name\": \"AL VOL+\",\n" +
			"            \"data\": \"$s<zone>alv+\r\n\",\n" +
			"            \"method\": \"raw\",\n" +
			"            \"format\": \"raw\",\n" +
			"            \"id\": \"32941c342d\"\n" +
			"        },\n" +
			"        {\n" +
			"            \"name\": \"AL VOL-\",\n" +
			"            \"data\": \"$s<zone>alv-\r\n\",\n" +
			"            \"method\": \"raw\",\n" +
			"            \"format\": \"raw\",\n" +
			"            \"id\": \"w68vqluyme\"\n" +
			"        },\n" +
			"        {\n" +
			"            \"name\": \"ABS AL VOL\",\n" +
			"            \"data\": \"$s<zone>alv<value>\r\n\",\n" +
			"            \"type\": \"slider\",\n" +
			"            \"min_value\": 0,\n" +
			"            \"max_value\": 30,\n" +
			"            \"method\": \"raw\",\n" +
			"            \"format\": \"raw\",\n" +
			"            \"id\": \"f341x96c27\"\n" +
			"        }\n" +
			"    ]\n" +
			"}" ;


	/**
	 * Must equal the ids of the SOURCE 1, 2, 3 and SOURCE LOCAL entries in data; getExtraKeys
	 * compares their hash codes with key ids to rename those keys.
	 */
	private static final String SRC_1_CMD_ID = "aoq4pxbs1b";
	private static final String SRC_2_CMD_ID = "esfzn93xp8";
	private static final String SRC_3_CMD_ID = "pd9wl5r2wo";
	private static final String SRC_4_CMD_ID = "ID_NOT_SET";
	private static final String SRC_LOCAL_CMD_ID = "ep4lfanq0b";


	/**
	 * Source names parsed from a zone reply; they stay null until a reply of at least six lines is
	 * parsed, and a null or empty name leaves the key's table name in place.
	 */
	private String src1;
	private String src2;
	private String src3;
	private String src4;
	private String srcLocal;

	/**
	 * Its ordinal is the zone number written into commands (UNKNOWN 0, ZONE1 1, ZONE2 2), so the
	 * default sends zone 1 until a reply says otherwise.
	 */
	private Zone currentZone = Zone.ZONE1;

	public Systemline7WiFiRemote() {
		super(data);
	}

	public Systemline7WiFiRemote(Context ctx) {
		super(data);
		setCtx(ctx);
	}

	/**
	 * The superclass receives the extra data first; only non-empty text is parsed, so null or
	 * empty input keeps the current zone and source names.
	 */
	@Override
	public void setExtraData(String extraData) {
		super.setExtraData(extraData);
		if (extraData != null && extraData.length() > 0) {
			//extra data is the zone info received by sending $g1gpn or $g2gpn
			parseZoneInfo(extraData);

		}
	}

	@Override
	public String preProcessRawCommand(String cmd) {
		String res = super.preProcessRawCommand(cmd);
		//strip spaces in front of line breaks if the command has no separate lines
		int len = res.split(""+(char)13).length;
		// Splitting on CR drops trailing empty parts, so text with no CR or only a final CR gives
		// one part and is stripped, while "x\r\nab" gives two and is not. Once entered, the loop
		// runs until res shrinks to 9 characters or cnt passes 100, each pass removing one more
		// space before every CR and LF.
		int cnt = 0;
		while (len < 2 && res.length() > 9) {
			res = res.replace(" "+(char)13,""+(char)13).replace(" "+(char)10,""+(char)10);
			cnt++;
			if (cnt > 100) {
				break;//to prevent infinite loop
			}
		}
		// ordinal() ties the number sent to the enum order, so reordering Zone changes commands;
		// with ZONE1 "$s<zone>vol+" becomes "$s1vol+".
		return res.replace("<zone>", ""+currentZone.ordinal());
	}

	/**
	 * The first line of the reply sets currentZone and its display name; lines two to six give the
	 * source names. A reply whose first line does not reduce to a number changes nothing.
	 */
	private void parseZoneInfo(String zoneInfo) {
		if (zoneInfo == null || zoneInfo.length() <= 0) {
			return;
		}
		//zoneInfo has several lines, the response to $g1gpn or $g2gpn
		String[] lines = zoneInfo.split("\\r\\n");

		// A single-line reply is ignored entirely, even if it names a zone.
		if (lines.length <= 1) {
			return;
		}

		//for first line
		String zoneNo;
		String dspName;
		// Turns "$r1znnLiving Room" into "1". Text outside letters and whitespace stays after the
		// digit, and then the reply is ignored.
		zoneNo = lines[0].replaceAll("\\$r([0-9])znn([a-zA-Z\\s]*)","$1");
		// Logged before validation, so results that fail to parse as a number also appear.
		Log.e("SYS7_ZONE_INFO", zoneNo);
		try {
			Integer.parseInt(zoneNo);
		} catch (NumberFormatException e) {
			return;
		}
		// 0 selects UNKNOWN and leaves the display name alone; any other number, e.g. 2 or 7, that
		// is not 1 selects ZONE2.
		if (Integer.parseInt(zoneNo) == 0) {
			currentZone = Zone.UNKNOWN;
		} else {
			if (Integer.parseInt(zoneNo) == 1) {
				currentZone = Zone.ZONE1;
			} else {
				currentZone = Zone.ZONE2;
			}
			// Same pattern keeping the second group, so "$r2znnKitchen" gives "Kitchen". The name
			// is stored on the enum constant, which is shared by every instance in the process.
			dspName = lines[0].replaceAll("\\$r(["+"0-9])znn([a-zA-Z\\s]*)", "$2");
			currentZone.setDisplayName(dspName);
		}

		//source names, assuming the zone number of line one is used in all lines
		if (lines.length <= 5) {
			// Replies of five lines or fewer stop here, after the zone is set.
			return;
		}
		// A line that does not match is kept whole: with zoneNo 1, "$r1sn1Radio" gives "Radio" but
		// "$r2sn1Radio" stays unchanged.
		src1 = lines[1].replaceAll("\\$r"+zoneNo+"sn1([a-zA-Z\\s]*)","$1");
		src2 = lines[2].replaceAll("\\$r"+zoneNo+"sn2([a-zA-Z\\s]*)","$1");
		src3 = lines[3].replaceAll("\\$r"+zoneNo+"sn3([a-zA-Z\\s]*)","$1");
		src4 = lines[4].replaceAll("\\$r"+zoneNo+"sn4([a-zA-Z\\s]*)","$1");
		srcLocal = lines[5].replaceAll("\\$r"+zoneNo+"snl([a-zA-Z\\s]*)","$1");
	}

	/**
	 * Returns at once; the scan runs on a low-priority thread, and results reach the listener from
	 * that thread.
	 */
	@Override
	public void discoverDevices(final Context ctx, final OnWifiDiscoveryListener discoveryListener) {
		Thread scanner = new ScannerThread(ctx, discoveryListener);
		scanner.setPriority(Thread.MIN_PRIORITY);
		scanner.start();
	}

	/**
	 * A running scan is not cut short; it ends by itself when a receive times out.
	 */
	@Override
	public void stopDeviceDiscovery() {
		//DO nothing as of now
	}

	/**
	 * Builds 99 favourite buttons, Fav1 to Fav99, each with id "FavN".hashCode() and a raw
	 * "$s<zone>favN" command with CR LF, registered in the inherited maps. It then renames source
	 * keys from parsed names and appends the favourites. Repeated calls put the same ids again.
	 */
	@Override
	public List<WifiExtraKey> getExtraKeys() {
		List<WifiExtraKey> favs = new ArrayList<>();
		for (int i = 1; i < 100; i++) {
			WifiExtraKey extraKey = new WifiExtraKey();
			extraKey.setName("Fav"+i);
			extraKey.setId(("Fav"+i).hashCode());
			extraKey.setType(WifiExtraKey.Type.BUTTON);

			// The stored value keeps the <zone> placeholder, the same one preProcessRawCommand
			// fills in.
			commandValues.put(extraKey.getId(), decodeSpecialChars("$s<zone>fav"+i+"\r" + "\n"));
			commandMethods.put(extraKey.getId(), "raw");
			favs.add(extraKey);
		}


		List<WifiExtraKey> extraKeys =  super.getExtraKeys();
		for(WifiExtraKey key : extraKeys) {
			// Source keys are found by the hash of their JSON id, the same hashing the favourite
			// ids use, and are renamed only when a non-empty name was parsed.
			if (key.getId() == SRC_1_CMD_ID.hashCode() && src1!= null && src1.length() > 0) {
				key.setName(src1);
			}
			if (key.getId() == SRC_2_CMD_ID.hashCode() && src2 != null && src2.length() > 0) {
				key.setName(src2);
			}
			if (key.getId() == SRC_3_CMD_ID.hashCode() && src3 != null && src3.length() > 0) {
				key.setName(src3);
			}
            if (key.getId() == SRC_LOCAL_CMD_ID.hashCode() && srcLocal != null && srcLocal.length() > 0) {
                key.setName(srcLocal);
            }
        }
		// Favourites come after all superclass keys in the returned list.
		extraKeys.addAll(favs);

		return extraKeys;
	}

	/**
	 * Doubles as the zone number through ordinal(); the display name is mutable on the constant
	 * itself.
	 */
	private enum Zone {
		UNKNOWN("UKNOWN ZONE"),
		ZONE1("ZONE 1"),
		ZONE2("ZONE 2");

		private String displayName;

		Zone(String displayName) {
			this.displayName = displayName;
		}

		public void setDisplayName(String dspName) {
			this.displayName = dspName;
		}
	}

	/**
	 * Broadcasts one probe, gathers replies until a receive times out, then queries each device
	 * for both zones and reports them.
	 */
	private class ScannerThread extends Thread {

		private static final String TAG = "Systemline scan thread";

		private static final int NO_IDX = 3;
		private static final int ZONE_1_IDX = 4;
		private static final int ZONE_2_IDX = 5;
		/**
		 * Positions in a CRLF-split reply; a reply needs at least IP_IDX + 1 = 10 parts to be
		 * used.
		 */
		private static final int NAME_IDX = 7;
		private static final int MAC_IDX = 8;
		private static final int IP_IDX = 9;

		private WifiManager mWifi;
		private OnWifiDiscoveryListener listener;

		public ScannerThread(Context ctx, OnWifiDiscoveryListener discoveryListener) {
			this.mWifi = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
			this.listener = discoveryListener;
		}

		@Override
		public void run() {
			// Held for the whole scan so Wi-Fi does not filter multicast traffic while the socket
			// listens; with reference counting, this single acquire is matched by the single
			// release in finally.
			WifiManager.MulticastLock multicastLock = mWifi.createMulticastLock("Smart Remote Systemline lock");
			multicastLock.setReferenceCounted(true);
			multicastLock.acquire();

			DatagramSocket socket = null;
			try {
				//we need explicit socket because we need to set to receive broadcast packages
				socket = new DatagramSocket();
				// Broadcast must be enabled before sending to the subnet broadcast address, or the
				// send fails.
				socket.setBroadcast(true);
				socket.setReuseAddress(true);
				socket.setSoTimeout(DISCOVERY_TIMEOUT_MS);
				// Replies addressed to the probe's source port arrive on this same socket, so it
				// is read right after sending.
				sendDiscoveryRequest(socket);
				listenForResponses(socket);
			} catch (IOException e) {
				Log.e(TAG, "Could not send discovery request", e);
			} finally {
				// Close and release run after success and after any IOException alike.
				if (socket != null) {
					socket.close();
				}
				multicastLock.release();
			}
		}

		private void sendDiscoveryRequest(DatagramSocket socket) throws IOException {
			String data = DISCOVERY_PAYLOAD;
			Log.d(TAG, "Sending data " + data + " to " + getBroadcastAddress());
			// data.length() counts characters; it equals the byte count here because the probe is
			// plain ASCII.
			DatagramPacket packet = new DatagramPacket(data.getBytes(), data.length(),
					getBroadcastAddress(), DISCOVERY_PORT);
			socket.send(packet);
		}

		/**
		 * Derives the subnet broadcast address from DHCP info, or returns null when none is
		 * available.
		 */
		private InetAddress getBroadcastAddress() throws IOException {
			DhcpInfo dhcp = mWifi.getDhcpInfo();
			if (dhcp == null) {
				Log.d(TAG, "Could not get dhcp info");
				return null;
			}

			int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
			byte[] quads = new byte[4];
			// DhcpInfo keeps the first octet in the lowest byte, so shifting from the low end
			// fills quads in address order.
			for (int k = 0; k < 4; k++) {
				quads[k] = (byte) (broadcast >> k * 8);
			}
			return InetAddress.getByAddress(quads);
		}

		private void listenForResponses(DatagramSocket socket) throws IOException {
			long currentTime = System.currentTimeMillis();
			// One datagram per receive; a reply longer than 2048 bytes is cut to the buffer size.
			byte[] buf = new byte[2048];
			// Devices are only collected here; their zone queries wait until listening has ended.
			List<NetAmp> netAmps = new ArrayList<>();
			try {
			DatagramPacket packet = new DatagramPacket(buf, buf.length);
				// The loop ends only by exception, normally a timeout. Devices collected before
				// that are still reported below.
				while (true) {
					// receive shrinks the packet length to the last datagram's size; resetting the
					// buffer restores the full length, so a later, longer reply is not cut.
					packet.setData(buf);
					socket.receive(packet);
					String text = new String(packet.getData(), 0, packet.getLength());
					Log.d(TAG, "Packet received after " + (System.currentTimeMillis() - currentTime) + " " + text);

                    // Any text other than an exact copy of the probe is parsed.
                    if (!text.equals(DISCOVERY_PAYLOAD)) { //Skip our own package
						NetAmp device = parseResponse(text, ((InetSocketAddress) packet.getSocketAddress()).getAddress());
						if (device != null) {
							netAmps.add(device);
						}
                    }
				}
			} catch (SocketTimeoutException e) {
				Log.d(TAG, "Receive timed out", e);
			} catch (IllegalArgumentException e) {
				// Also ends collection; devices parsed so far are still queried below.
				Log.d(TAG, "Error in response: ", e);
			}

			for (NetAmp netAmp : netAmps) {
				// One protocolHandler is reused, so each device's connection data is set before
				// its two queries.
				protocolHandler.setConnectionData(netAmp.ipAddress, Integer.getInteger(netAmp.port, DEFAULT_PORT));
                //request name and current state of each zone
				String resp1 = protocolHandler.sendCommandWithResponse("$g1gpn\r\n", null);
				// One request per zone; each reply becomes a separate remote, so one device yields
				// two listener calls.
				String resp2 = protocolHandler.sendCommandWithResponse("$g2gpn\r\n", null);

				String firstLine1 = resp1.split("\\r\\n")[0];
				// Keeps the letters and spaces after the zone prefix, so device name "Amp" and
				// reply "$r1znnKitchen" give "Amp Kitchen".
				String zone1Info = firstLine1.replaceAll("\\$r1znn([a-zA-Z\\s]*)","$1");

				String firstLine2 = resp2.split("\\r\\n")[0];
				String zone2Info = firstLine2.replaceAll("\\$r2znn([a-zA-Z\\s]*)","$1");

				// The full reply goes as the last argument, in the multi-line form parseZoneInfo
				// reads.
				listener.onWifiRemoteDiscovered(netAmp.ipAddress, netAmp.port, netAmp.mac, netAmp.name+" " + zone1Info, RemoteType.SYSTEMLINE_S7, resp1);
                listener.onWifiRemoteDiscovered(netAmp.ipAddress, netAmp.port, netAmp.mac, netAmp.name+" " + zone2Info, RemoteType.SYSTEMLINE_S7, resp2);
			}
		}

		/**
		 * Turns one reply into a device record, taking name, MAC and IP from fixed CRLF-separated
		 * positions rather than from the packet's sender.
		 */
		private NetAmp parseResponse(String text, InetAddress address) throws IOException {
			// A reply without CRLF, "IPNetAmp" or "FIND" is skipped without stopping the loop.
			if (!text.contains("\r\n") || !text.contains("IPNetAmp") || !text.contains("FIND")) {
				Log.d(TAG, "Invalid NetAmp response: " + text);
				return null;
			}

			String[] components = text.split("\\r\\n");
			// A short reply returns null, so the receive loop moves on to the next packet.
			if (components.length <= IP_IDX) {
				Log.d(TAG, "Incomplete NetAmp response: " + text);
				return null;
			}
			NetAmp netAmp = new NetAmp();
			netAmp.ipAddress = components[IP_IDX];
			netAmp.port = String.valueOf(DEFAULT_PORT);
			netAmp.mac = components[MAC_IDX];
			netAmp.name = components[NAME_IDX];
			return netAmp;
		}

		/**
		 * Holder for one parsed reply; port is text, as it is passed to the listener.
		 */
		private class NetAmp {
			String name;
			String ipAddress;
			String mac;
			String port;
		}
	}
}
