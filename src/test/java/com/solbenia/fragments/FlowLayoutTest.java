/*
 * Measures a FlowLayout of three image slots, each holding a 40x30 bitmap, at an exact width of
 * 100, lays it out, and checks where the rows break.
 */
package com.solbenia.fragments;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Stamp slots added without layout params wrap their content and go on to a new row when the
 * next one no longer fits.
 */
@RunWith(RobolectricTestRunner.class)
public class FlowLayoutTest {

    @Test
    public void wrapsSlotsIntoRows() {
        FlowLayout layout = new FlowLayout(RuntimeEnvironment.getApplication());
        for (int i = 0; i < 3; i++) {
            ImageView slot = new ImageView(RuntimeEnvironment.getApplication());
            slot.setImageBitmap(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888));
            layout.addView(slot);
        }
        // Width is fixed at 100 and height left unspecified, so the height comes from the rows
        // alone. Slots at x 0 and 40 fill 80, and a third would end at 120, past 100, so it starts
        // a second row at y 30, giving 30 + 30 = 60.
        layout.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        layout.layout(0, 0, 100, layout.getMeasuredHeight());

        assertEquals(60, layout.getMeasuredHeight());
        assertEquals(40, layout.getChildAt(1).getLeft());
        assertEquals(0, layout.getChildAt(2).getLeft());
        assertEquals(30, layout.getChildAt(2).getTop());
    }
}
