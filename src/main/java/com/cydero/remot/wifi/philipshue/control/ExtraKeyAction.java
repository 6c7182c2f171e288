/*
 * Applies one WifiExtraKey to the bridge of a PhilipsHueWiFiRemote. For TOGGLE, BUTTON, SLIDER and
 * COLOR_PICKER keys, execute matches the key id against the String hashCode of each light
 * identifier, edits the first matching light's last known state, sends it with updateLightState
 * and returns. When no light matches, or the type is none of these, the id is treated as a feature
 * index: the all-lights on/off and intensity features update every light, and any other id
 * activates each scene whose identifier hashes to it.
 */
package com.cydero.remot.wifi.philipshue.control;

import com.cydero.remot.wifi.WifiExtraKey;
import com.cydero.remot.wifi.control.RemoteAction;
import com.cydero.remot.wifi.philipshue.PhilipsHueWiFiRemote;
import com.philips.lighting.hue.listener.PHSceneListener;
import com.philips.lighting.hue.sdk.utilities.PHUtilities;
import com.philips.lighting.model.PHBridge;
import com.philips.lighting.model.PHHueError;
import com.philips.lighting.model.PHLight;
import com.philips.lighting.model.PHLightState;
import com.philips.lighting.model.PHScene;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Applies an extra key to the lights or scenes of the Philips Hue bridge in action.
 */
public class ExtraKeyAction extends RemoteAction<WifiExtraKey, Void , Void, Void> {
    private static final String TAG = ExtraKeyAction.class.getSimpleName();

    /**
     * The keys are held as this action's parameters; no callback or listener is passed.
     */
    public ExtraKeyAction(WifiExtraKey... keys)
    {
        super(null,null,keys);
    }

