/*
 * Stores a UI color scheme of five colors (action bar background and text, button background and
 * text, screen background) as "#AARRGGBB" strings so it can be serialized. It converts between
 * those strings, packed int colors and ColorTheme. Fields start from ColorTheme.getDefault() and
 * the string setters ignore null. The int accessors and toColorTheme parse the strings with
 * Color.parseColor, and their @JsonIgnore marks keep Jackson from treating them as properties.
 */
package com.cydero.remot.pojo;

import android.graphics.Color;

import com.cydero.remot.ui.material.ColorTheme;
import com.cydero.remot.ui.material.UiUtils;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnore;

public class Theme implements Serializable {


    /**
     * %08X prints the int as eight uppercase hex digits, with negative values shown as unsigned.
     * Opaque red 0xFFFF0000 becomes "#FFFF0000", the alpha-first form that Color.parseColor reads
     * back.
     */
    private String action_bar_bg_color = String.format("#%08X", ColorTheme.getDefault().getActionBarBgColor() & 0xFFFFFFFF);
    private String action_bar_text_color = String.format("#%08X", ColorTheme.getDefault().getActionBarTextColor() & 0xFFFFFFFF);
    private String button_bg_color = String.format("#%08X", ColorTheme.getDefault().getButtonBgColor() & 0xFFFFFFFF);
    private String button_text_color = String.format("#%08X", ColorTheme.getDefault().getButtonTextColor() & 0xFFFFFFFF);
    private String screen_bg_color = String.format("#%08X", ColorTheme.getDefault().getScreenBgColor() & 0xFFFFFFFF);

    private ColorTheme ctCache = null;



    public Theme() {
    }

    /**
     * Field initializers run first and are then overwritten with the source's five strings.
     * ctCache is not copied and stays null.
     */
    public Theme(Theme themeToCopy) {
        action_bar_bg_color = themeToCopy.getAction_bar_bg_color();
        action_bar_text_color = themeToCopy.getAction_bar_text_color();
        button_bg_color = themeToCopy.getButton_bg_color();
        button_text_color = themeToCopy.getButton_text_color();
        screen_bg_color = themeToCopy.getScreen_bg_color();
    }

    /**
     * The strings come from UiUtils.colorToString, so they take that helper's format, not
     * necessarily the "#%08X" form the int setters use.
     */
    public static Theme fromColorTheme(ColorTheme obj) {
        Theme thm = new Theme();
        thm.setAction_bar_bg_color(UiUtils.colorToString(obj.getActionBarBgColor()));
        thm.setAction_bar_text_color(UiUtils.colorToString(obj.getActionBarTextColor()));
        thm.setButton_text_color(UiUtils.colorToString(obj.getButtonTextColor()));
        thm.setButton_bg_color(UiUtils.colorToString(obj.getButtonBgColor()));
        thm.setScreen_bg_color(UiUtils.colorToString(obj.getScreenBgColor()));

        return thm;
    }

    public String getAction_bar_bg_color() {
        return action_bar_bg_color;
    }

    /**
     * A null argument keeps the current value, so a field never becomes null through these setters
     * and keeps its default when a source supplies null.
     */
    public void setAction_bar_bg_color(String action_bar_bg_color) {
        if (action_bar_bg_color != null) {
            this.action_bar_bg_color = action_bar_bg_color;
        }
    }

    public String getAction_bar_text_color() {
        return action_bar_text_color;
    }

    public void setAction_bar_text_color(String action_bar_text_color) {
        if(action_bar_text_color != null) {
            this.action_bar_text_color = action_bar_text_color;
        }
    }

    public String getButton_bg_color() {
        return button_bg_color;
    }

    public void setButton_bg_color(String button_bg_color) {
        if(button_bg_color != null) {
            this.button_bg_color = button_bg_color;
        }
    }

    public String getButton_text_color() {
        return button_text_color;
    }

    public void setButton_text_color(String button_text_color) {
        if(button_text_color != null) {
            this.button_text_color = button_text_color;
        }
    }

    public String getScreen_bg_color() {
        return screen_bg_color;
    }

    public void setScreen_bg_color(String screen_bg_color) {
        if(screen_bg_color != null) {
            this.screen_bg_color = screen_bg_color;
        }
    }

    /**
     * Stores the int in the same "#AARRGGBB" form as the defaults, so getActionBarBgColorInt
     * returns the same int.
     */
    @JsonIgnore
    public void setActionBarBgColorInt(int color) {
        this.action_bar_bg_color = String.format("#%08X", color & 0xFFFFFFFF);
    }
    @JsonIgnore
    public int getActionBarBgColorInt() {
        // Color.parseColor throws IllegalArgumentException when the stored string is not a color
        // it recognizes, and the same holds for the other int getters.
        return Color.parseColor(this.action_bar_bg_color);
    }

    @JsonIgnore
    public void setActionBarTextColorInt(int color) {
        this.action_bar_text_color = String.format("#%08X", color & 0xFFFFFFFF);
    }
    @JsonIgnore
    public int getActionBarTextColorInt() {
        return Color.parseColor(this.action_bar_text_color);
    }

    @JsonIgnore
    public void setButtonBgColorInt(int color) {
        this.button_bg_color = String.format("#%08X", color & 0xFFFFFFFF);
    }
    @JsonIgnore
    public int getButtonBgColorInt() {
        return Color.parseColor(this.button_bg_color);
    }

    @JsonIgnore
    public void setButtonTextColorInt(int color) {
        this.button_text_color = String.format("#%08X", color & 0xFFFFFFFF);
    }
    @JsonIgnore
    public int getButtonTextColorInt() {
        return Color.parseColor(this.button_text_color);
    }

    @JsonIgnore
    public void setScreenBgColorInt(int color) {
        this.screen_bg_color = String.format("#%08X", color & 0xFFFFFFFF);
    }
    @JsonIgnore
    public int getScreenBgColorInt() {
        return Color.parseColor(this.screen_bg_color);
    }

    @JsonIgnore
    public ColorTheme toColorTheme() {
        if (ctCache != null) {
            return ctCache;
        }
        // Builds a new ColorTheme by parsing each stored string. An unparsable string makes
        // Color.parseColor throw, and no ColorTheme is returned.
        ColorTheme ct = new ColorTheme();
        ct.setActionBarBgColor(Color.parseColor(this.action_bar_bg_color));
        ct.setActionBarTextColor(Color.parseColor(this.action_bar_text_color));
        ct.setScreenBgColor(Color.parseColor(this.screen_bg_color));
        ct.setButtonBgColor(Color.parseColor(this.button_bg_color));
        ct.setButtonTextColor(Color.parseColor(this.button_text_color));


        return ct;
    }


}
