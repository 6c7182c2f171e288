/*
 * Handles the intents that GCM delivers to this started service, and picks the work by the action
 * string. A registration result that carries an id starts a background POST of the device UDID and
 * token to Globals.REGISTER_GCM. A received message whose "message" extra is a JSON object with
 * "message" and "action" fields becomes a system notification that opens NotificationPopup. Each
 * start request is stopped once it is handled, and the service is not restarted if it is killed.
 */
package com.cydero.remot;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.cydero.remot.controller.HttpConnectionUtils;
import com.cydero.remot.model.Globals;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Registering app with Google GCM
 */
public class GCMIntentService extends Service {
    /**
     * Every notification is posted under this one id, so a new message replaces the one still
     * shown rather than adding another.
     */
    private static int NOTIFICATION_MESSAGE_ID = 1;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * GCM hands each registration result and message to this service as an intent: a
     * REGISTRATION intent carries "registration_id", "unregistered" or "error"; a RECEIVE intent
     * the message data.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent yields an empty action, and a null action becomes the string "null"
        // through the concatenation; neither matches a branch, so the request is just stopped.
        String action = intent != null ? intent.getAction() + "" : "";
        if (action.equals("com.google.android.c2dm.intent.REGISTRATION")) {
            if (intent.getStringExtra("registration_id") != null) {
                onRegistered(this, intent.getStringExtra("registration_id"));
            } else if (intent.getStringExtra("unregistered") != null) {
                onUnregistered(this, intent.getStringExtra("unregistered"));
            } else {
                onError(this, intent.getStringExtra("error"));
            }
        } else if (action.equals("com.google.android.c2dm.intent.RECEIVE")) {
            onMessage(this, intent);
        }
        // stopSelf(startId) stops the service only if no newer start request has arrived since
        // this one; START_NOT_STICKY keeps the system from recreating it after it is killed.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    protected void onError(Context context, String errorId) {
    }

    protected void onMessage(Context context, Intent intent) {
        String message = intent.getStringExtra("message");

        // Plain-text messages are ignored; a JSON body missing "message" or "action" makes
        // getString throw, which is only logged, so no notification appears.
        if (message != null && message.trim().startsWith("{")) {
            try {
                JSONObject obj = new JSONObject(message);
                String msg = obj.getString("message");
                String action = obj.getString("action");
                if (action != null && action.trim().length() > 0) { // show notification only if exist view action
                    generateNotification(context, msg, action);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    protected void onRegistered(Context context, final String registrationId) {
        // The POST runs on a new thread because network I/O is not allowed on the main thread;
        // failures are only printed.
        new Thread() {
            @Override
            public void run() {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("udid", ApplicationContext.getUDID());
                params.put("token", registrationId);

                try {
                    HttpConnectionUtils.doPost(params, Globals.REGISTER_GCM);
                } catch (Exception e) {

                    e.printStackTrace();
                }

            }
        }.start();
    }

    protected void onUnregistered(Context context, String registrationId) {
    }

    static void generateNotification(Context context, String message, String viewAction) {
        String title = context.getString(R.string.app_name);
        Intent notificationIntent = new Intent(context, NotificationPopup.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // A unique data URI per call keeps this intent from matching an earlier one, so
        // getActivity with flags 0 builds a new PendingIntent carrying these extras instead of
        // returning an old one with stale extras.
        notificationIntent.setData(Uri.parse("file://" + System.currentTimeMillis()));
        notificationIntent.putExtra("message", message);
        if (viewAction != null)
            notificationIntent.putExtra("action", viewAction);

        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);

        Notification.Builder builder = new Notification.Builder(context);
        builder.setStyle(new Notification.BigTextStyle().bigText(message));
        builder.setAutoCancel(true);
        builder.setContentText(message);
        builder.setContentTitle(title);
        builder.setSmallIcon(R.drawable.app_icon);
        builder.setTicker(message);

        builder.setContentIntent(pendingIntent);
        builder.setDefaults(Notification.DEFAULT_ALL);

        // Wrapping the builder in a BigTextStyle and calling build produces the final
        // expanded-text notification.
        Notification notif = new Notification.BigTextStyle(builder).bigText(message).build();

        notificationManager.notify(NOTIFICATION_MESSAGE_ID, notif);
    }

}
