/*
 * Builds a Wi-Fi remote for Sharp TVs on top of GenericWifiRemote by handing the base class a
 * fixed JSON description of the device and its text commands, then adjusting each raw command
 * after the base class has processed it. Discovery runs through a UPnP ControlPoint:
 * discoverDevices registers one listener that filters for devices whose name or manufacturer
 * mentions Sharp. It then replays devices the control point already knows, and only afterwards
 * starts the control point on a background thread. The listener is kept in a static field so a
 * later discovery call can unregister the previous one before adding its own. Each matching device
 * is reported to the caller with its host, the fixed port 10002, a best-effort MAC address and its
 * friendly name.
 */
package com.cydero.remot.wifi.generic;

import android.content.Context;
import android.util.Log;

import com.cydero.remot.wifi.RemoteType;
import com.cydero.remot.wifi.callbacks.OnWifiDiscoveryListener;
import com.cydero.remot.wifi.network.MacAddress;
import com.cydero.remot.wifi.util.UpnpControlPoint;
import com.cydero.remot.wifi.util.UpnpDummyDisposer;

import java.net.URL;

import org.cybergarage.upnp.ControlPoint;
import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.DeviceList;
import org.cybergarage.upnp.UPnP;
import org.cybergarage.upnp.device.DeviceChangeListener;

/**
 * Remote for one device family whose whole command set lives in the data string below; instances
 * differ only in whether a Context is attached.
 */
public class SharpTvWiFiRemote extends GenericWifiRemote {

