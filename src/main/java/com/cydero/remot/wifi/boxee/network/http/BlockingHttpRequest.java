/*
 * Wraps a single GET. fetch connects with 5-second connect and read timeouts, stores the status
 * code, reads the whole body as UTF-8, and always disconnects. The getters then report what fetch
 * stored. Before fetch, the code is -1, so isSuccess is false, and the body is null.
 */
package com.cydero.remot.wifi.boxee.network.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One HTTP GET that fetch runs to the end on the calling thread, keeping the status code and body.
 */
public class BlockingHttpRequest {

    private static final int TIMEOUT = 5000;

    private final String mAddress;
    private int mResponseCode = -1;
    private String mResponse;

    public BlockingHttpRequest(String address) {
        mAddress = address;
    }

    public void fetch() throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(mAddress).openConnection();
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);
        try {
            mResponseCode = connection.getResponseCode();
            // From 400 up, the body comes from the error stream, which may be null; the body is
            // then empty text rather than null.
            InputStream in = mResponseCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
                in.close();
            }
            mResponse = out.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    public boolean isSuccess() {
        // Integer division keeps only the hundreds: 204 gives 2 and counts as success, while 301
        // gives 3 and -1 gives 0.
        return mResponseCode / 100 == 2;
    }

    public String getResponse() {
        return mResponse;
    }

    public int getResponseCode() {
        return mResponseCode;
    }

    @Override
    public String toString() {
        return mAddress;
    }
}
