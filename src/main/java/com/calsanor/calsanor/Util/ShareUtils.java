/*
 * Sends text, text with a title and subject, or an image through Android's share chooser. When
 * both a package and a class name are given, the intent targets that one component. A package name
 * alone limits the share to that app, and with neither, every matching app is offered. shareBitmap
 * writes the bitmap to a file in app storage and passes it to shareFile, which turns the file into
 * a content URI with read and write grants.
 */
package com.calsanor.calsanor.Util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;

public abstract class ShareUtils {
    public static void shareText(final Activity context, final String content) {
        final Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, content);
        context.startActivity(Intent.createChooser(intent, "Share"));
    }
    public static void shareTextWithSubject(final Context context, final String packageName, final String className, final String content, final String title, final String subject) {
        final Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("text/plain");
        if (isNonEmpty(className) && isNonEmpty(packageName)) {
            intent.setComponent(new ComponentName(packageName, className));
        } else if (isNonEmpty(packageName)) {
            intent.setPackage(packageName);
        }
        intent.putExtra(Intent.EXTRA_TEXT, content);
        // An empty title or subject is left out instead of being sent as an empty extra.
        if (title != null && !TextUtils.isEmpty(title)) {
            intent.putExtra(Intent.EXTRA_TITLE, title);
        }
        if (subject != null && !TextUtils.isEmpty(subject)) {
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }
        context.startActivity(Intent.createChooser(intent, "Share"));
    }
    /**
     * The File must lie under a path that the "com.calsanor.calsanor.fileprovider" authority
     * exposes. If it does not, getUriForFile throws. A missing file shows a toast instead of
     * sharing.
     */
    public static void shareFile(final Activity context, final String packageName, final String className, final File share) {
        if (share.exists()) {
            final Uri uri = FileProvider.getUriForFile(context, "com.calsanor.calsanor.fileprovider", share);
            final Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.setType("image/*");
            if (isNonEmpty(packageName) && isNonEmpty(className)) {
                intent.setComponent(new ComponentName(packageName, className));
            } else if (isNonEmpty(packageName)) {
                intent.setPackage(packageName);
            }
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            // The receiving app needs these grants to open the content URI; without them it cannot
            // read the shared file.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            context.startActivity(Intent.createChooser(intent, "Share"));
        } else {
            Toast.makeText(context, "文件不存在", Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Returns true only for a non-null string with at least one character, so whitespace-only
     * strings count as non-empty.
     */
    public static boolean isNonEmpty(final String s) {
        return s != null && !TextUtils.isEmpty(s);
    }
    public static void shareBitmap(final Activity activity, final String packageName, final String className, final Bitmap bitmap) {
        // Every call uses the same fixed path, the files directory plus share.png, so each bitmap
        // share targets the same file. shareFile shares it only if a file exists there after
        // saveBitmap runs.
        final File share = new File(activity.getFilesDir() + File.separator + "share.png");
        AppUtil.saveBitmap(share, bitmap);
        shareFile(activity, packageName, className, share);
    }
}
