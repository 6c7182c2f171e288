/*
 * Process-wide singleton around one Firebase reference, created from apiUrl on first use. reset
 * drops it, so a changed apiUrl takes effect on the next getInstance. authenticate hands the token
 * to Firebase. addUpdateListener subscribes to the whole thermostats subtree and converts each
 * child into a Thermostat with Gson. The setters write one child field each and report the outcome
 * through a CompletionListener as success or a Firebase error code.
 */
package com.cydero.remot.wifi.nest.API;

import com.firebase.client.AuthData;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;
import com.google.gson.Gson;

/**
 * The Nest API: a Firebase database at {@link #apiUrl}, devices under devices/thermostats/<id>.
 * Authentication uses the user's access token; changes are written field by field.
 */
public class NestAPI {
    /** Where the Nest API is; a setting may point it elsewhere. */
    public static String apiUrl = "https://developer-api.nest.com";

    private static final String THERMOSTATS = "devices/thermostats";
    /**
     * Created lazily under the class lock in getInstance and cleared by reset.
     */
    private static NestAPI instance;

    public interface AuthenticationListener {
        void onAuthenticationSuccess();

        void onAuthenticationFailure(int errorCode);
    }

    public interface CompletionListener {
        void onComplete();

        void onError(int errorCode);
    }

    private final Firebase root;
    private final Gson gson = new Gson();

    private NestAPI(String url) {
        // apiUrl is read only here, so later changes to it need reset to apply.
        root = new Firebase(url);
    }

    public static synchronized NestAPI getInstance() {
        if (instance == null) {
            instance = new NestAPI(apiUrl);
        }
        return instance;
    }

    /** Forgets the current connection; the next getInstance() connects to apiUrl again. */
    public static synchronized void reset() {
        instance = null;
    }

    public void authenticate(AccessToken token, final AuthenticationListener listener) {
        // Only the outcome reaches the listener; on failure it gets the Firebase error code.
        root.authWithCustomToken(token.getToken(), new Firebase.AuthResultHandler() {
            @Override
            public void onAuthenticated(AuthData authData) {
                listener.onAuthenticationSuccess();
            }

            @Override
            public void onAuthenticationError(FirebaseError error) {
                listener.onAuthenticationFailure(error.getCode());
            }
        });
    }

    public void addUpdateListener(final Listener listener) {
        // Fires with the whole subtree on every change, so each thermostat is delivered each time,
        // not only the one that changed; the subscription is never removed.
        root.child(THERMOSTATS).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if (listener.getThermostatListener() == null) {
                    return;
                }
                for (DataSnapshot child : snapshot.getChildren()) {
                    // The child's value is turned back into JSON and parsed, so Gson maps field
                    // names onto Thermostat.
                    Thermostat t = gson.fromJson(gson.toJson(child.getValue()), Thermostat.class);
                    // When the data has no device_id, the child key is used, so writes through set
                    // address the same node.
                    if (t.getDevice_id() == null || t.getDevice_id().isEmpty()) {
                        t.setDevice_id(child.getKey());
                    }
                    listener.getThermostatListener().onThermostatUpdated(t);
                }
            }

            @Override
            public void onCancelled(FirebaseError error) {
            }
        });
    }

    /**
     * Writes devices/thermostats/<deviceId>/<field>; listener may be null, and then the result is
     * ignored.
     */
    private void set(String deviceId, String field, Object value, final CompletionListener listener) {
        root.child(THERMOSTATS).child(deviceId).child(field).setValue(value, new Firebase.CompletionListener() {
            @Override
            public void onComplete(FirebaseError error, Firebase ref) {
                if (listener == null) {
                    return;
                }
                if (error == null) {
                    listener.onComplete();
                } else {
                    listener.onError(error.getCode());
                }
            }
        });
    }

    /**
     * Celsius targets are written as doubles and Fahrenheit targets as whole numbers.
     */
    public void setTargetTemperatureC(String deviceId, double value, CompletionListener listener) {
        set(deviceId, "target_temperature_c", value, listener);
    }

    public void setTargetTemperatureF(String deviceId, long value, CompletionListener listener) {
        set(deviceId, "target_temperature_f", value, listener);
    }

    public void setTargetTemperatureHighC(String deviceId, double value, CompletionListener listener) {
        set(deviceId, "target_temperature_high_c", value, listener);
    }

    public void setTargetTemperatureHighF(String deviceId, long value, CompletionListener listener) {
        set(deviceId, "target_temperature_high_f", value, listener);
    }

    public void setTargetTemperatureLowC(String deviceId, double value, CompletionListener listener) {
        set(deviceId, "target_temperature_low_c", value, listener);
    }

    public void setTargetTemperatureLowF(String deviceId, long value, CompletionListener listener) {
        set(deviceId, "target_temperature_low_f", value, listener);
    }

    /**
     * Stores the mode's key string, not the enum name.
     */
    public void setHVACMode(String deviceId, Thermostat.HVACMode mode, CompletionListener listener) {
        set(deviceId, "hvac_mode", mode.getKey(), listener);
    }
}
