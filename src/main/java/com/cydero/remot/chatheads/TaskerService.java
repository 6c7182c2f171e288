/*
 * Runs automated remote-control tasks that are stored as JSON in a private SharedPreferences file,
 * each under the key "task_" plus the task id. Other components start the service with an action
 * string through the static notify and delegate helpers, or with a task id when a scheduled alarm
 * fires; onStartCommand reloads the task list and sends the commands of the matching tasks through
 * CommandManager. Timer tasks are moved to their next day, sunrise and sunset tasks get a new
 * alarm from SunriseSunsetCalculator, and air-gesture tasks fire from an AirMotionDetector
 * listener started in onCreate. A watchdog thread stops the service once more than 30 seconds pass
 * without a start command, using the shared lastCommand timestamp. Saving or removing a task
 * starts the service again with ACTION_REFRESH_TASKS, so the in-memory list follows the stored
 * one.
 */
package com.cydero.remot.chatheads;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

import com.cydero.remot.analytics.Analytics;
import com.cydero.remot.controller.AlarmUtils;
import com.cydero.remot.controller.ApiConnect;
import com.cydero.remot.controller.IntentUtils;
import com.cydero.remot.controller.LocationUtils;
import com.cydero.remot.controller.Utils;
import com.cydero.remot.helpers.CommandManager;
import com.cydero.remot.model.Globals;
import com.cydero.remot.model.Task;
import com.cydero.remot.pojo.Item;
import com.cydero.remot.wifi.OttoBus;
import com.cydero.remot.wifi.util.Debug;
import com.luckycatlabs.sunrisesunset.SunriseSunsetCalculator;
import com.luckycatlabs.sunrisesunset.dto.Location;
import com.ixsavo.airmotion.AirGestureListener;
import com.ixsavo.airmotion.AirMotionDetector;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.Set;

public class TaskerService extends Service{
    /**
     * Prefix shared by every action constant below; handleCodeSending strips it to build the
     * analytics label, and handleAirGestures matches its "air_gesture_" form to find gesture
     * tasks.
     */
    private static final String BASE_ACTION = "com.cydero.remot.tasks.";

    public static final String ACTION_TIMER = BASE_ACTION+"timer";
    public static final String ACTION_SUNRISE = BASE_ACTION+"sunrise";
    public static final String ACTION_SUNSET = BASE_ACTION+"sunset";
    public static final String ACTION_REFRESH_TASKS = BASE_ACTION+"refresh_tasks";

    public static final String ACTION_CALL = BASE_ACTION+"incoming_call";
    public static final String ACTION_CALL_OUT = BASE_ACTION+"outgoing_call";
    public static final String ACTION_CALL_ENDED = BASE_ACTION+"call_ended";
    public static final String ACTION_SMS= BASE_ACTION+"received_sms";
    public static final String ACTION_MISSEDCALL = BASE_ACTION+"missed_call";

    public static final String ACTION_NOTIF_APP = BASE_ACTION+"notification";
    public static final String ACTION_CONNECT_WIFI = BASE_ACTION+"wifi";
    public static final String ACTION_DISCONECT_WIFI = BASE_ACTION+"wifi_disconnect";

    public static final String ACTION_LAUNCHAPP = BASE_ACTION+"launch_app";
    public static final String ACTION_VOLUME_UP = BASE_ACTION+"volume_up";
    public static final String ACTION_VOLUME_DOWN = BASE_ACTION+"volume_down";
    public static final String ACTION_TOGGLE_CHATHEAD = BASE_ACTION+"toggle_chathead";
    public static final String ACTION_SEND_COMMAND = BASE_ACTION+"send_command";

    public static final String ACTION_AIRGESTURE_LEFT = BASE_ACTION+"air_gesture_left";
    public static final String ACTION_AIRGESTURE_RIGHT = BASE_ACTION+"air_gesture_right";
    public static final String ACTION_AIRGESTURE_UP = BASE_ACTION+"air_gesture_up";
    public static final String ACTION_AIRGESTURE_DOWN = BASE_ACTION+"air_gesture_down";

