package com.cydero.remot.wifi.plex.control.commandsender.httpclient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** CommandHttpClient over HttpURLConnection: a GET per command, with a 2000 ms read timeout. */
public class HttpURLConnectionClient implements CommandHttpClient {

    private static final int TIMEOUT = 2000;
    private volatile boolean mShutdown;

    @Override
    public String execute(String url) throws ConnectionException, IllegalArgumentException {
        return get(url, true);
    }

    @Override
    public void executeAndConsume(String url) throws ConnectionException, IllegalArgumentException {
        get(url, false);
    }

    private String get(String url, boolean keep) throws ConnectionException {
        if (mShutdown) {
            throw new IllegalStateException("shutdown() has been called");
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            int code = connection.getResponseCode();
            if (code / 100 != 2) {
                throw new ConnectionException("HTTP " + code);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                if (keep) out.write(buf, 0, n);
            }
            in.close();
            return keep ? out.toString("UTF-8") : null;
        } catch (ConnectionException e) {
            throw e;
        } catch (IOException e) {
            throw new ConnectionException(e.getMessage());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    public void shutdown() {
        mShutdown = true;
    }

    @Override
    public boolean isShutdown() {
        return mShutdown;
    }
}
