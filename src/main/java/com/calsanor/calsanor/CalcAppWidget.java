package com.calsanor.calsanor;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

import com.calsanor.calsanor.Activity.MainCalcActivity;
import com.calsanor.calsanor.Util.AppUtil;
import com.calsanor.calsanor.Util.CryptoUtil;
import com.calsanor.calsanor.Util.NativeBridge;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The home-screen widget. It draws the capture that widget.xml's pos selects (pos counts back
 * from the newest, shown as pos + 1 of the count), with its mode and angle unit, or an empty state
 * with Add and Manual. The buttons open the main screen with an "Action" extra; previous and next
 * come back here and move pos within the saved captures.
 */
public class CalcAppWidget extends AppWidgetProvider {
    public static final String ACTION_PRE = "com.calsanor.calsanor.widget.PRE";
    public static final String ACTION_NEXT = "com.calsanor.calsanor.widget.NEXT";

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        updateAll(context, appWidgetManager, appWidgetIds, MainCalcActivity.buildWidgetInfo(context));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // super runs first so the provider still dispatches the standard widget broadcasts. The
        // own actions are handled after it.
        super.onReceive(context, intent);
        if (ACTION_PRE.equals(intent.getAction())) {
            // Previous lowers pos by one and next raises it.
            movePos(context, -1);
        } else if (ACTION_NEXT.equals(intent.getAction())) {
            movePos(context, 1);
        }
    }

    /**
     * Moves pos by step when the result stays within the saved captures, stores it and redraws
     * every placed widget. At either end nothing moves.
     */
    public static void movePos(Context context, int step) {
        try {
            JSONObject json = MainCalcActivity.loadWidgetState(context);
            // With no saved captures there is nothing to move through.
            if (!json.has("png")) {
                return;
            }
            int pos = json.getInt("pos") + step;
            // With 5 captures pos stays within 0..4, so next at 4 does nothing.
            if (pos < 0 || pos >= json.getJSONArray("png").length()) {
                return;
            }
            json.put("pos", pos);
            // The whole state, with the new pos, is encrypted again and overwrites widget.xml.
            File widgetXml = new File(context.getFilesDir() + File.separator + "widget.xml");
            try (FileOutputStream fos = new FileOutputStream(widgetXml)) {
                fos.write(CryptoUtil.encrypt(json.toString(), NativeBridge.getCryptoKey()).getBytes());
            }
        } catch (Exception e) {
            // Any read, parse or write failure returns before the redraw.
            return;
        }
        // The widget is redrawn only after the new pos has been written.
        MainCalcActivity.refreshWidget(context);
    }

    /**
     * Draws info (from MainCalcActivity.buildWidgetInfo: pos, cnt, calcMode, rad, light) on every
     * widget in ids; a null info draws the empty state.
     */
    public static void updateAll(Context context, AppWidgetManager manager, int[] ids, JSONObject info) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.calc_app_widget);
        boolean empty = info == null;
        views.setViewVisibility(R.id.widget_details_lyt, empty ? View.GONE : View.VISIBLE);
        views.setViewVisibility(R.id.widget_empty_lyt, empty ? View.VISIBLE : View.GONE);
        if (empty) {
            views.setOnClickPendingIntent(R.id.widget_add_bt, openMain(context, "Add"));
            views.setOnClickPendingIntent(R.id.widget_manual_bt, openMain(context, "Manual"));
        } else {
            // A missing mode counts as 2, which is shown as "Pro". 1 is shown as "Sci" and
            // anything else as "Std".
            int calcMode = info.optInt("calcMode", 2);
            views.setImageViewBitmap(R.id.appwidget_calc_img, AppUtil.decodeBase64Bitmap(info.optString("light")));
            // pos is zero-based and shown one-based; pos 0 of 5 reads "1/5".
            views.setTextViewText(R.id.appwidget_pos_tv, (info.optInt("pos") + 1) + "/" + info.optInt("cnt"));
            views.setTextViewText(R.id.appwidget_calc_mode_tv, calcMode == 1 ? "Sci" : calcMode == 2 ? "Pro" : "Std");
            // A missing angle unit reads as radians.
            views.setTextViewText(R.id.appwidget_rad_tv, info.optBoolean("rad", true) ? "Rad" : "Deg");
            views.setOnClickPendingIntent(R.id.widget_pre_bt, move(context, ACTION_PRE));
            views.setOnClickPendingIntent(R.id.widget_next_bt, move(context, ACTION_NEXT));
            views.setOnClickPendingIntent(R.id.widget_details_bt, openMain(context, "Details"));
        }
        // One RemoteViews serves all ids, so every placed widget shows the same capture.
        manager.updateAppWidget(ids, views);
    }

    private static PendingIntent openMain(Context context, String action) {
        Intent intent = new Intent(context, MainCalcActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("Action", action);
        // The request code is the action's hash. PendingIntent equality ignores extras, so with a
        // shared code FLAG_UPDATE_CURRENT would make Add, Manual and Details carry the same
        // Action.
        return PendingIntent.getActivity(context, action.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static PendingIntent move(Context context, String action) {
        Intent intent = new Intent(context, CalcAppWidget.class).setAction(action);
        // Request code 0 is enough here, because intents with different actions are separate
        // PendingIntents.
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
