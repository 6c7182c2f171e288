/*
 * Stand-in for a Sharp smart TV's IP control port (the TV is not here): on a loopback TCP port it
 * takes the TV's eight-character commands, each ended by a carriage return (such as "POWR1   "),
 * keeps each in received and answers "OK".
 */
package devices.sharp;

import devices.common.LineStandIn;

import java.io.IOException;

public class SharpTvStandIn extends LineStandIn {

    public SharpTvStandIn() throws IOException {
        super(0, "\r");
    }

    @Override
    protected String answer(String line) {
        return "OK\r";
    }
}
