/*
 * Lets the user edit export settings (font size, font color, transparency, background color,
 * alignment, row space and scale) and stores each one in preferences as soon as it changes.
 * onCreate finds the views, attaches listeners and then loads the stored values into them; because
 * the listeners are attached first, loading a value runs its listener, which writes it back.
 * Number fields are checked twice: a text watcher trims each edit, and a focus listener replaces
 * empty or unparsable text with a default. Colors are picked in ColorActivity and shown again here
 * through refreshColors, which runs on resume and on a "Msg_Color" EventBus message.
 */
package com.calsanor.calsanor.Activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.calsanor.calsanor.R;
import com.calsanor.calsanor.Util.PreferenceUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import event.MessageEvent;

public class ExportSettingActivity extends BaseActivity {

    /**
     * Views found in onCreate; the handlers below assume onCreate has already set them.
     */
    public TextView titleView;
    public EditText fontSizeEdit;
    public LinearLayout fontColorLayout;
    public SwitchCompat transparentSwitch;
    public LinearLayout backgroundColorLayout;
    public Spinner alignSpinner;
    public EditText rowSpaceEdit;
    public EditText scaleEdit;
    public SwitchCompat restoreDefaultSwitch;

    private void onBackClick(View v) {
    finish();
    }

    private void onHelpShareClick(View v) {
        shareText();
    }

    /**
     * Runs when the field gains and when it loses focus, since hasFocus is not checked. Empty or
     * unparsable text becomes 16, is stored, and is written back to the field only if it differs,
     * so "abc" turns into "16" while "12" is left alone.
     */
    public final void onFontSizeFocusChange(View v, boolean hasFocus) {
        int fontSize;
        if (fontSizeEdit.getText().length() > 0) {
            try{
                fontSize = Integer.parseInt(fontSizeEdit.getText().toString());
            }catch (Exception e){
                fontSize = 16;
            }
        }else{
            fontSize = 16;
        }
        PreferenceUtil.putInt(getBaseContext(),"SP_font_size", fontSize);
        // Comparing first avoids a setText, which would run the text watcher again for no change.
        if (!fontSizeEdit.getText().toString().equals(String.valueOf(fontSize))){
            fontSizeEdit.setText(String.valueOf(fontSize));
        }
    }
    /**
     * Also runs when onCreate loads the stored value and when restore-default unchecks the switch,
     * so the same value may be written more than once.
     */
    public final void onTransparentChecked(CompoundButton v, boolean checked) {
        PreferenceUtil.putBoolean(getBaseContext(),"SP_transparent", checked);
    }
    /**
     * Same steps as onFontSizeFocusChange, with 16 as the default row space.
     */
    public final void onRowSpaceFocusChange(View v, boolean hasFocus) {
        int rowSpace;
        if (rowSpaceEdit.getText().length() > 0) {
            try{
                rowSpace = Integer.parseInt(rowSpaceEdit.getText().toString());
            }catch (Exception e){
                rowSpace = 16;
            }
        }else{
            rowSpace = 16;
        }
        PreferenceUtil.putInt(getBaseContext(),"SP_row_space", rowSpace);
        if (!rowSpaceEdit.getText().toString().equals(String.valueOf(rowSpace))){
            rowSpaceEdit.setText(String.valueOf(rowSpace));
        }
    }
    /**
     * Same steps as onFontSizeFocusChange, but the default scale is 1.
     */
    public final void onScaleFocusChange(View v, boolean hasFocus) {
        int scale;
        if (scaleEdit.getText().length() > 0) {
            try{
                scale = Integer.parseInt(scaleEdit.getText().toString());
            }catch (Exception e){
                scale = 1;
            }
        }else{
            scale = 1;
        }
        PreferenceUtil.putInt(getBaseContext(),"SP_scale", scale);
        if (!scaleEdit.getText().toString().equals(String.valueOf(scale))){
            scaleEdit.setText(String.valueOf(scale));
        }
    }
    /**
     * Each setting is written to preferences and to its view. The setText and setChecked calls run
     * the field listeners again, and they store the same defaults.
     */
    public final void onRestoreDefaultChecked(CompoundButton v, boolean checked) {
        if (checked) {
            PreferenceUtil.putInt(getBaseContext(),"SP_font_size", 16);
            fontSizeEdit.setText("16");
            PreferenceUtil.putInt(getBaseContext(),"SP_font_color", Color.BLACK);
            fontColorLayout.setBackground(new ColorDrawable(Color.BLACK));
            PreferenceUtil.putBoolean(getBaseContext(),"SP_transparent", false);
            transparentSwitch.setChecked(false);
            PreferenceUtil.putInt(getBaseContext(),"SP_backgroundColor", Color.WHITE);
            backgroundColorLayout.setBackground(new ColorDrawable(Color.WHITE));
            PreferenceUtil.putInt(getBaseContext(),"SP_align", 0);
            alignSpinner.setSelection(0);
            PreferenceUtil.putInt(getBaseContext(),"SP_row_space", 16);
            rowSpaceEdit.setText("16");
            PreferenceUtil.putInt(getBaseContext(),"SP_scale", 1);
            scaleEdit.setText("1");
            // Turns the switch back off so it works like a button; the nested call gets checked as
            // false and does nothing.
            restoreDefaultSwitch.setChecked(false);
        }
    }

