/*
 * Static getters and setters over one private SharedPreferences file named NAME, where each call
 * looks the file up again through prefs. Each put writes a single key with apply, so the value is
 * readable at once and reaches disk in the background. Bitmaps are stored as Base64 text of a PNG
 * under their key and decoded back on read.
 */
package com.calsanor.calsanor.Util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

/**
 * The app's settings, kept in one SharedPreferences file.
 */
public abstract class PreferenceUtil {
    public static final String NAME = "calsanor";

    /**
     * Every accessor goes through here, so changing NAME or the mode moves all settings at once,
     * and values stored under the old name are no longer read.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return prefs(context).getBoolean(key, defValue);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    public static int getInt(Context context, String key, int defValue) {
        return prefs(context).getInt(key, defValue);
    }

    public static void putInt(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }

    public static long getLong(Context context, String key, long defValue) {
        return prefs(context).getLong(key, defValue);
    }

    public static void putLong(Context context, String key, long value) {
        prefs(context).edit().putLong(key, value).apply();
    }

    public static String getString(Context context, String key, String defValue) {
        return prefs(context).getString(key, defValue);
    }

    public static void putString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    public static void remove(Context context, String key) {
        prefs(context).edit().remove(key).apply();
    }

    /**
     * Kept as a Base64 PNG; null when nothing is stored.
     */
    public static Bitmap getBitmap(Context context, String key) {
        String data = prefs(context).getString(key, null);
        if (data == null) {
            return null;
        }
        // DEFAULT decoding accepts the NO_WRAP text written by putBitmap. Text that is not valid
        // Base64 makes decode throw IllegalArgumentException, and bytes that are not an image make
        // decodeByteArray return null.
        byte[] bytes = Base64.decode(data, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    public static void putBitmap(Context context, String key, Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument of 100 has no effect on the stored bytes.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        // NO_WRAP keeps the Base64 text on one line with no line breaks.
        putString(context, key, Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP));
    }
}
