/*
 * Checks the export settings screen, whose number fields, switches, alignment spinner and colour
 * swatches each write a preference as soon as they change. The fields cap their digits, drop
 * leading zeros and fall back to their defaults when left empty. A restore switch resets the
 * choices, and a colour swatch opens ColorActivity and redraws itself when "Msg_Color" is posted
 * on the EventBus.
 */
package com.calsanor.calsanor.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.widget.SwitchCompat;

import com.calsanor.calsanor.R;
import com.calsanor.calsanor.Util.PreferenceUtil;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import event.MessageEvent;

@RunWith(RobolectricTestRunner.class)
public class ExportSettingActivityTest {
    /**
     * Reads the colour a swatch shows; the swatch background must be a ColorDrawable or the cast
     * fails.
     */
    private static int color(View v) {
        return ((ColorDrawable) v.getBackground()).getColor();
    }

    @Test
    public void fieldsKeepDigitLimitsAndFallBackToDefaultsOnFocusLoss() {
        ActivityController<ExportSettingActivity> c = Robolectric.buildActivity(ExportSettingActivity.class).setup();
        ExportSettingActivity a = c.get();
        EditText size = a.findViewById(R.id.et_font_size);
        EditText row = a.findViewById(R.id.et_row_space);
        EditText scale = a.findViewById(R.id.et_scale);
        // A fresh screen shows font size 16, row spacing 16 and scale 1.
        assertEquals("16", size.getText().toString());
        assertEquals("16", row.getText().toString());
        assertEquals("1", scale.getText().toString());

        // Font size keeps at most two digits, so "123" becomes "12". Scale keeps three, so "2500"
        // becomes "250", and "07" loses its leading zero.
        size.setText("123");
        assertEquals("12", size.getText().toString());
        row.setText("07");
        assertEquals("7", row.getText().toString());
        scale.setText("2500");
        assertEquals("250", scale.getText().toString());
        // Each edit is stored right away, with no save step.
        assertEquals(12, PreferenceUtil.getInt(a, "SP_font_size", 0));
        assertEquals(7, PreferenceUtil.getInt(a, "SP_row_space", 0));
        assertEquals(250, PreferenceUtil.getInt(a, "SP_scale", 0));

        // Emptying a field and then moving focus to another puts its default back (16 for font
        // size, 1 for scale) and stores it.
        size.requestFocus();
        size.setText("");
        scale.requestFocus();
        assertEquals("16", size.getText().toString());
        assertEquals(16, PreferenceUtil.getInt(a, "SP_font_size", 0));
        scale.setText("");
        row.requestFocus();
        assertEquals("1", scale.getText().toString());
        assertEquals(1, PreferenceUtil.getInt(a, "SP_scale", 0));
        c.destroy();
    }

    @Test
    public void choicesPersistAndRestoreDefaultsResetsThem() {
        ActivityController<ExportSettingActivity> c = Robolectric.buildActivity(ExportSettingActivity.class).setup();
        ExportSettingActivity a = c.get();
        SwitchCompat transparent = a.findViewById(R.id.sw_transparent);
        Spinner align = a.findViewById(R.id.sp_align);
        transparent.performClick();
        align.setSelection(2);
        // The spinner reports its selection through the main looper, so the looper is idled before
        // the preference is read.
        Shadows.shadowOf(a.getMainLooper()).idle();
        ((EditText) a.findViewById(R.id.et_font_size)).setText("30");
        assertTrue(PreferenceUtil.getBoolean(a, "SP_transparent", false));
        assertEquals(2, PreferenceUtil.getInt(a, "SP_align", 0));
        // Position 2 of the alignment list is "Right".
        assertEquals("Right", align.getSelectedItem());

        SwitchCompat restore = a.findViewById(R.id.sw_restoreDefault);
        // The restore switch acts like a button. It unchecks itself and resets the transparent
        // switch, the alignment, the font size field and the stored background colour, which goes
        // back to white.
        restore.performClick();
        assertFalse(restore.isChecked());
        assertFalse(transparent.isChecked());
        assertFalse(PreferenceUtil.getBoolean(a, "SP_transparent", true));
        assertEquals(0, PreferenceUtil.getInt(a, "SP_align", -1));
        assertEquals(16, PreferenceUtil.getInt(a, "SP_font_size", 0));
        assertEquals("16", ((EditText) a.findViewById(R.id.et_font_size)).getText().toString());
        assertEquals(Color.WHITE, PreferenceUtil.getInt(a, "SP_backgroundColor", 0));
        c.destroy();
    }

    @Test
    public void swatchOpensColorScreenAndFollowsMsgColor() {
        ActivityController<ExportSettingActivity> c = Robolectric.buildActivity(ExportSettingActivity.class).setup();
        ExportSettingActivity a = c.get();
        View swatch = a.findViewById(R.id.lyt_backgroundColor);
        ((View) swatch.getParent()).performClick();
        // A click on the row holding the swatch opens ColorActivity with the background title and
        // the stored colour, white by default.
        Intent next = Shadows.shadowOf(a).getNextStartedActivity();
        assertEquals(ColorActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(a.getString(R.string.backgroundColor), next.getStringExtra("title"));
        assertEquals(Color.WHITE, next.getIntExtra("color", 0));

        // The swatch rereads the stored colour when "Msg_Color" arrives, so storing blue and
        // posting the event turns it blue.
        PreferenceUtil.putInt(a, "SP_backgroundColor", Color.BLUE);
        EventBus.getDefault().post(new MessageEvent("Msg_Color"));
        assertEquals(Color.BLUE, color(swatch));
        c.destroy();
    }
}