    @Override
    public void execute(final WifiExtraKey... keys) throws Exception
    {
        // Null or empty keys do nothing; only keys[0] is used.
        if(keys != null && keys.length > 0){
            // The id is compared with String.hashCode of light and scene identifiers, so a key
            // takes effect only if it was built from the same hash; with equal hashes, the first
            // light in cache order wins.
            int key=keys[0].getId();
            WifiExtraKey item = keys[0];
            // The remote must be a PhilipsHueWiFiRemote, or the cast throws ClassCastException.
            PHBridge bridge =  ((PhilipsHueWiFiRemote)wifiRemote).getRemoteControlPoint();

            if(keys[0].getType() == WifiExtraKey.Type.TOGGLE)
            {
                List<PHLight> allLights = bridge.getResourceCache().getAllLights();
                for (PHLight curLight : allLights) {
                    if(curLight.getIdentifier().hashCode() == key)
                    {
                        PHLightState lightState = curLight.getLastKnownLightState();
                        // The on state follows the key's toggle value rather than flipping the
                        // cached one.
                        lightState.setOn(item.isToggleValue());
                        bridge.updateLightState(curLight, lightState, null);
                        // Returns after the first match; if no light matches, execution continues
                        // through the later type checks into the switch below.
                        return;
                    }
                }



            }

            if(keys[0].getType() == WifiExtraKey.Type.BUTTON)
            {
                List<PHLight> allLights = bridge.getResourceCache().getAllLights();
                for (PHLight curLight : allLights) {
                    if(curLight.getIdentifier().hashCode() == key)
                    {
                        PHLightState lightState = curLight.getLastKnownLightState();
                        // LIGHT_ON and LIGHT_OFF force the state; any other value flips the cached
                        // isOn, e.g. a light last known on is turned off.
                        if(item.getValue() == PhilipsHueWiFiRemote.LIGHT_ON)
                        {
                            //this is an on
                            lightState.setOn(true);
                        }else if(item.getValue() == PhilipsHueWiFiRemote.LIGHT_OFF)
                        {
                            //this is an off
                            lightState.setOn(false);
                        }else
                        {
                            //this is an toggle
                            if(lightState.isOn())
                            {
                                //this is on
                                lightState.setOn(false); //turn off
                            }else
                            {
                                lightState.setOn(true);
                            }
                        }
                        bridge.updateLightState(curLight, lightState, null);
                        return;
                    }
                }



            }

            if(keys[0].getType() == WifiExtraKey.Type.SLIDER)
            {
                List<PHLight> allLights = bridge.getResourceCache().getAllLights();
                for (PHLight curLight : allLights) {
                    if(curLight.getIdentifier().hashCode() == key)
                    {
                        PHLightState lightState = curLight.getLastKnownLightState();
                        // Values below 2 turn the light off with brightness 0; e.g. 1 gives off
                        // and 0, while 150 gives on with brightness 150.
                        if(keys[0].getValue() < 2)
                        {
                            lightState.setOn(false);
                            lightState.setBrightness(0);
                        }else
                        {
                            lightState.setOn(true);
                            lightState.setBrightness(keys[0].getValue());
                        }
                       bridge.updateLightState(curLight, lightState, null);
                        return;
                    }
                }}
            if(keys[0].getType() == WifiExtraKey.Type.COLOR_PICKER)
            {
                List<PHLight> allLights = bridge.getResourceCache().getAllLights();
                for (PHLight curLight : allLights) {
                    if(curLight.getIdentifier().hashCode() == key)
                    {
                        PHLightState lightState = curLight.getLastKnownLightState();
                        // The key value is the picked colour; PHUtilities.calculateXY converts it
                        // for this light's model number into an x/y pair, and the light is also
                        // switched on.
                        float xy[] = PHUtilities.calculateXY( keys[0].getValue(), curLight.getModelNumber());
                        //send it to the hue bridge.
                        lightState.setOn(true);
                        lightState.setX(xy[0]);
                        lightState.setY(xy[1]);

                        bridge.updateLightState(curLight, lightState, null);
                        return;
                    }
                }}

            // Reached when no light matched above or the key's type is none of the four, so
            // feature indexes and scene hashes share this id space.
            switch(key)
            {
                case PhilipsHueWiFiRemote.PhilipsHueFeatureIndex.EXTRA_KEY_FEATURE_ALL_OFF: {
                    List<PHLight> allLights = bridge.getResourceCache().getAllLights();
                    PHLightState lightState = new PHLightState();
                    // One new state carrying only the on flag, taken from the toggle value, is
                    // sent to every cached light.
                    lightState.setOn(keys[0].isToggleValue());
                    for (PHLight curLight : allLights) {

                        bridge.updateLightState(curLight, lightState);
                    }
                }
                    break;
                case PhilipsHueWiFiRemote.PhilipsHueFeatureIndex.EXTRA_KEY_FEATURE_INTENSITY://brightness
                {
                    List<PHLight> allLights = bridge.getResourceCache().getAllLights();
                    PHLightState lightState = new PHLightState();
                    lightState.setOn(true);
                    for (PHLight curLight : allLights) {

                        bridge.updateLightState(curLight, lightState);
                    }

                    // A fresh state carrying only brightness is sent in a second pass, after every
                    // light has been sent on.
                    lightState = new PHLightState();
                    lightState.setBrightness(keys[0].getValue());
                    for (PHLight curLight : bridge.getResourceCache().getAllLights()) {

                        bridge.updateLightState(curLight, lightState);
                    }
                }

                    break;
                default: {
                    //lets check which scenes we have

                    List<PHScene> scenes = bridge.getResourceCache().getAllScenes();
                    for (PHScene scene : scenes) {
                        // Every scene whose identifier hashes to the key is activated, not only
                        // the first.
                        if(scene.getSceneIdentifier().hashCode() == key)
                        {
                            // The second argument is the text between the first "-on-" or "-off-"
                            // and the next marker, so "abc-on-0" gives "0". An identifier with
                            // neither marker, or nothing after it, uses group "0": all lights.
                            String[] parts = scene.getSceneIdentifier().split("-on-|-off-");
                            // The listener ignores success, errors and state updates, so
                            // activation results are not reported.
                            bridge.activateScene(scene.getSceneIdentifier(), parts.length > 1 ? parts[1] : "0", new PHSceneListener() {
                                @Override
                                public void onSuccess() {

                                }

                                @Override
                                public void onError(int code, String message) {

                                }

                                @Override
                                public void onScenesReceived(List<PHScene> scenes) {

                                }

                                public void onStateUpdate(Hashtable<String, String> successAttribute, List<PHHueError> errorAttribute) {

                                }

                                @Override
                                public void onStateUpdate(Map<String, String> successAttribute, List<PHHueError> errorAttribute) {

                                }
                            });
                        }
                    }
                }
            }
        }
    }


}
