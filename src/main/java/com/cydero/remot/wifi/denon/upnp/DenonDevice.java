/*
 * Models one networked receiver: its address, port and zone, plus cached state (power, volume,
 * mute, sources, surround mode). Every control method builds a CommandBase and hands it to
 * sendCommand. sendCommand turns the command into an HTTP GET or POST to the device's host and
 * port. If the command has one, it passes the response to an XML handler bound to this device.
 * toString and fromString round-trip the identity fields through JSON, and a registered
 * ChangeListener is told of changes only when notifyListener is called.
 */
package com.cydero.remot.wifi.denon.upnp;

import com.cydero.remot.wifi.denon.tcp.Zone;
import com.cydero.remot.wifi.denon.upnp.command.AudioMuting;
import com.cydero.remot.wifi.denon.upnp.command.CommandBase;
import com.cydero.remot.wifi.denon.upnp.command.InputSource;
import com.cydero.remot.wifi.denon.upnp.command.Menu;
import com.cydero.remot.wifi.denon.upnp.command.MusicControl;
import com.cydero.remot.wifi.denon.upnp.command.Power;
import com.cydero.remot.wifi.denon.upnp.command.RecordSource;
import com.cydero.remot.wifi.denon.upnp.command.SpecifficVolume;
import com.cydero.remot.wifi.denon.upnp.command.Surround;
import com.cydero.remot.wifi.denon.upnp.command.TunerControl;
import com.cydero.remot.wifi.denon.upnp.command.Volume;
import com.cydero.remot.wifi.util.Debug;
import com.cydero.remot.wifi.util.XMLHelper;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.cybergarage.http.HTTP;
import org.json.JSONObject;
import org.xml.sax.helpers.DefaultHandler;

public class DenonDevice {

    /**
     * Device description URL. Only its host part is used to address commands, and the port always
     * comes from httpPort.
     */
    private String location;
    private String name;

    private boolean isOn;

    private int volumeLevel;

    private ChangeListener listener;

    private String zone2Name;

    private boolean hasZones;


    ///INPUT SOURCES
    private String inputSource;

    private String netSource;

    ///SURROUND MODES

    private String surroundMode;

    private boolean isMute;


    private String udn;

    /**
     * Defaults to 80, but the only constructor overwrites it with the port argument.
     */
    private int httpPort = 80;

    /**
     * The constructor overwrites this default, so it can end up null or empty, for example from
     * fromString.
     */
    private String currentZone = "ZONE1";

    public DenonDevice(String friendlyName, String location, String udn, int port, String currentZone) {
        this.name = friendlyName;
        this.location = location;
        this.udn = udn;

        this.httpPort = port;
        this.currentZone = currentZone;
    }

    @Override
    public String toString() {
        String s;
        try {
            JSONObject obj = new JSONObject();
            obj.put("name", "" + name);
            obj.put("location", "" + location);
            obj.put("udn", "" + udn);
            obj.put("httpPort", httpPort);
            // Repairs a null zone on the field itself, not just in the output, so later
            // getCurrentZone calls see "ZONE1".
            if (currentZone == null) currentZone = "ZONE1";
            obj.put("currentZone", currentZone);
            // Pretty-prints with a four-space indent. Any JSON failure falls through to the catch
            // and yields "{}" instead of throwing.
            s = obj.toString(4);
        } catch (Exception e) {
            s = "{}";
        }
        return s;
    }

