/*
 * Sends remote-control requests over HTTP to the host named in a UPnP device's location. Each
 * public action builds a small JSON object, such as a "remote" key code, "keyboard" text, a
 * "service" id or a "volume" level, and passes it to sendCommand. sendCommand opens a fresh POST
 * connection to port 3388 on every call and returns the response body as a string. Between calls
 * the object keeps the UPnP device and host fixed at construction, the last loaded service list
 * and the last volume sent.
 */
package com.cydero.remot.wifi.wd;

import android.support.annotation.NonNull;

import com.cydero.remot.wifi.util.Debug;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;
import org.cybergarage.upnp.Device;

public class WdTvDevice {

	/**
	 * One element of the "services" array read by loadSvcList; serviceId and imageUrl take their
	 * JSON keys from the annotations, while name and description are matched by field name, so
	 * renaming them changes which keys are read.
	 */
	public static class WdTvService {
		@JsonProperty("service_id")
		public String serviceId;
		
		public static class ImageURL {
			public String tn109x109s1;
			public String tn253x151s1;
		}

		@JsonProperty("image_url")
		public ImageURL imageUrl;

		public String name;
		public String description;
	}

	/**
	 * Key codes placed as the "remote" value by sendControlCommand; they are inserted between
	 * quotes without escaping, so each constant must already be valid JSON string content.
	 */
	public static final String CMD_PLAYPAUSE = "p";
	public static final String CMD_PREV = "[";
	public static final String CMD_NEXT = "]";
	public static final String CMD_POWER = "w";
	public static final String CMD_HOME = "0";
	public static final String CMD_REW = "H";
	public static final String CMD_FWD = "I";
	public static final String CMD_STOP = "t";
	public static final String CMD_SUBTITLES = "\\\\";
	public static final String CMD_AUDIO = ",";
	public static final String CMD_BACK = "T";
	public static final String CMD_CURSOR_UP = "u";
	public static final String CMD_CURSOR_DOWN = "d";
	public static final String CMD_CURSOR_LEFT = "l";
	public static final String CMD_CURSOR_RIGHT = "r";
	public static final String CMD_OPTION = "G";
	public static final String CMD_ENTER_OK = "n";
	public static final String CMD_PREV_PAGE = "U";
	public static final String CMD_NEXT_PAGE = "D";
	public static final String CMD_GREEN_A = "x";
	public static final String CMD_RED_B = "y";
	public static final String CMD_YELLOW_C = "z";
	public static final String CMD_BLUE_D = "A";
	public static final String CMD_MUTE = "M";
	public static final String CMD_SEARCH = "E";
	public static final String CMD_SETUP = "s";
	public static final String CMD_EJECT = "X";
	private static final String CMD_PATH = "/cgi-bin/toServerValue.cgi";

	
	private String mDeviceIp;
    private Device mUpnpDevice;
    private static final int CMD_PORT = 3388;
	private List<WdTvService> svcList;
	public List<WdTvService> getSvcList() {
		return svcList;
	}

	
	public WdTvDevice(Device upnpDevice) {
        mUpnpDevice = upnpDevice;
        String loc = upnpDevice.getLocation().replace("http://", "");
        mDeviceIp = loc.substring(0, loc.lastIndexOf("/")).substring(0, loc.lastIndexOf(":"));
    }

	/**
	 * Wraps the code in quotes as the "remote" value, e.g. CMD_HOME gives {"remote":"0"}; the
	 * response body is discarded.
	 */
	private void sendControlCommand(String cmd) throws IOException {
		String rawCmd = "{\"remote\":\"" + cmd + "\"}";
		sendCommand(rawCmd);
	}
	private void sendDigit(int digit) throws IOException {
		sendCommand("{\"remote\":" + digit + "}");
	}

	public void sendText(String text) throws IOException {
		// escape backslashes and quotes so the text stays a valid JSON string
		String escaped = text == null ? null : text.replace("\\", "\\\\").replace("\"", "\\\"");
		// With the escaping above, say "hi" becomes {"keyboard": "say \"hi\""}; a null text
		// becomes the four letters null inside the quotes through string concatenation.
		String rawCmd = "{\"keyboard\": \"" + escaped + "\"}";
		sendCommand(rawCmd);
	}

	/**
	 * Returns the response body as a string, or an empty string for a 3xx status; only loadSvcList
	 * uses it. Failures to connect, write or read reach the caller as IOException.
	 */
	@NonNull
	private String sendCommand(String rawCmd) throws IOException {
		URL url = new URL("http://" + mDeviceIp + ":" + CMD_PORT + CMD_PATH);
		HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
		httpConn.setRequestMethod("POST");
		httpConn.setUseCaches(false);
		httpConn.setDoOutput(true);
		httpConn.setDoInput(true);
		httpConn.setRequestProperty("Connection", "close");
		httpConn.setRequestProperty("Accept-Charset", "UTF-8");
		httpConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		httpConn.setRequestProperty("User-Agent", "AnyMote WiFi Remote Agent");
		DataOutputStream outputStream = new DataOutputStream(httpConn.getOutputStream());
		Debug.d("WdTv", rawCmd);
		// the JSON text is sent as UTF-8 bytes, so every character arrives intact.
		outputStream.write(rawCmd.getBytes("UTF-8"));
		outputStream.flush();
		outputStream.close();
    	
		BufferedReader in = null;
		StringBuilder sb =  new StringBuilder();

		try {
			// getResponseCode sends the request and waits for the status; for 4xx or 5xx the
			// getInputStream call below throws IOException, which reaches the caller only after
			// the finally disconnects.
			int status = httpConn.getResponseCode();

			// redirects (3xx) carry no body to read
			if(status /100 != 3) {
				in = new BufferedReader(new InputStreamReader(httpConn.getInputStream()));
				Debug.d("WdTv", "content length " + httpConn.getContentLength());
				// Only EOFException from the read loop is caught; any other IOException propagates
				// after the reader is closed and the connection dropped, and the partial body is
				// lost.
				try {
					int res;
					while ((res = in.read()) != -1) {
						sb.append((char) res);
					}
				} catch (EOFException ex) {
					Debug.e("WdTv resp read failed", ex.getLocalizedMessage());
					ex.printStackTrace();
				} finally {
					in.close();
				}
				Debug.d("WdTv response", sb.toString());
			}
		} finally {
			httpConn.disconnect();
		}

		return sb.toString();
	}

