/*
 * Stand-in for an Android TV / Nexus Player (the box is not here): the remote service on a
 * loopback TLS port that only accepts remotes it has paired with, and the pairing service on the
 * next port (JSON pairing messages: request, options, configuration, secret). It shows one code
 * while a remote pairs (shownCode), keeps the keys it receives and answers configure and ping.
 * A second instance made from a first is that TV with a new certificate, still knowing its remotes.
 */
package devices.androidtv;

import com.google.polo.pairing.PairingSession;
import com.google.polo.ssl.DummyTrustManager;

import devices.common.Accept;
import devices.tls.SelfSignedTls;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class AndroidTvStandIn implements AutoCloseable {
    private final SSLServerSocket remoteServer;
    private final SSLServerSocket pairingServer;
    private final X509Certificate certificate;
    private final List<PublicKey> paired = new ArrayList<>();
    private final List<int[]> keyEvents = new ArrayList<>();
    private byte[] nonce;
    private String shownCode;

    public AndroidTvStandIn() throws Exception {
        KeyPair pair = SelfSignedTls.keyPair();
        certificate = SelfSignedTls.certificate(pair, "standin-tv");
        KeyManager[] keyManagers = SelfSignedTls.keyManagers(pair, certificate);

        SSLContext remoteContext = SSLContext.getInstance("TLSv1.2");
        remoteContext.init(keyManagers, new TrustManager[]{pairedOnly()}, new SecureRandom());
        SSLContext pairingContext = SSLContext.getInstance("TLSv1.2");
        pairingContext.init(keyManagers, new TrustManager[]{new DummyTrustManager()}, new SecureRandom());

        SSLServerSocket remote = null;
        SSLServerSocket pairing = null;
        InetAddress lo = InetAddress.getByName("127.0.0.1");
        for (int tries = 0; pairing == null && tries < 20; tries++) {
            remote = (SSLServerSocket) remoteContext.getServerSocketFactory().createServerSocket(0, 5, lo);
            try {
                pairing = (SSLServerSocket) pairingContext.getServerSocketFactory().createServerSocket(remote.getLocalPort() + 1, 5, lo);
            } catch (IOException e) {
                remote.close();
            }
        }
        remoteServer = remote;
        pairingServer = pairing;
        for (SSLServerSocket s : new SSLServerSocket[]{remoteServer, pairingServer}) {
            s.setEnabledProtocols(new String[]{"TLSv1.2"});
            s.setNeedClientAuth(true);
        }
        Accept.serve(remoteServer, "Android TV stand-in", s -> serveRemote((SSLSocket) s));
        Accept.serve(pairingServer, "Android TV stand-in", s -> servePairing((SSLSocket) s));
    }

    /** The same TV with a fresh certificate, which still trusts the remotes paired with before. */
    public AndroidTvStandIn(AndroidTvStandIn before) throws Exception {
        this();
        paired.addAll(before.paired);
    }

    /** Trusts only remotes that have paired. */
    private X509TrustManager pairedOnly() {
        return new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                if (!isPaired(chain[0].getPublicKey())) {
                    throw new CertificateException("Not paired");
                }
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
    }

    private synchronized boolean isPaired(PublicKey key) {
        for (PublicKey k : paired) {
            if (Arrays.equals(k.getEncoded(), key.getEncoded())) {
                return true;
            }
        }
        return false;
    }

    public int getPort() {
        return remoteServer.getLocalPort();
    }

    /** The code the TV shows while a remote pairs (null before any remote asked). */
    public synchronized String shownCode() {
        return shownCode;
    }

    public synchronized int pairedCount() {
        return paired.size();
    }

    /** Key events received: {action, keyCode}. */
    public synchronized List<int[]> keyEvents() {
        return new ArrayList<>(keyEvents);
    }

    private void serveRemote(SSLSocket socket) {
        try (SSLSocket s = socket) {
            s.startHandshake();
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            while (true) {
                byte[] header = new byte[4];
                in.readFully(header);
                byte[] body = new byte[((header[2] & 0xFF) << 8) | (header[3] & 0xFF)];
                in.readFully(body);
                ByteBuffer b = ByteBuffer.wrap(body);
                if (header[1] == 0) {
                    byte[] name = "standin".getBytes(StandardCharsets.UTF_8);
                    ByteBuffer reply = ByteBuffer.allocate(12 + name.length);
                    reply.put((byte) 1).put((byte) 7).putShort((short) (8 + name.length)).putInt(1).putInt(name.length).put(name);
                    out.write(reply.array());
                    out.flush();
                } else if (header[1] == 2) {
                    synchronized (this) {
                        keyEvents.add(new int[]{b.getInt(), b.getInt()});
                    }
                }
            }
        } catch (IOException e) {
            // remote gone or refused
        }
    }

    private void servePairing(SSLSocket socket) {
        try (SSLSocket s = socket) {
            s.startHandshake();
            PublicKey clientKey = s.getSession().getPeerCertificates()[0].getPublicKey();
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            OutputStream out = s.getOutputStream();
            String line;
            while ((line = in.readLine()) != null) {
                JSONObject msg = new JSONObject(line);
                String type = msg.optString("type");
                JSONObject reply;
                if ("PAIRING_REQUEST".equals(type)) {
                    reply = new JSONObject().put("type", "PAIRING_REQUEST_ACK").put("server_name", "standin");
                } else if ("OPTIONS".equals(type)) {
                    reply = new JSONObject().put("type", "OPTIONS").put("preferred_role", "ROLE_TYPE_INPUT")
                            .put("input_encodings", new JSONArray())
                            .put("output_encodings", new JSONArray().put(new JSONObject().put("type", "ENCODING_HEXADECIMAL").put("symbol_length", 4)));
                } else if ("CONFIGURATION".equals(type)) {
                    synchronized (this) {
                        if (nonce == null) {
                            nonce = new byte[1];
                            new SecureRandom().nextBytes(nonce);
                        }
                        byte[] alpha = PairingSession.computeAlpha(clientKey, certificate.getPublicKey(), nonce);
                        shownCode = PairingSession.toHex(new byte[]{alpha[0], nonce[0]});
                    }
                    reply = new JSONObject().put("type", "CONFIGURATION_ACK");
                } else if ("SECRET".equals(type)) {
                    byte[] expected;
                    synchronized (this) {
                        expected = nonce == null ? null : PairingSession.computeAlpha(clientKey, certificate.getPublicKey(), nonce);
                    }
                    if (expected == null || !PairingSession.toHex(expected).equals(msg.optString("secret"))) {
                        reply = new JSONObject().put("type", "ERROR").put("status", "bad secret");
                    } else {
                        synchronized (this) {
                            paired.add(clientKey);
                            nonce = null;
                            shownCode = null;
                        }
                        reply = new JSONObject().put("type", "SECRET_ACK");
                    }
                } else {
                    reply = new JSONObject().put("type", "ERROR");
                }
                out.write((reply.toString() + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        } catch (Exception e) {
            // remote gone
        }
    }

    @Override
    public void close() throws IOException {
        remoteServer.close();
        pairingServer.close();
    }
}
