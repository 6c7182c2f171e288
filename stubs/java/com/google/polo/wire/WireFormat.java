// Stand-in for the pairing library's wire formats. JSON carries one message per line.
package com.google.polo.wire;

import com.google.polo.exception.PoloException;
import com.google.polo.pairing.PairingContext;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public enum WireFormat {
    JSON;

    public PoloWireInterface getWireInterface(PairingContext context) {
        final BufferedReader in = new BufferedReader(new InputStreamReader(context.getInputStream(), StandardCharsets.UTF_8));
        final OutputStream out = context.getOutputStream();
        return new PoloWireInterface() {
            @Override
            public void sendMessage(JSONObject message) throws PoloException {
                try {
                    out.write((message.toString() + "\n").getBytes(StandardCharsets.UTF_8));
                    out.flush();
                } catch (IOException e) {
                    throw new PoloException(e);
                }
            }

            @Override
            public JSONObject getNextMessage() throws PoloException {
                try {
                    String line = in.readLine();
                    if (line == null) {
                        throw new PoloException("Connection closed");
                    }
                    return new JSONObject(line);
                } catch (IOException | JSONException e) {
                    throw new PoloException(e);
                }
            }
        };
    }
}
