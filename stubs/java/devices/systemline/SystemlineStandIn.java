/*
 * Stand-in Systemline S7 multi-room amplifier (the amplifier is not here): its "$" text protocol
 * over TCP on 127.0.0.1, lines ending in CR LF, each recorded; "$gNgpn" (zone N's names) is
 * answered with the zone and source names.
 */
package devices.systemline;

import devices.common.LineStandIn;

import java.io.IOException;

public class SystemlineStandIn extends LineStandIn {

    public SystemlineStandIn() throws IOException {
        super(0, "\r\n");
    }

    @Override
    protected String answer(String line) {
        if (line.matches("\\$g\\dgpn")) {
            char zone = line.charAt(2);
            return "$r" + zone + "zn Lounge\r\n$r" + zone + "sn1Radio\r\n$r" + zone + "sn2CD\r\n$r" + zone
                    + "sn3TV\r\n$r" + zone + "sn4Aux\r\n$r" + zone + "snlLocal\r\n";
        }
        return null;
    }
}
