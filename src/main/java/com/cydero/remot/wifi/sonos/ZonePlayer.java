/*
 * Wraps one UPnP media player device seen by a CyberGarage control point, and drives it by posting
 * actions to its AVTransport, RenderingControl, DeviceProperties, ContentDirectory and
 * SystemProperties services. The constructor looks up the main services once. Most control methods
 * then fetch an Action, fill in its arguments and return whether postControlAction succeeded.
 * Player status is kept in plain fields. update refreshes the name, transport state and position,
 * and startChecking runs it on a timer. The many setters let outside code store values such as
 * volume, play mode and track info. Changes that update finds are reported to the single
 * ChangeListener.
 */
package com.cydero.remot.wifi.sonos;

import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.cydero.remot.wifi.sonos.stream.StreamInfo;
import com.cydero.remot.wifi.sonos.stream.StreamInfoIterator;
import com.cydero.remot.wifi.util.Debug;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.cybergarage.upnp.Action;
import org.cybergarage.upnp.Argument;
import org.cybergarage.upnp.ArgumentList;
import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.DeviceList;
import org.cybergarage.upnp.Icon;
import org.cybergarage.upnp.IconList;
import org.cybergarage.upnp.Service;
import org.cybergarage.upnp.ServiceList;
import org.cybergarage.xml.Node;

/**
 * Implements the shared Volume interface. Volume is sent to the device through controlVolume,
 * while getVolume only returns the cached value.
 */
public class ZonePlayer implements com.cydero.remot.wifi.sonos.Volume {

	/**
	 * Names must match the device's CurrentTransportState strings exactly, because update and
	 * setState convert them with valueOf.
	 */
	public enum PlayerState {STOPPED, PLAYING, PAUSED_PLAYBACK, TRANSITIONING, UNKNOWN};

	public enum PlayMode {SHUFFLE_NOREPEAT, NORMAL, REPEAT_ALL, SHUFFLE, REPEAT_ONE}

	/**
	 * notifyListener calls this. When update runs from the timer, the call happens on the timer's
	 * daemon thread rather than the caller's thread.
	 */
	public interface ChangeListener {
		public void playerChanged(final ZonePlayer p);
	}

	private String name;
	private String groupName;
	private int track;
	/**
	 * Both start as empty StreamInfo objects, so getInfo and getNextTrackInfo return non-null
	 * values before any setter runs.
	 */
	private StreamInfo info = new StreamInfo();
	private StreamInfo nextTrackInfo = new StreamInfo();
	private PlayerState state;
	private final Device dev;
	private boolean supported = true;
	private int volume;
	/**
	 * Both channels start at 100, so getBalance returns 0 until a setter changes either channel.
	 */
	private int leftChannel = 100;
	private int rightChannel = 100;
	private boolean mute;
	private ZonePlayer.ChangeListener listener;
	/**
	 * These hold the Action objects most recently posted by update, and generateZoneInfo reads
	 * their results. Until update has run they are null.
	 */
	private Action zoneAttrs;
	private Action transportInfo;
	private Action mediaInfo;
	private ZoneInfo zoneInfo;
	private int trackCount;
	private Service avtransportService;
	private Service devicePropertiesService;
	private Service renderControlService;
	private Service topologyService;
	private String rhapsodyDeviceId;
	/**
	 * Both default to true, so next and previous stay offered until setActions says otherwise.
	 */
	private boolean canNext = true;
	private boolean canPrev = true;
	private Drawable icon;
	private PlayMode playMode;
	private int duration;
	private int position;
	private int bass;
	private int treble;
	private boolean loudness;
	private Timer timer;
	private String nextTrack;
	private boolean crossfade;
	private StreamInfo metaStreamInfo;
	private String avTransportURI;

	/**
	 * Only the services kept in the four fields are resolved here. ContentDirectory and
	 * SystemProperties are looked up by type on every call that uses them.
	 */
	public ZonePlayer(final Device dev) {
		this.dev = dev;
		final Device r = dev.getDevice("urn:schemas-upnp-org:device:MediaRenderer:1");
		if (r != null) {
			// deviceID is read from the renderer's extension node. It stays null when either the
			// renderer or the node is missing.
			final Node rhap = r.getDeviceNode().getNode("X_Rhapsody-Extension");
			if (rhap != null)
				rhapsodyDeviceId = rhap.getNodeValue("deviceID");
		}
		// collect the services of the device and of its embedded devices
		final ArrayList<Service> sl = getServices(dev);
		// If two services share a type, the one that comes later in the combined list wins.
		for (final Service s : sl) {
			if (s.isService("urn:schemas-upnp-org:service:AVTransport:1")) {
				avtransportService = s;
			} else if (s.isService("urn:schemas-upnp-org:service:DeviceProperties:1")) {
				devicePropertiesService = s;
			} else if (s.isService("urn:schemas-upnp-org:service:RenderingControl:1")) {
				renderControlService = s;
			} else if (s.isService("urn:schemas-upnp-org:service:ZoneGroupTopology:1")) {
				topologyService = s;
			}
		}
	}

