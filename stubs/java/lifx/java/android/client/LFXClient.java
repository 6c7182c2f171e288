// Stand-in for the LIFX Android SDK (lifx.java.android, served by no registry), written from its callers: the app-wide client holding the local network context.
package lifx.java.android.client;

import android.content.Context;

import lifx.java.android.network_context.LFXNetworkContext;

public class LFXClient {
    private static LFXClient instance;
    private final LFXNetworkContext localNetworkContext = new LFXNetworkContext();

    public static synchronized LFXClient getSharedInstance(Context context) {
        if (instance == null) {
            instance = new LFXClient();
        }
        return instance;
    }

    public LFXNetworkContext getLocalNetworkContext() {
        return localNetworkContext;
    }
}
