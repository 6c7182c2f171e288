/*
 * Menu navigation command: Option names each key and the word it sends, and getCmd restores the
 * "?MN" message.
 */
package com.cydero.remot.wifi.denon.upnp.command;

import com.cydero.remot.wifi.WifiExtraKey;
import com.cydero.remot.wifi.denon.tcp.Zone;

public class Menu extends CommandBase {

    public enum Option {

        CUP, CDN, CLT, CRT, ENT, RTN("Back"), OPT("Option"), INF, CHL, MEN, PRV, ZST;

        private String inputStr;

        /**
         * Defaults to the constant's name, so only RTN and OPT send different words, "Back" and
         * "Option".
         */
        Option() {
            inputStr = toString();
        }

        Option(String input) {
            inputStr = input;
        }

        public String getInputStr() {
            return inputStr;
        }
        public int _hashCode(){
            return this.ordinal() + (name()==null?0:name().hashCode());
        }
    }

    private boolean on;

    public Menu() {
        super("?MN", "MENU", Zone.MAIN, WifiExtraKey.Type.BUTTON, false);
    }

    @Override
    public CommandBase getCmd() {
        commandMessage = "?MN";
        return this;
    }

}
