/*
 * Loads a key store from a file in the app's files directory when the file exists, or starts an
 * empty one, and keeps it in memory. initializeKeyStore creates and saves the RSA identity once.
 * pinServerCertificate adds a TV certificate under its address and saves the store again. Both
 * writes run under a lock shared by all instances. Key managers and trust managers are built from
 * the in-memory store each time they are requested.
 */
package com.cydero.remot.wifi.androidtv;

import android.content.Context;
import android.os.Build;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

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

/**
 * Keeps this remote's TLS identity (an RSA key and its self-signed certificate) in a key store
 * file, for pairing with and connecting to Android TV devices, and the certificates of the TVs it
 * has paired with.
 */
public class KeyStoreManager {
    private static final String FILE_NAME = "atvremote.keystore";
    private static final String ALIAS = "atvremote-identity";
    private static final char[] PASSWORD = "atvremote".toCharArray();
    /**
     * Static, so saves from every instance that uses the same file run one at a time.
     */
    private static final Object LOCK = new Object();

    private final File file;
    private KeyStore keyStore;

    public KeyStoreManager(Context context) {
        file = new File(context.getFilesDir(), FILE_NAME);
        keyStore = load();
    }

    private KeyStore load() {
        try {
            KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
            if (file.exists()) {
                InputStream in = new FileInputStream(file);
                try {
                    ks.load(in, PASSWORD);
                } finally {
                    in.close();
                }
            } else {
                // A null stream gives an empty but usable store; the file is written only once an
                // entry is added.
                ks.load(null, PASSWORD);
            }
            return ks;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public boolean hasServerIdentityAlias() {
        try {
            return keyStore.containsAlias(ALIAS);
        } catch (Exception e) {
            // containsAlias throws when the store is not loaded, and that counts here as no
            // identity.
            return false;
        }
    }

    public void initializeKeyStore() {
        synchronized (LOCK) {
            // Reloading under the lock lets an identity saved by another instance be found, so it
            // is not replaced.
            keyStore = load();
            if (hasServerIdentityAlias()) {
                return;
            }
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(2048);
                KeyPair pair = generator.generateKeyPair();
                Certificate cert = createCertificate(pair, "CN=atvremote/" + Build.MODEL);
                // The private key uses the same password as the store, and getKeyManagers relies
                // on that to unlock it.
                keyStore.setKeyEntry(ALIAS, pair.getPrivate(), PASSWORD, new Certificate[]{cert});
                store();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Writes the key store to its file; callers hold LOCK. */
    private void store() throws Exception {
        OutputStream out = new FileOutputStream(file);
        try {
            keyStore.store(out, PASSWORD);
        } finally {
            out.close();
        }
    }

    public KeyManager[] getKeyManagers() {
        try {
            KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            // The key password must match the one given to setKeyEntry, or init fails and the
            // failure is wrapped as IllegalStateException.
            factory.init(keyStore, PASSWORD);
            return factory.getKeyManagers();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * TV certificates are self-signed; the pairing secret, not a CA, vouches for the TV, so only
     * the certificates pinned at pairing are trusted.
     */
    public TrustManager[] getTrustManagers() {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init(keyStore);
            return factory.getTrustManagers();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Pins the certificate of a TV that has just paired, in place of the one kept for its address. */
    public void pinServerCertificate(String address, Certificate cert) {
        synchronized (LOCK) {
            try {
                keyStore.setCertificateEntry(address, cert);
                // Saved to the file at once so the pin survives a restart; a failed save is
                // wrapped as IllegalStateException.
                store();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    static X509Certificate createCertificate(KeyPair pair, String dn) throws Exception {
        long now = System.currentTimeMillis();
        X500Name name = new X500Name(dn);
        AlgorithmIdentifier algorithm = new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption, DERNull.INSTANCE);
        V3TBSCertificateGenerator tbs = new V3TBSCertificateGenerator();
        // The serial is the current time in milliseconds, so certificates made in different
        // milliseconds get different serials.
        tbs.setSerialNumber(new ASN1Integer(BigInteger.valueOf(now)));
        tbs.setIssuer(name);
        tbs.setSubject(name);
        // Validity runs from one day (86,400,000 ms) before now to 3650 days after, so a peer
        // whose clock is up to a day behind still accepts the certificate; for example, now =
        // 1,000,000,000,000 gives 999,913,600,000 to 1,315,360,000,000.
        tbs.setStartDate(new Time(new Date(now - 86400000L)));
        tbs.setEndDate(new Time(new Date(now + 3650L * 86400000L)));
        tbs.setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(pair.getPublic().getEncoded()));
        // X.509 requires this inner algorithm identifier to match the one placed beside the
        // signature below.
        tbs.setSignature(algorithm);
        TBSCertificate tbsCertificate = tbs.generateTBSCertificate();
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(pair.getPrivate());
        signature.update(tbsCertificate.getEncoded(ASN1Encoding.DER));
        // These three fields, in this order (to-be-signed part, algorithm, signature bits), form
        // the DER Certificate sequence, which CertificateFactory then parses back into an
        // X509Certificate.
        ASN1EncodableVector vector = new ASN1EncodableVector();
        vector.add(tbsCertificate);
        vector.add(algorithm);
        vector.add(new DERBitString(signature.sign()));
        byte[] der = new DERSequence(vector).getEncoded(ASN1Encoding.DER);
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
    }
}
