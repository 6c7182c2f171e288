/*
 * Does its connecting on a background thread that the constructor starts. That thread loads the
 * key store manager, builds a NetClient for the TV's address and port, and calls connect. Until
 * the thread has assigned mClient, sends are dropped and isConnected returns false. Pairing runs
 * on a thread of its own and afterwards reuses the existing client for the new connect.
 * ClientListener relays NetClient callbacks to the device listener through post, and it sends the
 * configure packet as soon as the link is up.
 */
package com.cydero.remot.wifi.androidtv;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.EditorInfo;

import com.google.polo.exception.PoloException;
import com.google.polo.pairing.ClientPairingSession;
import com.google.polo.pairing.PairingContext;
import com.google.polo.pairing.PairingListener;
import com.google.polo.pairing.PairingSession;
import com.google.polo.pairing.message.EncodingOption;
import com.google.polo.ssl.DummySSLSocketFactory;
import com.google.polo.wire.WireFormat;

import javax.net.ssl.SSLSocket;

/**
 * An Android TV reached over TCP/TLS with this remote's key store identity. It connects as soon as
 * it is made; a TV that refuses the identity, or whose certificate was not pinned at pairing (not
 * paired yet), is reported as a failed connect, and {@link #setPairingSecret} pairs with the code
 * the TV shows (pairing port: the remote port + 1), pins the TV's certificate, then connects again.
 */
public class NetAndroidTvBaseDevice extends AndroidTvBaseDevice {
    private final Context mContext;
    /**
     * Volatile because the connect thread writes it and the caller's thread reads it.
     */
    private volatile NetClient mClient;
    /**
     * Written by the connect thread; pair loads a manager of its own while this is still null.
     */
    private volatile KeyStoreManager mKeyStoreManager;

    public NetAndroidTvBaseDevice(Context context, WifiDeviceInfo deviceInfo, Listener listener, Handler handler) {
        super(deviceInfo, listener, handler);
        mContext = context;
        new Thread() {
            @Override
            public void run() {
                // Keys are loaded here, off the caller's thread, before the client that uses them
                // is built.
                mKeyStoreManager = new KLoader().doInBackground(mContext);
                mClient = new NetClient(mContext, mDeviceInfo.getAddress(), mDeviceInfo.getUri().getPort(),
                        new ClientListener(), mKeyStoreManager);
                mClient.connect(true);
            }
        }.start();
    }

    @Override
    public void sendMessage(byte[] message) {
        // Read once into a local so the null check and the send act on the same client.
        NetClient client = mClient;
        if (client != null && client.isConnected()) {
            client.sendMessage(message);
        }
    }

    @Override
    public void disconnect() {
        if (mClient != null) {
            mClient.disconnect();
        }
    }

    @Override
    public boolean isConnected() {
        return mClient != null && mClient.isConnected();
    }

    @Override
    public void setPairingSecret(final String secret) {
        new Thread() {
            @Override
            public void run() {
                // A new connect is tried only when pairing succeeded and the constructor's thread
                // has already built the client; otherwise nothing reconnects.
                if (pair(secret) && mClient != null) {
                    mClient.connect(true);
                }
            }
        }.start();
    }

    private boolean pair(final String secret) {
        try {
            // If the connect thread has not finished, a separate manager is loaded from the same
            // file, and the pin below is saved through that manager.
            KeyStoreManager keys = mKeyStoreManager != null ? mKeyStoreManager : new KLoader().doInBackground(mContext);
            SSLSocket socket = (SSLSocket) DummySSLSocketFactory.fromKeyManagers(keys.getKeyManagers())
                    .createSocket(mDeviceInfo.getAddress(), mDeviceInfo.getUri().getPort() + 1);
            try {
                PairingContext context = PairingContext.fromSslSocket(socket, false);
                ClientPairingSession session = new ClientPairingSession(WireFormat.JSON.getWireInterface(context),
                        context, "AndroidTvRemote", Build.MANUFACTURER + " " + Build.MODEL);
                // Hexadecimal encoding with a symbol length of 4, offered both as input and as
                // output.
                EncodingOption hex = new EncodingOption(EncodingOption.EncodingType.ENCODING_HEXADECIMAL, 4);
                session.addInputEncoding(hex);
                session.addOutputEncoding(hex);
                boolean paired = session.doPair(new PairingListener() {
                    @Override
                    public void onSessionCreated(PairingSession session) {
                    }

                    @Override
                    public void onPerformInputDeviceRole(PairingSession session) throws PoloException {
                        try {
                            // The code the user typed is decoded from hex; a code that is not
                            // valid hex is raised as a PoloException, which stops the pairing.
                            session.setSecret(PairingSession.fromHex(secret));
                        } catch (NumberFormatException e) {
                            throw new PoloException(e);
                        }
                    }

                    @Override
                    public void onPerformOutputDeviceRole(PairingSession session, byte[] nonce) {
                    }

                    @Override
                    public void onSessionEnded(PairingSession session) {
                    }

                    @Override
                    public void onLogMessage(LogLevel level, String message) {
                    }
                });
                if (paired) {
                    // Only a successful pairing pins the certificate the TV presented in this TLS
                    // session, under the TV's host address.
                    keys.pinServerCertificate(mDeviceInfo.getAddress().getHostAddress(), context.getServerCertificate());
                }
                return paired;
            } finally {
                socket.close();
            }
        } catch (final Exception e) {
            // Any failure here, such as an unreachable socket or a key store error, reaches the
            // app as onException on the listener's thread and counts as not paired.
            post(new Runnable() {
                @Override
                public void run() {
                    mListener.onException(NetAndroidTvBaseDevice.this, e);
                }
            });
            return false;
        }
    }

