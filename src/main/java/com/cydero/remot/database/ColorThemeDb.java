/*
 * Keeps color themes in a SQLite table, one row per theme holding a name, a type code and one
 * integer column per UI color. onCreate builds the table and seeds seven themes of type
 * TYPE_REMOTE_DEFAULT. getThemes and getTheme read rows back through loadThemeFromCursor, while
 * addTheme, updateTheme and deleteTheme write them. The constructor takes the context from
 * ApplicationContext, so the helper can be built without passing one. The two-argument addTheme
 * lets onCreate insert into the database it is handed, because SQLiteOpenHelper does not allow
 * getWritableDatabase to be called from inside onCreate.
 */
package com.cydero.remot.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Color;

import com.cydero.remot.ApplicationContext;
import com.cydero.remot.ui.material.ColorTheme;

import java.util.ArrayList;

public class ColorThemeDb extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "db_themes";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade, not onCreate, on devices that already
     * have the file, so existing rows and seed themes stay as they are.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * Because _id is declared integer primary key, it aliases SQLite's rowid and is filled in
     * automatically when an insert leaves it out, which addTheme relies on. Colors are stored as
     * Android ARGB ints, so opaque colors are negative numbers: opaque white, 0xFFFFFFFF, is -1 as
     * a Java int, and SQLite's signed integer column holds that as is.
     */
    private static final String DATABASE_CREATE =
            "create table color_themes( "
                    + "_id integer primary key, "
                    + "type               integer, "
                    + "name               text, "
                    + "screen_bg          integer, "
                    + "action_bar_bg      integer, "
                    + "action_bar_txt     integer, "
                    + "button_txt         integer, "
                    + "button_bg          integer, "
                    + "popup_button_pos   integer, "
                    + "popup_button_neg   integer, "
                    + "popup_bg           integer, "
                    + "popup_txt          integer, "
                    + "nav_drawer_bg      integer, "
                    + "add_button         integer, "
                    + "exec_button_orange integer, "
                    + "exec_button_green  integer, "
                    + "txt_normal         integer, "
                    + "txt_subtitle       integer, "
                    + "hint_focused       integer, "
                    + "divider            integer, "
                    + "accent_color       integer, "
                    + "error_color        integer"
                    + ");";



    /**
     * Stored in the type column and used by getThemes as its filter; onCreate seeds only
     * TYPE_REMOTE_DEFAULT rows.
     */
    public static final int TYPE_REMOTE_DEFAULT = 0;
    public static final int TYPE_REMOTE_CUSTOM = 1;
    public static final int TYPE_APP_DEFAULT = 2;
    public static final int TYPE_APP_CUSTOM = 3;

    public ColorThemeDb() {
        super(ApplicationContext.getAppContext(), DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        // The table has to exist before the addTheme calls below insert into it.
        database.execSQL(DATABASE_CREATE);

        // create the default themes for remote
        // theme 0 (Default)
        ColorTheme theme = ColorTheme.getDefault();
        theme.setName("Default Dark");
        theme.setThemeType(ColorThemeDb.TYPE_REMOTE_DEFAULT);
        theme.getButtonBgColor();
        // In an empty table SQLite gives the first row rowid 1, so the seven seeds get ids 1 to 7
        // in this order; the returned id is not needed here.
        addTheme(theme, database);

        // theme 1
        theme = new ColorTheme();
        theme.setName("Night Sky");
        theme.setThemeType(ColorThemeDb.TYPE_REMOTE_DEFAULT);
        // Color.rgb always sets alpha to 255, so every seeded color is fully opaque.
        theme.setButtonBgColor(Color.rgb(70, 106, 131));
        theme.setButtonTextColor(Color.rgb(255, 255, 255));
        theme.setActionBarBgColor(Color.rgb(51, 65, 78));
        theme.setActionBarTextColor(Color.rgb(255, 255, 255));
        theme.setScreenBgColor(Color.rgb(38, 48, 59));
        addTheme(theme, database);

        // theme 2
        theme = new ColorTheme();
        theme.setName("Sunset Grass");
        theme.setThemeType(ColorThemeDb.TYPE_REMOTE_DEFAULT);
        theme.setButtonBgColor(Color.rgb(3, 185, 152));
        theme.setButtonTextColor(Color.rgb(255, 255, 255));
        theme.setActionBarBgColor(Color.rgb(243, 197, 2));
        theme.setActionBarTextColor(Color.rgb(57, 67, 76));
        theme.setScreenBgColor(Color.rgb(45, 62, 82));
        addTheme(theme, database);

        // theme 3
        theme = new ColorTheme();
        theme.setName("High Contrast 1");
        theme.setThemeType(ColorThemeDb.TYPE_REMOTE_DEFAULT);
        theme.setButtonBgColor(Color.rgb(27, 28, 29));
        theme.setButtonTextColor(Color.rgb(255, 255, 255));
        theme.setActionBarBgColor(Color.rgb(225, 225, 225));
        theme.setActionBarTextColor(Color.rgb(20, 21, 22));
        theme.setScreenBgColor(Color.rgb(255, 255, 255));
        addTheme(theme, database);

        // theme 4
        theme = new ColorTheme();
        theme.setName("High Contrast 2");
        theme.setThemeType(ColorThemeDb.TYPE_REMOTE_DEFAULT);
        theme.setButtonBgColor(Color.rgb(255, 255, 255));
        theme.setButtonTextColor(Color.rgb(0, 0, 0));
        theme.setActionBarBgColor(Color.rgb(255, 255, 255));
        theme.setActionBarTextColor(Color.rgb(0, 0, 0));
        theme.setScreenBgColor(Color.rgb(0, 0, 0));
        addTheme(theme, database);

        // theme 5
        theme = new ColorTheme();
        theme.setName("Plain Gray");
        theme.setThemeType(ColorThemeDb.TYPE_REMOTE_DEFAULT);
        theme.setButtonBgColor(Color.rgb(108, 100, 113));
        theme.setButtonTextColor(Color.rgb(255, 255, 255));
        theme.setActionBarBgColor(Color.rgb(108, 100, 113));
        theme.setActionBarTextColor(Color.rgb(255, 255, 255));
        theme.setScreenBgColor(Color.rgb(203, 209, 211));
        addTheme(theme, database);

        // theme 6
        theme = new ColorTheme();
        theme.setName("Silver");
        theme.setThemeType(ColorThemeDb.TYPE_REMOTE_DEFAULT);
        theme.setButtonBgColor(Color.rgb(222, 222, 222));
        theme.setButtonTextColor(Color.rgb(51, 51, 51));
        theme.setActionBarBgColor(Color.rgb(51, 51, 51));
        theme.setActionBarTextColor(Color.rgb(255, 255, 255));
        theme.setScreenBgColor(Color.rgb(25, 99, 129));
        addTheme(theme, database);
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
    }

    /**
     * Returns the themes of one type in ascending _id order, which is insertion order, or an empty
     * list if none match. The type is bound as text, and SQLite's integer affinity on the column
     * converts it back to a number, so "0" matches rows whose type is 0.
     */
    public ArrayList<ColorTheme> getThemes(int type) {
        final ArrayList<ColorTheme> result = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        // "_id, *" yields _id twice, with the same value in both columns, so it does not matter
        // which one getColumnIndex picks.
        String sql = "SELECT _id, * FROM color_themes WHERE type=? ORDER BY _id ASC";
        Cursor cursor = db.rawQuery(sql, new String[]{"" + type});
        if (!cursor.isClosed()) {
            while (cursor.moveToNext()) {
                ColorTheme theme = loadThemeFromCursor(cursor);
                result.add(theme);
            }
        }
        cursor.close();
        return result;
    }

    /**
     * Returns null when no row has this id; the cursor is closed on both paths.
     */
    public ColorTheme getTheme(int id) {
        SQLiteDatabase db = this.getReadableDatabase();
        String sql = "SELECT _id, * FROM color_themes WHERE _id=? ";

        Cursor cursor = db.rawQuery(sql, new String[]{""+id});
        if(!cursor.isClosed() && cursor.moveToNext()) {
            ColorTheme theme = loadThemeFromCursor(cursor);
            cursor.close();
            return  theme;
        }
        cursor.close();
        return  null;
    }

    /**
     * Columns are looked up by name, so column order in the SELECT does not matter, but each name
     * must be present: getColumnIndex returns -1 for a missing one, and getInt(-1) throws.
     */
    private ColorTheme loadThemeFromCursor(Cursor cursor) {
        int screenBgIndex = cursor.getColumnIndex("screen_bg");
        int actionBarBgIndex = cursor.getColumnIndex("action_bar_bg");
        int actionBarTextIndex = cursor.getColumnIndex("action_bar_txt");
        int buttonTxtIndex = cursor.getColumnIndex("button_txt");
        int buttonBgIndex = cursor.getColumnIndex("button_bg");
        int popupButtonPos = cursor.getColumnIndex("popup_button_pos");
        int popupButtonNeg = cursor.getColumnIndex("popup_button_neg");
        int popupBg = cursor.getColumnIndex("popup_bg");
        int popupTxt = cursor.getColumnIndex("popup_txt");
        int navDrawerBg = cursor.getColumnIndex("nav_drawer_bg");
        int addButton = cursor.getColumnIndex("add_button");
        int execOrangeButton = cursor.getColumnIndex("exec_button_orange");
        int execGreenButton = cursor.getColumnIndex("exec_button_green");
        int textNormal = cursor.getColumnIndex("txt_normal");
        int textSubtitle = cursor.getColumnIndex("txt_subtitle");
        int hintFocused = cursor.getColumnIndex("hint_focused");
        int divider = cursor.getColumnIndex("divider");
        int accentColor = cursor.getColumnIndex("accent_color");
        int errorColor = cursor.getColumnIndex("error_color");
        int nameIndex = cursor.getColumnIndex("name");
        int typeIndex = cursor.getColumnIndex("type");
        int idIndex = cursor.getColumnIndex("_id");

        ColorTheme theme = new ColorTheme();
        theme.setScreenBgColor(cursor.getInt(screenBgIndex));
        theme.setActionBarBgColor(cursor.getInt(actionBarBgIndex));
        theme.setActionBarTextColor(cursor.getInt(actionBarTextIndex));
        theme.setButtonBgColor(cursor.getInt(buttonBgIndex));
        theme.setButtonTextColor(cursor.getInt(buttonTxtIndex));
        theme.setButtonPopupPosColor(cursor.getInt(popupButtonPos));
        theme.setButtonPopupNegColor(cursor.getInt(popupButtonNeg));
        theme.setPopupBgColor(cursor.getInt(popupBg));
        theme.setPopupText(cursor.getInt(popupTxt));
        theme.setNavDrawerBckg(cursor.getInt(navDrawerBg));
        // add_button is read into AddButtonOrange and exec_button_green into ExecuteButtonBlue.
        // addTheme and updateTheme write back from the same getters, so a theme keeps its values
        // through a save and a load.
        theme.setAddButtonOrange(cursor.getInt(addButton));
        theme.setExecuteButtonOrange(cursor.getInt(execOrangeButton));
        theme.setExecuteButtonBlue(cursor.getInt(execGreenButton));
        theme.setTextNormal(cursor.getInt(textNormal));
        theme.setTextSubtitle(cursor.getInt(textSubtitle));
        theme.setHintFocused(cursor.getInt(hintFocused));
        theme.setDivider(cursor.getInt(divider));
        theme.setAccentColor(cursor.getInt(accentColor));
        theme.setErrorColor(cursor.getInt(errorColor));
        theme.setName(cursor.getString(nameIndex));
        theme.setThemeType(cursor.getInt(typeIndex));
        // The id comes from the row, so a loaded theme can be passed to updateTheme or
        // deleteTheme.
        theme.setId(cursor.getInt(idIndex));

        return theme;
    }

    public int addTheme(ColorTheme theme) {
        SQLiteDatabase db = this.getWritableDatabase();
        return addTheme(theme, db);
    }

    /**
     * The theme's own id is not written. SQLite assigns _id, and the id is returned to the caller.
     * Callers inside onCreate must pass the database they were given.
     */
    public int addTheme(ColorTheme theme, SQLiteDatabase db) {
        // The position of each value has to match the column list in the INSERT below. For
        // example, the second value is the type and the sixth is the button text color.
        Object[] args = {
                theme.getName(),
                theme.getThemeType(),
                theme.getScreenBgColor(),
                theme.getActionBarBgColor(),
                theme.getActionBarTextColor(),
                theme.getButtonTextColor(),
                theme.getButtonBgColor(),
                theme.getButtonPopupPosColor(),
                theme.getButtonPopupNegColor(),
                theme.getPopupBgColor(),
                theme.getPopupText(),
                theme.getNavDrawerBckg(),
                theme.getAddButtonOrange(),
                theme.getExecuteButtonOrange(),
                theme.getExecuteButtonBlue(),
                theme.getTextNormal(),
                theme.getTextSubtitle(),
                theme.getHintFocused(),
                theme.getDivider(),
                theme.getAccentColor(),
                theme.getErrorColor()
        };
        // Twenty-one columns and twenty-one placeholders; adding a column means adding it in the
        // same position in both this list and args.
        String sql = "INSERT INTO color_themes(name, type, screen_bg, action_bar_bg, action_bar_txt, button_txt, button_bg, popup_button_pos, popup_button_neg, popup_bg, popup_txt, nav_drawer_bg, add_button, exec_button_orange, exec_button_green, txt_normal, txt_subtitle, hint_focused, divider, accent_color, error_color) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        db.execSQL(sql, args);

        // The largest _id in the table is returned as the new row's id.
        String query = "SELECT _id from color_themes order by _id DESC limit 1";
        Cursor c = db.rawQuery(query, new String[]{});
        if (c != null && c.moveToFirst()) {
            int newId = c.getInt(0); //The 0 is the column index, we only have 1 column, so the index is 0
            c.close();
            return newId;
        }
        if (c != null) {
            c.close();
        }
        // Returns -1 when the id query gives no cursor or no row.
        return -1;
    }

    /**
     * Overwrites the name and every color of the row whose _id equals theme.getId(). The type
     * column is not in the SET list, so a theme keeps the type it was inserted with. If no row has
     * that id, nothing changes and no error is raised.
     */
    public void updateTheme(ColorTheme theme) {
        Object[] args = {
                // name screen_bg action_bar_bg action_bar_txt button_txt button_bg popup_button_pos popup_button_neg popup_bg popup_txt nav_drawer_bg add_button exec_button_orange exec_button_green
                theme.getName(),
                theme.getScreenBgColor(),
                theme.getActionBarBgColor(),
                theme.getActionBarTextColor(),
                theme.getButtonTextColor(),
                theme.getButtonBgColor(),
                theme.getButtonPopupPosColor(),
                theme.getButtonPopupNegColor(),
                theme.getPopupBgColor(),
                theme.getPopupText(),
                theme.getNavDrawerBckg(),
                theme.getAddButtonOrange(),
                theme.getExecuteButtonOrange(),
                theme.getExecuteButtonBlue(),
                theme.getTextNormal(),
                theme.getTextSubtitle(),
                theme.getHintFocused(),
                theme.getDivider(),
                theme.getAccentColor(),
                theme.getErrorColor(),
                theme.getId()
        };
        String sql = "UPDATE color_themes SET name=?, screen_bg=?, action_bar_bg=?, action_bar_txt=?, button_txt=?, button_bg=?, popup_button_pos=?, popup_button_neg=?, popup_bg=?, popup_txt=?, nav_drawer_bg=?, add_button=?, exec_button_orange=?, exec_button_green=?, txt_normal=?, txt_subtitle=?, hint_focused=?, divider=?, accent_color=?, error_color=?  WHERE _id=?";
        getWritableDatabase().execSQL(sql, args);
    }

    /**
     * Removes the row with this id whatever its type, including seeded themes; an id with no row
     * leaves the table unchanged.
     */
    public void deleteTheme(int id) {
        SQLiteDatabase db = this.getWritableDatabase();
        Object[] args = {
                id
        };
        String sql = "DELETE FROM color_themes WHERE _id = ?";
        db.execSQL(sql, args);
    }
}
