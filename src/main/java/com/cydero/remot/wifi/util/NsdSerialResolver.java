/*
 * Queues NsdManager resolve requests so that at most one runs at a time. Each request is wrapped
 * in a listener that first passes the outcome to the caller's listener and then calls resolveNext.
 * resolveNext starts the oldest waiting request, or clears mResolving when none is left. The flag
 * and the queue change only under the queue's lock, so callers on different threads agree on
 * whether a resolve is running.
 */
package com.cydero.remot.wifi.util;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import java.util.ArrayDeque;

/**
 * Resolves services one at a time: NsdManager fails a resolve that starts while another is still
 * active. A resolve asked for meanwhile waits in order and starts when the one before it ends.
 */
public class NsdSerialResolver {
    private final NsdManager mNsdManager;
    /**
     * Waiting resolves in request order; this deque is also the lock that guards mResolving.
     */
    private final ArrayDeque<Runnable> mPendingResolves = new ArrayDeque<Runnable>();
    private boolean mResolving;

    public NsdSerialResolver(NsdManager nsdManager) {
        mNsdManager = nsdManager;
    }

    public void resolveService(final NsdServiceInfo service, final NsdManager.ResolveListener listener) {
        final NsdManager.ResolveListener thenNext = new NsdManager.ResolveListener() {
            @Override
            public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
                listener.onResolveFailed(serviceInfo, errorCode);
                // The caller's listener finishes before the next resolve starts.
                resolveNext();
            }

            @Override
            public void onServiceResolved(NsdServiceInfo serviceInfo) {
                listener.onServiceResolved(serviceInfo);
                resolveNext();
            }
        };
        synchronized (mPendingResolves) {
            if (mResolving) {
                mPendingResolves.add(new Runnable() {
                    @Override
                    public void run() {
                        // A queued resolve starts on whatever thread delivered the previous
                        // resolve's callback.
                        mNsdManager.resolveService(service, thenNext);
                    }
                });
                return;
            }
            mResolving = true;
        }
        // Started outside the lock, since the flag set above already makes later callers queue.
        mNsdManager.resolveService(service, thenNext);
    }

    private void resolveNext() {
        Runnable next;
        synchronized (mPendingResolves) {
            next = mPendingResolves.poll();
            if (next == null) {
                mResolving = false;
                return;
            }
        }
        next.run();
    }
}
