package com.valdador.android.utils;

import android.content.Context;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Keeps Serializable objects in the app's private files. An object is kept under its class name
 * and a suffix (the user id, say), so each user has a copy of each kind. Reads and writes are
 * serialised on this class, so a reader never sees half a file.
 */
public class SerializeHelper {
    public static final String TAG = SerializeHelper.class.getSimpleName();

    /**
     * Writes the object to "SimpleName_suffix.ser". A null object writes nothing; a failure is
     * only logged.
     */
    public static void serialize(Context context, Serializable object, String suffix) {
        if (object == null) {
            return;
        }
        writeObject(context, object, getFileName(object.getClass(), suffix));
    }

    /**
     * Reads back what serialize kept for this class and suffix; null when nothing was kept or the
     * file cannot be read.
     */
    public static <T> T deserialize(Context context, Class<T> type, String suffix) {
        Object object = readObject(context, getFileName(type, suffix));
        return type.isInstance(object) ? type.cast(object) : null;
    }

    private static String getFileName(Class<?> type, String suffix) {
        return type.getSimpleName() + "_" + suffix + ".ser";
    }

    /**
     * Writes the object to the private file of that name, replacing its content.
     */
    public static synchronized void writeObject(Context context, Serializable object, String fileName) {
        ObjectOutputStream out = null;
        try {
            out = new ObjectOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE));
            out.writeObject(object);
        } catch (Exception e) {
            Log.e(TAG, "Cannot write " + fileName, e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Reads the object kept in the private file of that name; null when the file is missing or
     * cannot be read.
     */
    public static synchronized Object readObject(Context context, String fileName) {
        ObjectInputStream in = null;
        try {
            in = new ObjectInputStream(context.openFileInput(fileName));
            return in.readObject();
        } catch (FileNotFoundException e) {
            return null;
        } catch (Exception e) {
            Log.e(TAG, "Cannot read " + fileName, e);
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ignored) {
                }
            }
        }
    }
}
