/*
 * Drives SideBar with synthetic touch events after laying it out at a fixed 20×260, because the
 * letter it reports depends on the finger's y within that height. Each event is dispatched at the
 * bar's left edge, and the reported letters are collected in a list.
 */
package com.solbenia.util;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The letter under the finger is reported once per change, upper case, as the list adapters'
 * getPositionForSection expects; a bar without a listener takes touches too (MyStoreList).
 */
@RunWith(RobolectricTestRunner.class)
public class SideBarTest {

    private static void touch(SideBar bar, int action, float y) {
        long now = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 5, y, 0));
    }

    @Test
    public void reportsEachNewLetterUnderTheFinger() {
        SideBar bar = new SideBar(RuntimeEnvironment.getApplication());
        // Measuring and laying out come first, so the bar has its height before any touch.
        bar.measure(View.MeasureSpec.makeMeasureSpec(20, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(260, View.MeasureSpec.EXACTLY));
        bar.layout(0, 0, 20, 260);
        // A touch before any listener is set must be handled without failing.
        touch(bar, MotionEvent.ACTION_DOWN, 5);

        final List<String> letters = new ArrayList<String>();
        bar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
            @Override
            public void onTouchingLetterChanged(String s) {
                letters.add(s);
            }
        });
        touch(bar, MotionEvent.ACTION_DOWN, 25);
        touch(bar, MotionEvent.ACTION_MOVE, 29);
        touch(bar, MotionEvent.ACTION_MOVE, 255);
        touch(bar, MotionEvent.ACTION_MOVE, 400);
        touch(bar, MotionEvent.ACTION_UP, 400);
        touch(bar, MotionEvent.ACTION_DOWN, 255);
        // 25 and 29 fall on the same letter, so C is reported once. 255 gives Z, and the moves to
        // 400 add nothing. After the UP, a new DOWN on Z reports it again.
        assertEquals("[C, Z, Z]", letters.toString());
    }
}
