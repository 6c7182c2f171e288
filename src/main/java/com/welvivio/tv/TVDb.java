/*
 * Keeps TV channels and their shows in a local SQLite database with a channel table and a show
 * table, linked by the show's channel_id. Fetched data enters through insertBatch, which writes
 * each channel and then stamps its id on each of its shows before writing them. Reads return
 * channels ordered by position and can attach their shows through one IN query sorted by start
 * time. Every public method is synchronized and closes the database handle it opened before
 * returning. Show times are stored both as text and as epoch milliseconds parsed with SDF, and the
 * numeric copy drives sorting and pruning.
 */
package com.welvivio.tv;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.welvivio.tv.model.Channel;
import com.welvivio.tv.model.Show;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class TVDb extends SQLiteOpenHelper {

	public static final String KEY_ID = "id";
	public static final String KEY_NAME = "name";
	public static final String KEY_LOGO = "logo";
	public static final String KEY_START = "start";
	public static final String KEY_STOP = "stop";
	public static final String KEY_START_INT = "start_int";
	public static final String KEY_STOP_INT = "stop_int";
	public static final String KEY_TITLE = "title";
	public static final String KEY_DESCRIPTION = "description";
	public static final String KEY_CHANNEL_ID = "channel_id";
	public static final String KEY_FAVORITE = "favorite";
	public static final String KEY_POSITION = "position";

	/**
	 * Used by insertShow to fill the *_int columns; single-letter fields accept both padded and
	 * unpadded numbers, such as 05 or 5.
	 */
	public static final SimpleDateFormat SDF = new SimpleDateFormat("y-M-d H:m:s");

	private static final String DB_NAME = "tv";
	private static final String TABLE_CHANNEL = "channel";
	private static final String TABLE_SHOW = "show";

	public static final int RESULTSET_NO_LIMIT = -1; // load all records
	public static final int ORDER_BY_ASC = 1; // order resultset in ascending
												// way by a certain key
	public static final int ORDER_BY_DESC = -1; // order resultset in descending
												// way by a certain key

	public TVDb(Context context) {

		// Schema version 1; SQLiteOpenHelper calls onCreate only when the database file does not
		// exist yet.
		super(context, DB_NAME, null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// With ON CONFLICT REPLACE, inserting an existing id replaces the whole row, so favorite
		// and position fall back to 0 until updateChannel writes them again.
		String CREATE_CHANNEL_TABLE = "CREATE TABLE " + TABLE_CHANNEL + "(" + KEY_ID + " INTEGER PRIMARY KEY,"
				+ KEY_LOGO + " TEXT," + KEY_NAME + " TEXT," + KEY_FAVORITE + " INTEGER DEFAULT 0, " + KEY_POSITION
				+ " INTEGER DEFAULT 0, " + " UNIQUE (" + KEY_ID + ") ON CONFLICT REPLACE )";

		// Shows are also replaced by id, so re-fetched listings overwrite earlier rows rather than
		// duplicating them.
		String CREATE_SHOW_TABLE = "CREATE TABLE " + TABLE_SHOW + "(" + KEY_ID + " INTEGER PRIMARY KEY,"
				+ KEY_START + " TEXT," + KEY_STOP + " TEXT, " + KEY_STOP_INT + " INTEGER, " + KEY_START_INT
				+ " INTEGER, " + KEY_TITLE + " TEXT, " + KEY_DESCRIPTION + " TEXT, " + KEY_CHANNEL_ID + " INTEGER, "
				+ " UNIQUE (" + KEY_ID + ") ON CONFLICT REPLACE )";

		db.execSQL(CREATE_CHANNEL_TABLE);
		db.execSQL(CREATE_SHOW_TABLE);

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

	/**
	 * Exceptions from each insert are swallowed, so one bad channel or show does not stop the
	 * rest. A channel's shows are still attempted when that channel's insert failed.
	 */
	public synchronized void insertBatch(ArrayList<Channel> chs) {
		for (Channel ch : chs) {
			try {
				insertChannel(ch);
			} catch (Exception e) {
			}
			for (Show show : ch.getShows()) {
				// Shows arrive nested under their channel, so the link column must be copied from
				// the parent before the row is written.
				show.setChannelId(ch.getId());
				try {
					insertShow(show);
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Writes only id, name and logo, so favorite and position take their column defaults of 0.
	 */
	public synchronized void insertChannel(Channel ch) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(KEY_ID, ch.getId());
		values.put(KEY_NAME, ch.getName());
		values.put(KEY_LOGO, ch.getLogoUrl());
		db.insert(TABLE_CHANNEL, null, values);
		db.close();
	}

	public synchronized void insertShow(Show sh) {
		// If either date fails to parse, its value stays 0. That show then sorts first and is
		// removed by the next deleteOldShows, since 0 is below any cutoff.
		long startShow = 0, stopShow = 0;

		try {
			startShow = SDF.parse(sh.getStart()).getTime();
			stopShow = SDF.parse(sh.getStop()).getTime();
		} catch (Exception e) {
			Log.e("#ERR", "parsing dates: " + sh.getStart() + " and " + sh.getStop());
			e.printStackTrace();
		}
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(KEY_ID, sh.getId());
		values.put(KEY_DESCRIPTION, sh.getDescription());
		values.put(KEY_START, sh.getStart());
		values.put(KEY_STOP, sh.getStop());
		values.put(KEY_START_INT, startShow);
		values.put(KEY_STOP_INT, stopShow);
		values.put(KEY_TITLE, sh.getTitle());
		values.put(KEY_CHANNEL_ID, sh.getChannelId());
		db.insert(TABLE_SHOW, null, values);
		db.close();
	}

	public synchronized void deleteOldShows() {

		// 259,200,000 ms, which still fits in an int, so the int multiplication does not overflow.
		final long THREE_DAYS_MS = 1000 * 60 * 60 * 24 * 3; // 3 days

		long now = new Date().getTime();
		long cutoffTime = now - THREE_DAYS_MS;
		SQLiteDatabase db = this.getWritableDatabase();
		// Removes shows whose start is more than three days before now. The comparison uses
		// start_int, not the text column.
		db.delete(TABLE_SHOW, KEY_START_INT + " < ?", new String[] { "" + cutoffTime });
		db.close();
	}

	/**
	 * Rewrites favorite (stored as 1 or 0), position, logo and name for the row with this id. If
	 * no row matches, nothing changes.
	 */
	public synchronized void updateChannel(Channel ch) {
		ContentValues values = new ContentValues();
		values.put(KEY_FAVORITE, ch.getFavorite() ? 1 : 0);
		values.put(KEY_POSITION, ch.getPosition());
		values.put(KEY_LOGO, ch.getLogoUrl());
		values.put(KEY_NAME, ch.getName());
		SQLiteDatabase db = this.getWritableDatabase();
		db.update(TABLE_CHANNEL, values, KEY_ID + " = ?", new String[] { ch.getId() + "" });
		db.close();
	}

	/**
	 * Returns channels in ascending position order, or an empty list when the table is empty.
	 * Shows are attached after this handle is closed, through a second query.
	 */
	public synchronized ArrayList<Channel> getChannels(boolean loadShows) {
		ArrayList<Channel> chs = new ArrayList<Channel>();
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.query(false, TABLE_CHANNEL, new String[] { KEY_ID, KEY_NAME, KEY_LOGO, KEY_FAVORITE,
				KEY_POSITION }, null, null, null, null, KEY_POSITION, null, null);
		if (cursor.moveToFirst()) {
			do {
				Channel chn = new Channel();
				chn.loadFromCursor(cursor);
				chs.add(chn);
			} while (cursor.moveToNext());
		}
		cursor.close();
		db.close();

		if (loadShows) {
			loadShowsIntoChannels(chs);
		}

		return chs;
	}

	/**
	 * Same as getChannels but keeps only rows whose favorite column is 1.
	 */
	public synchronized ArrayList<Channel> getFavoriteChannels(boolean loadShows) {
		ArrayList<Channel> chs = new ArrayList<Channel>();
		SQLiteDatabase db = this.getReadableDatabase();

		Cursor cursor = db.query(false, TABLE_CHANNEL, new String[] { KEY_ID, KEY_NAME, KEY_LOGO, KEY_FAVORITE,
				KEY_POSITION }, KEY_FAVORITE + " = 1", null, null, null, KEY_POSITION, null, null);
		if (cursor.moveToFirst()) {
			do {
				Channel chn = new Channel();
				chn.loadFromCursor(cursor);
				chs.add(chn);
			} while (cursor.moveToNext());
		}
		cursor.close();
		db.close();

		if (loadShows) {
			loadShowsIntoChannels(chs);
		}

		return chs;
	}

	/**
	 * Returns all shows for the given channel ids in ascending start_int order, so each channel's
	 * list ends up chronological.
	 */
	public synchronized ArrayList<Show> getShowsForChannelIds(int[] ids) {

		ArrayList<Show> shows = new ArrayList<Show>();
		// Besides skipping the query, this return keeps substring(1) from running on an empty
		// string, which would throw.
		if (ids.length == 0)
			return shows;

		// For ids {3, 7}, the loop builds ",3,7" and substring(1) leaves "3,7".
		String in = "";
		for (int id : ids) {
			in += "," + id;
		}
		in = in.substring(1);

		SQLiteDatabase db = this.getReadableDatabase();

		Cursor cursor = db.query(false, TABLE_SHOW, new String[] { KEY_ID, KEY_CHANNEL_ID, KEY_TITLE, KEY_DESCRIPTION,
				KEY_START, KEY_STOP }, KEY_CHANNEL_ID + " IN (" + in + ")", null, null, null, KEY_START_INT, null,
				null);
		if (cursor.moveToFirst()) {
			do {
				Show show = new Show();
				show.loadFromCursor(cursor);
				shows.add(show);
			} while (cursor.moveToNext());
		}
		cursor.close();
		db.close();

		return shows;
	}

	/**
	 * Appends each show to the shows list of every channel with a matching id. The nested loop
	 * costs shows × channels comparisons, and lists that already hold shows are extended, not
	 * cleared.
	 */
	private void loadShowsIntoChannels(ArrayList<Channel> chs) {
		int[] ids = new int[chs.size()];
		int i = 0;
		for (Channel ch : chs) {
			ids[i] = ch.getId();
			i++;
		}

		ArrayList<Show> shows = getShowsForChannelIds(ids);

		for (Show show : shows) {
			for (Channel ch : chs) {
				if (ch.getId() == show.getChannelId()) {
					ch.getShows().add(show);
				}
			}
		}

	}

}
