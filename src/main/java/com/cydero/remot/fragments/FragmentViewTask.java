/*
 * Screen for editing one automation task, which pairs a trigger (an action string chosen from a
 * grid of preset trigger tiles) with a command (an Item stored as the task's function).
 * onCreateView reads the task from the intent, builds the fixed list of candidate triggers, lays
 * them out as tiles, shows the current command, and starts a background thread that works out
 * today's sunrise and sunset. Tapping a tile sets the task's action and opens a follow-up step: a
 * time popup, an app picker, or the Wi-Fi list; sun tiles instead use the stored sun times. Picker
 * results come back through onActivityResult, which fills the task's extra string or long and
 * rebuilds the tiles. Saving needs both a function and a non-empty action; time-based triggers get
 * an alarm scheduled on a worker thread before the task is stored and the activity finishes.
 */
package com.cydero.remot.fragments;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.StateListDrawable;
import android.net.wifi.WifiConfiguration;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.cydero.remot.ApplicationContext;
import com.cydero.remot.AppsListActivity;
import com.cydero.remot.BaseActivity;
import com.cydero.remot.R;
import com.cydero.remot.ViewTask;
import com.cydero.remot.WifiListActivity;
import com.cydero.remot.analytics.Analytics;
import com.cydero.remot.chatheads.TaskerService;
import com.cydero.remot.controller.AlarmUtils;
import com.cydero.remot.controller.IconImageGetter;
import com.cydero.remot.controller.LocationUtils;
import com.cydero.remot.controller.Utils;
import com.cydero.remot.helpers.PopupsHelper;
import com.cydero.remot.model.ConfirmPopupInterface;
import com.cydero.remot.model.Globals;
import com.cydero.remot.model.IDialogComm;
import com.cydero.remot.model.Task;
import com.cydero.remot.pojo.Item;
import com.cydero.remot.tasker.VoiceCommandsService;
import com.cydero.remot.ui.AppIcons;
import com.cydero.remot.ui.PopupBuilder;
import com.cydero.remot.ui.material.ImageUtils;
import com.cydero.remot.ui.material.MaterialDrawable;
import com.cydero.remot.wifi.util.Debug;
import com.luckycatlabs.sunrisesunset.SunriseSunsetCalculator;
import com.luckycatlabs.sunrisesunset.dto.Location;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Also acts as the click listener for every trigger tile and for the host activity's action-bar
 * button. Tiles are told apart by the Integer tag holding their index into possibleTasks.
 */
public class FragmentViewTask extends BaseFragment implements View.OnClickListener {

    /**
     * The task being edited. It is deserialized from the "task" intent extra, changed in place by
     * every picker and popup, and written out by saveTask.
     */
    Task task;

    TextView ifCommand;
    LinearLayout parent;
    LinearLayout functionExecute;
    TextView actionTitle, actionSubtitle;

    /**
     * Request code for the Wi-Fi list screen. onActivityResult also uses it to clear the trigger
     * when that screen is cancelled.
     */
    public static int CHOOSE_WIFI_REQ = 111;
    /**
     * Compared against the result code, not the request code, in onActivityResult to recognise a
     * Wi-Fi pick.
     */
    public static int CHOOSE_WIFI_RES = 112;
    /**
     * Labels of the sunset and sunrise tiles, captured in createActionView so the sun thread can
     * write times into them. They are null until the grid is first built and are replaced on every
     * rebuild.
     */
    TextView sunsetText;
    TextView sunriseText;
    Calendar timeTask;
    /**
     * Runs after a successful save, just before the activity finishes. For timer and sun triggers
     * it runs on the save worker thread, not the thread that called saveTask.
     */
    Runnable taskSavedListener;
    TextView divider1Txt;
    TextView divider2Txt;
    LinearLayout actionsLayout;
    /**
     * Written by the sun thread before locationTimezone is set. onClick reads them only after
     * seeing locationTimezone non-null.
     */
    Calendar officialCalSunrise;
    Calendar officialCalSunset;
    /**
     * Volatile and written last by the sun thread, so a reader that sees it non-null also sees the
     * calendars and strings written before it. Null means the location lookup has not finished or
     * found nothing.
     */
    volatile LocationUtils.LocationTimezone locationTimezone;
    /**
     * Catalog of offered triggers. List order fixes the grid layout and the index tags on the
     * tiles.
     */
    private ArrayList<Task> possibleTasks = new ArrayList<>();
    /**
     * Empty until the sun thread fills it. createTriggerLayout uses the empty check on the sunset
     * string to decide whether to restore the sun labels.
     */
    String officialSunrise = "";
    String officialSunset = "";

    /**
     * Order matters: possibleTasks must be filled before createLayout walks it, and the tiles must
     * exist before the sun thread posts its labels, though the thread's post also tolerates null
     * labels.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.view_task_new2, null);
        // A missing "task" extra leaves task null, and the next line then throws a
        // NullPointerException.
        task = (Task) getIntent().getSerializableExtra("task");
        Debug.d("#TASK ON CREATE " + task.getName());
        task.setAutoCreated(false);

        createPossibleTaskTypes();
        createLayout();
        setDataContent();
        createSunTime();
        return root;

    }


    /**
     * Optional hook called once a save succeeds. Null means none.
     */
    public void setTaskSavedListener(Runnable listener) {
        this.taskSavedListener = listener;

    }

