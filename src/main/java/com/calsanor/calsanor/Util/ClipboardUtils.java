/*
 * Puts a string on the Android system clipboard as a plain-text clip with no label, replacing the
 * current primary clip; the given context supplies the clipboard service.
 */
package com.calsanor.calsanor.Util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

public abstract class ClipboardUtils {
    public static void copyToClipboard(final String text, final Context context) {
        final ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        final ClipData clip = ClipData.newPlainText(null, text);
        clipboard.setPrimaryClip(clip);
    }
}
