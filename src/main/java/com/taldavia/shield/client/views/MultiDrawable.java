package com.taldavia.shield.client.views;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.List;

/**
 * Draws up to four drawables side by side as one picture, the photos of a map cluster: two share
 * the picture in halves, three take a left half and two right quarters, four take the quarters.
 * Each photo is scaled to cover its part and cut to it. The parts are laid out from the size of
 * the bounds, starting at the canvas origin, since the caller draws into a bitmap of that size.
 */
public class MultiDrawable extends Drawable {

    private final List<Drawable> mDrawables;

    public MultiDrawable(List<Drawable> drawables) {
        mDrawables = drawables;
    }

    @Override
    public void draw(Canvas canvas) {
        int count = Math.min(4, mDrawables.size());
        if (count == 0) {
            return;
        }
        int width = getBounds().width();
        int height = getBounds().height();
        int halfWidth = width / 2;
        int halfHeight = height / 2;

        for (int i = 0; i < count; i++) {
            Rect part;
            if (count == 1) {
                part = new Rect(0, 0, width, height);
            } else if (count == 2 || (count == 3 && i == 0)) {
                part = new Rect(i == 0 ? 0 : halfWidth, 0, i == 0 ? halfWidth : width, height);
            } else {
                // Quarters in reading order; with three photos the first took the left half, so
                // the others take the top and bottom right quarters.
                int quarter = count == 3 ? 2 * i - 1 : i;
                boolean right = quarter % 2 == 1;
                boolean bottom = quarter >= 2;
                part = new Rect(right ? halfWidth : 0, bottom ? halfHeight : 0,
                        right ? width : halfWidth, bottom ? height : halfHeight);
            }
            drawInPart(canvas, mDrawables.get(i), part);
        }
    }

    /**
     * Draws the drawable as a square that covers the part, centred on it, and cut to the part.
     */
    private void drawInPart(Canvas canvas, Drawable drawable, Rect part) {
        int side = Math.max(part.width(), part.height());
        int left = part.centerX() - side / 2;
        int top = part.centerY() - side / 2;
        canvas.save();
        canvas.clipRect(part);
        drawable.setBounds(left, top, left + side, top + side);
        drawable.draw(canvas);
        canvas.restore();
    }

    @Override
    public void setAlpha(int alpha) {
        for (Drawable drawable : mDrawables) {
            drawable.setAlpha(alpha);
        }
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        for (Drawable drawable : mDrawables) {
            drawable.setColorFilter(colorFilter);
        }
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