    /**
     * Reads both colors from preferences with the same defaults as onCreate and paints the two
     * swatches.
     */
    public void refreshColors() {
        fontColorLayout.setBackground(new ColorDrawable(PreferenceUtil.getInt(getBaseContext(),"SP_font_color", Color.BLACK)));
        backgroundColorLayout.setBackground(new ColorDrawable(PreferenceUtil.getInt(getBaseContext(),"SP_backgroundColor", Color.WHITE)));
    }
    /**
     * Chooses by the view's tag: only "fontColor" and "backgroundColor" start ColorActivity, and
     * any other tag does nothing. The activity gets the current stored color and a title.
     */
    public void onClickButton(View v){
        String tag= v.getTag().toString();
        if (tag.equals("fontColor")) {
            Intent intent=new Intent();
            intent.setClass(getBaseContext(), ColorActivity.class);
            intent.putExtra("color", PreferenceUtil.getInt(getBaseContext(),"SP_font_color", Color.BLACK));
            intent.putExtra("title", getString(R.string.fontColor));
            startActivity(intent);
        }else if(tag.equals("backgroundColor")) {
            Intent intent=new Intent();
            intent.setClass(getBaseContext(), ColorActivity.class);
            intent.putExtra("color", PreferenceUtil.getInt(getBaseContext(),"SP_backgroundColor", Color.WHITE));
            intent.putExtra("title", getString(R.string.backgroundColor));
            startActivity(intent);
        }
    }

    /**
     * Only calls the base class; the layout is not rebuilt here.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // All views below are looked up in this layout, so each id must exist in it.
        setContentView(R.layout.fragment_setting);

        /** Find view items **/
        titleView = findViewById(R.id.tv_title);
        fontSizeEdit = findViewById(R.id.et_font_size);
        fontColorLayout = findViewById(R.id.lyt_color);

        transparentSwitch = findViewById(R.id.sw_transparent);
        backgroundColorLayout = findViewById(R.id.lyt_backgroundColor);
        alignSpinner = findViewById(R.id.sp_align);
        rowSpaceEdit = findViewById(R.id.et_row_space);
        scaleEdit = findViewById(R.id.et_scale);
        restoreDefaultSwitch = findViewById(R.id.sw_restoreDefault);

        /** On back click events **/
        findViewById(R.id.bar_back_bt).setOnClickListener(v -> onBackClick(v));

