/*
 * Drives an AnyMote device as an IR transmitter and recorder. Each code passes through formatCode
 * and is then split as a comma list. The first entry is the carrier frequency, the rest are pulse
 * durations, and all of it goes to the device with a repeat count. checkAuthorization connects the
 * device and reports the result to a caller's listener, keeping the static lastConnectedStatus
 * flag and the app's connection bus events in step. setAnymoteDevice must run before sending,
 * recording or checking, since those dereference the device without a null test.
 */
package com.cydero.remot.model.ir;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.welvivio.anymotesdk.AnyMoteDevice;
import com.welvivio.anymotesdk.OnConnectionEventListener;
import com.welvivio.anymotesdk.OnRecordListener;
import com.welvivio.anymotesdk.ble.OnValueReadListener;
import com.cydero.remot.ApplicationContext;
import com.cydero.remot.analytics.Analytics;
import com.cydero.remot.events.AnyMoteFWUpdateRequired;
import com.cydero.remot.model.CodeProcessor;
import com.cydero.remot.wifi.OttoBus;
import com.cydero.remot.wifi.ottoevents.AnyMoteConnectionEvent;
import com.cydero.remot.wifi.util.Debug;

public class AnyMoteIR extends IRCommunication {

    private AnyMoteDevice anymoteDevice;
    private CodeProcessor processor = new CodeProcessor();
    /**
     * Static, so it reflects the last connect or disconnect seen by any instance's connection
     * listener.
     */
    public static boolean lastConnectedStatus = false;
    
    public AnyMoteDevice getAnymoteDevice() {
        return anymoteDevice;
    }

    public void setAnymoteDevice(AnyMoteDevice anymoteDevice) {
        this.anymoteDevice = anymoteDevice;
    }

    
    
    /**
     * Strings that isValidIR rejects are run through CodeProcessor with its encKey; valid codes
     * pass through unchanged.
     */
    public String formatCode(String input) {
        if (!IRCommunication.Strings.isValidIR(input)) {
            input = processor.process(input, CodeProcessor.encKey);
        }
        
        return input;
    }
    
    @Override
    public void sendIRCode(String code, int repeatCount,boolean escapePattern) throws InfraredException {
        
        int times = repeatCount;
        // The device receives the number of extra repetitions: a repeatCount of 3 sends 2, while 0
        // or less is passed on as given.
        if (repeatCount>0) times = repeatCount-1;
        
        String s = formatCode(code);
        
        anymoteDevice.setContext(ApplicationContext.getAppContext());
        
        // escapePattern is not used; a string such as "38000,340,170,21," yields frequency 38000
        // and a three-entry pattern, since split drops the trailing empty entry.
        String[] parts = s.trim().split(",");
       
        int frequency = Integer.parseInt(parts[0]);
        
        int[] mod = new int[parts.length-1];
        
        for (int i=1;i<parts.length;i++) {
            mod[i-1] = Integer.parseInt(parts[i]);
        }
        
        anymoteDevice.sendIrPattern(frequency, mod, times);

    }

    @Override
    public String processCode(String code) {
        return null;
    }

    @Override
    public boolean supportsIRLearning() {
        return true;
    }

    @Override
    public void waitForIRCode(final IRCommunication.IRCodeReceiver listener) {
        anymoteDevice.recordIrPattern(new OnRecordListener() {
            
            @Override
            public void onTimeout() {
                Log.e("#anymote", "recording timed out");
               
            }
            
            @Override
            public void onPatternRecorded(int freq, int[] pattern) {
                // The recording is written in the same comma format sendIRCode parses, ending with
                // "," as the app's other codes do, so recorded codes can be replayed. A timeout is
                // only logged and the listener is never called.
                String result = freq+"";
                for (int pulse : pattern) {
                    result+=","+pulse;
                }
                
                listener.onIRCodeReceived(1,result+",");
                
            }
        });
    }

    @Override
    public void releaseResources() {
        // With no device set this does nothing.
        if (anymoteDevice!=null) {
            anymoteDevice.disconnect();
        }
       
    }
    
    public interface AuthorizationCheckListener {
        public void onAuthorizationOk();
        public void onAuthorizationFail(OnConnectionEventListener.Reason reason);
    }
    
