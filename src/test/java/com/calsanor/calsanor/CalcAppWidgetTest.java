package com.calsanor.calsanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.calsanor.calsanor.Activity.MainCalcActivity;
import com.calsanor.calsanor.Util.AppUtil;
import com.calsanor.calsanor.Util.CryptoUtil;
import com.calsanor.calsanor.Util.NativeBridge;
import com.calsanor.calsanor.Util.PreferenceUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;

import standin.StandInServer;

/** The widget as a launcher places and uses it, drawing widget.xml as the main screen keeps it. */
@RunWith(RobolectricTestRunner.class)
public class CalcAppWidgetTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Shadow of the manager, used to place widgets and fetch the views they draw.
     */
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));

    /** widget.xml with captures oldest first, each {calcMode, rad}; pos counts back from the newest. */
    public static void saveCaptures(Context context, int pos, Object[][] captures) throws Exception {
        // Builds the record the app reads from widget.xml. Each capture gets a 4 by 2 blank image
        // as base64, a result of [1], a time of t0, t1 and so on by its index, and its calcMode
        // and rad.
        JSONArray png = new JSONArray();
        for (Object[] c : captures) {
            JSONObject details = new JSONObject().put("data", new JSONObject().put("result", new JSONArray().put(1)));
            png.put(new JSONObject().put("light", AppUtil.bitmapToBase64(Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888)))
                    .put("details", details).put("time", "t" + png.length()).put("calcMode", c[0]).put("rad", c[1]));
        }
        // pos 0 is the newest capture: with three captures it shows as 1/3, and pos 2 shows as
        // 3/3.
        JSONObject json = new JSONObject().put("build", "1").put("from", "2").put("pos", pos).put("png", png);
        try (FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), "widget.xml"))) {
            // The file holds the record encrypted with the key NativeBridge gives, not plain JSON.
            out.write(CryptoUtil.encrypt(json.toString(), NativeBridge.getCryptoKey()).getBytes());
        }
    }

    /**
     * Runs the posted update after the click and fetches the view again, so the caller sees the
     * widget as redrawn.
     */
    private View click(int widgetId, int viewId) {
        widgets.getViewFor(widgetId).findViewById(viewId).performClick();
        ShadowLooper.idleMainLooper();
        return widgets.getViewFor(widgetId);
    }

    private String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    private void assertOpensMain(String action) {
        // Takes the next activity the application started, so each call checks one start, in
        // order.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainCalcActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(action, started.getStringExtra("Action"));
    }

    @Test
    public void withoutCapturesItShowsAddAndManualWhichOpenTheMainScreen() {
        // No captures are saved here, so the widget shows its empty layout.
        int id = widgets.createWidget(CalcAppWidget.class, R.layout.calc_app_widget);
        View widget = widgets.getViewFor(id);
        assertEquals(View.VISIBLE, widget.findViewById(R.id.widget_empty_lyt).getVisibility());
        assertEquals(View.GONE, widget.findViewById(R.id.widget_details_lyt).getVisibility());
        click(id, R.id.widget_add_bt);
        assertOpensMain("Add");
        click(id, R.id.widget_manual_bt);
        assertOpensMain("Manual");
    }

    @Test
    public void itShowsTheCaptureAtPosAndMovesWithinTheSavedOnes() throws Exception {
        // pos 0 shows the newest capture, mode 2 with rad true, as 1/3 Pro Rad.
        saveCaptures(context, 0, new Object[][]{{0, true}, {1, false}, {2, true}});
        int id = widgets.createWidget(CalcAppWidget.class, R.layout.calc_app_widget);
        View widget = widgets.getViewFor(id);
        assertEquals(View.GONE, widget.findViewById(R.id.widget_empty_lyt).getVisibility());
        assertNotNull(((ImageView) widget.findViewById(R.id.appwidget_calc_img)).getDrawable());
        assertEquals("1/3 Pro Rad", text(widget, R.id.appwidget_pos_tv) + " " + text(widget, R.id.appwidget_calc_mode_tv) + " " + text(widget, R.id.appwidget_rad_tv));
        // Previous at the newest end stays; next walks back to the oldest and stops there.
        assertEquals("1/3", text(click(id, R.id.widget_pre_bt), R.id.appwidget_pos_tv));
        widget = click(id, R.id.widget_next_bt);
        // Next moves one back to the middle capture, mode 1 with rad false.
        assertEquals("2/3 Sci Deg", text(widget, R.id.appwidget_pos_tv) + " " + text(widget, R.id.appwidget_calc_mode_tv) + " " + text(widget, R.id.appwidget_rad_tv));
        click(id, R.id.widget_next_bt);
        // The first of these two clicks reaches the oldest capture, and the second leaves it there
        // at 3/3.
        widget = click(id, R.id.widget_next_bt);
        assertEquals("3/3 Std Rad", text(widget, R.id.appwidget_pos_tv) + " " + text(widget, R.id.appwidget_calc_mode_tv) + " " + text(widget, R.id.appwidget_rad_tv));
        assertEquals("2/3", text(click(id, R.id.widget_pre_bt), R.id.appwidget_pos_tv));
        // The widget's place is kept in the main screen's saved state, where 2/3 is stored as pos
        // 1.
        assertEquals(1, MainCalcActivity.loadWidgetState(context).getInt("pos"));
        click(id, R.id.widget_details_bt);
        assertOpensMain("Details");
    }

    @Test
    public void aNewResultInTheMainScreenRedrawsEveryPlacedWidgetAndClearingHistoryEmptiesThem() throws Exception {
        int[] ids = widgets.createWidgets(CalcAppWidget.class, R.layout.calc_app_widget, 2);
        StandInServer.start();
        // The policy is agreed to for this very build, so the main screen opens without asking for
        // agreement.
        PreferenceUtil.putBoolean(context, "sp_agree_policy", true);
        PreferenceUtil.putLong(context, "SP_version_code", AppUtil.getBuildNumber(context));
        App.loginTime = "synced";
        App.saveUserInfo(context, new JSONObject("{id:'u1'}"));
        MainCalcActivity main = Robolectric.buildActivity(MainCalcActivity.class).setup().get();
        ShadowWebView web = shadowOf(main.webView);
        // The WebView runs no script, so the test signals by hand that the page has finished.
        web.getWebViewClient().onPageFinished(main.webView, NativeBridge.getBaseUrl());
        // The page hands the editor's "1+2" to the server; the result is stored for a capture.
        main.findViewById(R.id.calcBt).performClick();
        // Answers the page's script with a JSON string holding the array ["1+2"], the editor's
        // input.
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("\"[\\\"1+2\\\"]\"");
        File widgetXml = new File(context.getFilesDir(), "widget.xml");
        // Polls up to 200 times at 25 ms, about five seconds in all, until widget.xml holds bytes.
        for (int i = 0; i < 200 && widgetXml.length() == 0; i++) {
            Thread.sleep(25);
        }
        assertTrue(widgetXml.length() > 0);
        ShadowLooper.idleMainLooper();
        // The page renders the result and hands the capture back.
        String png = AppUtil.bitmapToBase64(Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888));
        ((MainCalcActivity.JsBridge) web.getJavascriptInterface(NativeBridge.getBridgeName())).cvt(new JSONObject().put("img", "data:image/png;base64," + png).toString());
        for (int id : ids) {
            // Both placed widgets show the one new capture, in Pro mode.
            assertEquals("1/1 Pro", text(widgets.getViewFor(id), R.id.appwidget_pos_tv) + " " + text(widgets.getViewFor(id), R.id.appwidget_calc_mode_tv));
        }
        // Clearing history through the view tagged ClearHistory must empty every placed widget.
        main.getWindow().getDecorView().findViewWithTag("ClearHistory").performClick();
        for (int id : ids) {
            assertEquals(View.VISIBLE, widgets.getViewFor(id).findViewById(R.id.widget_empty_lyt).getVisibility());
        }
    }
}
