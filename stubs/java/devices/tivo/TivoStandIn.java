/*
 * Stand-in for a TiVo box's network remote port (the box is not here): on a loopback TCP port it
 * takes the box's text commands, one a line ended by CR LF (such as "IRCODE UP" or
 * "KEYBOARD A"), and keeps each in received. The box answers none of them.
 */
package devices.tivo;

import devices.common.LineStandIn;

import java.io.IOException;

public class TivoStandIn extends LineStandIn {

    public TivoStandIn() throws IOException {
        super(0, "\r\n");
    }

    @Override
    protected String answer(String line) {
        return null;
    }
}
