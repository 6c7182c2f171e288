/*
 * Drives a networked receiver through short text commands, one TCP connection per command.
 * sendCommand builds the string from a CommandBase and writes it. For commands that expect a
 * reply, it reads the available lines and passes the command to updateStatus whenever a line
 * matches. updateStatus copies mute, power or volume into cached state and notifies the listener
 * on volume changes. Query methods such as isMuted and isOn therefore send a status command and
 * then return that cache. Each method that sends a command sleeps first, and zone-aware commands
 * use the device's zone.
 */
package com.cydero.remot.wifi.denon.tcp;

import android.util.Log;

import com.cydero.remot.wifi.WifiRemoteState;
import com.cydero.remot.wifi.callbacks.OnWifiRemoteStateChangeListener;
import com.cydero.remot.wifi.denon.tcp.command.AudioMuting;
import com.cydero.remot.wifi.denon.tcp.command.ChannelSetting;
import com.cydero.remot.wifi.denon.tcp.command.ChannelVolume;
import com.cydero.remot.wifi.denon.tcp.command.CommandBase;
import com.cydero.remot.wifi.denon.tcp.command.HDRadio;
import com.cydero.remot.wifi.denon.tcp.command.InputSource;
import com.cydero.remot.wifi.denon.tcp.command.Menu;
import com.cydero.remot.wifi.denon.tcp.command.MusicControl;
import com.cydero.remot.wifi.denon.tcp.command.Parameter;
import com.cydero.remot.wifi.denon.tcp.command.Power;
import com.cydero.remot.wifi.denon.tcp.command.RecordSource;
import com.cydero.remot.wifi.denon.tcp.command.Surround;
import com.cydero.remot.wifi.denon.tcp.command.TunerControl;
import com.cydero.remot.wifi.denon.tcp.command.Volume;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class DenonDevice {
	// opcode delays
	public static long RDELAY = 200; // read
	public static long IDELAY = 500; // idle
	public static long CDELAY = 100; // change 
	
	
    /**
     * Defaults to the main zone; setMacAddress may switch it to ZONE2.
     */
    private Zone zone = Zone.MAIN;
    private String ip;
    private String macAddress;
    private String Model;
    private String category;    
    private int port;
    
    private boolean connected;
    /**
     * Cached power state, updated by a matching Power reply or by powerOn without waiting for a
     * reply.
     */
    private boolean on;
    
    private OnWifiRemoteStateChangeListener stateListener;
    private WifiRemoteState currentState;

	public DenonDevice(String ip, int port) {
		super();
		this.ip = ip;
		this.port = port;
		this.currentState = new WifiRemoteState();
	}

	public void setStateListener(OnWifiRemoteStateChangeListener stateListener) {
		this.stateListener = stateListener;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getModel() {
		return Model;
	}

	public void setModel(String model) {
		this.Model = model;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}


	public Zone getZone() {
		return zone;
	}

	public void setZone(Zone zone) {
		this.zone = zone;
	}

	public String getMacAddress() {
		return macAddress;
	}

	public void setMacAddress(String macAddress) {
		this.macAddress = macAddress;
        // An address containing -ZONE2 selects ZONE2; an address without it leaves the zone as it
        // was rather than resetting it to MAIN.
        if (this.macAddress != null && this.macAddress.contains("-ZONE2")) {
            zone = Zone.ZONE2;
        }
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

    public WifiRemoteState getCurrentState() {
        return currentState;
    }
    
	/**
	 * Returns the cached value, which reflects the device only if a matching reply was read;
	 * otherwise the previous value comes back.
	 */
	public boolean isMuted() throws InterruptedException, IOException {
		Thread.sleep(CDELAY);
		this.sendCommand(new AudioMuting(zone).getStatusCmd());
		return this.currentState.isMuted();
	}

    public void setMuted(boolean muted) {
        this.currentState.setMuted(muted);
    }

		
	public boolean isOn() throws InterruptedException, IOException {
		// this may cause lagging 
		Thread.sleep(CDELAY);
		this.sendCommand(new Power(zone).getStatusCmd());
		return on;
	}
	
	public void setOn(boolean on) {
		this.on = on;
	}	
	
	
    /**
     * connected becomes true only when the volume query returns without an exception; its reply,
     * if one matches, also seeds the cached volume.
     */
    public void connect() throws IOException, InterruptedException {
    	// query the volume status from the unit
    	Thread.sleep(IDELAY);
    	this.sendCommand(new Volume(zone).getStatusCmd());
    	this.connected = true;
    }

    public boolean isConnected() {
        return connected;
    }

    public void disconnect() throws IOException {
    }
    
    /**
     * These are independent checks, not else-if; only the volume branch notifies the state
     * listener.
     */
    public void updateStatus(CommandBase statusCmd) throws IOException {
    	
    	if (statusCmd instanceof AudioMuting) {
    		this.setMuted(((AudioMuting)statusCmd).isMute());
    	}
		
		if (statusCmd instanceof Power) {
			this.setOn(((Power)statusCmd).isOn());
		}

		if (statusCmd instanceof Volume) {
			updateVolume((Volume)statusCmd);
		}
		
		if (statusCmd instanceof HDRadio) {
			updateNowPlayingInfo((HDRadio)statusCmd);
		}   	
    }

	private void updateVolume(Volume cmd) {
    	int lvl = cmd.getLevel();
    	
    	// Levels above 100 are scaled down by ten with integer division, e.g. 455 becomes 45,
    	// while 100 stays 100.
    	if (lvl > 100)	
    		lvl  /= 10;    	
        
    	currentState.setVolume(lvl);
    	
    	if (stateListener != null) {
    		stateListener.onStateChanged(currentState);
    	}
	}
	
	
	private void updateNowPlayingInfo(HDRadio cmd) {
		// Only logs each property; no state is updated.
		for (HDRadio.Property key : cmd.getProperties().keySet()) {
			Log.e(">>>>>>>>>>>>> HD RADIO ", "prop: " + key + " val:" + cmd.getProperties().get(key));
		}
		
	}


	// TODO provide a thread queue to enable controlled output of handshaking !
    public void sendCommand(CommandBase cmd, Object ... params) 
    		throws IOException, InterruptedException {

    	// Each command opens a new connection; an unreachable host throws IOException before
    	// anything is written, and the finally block closes the socket on every later path.
    	Socket socket = new Socket(ip, port);
    	try {
		socket.setReuseAddress(true);
		
        BufferedWriter out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));

        // params is logged as an array reference, not as its elements. The command is built once:
        // building it again would format the template that the first build left in commandMessage.
        String executableCmd = cmd.getExecutableCmd(params);
        Log.e("@@@@@@@@@@@@@@ DENON", "sending CMD (param: " + params + "): " + executableCmd);

        out.write(executableCmd);
        out.flush();
        
        // When no response is expected, the method returns right after the flush.
        if (cmd.expectsResponse()) {
        	// TODO: this may not be the best approach, set read stim to curve ! 
            // or write separate responder threads ...
			socket.setSoTimeout(500);

			long before = System.currentTimeMillis();
			// The sleep gives the device time to answer before readiness is checked.
			Thread.sleep(RDELAY);
			// TODO if packet is expected and not received without delay ...
			while(!in.ready() && (System.currentTimeMillis() - before) <= RDELAY);

			try {		     
				// Reads only while data is already buffered, so lines that arrive after the buffer
				// drains are not processed.
				while (in.ready()) {
				        String status = in.readLine(); 
				        if (status == null)
				          break;
				        Log.e("@@@@@@@@@@@@@@ DENON", "RECV STATUS: " + status);
						// Every matching line triggers updateStatus with the same command object,
						// which reads the values back from it.
						if (cmd.match(status)) {
							this.updateStatus(cmd);
						}
				}
			} catch (SocketTimeoutException st) {
				st.printStackTrace();
			}

        
        }
		
        } finally {
            socket.close();
        }
    }    
    
    public void setVolume(int newValue) throws InterruptedException, IOException {
    	Thread.sleep(CDELAY);
		// cap the level at 98
		this.sendCommand(new Volume(zone), newValue > 98 ? 98 : newValue);
	}

    
    public void setInputSource(InputSource.Input src) throws InterruptedException, IOException {
    	Thread.sleep(CDELAY);
    	this.sendCommand(new InputSource(zone), src);
    }

    public void setRecordSource(InputSource.Input src) throws InterruptedException, IOException {
    	Thread.sleep(CDELAY);
    	// RecordSource is built without the zone, unlike InputSource.
    	this.sendCommand(new RecordSource(), src);
    }
    
    
    public void adjustChannel(ChannelVolume.Channel ch, String direction) throws InterruptedException, IOException {
    	Thread.sleep(CDELAY);
    	this.sendCommand(new ChannelVolume(zone),ch, direction);
    }

    /**
     * For Main Zone: Power On / Standby
     */
    public void powerOff() throws InterruptedException, IOException {
    	Thread.sleep(CDELAY);
    	// The main zone is sent STANDBY and any other zone OFF.
    	this.sendCommand(new Power(zone), zone == Zone.MAIN ? "STANDBY" : "OFF");    	
    }

    public void powerOn() throws InterruptedException, IOException {
    	Thread.sleep(CDELAY);
    	this.sendCommand(new Power(zone), "ON");    	
    	// Marks the cache as on without waiting for a reply.
    	this.setOn(true);
    }

    public void menuOption(Menu.Option opt) throws InterruptedException, IOException {
    	Thread.sleep(CDELAY);
    	this.sendCommand(new Menu(), opt);
    }

    public void menuOption(Menu.Option opt, String param) throws InterruptedException, IOException {
    	Thread.sleep(CDELAY);
    	this.sendCommand(new Menu(), opt, param);
    }
    
    public void adjustVolume(String direction) throws InterruptedException, IOException {
	   	Thread.sleep(CDELAY);
	   	this.sendCommand(new Volume(zone), direction);
	}

	public void mute() throws InterruptedException, IOException {
		// Toggles with two round trips, querying the mute state first and sending the opposite; if
		// no reply is read, the toggle is based on the last cached value.
		boolean isMuted = isMuted();		
	   	Thread.sleep(CDELAY);
	   	this.sendCommand(new AudioMuting(zone), isMuted ?  "OFF" : "ON");
	}

	public void controlTuner(TunerControl tc) throws InterruptedException, IOException {
	   	Thread.sleep(CDELAY);
	   	// The command object carries its own values; Parameter below follows the same pattern.
	   	this.sendCommand(tc, tc.getValues());
	}	
	
	public void setParamSetting(Parameter p) throws InterruptedException, IOException {
	   	Thread.sleep(CDELAY);
	   	this.sendCommand(p, p.getValues());
	}

	public void setChannelSetting(ChannelSetting cs) throws InterruptedException, IOException {
	   	Thread.sleep(CDELAY);
	   	// Sends the selected value's command string as the only parameter.
	   	this.sendCommand(cs, cs.getValue().getCmdStr());
	}

	public void setSurroundMode(Surround s) throws InterruptedException, IOException {
	   	Thread.sleep(CDELAY);
	   	this.sendCommand(s);
	}

	/***
     * Music playback commands
     */
	public void play() throws InterruptedException, IOException {
	   	Thread.sleep(CDELAY);
	   	// Music controls are built without the device's zone.
	   	this.sendCommand(new MusicControl(MusicControl.Param.PLAY));	
	}

	public void stop() throws InterruptedException, IOException {
	   	Thread.sleep(CDELAY);
	   	this.sendCommand(new MusicControl(MusicControl.Param.STOP));	
	}

	public void pause() throws InterruptedException, IOException {
	   	Thread.sleep(CDELAY);
	   	this.sendCommand(new MusicControl(MusicControl.Param.PAUSE));	
	}

	public void rev() throws InterruptedException, IOException {
	   	Thread.sleep(CDELAY);
	   	this.sendCommand(new MusicControl(MusicControl.Param.SKIP_RWD));	
	}

	public void ffwd() throws InterruptedException, IOException {
	   	Thread.sleep(CDELAY);
	   	this.sendCommand(new MusicControl(MusicControl.Param.SKIP_FWD));	
	}

	public void repeat() throws InterruptedException, IOException {
	   	Thread.sleep(CDELAY);
	   	this.sendCommand(new MusicControl(MusicControl.Param.REPEAT));	
	}

	public void shuffle() throws InterruptedException, IOException {
	   	Thread.sleep(CDELAY);
	   	this.sendCommand(new MusicControl(MusicControl.Param.SHUFFLE));	
	}

}