    public static final String ACTION_REFRESH_WIDGETS = BASE_ACTION+"refresh_widgets";


    /**
     * An intent carrying this extra is handled as a scheduled alarm firing, whatever its action
     * string.
     */
    public static final String EXTRA_TASK_ID = "extra_task_id";
    public static final String EXTRA_REMOTE_FUNCTION = "function";

    /**
     * Stays null when gestures are switched off, when no gesture task exists, or when construction
     * failed; onDestroy and handleAirGestures both check for null before stopping it.
     */
    AirMotionDetector airMotionDetector ;
    /**
     * Name of the task store; each entry is keyed "task_" plus the task id and holds the task
     * serialized by ApiConnect.mapper.
     */
    private static final String TASKS_PREFF = "REMOTE_TASKS_PREF";
    /**
     * Snapshot of the stored tasks, replaced on create, on every non-null start and on refresh;
     * the gesture listener reads whatever list this field holds at the moment a gesture arrives.
     */
    ArrayList<Task> tasks = new ArrayList<Task>();
    public TaskerService(){

    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not offered; the service is only used through startService.
        return null;
    }

    /**
     * Volatile because onStartCommand writes it on the main thread while the watchdog thread reads
     * it.
     */
    private volatile long lastCommand = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        // Tasks must be loaded before handleAirGestures runs, because it starts the detector only
        // if a gesture task is present in this list.
        tasks = getAllTasksFromPreff(TaskerService.this);
        handleAirGestures();
        lastCommand = System.currentTimeMillis();