	/**
	 * The root's services come first, then those of each direct embedded device. Devices nested
	 * more than one level down are not searched.
	 */
	private ArrayList<Service> getServices(final Device dev) {
		final ArrayList<Service> res = new ArrayList<Service>();
		final ServiceList sl = dev.getServiceList();
		res.addAll(sl);
		final DeviceList dl = dev.getDeviceList();
		for (int i = 0; i < dl.size(); i++) {
			res.addAll(dl.getDevice(i).getServiceList());
		}
		return res;
	}

	/**
	 * Merges a fresh GetZoneInfo result with the cached zoneAttrs, transportInfo and mediaInfo
	 * actions. What ends up in ZoneInfo therefore depends on whether update has already posted
	 * them.
	 */
	private void generateZoneInfo() {
		zoneInfo = new ZoneInfo();
		zoneInfo.setLocation(dev.getLocation());
		zoneInfo.setModelName(dev.getModelName());
		final Action info = dev.getService("urn:schemas-upnp-org:service:DeviceProperties:1").getAction("GetZoneInfo");
		info.postControlAction();
		zoneInfo.setInfo(info);
		zoneInfo.setInfo(mediaInfo);
		zoneInfo.setInfo(transportInfo);
		zoneInfo.setInfo(zoneAttrs);
	}

