/*
 * Edits one stored color through three interchangeable panels: RGB sliders with numeric fields, an
 * HSB color picker and a fixed palette grid. The stored color is either the font color or the
 * background color, chosen by the title in the launching intent. The sliders, the picker and the
 * palette each preview the color on colorLayout, write it to preferences under spKey and post a
 * "Msg_Color" event on the default EventBus. showColor pushes a color into the sliders. Slider and
 * text listeners feed each other, so a change to one control of a channel updates the other.
 */
package com.calsanor.calsanor.Activity;

import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import top.defaults.colorpicker.ColorPickerView;
import info.hoang8f.android.segmented.SegmentedGroup;
import com.calsanor.calsanor.R;
import com.calsanor.calsanor.Util.PreferenceUtil;

import adapter.PaletteAdapter;
import org.greenrobot.eventbus.EventBus;
import event.MessageEvent;

public class ColorActivity extends BaseActivity implements RadioGroup.OnCheckedChangeListener {
    public SeekBar blueSeekBar;
    public EditText blueEditText;
    public SegmentedGroup colorTypeGroup;
    public LinearLayout colorLayout;
    public GridView paletteGrid;
    public LinearLayout paletteLayout;
    public SeekBar greenSeekBar;
    public EditText greenEditText;
    public SeekBar redSeekBar;
    public EditText redEditText;
    public LinearLayout rgbLayout;
    public TextView titleView;
    /**
     * Preference key that the edited color is stored under. It is set once in onCreate from the
     * title, and every write and the alpha read in the slider listeners use it.
     */
    public String spKey;
    public LinearLayout hsbLayout;
    public ColorPickerView colorPickerView;

    /**
     * Palette entries in #AARRGGBB form, parsed with Color.parseColor. The grid adapter is built
     * from this same array, so a clicked position indexes it directly.
     */
    public String[] paletteColors = {"#FFFF0000", "#FFFFFF00", "#FF00FF00", "#FF0000FF", "#FFFF00FF", "#FFFFFFFF",
            "#FFEDEDED", "#FFE5E5E5", "#FFDCDCDC", "#FFD2D2D2", "#FFC9C9C9", "#FFBFBFBF", "#FFB5B5B5", "#FFAAAAAA",
            "#FFA0A0A0", "#FFE60013", "#FFFFF100", "#FF009944", "#FF00A1E9", "#FF1E2188", "#FFE4007F", "#FF959595",
            "#FF898989", "#FF7C7C7C", "#FF6F6F6F", "#FF626262", "#FF535353", "#FF434343", "#FF323232", "#FF1B1B1B",
            "#FF000000", "#FFF29B76", "#FFF6B380", "#FFFACC89", "#FFFFF899", "#FFCCE199", "#FFACD598", "#FF8AC998",
            "#FF85CCC9", "#FF7FCEF4", "#FF89ABDA", "#FF8D97CB", "#FF8F82BC", "#FFAA89BE", "#FFC491BF", "#FFF19FC2",
            "#FFF29C9F", "#FFEC6841", "#FFF19149", "#FFF7B551", "#FFFFF45C", "#FFB3D465", "#FF7FC269", "#FF31B16C",
            "#FF12B4B1", "#FF00B7EE", "#FF448AC9", "#FF556FB5", "#FF5F52A0", "#FF8967A1", "#FFAD5DA1", "#FFEA68A2",
            "#FFEB6877", "#FFE60013", "#FFEB6101", "#FFF39800", "#FFFFF100", "#FF8FC41F", "#FF24AC39", "#FF009E97",
            "#FF00A1E9", "#FF0069B7", "#FF00479D", "#FF1E2188", "#FF601986", "#FF930883", "#FFE4009F", "#FFE50050",
            "#FFA40001", "#FFA84200", "#FFAD6B00", "#FFB7AB00", "#FF648C0D", "#FF0D7D25", "#FF007130", "#FF00736D",
            "#FF0075A9", "#FF004A86", "#FF002F73", "#FF110B64", "#FF450062", "#FF6A005F", "#FFA4005B", "#FFA40036",
            "#FF7D0000", "#FF7F2E00", "#FF834F00", "#FF8A8100", "#FF496A00", "#FF005F16", "#FF005620", "#FF005853",
            "#FF005982", "#FF003567", "#FF001D58", "#FF05004C", "#FF32004A", "#FF500047", "#FF7E0043", "#FF7D0023",
            "#FFD1C0A5", "#FFA6937C", "#FF7F6B5A", "#FF5A493F", "#FF372F2C", "#FFCEA972", "#FFB28950", "#FF996C34",
            "#FF81521D", "#FF6A3A07"};

