/*
 * Builds an SSL socket factory on SSLSocketFactoryWrapper from the given client key managers and a
 * single DummyTrustManager. The constructor is package-private, so code outside the package goes
 * through fromKeyManagers. Both can throw KeyManagementException or NoSuchAlgorithmException from
 * the base class setup.
 */
package com.cydero.remot.wifi.androidtv;

import com.google.polo.ssl.DummyTrustManager;
import com.google.polo.ssl.SSLSocketFactoryWrapper;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.TrustManager;

public class DummySSLSocketFactory2 extends SSLSocketFactoryWrapper {
    DummySSLSocketFactory2(KeyManager[] keyManagers, TrustManager[] trustManagers) throws KeyManagementException, NoSuchAlgorithmException {
        super(keyManagers, trustManagers);
    }

    public static DummySSLSocketFactory2 fromKeyManagers(KeyManager[] keyManagers) throws KeyManagementException, NoSuchAlgorithmException {
        TrustManager[] trustManagers = { new DummyTrustManager() };
        return new DummySSLSocketFactory2(keyManagers, trustManagers);
    }
}
