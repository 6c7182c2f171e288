/*
 * Holds one task: a trigger action string, the Item to run, a display name, flags, and extra
 * string and long values whose meaning depends on the action. getHumanReadableCondition turns the
 * action and extras into a short English phrase. isPhoneAction groups the four call-related
 * actions. Tasks sort by name.
 */
package com.cydero.remot.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.cydero.remot.pojo.Item;
import com.cydero.remot.wifi.util.Debug;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A task (timer, automation task, etc).
 */
public class Task implements Serializable, Comparable {

    /**
     * task id
     */
    private long id;
    private String conditionTitle = "";
    private String conditionSubtitle = "";
    private String action = ""; //actions are pre-defined
    private String scheduleId = "";

    private boolean isDisabled = false;

    public boolean isAutoCreated() {
        return isAutoCreated;
    }

    private boolean isAutoCreated = false;

    public boolean isDisabled() {
        return isDisabled;
    }

    public void setAutoCreated(boolean isAutoCreated) {
        this.isAutoCreated = isAutoCreated;
    }

    public void setDisabled(boolean isDisabled) {
        this.isDisabled = isDisabled;
    }

    public String getConditionTitle() {
        return conditionTitle;
    }

    public void setConditionTitle(String conditionTitle) {
        this.conditionTitle = conditionTitle;
    }

    public String getConditionSubtitle() {
        return conditionSubtitle;
    }

    public void setConditionSubtitle(String conditionSubtitle) {
        this.conditionSubtitle = conditionSubtitle;
    }

    public boolean isDeleteAfterRun() {
        return deleteAfterRun;
    }

    public void setDeleteAfterRun(boolean deleteAfterRun) {
        this.deleteAfterRun = deleteAfterRun;
    }

    private boolean deleteAfterRun;

    private String name = "";
    /**
     * For the wifi, wifi_disconnect, launch_app and notification actions, this string is inserted
     * into the condition text.
     */
    private String extraString = "";
    /**
     * Timestamp in milliseconds for timer tasks.
     */
    private long extraLong;
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }
    private Item function;

    public Item getFunction() {
        return function;
    }

    public void setFunction(Item function) {
        this.function = function;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getExtraString() {
        return extraString;
    }

    public void setExtraString(String extraString) {
        this.extraString = extraString;
    }

    public long getExtraLong() {
        return extraLong;
    }

    public void setExtraLong(long extraLong) {
        this.extraLong = extraLong;
    }

    public String getScheduleId() {
        return scheduleId;
    }

    public void setScheduleId(String scheduleId) {
        this.scheduleId = scheduleId;
    }

    @Override
    public int compareTo(Object another) {
        // The argument is cast without a check, so only Task arguments are accepted; names compare
        // case-sensitively with String.compareTo.
        Task other = ((Task) another);

        return getName().compareTo(other.getName());

    }

    /**
     * Returns a human readable description of the task's trigger condition.
     */
    @JsonIgnore
    public String getHumanReadableCondition() {
        // A null action and any unlisted action both give "unknown"; each branch matches the full
        // action string exactly.
        String ret = "unknown";
        if (action == null) {
            ret = "unknown";
        } else if (action.equals("com.cydero.remot.tasks.incoming_call")) {

            ret = "on incoming call";
        } else if (action.equals("com.cydero.remot.tasks.call_ended")) {

            ret = "on call ended";

        } else if (action.equals("com.cydero.remot.tasks.outgoing_call")) {

            ret = "when I make a call";

        } else if (action.equals("com.cydero.remot.tasks.wifi")) {

            ret = "on WiFi connected ("
                    + getExtraString() + ")";
        } else if (action.equals("com.cydero.remot.tasks.wifi_disconnect")) {

            ret = "on WiFi disconnected ("
                    + getExtraString() + ")";

        } else if (action.equals("com.cydero.remot.tasks.launch_app")) {

            ret = "on " + getExtraString() + " launched";

        } else if (action.equals("com.cydero.remot.tasks.missed_call")) {

            ret = "on missed call";
        } else if (action.equals("com.cydero.remot.tasks.sunrise")) {

            ret = "at sunrise";

        } else if (action.equals("com.cydero.remot.tasks.sunset")) {

            ret = "at sunset";

        } else if (action.equals("com.cydero.remot.tasks.notification")) {

            ret = "on " + getExtraString();

        } else if (action.equals("com.cydero.remot.tasks.received_sms")) {

            ret = "on SMS received";

        } else if (action.equals("com.cydero.remot.tasks.timer")) {
            // Only the hour and minute of the timestamp are shown, in the device's default time
            // zone, for example "at 14:05"; the longer weekday-and-date form goes only to the log.
            Date d = new Date(getExtraLong());
            SimpleDateFormat sdf = new SimpleDateFormat(
                    "HH:mm");
            SimpleDateFormat sdfForLog = new SimpleDateFormat(
                    "EEE, d MMM HH:mm");
            Debug.d("#TASK EXACT DATE " + sdfForLog.format(d));
            ret = "at " + sdf.format(d);


        } else if (action.equals("com.cydero.remot.tasks.volume_down")) {

            ret = "on HW volume down";
        } else if (action.equals("com.cydero.remot.tasks.volume_up")) {

            ret = "on HW volume up";
        }


        return ret;
    }


    @JsonIgnore
    public boolean isPhoneAction() {
        // True only for the incoming, missed, ended and outgoing call actions; a null action gives
        // false.
        return getAction() != null
                && ((getAction().equals("com.cydero.remot.tasks.incoming_call"))
                || getAction().equals("com.cydero.remot.tasks.missed_call")
                || getAction().equals("com.cydero.remot.tasks.call_ended")
                || getAction().equals("com.cydero.remot.tasks.outgoing_call"));

    }
}
