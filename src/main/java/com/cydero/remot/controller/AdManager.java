/*
 * Bundles the activity it is given, a Handler bound to the looper of the thread that builds it, an
 * analytics object made from that activity, and the screen label it was given.
 */
package com.cydero.remot.controller;

import android.os.Handler;

import com.cydero.remot.BaseActivity;
import com.cydero.remot.model.GoagalAnalytics;

public class AdManager {
    BaseActivity act=null;
    GoagalAnalytics analytics;
    Handler h=null;
    String screen;

    public AdManager(BaseActivity context,String screenOfAd) {
        this.act=context;
        this.h=new Handler();
        this.analytics=new GoagalAnalytics(this.act);
        this.screen=screenOfAd;

    }



    public void showAd() {



    }




}
