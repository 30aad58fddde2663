/*
 * Checks that the calculator settings switches start checked and that a change made on one screen
 * is read back by a new one.
 */
package com.calsanor.calsanor.Activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.appcompat.widget.SwitchCompat;

import com.calsanor.calsanor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CalcSettingsActivityTest {
    @Test
    public void switchesStartOnAndKeepWhatTheUserSetAcrossARestart() {
        CalcSettingsActivity first = Robolectric.setupActivity(CalcSettingsActivity.class);
        SwitchCompat vibration = first.findViewById(R.id.sw_vibration);
        assertTrue(vibration.isChecked());
        vibration.performClick();
        first.finish();
        // The second screen starts after the first has finished, so its switch state can only come
        // from what the click stored; the untouched new-line switch keeps its default.
        CalcSettingsActivity second = Robolectric.setupActivity(CalcSettingsActivity.class);
        assertFalse(((SwitchCompat) second.findViewById(R.id.sw_vibration)).isChecked());
        assertTrue(((SwitchCompat) second.findViewById(R.id.sw_new_line_up)).isChecked());
    }
}
