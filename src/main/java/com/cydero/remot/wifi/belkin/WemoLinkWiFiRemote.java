/*
 * Controls lights paired with a Belkin bridge by posting SOAP requests over HTTP. The connect
 * method fetches the bridge's setup.xml and stores its serial number as extra data. It then sends
 * a GetEndDevices request built with that serial and turns each returned group and device into
 * four extra keys (toggle, on, off, brightness slider) whose ids are the hashCode of the group or
 * device id. sendExtraKey maps a key id back to its id string through bulbIds and sends
 * SetDeviceStatus on a background thread. Discovery uses a UPnP control point and one static
 * listener that each call replaces.
 */
package com.cydero.remot.wifi.belkin;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;

import com.cydero.remot.wifi.ImageHoldingObject;
import com.cydero.remot.wifi.RemoteType;
import com.cydero.remot.wifi.TrackInfo;
import com.cydero.remot.wifi.WifiExtraKey;
import com.cydero.remot.wifi.WifiExtraKey.Type;
import com.cydero.remot.wifi.WifiFeature;
import com.cydero.remot.wifi.WifiFolder;
import com.cydero.remot.wifi.WifiRemote;
import com.cydero.remot.wifi.WifiRemoteState;
import com.cydero.remot.wifi.WifiUnit;
import com.cydero.remot.wifi.callbacks.OnPlaylistLoadListener;
import com.cydero.remot.wifi.callbacks.OnPlaylistsLoadedListener;
import com.cydero.remot.wifi.callbacks.OnTrackInfoUpdateListener;
import com.cydero.remot.wifi.callbacks.OnWifiConnectCallback;
import com.cydero.remot.wifi.callbacks.OnWifiDiscoveryListener;
import com.cydero.remot.wifi.callbacks.OnWifiImageLoadListener;
import com.cydero.remot.wifi.callbacks.OnWifiRemoteStateChangeListener;
import com.cydero.remot.wifi.network.MacAddress;
import com.cydero.remot.wifi.philipstv.HttpConnectionUtils;
import com.cydero.remot.wifi.util.Debug;
import com.cydero.remot.wifi.util.UpnpControlPoint;
import com.cydero.remot.wifi.util.UpnpDummyDisposer;
import com.cydero.remot.wifi.xbmc.Logger;

