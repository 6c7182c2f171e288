/*
 * Builds the whole view tree once in the constructor: a vertical stack of a 40 dp action bar over
 * a screen holding a 3 by 3 grid of nine MaterialButtons numbered 1 to 9. clicker is added last so
 * that it covers the stack. applyTheme copies the current ColorTheme's colors into the bar, the
 * icon, the title, the screen and every button, and sets the button labels. It runs at
 * construction and again on each setTheme call.
 */
package com.cydero.remot.ui.material;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * A small remote drawn in a color theme, to preview it: an action bar with a menu icon and the
 * theme's name, and a few buttons on the screen background. hideTexts leaves the buttons without
 * labels. clicker lies over everything and takes the clicks.
 */
public class RemoteDummyView extends FrameLayout {
    /**
     * This flag is read only in applyTheme, so a change to it shows on the next setTheme call.
     */
    public boolean hideTexts = false;
    public final TextView actionBarIconDummy;
    public final View clicker;

    private final LinearLayout actionBar;
    private final TextView title;
    private final LinearLayout screen;
    private final ArrayList<MaterialButton> buttons = new ArrayList<>();
    private ColorTheme theme = ColorTheme.getDefault();

    public RemoteDummyView(Context context) {
        this(context, null);
    }

    public RemoteDummyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);

        actionBar = new LinearLayout(context);
        actionBar.setGravity(Gravity.CENTER_VERTICAL);
        actionBarIconDummy = new TextView(context);
        // The menu icon is a text character, so it takes the action bar's text color.
        actionBarIconDummy.setText("\u2261");
        actionBarIconDummy.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        actionBarIconDummy.setPadding(dp(8), 0, dp(8), 0);
        title = new TextView(context);
        title.setSingleLine(true);
        actionBar.addView(actionBarIconDummy);
        // A weight of 1 gives the title the rest of the bar's width.
        actionBar.addView(title, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        content.addView(actionBar, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dp(40)));

        screen = new LinearLayout(context);
        screen.setOrientation(LinearLayout.VERTICAL);
        screen.setPadding(dp(6), dp(6), dp(6), dp(6));
        for (int r = 0; r < 3; r++) {
            LinearLayout row = new LinearLayout(context);
            for (int c = 0; c < 3; c++) {
                MaterialButton b = new MaterialButton(context);
                // Example: zero-based row 1, column 2 gives the label 6.
                b.setText(String.valueOf(r * 3 + c + 1));
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f);
                lp.setMargins(dp(3), dp(3), dp(3), dp(3));
                row.addView(b, lp);
                buttons.add(b);
            }
            // Equal weights make the three rows share the screen's height, and the buttons share
            // each row's width.
            screen.addView(row, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        }
        content.addView(screen, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // Added after the content, clicker is drawn above it and is the first to be offered
        // touches.
        clicker = new View(context);
        addView(clicker, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Colors come from the default theme until setTheme is called.
        applyTheme();
    }

    private int dp(int value) {
        // Converts dp to pixels for this display, truncating toward zero.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    public void setTheme(ColorTheme theme) {
        // A null theme falls back to the default theme.
        this.theme = theme == null ? ColorTheme.getDefault() : theme;
        applyTheme();
    }

    public void setName(String name) {
        title.setText(name);
    }

    private void applyTheme() {
        actionBar.setBackgroundColor(theme.getActionBarBgColor());
        actionBarIconDummy.setTextColor(theme.getActionBarTextColor());
        title.setTextColor(theme.getActionBarTextColor());
        screen.setBackgroundColor(theme.getScreenBgColor());
        for (int i = 0; i < buttons.size(); i++) {
            MaterialButton b = buttons.get(i);
            b.setTheme(theme);
            b.setTextColor(theme.getButtonTextColor());
            // Labels are rebuilt from the list index, which matches the constructor's 1 to 9
            // order.
            b.setText(hideTexts ? "" : String.valueOf(i + 1));
        }
    }
}
