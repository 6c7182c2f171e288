// Stand-in for the LG Connect SDK: a way of finding TVs, looking for the given search targets.
package com.connectsdk.discovery;

public interface DiscoveryProvider {
    interface Callback {
        void onServiceFound(String ipAddress, String searchTarget, String friendlyName);

        void onDiscoveryFailed(Exception e);
    }

    void start(java.util.Collection<String> searchTargets, Callback callback);

    void stop();
}
