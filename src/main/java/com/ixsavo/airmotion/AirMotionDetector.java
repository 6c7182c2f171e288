/*
 * Turns sensor-context events into AirGestureListener callbacks. The constructor builds an
 * SContextListener that reads a direction from each event by reflection and forwards it;
 * startListening sets the listener that callback reads.
 */
package com.ixsavo.airmotion;

import android.content.Context;
import android.hardware.scontext.SContextEvent;
import android.hardware.scontext.SContextListener;

public class AirMotionDetector {
    private AirGestureListener listener;

    /**
     * The callback passes on the raw value from getDirection unchanged, without mapping it to
     * these codes.
     */
    public static final int LEFT_TO_RIGHT = 1;
    public static final int RIGHT_TO_LEFT = 2;
    public static final int UP_TO_DOWN = 3;
    public static final int DOWN_TO_UP = 4;

    private SContextListener sContextListener;

    private int serviceValue = 7;

    private Context mContext;

    public AirMotionDetector(Context context) {
        mContext = context;
        sContextListener = new SContextListener() {
            public void onSContextChanged(SContextEvent event) {
                // Until startListening sets a listener, events are ignored.
                if (listener != null) {
                    try {
                        // Reflection使用
                        java.lang.reflect.Method getAirMotionContext = event.getClass().getMethod("getAirMotionContext");
                        Object airMotionContext = getAirMotionContext.invoke(event);
                        java.lang.reflect.Method getDirection = airMotionContext.getClass().getMethod("getDirection");
                        int direction = (Integer) getDirection.invoke(airMotionContext);
                        listener.onGestureDetected(direction);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };
    }

    public boolean isAirMotionSupported() {
        return false;
    }

    /**
     * Replaces any previous listener.
     */
    public void startListening(AirGestureListener listener) {
        this.listener = listener;
    }

    public void stopListening() {
    }
}
