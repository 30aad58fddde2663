/*
 * Calculator settings screen that shows two switches, for vibration and for the new-line-up
 * option, and stores each in preferences under its own key. onCreate wires the top bar, whose back
 * button finishes the activity and whose action button calls shareText, then loads each switch
 * from preferences and saves every later toggle through its listener.
 */
package com.calsanor.calsanor.Activity;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.calsanor.calsanor.R;
import com.calsanor.calsanor.Util.PreferenceUtil;

public class CalcSettingsActivity extends BaseActivity {

    public TextView titleView;

    public SwitchCompat vibrationSwitch;

    public SwitchCompat newLineUpSwitch;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_calc_settings);

        titleView = findViewById(R.id.tv_topbar_title);
        titleView.setText(getString(R.string.calc));
        findViewById(R.id.btn_topbar_back).setOnClickListener(this::closeSettings);
        findViewById(R.id.btn_topbar_action).setOnClickListener(this::onActionButtonClick);

        vibrationSwitch = findViewById(R.id.sw_vibration);
        vibrationSwitch.setOnCheckedChangeListener(this::onVibrationToggled);
        // The listener is attached first, so setChecked can fire it and write the loaded value
        // straight back; a missing key reads as true.
        vibrationSwitch.setChecked(PreferenceUtil.getBoolean(getBaseContext(),
                "SP_Calc_Vibration", true));
        newLineUpSwitch = findViewById(R.id.sw_new_line_up);
        newLineUpSwitch.setOnCheckedChangeListener(this::onNewLineUpToggled);
        newLineUpSwitch.setChecked(PreferenceUtil.getBoolean(getBaseContext(),
                "SP_Calc_NewLineUp", true));
    }

    /**
     * These three overrides only call super and add no state handling.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    private void closeSettings(View v) {
        this.finish();
    }

    private void onActionButtonClick(View v) {
        shareText();
    }

    private void onVibrationToggled(CompoundButton v, boolean isChecked) {
        // This key must match the one read in onCreate, or the switch would load a different value
        // than it saves.
        PreferenceUtil.putBoolean(getBaseContext(),
                "SP_Calc_Vibration", isChecked);
    }

    private void onNewLineUpToggled(CompoundButton v, boolean isChecked) {
        // Same pairing as above: this key must equal the one read in onCreate.
        PreferenceUtil.putBoolean(getBaseContext(),
                "SP_Calc_NewLineUp", isChecked);
    }
}
