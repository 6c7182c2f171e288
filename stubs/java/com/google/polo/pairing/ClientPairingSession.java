// Stand-in for the pairing library's client session: request, options, configuration, then the
// secret the user read on the TV, as JSON messages over the pairing wire.
package com.google.polo.pairing;

import com.google.polo.exception.PoloException;
import com.google.polo.pairing.message.EncodingOption;
import com.google.polo.wire.PoloWireInterface;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.List;

public class ClientPairingSession extends PairingSession {
    private final String serviceName;
    private final String clientName;

    public ClientPairingSession(PoloWireInterface wire, PairingContext context, String serviceName, String clientName) {
        super(wire, context);
        this.serviceName = serviceName;
        this.clientName = clientName;
    }

    @Override
    public boolean doPair(PairingListener listener) {
        listener.onSessionCreated(this);
        try {
            listener.onLogMessage(PairingListener.LogLevel.LOG_DEBUG, "Logging state: STATE_INITIALIZING");
            exchange(new JSONObject().put("type", "PAIRING_REQUEST").put("service_name", serviceName)
                    .put("client_name", clientName), "PAIRING_REQUEST_ACK");
            JSONObject options = new JSONObject().put("type", "OPTIONS").put("preferred_role", "ROLE_TYPE_INPUT")
                    .put("input_encodings", encodings(inputEncodings)).put("output_encodings", encodings(outputEncodings));
            JSONObject serverOptions = exchange(options, "OPTIONS");
            JSONArray offered = serverOptions.optJSONArray("output_encodings");
            if (inputEncodings.isEmpty() || offered == null || offered.length() == 0) {
                throw new PoloException("No common encoding");
            }
            EncodingOption encoding = inputEncodings.get(0);
            listener.onLogMessage(PairingListener.LogLevel.LOG_DEBUG, "Logging state: STATE_CONFIGURING");
            exchange(new JSONObject().put("type", "CONFIGURATION").put("client_role", "ROLE_TYPE_INPUT")
                    .put("encoding", encodings(Arrays.asList(encoding)).get(0)), "CONFIGURATION_ACK");

            listener.onLogMessage(PairingListener.LogLevel.LOG_INFO, "Logging state: STATE_PAIRING");
            listener.onPerformInputDeviceRole(this);
            byte[] code = waitForSecret();
            if (code.length < 2) {
                throw new PoloException("Secret too short");
            }
            byte[] nonce = Arrays.copyOfRange(code, 1, code.length);
            byte[] alpha = computeAlpha(context.getClientCertificate().getPublicKey(),
                    context.getServerCertificate().getPublicKey(), nonce);
            if (alpha[0] != code[0]) {
                throw new PoloException("Bad secret");
            }
            exchange(new JSONObject().put("type", "SECRET").put("secret", toHex(alpha)), "SECRET_ACK");
            listener.onLogMessage(PairingListener.LogLevel.LOG_INFO, "Logging state: STATE_SUCCESS");
            return true;
        } catch (PoloException | JSONException e) {
            listener.onLogMessage(PairingListener.LogLevel.LOG_ERROR, "Pairing failed: " + e.getMessage());
            return false;
        } finally {
            listener.onSessionEnded(this);
        }
    }

    private JSONObject exchange(JSONObject message, String expectedType) throws PoloException {
        wire.sendMessage(message);
        JSONObject reply = wire.getNextMessage();
        if (!expectedType.equals(reply.optString("type"))) {
            throw new PoloException("Expected " + expectedType + ", got " + reply);
        }
        return reply;
    }

    private static JSONArray encodings(List<EncodingOption> list) throws JSONException {
        JSONArray array = new JSONArray();
        for (EncodingOption o : list) {
            array.put(new JSONObject().put("type", o.getType().name()).put("symbol_length", o.getSymbolLength()));
        }
        return array;
    }
}