    /**
     * Inverse of toString. Absent keys keep their defaults: empty strings and port 80. The zone
     * defaults to "", not "ZONE1". Malformed JSON is only printed, and a device built from those
     * defaults is still returned.
     */
    public static DenonDevice fromString(String jsonString) {
        String name = "", location = "", udn = "", currentZone = "";
        int port = 80;
        try {
            JSONObject obj = new JSONObject(jsonString);

            if (obj.has("location")) {
                location = obj.getString("location");
            }
            if (obj.has("name")) name = obj.getString("name");
            if (obj.has("udn")) udn = obj.getString("udn");
            if (obj.has("httpPort")) port = obj.getInt("httpPort");
            if (obj.has("currentZone")) currentZone = obj.getString("currentZone");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new DenonDevice(name, location, udn, port, currentZone);
    }

    public void notifyListener() {
        // Does nothing when no listener is registered.
        if (listener != null)
            listener.playerChanged(this);
    }

    public String getCurrentZone() {
        return currentZone;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    public void setVolumeLevel(int volumeLevel) {
        Debug.d("setVolumeLevel: " + volumeLevel);
        this.volumeLevel = volumeLevel;
    }

    public int getVolumeLevel() {
        return volumeLevel;
    }

    public void setListener(ChangeListener listener) {
        this.listener = listener;
    }

    public boolean isOn() {
        return isOn;
    }

    public void setOn(boolean on) {
        isOn = on;
    }

    public boolean hasZones() {
        return hasZones;
    }

    public void setHasZones(boolean hasZones) {
        this.hasZones = hasZones;
    }

    public String getZone2Name() {
        return zone2Name;
    }

    public void setZone2Name(String zone2Name) {
        this.zone2Name = zone2Name;
    }

    public String getLocation() {
        return location;
    }

    public String getUDN() {
        // Drops the first five characters of the stored udn. A udn shorter than five characters
        // makes substring throw.
        return udn.substring(5);
    }

    public boolean sendCommand(CommandBase cmd, Object... params) throws IOException, InterruptedException {

        boolean success = true;
        // The HTTP method decides where the command text goes. For GET it is appended to the URL.
        // For POST it becomes the request body, and the URL carries only the command path.
        boolean isPost = cmd.getMethod().equalsIgnoreCase("POST");
        String commandAction = cmd.getCmd().getExecutableCmd(params);
        String urlLocation = "http://" + HTTP.getHost(this.location) + ":" + httpPort + cmd.getCommandURL() + (isPost ? "" : commandAction);
        // Any "SIZ2" in the built URL is rewritten to "Z2" before the request is made.
        if (urlLocation.contains("SIZ2")) {
            urlLocation = urlLocation.replace("SIZ2", "Z2");
        }
        URL url = new URL(urlLocation);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        try {
        conn.setRequestMethod(cmd.getMethod());
        Debug.d("Sending command to: " + url.toString());
        if (isPost) {
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
            OutputStream os = conn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            // The executable command is applied as a format string a second time with the same
            // params to produce the XML body.
            writer.write(String.format(commandAction, params));
            writer.flush();
            writer.close();
            os.close();
            conn.connect();
        }


        // Any status other than 200, including other 2xx codes, makes the method return false and
        // skips response parsing.
        if (conn.getResponseCode() != 200) {
            success = false;
        }

        if (success) {
            // Commands without a handler are fire-and-forget: the response body is never read.
            DefaultHandler xmlHandler = cmd.getHandler(this);
            if (xmlHandler != null) {
                InputStream in = new BufferedInputStream(conn.getInputStream());
                try {
                    // Parse errors are printed and swallowed, so a 200 response still returns true
                    // even if the handler could not update this device.
                    XMLHelper.parseXML(in, cmd.getHandler(this));
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    in.close();
                }
            }
        }
        } finally {
            // Runs on every path, including when an IOException escapes from connecting or
            // writing.
            conn.disconnect();
        }

        return success;
    }

    public void setVolume(int newValue) throws InterruptedException, IOException {

        // Clamps the value to at most 98, then subtracts 80 before sending. For example, 50
        // becomes -30 and 120 becomes 18. There is no lower clamp.
        sendCommand(new SpecifficVolume(), (newValue > 98 ? 98 : newValue) - 80);
    }

    public void setVolume(Zone zone, int newValue) throws InterruptedException, IOException {

        // Same conversion as the single-argument overload, but the command is built for the given
        // zone.
        sendCommand(new SpecifficVolume(zone), (newValue > 98 ? 98 : newValue) - 80);
    }


    public void setInputSource(String inputSource) {
        this.inputSource = inputSource;
    }

    public String getInputSource() {
        return inputSource;
    }

    public String getNetSource() {
        return netSource;
    }

    public void setNetSource(String netSource) {
        this.netSource = netSource;
    }

    public String getSurroundMode() {
        return surroundMode;
    }

    public void setSurroundMode(String surroundMode) {
        this.surroundMode = surroundMode;
    }

    public boolean isMute() {
        return isMute;
    }

    public void setIsMute(boolean isMute) {
        this.isMute = isMute;
    }

    @JsonIgnore
    public void setInputSource(InputSource.Input src) throws InterruptedException, IOException {
        // Sends the source's command string, whereas setRecordSource passes the Input enum itself
        // as the parameter.
        sendCommand(new InputSource(), src.getCmdStr());
    }


    public void setRecordSource(InputSource.Input src) throws InterruptedException, IOException {
        sendCommand(new RecordSource(), src);
    }


    public void powerOff() throws InterruptedException, IOException {
        sendCommand(new Power(), "Standby");
    }

    public void powerOff(Zone zone) throws InterruptedException, IOException {
        sendCommand(new Power(zone), "Standby");
    }

    public void powerOn() throws InterruptedException, IOException {
        sendCommand(new Power(), "On");
    }

    public void powerOn(Zone zone) throws InterruptedException, IOException {
        sendCommand(new Power(zone), "On");
    }

    public void menuOption(Menu.Option opt) throws InterruptedException, IOException {
        sendCommand(new Menu(), opt);
    }


    public void menuOption(Menu.Option opt, String param) throws InterruptedException, IOException {
        sendCommand(new Menu(), opt, param);
    }

    public void adjustVolume(String direction) throws InterruptedException, IOException {
        sendCommand(new Volume(), direction);
    }

    public void mute() throws InterruptedException, IOException {
        // Toggles from the cached flag: it sends "Off" when isMute is true, otherwise "On". The
        // method does not itself change isMute.
        sendCommand(new AudioMuting(), isMute() ? "Off" : "On");
    }

    @JsonIgnore
    public void setSurroundMode(Surround s) throws InterruptedException, IOException {
        // The surround command carries its own parameter. Underscores in its text form become
        // spaces, so a value printing as "A_B" is sent as "A B".
        sendCommand(s, s.getParam().toString().replace("_", " "));
    }


    public void controlTuner(TunerControl tc) throws InterruptedException, IOException {
        // The tuner command is sent as itself, with its own values supplied as the format
        // parameters.
        sendCommand(tc, tc.getValues());
    }


    public void play() throws InterruptedException, IOException {
        // The transport commands below take no parameters, because the action is fixed by the
        // MusicControl argument.
        sendCommand(new MusicControl(MusicControl.Param.PLAY));
    }

    public void stop() throws InterruptedException, IOException {
        sendCommand(new MusicControl(MusicControl.Param.STOP));
    }

    public void pause() throws InterruptedException, IOException {
        sendCommand(new MusicControl(MusicControl.Param.PAUSE));
    }

    public void rev() throws InterruptedException, IOException {
        sendCommand(new MusicControl(MusicControl.Param.SKIP_RWD));
    }

    public void ffwd() throws InterruptedException, IOException {
        sendCommand(new MusicControl(MusicControl.Param.SKIP_FWD));
    }

    public void repeat() throws InterruptedException, IOException {
        sendCommand(new MusicControl(MusicControl.Param.REPEAT));
    }

    public void shuffle() throws InterruptedException, IOException {
        sendCommand(new MusicControl(MusicControl.Param.SHUFFLE));
    }


    /**
     * Callback invoked with this device whenever notifyListener is called, provided one was set
     * through setListener.
     */
    public interface ChangeListener {

        void playerChanged(DenonDevice player);

    }

}
