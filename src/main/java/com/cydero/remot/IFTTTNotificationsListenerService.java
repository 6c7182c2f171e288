/*
 * Handles each notification posted on the device, first by running the function of a stored
 * notification task bound to the posting app, then by treating IFTTT notifications as text
 * commands. Tasks are re-read from preferences through TaskerService on every notification, so
 * edits take effect without restarting the service. The IFTTT path only runs when the
 * "ifttt_notification" preference is "true". The text goes to CommandParser and the notification
 * is then cancelled. onCreate must build the parser and the command manager before any
 * notification is handled.
 */
package com.cydero.remot;

import android.annotation.TargetApi;
import android.app.Notification;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import com.cydero.remot.chatheads.TaskerService;
import com.cydero.remot.controller.CommandParser;
import com.cydero.remot.helpers.CommandManager;
import com.cydero.remot.model.Globals;
import com.cydero.remot.model.Task;
import com.cydero.remot.wifi.util.Debug;

import java.util.ArrayList;

/**
 * Listener for system notifications. Runs tasks bound to notifications of an app, and looks for
 * IFTTT notifications, processes their text as a command and then cancels that notification.
 */
public class IFTTTNotificationsListenerService extends NotificationListenerService {
    ArrayList<Task> tasksList;
    CommandParser cmdParser;
    CommandManager commandManager;

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        tasksList = TaskerService.getAllTasksFromPreff(this);
        Debug.d("#NOTIFICATION FROM APP "+sbn.getPackageName());
        for (Task task : tasksList) {
            if (task.isDisabled() == true) continue;
            // The first enabled notification task whose package matches ends handling.
            if (task.getAction().equals("com.cydero.remot.tasks.notification")) {
                // The stored long must equal the int hash code of the package name, widened to
                // long, so a negative hash must be stored as the same negative value.
                if (task.getExtraLong() == sbn.getPackageName().hashCode()) {
                    commandManager.sendCode(task.getFunction());
                    return;
                }
            }
        }

        // Any other notification, or the option being off, lands in the else branch and stops the
        // service.
        if (isIFTTTNotifOn() && sbn.getPackageName().equals("com.ifttt.ifttt")) {
            Logger.d("NEW NOTIFICATION package " + sbn.getPackageName());

            final Notification currentNotif = sbn.getNotification();
            Bundle bd = currentNotif.extras;
            String title = bd.getString(Notification.EXTRA_TITLE);
            String temp = bd.getCharSequence(Notification.EXTRA_TEXT).toString();
            // For example "ANYMOTE - volume up" becomes " - volume up", then "volume up", and it
            // is parsed as "volume up".
            String text = temp.replace("ANYMOTE", "").replace(" - ", "");
            cmdParser.processCommand(text.toLowerCase());
            // Before Lollipop a notification is cancelled by package, tag and id; from Lollipop on
            // the single key from the notification is used.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                cancelNotification("com.ifttt.ifttt", sbn.getTag(), sbn.getId());
            } else {
                cancelNotification(sbn.getKey());
            }
        } else {
            stopSelf();
            return;
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        // Any Exception or Error thrown by the superclass is swallowed, so a removal never brings
        // the service down.
        try {
            super.onNotificationRemoved(sbn);
        } catch (Exception e) {
        } catch (Error e) {
        };
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onNotificationRemoved(StatusBarNotification sn, RankingMap rankingMap) {    //for above lolipop
        try {
            super.onNotificationRemoved(sn, rankingMap);
        } catch (Exception e) {
        } catch (Error e) {
        };
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // stopSelf does not return early, so the parser and manager below are still created.
        if (!isIFTTTNotifOn()) stopSelf();      //if option is turned off, stop service
        cmdParser = new CommandParser(this);
        commandManager =new CommandManager(this);
    }

    /**
     * Only the exact string "true" enables the option; a missing key defaults to "false".
     */
    boolean isIFTTTNotifOn() {      //returns true if iFTTT notifications are turned on in preferences
        return (getSharedPreferences(Globals.FAIRY_SHARED_PREFF, Context.MODE_PRIVATE).getString("ifttt_notification", "false").equals("true") ? true : false);
    }
}