        /** On help&share click events **/
        findViewById(R.id.bar_help_share_bt).setOnClickListener(this::onHelpShareClick);

        titleView.setText(getString(R.string.ExportSettings));

        // Font size is kept to at most two characters, with no leading zero.
        fontSizeEdit.addTextChangedListener(new TextWatcher(){
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after){
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count){
                CharSequence text=fontSizeEdit.getText();
                // Two characters starting with '0' lose the zero: "05" becomes "5" and 5 is
                // stored. The setText in this branch runs the watcher again on "5", which stores 5
                // by the last branch.
                if(text.length()==2&&text.subSequence(0,1).toString().equals("0")&&!text.subSequence(1,2).toString().equals(".")) {
                    fontSizeEdit.setText(text.subSequence(1,text.length()));
                    fontSizeEdit.setSelection(fontSizeEdit.getText().length());
                    PreferenceUtil.putInt(getBaseContext(), "SP_font_size", Integer.parseInt(fontSizeEdit.getText().toString()));
                } else if(text.length()>=3){
                    fontSizeEdit.setText(text.subSequence(0,2));
                    fontSizeEdit.setSelection(fontSizeEdit.getText().length());
                    PreferenceUtil.putInt(getBaseContext(), "SP_font_size", Integer.parseInt(fontSizeEdit.getText().toString()));
                } else if(text.length()>0){
                    PreferenceUtil.putInt(getBaseContext(), "SP_font_size", Integer.parseInt(fontSizeEdit.getText().toString()));
                }
            }
            @Override
            public void afterTextChanged(Editable s){
            }
        });
        fontSizeEdit.setOnFocusChangeListener((v, hasFocus) -> onFontSizeFocusChange(v, hasFocus));
        // Loading the stored value runs the watcher above, so a stored value of three digits such
        // as 100 shows and is saved as "10".
        fontSizeEdit.setText(String.valueOf(PreferenceUtil.getInt(getBaseContext(),"SP_font_size", 16)));
        fontColorLayout.setBackground(new ColorDrawable(PreferenceUtil.getInt(getBaseContext(),"SP_font_color", Color.BLACK)));

        transparentSwitch.setOnCheckedChangeListener((v, checked) -> onTransparentChecked(v, checked));
        // The listener is already attached, so this call may store the loaded value again.
        transparentSwitch.setChecked(PreferenceUtil.getBoolean(getBaseContext(),"SP_transparent", false));

        backgroundColorLayout.setBackground(new ColorDrawable(PreferenceUtil.getInt(getBaseContext(),"SP_backgroundColor", Color.WHITE)));

        String[] alignments = new String[]{
                getString(R.string.left),
                getString(R.string.center),
                getString(R.string.right),
        };
        // The order of the alignments sets the stored value: 0 is left, 1 is center and 2 is right.
        ArrayAdapter<String> adapter=new ArrayAdapter<String>(getBaseContext(),R.layout.my_spinner,alignments);
        alignSpinner.setAdapter(adapter);
        alignSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                PreferenceUtil.putInt(getBaseContext(),"SP_align", position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // Sets the selection from the stored index; when the spinner reports it, the listener
        // above writes the same index back.
        alignSpinner.setSelection(PreferenceUtil.getInt(getBaseContext(),"SP_align", 0));

        // Same trimming as the font size watcher, with the same limits of two characters and no
        // leading zero.
        rowSpaceEdit.addTextChangedListener(new TextWatcher(){
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after){
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count){
                CharSequence text=rowSpaceEdit.getText();
                if(text.length()==2&&text.subSequence(0,1).toString().equals("0")&&!text.subSequence(1,2).toString().equals(".")) {
                    rowSpaceEdit.setText(text.subSequence(1,text.length()));
                    rowSpaceEdit.setSelection(rowSpaceEdit.getText().length());
                    PreferenceUtil.putInt(getBaseContext(), "SP_row_space", Integer.parseInt(rowSpaceEdit.getText().toString()));
                } else if(text.length()>=3){
                    rowSpaceEdit.setText(text.subSequence(0,2));
                    rowSpaceEdit.setSelection(rowSpaceEdit.getText().length());
                    PreferenceUtil.putInt(getBaseContext(), "SP_row_space", Integer.parseInt(rowSpaceEdit.getText().toString()));
                } else if(text.length()>0){
                    PreferenceUtil.putInt(getBaseContext(), "SP_row_space", Integer.parseInt(rowSpaceEdit.getText().toString()));
                }
            }
            @Override
            public void afterTextChanged(Editable s){
            }
        });
        rowSpaceEdit.setOnFocusChangeListener((v, hasFocus) -> onRowSpaceFocusChange(v, hasFocus));
        // As with font size, loading runs the watcher, which writes the value back and trims it to
        // two characters.
        rowSpaceEdit.setText(String.valueOf(PreferenceUtil.getInt(getBaseContext(),"SP_row_space", 16)));

        // Scale follows the same rules as font size, except that the limit is three characters and
        // later parse errors are ignored.
        scaleEdit.addTextChangedListener(new TextWatcher(){
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after){
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count){
                CharSequence text=scaleEdit.getText();
                if(text.length()==2&&text.subSequence(0,1).toString().equals("0")&&!text.subSequence(1,2).toString().equals(".")) {
                    scaleEdit.setText(text.subSequence(1,text.length()));
                    scaleEdit.setSelection(scaleEdit.getText().length());
                    PreferenceUtil.putInt(getBaseContext(), "SP_scale", Integer.parseInt(scaleEdit.getText().toString()));
                } else if(text.length()>=4){
                    scaleEdit.setText(text.subSequence(0,3));
                    scaleEdit.setSelection(scaleEdit.getText().length());
                    // A parse error here skips the write and keeps the last stored scale.
                    try {
                        PreferenceUtil.putInt(getBaseContext(), "SP_scale", Integer.parseInt(scaleEdit.getText().toString()));
                    }catch (Exception e){
                    }
                } else if(text.length()>0){
                    try{
                        PreferenceUtil.putInt(getBaseContext(), "SP_scale", Integer.parseInt(scaleEdit.getText().toString()));
                    }catch (Exception e){
                    }
                }
            }
            @Override
            public void afterTextChanged(Editable s){
            }
        });
        scaleEdit.setOnFocusChangeListener((v, hasFocus) -> onScaleFocusChange(v, hasFocus));
        // Default scale is 1 and the field starts with the stored value, trimmed by the watcher
        // above.
        scaleEdit.setText(String.valueOf(PreferenceUtil.getInt(getBaseContext(),"SP_scale", 1)));

        restoreDefaultSwitch.setOnCheckedChangeListener((v, checked) -> onRestoreDefaultChecked(v, checked));
        // The restore-default switch always starts off; setting it off does not restore anything,
        // because the handler acts only on true.
        restoreDefaultSwitch.setChecked(false);

        // Registered last, after all views are set, so a color message can always reach
        // refreshColors with its views ready.
        EventBus.getDefault().register(this);
    }
    @Override
    public void onDestroy(){
        super.onDestroy();
        try {
            // Wrapped in try so an error during unregister doesn't stop the activity from being
            // destroyed.
            EventBus.getDefault().unregister(this);
        }catch (Exception e){
        }
    }

    /**
     * MAIN delivers the event on the UI thread, which refreshColors needs because it changes
     * views. Messages with any other text are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        if (event.getMessage().equals("Msg_Color")) {
            refreshColors();
        }
    }

    /**
     * Nothing extra is restored; onCreate has already loaded every setting from preferences.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Errors while refreshing are ignored, so the screen still resumes.
            refreshColors();
        }catch (Exception e){
        }
    }

    /**
     * No extra state is saved, since each change is already in preferences.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

}
