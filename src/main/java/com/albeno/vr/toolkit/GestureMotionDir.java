/*
 * Turns raw touch events into listener callbacks. OnTouchEvent passes each event to a
 * GestureDetector, which calls back into this object for taps, double taps, long presses, scrolls
 * and flings, and then reports press down and up itself. Scroll distances are scaled down before
 * they are forwarded, and each fling is sorted into one of four directions by its angle and sent
 * as an enum ordinal. Nothing fires unless the caller routes its touch events through
 * OnTouchEvent.
 */
package com.albeno.vr.toolkit;

import android.content.Context;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;

public class GestureMotionDir implements GestureDetector.OnGestureListener,
        GestureDetector.OnDoubleTapListener {
    private GestureDetector mGestureDetector;

    private static final String TAG = "GestureMotionDir";
    private OnGestureDirListener mListener;
    // divisors applied to scroll distances
    private float TOUCHPAD_Y = 128.0f;
    private float TOUCHPAD_X = 128.0f;
    private float mLastPressX;
    private float mLastPressY;
    private float TOUCH_ARGER = 6.0f;
    private boolean handeScroll = false;

    /**
     * onSwip receives the ordinal (0 to 3, in declaration order), so reordering these constants
     * changes the integers listeners see.
     */
    public enum SwipEnum {
        MOVE_FOWRAD,
        MOVE_BACK,
        MOVE_UP,
        MOVE_DOWN,
    }

    public interface OnGestureDirListener {
        public void onPressDown(MotionEvent e);

        public void onPressUp(MotionEvent e);

        public void onPress(MotionEvent e);

        public void onSingleTap(MotionEvent e);

        public void onDoubleTap(MotionEvent e);

        public void onLongPress(MotionEvent e);

        public void onSwip(int direction);

        public void onScroll(float distanceX, float distanceY);
    }

    public GestureMotionDir(Context context, OnGestureDirListener callback) {
        mGestureDetector = new GestureDetector(context, this);
        mListener = callback;
    }

    public void OnTouchEvent(MotionEvent e) {
        // The detector sees each event first, so on the same event its callbacks, such as
        // onSingleTapUp or onDoubleTap, reach the listener before onPressUp or onPressDown.
        mGestureDetector.onTouchEvent(e);
        // Secondary-pointer actions of multi-touch fall through to default and are ignored.
        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:
                handeScroll = false;
                mListener.onPressDown(e);
                // Every down event fires both onPressDown and onPress.
                mListener.onPress(e);
                mLastPressY = e.getY();
                mLastPressX = e.getX();

                Log.d(TAG, "OnPressDown x:" + mLastPressX + " Y:" + mLastPressY);
                break;

            case MotionEvent.ACTION_UP:
                mListener.onPressUp(e);
                Log.d(TAG, "OnPressUp X:" + e.getX() + " Y:" + e.getY());
                break;

            case MotionEvent.ACTION_MOVE:
                Log.v(TAG, "ACTION_MOVE");
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        // Taps are reported through onSingleTapUp instead, so the first tap of a double tap also
        // reaches the listener as a single tap.
        return false;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        Log.d(TAG, "onDoubleTap");
        mListener.onDoubleTap(e);
        return true;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        Log.d(TAG, "onDoubleTapEvent");
        return true;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        Log.d(TAG, "onSingleTap " + e.getX() + "," + e.getY());

        mListener.onSingleTap(e);
        return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                            float distanceY) {
        handeScroll = true;

        // Guards against the detector supplying no start event.
        if (e1 == null || e2 == null) {
            return false;
        }
        Log.d(TAG, "MotionEvent  e1X=" + e1.getX() + "  e1Y" + e1.getY()
                + " e2X=" + e2.getX() + " e2Y=" + e2.getY());
        Log.d(TAG, "onScroll distanceX=" + distanceX + "  distanceY"
                + distanceY);

        // Distance is the previous position minus the current one, so moving the finger 64 px left
        // gives 64 / 128 = 0.5 for X, and moving it right gives a negative value.
        mListener.onScroll((distanceX) / TOUCHPAD_X,
                (distanceY) / TOUCHPAD_Y);

        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        Log.d(TAG, "onLongPress");
        mListener.onLongPress(e);
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                           float velocityY) {
        Log.d(TAG, "onFling");

        handeScroll = true;

        if (e1 == null || e2 == null)
            return false;

        Log.d(TAG, "onFling MotionEvent  e1X=" + e1.getX() + "  e1Y="
                + e1.getY() + " e2X=" + e2.getX() + " e2Y=" + e2.getY());
        Log.d(TAG, "onFling velocityX=" + velocityX + "  velocityY="
                + velocityY);

        // Screen Y grows downward, so a downward fling gives a positive value here.
        float ftmpSwip = e2.getY() - e1.getY();
        float ftmpXswip = e2.getX() - e1.getX();
        // angle of the fling from the vertical axis, in degrees
        double ftmpValue = 180 * Math.atan(Math.abs(ftmpXswip)
                / Math.abs(ftmpSwip)) / Math.PI;
        Log.d(TAG, "angle = " + ftmpValue);

        // Example: dx = 30 and dy = 100 give atan(0.3), about 16.7°, which is vertical, and dy > 0
        // gives MOVE_FOWRAD. Exactly 45° and a purely horizontal fling (90°) take the else branch.
        // With dx = dy = 0 the angle is NaN, so the else branch runs and neither check there
        // matches, so no swipe is sent.
        if (ftmpValue < 45.0f) {
            if (ftmpSwip > 0.0f) {
                Log.v(TAG, "TYPE:" + SwipEnum.MOVE_FOWRAD);
                mListener.onSwip(SwipEnum.MOVE_FOWRAD.ordinal()); // 前进

            }

            if (ftmpSwip < 0.f) {
                Log.v(TAG, "TYPE:" + SwipEnum.MOVE_BACK);
                mListener.onSwip(SwipEnum.MOVE_BACK.ordinal());
            }
        } else {
            // A rightward fling is reported as MOVE_UP and a leftward one as MOVE_DOWN.
            if (ftmpXswip > 0.f) {
                Log.v(TAG, "TYPE:" + SwipEnum.MOVE_UP);
                mListener.onSwip(SwipEnum.MOVE_UP.ordinal());

            }
            if (ftmpXswip < 0.f) {
                Log.v(TAG, "TYPE:" + SwipEnum.MOVE_DOWN);
                mListener.onSwip(SwipEnum.MOVE_DOWN.ordinal());

            }
        }

        return false;
    }

}