        // stop the service after 30 seconds without any command
        new Thread(){

            @Override
            public void run() {
                boolean keepChecking = true;
                while (keepChecking){
                    try {
                        Thread.sleep(1000);
                    }catch (Exception e){

                    }
                    long currentTime = System.currentTimeMillis() ;

                    // Integer division truncates the gap to whole seconds, so 30999 ms gives 30
                    // and does not stop; with the one-second sleep the service stops roughly 31 to
                    // 32 seconds after the last command.
                    if (((currentTime - lastCommand)/1000) > 30){
                        //lets shut down :D
                        keepChecking = false;
                        // Stopping the service triggers onDestroy, which stops the detector;
                        // keepChecking is false so this thread then ends, and a later start
                        // creates a new instance with a new watchdog.
                        stopSelf();
                    }
                }
            }
        }.start();
    }

    @Override
    public void onDestroy() {
        if (airMotionDetector != null){
            airMotionDetector.stopListening();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Refreshed before anything else so the watchdog countdown restarts even when the intent
        // is null.
        lastCommand = System.currentTimeMillis();
        // The default start mode from the superclass is kept and returned unchanged at the end.
        int result = super.onStartCommand(intent, flags, startId);
        if (intent != null){
            // Reloaded on every start so tasks saved by other components are seen without waiting
            // for a refresh intent.
            tasks = getAllTasksFromPreff(TaskerService.this);

            // Concatenating with an empty string turns a null action into the text "null", which
            // matches none of the action constants.
            String action = "" + intent.getAction();

            Debug.d("#TaskerService", "action: " + action + ", has task id: " + intent.hasExtra(EXTRA_TASK_ID) + " has action: " + action);

            if (intent.hasExtra(EXTRA_TASK_ID)){
                //should be scheduled

                String taskId = intent.getStringExtra(EXTRA_TASK_ID);
                try{
                    // Read fresh from the store by id rather than from the tasks list; the helper
                    // returns null when the key is missing or the JSON cannot be parsed.
                    Task task = retrieveTaskFromPreff(this, taskId);
                    Debug.d("#TaskerService execute " + task.getName() + task.getHumanReadableCondition());
                    if (task != null){
                        // The command is sent on the calling thread before the timer is
                        // rescheduled; a disabled task sends nothing but still gets its next time
                        // computed below.
                        handleCodeSendingSync(task);

                        if (task.getAction().equals(ACTION_TIMER)){
                            //set task to execute again tomorrow
                            AlarmUtils.confirmScheduledAlarmReceival(task.getScheduleId());

                            // A one-shot timer task is disabled rather than removed, and is still
                            // saved below with its new time.
                            if (task.isDeleteAfterRun()){
                                task.setDisabled(true);
                            }

                            // next run must be at least 5 minutes from now
                            Date rightNow = new Date(System.currentTimeMillis() + 1000*60*5);
                            // extraLong holds the task's last scheduled time in milliseconds,
                            // which carries the time of day to keep.
                            Date newDate = new Date(task.getExtraLong());

                            Calendar c = Calendar.getInstance();
                            c.setTime(newDate);

                            // Advances in whole days, keeping the time of day, until the run is at
                            // least five minutes ahead; for example an alarm stored for 07:00 that
                            // fires at 07:00 compares against 07:05, so one day is added and the
                            // loop stops at 07:00 the next day.
                            while (c.getTime().before(rightNow)) {
                                c.add(Calendar.DAY_OF_YEAR, 1);
                            }

                            // The pattern gives the weekday, day of month, short month and 24-hour
                            // time in the default locale, shown as the task's subtitle.
                            SimpleDateFormat sd = new SimpleDateFormat("EEE, d MMM HH:mm");
                            Debug.d("TASK NEW  time" + c.getTime().toLocaleString().toUpperCase());
                            task.setConditionSubtitle(sd.format(c.getTime()));
                            task.setExtraLong(c.getTimeInMillis());
                            // Saving also posts the task on the bus and sends a refresh intent
                            // back to this service.
                            putTaskToPreff(this, task, "" + task.getId());

                        }
                    }
                }catch (Exception e){
                    // Any exception in this branch is only logged, so the timer is then neither
                    // sent nor rescheduled.
                    e.printStackTrace();
                }
            }else if (action.equals(ACTION_VOLUME_DOWN) || action.equals(ACTION_VOLUME_UP)){
                // Every task with this action is passed on; the disabled check happens inside
                // handleCodeSending.
                for (Task tsk : tasks){
                    if (tsk.getAction().equals(action)){
                        handleCodeSending(tsk);
                    }
                }
            } else if (action.equals(ACTION_SUNRISE) || action.equals(ACTION_SUNSET)){
                Debug.d("#TaskerService sunset");

                // After the loop this holds the last matching task in list order, and only that
                // task is handed to the alarm reset.
                Task task = null;
                for (Task tsk : tasks){
                    if (tsk.getAction().equals(action)){
                        Debug.d("#SUNSET 1");
                        handleCodeSending(tsk);
                        task = tsk;
                    }
                }
                if (task != null){
                    final Task reseterTask = task;
                    // The reset runs on its own thread so the location lookup and sun calculation
                    // stay off the thread that called onStartCommand.
                    new Thread(){
                        @Override
                        public void run() {
                            //then set alarm for it to execute again tomorrow
                            resetSunriseSunsetAlarm(reseterTask);
                        }
                    }.start();
                }
            } else if (action.equals(ACTION_CALL) || action.equals(ACTION_CALL_OUT) || action.equals(ACTION_CALL_ENDED) || action.equals(ACTION_MISSEDCALL)){
                // Same dispatch as the volume actions: all tasks whose action equals the call
                // event are sent.
                for (Task tsk : tasks){
                    if (tsk.getAction().equals(action)){
                        handleCodeSending(tsk);
                    }
                }
            } else if (action.equals(ACTION_REFRESH_TASKS)){
                tasks = getAllTasksFromPreff(TaskerService.this);
            } else if (action.equals(ACTION_SEND_COMMAND)){
                //send code
                if (intent.hasExtra(EXTRA_REMOTE_FUNCTION)){
                    try{
                        // A cast failure or a missing Item is caught below and only logged.
                        Item fct = (Item)intent.getSerializableExtra(EXTRA_REMOTE_FUNCTION);
                        sendCode(fct);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            } else if (action.equals(ACTION_TOGGLE_CHATHEAD)){
                try{
                    IntentUtils.toggleChatHead(this);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }else if (action.equals(ACTION_REFRESH_WIDGETS)){
                Utils.refreshWidgets(this);
            }
        }

        return result;
    }


    /**
     * Computes tomorrow's official sunrise or sunset for the location stored in the task's
     * extraString, replaces the task's alarm with one at that time and saves the new schedule id.
     */
    private void resetSunriseSunsetAlarm(Task task){
        LocationUtils loc = new LocationUtils();
        // The returned object supplies the latitude, longitude and timezone used to build the
        // calculator.
        LocationUtils.LocationTimezone timeZone =   loc.getLocationForSun(task.getExtraString());

        Location location = new Location(timeZone.lat, timeZone.lon);
        SunriseSunsetCalculator calculator = new SunriseSunsetCalculator(location, timeZone.timezone);

        // Called after today's event has fired, so the next occurrence is looked up for the
        // current date plus one day.
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_YEAR, 1);
        // Both times are computed; only the one matching the task's action is used.
        Calendar officialCalSunset = calculator.getOfficialSunsetCalendarForDate(tomorrow);
        Calendar officialCalSunrise = calculator.getOfficialSunriseCalendarForDate(tomorrow);

        try{
            // The task's existing alarm is cancelled before the new one is set; an exception here
            // skips the new alarm and the save.
            AlarmUtils.cancelScheduledAlarm(task);

            // Stays empty if the action is neither sunrise nor sunset, and that empty id is then
            // saved.
            String scheduleId = "";
            if (task.getAction().equals(TaskerService.ACTION_SUNRISE)){
                scheduleId = AlarmUtils.setAlarmForTask(officialCalSunrise, task);
            }
            if (task.getAction().equals(TaskerService.ACTION_SUNSET)){
                scheduleId = AlarmUtils.setAlarmForTask(officialCalSunset, task);
            }

            task.setScheduleId(scheduleId);
            // Stores the new schedule id so the next firing can be confirmed or cancelled by id,
            // and triggers a task refresh.
            putTaskToPreff(this, task, "" + task.getId());
        }catch (Exception e){
            e.printStackTrace();
        }
    }


    /**
     * Lets any component send an Item by starting this service; the Item travels as a serializable
     * extra and ends in sendCode through the ACTION_SEND_COMMAND branch.
     */
    public static void delegateSendCode(Context ctx, Item fct){
        Intent intent = new Intent(ctx, TaskerService.class);
        intent.setAction(ACTION_SEND_COMMAND);
        intent.putExtra(EXTRA_REMOTE_FUNCTION, fct);
        ctx.startService(intent);
    }

    /**
     * Event path for volume, call, sunrise, sunset and gesture tasks: logs an analytics event,
     * starts an asynchronous send, and deletes one-shot tasks.
     */
    private void handleCodeSending(Task task) {

        Item fct = task.getFunction();
        if (!task.isDisabled()){
            try{
                // Example: "com.cydero.remot.tasks.volume_up" becomes "volume_up".
                String taskType = task.getAction().replace("com.cydero.remot.tasks.", "");
                // Analytics failures are swallowed so they never prevent the command from being
                // sent.
                Analytics.sendAppEvent("automated_task", taskType, "command", fct, fct, fct, fct);
            }catch (Exception e){
            }
            sendCode(fct);

            // The task is removed right after the send thread is started, not after the send
            // completes.
            if (task.isDeleteAfterRun()){
                removeTaskFromPref(this, "" + task.getId());
            }

        }
    }

    /**
     * Alarm path: the send finishes before returning, with no analytics event and no removal,
     * since the timer branch handles one-shot tasks by disabling them.
     */
    private void handleCodeSendingSync(Task task) {
        Debug.d("#TASK HANDLE CODE SENDING -> is Disabled?  " + task.isDisabled() + " " + task.getName());

        Item fct = task.getFunction();
        if (!task.isDisabled()){
            sendCodeSync(fct);
        }
    }


    /**
     * Makes a running or new instance reload its task list through the ACTION_REFRESH_TASKS
     * branch.
     */
    public static void notifyTasksChanged(Context ctx){
        Intent intent = new Intent(ctx, TaskerService.class);
        intent.setAction(ACTION_REFRESH_TASKS);
        ctx.startService(intent);
    }

    public static void notifyVolumeUp(Context ctx){
        Intent intent = new Intent(ctx, TaskerService.class);
        intent.setAction(ACTION_VOLUME_UP);
        ctx.startService(intent);
    }
    public static void notifyVolumeDown(Context ctx){
        Intent intent = new Intent(ctx, TaskerService.class);
        intent.setAction(ACTION_VOLUME_DOWN);
        ctx.startService(intent);
    }

    /**
     * The action should be one of the call constants, since only those reach the call branch of
     * onStartCommand.
     */
    public static void notifyPhoneCall(Context ctx, String action){
        Intent intent = new Intent(ctx, TaskerService.class);
        intent.setAction(action);
        ctx.startService(intent);
    }

    /**
     * The command is sent on a new thread (CommandManager sends its analytics event). Errors are
     * only logged.
     */
    private void sendCode(final Item fct){

        // A new CommandManager is built on the calling thread for each send; only the send itself
        // runs on the new thread.
        final CommandManager commandManager = new CommandManager(this);

        //do on new thread
        new Thread(){
            @Override
            public void run() {
                try{
                    commandManager.sendCode(fct);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Blocks until CommandManager.sendCode returns; failures are logged and not passed to the
     * caller.
     */
    private void sendCodeSync(final Item fct){
        final CommandManager commandManager = new CommandManager(this);

        try{
            commandManager.sendCode(fct);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Returns null when the key is absent, the stored string is empty, or parsing fails.
     */
    public static Task retrieveTaskFromPreff(Context ctx, String id){
        SharedPreferences remotePreffs =  ctx.getSharedPreferences(TASKS_PREFF, MODE_PRIVATE);
        String json = remotePreffs.getString("task_" + id, "");

        // The empty default stands for an absent key, so no parse is tried for it.
        if (json.length() > 0){
            try{
                Task task = ApiConnect.mapper.readValue(json, Task.class);
                if (task != null){
                    return task;
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        return null;
    }

    public static ArrayList<Task> getAllTasksFromPreff(Context ctx){
        SharedPreferences remotePreffs =  ctx.getSharedPreferences(TASKS_PREFF, MODE_PRIVATE);
        // Every value in this file is read as a task JSON string.
        Map<String, String> all = (Map<String, String>)remotePreffs.getAll();
        Set<String> keys = all.keySet();

        ArrayList<Task> tasks = new ArrayList<Task>();
        for (String key : keys ){
            String val = all.get(key);

            try{

                Task tsk =  ApiConnect.mapper.readValue(val, Task.class);
                // Entries that fail to parse are logged and skipped, and parsed tasks without a
                // name are dropped; the order follows the map's key set, not the task ids.
                if (tsk != null && tsk.getName() != null){
                    tasks.add(tsk);
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        return tasks;
    }

    /**
     * The storage key comes from the id argument, not from the task; callers in this class pass
     * the task's own id.
     */
    public static void putTaskToPreff(Context ctx, Task task, String id){
        String json = null;
        try{
            json =  ApiConnect.mapper.writeValueAsString(task);
        }catch (Exception e){
            e.printStackTrace();
        }

        SharedPreferences remotePreffs =  ctx.getSharedPreferences(TASKS_PREFF, MODE_PRIVATE);
        SharedPreferences.Editor e = remotePreffs.edit();

        // If serialization failed nothing is written, yet the commit, the bus post and the refresh
        // still happen.
        if (json != null){
            Debug.d("saving task", "name: " + task.getName() + ", id: " + id);
            e.putString("task_" + id, json);

        }
        // commit writes synchronously, so the refresh intent sent below reads the saved value.
        e.commit();

        // Listeners on the bus receive the saved task object right after it is stored.
        OttoBus.post(task);

        notifyTasksChanged(ctx);
    }

    public static void removeTaskFromPref(Context ctx, String id){
        SharedPreferences remotePreffs =  ctx.getSharedPreferences(TASKS_PREFF, MODE_PRIVATE);
        SharedPreferences.Editor e = remotePreffs.edit();
        // Removing a missing key is harmless; the refresh intent is still sent.
        e.remove("task_" + id).commit();

        notifyTasksChanged(ctx);
    }

    /**
     * Reads from the general settings file named by Globals.FAIRY_SHARED_PREFF, not from the task
     * store.
     */
    public String retrieveStringFromPreff(String key, String retour){
        SharedPreferences remotePreffs =  getSharedPreferences(Globals.FAIRY_SHARED_PREFF, MODE_PRIVATE);

        return remotePreffs.getString(key, retour);
    }

    /**
     * Starts or stops gesture listening from the "air_gestures" setting and the current task list;
     * returns true only when a detector already exists or has just started listening.
     */
    private boolean handleAirGestures() {
        // The default is "true", so gestures are off only when the setting holds some other value.
        if (!retrieveStringFromPreff("air_gestures", "true").equals("true")){
            if (airMotionDetector != null){
                airMotionDetector.stopListening();
            }
            airMotionDetector = null;
            return false;
        }else{
            if (airMotionDetector == null){
                boolean hasTasks = false;
                for (Task tsk : tasks){
                    // The prefix covers all four gesture actions, so one gesture task of any
                    // direction is enough to start listening.
                    if (tsk.getAction().startsWith("com.cydero.remot.tasks.air_gesture_")){
                        hasTasks = true;
                        break;
                    }
                }
                if (hasTasks){
                    try{
                        // A construction failure is swallowed and leaves the detector null, which
                        // falls through to return false.
                        airMotionDetector = new AirMotionDetector(this);
                    }catch (Exception rre){
                    }
                    // On a device without air motion support the detector stays assigned but never
                    // listens, and the method returns false at the end.
                    if (airMotionDetector != null && airMotionDetector.isAirMotionSupported()) {
                        airMotionDetector.startListening(new AirGestureListener() {
                            @Override
                            public void onGestureDetected(int direction) {

                                // detector direction codes map to the tasks' gesture actions
                                switch (direction){
                                    // Each case sends every task whose action matches the
                                    // direction, using the tasks field as it stands when the
                                    // gesture arrives, so reloads after onCreate are picked up.
                                    case AirMotionDetector.LEFT_TO_RIGHT:{
                                        for (Task tsk : tasks){
                                            if (tsk.getAction().equals(ACTION_AIRGESTURE_RIGHT)){
                                                handleCodeSending(tsk);
                                            }
                                        }
                                        break;
                                    }
                                    case AirMotionDetector.RIGHT_TO_LEFT:{
                                        for (Task tsk : tasks){
                                            if (tsk.getAction().equals(ACTION_AIRGESTURE_LEFT)){
                                                handleCodeSending(tsk);
                                            }
                                        }
                                        break;
                                    }
                                    case AirMotionDetector.UP_TO_DOWN:{
                                        for (Task tsk : tasks){
                                            if (tsk.getAction().equals(ACTION_AIRGESTURE_DOWN)){
                                                handleCodeSending(tsk);
                                            }
                                        }
                                        break;
                                    }
                                    case AirMotionDetector.DOWN_TO_UP:{
                                        for (Task tsk : tasks){
                                            if (tsk.getAction().equals(ACTION_AIRGESTURE_UP)){
                                                handleCodeSending(tsk);
                                            }
                                        }
                                        break;
                                    }
                                }
                            }
                        });
                        return true;
                    }
                }else{
                    return false;
                }
            }else{
                return true;
            }
        }
        // Reached when the detector could not be created or air motion is not supported.
        return false;
    }
}