	public void startChecking() {
		// The timer is a daemon, so it will not keep the process alive. The first update runs
		// after 1000 ms and then every 5000 ms.
		timer = new Timer("ZonePlayer updater", true);
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				update();
			}
		}, 1000, 5000);
	}

	public void stopChecking() {
		if (timer != null) {
			// A cancelled Timer cannot be scheduled again. Clearing the reference lets a later
			// startChecking create a new one.
			timer.cancel();
			timer = null;
		}
	}

	public void update() {
		boolean hasChanges = false;
		// The zone name is fetched only while name is still null. Once a name is known,
		// GetZoneAttributes is not posted again.
		if (devicePropertiesService != null && name == null) {
			zoneAttrs = devicePropertiesService.getAction("GetZoneAttributes");
			if (zoneAttrs != null) {
				zoneAttrs.postControlAction();
				final String newName = zoneAttrs.getArgumentValue("CurrentZoneName");
				if (!newName.equals(name)) {
					hasChanges = true;
					name = newName;
				}
			}
		}
		if (avtransportService != null) {
			transportInfo = avtransportService.getAction("GetTransportInfo");
			transportInfo.setArgumentValue("InstanceID", dev.getUDN());
			transportInfo.postControlAction();
			// valueOf throws on any state string that is not a PlayerState name, and that case is
			// mapped to UNKNOWN.
			try {
				state = PlayerState.valueOf(transportInfo.getArgumentValue("CurrentTransportState"));
			} catch (final IllegalArgumentException e) {
				state = PlayerState.UNKNOWN;
			}
			final Action pos = avtransportService.getAction("GetPositionInfo");
			if (pos != null) {
				pos.setArgumentValue("InstanceID", "0");
				pos.postControlAction();
				// Position is compared in whole seconds. A changed position or a newly found name
				// sets hasChanges. A state change on its own does not notify the listener.
				final int oldPos = position;
				setPosition(pos.getArgumentValue("RelTime"));
				if (oldPos != position) {
					hasChanges = true;
				}
			}
		}
		if (hasChanges) {
			notifyListener();
		}
	}

	public void notifyListener() {
		if (listener != null) {
			listener.playerChanged(this);
		}
	}

	public String getName() {
		return name;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(final String groupName) {
		this.groupName = groupName;
	}

	public int getTrack() {
		return track;
	}

	public void setTrack(final int track) {
		this.track = track;
	}

	public StreamInfo getInfo() {
		return info;
	}

	public PlayerState getState() {
		return state;
	}

	@Override
	public boolean controlVolume(final int vol) {
		// Returns false when the service offers no SetVolume. The volume field is not changed
		// here.
		final Action a = renderControlService.getAction("SetVolume");
		if (a == null) {
			return false;
		}
		a.setArgumentValue("DesiredVolume", vol);
		a.setArgumentValue("InstanceID", dev.getUDN());
		a.setArgumentValue("Channel", "Master");
		return a.postControlAction();
	}

	@Override
	public int getVolume() {
		return volume;
	}

	public void setListener(final ZonePlayer.ChangeListener listener) {
		this.listener = listener;
	}

	public ZoneInfo getZoneInfo() {
		if (zoneInfo == null) {
			generateZoneInfo();
		}
		return zoneInfo;
	}

	public boolean isPlaying() {
		// TRANSITIONING counts as playing. In that state toggleState sends Pause and changeTo
		// skips its Play.
		return state == PlayerState.PLAYING || state == PlayerState.TRANSITIONING;
	}

	public boolean isPaused() {
		return state == PlayerState.PAUSED_PLAYBACK;
	}

	/**
	 * Sends Pause when the cached state counts as playing, otherwise Play at speed "1". The state
	 * itself is not updated until the next update.
	 */
	public boolean toggleState() {
		final Action a;
		if (isPlaying()) {
			a = avtransportService.getAction("Pause");
		} else {
			a = avtransportService.getAction("Play");
			a.setArgumentValue("Speed", "1");
		}
		a.setArgumentValue("InstanceID", dev.getUDN());
		return a.postControlAction();
	}

	public boolean next() {
		final Action a = avtransportService.getAction("Next");
		a.setArgumentValue("InstanceID", dev.getUDN());
		return a.postControlAction();
	}

	public boolean prev() {
		final Action a = avtransportService.getAction("Previous");
		a.setArgumentValue("InstanceID", dev.getUDN());
		return a.postControlAction();
	}

	public boolean isMute() {
		return mute;
	}

	public void setMute(final boolean isMute) {
		this.mute = isMute;
	}

	public void setVolume(final int volume) {
		this.volume = volume;
	}

	public boolean toggleMute() {
		// Sends the opposite of the cached mute flag. Only setMute changes that flag, so two
		// toggles with no setMute in between send the same value twice.
		final Action mute = dev.getService("urn:schemas-upnp-org:service:RenderingControl:1").getAction("SetMute");
		mute.setArgumentValue("InstanceID", dev.getUDN());
		mute.setArgumentValue("Channel", "Master");
		mute.setArgumentValue("DesiredMute", isMute() ? "0" : "1");
		return mute.postControlAction();
	}

	public String getLocation() {
		return dev.getLocation();
	}

	/**
	 * Reads the queue container "Q:0" two entries per Browse request, at start indexes 0, 2, 4 and
	 * so on. It stops at the first empty batch or when the index reaches 200, so it makes at most
	 * 100 requests and returns at most 200 entries. With 5 tracks, the batches are 0–1, 2–3 and 4,
	 * and the request at index 6 comes back empty and ends the loop.
	 */
	public List<StreamInfo> getQueue() {
		final List<StreamInfo> result = new ArrayList<StreamInfo>();
		int numPiecesInBatch = 2;
		for (int i = 0; i < 200; i += numPiecesInBatch) {
			final Action b = dev.getService("urn:schemas-upnp-org:service:ContentDirectory:1").getAction("Browse");
			Debug.d("@#@@#@#@#@# Getting the service urn:schemas-upnp-org:service:ContentDirectory:1 " + dev
					.getService("urn:schemas-upnp-org:service:ContentDirectory:1") + " action: " + b.getName());
			b.setArgumentValue("BrowseFlag", "BrowseDirectChildren");
			b.setArgumentValue("ObjectID", "Q:0");
			b.setArgumentValue("Filter", "*");
			b.setArgumentValue("StartingIndex", "" + i);
			b.setArgumentValue("RequestedCount", "" + numPiecesInBatch);
			b.setArgumentValue("SortCriteria", "");
			b.postControlAction();
			final List<StreamInfo> resultPart = StreamInfo.parseList(b.getArgumentValue("Result"));
			if (resultPart.size() == 0) { //no additional tracks, get out
				break;
			}
			result.addAll(resultPart);
		}
		return result;
	}

	/**
	 * Asks the "AI:" container for its first child only. On failure it throws with the status code
	 * and description joined by " ### ".
	 */
	public StreamInfo getLineIn() throws IllegalArgumentException {
		final Action b = dev.getService("urn:schemas-upnp-org:service:ContentDirectory:1").getAction("Browse");
		b.setArgumentValue("BrowseFlag", "BrowseDirectChildren");
		b.setArgumentValue("ObjectID", "AI:");
		b.setArgumentValue("Filter", "dc:title,res,dc:creator,upnp:artist,upnp:album,upnp:albumArtURI");
		b.setArgumentValue("StartingIndex", "0");
		b.setArgumentValue("RequestedCount", "1");
		b.setArgumentValue("SortCriteria", "");
		if (!b.postControlAction()) {
			throw new IllegalArgumentException(b.getControlStatus().getCode() + " ### " + b.getControlStatus()
																							.getDescription());
		}

		return StreamInfo.parse(b.getArgumentValue("Result"));
	}

	/**
	 * As a side effect, trackCount is replaced by the iterator's count, which getTrackCount then
	 * returns.
	 */
	public FetchingIterator getTrackIterator(final String parent) {
		final Action b = dev.getService("urn:schemas-upnp-org:service:ContentDirectory:1").getAction("Browse");
		final StreamInfoIterator i = new StreamInfoIterator(b, parent);
		trackCount = i.getTrackCount();
		return i;
	}

	public boolean clearQueue() {
		final Action q = avtransportService.getAction("RemoveAllTracksFromQueue");
		q.setArgumentValue("InstanceID", dev.getUDN());
		return q.postControlAction();
	}

	/**
	 * Enqueues the item as next with its metadata. The && chain then skips to the first enqueued
	 * track number and sends Play unless already playing. With play set to false the result is
	 * false even after a successful enqueue, because the chain stops there.
	 */
	public boolean addToQueue(final StreamInfo info, final boolean play) {
		final Action q = avtransportService.getAction("AddURIToQueue");
		q.setArgumentValue("InstanceID", dev.getUDN());
		q.setArgumentValue("EnqueuedURI", info.getEncodedUri());
		q.setArgumentValue("EnqueuedURIMetaData", info.getURIMetadata());
		q.setArgumentValue("DesiredFirstTrackNumberEnqueued", "-1");
		q.setArgumentValue("EnqueueAsNext", "1");
		return q.postControlAction() && play && skipTo(q.getArgumentIntegerValue("FirstTrackNumberEnqueued")) && (
				isPlaying() || play());
	}

	/**
	 * Replaces the transport source. Play is sent only when the cached state is not already
	 * playing.
	 */
	public boolean changeTo(final StreamInfo info) {
		final Action a = avtransportService.getAction("SetAVTransportURI");
		a.setArgumentValue("InstanceID", "0");
		a.setArgumentValue("CurrentURI", info.getEncodedUri());
		a.setArgumentValue("CurrentURIMetaData", info.getURIMetadata());
		return a.postControlAction() && (isPlaying() || play());
	}

	/**
	 * Points the transport at the player's own queue ("x-rincon-queue:", then the UDN without its
	 * prefix, then "#0") so that the TRACK_NR seek applies to the queue, and then plays. Each post
	 * runs only if the one before it succeeded.
	 */
	public boolean skipTo(final int tracknum) {
		final Action a = avtransportService.getAction("SetAVTransportURI");
		a.setArgumentValue("InstanceID", dev.getUDN());
		a.setArgumentValue("CurrentURI", "x-rincon-queue:" + getUDN() + "#0");
		final Action s = avtransportService.getAction("Seek");
		s.setArgumentValue("InstanceID", dev.getUDN());
		s.setArgumentValue("Unit", "TRACK_NR");
		s.setArgumentValue("Target", tracknum);
		return a.postControlAction() && s.postControlAction() && play();
	}

	/**
	 * The position string is passed unchanged as a REL_TIME target, and playback starts once the
	 * seek succeeds.
	 */
	public boolean seek(final String position) {
		final Action s = avtransportService.getAction("Seek");
		s.setArgumentValue("InstanceID", dev.getUDN());
		s.setArgumentValue("Unit", "REL_TIME");
		s.setArgumentValue("Target", position);
		return s.postControlAction() && play();
	}

	public boolean removeFromQueue(final StreamInfo info) {
		final Action rem = dev.getService("urn:schemas-upnp-org:service:AVTransport:1")
							  .getAction("RemoveTrackFromQueue");
		rem.setArgumentValue("InstanceID", dev.getUDN());
		rem.setArgumentValue("ObjectID", info.getId());
		return rem.postControlAction();
	}

	public void setSupported(final boolean supported) {
		this.supported = supported;
	}

	public boolean isSupported() {
		return supported;
	}

	/**
	 * Sets this player's transport source to "x-rincon:" followed by the other player's UDN.
	 */
	public boolean addPlayerToZone(final ZonePlayer player) {
		final Action a = avtransportService.getAction("SetAVTransportURI");
		a.setArgumentValue("InstanceID", "0");
		a.setArgumentValue("CurrentURI", "x-rincon:" + player.getUDN());
		return a.postControlAction();
	}

	public String getUDN() {
		// Drops the first five characters, which in a UPnP UDN are the "uuid:" prefix. For
		// example, "uuid:ABC" becomes "ABC".
		return dev.getUDN().substring(5);
	}

	public void setStreamInfo(final StreamInfo info) {
		this.info = info;
	}

	public StreamInfo getNextTrackInfo() {
		return nextTrackInfo;
	}

	/**
	 * Also refreshes the nextTrack text. That text is left unchanged when the new info is null or
	 * has no title.
	 */
	public void setNextTrackInfo(final StreamInfo nextTrackInfo) {
		this.nextTrackInfo = nextTrackInfo;
		setNextTrack(this.nextTrackInfo);
	}

	/**
	 * Returns -1 when the action is missing or fails, and 0 when LastIndexChange is null or empty.
	 * Otherwise it returns the parsed time in milliseconds.
	 */
	public long getIndexChanged() {
		long l = -1;
		final Action a = dev.getService("urn:schemas-upnp-org:service:ContentDirectory:1").getAction
				("GetLastIndexChange");
		if (a == null || !a.postControlAction()) {
			return l;
		}
		final String lastChange = a.getArgumentValue("LastIndexChange");
		if (lastChange == null || lastChange.length() == 0) {
			return 0;
		}
		final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			// The first character is dropped before parsing with the default time zone. A string
			// that does not match the pattern leaves l at -1 after printing the stack trace.
			final Date date = format.parse(lastChange.substring(1));
			l = date.getTime();
		} catch (final ParseException e) {
			e.printStackTrace();
		} catch (final StringIndexOutOfBoundsException er){
			er.printStackTrace();
		}
		return l;
	}

	/**
	 * Unlike changeTo, this sends Play after setting the source, whatever the cached state.
	 */
	public boolean play(final StreamInfo info) {
		final Action a = avtransportService.getAction("SetAVTransportURI");
		a.setArgumentValue("InstanceID", "0");
		a.setArgumentValue("CurrentURI", info.getEncodedUri());
		a.setArgumentValue("CurrentURIMetaData", info.getURIMetadata());
		return a.postControlAction() && play();
	}

	public boolean play(final String encodedUri, final String uriMetadata) {
		final Action a = avtransportService.getAction("SetAVTransportURI");
		a.setArgumentValue("InstanceID", "0");
		a.setArgumentValue("CurrentURI", encodedUri);
		a.setArgumentValue("CurrentURIMetaData", uriMetadata);
		return a.postControlAction() && play();
	}

	public boolean play() {
		final Action a = avtransportService.getAction("Play");
		a.setArgumentValue("Speed", "1");
		a.setArgumentValue("InstanceID", "0");
		return a.postControlAction();
	}

	/**
	 * Maps the two flags to a mode. Both set gives SHUFFLE, shuffle only gives SHUFFLE_NOREPEAT,
	 * repeat only gives REPEAT_ALL, and neither gives NORMAL. REPEAT_ONE is never sent.
	 */
	public boolean controlPlayMode(final boolean shuffle, final boolean repeat) {
		final Action a = avtransportService.getAction("SetPlayMode");
		a.setArgumentValue("InstanceID", "0");
		final PlayMode mode;
		if (shuffle && repeat) {
			mode = PlayMode.SHUFFLE;
		} else if (shuffle) {
			mode = PlayMode.SHUFFLE_NOREPEAT;
		} else if (repeat) {
			mode = PlayMode.REPEAT_ALL;
		} else {
			mode = PlayMode.NORMAL;
		}
		a.setArgumentValue("NewPlayMode", mode.name());
		return a.postControlAction();
	}

	public void setState(final String state) {
		// Throws IllegalArgumentException for any name that is not a PlayerState, unlike update,
		// which falls back to UNKNOWN.
		this.state = PlayerState.valueOf(state);
	}

	public Device getDevice() {
		return dev;
	}

	public int getTrackCount() {
		return trackCount;
	}

	public void setTrackCount(final int trackCount) {
		this.trackCount = trackCount;
	}

	public Service getAvtransportService() {
		return avtransportService;
	}

	public Service getDevicePropertiesService() {
		return devicePropertiesService;
	}

	public Service getRenderControlService() {
		return renderControlService;
	}

	public String getIpAddress() {
		// Returns an empty string when parsing the location throws. Otherwise it returns whatever
		// getHost gives.
		String s = "";
		try {
			final Uri uri = Uri.parse(getLocation());
			s = uri.getHost();
		} catch (final Exception e) {
		}
		return s;
	}

	public Service getTopologyService() {
		return topologyService;
	}

	public String getUri(final StreamInfo info) {
		String u = info.getAlbumArtUri();
		if (u == null) {
			return null;
		} else if (u.startsWith("http://")) {
			return u;
		} else {
			final int pos = dev.getLocation().indexOf('/', 7);
			u = dev.getLocation().substring(0, pos) + u;
		}
		return u;
	}

	public void setPlayMode(final String mode) {
		// Throws on any name that is not a PlayMode.
		playMode = PlayMode.valueOf(mode);
	}

	public boolean isRepeat() {
		// REPEAT_ONE counts as neither repeat nor shuffle in these two checks.
		return playMode == PlayMode.REPEAT_ALL || playMode == PlayMode.SHUFFLE;
	}

	public boolean isShuffle() {
		return playMode == PlayMode.SHUFFLE || playMode == PlayMode.SHUFFLE_NOREPEAT;
	}

	public void setDuration(final String value) {
		duration = parseTime(value);
	}

	public void setPosition(final String value) {
		position = parseTime(value);
	}

	/**
	 * Reads colon-separated fields from the right as seconds, minutes and hours. "1:02:03" gives 3
	 * + 2·60 + 1·3600 = 3723, "2:05" gives 125 and "45" gives 45. Any non-numeric field gives 0.
	 */
	private int parseTime(final String value) {
		int d;
		try {
			final String[] parts = value.split(":");
			final int c = parts.length;
			d = Integer.parseInt(parts[c - 1]);
			if (c > 1) {
				d += Integer.parseInt(parts[c - 2]) * 60;
			}
			if (c > 2) {
				d += Integer.parseInt(parts[c - 3]) * 60 * 60;
			}
		} catch (final NumberFormatException e) {
			d = 0;
		}
		return d;
	}

	public String getDuration() {
		return formatTime(duration);
	}

	/**
	 * Formats seconds as minutes and zero-padded seconds, with no hour field. 65 becomes "1:05"
	 * and 3723 becomes "62:03".
	 */
	private String formatTime(final int i) {
		String secs = "" + i % 60;
		if (secs.length() == 1) {
			secs = "0" + secs;
		}
		return i / 60 + ":" + secs;
	}

	public int getDurationSeconds() {
		return duration;
	}

	public int getPositionSeconds() {
		return position;
	}

	public String getPosition() {
		return formatTime(position);
	}

	public String getTimeLeft() {
		// With a duration of 200 and a position of 65, this returns "- 2:15".
		return "- " + formatTime(duration - position);
	}

	/**
	 * Advances the cached position by one second per call while playing. The next update
	 * overwrites it with the device value.
	 */
	public void tick() {
		if (isPlaying()) {
			position++;
		}
	}

	public void setBass(final int bass) {
		this.bass = bass;
	}

	public void setTreble(final int treble) {
		this.treble = treble;
	}

	public void setLeftChannel(final int leftChannel) {
		this.leftChannel = leftChannel;
	}

	public void setRightChannel(final int rightChannel) {
		this.rightChannel = rightChannel;
	}

	public void setLoudness(final boolean loudness) {
		this.loudness = loudness;
	}

	public int getBalance() {
		// Right minus left. With left at 100 and right at 70 the result is -30.
		return rightChannel - leftChannel;
	}

	public int getBass() {
		return bass;
	}

	public int getTreble() {
		return treble;
	}

	public boolean isLoudness() {
		return loudness;
	}

	public boolean controlBass(final int bass) {
		final Action a = renderControlService.getAction("SetBass");
		a.setArgumentValue("InstanceID", "0");
		a.setArgumentValue("DesiredBass", bass);
		return a.postControlAction();
	}

	public boolean controlTreble(final int treble) {
		final Action a = renderControlService.getAction("SetTreble");
		a.setArgumentValue("InstanceID", "0");
		a.setArgumentValue("DesiredTreble", treble);
		return a.postControlAction();
	}

	public boolean controlLoudness(final boolean loudness) {
		final Action a = renderControlService.getAction("SetLoudness");
		a.setArgumentValue("InstanceID", "0");
		a.setArgumentValue("Channel", "Master");
		a.setArgumentValue("DesiredLoudness", loudness ? "1" : "0");
		return a.postControlAction();
	}

	/**
	 * Treats 100 as centre. One channel is set to 100 and the other is lowered by the distance
	 * from 100. For 60, RF gets 60 and LF gets 100. For 130, LF gets 70 and RF gets 100. For 100,
	 * LF gets 100 and RF gets 100. The second post runs only if the first succeeds.
	 */
	public boolean controlBalance(final int balance) {
		final Action lowAct = renderControlService.getAction("SetVolume");
		final int vol = Math.abs(balance - 100);
		String full = "RF", low = "LF";
		if (balance < 100) {
			full = "LF";
			low = "RF";
		}
		lowAct.setArgumentValue("InstanceID", "0");
		lowAct.setArgumentValue("DesiredVolume", 100 - vol);
		lowAct.setArgumentValue("Channel", low);
		final Action hiAct = renderControlService.getAction("SetVolume");
		hiAct.setArgumentValue("InstanceID", "0");
		hiAct.setArgumentValue("DesiredVolume", 100);
		hiAct.setArgumentValue("Channel", full);
		return lowAct.postControlAction() && hiAct.postControlAction();
	}

	public String getRhapsodyDeviceId() {
		return rhapsodyDeviceId;
	}

	public void setActions(final String value) {
		// These are plain substring checks, so a value such as "Play, Next" enables next but
		// disables previous.
		canNext = value.contains("Next");
		canPrev = value.contains("Previous");
	}

	public boolean canNext() {
		return canNext;
	}

	public boolean canPrevious() {
		return canPrev;
	}

	/**
	 * Returns the StringValue output argument of GetString. It returns null when the service is
	 * missing, when the call fails or when no argument has that name.
	 */
	public String getSystemPropery(final String property) {
		String s = null;
		final Service prop = dev.getService("urn:schemas-upnp-org:service:SystemProperties:1");
		if (prop != null) {
			final Action a = new Action(prop.getAction("GetString"));
			a.setArgumentValue("VariableName", property);
			if (a.postControlAction()) {
				final ArgumentList args = a.getOutputArgumentList();

				for (final Object item : args) {
					final Argument arg = (Argument) item;
					if (arg.getName().equals("StringValue")) {
						s = arg.getValue();
						break;
					}
				}
			}
		}
		return s;
	}

	public String getRadioLocation() {
		return getSystemPropery("R_RadioLocation");
	}

	public boolean createObject(final String containerId, final String elements) {
		final Action create = dev.getService("urn:schemas-upnp-org:service:ContentDirectory:1")
								 .getAction("CreateObject");
		create.setArgumentValue("ContainerID", containerId);
		create.setArgumentValue("Elements", elements);
		return create.postControlAction();
	}

	public boolean deleteObject(final String objectId) {
		final Action create = dev.getService("urn:schemas-upnp-org:service:ContentDirectory:1")
								 .getAction("DestroyObject");
		create.setArgumentValue("ObjectID", objectId);
		return create.postControlAction();
	}

	public boolean saveQueue(final String title) {
		final Action save = avtransportService.getAction("SaveQueue");
		save.setArgumentValue("InstanceID", 0);
		save.setArgumentValue("Title", title);
		save.setArgumentValue("ObjectID", "");
		return save.postControlAction();
	}

	public Drawable getIcon() {
		// The first downloaded icon is cached and reused.
		if (icon != null) {
			return icon;
		}
		final String url = getIconUrl();
		if (url == null) {
			return null;
		}
		try {
			final URL u = new URL(url);
			final URLConnection connection = u.openConnection();
			final InputStream is = connection.getInputStream();
			try {
				// The stream is closed in finally even when decoding throws.
				icon = Drawable.createFromStream(is, url);
			} finally {
				is.close();
			}
			return icon;
		} catch (final Exception e) {
		}
		return null;
	}

	public String getIconUrl() {
		String s = null;
		final Device renderer = dev.getDevice("urn:schemas-upnp-org:device:MediaRenderer:1");
		if (renderer != null) {
			final IconList il = renderer.getIconList();
			if (il != null && il.size() > 0) {
				// Only the renderer's first icon is used. Its URL is joined to the scheme and host
				// of the location in the same way as in getUri.
				final Icon icon = il.getIcon(0);
				final int pos = dev.getLocation().indexOf('/', 7);
				s = dev.getLocation().substring(0, pos) + icon.getURL();
			}
		}
		return s;
	}

	public boolean setSleepTimer(final String time) {
		final Action timer = avtransportService.getAction("ConfigureSleepTimer");
		timer.setArgumentValue("InstanceID", "0");
		// The duration string is passed to the device as given.
		timer.setArgumentValue("NewSleepTimerDuration", time);
		return timer.postControlAction();
	}

	public void refreshIndex() {
		// The result of the post is not returned to the caller.
		dev.getService("urn:schemas-upnp-org:service:ContentDirectory:1")
		   .getAction("RefreshShareIndex")
		   .postControlAction();
	}

	/**
	 * These three account methods pass their arguments straight to SystemProperties actions and
	 * return whether the post succeeded.
	 */
	public boolean addAccount(final String type, final String username, final String password) {
		final Action a = dev.getService("urn:schemas-upnp-org:service:SystemProperties:1").getAction("AddAccount");
		a.setArgumentValue("AccountType", type);
		a.setArgumentValue("AccountID", username);
		a.setArgumentValue("AccountPassword", password);
		return a.postControlAction();
	}

	public boolean removeAccount(final String type, final String username) {
		final Action a = dev.getService("urn:schemas-upnp-org:service:SystemProperties:1").getAction("RemoveAccount");
		a.setArgumentValue("AccountType", type);
		a.setArgumentValue("AccountID", username);
		return a.postControlAction();
	}

	public boolean updateAccountPassword(final String type, final String username, final String password) {
		final Action a = dev.getService("urn:schemas-upnp-org:service:SystemProperties:1")
							.getAction("EditAccountPassword");
		a.setArgumentValue("AccountType", type);
		a.setArgumentValue("AccountID", username);
		a.setArgumentValue("NewAccountPassword", password);
		return a.postControlAction();
	}

	public boolean addShare(final String share, final String username, final String password) {
		final Action a = dev.getService("urn:schemas-upnp-org:service:ContentDirectory:1").getAction("CreateObject");
		a.setArgumentValue("ContainerID", "S:");
		// Builds a DIDL-Lite container with an empty id under "S:". The title, username and
		// password are escaped, and a null username or password becomes an empty element.
		final StringBuilder sb = new StringBuilder(
				"<DIDL-Lite xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\" xmlns:r=\"urn:schemas-rinconnetworks-com:metadata-1-0/\" xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\">");
		sb.append("<container id=\"\" restricted=\"false\">");
		sb.append("<dc:title>").append(escapeXml(share)).append("</dc:title>");
		sb.append("<r:username>").append(username == null ? "" : escapeXml(username)).append("</r:username>");
		sb.append("<r:password>").append(password == null ? "" : escapeXml(password)).append("</r:password>");
		sb.append("</container>");
		sb.append("</DIDL-Lite>");
		a.setArgumentValue("Elements", sb.toString());
		return a.postControlAction();
	}

	// escapes text placed inside the DIDL-Lite elements
	private static String escapeXml(final String value) {
		if (value == null) {
			return null;
		}
		// The ampersand is replaced first so the entities added next are not escaped twice. "a<b"
		// becomes "a&lt;b", and an input of "&lt;" becomes "&amp;lt;".
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
					.replace("\"", "&quot;").replace("'", "&apos;");
	}

	public boolean removeShare(final String id) {
		final Action a = dev.getService("urn:schemas-upnp-org:service:ContentDirectory:1").getAction("DestroyObject");
		a.setArgumentValue("ObjectID", id);
		return a.postControlAction();
	}

	public void setNextTrack(StreamInfo info) {
		// Builds the text as "Title - Artist". A null info or a missing title keeps the previous
		// text.
		if(info!=null && info.getTitle()!=null) {
			nextTrack = info.getTitle() + " - " + info.getArtist();
		}
	}

	public String getNextTrack() {
		return nextTrack;
	}

	public boolean controlCrossfadeMode(final boolean checked) {
		final Action a = avtransportService.getAction("SetCrossfadeMode");
		a.setArgumentValue("InstanceID", "0");
		a.setArgumentValue("CrossfadeMode", checked ? "1" : "0");
		return a.postControlAction();
	}

	public boolean isCrossfade() {
		return crossfade;
	}

	public void setCrossfade(final String crossfade) {
		// Only the exact string "1" enables crossfade. Any other non-null value disables it.
		this.crossfade = crossfade.equals("1");
	}

	public void setMetaStreamInfo(final StreamInfo metaStreamInfo) {
		this.metaStreamInfo = metaStreamInfo;
	}

	public StreamInfo getMetaStreamInfo() {
		return metaStreamInfo;
	}

	public void setAVTransportURI(final String value) {
		this.avTransportURI = value;
	}

	public String getAVTransportURI() {
		return avTransportURI;
	}

}