    private void onBackClick(View view) {
        finish();
    }

    private void onShareClick(View view) {
        shareText();
    }

    /**
     * Splits intColor into channels by masking and shifting. For 0xFF12A4C8, (c & 0xFF0000) >> 16
     * gives 18, (c & 0xFF00) >> 8 gives 164 and c & 0xFF gives 200. The preview gets the full
     * value including alpha, while the sliders and fields hold only red, green and blue. Once the
     * listeners from onCreate are attached, each setProgress that changes a value also runs that
     * slider's listener. That listener rewrites the slider's field and stores a color built from
     * the channels set so far.
     */
    public void showColor(int intColor) {
        colorLayout.setBackground(new ColorDrawable(intColor));
        int red = (intColor & 16711680) >> 16;
        redSeekBar.setProgress(red);
        redEditText.setText(String.valueOf(redSeekBar.getProgress()));
        int green = (intColor & 65280) >> 8;
        greenSeekBar.setProgress(green);
        greenEditText.setText(String.valueOf(greenSeekBar.getProgress()));
        int blue = intColor & 255;
        blueSeekBar.setProgress(blue);
        blueEditText.setText(String.valueOf(blueSeekBar.getProgress()));
    }

    /**
     * Listener for the HSB picker that mirrors the picked color into the RGB controls. The slider
     * listeners fired by showColor each store a mix of new and old channel values. The putInt that
     * follows leaves the full picked color in preferences.
     */
    public final void onColorPicked(int color, boolean fromUser, boolean shouldPropagate) {
        showColor(color);
        PreferenceUtil.putInt(getBaseContext(), spKey, color);
        EventBus.getDefault().post(new MessageEvent("Msg_Color"));
    }