    /**
     * If already connected, the listener runs at once on the caller's thread. Otherwise a
     * connection listener is registered until a failure or disconnect, and results are posted to
     * the main looper.
     */
    public void checkAuthorization( final AuthorizationCheckListener listener) {
        final Handler handler = new Handler(Looper.getMainLooper());
        
        if (anymoteDevice.isConnected()) {
            listener.onAuthorizationOk();
        }
        else {
            OnConnectionEventListener connListener = new OnConnectionEventListener() {
                
                @Override
                public void onConnected() {
                    //open pro features if anymote is connected
                    ApplicationContext.getAppContext().putStringToPreff("permanently_pro", "true");
                    // Both the stored preference and the in-memory ApplicationContext flag are set
                    // before the caller's listener is posted.
                    ApplicationContext.permanentlyPro = true;
                    lastConnectedStatus = true;
                    
                    // Posted to the main looper so the caller's listener and the bus event run on
                    // the main thread.
                    handler.post(new Runnable() {
                        
                        @Override
                        public void run() {
                            listener.onAuthorizationOk();
                            OttoBus.post(new AnyMoteConnectionEvent(true));
                        }
                    });
                    
                    // The listener stays registered, so a later disconnect still reaches
                    // onDisconnected, which removes it.
                    anymoteDevice.getFirmwareVersion(new OnValueReadListener() {
                        
                        @Override
                        public void onStringRead(String value) {
                            try {
                                // The firmware string is lower-cased, stripped of "remoteir" and
                                // has underscores turned into dots, so "RemoteIR1_5" becomes 1.5;
                                // a value like "1_5_2" fails parseFloat and is swallowed by the
                                // catch, so no update event is sent.
                                String fw = value.toLowerCase().replace("remoteir", "").replace("_", ".");
                                Debug.d("AnyMote FW", fw+" "+getAnymoteDevice().getAddress());
                               
                                    float anymoteFwFloat = Float.parseFloat(fw);
                                    // The reference version comes from the
                                    // settings_last_anymote_ver preference and defaults to "0",
                                    // which no non-negative device version is below.
                                    float latestFwFloat = Float.parseFloat(ApplicationContext.getAppContext().retrieveStringFromPreff("settings_last_anymote_ver", "0"));
                                    
                                    Debug.d("Latest FW", latestFwFloat+"");
                                    Analytics.sendAppEvent("specs", "anymote", "firmware", value+"", "","","");
                                    
                                    if (anymoteFwFloat < latestFwFloat) {
                                        if (Debug.isOn()) {
                                            Thread.dumpStack();
                                        }
                                        OttoBus.post(new AnyMoteFWUpdateRequired(anymoteDevice.getAddress()));
                                    }
                                    
                            }
                            catch (Exception e) {
                                if (Debug.isOn()) e.printStackTrace();
                                
                            }
                            
                        }
                    });
                }
                
                @Override
                public void onConnectionFailed( final OnConnectionEventListener.Reason reason) {
                    // A failure report while the device says it is connected is handled as a
                    // successful connection.
                    if (anymoteDevice.isConnected()) {
                        onConnected();
                    }
                    else {
                    
                        handler.post(new Runnable() {
                            
                            @Override
                            public void run() {
                                listener.onAuthorizationFail(reason);
                                
                            }
                        });
                        
                        // On a real failure the listener unregisters itself and the device is
                        // disconnected before the flag and bus event are reset, so later events
                        // from this attempt are not handled.
                        anymoteDevice.removeConnectionChangeListener(this);
                        anymoteDevice.disconnect();
                        lastConnectedStatus = false;
                        OttoBus.post(new AnyMoteConnectionEvent(false));
                    }
                }
                
                @Override
                public void onDisconnected() {
                    // Removing itself here means each checkAuthorization listener handles at most
                    // one disconnect.
                    anymoteDevice.removeConnectionChangeListener(this);
                    lastConnectedStatus = false;
                    OttoBus.post(new AnyMoteConnectionEvent(false));
                }
            };
            
            // The listener is registered before connect so that events raised by the connection
            // attempt reach it.
            anymoteDevice.addConnectionChangeListener(connListener);
            anymoteDevice.connect();
        }
    }

}
