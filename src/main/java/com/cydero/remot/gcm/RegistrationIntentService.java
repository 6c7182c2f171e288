/*
 * Obtains an instance ID token for the sender, posts it with the device UDID to the registration
 * endpoint and saves it in preferences only when the server answers "ok". requestTokenIfNeeded
 * starts this service only while the stored token is blank, so a failed registration is retried on
 * a later call.
 */
package com.cydero.remot.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.iid.InstanceID;
import com.cydero.remot.ApplicationContext;
import com.cydero.remot.controller.HttpConnectionUtils;
import com.cydero.remot.model.Globals;
import com.cydero.remot.wifi.util.Debug;

import java.util.HashMap;

public class RegistrationIntentService extends IntentService {

    static final String TAG = "#GCM";

    public RegistrationIntentService() {
        super("GCM Registration Service");
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {

        String token;

        String authorized_entity = "YOUR_GCM_SENDER_ID";

        if (getPackageName().equals("com.cydero.remot2")) {
        }

        if (getPackageName().equals("com.cydero.remo")) {
        }

        InstanceID instanceID = InstanceID.getInstance(this);
        try {

            // The token is scoped to "GCM"; a failure here is caught below and nothing is saved.
            token = instanceID.getToken(authorized_entity, "GCM", null);

            HashMap<String, String> params = new HashMap<>();

            params.put("udid", ApplicationContext.getUDID());
            params.put("token", token);

            Debug.d("gcm", "registration ok, token len: " + token.length());

            try {
                // detect response
                String result = HttpConnectionUtils.doPost(params, Globals.REGISTER_GCM);

                // Any reply other than "ok" leaves the token unsaved.
                if (result.trim().equals("ok")) {
                    putStringToPreff("gcm_token", token);
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        stopSelf();

    }

    /**
     * Reads the stored token through ApplicationContext; a blank or whitespace-only value triggers
     * registration.
     */
    static public void requestTokenIfNeeded(ApplicationContext ctx) {

        Debug.d("#GCM", "step 0.1");

        String sToken = ApplicationContext.retrieveStringFromPreff("gcm_token", "");

        if (sToken.trim().length() == 0) {

            Debug.d("#GCM", "step 0.2");

            Intent intent = new Intent(ctx, RegistrationIntentService.class);
            intent.putExtra("lala", "lulu" + System.currentTimeMillis());
            ctx.startService(intent);

            Debug.d("#GCM", "step 0.3");
        }
    }

    public void putStringToPreff(String key, String value) {
        SharedPreferences remotePreffs = getSharedPreferences(Globals.FAIRY_SHARED_PREFF, MODE_PRIVATE);
        SharedPreferences.Editor e = remotePreffs.edit();
        e.putString(key, value);
        // commit writes synchronously, which runs on the service's worker thread.
        e.commit();
    }

}