	public Device getUpnpDevice() {
		return mUpnpDevice;
	}

	public void play() throws IOException {
		sendControlCommand(CMD_PLAYPAUSE);
	}
	public void pause() throws IOException {
		sendControlCommand(CMD_PLAYPAUSE);
	}
	public void stop() throws IOException {
		sendControlCommand(CMD_STOP);
	}


	public void power() throws IOException {
		sendControlCommand(CMD_POWER);
	}
	public void home() throws IOException {
		sendControlCommand(CMD_HOME);
	}

	public void subtitles() throws IOException {
		sendControlCommand(CMD_SUBTITLES);
	}
	public void audio() throws IOException {
		sendControlCommand(CMD_AUDIO);
	}

	public void previous() throws IOException {
		sendControlCommand(CMD_PREV);
	}
	public void next() throws IOException {
		sendControlCommand(CMD_NEXT);
	}
	public void rewind() throws IOException {
		sendControlCommand(CMD_REW);
	}
	public void ffwd() throws IOException {
		sendControlCommand(CMD_FWD);
	}
	
	public void back() throws IOException {
		sendControlCommand(CMD_BACK);
	}
	public void left() throws IOException {
		sendControlCommand(CMD_CURSOR_LEFT);
	}
	public void right() throws IOException {
		sendControlCommand(CMD_CURSOR_RIGHT);
	}
	public void up() throws IOException {
		sendControlCommand(CMD_CURSOR_UP);
	}
	public void down() throws IOException {
		sendControlCommand(CMD_CURSOR_DOWN);
	}
	public void enter() throws IOException {
		sendControlCommand(CMD_ENTER_OK);
	}

	public void option() throws IOException {
		sendControlCommand(CMD_OPTION);
	}

	public void previousPage() throws IOException {
		sendControlCommand(CMD_PREV_PAGE);
	}

	public void nextPage() throws IOException {
		sendControlCommand(CMD_NEXT_PAGE);
	}
	public void green() throws IOException {
		sendControlCommand(CMD_GREEN_A);
	}
	public void red() throws IOException {
		sendControlCommand(CMD_RED_B);
	}
	public void yellow() throws IOException {
		sendControlCommand(CMD_YELLOW_C);
	}
	public void blue() throws IOException {
		sendControlCommand(CMD_BLUE_D);
	}
	
	public void mute() throws IOException {
		sendControlCommand(CMD_MUTE);
	}
	public void search() throws IOException {
		sendControlCommand(CMD_SEARCH);
	}
	public void setup() throws IOException {
		sendControlCommand(CMD_SETUP);
	}
	public void eject() throws IOException {
		sendControlCommand(CMD_EJECT);
	}

	/**
	 * svcList is replaced with a new empty list before the request, so if sending or parsing
	 * throws, getSvcList returns an empty list rather than the earlier one.
	 */
	public boolean loadSvcList() throws IOException {
		svcList = new ArrayList<>();

		String rawCmd = "{\"service\":-1}";
		String jsonSvcResp = sendCommand(rawCmd);
		ObjectMapper objectMapper = new ObjectMapper();
		JsonNode tree = objectMapper.readTree(jsonSvcResp);
		// Under ObjectMapper's default settings, a field in a service entry that WdTvService does
		// not declare makes this call throw, so entries may carry only service_id, image_url, name
		// and description.
		List<WdTvService> services = objectMapper.readValue(tree.get("services"), new TypeReference<List<WdTvService>>() {
		});
		for (WdTvService wdTvService : services) {
			svcList.add(wdTvService);
		}


		return true;
	}

	/**
	 * The id goes in unquoted, so it must be a JSON literal such as a number: "12" gives
	 * {"service": 12}.
	 */
	public void launchApp(String id) throws IOException {
		String rawCmd = "{\"service\": " + id + "}";
		sendCommand(rawCmd);
	}


	/** The level last sent (0, as the remote's state shows, until one is): VOL +/- step from it. */
	private int volume;

	/**
	 * The stored level changes only after sendCommand returns, so a failed send leaves getVolume
	 * at the previous value; no range check is made.
	 */
	public void setVolume(int volume) throws IOException {
		String rawCmd = "{\"volume\": " + volume + "}";
		sendCommand(rawCmd);
		this.volume = volume;
	}

	public int getVolume() {
		return volume;
	}

	/**
	 * Sends the number as a quoted "remote" code, so 7 gives {"remote":"7"} and 12 goes out
	 * unchanged as "12".
	 */
	public void digit(int i) throws IOException {
		sendControlCommand("" + i);
	}

}
