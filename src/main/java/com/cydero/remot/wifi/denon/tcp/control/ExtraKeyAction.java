/*
 * Translates one WifiExtraKey id into commands on the DenonWifiRemote's current DenonDevice. The
 * id is first resolved to a WifiFeatureExtraKey for a fixed switch of playback, menu, volume and
 * power commands. It is then compared against ids rebuilt from input sources, channel volumes,
 * channel settings, tuner, parameter and surround lookups, and two power labels. These checks are
 * not exclusive: every section runs for every key, so an id matching more than one sends every
 * matching command.
 */
package com.cydero.remot.wifi.denon.tcp.control;

import com.cydero.remot.wifi.WifiExtraKey;
import com.cydero.remot.wifi.WifiFeatureExtraKey;
import com.cydero.remot.wifi.control.RemoteAction;
import com.cydero.remot.wifi.denon.tcp.DenonDevice;
import com.cydero.remot.wifi.denon.tcp.DenonWifiRemote;
import com.cydero.remot.wifi.denon.tcp.command.ChannelSetting;
import com.cydero.remot.wifi.denon.tcp.command.ChannelVolume;
import com.cydero.remot.wifi.denon.tcp.command.InputSource;
import com.cydero.remot.wifi.denon.tcp.command.Menu;
import com.cydero.remot.wifi.denon.tcp.command.Parameter;
import com.cydero.remot.wifi.denon.tcp.command.Surround;
import com.cydero.remot.wifi.denon.tcp.command.TunerControl;

/**
 * @description: Action for taking care of controlling a Denon device.
 */
public class ExtraKeyAction extends RemoteAction<WifiExtraKey, Void, Void, Void> {

    public ExtraKeyAction(WifiExtraKey... params) {
        super(null, null, params);
    }

    @Override
    public void execute(WifiExtraKey... params) throws Exception {

        // Null or empty params do nothing; only params[0] is used, and its id drives every lookup
        // below.
        if (params == null || params.length <= 0) return;
        int key = params[0].getId();
        // Requires wifiRemote to be a DenonWifiRemote; the device is whichever one was last stored
        // there, as ConnectAction does on a successful connect.
        DenonDevice device = ((DenonWifiRemote) wifiRemote).getCurrentControlledDevice();
        WifiFeatureExtraKey featureExtraKey = WifiFeatureExtraKey.getExtraKeyForId(key);

        // A null lookup means the id is not a feature key, so the switch is skipped and only the
        // checks below can match.
        if (featureExtraKey != null) {
            switch (featureExtraKey) {
                case KEY_POWER_OFF:
                    device.powerOff();
                    break;
                case KEY_POWER_ON:
                    device.powerOn();
                    break;
                case KEY_PLAY:
                    device.play();
                    break;
                case KEY_STOP:
                    device.stop();
                    break;
                case KEY_PAUSE:
                    device.pause();
                    break;
                case KEY_FAST_BACKWARD:
                    device.rev();
                    break;
                case KEY_FAST_FORWARD:
                    device.ffwd();
                    break;
                case MODE_REPEAT:
                    device.repeat();
                    break;
                case MODE_SHUFFLE:
                    device.shuffle();
                    break;
                case KEY_ARROW_DOWN:
                    device.menuOption(Menu.Option.CDN);
                    break;
                case KEY_ARROW_UP:
                    device.menuOption(Menu.Option.CUP);
                    break;
                case KEY_ARROW_LEFT:
                    device.menuOption(Menu.Option.CLT);
                    break;
                case KEY_ARROW_RIGHT:
                    device.menuOption(Menu.Option.CRT);
                    break;
                case KEY_SELECT:
                    device.menuOption(Menu.Option.ENT);
                    break;
                case KEY_INFO:
                    device.menuOption(Menu.Option.INF);
                    break;
                case KEY_BACK:
                    device.menuOption(Menu.Option.RTN);
                    break;
                case KEY_VOLUME_UP:
                    device.adjustVolume("UP");
                    break;
                case KEY_VOLUME_DOWN:
                    device.adjustVolume("DOWN");
                    break;
                case KEY_STAR:
                    device.menuOption(Menu.Option.OPT);
                    break;
                case KEY_MUTE:
                    device.mute();
                    break;
                case KEY_MENU:
                    device.menuOption(Menu.Option.MEN, "ON");
                    break;
                case SET_SPECIFIC_VOLUME:
                    // The only case that reads the key's value rather than just its id.
                    device.setVolume(params[0].getValue());
                    break;
                default:
                    // Feature keys without a case fail with the enum name, but execution still
                    // continues into the checks below.
                    publishFailure(new UnsupportedOperationException(featureExtraKey.name()));
                    break;
            }
        }

        // input sources
        for (InputSource.Input input : InputSource.Input.values())
        {
            if (key == input._hashCode())
            {
                device.setInputSource(input);
            }
            // Ids are sums of String hash codes: a record key is the input's id plus
            // "R".hashCode(), which is 82, so the input and record keys for one input differ by
            // 82; int sums wrap on overflow but still match because both sides are built the same
            // way.
            if (key == input._hashCode() + "R".hashCode())
            {
                device.setRecordSource(input);
            }
        }

        // volume channels
        for (ChannelVolume.Channel channel : ChannelVolume.Channel.values())
        {
            // Up and down ids add "UP".hashCode() (2715) or "DOWN".hashCode() to the channel id,
            // and the bare channel id selects a reset sent with an empty direction; only the ids
            // are compared here.
            WifiExtraKey up = new WifiExtraKey(channel._hashCode() + "UP".hashCode(), channel.toString().replace("_", " " )+ " UP");
            WifiExtraKey down = new WifiExtraKey(channel._hashCode() + "DOWN".hashCode(), channel.toString().replace("_", " ") + " DOWN");
            WifiExtraKey reset = new WifiExtraKey(channel._hashCode(), channel.toString().replace("_", " "));

            if (key == up.getId())
            {
                device.adjustChannel(channel, "UP");
            }
            if (key == down.getId())
            {
                device.adjustChannel(channel, "DOWN");
            }
            if (key == reset.getId())
            {
                device.adjustChannel(channel, "");
            }
        }

        // Channel setting
        for (ChannelSetting.ChannelSettingValue value : ChannelSetting.ChannelSettingValue.values())
        {
            // Channel setting ids add the value's id to the hash of the fixed text "Channel
            // setting"; the setting is built for the device's current zone.
            WifiExtraKey cs = new WifiExtraKey("Channel setting".hashCode() + value._hashCode(), "Channel " + value.toString());
            if (key == cs.getId())
            {
                device.setChannelSetting(new ChannelSetting(device.getZone(), value));
            }
        }

        // Tuner control
        TunerControl tunerControl = TunerControl.getTunerControlForWiFiExtraKey(params[0]);
        // Each of these lookups takes the whole key and yields null when it does not match, which
        // skips the command.
        if (tunerControl != null)
        {
            device.controlTuner(tunerControl);
        }

        // Param setting
        Parameter param = Parameter.getParamForWiFiExtraKey(params[0]);
        if (param != null)
        {
            device.setParamSetting(param);
        }

        // Surround mode
        Surround surroundMode = Surround.getParamForWiFiExtraKey(params[0]);
        if (surroundMode != null)
        {
            device.setSurroundMode(surroundMode);
        }

        // power on/off special cases
        if (key == "power on".hashCode())
        {
            // Matches a key whose id equals the hash code of the text "power on", independently of
            // the switch above.
            device.powerOn();
        }

        if (key == "power off".hashCode())
        {
            device.powerOff();
        }
    }
}
