/*
 * Receives push messages, parses their "message" field as JSON and acts on its "action" value. The
 * actions show a system notification, run a spoken command through CommandParser, start
 * TaskerService with a task id or an intent action, broadcast that Alexa pairing finished, or send
 * a batch of stored remote commands. Every action is first reported to Analytics. Parsing and
 * sending run on the delivering thread, while toasts and history entries are posted to handlers.
 * Any error is caught and printed rather than passed on.
 */
package com.cydero.remot.gcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.gcm.GcmListenerService;
import com.cydero.remot.ApplicationContext;
import com.cydero.remot.R;
import com.cydero.remot.StartActivity;
import com.cydero.remot.analytics.Analytics;
import com.cydero.remot.chatheads.TaskerService;
import com.cydero.remot.controller.AlexaUtils;
import com.cydero.remot.controller.CommandParser;
import com.cydero.remot.controller.RemoteManager;
import com.cydero.remot.helpers.CommandManager;
import com.cydero.remot.pojo.Item;
import com.cydero.remot.pojo.Remote;
import com.cydero.remot.wifi.util.Debug;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyGcmListenerService extends GcmListenerService {

    final String TAG = "#GCM";

    @Override
    public void onMessageReceived(String from, Bundle data) {

        String message = data.getString("message");

        Debug.d(TAG, "From: " + from);
        Debug.d(TAG, "Message: " + message);

        // Any exception from parsing or acting on the payload, such as a missing required key,
        // stops handling of this message and is only printed, so later messages are still handled.
        try {
            parseMessage(message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Both helpers are created on first use and then reused by later messages to this service
     * instance.
     */
    private CommandParser cmdParser;
    private CommandManager cmdManager;

    /**
     * The action is trimmed and lowercased, then checked against each known name. An action that
     * matches none, e.g. "ping", is only reported to Analytics. Keys are read with getString, so a
     * missing one throws and skips the rest.
     */
    private void parseMessage(String data) throws Exception {
        JSONObject jsonObject = new JSONObject(data);

        Debug.d("#GCM message for task " + jsonObject.toString());

        String action = jsonObject.getString("action").trim().toLowerCase();

        // Sent before dispatch, so unknown actions are counted too.
        Analytics.sendUserEvent("app_event", "push", action, data, "", "", "");

        if (action.equals("notification")) {

            String title = jsonObject.getString("title");
            String message = jsonObject.getString("message");
            // "url" is required here even though showNotification accepts null, so a payload
            // without it shows no notification.
            String url = jsonObject.getString("url");

            showNotification(title, message, url);

        }

        if (action.equals("voice")) {
            // A voice message also marks Alexa as paired and resyncs before the command is parsed.
            AlexaUtils.markAlexaPaired();
            AlexaUtils.clearAndSync();

            String message = jsonObject.getString("message");
            String remote = null;
            // "remote" is optional; without it processCommand gets a null target remote.
            if (jsonObject.has("remote")) {
                remote = jsonObject.getString("remote") ;
            }

            parseVoiceMessage(message,remote);
        }

        if (action.equals("schedule")) {
            String taskId = jsonObject.getString("task_id").trim().toLowerCase();

            Debug.d("#GCM SCHEDULE TASK ID " + taskId);

            Intent i = new Intent(ApplicationContext.getAppContext(),
                    TaskerService.class);
            i.putExtra("extra_task_id", taskId);
            startService(i);
        }

        if (action.equals("custom")) {
            String taskAction = jsonObject.getString("task_action").trim().toLowerCase();

            Debug.d("#GCM SCHEDULE TASK ACTION " + taskAction);

            Intent i = new Intent(ApplicationContext.getAppContext(),
                    TaskerService.class);
            // The task action travels as the Intent's action, not as an extra.
            i.setAction(taskAction);
            startService(i);
        }

        if (action.equals("alexa_pairing")) {
            AlexaUtils.markAlexaPaired();

            Intent intent = new Intent();
            // Receivers listen for this action string; pairing is marked before the broadcast and
            // clearAndSync runs after it.
            intent.setAction("com.cydero.remot.amazonecho.pair_complete");
            sendBroadcast(intent);

            AlexaUtils.clearAndSync();
        }

        if (action.equals("commands")) {

            // Each element holds a command id under "c" and a remote id under "r".
            JSONArray arr = jsonObject.getJSONArray("commands");
            final int count = arr.length();
            if (cmdManager==null) {
                this.cmdManager = new CommandManager(this);
            }

            // After each entry the loop sleeps 450 ms, so three entries take at least 1350 ms plus
            // send time.
            for (int i=0;i<count;i++) {
                JSONObject obj = arr.getJSONObject(i);
                // An exception for one entry is printed and the loop moves to the next entry.
                try {
                    String commandId = obj.getString("c");
                    final Remote rem = RemoteManager.getRemoteById(obj.getString("r"));
                    final Item itm = rem.getItem(commandId);

                    // Sends synchronously with the item's repeat count, so the toast is queued
                    // only after the send returns.
                    cmdManager.sendCodeSync(itm, itm.getRepeat_count());

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            String name = itm.getFunction();
                            // Names beginning with "<" are replaced by the item's original
                            // function name for display.
                            if (name.startsWith("<")) {  name = itm.getOriginal_function_name(); }

                            String historyCmd = "<big>";
                            if (rem.getKind().equals("macros"))  {
                                Toast.makeText(MyGcmListenerService.this, "Macro ["+name+"] sent.", Toast.LENGTH_LONG).show();

                                historyCmd += "Macro <font color=\"#00CC00\">"+name+"</font>";
                            }else {
                                Toast.makeText(MyGcmListenerService.this, "Command ["+name+"] sent on your ["+rem.getName()+"] remote.", Toast.LENGTH_LONG).show();

                                historyCmd += "Command <font color=\""+"#00CC00"+"\">"+name+"</font> on your <font color=\""+"#00CC00"+"\">"+rem.getName()+"</font> remote";
                            }

                            SimpleDateFormat timeFormat = new SimpleDateFormat("h:mm a");
                            SimpleDateFormat dateFormat = new SimpleDateFormat("MMMMM dd, yyyy");
                            // Yields HTML like "<big>Macro <font
                            // color=\"#00CC00\">Power</font></big><br><b>Sent at 9:05 PM on
                            // …</b>".
                            historyCmd += "</big><br><b>Sent at " + timeFormat.format(new Date())+ " on "+dateFormat.format(new Date())+"</b>";

                            AlexaUtils.addCommandToHistory(MyGcmListenerService.this, historyCmd);
                        }
                    });

                    // sleep....
                    Thread.sleep(450);
                }catch ( Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Delegates with no target remote.
     */
    private void parseVoiceMessage(String message) {
        parseVoiceMessage(message,null);
    }

    /**
     * Bound to the looper of the thread that constructs the service; the history runnables run
     * there.
     */
    Handler handler = new Handler();

    private void parseVoiceMessage(final String message, final String remote) {



        if (cmdParser==null) {
            cmdParser = new CommandParser(MyGcmListenerService.this);
        }

        try{

            // The toast is posted to the main looper because this method runs on the delivering
            // thread.
            Handler h = new Handler(Looper.getMainLooper());
            h.post(new Runnable() {
                @Override
                public void run() {

                    if (remote==null){
                        Toast.makeText(MyGcmListenerService.this, "Received voice command: \"" + message + "\"", Toast.LENGTH_SHORT).show();
                    }else {
                        Toast.makeText(MyGcmListenerService.this, "Received voice command: \"" + message + "\" for remote \""+remote+"\"", Toast.LENGTH_SHORT).show();
                    }
                }
            });

        }catch (Exception ex) {
            ex.printStackTrace();
        }

        // Runs on the calling thread, so it may finish before or after the toast appears.
        cmdParser.processCommand(message, remote);

        try {
            // Logs the parser's last command; any exception, e.g. when nothing was parsed, is
            // ignored.
            Log.w("last command", CommandParser.lastCommand.getFunction() + " from remote " + CommandParser.lastRemote.getName());
        } catch (Exception ex) {

        }
    }

    private void showNotification(String title, String message, String showUrl) {

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.app_icon_free)
                        .setAutoCancel(true)
                        .setContentTitle(title)
                        .setContentText(message);

        Intent resultIntent = new Intent(this, StartActivity.class);

        // The "http" prefix check also accepts https; any other value keeps the StartActivity
        // intent. The URL is trimmed but not lowercased when parsed.
        if (showUrl != null) if (showUrl.trim().toLowerCase().startsWith("http")) {
            resultIntent = new Intent(Intent.ACTION_VIEW);
            resultIntent.setData(Uri.parse(showUrl.trim()));
        }

        // Request code 0 with FLAG_UPDATE_CURRENT reuses and updates a matching pending intent
        // rather than creating a new one.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(resultPendingIntent);
        NotificationManager mNotifyMgr =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        Random rand = new Random();
        // A random id keeps a new notification from replacing an earlier one unless the ids
        // collide.
        int randomNum = rand.nextInt();
        mNotifyMgr.notify(randomNum, mBuilder.build());
    }

}
