/*
 * Wraps NsdManager service discovery for one service type and turns each resolved service into a
 * WifiDeviceInfo. Found services are resolved through an NsdSerialResolver made for each discovery
 * listener. Each resolved device goes to the caller's listener, either directly on the resolve
 * callback thread or posted to the given handler. Resolve failures, lost services and start or
 * stop failures are not reported to the caller.
 */
package com.cydero.remot.wifi.androidtv;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Handler;

import com.cydero.remot.wifi.util.NsdSerialResolver;

/** Finds Android TVs by their DNS-SD service type through Android's NsdManager. */
class AndroidTvNsdManager extends DiscoveryAgent {
    private final NsdManager mNsdManager;
    private final String mServiceType;
    private NsdManager.DiscoveryListener mDiscoveryListener;

    AndroidTvNsdManager(Context context, String serviceType) {
        mNsdManager = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
        mServiceType = serviceType;
    }

    public void startDiscovery(Listener listener) {
        // With no handler, onDeviceFound runs on the thread that delivers the resolve callback.
        startDiscovery(listener, null);
    }

    @Override
    public void startDiscovery(final Listener listener, final Handler listenerHandler) {
        // Stopping first keeps at most one discovery listener registered, and each start builds a
        // fresh listener, because NsdManager will not take a listener that is already in use.
        stopDiscovery();
        mDiscoveryListener = new NsdManager.DiscoveryListener() {
            private final NsdSerialResolver mResolver = new NsdSerialResolver(mNsdManager);

            @Override
            public void onServiceFound(NsdServiceInfo service) {
                mResolver.resolveService(service, new NsdManager.ResolveListener() {
                    @Override
                    public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
                    }

                    @Override
                    public void onServiceResolved(NsdServiceInfo info) {
                        // Host and port come only from resolution; the found callback's service
                        // info carries just the name and type.
                        final WifiDeviceInfo device = new WifiDeviceInfo(info.getHost(), info.getPort(),
                                info.getServiceName(), info.getServiceType());
                        if (listenerHandler == null) {
                            listener.onDeviceFound(device);
                        } else {
                            listenerHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onDeviceFound(device);
                                }
                            });
                        }
                    }
                });
            }

            @Override
            public void onStartDiscoveryFailed(String serviceType, int errorCode) {
            }

            @Override
            public void onStopDiscoveryFailed(String serviceType, int errorCode) {
            }

            @Override
            public void onDiscoveryStarted(String serviceType) {
            }

            @Override
            public void onDiscoveryStopped(String serviceType) {
            }

            @Override
            public void onServiceLost(NsdServiceInfo service) {
            }
        };
        mNsdManager.discoverServices(mServiceType, NsdManager.PROTOCOL_DNS_SD, mDiscoveryListener);
    }

    @Override
    public void stopDiscovery() {
        if (mDiscoveryListener != null) {
            try {
                mNsdManager.stopServiceDiscovery(mDiscoveryListener);
            } catch (IllegalArgumentException e) {
                // not running
            }
            // Cleared even when stopping threw, so the next start registers a new listener.
            mDiscoveryListener = null;
        }
    }
}
