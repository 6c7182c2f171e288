/*
 * Turns error state into user-facing text and popup icons taken from app resources, and sends log
 * lines to a server on a background thread.
 */
package com.cydero.remot.controller;

import android.graphics.drawable.Drawable;

import com.cydero.remot.ApplicationContext;
import com.cydero.remot.R;
import com.cydero.remot.model.GeneralException;

import java.util.HashMap;

public class ErrorUtils {
    /**
     * Chooses the string from the static GeneralException.exceptionType: internet and parse errors
     * map to their resource strings, and any other type gives "".
     */
    public static String retrieveMessageFromErr(GeneralException ge){
        if(GeneralException.exceptionType==GeneralException.INTERNET_EX){
            return ApplicationContext.getAppContext().getString(R.string.err_internet);
        }else if(GeneralException.exceptionType==GeneralException.PARSE_EX){
            return ApplicationContext.getAppContext().getString(R.string.err_parse);
        }

        return "";
    }

    /**
     * Only an exact match with the localized info title gives the info icon; every other title
     * gets the warning icon, and a null title throws.
     */
    public static Drawable retrievePopupIconByTitle(String title){
        String compare = ApplicationContext.getAppContext().getString(R.string.err_title_info);
        if(title.equals(compare)){
            return ApplicationContext.getAppContext().getResources().getDrawable(R.drawable.popup_icon_info);
        }else{
            return  ApplicationContext.getAppContext().getResources().getDrawable(R.drawable.popup_icon_warning);
        }
    }

    /**
     * Posts the text in the "log" field to a fixed endpoint on a new thread; the reply is ignored
     * and failures are only printed.
     */
    public static void serverLog(final String log){
        Thread t = new Thread(){
          public void run(){
              try{
                  HashMap<String, String> params = new HashMap<String, String>();
                  params.put("log", log);
                  HttpConnectionUtils.doPost(params, "http://api.remote-vendor.example/staging/ircodes/log.php");
              }catch(Exception e){
                  e.printStackTrace();
              }
          }
        };
        t.start();
    }
}
