// Stand-in for the pairing library's factory of client sockets that trust any server.
package com.google.polo.ssl;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.TrustManager;

public class DummySSLSocketFactory extends SSLSocketFactoryWrapper {
    protected DummySSLSocketFactory(KeyManager[] keyManagers, TrustManager[] trustManagers)
            throws KeyManagementException, NoSuchAlgorithmException {
        super(keyManagers, trustManagers);
    }

    public static DummySSLSocketFactory fromKeyManagers(KeyManager[] keyManagers)
            throws KeyManagementException, NoSuchAlgorithmException {
        return new DummySSLSocketFactory(keyManagers, new TrustManager[]{new DummyTrustManager()});
    }
}
