/*
 * Sends HTTP GET requests for command URLs through a supplied Apache HttpClient and turns
 * protocol, I/O and body-parsing failures into ConnectionException, passing on only the original
 * message. execute reads the whole response body into a string through httpResponseToString, while
 * executeAndConsume reads and discards the body. shutdown closes the client's connection manager
 * once, guarded by a flag that isShutdown reports.
 */
package com.cydero.remot.wifi.plex.control.commandsender.httpclient;

import android.util.Log;

import java.io.IOException;
import java.io.InterruptedIOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.util.EntityUtils;

public class ApacheHttpClientClient implements CommandHttpClient {
    private static final String TAG = ApacheHttpClientClient.class
            .getSimpleName();

    /**
     * Supplied by the caller; shutdown closes its connection manager, so the client can't serve
     * further requests after that.
     */
    private final HttpClient mHttpClient;
    private boolean mShutdown;

    public ApacheHttpClientClient(HttpClient httpClient) {
        mHttpClient = httpClient;
        mShutdown = false;
    }

    public String execute(String url) throws ConnectionException,
            IllegalArgumentException {
        // HttpGet parses the string as a URI and throws IllegalArgumentException for a malformed
        // one, which is why that exception appears in the throws clause.
        HttpGet httpGet = new HttpGet(url);
        HttpResponse httpResponse = null;
        try {
            httpResponse = mHttpClient.execute(httpGet);
            // A null response or a missing entity gives null here rather than an exception; a
            // failed body read becomes ConnectionException.
            return httpResponseToString(httpResponse);
        } catch (ClientProtocolException e) {
            // ClientProtocolException extends IOException, so this clause must stay ahead of the
            // IOException clause or the code won't compile.
            throw new ConnectionException(e.getMessage());
        } catch (IOException e) {
            throw new ConnectionException(e.getMessage());
        }
    }

    private String httpResponseToString(HttpResponse httpResponse)
            throws ConnectionException {
        String responseString = null;
        if (httpResponse != null) {
            try {
                HttpEntity entity = httpResponse.getEntity();
                if (entity != null) {
                    // Reads the entire body into memory as one string, which also uses up the
                    // entity's stream.
                    responseString = EntityUtils.toString(entity);
                }
            } catch (ParseException e) {
                throw new ConnectionException(e.getMessage());
            } catch (IOException e) {
                throw new ConnectionException(e.getMessage());
            }
        }
        return responseString;
    }

    public void executeAndConsume(String url) throws ConnectionException,
            IllegalArgumentException {
        HttpGet httpGet = new HttpGet(url);
        HttpResponse httpResponse = null;
        try {
            httpResponse = mHttpClient.execute(httpGet);
            HttpEntity httpEntity = httpResponse.getEntity();
            if (httpEntity != null) {
                // Draining the body lets the connection manager reuse the underlying connection
                // for the next command.
                httpEntity.consumeContent();
            }
        } 
        //An interrupted read is logged and reported as a connection failure
        catch (InterruptedIOException interruptedIOexception)
        {
            Log.d(TAG, "InterruptedIOException:" + interruptedIOexception.getMessage());
            throw new ConnectionException(interruptedIOexception.getMessage());
        }
        catch (IOException e) {
            Log.d(TAG, "SimpleHttpClient: " + e.getMessage());
            throw new ConnectionException(e.getMessage());
        }
    }

    public void shutdown() {
        // A second call does nothing, so the connection manager is shut down at most once.
        if (!mShutdown) {
            mShutdown = true;
            ClientConnectionManager connectionManager = mHttpClient
                    .getConnectionManager();
            if (connectionManager != null) {
                connectionManager.shutdown();
            }
        }
    }

    public boolean isShutdown() {
        return mShutdown;
    }
}
