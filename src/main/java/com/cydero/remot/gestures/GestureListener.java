/*
 * Callbacks for a gesture being recognized and a hold gesture ending.
 */
package com.cydero.remot.gestures;

public interface GestureListener {
    void onGestureDetected(AnymoteGesture gesture, boolean isTwoPointers);

    void onHoldGestureStop(AnymoteGesture gesture, boolean isTwoPointers);
}
