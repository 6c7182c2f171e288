/*
 * Scans for Plex clients: execute calls find() on the finder and busy-waits while each server the
 * finder reports gets a PlexClientRequest on the remote's Volley queue. Each returned client is
 * tagged with its server and published as progress, reaching the listener as a discovered PLEX
 * remote. The wait ends 3000 ms after find() if no server answers, otherwise when the first
 * scan-ending timer fires 3000 ms after a server's reply or error. The finish, failure and cancel
 * callbacks all stop the shared finder through the remote. The flags are atomic because callbacks
 * and timer threads write them while execute polls them.
 */
package com.cydero.remot.wifi.plex.control;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.cydero.remot.wifi.RemoteType;
import com.cydero.remot.wifi.callbacks.OnWifiDiscoveryListener;
import com.cydero.remot.wifi.control.RemoteAction;
import com.cydero.remot.wifi.plex.PlexWiFiRemote;
import com.cydero.remot.wifi.plex.control.communication.requests.PlexClientRequest;
import com.cydero.remot.wifi.plex.discovery.PlexFinder;
import com.cydero.remot.wifi.plex.discovery.PlexServerListener;
import com.cydero.remot.wifi.plex.model.PlexClient;
import com.cydero.remot.wifi.plex.model.PlexServer;
import com.cydero.remot.wifi.util.Debug;

import java.net.NoRouteToHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

public class DiscoverAction extends RemoteAction<PlexFinder, OnWifiDiscoveryListener, PlexClient, Void> implements PlexServerListener {

    private static final String TAG = DiscoverAction.class.getSimpleName();
    /**
     * Created on the first server and shared across servers; each reply clears it, so it holds
     * only the latest server's clients.
     */
    private Collection<PlexClient> mPlexClients;
    private AtomicBoolean isRunning = new AtomicBoolean(false);
    private AtomicBoolean serverFound = new AtomicBoolean(false);


    public DiscoverAction(OnWifiDiscoveryListener listener, PlexFinder plexServerFinder) {
        super(listener, null, plexServerFinder);
    }

    @Override
    protected boolean canExecute() {
        // A finder parameter is required because execute reads params[0].
        return super.canExecute() && (getParams() != null && getParams().length > 0);
    }

    @Override
    public void onPreExecute(OnWifiDiscoveryListener listener) {
        listener.onWifiScanStarted();
    }

    @Override
    public void onFail(OnWifiDiscoveryListener listener, Throwable error) {
        ((PlexWiFiRemote) wifiRemote).stopPlexFinder();

        // Only NoRouteToHostException reaches the listener; other failures just stop the finder.
        if (error instanceof NoRouteToHostException)
            listener.onWifiScanInterrupted(OnWifiDiscoveryListener.ERR_OTHER);
    }

    @Override
    public void onSuccess(OnWifiDiscoveryListener listener, Void result) {
        ((PlexWiFiRemote) wifiRemote).stopPlexFinder();
        listener.onWifiScanStopped();
    }

    @Override
    public void onCancelled(OnWifiDiscoveryListener listener, Void result) {
        ((PlexWiFiRemote) wifiRemote).stopPlexFinder();
        listener.onWifiScanInterrupted(OnWifiDiscoveryListener.ERR_USER_INTERRUPT);
    }

    @Override
    public void onProgress(OnWifiDiscoveryListener remoteDiscoveryCallback, PlexClient... values) {
        // Only the first value is read; onServerFound publishes one client per call.
        PlexClient client = values[0];
        String mac = client.getMachineIdentifier();
        // The machine identifier, already in the form "server|client", is passed in the MAC slot;
        // ConnectAction later splits it on "|".
        remoteDiscoveryCallback.onWifiRemoteDiscovered(client.getAddress(), "" + client.getPort(),
                mac, client.getName(), RemoteType.PLEX, null);
    }

    @Override
    public void execute(PlexFinder... params) throws InterruptedException {
        isRunning.set(true);
        params[0].find();
        // The no-answer deadline is measured from after find() returns.
        long noAnswerEnd = System.currentTimeMillis() + 3000;

        // Returns once the first timer below clears isRunning, or, while no server has answered,
        // 3000 ms after find().
        while (isRunning.get() && (serverFound.get() || System.currentTimeMillis() < noAnswerEnd)) {
            // do nothing, until the search is done
        }
    }

    @Override
    public void onServerFound(final PlexServer server) {
        // From here the request's handlers end the scan, not the no-answer deadline in execute.
        serverFound.set(true);
        if (mPlexClients == null) {
            mPlexClients = new ArrayList<PlexClient>();
        }
        PlexClientRequest request = new PlexClientRequest(server, new Response.Listener<List<PlexClient>>() {
            @Override
            public void onResponse(List<PlexClient> response) {
                mPlexClients.clear();
                if (response != null) {
                    mPlexClients.addAll(response);

                    if (mPlexClients.size() > 0) {
                        for (PlexClient client : mPlexClients) {
                            // For resource id "R", client "C" named "TV" on server "Den", this
                            // yields "R|C" and "TV (Den)".
                            client.setMachineIdentifier(server.getResourceId()+"|"+client.getMachineIdentifier());
                            client.setName(client.getName() + " (" + server.getName() + ")");
                            publishProgress(client);
                        }
                    }


                    // Each reply starts its own timer, and the first one to fire ends the wait in
                    // execute.
                    endScanLater();

                    Debug.i(TAG, "received clients: " + mPlexClients);
                }
                else {
                    // A reply without a client list also ends the scan after the same 3000 ms.
                    endScanLater();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();

                // A failed server also ends the scan after the same 3000 ms.
                endScanLater();
            }
        });
        // Tagging with the action lets Volley's cancelAll(tag) drop this action's requests.
        request.setTag(this);
        ((PlexWiFiRemote) wifiRemote).getRequestQueue().add(request);
    }

    /** Ends the scan in 3000 ms; the timer cancels itself when it fires, ending its thread. */
    private void endScanLater() {
        // Daemon thread, so a pending timer does not keep the process alive.
        final Timer discoveryMonitor = new Timer("DiscoveryMonitor", true);
        discoveryMonitor.schedule(new TimerTask() {
            @Override
            public void run() {
                discoveryMonitor.cancel();
                isRunning.set(false);
            }
        }, 3000);
    }
}
