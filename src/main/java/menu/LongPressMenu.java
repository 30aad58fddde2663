package menu;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

/**
 * The long-press menu of the preview: copy, share and save. Skeleton for the build; filled with the
 * preview screen (issue 7).
 */
public abstract class LongPressMenu {
    public static void showForImage(Context context, View anchor, Bitmap bitmap) {
    }

    public static void showForText(Context context, View anchor, String text) {
    }
}