	/**
	 * Port reported for every discovered device, regardless of what the UPnP description says; it
	 * matches the "port" value in the JSON below, so keep both in step when changing either.
	 */
	public static final int DEFAULT_PORT = 10002;
	/**
	 * JSON passed to the base constructor: device metadata (tcp, no permanent connection, port
	 * 10002) plus a commands array, each entry with a display name, a data template, method and
	 * format "raw", and an id. Every fixed command's data is a code plus argument padded with
	 * spaces to exactly 8 characters, followed by <cr>, e.g. "POWR0   " and "AVMD100 ". The VOLUME
	 * entry is a slider from 0 to 100 whose template keeps three spaces after <value>, so with a
	 * two-digit value the text before <cr> becomes 9 characters; preProcessRawCommand trims that
	 * back.
	 */
	private static final String data = "{\n" +
			"    \"name\": \"Sharp Smart TV\",\n" +
			"    \"brand\": \"Sharp\",\n" +
			"    \"model\": \"Smart TV\",\n" +
			"    \"protocol\": \"tcp\",\n" +
			"    \"permanent_connection\": false,\n" +
			"    \"port\": 10002,\n" +
			"    \"id\": \"10002\",\n" +
			"    \"commands\": [\n" +
			"        {\n" +
			"            \"name\": \"POWER OFF\",\n" +
			"            \"data\": \"POWR0   <cr>\",\n" +
			"            \"method\": \"raw\",\n" +
			"            \"format\": \"raw\",\n" +
			"            \"id\": \"24ddd14b7a\"\n" +
			"        },\n" +
			"        {\n" +
			"            \"name\": \"POWER ON\",\n" +
			"            \"data\": \"POWR1   <cr>\",\n" +
			"            \"method\": \"raw\",\n" +
			"            \"format\": \"raw\",\n" +
			"            \"id\": \"ffa286ecef\"\n" +
			"        },\n" +
			"        {\n" +
			"            \"name\": \"INPUT\",\n" +
			"            \"data\": \"ITGD0   <cr>\",\n" +
			"            \"method\": \"raw\",\n" +
			"            \"format\": \"raw\",\n" +
			"            \"id\": \"791103bbce\"\n" +
			"        },\n" +
			"        {\n" +
			"            \"name\": \"INPUT TV\",\n" +
			"            \"data\": \"ITVD0   <cr>\",\n" +
			"            \"method\": \"raw\",\n" +
			"            \"format\": \"raw\",\n" +
			"            \"id\": \"c45301a54d\"\n" +
			"        },\n" +
			"        {\n" +
			"            \"name\": \"INPUT HDMI 1\",\n" +
			"            \"data\": \"IAVD1   <cr>\",\n" +
			"            \"method\": \"raw\",\n" +
			"            \"format\": \"raw\",\n" +
			"            \"id\": \"b93a14f717\"\n" +
			"        },\n" +
			"        {\n" +
			"            \"name\": \"INPUT HDMI 2\",\n" +
			"            \"data\": \"IAVD2   <cr>\",\n" +
			"            \"method\": \"raw\",\n" +
			"            \"format\": \"raw\",\n" +
			"            \"id\": \"711f9bb8ea\"\n" +
			"        },\n" +
			"        {\n" +
			"            \"name\": \"INPUT HDMI 3\",\n" +
			"            \"data\": \"IAVD3   <cr>\",\n" +
			"            \"method\": \"raw\",\n" +
			"            \"format\": \"raw\",\n" +
			"            \"id\": \"e607677d01\"\n" +
			"        },\n" +
			"        {\n" +
			"            \"name\": \"INPUT HDMI 4\",\n" +
			"            \"data\": \"IAVD4   <cr>\",\n" +
			"            \"method\": \"raw\",\n" +
			"            \"format\": \"raw\",\n" +
			"            \"id\": \"52d5188a62\"\n" +
			"        },\n" +
			"        {\n" +
			"            \"name\": \"INPUT COMPONENT\",\n" +
			"            \"data\": \"IAVD5   <cr>\",\n" +
			"            \"method\": \"raw\",\n" +
			"            \"format\": \"raw\",\n" +
			"            \"id\": \"4cbf4725cb\"\n" +
			"        },\n" +
			"        {\n" +
			"            \"name\": \"INPUT VIDEO 1\",\n" +
			"            \"data\": \"IAVD6   <cr>\",\n" +
			"            \"method\": \"raw\",\n" +
			"            \"format\": \"raw\",\n" +
			"            \"id\": \"ac35fcac16\"\n" +
			"        },\n" +
			"        {\n" +
			"            \"name\": \"INPUT VIDEO 2\",\n" +
			"            \"data\": \"IAVD7   <cr>\",\n" +
			"            \"method\": \"raw\",\n" +
			"            \"format\": \"raw\",\n" +
			"            \"id\": \"f7c7258e1b\"\n" +
			"        },\n" +
			"        {\n" +
			"            \"name\": \"INPUT PC\",\n" +
			"            \"data\": \"IAVD8   <cr>\",\n" +
			"            \"method\": \"raw\",\n" +
			"            \"format\": \"raw\",\n" +
			"            \"id\": \"f383ce0c8d\"\n" +
			"        },\n" +
			"        {\n" +
			"            \"name\": \"AV TOGGLE\",\n" +
			"            \"data\": \"AVMD0   <cr>\",\n" +
			"            \"method\": \"raw\",\n" +
			"            \"format\": \"raw\",\n" +
			"            \"id\": \"a1de040431\"\n" +
			"        },\n" +
			"        {\n" +
			"            \"name\": \"AV STANDARD\",\n" +
			"            \"data\": \"AVMD1   <cr>\",\n" +
			"            \"method\": \"raw\",\n" +
			"            \"format\": \"raw\",\n" +
			"            \"id\": \"8386f36fb2\"\n" +
			"        },\n" +
			"        {\n" +
			"            \"name\": \"AV MOVIE\",\n" +
			"            \"data\": \"AVMD2   <cr>\",\n" +
			"            \"method\": \"raw\",\n" +
			"            \"format\": \"raw\",\n" +
			"            \"id\": \"6a803ca822\"\n" +
			"        },\n" +
			"        {\n" +
			"            \"name\": \"AV GAME\",\n" +
			"            \"data\": \"AVMD3   <cr>\",\n" +
			"            \"method\": \"raw\",\n" +
			"            \"format\": \"raw\",\n" +
			"            \"id\": \"d8fcd8395b\"\n" +
			"        },\n" +
			"        {\n" +
			"            \"name\": \"AV USER\",\n" +
			"            \"data\": \"AVMD4   <cr>\",\n" +
			"            \"method\": \"raw\",\n" +
			"            \"format\": \"raw\",\n" +
			"            \"id\": \"8269cb6d1a\"\n" +
			"        },\n" +
			"        {\n" +
			"            \"name\": \"AV DYNAMIC (FIXED)\",\n" +
			"            \"data\": \"AVMD5   <cr>\",\n" +
			"            \"method\": \"raw\",\n" +
			"            \"format\": \"raw\",\n" +
			"            \"id\": \"5cb2db4e2b\"\n" +
			"        },\n" +
			"        {\n" +
			"            \"name\": \"AV DYNAMIC\",\n" +
			"            \"data\": \"AVMD6   <cr>\",\n" +
			"            \"method\": \"raw\",\n" +
			"            \"format\": \"raw\",\n" +
			"            \"id\": \"67dbe0c0d9\"\n" +
			"        },\n" +
			"        {\n" +
			"            \"name\": \"AV PC\",\n" +
			"            \"data\": \"AVMD7   <cr>\",\n" +
			"            \"method\": \"raw\",\n" +
			"            \"format\": \"raw\",\n" +
			"            \"id\": \"e1235825d8\"\n" +
			"        },\n" +
			"        {\n" +
			"            \"name\": \"AV X.V.Color\",\n" +
			"            \"data\": \"AVMD8   <cr>\",\n" +
			"            \"method\": \"raw\",\n" +
			"            \"format\": \"raw\",\n" +
			"            \"id\": \"730b27d8cc\"\n" +
			"        },\n" +
			"        {\n" +
			"            \"name\": \"AV VINTAGE\",\n" +
			"            \"data\": \"AVMD13  <cr>\",\n" +
			"            \"method\": \"raw\",\n" +
			"            \"format\": \"raw\",\n" +
			"            \"id\": \"038bc3df72\"\n" +
			"        },\n" +
			"        {\n" +
			"            \"name\": \"AV STANDARD 3D\",\n" +
			"            \"data\": \"AVMD14  <cr>\",\n" +
			"            \"method\": \"raw\",\n" +
			"            \"format\": \"raw\",\n" +
			"            \"id\": \"a79c52d65a\"\n" +
			"        },\n" +
			"        {\n" +
			"            \"name\": \"AV MOVIE 3D\",\n" +
			"            \"data\": \"AVMD15  <cr>\",\n" +
			"            \"method\": \"raw\",\n" +
			"            \"format\": \"raw\",\n" +
			"            \"id\": \"e4a800ab34\"\n" +
			"        },\n" +
			"        {\n" +
			"            \"name\": \"AV GAME 3D\",\n" +
			"            \"data\": \"AVMD16  <cr>\",\n" +
			"            \"method\": \"raw\",\n" +
			"            \"format\": \"raw\",\n" +
			"            \"id\": \"53f3c9314e\"\n" +
			"        },\n" +
			"        {\n" +
			"            \"name\": \"AV AUTO\",\n" +
			"            \"data\": \"AVMD100 <cr>\",\n" +
			"            \"method\": \"raw\",\n" +
			"            \"format\": \"raw\",\n" +
			"            \"id\": \"9ac29413e2\"\n" +
			"        },\n" +
			"        {\n" +
			"            \"name\": \"VOLUME\",\n" +
			"            \"data\": \"VOLM<value>   <cr>\",\n" +
			"            \"type\": \"slider\",\n" +
			"            \"min_value\": 0,\n" +
			"            \"max_value\": 100,\n" +
			"            \"method\": \"raw\",\n" +
			"            \"format\": \"raw\",\n" +
			"            \"id\": \"f341x96c27\"\n" +
			"        },\n" +
			"        {\n" +
			"            \"name\": \"MUTE TOGGLE\",\n" +
			"            \"data\": \"MUTE0   <cr>\",\n" +
			"            \"method\": \"raw\",\n" +
			"            \"format\": \"raw\",\n" +
			"            \"id\": \"c05fe5b159\"\n" +
			"        },\n" +
			"        {\n" +
			"            \"name\": \"MUTE ON\",\n" +
			"            \"data\": \"MUTE1   <cr>\",\n" +
			"            \"method\": \"raw\",\n" +
			"            \"format\": \"raw\",\n" +
			"            \"id\": \"6e617c5b83\"\n" +
			"        },\n" +
			"        {\n" +
			"            \"name\": \"MUTE OFF\",\n" +
			"            \"data\": \"MUTE2   <cr>\",\n" +
			"            \"method\": \"raw\",\n" +
			"            \"format\": \"raw\",\n" +
			"            \"id\": \"32d774deb7\"\n" +
			"        },\n" +
			"        {\n" +
			"            \"name\": \"CHANNEL UP\",\n" +
			"            \"data\": \"CHUP1   <cr>\",\n" +
			"            \"method\": \"raw\",\n" +
			"            \"format\": \"raw\",\n" +
			"            \"id\": \"d15fcec866\"\n" +
			"        },\n" +
			"        {\n" +
			"            \"name\": \"CHANNEL DOWN\",\n" +
			"            \"data\": \"CHDW1   <cr>\",\n" +
			"            \"method\": \"raw\",\n" +
			"            \"format\": \"raw\",\n" +
			"            \"id\": \"8f753ab3e4\"\n" +
			"        },\n" +
			"        {\n" +
			"            \"name\": \"POS CLOCK 0\",\n" +
			"            \"data\": \"CLCK0   <cr>\",\n" +
			"            \"method\": \"raw\",\n" +
			"            \"format\": \"raw\",\n" +
			"            \"id\": \"e694fbafca\"\n" +
			"        },\n" +
			"        {\n" +
			"            \"name\": \"POS CLOCK 40\",\n" +
			"            \"data\": \"CLCK40  <cr>\",\n" +
			"            \"method\": \"raw\",\n" +
			"            \"format\": \"raw\",\n" +
			"            \"id\": \"2accb73b5a\"\n" +
			"        },\n" +
			"        {\n" +
			"            \"name\": \"POS CLOCK 80\",\n" +
			"            \"data\": \"CLCK80  <cr>\",\n" +
			"            \"method\": \"raw\",\n" +
			"            \"format\": \"raw\",\n" +
			"            \"id\": \"55e2f14999\"\n" +
			"        },\n" +
			"        {\n" +
			"            \"name\": \"POS CLOCK 120\",\n" +
			"            \"data\": \"CLCK120 <cr>\",\n" +
			"            \"method\": \"raw\",\n" +
			"            \"format\": \"raw\",\n" +
			"            \"id\": \"791775c8d1\"\n" +
			"        },\n" +
			"        {\n" +
			"            \"name\": \"POS CLOCK 150\",\n" +
			"            \"data\": \"CLCK150 <cr>\",\n" +
			"            \"method\": \"raw\",\n" +
			"            \"format\": \"raw\",\n" +
			"            \"id\": \"2c88d325d2\"\n" +
			"        },\n" +
			"        {\n" +
			"            \"name\": \"POS CLOCK 180\",\n" +
			"            \"data\": \"CLCK180 <cr>\",\n" +
			"            \"method\": \"raw\",\n" +
			"            \"format\": \"raw\",\n" +
			"            \"id\": \"103cb621eb\"\n" +
			"        },\n" +
			"        {\n" +
			"            \"name\": \"POS PHASE 0\",\n" +
			"            \"data\": \"PHSE0   <cr>\",\n" +
			"            \"method\": \"raw\",\n" +
			"            \"format\": \"raw\",\n" +
			"            \"id\": \"48db523a96\"\n" +
			"        },\n" +
			"        {\n" +
			"            \"name\": \"POS PHASE 20\",\n" +
			"            \"data\": \"PHSE20  <cr>\",\n" +
			"            \"method\": \"raw\",\n" +
			"            \"format\": \"raw\",\n" +
			"            \"id\": \"10181ee659\"\n" +
			"        },\n" +
			"        {\n" +
			"            \"name\": \"POS PHASE 40\",\n" +
			"            \"data\": \"PHSE40  <cr>\",\n" +
			"            \"method\": \"raw\",\n" +
			"            \"format\": \"raw\",\n" +
			"            \"id\": \"99d0b257e0\"\n" +
			"        },\n" +
			"        {\n" +
			"            \"name\": \"ASPECT TOGGLE\",\n" +
			"            \"data\": \"WIDE0   <cr>\",\n" +
			"            \"method\": \"raw\",\n" +
			"            \"format\": \"raw\",\n" +
			"            \"id\": \"69be7e7dfc\"\n" +
			"        },\n" +
			"        {\n" +
			"            \"name\": \"ASPECT SIDEBAR\",\n" +
			"            \"data\": \"WIDE1   <cr>\",\n" +
			"            \"method\": \"raw\",\n" +
			"            \"format\": \"raw\",\n" +
			"            \"id\": \"0dee1ff069\"\n" +
			"        },\n" +
			"        {\n" +
			"            \"name\": \"ASPECT STRETCH[AV]\",\n" +
			"            \"data\": \"WIDE2   <cr>\",\n" +
			"            \"method\": \"raw\",\n" +
			"            \"format\": \"raw\",\n" +
			"            \"id\": \"5b79ac4ee3\"\n" +
			"        },\n" +
			"        {\n" +
			"            \"name\": \"ASPECT ZOOM[AV]\",\n" +
			"            \"data\": \"WIDE3   <cr>\",\n" +
			"            \"method\": \"raw\",\n" +
			"            \"format\": \"raw\",\n" +
			"            \"id\": \"fd598d301c\"\n" +
			"        },\n" +
			"        {\n" +
			"            \"name\": \"ASPECT STRETCH[USB]\",\n" +
			"            \"data\": \"WIDE4   <cr>\",\n" +
			"            \"method\": \"raw\",\n" +
			"            \"format\": \"raw\",\n" +
			"            \"id\": \"6d8e4be820\"\n" +
			"        },\n" +
			"        {\n" +
			"            \"name\": \"ASPECT NORMAL\",\n" +
			"            \"data\": \"WIDE5   <cr>\",\n" +
			"            \"method\": \"raw\",\n" +
			"            \"format\": \"raw\",\n" +
			"            \"id\": \"299125c7d5\"\n" +
			"        },\n" +
			"        {\n" +
			"            \"name\": \"ASPECT ZOOM[PC]\",\n" +
			"            \"data\": \"WIDE6   <cr>\",\n" +
			"            \"method\": \"raw\",\n" +
			"            \"format\": \"raw\",\n" +
			"            \"id\": \"3c9f48722e\"\n" +
			"        },\n" +
			"        {\n" +
			"            \"name\": \"ASPECT STRETCH[PC]\",\n" +
			"            \"data\": \"WIDE7   <cr>\",\n" +
			"            \"method\": \"raw\",\n" +
			"            \"format\": \"raw\",\n" +
			"            \"id\": \"dbb0c15131\"\n" +
			"        },\n" +
			"        {\n" +
			"            \"name\": \"ASPECT DOT-BY-DOT\",\n" +
			"            \"data\": \"WIDE8   <cr>\",\n" +
			"            \"method\": \"raw\",\n" +
			"            \"format\": \"raw\",\n" +
			"            \"id\": \"c9ba79bae5\"\n" +
			"        },\n" +
			"        {\n" +
			"            \"name\": \"ASPECT FULLSCREEN\",\n" +
			"            \"data\": \"WIDE9   <cr>\",\n" +
			"            \"method\": \"raw\",\n" +
			"            \"format\": \"raw\",\n" +
			"            \"id\": \"30a55b4d19\"\n" +
			"        },\n" +
			"        {\n" +
			"            \"name\": \"ASPECT AUTO\",\n" +
			"            \"data\": \"WIDE10  <cr>\",\n" +
			"            \"method\": \"raw\",\n" +
			"            \"format\": \"raw\",\n" +
			"            \"id\": \"64419fbf84\"\n" +
			"        },\n" +
			"        {\n" +
			"            \"name\": \"ASPECT ORIGINAL\",\n" +
			"            \"data\": \"WIDE11  <cr>\",\n" +
			"            \"method\": \"raw\",\n" +
			"            \"format\": \"raw\",\n" +
			"            \"id\": \"21be9a84e2\"\n" +
			"        },\n" +
			"        {\n" +
			"            \"name\": \"SURROUND TOGGLE\",\n" +
			"            \"data\": \"ACSU0   <cr>\",\n" +
			"            \"method\": \"raw\",\n" +
			"            \"format\": \"raw\",\n" +
			"            \"id\": \"84910685be\"\n" +
			"        },\n" +
			"        {\n" +
			"            \"name\": \"SURROUND NORMAL\",\n" +
			"            \"data\": \"ACSU1   <cr>\",\n" +
			"            \"method\": \"raw\",\n" +
			"            \"format\": \"raw\",\n" +
			"            \"id\": \"9ec94d9949\"\n" +
			"        },\n" +
			"        {\n" +
			"            \"name\": \"SURROUND OFF\",\n" +
			"            \"data\": \"ACSU2   <cr>\",\n" +
			"            \"method\": \"raw\",\n" +
			"            \"format\": \"raw\",\n" +
			"            \"id\": \"73be82c1c1\"\n" +
			"        },\n" +
			"        {\n" +
			"            \"name\": \"SURROUND 3D HALL\",\n" +
			"            \"data\": \"ACSU4   <cr>\",\n" +
			"            \"method\": \"raw\",\n" +
			"            \"format\": \"raw\",\n" +
			"            \"id\": \"f1d20c0a44\"\n" +
			"        },\n" +
			"        {\n" +
			"            \"name\": \"SURROUND 3D MOVIE\",\n" +
			"            \"data\": \"ACSU5   <cr>\",\n" +
			"            \"method\": \"raw\",\n" +
			"            \"format\": \"raw\",\n" +
			"            \"id\": \"46eb019b25\"\n" +
			"        },\n" +
			"        {\n" +
			"            \"name\": \"SURROUND 3D STANDARD\",\n" +
			"            \"data\": \"ACSU6   <cr>\",\n" +
			"            \"method\": \"raw\",\n" +
			"            \"format\": \"raw\",\n" +
			"            \"id\": \"0b3ca8dc51\"\n" +
			"        },\n" +
			"        {\n" +
			"            \"name\": \"SURROUND 3D STADIUM\",\n" +
			"            \"data\": \"ACSU7   <cr>\",\n" +
			"            \"method\": \"raw\",\n" +
			"            \"format\": \"raw\",\n" +
			"            \"id\": \"caa17b925c\"\n" +
			"        },\n" +
			"        {\n" +
			"            \"name\": \"AUDIO TOGGLE\",\n" +
			"            \"data\": \"ACHA0   <cr>\",\n" +
			"            \"method\": \"raw\",\n" +
			"            \"format\": \"raw\",\n" +
			"            \"id\": \"1375a054e8\"\n" +
			"        },\n" +
			"        {\n" +
			"            \"name\": \"SLEEP OFF\",\n" +
			"            \"data\": \"OFTM0   <cr>\",\n" +
			"            \"method\": \"raw\",\n" +
			"            \"format\": \"raw\",\n" +
			"            \"id\": \"c55f9e8913\"\n" +
			"        },\n" +
			"        {\n" +
			"            \"name\": \"SLEEP 30 MIN\",\n" +
			"            \"data\": \"OFTM1   <cr>\",\n" +
			"            \"method\": \"raw\",\n" +
			"            \"format\": \"raw\",\n" +
			"            \"id\": \"a5bba4e375\"\n" +
			"        },\n" +
			"        {\n" +
			"            \"name\": \"SLEEP 60 MIN\",\n" +
			"            \"data\": \"OFTM2   <cr>\",\n" +
			"            \"method\": \"raw\",\n" +
			"            \"format\": \"raw\",\n" +
			"            \"id\": \"14b5fdbe27\"\n" +
			"        },\n" +
			"        {\n" +
			"            \"name\": \"SLEEP 90 MIN\",\n" +
			"            \"data\": \"OFTM3   <cr>\",\n" +
			"            \"method\": \"raw\",\n" +
			"            \"format\": \"raw\",\n" +
			"            \"id\": \"826a00f5de\"\n" +
			"        },\n" +
			"        {\n" +
			"            \"name\": \"SLEEP 120 MIN\",\n" +
			"            \"data\": \"OFTM4   <cr>\",\n" +
			"            \"method\": \"raw\",\n" +
			"            \"format\": \"raw\",\n" +
			"            \"id\": \"7fe1515ee4\"\n" +
			"        },\n" +
			"        {\n" +
			"            \"name\": \"-/--\",\n" +
			"            \"data\": \"RCKY10  <cr>\",\n" +
			"            \"method\": \"raw\",\n" +
			"            \"format\": \"raw\",\n" +
			"            \"id\": \"e970820d1e\"\n" +
			"        },\n" +
			"        {\n" +
			"            \"name\": \"DOT\",\n" +
			"            \"data\": \"RCKY10  <cr>\",\n" +
			"            \"method\": \"raw\",\n" +
			"            \"format\": \"raw\",\n" +
			"            \"id\": \"e970820d1e\"\n" +
			"        },\n" +
			"        {\n" +
			"            \"name\": \"POWER TOGGLE\",\n" +
			"            \"data\": \"RCKY12  <cr>\",\n" +
			"            \"method\": \"raw\",\n" +
			"            \"format\": \"raw\",\n" +
			"            \"id\": \"38a3e1d651\"\n" +
			"        },\n" +
			"        {\n" +
			"            \"name\": \"REWIND\",\n" +
			"            \"data\": \"RCKY15  <cr>\",\n" +
			"            \"method\": \"raw\",\n" +
			"            \"format\": \"raw\",\n" +
			"            \"id\": \"1814821f85\"\n" +
			"        },\n" +
			"        {\n" +
			"            \"name\": \"PLAY\",\n" +
			"            \"data\": \"RCKY16  <cr>\",\n" +
			"            \"method\": \"raw\",\n" +
			"            \"format\": \"raw\",\n" +
			"            \"id\": \"5c8789b3f8\"\n" +
			"        },\n" +
			"        {\n" +
			"            \"name\": \"FAST FWD\",\n" +
			"            \"data\": \"RCKY17  <cr>\",\n" +
			"            \"method\": \"raw\",\n" +
			"            \"format\": \"raw\",\n" +
			"            \"id\": \"5c21f73fe7\"\n" +
			"        },\n" +
			"        {\n" +
			"            \"name\": \"PAUSE\",\n" +
			"            \"data\": \"RCKY18  <cr>\",\n" +
			"            \"method\": \"raw\",\n" +
			"            \"format\": \"raw\",\n" +
			"            \"id\": \"96a66fa53f\"\n" +
			"        },\n" +
			"        {\n" +
			"            \"name\": \"STOP\",\n" +
			"            \"data\": \"RCKY20  <cr>\",\n" +
			"            \"method\": \"raw\",\n" +
			"            \"format\": \"raw\",\n" +
			"            \"id\": \"6c4ae1d9fb\"\n" +
			"        },\n" +
			"        {\n" +
			"            \"name\": \"RECORD\",\n" +
			"            \"data\": \"RCKY22  <cr>\",\n" +
			"            \"method\": \"raw\",\n" +
			"            \"format\": \"raw\",\n" +
			"            \"id\": \"eb46afaa2b\"\n" +
			"        },\n" +
			"        {\n" +
			"            \"name\": \"OPTION\",\n" +
			"            \"data\": \"RCKY23  <cr>\",\n" +
			"            \"method\": \"raw\",\n" +
			"            \"format\": \"raw\",\n" +
			"            \"id\": \"a315d9d67a\"\n" +
			"        },\n" +
			"        {\n" +
			"            \"name\": \"VOLUME DOWN\",\n" +
			"            \"data\": \"RCKY32  <cr>\",\n" +
			"            \"method\": \"raw\",\n" +
			"            \"format\": \"raw\",\n" +
			"            \"id\": \"413dac70de\"\n" +
			"        },\n" +
			"        {\n" +
			"            \"name\": \"VOLUME UP\",\n" +
			"            \"data\": \"RCKY33  <cr>\",\n" +
			"            \"method\": \"raw\",\n" +
			"            \"format\": \"raw\",\n" +
			"            \"id\": \"1b67092cac\"\n" +
			"        },\n" +
			"        {\n" +
			"            \"name\": \"MENU\",\n" +
			"            \"data\": \"RCKY38  <cr>\",\n" +
			"            \"method\": \"raw\",\n" +
			"            \"format\": \"raw\",\n" +
			"            \"id\": \"f27c3de70d\"\n" +
			"        },\n" +
			"        {\n" +
			"            \"name\": \"SMART CENTRAL\",\n" +
			"            \"data\": \"RCKY39  <cr>\",\n" +
			"            \"method\": \"raw\",\n" +
			"            \"format\": \"raw\",\n" +
			"            \"id\": \"9472a4971d\"\n" +
			"        },\n" +
			"        {\n" +
			"            \"name\": \"OK\",\n" +
			"            \"data\": \"RCKY40  <cr>\",\n" +
			"            \"method\": \"raw\",\n" +
			"            \"format\": \"raw\",\n" +
			"            \"id\": \"cbdb45d2fb\"\n" +
			"        },\n" +
			"        {\n" +
			"            \"name\": \"ARROW UP\",\n" +
			"            \"data\": \"RCKY41  <cr>\",\n" +
			"            \"method\": \"raw\",\n" +
			"            \"format\": \"raw\",\n" +
			"            \"id\": \"5672d567a9\"\n" +
			"        },\n" +
			"        {\n" +
			"            \"name\": \"ARROW DOWN\",\n" +
			"            \"data\": \"RCKY42  <cr>\",\n" +
			"            \"method\": \"raw\",\n" +
			"            \"format\": \"raw\",\n" +
			"            \"id\": \"a4e52defb3\"\n" +
			"        },\n" +
			"        {\n" +
			"            \"name\": \"ARROW LEFT\",\n" +
			"            \"data\": \"RCKY43  <cr>\",\n" +
			"            \"method\": \"raw\",\n" +
			"            \"format\": \"raw\",\n" +
			"            \"id\": \"4e7eb711ae\"\n" +
			"        },\n" +
			"        {\n" +
			"            \"name\": \"ARROW RIGHT\",\n" +
			"            \"data\": \"RCKY44  <cr>\",\n" +
			"            \"method\": \"raw\",\n" +
			"            \"format\": \"raw\",\n" +
			"            \"id\": \"fd6dffd070\"\n" +
			"        },\n" +
			"        {\n" +
			"            \"name\": \"RETURN\",\n" +
			"            \"data\": \"RCKY45  <cr>\",\n" +
			"            \"method\": \"raw\",\n" +
			"            \"format\": \"raw\",\n" +
			"            \"id\": \"1a0dc8e6bb\"\n" +
			"        },\n" +
			"        {\n" +
			"            \"name\": \"EXIT\",\n" +
			"            \"data\": \"RCKY46  <cr>\",\n" +
			"            \"method\": \"raw\",\n" +
			"            \"format\": \"raw\",\n" +
			"            \"id\": \"1a28159a8d\"\n" +
			"        },\n" +
			"        {\n" +
			"            \"name\": \"FAVORITE CH\",\n" +
			"            \"data\": \"RCKY47  <cr>\",\n" +
			"            \"method\": \"raw\",\n" +
			"            \"format\": \"raw\",\n" +
			"            \"id\": \"32941e042d\"\n" +
			"        },\n" +
			"        {\n" +
			"            \"name\": \"CC\",\n" +
			"            \"data\": \"CLCP0   <cr>\",\n" +
			"            \"method\": \"raw\",\n" +
			"            \"format\": \"raw\",\n" +
			"            \"id\": \"32941c342d\"\n" +
			"        },\n" +
			"        {\n" +
			"            \"name\": \"NETFLIX\",\n" +
			"            \"data\": \"RCKY59  <cr>\",\n" +
			"            \"method\": \"raw\",\n" +
			"            \"format\": \"raw\",\n" +
			"            \"id\": \"2d448b1678\"\n" +
			"        }\n" +
			"    ]\n" +
			"}";

