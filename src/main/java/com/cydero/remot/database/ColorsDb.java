/*
 * Stores a palette of color ints in a SQLite table, each row tagged with a type code. onCreate
 * seeds background colors from Globals.BG_COLORS_INTS and font colors from Globals.FONT_COLORS.
 * addColor appends more rows, and getColors returns the colors of one type, newest first, with
 * transparent 0 always placed at the end.
 */
package com.cydero.remot.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.cydero.remot.ApplicationContext;
import com.cydero.remot.model.Globals;

import java.util.ArrayList;

public class ColorsDb extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "db_colors";
    private static final int DATABASE_VERSION = 1;

    private static final String DATABASE_CREATE =
            "create table colors( _id integer primary key, type integer, color integer);";

    /**
     * Only types 1 and 2 are seeded. getColors also folds type 1 into the results for types 3 and
     * 4.
     */
    public static final int TYPE_BACKGROUND_COLOR = 1;
    public static final int TYPE_FONT_COLOR = 2;

    public static final int TYPE_REMOTE_BACKGROUND = 3;
    public static final int TYPE_REMOTE_ACTIONBAR = 4;
    public static final int TYPE_REMOTE_ACTIONBAR_TEXT = 5;

    public ColorsDb() {
        super(ApplicationContext.getAppContext(), DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);

        // Rows receive ids in the map's iteration order, and that order decides where these colors
        // come in getColors.
        for (Integer color : Globals.BG_COLORS_INTS.values()) {
            database.execSQL("INSERT INTO colors(type, color) VALUES(?, ?)", new Object[]{TYPE_BACKGROUND_COLOR, color});
        }

        for (Integer color : Globals.FONT_COLORS.values()) {
            database.execSQL("INSERT INTO colors(type, color) VALUES(?, ?)", new Object[]{TYPE_FONT_COLOR, color});
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
    }

    public ArrayList<Integer> getColors(int type) {
        ArrayList<Integer> result = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        String sql = "SELECT color FROM colors WHERE type=? ORDER BY _id DESC";
        Cursor cursor = db.rawQuery(sql, new String[]{"" + type});

        // For the remote background and action bar types, the palette is widened to include the
        // general background colors. The first cursor is closed before it is replaced. For
        // example, getColors(TYPE_REMOTE_ACTIONBAR) returns type 4 and type 1 colors mixed
        // together, newest _id first.
        if(type == TYPE_REMOTE_BACKGROUND || type== TYPE_REMOTE_ACTIONBAR) {
            cursor.close();
            sql = "SELECT color FROM colors WHERE type=? OR type=? ORDER BY _id DESC";
            cursor = db.rawQuery(sql, new String[]{"" + type, TYPE_BACKGROUND_COLOR + ""});
        }

        while (cursor.moveToNext()) {
            int color = cursor.getInt(0);
            // Zeros are dropped here so transparent shows up exactly once, at the end. For
            // example, rows 5, 0, 7 in that order give the list 5, 7, 0.
            if (color != 0) {
                result.add(color);
            }
        }

        cursor.close();

        // 0 (transparent) is always added last
        result.add(0);
        return result;
    }

    /**
     * Nothing checks for duplicates, so storing a color twice makes getColors list it twice. A new
     * row gets a higher _id, so it comes first in getColors.
     */
    public void addColor(int type, int color) {
        SQLiteDatabase db = this.getWritableDatabase();
        String sql = "INSERT INTO colors(type, color) VALUES(?, ?)";
        db.execSQL(sql, new Object[]{type, color});
    }
}
