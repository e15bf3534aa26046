/*
 * Re-applies the inherited typeface in bold after each constructor, so a typeface set from XML
 * attributes keeps its family and becomes bold.
 */
package com.solbenia.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A Button whose text is always bold.
 */
public class BoldButton extends Button {

    public BoldButton(Context context) {
        super(context);
        setTypeface(getTypeface(), Typeface.BOLD);
    }

    public BoldButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(getTypeface(), Typeface.BOLD);
    }
}
