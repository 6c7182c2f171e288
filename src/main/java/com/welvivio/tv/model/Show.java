/*
 * Holds one row read from a database cursor (ids, title, description, start and stop text),
 * parsing start and stop through TVDb.SDF on each request into dates that yield a duration in
 * milliseconds and an hours:minutes start label.
 */
package com.welvivio.tv.model;

import android.database.Cursor;

import com.welvivio.tv.TVDb;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Show {

    /**
     * The pattern gives 24-hour hours and minutes, so a start at five past nine in the evening
     * displays as "21:05".
     */
    public static final transient SimpleDateFormat SDF_DISPLAY = new SimpleDateFormat("HH:mm");
    private int channelId;

    private int id;

    private String title;

    private String description;

    private String start;

    private String stop;

    private transient Date cacheStartDate = null;

    private transient Date cacheStopDate = null;

    public int getChannelId() {
        return channelId;
    }

    public void setChannelId(int channelId) {
        this.channelId = channelId;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getStart() {
        return start;
    }

    public void setStart(String start) {
        this.start = start;
    }

    public String getStop() {
        return stop;
    }

    public void setStop(String stop) {
        this.stop = stop;
    }

    public Date getStartDate() {

        if (cacheStartDate != null) {
            return cacheStartDate;
        }

        Date startDate;
        try {
            // A string that does not match TVDb.SDF lands in the catch and the current time is
            // returned instead, so a parse failure never yields null.
            startDate = TVDb.SDF.parse(getStart());
        } catch (ParseException e) {

            e.printStackTrace();
            startDate = new Date();
        }
        return startDate;
    }

    public Date getStopDate() {

        if (cacheStopDate != null) {
            return cacheStopDate;
        }

        Date stopDate;
        try {
            // An unparsable stop string falls back to the current time, as the start does.
            stopDate = TVDb.SDF.parse(getStop());
        } catch (ParseException e) {

            e.printStackTrace();
            stopDate = new Date();
        }
        return stopDate;
    }

    public long getDuration() {

        // The result is stop minus start in milliseconds; 20:00 to 21:30 on the same day gives
        // 5,400,000. It is negative when stop precedes start, and an unparsable side is replaced
        // by the current time.
        long beginMillis = getStartDate().getTime();
        long endMillis = getStopDate().getTime();
        return endMillis - beginMillis;
    }

    public String getFormattedStart() {
        return SDF_DISPLAY.format(getStartDate());
    }

    public void loadFromCursor(Cursor cursor) {

        // The cursor must already be on a row, and its projection must include all six column
        // names read here.
        setId(cursor.getInt(cursor.getColumnIndex("id")));
        setChannelId(cursor.getInt(cursor.getColumnIndex("channel_id")));
        setTitle(cursor.getString(cursor.getColumnIndex("title")));
        setDescription(cursor.getString(cursor.getColumnIndex("description")));
        setStart(cursor.getString(cursor.getColumnIndex("start")));
        setStop(cursor.getString(cursor.getColumnIndex("stop")));
    }
}
