/*
 * Turns touch events into remote-control gestures (tap, double tap, long tap, swipes and held
 * swipes) and reports each to one GestureListener with a flag for two-finger input. A shared
 * singleton owns a GestureDetectorCompat and is also its gesture and double-tap listener, so
 * events fed through interceptEvent or processGesture come back as the onFling, onScroll,
 * onLongPress and tap callbacks below. The current touch sequence lives in fields shared by the
 * entry points and callbacks: primary pointer, swiping flag, held-swipe direction and whether it
 * fired, and the two-finger flag. processGesture collapses multi-finger events onto the primary
 * pointer before detection.
 */
package com.cydero.remot.gestures;

import android.content.Context;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.view.MotionEventCompat;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

public class GestureProcessor implements GestureDetector.OnGestureListener,
        GestureDetector.OnDoubleTapListener {

    private static final String TAG = GestureProcessor.class.getCanonicalName();
    /**
     * Single shared processor; the Context passed on the first getInstance call is the only one
     * ever used.
     */
    private static GestureProcessor instance;

    /**
     * Both timeouts are read once from ViewConfiguration in the constructor and stay fixed
     * afterwards.
     */
    private final int mLongPressTimeout;
    private final int mDoubleTapTimeout;
    /**
     * Event time of the previous ACTION_DOWN, compared with the double-tap timeout to decide
     * whether the two-finger flag carries over to the next touch.
     */
    private long mLastDownActionTime;
    private GestureDetectorCompat mDetector;
    private GestureListener mListener;
    /**
     * Set by onScroll once a scroll lasts at least the long-press timeout; read on ACTION_UP to
     * report the end of a held swipe.
     */
    private boolean mIsLongSwipe;
    private SwipeDirection mLongSwipeDirection;
    /**
     * Guards the held-swipe start so it is reported at most once per touch sequence.
     */
    private boolean mIsLongSwipeFired;
    private boolean mIsSwiping;
    private int mTouchSlop;
    /**
     * Pointer id of the first finger down, used to pick which pointer survives when a multi-finger
     * event is reduced to one pointer; interceptEvent sets it to -1 on ACTION_UP.
     */
    private int mPrimaryPointerId;
    /**
     * True when a second pointer went down, meaning the next reported gesture is two-finger; it is
     * cleared after each reported gesture or by a later down outside the double-tap window.
     */
    private boolean mIsDouble;

    private GestureProcessor(Context ctx) {
        mDetector = new GestureDetectorCompat(ctx, this);
        // Registering this object as the double-tap listener as well is what makes onDoubleTap and
        // onSingleTapConfirmed get called.
        mDetector.setOnDoubleTapListener(this);
        mDetector.setIsLongpressEnabled(true);
        ViewConfiguration vc = ViewConfiguration.get(ctx);
        mTouchSlop = vc.getScaledTouchSlop();
        mLongPressTimeout = ViewConfiguration.getLongPressTimeout();
        mDoubleTapTimeout = ViewConfiguration.getDoubleTapTimeout();
    }

    /**
     * Later calls ignore ctx and only swap the listener, so each caller gets the same detector and
     * touch state; there is no synchronization around the lazy creation.
     */
    public static GestureProcessor getInstance(Context ctx, GestureListener listener) {
        if (instance == null) {
            instance = new GestureProcessor(ctx);
        }
        if (instance.mListener != listener) {
            instance.mListener = listener;
        }
        return instance;
    }

    /**
     * Down, pointer-down and moves past the slop return true without reaching the detector; every
     * other action is passed to the detector and its result returned.
     */
    public boolean interceptEvent(MotionEvent event) {
        boolean retVal;
        int action = MotionEventCompat.getActionMasked(event);
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                Log.d(TAG, "Action was DOWN");
                mPrimaryPointerId = event.getPointerId(0);
                return true;

            case MotionEvent.ACTION_MOVE:
                Log.d(TAG, "Action was MOVE");
                if (mIsSwiping) {
                    Log.d(TAG, "Action was MOVE and isSwiping is TRUE");
                    return true;
                }
                // Start swiping once the movement exceeds the touch slop
                float xDiff = getDistanceX(event);
                float yDiff = getDistanceY(event);
                // With a touch slop of 8 px, a move whose largest pointer offset is 10 px sets
                // mIsSwiping, and later moves return true at once.
                if (Math.abs(xDiff) > mTouchSlop || Math.abs(yDiff) > mTouchSlop) {
                    mIsSwiping = true;
                    Log.d(TAG, "Action was MOVE and we START SWIPING");
                    return true;
                }
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                Log.d(TAG, "Action was POINTER DOWN");
                return true;

            case MotionEvent.ACTION_UP:
                // UP clears the primary pointer and then falls through to the reset shared with
                // cancel and pointer-up.
                mPrimaryPointerId = -1;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_POINTER_UP:
                mIsLongSwipe = false;
                mIsSwiping = false;
                mLongSwipeDirection = SwipeDirection.STATIC;
                mIsLongSwipeFired = false;
                break;

            case MotionEvent.ACTION_OUTSIDE:
                Log.d(TAG, "Movement occurred outside bounds of current screen element");
                break;
        }

        retVal = mDetector.onTouchEvent(event);

        return retVal;
    }

    /**
     * Loops over every pointer, takes the oldest history sample minus the current x and keeps the
     * signed value of largest magnitude; with no history it returns 0. Example: pointer 0 going
     * 100→90 gives 10, pointer 1 going 50→70 gives -20, so -20 is returned.
     */
    private float getDistanceX(MotionEvent event) {
        float distanceX = 0f;

        for (int p = 0; p < event.getPointerCount(); p ++) {
            if (event.getHistorySize() > 0) {
                if (Math.abs(event.getHistoricalX(p, 0) - event.getX(p)) > Math.abs(distanceX)) {
                    distanceX = event.getHistoricalX(p, 0) - event.getX(p);
                }
            }
        }

        return distanceX;
    }

    /**
     * Signed start-minus-end x between two events, or 0 if either is null; the magnitude test
     * against 0 only leaves the result at 0 when the x values are equal.
     */
    private float getDistanceX(MotionEvent event1, MotionEvent event2) {
        float distanceX = 0f;

        if (event1 != null && event2 != null) {
            if (Math.abs(event1.getX() - event2.getX()) > Math.abs(distanceX)) {
                distanceX = event1.getX() - event2.getX();
            }
        }

        return distanceX;
    }

    private float getDistanceY(MotionEvent event) {
        float distanceY = 0f;

        for (int p = 0; p < event.getPointerCount(); p ++) {
            if (event.getHistorySize() > 0) {
                if (Math.abs(event.getHistoricalY(p, 0) - event.getY(p)) > Math.abs(distanceY)) {
                    distanceY = event.getHistoricalY(p, 0) - event.getY(p);
                }
            }
        }

        return distanceY;
    }

    private float getDistanceY(MotionEvent event1, MotionEvent event2) {
        float distanceY = 0f;

        if (event1 != null && event2 != null) {
            if (Math.abs(event1.getY() - event2.getY()) > Math.abs(distanceY)) {
                distanceY = event1.getY() - event2.getY();
            }
        }

        return distanceY;
    }

    /**
     * Picks the dominant axis. Positive distanceX means the end is left of the start, so LEFT;
     * negative distanceY means the end is lower on screen, so DOWN. Example: (30, -10) gives LEFT;
     * equal magnitudes, including (0, 0), give STATIC.
     */
    private SwipeDirection getSwipeDirection(float distanceX, float distanceY) {
        if (Math.abs(distanceX) > Math.abs(distanceY)) {
            return distanceX > 0 ? SwipeDirection.LEFT : SwipeDirection.RIGHT;
        } else if (Math.abs(distanceX) < Math.abs(distanceY)) {
            return distanceY < 0 ? SwipeDirection.DOWN : SwipeDirection.UP;
        } else {
            return SwipeDirection.STATIC;
        }
    }

    public boolean processGesture(MotionEvent rawEvent) {
        boolean retVal;

        int action = MotionEventCompat.getActionMasked(rawEvent);

        Log.d(TAG, "RAW EVENT: " + rawEvent.toString());

        if (action == MotionEvent.ACTION_DOWN) {

            // With a 300 ms double-tap timeout, a down 500 ms after the last one clears the
            // two-finger flag, while one 200 ms later keeps it for a two-finger double tap.
            if (rawEvent.getEventTime() - mLastDownActionTime > mDoubleTapTimeout) {
                mIsDouble = false;
            }
            mPrimaryPointerId = rawEvent.getPointerId(0);
            mLastDownActionTime = rawEvent.getEventTime();
        }

        // a second pointer going down marks the gesture as a two-finger gesture
        if (action == MotionEvent.ACTION_POINTER_DOWN) {
            // Exactly two pointers makes the gesture two-finger; a third pointer going down clears
            // the flag again.
            mIsDouble = rawEvent.getPointerCount() == 2;
        }

        MotionEvent event = rawEvent;
        // Rebuilds the event with only the primary pointer so the detector sees a single-finger
        // stream; any exception during the rebuild falls back to the raw event.
        if (rawEvent.getPointerCount() > 1 && mIsDouble) {
            try {
                //We construct pointer properties and coords arrays which will be plugged in as input for our
                //declared MotionEvent
                MotionEvent.PointerProperties []properties = {new MotionEvent.PointerProperties()};
                rawEvent.getPointerProperties(rawEvent.findPointerIndex(mPrimaryPointerId), properties[0]);
                MotionEvent.PointerCoords []pointerCoords = {new MotionEvent.PointerCoords()};
                if (rawEvent.getHistorySize() > 0) {
                    // oldest historical value
                    rawEvent.getHistoricalPointerCoords(rawEvent.findPointerIndex(mPrimaryPointerId),
                            0, pointerCoords[0]);
                } else {
                    // current value
                    rawEvent.getPointerCoords(rawEvent.findPointerIndex(mPrimaryPointerId),
                            pointerCoords[0]);
                }
                // The new event starts at the oldest history sample; pointer-down and pointer-up
                // become MOVE because a one-pointer event cannot carry them.
                MotionEvent firstEvent = MotionEvent.obtain(
                        rawEvent.getDownTime(),
                        rawEvent.getHistorySize() > 0 ? rawEvent.getHistoricalEventTime(0) :
                                rawEvent.getEventTime(),
                        action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_POINTER_UP ?
                                MotionEvent.ACTION_MOVE : action,
                        1, properties, // only 1 pointer
                        pointerCoords, // picks first point
                        rawEvent.getMetaState(),
                        rawEvent.getButtonState(),
                        rawEvent.getXPrecision(),
                        rawEvent.getYPrecision(),
                        rawEvent.getDeviceId(),
                        rawEvent.getEdgeFlags(),
                        rawEvent.getSource(),
                        rawEvent.getFlags());

                // History index 0 is already in the obtained event, so batching starts at 1 and
                // the current sample is appended last, keeping the same time series as the raw
                // event.
                for (int h = 1; h < rawEvent.getHistorySize(); h++) {
                    MotionEvent.PointerCoords[] coord = {new MotionEvent.PointerCoords()};
                    // add all other coords from historical values
                    rawEvent.getHistoricalPointerCoords(rawEvent.findPointerIndex(mPrimaryPointerId), h, coord[0]);
                    firstEvent.addBatch(rawEvent.getHistoricalEventTime(h), coord, rawEvent.getMetaState());
                }
                // add current coordinates
                MotionEvent.PointerCoords[] currentCoord = {new MotionEvent.PointerCoords()};
                rawEvent.getPointerCoords(rawEvent.findPointerIndex(mPrimaryPointerId), currentCoord[0]);
                firstEvent.addBatch(rawEvent.getEventTime(), currentCoord, rawEvent.getMetaState());
                event = firstEvent;
            } catch (Exception x) {
                event = rawEvent;
            }
        }

        if (action == MotionEvent.ACTION_MOVE) {
            // A move is reported as handled when the detector consumes it or when every pointer
            // stayed within the touch slop.
            retVal = mDetector.onTouchEvent(event) ||
                    Math.abs(getDistanceX(event)) <= mTouchSlop && Math.abs(getDistanceY(event)) <= mTouchSlop;
        } else if (action == MotionEvent.ACTION_UP) {
            // Reports the end of a held swipe only if its start was reported, then resets the
            // held-swipe state for the next touch.
            if (mIsLongSwipe && mIsLongSwipeFired) {
                if (mListener != null) {
                    switch (mLongSwipeDirection) {
                        case UP:
                            mListener.onHoldGestureStop(AnymoteGesture.SWIPE_UP_HOLD, mIsDouble);
                            break;
                        case DOWN:
                            mListener.onHoldGestureStop(AnymoteGesture.SWIPE_DOWN_HOLD, mIsDouble);
                            break;
                        case LEFT:
                            mListener.onHoldGestureStop(AnymoteGesture.SWIPE_LEFT_HOLD, mIsDouble);
                            break;
                        case RIGHT:
                            mListener.onHoldGestureStop(AnymoteGesture.SWIPE_RIGHT_HOLD, mIsDouble);
                            break;
                        case STATIC:
                            // fall through
                        default:
                            break;
                    }
                    mIsLongSwipe = false;
                    mLongSwipeDirection = SwipeDirection.STATIC;
                    mIsLongSwipeFired = false;
                }
            }
            // ACTION_UP always returns true whatever the detector returns.
            retVal = mDetector.onTouchEvent(event) || action == MotionEvent.ACTION_UP;
        } else if (action == MotionEvent.ACTION_POINTER_DOWN ||
                action == MotionEvent.ACTION_POINTER_UP) {
            // Pointer down and up are never passed to the detector; they only change the
            // two-finger flag.
            retVal = true;
        } else {
            retVal = mDetector.onTouchEvent(event);
        }

        if (event != rawEvent) {
            // Only the event built above is recycled; the raw event belongs to the caller.
            event.recycle();
        }

        return retVal;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Returning true from onDown lets the detector keep following the sequence so later
        // scroll, fling and tap callbacks arrive.
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (mListener != null) {
            float distanceX = getDistanceX(e1, e2);
            float distanceY = getDistanceY(e1, e2);
            SwipeDirection direction = getSwipeDirection(distanceX, distanceY);
            switch (direction) {
                case UP:
                    mListener.onGestureDetected(AnymoteGesture.SWIPE_UP, mIsDouble);
                    break;
                case DOWN:
                    mListener.onGestureDetected(AnymoteGesture.SWIPE_DOWN, mIsDouble);
                    break;
                case LEFT:
                    mListener.onGestureDetected(AnymoteGesture.SWIPE_LEFT, mIsDouble);
                    break;
                case RIGHT:
                    mListener.onGestureDetected(AnymoteGesture.SWIPE_RIGHT, mIsDouble);
                    break;
                case STATIC:
                    //fall through
                default:
                    // don't do anything
                    break;
            }
        }
        // A fling consumes the two-finger flag whether or not a direction was reported.
        mIsDouble = false;
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        if (mListener != null) {
            mListener.onGestureDetected(AnymoteGesture.LONG_TAP, mIsDouble);
        }
        mIsDouble = false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // Only scrolls lasting at least the long-press timeout count as held swipes. Example: 500
        // ms timeout, scroll at 600 ms with a total y offset of -40 and slop 8 gives a DOWN hold.
        if (e2.getEventTime() - e1.getEventTime() >= mLongPressTimeout) {
            mIsLongSwipe = true;
            // use the distances between the current event and the initial event
            float totalDistanceX = getDistanceX(e1, e2);
            float totalDistanceY = getDistanceY(e1, e2);
            if (Math.abs(totalDistanceX) > mTouchSlop || Math.abs(totalDistanceY) > mTouchSlop) {
                // fire the hold gesture only once per swipe
                if (!mIsLongSwipeFired) {
                    mLongSwipeDirection = getSwipeDirection(totalDistanceX, totalDistanceY);
                    switch (mLongSwipeDirection) {
                        case UP:
                            mListener.onGestureDetected(AnymoteGesture.SWIPE_UP_HOLD, mIsDouble);
                            break;
                        case DOWN:
                            mListener.onGestureDetected(AnymoteGesture.SWIPE_DOWN_HOLD, mIsDouble);
                            break;
                        case LEFT:
                            mListener.onGestureDetected(AnymoteGesture.SWIPE_LEFT_HOLD, mIsDouble);
                            break;
                        case RIGHT:
                            mListener.onGestureDetected(AnymoteGesture.SWIPE_RIGHT_HOLD, mIsDouble);
                            break;
                        case STATIC:
                            // fall through
                        default:
                            // don't do anything
                            break;
                    }
                    // Set even for STATIC, so a held swipe with no dominant axis is never reported
                    // later in the same touch.
                    mIsLongSwipeFired = true;
                }
            }
        }
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {

        return true;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        if (mListener != null) {
            mListener.onGestureDetected(AnymoteGesture.DOUBLE_TAP, mIsDouble);
        }
        mIsDouble = false;
        return true;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        return true;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        if (mListener != null) {
            mListener.onGestureDetected(AnymoteGesture.TAP, mIsDouble);
        }
        mIsDouble = false;
        return true;
    }

    /**
     * STATIC stands for no dominant axis and is also the value that reset code uses for no held
     * swipe.
     */
    private enum SwipeDirection {
        LEFT,
        RIGHT,
        UP,
        DOWN,
        STATIC
    }
}
