/*
 * Stand-in for an Android TV / Nexus Player (the box is not here): the remote service on a
 * loopback TLS port that only accepts remotes it has paired with, and the pairing service on the
 * next port (JSON pairing messages: request, options, configuration, secret). It shows one code
 * while a remote pairs (shownCode), keeps the keys it receives and answers configure and ping.
 */
package devices.androidtv;

import com.google.polo.pairing.PairingSession;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificate;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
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
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        certificate = selfSigned(pair);
        KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
        ks.load(null, null);
        ks.setKeyEntry("tv", pair.getPrivate(), "tv".toCharArray(), new java.security.cert.Certificate[]{certificate});
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "tv".toCharArray());

        SSLContext remoteContext = SSLContext.getInstance("TLSv1.2");
        remoteContext.init(kmf.getKeyManagers(), new TrustManager[]{trust(true)}, new SecureRandom());
        SSLContext pairingContext = SSLContext.getInstance("TLSv1.2");
        pairingContext.init(kmf.getKeyManagers(), new TrustManager[]{trust(false)}, new SecureRandom());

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
        accept(remoteServer, true);
        accept(pairingServer, false);
    }

    private X509TrustManager trust(final boolean pairedOnly) {
        return new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                if (pairedOnly && !isPaired(chain[0].getPublicKey())) {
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

    private void accept(final ServerSocket server, final boolean remote) {
        Thread t = new Thread("Android TV stand-in") {
            @Override
            public void run() {
                while (!server.isClosed()) {
                    try {
                        final SSLSocket s = (SSLSocket) server.accept();
                        new Thread(() -> {
                            if (remote) {
                                serveRemote(s);
                            } else {
                                servePairing(s);
                            }
                        }).start();
                    } catch (IOException e) {
                        return;
                    }
                }
            }
        };
        t.setDaemon(true);
        t.start();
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

    private static X509Certificate selfSigned(KeyPair pair) throws Exception {
        long now = System.currentTimeMillis();
        X500Name name = new X500Name("CN=standin-tv");
        AlgorithmIdentifier alg = new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption, DERNull.INSTANCE);
        V3TBSCertificateGenerator tbs = new V3TBSCertificateGenerator();
        tbs.setSerialNumber(new ASN1Integer(BigInteger.valueOf(now)));
        tbs.setIssuer(name);
        tbs.setSubject(name);
        tbs.setStartDate(new Time(new Date(now - 86400000L)));
        tbs.setEndDate(new Time(new Date(now + 86400000L * 365)));
        tbs.setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(pair.getPublic().getEncoded()));
        tbs.setSignature(alg);
        TBSCertificate cert = tbs.generateTBSCertificate();
        Signature sig = Signature.getInstance("SHA256withRSA");
        sig.initSign(pair.getPrivate());
        sig.update(cert.getEncoded(ASN1Encoding.DER));
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(cert);
        v.add(alg);
        v.add(new DERBitString(sig.sign()));
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(new DERSequence(v).getEncoded(ASN1Encoding.DER)));
    }

    @Override
    public void close() throws IOException {
        remoteServer.close();
        pairingServer.close();
    }
}
