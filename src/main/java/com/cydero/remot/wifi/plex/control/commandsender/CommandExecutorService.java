package com.cydero.remot.wifi.plex.control.commandsender;

import com.cydero.remot.wifi.plex.control.commandsender.httpclient.AsyncFailureCallback;
import com.cydero.remot.wifi.plex.control.commandsender.httpclient.CommandHttpClient;

import java.util.concurrent.ExecutorService;

/** Sends command URLs through the HTTP client on the executor's threads. */
public class CommandExecutorService {

    private final ExecutorService mExecutor;
    private final CommandHttpClient mHttpClient;

    public CommandExecutorService(ExecutorService executor, CommandHttpClient httpClient) {
        mExecutor = executor;
        mHttpClient = httpClient;
    }

    /** Queues the request; a failure goes to the callback when one is given. */
    public void executeAsync(final String url, final AsyncFailureCallback callback) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    mHttpClient.executeAndConsume(url);
                } catch (Exception e) {
                    if (callback != null) {
                        callback.onFailure(e);
                    }
                }
            }
        });
    }

    public void shutdown() {
        mExecutor.shutdown();
        mHttpClient.shutdown();
    }
}
