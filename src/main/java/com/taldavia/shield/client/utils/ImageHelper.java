package com.taldavia.shield.client.utils;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.net.Uri;
import android.provider.OpenableColumns;

import com.valdador.android.utils.Converter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Bitmaps for people without a picture (monograms and text tiles), round avatars, and the files
 * behind picked images.
 */
public class ImageHelper {

    /**
     * Side of the generated tiles, the size the map scales loaded pictures to.
     */
    private static final float TILE_SIZE_DP = 50;

    /**
     * A tile with the person's initials, for example "JD" for John Doe. Either name may be null or
     * empty.
     */
    public static Bitmap drawMonogram(Context context, int color, String firstName, String lastName,
                                      int textSize, boolean fitText) {
        return drawImage(context, color, getInitial(firstName) + getInitial(lastName), textSize, fitText);
    }

    private static String getInitial(String name) {
        if (name == null || name.trim().length() == 0) {
            return "";
        }
        return name.trim().substring(0, 1).toUpperCase();
    }

    /**
     * A square tile of the given color with the text centred on it in white.
     *
     * @param textSize text size in dp
     * @param fitText  true for a text of any length, such as a group name: the text is made
     *                 smaller until it fits inside the round crop of the tile
     */
    public static Bitmap drawImage(Context context, int color, String text, int textSize, boolean fitText) {
        int size = (int) Converter.convertDpToPixels(context, TILE_SIZE_DP);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(color);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(Converter.convertDpToPixels(context, textSize));
        if (fitText) {
            // The inner width of the circle the tile is cropped to, about 70% of its side.
            float maxWidth = size * 0.7f;
            float width = paint.measureText(text);
            if (width > maxWidth) {
                paint.setTextSize(paint.getTextSize() * maxWidth / width);
            }
        }
        // Centred on the baseline: half the ascent plus descent below the middle.
        float y = size / 2f - (paint.descent() + paint.ascent()) / 2f;
        canvas.drawText(text, size / 2f, y, paint);
        return bitmap;
    }

    /**
     * The bitmap scaled to width x height and cut to the circle (or oval) inside that box. A
     * missing bitmap gives an empty, transparent one of that size.
     */
    public static Bitmap getCroppedBitmap(Bitmap bitmap, int width, int height) {
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        if (bitmap == null) {
            return output;
        }
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setFilterBitmap(true);
        canvas.drawOval(new RectF(0, 0, width, height), paint);
        // Only the pixels inside the oval drawn above take the picture.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()),
                new Rect(0, 0, width, height), paint);
        return output;
    }

    /**
     * The display name of a picked file, or the last segment of its path when the provider gives
     * none.
     */
    public static String getFileName(Context context, Uri uri) {
        String fileName = null;
        if ("content".equals(uri.getScheme())) {
            Cursor cursor = context.getContentResolver().query(uri,
                    new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        fileName = cursor.getString(0);
                    }
                } finally {
                    cursor.close();
                }
            }
        }
        if (fileName == null) {
            fileName = uri.getLastPathSegment();
        }
        return fileName;
    }

    /**
     * Writes the bitmap as a JPEG file of that name in the app's cache folder and returns its file
     * Uri, which the content resolver and the image loader both open.
     *
     * @throws RuntimeException when the file cannot be written
     */
    public static Uri storeImage(Context context, Bitmap bitmap, String fileName) {
        File file = new File(context.getCacheDir(), fileName);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
        return Uri.fromFile(file);
    }
}
