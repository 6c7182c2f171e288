/*
 * Contract for receiving one integer code per detected gesture.
 */
package com.ixsavo.airmotion;

public interface AirGestureListener {
    void onGestureDetected(int gestureCode);
}
