package com.valdador.android.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A thin divider line drawn through the middle of the view, along its longer side, so the same
 * view divides stacked or side-by-side layouts.
 */
public class Line extends View {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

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
        mPaint.setColor(Color.LTGRAY);
        // One density-independent pixel wide.
        mPaint.setStrokeWidth(getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth();
        float height = getHeight();
        if (width >= height) {
            canvas.drawLine(0, height / 2, width, height / 2, mPaint);
        } else {
            canvas.drawLine(width / 2, 0, width / 2, height, mPaint);
        }
    }
}
