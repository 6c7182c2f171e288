// Stand-in for the pairing library's session callbacks.
package com.google.polo.pairing;

import com.google.polo.exception.PoloException;

public interface PairingListener {
    enum LogLevel {
        LOG_DEBUG, LOG_INFO, LOG_ERROR
    }

    void onSessionCreated(PairingSession session);

    /** The user reads the code on the TV; the caller hands it on through {@link PairingSession#setSecret}. */
    void onPerformInputDeviceRole(PairingSession session) throws PoloException;

    void onPerformOutputDeviceRole(PairingSession session, byte[] nonce) throws PoloException;

    void onSessionEnded(PairingSession session);

    void onLogMessage(LogLevel level, String message);
}
