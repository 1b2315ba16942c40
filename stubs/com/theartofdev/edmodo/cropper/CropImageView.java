/*
 * Stands in for the image cropper library (com.theartofdev.edmodo.cropper), which no registry
 * here serves: an image view that crops its picture to the centred area of a fixed aspect ratio.
 */
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

/**
 * Shows a picture loaded through the ContentResolver, with the crop area marked: the largest
 * centred rectangle of the aspect ratio when the ratio is fixed, else the whole picture.
 * getCroppedImage returns that area.
 */
public class CropImageView extends ImageView {

    private static final String TAG = CropImageView.class.getSimpleName();

    /** Longest side a loaded picture is sampled down to. */
    private static final int MAX_SIDE = 2048;

    private Bitmap mBitmap;
    private int mAspectRatioX = 1;
    private int mAspectRatioY = 1;
    private boolean mFixedAspectRatio;

    private final Paint mShade = new Paint();
    private final Paint mBorder = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CropImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mShade.setColor(0xaa000000);
        mBorder.setColor(Color.WHITE);
        mBorder.setStyle(Paint.Style.STROKE);
        mBorder.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Loads the picture at the URI (sampled down to at most 2048 px a side) and shows it; a
     * picture that cannot be read leaves the view empty.
     */
    public void setImageUri(Uri uri) {
        mBitmap = null;
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            decode(uri, bounds);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > MAX_SIDE) {
                options.inSampleSize *= 2;
            }
            mBitmap = decode(uri, options);
        } catch (IOException | SecurityException e) {
            Log.w(TAG, "Cannot read " + uri, e);
        }
        setImageBitmap(mBitmap);
    }

    private Bitmap decode(Uri uri, BitmapFactory.Options options) throws IOException {
        InputStream in = getContext().getContentResolver().openInputStream(uri);
        if (in == null) {
            throw new IOException("No stream for " + uri);
        }
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
    }

    public void setAspectRatio(int aspectRatioX, int aspectRatioY) {
        mAspectRatioX = aspectRatioX;
        mAspectRatioY = aspectRatioY;
        invalidate();
    }

    public void setFixedAspectRatio(boolean fixedAspectRatio) {
        mFixedAspectRatio = fixedAspectRatio;
        invalidate();
    }

    /**
     * The crop area of the picture as a new bitmap.
     *
     * @throws IllegalStateException when no picture is loaded
     */
    public Bitmap getCroppedImage() {
        if (mBitmap == null) {
            throw new IllegalStateException("No image to crop");
        }
        Rect crop = cropRect();
        return Bitmap.createBitmap(mBitmap, crop.left, crop.top, crop.width(), crop.height());
    }

    /** The crop area in picture pixels. */
    private Rect cropRect() {
        int width = mBitmap.getWidth();
        int height = mBitmap.getHeight();
        if (mFixedAspectRatio && mAspectRatioX > 0 && mAspectRatioY > 0) {
            if ((long) width * mAspectRatioY > (long) height * mAspectRatioX) {
                width = Math.max(1, (int) ((long) height * mAspectRatioX / mAspectRatioY));
            } else {
                height = Math.max(1, (int) ((long) width * mAspectRatioY / mAspectRatioX));
            }
        }
        // The crop area is always centred here and cannot be changed, while the library lets the
        // user move and resize its crop window.
        int left = (mBitmap.getWidth() - width) / 2;
        int top = (mBitmap.getHeight() - height) / 2;
        return new Rect(left, top, left + width, top + height);
    }

    /**
     * Shades the picture outside the crop area and outlines the area.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mBitmap == null || getDrawable() == null) {
            return;
        }
        RectF image = new RectF(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
        RectF crop = new RectF(cropRect());
        getImageMatrix().mapRect(image);
        getImageMatrix().mapRect(crop);
        image.offset(getPaddingLeft(), getPaddingTop());
        crop.offset(getPaddingLeft(), getPaddingTop());
        canvas.drawRect(image.left, image.top, image.right, crop.top, mShade);
        canvas.drawRect(image.left, crop.bottom, image.right, image.bottom, mShade);
        canvas.drawRect(image.left, crop.top, crop.left, crop.bottom, mShade);
        canvas.drawRect(crop.right, crop.top, image.right, crop.bottom, mShade);
        canvas.drawRect(crop, mBorder);
    }
}