	/**
	 * Control point obtained once per instance at construction; discoverDevices configures,
	 * listens on and starts this object.
	 */
	private final ControlPoint cp = UpnpControlPoint.getControlPoint();

	/**
	 * Static so it is shared by all instances: it remembers the listener most recently registered
	 * by discoverDevices so the next call can remove it from cp before adding a fresh one.
	 */
	private static DeviceChangeListener discoveryChangeListener;

	/**
	 * Builds the remote from the embedded JSON without a Context; setCtx can supply one later.
	 */
	public SharpTvWiFiRemote() {
		super(data);
	}

	/**
	 * Same JSON as the no-argument constructor, but stores the Context right after the base class
	 * has been initialised from the data.
	 */
	public SharpTvWiFiRemote(Context ctx) {
		super(data);
		setCtx(ctx);
	}

	/**
	 * Runs the base class's processing first and then removes padding spaces that sit directly
	 * before a carriage return, one per pass, until the string is no longer than 9 characters.
	 * Example: "VOLM50   \r" (10 characters) loses one space in one pass and becomes "VOLM50  \r";
	 * "VOLM100   \r" (11) needs two passes and ends as "VOLM100 \r". A 9-character input such as
	 * "POWR0   \r" is returned unchanged.
	 */
	@Override
	public String preProcessRawCommand(String cmd) {
		String s = super.preProcessRawCommand(cmd);
		// strip spaces before the \r until the command is at most 9 characters long
		int length = s.split('\r' + "").length;

		// Pass counter that caps the loop. If the string stays over 9 characters with no " \r"
		// left, replace changes nothing and the loop would otherwise never end.
		int runs = 0;
		// Both conditions must hold: a single segment as worked out above, and more than 9
		// characters. Reaching 9 stops the trimming, so commands already at 9 keep their padding.
		while (length < 2 && s.length() > 9) {
			runs++;
			// Carriage returns are shown as 'R' so the logged command stays on one readable line.
			Log.d("shortening", s.replace('\r', 'R'));
			// Each pass removes exactly one space before every carriage return. Because the
			// pattern includes the carriage return, only padding that touches it is removed and
			// spaces inside the command are kept.
			s = s.replace(" \r", "" + '\r');
			// runs is incremented before this check, so the loop does at most 101 passes before
			// giving up and returning the string as it stands.
			if (runs > 100) {
				break;
			}
		}
		return s;
	}