    /**
     * Works like onColorPicked. showColor runs first, then the explicit putInt overwrites the
     * intermediate values that the slider listeners stored, so the palette color is what remains.
     */
    public final void onPaletteItemClick(AdapterView<?> parent, View v, int position, long id) {
        int intColor = Color.parseColor(paletteColors[position]);
        showColor(intColor);
        PreferenceUtil.putInt(getBaseContext(), spKey, intColor);
        EventBus.getDefault().post(new MessageEvent("Msg_Color"));
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
        // Only the color type group is handled, and each segment makes exactly one of the three
        // panels visible.
        if (radioGroup.getId() == R.id.color_type_rgp) {
            if (checkedId == R.id.rgb_seg) {
                paletteLayout.setVisibility(View.GONE);
                hsbLayout.setVisibility(View.GONE);
                rgbLayout.setVisibility(View.VISIBLE);
            } else if (checkedId == R.id.hsb_seg) {
                paletteLayout.setVisibility(View.GONE);
                hsbLayout.setVisibility(View.VISIBLE);
                rgbLayout.setVisibility(View.GONE);
                // Re-seeds the picker from the stored color so it reflects edits made in the RGB
                // or palette panels. -1, which is opaque white, is the fallback when nothing is
                // stored.
                colorPickerView.setInitialColor(PreferenceUtil.getInt(getBaseContext(), spKey, -1));
            } else if (checkedId == R.id.palette_seg) {
                paletteLayout.setVisibility(View.VISIBLE);
                hsbLayout.setVisibility(View.GONE);
                rgbLayout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_color);
        titleView = findViewById(R.id.tv_title);
        colorLayout = findViewById(R.id.colorLyt);
        redSeekBar = findViewById(R.id.redSBar);
        redEditText = findViewById(R.id.redEdt);
        greenSeekBar = findViewById(R.id.greenSBar);
        greenEditText = findViewById(R.id.greenEdt);
        blueSeekBar = findViewById(R.id.blueSBar);
        blueEditText = findViewById(R.id.blueEdt);
        paletteLayout = findViewById(R.id.palette_lyt);
        paletteGrid = findViewById(R.id.paletteGridView);
        hsbLayout = findViewById(R.id.hsb_lyt);
        colorPickerView = findViewById(R.id.colorPickerView);
        rgbLayout = findViewById(R.id.rgb_lyt);
        colorTypeGroup = findViewById(R.id.color_type_rgp);
        findViewById(R.id.bar_back_bt).setOnClickListener(this::onBackClick);
        findViewById(R.id.bar_help_share_bt).setOnClickListener(this::onShareClick);
        titleView.setText(getIntent().getStringExtra("title"));
        // Any other title selects the background color. A missing extra also selects it, because
        // the title view then holds empty text.
        if (titleView.getText().toString().equals(getString(R.string.fontColor))) {
            spKey = "SP_font_color";
        } else {
            spKey = "SP_backgroundColor";
        }
        // -1 gives opaque white when the caller passes no color.
        int initialColor = getIntent().getIntExtra("color", -1);
        // Runs before any listener is attached, so filling the sliders and fields here neither
        // writes preferences nor posts an event.
        showColor(initialColor);
        // Each slider listener rebuilds the color from its own progress and the other two sliders,
        // keeps the alpha of the stored color, then previews it, stores it and posts Msg_Color.
        // For example, a stored 0x80FF0000 with red moved to 10, green at 20 and blue at 30 gives
        // argb(128, 10, 20, 30). It also runs for setProgress calls from showColor or the text
        // fields, not just for drags.
        redSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                ColorActivity.this.redEditText.setText(String.valueOf(progress));
                // Alpha comes from preferences because the RGB panel has no alpha control. With
                // nothing stored, -1 yields alpha 255.
                int argb = Color.argb(Color.alpha(PreferenceUtil.getInt(ColorActivity.this.getBaseContext(), ColorActivity.this.spKey, -1)), progress, ColorActivity.this.greenSeekBar.getProgress(), ColorActivity.this.blueSeekBar.getProgress());
                ColorActivity.this.colorLayout.setBackground(new ColorDrawable(argb));
                PreferenceUtil.putInt(ColorActivity.this.getBaseContext(), ColorActivity.this.spKey, argb);
                EventBus.getDefault().post(new MessageEvent("Msg_Color"));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // Same as the red listener, with green as the changed channel.
        greenSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                ColorActivity.this.greenEditText.setText(String.valueOf(progress));
                int argb = Color.argb(Color.alpha(PreferenceUtil.getInt(ColorActivity.this.getBaseContext(), ColorActivity.this.spKey, -1)), ColorActivity.this.redSeekBar.getProgress(), progress, ColorActivity.this.blueSeekBar.getProgress());
                ColorActivity.this.colorLayout.setBackground(new ColorDrawable(argb));
                PreferenceUtil.putInt(ColorActivity.this.getBaseContext(), ColorActivity.this.spKey, argb);
                EventBus.getDefault().post(new MessageEvent("Msg_Color"));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // Same as the red listener, with blue as the changed channel.
        blueSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                ColorActivity.this.blueEditText.setText(String.valueOf(progress));
                int argb = Color.argb(Color.alpha(PreferenceUtil.getInt(ColorActivity.this.getBaseContext(), ColorActivity.this.spKey, -1)), ColorActivity.this.redSeekBar.getProgress(), ColorActivity.this.greenSeekBar.getProgress(), progress);
                ColorActivity.this.colorLayout.setBackground(new ColorDrawable(argb));
                PreferenceUtil.putInt(ColorActivity.this.getBaseContext(), ColorActivity.this.spKey, argb);
                EventBus.getDefault().post(new MessageEvent("Msg_Color"));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // Normalizes the typed value and drives the red slider. A setText inside this callback
        // runs the watcher again on the new text before this call continues.
        redEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                CharSequence charSequence = ColorActivity.this.redEditText.getText();
                // Drops one leading zero from a two-character entry, so "07" becomes "7". An entry
                // of "0." is left as it is.
                if (charSequence.length() == 2 && charSequence.subSequence(0, 1).toString().equals("0") && !charSequence.subSequence(1, 2).toString().equals(".")) {
                    ColorActivity.this.redEditText.setText(charSequence.subSequence(1, charSequence.length()));
                } else if (charSequence.length() >= 4) {
                    ColorActivity.this.redEditText.setText(charSequence.subSequence(0, 3));
                }
                // Empty text leaves the slider where it was, so clearing the field does not change
                // the color.
                if (!charSequence.toString().isEmpty()) {
                    // Values above the highest channel value are clamped, so "300" becomes "255".
                    if (Integer.parseInt(ColorActivity.this.redEditText.getText().toString()) > 255) {
                        ColorActivity.this.redEditText.setText("255");
                    }
                    // Setting the slider runs its listener, which writes the same number back into
                    // this field. That rerun of the watcher calls setProgress with an unchanged
                    // value, which fires no callback and so ends the loop.
                    ColorActivity.this.redSeekBar.setProgress(Integer.parseInt(ColorActivity.this.redEditText.getText().toString()));
                }
                // Moves the cursor to the end, because the setText calls above would otherwise
                // leave it away from where the next digit goes.
                ColorActivity.this.redEditText.setSelection(ColorActivity.this.redEditText.getText().length());
            }
        });
        // Same normalization as the red field, driving the green slider.
        greenEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                CharSequence charSequence = ColorActivity.this.greenEditText.getText();
                if (charSequence.length() == 2 && charSequence.subSequence(0, 1).toString().equals("0") && !charSequence.subSequence(1, 2).toString().equals(".")) {
                    ColorActivity.this.greenEditText.setText(charSequence.subSequence(1, charSequence.length()));
                } else if (charSequence.length() >= 4) {
                    ColorActivity.this.greenEditText.setText(charSequence.subSequence(0, 3));
                }
                if (!charSequence.toString().isEmpty()) {
                    if (Integer.parseInt(ColorActivity.this.greenEditText.getText().toString()) > 255) {
                        ColorActivity.this.greenEditText.setText("255");
                    }
                    ColorActivity.this.greenSeekBar.setProgress(Integer.parseInt(ColorActivity.this.greenEditText.getText().toString()));
                }
                ColorActivity.this.greenEditText.setSelection(ColorActivity.this.greenEditText.getText().length());
            }
        });
        // Same normalization as the red field, driving the blue slider.
        blueEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                CharSequence charSequence = ColorActivity.this.blueEditText.getText();
                if (charSequence.length() == 2 && charSequence.subSequence(0, 1).toString().equals("0") && !charSequence.subSequence(1, 2).toString().equals(".")) {
                    ColorActivity.this.blueEditText.setText(charSequence.subSequence(1, charSequence.length()));
                } else if (charSequence.length() >= 4) {
                    ColorActivity.this.blueEditText.setText(charSequence.subSequence(0, 3));
                }
                if (!charSequence.toString().isEmpty()) {
                    if (Integer.parseInt(ColorActivity.this.blueEditText.getText().toString()) > 255) {
                        ColorActivity.this.blueEditText.setText("255");
                    }
                    ColorActivity.this.blueSeekBar.setProgress(Integer.parseInt(ColorActivity.this.blueEditText.getText().toString()));
                }
                ColorActivity.this.blueEditText.setSelection(ColorActivity.this.blueEditText.getText().length());
            }
        });
        colorTypeGroup.setOnCheckedChangeListener(this);
        colorPickerView.setOnColorChangedListener(this::onColorPicked);
        // Seeds the picker with the launch color. Switching to the HSB panel later re-seeds it
        // from preferences.
        colorPickerView.setInitialColor(initialColor);
        PaletteAdapter adapter = new PaletteAdapter(getBaseContext(), paletteColors);
        paletteGrid.setAdapter(adapter);
        paletteGrid.setOnItemClickListener(this::onPaletteItemClick);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
}
