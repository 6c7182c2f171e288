/*
 * Stand-in for the legacy GCM client library's receiver (com.google.android.gcm.GCMBroadcastReceiver
 * from gcm.jar, not shipped here), with only what the push route needs: it takes GCM's c2dm
 * REGISTRATION and RECEIVE broadcasts and starts the app's GCMIntentService with the intent, as the
 * library's receiver does. The library names that service by the package name; here the app id and
 * the code package differ, so it takes the GCMIntentService the app's manifest declares.
 */
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;

public class GCMBroadcastReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        intent.setClassName(context, getGCMIntentServiceClassName(context));
        context.startService(intent);
    }

    protected String getGCMIntentServiceClassName(Context context) {
        try {
            for (ServiceInfo service : context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SERVICES).services) {
                if (service.name.endsWith(".GCMIntentService")) {
                    return service.name;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // the library's own name below
        }
        return context.getPackageName() + ".GCMIntentService";
    }
}
