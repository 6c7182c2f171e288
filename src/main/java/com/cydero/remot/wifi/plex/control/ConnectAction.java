package com.cydero.remot.wifi.plex.control;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.cydero.remot.wifi.callbacks.OnWifiConnectCallback;
import com.cydero.remot.wifi.control.RemoteAction;
import com.cydero.remot.wifi.plex.PlexWiFiRemote;
import com.cydero.remot.wifi.plex.control.commandsender.CommandSenderImpl;
import com.cydero.remot.wifi.plex.control.communication.requests.PlexClientRequest;
import com.cydero.remot.wifi.plex.discovery.PlexFinder;
import com.cydero.remot.wifi.plex.discovery.PlexServerListener;
import com.cydero.remot.wifi.plex.model.PlexClient;
import com.cydero.remot.wifi.plex.model.PlexServer;
import com.cydero.remot.wifi.util.Debug;

import java.io.IOException;
import java.net.NoRouteToHostException;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Reconnects to a stored client. Runs GDM discovery, picks the server whose resource id matches,
 * asks it for its clients and stores a command sender for the matching one.
 */
public class ConnectAction extends RemoteAction<PlexFinder, OnWifiConnectCallback, Void, Void> implements PlexServerListener {

    private static final String TAG = ConnectAction.class.getSimpleName();
    private AtomicBoolean isRunning = new AtomicBoolean(false);
    private AtomicBoolean clientFound = new AtomicBoolean(false);
    private AtomicBoolean serverFound = new AtomicBoolean(false);

    public ConnectAction(OnWifiConnectCallback listener, PlexFinder finder) {
        super(listener, null, finder);
    }

    /**
     * Every outcome stops the finder. Codes: 1 no route (also no matching server or client), 3
     * unknown host, 2 other IO errors, 0 anything else. Both specific exceptions are IOExceptions,
     * so they must be tested before IOException.
     */
    @Override
    public void onFail(OnWifiConnectCallback listener, Throwable error) {
        ((PlexWiFiRemote) wifiRemote).stopPlexFinder();
        if (error instanceof NoRouteToHostException)
            listener.onConnectFailed(OnWifiConnectCallback.ERR_UNREACHABLE);
        else if (error instanceof UnknownHostException)
            listener.onConnectFailed(OnWifiConnectCallback.ERR_INCORRECT_TARGET);
        else if (error instanceof IOException)
            listener.onConnectFailed(OnWifiConnectCallback.ERR_WIFI_NOT_CONNECTED);
        else
            listener.onConnectFailed(OnWifiConnectCallback.ERR_EXCEPTION);
    }

    @Override
    public void execute(PlexFinder... params) throws InterruptedException {
        // Set before find() so an early response cannot clear the flag before it is raised.
        isRunning.set(true);
        Debug.d(TAG, "connecting.. (started plex finder): ");
        params[0].find();
        long noAnswerEnd = System.currentTimeMillis() + 3000;

        // Returns once a response handler or its timer clears isRunning, or, while no matching
        // server has answered, 3000 ms after find().
        while (isRunning.get() && (serverFound.get() || System.currentTimeMillis() < noAnswerEnd)) {
            // do nothing, until the search is done
        }
        // No matching server or client ends as NoRouteToHostException, which onFail reports as 1.
        if (!clientFound.get()) {
            publishFailure(new NoRouteToHostException());
        }

    }

    @Override
    public void onSuccess(OnWifiConnectCallback listener, Void result) {
        ((PlexWiFiRemote) wifiRemote).stopPlexFinder();
        listener.onDeviceConnected();
    }

    @Override
    public void onCancelled(OnWifiConnectCallback listener, Void result) {
        ((PlexWiFiRemote) wifiRemote).stopPlexFinder();
        // Cancel reports the same code as UnknownHostException.
        listener.onConnectFailed(OnWifiConnectCallback.ERR_INCORRECT_TARGET);
    }

    @Override
    public void onServerFound(final PlexServer server) {

        // stored identifier has the form "<server resource id>|<client machine id>"
        final String[] pinfo = wifiRemote.getMacAddress().split("\\|");
        Debug.d(TAG, "server found: " + server.getResourceId());
        // Servers with another resource id are ignored. pinfo[1] requires the stored identifier to
        // contain a '|'.
        if (server.getResourceId().equals(pinfo[0])) {
            // From here the request's handlers end the wait, not the no-answer deadline in execute.
            serverFound.set(true);
            PlexClientRequest request = new PlexClientRequest(server, new Response.Listener<List<PlexClient>>() {
                @Override
                public void onResponse(List<PlexClient> response) {
                    if (response != null) {
                        if (response.size() > 0) {
                            for (PlexClient client : response) {
                                Debug.d(TAG, "client: " + client.getMachineIdentifier());
                                if (client.getMachineIdentifier().equals(pinfo[1])) {
                                    Debug.d(TAG, "FOUND client: " + client.getMachineIdentifier());
                                    // Same combined form DiscoverAction publishes, e.g. "abc|def".
                                    // The name becomes "TV (Home)".
                                    client.setMachineIdentifier(server.getResourceId() + "|" + client.getMachineIdentifier());
                                    client.setName(client.getName() + " (" + server.getName() + ")");
                                    ((PlexWiFiRemote) wifiRemote).setRemoteControlPoint(CommandSenderImpl.newInstance(server, client, null));
                                    clientFound.set(true);
                                    break;
                                }
                            }
                        }

                        // With no match the wait ends 1000 ms later and execute reports failure. A
                        // match ends it at once.
                        if (!clientFound.get()) {
                            final Timer discoveryMonitor = new Timer("DiscoveryMonitor", true);
                            discoveryMonitor.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    // Cancelling its own timer inside the task ends that timer's
                                    // daemon thread after its single run.
                                    discoveryMonitor.cancel();
                                    isRunning.set(false);
                                }
                            }, 1000);
                        }
                        else {
                            isRunning.set(false);
                        }

                        Debug.i(TAG, "received clients: " + response);
                    }
                    else {
                        // A reply without a client list ends the wait at once, like an error.
                        isRunning.set(false);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    error.printStackTrace();
                    isRunning.set(false);
                }
            });
            // The tag groups this action's requests so RequestQueue.cancelAll(this) can drop them.
            request.setTag(this);
            ((PlexWiFiRemote) wifiRemote).getRequestQueue().add(request);
        }
    }
}
