/*
 * Holds what every device kind shares: the device info, the app's listener and an optional
 * handler. Subclasses supply sending, disconnecting, connection state and pairing, and they raise
 * listener events through post, which chooses the thread those events run on.
 */
package com.cydero.remot.wifi.androidtv;

import android.os.Handler;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.EditorInfo;

/** One Android TV the remote talks to; events reach the listener on the given handler's thread. */
public abstract class AndroidTvBaseDevice {

    public interface Listener {
        void onConnecting(AndroidTvBaseDevice device);

        void onConnected(AndroidTvBaseDevice device);

        void onDisconnected(AndroidTvBaseDevice device);

        void onConnectFailed(AndroidTvBaseDevice device);

        void onPairingRequired(AndroidTvBaseDevice device);

        void onConfigureSuccess(AndroidTvBaseDevice device);

        void onConfigureFailure(AndroidTvBaseDevice device, int errorCode);

        void onShowIme(AndroidTvBaseDevice device, EditorInfo editorInfo, boolean restarting);

        void onHideIme(AndroidTvBaseDevice device);

        void onCompletionInfo(AndroidTvBaseDevice device, CompletionInfo[] completions);

        void onException(AndroidTvBaseDevice device, Exception e);
    }

    protected final WifiDeviceInfo mDeviceInfo;
    protected final Listener mListener;
    protected final Handler mHandler;

    protected AndroidTvBaseDevice(WifiDeviceInfo deviceInfo, Listener listener, Handler handler) {
        mDeviceInfo = deviceInfo;
        mListener = listener;
        mHandler = handler;
    }

    /**
     * With no handler the runnable runs at once on the calling thread, so events arrive on
     * whatever thread produced them; otherwise they queue on the handler's thread in the order
     * they were posted.
     */
    protected void post(Runnable r) {
        if (mHandler == null) {
            r.run();
        } else {
            mHandler.post(r);
        }
    }

    public abstract void sendMessage(byte[] message);

    public abstract void disconnect();

    public abstract boolean isConnected();

    public abstract void setPairingSecret(String secret);
}
