/*
 * Stand-in Denon / Marantz receiver (the receiver is not here): its telnet control protocol on
 * 127.0.0.1, commands ending in CR, status queries ("PW?", "MV?", "MU?", "SI?") answered with the
 * power, master volume, mute and input the commands set.
 */
package devices.denon;

import devices.common.LineStandIn;

import java.io.IOException;

public class DenonTcpStandIn extends LineStandIn {

    private String power = "ON", mute = "OFF", input = "TUNER";
    private int volume = 45;

    public DenonTcpStandIn() throws IOException {
        super(0, "\r\n");
    }

    @Override
    protected synchronized String answer(String line) {
        if (line.equals("PW?")) return "PW" + power + "\r";
        if (line.equals("MV?")) return "MV" + volume + "\r";
        if (line.equals("MU?")) return "MU" + mute + "\r";
        if (line.equals("SI?")) return "SI" + input + "\r";
        if (line.startsWith("PW")) power = line.substring(2);
        else if (line.equals("MVUP")) volume++;
        else if (line.equals("MVDOWN")) volume--;
        else if (line.startsWith("MV")) {
            try {
                volume = Integer.parseInt(line.substring(2));
            } catch (NumberFormatException ignored) {
            }
        } else if (line.startsWith("MU")) mute = line.substring(2);
        else if (line.startsWith("SI")) input = line.substring(2);
        return null;
    }
}