import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.cybergarage.upnp.ControlPoint;
import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.DeviceList;
import org.cybergarage.upnp.UPnP;
import org.cybergarage.upnp.device.DeviceChangeListener;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class WemoLinkWiFiRemote extends WifiRemote {

	/**
	 * Matched with contains against a discovered device's trimmed device type, so any type string
	 * holding this URN counts as a bridge.
	 */
	private static String WEMO_BRIDGE_URN = "urn:Belkin:device:bridge";
	private static String WEMO_TAG = "#WEMO BRIDGE";
	private static String WEMO_IDENTIFIER = "Wemo Bridge";
	private final String COMMAND_ADDRESS = "/upnp/control/bridge1";
	/**
	 * The single %s is filled with getExtraData(), which parseSerialNumber sets, so the serial
	 * must be parsed before this body is formatted.
	 */
	private String GET_BULB_LIST_BODY = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
			+ "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">\n"
			+ " <s:Body>\n" + "  <u:GetEndDevices xmlns:u=\"urn:Belkin:service:bridge:1\">\n" + "   <DevUDN>uuid:Bridge-1_0-%s</DevUDN>\n"
			+ "   <ReqListType>PAIRED_LIST</ReqListType>\n" + "  </u:GetEndDevices>\n" + " </s:Body>\n" + "</s:Envelope>";
	/**
	 * Already entity-escaped because it travels as text inside DeviceStatusList; the three %s take
	 * the group flag (YES/NO), the group or device id and the capability value for capability
	 * 10006.
	 */
	private final String POWER_BULB_CONTENT = "&lt;DeviceStatusList&gt;&lt;DeviceStatus&gt; \n"
			+ "&lt;IsGroupAction&gt;%s&lt;/IsGroupAction&gt; \n" + "&lt;DeviceID available=&quot;YES&quot;&gt;%s&lt;/DeviceID&gt; \n"
			+ "&lt;CapabilityID&gt;10006&lt;/CapabilityID&gt; \n" + "&lt;CapabilityValue&gt;%s&lt;/CapabilityValue&gt; \n"
			+ "&lt;/DeviceStatus&gt; \n" + "&lt;/DeviceStatusList&gt;";

	/**
	 * Complete brightness envelope for capability 10008; the third %s is the raw level, written as
	 * "<level>:0".
	 */
	private final String SET_VALUE = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
			+ "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">\n"
			+ " <s:Body>\n" + "  <u:SetDeviceStatus xmlns:u=\"urn:Belkin:service:bridge:1\">\n" + "   <DeviceStatusList>&lt;DeviceStatusList&gt; \n"
			+ "&lt;DeviceStatus&gt; \n" + "&lt;IsGroupAction&gt;%s&lt;/IsGroupAction&gt; \n" + "&lt;DeviceID available=&quot;YES&quot;&gt;%s&lt;/DeviceID&gt; \n"
			+ "&lt;CapabilityID&gt;10008&lt;/CapabilityID&gt; \n" + "&lt;CapabilityValue&gt;%s:0&lt;/CapabilityValue&gt; \n"
			+ "&lt;/DeviceStatus&gt; \n" + "&lt;/DeviceStatusList&gt; \n" + "</DeviceStatusList>\n" + "  </u:SetDeviceStatus>\n" + " </s:Body>\n"
			+ "</s:Envelope>";
	/**
	 * CONTENT_CONTENT is swapped by sendHTTPCommand for the formatted POWER_BULB_CONTENT.
	 */
	private final String POWER_BULB_COMMAND = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" + "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">\n" + " <s:Body>\n" + "  <u:SetDeviceStatus xmlns:u=\"urn:Belkin:service:bridge:1\">\n" + "   <DeviceStatusList>CONTENT_CONTENT</DeviceStatusList>\n" + "  </u:SetDeviceStatus>\n" + " </s:Body>\n" + "</s:Envelope>";
	/**
	 * Control point from UpnpControlPoint, used for discovery, device-list replay and
	 * stopDeviceDiscovery.
	 */
	private final ControlPoint cp = UpnpControlPoint.getControlPoint();
	/**
	 * Static, so a listener added by one instance's discoverDevices is removed by the next call on
	 * any instance.
	 */
	private static DeviceChangeListener wemoDiscoveryListener;

	/**
	 * Rebuilt in connect and filled by parseBulbs; getExtraKeys returns this list itself.
	 */
	private ArrayList<WifiExtraKey> extraKeys = new ArrayList<WifiExtraKey>();
	private boolean connected = false;
	/**
	 * Only its unit-volume map is set, in the constructor; getRemoteState returns this object
	 * unchanged.
	 */
	WifiRemoteState state = new WifiRemoteState();

	/**
	 * Group and device ids in the order parseBulbs meets them; identifyBulb searches it to turn a
	 * key id back into an id.
	 */
	private ArrayList<String> bulbIds = new ArrayList<String>();
	/**
	 * Id to display name, filled by parseBulbs for each group and device.
	 */
	private HashMap<String, String> bulbNames = new HashMap<String, String>();

	/**
	 * Gives the state an empty unit-volume map; handlerMain stays null until the Context
	 * constructor or connect creates it.
	 */
	public WemoLinkWiFiRemote() {
		state.setUnitsVolume(new HashMap<String, Integer>());
	}

	/**
	 * Posts connect callbacks to the main looper so listeners run on the UI thread.
	 */
	Handler handlerMain;

	public WemoLinkWiFiRemote(Context ctx) {
		this();
		handlerMain = new Handler(Looper.getMainLooper());
		setCtx(ctx);
	}

	@Override
	public void connect(final OnWifiConnectCallback connectListener) {
		System.currentTimeMillis();
		new Thread() {
			public void run() {
				try {
					// The bridge's description document is read from the configured address and
					// port; its body decides success and yields the serial.
					String urlStr = "http://" + getIpAddress() + ":" + getPort() + "/setup.xml";
					Logger.d(WEMO_TAG, " connect URL: " + urlStr);
					String ret = HttpConnectionUtils.readFromUrl(urlStr);

					// The no-argument constructor leaves the handler null, so it is created here
					// before any callback is posted.
					if (handlerMain == null)
						handlerMain = new Handler(Looper.getMainLooper());
					// A null or empty body reports failure code 1.
					if (ret != null && !ret.equals("")) {
						// The body must mention Belkin in either case; a reachable device that
						// does not reports code 3.
						if (ret != null && (ret.contains("Belkin") || ret.contains("belkin"))) {

							// A fresh list keeps keys from a previous connect from being listed
							// twice.
							extraKeys = new ArrayList<WifiExtraKey>();
							// Must run first: retrieveBulbList puts the parsed serial into the
							// DevUDN of its request.
							WemoLinkWiFiRemote.this.parseSerialNumber(ret);
							String bulbList = retrieveBulbList();
							// retrieveBulbList returns "" on any error; the exception thrown here
							// ends in the catch below and reports code 1.
							if (bulbList.equals(""))
								throw new Exception("Bulb list could not be retrieved");
							WemoLinkWiFiRemote.this.parseBulbs(bulbList);

							// Set before posting so the listener already sees isConnected() as
							// true.
							connected = true;
							handlerMain.post(new Runnable() {

								@Override
								public void run() {
									connectListener.onDeviceConnected();
								}
							});
						} else {
							connected = false;
							handlerMain.post(new Runnable() {

								@Override
								public void run() {
									connectListener.onConnectFailed(3);
								}
							});
						}
						System.currentTimeMillis();
					} else {
						connected = false;
						handlerMain.post(new Runnable() {

							@Override
							public void run() {
								connectListener.onConnectFailed(1);
							}
						});
					}
				} catch (Exception e) {
					// If the exception came before handlerMain was created, nothing is reported
					// and no stack trace is printed.
					if (handlerMain != null) {
						handlerMain.post(new Runnable() {

							@Override
							public void run() {
								connectListener.onConnectFailed(1);
							}
						});
						e.printStackTrace();
					}
				}

			};
		}.start();

	}

	/**
	 * Reports the flag from the last connect or disconnect; no request is made to check the
	 * bridge.
	 */
	@Override
	public boolean isConnected() {
		return connected;
	}

	@Override
	public void disconnect() {
		// Only clears the flag, since each request opens and uses its own connection.
		connected = false;

	}

	@Override
	public boolean isFeatureSupported(WifiFeature feature) {
		// Only GET_REMOTE_STATE is supported, matching getSupportedFeatures.
		if (feature == WifiFeature.GET_REMOTE_STATE)
			return true;
		else
			return false;
	}

	@Override
	public ArrayList<WifiFeature> getSupportedFeatures() {
		ArrayList<WifiFeature> features = new ArrayList<WifiFeature>();
		features.add(WifiFeature.GET_REMOTE_STATE);
		return features;
	}

	@Override
	public WifiRemoteState getRemoteState() {
		Logger.d(WEMO_TAG, "getting remote state");
		return state;
	}

	/**
	 * No updates are pushed; the listener is neither stored nor called.
	 */
	@Override
	public void registerWifiStateUpdates(OnWifiRemoteStateChangeListener stateListener) {

	}

	@Override
	public void unregisterWifiStateUpdates(OnWifiRemoteStateChangeListener stateListener) {

	}

	@Override
	public List<WifiExtraKey> getExtraKeys() {

		Logger.d(WEMO_TAG, "GET Extra Keys");
		return extraKeys;
	}

	@Override
	public void sendExtraKey(WifiExtraKey key) {
		Logger.d(WEMO_TAG, "SEND KEY " + key.getId());

		// Gives "" when no stored id has this hashCode.
		String idValue = identifyBulb(key.getId());

		// parseBulbs sets extraValue1 to 1 only on group keys, so this picks YES or NO for
		// IsGroupAction.
		boolean isGroup = key.getExtraValue1() == 1 ? true : false;

		if (key.getType().equals(Type.SLIDER)) {
			// Scales the 0–100 slider by 2.5 before sending, e.g. 40 becomes 100 and 100 becomes
			// 250.
			int volValue = (int) (key.getValue() * 2.5);
			setBrightness(idValue, "" + volValue, isGroup);
		} else if (key.getType().equals(Type.BUTTON)) {
			// Only buttons check for an unknown id; sliders and toggles send with "" as well.
			if (idValue != null && !idValue.equals("")) {
				String command = "on";
				// The OFF key made by parseBulbs has value -1 and the ON key has 1.
				if (key.getValue() == -1) {
					command = "off";
				}
				executeCommand(idValue, command, isGroup);
			}
		} else if (key.getType().equals(Type.TOGGLE)) {
			String command = "on";
			// The toggle's current value after the user's change picks on or off.
			if (!key.isToggleValue()) {
				command = "off";
			}
			executeCommand(idValue, command, isGroup);
		}
	}

	// Key ids are the hash codes of the bulb or group ids
	private String identifyBulb(int idValue) {
		try {
			// Linear scan returning the first id whose hashCode equals the key id, so on equal
			// hashes the id stored earliest wins; any exception also gives "".
			for (String bulbId : bulbIds) {
				if (bulbId.hashCode() == idValue)
					return bulbId;
			}
		} catch (Exception e) {
		}
		return "";
	}

	/**
	 * Any state other than "on" (case-insensitive) sends off; sendHTTPCommand starts its own
	 * thread as well, so this one only hands over.
	 */
	private void executeCommand(final String bulbID, final String state, final boolean isGroup) {
		new Thread() {
			public void run() {
				if (state.equalsIgnoreCase("on")) {
					sendHTTPCommand(bulbID, true, isGroup);
				} else {
					sendHTTPCommand(bulbID, false, isGroup);
				}
			};
		}.start();
	}

	@Override
	public void discoverDevices(Context ctx, final OnWifiDiscoveryListener discoveryListener) {
		Debug.d("#WEMO DISCOVER");

		cp.setNMPRMode(true);
		// Limits UPnP to IPv4 addresses, which the location parsing below expects.
		UPnP.setEnable(UPnP.USE_ONLY_IPV4_ADDR);
		DeviceChangeListener listener = new DeviceChangeListener() {

			@Override
			public void deviceAdded(Device dev) {
				Debug.d("WeMoLink discovery", "checking if device is wemo: " + dev.getFriendlyName());
				// Devices whose type lacks the bridge URN are ignored without a callback.
				if (dev.getDeviceType().trim().contains(WEMO_BRIDGE_URN)) {

					// With the scheme removed the location reads "host:port/path", e.g.
					// "H:49153/setup.xml".
					String location = dev.getLocation().replace("http://", "");
					String ipAddress = location.substring(0, location.lastIndexOf("/"));
					// Reuses the colon index from location, which is valid because ipAddress is a
					// prefix of location; "H:49153" becomes "H".
					ipAddress = ipAddress.substring(0, location.lastIndexOf(":"));

					// Text between the last colon and the last slash, e.g. "49153".
					String port = location.substring(location.lastIndexOf(":") + 1, location.lastIndexOf("/"));
					String mac = "";

					try {
						// A failed lookup is only printed, leaving mac as "".
						InetAddress.getByName(ipAddress);
						mac = MacAddress.getHardwareAddress(ipAddress);
					} catch (Exception e) {
						e.printStackTrace();
					}

					// Reported even when mac is still "", with the same identifier and type for
					// every bridge.
					discoveryListener.onWifiRemoteDiscovered(ipAddress, port, mac, WEMO_IDENTIFIER, RemoteType.WEMO_LINK, "");

				}

			}

			@Override
			public void deviceRemoved(Device arg0) {

			}
		};
		// Replaces the earlier listener so repeated discovery calls do not stack callbacks on the
		// control point.
		if (wemoDiscoveryListener != null)
			cp.removeDeviceChangeListener(wemoDiscoveryListener);
		wemoDiscoveryListener = listener;
		cp.addDeviceChangeListener(listener);
		// Devices the control point already knows are replayed through the same listener, since
		// deviceAdded fires only for new ones.
		if (cp.getDeviceList() != null) {
			DeviceList dl = cp.getDeviceList();
			for (int i = 0; i < dl.size(); i++) {
				listener.deviceAdded(dl.getDevice(i));
			}
		}

		// Started off the calling thread; a start failure is swallowed, so discovery then just
		// finds nothing new.
		new Thread() {
			public void run() {

				try {
					cp.start();
					cp.setDeviceDisposer(new UpnpDummyDisposer(cp));
				} catch (Exception e) {
				}
			};
		}.start();
	}

	@Override
	public void stopDeviceDiscovery() {
		// Stops the control point that discoverDevices started.
		cp.stop();
	}

	/**
	 * Posts GetEndDevices for the paired list and returns the unescaped response, or "" if any
	 * step fails.
	 */
	private String retrieveBulbList() {
		String responseMsg = "";
		try {
			URL myURL = new URL("http://" + getIpAddress() + ":" + this.getPort() + COMMAND_ADDRESS);

			HttpURLConnection sendCommConnection = (HttpURLConnection) myURL.openConnection();
			sendCommConnection.setRequestMethod("POST");
			sendCommConnection.setDoOutput(true);
			sendCommConnection.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
			sendCommConnection.setRequestProperty("User-Agent", "CyberGarage-HTTP/1.0");
			sendCommConnection.setRequestProperty("SOAPACTION", "\"urn:Belkin:service:bridge:1#GetEndDevices\"");
			OutputStream os = sendCommConnection.getOutputStream();

			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
			// The serial from parseSerialNumber becomes part of the DevUDN.
			writer.write(String.format(GET_BULB_LIST_BODY, getExtraData()));

			writer.flush();
			writer.close();
			sendCommConnection.connect();

			InputStream stream = sendCommConnection.getInputStream();
			String ret = HttpConnectionUtils.convertStreamToString(stream);
			// The device list comes back entity-escaped inside the SOAP envelope
			responseMsg = Html.fromHtml(ret).toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return responseMsg;
	}

	/**
	 * Takes the first serialNumber element's text as extra data; with no such element or a parse
	 * error, extra data is left as it was.
	 */
	private void parseSerialNumber(String response) {
		InputSource is;

		is = new InputSource(new StringReader(response));

		try {
			DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
			Document doc = docBuilder.parse(is);
			Element rootElement = doc.getDocumentElement();

			NodeList groups = rootElement.getElementsByTagName("serialNumber");

			if (groups != null && groups.getLength() > 0) {
				String serialId = groups.item(0).getTextContent();
				Debug.d(WEMO_TAG + " SERIAL ID = " + serialId);
				setExtraData(serialId);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Parses GroupInfo and DeviceInfo elements into keys, bulbIds and bulbNames; a parse error
	 * prints and leaves whatever was added before it.
	 */
	private void parseBulbs(String response) {

		// An XML declaration is only valid at the very start of a document, so removing it keeps
		// the parser from failing when other text comes before it.
		response = response.replace("<?xml version=\"1.0\" encoding=\"utf-8\"?>", "");

		InputSource is;

		is = new InputSource(new StringReader(response));

		try {
			DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
			Document doc = docBuilder.parse(is);
			Element rootElement = doc.getDocumentElement();

			// Groups first, so group keys come before device keys in extraKeys.
			NodeList groups = rootElement.getElementsByTagName("GroupInfo");

			if (groups != null && groups.getLength() > 0) {
				Debug.d("#WEMO GROUPS " + groups.getLength());
				for (int i = 0; i < groups.getLength(); i++) {

					Node group = groups.item(i);
					int childrenSize = group.getChildNodes().getLength();
					String id = "";
					String name = "";
					String currentVolume = "";
					boolean isOff = false;
					for (int j = 0; j < childrenSize; j++) {

						// Child names are compared case-insensitively, and the id joins bulbIds as
						// soon as it is read.
						if (group.getChildNodes().item(j).getNodeName().equalsIgnoreCase("groupid")) {
							id = group.getChildNodes().item(j).getTextContent();
							bulbIds.add(id);
						}

						if (group.getChildNodes().item(j).getNodeName().equalsIgnoreCase("GroupName")) {
							name = group.getChildNodes().item(j).getTextContent();
						}

						if (group.getChildNodes().item(j).getNodeName().equalsIgnoreCase("GroupCapabilityValues")) {
							// E.g. "1,200:0" gives isOff false and currentVolume "200"; "0" gives
							// isOff true and leaves currentVolume "".
							String[] data = group.getChildNodes().item(j).getTextContent().split(",");
							isOff = data[0].equals("0") ? true : false;
							if (data.length > 1)
								currentVolume = data[1].split(":")[0];
							Debug.d("#WEMO GROUP CURR VALUE " + currentVolume);
						}
					}

					// add the on off button

					WifiExtraKey key = new WifiExtraKey();
					// Each group gets four keys sharing the id's hashCode, all with extraValue1 1
					// so sendExtraKey sends them as group actions.
					key.setValue(1);
					key.setName(name + " Toggle");
					key.setId(id.hashCode());
					key.setExtraValue1(1);
					key.setType(Type.TOGGLE);
					key.setToggleValue(!isOff);
					extraKeys.add(key);

					key = new WifiExtraKey();
					key.setValue(1);
					key.setName(name + " ON");
					key.setId(id.hashCode());
					key.setExtraValue1(1);
					// No type is set here; value 1 tells sendExtraKey's button branch to send on.
					extraKeys.add(key);

					key = new WifiExtraKey();
					key.setValue(-1);
					key.setName(name + " OFF");
					key.setId(id.hashCode());
					key.setExtraValue1(1);
					extraKeys.add(key);

					// add the brightness

					key = new WifiExtraKey();
					key.setName(name + " BRIGHTNESS");
					key.setId(id.hashCode());
					key.setExtraValue1(1);
					key.setType(Type.SLIDER);
					key.setMaxValue(100);
					int currentVolumex = 0;
					try {
						// Converts the bridge level to the 0–100 slider, e.g. 200 / 2.55 = 78.4
						// gives 78; an empty or non-numeric level leaves 0.
						currentVolumex = (int) (Integer.parseInt(currentVolume) / 2.55f);
					} catch (NumberFormatException e) {
					}
					key.setValue(currentVolumex);
					extraKeys.add(key);

					bulbNames.put(id, name);
				}

			}

			// Devices get the same four keys but extraValue1 is never set, and sendExtraKey reads
			// only the value 1 as a group.
			NodeList devices = rootElement.getElementsByTagName("DeviceInfo");
			if (devices != null && devices.getLength() > 0) {
				for (int i = 0; i < devices.getLength(); i++) {
					Node device = devices.item(i);
					int childrenSize = device.getChildNodes().getLength();
					String id = "";
					String currentVolume = "";
					String name = "";
					boolean isOff = false;
					for (int j = 0; j < childrenSize; j++) {
						if (device.getChildNodes().item(j).getNodeName().equalsIgnoreCase("deviceid")) {
							id = device.getChildNodes().item(j).getTextContent();
							bulbIds.add(id);
						}

						// Read like GroupCapabilityValues: a first field of "0" means off and the
						// part before the colon in the second field is the level.
						if (device.getChildNodes().item(j).getNodeName().equalsIgnoreCase("CurrentState")) {
							String[] data = device.getChildNodes().item(j).getTextContent().split(",");
							isOff = data[0].equals("0") ? true : false;
							if (data.length > 1)
								currentVolume = data[1].split(":")[0];

						}

						// Name comes from friendlyname here, not GroupName as for groups.
						if (device.getChildNodes().item(j).getNodeName().equalsIgnoreCase("friendlyname")) {
							name = device.getChildNodes().item(j).getTextContent();
						}
					}

					// add the on off button

					WifiExtraKey key = new WifiExtraKey();
					key.setValue(1);
					key.setName(name + " Toggle");
					key.setId(id.hashCode());
					key.setType(Type.TOGGLE);
					key.setToggleValue(!isOff);
					extraKeys.add(key);

					key = new WifiExtraKey();
					key.setValue(1);
					key.setName(name + " ON");
					key.setId(id.hashCode());
					extraKeys.add(key);

					key = new WifiExtraKey();
					key.setValue(-1);
					key.setName(name + " OFF");
					key.setId(id.hashCode());
					extraKeys.add(key);

					// add the brightness

					key = new WifiExtraKey();
					key.setName(name + " BRIGHTNESS");
					key.setId(id.hashCode());
					key.setType(Type.SLIDER);
					key.setMaxValue(100);
					int currentVolumex = 0;
					try {
						currentVolumex = (int) (Integer.parseInt(currentVolume) / 2.55f);
					} catch (NumberFormatException e) {
					}
					key.setValue(currentVolumex);
					extraKeys.add(key);

					bulbNames.put(id, name);

					// Only logs; state's unit-volume map is not updated.
					Logger.d(WEMO_TAG, "setting unit volume id: " + id + ", value: " + currentVolumex);
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends capability 10008 on its own thread; nothing is returned and errors are only printed.
	 */
	private void setBrightness(final String bulbId, final String valueContent, final boolean isGroup) {

		new Thread() {
			public void run() {
				try {

					// Fills SET_VALUE with the group flag, the id and the scaled level, e.g. level
					// 100 is sent as "100:0".
					String content = String.format(SET_VALUE, isGroup ? "YES" : "NO", bulbId, valueContent);
					URL myURL = new URL("http://" + getIpAddress() + ":" + WemoLinkWiFiRemote.this.getPort() + "/upnp/control/bridge1");
					Debug.d("url", myURL.toExternalForm() + " ");
					Debug.d("content", content);
					HttpURLConnection sendCommConnection = (HttpURLConnection) myURL.openConnection();
					sendCommConnection.setRequestMethod("POST");
					sendCommConnection.setDoOutput(true);
					sendCommConnection.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
					sendCommConnection.setRequestProperty("User-Agent", "CyberGarage-HTTP/1.0");

					sendCommConnection.setRequestProperty("SOAPACTION", "\"urn:Belkin:service:bridge:1#SetDeviceStatus\"");
					OutputStream os = sendCommConnection.getOutputStream();
					BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
					writer.write(content);
					writer.flush();
					writer.close();
					sendCommConnection.connect();
					// Reading the response code waits for the bridge to answer; the code itself is
					// discarded.
					sendCommConnection.getResponseCode();

				} catch (Exception e) {
					e.printStackTrace();
				}

			};
		}.start();

	}

	private void sendHTTPCommand(final String bulbID, final boolean on, final boolean isGroup) {

		new Thread() {
			public void run() {
				String newState = "";
				if (on) {
					// "1,140:0" is sent for on and plain "0" for off, as the capability value.
					newState = "1,140:0";
				} else {
					newState = "0";
				}
				String group = "NO";
				if (isGroup)
					group = "YES";
				String content = String.format(POWER_BULB_CONTENT, group, bulbID, newState);
				// Plain replace, not format, inserts the already-formatted content into the
				// envelope.
				String body = POWER_BULB_COMMAND.replace("CONTENT_CONTENT", content);
				Debug.d("#WEMO POWER " + body);

				try {
					URL myURL = new URL("http://" + getIpAddress() + ":" + WemoLinkWiFiRemote.this.getPort() + "/upnp/control/bridge1");

					Debug.d("#WEMO URL", myURL.toExternalForm() + " ");
					HttpURLConnection sendCommConnection = (HttpURLConnection) myURL.openConnection();
					sendCommConnection.setRequestMethod("POST");
					sendCommConnection.setDoOutput(true);
					sendCommConnection.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
					sendCommConnection.setRequestProperty("User-Agent", "CyberGarage-HTTP/1.0");

					sendCommConnection.setRequestProperty("SOAPACTION", "\"urn:Belkin:service:bridge:1#SetDeviceStatus\"");
					OutputStream os = sendCommConnection.getOutputStream();
					BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
					writer.write(body);
					writer.flush();
					writer.close();
					sendCommConnection.connect();
					// The status is only logged; a failed request leaves no trace in keys or
					// state.
					int responseCod = sendCommConnection.getResponseCode();
					String responseMsg = sendCommConnection.getResponseMessage();
					Debug.e("Resp: ", responseCod + " / " + responseMsg);

				} catch (Exception e) {
					e.printStackTrace();
				}

			};
		}.start();
	}

	/**
	 * No images are loaded and the listener is never called.
	 */
	@Override
	public void loadImage(ImageHoldingObject object, OnWifiImageLoadListener loadListener) {

	}

	@Override
	public List<WifiUnit> getAvailableUnits() {
		// No units; a new empty list on each call.
		return new ArrayList<WifiUnit>();
	}

	@Override
	public void setUnitVolume(String unitId, int value) {

	}

	@Override
	public void setVolume(int value) {

	}

	/**
	 * Not supported; the listener is never called, like the other media methods below.
	 */
	@Override
	public void getAllPlaylists(OnPlaylistsLoadedListener listener) {

	}

	@Override
	public void browse(WifiFolder folder, OnPlaylistLoadListener playlistListener) {

	}

	@Override
	public void getCurrentPlaylist(OnPlaylistLoadListener playlistListener) {

	}

	@Override
	public void registerTrackInfoUpdates(OnTrackInfoUpdateListener trackListener) {

	}

	@Override
	public void unregisterTrackInfoUpdates(OnTrackInfoUpdateListener trackListener) {

	}

	@Override
	public TrackInfo getCurrentTrack() {
		// There is no track, so callers get null.
		return null;
	}

	@Override
	public void playTrack(TrackInfo track) {

	}

	@Override
	public void toggleFullscreen() {

	}

	@Override
	public void scrollAspectRatio() {

	}

	@Override
	public void toggleCrossfade() {

	}

	/**
	 * No-op; getSupportedFeatures lists only GET_REMOTE_STATE.
	 */
	@Override
	public void sendButtonKey(WifiFeature key) {

	}

	@Override
	public void seek(int index) {

	}

	@Override
	public void setModeShuffle() {

	}

	@Override
	public void setModeRepeat() {

	}

	@Override
	public void setBass(int value) {

	}

	@Override
	public void setTreble(int value) {

	}

	@Override
	public void setBalance(int balance) {

	}

	@Override
	public void sendText(String text) {

	}

	@Override
	public void sendKeyboardKey(char key) {

	}

}