	/**
	 * Discovery entry point. Registers a Sharp-filtering listener on cp, synchronously reports
	 * devices cp already holds, then starts cp on a new thread. Results arrive through
	 * discoveryListener and the method returns right after that thread is started, without waiting
	 * for it.
	 */
	@Override
	public void discoverDevices(Context ctx, final OnWifiDiscoveryListener discoveryListener) {
		cp.setNMPRMode(true);

		UPnP.setEnable(9);

		// Created per call so it captures this call's discoveryListener; only additions are
		// handled, and removals are ignored.
		DeviceChangeListener listener = new DeviceChangeListener() {

			@Override
			public void deviceRemoved(Device dev) {}

			// Reports a device only when its friendly name followed by its manufacturer contains
			// "sharp" in any letter case. A device is reported once for each call that sees it, so
			// the replay below and a later UPnP announcement can report the same device more than
			// once.
			@Override
			public void deviceAdded(Device dev) {
				// The two strings are joined with no separator, so the match can succeed on either
				// field, or on text that spans the boundary between them.
				String identifier = dev.getFriendlyName() + dev.getManufacture();
				if (identifier.toLowerCase().trim().contains("sharp")) {
					// The location is the URL of the device description; only its host part is
					// passed on as the address.
					String location = dev.getLocation();
					String ip;
					try {
						// Well-formed URLs give their host directly; a location with no protocol
						// makes the URL constructor throw, which leads to the fallback below.
						URL url = new URL(location);
						ip = url.getHost();
					} catch (Exception e) {
						// Cuts at the last '/' and then at the last ':' of the original location.
						// Example: "host:8080/desc.xml" has '/' at index 9 and ':' at index 4, so
						// the first cut gives "host:8080" and the second gives "host".
						ip = location.substring(0, location.lastIndexOf("/")).substring(0, location.lastIndexOf(":"));
					}

					// Stays empty when the hardware-address lookup throws, so the device is still
					// reported, just without a MAC.
					String mac = "";
					try {
						mac = MacAddress.getHardwareAddress(ip);
					} catch (Exception e) {
						e.printStackTrace();
					}
					// The port comes from DEFAULT_PORT, not from the device, and the last argument
					// is always an empty string; the device type is fixed to SHARP_TV.
					discoveryListener.onWifiRemoteDiscovered(
							ip,
							DEFAULT_PORT + "",
							mac,
							dev.getFriendlyName(),
							RemoteType.SHARP_TV,
							""
					);
				}
			}
		};
		// Removes the listener left by a previous discoverDevices call on any instance, so
		// repeated calls on the same control point do not stack listeners and report each device
		// several times.
		if (discoveryChangeListener != null) {
			cp.removeDeviceChangeListener(discoveryChangeListener);
		}
		// Store before adding so the static field always refers to the listener currently
		// registered by this class.
		discoveryChangeListener = listener;
		// Registered before cp is started, so devices found during start-up reach the listener.
		cp.addDeviceChangeListener(listener);

		/* device list */
		if (cp.getDeviceList() != null) {
			DeviceList devList = cp.getDeviceList();
			// Replays devices the control point already knows through the same filter, on the
			// calling thread, so a repeat call reports them without waiting for new announcements.
			for (int n = 0; n < devList.size(); n++) {
				Device dev = devList.getDevice(n);
				listener.deviceAdded(dev);
			}
		}

		// Start-up is pushed onto a separate thread so the caller does not block on network setup.
		// Any exception, including one from start, is swallowed, so a failed start simply produces
		// no further results.
		new Thread() {
			@Override
			public void run() {
				try {
					cp.start();
					// Installed only after start returns without throwing; if start throws, this
					// line is skipped by the same catch.
					cp.setDeviceDisposer(new UpnpDummyDisposer(cp));
				} catch (Exception ignored) {

				}
			}
		}.start();
	}

	/**
	 * Has no body, so the listener registered by discoverDevices stays on cp and the control point
	 * keeps running after this call; the listener is only replaced on the next discoverDevices
	 * call.
	 */
	@Override
	public void stopDeviceDiscovery() {

	}
}
