/*
 * Splits the view's height into 26 equal bands, one per letter, draws each letter in its band and
 * tints the touched one. A touch maps its y position to a band, stores it in choose, redraws and
 * tells the listener. Lifting or cancelling resets choose to -1, so no letter is tinted.
 */
package com.solbenia.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * The letter index beside a list: draws A to Z top to bottom and reports the letter under the
 * finger, once each time it changes, as an upper-case one-letter String.
 */
public class SideBar extends View {

    public interface OnTouchingLetterChangedListener {
        void onTouchingLetterChanged(String s);
    }

    private static final String[] letters = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M",
            "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z"};

    private OnTouchingLetterChangedListener listener;
    private int choose = -1;
    private Paint paint = new Paint();

    public SideBar(Context context) {
        super(context);
    }

    public SideBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float singleHeight = getHeight() / (float) letters.length;
        paint.setAntiAlias(true);
        paint.setTextAlign(Paint.Align.CENTER);
        // Text size is 80 percent of a band's height or of the view's width, whichever is smaller,
        // so letters fit a narrow bar.
        paint.setTextSize(Math.min(singleHeight * 0.8f, getWidth() * 0.8f));
        for (int i = 0; i < letters.length; i++) {
            paint.setColor(i == choose ? Color.parseColor("#08afb5") : Color.DKGRAY);
            // The baseline sits a fifth of a band above the band's bottom edge. At 520 px high
            // each band is 20 px, so A is drawn at y 16.
            canvas.drawText(letters[i], getWidth() / 2f, singleHeight * (i + 1) - singleHeight * 0.2f, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            choose = -1;
            invalidate();
            return true;
        }
        int index = (int) (event.getY() / getHeight() * letters.length);
        // Clamping keeps a finger dragged past the top or bottom on A or Z, so the index never
        // leaves the array.
        index = Math.max(0, Math.min(letters.length - 1, index));
        // Comparing with choose gives the listener one call per letter change rather than one per
        // move event.
        if (index != choose) {
            choose = index;
            invalidate();
            if (listener != null)
                listener.onTouchingLetterChanged(letters[index]);
        }
        return true;
    }
}
