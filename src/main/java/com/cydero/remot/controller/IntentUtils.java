/*
 * Starts and stops the floating remote service and opens the start screen, storing choices in the
 * app's shared preferences. toggleChatHead flips the stored "floating_remote" flag and stops or
 * starts ChatHeadService to match. showRemote stores the chosen remote id as the last used one
 * before it launches StartActivity.
 */
package com.cydero.remot.controller;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.cydero.remot.StartActivity;
import com.cydero.remot.chatheads.ChatHeadService;
import com.cydero.remot.model.Globals;

public class IntentUtils {

    /**
     * An unset flag counts as "true", so the first call stores "false" and stops the service. Any
     * value other than "true" starts it.
     */
    public static void toggleChatHead(Context ctx) {
        if (retrieveStringFromPreff(ctx, "floating_remote", "true").equals(
                "true")) {
            putStringToPreff(ctx, "floating_remote", "false");
            ctx.stopService(new Intent(ctx, ChatHeadService.class));
        } else {
            putStringToPreff(ctx, "floating_remote", "true");
            ctx.startService(new Intent(ctx, ChatHeadService.class));
        }
    }

    public static void showChatHead(Context ctx) {
        ctx.startService(getShowChatHeadIntent(ctx));
    }


    /**
     * A data URI built from the current time makes each intent unequal under Intent.filterEquals.
     * Only the first widget id is used.
     */
    public static Intent getShowChatHeadIntent(Context ctx, String ... appWidgetIds) {
        Intent intent = new Intent(ctx, ChatHeadService.class);
        intent.setData(Uri.parse("data://" + System.currentTimeMillis()));
        intent.putExtra("fromWidget", true);
        if (appWidgetIds.length > 0){
            intent.putExtra("appWidgetId", appWidgetIds[0]);
        }
        return intent;
    }

    public static void showRemote(Context ctx, String remoteId) {
        putStringToPreff(ctx, Globals.FAIRY_PREFF_LASTUSED_ID, remoteId);

        Intent i = new Intent(ctx, StartActivity.class);
        // Needed so that a Context that is not an Activity, such as a service, can start the
        // activity.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(i);
    }

    private static void putStringToPreff(Context context, String key,
                                         String value) {
        SharedPreferences remotePreffs = context.getSharedPreferences(
                Globals.FAIRY_SHARED_PREFF, Context.MODE_PRIVATE);
        SharedPreferences.Editor e = remotePreffs.edit();
        e.putString(key, value);
        // commit writes at once and blocks until the value is stored.
        e.commit();
    }

    private static String retrieveStringFromPreff(Context ctx, String key,
                                                  String defaultValue) {
        SharedPreferences remotePreffs = ctx.getSharedPreferences(
                Globals.FAIRY_SHARED_PREFF, Context.MODE_PRIVATE);

        return remotePreffs.getString(key, defaultValue);
    }
}
