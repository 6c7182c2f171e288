// Stand-in for the pairing library's wire: one message in, one message out.
package com.google.polo.wire;

import com.google.polo.exception.PoloException;

import org.json.JSONObject;

public interface PoloWireInterface {
    void sendMessage(JSONObject message) throws PoloException;

    JSONObject getNextMessage() throws PoloException;
}
