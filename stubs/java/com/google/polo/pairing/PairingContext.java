// Stand-in for the pairing library's context: the TLS socket of one pairing session, its streams
// and both sides' certificates (read from the completed handshake).
package com.google.polo.pairing;

import com.google.polo.exception.PoloException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.cert.Certificate;

import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

public class PairingContext {
    private final Certificate localCertificate;
    private final Certificate peerCertificate;
    private final InputStream inputStream;
    private final OutputStream outputStream;
    private final boolean isServer;

    private PairingContext(Certificate local, Certificate peer, InputStream in, OutputStream out, boolean isServer) {
        this.localCertificate = local;
        this.peerCertificate = peer;
        this.inputStream = in;
        this.outputStream = out;
        this.isServer = isServer;
    }

    /** Completes the handshake; fails when the peer refuses it or shows no certificate. */
    public static PairingContext fromSslSocket(SSLSocket socket, boolean isServer) throws PoloException, IOException {
        socket.startHandshake();
        SSLSession session = socket.getSession();
        Certificate[] local = session.getLocalCertificates();
        Certificate[] peer = session.getPeerCertificates();
        if (local == null || local.length == 0 || peer == null || peer.length == 0) {
            throw new PoloException("No certificates in the TLS session");
        }
        return new PairingContext(local[0], peer[0], socket.getInputStream(), socket.getOutputStream(), isServer);
    }

    public Certificate getClientCertificate() {
        return isServer ? peerCertificate : localCertificate;
    }

    public Certificate getServerCertificate() {
        return isServer ? localCertificate : peerCertificate;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public OutputStream getOutputStream() {
        return outputStream;
    }
}
