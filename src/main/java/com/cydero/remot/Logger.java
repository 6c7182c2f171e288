/*
 * Wraps android.util.Log, and every call does nothing while isLogOn is false. Each level has one
 * form taking an explicit tag and one that builds the tag itself.
 */
package com.cydero.remot;

import android.util.Log;

public class Logger {
    /**
     * Public and mutable, so any caller can switch all logging off at runtime.
     */
    public static boolean isLogOn = true;
    private static String TAG = "#AnyMote ";

    public static void	w(String tag, String msg){
        if(isLogOn)
            Log.w(tag, msg);
    }

    public static void	w(String msg){
        if(isLogOn) {
            // The tag is the fixed prefix plus the current activity's local class name when one is
            // set, for example "#AnyMote ListWidgets".
            String tag = "" + TAG;
            if(BaseActivity.currentInstance != null)
                tag += BaseActivity.currentInstance.getLocalClassName();

            Log.w(tag, msg);
        }
    }

    public static void	e(String tag, String msg){
        if(isLogOn)
            Log.e(tag, msg);
    }

    public static void	e(String msg){
        if(isLogOn){
            String tag = "" + TAG;
            if(BaseActivity.currentInstance != null)
                tag += BaseActivity.currentInstance.getLocalClassName();

            Log.e(tag, msg);
        }
    }

    public static void	d(String tag, String msg){
        if(isLogOn)
            Log.d(tag, msg);
    }

    public static void	d(String msg){
        if(isLogOn) {
            String tag = "" + TAG;
            if(BaseActivity.currentInstance != null)
                tag += BaseActivity.currentInstance.getLocalClassName();

            Log.d(tag, msg);
        }
    }
}
