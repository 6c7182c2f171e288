package com.cydero.remot.wifi.adb;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * This remote's ADB identity: an RSA key pair, signing the device's auth tokens and giving the
 * public key in the form ADB devices store.
 */
public class AdbCrypto {
    private static final int KEY_BITS = 2048;
    /** DER prefix of a SHA-1 DigestInfo; ADB tokens are signed as SHA-1 digests. */
    private static final byte[] SHA1_PREFIX = {0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b, 0x0e, 0x03, 0x02, 0x1a,
            0x05, 0x00, 0x04, 0x14};

    private final KeyPair keyPair;
    private final AdbBase64 base64;

    private AdbCrypto(KeyPair keyPair, AdbBase64 base64) {
        this.keyPair = keyPair;
        this.base64 = base64;
    }

    public static AdbCrypto generateAdbKeyPair(AdbBase64 base64) throws NoSuchAlgorithmException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(KEY_BITS);
        return new AdbCrypto(generator.generateKeyPair(), base64);
    }

    public static AdbCrypto loadAdbKeyPair(AdbBase64 base64, File privateKey, File publicKey)
            throws IOException, NoSuchAlgorithmException, InvalidKeySpecException {
        KeyFactory factory = KeyFactory.getInstance("RSA");
        byte[] priv = Files.readAllBytes(privateKey.toPath());
        byte[] pub = Files.readAllBytes(publicKey.toPath());
        return new AdbCrypto(new KeyPair(factory.generatePublic(new X509EncodedKeySpec(pub)),
                factory.generatePrivate(new PKCS8EncodedKeySpec(priv))), base64);
    }

    public void saveAdbKeyPair(File privateKey, File publicKey) throws IOException {
        FileOutputStream out = new FileOutputStream(privateKey);
        try {
            out.write(keyPair.getPrivate().getEncoded());
        } finally {
            out.close();
        }
        out = new FileOutputStream(publicKey);
        try {
            out.write(keyPair.getPublic().getEncoded());
        } finally {
            out.close();
        }
    }

    /** Signs an auth token (PKCS#1 v1.5 over a SHA-1 DigestInfo holding the token). */
    public byte[] signAdbTokenPayload(byte[] token) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, keyPair.getPrivate());
        cipher.update(SHA1_PREFIX);
        return cipher.doFinal(token);
    }

    /**
     * The public key as ADB devices take it: base64 of the key words (count, n0inv, modulus and
     * R^2 mod n, little-endian, then the exponent), a space and a name, NUL-terminated.
     */
    public byte[] getAdbPublicKeyPayload() {
        RSAPublicKey key = (RSAPublicKey) keyPair.getPublic();
        int words = KEY_BITS / 32;
        BigInteger r32 = BigInteger.ONE.shiftLeft(32);
        BigInteger n = key.getModulus();
        BigInteger n0inv = n.remainder(r32).modInverse(r32).negate().mod(r32);
        BigInteger rr = BigInteger.ONE.shiftLeft(KEY_BITS).modPow(BigInteger.valueOf(2), n);
        ByteBuffer b = ByteBuffer.allocate(4 + 4 + words * 4 * 2 + 4).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(words);
        b.putInt(n0inv.intValue());
        putWords(b, n, words);
        putWords(b, rr, words);
        b.putInt(key.getPublicExponent().intValue());
        String text = base64.encodeToString(b.array()).replace("\n", "") + " remote@android\0";
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private static void putWords(ByteBuffer b, BigInteger value, int words) {
        BigInteger mask = BigInteger.ONE.shiftLeft(32).subtract(BigInteger.ONE);
        for (int i = 0; i < words; i++) {
            b.putInt(value.shiftRight(32 * i).and(mask).intValue());
        }
    }
}
