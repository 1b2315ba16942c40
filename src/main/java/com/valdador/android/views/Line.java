package com.valdador.android.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

/**
 * A divider line: the layout gives its thickness and length, and its colour as the background.
 * Without a background it is light grey.
 */
public class Line extends View {

    public Line(Context context) {
        super(context);
        init();
    }

    public Line(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public Line(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        if (getBackground() == null) {
            setBackgroundColor(Color.LTGRAY);
        }
    }
}
