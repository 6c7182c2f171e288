/*
 * Controls Wi-Fi lights through the generic WifiRemote interface, exposing every light control as
 * an extra key. getExtraKeys builds the buttons and sliders and encodes the action and zone in
 * each key's numeric id; sendExtraKey decodes that id back into a ControlCommands call, and named
 * raw commands from otherCmds get negative ids derived from their bytes. The ControlCommands
 * instance doubles as connection state: the constructor and connect create it, disconnect clears
 * it, and isConnected tests it. Discovery runs as an action on the RemoteController, which
 * initialize binds to a main-thread handler. The media, volume and text methods of the base class
 * are empty or return null or empty results.
 */
package com.cydero.remot.wifi.limitlessled;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.cydero.remot.wifi.ImageHoldingObject;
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
import com.cydero.remot.wifi.control.RemoteController;
import com.cydero.remot.wifi.limitlessled.control.ControlCommands;
import com.cydero.remot.wifi.limitlessled.control.DiscoverAction;
import com.cydero.remot.wifi.util.Debug;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class LimitlessLedWiFiRemote extends WifiRemote {

	private static final String TAG = LimitlessLedWiFiRemote.class.getSimpleName();
	
	/**
	 * Named three-byte commands sent as they are; each name becomes a button label, and its id is
	 * the negated absolute byte sum, so these ids are negative and stay apart from the positive
	 * zone ids.
	 */
	private static final HashMap<String , Byte[]> otherCmds = new HashMap<String, Byte[]>();


	static {
		// all zones
		otherCmds.put("white All On" , new Byte[] {(byte) 0x35,(byte) 0x0,(byte) 0x55});
		otherCmds.put("white All Off" , new Byte[] {(byte) 0x39,(byte) 0x0,(byte) 0x55});
		
		otherCmds.put("white Bright Up" , new Byte[] {(byte) 0x3C,(byte) 0x0,(byte) 0x55});
		otherCmds.put("white Bright Down" , new Byte[] {(byte) 0x34,(byte) 0x0,(byte) 0x55});
		otherCmds.put("white Warm Increase" , new Byte[] {(byte) 0x3E,(byte) 0x0,(byte) 0x55});
		otherCmds.put("white Cool Increase" , new Byte[] {(byte) 0x3F,(byte) 0x0,(byte) 0x55});
		
		// single white zones
		otherCmds.put("white Zone 1 On" , new Byte[] {(byte) 0x38,(byte) 0x0,(byte) 0x55});
		otherCmds.put("white Zone 1 Off" , new Byte[] {(byte) 0x3B,(byte) 0x0,(byte) 0x55});
		otherCmds.put("white Zone 2 On" , new Byte[] {(byte) 0x3D,(byte) 0x0,(byte) 0x55});
		otherCmds.put("white Zone 2 Off" , new Byte[] {(byte) 0x33,(byte) 0x0,(byte) 0x55});
		otherCmds.put("white Zone 3 On" , new Byte[] {(byte) 0x37,(byte) 0x0,(byte) 0x55});
		otherCmds.put("white Zone 3 Off" , new Byte[] {(byte) 0x3A,(byte) 0x0,(byte) 0x55});
		otherCmds.put("white Zone 4 On" , new Byte[] {(byte) 0x32,(byte) 0x0,(byte) 0x55});
		otherCmds.put("white Zone 4 Off" , new Byte[] {(byte) 0x36,(byte) 0x0,(byte) 0x55});
		
		
	}
	 
  /**
   * Transient, so both are dropped by serialization; setCtx rebuilds the controller and connect
   * rebuilds control.
   */
  transient private RemoteController remoteController;
  transient private ControlCommands control;



  public LimitlessLedWiFiRemote(Context ctx) {
    super(ctx);

    // Without a context, remoteController stays null until setCtx runs, and discoverDevices needs
    // it.
    if (ctx != null) {
      initialize(ctx);
    }
    // control is created here only when an address is already known; otherwise the remote reports
    // disconnected until connect runs.
    if (getIpAddress() != null && getIpAddress().trim().length() != 0) {
    control = new ControlCommands(getIpAddress(), getPort());
    }

  }

  public LimitlessLedWiFiRemote() {
    super();
  }

  @Override
  public void setCtx(Context ctx) {
    Debug.w(TAG, "Calling setCtx: " + (ctx != this.getCtx()));
    super.setCtx(ctx);
    initialize(ctx);
  }

  private void initialize(Context ctx) {
    Debug.w(TAG, "Calling initialize");
    Handler h = new Handler(ctx.getMainLooper());
    // A running controller is kept and only given the new context's main-thread handler, so a
    // context change does not restart it.
    if (remoteController != null && remoteController.isRunning()) {
      remoteController.setMainThreadHandler(h);
    } else {
      remoteController = new RemoteController(this, h);
    }
  }



  @Override
  public void discoverDevices(Context ctx, OnWifiDiscoveryListener onWifiDiscoveryListener) {
    Debug.e(TAG, "Calling discoverDevices !remoteController.isRunning()" + !remoteController.isRunning() );
    // Starts the controller on first discovery; the DiscoverAction is handed to executeAction in
    // either case and reports to the listener.
    if (!remoteController.isRunning()) {
      remoteController.start();
    }
    executeAction(new DiscoverAction(getCtx(), onWifiDiscoveryListener));
  }

  @Override
  public void stopDeviceDiscovery() {

  }

  @Override
  public void loadImage(ImageHoldingObject image, OnWifiImageLoadListener wifiImageLoadListener) {

  }

  @Override
  public void connect(final OnWifiConnectCallback onWifiConnectCallback) {
	  
	  Debug.d("#step2", getIpAddress() + ":" + getPort());
	  
	  // Each connect replaces control with one for the current address and port, without checking
	  // that anything answers.
	  control = new ControlCommands(getIpAddress(), getPort());
	  
	  // The callback always fires on the main thread 1000 ms later, whatever the lights do.
	  Handler h = new Handler(Looper.getMainLooper());
	  h.postDelayed(new Runnable() {
		
		@Override
		public void run() {
			// report the connection one second later
			
			onWifiConnectCallback.onDeviceConnected();
			
		}
	}, 1000);
  }

  @Override
  public boolean isConnected() {
    return control != null;
  }

  @Override
  public void disconnect() {
	  // Only drops the reference: isConnected turns false, while the controller keeps running.
	  control = null;
  }

  @Override
  public boolean isFeatureSupported(WifiFeature feature) {
    // No WifiFeature is supported, matching the empty list from getSupportedFeatures; all light
    // controls go through extra keys.
    return false;
  }

  @Override
  public ArrayList<WifiFeature> getSupportedFeatures() {
    return new ArrayList<WifiFeature>();
  }

  @Override
  public void setVolume(int deviceVolume) {

  }

  @Override
  public void setUnitVolume(String audioUnit, int volume) {

  }

  @Override
  public void setBass(int bass) {

  }

  @Override
  public void setTreble(int treble) {

  }

  @Override
  public void setBalance(int balance) {

  }


  @Override
  public List<WifiUnit> getAvailableUnits() {
    // Returns null, not an empty list.
    return null;
  }

  @Override
  public void getAllPlaylists(OnPlaylistsLoadedListener onPlaylistsLoadedListener) {

  }

  @Override
  public void browse(WifiFolder folder, OnPlaylistLoadListener onPlaylistLoadListener) {

  }

  @Override
  public void getCurrentPlaylist(OnPlaylistLoadListener onPlaylistsLoadedListener) {

  }

  @Override
  public TrackInfo getCurrentTrack() {
    return null;
  }

  @Override
  public void sendButtonKey(WifiFeature key) {

  }

  @Override
  public void setModeRepeat() {

  }

  @Override
  public void setModeShuffle() {

  }

  @Override
  public void playTrack(TrackInfo track) {

  }

  @Override
  public void scrollAspectRatio() {

  }

  @Override
  public void seek(int seconds) {

  }

  @Override
  public void toggleCrossfade() {

  }

  @Override
  public void toggleFullscreen() {

  }

  @Override
  public void registerTrackInfoUpdates(OnTrackInfoUpdateListener onTrackInfoUpdateListener) {

  }

  @Override
  public void unregisterTrackInfoUpdates(OnTrackInfoUpdateListener listener) {

  }

  @Override
  public void sendKeyboardKey(char key) {

  }

  @Override
  public void sendText(String text) {

  }

  @Override
  public WifiRemoteState getRemoteState() {
    return null;
  }

  @Override
  public void registerWifiStateUpdates(OnWifiRemoteStateChangeListener onWifiRemoteStateChangeListener) {

  }

  @Override
  public void unregisterWifiStateUpdates(OnWifiRemoteStateChangeListener onWifiRemoteStateChangeListener) {

  }


	@Override
	public List<WifiExtraKey> getExtraKeys() {
		// Ids encode the action by decimal magnitude and zone i (1 to 5) as the leading digit: on
		// i, off i*10, brightness i*100, white i*1000, candle i*10000, disco i*100000, so zone 3
		// gets 3, 30, 300, 3000, 30000 and 300000.
		ArrayList<WifiExtraKey> ret = new ArrayList<WifiExtraKey>();
		int index = 1;
		for (int i=index ; i< 6 ; i++) {
			ret.add(new WifiExtraKey(i , "ZONE " + i + " ON" , Type.BUTTON) );
			ret.add(new WifiExtraKey(i*10 , "ZONE " + i + " OFF" , Type.BUTTON) );
		}
		for (int i=index ; i< 6 ; i++) {
			ret.add(new WifiExtraKey(i*100 , "ZONE " + i + " BRIGHTNESS",Type.SLIDER));
		}
		for (int i=index ; i< 6 ; i++) {
			ret.add(new WifiExtraKey(i*1000 , "ZONE " + i + " WHITE" , Type.BUTTON) );
		}
		for (int i=index ; i< 6 ; i++) {
			ret.add(new WifiExtraKey(i*10000 , "ZONE " + i + " CANDLE" , Type.BUTTON) );
		}
		for (int i=index ; i< 6 ; i++) {
			ret.add(new WifiExtraKey(i*100000 , "ZONE " + i + " DISCO" , Type.BUTTON) );
		}
		
		// These global ids are multiples of 1000000, above every zone id (at most 500000), so
		// sendExtraKey matches them exactly before its range checks.
		ret.add(new WifiExtraKey(1000000 , "CANDLE OFF" , Type.BUTTON) );
		ret.add(new WifiExtraKey(2000000 , "DISCO FASTER" , Type.BUTTON) );
		ret.add(new WifiExtraKey(3000000 , "DISCO SLOWER" , Type.BUTTON) );
		
		// Follows HashMap iteration order, so these buttons have no fixed position. Example: bytes
		// 0x35, 0x00, 0x55 sum to 53 + 0 + 85 = 138, giving id -138.
		Set<String> otherCmdsKeys = otherCmds.keySet();
		for (String key : otherCmdsKeys) {
			Byte[] cmds = otherCmds.get(key);
			int id = Math.abs(cmds[0] + cmds[1] + cmds[2]) * -1;
			   
			ret.add(new WifiExtraKey(id , key, Type.BUTTON) );
		}
		
		return ret;
	}
	
	/**
	 * Reverses the id formula of getExtraKeys by recomputing it for each entry and returning the
	 * first matching entry's bytes as a primitive array.
	 */
	private byte[] findOtherCmdById(int awanted) {
		Set<String> otherCmdsKeys = otherCmds.keySet();
		for (String key : otherCmdsKeys) {
			Byte[] cmds = otherCmds.get(key);
			byte[] bytes = new byte[] {cmds[0] , cmds[1] , cmds[2]};
			int id = Math.abs(cmds[0] + cmds[1] + cmds[2]) * -1;
			if (awanted == id) {
				return bytes;
			}
		}
		
		// cannot find
		return new byte[]{(byte) 0x01, (byte) 0x00, (byte) 0x55};
	}

	@Override
	public void sendExtraKey(WifiExtraKey extraKey) {
		// Requires control to be set, that is isConnected true, as every branch below calls it.
		int id = extraKey.getId();
		
		// Negative ids must be tested first, since they would otherwise satisfy id < 10 below.
		if (id < 0) {
			control.sendMessage(findOtherCmdById(id));
		}else
		
		if (id == 1000000) {
			control.stopCandleMode();
		} else
		if (id == 2000000) {
			control.discoModeFaster();
		} else 
		if (id == 3000000) {
			control.discoModeSlower();
		}
		else if (id < 10 ) {
			int zone = id-1;
			Log.e("#lights on" , "zone " + zone);
			control.LightsOn(zone);
		} else if (id < 100) {
			int zone = (id/10)-1;
			
			Log.e("#lights off" , "zone " + zone);
			control.LightsOff(zone);
		} else if (id < 1000) {
			int zone = (id/100)-1;
			
			// The slider's value is passed on unchanged together with the zone.
			control.setBrightness(zone , extraKey.getValue());
		} else if (id < 10000) {
			int zone = (id/1000)-1;
			Log.e("#set to white" , "zone " + zone);
			control.setToWhite(zone);
		} else if (id < 100000) {
			int zone = (id/10000)-1;
			Log.e("#start candle zone" , "zone " + zone);
			control.startCandleMode(zone);
		} else if (id < 1000000) {
			int zone = (id/100000)-1;
			control.toggleDiscoMode(zone);
		} 
		
	}
}