    /**
     * Runs at creation and again after every tile choice, so it rebuilds the trigger grid and
     * re-registers listeners each time. It only sets the placeholder title; setDataContent fills
     * in a real command.
     */
    protected void createLayout() {

        findViewById(R.id.parent).setBackgroundColor(ApplicationContext.getApplicationTheme().getScreenBgColor());
        actionTitle = (TextView) findViewById(R.id.txtCommand);
        actionSubtitle = (TextView) findViewById(R.id.txtCommandSubtitle);
        parent = (LinearLayout) root.findViewById(R.id.parent);
        functionExecute = (LinearLayout) findViewById(R.id.layout_functionExecute);

        actionsLayout = (LinearLayout) findViewById(R.id.actionsLayout);
        divider1Txt = (TextView) ((LinearLayout) findViewById(R.id.dividerTextTop)).findViewById(R.id.text);
        // Clears tiles left from an earlier call. createTriggerLayout clears again, so calling it
        // directly is also safe.
        actionsLayout.removeAllViews();
        divider2Txt = (TextView) findViewById(R.id.text2);
        divider1Txt.setText(getString(R.string.automated_divider_action));
        divider2Txt.setText(getString(R.string.automated_divider_trigger));

        actionTitle.setTypeface(BaseActivity.FONT_MEDIUM);
        actionSubtitle.setTypeface(BaseActivity.FONT_REGULAR);

        actionTitle.setTextColor(ApplicationContext.getApplicationTheme().getTextNormal());
        divider2Txt.setTextColor(ApplicationContext.getApplicationTheme().getAccentColor());
        divider1Txt.setTextColor(ApplicationContext.getApplicationTheme().getAccentColor());
        // With a command already set, the title is left as setDataContent last wrote it.
        if (task.getFunction() == null) {
            actionTitle.setText(Html.fromHtml("+ tap to add a command"));
        }
        createTriggerLayout();

        // Tapping the command area starts the import flow. onActivityResult takes the first chosen
        // function when the request code is Globals.RESULT_ALLCODES.
        functionExecute.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PopupsHelper.importNewCommandFlow(getActivity(), null, null);

            }
        });

        ((ViewTask) getActivity()).actionbarMore.setVisibility(View.VISIBLE);
        // The host activity must be a ViewTask. Its "more" button is shown, given a glyph, and
        // routed to onClick, which treats a tap on it as save through onBackPressed.
        AppIcons.setIcon(((ViewTask) getActivity()).actionbarMore, "\uf107");
        ((ViewTask) getActivity()).actionbarMore.setOnClickListener(this);

    }

    /**
     * Lays tiles into weighted rows. A new row starts at index 2 or when the current row holds 4
     * tiles, so the 13 catalog entries fall into rows of 2, 4, 4 and 3 (indexes 0-1, 2-5, 6-9,
     * 10-12).
     */
    private void createTriggerLayout() {
        actionsLayout.removeAllViews();
        LinearLayout ll = new LinearLayout(getActivity());
        // Height 0 with weight 1 makes rows share the vertical space equally. Tiles use width 0
        // with weight 1, so each row's tiles split its width equally.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
        lp.weight = 1;
        ll.setLayoutParams(lp);
        ll.setGravity(Gravity.NO_GRAVITY);

        actionsLayout.addView(ll);

        for (int i = 0; i < possibleTasks.size(); i++) {
            if (i == 2 || ll.getChildCount() == 4) {
                ll = new LinearLayout(getActivity());
                LinearLayout.LayoutParams lpp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
                lpp.weight = 1;
                ll.setLayoutParams(lpp);
                ll.setGravity(Gravity.NO_GRAVITY);
                actionsLayout.addView(ll);
            }
            View action = createActionView(i);
            ll.addView(action);
        }
        // The rebuild made new sun labels showing the catalog titles; once the sun thread has
        // finished, the bare time strings are put back. This runs after every tile is built, so it
        // also replaces any extra-string text the selected sun tile got in createActionView.
        if (!officialSunset.equals("")) {
            sunsetText.setText(officialSunset);
            sunriseText.setText(officialSunrise);
        }
    }

    /**
     * Builds one tile for possibleTasks[index]. The tile matching the edited task's action gets an
     * accent divider and may show the task's extra string or its timer date instead of the catalog
     * title.
     */
    protected View createActionView(int index) {
        MaterialDrawable rowBg = new MaterialDrawable(getContext(), "rt");
        rowBg.setTheme(ApplicationContext.getApplicationTheme());

        View v = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.action_automated_button, null);
        TextView text = (TextView) v.findViewById(R.id.text);
        v.setBackgroundDrawable(rowBg);
        Task currTask = possibleTasks.get(index);
        text.setText(currTask.getConditionTitle());

        text.setTypeface(BaseActivity.FONT_CONDENSED);
        text.setTextColor(ApplicationContext.getApplicationTheme().getTextNormal());

        // Each rebuild reassigns these, so the sun thread and createTriggerLayout always write to
        // the tiles currently on screen.
        if (currTask.getAction().equals("com.cydero.remot.tasks.sunset")) {
            sunsetText = text;
        }
        if (currTask.getAction().equals("com.cydero.remot.tasks.sunrise")) {
            sunriseText = text;
        }
        putDrawableForAction(currTask.getAction(), (TextView) v.findViewById(R.id.image));
        // A null action, as on a new task, leaves every tile unhighlighted.
        if (task != null && task.getAction() != null)
            if (task.getAction().equals(possibleTasks.get(index).getAction())) {

                v.findViewById(R.id.divider).setBackgroundColor(ApplicationContext.getApplicationTheme().getAccentColor());
                // The extra string holds picker output, such as the launch or notification prefix
                // plus an app name, or a Wi-Fi SSID. A blank value keeps the catalog title.
                if (task.getExtraString() != null && !task.getExtraString().trim().equals("")) {
                    text.setText(task.getExtraString());
                }
                // The timer tile shows the stored time only once showTimePicker has set a
                // non-blank subtitle. The text comes from extraLong formatted as weekday, day,
                // month and 24-hour time, not from the subtitle itself.
                if (task.getAction().equals("com.cydero.remot.tasks.timer")) {
                    Debug.d("TASK TIME 1");
                    if (task.getConditionSubtitle() != null && !task.getConditionSubtitle().trim().equals("")) {
                        Debug.d("TASK TIME 2");
                        Date newDate = new Date(task.getExtraLong());
                        Calendar c = Calendar.getInstance();
                        c.setTime(newDate);
                        SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, d MMM HH:mm");
                        text.setText(dateFormat.format(c.getTime()));
                    }
                }

            }
        // The margin of ApplicationContext.toPx(5) on all four sides keeps gaps between the
        // weighted tiles.
        int margin = ApplicationContext.toPx(5);
        // Params for the button itself
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
        lp.setMargins(margin, margin, margin, margin);
        lp.weight = 1;
        v.setLayoutParams(lp);

        // The index tag is what onClick reads to find the chosen catalog entry.
        v.setTag(index);
        v.setOnClickListener(this);
        return v;
    }

    /**
     * Runs the location lookup on a new thread so it does not hold up view creation. When no
     * location is found, nothing is set, locationTimezone stays null, and sun tiles show a toast
     * when tapped.
     */
    private void createSunTime() {
        new Thread() {
            @Override
            public void run() {
                // Each Calendar.getInstance() below is the current moment, so all four values are
                // for today at this location and time zone.
                LocationUtils.LocationTimezone found = new LocationUtils().getLocationForSun();

                if (found != null) {
                    Location location = new Location(found.lat, found.lon);
                    SunriseSunsetCalculator calculator = new SunriseSunsetCalculator(location, found.timezone);
                    // Use "official" sunrise/sunset calculator
                    officialSunrise = calculator.getOfficialSunriseForDate(Calendar.getInstance());
                    officialSunset = calculator.getOfficialSunsetForDate(Calendar.getInstance());
                    officialCalSunset = calculator.getOfficialSunsetCalendarForDate(Calendar.getInstance());
                    officialCalSunrise = calculator.getOfficialSunriseCalendarForDate(Calendar.getInstance());
                    // Kept last so the volatile write publishes the fields above together.
                    locationTimezone = found;

                    // Label updates are posted through h instead of running on this worker thread.
                    // The null checks cover a grid that has no sun tiles yet.
                    h.post(new Runnable() {
                        @Override
                        public void run() {
                            if (sunriseText != null) {
                                Debug.d("#TASK SUNRISE " + officialSunrise);
                                sunriseText.setText("Sunrise\n" + officialSunrise);
                            }
                            if (sunsetText != null) {
                                Debug.d("#TASK SUNSET " + officialSunset);
                                sunsetText.setText("Sunset\n" + officialSunset);
                            }

                        }
                    });
                }


            }
        }.start();
    }

    /**
     * Both app flows open the same picker with the same extras and request code. onActivityResult
     * tells launch and notification apart by the action onClick set before the call, and accepts
     * the pick only when the result code also equals RESULT_TASKS.
     */
    private void chooseAppForTask() {
        Intent appsList = new Intent(getActivity(), AppsListActivity.class);
        appsList.putExtra(AppsListActivity.ORIGIN, AppsListActivity.ORIGIN_TASKS);
        startActivityForResult(appsList, AppsListActivity.RESULT_TASKS);
    }

    private void chooseNotifAppForTask() {
        Intent appsList = new Intent(getActivity(), AppsListActivity.class);
        appsList.putExtra(AppsListActivity.ORIGIN, AppsListActivity.ORIGIN_TASKS);
        startActivityForResult(appsList, AppsListActivity.RESULT_TASKS);
    }


    /**
     * Popup with a time picker and a "recurring" box. OK turns the chosen hour and minute into the
     * next future occurrence and stores it as a timer trigger.
     */
    public void showTimePicker() {
        PopupBuilder builder = new PopupBuilder(getActivity(), PopupBuilder.TYPE.CUSTOM);
        builder.setTitle(getString(R.string.automated_time_popuptitle));
        builder.setMessage(getString(R.string.automated_time_popupmessage));
        View custom = getLayoutInflater().inflate(R.layout.task_time_picker_lay, null);
        final TimePicker tp = ((TimePicker) custom.findViewById(R.id.time));
        final CheckBox checkRec = ((CheckBox) custom.findViewById(R.id.checkRecurent));


        set_timepicker_text_colour(tp);
        checkRec.setButtonDrawable(createStateListForCheck());
        checkRec.setTextColor(ApplicationContext.getApplicationTheme().getPopupText());
        checkRec.setText("  Recurring every day?");
        // Pre-checked only for a saved task (id not 0) that is not set to delete after running; a
        // new task starts as one-shot.
        checkRec.setChecked(task.getId() != 0 && !task.isDeleteAfterRun());

        builder.setCustomContent(custom);
        builder.setOKLeftButton(getString(R.string.automated_time_popup_apply));
        builder.setCancelRightButton(getString(R.string.cancel));
        builder.setListner(new IDialogComm() {

            @Override
            public boolean ok() {
                builder.hide();

                // Starts from the current moment with only hour, minute and second replaced, so
                // milliseconds carry over from now.
                Calendar c = Calendar.getInstance();
                c.setTime(new Date());
                c.set(Calendar.HOUR_OF_DAY, tp.getCurrentHour());
                c.set(Calendar.MINUTE, tp.getCurrentMinute());
                c.set(Calendar.SECOND, 0);
                Calendar today = Calendar.getInstance();
                today.setTime(new Date());
                // Past times roll to tomorrow. At 18:00:20, picking 18:00 gives 18:00:00 plus
                // leftover milliseconds, which is before now, so it becomes 18:00 the next day;
                // picking 07:30 at 18:00 also lands the next day.
                if (c.before(today)) {
                    c.add(Calendar.DAY_OF_YEAR, 1);
                }
                // A new task gets its id here, from the current millisecond clock, so a later save
                // keeps the same id.
                if (task.getId() == 0) {
                    task.setId(System.currentTimeMillis());
                }
                task.setAction("com.cydero.remot.tasks.timer");
                // The subtitle only needs to be non-blank: createActionView checks it but formats
                // extraLong for display.
                task.setConditionSubtitle(c.getTime().toLocaleString().toUpperCase());
                task.setExtraLong(c.getTimeInMillis());

                setDataContent();
                createTriggerLayout();
                // An unchecked box marks the timer as one-shot; a checked box makes it repeat.
                if (!checkRec.isChecked()) {
                    task.setDeleteAfterRun(true);
                } else {
                    task.setDeleteAfterRun(false);
                }

                return false;
            }

            @Override
            public boolean cancel() {
                builder.hide();
                return false;
            }
        });
        builder.display();

        TimePickerDialog mTimePicker;
        mTimePicker = new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
            }
        }, 0, 0, true);
    }

    /**
     * Checkbox image for the popup. The checked image is used as is, and the unchecked one is
     * tinted with the popup text colour so it shows on the themed background.
     */
    private StateListDrawable createStateListForCheck() {
        StateListDrawable state = new StateListDrawable();
        int[] stateOne = new int[]{android.R.attr.state_checked};
        state.addState(stateOne, getResources().getDrawable(R.drawable.checkbox_checked));

        // A negated state attribute matches when that state is not set, which makes this the
        // unchecked entry.
        int[] stateTwo = new int[]{-android.R.attr.state_checked};

        state.addState(stateTwo, ImageUtils.getColoredDrawable(getActivity(), R.drawable.checkbox_notcheck, ApplicationContext.getApplicationTheme().getPopupText()));
        return state;
    }


    /**
     * The app-pick branch tests the result code, the command branch tests the request code, and
     * the Wi-Fi branch tests the result code, so one result can pass through the first branch and
     * then one of the others.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A cancelled app or Wi-Fi trigger pick, or one
        // with no data, clears the trigger action so no tile stays highlighted, and the rebuild
        // shows that.
        if (resultCode == Activity.RESULT_CANCELED || data == null) {
            if (requestCode == AppsListActivity.RESULT_TASKS || requestCode == CHOOSE_WIFI_REQ) {
                task.setAction("");
                createTriggerLayout();
            }
            return;
        }

        // The app picker's answer arrives as an Item under "function". The text prefix depends on
        // which trigger tile was tapped.
        if (resultCode == AppsListActivity.RESULT_TASKS && data != null) {
            Item app = (Item) data.getSerializableExtra("function");
            if (app != null) {
                // The picked item also becomes the task's function, replacing any command chosen
                // earlier.
                task.setFunction(app);
                if (task.getAction().equals("com.cydero.remot.tasks.launch_app")) {
                    task.setExtraString(getString(R.string.action_launch) + " " + app.getFunction());
                }
                if (task.getAction().equals("com.cydero.remot.tasks.notification")) {
                    task.setExtraString(getString(R.string.action_notif_from) + " " + app.getFunction());
                }
                if (task.getAction().equals("com.cydero.remot.tasks.wifi")) {
                    task.setExtraString(getString(R.string.action_connect_wifi) + "\n " + app.getFunction());
                }
                if (task.getAction().equals("com.cydero.remot.tasks.wifi_disconnect")) {
                    task.setExtraString(getString(R.string.action_disconnect_wifi) + "\n " + app.getFunction());
                }
                // Stores the int hashCode of the item's code2 string widened to long, so the value
                // can be negative.
                task.setExtraLong(app.getCode2().hashCode());
                createTriggerLayout();

            }

        }
        // Only the first chosen function is kept. A null or empty list leaves the command
        // unchanged.
        if (requestCode == Globals.RESULT_ALLCODES) {
            if (data != null) {
                ArrayList<Item> fctCHosen = Utils.getFunctionsArray(data);
                if (fctCHosen != null && fctCHosen.size() > 0) {
                    task.setFunction(fctCHosen.get(0));
                    setDataContent();
                }
            }
        } else if (resultCode == CHOOSE_WIFI_RES) {
            if (data.getParcelableExtra("wifi") != null) {
                WifiConfiguration wifi = (WifiConfiguration) data.getParcelableExtra("wifi");
                task.setExtraString(wifi.SSID);
                createTriggerLayout();
            } else {
                task.setAction("");
                createTriggerLayout();
            }
        }

    }


    /**
     * Shows the command's name and its parent remote. With no function set it does nothing, so the
     * placeholder from createLayout stays.
     */
    public void setDataContent() {

        if (task.getFunction() != null) {
            actionTitle.setText(task.getFunction().getOriginal_function_name());

            actionTitle.setTextColor(ApplicationContext.getApplicationTheme().getTextNormal());
            actionSubtitle.setVisibility(View.VISIBLE);
            actionSubtitle.setText(task.getFunction().getParent_remote_name());
            actionSubtitle.setGravity(Gravity.CENTER_HORIZONTAL);


        }
    }

    void setTextPerButton(TextView b, String fct) {
        fct = fct.equals("fct_fake") ? "+" : fct;
        b.setText(Html.fromHtml(fct, IconImageGetter.get(), null));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Back always goes through saveTask, which either finishes the activity or shows the
     * incomplete-task popup and keeps the screen open.
     */
    @Override
    public void onBackPressed() {
        saveTask();
    }


    /**
     * Validates, assigns an id if needed, and stores the task. Time triggers first get an alarm
     * scheduled from extraLong on a worker thread; other triggers are stored at once on the
     * calling thread.
     */
    public void saveTask() {
        // A task needs both a command and a non-empty trigger action. Otherwise a popup lets the
        // user keep editing (OK only hides it) or discard (cancel finishes the activity without
        // storing).
        if (task.getFunction() == null || task.getAction() == null || task.getAction().length() <= 0) {
            PopupBuilder builder = new PopupBuilder(getActivity(), PopupBuilder.TYPE.OK_CANCEL);
            builder.setTitle(task.getName());
            builder.setMessage(getString(R.string.automated_popup_emptytask));
            builder.setCancelRightButton(getString(R.string.automated_popup_emptydiscard));
            builder.setOKLeftButton(getString(R.string.automated_popup_emptycontinue));
            builder.setListner(new IDialogComm() {

                @Override
                public boolean ok() {
                    builder.hide();

                    return false;
                }

                @Override
                public boolean cancel() {

                    builder.hide();
                    getActivity().finish();
                    return false;
                }
            });
            builder.display();

            return;
        }
        // Tasks that never went through showTimePicker or a sun tile get their id here.
        if (task.getId() == 0) {
            task.setId(System.currentTimeMillis());
        }
        // These three actions are the ones whose extraLong holds a point in time, so only they get
        // an alarm.
        if (task.getAction().equals("com.cydero.remot.tasks.timer") || task.getAction().equals("com.cydero.remot.tasks.sunrise") || task.getAction().equals("com.cydero.remot.tasks.sunset")) {
            getContext().showLoading();

            new Thread() {
                @Override
                public void run() {

                    try {
                        Date d = new Date(task.getExtraLong());
                        Calendar c = Calendar.getInstance();
                        c.setTime(d);
                        // Any alarm already recorded for the task is cancelled before a new one is
                        // set, in that order.
                        AlarmUtils.cancelScheduledAlarm(task);
                        String scheduleId = AlarmUtils.setAlarmForTask(c, task);
                        // An empty schedule id is only logged; the task is still enabled, stored
                        // and the activity finished.
                        if (!scheduleId.equals("")) {

                            task.setScheduleId(scheduleId);
                            Debug.d("#TASK ALARM schedule id " + scheduleId);
                        } else {
                            Debug.d("#TASK ALARM DID NOT WORK ");
                        }


                        task.setDisabled(false);
                        // Stored under the task id as a decimal string; for example, id 42 is
                        // saved under the key "42".
                        TaskerService.putTaskToPreff(getContext(), task, task.getId() + "");
                        Analytics.sendUserEvent("config", "tasks", "save", task.getAction(), "", task.getName(), "");
                        if (taskSavedListener != null) {
                            taskSavedListener.run();
                        }

                        getActivity().finish();
                    } catch (final Exception e) {
                        e.printStackTrace();
                        h.post(new Runnable() {
                            @Override
                            public void run() {
                                showPopupMessage("Error", "Something wrong happened with the Alarm Task. Please try again", null);
                            }
                        });

                    }
                }
            }.start();
        } else {
            // Non-time triggers are stored without alarm handling and without a setDisabled call.
            TaskerService.putTaskToPreff(getContext(), task, task.getId() + "");
            Analytics.sendUserEvent("config", "tasks", "save", task.getAction(), "", task.getName(), "");
            if (taskSavedListener != null) {
                taskSavedListener.run();
            }
            getActivity().finish();

        }
    }

    /**
     * The action string tells the list screen whether the pick is for connect or disconnect. The
     * answer comes back under CHOOSE_WIFI_REQ.
     */
    void goToWifiListScreen(String actionWifi) {
        Intent wifiList = new Intent(getActivity(), WifiListActivity.class);
        wifiList.putExtra("action_wifi", actionWifi);
        startActivityForResult(wifiList, CHOOSE_WIFI_REQ);
    }

    /**
     * Handles both the save button and trigger tiles. A tile click first checks the permission a
     * trigger needs, then records the action and opens that trigger's follow-up step.
     */
    @Override
    public void onClick(View view) {
        if (view == (((ViewTask) getActivity()).actionbarMore)) {
            onBackPressed();
        }

        // Only tiles carry an Integer tag, set in createActionView.
        if (view.getTag() instanceof Integer) {
            int index = (int) view.getTag();

            String action = possibleTasks.get(index).getAction();
            // The notification trigger needs this app listed in the secure
            // "enabled_notification_listeners" setting. The check is a substring match on the
            // package name, and a null setting counts as not enabled.
            if (action.equals("com.cydero.remot.tasks.notification")) {
                String enabledNotificationListeners =
                        Settings.Secure.getString(getActivity().getContentResolver(),
                                "enabled_notification_listeners");
                String packageName = getActivity().getPackageName();
                // If not enabled, a popup offers the listener settings screen, and the method
                // returns before the task is changed.
                if (enabledNotificationListeners == null || !enabledNotificationListeners.contains(packageName)) {
                    showPopupOkCancel(getString(R.string.enable_notification_service), getString(R.string.information), new IDialogComm() {
                        @Override
                        public boolean ok() {
                            Intent intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
                            startActivityForResult(intent, 3);
                            return false;
                        }

                        @Override
                        public boolean cancel() {
                            return false;
                        }

                    }, false, getString(R.string.enable_notification_ok), getString(R.string.cancel));
                    return;
                }
            }
            // The launch-app trigger needs the accessibility service on. Otherwise the popup
            // offers its settings and the task stays unchanged.
            if (action.equals("com.cydero.remot.tasks.launch_app") && !VoiceCommandsService.isAccessibilitySettingsOn(getActivity())) {
                showPopupOkCancel(getString(R.string.enable_accessibility_service_apps), getString(R.string.information), new IDialogComm() {
                    @Override
                    public boolean ok() {
                        Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
                        startActivityForResult(intent, 2);
                        return false;
                    }

                    @Override
                    public boolean cancel() {
                        return false;
                    }

                }, false, getString(R.string.enable_accessibility_ok), getString(R.string.cancel));
                return;
            }
            // Choosing a tile resets the extra string so text from a previous trigger never shows
            // on the new one.
            task.setAction(action);
            task.setExtraString("");
            // Rebuilding here highlights the new tile before any follow-up popup or screen opens.
            createLayout();
            Debug.d("#Clicked Task", "action: " + task.getAction() + " / " + officialCalSunrise);

            if (task.getAction().equals("com.cydero.remot.tasks.timer")) {
                showTimePicker();
            }
            if (task.getAction().equals("com.cydero.remot.tasks.launch_app")) {
                chooseAppForTask();
            }
            if (task.getAction().equals("com.cydero.remot.tasks.notification")) {
                chooseNotifAppForTask();
            }
            if (task.getAction().equals("com.cydero.remot.tasks.wifi")) {
                goToWifiListScreen("com.cydero.remot.tasks.wifi");
            }
            if (task.getAction().equals("com.cydero.remot.tasks.wifi_disconnect")) {
                goToWifiListScreen("com.cydero.remot.tasks.wifi_disconnect");
            }
            // Sun triggers open no further screen: the location description goes into the extra
            // string and today's sun time in milliseconds goes into extraLong.
            if (task.getAction().equals("com.cydero.remot.tasks.sunrise") || task.getAction().equals("com.cydero.remot.tasks.sunset")) {
                if (task.getId() == 0) {
                    task.setId(System.currentTimeMillis());
                }
                // Null while the sun thread is still running or after it found no location. The
                // action then stays selected with an empty extra string and an unchanged
                // extraLong.
                if (locationTimezone != null) {
                    task.setExtraString(locationTimezone.asString);
                    if (task.getAction().equals("com.cydero.remot.tasks.sunrise")) {
                        task.setExtraLong(officialCalSunrise.getTime().getTime());
                    }
                    if (task.getAction().equals("com.cydero.remot.tasks.sunset")) {
                        task.setExtraLong(officialCalSunset.getTime().getTime());
                    }
                } else {
                    h.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getActivity(), "There was a problem getting your location.", Toast.LENGTH_LONG).show();
                        }
                    });

                }
            }
            // For actions the task reports as phone actions, READ_PHONE_STATE is requested next.
            if (task.isPhoneAction()) {
                handlePhonePermissions();
            }


        }
    }

    /**
     * Requests READ_PHONE_STATE when it is missing, showing the rationale popup first if the
     * platform asks for one. The request time is saved just before each request so
     * onRequestPermissionsResult can tell how fast the answer came; nothing happens when the
     * permission is already held.
     */
    public void handlePhonePermissions() {

        //first check read permissions
        if (!Utils.hasPermission(android.Manifest.permission.READ_PHONE_STATE)) {
            //request read permission
            if (ActivityCompat.shouldShowRequestPermissionRationale(getContext(),
                    android.Manifest.permission.READ_PHONE_STATE)) {
                getContext().showPopupMessage(getString(R.string.ask_permission_phone), "Information", new ConfirmPopupInterface() {

                    @Override
                    public void ok() {
                        requestPermissionStart = System.currentTimeMillis();
                        Utils.requestPermission(getContext(), android.Manifest.permission.READ_PHONE_STATE);
                    }
                }, "Allow");
            } else {
                // Same timestamp-then-request order as the popup path, so the 300 ms test always
                // measures from this request.
                requestPermissionStart = System.currentTimeMillis();
                Utils.requestPermission(getContext(), android.Manifest.permission.READ_PHONE_STATE);
            }
        }
    }


    /**
     * Millisecond timestamp of the last phone-permission request; 0 if none was made.
     */
    long requestPermissionStart = 0;

    /**
     * A grant is only logged. A denial that arrives quickly offers the system permissions page; a
     * slower one calls finish() directly.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        if (requestCode == 13) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Debug.d("permission", "granted");
            } else {
                Debug.d("permission", "denied");
                //a denial within 300 ms was automatic - we need to send the user to the permissions screen
                if ((System.currentTimeMillis() - requestPermissionStart) < 300) {
                    // For example, a request at time t answered at t+120 ms lands here, while an
                    // answer at t+2000 ms goes to the finish branch. With no recorded request the
                    // difference is huge, so it also goes there.
                    Debug.d("permission", "detect auto denied");
                    getContext().showPopupMessage(getString(R.string.ask_permission_phone), "Information", new ConfirmPopupInterface() {
                        @Override
                        public void ok() {
                            Utils.goToPermissionsPage(getContext());
                            finish();
                        }
                    }, "Allow");

                } else {
                    finish();
                }
            }
        }

    }

    /**
     * Fills the trigger catalog once, from onCreateView. The list is never cleared, so a second
     * call would add duplicate tiles. The titles become tile labels; the two volume entries use
     * separate subtitle strings.
     */
    public void createPossibleTaskTypes() {
        Task wifi = new Task();
        wifi.setAction("com.cydero.remot.tasks.wifi");
        wifi.setConditionTitle(getString(R.string.task_connect_wifi));
        wifi.setConditionSubtitle(getString(R.string.task_connect_wifi));
        possibleTasks.add(wifi);


        Task wifiOff = new Task();
        wifiOff.setAction("com.cydero.remot.tasks.wifi_disconnect");
        wifiOff.setConditionTitle(getString(R.string.task_disconnect_wifi));
        wifiOff.setConditionSubtitle(getString(R.string.task_disconnect_wifi));
        possibleTasks.add(wifiOff);

        Task incomingCall = new Task();
        incomingCall.setAction("com.cydero.remot.tasks.incoming_call");
        incomingCall.setConditionTitle(getString(R.string.task_if_phonecall_in));
        incomingCall.setConditionSubtitle(getString(R.string.task_if_phonecall_in));
        possibleTasks.add(incomingCall);

        Task missedCall = new Task();
        missedCall.setAction("com.cydero.remot.tasks.missed_call");
        missedCall.setConditionTitle(getString(R.string.task_missed_call));
        missedCall.setConditionSubtitle(getString(R.string.task_missed_call));
        possibleTasks.add(missedCall);

        Task outgoingCall = new Task();
        outgoingCall.setAction("com.cydero.remot.tasks.outgoing_call");
        outgoingCall.setConditionTitle(getString(R.string.task_if_phonecall_out));
        outgoingCall.setConditionSubtitle(getString(R.string.task_if_phonecall_out));
        possibleTasks.add(outgoingCall);

        Task endCall = new Task();
        endCall.setAction("com.cydero.remot.tasks.call_ended");
        endCall.setConditionTitle(getString(R.string.task_if_end_call));
        endCall.setConditionSubtitle(getString(R.string.task_if_end_call));
        possibleTasks.add(endCall);




        Task volumeUp = new Task();
        volumeUp.setAction("com.cydero.remot.tasks.volume_up");
        volumeUp.setConditionTitle(getString(R.string.task_if_volume_up));
        volumeUp.setConditionSubtitle(getString(R.string.task_if_volume_up_sub));
        possibleTasks.add(volumeUp);

        Task volumeDown = new Task();
        volumeDown.setAction("com.cydero.remot.tasks.volume_down");
        volumeDown.setConditionTitle(getString(R.string.task_if_volume_down));
        volumeDown.setConditionSubtitle(getString(R.string.task_if_volume_down_sub));
        possibleTasks.add(volumeDown);

        Task sunrise = new Task();
        sunrise.setAction("com.cydero.remot.tasks.sunrise");
        sunrise.setConditionTitle(getString(R.string.task_sunrise));
        sunrise.setConditionSubtitle(getString(R.string.task_sunrise));
        possibleTasks.add(sunrise);

        Task sunset = new Task();
        sunset.setAction("com.cydero.remot.tasks.sunset");
        sunset.setConditionTitle(getString(R.string.task_sunset));
        sunset.setConditionSubtitle(getString(R.string.task_sunset));
        possibleTasks.add(sunset);

        // The timer entry has no subtitle.
        Task timer = new Task();
        timer.setAction("com.cydero.remot.tasks.timer");
        timer.setConditionTitle(getString(R.string.task_if_timer));
        possibleTasks.add(timer);

        Task notif = new Task();
        notif.setAction("com.cydero.remot.tasks.notification");
        notif.setConditionTitle(getString(R.string.task_notification_app));
        notif.setConditionSubtitle(getString(R.string.task_notification_app));
        possibleTasks.add(notif);

        Task app = new Task();
        app.setAction("com.cydero.remot.tasks.launch_app");
        app.setConditionTitle(getString(R.string.task_launch_app));
        app.setConditionSubtitle(getString(R.string.task_launch_app));
        possibleTasks.add(app);

    }

    /**
     * Sets the icon glyph for a trigger action and returns the same view. Incoming and outgoing
     * calls share a glyph, the air_gesture actions have glyphs though the catalog does not offer
     * them, and an unknown action leaves the view unchanged.
     */
    public static TextView putDrawableForAction(String action, TextView image) {
        if (action.equals("com.cydero.remot.tasks.air_gesture_down")) {
            AppIcons.setIcon(image, "\uf10f");
        } else if (action.equals("com.cydero.remot.tasks.air_gesture_up")) {
            AppIcons.setIcon(image, "\uf163");
        } else if (action.equals("com.cydero.remot.tasks.air_gesture_left")) {
            AppIcons.setIcon(image, "\uf128");
        } else if (action.equals("com.cydero.remot.tasks.air_gesture_right")) {
            AppIcons.setIcon(image, "\uf149");
        } else if (action.equals("com.cydero.remot.tasks.missed_call")) {
            AppIcons.setIcon(image, "\uf132");
        } else if (action.equals("com.cydero.remot.tasks.incoming_call")) {
            AppIcons.setIcon(image, "\uf13b");
        } else if (action.equals("com.cydero.remot.tasks.call_ended")) {
            AppIcons.setIcon(image, "\uf113");
        } else if (action.equals("com.cydero.remot.tasks.outgoing_call")) {
            AppIcons.setIcon(image, "\uf13b");
        } else if (action.equals("com.cydero.remot.tasks.timer")) {
            AppIcons.setIcon(image, "\uf15c");
        } else if (action.equals("com.cydero.remot.tasks.volume_down")) {
            AppIcons.setIcon(image, "\uf12c");
        } else if (action.equals("com.cydero.remot.tasks.volume_up")) {
            AppIcons.setIcon(image, "\uf11f");
        } else if (action.equals("com.cydero.remot.tasks.wifi")) {
            AppIcons.setIcon(image, "\uf166");
        } else if (action.equals("com.cydero.remot.tasks.wifi_disconnect")) {
            AppIcons.setIcon(image, "\uf136");
        } else if (action.equals("com.cydero.remot.tasks.sunrise")) {
            AppIcons.setIcon(image, "\uf154");
        } else if (action.equals("com.cydero.remot.tasks.sunset")) {
            AppIcons.setIcon(image, "\uf155");
        } else if (action.equals("com.cydero.remot.tasks.launch_app")) {
            AppIcons.setIcon(image, "\uf102");
        } else if (action.equals("com.cydero.remot.tasks.notification")) {
            AppIcons.setIcon(image, "\uf150");
        }
        return image;
    }


    /**
     * Colours the hour, minute and AM/PM wheels inside a TimePicker. Any exception is printed and
     * ignored, so a failure on one wheel, such as a missing picker, skips the wheels after it.
     */
    private void set_timepicker_text_colour(TimePicker time_picker) {
        try {
            int hour_numberpicker_id;
            int minute_numberpicker_id;
            int ampm_numberpicker_id;

            // The wheel ids are looked up by name in the platform's own resources, because the
            // app's R class does not have them.
            Resources system = Resources.getSystem();
            hour_numberpicker_id = system.getIdentifier("hour", "id", "android");
            minute_numberpicker_id = system.getIdentifier("minute", "id", "android");
            ampm_numberpicker_id = system.getIdentifier("amPm", "id", "android");

            // findViewById returns null for an id not in this layout; the first use in
            // set_numberpicker_text_colour then throws, and the catch above handles it.
            NumberPicker hour_numberpicker = (NumberPicker) time_picker.findViewById(hour_numberpicker_id);
            NumberPicker minute_numberpicker = (NumberPicker) time_picker.findViewById(minute_numberpicker_id);
            NumberPicker ampm_numberpicker = (NumberPicker) time_picker.findViewById(ampm_numberpicker_id);

            set_numberpicker_text_colour(hour_numberpicker);
            set_numberpicker_text_colour(minute_numberpicker);
            set_numberpicker_text_colour(ampm_numberpicker);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Sets the wheel paint and each child's text to black. The paint is fetched once per child; a
     * child that is not an EditText throws after the paint is already set, and the empty catch
     * moves on to the next child.
     */
    private void set_numberpicker_text_colour(NumberPicker number_picker) {
        final int count = number_picker.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = number_picker.getChildAt(i);
            try {
                // The selector wheel paint is private, so reach it by reflection
                Field wheelpaint_field = number_picker.getClass().getDeclaredField("mSelectorWheelPaint");
                wheelpaint_field.setAccessible(true);
                ((Paint) wheelpaint_field.get(number_picker)).setColor(Color.BLACK);
                ((EditText) child).setTextColor(Color.BLACK);
                // Redraws the wheel so the new paint colour shows straight away.
                number_picker.invalidate();
            } catch (Exception e) {
            }
        }
    }

}
