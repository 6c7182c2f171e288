/*
 * Wraps the static HtcIrInterface calls, backed by a native library loaded when the class
 * initializes. start enables IR, stop resets it, and transmitIRCmd sends on the caller's thread.
 * learnIRCmd learns on a new thread and hands the result to the Handler given at construction.
 * Every call catches Exception and Error and only prints them, so failures never reach the caller.
 */
package com.htc.htcircontrol;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

/**
 * CIR Control
 */
public class ReflectedCIRControl {

    //**************************************************************************************************
    static {
        try {
            // A missing library raises UnsatisfiedLinkError, an Error, so catching Error keeps
            // class loading from failing; later native calls then fail and are caught in turn.
            System.loadLibrary("htcirinterface_jni");
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }
    }
    //**************************************************************************************************

    //**************************************************************************************************
    // Fields
    //**************************************************************************************************
    Handler handler = null;

    Context context = null;

    /**
     * Shared by all instances and set true on the first construction.
     */
    static boolean didRootStuff = false;
    static boolean printedException = false;
    //**************************************************************************************************

    //**************************************************************************************************
    // Public Constructor
    //**************************************************************************************************
    public ReflectedCIRControl(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
        if (!didRootStuff) {
            didRootStuff = true;
        }
    }
    //**************************************************************************************************

    //**************************************************************************************************
    // Implementation
    //**************************************************************************************************

    /**
     * Initialize the IR device
     */
    public void start() {
        try {
            // Argument 0 is passed straight to the native enable call.
            HtcIrInterface.enableIR(0);
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error er) {
            er.printStackTrace();
        }
    }

    /**
     * Uninitialize the IR device
     */
    public void stop() {
        try {
            HtcIrInterface.doReset();
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error er) {
            er.printStackTrace();
        }
    }

    /**
     * Sends on the calling thread; any failure is printed and not reported back.
     */
    public void transmitIRCmd(final HtcIrData irData, final boolean continuous) {
        try {
            HtcIrInterface.transmitIR(irData);
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error er) {
            er.printStackTrace();
        }
    }

    /**
     * Learns an IR command
     */
    public void learnIRCmd(final int timeout) {
        // Learning runs on its own thread, so the caller's thread is not held while learnIR runs.
        Thread t = new Thread() {
            @Override
            public void run() {

                HtcIrData ird = null;
                try {
                    ird = HtcIrInterface.learnIR(timeout);

                    Message msg = new Message();
                    Bundle bundle = new Bundle();
                    // The receiver identifies a learn result by what == 1 and reads the HtcIrData
                    // from the bundle key "Result"; it may be null if the native call returned
                    // none.
                    msg.what = 1;
                    bundle.putSerializable("Result", ird);
                    msg.setData(bundle);

                    // With no handler the learned data is dropped; the post runs handleMessage
                    // directly on the handler's thread instead of queuing the message.
                    if (handler != null)
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                handler.handleMessage(msg);

                            }
                        });
                } catch (Exception e) {
                    // A failed learn sends no message at all, so the handler cannot tell a failure
                    // from a learn still in progress.
                    e.printStackTrace();
                } catch (Error er) {
                    er.printStackTrace();
                }
            }
        };

        t.start();
    }
    //**************************************************************************************************

}
