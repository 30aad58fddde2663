/*
 * Drives the colour screen's three pickers, the RGB bars and fields, the HSB picker and the
 * palette, and checks that each stores its colour at once. start passes a title and the starting
 * colour. The tests show the title choosing the preference written: "SP_font_color" for the font
 * colour title and "SP_backgroundColor" for the background one.
 */
package com.calsanor.calsanor.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.SeekBar;

import com.calsanor.calsanor.R;
import com.calsanor.calsanor.Util.PreferenceUtil;
import top.defaults.colorpicker.ColorPickerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ColorActivityTest {
    /**
     * Builds the screen and runs it through setup with the "title" and "color" extras.
     */
    private static ActivityController<ColorActivity> start(int titleRes, int color) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ColorActivity.class)
                .putExtra("title", RuntimeEnvironment.getApplication().getString(titleRes)).putExtra("color", color);
        return Robolectric.buildActivity(ColorActivity.class, intent).setup();
    }

    @Test
    public void rgbBarSavesFontColourKeepingAlphaAndExportScreenFollows() {
        // The export screen is opened first so the test can see it follow the font colour change.
        ActivityController<ExportSettingActivity> export = Robolectric.buildActivity(ExportSettingActivity.class).setup();
        // The stored and the passed colour both have alpha 0x80. Moving red to 200 must keep that
        // alpha, giving 0x80C80000.
        PreferenceUtil.putInt(RuntimeEnvironment.getApplication(), "SP_font_color", 0x80000000);
        ActivityController<ColorActivity> c = start(R.string.fontColor, 0x80000000);
        ((SeekBar) c.get().findViewById(R.id.redSBar)).setProgress(200);
        int expected = Color.argb(0x80, 200, 0, 0);
        assertEquals(expected, PreferenceUtil.getInt(c.get(), "SP_font_color", 0));
        assertEquals("200", ((EditText) c.get().findViewById(R.id.redEdt)).getText().toString());
        assertEquals(expected, ((ColorDrawable) export.get().findViewById(R.id.lyt_color).getBackground()).getColor());
        c.destroy();
        export.destroy();
    }

    @Test
    public void rgbFieldsClampTo255AndDropLeadingZero() {
        // Starts from opaque black, so only green changes below.
        ActivityController<ColorActivity> c = start(R.string.fontColor, Color.BLACK);
        EditText green = c.get().findViewById(R.id.greenEdt);
        // "300" is over the 0–255 range and is rewritten as "255", and the bar follows.
        green.setText("300");
        assertEquals("255", green.getText().toString());
        assertEquals(255, ((SeekBar) c.get().findViewById(R.id.greenSBar)).getProgress());
        // The leading zero is dropped, "07" becoming "7", and opaque black with green 7 is stored.
        green.setText("07");
        assertEquals("7", green.getText().toString());
        assertEquals(Color.rgb(0, 7, 0), PreferenceUtil.getInt(c.get(), "SP_font_color", 0));
        c.destroy();
    }

    @Test
    public void hsbPickerSavesTheTouchedColour() {
        ActivityController<ColorActivity> c = start(R.string.fontColor, Color.WHITE);
        c.get().findViewById(R.id.hsb_seg).performClick();
        // Runs what the segment click posted to the main looper before the picker is touched.
        Shadows.shadowOf(c.get().getMainLooper()).idle();
        ColorPickerView picker = c.get().findViewById(R.id.colorPickerView);
        assertEquals(View.VISIBLE, c.get().findViewById(R.id.hsb_lyt).getVisibility());
        long t = SystemClock.uptimeMillis();
        // Hue bar at the left end (red), after a touch in the square's top right corner (full
        // saturation and brightness).
        picker.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, picker.getWidth(), 0, 0));
        picker.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, picker.getHeight() - 1, 0));
        // The picked colour also moves the RGB bars: red to 255 and blue to 0.
        assertEquals(Color.RED, PreferenceUtil.getInt(c.get(), "SP_font_color", 0));
        assertEquals(255, ((SeekBar) c.get().findViewById(R.id.redSBar)).getProgress());
        assertEquals(0, ((SeekBar) c.get().findViewById(R.id.blueSBar)).getProgress());
        c.destroy();
    }

    @Test
    public void paletteTapSavesBackgroundColour() {
        ActivityController<ColorActivity> c = start(R.string.backgroundColor, Color.WHITE);
        c.get().findViewById(R.id.palette_seg).performClick();
        GridView grid = c.get().findViewById(R.id.paletteGridView);
        // The palette holds 120 swatches, and the one at position 3 is pure blue.
        assertEquals(120, grid.getAdapter().getCount());
        grid.performItemClick(grid.getAdapter().getView(3, null, grid), 3, 3);
        assertEquals(Color.BLUE, PreferenceUtil.getInt(c.get(), "SP_backgroundColor", 0));
        // With the background title the font colour preference is left alone.
        assertNotEquals(Color.BLUE, PreferenceUtil.getInt(c.get(), "SP_font_color", 0));
        c.destroy();
    }
}
