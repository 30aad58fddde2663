package com.calsanor.calsanor;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;

import org.json.JSONObject;

/**
 * The home-screen widget. Skeleton for the build; filled with the widget issue (issue 6).
 */
public class CalcAppWidget extends AppWidgetProvider {
    public static void updateAll(Context context, AppWidgetManager manager, int[] ids, JSONObject info) {
    }
}