    private class ClientListener implements com.cydero.remot.wifi.androidtv.Listener {
        private final AndroidTvBaseDevice device = NetAndroidTvBaseDevice.this;

        @Override
        public void onConnecting() {
            post(new Runnable() {
                @Override
                public void run() {
                    mListener.onConnecting(device);
                }
            });
        }

        @Override
        public void onConnected() {
            // The configure packet goes out before onConnected reaches the app; with the fallback
            // name "remote" the body is 12 + 6 = 18 bytes and the whole packet is 22.
            sendMessage(new StreamPacker().encodeConfigure(1920, 1080, Build.MODEL == null ? "remote" : Build.MODEL));
            post(new Runnable() {
                @Override
                public void run() {
                    mListener.onConnected(device);
                }
            });
        }

        @Override
        public void onDisconnected() {
            post(new Runnable() {
                @Override
                public void run() {
                    mListener.onDisconnected(device);
                }
            });
        }

        @Override
        public void onConnectFailed(Exception e) {
            post(new Runnable() {
                @Override
                public void run() {
                    mListener.onConnectFailed(device);
                }
            });
        }

        @Override
        public void onSslHandshakeCompleted() {
        }

        /**
         * The TV refuses the handshake of an identity it has not paired with, or this remote a TV
         * certificate it has not pinned.
         */
        @Override
        public void onSslHandshakeFailed(Exception e) {
            post(new Runnable() {
                @Override
                public void run() {
                    mListener.onConnectFailed(device);
                }
            });
        }

        @Override
        public void onException(final Exception e) {
            post(new Runnable() {
                @Override
                public void run() {
                    mListener.onException(device, e);
                }
            });
        }

        @Override
        public void onBadMessage(int errorCode) {
        }

        @Override
        public void onReceiveShowIme(final EditorInfo info, final boolean restarting) {
            post(new Runnable() {
                @Override
                public void run() {
                    mListener.onShowIme(device, info, restarting);
                }
            });
        }

        @Override
        public void onReceiveHideIme() {
            post(new Runnable() {
                @Override
                public void run() {
                    mListener.onHideIme(device);
                }
            });
        }

        @Override
        public void onReceiveConfigureSuccess(int controllerNumber, String descriptor) {
            post(new Runnable() {
                @Override
                public void run() {
                    mListener.onConfigureSuccess(device);
                }
            });
        }

        @Override
        public void onReceiveConfigureFailure(final int error) {
            post(new Runnable() {
                @Override
                public void run() {
                    mListener.onConfigureFailure(device, error);
                }
            });
        }

        @Override
        public void onReceiveStartVoice() {
        }

        @Override
        public void onReceiveStopVoice() {
        }

        @Override
        public void onReceiveCompletionInfo(final CompletionInfo[] completions) {
            post(new Runnable() {
                @Override
                public void run() {
                    mListener.onCompletionInfo(device, completions);
                }
            });
        }

        /** A TV speaking another protocol version asks the user to pair again. */
        @Override
        public void onReceivePacketVersionTooHigh(byte version) {
            post(new Runnable() {
                @Override
                public void run() {
                    mListener.onPairingRequired(device);
                }
            });
        }

        @Override
        public void onReceivePacketVersionTooLow(byte version) {
            post(new Runnable() {
                @Override
                public void run() {
                    mListener.onPairingRequired(device);
                }
            });
        }
    }
}
