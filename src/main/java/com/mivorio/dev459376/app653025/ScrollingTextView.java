/*
 * A TextView that always reports itself focused, so its marquee keeps scrolling while other views
 * hold focus. Focus changes reach the superclass only when focus is gained, so its focused state
 * is never cleared.
 */
package com.mivorio.dev459376.app653025;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView {

    public ScrollingTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ScrollingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollingTextView(Context context) {
        super(context);
    }

    // Always report focus so the marquee keeps scrolling.
    @Override
    public boolean isFocused() {
        return true;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction,
                                  Rect previouslyFocusedRect) {
        // A loss of view focus is dropped; only gains are passed to the superclass.
        if (focused) {
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean focused) {
        // Window focus is handled the same way: losing it is not passed on, so the marquee is not
        // stopped when the window loses focus.
        if (focused) {
            super.onWindowFocusChanged(focused);
        }
    }
}
