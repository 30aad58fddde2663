/*
 * A popup menu tied to its activity. The constructor wraps an empty container in a focusable,
 * outside-touchable popup, and setItems stores the icon and title arrays and calls refresh, which
 * inflates one row per title. A row tap casts the activity to ShareListener and reports the pick.
 * The reporting mode is fixed for all rows during refresh, so changed arrays need another refresh.
 * show and showAt place the popup below or above an anchor.
 */
package geometry;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.calsanor.calsanor.R;

import share.ShareListener;

/**
 * A popup list of icon-and-title items. A pick is reported to the host activity, a ShareListener:
 * when every item has an icon, by the picked icon's resource id (onShareItemClick); otherwise, by
 * its title (onMenuItemClick). Icon -1 leaves a row's icon space empty.
 */
public class ToolMenu {
    public final Activity activity;
    public final PopupWindow popup;
    public final LinearLayout container;
    /**
     * Indexed in step with titles. It needs at least as many entries as titles, or refresh throws
     * ArrayIndexOutOfBoundsException.
     */
    public int[] icons = new int[0];
    public String[] titles = new String[0];
    /**
     * A width in pixels forced on every icon view when above 0. At 0 or below, rows with icon -1
     * collapse the icon space instead of leaving a gap.
     */
    public int iconWidth;

    public ToolMenu(Activity activity) {
        this.activity = activity;
        container = (LinearLayout) LayoutInflater.from(activity).inflate(R.layout.pop_up_window, null);
        popup = new PopupWindow(container, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // A non-null background lets outside touches dismiss the popup on older platforms;
        // transparent keeps the layout's own look.
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popup.setOutsideTouchable(true);
        popup.setAnimationStyle(R.style.PopupWindowAnimation);
    }

    public void setItems(int[] icons, String[] titles, int iconWidth) {
        this.icons = icons;
        this.titles = titles;
        this.iconWidth = iconWidth;
        refresh();
    }

    /** Rebuilds the rows from the current items. */
    public void refresh() {
        container.removeAllViews();
        // Starts true and turns false at the first -1, so for example icons {a, -1} make both rows
        // report their titles.
        boolean byIcon = true;
        for (int icon : icons) {
            byIcon &= icon != -1;
        }
        for (int i = 0; i < titles.length; i++) {
            View row = LayoutInflater.from(activity).inflate(R.layout.pop_up_item, container, false);
            ImageView iconView = row.findViewById(R.id.item_icon);
            if (icons[i] != -1) {
                iconView.setImageResource(icons[i]);
            } else if (iconWidth > 0) {
                iconView.setVisibility(View.INVISIBLE);
            } else {
                iconView.setVisibility(View.GONE);
            }
            if (iconWidth > 0) {
                iconView.getLayoutParams().width = iconWidth;
            }
            ((TextView) row.findViewById(R.id.item_name)).setText(titles[i]);
            final int index = i;
            // Copied to final locals so the lambda captures this row's index and the mode chosen
            // for this build.
            final boolean reportIcon = byIcon;
            row.setOnClickListener(v -> onItemClick(index, reportIcon));
            container.addView(row);
        }
    }

    private void onItemClick(int index, boolean reportIcon) {
        // The activity must implement ShareListener, or the tap throws ClassCastException.
        ShareListener listener = (ShareListener) activity;
        if (reportIcon) {
            listener.onShareItemClick(icons[index]);
        } else {
            listener.onMenuItemClick(titles[index]);
        }
    }

    /** Below the anchor. */
    public void show(View anchor) {
        // A call while the popup is showing is ignored, whereas showAt closes the popup and
        // reopens it.
        if (!popup.isShowing()) {
            popup.showAsDropDown(anchor);
        }
    }

    /** Above the anchor, as for a toolbar at the bottom of the screen. */
    public void showAt(View anchor) {
        if (popup.isShowing()) {
            popup.dismiss();
        }
        // Measuring with UNSPECIFIED gives the content's natural height before it is shown. A
        // 120px anchor and a 300px menu give a y offset of -420, so the menu's bottom meets the
        // anchor's top.
        container.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        popup.showAsDropDown(anchor, 0, -(anchor.getHeight() + container.getMeasuredHeight()));
    }

    public void dismiss() {
        popup.dismiss();
    }
}
