/*
 * Wraps a UPnP-discovered Yamaha receiver so the app can send it remote-control commands over
 * HTTP. validateDevice parses the device description at the device location with EventHandler,
 * which sets isValid and fills baseUrl and controlUrl from the X_URLBase and X_controlURL elements
 * in the Yamaha namespace. Each command method builds an XML fragment, optionally wraps it in
 * Main_Zone, and hands it to a new CommandSender that POSTs it inside a YAMAHA_AV PUT envelope to
 * baseUrl + controlUrl on a background thread. Commands should only be sent after validateDevice
 * has filled both URLs, because CommandSender reads them when it is constructed. The flag fields
 * and volume hold the last value sent, never a value read back from the receiver.
 */
package com.cydero.remot.wifi.yamaha;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;

import com.cydero.remot.wifi.util.XMLHelper;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.cybergarage.http.HTTP;
import org.cybergarage.http.HTTPRequest;
import org.cybergarage.http.HTTPResponse;
import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.Icon;
import org.cybergarage.upnp.IconList;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class YamahaDevice {

    /**
     * Namespace URI that EventHandler compares each element URI against, ignoring case.
     */
    public static final String YAMAHA_DEVICE_TYPE = "urn:schemas-yamaha-com:device-1-0";
    /**
     * Local names of the description elements whose text gives the base URL and the control path.
     */
    public static final String YAMAHA_BASE_URL_NODE = "X_URLBase";
    public static final String YAMAHA_CONTROL_URL_NODE = "X_controlURL";

    /**
     * setState maps strings onto these names with valueOf, so incoming strings must match a
     * constant name exactly.
     */
    public enum PlayerState {STOPPED, PLAYING, PAUSED_PLAYBACK, TRANSITIONING, STAND_BY, UNKNOWN};

    private String name;
    private int track;

    /**
     * Starts as UNKNOWN; powerOn and powerOff change it locally as soon as the command is queued,
     * without waiting for any reply.
     */
    private PlayerState state;
    private final Device dev;

    private ChangeListener listener;
    /**
     * Holds tenths of a dB as computed by setVolume, not the 0..100 level the caller passed.
     */
    private float volume;

    /**
     * Filled by EventHandler with any trailing slash removed, then joined directly with controlUrl
     * by CommandSender.
     */
    private String baseUrl;
    private String controlUrl;
    private boolean bass;
    private boolean enhancer;
    private boolean direct;
    private boolean straight;
    private Drawable icon;

    /**
     * Set to true by EventHandler when it reaches the end of any element in the Yamaha namespace.
     */
    private boolean isValid = false;

    public YamahaDevice(Device device){
        dev = device;
        name = device.getFriendlyName();
        state = PlayerState.UNKNOWN;
    }

    /**
     * The Speaker_Preout path lives under System, so this goes through postAction without the
     * Main_Zone wrapper.
     */
    public void setBass(boolean bass){
        this.bass = bass;
        postAction(String.format("<System><Speaker_Preout><Pattern_1><Config><Subwoofer><Extra_Bass>%s</Extra_Bass></Subwoofer></Config></Pattern_1></Speaker_Preout>", bass?"On":"Off"));
    }

    public boolean isBass(){
        return bass;
    }

    /**
     * Sent to the Tuner element rather than Main_Zone and not stored; the band is upper-cased, so
     * "fm" goes out as "FM". amFm must not be null.
     */
    public void setAmFm(String amFm){
        postAction(String.format("<Tuner><Play_Control><Preset><Data><Number_1><Band>%s</Band></Number_1></Data></Preset></Play_Control></Tuner>", amFm.toUpperCase()));
    }

    public void setEnhancer(boolean enhancer){
        this.enhancer = enhancer;
        postMainZoneAction(String.format("<Surround><Program_Sel><Current><Enhancer>%s</Enhancer></Current></Program_Sel></Surround>", enhancer?"On":"Off"));
    }

    public boolean isEnhancer(){
        return enhancer;
    }

    public void setDirect(boolean direct){
        this.direct = direct;
        postMainZoneAction(String.format("<Sound_Video><Pure_Direct><Mode>%s</Mode></Pure_Direct></Sound_Video>", direct ? "On"  : "Off"));
    }

    public boolean isDirect(){
        return direct;
    }

    public void setStraight(boolean straight){
        this.straight = straight;
        postMainZoneAction(String.format("<Surround><Program_Sel><Current><Straight>%s</Straight></Current></Program_Sel></Surround>", straight ? "On" : "Off"));
    }

    /**
     * The sleep value is inserted verbatim, so the caller must pass a string the receiver accepts.
     */
    public void setSleep(String sleep){
        postMainZoneAction(String.format("<Power_Control><Sleep>%s</Sleep></Power_Control>", sleep));
    }

    public boolean isStraight(){
        return straight;
    }

    public void setMenuControl(MenuControl menuControl){
        postMainZoneAction(String.format("<List_Control><Menu_Control>%s</Menu_Control></List_Control>", menuControl.getMenuStr()));
    }

    /**
     * Fills the shared SurroundType.CMD template with the constant's display label.
     */
    public void setSurroundType(SurroundType surroundType){
        postMainZoneAction(String.format(SurroundType.CMD, surroundType.getTypeStr()));
    }

    public void changeSource(InputSource source){
        postMainZoneAction("<Input><Input_Sel>" + source.getInputStr() + "</Input_Sel></Input>");
    }

    public void setVolume(int level) {
        // Uses two slopes around level 50: 165 above it and 805 below it. For example, level 100
        // gives 165/50*50 = 165 (16.5 dB), level 50 gives 0, level 0 gives -805, and level 25
        // gives -402.5, which is sent as -402.
        float db = 165f;
        if (level < 50){
            db = 805f;
        }
        volume = db / 50f * (level - 50); // maps 0..100 onto -805..165 (tenths of a dB, Exp 1)
        postMainZoneAction("<Volume><Lvl><Val>" + (int)volume + "</Val><Exp>1</Exp><Unit>dB</Unit></Lvl></Volume>");
    }

    public void volumeUp() {
        // Relative step with empty Exp and Unit; the local volume field is not changed, so
        // getVolume keeps the last absolute value.
        postMainZoneAction("<Volume><Lvl><Val>Up</Val><Exp></Exp><Unit></Unit></Lvl></Volume>");
    }

    public void volumeDown() {
        postMainZoneAction("<Volume><Lvl><Val>Down</Val><Exp></Exp><Unit></Unit></Lvl></Volume>");
    }

    public void toggleMute() {
        // The receiver flips its own mute state; nothing is tracked locally.
        postMainZoneAction("<Volume><Mute>On/Off</Mute></Volume>");
    }

    public void powerOff() {
        state = PlayerState.STAND_BY;
        postMainZoneAction("<Power_Control><Power>Standby</Power></Power_Control>");
    }

    public void powerOn() {
        state = PlayerState.PAUSED_PLAYBACK;
        postMainZoneAction("<Power_Control><Power>On</Power></Power_Control>");
    }

    public void play() {
        postMainZoneAction("<Play_Control><Playback>Play</Playback></Play_Control>");
    }

    public void stop() {
        postMainZoneAction("<Play_Control><Playback>Stop</Playback></Play_Control>");
    }

    public void pause() {
        postMainZoneAction("<Play_Control><Playback>Pause</Playback></Play_Control>");
    }

    public void ffwd() {
        postMainZoneAction("<Play_Control><Playback>Skip Fwd</Playback></Play_Control>");
    }

    public void rev() {
        postMainZoneAction("<Play_Control><Playback>Skip Rev</Playback></Play_Control>");
    }

    public void select(){
        postMainZoneAction("<List_Control><Cursor>Sel</Cursor></List_Control>");
    }

    public void left(){
        postMainZoneAction("<List_Control><Cursor>Left</Cursor></List_Control>");
    }

    public void right(){
        postMainZoneAction("<List_Control><Cursor>Right</Cursor></List_Control>");
    }

    public void down(){
        postMainZoneAction("<List_Control><Cursor>Down</Cursor></List_Control>");
    }

    public void up(){
        postMainZoneAction("<List_Control><Cursor>Up</Cursor></List_Control>");
    }

    public void back(){
        postMainZoneAction("<List_Control><Cursor>Return</Cursor></List_Control>");
    }

    public void home(){
        postMainZoneAction("<List_Control><Cursor>Return to Home</Cursor></List_Control>");
    }

    public void menu(){
        postMainZoneAction("<List_Control><Menu_Control>Menu</Menu_Control></List_Control>");
    }

    public void options(){
        postMainZoneAction("<List_Control><Menu_Control>Option</Menu_Control></List_Control>");
    }

    public void display(){
        postMainZoneAction("<List_Control><Menu_Control>Display</Menu_Control></List_Control>");
    }

    /**
     * Each call creates a fresh CommandSender because an Android AsyncTask instance can be
     * executed only once.
     */
    private void postMainZoneAction(String cmd){
        cmd = String.format("<Main_Zone>%s</Main_Zone>", cmd);
        new CommandSender().execute(cmd);
    }

    /**
     * Sends the fragment unwrapped, for commands addressed outside the main zone.
     */
    private void postAction(String cmd){
        new CommandSender().execute(cmd);
    }

    /**
     * Passes this device to the registered listener; does nothing when none is set.
     */
    public void notifyListener() {
        if (listener != null) listener.playerChanged(this);
    }

    public String getName() {
        return name;
    }

    public int getTrack() {
        return track;
    }

    public void setTrack(int track) {
        this.track = track;
    }

    public PlayerState getState() {
        return state;
    }

    /**
     * Truncates toward zero and returns tenths of a dB, e.g. -402.5 becomes -402, rather than the
     * 0..100 level.
     */
    public int getVolume() {
        return (int)volume;
    }

    public void setListener(ChangeListener listener) {
        this.listener = listener;
    }

    public boolean isValid() {
        return isValid;
    }

    /**
     * A malformed location is only printed, which leaves isValid false and both URLs unset.
     */
    public void validateDevice(){
        try {
            URL locationURL = new URL(getLocation());
            XMLHelper.parseXML(locationURL, new EventHandler(this));
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a GET for imgUri to the host and port taken from the device location. Returns the
     * decoded bitmap through an 8192-byte buffered stream, or null when the response is not
     * successful.
     */
    public Bitmap loadImage(String imgUri){

        HTTPRequest httpReq = new HTTPRequest();
        httpReq.setMethod(HTTP.GET);
        httpReq.setURI(imgUri);

        Log.d("IMG", "requesting url: "+httpReq.toString());

        HTTPResponse httpRes = httpReq.post(HTTP.getHost(getDevice().getLocation()), HTTP.getPort(getDevice().getLocation()));

        if (httpRes.isSuccessful()) {
            InputStream in = new BufferedInputStream(httpRes.getContentInputStream(), 8192);
            return BitmapFactory.decodeStream(in);
        }
        return null;
    }

    public String getLocation(){return dev.getLocation();}

    @Override
	public String toString() {
		return "YamahaDevice{" +
				"name='" + name + '\'' +
				", track=" + track +
				", state=" + state +
				", dev={ type: " + dev.getDeviceType() + ", location: " + dev.getLocation() +
				"}" +
				", listener=" + listener +
				", volume=" + volume +
				'}';
	}

	/**
	 * Drops the first five characters, the "uuid:" prefix of a UPnP UDN, so "uuid:abc" becomes
	 * "abc"; a UDN shorter than five characters throws StringIndexOutOfBoundsException.
	 */
	public String getUDN(){
        return this.dev.getUDN().substring(5);
    }

    /**
     * valueOf throws IllegalArgumentException for unknown names, so "PLAYING" works but "Playing"
     * does not.
     */
    public void setState(String state) {
        this.state = PlayerState.valueOf(state);
    }

    public Device getDevice() {
        return dev;
    }

    /**
     * Downloads the icon on the calling thread and caches it after the first successful load. A
     * failure returns null without caching, so the next call tries again.
     */
    public Drawable getIcon() {
		Drawable iconDrawable;
		if (this.icon != null) {
			iconDrawable = this.icon;
		} else {
			String iconUrl = getIconUrl();

			if (iconUrl == null) {
				iconDrawable = null;
			} else {
				try {
					URL url = new URL(iconUrl);
					URLConnection conn = url.openConnection();
					InputStream is = conn.getInputStream();
					try {
						iconDrawable = Drawable.createFromStream(is, iconUrl);
						this.icon = iconDrawable;
					} finally {
						is.close();
					}
				} catch (Exception e) {
					iconDrawable = null;
				}
			}
		}
		return iconDrawable;
    }

	public String getIconUrl() {
		String iconUrl = null;
        Device renderer = dev;
		IconList iconList = renderer.getIconList();
		if (iconList != null && iconList.size()>0) {
			Icon icon = iconList.getIcon(0);
			int index = dev.getLocation().indexOf('/', 7);
			iconUrl = dev.getLocation().substring(0, index) + icon.getURL();
		}
		return iconUrl;
	}

    /**
     * SAX handler that writes its results straight into the outer device's private fields.
     */
    private static class EventHandler extends DefaultHandler {
        private final YamahaDevice device;
        private StringBuilder controlURL;
        private StringBuilder baseURL;
        private boolean hasBaseUrl;
        private boolean hasControlUrl;

        public EventHandler(YamahaDevice device) {
            this.device = device;
        }

        @Override
        public void startElement(String uri, String localName, String qName,
                                 Attributes attributes) throws SAXException
        {
            if (device == null) return;
            Log.d("YAMAHA XML startElement", "uri: " + uri + ", localName: " + localName +
                    ", qName: " + qName + ", attributes: " + attributes);
            // Every Yamaha-namespace start tag resets both builders and records which of the two
            // URL elements, if any, is now open; start tags in other namespaces leave the flags
            // unchanged.
            if (YAMAHA_DEVICE_TYPE.equalsIgnoreCase(uri)) {
                baseURL = new StringBuilder();
                controlURL = new StringBuilder();

                hasBaseUrl = YAMAHA_BASE_URL_NODE.equals(localName);
                hasControlUrl = YAMAHA_CONTROL_URL_NODE.equals(localName);
            }
        }

        @Override
        public void characters(char ch[], int start, int length) throws SAXException
        {
            // SAX may deliver one element's text in several chunks, so text is appended rather
            // than assigned.
            if (hasBaseUrl) baseURL.append(new String(ch, start, length));
            if (hasControlUrl) controlURL.append(new String(ch, start, length));
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            if (YAMAHA_DEVICE_TYPE.equalsIgnoreCase(uri)) {

                device.isValid = true;

                if (hasBaseUrl) {
                    device.baseUrl = baseURL.toString();
                    if (device.baseUrl.endsWith("/"))
                        device.baseUrl = device.baseUrl.substring(0, device.baseUrl.length() - 1);
                }
                if (hasControlUrl) {
                    device.controlUrl = controlURL.toString();
                }
            }
        }

        @Override
        public void endDocument() throws SAXException {
        }
    }

    /**
     * Non-static so the constructor can read the outer baseUrl and controlUrl.
     */
    private class CommandSender extends AsyncTask<String, Void, String>{

        private final String Url;

        public CommandSender() {
            // The target is captured once here, so changes to the URLs after construction do not
            // affect this task.
            Url = baseUrl + controlUrl;
        }

        @Override
        protected String doInBackground(String... strings) {
            // Returns the body of the first string that gets a response; an exception moves on to
            // the next string, and null comes back when every attempt fails or no string is given.
            for (String string : strings) {
                try {
                    // Wraps the fragment in the YAMAHA_AV root with cmd="PUT" and sends it as
                    // text/xml.
                    String command = String.format("<YAMAHA_AV cmd=\"PUT\">%s</YAMAHA_AV>", string);
                    HttpClient httpClient = new DefaultHttpClient();
                    HttpPost httpPost = new HttpPost(Url);
                    StringEntity se = new StringEntity(command);
                    se.setContentType("text/xml");
                    httpPost.setEntity(se);
                    HttpResponse httpresponse = httpClient.execute(httpPost);
                    // The response body is decoded as UTF-8 and becomes the task's result.
                    return EntityUtils.toString(httpresponse.getEntity(), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }
    }

    /**
     * Callback that notifyListener uses to report this device.
     */
    public interface ChangeListener {
        void playerChanged(YamahaDevice dev);
    }



    /**
     * Each constant's label is the text placed inside Menu_Control; CMD is the matching
     * List_Control template.
     */
    public static enum MenuControl{
        ON_SCREEN("On Screen"), TOP_MENU("Top Menu"), MENU("Menu"), OPTION("Option"), DISPLAY("Display");

        private String menuStr;
        public static final String CMD = "<List_Control><Menu_Control>%s</Menu_Control></List_Control>";

        private MenuControl() {
            // Constants without a label send their constant name.
            menuStr = this.toString();
        }

        private MenuControl(String menuStr) {
            this.menuStr = menuStr;
        }

        public String getMenuStr() {
            return menuStr;
        }

        /**
         * Adds the ordinal to the hash of the constant's name.
         */
        public int _hashCode() { return ordinal() + ((name() == null) ? 0 : name().hashCode()); }
    }

    /**
     * Labels are the sound-program names placed into CMD's Sound_Program element, e.g.
     * TWO_CH_STEREO sends "2ch Stereo".
     */
    public static enum SurroundType{
        HALL_MUNICH("Hall in Munich"), HALL_VIENNA("Hall in Vienna"), CHAMBER("Chamber"), CELLAR_CLUB("Cellar club"), ROXY_THEATRE("The Roxy theatre"),
        BOTTOM_LINE("The bottom line"), SPORTS("Sports"), ACTION_GAME("Action game"), ROLE_PLAYING_GAME("Roleplaying game"), MUSIC_VIDEO("Music video"),
        STANDARD("Standard"), SPECTACLE("Spectacle"), SCI_FI("Sci-Fi"), ADVENTURE("Adventure"), DRAMA("Drama"), MONO_MOVIE("Mono movie"), TWO_CH_STEREO("2ch Stereo"),
        SEVEN_CH_STEREO("7ch Stereo"), SURROUND_DECODER("Surround Decoder");

        private String surroundTypeStr;
        public static final String CMD = "<Surround><Program_Sel><Current><Sound_Program>%s</Sound_Program></Current></Program_Sel></Surround>";

        private SurroundType() {
            surroundTypeStr = this.toString();
        }

        private SurroundType(String typeStr) {
            this.surroundTypeStr = typeStr;
        }

        public String getTypeStr() {
            return surroundTypeStr;
        }

        public int _hashCode() { return ordinal() + ((name() == null) ? 0 : name().hashCode()); }
    }

    /**
     * Constants without a label send their own name, so HDMI1 sends "HDMI1", while V_AUX sends
     * "V-AUX" and iPod_USB sends "iPod (USB)".
     */
    public static enum InputSource{
        AV1, AV2, AV3, AV4, AV5, AV6, AV7, V_AUX("V-AUX"), AUDIO1, AUDIO2, NET, SERVER, NET_RADIO("NET RADIO"), USB,
        iPod_USB("iPod (USB)"), TUNER, HDMI1, HDMI2, HDMI3, HDMI4, HDMI5, HDMI6, HDMI7, AirPlay, Spotify;

        private String inputStr;

        private InputSource() {
            inputStr = this.toString();
        }

        private InputSource(String input) {
            this.inputStr = input;
        }

        public String getInputStr() {
            return inputStr;
        }

        public int _hashCode() { return ordinal() + ((name() == null) ? 0 : name().hashCode()); }
    }

    /**
     * Plain constants with no label string; the enum only adds the same ordinal-plus-name hash as
     * the other enums.
     */
    public static enum ExtraCmds {STRAIGHT, ENHANCER, AM, FM, BASS, DIRECT, SLEEPOFF, SLEEP30, SLEEP60, SLEEP90, SLEEP120;

        public int _hashCode() { return ordinal() + ((name() == null) ? 0 : name().hashCode()); }
    }
}
