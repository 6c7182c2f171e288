/*
 * Loads small images by URL through three levels: an in-memory map, a PNG file in an "icons"
 * folder under the given directory, and, if the caller allows it, an HTTP GET through a shared
 * pooled client. One instance is built by initialize and handed out by get, which throws until
 * initialize has run. Each decoded image is scaled to 96x96 before it is kept in memory and, when
 * it did not come from disk, written to disk. The map is shared by all callers, and every access
 * to it is synchronized on the map itself.
 */
package com.cydero.remot.wifi.util;

import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashMap;

import javax.net.ssl.SSLContext;
import javax.net.ssl.X509TrustManager;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class BitmapCache {

    /**
     * Keyed by the exact URL string; entries are never removed, so it grows with each distinct URL
     * seen.
     */
    final HashMap<String, Bitmap> bitmapCache = new HashMap<String, Bitmap>();
    /**
     * One client for every caller; the thread-safe connection manager lets several threads fetch
     * at once.
     */
    HttpClient httpClient;
    private static BitmapCache instance;
    File cacheDir;
    private static final String TAG = "BitmapCache";

    BitmapCache(File cacheDir) {
        HttpParams params = new BasicHttpParams();
        // At most 10 pooled connections in total, the same count as ImageSource's fetch threads.
        ConnManagerParams.setMaxTotalConnections(params, 10);
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setUserAgent(params, "SconosJ");

        SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory
                .getSocketFactory(), 80));
        // Only http on port 80 and https on port 443 are registered, so URLs with any other scheme
        // cannot be fetched.
        schemeRegistry.register(new Scheme("https", sf, 443));

        ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(
                params, schemeRegistry);

        httpClient = new DefaultHttpClient(cm, params);

        this.cacheDir = new File(cacheDir, "icons");

        // mkdirs also returns false when the folder already exists, so this warning appears on
        // later runs too.
        if (!this.cacheDir.mkdirs()) {
            Log.w(TAG, "Couldn't create icon cache dirs: "
                    + this.cacheDir.getAbsolutePath());
        }

    }

    /**
     * Only the first call builds the instance; later calls and their cacheDir are ignored.
     */
    public static synchronized void initialize(File cacheDir) {
        if (BitmapCache.instance == null) {
            BitmapCache.instance = new BitmapCache(cacheDir);
        }
    }

    public static BitmapCache get() {
        if (instance == null) {
            throw new IllegalStateException("You need to call initialize() first");
        }

        return instance;
    }

    /**
     * Returns the 96x96 bitmap from memory, else from the disk file, else from the network when
     * fetchIfNotInCache is true; null when none of these yields an image.
     */
    public Bitmap getBitmapForUrl(String artUrl, boolean fetchIfNotInCache) {

        Log.v(TAG, "Artwork: " + artUrl);

        // check cache
        synchronized (bitmapCache) {
            // A null result is treated as a miss, whether the key is absent or was stored with
            // null.
            Bitmap ret = bitmapCache.get(artUrl);

            if (ret != null) {
                return ret;
            }
        }

        Bitmap bitmap = null;
        InputStream inputStream = null;

        try {

            // The file name depends only on the URL's hashCode, so URLs with equal hashes share a
            // file; a hash of 255 gives "ff.png" and -1 gives "ffffffff.png".
            String fileName = Integer.toHexString(artUrl.hashCode()) + ".png";
            File cacheFile = new File(cacheDir, fileName);
            boolean cached;

            // Records a disk hit so the file is not written again below.
            if ((cached = cacheFile.exists())) {
                inputStream = new FileInputStream(cacheFile);
                Log.v(TAG, "Getting from cache: " + artUrl);
            }

            HttpResponse reply = null;
            try {


                // The network is used only when no disk file exists and the caller allows
                // fetching.
                if (inputStream == null && fetchIfNotInCache) {
                    try {
                        HttpGet req = new HttpGet(artUrl);
                        // Any failure here is printed and leaves reply null, which leads to the
                        // error log below.
                        reply = httpClient.execute(req);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    // Only a 200 status yields a stream; any other status leaves bitmap null.
                    if (reply != null && reply.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                        final HttpEntity entity = reply.getEntity();
                        inputStream = entity.getContent();
                    } else {
                        Log.e(TAG, "Couldn't fetch bitmap (" + (reply != null ? reply.getStatusLine().getStatusCode() : "no response") + "): " + artUrl);
                    }
                }

                if (inputStream != null) {
                    // decodeStream returns null when the bytes are not a decodable image.
                    bitmap = BitmapFactory.decodeStream(new BufferedInputStream(inputStream, 8192));


                    // Do we actually have a bitmap?
                    if (bitmap != null) {
                        // Every image is stretched to exactly 96x96 regardless of aspect ratio, so
                        // 200x100 becomes 96x96.
                        bitmap = Bitmap.createScaledBitmap(bitmap, 96, 96, false);
                        // Returning here skips the memory cache entirely, while the finally blocks
                        // still release the response and close the stream.
                        if (bitmap == null) {
                            Log.e(TAG, "Couldn't scale bitmap.");
                            return null;
                        }
                    } else {
                        Log.e(TAG, "Couldn't get bitmap from stream");
                        return null;
                    }

                    // If we fetched the bitmap from the network and it was
                    // not yet in the cache then
                    // also add it to the cache.
                    if (!cached) {
                        // createNewFile returns false if the file already exists, for example when
                        // another thread wrote it in the meantime.
                        if (cacheFile.createNewFile()) {
                            FileOutputStream fos = new FileOutputStream(
                                    cacheFile);
                            try {
                                // PNG is lossless, so the disk copy holds exactly the scaled
                                // pixels.
                                bitmap.compress(CompressFormat.PNG, 100, fos);
                            } finally {
                                fos.close();
                            }
                        } else {
                            Log.e(TAG, "Couldn't create cache file: " + fileName);
                        }
                    }
                }

            } finally {
                if (reply != null) {
                    // Consuming the entity returns the connection to the pool; it also runs for
                    // non-200 replies, which would otherwise hold one of the 10 connections.
                    reply.getEntity().consumeContent();
                }
            }

        } catch (Exception ex) {
            // Any failure, including one while writing the cache file, lands here; bitmap may
            // already be set and is still stored and returned.
            Log.e(TAG, "Couldn't get bitmap for: " + artUrl, ex);

        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    Log.e(TAG, "Couldn't close inputStream", e);
                }
            }
        }


        synchronized (bitmapCache) {
            // A null bitmap is stored too, but since a null lookup counts as a miss, the next call
            // tries disk and network again.
            bitmapCache.put(artUrl, bitmap);
        }

        return bitmap;
    }

    private class BitpmapSSLSocketFactory extends SSLSocketFactory {
        SSLContext sslContext = SSLContext.getInstance("TLS");

        public BitpmapSSLSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
            super(truststore);

            TrustManager tm = new TrustManager();
            sslContext.init(null, new TrustManager[]{tm}, null);
        }

        @Override
        public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException, UnknownHostException {
            return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
        }

        @Override
        public Socket createSocket() throws IOException {
            return sslContext.getSocketFactory().createSocket();
        }
    }

    class TrustManager implements X509TrustManager {
        X509Certificate expectedCert;
        X509Certificate lastCheckedCert;

        public void setExpectedCertificate(X509Certificate cert) {
            this.expectedCert = cert;
        }

        public X509Certificate getLastCheckedCertificate() {
            return lastCheckedCert;
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {

        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            Log.d("TrustManager", "Expecting device cert " + (expectedCert != null ? expectedCert.getSubjectDN() : "(any)"));
            if (chain == null || chain.length <= 0) {
                lastCheckedCert = null;
                throw new CertificateException("no server certificate");
            }

            lastCheckedCert = chain[0];

            if (expectedCert != null) {
                byte[] encodedReceivedCert = chain[0].getEncoded();
                byte[] encodedExpectedCert = expectedCert.getEncoded();
                Log.d("TrustManager", "Device presented cert " + lastCheckedCert.getSubjectDN());
                if (!Arrays.equals(encodedReceivedCert, encodedExpectedCert)) {
                    throw new CertificateException("certificate does not match");
                }
            }
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }

}
