/*
 * Turns one tapped extra key into input on the VNC connection by running three checks in sequence:
 * a switch over the known command keys, a match against the remote's meta keys, and a match
 * against the remote's button keys. Every key event is built with the remote's current key flags
 * as its meta state. Key flags changed by a toggle meta key carry into the events of later calls.
 * No check returns early, so a key whose id satisfies more than one check acts once per check it
 * satisfies.
 */
package com.cydero.remot.wifi.vnc.control;

import android.util.Log;
import android.view.KeyEvent;

import com.cydero.remot.wifi.WifiExtraKey;
import com.cydero.remot.wifi.WifiFeatureExtraKey;
import com.cydero.remot.wifi.control.RemoteAction;
import com.cydero.remot.wifi.vnc.VncClientWifiRemote;
import com.cydero.remot.wifi.vnc.connection.VNCConnection;
import com.cydero.remot.wifi.vnc.input.MetaKeyBase;
import com.cydero.remot.wifi.vnc.input.MetaKeyBean;

/**
 * Expects wifiRemote to be a VncClientWifiRemote; every cast below throws ClassCastException
 * otherwise.
 */
public class ExtraKeyAction extends RemoteAction<WifiExtraKey, Void, Void, Void> {

    public ExtraKeyAction(WifiExtraKey... args) {
        super(null, null, args);
    }

