/*
 * Turns each home-screen widget into a single button whose behaviour comes from a JSON action
 * description stored per widget id in the "action_widget" preferences file. The framework's update
 * path, or an app broadcast of ACTION_UPDATE_WIDGETS carrying WIDGET_ID, reaches updateWidget.
 * updateWidget parses the stored item with ApiConnect.mapper and picks a layout and click
 * PendingIntent: a "not set" screen when nothing is bound, a chat-head toggle service, or the
 * remote screen via ProxyAdderActivity. The static save and get helpers append the widget id to
 * every key, so each widget keeps its own settings.
 */
package com.cydero.remot;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.RemoteViews;

import com.cydero.remot.chatheads.ProxyAdderActivity;
import com.cydero.remot.controller.ApiConnect;
import com.cydero.remot.controller.IntentUtils;
import com.cydero.remot.model.ActionWidgetItem;
import com.cydero.remot.model.Globals;

import java.util.Random;

public class ActionWidget extends AppWidgetProvider {

    /**
     * Preference key for the serialized ActionWidgetItem; for widget 42 the stored key becomes
     * "key_action_button42".
     */
    public static final String KEY_ACTION_BUTTON = "key_action_button";

    public static final String ACTION_UPDATE_WIDGETS = "com.cydero.remot.FORCE_UPDATE_ACTION_WIDGETS";

    public static final String WIDGET_ID = "widget-id";

    private int commandBtnId = R.id.command;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Only a forced-update broadcast that carries WIDGET_ID is handled here, and it refreshes
        // just that widget: WIDGET_ID 7 becomes the array {7}.
        if (action.equals(ACTION_UPDATE_WIDGETS)) {
            if (intent.hasExtra(WIDGET_ID)) {
                int[] ids = new int[1];
                int widgetId = intent.getExtras().getInt(WIDGET_ID);
                ids[0] = widgetId;
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                onUpdate(context, appWidgetManager, ids);
            } else {
                // A forced update without a widget id is handed to the superclass unchanged rather
                // than refreshing anything.
                super.onReceive(context, intent);
            }
        } else {
            super.onReceive(context, intent);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        // Get all ids
        for (int appWidgetId : appWidgetIds) {

            updateWidget(context, appWidgetManager, appWidgetId);

        }

    }

    /**
     * Builds the default layout first; the chat-head branch swaps in its own layout, so any later
     * RemoteViews calls must target the view that is finally pushed.
     */
    public void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId){
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
                R.layout.action_widget);

        ActionWidgetItem action = null;

        try {
            // The "{}" default means a widget with nothing saved parses to an item with no action,
            // and a parse failure leaves action null; both reach the not-linked branch below.
            action = ApiConnect.mapper.readValue(getString(context, appWidgetId, KEY_ACTION_BUTTON, "{}"), ActionWidgetItem.class);
        } catch (Exception e) {
            e.printStackTrace();
        }

        Random rand = new Random();

        // Widget was not linked
        if (action == null || action.getAction() == null || action.getAction().trim().length() == 0) {

            Intent notificationIntent = new Intent(context, WidgetActionNotSetActivity.class);

            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // Intents that differ only in extras match the same PendingIntent, so a
            // time-plus-random data URI keeps each widget's intent, and its widget id extra,
            // distinct while request code 0 is shared.
            notificationIntent.setData(Uri.parse("file://"
                    + System.currentTimeMillis() + rand.nextInt()));
            notificationIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);

            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                    notificationIntent, 0);

            // Set the button
            remoteViews.setOnClickPendingIntent(commandBtnId, pendingIntent);

        } else {
            // The two action checks are independent; an action matching neither keeps the default
            // layout with no click handler attached.
            if (action.getAction().equals("com.cydero.remot.ACTION_TOGGLE_CHATHEAD")) {

                PendingIntent pendingService = PendingIntent.getService(context, 0, IntentUtils.getShowChatHeadIntent(context),
                        0);

                remoteViews = new RemoteViews(context.getPackageName(),
                        R.layout.widget_chathead_toggle);
                remoteViews.setOnClickPendingIntent(R.id.clicker, pendingService);

            }

            if (action.getAction().equals("com.cydero.remot.ACTION_SHOW_REMOTE")) {
                Intent intent1 = new Intent(context, ProxyAdderActivity.class);

                intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                // The same uniqueness trick, here using the remote id, so widgets bound to
                // different remotes do not share one PendingIntent.
                intent1.setData(Uri.parse("data://"
                        + System.currentTimeMillis() + action.getExtra()));
                intent1.putExtra("rid", action.getExtra());
                // rpath is sent only when it is non-blank, so the receiver sees no key rather than
                // an empty path.
                if (action.getExtra2() != null && action.getExtra2().trim().length() > 0) {
                    intent1.putExtra("rpath", action.getExtra2());
                }
                intent1.putExtra("show_remote", true);

                PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                        intent1, 0);

                // Set the button
                remoteViews.setOnClickPendingIntent(commandBtnId, pendingIntent);
                // The button label is the item's description, so it shows which remote the widget
                // opens.
                remoteViews.setTextViewText(commandBtnId, action.getExtraDescription());

            }

        }

        // Update the widget view
        appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
    }

    /**
     * Writes to the Globals.FAIRY_SHARED_PREFF file, not the per-widget "action_widget" file used
     * by the static helpers below.
     */
    public void putStringToPreff(Context ctx, String key, String value) {
        // Getting shared preferences
        SharedPreferences remotePreffs = ctx.getSharedPreferences(Globals.FAIRY_SHARED_PREFF,
                Context.MODE_PRIVATE);

        SharedPreferences.Editor e = remotePreffs.edit();

        e.putString(key, value);

        e.commit();
    }

    public static void saveString(Context ctx, int widgetId, String key, String value) {
        SharedPreferences sp = ctx.getSharedPreferences("action_widget", Context.MODE_PRIVATE);
        // Key and id are joined with no separator, and commit writes synchronously before
        // returning.
        sp.edit().putString(key + widgetId, value).commit();
    }


    public static String getString(Context ctx, int widgetId, String key, String defaultVal) {
        SharedPreferences sp = ctx.getSharedPreferences("action_widget", Context.MODE_PRIVATE);
        // Uses the same key-plus-id scheme as saveString, so a value is found only under the exact
        // key and widget id it was saved with.
        return sp.getString(key + widgetId, defaultVal);
    }


    public static void saveInt(Context ctx, int widgetId, String key, int value) {
        SharedPreferences sp = ctx.getSharedPreferences("action_widget", Context.MODE_PRIVATE);
        sp.edit().putInt(key + widgetId, value).commit();
    }


    public static int getInt(Context ctx, int widgetId, String key, int defaultVal) {
        SharedPreferences sp = ctx.getSharedPreferences("action_widget", Context.MODE_PRIVATE);
        // Ints share the file and key scheme with strings, so one key and widget id pair should be
        // used for only one type.
        return sp.getInt(key + widgetId, defaultVal);
    }
}
