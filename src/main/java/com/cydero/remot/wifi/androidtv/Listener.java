/*
 * Callbacks through which a NetClient reports connection progress, TLS handshake results and each
 * decoded command from the TV; NetAndroidTvBaseDevice.ClientListener implements them and relays
 * most of them to the device listener.
 */
package com.cydero.remot.wifi.androidtv;

import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.EditorInfo;

/** What a {@link NetClient} reports: connection events and the commands the TV sends. */
interface Listener {
    void onConnecting();

    void onConnected();

    void onDisconnected();

    void onConnectFailed(Exception e);

    void onSslHandshakeCompleted();

    void onSslHandshakeFailed(Exception e);

    void onException(Exception e);

    void onBadMessage(int errorCode);

    void onReceiveShowIme(EditorInfo info, boolean restarting);

    void onReceiveHideIme();

    void onReceiveConfigureSuccess(int controllerNumber, String descriptor);

    void onReceiveConfigureFailure(int error);

    void onReceiveStartVoice();

    void onReceiveStopVoice();

    void onReceiveCompletionInfo(CompletionInfo[] completions);

    /**
     * ClientListener handles both version callbacks the same way, as pairing required.
     */
    void onReceivePacketVersionTooHigh(byte version);

    void onReceivePacketVersionTooLow(byte version);
}
