/*
 * Builds a fresh popup on each call. show inflates one icon-and-title row per entry, and tapping a
 * row dismisses the popup and passes the row's index to the caller's action. The action branches
 * on that index in the order of the titles array. Nothing is kept between calls.
 */
package menu;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.calsanor.calsanor.R;
import com.calsanor.calsanor.Util.AppUtil;
import com.calsanor.calsanor.Util.ClipboardUtils;
import com.calsanor.calsanor.Util.ShareUtils;

/**
 * The long-press menu of the preview, a popup below the pressed view doing what the preview's
 * buttons do: for an image share and save to the album, for text copy and share. The popup and the
 * share chooser run on the anchor's activity; context serves the clipboard, album and toasts.
 */
public abstract class LongPressMenu {
    /**
     * Row 0 shares and row 1 saves, matching the order of the titles and icons.
     */
    public static void showForImage(Context context, View anchor, Bitmap bitmap) {
        String[] titles = {context.getString(R.string.ShareTitle), context.getString(R.string.SaveToAlbum)};
        show(anchor, new int[]{R.mipmap.share, R.mipmap.save}, titles, index -> {
            if (index == 0) {
                ShareUtils.shareBitmap(activityOf(anchor), null, null, bitmap);
            } else if (AppUtil.saveToAlbum(context, bitmap)) {
                AppUtil.showToast(context, context.getString(R.string.SaveToAlbumTip));
            }
        });
    }

    public static void showForText(Context context, View anchor, String text) {
        String[] titles = {context.getString(R.string.Copy), context.getString(R.string.ShareTitle)};
        show(anchor, new int[]{R.mipmap.copy, R.mipmap.share}, titles, index -> {
            if (index == 0) {
                ClipboardUtils.copyToClipboard(text, context);
                AppUtil.showToast(context, context.getString(R.string.CopyTip));
            } else {
                ShareUtils.shareTextWithSubject(activityOf(anchor), null, null, text, null, null);
            }
        });
    }

    private interface OnItem {
        void onItem(int index);
    }

    /**
     * Views in dialogs or themed wrappers can have a ContextWrapper as their context, so base
     * contexts are followed until an Activity turns up. If none does, the cast throws
     * ClassCastException.
     */
    private static Activity activityOf(View view) {
        Context context = view.getContext();
        while (!(context instanceof Activity) && context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return (Activity) context;
    }

    private static void show(View anchor, int[] icons, String[] titles, OnItem onItem) {
        Activity activity = activityOf(anchor);
        LayoutInflater inflater = LayoutInflater.from(activity);
        LinearLayout container = (LinearLayout) inflater.inflate(R.layout.pop_up_window, null);
        PopupWindow popup = new PopupWindow(container, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // A background, even a fully transparent one, lets outside touches dismiss the popup on
        // older platforms.
        popup.setBackgroundDrawable(new ColorDrawable(0));
        popup.setOutsideTouchable(true);
        // icons must have at least as many entries as titles; both callers pass two of each.
        for (int i = 0; i < titles.length; i++) {
            View row = inflater.inflate(R.layout.pop_up_item, container, false);
            ((ImageView) row.findViewById(R.id.item_icon)).setImageResource(icons[i]);
            ((TextView) row.findViewById(R.id.item_name)).setText(titles[i]);
            final int index = i;
            row.setOnClickListener(v -> {
                // Dismissed first, so the popup is gone before the action opens a chooser or shows
                // a toast.
                popup.dismiss();
                onItem.onItem(index);
            });
            container.addView(row);
        }
        // Shown below the anchor with no offset. No reference is kept, so only a row tap, an
        // outside touch or back closes it.
        popup.showAsDropDown(anchor);
    }
}
