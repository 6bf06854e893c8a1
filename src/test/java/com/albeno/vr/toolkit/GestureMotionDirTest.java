/*
 * Feeds synthetic touch sequences into GestureMotionDir under Robolectric and checks the swipe
 * codes it reports. Only onSwip records anything: it appends the direction int to a list that the
 * assertion compares in order.
 */
package com.albeno.vr.toolkit;

import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GestureMotionDirTest {
    private final List<Integer> swipes = new ArrayList<>();
    private final GestureMotionDir gestures = new GestureMotionDir(RuntimeEnvironment.getApplication(), new GestureMotionDir.OnGestureDirListener() {
        public void onPressDown(MotionEvent e) { }
        public void onPressUp(MotionEvent e) { }
        public void onPress(MotionEvent e) { }
        public void onSingleTap(MotionEvent e) { }
        public void onDoubleTap(MotionEvent e) { }
        public void onLongPress(MotionEvent e) { }
        public void onScroll(float distanceX, float distanceY) { }

        public void onSwip(int direction) {
            swipes.add(direction);
        }
    });

    /**
     * Each fling is a down, one move at the midpoint, then an up. The events are 10 ms apart and
     * share the down time, so the whole distance is covered within 20 ms.
     */
    private void fling(long time, float fromX, float fromY, float toX, float toY) {
        gestures.OnTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        gestures.OnTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, (fromY + toY) / 2, 0));
        gestures.OnTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_UP, toX, toY, 0));
    }

    @Test
    public void flingsReportTheirSwipeDirection() {
        // down, mostly vertical; then left, mostly horizontal
        fling(1000, 100, 100, 140, 500);
        // This fling starts 2000 ms after the first, so the two sequences do not overlap in event
        // time.
        fling(3000, 500, 100, 100, 160);
        // The first fling, with dy 400 and dx 40, is expected to report MOVE_FOWRAD's ordinal. The
        // second, with dx -400 and dy 60, is expected to report MOVE_DOWN's ordinal.
        assertEquals(List.of(GestureMotionDir.SwipEnum.MOVE_FOWRAD.ordinal(), GestureMotionDir.SwipEnum.MOVE_DOWN.ordinal()), swipes);
    }
}
