/*
 * Shows a result stored as JSON in App.previewData: a base64 PNG under "img", its "width" and
 * "height", and a "latex" array of lines. onCreate parses it once, fills the image, resolution and
 * LaTeX views, and sizes the image view from the screen width and the stored height. Copy, share
 * and save buttons, and long presses on the image or text, act on the latex string and on
 * previewBitmap. Each of these checks for content first, then App.isIap; non-members get a
 * membership dialog from the buttons and a toast from the long presses.
 */
package com.calsanor.calsanor.Activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.mylhyl.circledialog.params.TextParams;
import com.calsanor.calsanor.App;
import com.calsanor.calsanor.R;
import com.calsanor.calsanor.Util.AppUtil;
import com.calsanor.calsanor.Util.ClipboardUtils;
import com.calsanor.calsanor.Util.ShareUtils;

import dialog.MessageDialog;
import menu.LongPressMenu;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PreviewActivity extends BaseActivity {
    public TextView titleView;
    public ImageView previewImage;
    public TextView latexText;
    public TextView resolutionText;

    /**
     * Holds the joined LaTeX lines; stays empty when the JSON is missing or has no usable latex,
     * and the copy and share buttons test it for emptiness.
     */
    public String latex;
    /**
     * Null when no image was decoded; the image buttons and the image long press check it.
     */
    public Bitmap previewBitmap;

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview);

        titleView = findViewById(R.id.tv_title);
        // 获取 ImageView 的引用
        previewImage = findViewById(R.id.previewImgv);
        resolutionText = findViewById(R.id.resolutionTv);
        latexText = findViewById(R.id.latexTv);
        findViewById(R.id.bar_back_bt).setOnClickListener(this::onBackClick);
        findViewById(R.id.bar_help_share_bt).setOnClickListener(this::onShareClick);

        // Reset before parsing, so any parse failure leaves the empty state that the actions test
        // for.
        latex = "";
        previewBitmap = null;
        titleView.setText(getString(R.string.preview));

        previewImage.setOnLongClickListener(this::onImageLongClick);
        latexText.setOnLongClickListener(this::onLatexLongClick);

        String base64Img = "", resolution = "", latexStr = "";
        JSONObject obj = null;
        // A missing or malformed App.previewData is swallowed and leaves obj null, so no content
        // is shown and the image box gets its empty height.
        try {
            obj = new JSONObject(App.previewData);
        } catch (JSONException | NullPointerException e) {
        }
        if (obj != null) {
            try {
                base64Img = obj.getString("img");
            } catch (JSONException e) {
            }
            if (!base64Img.isEmpty()) {
                // substring(22) drops a 22-character prefix, which is the length of
                // "data:image/png;base64,".
                previewBitmap = AppUtil.decodeBase64Bitmap(base64Img.substring(22));
                // 将 Bitmap 设置到 ImageView
                previewImage.setImageBitmap(previewBitmap);
            }

            // Width, height and latex share one try block, so a missing width or height also
            // leaves the LaTeX text unset.
            try {
                resolution = getString(R.string.resolution) + "  " + obj.getInt("width") +
                        " \u00d7 " + obj.getInt("height");
                resolutionText.setText(resolution);

                JSONArray latexArray = obj.getJSONArray("latex");
                StringBuilder allLatex = new StringBuilder();
                if (latexArray.length() > 0) {
                    for (int i = 0; i < latexArray.length(); ++i) {
                        try {
                            // Empty entries are skipped and each kept line gets a newline; the
                            // final newline is trimmed below. Example: ["a", "", "b"] gives
                            // "a\nb".
                            String line = latexArray.get(i).toString();
                            if (!line.isEmpty()) {
                                allLatex.append(latexArray.get(i).toString());
                                allLatex.append("\n");
                            }
                        } catch (JSONException e) {
                        }
                    }
                    if (allLatex.length() > 0)
                        allLatex = new StringBuilder(allLatex.substring(0, allLatex.length() - 1));
                }
                latexStr = allLatex.toString();
                latex = latexStr;
                latexText.setText(latexStr);
            } catch (Exception ex) {
            }

        }

        // 获取屏幕宽度（去除左右6dp边距）
        int screenWidth = getResources().getDisplayMetrics().widthPixels - 2 *
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6,
                        getResources().getDisplayMetrics());

        //  调整ImageView大小
        ViewGroup.LayoutParams layoutParams = previewImage.getLayoutParams();
        layoutParams.width = screenWidth;
        // Height is the stored image height plus 60px, capped at the view width so the box is at
        // most square; with no JSON it is 60px alone. Example: height 200 with width 1044 gives
        // 260.
        if (obj == null) {
            layoutParams.height = 60;  //  放图片的框
        } else {
            try {
                if (60 + obj.getInt("height") < screenWidth)
                    layoutParams.height = 60 + obj.getInt("height");
                else
                    layoutParams.height = screenWidth;
            } catch (JSONException ex) {
                layoutParams.height = screenWidth;
            }
        }

        previewImage.setLayoutParams(layoutParams);
    }

    private void onBackClick(View view) {
        this.finish();
    }

    private void onShareClick(View view) {
        shareText();
    }

    /**
     * Returns false, so the long press is not reported as consumed.
     */
    public final boolean onImageLongClick(View view) {
        if (previewBitmap != null) {
            if (!App.isIap(this)) {
                AppUtil.showToast(getBaseContext(), getString(R.string.payTips));
            } else
                LongPressMenu.showForImage(getBaseContext(), previewImage, previewBitmap);
        } else {
            AppUtil.showToast(getBaseContext(), getString(R.string.NotEmpty));
        }
        return false;
    }

    public final boolean onLatexLongClick(View view) {
        if (!latexText.getText().toString().isEmpty()) {
            if (!App.isIap(this)) {
                AppUtil.showToast(getBaseContext(), getString(R.string.payTips));
            } else
                LongPressMenu.showForText(getBaseContext(), latexText, latexText.getText().toString());
        } else {
            AppUtil.showToast(getBaseContext(), getString(R.string.NotEmpty));
        }
        return false;
    }

    /**
     * The HTML text links to the privilege page and is passed along with the package name and the
     * HelpActivity class name. Unlock sends users who are not logged in to SettingsActivity and
     * others to SubscribeActivity; both buttons dismiss the dialog first.
     */
    public void showMembershipDialog() {
        final MessageDialog.DialogBuilder builder = new MessageDialog.DialogBuilder();
        builder.setCancelable(true)
                .setCanceledOnTouchOutside(true)
                .setHtmlText(getString(R.string.becomeMembershipTip) + ", " +
                        "<a href=\"" + getString(R.string.privilege) + "\">《" +
                        getString(R.string.privilege) + "》</a>",
                        getPackageName(), "com.calsanor.calsanor.Activity.HelpActivity")
                .configText(PreviewActivity::configureTextParams)
                .setPositive(getString(R.string.Unlock), (v) ->
                {
                    builder.dismiss(true);
                    Intent intent = new Intent();
                    if (!App.isLoggedIn()) {
                        intent.setClass(getBaseContext(), SettingsActivity.class);
                    } else {
                        intent.setClass(getBaseContext(), SubscribeActivity.class);
                    }
                    startActivity(intent);
                })
                .setNegative(getString(R.string.Cancel), (v) ->
                {
                    builder.dismiss(true);
                })
                .show(getSupportFragmentManager(), false);
    }

    public static void configureTextParams(TextParams params) {
        params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
    }

    /**
     * Performs the same steps as the Unlock handler in showMembershipDialog, taking the builder to
     * dismiss as its first argument.
     */
    public final void onUnlockClick(MessageDialog.DialogBuilder builder, View view) {
        builder.dismiss(true);
        Intent intent = new Intent();
        if (!App.isLoggedIn()) {
            intent.setClass(getBaseContext(), SettingsActivity.class);
        } else {
            intent.setClass(getBaseContext(), SubscribeActivity.class);
        }
        startActivity(intent);
    }

    public static void dismissDialog(MessageDialog.DialogBuilder builder, View v) {
        builder.dismiss(true);
    }

    /**
     * Buttons are matched by id. Each action needs content first (latex for the two text buttons,
     * previewBitmap for the two image buttons) and then membership; empty content gives the
     * NotEmpty toast before membership is checked.
     */
    public void onClickButton(View v) {
        if (v.getId() == R.id.preview_copy_latex_bt) {
            if (!latex.isEmpty()) {
                if (!App.isIap(this)) {
                    showMembershipDialog();
                } else {
                    ClipboardUtils.copyToClipboard(latex, this);
                    AppUtil.showToast(getBaseContext(), getString(R.string.CopyTip));
                }
            } else {
                AppUtil.showToast(this, getString(R.string.NotEmpty));
            }
        } else if (v.getId() == R.id.preview_share_latex_bt) {
            if (!latex.isEmpty()) {
                if (!App.isIap(this)) {
                    showMembershipDialog();
                } else {
                    ShareUtils.shareTextWithSubject(this, null, null, latex, null, null);
                }
            } else {
                AppUtil.showToast(this, getString(R.string.NotEmpty));
            }
        } else if (v.getId() == R.id.preview_share_png_bt) {
            if (previewBitmap != null) {
                if (!App.isIap(this)) {
                    showMembershipDialog();
                } else {
                    ShareUtils.shareBitmap(this, null, null, previewBitmap);
                }
            } else {
                AppUtil.showToast(this, getString(R.string.NotEmpty));
            }
        } else if (v.getId() == R.id.preview_save_album_bt) {
            if (previewBitmap != null) {
                if (!App.isIap(this)) {
                    showMembershipDialog();
                } else {
                    // The album toast appears only when saveToAlbum returns true.
                    if (AppUtil.saveToAlbum(this, previewBitmap))
                        AppUtil.showToast(getBaseContext(), getString(R.string.SaveToAlbumTip));
                }
            } else {
                AppUtil.showToast(this, getString(R.string.NotEmpty));
            }
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
}
