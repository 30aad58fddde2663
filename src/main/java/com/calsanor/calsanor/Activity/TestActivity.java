/*
 * Test screen with two jobs. A button saves a snapshot of one layout to the photo album. The
 * screen also fills a widget preview from the JSON returned by MainCalcActivity.buildWidgetInfo. A
 * null result shows the empty-state controls; otherwise the detail controls appear, along with the
 * stored image, a 1-based position, the calculator mode and the angle unit.
 */
package com.calsanor.calsanor.Activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.calsanor.calsanor.R;
import com.calsanor.calsanor.Util.AppUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class TestActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);

        findViewById(R.id.widget_screen_bt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LinearLayout layout = findViewById(R.id.widget_lyt);
                // The drawing cache has to be enabled before getDrawingCache is read. createBitmap
                // copies the cached image, so the saved bitmap is separate from the cache.
                layout.setDrawingCacheEnabled(true);
               Bitmap bitmap = Bitmap.createBitmap(layout.getDrawingCache());  //获取视图的Bitmap

                // The confirmation toast appears only when saveToAlbum reports success; a failed
                // save shows nothing.
                if (AppUtil.saveToAlbum(getBaseContext(), bitmap)) {
                    AppUtil.showToast(getBaseContext(), getString(R.string.SaveToAlbumTip));
                }
            }
        });

        JSONObject widgetObj = MainCalcActivity.buildWidgetInfo(getBaseContext());
        // The progress layout is hidden in both branches, because the widget info has already been
        // built synchronously.
        findViewById(R.id.widget_pg_lyt).setVisibility( View.GONE);
        if ( widgetObj == null) {
            findViewById(R.id.widget_details_lyt).setVisibility( View.GONE);
            findViewById(R.id.widget_empty_lyt).setVisibility( View.VISIBLE);
            findViewById(R.id.widget_manual_bt).setVisibility( View.VISIBLE);
            findViewById(R.id.widget_pre_bt).setVisibility( View.GONE);
            findViewById(R.id.widget_next_bt).setVisibility( View.GONE);
            findViewById(R.id.widget_add_bt).setVisibility( View.VISIBLE);
            findViewById(R.id.widget_details_bt).setVisibility( View.GONE);
        }
        else{
            findViewById(R.id.widget_details_lyt).setVisibility( View.VISIBLE);
            findViewById(R.id.widget_empty_lyt).setVisibility( View.GONE);
            findViewById(R.id.widget_manual_bt).setVisibility( View.GONE);
            findViewById(R.id.widget_pre_bt).setVisibility( View.VISIBLE);
            findViewById(R.id.widget_next_bt).setVisibility( View.VISIBLE);
            findViewById(R.id.widget_add_bt).setVisibility( View.GONE);
            findViewById(R.id.widget_details_bt).setVisibility( View.VISIBLE);

            // If the keys are missing, these defaults apply and the preview shows Pro and Rad.
            int calcMode = 2;
            boolean isRad = true;
            try {

                // A missing calcMode throws before rad is read, so both keep their defaults and
                // the image and position are skipped. If only rad is missing, calcMode is kept and
                // isRad stays true.
                calcMode = widgetObj.getInt("calcMode");
                isRad = widgetObj.getBoolean("rad");

                // image and position are only shown when mode and unit were read
                try {
                    // An error from a missing image, pos or cnt key is caught here, so the mode
                    // and unit labels below are still set. The position is shown 1-based: pos 0
                    // with cnt 5 shows 1/5.
                    Bitmap imgBitmap = AppUtil.decodeBase64Bitmap(widgetObj.getString("light"));
                    ((ImageView) findViewById(R.id.appwidget_calc_img)).setImageBitmap(imgBitmap);

                    int posIndex = widgetObj.getInt("pos");
                    int count = widgetObj.getInt("cnt");
                    ((TextView) findViewById(R.id.appwidget_pos_tv)).setText((posIndex + 1) + "/" + count);
                } catch (JSONException e) {}
            } catch (JSONException e) {
            }

            // Mode 1 maps to Sci and 2 to Pro; any other value, such as 0 or 3, shows Std.
            if (calcMode == 1) {
                ((TextView) findViewById(R.id.appwidget_calc_mode_tv)).setText("Sci");
            } else if (calcMode == 2) {
                ((TextView) findViewById(R.id.appwidget_calc_mode_tv)).setText("Pro");
            } else {
                ((TextView) findViewById(R.id.appwidget_calc_mode_tv)).setText("Std");
            }
            if (isRad) {
                ((TextView) findViewById(R.id.appwidget_rad_tv)).setText("Rad");
            } else {
                ((TextView) findViewById(R.id.appwidget_rad_tv)).setText("Deg");
            }
        }
    }
}
