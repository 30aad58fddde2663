/*
 * Static helpers used across the app's screens: they read this package's own info (version code,
 * version name, signing-certificate digest, manifest meta-data), post toasts to the UI thread,
 * query the display configuration, and decode, scale, encode and save bitmaps. They also launch
 * mail and store activities and read the server's date strings. The methods are independent of one
 * another. The only state they share is the DATE_FORMAT pattern, which parseDate tries before a
 * date-only pattern, so formatDate and isPast accept both shapes. Most failures become a neutral
 * return value (0, "", false or null) rather than an exception.
 */
package com.calsanor.calsanor.Util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Static helpers shared by the screens. Toasts and tips may be called from any thread.
 */
public abstract class AppUtil {
    /** The server's date format. */
    public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * Returns the long version code of this package from the package manager. If the lookup fails
     * it returns 0, which a caller cannot tell apart from a real code of 0.
     */
    public static long getBuildNumber(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).getLongVersionCode();
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /**
     * Reads versionName from this package's own info and gives "" if the lookup fails.
     */
    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * The SHA-256 of the app's signing certificate in hex, or "" when there is none.
     */
    public static String getSign(Context context) {
        // Only the first signature is hashed. Each digest byte becomes two lowercase hex digits,
        // so a result is always 64 characters. Any exception, including a missing SHA-256
        // provider, gives "".
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            if (info.signatures == null || info.signatures.length == 0) {
                return "";
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(info.signatures[0].toByteArray())) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /** Who the request is for: this app's package. */
    public static String getAudience(Context context) {
        return context.getPackageName();
    }

    /**
     * Gives "" when the manifest has no meta-data block. Otherwise String.valueOf turns the value
     * into text, so a number or boolean comes back as its text and a key that is absent comes back
     * as the text "null".
     */
    public static String getMetaData(Context context, String name) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return info.metaData == null ? "" : String.valueOf(info.metaData.get(name));
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * Posting through a main-looper Handler means the toast is built and shown on the UI thread at
     * a later moment, after this call has returned. showTip differs only in using LENGTH_LONG.
     */
    public static void showToast(Context context, String text) {
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, text, Toast.LENGTH_SHORT).show());
    }

    public static void showTip(Context context, String text) {
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, text, Toast.LENGTH_LONG).show());
    }

    /**
     * Masks out only the night bits of uiMode, so other mode bits, such as the UI type, do not
     * affect the result.
     */
    public static boolean isDarkMode(Context context) {
        return (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * A smallest width of 600 dp is the tablet threshold. smallestScreenWidthDp is the same in
     * both orientations, so a device gets the same answer when rotated.
     */
    public static boolean isTabletMode(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public static void hideKeyboard(Activity activity) {
        // Nothing is done when no view has focus, because the window token is taken from the
        // focused view.
        View view = activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /** Decodes plain Base64 (no data-URI prefix); null when it is not an image. */
    public static Bitmap decodeBase64Bitmap(String data) {
        // Base64.DEFAULT tolerates line breaks in the input. Malformed Base64 throws
        // IllegalArgumentException, which becomes null, and bytes that decode but are not an image
        // make decodeByteArray return null.
        try {
            byte[] bytes = Base64.decode(data, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** PNG as plain Base64. */
    public static String bitmapToBase64(Bitmap bitmap) {
        // PNG is lossless, so the quality of 100 is ignored. NO_WRAP keeps the Base64 on one line
        // with no newlines.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    /** Puts a transparent image on white, as an album or another app shows it. */
    public static Bitmap processBitmap(Bitmap bitmap) {
        // The new bitmap has the source's size. It is filled with white first and the source is
        // then drawn at the origin with no Paint, so each partly transparent pixel blends over
        // white and a fully transparent pixel ends up white. The source bitmap is not modified.
        Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(bitmap, 0, 0, null);
        return result;
    }

    /** Decodes an image scaled down to about width x height. */
    public static Bitmap loadBitmap(Context context, Uri uri, int width, int height) {
        try {
            // The same Uri is read twice. The first pass, with inJustDecodeBounds, only fills
            // outWidth and outHeight and allocates no pixels. The stream has to be reopened for
            // the second pass because the first one has been consumed.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                BitmapFactory.decodeStream(in, null, options);
            }
            // sample doubles as long as halving once more would still leave either side at or
            // above its target. Example: for a 4000x3000 source and a 1000x1000 target, 2000>=1000
            // gives 2 and 1000>=1000 gives 4; then 500 and 375 are both below 1000, so sample
            // stays 4 and the result is about 1000x750. A zero or negative target leaves sample at
            // 1, which means full size.
            int sample = 1;
            while (width > 0 && height > 0 && (options.outWidth / (sample * 2) >= width || options.outHeight / (sample * 2) >= height)) {
                sample *= 2;
            }
            options.inJustDecodeBounds = false;
            options.inSampleSize = sample;
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                return BitmapFactory.decodeStream(in, null, options);
            }
        } catch (Exception e) {
            // Any failure, such as a Uri that cannot be opened or a stream error, gives null.
            return null;
        }
    }

    /**
     * Writes the bitmap to the file as PNG. Errors from opening or writing end in the empty catch,
     * so the caller gets no result to check.
     */
    public static void saveBitmap(File file, Bitmap bitmap) {
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
        }
    }

    /**
     * Inserts a MediaStore row whose name includes the current milliseconds, so repeated saves get
     * distinct names, and then writes PNG into that row's output stream. It returns false when
     * insert returns null or an exception occurs, and otherwise the result of compress.
     */
    public static boolean saveToAlbum(Context context, Bitmap bitmap) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "calsanor_" + System.currentTimeMillis() + ".png");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        try {
            Uri uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                return false;
            }
            try (OutputStream out = context.getContentResolver().openOutputStream(uri)) {
                return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Masking with 0xFFFFFF drops the alpha byte, so 0x80FF8800 becomes "#FF8800". The hex is
     * uppercase and zero-padded to six digits.
     */
    public static String colorToHex(int color) {
        return String.format("#%06X", color & 0xFFFFFF);
    }

    public static void sendFeedbackMail(Activity activity, String to, String subject, String body, String chooserTitle) {
        // ACTION_SENDTO with a mailto: Uri limits the handlers to mail apps, and the subject and
        // body travel as extras. The chooser is shown even when only one app could handle the
        // intent.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + to));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        activity.startActivity(Intent.createChooser(intent, chooserTitle));
    }

    public static void openAppStore(Activity activity, String packageName) {
        try {
            // The market: scheme opens an installed store app. When none is installed,
            // ActivityNotFoundException makes the method fall back to the web store page, which
            // needs a browser to open.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    public static String getTimeString(Context context) {
        // Formats the current time in the server's pattern, using the device's default locale.
        return new SimpleDateFormat(DATE_FORMAT, Locale.getDefault()).format(new Date());
    }

    /** A server date shown in pattern; a date it cannot read is shown as it came. */
    public static String formatDate(Context context, String date, String pattern) {
        Date d = parseDate(date);
        return d == null ? date : new SimpleDateFormat(pattern, Locale.getDefault()).format(d);
    }

    /** Whether a server date lies before now; an empty or unreadable date has not passed. */
    public static boolean isPast(String date) {
        Date d = parseDate(date);
        return d != null && d.before(new Date());
    }

    private static Date parseDate(String date) {
        // The full date-time pattern is tried first, then date only, and the first pattern that
        // parses wins. A date-only string fails the first pattern because the time is missing, and
        // then succeeds on the second. Locale.US keeps parsing independent of the device locale.
        // Text that fits neither pattern, such as "", gives null.
        for (String format : new String[]{DATE_FORMAT, "yyyy-MM-dd"}) {
            try {
                return new SimpleDateFormat(format, Locale.US).parse(date);
            } catch (ParseException ignored) {
            }
        }
        return null;
    }

    /** A letter that may name a variable: Latin letters. */
    public static boolean isVariableChar(char c) {
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
    }

    /**
     * Every character must be an ASCII Latin letter, and the loop stops at the first one that is
     * not. An empty name passes the loop but returns false. So "ab" is true, while "" and "a1" are
     * false.
     */
    public static boolean isVariableName(String name) {
        for (int i = 0; i < name.length(); i++) {
            if (!isVariableChar(name.charAt(i))) {
                return false;
            }
        }
        return !name.isEmpty();
    }
}
