/*
 * Schedules and cancels the alarms that run tasks. On Android M and later, scheduling asks a
 * server endpoint to fire after a delay in minutes and stores the task in preferences; on earlier
 * versions it sets a local AlarmManager alarm that repeats daily and starts TaskerService. Sunrise
 * and sunset tasks are keyed by their action string, and every other task by its id. Both public
 * cancel methods first cancel the local PendingIntent and then call the server's cancel endpoint
 * with the task's stored schedule id. setNewScheduleForTask runs these steps on a worker thread:
 * it moves the task's stored time past now, cancels the old schedule, creates a new one, records
 * the new id, posts the task on the bus and persists it.
 */
package com.cydero.remot.controller;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.cydero.remot.ApplicationContext;
import com.cydero.remot.chatheads.TaskerService;
import com.cydero.remot.model.Globals;
import com.cydero.remot.model.Task;
import com.cydero.remot.wifi.OttoBus;
import com.cydero.remot.wifi.util.Debug;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

public class AlarmUtils {

    /**
     * Mutates the caller's Calendar when it is moved forward. Returns the server's schedule id on
     * M and later, "-1" when the server's status is not "ok", and "" on older versions, where no
     * server call is made. On M and later, network and JSON errors propagate to the caller.
     */
    public static String setAlarmForTask(Calendar time, Task task) throws Exception {
        String scheduleId="";
        // A time already past is moved one day ahead. Otherwise the server would get a negative
        // delay, and the first local repeat would fire at once.
        if (time.before(Calendar.getInstance())) {
            time.add(Calendar.DATE, 1);
        }
        if(Build.VERSION.SDK_INT >=Build.VERSION_CODES.M) {
            Debug.d("#ALARM SET", time.getTime() + " for task " + task.getAction());
            Date now = new Date(System.currentTimeMillis());
            Calendar nowObj = Calendar.getInstance();
            nowObj.setTime(new Date());

            // Whole minutes until the alarm, truncated toward zero. For example, 90 s ahead gives
            // 1.
            long min = (time.getTime().getTime() - now.getTime()) / (60 * 1000);
            // Sunrise and sunset schedules send the action name and are always repeating. Other
            // tasks send their id, and their delete-after-run flag chooses between runonce and
            // repeating.
            if (task.getAction().equals("com.cydero.remot.tasks.sunrise") || task.getAction().equals("com.cydero.remot.tasks.sunset")) {
                scheduleId = AlarmUtils.createScheduleForAction((int) min, false, task.getAction());
            } else {
                scheduleId = AlarmUtils.createScheduleOnServer((int) min, task.isDeleteAfterRun(), task);
            }
            // Stores the task under the string form of its id so it can be found again by that
            // key.
            TaskerService.putTaskToPreff(ApplicationContext.getAppContext(),task,""+task.getId());
        }else{
            Debug.d("#ALARM SET", time.getTime() + " for task " + task.getName());
            AlarmManager am = (AlarmManager) ApplicationContext.getAppContext().getSystemService(Context.ALARM_SERVICE);
            Intent i = new Intent(ApplicationContext.getAppContext(), TaskerService.class);
            if(task.getAction().equals("com.cydero.remot.tasks.sunrise") || task.getAction().equals("com.cydero.remot.tasks.sunset")){
                i.setAction(task.getAction());
                i.setData(Uri.parse("file://" + task.getAction()));
            }else {
                i.putExtra("extra_task_id", "" + task.getId());
                i.setData(Uri.parse("file://" + task.getId()));
            }

            PendingIntent pi = PendingIntent.getService(ApplicationContext.getAppContext(), 0, i, 0);

            // Repeats every 24 * 60 * 60 * 1000 = 86,400,000 ms, starting at the given wall-clock
            // time, and wakes the device.
            am.setRepeating(AlarmManager.RTC_WAKEUP, time.getTime().getTime(), 24 * 60 * 60 * 1000,
                    pi);
        }


        return scheduleId;

    }