    @Override
    public void execute(WifiExtraKey... args) throws Exception {
        // Only the first argument is used, and a null or empty array sends nothing.
        if (args == null || args.length <= 0) {
            return;
        }

        WifiExtraKey extraKey = args[0];

        VNCConnection rfbconn = ((VncClientWifiRemote)wifiRemote).getConnection();

        // Looks up the command key with the same id as this key. A null result skips the switch,
        // but the meta and button checks below still run.
        WifiFeatureExtraKey commandKey = WifiFeatureExtraKey.getExtraKeyForId(extraKey.getId());

        Log.d("VNC ExtraKeyAction****", "sending "+extraKey.getName()+" hex: "+Integer.toHexString(extraKey.getValue()));
        // The FULL_KEYBOARD and default branches leave this null, so the release step after the
        // switch sends nothing for them. Every other branch stores its press event here.
        KeyEvent downEv = null;

        if (commandKey != null ) {
            switch (commandKey) {
                case KEY_POWER_OFF:
                     MetaKeyBean keyWinKey = MetaKeyBean.keyWinKey;
                    // The press uses the remote's current key flags as meta state, so any toggled
                    // modifiers go with the key. The matching release is sent after the switch,
                    // not in the branch.
                    downEv = new KeyEvent(System.currentTimeMillis(), System.currentTimeMillis(), KeyEvent.ACTION_DOWN,
                            keyWinKey.getKeySym(), 0, ((VncClientWifiRemote) wifiRemote).getKeyFlags());
                    rfbconn.sendKeyEvent(downEv.getKeyCode(), downEv, true);
                    break;
                case KEY_ARROW_DOWN:
                     MetaKeyBean keyArrowDown = MetaKeyBean.keyArrowDown;
                    downEv = new KeyEvent(System.currentTimeMillis(),System.currentTimeMillis(),KeyEvent.ACTION_DOWN,
                            keyArrowDown.getKeySym(),0, ((VncClientWifiRemote) wifiRemote).getKeyFlags());
                    rfbconn.sendKeyEvent(downEv.getKeyCode(),downEv,true);
                    break;
                case KEY_ARROW_UP:
                     MetaKeyBean keyArrowUp = MetaKeyBean.keyArrowUp;
                    downEv = new KeyEvent(System.currentTimeMillis(),System.currentTimeMillis(),KeyEvent.ACTION_DOWN,
                            keyArrowUp.getKeySym(),0, ((VncClientWifiRemote) wifiRemote).getKeyFlags());
                    rfbconn.sendKeyEvent(downEv.getKeyCode(),downEv,true);
                    break;
                case KEY_ARROW_LEFT:
                     MetaKeyBean keyArrowLeft = MetaKeyBean.keyArrowLeft;
                    downEv = new KeyEvent(System.currentTimeMillis(),System.currentTimeMillis(),KeyEvent.ACTION_DOWN,
                            keyArrowLeft.getKeySym(),0, ((VncClientWifiRemote) wifiRemote).getKeyFlags());
                    rfbconn.sendKeyEvent(downEv.getKeyCode(),downEv,true);
                    break;
                case KEY_ARROW_RIGHT:
                     MetaKeyBean keyArrowRight = MetaKeyBean.keyArrowRight;
                    downEv = new KeyEvent(System.currentTimeMillis(),System.currentTimeMillis(),KeyEvent.ACTION_DOWN,
                            keyArrowRight.getKeySym(),0, ((VncClientWifiRemote) wifiRemote).getKeyFlags());
                    rfbconn.sendKeyEvent(downEv.getKeyCode(),downEv,true);
                    break;
                case KEY_SELECT:
                    // From here on, each case builds its key from a name and a keysym literal
                    // instead of a shared MetaKeyBean. Only the keysym reaches the event.
                    MetaKeyBase keyEnter = new MetaKeyBase("Enter",0xff0d,KeyEvent.KEYCODE_ENTER);
                    downEv = new KeyEvent(System.currentTimeMillis(),System.currentTimeMillis(),KeyEvent.ACTION_DOWN,
                            keyEnter.getKeySym(),0, ((VncClientWifiRemote) wifiRemote).getKeyFlags());
                    rfbconn.sendKeyEvent(downEv.getKeyCode(),downEv,true);
                    break;
                case KEY_HOME:
                    MetaKeyBase keyHome = new MetaKeyBase("Home",0xff50);
                    downEv = new KeyEvent(System.currentTimeMillis(),System.currentTimeMillis(),KeyEvent.ACTION_DOWN,
                            keyHome.getKeySym(),0, ((VncClientWifiRemote) wifiRemote).getKeyFlags());
                    rfbconn.sendKeyEvent(downEv.getKeyCode(),downEv,true);
                    break;
                case KEY_TAB:
                    MetaKeyBase keyTab = new MetaKeyBase("Tab",0xff09);
                    downEv = new KeyEvent(System.currentTimeMillis(),System.currentTimeMillis(),KeyEvent.ACTION_DOWN,
                            keyTab.getKeySym(),0, ((VncClientWifiRemote) wifiRemote).getKeyFlags());
                    rfbconn.sendKeyEvent(downEv.getKeyCode(),downEv,true);
                    break;
                case KEY_BACK:
                    MetaKeyBase keyEnd = new MetaKeyBase("End",0xff57);
                    downEv = new KeyEvent(System.currentTimeMillis(),System.currentTimeMillis(),KeyEvent.ACTION_DOWN,
                            keyEnd.getKeySym(),0, ((VncClientWifiRemote) wifiRemote).getKeyFlags());
                    rfbconn.sendKeyEvent(downEv.getKeyCode(),downEv,true);
                    break;
                case KEY_PREV_TRACK:
                    MetaKeyBase keyBack = new MetaKeyBase("BackSpace",0xff08);
                    downEv = new KeyEvent(System.currentTimeMillis(),System.currentTimeMillis(),KeyEvent.ACTION_DOWN,
                            keyBack.getKeySym(),0, ((VncClientWifiRemote) wifiRemote).getKeyFlags());
                    rfbconn.sendKeyEvent(downEv.getKeyCode(),downEv,true);
                    break;
                case KEY_NEXT_TRACK:
                    MetaKeyBase keyDel = new MetaKeyBase("Delete",0xFFFF,KeyEvent.KEYCODE_DEL);
                    downEv = new KeyEvent(System.currentTimeMillis(),System.currentTimeMillis(),KeyEvent.ACTION_DOWN,
                            keyDel.getKeySym(),0, ((VncClientWifiRemote) wifiRemote).getKeyFlags());
                    rfbconn.sendKeyEvent(downEv.getKeyCode(),downEv,true);
                    break;
                case KEY_EXIT:
                    MetaKeyBase keyScape = new MetaKeyBase("Escape",0xff1b);
                    downEv = new KeyEvent(System.currentTimeMillis(), System.currentTimeMillis(), KeyEvent.ACTION_DOWN,
                            keyScape.getKeySym(), 0, ((VncClientWifiRemote) wifiRemote).getKeyFlags());
                    rfbconn.sendKeyEvent(downEv.getKeyCode(), downEv, true);
                    break;
                // Calls the remote's toggleKeyboard and sends no key event, leaving downEv null.
                case FULL_KEYBOARD:
                    ((VncClientWifiRemote)wifiRemote).toggleKeyboard();
                    break;
                default:
                    // Command keys without a branch are reported by enum name through
                    // publishFailure. Execution still goes on to the meta and button checks.
                    publishFailure(new UnsupportedOperationException(commandKey.name()));
                    break;
            }
            if (downEv != null) {
                // The release copies the press event with only the action changed, so its key
                // code, times and meta state are those of the press.
                KeyEvent upEv = KeyEvent.changeAction(downEv, KeyEvent.ACTION_UP);
                rfbconn.sendKeyEvent(upEv.getKeyCode(), upEv, true);
            }

        }

        // A key whose id matches one of the remote's meta keys either changes the shared key flags
        // or, if it isn't a toggle, is sent as a press and a release.
        for (WifiExtraKey metaKey : VncClientWifiRemote.META_KEYS) {

            if (extraKey.getId() == metaKey.getId()) {

                if (extraKey.getType() == WifiExtraKey.Type.TOGGLE) {
                    // Adds or removes the meta key's own value in the remote's key flags. The
                    // change sends nothing by itself and only shows up in the meta state of key
                    // events sent afterwards.
                    if ( extraKey.isToggleValue() ) {
                        ((VncClientWifiRemote)wifiRemote).addKeyFlags(metaKey.getValue());
                    } else {
                        ((VncClientWifiRemote)wifiRemote).removeKeyFlags(metaKey.getValue());
                    }
                } else {
                    // A non-toggle meta key sends the extra key's own value as its keysym, and
                    // both the press and the release are sent here.
                    MetaKeyBase currentKey = new MetaKeyBase(extraKey.getName(),extraKey.getValue());
                    downEv = new KeyEvent(System.currentTimeMillis(),System.currentTimeMillis(),KeyEvent.ACTION_DOWN,
                            currentKey.getKeySym(), 0, ((VncClientWifiRemote)wifiRemote).getKeyFlags());

                    rfbconn.sendKeyEvent(downEv.getKeyCode(),downEv,true);

                    KeyEvent upEv = KeyEvent.changeAction(downEv, KeyEvent.ACTION_UP);
                    rfbconn.sendKeyEvent(upEv.getKeyCode(),upEv,true);

                }
            }

        }

        // A BUTTON key that matches an entry of the remote's extra key list by id is sent as a
        // press and a release of its own value. The type check does not depend on the loop entry,
        // so duplicate ids in the list send the key once per duplicate.
        for (WifiExtraKey wifiExtraKey : wifiRemote.getExtraKeys()) {
            if (extraKey.getType() == WifiExtraKey.Type.BUTTON && wifiExtraKey.getId() == extraKey.getId()) {
                MetaKeyBase currentKey = new MetaKeyBase(extraKey.getName(),extraKey.getValue());
                downEv = new KeyEvent(System.currentTimeMillis(),System.currentTimeMillis(),KeyEvent.ACTION_DOWN,
                        currentKey.getKeySym(), 0, ((VncClientWifiRemote)wifiRemote).getKeyFlags());

                rfbconn.sendKeyEvent(downEv.getKeyCode(),downEv,true);

                KeyEvent upEv = KeyEvent.changeAction(downEv, KeyEvent.ACTION_UP);
                rfbconn.sendKeyEvent(upEv.getKeyCode(),upEv,true);
            }
        }

    }
}