    /**
     * Sends a GET with the device udid and the schedule id on a new thread. The reply is only
     * logged, and any exception is printed and dropped.
     */
    public static void confirmScheduledAlarmReceival(final String scheduleId) {
        Thread t = new Thread() {
            public void run() {
                try {
                    String url = Globals.SCHEDULE_CONFIRM_RECEIPT + "?udid=" + URLEncoder.encode(ApplicationContext.getUDID()) + "&id=" + scheduleId;
                    URL mURL = new URL(url);

                    URLConnection urlConnection = mURL.openConnection();
                    Debug.d("#ALARM CONFIRMATION RECEIVED " + HttpConnection.convertStreamToString(urlConnection.getInputStream()));

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };


        t.start();
    }

    private static void cancelAlarmForTaskId(Task task) {
        Debug.d("#ALARM Cancel for OS < M" + task.getName());
        AlarmManager am = (AlarmManager) ApplicationContext.getAppContext().getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(ApplicationContext.getAppContext(), TaskerService.class);
        i.putExtra("extra_task_id", "" + task.getId());
        i.setData(Uri.parse("file://" + task.getId()));

        PendingIntent pi = PendingIntent.getService(ApplicationContext.getAppContext(), 0, i, 0);
        am.cancel(pi);

    }

    /**
     * Does the same as cancelScheduledAlarm, but on its own thread, so it can be called from the
     * UI thread.
     */
    public static void cancelScheduledAlarmAsync(final Task task) {
        Thread t = new Thread() {
            public void run() {
                AlarmUtils.cancelAlarmForTaskId(task);
                try {
                    String url = Globals.SCHEDULE_CANCEL_ALARM + "?udid=" + URLEncoder.encode(ApplicationContext.getUDID())  + "&id=" + task.getScheduleId();
                    URL mURL = new URL(url);

                    URLConnection urlConnection = mURL.openConnection();
                    Debug.d("#ALARM CANCEL RESP for " + task.getScheduleId() + " " + HttpConnection.convertStreamToString(urlConnection.getInputStream()));

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };


        t.start();
    }

    /**
     * Does its network call on the calling thread, so it must not run on the Android main thread.
     * setNewScheduleForTask calls it from its worker thread.
     */
    public static void cancelScheduledAlarm( final Task task) {
        AlarmUtils.cancelAlarmForTaskId(task);
        try {
            // Uses whatever schedule id the task currently holds; setNewScheduleForTask replaces
            // that id only after this cancel has finished.
            String url = Globals.SCHEDULE_CANCEL_ALARM + "?udid=" + URLEncoder.encode(ApplicationContext.getUDID()) + "&id=" + task.getScheduleId();
            URL mURL = new URL(url);

            URLConnection urlConnection = mURL.openConnection();
            Debug.d("#ALARM CANCEL RESP for " + task.getScheduleId() + " " + HttpConnection.convertStreamToString(urlConnection.getInputStream()));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a GET that carries the delay, the run type and a URL-encoded JSON payload. For task id
     * 7 the payload is {"action":"schedule","task_id":"7"} before it is encoded. A reply that is
     * not JSON, or that lacks status or schedule_id, throws.
     */
    public static String createScheduleOnServer(int delayMinutes, boolean shouldRunOnce, Task task) throws Exception {
        String run = shouldRunOnce ? "runonce" : "repeating";
        String payload = "{\"action\":\"schedule\",\"task_id\":\"%s\"}";
        String url = Globals.SCHEDULE_ALARM_GCM + "?udid=" + URLEncoder.encode(ApplicationContext.getUDID()) + "&start_delay_minutes=" + delayMinutes + "&run_type=" + run + "&payload=" + URLEncoder.encode(String.format(payload, task.getId()));
        Debug.d("#ALARM CREATE SCHEDULE " + url);
        URL mURL = new URL(url);

        URLConnection urlConnection = mURL.openConnection();
        InputStream in = new BufferedInputStream(urlConnection.getInputStream());
        JSONObject resp = new JSONObject(HttpConnectionUtils.convertStreamToString(in));
        Debug.d("#ALARM RESPONSE FOR CREATE SCHEDULE " + resp.toString());
        // A reply of {"status":"ok","schedule_id":42} yields "42"; any other status yields "-1".
        return resp.getString("status").equals("ok") ? "" + resp.getInt("schedule_id") : "-1";
    }

    /**
     * Does the same as createScheduleOnServer, except the payload names a custom action in place
     * of a task id; for example, the sunrise action string is placed in task_action.
     */
    public static String createScheduleForAction(int delayMinutes, boolean shouldRunOnce, String action) throws Exception {
        String run = shouldRunOnce ? "runonce" : "repeating";
        String payload = "{\"action\":\"custom\",\"task_action\":\"%s\"}";
        String url = Globals.SCHEDULE_ALARM_GCM + "?udid=" + URLEncoder.encode(ApplicationContext.getUDID()) + "&start_delay_minutes=" + delayMinutes + "&run_type=" + run + "&payload=" + URLEncoder.encode(String.format(payload, action));
        Debug.d("#ALARM CREATE SCHEDULE " + url);
        URL mURL = new URL(url);

        URLConnection urlConnection = mURL.openConnection();
        InputStream in = new BufferedInputStream(urlConnection.getInputStream());
        JSONObject resp = new JSONObject(HttpConnectionUtils.convertStreamToString(in));
        Debug.d("#ALARM RESPONSE FOR CREATE SCHEDULE " + resp.toString());
        return resp.getString("status").equals("ok") ? "" + resp.getInt("schedule_id") : "-1";
    }

    public static void setNewScheduleForTask(final Task task){
        Thread t = new Thread(){
            @Override
            public void run() {
                // Only enabled sunrise, sunset and timer tasks are rescheduled; any other task is
                // left untouched, and nothing is persisted for it.
                if(!task.isDisabled()
                        && (task.getAction().equals("com.cydero.remot.tasks.sunrise")
                        || task.getAction().equals("com.cydero.remot.tasks.sunset")
                        || task.getAction().equals("com.cydero.remot.tasks.timer")
                        )){
                    try {
                        Date rightNow = new Date();
                        // The task's extra long value is read as a time in epoch milliseconds.
                        Date d = new Date(task.getExtraLong());
                        Calendar c = Calendar.getInstance();
                        c.setTime(d);
                        // Adds whole days until the time is no longer before now. For example, a
                        // time 3 days and 2 hours in the past gets 4 days added and ends up 22
                        // hours ahead, keeping its time of day.
                        while (c.getTime().before(rightNow)) {
                            c.add(Calendar.DAY_OF_YEAR, 1);
                        }

                        task.setExtraLong(c.getTime().getTime());
                        // Cancels the previous local alarm and server schedule before the new one
                        // is created.
                        AlarmUtils.cancelScheduledAlarm(task);
                        String scheduleId = AlarmUtils.setAlarmForTask(c, task);
                        // An empty id (from the pre-M path) keeps the previous id; "-1" from a
                        // failed server reply is stored as the id.
                        if(!scheduleId.equals("")) {
                            task.setScheduleId(scheduleId);
                            Debug.d("#ALARM NEW SCHEDULE ID " + scheduleId);
                        }
                        // Posting happens only when no step above threw an exception.
                        OttoBus.post(task);
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                    // Runs even after a failure, so the forwarded time is saved either way. On M
                    // and later it also saves the new schedule id, which setAlarmForTask's own
                    // earlier save did not yet hold.
                    TaskerService.putTaskToPreff(ApplicationContext.getAppContext(),task,""+task.getId());
                }

            }
        };
        t.start();
    }

}
