/*
 * Runs a calculator whose editor and result views live in a WebView, with native keypads, dialogs
 * and a home-screen widget around it. Native code drives the page by formatting NativeBridge
 * script templates and passing them to evaluateJavascript. The page calls back through the
 * JsBridge object and through the listener set on App. Modes 0 and 1 are evaluated in the page,
 * while modes 2 and 3 post encrypted requests with OkHttp whose replies arrive on a worker thread
 * and reach the UI through ActivityHandler messages. Results go to an encrypted history file of at
 * most 20 entries, and per-mode editor state and widget captures are kept in further encrypted
 * files in the app's files directory.
 */
package com.calsanor.calsanor.Activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.mylhyl.circledialog.params.TextParams;
import com.calsanor.calsanor.App;
import com.calsanor.calsanor.CalcAppWidget;
import com.calsanor.calsanor.R;
import com.calsanor.calsanor.Util.AppUtil;
import com.calsanor.calsanor.Util.CryptoUtil;
import com.calsanor.calsanor.Util.HttpUtil;
import com.calsanor.calsanor.Util.NativeBridge;
import com.calsanor.calsanor.Util.PreferenceUtil;
import com.calsanor.calsanor.Util.ShareUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import databinding.ActivityMainCalcBinding;
import dialog.MessageDialog;
import event.MessageEvent;
import geometry.ToolMenu;
import loading.LoadingDialog;
import config.ProductConfig;

/**
 * Most view fields are copied from the binding once in onCreate. Keys that live inside an inflated
 * keypad, such as radLyt, radProLyt and the function keys that Inv swaps, are looked up again with
 * findViewById each time they are used, because setKeyboardLayout discards the previous keypad
 * view. Many methods read SP_Calc_Mode straight from preferences, so a mode change applies
 * everywhere as soon as onModeStateSaved stores it.
 */
public class MainCalcActivity extends BaseActivity {

    public LinearLayout sciRow;
    public LinearLayout proRow;
    public ToolMenu popupMenu;
    /**
     * View binding inflated in onCreate; the layout fields below are copied from it so the rest of
     * the class can use short names.
     */
    public ActivityMainCalcBinding binding;
    public LinearLayout contentLyt;
    public LinearLayout editorLyt;
    public LinearLayout manualLyt;
    /**
     * Last known screen orientation, read in onCreate and updated in onConfigurationChanged;
     * updateKeyboardVisibility hides the bottom keypad in landscape.
     */
    public int orientation;
    public LinearLayout editorBarLyt;
    /**
     * True while the editor view is shown. onCreate and the ShowEditor action set it,
     * postWebAction clears it before every page action, and updateKeyboardVisibility acts only
     * while it is true.
     */
    public boolean editorVisible;
    public TextView titleText;
    public ImageButton expandArrow;
    public ImageButton logBtn;
    public LinearLayout modularBarLyt;
    public ImageButton extraBtn;
    public LinearLayout modularContainer;
    public LinearLayout retryLyt;
    public EditText inputEdit;
    public WebView webView;
    /**
     * Its result goes to onCameraResult, which reads the captured image from App.ocrImage rather
     * than from the returned intent.
     */
    public ActivityResultLauncher<Intent> cameraLauncher;
    public LoadingDialog loadingDialog;
    /**
     * Main-thread handler that worker threads use through sendUiMessage to touch views or the
     * WebView.
     */
    public ActivityHandler handler;
    public LinearLayout bottomKeyboardLyt;
    public LinearLayout keyboardContainer;
    public LinearLayout proKeyboardLyt;
    public LinearLayout letterTab;
    public LinearLayout defaultTab;
    public LinearLayout constTab;
    public LinearLayout statsTab;
    public LinearLayout intTab;
    public LinearLayout matrixTab;
    public LinearLayout moreTab;
    /**
     * Tag of the keypad tab now shown; onModularClick ignores a click on this tag, and
     * applyKeyboardMode sets it back to Default whenever a keypad is rebuilt.
     */
    public String currentKeyboard;
    public LinearLayout formulaTab0;
    public LinearLayout formulaTab1;
    public LinearLayout formulaTab2;
    public LinearLayout formulaTab3;
    public LinearLayout formulaTab4;
    public LinearLayout formulaTab5;
    public LinearLayout radLyt;
    public LinearLayout expLyt;
    public LinearLayout exp10Lyt;
    public LinearLayout exp2Lyt;
    public LinearLayout powLyt;
    public LinearLayout pow3Lyt;
    public LinearLayout pow2Lyt;
    public LinearLayout factorialLyt;
    public LinearLayout sinhLyt;
    public LinearLayout sinLyt;
    public LinearLayout coshLyt;
    public LinearLayout cosLyt;
    public LinearLayout tanhLyt;
    public LinearLayout tanLyt;
    public LinearLayout absLyt;
    public LinearLayout radProLyt;
    public LinearLayout topRow;
    /**
     * Set by onReceivedError during a load and reset by loadCalculator; onPageFinished shows the
     * retry layout instead of the page while it is true.
     */
    public boolean loadFailed = false;
    /**
     * Either 0 or 1. It lets onExampleCalc start only one example request at a time, and the reply
     * and failure paths of postCalc, recognizeImage and handleCalcResponse put it back to 0.
     */
    public int runningExamples = 0;
    /**
     * Set once the page has finished loading without error; syncAccountInfo, updateIapState,
     * scheduleManualHelp and updateKeyboardVisibility do nothing before that.
     */
    public boolean webReady = false;
    /**
     * Set when the user accepts the policy. The manual opens only when this and webReady are both
     * true, so whichever of policy acceptance or page start-up comes last triggers it.
     */
    public boolean manualPending = false;
    /**
     * IAP flag last sent to the page; updateIapState sends a new value only when App.isIap differs
     * from it.
     */
    public boolean lastIapState = false;
    /**
     * Action extra of the launching intent, run by onAppInfoReady once start-up has finished and
     * then cleared; it is null when the intent carried no such extra.
     */
    public String pendingAction = "";
    /**
     * Maps a hardware key code to the editor key it sends when shift is up; filled by initKeyMaps
     * and read by dispatchKeyEvent.
     */
    public Map<Integer, String> keyCodeMap = new TreeMap<>();
    /**
     * Mapping used while shift is held. Codes missing here, for example the 2, 3, 4 and 7 keys,
     * send nothing with shift down.
     */
    public Map<Integer, String> shiftKeyCodeMap = new TreeMap<>();
    /**
     * Tracks shift between its ACTION_DOWN and ACTION_UP events in dispatchKeyEvent.
     */
    public boolean shiftPressed = false;

    /**
     * Reads and decrypts widget.xml into a JSON object. When the file is missing, unreadable or
     * decrypts to an empty string, a new object is returned with build, from and pos 0 but no png
     * array, so callers test has("png") first. A stored object is returned unchanged, whatever
     * keys it holds.
     */
    public static JSONObject loadWidgetState(Context context) {
        JSONObject stateJson = null;
        try {
            // The same file is written by saveWidgetCapture and updateWidgetHistory and removed by
            // deleteWidgetFile.
            File widgetXml = new File(context.getFilesDir() + File.separator + "widget.xml");
            if (widgetXml.exists()) {
                try {
                    FileInputStream fis = new FileInputStream(widgetXml);
                    byte[] data = new byte[fis.available()];
                    fis.read(data);
                    fis.close();
                    // Decrypted with the NativeBridge key, the same key the other stored files in
                    // this class use.
                    String decryptStr = CryptoUtil.decrypt(new String(data), NativeBridge.getCryptoKey());
                    if (!decryptStr.isEmpty()) {
                        stateJson = new JSONObject(decryptStr);
                    }
                } catch (Exception e) {
                }
            }
            if (stateJson != null) {
                return stateJson;
            }
            // Reached only when no stored state could be used.
            stateJson = new JSONObject();
        } catch (Exception e) {
            return stateJson;
        }
        try {
            // Defaults for a fresh state; pos 0 selects the newest capture.
            stateJson.put("build", "" + AppUtil.getBuildNumber(context));
            stateJson.put("from", "2");
            stateJson.put("pos", "0");
        } catch (Exception e) {
        }
        return stateJson;
    }

    /**
     * Summarises the selected widget capture for CalcAppWidget.updateAll, or returns null when
     * there are no captures or any expected key is missing. pos counts back from the newest
     * capture: with 3 captures and pos 1, index is 3 - 1 - 1 = 1, the middle one.
     */
    public static JSONObject buildWidgetInfo(Context context) {
        JSONObject widgetInfo = null;
        try {
            JSONObject widgetJson = loadWidgetState(context);
            if (!widgetJson.has("png")) {
                return null;
            }

            JSONArray pngArray = widgetJson.getJSONArray("png");
            if (pngArray.length() == 0) {
                return null;
            }

            // pos is trusted as stored; a value past the array makes getJSONObject throw, and the
            // catch returns null.
            int pos = widgetJson.getInt("pos");
            JSONObject info = new JSONObject();
            info.put("pos", pos);
            info.put("cnt", pngArray.length());

            // The newest capture is stored last, pos counts back from it
            int index = pngArray.length() - 1 - pos;
            info.put("calcMode", pngArray.getJSONObject(index).getInt("calcMode"));
            info.put("rad", pngArray.getJSONObject(index).getBoolean("rad"));
            info.put("light", pngArray.getJSONObject(index).getString("light"));
            // details is true only when the capture's details.data.result array holds more than
            // one block.
            info.put("details", pngArray.getJSONObject(index).getJSONObject("details").getJSONObject("data").getJSONArray("result").length() > 1);
            widgetInfo = info;
        } catch (Exception e) {
        }
        return widgetInfo;
    }

    /**
     * Sends {"dark":1} or {"dark":0}, following the system dark setting, through the theme script
     * template; errors are ignored.
     */
    public static void applyDarkMode(Context context, WebView webView) {
        try {
            JSONObject theme = new JSONObject();
            if (AppUtil.isDarkMode(context)) {
                theme.put("dark", 1);
            } else {
                theme.put("dark", 0);
            }

            webView.evaluateJavascript(String.format(NativeBridge.getThemeScript(), theme.toString()), null);
        } catch (Exception e) {
        }
    }

    /**
     * Turns the quoted string that evaluateJavascript returns into a JSONArray. The first and last
     * characters, the surrounding quotes, are cut off, the inner escapes are undone, and the rest
     * is parsed. A JavaScript null arrives as the four letters null, becomes ul, and yields null;
     * text shorter than 2 characters makes substring throw.
     */
    public static JSONArray parseJsonArray(String s) {
        String unescaped = unescapeJson(s.substring(1, s.length() - 1));
        JSONArray jsonArray = null;
        try {
            jsonArray = new JSONArray(unescaped);
        } catch (JSONException e) {
        }
        return jsonArray;
    }

    /**
     * Formats the app-info script with the build number, 1 or 0 for the IAP state, the channel
     * meta-data value and the Android release. The callback receives the script's result and is
     * where start-up continues; see initAppInfo.
     */
    public static void injectAppInfo(Context context, WebView view, ValueCallback<String> callback) {
        String script;
        if (App.isIap(context)) {
            script = String.format(NativeBridge.getAppInfoScript(), AppUtil.getBuildNumber(context), 1, AppUtil.getMetaData(context, "UMENG_CHANNEL"), Build.VERSION.RELEASE);
        } else {
            script = String.format(NativeBridge.getAppInfoScript(), AppUtil.getBuildNumber(context), 0, AppUtil.getMetaData(context, "UMENG_CHANNEL"), Build.VERSION.RELEASE);
        }

        view.evaluateJavascript(script, callback);
    }

    /**
     * Redraws every placed instance of the widget from the current widget.xml; buildWidgetInfo
     * passes null when there are no captures.
     */
    public static void refreshWidget(Context context) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        CalcAppWidget.updateAll(context, appWidgetManager, appWidgetManager.getAppWidgetIds(new ComponentName(context, CalcAppWidget.class)), buildWidgetInfo(context));
    }

    /**
     * Retry button: a null bundle makes loadCalculator load the page again.
     */
    private void onReconnectClick(View v) {
        loadCalculator(null);
    }

    /**
     * Long policy text is aligned to the top start edge rather than centred like the alerts.
     */
    public static void alignPolicyText(TextParams dialogParams) {
        dialogParams.gravity = Gravity.TOP | Gravity.START;
    }

    /**
     * Cancel button of the matrix size dialog; it inserts nothing.
     */
    public static void dismissMatrixDialog(MessageDialog.DialogBuilder dialog, View v) {
        dialog.dismiss(true);
    }

    public static void dismissEquationsDialog(MessageDialog.DialogBuilder dialog, View v) {
        dialog.dismiss(true);
    }

    public static void dismissDerivativeDialog(MessageDialog.DialogBuilder dialog, View v) {
        dialog.dismiss(true);
    }

    /**
     * Deletes the history file, then sends an empty array through the history script so the page's
     * list empties without a reload.
     */
    public static void clearHistory(Context context, WebView view) {
        try {
            File mfsHisXml = new File(context.getFilesDir() + File.separator + "mfsHis.xml");
            if (mfsHisXml.exists()) {
                mfsHisXml.delete();
            }
            view.evaluateJavascript(String.format(NativeBridge.getHistoryScript(), new JSONArray()), null);
        } catch (Exception e) {
        }
    }

    /**
     * With widget.xml gone, loadWidgetState returns its defaults and buildWidgetInfo returns null,
     * so the widget shows no captures.
     */
    public static void deleteWidgetFile(Context context) {
        try {
            File widgetXml = new File(context.getFilesDir() + File.separator + "widget.xml");
            if (widgetXml.exists()) {
                widgetXml.delete();
            }
        } catch (Exception e) {
        }
    }

    // Undoes the escaping of a string value returned by evaluateJavascript
    public static String unescapeJson(String s) {
        // Only escaped quotes next to [, ], {, }, comma or colon are undone, plus doubled
        // backslashes. For example [\"a\",\"b\"] becomes ["a","b"]. A quote escaped elsewhere
        // inside a value keeps its backslash, and the order of these steps decides which escapes
        // remain.
        s = s.replace("[\\\"", "[\"");
        s = s.replace("\\\"]", "\"]");
        s = s.replace("\\\",", "\",");
        s = s.replace(",\\\"", ",\"");
        s = s.replace("\\\\", "\\");
        s = s.replace("{\\\"", "{\"");
        s = s.replace("\\\"}", "\"}");
        s = s.replace("\\\":", "\":");
        s = s.replace(":\\\"", ":\"");
        return s;
    }

    public static void alignAlertText(TextParams dialogParams) {
        dialogParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
    }

    public static void dismissAlert(MessageDialog.DialogBuilder dialog, View v) {
        dialog.dismiss(true);
    }

    public static void dismissUnlockDialog(MessageDialog.DialogBuilder dialog, View v) {
        dialog.dismiss(true);
    }

    public static void alignUnlockText(TextParams dialogParams) {
        dialogParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
    }

    /**
     * Called on the UI thread from JsBridge.toImageCmd with JSON holding img, a PNG data URL, and
     * op. Only the ops Share and Save act; an empty img, an image that fails to decode, or any
     * other op does nothing. A failed album save shows no toast.
     */
    public static void shareImage(Activity activity, String result) {
        try {
            JSONObject jsonResult = new JSONObject(result);
            String dataUrl = jsonResult.getString("img");
            if (!dataUrl.isEmpty()) {
                Bitmap bitmap = AppUtil.decodeBase64Bitmap(dataUrl.substring(22)); // Remove the prefix "data:image/png;base64,"
                if (bitmap == null) {
                    return;
                }
                bitmap = AppUtil.processBitmap(bitmap);
                if (jsonResult.getString("op").equals("Share")) {
                    ShareUtils.shareBitmap(activity, null, null, bitmap);
                } else if (jsonResult.getString("op").equals("Save")
                        && AppUtil.saveToAlbum(activity.getBaseContext(), bitmap)) {
                    AppUtil.showToast(activity.getBaseContext(), activity.getString(R.string.SaveToAlbumTip));
                }
            }
        } catch (JSONException e) {
        }
    }

    /**
     * Pushes the stored history to the page; an unreadable or missing file sends an empty array.
     */
    public static void sendHistory(Context context, WebView webView) {
        JSONArray historyArray = loadHistory(context);
        String js = String.format(NativeBridge.getHistoryScript(), historyArray.toString());
        webView.evaluateJavascript(js, null);
    }

    /**
     * Sends a named key or command, such as Back, Manual or Clear, through the key script
     * template.
     */
    public static void runJsFunction(WebView webView, String op) {
        webView.evaluateJavascript(String.format(NativeBridge.getKeyScript(), op), null);
    }

    /**
     * History is kept as a JSON string under hisInfo inside the encrypted object. The result is
     * never null: a missing, unreadable or empty file gives a new empty array.
     */
    public static JSONArray loadHistory(Context context) {
        JSONArray historyArray = null;
        File mfsHisXml = new File(context.getFilesDir() + File.separator + "mfsHis.xml");
        if (mfsHisXml.exists()) {
            try {
                FileInputStream fis = new FileInputStream(mfsHisXml);
                byte[] data = new byte[fis.available()];
                fis.read(data);
                fis.close();
                String decryptDataStr = CryptoUtil.decrypt(new String(data), NativeBridge.getCryptoKey());
                if (!decryptDataStr.isEmpty()) {
                    JSONObject mfsHisJson = new JSONObject(decryptDataStr);
                    if (mfsHisJson.has("hisInfo")) {
                        historyArray = new JSONArray(mfsHisJson.getString("hisInfo"));
                    }
                }
            } catch (Exception e) {
            }
        }

        return historyArray == null ? new JSONArray() : historyArray;
    }

    /**
     * Collects the export preferences with their defaults (font size 16, black text, not
     * transparent, white background, alignment 0, row space 16, scale 1) and the screen density
     * into a JSON string for the preview scripts. Colours are sent as hex strings from
     * AppUtil.colorToHex.
     */
    public String buildPreviewOptions() {
        JSONObject args = new JSONObject();
        try {
            args.put("fontSize", PreferenceUtil.getInt(getBaseContext(), "SP_font_size", 16));
            args.put("fontColor", AppUtil.colorToHex(PreferenceUtil.getInt(getBaseContext(), "SP_font_color", Color.BLACK)));
            args.put("transparent", PreferenceUtil.getBoolean(getBaseContext(), "SP_transparent", false));
            args.put("backgroundColor", AppUtil.colorToHex(PreferenceUtil.getInt(getBaseContext(), "SP_backgroundColor", Color.WHITE)));
            args.put("alignment", PreferenceUtil.getInt(getBaseContext(), "SP_align", 0));
            args.put("rowSpace", PreferenceUtil.getInt(getBaseContext(), "SP_row_space", 16));
            args.put("scale", PreferenceUtil.getInt(getBaseContext(), "SP_scale", 1));
            args.put("dpi", getResources().getDisplayMetrics().densityDpi);
        } catch (JSONException e) {
        }
        return args.toString();
    }

    /**
     * Overwrites mfsHis.xml with the array stringified under hisInfo, plus build and from;
     * loadHistory and saveHistoryEntry read this same layout back.
     */
    public void saveHistory(Context context, JSONArray hisArray) {
        File mfsHisXml = new File(context.getFilesDir() + File.separator + "mfsHis.xml");

        JSONObject json = new JSONObject();
        try {
            json.put("hisInfo", hisArray.toString());
            json.put("build", "" + AppUtil.getBuildNumber(context));
            json.put("from", "2");
            String result = CryptoUtil.encrypt(json.toString(), NativeBridge.getCryptoKey());

            FileOutputStream fos = new FileOutputStream(mfsHisXml);
            fos.write(result.getBytes());
            fos.close();
        } catch (Exception e) {
        }
    }

    /**
     * Starts an account sync in the background at most once at a time. Once App.loginTime is
     * non-empty, which syncAccount sets on code 1000, later calls return at once.
     */
    public void syncAccountInfo() {
        if (!webReady) {
            return;
        }
        if (!App.loginTime.isEmpty()) {
            return;
        }
        if (App.syncing) {
            return;
        }

        // The flag is set on the calling thread before the worker starts, so a second call made
        // before the thread runs already sees it; syncAccount clears it when it ends.
        App.syncing = true;
        new Thread(() -> syncAccount()).start();
    }

    /**
     * Saves the current mode's editor state first, because the state file name depends on
     * SP_Calc_Mode. Only then does onModeStateSaved store the new mode and restart the app-info
     * chain, which loads the new mode's state and keypad. saveCalcResult also shows the save
     * toast.
     */
    public void switchCalcMode(int calcMode, ValueCallback<String> callback) {
        webView.evaluateJavascript(NativeBridge.getSaveStateScript(), calcInfo -> onModeStateSaved(calcMode, callback, calcInfo));
    }

    /**
     * Appends the latest page capture with App.latestCalc's time, mode, angle unit and details as
     * the newest png entry, and moves the selection back to it with pos 0. When App.latestCalc is
     * null the JSON calls throw and nothing is written.
     */
    public void saveWidgetCapture() {
        try {
            JSONObject json = loadWidgetState(getBaseContext());
            if (!json.has("png")) {
                json.put("png", new JSONArray());
            }

            JSONObject infoJson = new JSONObject();
            infoJson.put("light", AppUtil.bitmapToBase64(App.latestCapture));
            infoJson.put("details", App.latestCalc.getJSONObject("details"));
            infoJson.put("time", App.latestCalc.getString("time"));
            infoJson.put("calcMode", App.latestCalc.getInt("calcMode"));
            infoJson.put("rad", App.latestCalc.getBoolean("rad"));

            // Newest capture last; buildWidgetInfo and sendDetailsToWeb count pos back from this
            // end.
            json.getJSONArray("png").put(infoJson);
            json.put("pos", 0);

            File widgetXml = new File(getBaseContext().getFilesDir() + File.separator + "widget.xml");

            String result = CryptoUtil.encrypt(json.toString(), NativeBridge.getCryptoKey());
            FileOutputStream fos = new FileOutputStream(widgetXml);
            fos.write(result.getBytes());
            fos.close();
        } catch (Exception e) {
        }
    }

    /**
     * Keeps widget.xml in line with the history. addedJson is the entry just added: it becomes
     * App.latestCalc, the source of the next capture, or null clears it. removedJson is the entry
     * dropped from the history: its capture, found by matching "time", is removed.
     */
    public void updateWidgetHistory(Context context, JSONObject addedJson, JSONObject removedJson) {
        try {
            JSONObject json = loadWidgetState(context);
            if (addedJson != null) {
                // Only the first calc block with type 0 supplies the widget's latex; if no block
                // has type 0, dataArray stays null and put leaves the latex key out.
                JSONArray calcArray = addedJson.getJSONObject("result").getJSONArray("calc");
                JSONArray dataArray = null;
                for (int i = 0; i < calcArray.length(); i++) {
                    if (((JSONObject) calcArray.get(i)).getInt("type") != 0) {
                        continue;
                    }
                    dataArray = ((JSONObject) calcArray.get(i)).getJSONArray("data");
                    // Keep only the first and the last step
                    if (dataArray.length() > 2) {
                        // With steps [a, b, c, d] the widget keeps [a, d]; one or two steps are
                        // kept whole.
                        JSONArray firstAndLast = new JSONArray();
                        firstAndLast.put(dataArray.get(0));
                        firstAndLast.put(dataArray.get(dataArray.length() - 1));
                        dataArray = firstAndLast;
                    }
                    break;
                }
                JSONObject infoJson = new JSONObject();
                // time links this widget data to its history entry, so a capture can be found
                // again when the entry is removed.
                infoJson.put("time", addedJson.getJSONObject("result").getString("time"));
                infoJson.put("latex", dataArray);
                infoJson.put("calcMode", addedJson.getJSONObject("result").getInt("calcMode"));
                infoJson.put("rad", addedJson.getJSONObject("result").getBoolean("rad"));

                // detailsJson is the same object as addedJson's "result", not a copy. The calc removal
                // and time removal below also change the history entry the caller holds.
                JSONObject detailsJson = addedJson.getJSONObject("result");

                // Rebuilt into the shape onLocalCalcResult builds for the result script:
                // data.input from the entry's latex and data.result from its calc blocks.
                JSONObject dataJson = new JSONObject();
                dataJson.put("input", addedJson.getString("latex"));
                dataJson.put("result", detailsJson.getJSONArray("calc"));
                detailsJson.remove("calc");
                detailsJson.put("data", dataJson);
                detailsJson.remove("time");
                detailsJson.put("code", 0);
                detailsJson.put("example", 0);
                detailsJson.put("latexTip", "");
                detailsJson.put("build", "" + AppUtil.getBuildNumber(getBaseContext()));
                infoJson.put("details", detailsJson);
                // Kept only in memory; saveWidgetCapture stores it when JsBridge.cvt later
                // delivers a rendered image.
                App.latestCalc = infoJson;
            } else {
                App.latestCalc = null;
            }

            // Read before the removal so the selection can stay on the same capture.
            int pos = json.getInt("pos");
            if (removedJson != null) {
                String time = removedJson.getJSONObject("result").getString("time");
                JSONArray pngArray = new JSONArray();
                if (json.has("png")) {
                    pngArray = json.getJSONArray("png");
                }

                int removedIndex = -1;
                for (int i = 0; i < pngArray.length(); i++) {
                    // The first capture whose time equals the removed entry's is the one dropped.
                    if (pngArray.getJSONObject(i).getString("time").equals(time)) {
                        removedIndex = i;
                        break;
                    }
                }
                if (removedIndex >= 0) {
                    // pos counts from the newest end. With 5 captures and pos 2 (index 2),
                    // removing index 3 gives 5 - 1 - 3 = 1, which is at most 2, so pos becomes 1
                    // and still selects index 2 of the 4 left. Removing index 0 leaves pos at 2,
                    // which now selects index 1, the same capture. Removing the selected capture
                    // moves the selection to the next newer one.
                    if (pngArray.length() - 1 - removedIndex <= pos) {
                        pos = pos - 1;
                    }
                    // Clamped so that removing the newest capture while it is selected leaves pos
                    // at 0.
                    if (pos < 0) {
                        pos = 0;
                    }
                    json.getJSONArray("png").remove(removedIndex);
                    json.put("pos", pos);
                }
            }

            String result = CryptoUtil.encrypt(json.toString(), NativeBridge.getCryptoKey());
            File widgetXml = new File(getBaseContext().getFilesDir() + File.separator + "widget.xml");
            FileOutputStream fos = new FileOutputStream(widgetXml);
            fos.write(result.getBytes());
            fos.close();

            if (App.latestCalc != null) {
                // A new entry asks the page to render its latex; the rendered image later comes
                // back through JsBridge.cvt.
                requestWidgetImage(false);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Posts to the UI thread because callers such as updateWidgetHistory can run on an OkHttp
     * worker thread.
     */
    public void requestWidgetImage(boolean refresh) {
        runOnUiThread(() -> showPreviewImage());
    }

    /**
     * Hands work to ActivityHandler on the main thread; the meanings of what are listed on that
     * class.
     */
    public void sendUiMessage(int what, Object obj) {
        Message msg = new Message();
        msg.what = what;
        msg.obj = obj;
        handler.sendMessage(msg);
    }

    /**
     * Configures the WebView, registers JsBridge and starts loading. Start-up goes on in
     * onPageFinished: dark mode, webReady, user load, IAP state, account sync and widget refresh,
     * then initAppInfo, whose callback chain restores the editor state and ends in onAppInfoReady.
     */
    public void initWebView(Bundle bundle) {
        loadingDialog = new LoadingDialog(this);
        loadingDialog.setMessage(getString(R.string.Loading));
        // The loading dialog can be dismissed by the user, so a slow request does not lock the
        // screen.
        loadingDialog.setCancelable(true);
        loadingDialog.setCanceledOnTouchOutside(true);

        webView.setWebViewClient(new WebViewClient() {
            // Last step of start-up. With a pending intent action the action runs and the bottom
            // keypad stays hidden; otherwise the keypad shows except in mode 3, and the manual
            // opens if the policy was accepted before the page was ready.
            public final void onAppInfoReady(String value) {
                if (pendingAction != null && !pendingAction.isEmpty()) {
                    handleIntentAction(pendingAction, true);
                    contentLyt.setVisibility(View.VISIBLE);
                    webView.setVisibility(View.VISIBLE);
                    bottomKeyboardLyt.setVisibility(View.GONE);
                    retryLyt.setVisibility(View.GONE);
                    // Cleared so that a reload through the retry button does not run the action
                    // again.
                    pendingAction = "";
                } else {
                    contentLyt.setVisibility(View.VISIBLE);
                    webView.setVisibility(View.VISIBLE);
                    if (PreferenceUtil.getInt(getBaseContext(), "SP_Calc_Mode", 2) == 3) {
                        bottomKeyboardLyt.setVisibility(View.GONE);
                    } else {
                        bottomKeyboardLyt.setVisibility(View.VISIBLE);
                    }
                    retryLyt.setVisibility(View.GONE);
                    scheduleManualHelp();
                }
                updateKeyboardVisibility();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Called after failed loads too, so the loading dialog is always dismissed here.
                hideLoading();

                // loadFailed decides between continuing start-up and showing the retry layout.
                if (!loadFailed) {
                    applyDarkMode(getBaseContext(), webView);
                    webReady = true;
                    // User data is loaded before updateIapState and syncAccountInfo read it.
                    App.loadUser(getBaseContext());
                    updateIapState();
                    syncAccountInfo();
                    // Without a placed widget the capture file is deleted, so loadWidgetState
                    // starts from defaults if one is added later.
                    if (isWidgetAdded(getBaseContext())) {
                        refreshWidget(getBaseContext());
                    } else {
                        deleteWidgetFile(getBaseContext());
                    }
                    ValueCallback<String> callback = value -> onAppInfoReady(value);
                    // app info, then state restore, then settings, then onAppInfoReady, each
                    // running in the previous script's callback.
                    initAppInfo(callback);
                } else {
                    contentLyt.setVisibility(View.GONE);
                    webView.setVisibility(View.GONE);
                    bottomKeyboardLyt.setVisibility(View.GONE);
                    retryLyt.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Android reports this for any failed resource request of the page, not only the
                // main document, and any one of them marks the whole load as failed.
                loadFailed = true;
                super.onReceivedError(view, request, error);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return super.shouldOverrideUrlLoading(view, request);
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                return super.onJsAlert(view, url, message, result);
            }
        });

        WebSettings webSettings = webView.getSettings();
        // JavaScript must be on for evaluateJavascript to return values and for the page to call
        // JsBridge.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDefaultTextEncodingName("utf-8");
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setDatabaseEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(false);
        webSettings.setSupportMultipleWindows(false);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setAllowFileAccessFromFileURLs(true);
        webSettings.setGeolocationEnabled(false);
        webSettings.setDomStorageEnabled(false);
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        webSettings.setBlockNetworkImage(false);

        // An interface added with addJavascriptInterface only takes effect from the next page
        // load, so it must be registered before loadCalculator.
        webView.addJavascriptInterface(new JsBridge(), NativeBridge.getBridgeName());

        loadCalculator(bundle);
    }

    /**
     * Inflates the keypad for modes 0 to 2 and sets which rows, bars and buttons show. Any other
     * mode, such as 3, inflates no keypad: it shows the editor bar and hides the bottom keypad.
     * For modes 1 and 2 the angle key is looked up in the new layout and given its tag and icon.
     */
    public void applyKeyboardMode(int calcMode) {
        // A new keypad starts on its default tab, so every tab can be picked again.
        currentKeyboard = "Default";
        if (calcMode == 0) {
            setKeyboardLayout(R.layout.keyboard_base);
            proKeyboardLyt.setVisibility(View.GONE);
            topRow.setVisibility(View.GONE);
            sciRow.setVisibility(View.GONE);
            proRow.setVisibility(View.GONE);
            extraBtn.setVisibility(View.GONE);
            editorBarLyt.setVisibility(View.GONE);
            bottomKeyboardLyt.setVisibility(View.VISIBLE);
        } else if (calcMode == 1) {
            setKeyboardLayout(R.layout.keyboard_science);
            proKeyboardLyt.setVisibility(View.GONE);

            radLyt = findViewById(R.id.radLyt);
            if (PreferenceUtil.getBoolean(getBaseContext(), "SP_Rad_Mode", true)) {
                // The tag names the unit a click switches to: with radians on the key carries Deg,
                // and onLatexCmdClick turns radians off when it sees Deg.
                radLyt.setTag("Deg");
                ((ImageView) radLyt.getChildAt(0)).setImageResource(R.mipmap.deg);
            } else {
                radLyt.setTag("Rad");
                ((ImageView) radLyt.getChildAt(0)).setImageResource(R.mipmap.rad);
            }

            topRow.setVisibility(View.VISIBLE);
            sciRow.setVisibility(View.VISIBLE);
            proRow.setVisibility(View.GONE);
            extraBtn.setVisibility(View.GONE);
            editorBarLyt.setVisibility(View.GONE);
            bottomKeyboardLyt.setVisibility(View.VISIBLE);
        } else if (calcMode == 2) {
            setKeyboardLayout(R.layout.keyboard_pro);
            proKeyboardLyt.setVisibility(View.VISIBLE);

            radProLyt = findViewById(R.id.radProLyt);
            if (PreferenceUtil.getBoolean(getBaseContext(), "SP_Rad_Mode", true)) {
                radProLyt.setTag("Deg");
                ((ImageView) radProLyt.getChildAt(0)).setImageResource(R.mipmap.deg);
            } else {
                radProLyt.setTag("Rad");
                ((ImageView) radProLyt.getChildAt(0)).setImageResource(R.mipmap.rad);
            }

            topRow.setVisibility(View.VISIBLE);
            sciRow.setVisibility(View.VISIBLE);
            proRow.setVisibility(View.VISIBLE);
            extraBtn.setVisibility(View.VISIBLE);
            editorBarLyt.setVisibility(View.GONE);
            bottomKeyboardLyt.setVisibility(View.VISIBLE);
        } else {
            // Mode 3 and any unknown mode share this branch.
            extraBtn.setVisibility(View.VISIBLE);
            editorBarLyt.setVisibility(View.VISIBLE);
            bottomKeyboardLyt.setVisibility(View.GONE);
        }

        // Hides the soft keyboard so it does not cover the new keypad.
        AppUtil.hideKeyboard(this);
    }

    /**
     * Fills both maps. A later put with the same code replaces the earlier value, and DEL and
     * FORWARD_DEL both send Del.
     */
    public void initKeyMaps() {
        shiftPressed = false;

        // Enter, the arrows and Del are names sendKey routes to the key script; the letters,
        // digits and punctuation below go through the input script.
        keyCodeMap.put(KeyEvent.KEYCODE_ENTER, "Enter");
        keyCodeMap.put(KeyEvent.KEYCODE_DPAD_LEFT, "Left");
        keyCodeMap.put(KeyEvent.KEYCODE_DPAD_RIGHT, "Right");
        keyCodeMap.put(KeyEvent.KEYCODE_DPAD_UP, "Up");
        keyCodeMap.put(KeyEvent.KEYCODE_DPAD_DOWN, "Down");
        keyCodeMap.put(KeyEvent.KEYCODE_DEL, "Del");
        keyCodeMap.put(KeyEvent.KEYCODE_FORWARD_DEL, "Del");
        keyCodeMap.put(KeyEvent.KEYCODE_0, "0");
        keyCodeMap.put(KeyEvent.KEYCODE_1, "1");
        keyCodeMap.put(KeyEvent.KEYCODE_2, "2");
        keyCodeMap.put(KeyEvent.KEYCODE_3, "3");
        keyCodeMap.put(KeyEvent.KEYCODE_4, "4");
        keyCodeMap.put(KeyEvent.KEYCODE_5, "5");
        keyCodeMap.put(KeyEvent.KEYCODE_6, "6");
        keyCodeMap.put(KeyEvent.KEYCODE_7, "7");
        keyCodeMap.put(KeyEvent.KEYCODE_8, "8");
        keyCodeMap.put(KeyEvent.KEYCODE_9, "9");
        keyCodeMap.put(KeyEvent.KEYCODE_PERIOD, ".");
        keyCodeMap.put(KeyEvent.KEYCODE_COMMA, ",");
        keyCodeMap.put(KeyEvent.KEYCODE_SLASH, "/");
        keyCodeMap.put(KeyEvent.KEYCODE_LEFT_BRACKET, "[");
        keyCodeMap.put(KeyEvent.KEYCODE_RIGHT_BRACKET, "]");
        keyCodeMap.put(KeyEvent.KEYCODE_MINUS, "-");
        keyCodeMap.put(KeyEvent.KEYCODE_EQUALS, "=");
        keyCodeMap.put(KeyEvent.KEYCODE_A, "a");
        keyCodeMap.put(KeyEvent.KEYCODE_B, "b");
        keyCodeMap.put(KeyEvent.KEYCODE_C, "c");
        keyCodeMap.put(KeyEvent.KEYCODE_D, "d");
        keyCodeMap.put(KeyEvent.KEYCODE_E, "e");
        keyCodeMap.put(KeyEvent.KEYCODE_F, "f");
        keyCodeMap.put(KeyEvent.KEYCODE_G, "g");
        keyCodeMap.put(KeyEvent.KEYCODE_H, "h");
        keyCodeMap.put(KeyEvent.KEYCODE_I, "i");
        keyCodeMap.put(KeyEvent.KEYCODE_J, "j");
        keyCodeMap.put(KeyEvent.KEYCODE_K, "k");
        keyCodeMap.put(KeyEvent.KEYCODE_L, "l");
        keyCodeMap.put(KeyEvent.KEYCODE_M, "m");
        keyCodeMap.put(KeyEvent.KEYCODE_N, "n");
        keyCodeMap.put(KeyEvent.KEYCODE_O, "o");
        keyCodeMap.put(KeyEvent.KEYCODE_P, "p");
        keyCodeMap.put(KeyEvent.KEYCODE_Q, "q");
        keyCodeMap.put(KeyEvent.KEYCODE_R, "r");
        keyCodeMap.put(KeyEvent.KEYCODE_S, "s");
        keyCodeMap.put(KeyEvent.KEYCODE_T, "t");
        keyCodeMap.put(KeyEvent.KEYCODE_U, "u");
        keyCodeMap.put(KeyEvent.KEYCODE_V, "v");
        keyCodeMap.put(KeyEvent.KEYCODE_W, "w");
        keyCodeMap.put(KeyEvent.KEYCODE_X, "x");
        keyCodeMap.put(KeyEvent.KEYCODE_Y, "y");
        keyCodeMap.put(KeyEvent.KEYCODE_Z, "z");

        // Named keys are repeated so they still work with shift held; digits and punctuation map
        // to the symbols shown above them on a US layout.
        shiftKeyCodeMap.put(KeyEvent.KEYCODE_ENTER, "Enter");
        shiftKeyCodeMap.put(KeyEvent.KEYCODE_DPAD_LEFT, "Left");
        shiftKeyCodeMap.put(KeyEvent.KEYCODE_DPAD_RIGHT, "Right");
        shiftKeyCodeMap.put(KeyEvent.KEYCODE_DPAD_UP, "Up");
        shiftKeyCodeMap.put(KeyEvent.KEYCODE_DPAD_DOWN, "Down");
        shiftKeyCodeMap.put(KeyEvent.KEYCODE_DEL, "Del");
        shiftKeyCodeMap.put(KeyEvent.KEYCODE_FORWARD_DEL, "Del");
        shiftKeyCodeMap.put(KeyEvent.KEYCODE_0, ")");
        shiftKeyCodeMap.put(KeyEvent.KEYCODE_1, "!");
        shiftKeyCodeMap.put(KeyEvent.KEYCODE_5, "%");
        shiftKeyCodeMap.put(KeyEvent.KEYCODE_6, "^");
        shiftKeyCodeMap.put(KeyEvent.KEYCODE_8, "*");
        shiftKeyCodeMap.put(KeyEvent.KEYCODE_9, "(");
        shiftKeyCodeMap.put(KeyEvent.KEYCODE_PERIOD, ">");
        shiftKeyCodeMap.put(KeyEvent.KEYCODE_COMMA, "<");
        shiftKeyCodeMap.put(KeyEvent.KEYCODE_BACKSLASH, "|");
        // Contains \\left, so sendKey sends it through the insert script rather than the input
        // script.
        shiftKeyCodeMap.put(KeyEvent.KEYCODE_LEFT_BRACKET, "\\\\left\\\\{\\\\right\\\\}");
        shiftKeyCodeMap.put(KeyEvent.KEYCODE_MINUS, "_");
        shiftKeyCodeMap.put(KeyEvent.KEYCODE_EQUALS, "+");
        shiftKeyCodeMap.put(KeyEvent.KEYCODE_A, "A");
        shiftKeyCodeMap.put(KeyEvent.KEYCODE_B, "B");
        shiftKeyCodeMap.put(KeyEvent.KEYCODE_C, "C");
        shiftKeyCodeMap.put(KeyEvent.KEYCODE_D, "D");
        shiftKeyCodeMap.put(KeyEvent.KEYCODE_E, "E");
        shiftKeyCodeMap.put(KeyEvent.KEYCODE_F, "F");
        shiftKeyCodeMap.put(KeyEvent.KEYCODE_G, "G");
        shiftKeyCodeMap.put(KeyEvent.KEYCODE_H, "H");
        shiftKeyCodeMap.put(KeyEvent.KEYCODE_I, "I");
        shiftKeyCodeMap.put(KeyEvent.KEYCODE_J, "J");
        shiftKeyCodeMap.put(KeyEvent.KEYCODE_K, "K");
        shiftKeyCodeMap.put(KeyEvent.KEYCODE_L, "L");
        shiftKeyCodeMap.put(KeyEvent.KEYCODE_M, "M");
        shiftKeyCodeMap.put(KeyEvent.KEYCODE_N, "N");
        shiftKeyCodeMap.put(KeyEvent.KEYCODE_O, "O");
        shiftKeyCodeMap.put(KeyEvent.KEYCODE_P, "P");
        shiftKeyCodeMap.put(KeyEvent.KEYCODE_Q, "Q");
        shiftKeyCodeMap.put(KeyEvent.KEYCODE_R, "R");
        shiftKeyCodeMap.put(KeyEvent.KEYCODE_S, "S");
        shiftKeyCodeMap.put(KeyEvent.KEYCODE_T, "T");
        shiftKeyCodeMap.put(KeyEvent.KEYCODE_U, "U");
        shiftKeyCodeMap.put(KeyEvent.KEYCODE_V, "V");
        shiftKeyCodeMap.put(KeyEvent.KEYCODE_W, "W");
        shiftKeyCodeMap.put(KeyEvent.KEYCODE_X, "X");
        shiftKeyCodeMap.put(KeyEvent.KEYCODE_Y, "Y");
        shiftKeyCodeMap.put(KeyEvent.KEYCODE_Z, "Z");
    }

    /**
     * True when at least one instance of the widget is placed on a home screen.
     */
    public boolean isWidgetAdded(Context context) {
        return AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, CalcAppWidget.class)).length > 0;
    }

    /**
     * Posts to the UI thread, focuses the input field and forces the soft keyboard open;
     * handleAction uses it for Focus in mode 3.
     */
    public void showKeyboard() {
        runOnUiThread(() -> focusInput());
    }

    /**
     * True only on a tablet that is not in multi-window mode; openHelp and the Log button then
     * open HelpActivity instead of asking the page.
     */
    public boolean canOpenHelpInline() {
        if (isInMultiWindowMode()) {
            return false;
        }
        return AppUtil.isTabletMode(getBaseContext());
    }

    /**
     * Acts only on phones, after the page is ready and while the editor shows. Landscape hides the
     * bottom keypad; portrait shows it unless the mode is 3. Other orientation values leave it as
     * it is.
     */
    public void updateKeyboardVisibility() {
        if (AppUtil.isTabletMode(getBaseContext())) {
            return;
        }
        if (!webReady) {
            return;
        }
        if (!editorVisible) {
            return;
        }
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            bottomKeyboardLyt.setVisibility(View.GONE);
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (PreferenceUtil.getInt(getBaseContext(), "SP_Calc_Mode", 2) == 3) {
                bottomKeyboardLyt.setVisibility(View.GONE);
            } else {
                bottomKeyboardLyt.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Sends the stored angle unit to the page through the settings script and redraws the widget.
     */
    public void applyRadMode() {
        boolean rad = PreferenceUtil.getBoolean(getBaseContext(), "SP_Rad_Mode", true);
        JSONObject args = new JSONObject();
        try {
            args.put("rad", rad);
        } catch (JSONException e) {
        }
        String js = String.format(NativeBridge.getSettingsScript(), args);
        webView.evaluateJavascript(js, null);
        refreshWidget(getBaseContext());
    }

    /**
     * Server path for modes 2 and 3. The page's input goes to postCalc without the loading flag
     * because calculate has already shown the dialog.
     */
    public final void onEvalResult(String calcInfo) {
        postCalc(parseJsonArray(calcInfo), false, false);
    }

    /**
     * Sends the IAP flag only when it changed since the last send. It can run on the sync thread
     * or an OkHttp thread, so the script is posted to the UI thread while lastIapState is updated
     * at once.
     */
    public void updateIapState() {
        if (!webReady) {
            return;
        }
        if (lastIapState != App.isIap(getBaseContext())) {
            try {
                JSONObject json = new JSONObject();
                if (App.isIap(getBaseContext())) {
                    json.put("iap", 1);
                } else {
                    json.put("iap", 0);
                }
                runOnUiThread(() -> sendIapState(json));
            } catch (Exception e) {
            }
            lastIapState = App.isIap(getBaseContext());
        }
    }

    /**
     * Local path for modes 0 and 1. The page replies with [fail, msg, input, result], which is
     * rebuilt into the details shape the server returns, with one type-0 block, then saved to
     * history and shown. For [0, "", "1+1", "2"] the block data is ["1+1", "\Rightarrow 2"]. A
     * reply that is not an array throws inside the try and nothing is saved or shown.
     */
    public final void onLocalCalcResult(int calcMode, String localResult) {
        // Hides the loading dialog that calculate showed.
        sendUiMessage(1, null);
        JSONArray resultJson = parseJsonArray(localResult);
        try {
            JSONObject detailsJson = new JSONObject();
            detailsJson.put("fail", resultJson.get(0));
            detailsJson.put("msg", resultJson.get(1));
            detailsJson.put("example", 0);
            detailsJson.put("latexTip", "");
            detailsJson.put("rad", PreferenceUtil.getBoolean(getBaseContext(), "SP_Rad_Mode", true));
            detailsJson.put("calcMode", calcMode);
            detailsJson.put("brkTex", "");
            detailsJson.put("brkMsg", "");
            detailsJson.put("build", String.valueOf(AppUtil.getBuildNumber(this)));

            JSONObject data = new JSONObject();
            data.put("input", resultJson.get(2));

            JSONObject pairJson = new JSONObject();
            pairJson.put("type", 0);

            JSONArray valueArray = new JSONArray();
            valueArray.put(resultJson.get(2));
            valueArray.put("\\Rightarrow " + resultJson.get(3).toString());
            pairJson.put("data", valueArray);

            JSONArray resultArray = new JSONArray();
            resultArray.put(pairJson);
            data.put("result", resultArray);

            detailsJson.put("data", data);

            // Saved with preview false, so the entry records the current mode.
            saveHistoryEntry(detailsJson, false);

            String js = String.format(NativeBridge.getResultScript(), detailsJson.toString());
            webView.evaluateJavascript(js, null);
        } catch (Exception e) {
        }
    }

    /**
     * Items sit at mode + 1, after the export entry, and only the current mode gets the check
     * icon; with mode 2 the Professional item is marked. A stored mode outside 0 to 3 indexes past
     * the array and throws.
     */
    public void showSettingsMenu(View v) {
        int[] iconIds = {-1, -1, -1, -1, -1};
        String[] items = {getString(R.string.ExportSettings), getString(R.string.Standard), getString(R.string.Science), getString(R.string.Professional), getString(R.string.Agent)};
        iconIds[PreferenceUtil.getInt(getBaseContext(), "SP_Calc_Mode", 2) + 1] = R.mipmap.done;

        Bitmap bm = BitmapFactory.decodeResource(getResources(), R.mipmap.done);
        popupMenu.setItems(iconIds, items, bm.getWidth());
        popupMenu.show(v);
    }

    /**
     * Example path: the preview input goes to postCalc with preview true, which forces calcMode 2
     * in the request.
     */
    public final void onPreviewEvalResult(String calcInfo) {
        postCalc(parseJsonArray(calcInfo), false, true);
    }

    /**
     * Shows the loading dialog and asks the page for its preview input; onPreviewEvalResult sends
     * it on.
     */
    public final void requestCalcPreview() {
        showLoading();
        webView.evaluateJavascript(NativeBridge.getPreviewScript(), s -> onPreviewEvalResult(s));
    }

    /**
     * Manual on a tablet outside multi-window opens HelpActivity; in every other case the name,
     * such as Back, is sent to the page as a key.
     */
    public void openHelp(String s) {
        if (s.equals("Manual") && canOpenHelpInline()) {
            Intent intent = new Intent();
            intent.setClass(this, HelpActivity.class);
            intent.putExtra("url", NativeBridge.getManualUrl());
            intent.putExtra("Title", getString(R.string.Manual));
            startActivity(intent);
        } else {
            runJsFunction(webView, s);
        }
    }

    public final void runScript(String js) {
        webView.evaluateJavascript(js, null);
    }

    /**
     * manualPending is cleared first so the manual opens once. The worker sleeps 2 seconds and
     * then posts openManual to the UI thread.
     */
    public void scheduleManualHelp() {
        if (manualPending && webReady) {
            manualPending = false;
            new Thread(() -> delayOpenManual()).start();
        }
    }

    /**
     * Applies a view switch or command that the page sent through webCmd; unknown names only reach
     * the editor-bar check at the end.
     */
    public final void handleAction(String action) {
        switch (action) {
            case "ShowEditor":
                editorVisible = true;
                editorLyt.setVisibility(View.VISIBLE);
                manualLyt.setVisibility(View.GONE);
                // Shown here and then possibly hidden again by updateKeyboardVisibility for
                // landscape or mode 3.
                bottomKeyboardLyt.setVisibility(View.VISIBLE);
                updateKeyboardVisibility();
                break;
            case "ShowManual":
                editorLyt.setVisibility(View.GONE);
                manualLyt.setVisibility(View.VISIBLE);
                logBtn.setVisibility(View.GONE);
                bottomKeyboardLyt.setVisibility(View.GONE);
                titleText.setText(R.string.Manual);
                break;
            case "Dislike": {
                // Builds a short device and OS summary that goes into the feedback mail body.
                String deviceInfo = "Device: " + Build.MANUFACTURER + " " +
                        Build.MODEL + " " + Build.DEVICE + "\r\n" +
                        "OS: " + Build.VERSION.RELEASE + "\r\n";
                AppUtil.sendFeedbackMail(this, "support@mail.example", getString(R.string.Feedback), deviceInfo, getString(R.string.SelectMailClient));
                break;
            }
            case "ShowLog":
                editorLyt.setVisibility(View.GONE);
                manualLyt.setVisibility(View.VISIBLE);
                logBtn.setVisibility(View.VISIBLE);
                bottomKeyboardLyt.setVisibility(View.GONE);
                titleText.setText(R.string.History);
                break;
            // Both detail views reset the page scroll so the result starts at the top.
            case "ShowCalc":
            case "ShowHistoryCalc":
                webView.scrollTo(0, 0);
                editorLyt.setVisibility(View.GONE);
                manualLyt.setVisibility(View.VISIBLE);
                logBtn.setVisibility(View.GONE);
                bottomKeyboardLyt.setVisibility(View.GONE);
                titleText.setText(R.string.Details);
                break;
            case "ulk":
                showUnlockDialog();
                break;
            case "Like":
                AppUtil.openAppStore(this, getPackageName());
                break;
            case "Focus":
                // Only mode 3 opens the soft keyboard on the page's focus; the other modes type
                // through the native keypad.
                if (PreferenceUtil.getInt(getBaseContext(), "SP_Calc_Mode", 2) == 3) {
                    showKeyboard();
                }
                break;
            default:
                break;
        }

        // In mode 3 the editor bar follows the editor: shown with it, hidden for the manual, log
        // and detail views.
        if (PreferenceUtil.getInt(getBaseContext(), "SP_Calc_Mode", 2) == 3) {
            if (action.equals("ShowEditor")) {
                editorBarLyt.setVisibility(View.VISIBLE);
            } else if (action.equals("ShowManual") ||
                    action.equals("ShowLog") ||
                    action.equals("ShowCalc") ||
                    action.equals("ShowHistoryCalc")) {
                editorBarLyt.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Message box that cannot be dismissed by back or outside taps, only by its confirm button; an
     * empty title leaves the title unset.
     */
    public void showAlert(String title, String msg) {
        MessageDialog.DialogBuilder dialog = new MessageDialog.DialogBuilder();
        if (!title.isEmpty()) {
            dialog.setTitle(title);
        }
        dialog.setCancelable(false)
                .setCanceledOnTouchOutside(false)
                .setText(msg)
                .configText(dialogParams -> alignAlertText(dialogParams))
                .setPositive(getString(R.string.Confirm), v -> dismissAlert(dialog, v))
                .show(getSupportFragmentManager(), false);
    }

    /**
     * Final callback when a history entry is edited: after the mode and angle settings are
     * applied, the entry's latex is sent as a one-element array through the latex-array script.
     */
    public final void sendLatexToEditor(JSONObject json, String calcInfo) {
        JSONArray latexArray = new JSONArray();
        try {
            latexArray.put(json.getString("latex"));
        } catch (JSONException e) {
        }
        String js = String.format(NativeBridge.getLatexArrayScript(), latexArray.toString());
        webView.evaluateJavascript(js, null);
    }

    /**
     * The privilege link opens HelpActivity through the dialog; the positive button leads on
     * through onUnlockClick.
     */
    public void showUnlockDialog() {
        MessageDialog.DialogBuilder dialog = new MessageDialog.DialogBuilder();
        dialog.setCancelable(true)
                .setCanceledOnTouchOutside(true)
                .setHtmlText(getString(R.string.becomeMembershipTip) + "<a href=\"" + getString(R.string.privilege) + "\">《" + getString(R.string.privilege) + "》</a>", getPackageName(), "com.calsanor.calsanor.Activity.HelpActivity")
                .configText(dialogParams -> alignUnlockText(dialogParams))
                .setPositive(getString(R.string.Unlock), v -> onUnlockClick(dialog, v))
                .setNegative(getString(R.string.Cancel), v -> dismissUnlockDialog(dialog, v))
                .show(getSupportFragmentManager(), false);
    }

    /**
     * Runs on the worker thread that syncAccountInfo starts. It posts the device, build, user
     * identity and product list, encrypted, to the API and decrypts the reply. Code 1000 stores
     * the login time, user data, trial days and update flag, while codes 1001 and 1002 log the
     * user out. Any other code or any error changes nothing.
     */
    public final void syncAccount() {
        long build = AppUtil.getBuildNumber(this);

        JSONObject json = new JSONObject();
        try {
            json.put("lang", getResources().getConfiguration().getLocales().get(0).getLanguage());
            json.put("os", "2");
            json.put("build", String.valueOf(build));
            json.put("sign", AppUtil.getSign(this));
            json.put("aud", AppUtil.getAudience(this));
            // The identity is sent only when all five keys are present; otherwise the request goes
            // without it.
            if (App.userInfo != null && App.userInfo.has("id") && App.userInfo.has("unionid") && App.userInfo.has("openid") && App.userInfo.has("from") && App.userInfo.has("dev_tag")) {
                json.put("id", App.userInfo.getString("id"));
                json.put("unionid", App.userInfo.getString("unionid"));
                json.put("openid", App.userInfo.getString("openid"));
                json.put("from", App.userInfo.getString("from"));
                json.put("dev_tag", App.userInfo.getString("dev_tag"));
            }

            JSONArray products = new JSONArray();
            for (int i = 0; i < ProductConfig.products.length; i++) {
                products.put(ProductConfig.products[i]);
            }
            json.put("products", products);
        } catch (JSONException e) {
        }
        String encryptedStr = CryptoUtil.encrypt(json.toString(), NativeBridge.getCryptoKey());
        try {
            String decryptedStr = CryptoUtil.decrypt(HttpUtil.post(NativeBridge.getApiUrl(), encryptedStr), NativeBridge.getCryptoKey());
            JSONObject resultJson = new JSONObject(decryptedStr);

            if (resultJson.getInt("code") == 1000) {
                App.loginTime = resultJson.getString("loginTime");
                App.saveUserInfo(getBaseContext(), resultJson);
                if (resultJson.has("trialDays")) {
                    App.trialDays = resultJson.getInt("trialDays");
                }
                // A newer server versionCode sets App.hasUpdate; with build 120 and versionCode
                // 125 it becomes true.
                if (build < resultJson.getInt("versionCode")) {
                    App.hasUpdate = true;
                }
            } else if (resultJson.getInt("code") == 1001 || resultJson.getInt("code") == 1002) {
                App.logout(getBaseContext());
            }
        } catch (Exception e) {
        }
        // Reached after success or failure, so the next syncAccountInfo call can start a new sync
        // unless loginTime is now set.
        App.syncing = false;
        updateIapState();
    }

    /**
     * Shows the widget's selected capture in the page's details view. When called from a new
     * intent (atStartup false) the page is first sent "Back", so it leaves whatever view it is
     * showing. Nothing happens when there are no captures.
     */
    public void sendDetailsToWeb(boolean atStartup) {
        try {
            JSONObject widgetJson = loadWidgetState(getBaseContext());
            if (!widgetJson.has("png")) {
                return;
            }
            if (!atStartup) {
                // From onNewIntent this already runs on the UI thread, where runOnUiThread
                // executes at once, so Back reaches the page before the result script queued
                // below.
                runOnUiThread(() -> goBackInWeb());
            }
            int pos = widgetJson.getInt("pos");
            JSONArray pngArray = widgetJson.getJSONArray("png");
            // Same indexing as buildWidgetInfo; an empty png array makes this throw and nothing is
            // sent.
            JSONObject detailsJson = pngArray.getJSONObject(pngArray.length() - 1 - pos).getJSONObject("details");
            // Sent through the handler, which runs the script and then retries the account sync.
            sendUiMessage(2, String.format(NativeBridge.getResultScript(), detailsJson.toString()));
        } catch (Exception e) {
        }
    }

    /**
     * Reuses the export options but forces a transparent background and white text at size 48,
     * then asks the page to render App.latestCalc's latex with them. It runs on the UI thread
     * through requestWidgetImage.
     */
    public final void showPreviewImage() {
        String jsonStr = buildPreviewOptions();
        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            jsonObject.put("transparent", true);
            jsonObject.put("fontSize", 48);
            jsonObject.put("fontColor", "#FFFFFF");

            String js = String.format(NativeBridge.getPreviewImageScript(), App.latestCalc.getJSONArray("latex"), jsonObject.toString());
            webView.evaluateJavascript(js, null);
        } catch (JSONException e) {
        }
    }

    public void showLoading() {
        try {
            loadingDialog.show();
        } catch (Exception e) {
        }
    }

    /**
     * Second step after a saved state was loaded: the settings script runs next, and its result
     * goes to the caller's callback.
     */
    public final void applySettingsAfterRestore(String js, ValueCallback<String> valueCallback, String value) {
        webView.evaluateJavascript(js, valueCallback);
    }

    /**
     * Same step when no saved state was loaded and the page got its default state instead.
     */
    public final void applySettingsAfterDefault(String js, ValueCallback<String> valueCallback, String value) {
        webView.evaluateJavascript(js, valueCallback);
    }

    /**
     * Handles an action delivered by an intent, such as one from the widget. atStartup true means it
     * runs during page start-up; false means it came through onNewIntent on a running activity.
     * "Add" returns the page to the editor.
     */
    public void handleIntentAction(String op, boolean atStartup) {
        switch (op) {
            case "Manual":
                // From a new intent the action runs now, so the stored start-up action is dropped
                // and onAppInfoReady cannot replay it after a reload.
                if (!atStartup) {
                    pendingAction = "";
                }
                // During start-up the page is asked directly; later, openHelp may open
                // HelpActivity on tablets instead.
                if (atStartup) {
                    runJsFunction(webView, op);
                    break;
                }
                openHelp(op);
                break;
            case "Details":
                if (!atStartup) {
                    pendingAction = "";
                }
                sendDetailsToWeb(atStartup);
                break;
            case "Add":
                // Back sent to the page returns it to the editor.
                runJsFunction(webView, "Back");
                break;
            default:
                break;
        }
    }

    /**
     * Runs as the injectAppInfo callback. It loads the current mode's stored editor state into the
     * page, then the settings with mode, rad and mode 0, then the caller's callback. The keypad is
     * switched at once, without waiting for the script replies.
     */
    public final void restoreCalcInfo(ValueCallback<String> valueCallback, String value) {
        int mode = PreferenceUtil.getInt(getBaseContext(), "SP_Calc_Mode", 2);
        boolean rad = PreferenceUtil.getBoolean(getBaseContext(), "SP_Rad_Mode", true);
        JSONObject args = new JSONObject();
        try {
            args.put("calcMode", mode);
            args.put("rad", rad);
            args.put("mode", 0);
        } catch (JSONException e) {
        }

        String js = String.format(NativeBridge.getSettingsScript(), args);

        // Mode 0 uses Std, 1 Sci, 3 AI and any other value M; saveCalcInfo uses the same mapping,
        // and the two must agree or a mode restores another mode's state.
        String fileName = (mode == 0) ? "mfsCalcStd.xml" : (mode == 1) ? "mfsCalcSci.xml" : (mode == 3) ? "mfsCalcAI.xml" : "mfsCalcM.xml";
        File mfsCalcXml = new File(getFilesDir() + File.separator + fileName);
        boolean restored = false;
        if (mfsCalcXml.exists()) {
            try {
                FileInputStream fis = new FileInputStream(mfsCalcXml);
                byte[] data = new byte[fis.available()];
                fis.read(data);
                fis.close();
                String decryptDataStr = CryptoUtil.decrypt(new String(data), NativeBridge.getCryptoKey());
                if (!decryptDataStr.isEmpty()) {
                    JSONObject mfsCalcJson = new JSONObject(decryptDataStr);
                    if (mfsCalcJson.has("calcInfo")) {
                        String calcInfo = mfsCalcJson.getString("calcInfo");
                        if (!calcInfo.isEmpty()) {
                            String setCalcInfoCmd = String.format(NativeBridge.getCalcInfoScript(), calcInfo);
                            // Chained through the callback so the settings script runs only after
                            // the state is in place.
                            webView.evaluateJavascript(setCalcInfoCmd, result -> applySettingsAfterRestore(js, valueCallback, result));
                            restored = true;
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
        // A missing, corrupt or empty state file starts the page from its default state.
        if (!restored) {
            // A missing, corrupt or empty file leads here, with the same settings step afterwards.
            webView.evaluateJavascript(NativeBridge.getFallbackScript(), result -> applySettingsAfterDefault(js, valueCallback, result));
        }
        applyKeyboardMode(mode);
    }

    /**
     * The text goes into the insert script template unchanged; callers pass LaTeX with each
     * backslash doubled.
     */
    public void insertLatex(String text) {
        String js = String.format(NativeBridge.getInsertScript(), text);
        webView.evaluateJavascript(js, null);
    }

    /**
     * Disagreeing closes the activity; the policy dialog appears again at the next start.
     */
    public final void onPolicyDisagree(MessageDialog.DialogBuilder dialog, View v) {
        dialog.dismiss(true);
        finish();
    }

    /**
     * Records agreement and the current build, asks for network permissions and queues the manual;
     * it opens now if the page is ready, otherwise at the end of start-up.
     */
    public final void onPolicyAgree(MessageDialog.DialogBuilder dialog, View v) {
        dialog.dismiss(true);
        PreferenceUtil.putBoolean(this, "sp_agree_policy", true);
        PreferenceUtil.putLong(this, "SP_version_code", AppUtil.getBuildNumber(this));
        requestNetworkPermissions();
        manualPending = true;
        scheduleManualHelp();
    }

    /**
     * Forwards Enter, arrows and delete on key-up to the page and keeps focus in the input field.
     * Returning false leaves the event unconsumed.
     */
    public final boolean onInputKey(View view, int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_UP) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                webView.evaluateJavascript(String.format(NativeBridge.getKeyScript(), "Enter"), null);
            } else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT) {
                webView.evaluateJavascript(String.format(NativeBridge.getKeyScript(), "Left"), null);
            } else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT) {
                webView.evaluateJavascript(String.format(NativeBridge.getKeyScript(), "Right"), null);
            } else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP) {
                webView.evaluateJavascript(String.format(NativeBridge.getKeyScript(), "Up"), null);
            } else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN) {
                webView.evaluateJavascript(String.format(NativeBridge.getKeyScript(), "Down"), null);
            } else if (event.getKeyCode() == KeyEvent.KEYCODE_DEL || event.getKeyCode() == KeyEvent.KEYCODE_FORWARD_DEL) {
                webView.evaluateJavascript(String.format(NativeBridge.getKeyScript(), "Del"), null);
            }
            inputEdit.requestFocus();
        }
        return false;
    }

    /**
     * The OCR screen's image is read from App.ocrImage when the result code is RESULT_CANCELED;
     * any non-empty image is sent for recognition.
     */
    public final void onCameraResult(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_CANCELED && !App.ocrImage.isEmpty()) {
            recognizeImage(App.ocrImage);
        }
    }

    /**
     * Inserts a vmatrix with empty cells for the entered size, at most 6 by 6. For 2 rows and 3
     * columns each row is " & & " and the two rows are joined by the row-break text. A value over
     * 6 shows an alert and leaves the dialog open; empty fields or a zero size insert nothing but
     * still close it.
     */
    public final void onMatrixConfirm(View view, MessageDialog.DialogBuilder dialog, View v) {
        StringBuilder result = new StringBuilder();
        String rowCount = ((EditText) view.findViewById(R.id.matrixRowEdt)).getText().toString();
        String columnCount = ((EditText) view.findViewById(R.id.matrixColumnEdt)).getText().toString();
        if (!rowCount.isEmpty() && !columnCount.isEmpty()) {
            if (Integer.parseInt(rowCount) <= 6) {
                if (Integer.parseInt(columnCount) <= 6) {
                    StringBuilder rowStr = new StringBuilder();
                    for (int i = 0; i < Integer.parseInt(columnCount); i++) {
                        if (i > 0) {
                            rowStr.append("&");
                        }
                        rowStr.append(" ");
                    }
                    for (int i = 0; i < Integer.parseInt(rowCount); i++) {
                        if (i > 0) {
                            // The first row gets no leading break, so n rows are joined by n - 1
                            // breaks.
                            result.append("\\\\\\\\");
                        }
                        result.append(rowStr);
                    }
                } else {
                    showAlert(getString(R.string.ColumnNumber), getString(R.string.ExceedMaxValue) + "6");
                    return;
                }
            } else {
                showAlert(getString(R.string.RowNumber), getString(R.string.ExceedMaxValue) + "6");
                return;
            }
        }
        if (result.length() > 0) {
            insertLatex("\\\\begin{vmatrix}" + result + "\\\\end{vmatrix}");
        }
        dialog.dismiss(true);
    }

    /**
     * Translates hardware keys for the editor on key-down, using the shift map while shift is
     * held. Arrow keys return true and never reach the views; every other key goes on to the
     * default dispatch, whether or not it was sent.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if ((event.getKeyCode() == KeyEvent.KEYCODE_SHIFT_LEFT) || (event.getKeyCode() == KeyEvent.KEYCODE_SHIFT_RIGHT)) {
                shiftPressed = true;
            }
            if (!shiftPressed && keyCodeMap.containsKey(event.getKeyCode())) {
                sendKey(Objects.requireNonNull(keyCodeMap.get(event.getKeyCode())));
            } else if (shiftPressed && shiftKeyCodeMap.containsKey(event.getKeyCode())) {
                sendKey(Objects.requireNonNull(shiftKeyCodeMap.get(event.getKeyCode())));
            }
        } else if (event.getAction() == KeyEvent.ACTION_UP) {
            if ((event.getKeyCode() == KeyEvent.KEYCODE_SHIFT_LEFT) || (event.getKeyCode() == KeyEvent.KEYCODE_SHIFT_RIGHT)) {
                shiftPressed = false;
            }
        }

        // Arrow keys are consumed here and only forwarded to the editor
        if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT ||
                event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT ||
                event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP ||
                event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN) {
            return true;
        }

        return super.dispatchKeyEvent(event);
    }

    /**
     * Inserts a cases block with the entered row count, at most 6. A key containing cases gets one
     * blank cell per row, any other key such as piecewise gets two joined by &; 3 rows of
     * piecewise give three " & " rows. Empty input closes the dialog without inserting.
     */
    public final void onEquationsConfirm(View view, String key, MessageDialog.DialogBuilder dialog, View v) {
        StringBuilder result = new StringBuilder();
        String rowCount = ((EditText) view.findViewById(R.id.eqsRowEdt)).getText().toString();
        if (!rowCount.isEmpty()) {
            if (Integer.parseInt(rowCount) > 6) {
                showAlert(getString(R.string.RowNumber), getString(R.string.ExceedMaxValue) + "6");
                return;
            }
            StringBuilder rowStr = new StringBuilder();
            int columnCount = key.contains("cases") ? 1 : 2;
            for (int i = 0; i < columnCount; i++) {
                if (i > 0) {
                    rowStr.append("&");
                }
                rowStr.append(" ");
            }
            for (int i = 0; i < Integer.parseInt(rowCount); i++) {
                if (i > 0) {
                    result.append("\\\\\\\\");
                }
                result.append(rowStr);
            }
        }
        if (result.length() > 0) {
            insertLatex("\\\\begin{cases}" + result + "\\\\end{cases}");
        }
        dialog.dismiss(true);
    }

    /**
     * The export item opens its settings screen. Any other label picks a mode, with Professional
     * and unmatched labels falling back to 2, and choosing the current mode does nothing.
     */
    @Override
    public void onMenuItemClick(String item) {
        popupMenu.dismiss();
        if (item.equals(getString(R.string.ExportSettings))) {
            Intent intent = new Intent();
            intent.setClass(getBaseContext(), ExportSettingActivity.class);
            startActivity(intent);
            return;
        }
        int calcMode = 2;
        int currentMode = PreferenceUtil.getInt(getBaseContext(), "SP_Calc_Mode", 2);
        if (item.equals(getString(R.string.Standard))) {
            calcMode = 0;
        } else if (item.equals(getString(R.string.Science))) {
            calcMode = 1;
        } else if (item.equals(getString(R.string.Agent))) {
            calcMode = 3;
        }
        if (calcMode != currentMode) {
            // A null callback means the switch ends with the restored state and settings, with
            // nothing sent after.
            switchCalcMode(calcMode, null);
        }
    }

    /**
     * Replaces the formula panel's content; onModularClick uses it for the six mode-3 tabs.
     */
    public void setFormulaLayout(int resId) {
        View view = View.inflate(this, resId, null);
        view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        modularContainer.removeAllViews();
        modularContainer.addView(view);
    }

    /**
     * Checks an order from 1 to 6 and the variables: either one variable character, or exactly one
     * variable per order for mixed derivatives, such as xy for order 2. Names containing d are
     * refused. Errors show a tip and keep the dialog open, order 0 returns without inserting or
     * closing, and empty fields just close it.
     */
    public final void onDerivativeConfirm(View view, String key, MessageDialog.DialogBuilder dialog, View v) {
        String order = ((EditText) view.findViewById(R.id.orderEdt)).getText().toString();
        String varName = ((EditText) view.findViewById(R.id.varEdt)).getText().toString();
        if (!order.isEmpty() && !varName.isEmpty()) {
            if (Integer.parseInt(order) > 6) {
                AppUtil.showTip(this, getString(R.string.ExceedMaxValue) + ":6");
                return;
            }
            if (Integer.parseInt(order) == 0) {
                return;
            }
            if (varName.indexOf("d") >= 0) {
                AppUtil.showTip(this, getString(R.string.DiffCheck2) + " d");
                return;
            }
            if (varName.length() == 1) {
                if (!AppUtil.isVariableChar(varName.charAt(0))) {
                    AppUtil.showTip(this, getString(R.string.DiffCheck));
                    return;
                }
            } else {
                if (varName.length() != Integer.parseInt(order)) {
                    AppUtil.showTip(this, getString(R.string.DiffCheck1));
                    return;
                }
                if (!AppUtil.isVariableName(varName)) {
                    AppUtil.showTip(this, getString(R.string.DiffCheck));
                    return;
                }
            }

            String content = "";
            String insertCmd;
            // Order 3 with x gives \\frac{\\partial ^{3}}{\\partial x^{3}}; order 2 with xy builds
            // the denominator " \\partial x \\partial y" one variable at a time.
            if (key.contains("partial")) {
                if (varName.length() == 1) {
                    if (Integer.parseInt(order) > 1) {
                        insertCmd = String.format("\\\\frac{\\\\partial ^{%s}}{\\\\partial %s^{%s}}", order, varName, order);
                    } else {
                        insertCmd = String.format("\\\\frac{\\\\partial}{\\\\partial %s}", varName);
                    }
                } else {
                    for (int i = 0; i < varName.length(); i++) {
                        content = String.format("%s \\\\partial %s", content, String.valueOf(varName.charAt(i)));
                    }
                    insertCmd = String.format("\\\\frac{\\\\partial ^{%s}}{%s}", order, content);
                }
            } else if (varName.length() == 1) {
                if (Integer.parseInt(order) > 1) {
                    insertCmd = String.format("\\\\frac{d ^{%s}}{d %s^{%s}}", order, varName, order);
                } else {
                    insertCmd = String.format("\\\\frac{d}{d %s}", varName);
                }
            } else {
                for (int i = 0; i < varName.length(); i++) {
                    content = String.format("%s d %s", content, String.valueOf(varName.charAt(i)));
                }
                insertCmd = String.format("\\\\frac{d ^{%s}}{%s}", order, content);
            }

            if (!insertCmd.isEmpty()) {
                insertLatex(insertCmd);
            }
        }
        dialog.dismiss(true);
    }

    /**
     * Replaces the keypad view; references found in the old layout no longer point at visible
     * keys, so callers look up radLyt or radProLyt again afterwards.
     */
    public void setKeyboardLayout(int resId) {
        View view = View.inflate(this, resId, null);
        view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        keyboardContainer.removeAllViews();
        keyboardContainer.addView(view);
    }

    /**
     * Saves without the toast that saveCalcResult shows.
     */
    public final void onSaveStateResult(String calcInfo) {
        saveCalcInfo(calcInfo, false);
    }

    /**
     * Asks only when at least one of the three permissions is not granted.
     */
    public void requestNetworkPermissions() {
        if (ContextCompat.checkSelfPermission(this, "android.permission.INTERNET") != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_NETWORK_STATE") != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_WIFI_STATE") != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{
                            "android.permission.INTERNET",
                            "android.permission.ACCESS_NETWORK_STATE",
                            "android.permission.ACCESS_WIFI_STATE"
                    },
                    315);
        }
    }

    /**
     * Order matters: the old mode's state is written under the old SP_Calc_Mode before the new
     * mode is stored. initAppInfo then restores the new mode's file, settings and keypad and
     * finally runs the callback.
     */
    public final void onModeStateSaved(int calcMode, ValueCallback<String> callback, String calcInfo) {
        saveCalcResult(calcInfo);
        PreferenceUtil.putInt(getBaseContext(), "SP_Calc_Mode", calcMode);
        initAppInfo(callback);
        // Captures record their own mode, but the widget is redrawn so it picks up the current
        // state.
        refreshWidget(getBaseContext());
    }

    /**
     * Focuses the input field if needed and forces the soft keyboard open; a missing input service
     * is skipped.
     */
    public final void focusInput() {
        if (!inputEdit.isFocused()) {
            inputEdit.requestFocus();
        }
        InputMethodManager inputManager = (InputMethodManager) getBaseContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputManager != null) {
            inputManager.showSoftInput(inputEdit, InputMethodManager.SHOW_FORCED);
        }
    }

    /**
     * Uses the same theme script template as applyDarkMode, here carrying {"iap":0} or {"iap":1}.
     */
    public final void sendIapState(JSONObject json) {
        String js = String.format(NativeBridge.getThemeScript(), json.toString());
        webView.evaluateJavascript(js, null);
    }

    /**
     * With a saved bundle the page is not loaded again here; onRestoreInstanceState restores the
     * WebView from the bundle instead.
     */
    public void loadCalculator(Bundle bundle) {
        loadFailed = false;
        retryLyt.setVisibility(View.GONE);

        if (bundle == null) {
            showLoading();
            webView.loadDataWithBaseURL(NativeBridge.getBaseUrl(), NativeBridge.getHtmlData(), NativeBridge.getMimeType(), NativeBridge.getEncoding(), "");
        }
    }

    public final void openManual() {
        openHelp("Manual");
    }

    /**
     * Runs on a worker thread; an interrupt only cuts the 2-second wait short.
     */
    public final void delayOpenManual() {
        try {
            Thread.sleep(2000L);
        } catch (InterruptedException e) {
        }
        runOnUiThread(() -> openManual());
    }

    /**
     * The index comes from the page's delLog command. The entry's widget capture is removed first,
     * while the entry can still be read, then the entry is removed, the file rewritten and the
     * list sent again. Passing null as the added entry also clears App.latestCalc.
     */
    public void deleteHistoryItem(Context context, WebView webView, int objectIndex) {
        try {
            boolean widgetAdded = isWidgetAdded(getBaseContext());

            JSONArray historyArray = loadHistory(context);
            if (widgetAdded) {
                updateWidgetHistory(context, null, historyArray.getJSONObject(objectIndex));
            }

            historyArray.remove(objectIndex);

            saveHistory(context, historyArray);
            sendHistory(context, webView);

            if (widgetAdded) {
                refreshWidget(getBaseContext());
            }
        } catch (Exception e) {
        }
    }

    /**
     * Dispatches on the clicked view's tag. Calc and Camera need a login first; Camera also needs
     * OCR quota, and agent quota in mode 3. In mode 3 the soft keyboard is hidden after the
     * switch, except when a Camera check returns early.
     */
    @SuppressLint("WrongConstant")
    public void onClickButton(View view) {
        String tag = view.getTag().toString();
        switch (tag) {
            case "Manual":
            case "Back":
                if (tag.equals("Manual")) {
                    syncAccountInfo();
                }
                openHelp(tag);
                break;
            case "Log":
                syncAccountInfo();
                // On tablets outside multi-window the history opens in HelpActivity; otherwise the
                // page receives the list.
                if (canOpenHelpInline()) {
                    Intent intent = new Intent();
                    intent.setClass(this, HelpActivity.class);
                    intent.putExtra("url", NativeBridge.getManualUrl());
                    intent.putExtra("Title", getString(R.string.History));
                    startActivity(intent);
                    break;
                }
                sendHistory(getBaseContext(), webView);
                break;
            case "Calc":
                AppUtil.hideKeyboard(this);
                if (!App.isLoggedIn()) {
                    Intent intent = new Intent();
                    intent.setClass(getBaseContext(), LoginActivity.class);
                    startActivity(intent);
                    break;
                }
                calculate();
                break;
            case "Save":
                // Saves with the toast; the callback gets the page's state string.
                webView.evaluateJavascript(NativeBridge.getSaveStateScript(), this::saveCalcResult);
                syncAccountInfo();
                break;
            case "Share":
                shareText();
                break;
            case "Slide": {
                Intent intent = new Intent();
                intent.setClass(this, SettingsActivity.class);
                startActivity(intent);
                break;
            }
            case "ClearHistory":
                // History and widget captures are cleared together so the widget keeps no entries
                // the history has lost.
                clearHistory(getBaseContext(), webView);
                deleteWidgetFile(getBaseContext());
                refreshWidget(getBaseContext());
                break;
            case "Preview": {
                // Formats the export preview script with the stored export options.
                String js = String.format(NativeBridge.getExportPreviewScript(), buildPreviewOptions());
                webView.evaluateJavascript(js, null);
                break;
            }
            case "Settings":
                showSettingsMenu(view);
                break;
            case "Geometry": {
                Intent intent = new Intent();
                intent.setClass(this, SketchPadActivity.class);
                startActivity(intent);
                break;
            }
            case "Camera": {
                if (!App.isLoggedIn()) {
                    Intent intent = new Intent();
                    intent.setClass(getBaseContext(), LoginActivity.class);
                    startActivity(intent);
                    return;
                }
                if (!App.canUseOcr()) {
                    Intent intent = new Intent();
                    intent.setClass(getBaseContext(), SubscribeActivity.class);
                    startActivity(intent);
                    AppUtil.showTip(this, getString(R.string.recharge_tip));
                    return;
                }
                if (PreferenceUtil.getInt(getBaseContext(), "SP_Calc_Mode", 2) == 3 && !App.canUseAgent()) {
                    Intent intent = new Intent();
                    intent.setClass(getBaseContext(), SubscribeActivity.class);
                    startActivity(intent);
                    AppUtil.showTip(this, getString(R.string.recharge_tip));
                    return;
                }
                Intent intent = new Intent();
                intent.setClass(getBaseContext(), OCRActivity.class);
                // Launched through cameraLauncher so the result reaches onCameraResult.
                cameraLauncher.launch(intent);
                break;
            }
            default:
                break;
        }
        if (PreferenceUtil.getInt(getBaseContext(), "SP_Calc_Mode", 2) == 3) {
            AppUtil.hideKeyboard(this);
        }
    }

    /**
     * Keeps orientation current and reapplies the keypad rule for the new orientation.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        int newOrientation = newConfig.orientation;
        if (newOrientation != orientation) {
            orientation = newOrientation;
        }
        updateKeyboardVisibility();
    }

    /**
     * Views are copied from the binding before initWebView, because loadCalculator and the page
     * callbacks use retryLyt and the layouts. The key maps and handler are also ready before the
     * page can send anything.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView((binding = ActivityMainCalcBinding.inflate(getLayoutInflater())).getRoot());
        popupMenu = new ToolMenu(this);
        contentLyt = binding.contentLyt;
        editorLyt = binding.editorLyt;
        manualLyt = binding.manualLyt;
        editorBarLyt = binding.editorBarLyt;
        titleText = binding.titleText;
        logBtn = binding.logBtn;
        extraBtn = binding.extraBtn;
        retryLyt = findViewById(R.id.retryLyt);
        webView = binding.webView;
        bottomKeyboardLyt = binding.bottomKeyboardLyt;
        topRow = binding.topRow;
        sciRow = binding.sciRow;
        proRow = binding.proRow;
        keyboardContainer = binding.keyboardContainer;
        proKeyboardLyt = binding.proKeyboardLyt;
        letterTab = binding.letterTab;
        defaultTab = binding.defaultTab;
        constTab = binding.constTab;
        statsTab = binding.statsTab;
        intTab = binding.intTab;
        matrixTab = binding.matrixTab;
        moreTab = binding.moreTab;
        formulaTab0 = binding.formulaTab0;
        formulaTab1 = binding.formulaTab1;
        formulaTab2 = binding.formulaTab2;
        formulaTab3 = binding.formulaTab3;
        formulaTab4 = binding.formulaTab4;
        formulaTab5 = binding.formulaTab5;
        expandArrow = binding.expandArrow;
        modularBarLyt = binding.modularBarLyt;
        modularContainer = binding.modularContainer;
        currentKeyboard = "Default";
        inputEdit = binding.inputEdit;

        initKeyMaps();

        handler = new ActivityHandler(this);

        initWebView(savedInstanceState);

        // The retry button lives in the retry layout and reloads the page on click.
        findViewById(R.id.reConnectBt).setOnClickListener(view -> onReconnectClick(view));

        runningExamples = 0;

        ((App) getApplication()).setCalcListener(new App.CalcListener() {
            @Override
            public void onWebCmdPara(Context context, WebView view, String action, String calcInfo) {
                handleWebCmdPara(context, view, action, calcInfo);
            }

            // runningExamples is the guard. It is reset to 0 when the server reply arrives or the
            // request fails.
            @Override
            public void onExampleCalc(String calcInfo) {
                // Only one example request at a time
                if (runningExamples > 0) {
                    return;
                }
                runningExamples = 1;
                // Example requests pass the loading flag, so postCalc shows the dialog through the
                // handler.
                JSONArray mathJson = parseJsonArray(calcInfo);
                postCalc(mathJson, true, false);
            }
        });

        // Cannot be dismissed except by its buttons; disagreeing closes the activity and agreeing
        // continues in onPolicyAgree.
        if (App.needsPolicyAgreement(this)) {
            MessageDialog.DialogBuilder policyDialog = new MessageDialog.DialogBuilder();
            policyDialog.setCancelable(false)
                    .setCanceledOnTouchOutside(false)
                    .setTitle(getString(R.string.Tips))
                    .setHtmlText(getString(R.string.PlocyDesc1) + getString(R.string.PlocyDesc2) + getString(R.string.PlocyDesc3)
                            + "<a href=\"" + NativeBridge.getServiceAgreementUrl() + "\">\u300a"
                            + getString(R.string.ServiceAgreement) + "\u300b</a> " + getString(R.string.And) + " <a href=\""
                            + NativeBridge.getPrivacyPolicyUrl() + "\">\u300a" + getString(R.string.Privacy_policy)
                            + "\u300b</a>" + getString(R.string.PlocyDesc4) + "<p>" + getString(R.string.TipsPermission0)
                            + "</p><p>" + getString(R.string.TipsPermission3) + "</p><p>" + getString(R.string.TipsPermission1)
                            + "</p>", getPackageName(), "com.calsanor.calsanor.Activity.HelpActivity")
                    .configText(dialogParams -> alignPolicyText(dialogParams))
                    .setNeutral(getString(R.string.Disagree), v -> onPolicyDisagree(policyDialog, v))
                    .setPositive(getString(R.string.Agree_Continue), v -> onPolicyAgree(policyDialog, v))
                    .show(getSupportFragmentManager(), false);
        }

        // Read after initWebView has started the load; the page finishes later, so onAppInfoReady
        // still sees this value.
        pendingAction = getIntent().getStringExtra("Action");
        // Unregistered in onDestroy.
        EventBus.getDefault().register(this);
        orientation = getResources().getConfiguration().orientation;
        editorVisible = true;

        // Back inside the manual, log or details asks the page to go back; from the editor it
        // closes the activity.
        getOnBackPressedDispatcher().addCallback(new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (manualLyt.getVisibility() == View.VISIBLE) {
                    String js = String.format(NativeBridge.getKeyScript(), "Back");
                    webView.evaluateJavascript(js, null);
                } else {
                    finish();
                }
            }
        });

        inputEdit.setOnKeyListener((view, keyCode, event) -> onInputKey(view, keyCode, event));
        // Whatever the field holds is sent to the page as one insertion and the field is cleared.
        // setText("") calls this again with empty text, which the isEmpty check skips.
        inputEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                if (!inputEdit.getText().toString().isEmpty()) {
                    String text = inputEdit.getText().toString();
                    String js;
                    switch (text) {
                        // A space goes through the input script, the rest through the insert
                        // script; full-width brace and parenthesis forms map to the ASCII
                        // structures.
                        case " ":
                            js = String.format(NativeBridge.getInputScript(), " ");
                            break;
                        case "'":
                            js = String.format(NativeBridge.getInsertScript(), "^{\\\\prime}");
                            break;
                        case "^":
                            js = String.format(NativeBridge.getInsertScript(), "^{}");
                            break;
                        case "_":
                            js = String.format(NativeBridge.getInsertScript(), "_{}");
                            break;
                        case "{":
                        case "{}":
                        case "\uff5b":
                        case "\uff5b\uff5d":
                            js = String.format(NativeBridge.getInsertScript(), "\\\\left\\\\{\\\\right\\\\}");
                            break;
                        case "\uff08":
                        case "\uff08\uff09":
                            js = String.format(NativeBridge.getInsertScript(), "()");
                            break;
                        default:
                            js = String.format(NativeBridge.getInsertScript(), text);
                            break;
                    }
                    webView.evaluateJavascript(js, null);
                    inputEdit.setText("");
                }
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }
        });

        // registerForActivityResult has to be called before the activity is started, so it is done
        // in onCreate.
        cameraLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> onCameraResult(result));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            EventBus.getDefault().unregister(this);
        } catch (Exception e) {
        }
    }

    /**
     * Handles keypad keys by their tag. vmatrix, cases, piecewise, derivatives and partial open
     * dialogs, Inv swaps function keys, and Rad and Deg toggle the angle unit. All other tags go
     * to the page through one of three scripts.
     */
    public void onLatexCmdClick(View view) {
        String s = view.getTag().toString();
        // The \lt and \gt tags are sent as the plain < and > characters.
        if (s.equals("\\lt")) {
            s = "<";
        } else if (s.equals("\\gt")) {
            s = ">";
        }
        if (s.equals("vmatrix")) {
            View dialogView = LayoutInflater.from(this).inflate(R.layout.matrix_def, null);
            MessageDialog.DialogBuilder dialog = new MessageDialog.DialogBuilder();
            dialog.setCancelable(true)
                    .setCanceledOnTouchOutside(true)
                    .setTitle(getString(R.string.MatrixDef))
                    .setBodyView(dialogView, null)
                    .setNeutral(getString(R.string.Cancel), v -> dismissMatrixDialog(dialog, v))
                    .setPositive(getString(R.string.Confirm), v -> onMatrixConfirm(dialogView, dialog, v))
                    .show(getSupportFragmentManager(), false);
            return;
        }
        if (!s.equals("cases") && !s.equals("piecewise")) {
            if (!s.equals("derivatives") && !s.equals("partial")) {
                // The function keys are looked up again because the keypad may have been
                // re-inflated. Each branch must set every key, or the two key sets fall out of
                // step.
                if (s.equals("Inv")) {
                    expLyt = findViewById(R.id.expLyt);
                    exp10Lyt = findViewById(R.id.exp10Lyt);
                    exp2Lyt = findViewById(R.id.exp2Lyt);
                    powLyt = findViewById(R.id.powLyt);
                    pow3Lyt = findViewById(R.id.pow3Lyt);
                    pow2Lyt = findViewById(R.id.pow2Lyt);
                    factorialLyt = findViewById(R.id.factorialLyt);
                    sinhLyt = findViewById(R.id.sinhLyt);
                    sinLyt = findViewById(R.id.sinLyt);
                    coshLyt = findViewById(R.id.coshLyt);
                    cosLyt = findViewById(R.id.cosLyt);
                    tanhLyt = findViewById(R.id.tanhLyt);
                    tanLyt = findViewById(R.id.tanLyt);
                    absLyt = findViewById(R.id.absLyt);
                    // The tag of the abs key tells which set of functions is currently shown
                    if (absLyt.getTag().toString().equals("()")) {
                        expLyt.setTag("ln()");
                        ((ImageView) expLyt.getChildAt(0)).setImageResource(R.mipmap.ln);
                        exp10Lyt.setTag("log_{10}()");
                        ((ImageView) exp10Lyt.getChildAt(0)).setImageResource(R.mipmap.log10);
                        exp2Lyt.setTag("log_{2}()");
                        ((ImageView) exp2Lyt.getChildAt(0)).setImageResource(R.mipmap.log2);
                        powLyt.setTag("\\\\sqrt[]{}");
                        ((ImageView) powLyt.getChildAt(0)).setImageResource(R.mipmap.nthroot);
                        pow3Lyt.setTag("\\\\sqrt[3]{}");
                        ((ImageView) pow3Lyt.getChildAt(0)).setImageResource(R.mipmap.nthroot3);
                        pow2Lyt.setTag("\\\\sqrt{}");
                        ((ImageView) pow2Lyt.getChildAt(0)).setImageResource(R.mipmap.sqrt);
                        factorialLyt.setTag("/");
                        ((ImageView) factorialLyt.getChildAt(0)).setImageResource(R.mipmap.frac_x);
                        sinhLyt.setTag("sinh^{-1}()");
                        ((ImageView) sinhLyt.getChildAt(0)).setImageResource(R.mipmap.asinh);
                        sinLyt.setTag("sin^{-1}()");
                        ((ImageView) sinLyt.getChildAt(0)).setImageResource(R.mipmap.asin);
                        coshLyt.setTag("cosh^{-1}()");
                        ((ImageView) coshLyt.getChildAt(0)).setImageResource(R.mipmap.acosh);
                        cosLyt.setTag("cos^{-1}()");
                        ((ImageView) cosLyt.getChildAt(0)).setImageResource(R.mipmap.acos);
                        tanhLyt.setTag("tanh^{-1}()");
                        ((ImageView) tanhLyt.getChildAt(0)).setImageResource(R.mipmap.atanh);
                        tanLyt.setTag("tan^{-1}()");
                        ((ImageView) tanLyt.getChildAt(0)).setImageResource(R.mipmap.atan);
                        absLyt.setTag("\\\\abs{}");
                        ((ImageView) absLyt.getChildAt(0)).setImageResource(R.mipmap.abs);
                    } else {
                        expLyt.setTag("e^{}");
                        ((ImageView) expLyt.getChildAt(0)).setImageResource(R.mipmap.exp);
                        exp10Lyt.setTag("10^{}");
                        ((ImageView) exp10Lyt.getChildAt(0)).setImageResource(R.mipmap.exp10);
                        exp2Lyt.setTag("2^{}");
                        ((ImageView) exp2Lyt.getChildAt(0)).setImageResource(R.mipmap.exp2);
                        powLyt.setTag("^{}");
                        ((ImageView) powLyt.getChildAt(0)).setImageResource(R.mipmap.pow);
                        pow3Lyt.setTag("^{3}");
                        ((ImageView) pow3Lyt.getChildAt(0)).setImageResource(R.mipmap.pow3);
                        pow2Lyt.setTag("^{2}");
                        ((ImageView) pow2Lyt.getChildAt(0)).setImageResource(R.mipmap.pow2);
                        factorialLyt.setTag("!");
                        ((ImageView) factorialLyt.getChildAt(0)).setImageResource(R.mipmap.factorial);
                        sinhLyt.setTag("sinh()");
                        ((ImageView) sinhLyt.getChildAt(0)).setImageResource(R.mipmap.sinh);
                        sinLyt.setTag("sin()");
                        ((ImageView) sinLyt.getChildAt(0)).setImageResource(R.mipmap.sin);
                        coshLyt.setTag("cosh()");
                        ((ImageView) coshLyt.getChildAt(0)).setImageResource(R.mipmap.cosh);
                        cosLyt.setTag("cos()");
                        ((ImageView) cosLyt.getChildAt(0)).setImageResource(R.mipmap.cos);
                        tanhLyt.setTag("tanh()");
                        ((ImageView) tanhLyt.getChildAt(0)).setImageResource(R.mipmap.tanh);
                        tanLyt.setTag("tan()");
                        ((ImageView) tanLyt.getChildAt(0)).setImageResource(R.mipmap.tan);
                        absLyt.setTag("()");
                        ((ImageView) absLyt.getChildAt(0)).setImageResource(R.mipmap.parentheses_x);
                    }
                    return;
                }
                // Clicking the key tagged Rad turns radians on and retags it Deg; only modes 1 and
                // 2 have this key, but the setting is stored in any mode.
                if (s.equals("Rad")) {
                    int mode = PreferenceUtil.getInt(getBaseContext(), "SP_Calc_Mode", 2);
                    if (mode == 1) {
                        (radLyt = findViewById(R.id.radLyt)).setTag("Deg");
                        ((ImageView) radLyt.getChildAt(0)).setImageResource(R.mipmap.deg);
                    } else if (mode == 2) {
                        (radProLyt = findViewById(R.id.radProLyt)).setTag("Deg");
                        ((ImageView) radProLyt.getChildAt(0)).setImageResource(R.mipmap.deg);
                    }
                    PreferenceUtil.putBoolean(getBaseContext(), "SP_Rad_Mode", true);
                    applyRadMode();
                    return;
                }
                if (s.equals("Deg")) {
                    int mode = PreferenceUtil.getInt(getBaseContext(), "SP_Calc_Mode", 2);
                    if (mode == 1) {
                        (radLyt = findViewById(R.id.radLyt)).setTag("Rad");
                        ((ImageView) radLyt.getChildAt(0)).setImageResource(R.mipmap.rad);
                    } else if (mode == 2) {
                        (radProLyt = findViewById(R.id.radProLyt)).setTag("Rad");
                        ((ImageView) radProLyt.getChildAt(0)).setImageResource(R.mipmap.rad);
                    }
                    PreferenceUtil.putBoolean(getBaseContext(), "SP_Rad_Mode", false);
                    applyRadMode();
                    return;
                }
                // Tags with structure (fractions, roots, brackets, sub- and superscripts,
                // environments and the others listed) go to the insert script; Clear, arrows,
                // Enter and Del go to the key script; anything else, such as 5, goes to the input
                // script. For example ^{2} contains ^{ and is inserted.
                String js = !s.equals("^\\\\prime") && !s.contains("\\\\overset{") && !s.contains("begin{")
                        && !s.contains("^3") && !s.contains("^2") && !s.contains("\\\\sqrt[3]{}")
                        && !s.contains("\\\\abs{}") && !s.contains("()") && !s.contains("(,)") && !s.contains("[]")
                        && !s.contains("||") && !s.contains("\\\\left\\\\{\\\\right\\\\}")
                        && !(s.contains("_{") | s.contains("^{")) && !s.contains("\\\\frac{") && !s.contains("\\\\hat{")
                        && !s.contains("\\\\underset{") && !s.equals("/100") && !s.equals("\\\\int dx")
                        && !s.contains("(,]") && !s.contains("[,)")
                        ? !s.equals("Clear") && !s.equals("Up") && !s.equals("Down") && !s.equals("Left")
                        && !s.equals("Right") && !s.equals("Enter") && !s.equals("Del")
                        ? String.format(NativeBridge.getInputScript(), s)
                        : String.format(NativeBridge.getKeyScript(), s)
                        : String.format(NativeBridge.getInsertScript(), s);
                webView.evaluateJavascript(js, null);
                return;
            }
            // Derivative dialog; the key decides the title and, in onDerivativeConfirm, whether
            // partial symbols are used.
            String title = getString(s.contains("partial") ? R.string.PDerivativeDef : R.string.DerivativeDef);
            View dialogView = LayoutInflater.from(this).inflate(R.layout.derivative_def, null);
            MessageDialog.DialogBuilder dialog = new MessageDialog.DialogBuilder();
            String key = s;
            dialog.setCancelable(true)
                    .setCanceledOnTouchOutside(true)
                    .setTitle(title)
                    .setBodyView(dialogView, null)
                    .setNeutral(getString(R.string.Cancel), v -> dismissDerivativeDialog(dialog, v))
                    .setPositive(getString(R.string.Confirm), v -> onDerivativeConfirm(dialogView, key, dialog, v))
                    .show(getSupportFragmentManager(), false);
            return;
        }
        // Equations and piecewise share one dialog layout; the key sets the title and the cell
        // count per row.
        String title = getString(s.contains("cases") ? R.string.Equations : R.string.Piecewise);
        View dialogView = LayoutInflater.from(this).inflate(R.layout.eqs_def, null);
        MessageDialog.DialogBuilder dialog = new MessageDialog.DialogBuilder();
        String key = s;
        dialog.setCancelable(true)
                .setCanceledOnTouchOutside(true)
                .setTitle(title)
                .setBodyView(dialogView, null)
                .setNeutral(getString(R.string.Cancel), v -> dismissEquationsDialog(dialog, v))
                .setPositive(getString(R.string.Confirm), v -> onEquationsConfirm(dialogView, key, dialog, v))
                .show(getSupportFragmentManager(), false);
    }

    /**
     * EventBus delivers these on the main thread: account deletion clears the editor, history
     * clearing drops widget captures, and any other message rechecks the IAP state.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        if (event.getMessage().equals("Msg_DeleteAccount")) {
            runJsFunction(webView, "Clear");
        } else if (event.getMessage().equals("Msg_ClearHisCalc")) {
            deleteWidgetFile(getBaseContext());
            refreshWidget(getBaseContext());
        } else {
            updateIapState();
        }
    }

    /**
     * Tag -1 toggles the tab bar and panel and flips the arrow. Other tags pick a keypad: in mode
     * 2 a keypad layout with its tab highlighted, in mode 3 one of six formula panels with its tab
     * highlighted. Clicking the current tab does nothing.
     */
    public void onModularClick(View view) {
        String tag = view.getTag().toString();
        if (tag.equals("-1")) {
            if (modularContainer.getVisibility() == View.VISIBLE) {
                modularBarLyt.setVisibility(View.GONE);
                modularContainer.setVisibility(View.GONE);
                expandArrow.setRotation(0.0F);
            } else {
                modularBarLyt.setVisibility(View.VISIBLE);
                modularContainer.setVisibility(View.VISIBLE);
                expandArrow.setRotation(180.0F);
            }
            return;
        }
        if (tag.equals(currentKeyboard)) {
            return;
        }
        // Stored before the layout switch so the highlight code below sees the new tab.
        currentKeyboard = tag;
        int mode = PreferenceUtil.getInt(getBaseContext(), "SP_Calc_Mode", 2);
        if (mode == 2) {
            switch (tag) {
                case "Matrix":
                    setKeyboardLayout(R.layout.matrix_keyboard);
                    break;
                case "ConstVectSet":
                    setKeyboardLayout(R.layout.const_vector_set_keyboard);
                    break;
                case "letter":
                    setKeyboardLayout(R.layout.letter_keyboard);
                    break;
                case "Default":
                    setKeyboardLayout(R.layout.keyboard_pro);
                    // Default rebuilds the main professional keypad, so its angle key needs its
                    // tag and icon set again.
                    radProLyt = findViewById(R.id.radProLyt);
                    if (PreferenceUtil.getBoolean(getBaseContext(), "SP_Rad_Mode", true)) {
                        radProLyt.setTag("Deg");
                        ((ImageView) radProLyt.getChildAt(0)).setImageResource(R.mipmap.deg);
                        break;
                    }
                    radProLyt.setTag("Rad");
                    ((ImageView) radProLyt.getChildAt(0)).setImageResource(R.mipmap.rad);
                    break;
                case "Int":
                    setKeyboardLayout(R.layout.int_keyboard);
                    break;
                case "Caps":
                    setKeyboardLayout(R.layout.letter_caps_keyboard);
                    break;
                case "More":
                    setKeyboardLayout(R.layout.more_keyboard);
                    break;
                case "Stats":
                    setKeyboardLayout(R.layout.stat_keyboard);
                    break;
                default:
                    break;
            }
            // The letter tab stays highlighted for both the lower-case and the Caps keypads.
            if (!currentKeyboard.equals("letter") && !currentKeyboard.equals("Caps")) {
                letterTab.setBackground(ContextCompat.getDrawable(this, R.drawable.modular_keyboard));
            } else {
                letterTab.setBackground(ContextCompat.getDrawable(this, R.drawable.modular_sel_keyboard));
            }
            defaultTab.setBackground(ContextCompat.getDrawable(this,
                    currentKeyboard.endsWith("Default") ? R.drawable.modular_sel_keyboard : R.drawable.modular_keyboard));
            constTab.setBackground(ContextCompat.getDrawable(this,
                    currentKeyboard.endsWith("ConstVectSet") ? R.drawable.modular_sel_keyboard : R.drawable.modular_keyboard));
            statsTab.setBackground(ContextCompat.getDrawable(this,
                    currentKeyboard.endsWith("Stats") ? R.drawable.modular_sel_keyboard : R.drawable.modular_keyboard));
            intTab.setBackground(ContextCompat.getDrawable(this,
                    currentKeyboard.endsWith("Int") ? R.drawable.modular_sel_keyboard : R.drawable.modular_keyboard));
            matrixTab.setBackground(ContextCompat.getDrawable(this,
                    currentKeyboard.endsWith("Matrix") ? R.drawable.modular_sel_keyboard : R.drawable.modular_keyboard));
            moreTab.setBackground(ContextCompat.getDrawable(this,
                    currentKeyboard.endsWith("More") ? R.drawable.modular_sel_keyboard : R.drawable.modular_keyboard));
        }
        // Mode 3 tags are 0 to 5; each selects the matching formula layout and tab.
        if (mode == 3) {
            formulaTab0.setBackground(tag.equals("0") ? new ColorDrawable(ContextCompat.getColor(this, R.color.formaula_tab_sel))
                    : new ColorDrawable(ContextCompat.getColor(this, R.color.transparent)));
            formulaTab1.setBackground(tag.equals("1") ? new ColorDrawable(ContextCompat.getColor(this, R.color.formaula_tab_sel))
                    : new ColorDrawable(ContextCompat.getColor(this, R.color.transparent)));
            formulaTab2.setBackground(tag.equals("2") ? new ColorDrawable(ContextCompat.getColor(this, R.color.formaula_tab_sel))
                    : new ColorDrawable(ContextCompat.getColor(this, R.color.transparent)));
            formulaTab3.setBackground(tag.equals("3") ? new ColorDrawable(ContextCompat.getColor(this, R.color.formaula_tab_sel))
                    : new ColorDrawable(ContextCompat.getColor(this, R.color.transparent)));
            formulaTab4.setBackground(tag.equals("4") ? new ColorDrawable(ContextCompat.getColor(this, R.color.formaula_tab_sel))
                    : new ColorDrawable(ContextCompat.getColor(this, R.color.transparent)));
            formulaTab5.setBackground(tag.equals("5") ? new ColorDrawable(ContextCompat.getColor(this, R.color.formaula_tab_sel))
                    : new ColorDrawable(ContextCompat.getColor(this, R.color.transparent)));
            switch (tag) {
                case "0":
                    setFormulaLayout(R.layout.formula0);
                    break;
                case "1":
                    setFormulaLayout(R.layout.formula1);
                    break;
                case "2":
                    setFormulaLayout(R.layout.formula2);
                    break;
                case "3":
                    setFormulaLayout(R.layout.formula3);
                    break;
                case "4":
                    setFormulaLayout(R.layout.formula4);
                    break;
                case "5":
                    setFormulaLayout(R.layout.formula5);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * A launch into the activity that already exists; the page is loaded, so the action runs at
     * once with atStartup false.
     */
    @Override
    public void onNewIntent(Intent intent) {
        String action = intent.getStringExtra("Action");
        if (action != null && !action.isEmpty()) {
            handleIntentAction(action, false);
        }
        super.onNewIntent(intent);
    }

    /**
     * Pairs with webView.saveState in onSaveInstanceState; loadCalculator skipped loading because
     * a bundle was present.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        webView.restoreState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Rechecks the IAP state after returning, for example from the subscription screen.
            updateIapState();
        } catch (Exception e) {
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Also writes the editor state to the current mode's file; that callback arrives after the
        // bundle has already been saved.
        webView.evaluateJavascript(NativeBridge.getSaveStateScript(), s -> onSaveStateResult(s));
        super.onSaveInstanceState(outState);
        webView.saveState(outState);
    }

    /**
     * Errors from dismissing are ignored, as they are for show.
     */
    public void hideLoading() {
        try {
            loadingDialog.dismiss();
        } catch (Exception e) {
        }
    }

    /**
     * Modes 0 and 1 are evaluated in the page and the result arrives in onLocalCalcResult. Modes 2 and 3
     * send the input to the server, and mode 3 needs agent quota first.
     */
    public void calculate() {
        showLoading();
        int calcMode = PreferenceUtil.getInt(getBaseContext(), "SP_Calc_Mode", 2);
        // Every mode other than 2 and 3 is evaluated in the page.
        if (calcMode != 2 && calcMode != 3) {
            webView.evaluateJavascript(NativeBridge.getCalcScript(), localResult -> onLocalCalcResult(calcMode, localResult));
            // The account sync is retried after each local calculation.
            syncAccountInfo();
        } else {
            if (calcMode == 3 && !App.canUseAgent()) {
                hideLoading();
                Intent intent = new Intent();
                intent.setClass(getBaseContext(), SubscribeActivity.class);
                startActivity(intent);
                AppUtil.showTip(this, getString(R.string.recharge_tip));
                return;
            }
            webView.evaluateJavascript(NativeBridge.getEvalScript(), calcInfo -> onEvalResult(calcInfo));
        }
    }

    /**
     * Logged-out users are sent to settings, logged-in users to the subscription screen.
     */
    public final void onUnlockClick(MessageDialog.DialogBuilder dialog, View v) {
        dialog.dismiss(true);
        Intent intent = new Intent();
        if (!App.isLoggedIn()) {
            intent.setClass(getBaseContext(), SettingsActivity.class);
        } else {
            intent.setClass(getBaseContext(), SubscribeActivity.class);
        }
        startActivity(intent);
    }

    /**
     * Sends the editor's latex array, encrypted, with device data, settings and user identity to
     * the calc endpoint. Replies are handled on the OkHttp thread by handleCalcResponse; preview
     * forces calcMode 2 and is passed on as its example flag. A null or empty array sends nothing
     * and only clears the example guard and the loading dialog.
     */
    public void postCalc(JSONArray mathJson, boolean loading, boolean preview) {
        if (loading) {
            sendUiMessage(0, null);
        }
        if (mathJson != null && mathJson.length() > 0) {
            JSONObject json = new JSONObject();
            try {
                json.put("lang", getResources().getConfiguration().getLocales().get(0).getLanguage());
                json.put("os", "2");
                json.put("build", String.valueOf(AppUtil.getBuildNumber(this)));
                json.put("sign", AppUtil.getSign(this));
                json.put("aud", AppUtil.getAudience(this));
                json.put("latex", mathJson);
                json.put("channel", AppUtil.getMetaData(getApplicationContext(), "UMENG_CHANNEL"));
                json.put("rad", PreferenceUtil.getBoolean(getBaseContext(), "SP_Rad_Mode", true));
                json.put("calcMode", preview ? 2 : PreferenceUtil.getInt(getBaseContext(), "SP_Calc_Mode", 2));
                // Only four identity keys are needed here, unlike syncAccount, which also needs
                // dev_tag.
                if (App.userInfo != null && App.userInfo.has("id") && App.userInfo.has("unionid") && App.userInfo.has("openid") && App.userInfo.has("from")) {
                    json.put("id", App.userInfo.getString("id"));
                    json.put("unionid", App.userInfo.getString("unionid"));
                    json.put("openid", App.userInfo.getString("openid"));
                    json.put("from", App.userInfo.getString("from"));
                }
            } catch (JSONException e) {
            }

            RequestBody requestBody = RequestBody.create(CryptoUtil.encrypt(json.toString(), NativeBridge.getCryptoKey()), MediaType.get("application/json"));
            Request request = new Request.Builder()
                    .post(requestBody)
                    .url(NativeBridge.getCalcUrl())
                    .build();

            // A new client for each call, with 6 seconds to connect or write and 120 seconds to
            // read.
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(6L, TimeUnit.SECONDS)
                    .readTimeout(120L, TimeUnit.SECONDS)
                    .writeTimeout(6L, TimeUnit.SECONDS)
                    .build();

            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onResponse(Call call, Response response) {
                    // Only status 200 is decrypted; any other status closes the response and hides
                    // the loading dialog with no message.
                    if (response.code() == 200) {
                        try {
                            // Decrypted on the OkHttp thread; a decrypt or read error shows the
                            // no-network toast through the handler.
                            String s = CryptoUtil.decrypt(response.body().string(), NativeBridge.getCryptoKey());
                            handleCalcResponse(s, preview, false);
                        } catch (Exception e) {
                            runningExamples = 0;
                            sendUiMessage(1, null);
                            sendUiMessage(3, getString(R.string.NoNetwork));
                        }
                    } else {
                        response.close();
                        // Clearing runningExamples lets the next example request through.
                        runningExamples = 0;
                        sendUiMessage(1, null);
                    }
                }

                @Override
                public void onFailure(Call call, IOException e) {
                    runningExamples = 0;
                    sendUiMessage(1, null);
                    String msg = e.getMessage();
                    // Timeouts are told apart from other failures only by the exception message
                    // text.
                    if (msg != null && msg.toLowerCase().contains("timeout")) {
                        sendUiMessage(3, getString(R.string.timeout));
                    } else {
                        sendUiMessage(3, getString(R.string.NoNetwork));
                    }
                }
            });
        } else {
            runningExamples = 0;
            sendUiMessage(1, null);
        }
    }

    /**
     * Posts to the UI thread because JsBridge.exampleCmd calls it from the page's bridge thread.
     */
    public void runExample() {
        runOnUiThread(() -> requestCalcPreview());
    }

    public final void goBackInWeb() {
        runJsFunction(webView, "Back");
    }

    /**
     * Posts the recognised image, with the same device, settings and identity fields as postCalc,
     * to the calc endpoint with an extra query parameter. The body and reply are plain JSON here
     * rather than encrypted. An empty image does nothing.
     */
    public void recognizeImage(String image) {
        if (!image.isEmpty()) {
            showLoading();
            JSONObject json = new JSONObject();
            try {
                json.put("lang", getResources().getConfiguration().getLocales().get(0).getLanguage());
                json.put("build", String.valueOf(AppUtil.getBuildNumber(this)));
                json.put("sign", AppUtil.getSign(this));
                json.put("os", "2");
                json.put("aud", AppUtil.getAudience(this));
                json.put("img", image);
                json.put("channel", AppUtil.getMetaData(getApplicationContext(), "UMENG_CHANNEL"));
                json.put("rad", PreferenceUtil.getBoolean(getBaseContext(), "SP_Rad_Mode", true));
                json.put("calcMode", PreferenceUtil.getInt(getBaseContext(), "SP_Calc_Mode", 2));
                if (App.userInfo != null && App.userInfo.has("id") && App.userInfo.has("unionid") && App.userInfo.has("openid") && App.userInfo.has("from")) {
                    json.put("id", App.userInfo.getString("id"));
                    json.put("unionid", App.userInfo.getString("unionid"));
                    json.put("openid", App.userInfo.getString("openid"));
                    json.put("from", App.userInfo.getString("from"));
                }
            } catch (JSONException e) {
            }

            RequestBody requestBody = RequestBody.create(json.toString(), MediaType.get("application/json"));
            Request request = new Request.Builder()
                    .post(requestBody)
                    .url(NativeBridge.getCalcUrl() + "?channel=4")
                    .build();

            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(6L, TimeUnit.SECONDS)
                    .readTimeout(120L, TimeUnit.SECONDS)
                    .writeTimeout(6L, TimeUnit.SECONDS)
                    .build();

            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onResponse(Call call, Response response) {
                    if (response.code() == 200) {
                        try {
                            String s = response.body().string();
                            // fromImage true lets handleCalcResponse put a failed recognition's
                            // input back into the editor.
                            handleCalcResponse(s, false, true);
                        } catch (Exception e) {
                            runningExamples = 0;
                            sendUiMessage(1, null);
                            sendUiMessage(3, getString(R.string.NoNetwork));
                        }
                    } else {
                        response.close();
                        runningExamples = 0;
                        sendUiMessage(1, null);
                    }
                }

                @Override
                public void onFailure(Call call, IOException e) {
                    runningExamples = 0;
                    sendUiMessage(1, null);
                    String msg = e.getMessage();
                    if (msg != null && msg.toLowerCase().contains("timeout")) {
                        sendUiMessage(3, getString(R.string.timeout));
                    } else {
                        sendUiMessage(3, getString(R.string.NoNetwork));
                    }
                }
            });
        }
    }

    /**
     * Starts the chain injectAppInfo, restoreCalcInfo, state or default script, settings script,
     * callback. lastIapState is set here because the app-info script already carries the IAP flag,
     * so updateIapState does not send it again.
     */
    public void initAppInfo(ValueCallback<String> callback) {
        ValueCallback<String> restoreCallback = s -> restoreCalcInfo(callback, s);
        lastIapState = App.isIap(getBaseContext());
        injectAppInfo(getBaseContext(), webView, restoreCallback);
    }

    /**
     * Runs on the OkHttp thread. Colour commands are renamed to textcolor, quota and membership
     * updates from the user array are merged into App.userInfo, and then either an error code is
     * handled or the result is saved and shown.
     */
    public void handleCalcResponse(String s, boolean example, boolean fromImage) {
        try {
            String response = s.replace("\\\\color{", "\\\\textcolor{");
            // The example guard and loading dialog are released before parsing, so a reply that
            // fails to parse still frees them.
            runningExamples = 0;
            sendUiMessage(1, null);
            JSONObject json = new JSONObject(response);
            // Each item carries one group, picked by the first key found: OCR quota, agent output
            // quota, or login and membership data. In the two quota groups a field missing from
            // the item is removed from userInfo; in the membership group missing fields are kept.
            if (json.has("user")) {
                JSONArray userArray = json.getJSONArray("user");
                if (userArray.length() > 0) {
                    for (int i = 0; i < userArray.length(); i++) {
                        JSONObject item = (JSONObject) userArray.get(i);
                        if (item.has("ocr_consume")) {
                            App.userInfo.put("ocr_consume", item.getString("ocr_consume"));
                            if (item.has("ocr_quantity")) {
                                App.userInfo.put("ocr_quantity", item.getInt("ocr_quantity"));
                            } else if (App.userInfo.has("ocr_quantity")) {
                                App.userInfo.remove("ocr_quantity");
                            }
                            if (item.has("ocr_start")) {
                                App.userInfo.put("ocr_start", item.getString("ocr_start"));
                            } else if (App.userInfo.has("ocr_start")) {
                                App.userInfo.remove("ocr_start");
                            }
                            if (item.has("ocr_end")) {
                                App.userInfo.put("ocr_end", item.getString("ocr_end"));
                            } else if (App.userInfo.has("ocr_end")) {
                                App.userInfo.remove("ocr_end");
                            }
                            if (item.has("ocr_trial")) {
                                App.userInfo.put("ocr_trial", item.getBoolean("ocr_trial"));
                            } else if (App.userInfo.has("ocr_trial")) {
                                App.userInfo.remove("ocr_trial");
                            }
                        } else if (item.has("llm_out_consume")) {
                            App.userInfo.put("llm_out_consume", item.getString("llm_out_consume"));
                            if (item.has("llm_out_quantity")) {
                                App.userInfo.put("llm_out_quantity", item.getInt("llm_out_quantity"));
                            } else if (App.userInfo.has("llm_out_quantity")) {
                                App.userInfo.remove("llm_out_quantity");
                            }
                            if (item.has("llm_out_start")) {
                                App.userInfo.put("llm_out_start", item.getString("llm_out_start"));
                            } else if (App.userInfo.has("llm_out_start")) {
                                App.userInfo.remove("llm_out_start");
                            }
                            if (item.has("llm_out_end")) {
                                App.userInfo.put("llm_out_end", item.getString("llm_out_end"));
                            } else if (App.userInfo.has("llm_out_end")) {
                                App.userInfo.remove("llm_out_end");
                            }
                            if (item.has("llm_out_trial")) {
                                App.userInfo.put("llm_out_trial", item.getBoolean("llm_out_trial"));
                            } else if (App.userInfo.has("llm_out_trial")) {
                                App.userInfo.remove("llm_out_trial");
                            }
                        } else if (item.has("loginTime")) {
                            App.userInfo.put("loginTime", item.getString("loginTime"));
                            if (item.has("valid")) {
                                App.userInfo.put("valid", item.getBoolean("valid"));
                            }
                            if (item.has("product")) {
                                App.userInfo.put("product", item.getString("product"));
                            }
                            if (item.has("vip_start")) {
                                App.userInfo.put("vip_start", item.getString("vip_start"));
                            }
                            if (item.has("vip_end")) {
                                App.userInfo.put("vip_end", item.getString("vip_end"));
                            }
                            if (item.has("trial_start")) {
                                App.userInfo.put("trial_start", item.getString("trial_start"));
                            }
                            if (item.has("trial_end")) {
                                App.userInfo.put("trial_end", item.getString("trial_end"));
                            }
                        }
                    }
                }
                // Stored and resent even when no item matched a group.
                App.saveUserInfo(getBaseContext(), App.userInfo);
                updateIapState();
            }
            // 1001 opens login, 1008 the subscription screen, and any other positive code shows
            // the server's message.
            if (json.has("code") && json.getInt("code") > 0) {
                if (json.getInt("code") == 1001) {
                    Intent intent = new Intent();
                    intent.setClass(getBaseContext(), LoginActivity.class);
                    startActivity(intent);
                    AppUtil.showTip(this, getString(R.string.NotLogged));
                } else if (json.getInt("code") == 1008) {
                    Intent intent = new Intent();
                    intent.setClass(getBaseContext(), SubscribeActivity.class);
                    startActivity(intent);
                    AppUtil.showTip(this, getString(R.string.recharge_tip));
                } else {
                    showAlert("", json.getString("msg"));
                }
            } else {
                // An example is always recorded as mode 2, whatever the current mode.
                json.put("example", example ? 1 : 0);
                json.put("calcMode", example ? 2 : PreferenceUtil.getInt(getBaseContext(), "SP_Calc_Mode", 2));
                json.put("rad", PreferenceUtil.getBoolean(getBaseContext(), "SP_Rad_Mode", true));
                saveHistoryEntry(json, example);
                // Shown through the handler because this runs off the main thread; the handler
                // also retries the account sync.
                sendUiMessage(2, String.format(NativeBridge.getResultScript(), json.toString()));
                // A failed recognition puts the recognized input back into the editor
                if (fromImage && json.has("fail") && json.getInt("fail") > 0 && json.has("latexTip")
                        && !json.getString("latexTip").isEmpty() && json.has("input")
                        && !json.getString("input").isEmpty()) {
                    JSONArray inputArray = new JSONArray();
                    inputArray.put(json.getString("input"));
                    String js = String.format(NativeBridge.getLatexArrayScript(), inputArray.toString());
                    runOnUiThread(() -> runScript(js));
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * editorVisible is cleared here and set again only by ShowEditor, so updateKeyboardVisibility
     * stops acting while another view is shown.
     */
    public void postWebAction(String action) {
        editorVisible = false;
        runOnUiThread(() -> handleAction(action));
    }

    /**
     * Named keys go to the key script, text containing \\left or \\right to the insert script, and
     * other characters to the input script.
     */
    public void sendKey(String key) {
        String insertCmd;
        if (key.equals("Up") || key.equals("Down") || key.equals("Left") || key.equals("Right") ||
                key.equals("Enter") || key.equals("Del")) {
            insertCmd = String.format(NativeBridge.getKeyScript(), key);
        } else if (key.contains("\\\\left") || key.contains("\\\\right")) {
            insertCmd = String.format(NativeBridge.getInsertScript(), key);
        } else {
            insertCmd = String.format(NativeBridge.getInputScript(), key);
        }

        webView.evaluateJavascript(insertCmd, null);
    }

    /**
     * delLog carries a history index as text; editLog carries a whole history entry. Editing
     * restores the entry's angle unit, switches to mode 2 when needed or else applies the angle
     * setting, and sends the latex to the editor once that is done. Entries without rad are
     * ignored.
     */
    public void handleWebCmdPara(Context context, WebView webView, String cmd, String result) {
        if (cmd.equals("delLog")) {
            deleteHistoryItem(context, webView, Integer.parseInt(result));
        } else if (cmd.equals("editLog")) {
            try {
                JSONObject json = new JSONObject(result);
                if (json.has("latex")) {
                    JSONObject infoJson = json.getJSONObject("result");
                    if (infoJson.has("rad")) {
                        boolean radians = infoJson.getBoolean("rad");
                        PreferenceUtil.putBoolean(context, "SP_Rad_Mode", radians);

                        ValueCallback<String> callback = calcInfo -> sendLatexToEditor(json, calcInfo);

                        // History entries are always edited in mode 2, whatever mode produced
                        // them.
                        if (2 != PreferenceUtil.getInt(getBaseContext(), "SP_Calc_Mode", 2)) {
                            switchCalcMode(2, callback);
                        } else {
                            JSONObject args = new JSONObject();
                            try {
                                args.put("rad", radians);
                                args.put("mode", 0);
                            } catch (JSONException e) {
                            }

                            String js = String.format(NativeBridge.getSettingsScript(), args);
                            this.webView.evaluateJavascript(js, callback);
                        }
                        // runOnUiThread runs this at once on the UI thread, so the editor view
                        // appears before the latex callback arrives.
                        postWebAction("ShowEditor");
                    }
                }
            } catch (JSONException e) {
            }
        }
    }

    /**
     * Used by the Save button and mode switches; shows the save toast.
     */
    public void saveCalcResult(String s) {
        saveCalcInfo(s, true);
    }

    /**
     * Stores the page's editor state under the current mode's file name. A reply that does not
     * parse as an array writes nothing.
     */
    public void saveCalcInfo(String calcInfo, boolean showTip) {
        JSONArray mathJson = parseJsonArray(calcInfo);
        if (mathJson != null) {
            JSONObject json = new JSONObject();
            try {
                json.put("calcInfo", mathJson.toString());
                json.put("build", "" + AppUtil.getBuildNumber(this));
                json.put("from", "2");
            } catch (JSONException e) {
            }

            String encryptedStr = CryptoUtil.encrypt(json.toString(), NativeBridge.getCryptoKey());

            int mode = PreferenceUtil.getInt(getBaseContext(), "SP_Calc_Mode", 2);
            String fileName = (mode == 0) ? "mfsCalcStd.xml" : (mode == 1) ? "mfsCalcSci.xml" : (mode == 3) ? "mfsCalcAI.xml" : "mfsCalcM.xml";
            File mfsCalcXml = new File(getFilesDir() + File.separator + fileName);
            try {
                FileOutputStream fos = new FileOutputStream(mfsCalcXml);
                fos.write(encryptedStr.getBytes());
                fos.close();

                if (showTip) {
                    AppUtil.showToast(this, getString(R.string.SaveTip));
                }
            } catch (FileNotFoundException e) {
            } catch (IOException e) {
            }
        }
    }

    /**
     * Turns a result in the details shape (data.input, fail, msg, brkTex, brkMsg) into an entry
     * {latex, result}, appends it, trims the list to the newest 20 and keeps the widget in step.
     * calc is kept only when fail is 0, and a missing required key throws so nothing is saved.
     */
    public void saveHistoryEntry(JSONObject json, boolean preview) {
        if (json == null) {
            return;
        }

        int calcMode = PreferenceUtil.getInt(getBaseContext(), "SP_Calc_Mode", 2);

        try {
            JSONObject entryJson = null;
            if (json.has("data")) {
                JSONObject dataJson = json.getJSONObject("data");
                if (dataJson.has("input")) {
                    entryJson = new JSONObject();
                    entryJson.put("latex", dataJson.getString("input"));

                    JSONObject resultJson = new JSONObject();
                    resultJson.put("fail", json.getInt("fail"));
                    resultJson.put("msg", json.getString("msg"));
                    // time identifies the entry for the widget: updateWidgetHistory finds captures
                    // of removed entries by it.
                    resultJson.put("time", AppUtil.getTimeString(this));
                    resultJson.put("brkTex", json.getString("brkTex"));
                    resultJson.put("brkMsg", json.getString("brkMsg"));
                    resultJson.put("rad", PreferenceUtil.getBoolean(getBaseContext(), "SP_Rad_Mode", true));
                    // preview marks example results, which are recorded as mode 2.
                    resultJson.put("calcMode", preview ? 2 : calcMode);

                    if (json.getInt("fail") == 0 && dataJson.has("result")) {
                        resultJson.put("calc", dataJson.getJSONArray("result"));
                    }
                    entryJson.put("result", resultJson);
                }
            }

            if (entryJson == null) {
                return;
            }

            File mfsHisXml = new File(getFilesDir() + File.separator + "mfsHis.xml");
            JSONArray historyArray = null;
            if (mfsHisXml.exists()) {
                FileInputStream fis = new FileInputStream(mfsHisXml);
                byte[] data = new byte[fis.available()];
                fis.read(data);
                fis.close();
                String decryptDataStr = CryptoUtil.decrypt(new String(data), NativeBridge.getCryptoKey());
                if (!decryptDataStr.isEmpty()) {
                    JSONObject mfsHisJson = new JSONObject(decryptDataStr);
                    if (mfsHisJson.has("hisInfo")) {
                        historyArray = new JSONArray(mfsHisJson.getString("hisInfo"));
                    }
                }
            }

            if (historyArray == null) {
                historyArray = new JSONArray();
            }

            // Skip the entry when it repeats the last one
            if (historyArray.length() > 0) {
                JSONObject lastJson = (JSONObject) historyArray.get(historyArray.length() - 1);
                // A repeat needs equal fail and msg. A result with fail 1 is then skipped on that
                // alone; others are skipped only when both have calc and it matches text for text.
                if (lastJson.getJSONObject("result").getInt("fail") == entryJson.getJSONObject("result").getInt("fail") &&
                        entryJson.getJSONObject("result").getString("msg").equals(lastJson.getJSONObject("result").getString("msg"))) {
                    if (lastJson.getJSONObject("result").getInt("fail") == 1) {
                        return;
                    }
                    if (lastJson.getJSONObject("result").has("calc") && entryJson.getJSONObject("result").has("calc")
                            && lastJson.getJSONObject("result").getJSONArray("calc").toString().equals(entryJson.getJSONObject("result").getJSONArray("calc").toString())) {
                        return;
                    }
                }
            }

            historyArray.put(entryJson);

            JSONObject removedJson = null;
            // At most 20 entries: the 21st append drops the oldest, which goes to
            // updateWidgetHistory so its capture is removed too.
            if (historyArray.length() > 20) {
                removedJson = historyArray.getJSONObject(0);
                historyArray.remove(0);
            }

            saveHistory(getBaseContext(), historyArray);

            if (isWidgetAdded(getBaseContext())) {
                // Mode 3 results reach the widget only when they came in as examples.
                if (preview || calcMode != 3) {
                    updateWidgetHistory(getBaseContext(), entryJson, removedJson);
                }
            } else {
                // Without a placed widget the capture file is not kept.
                deleteWidgetFile(getBaseContext());
            }
        } catch (Exception e) {
        }
    }

    // what: 0 shows the loading dialog, 1 hides it, 2 runs a script, 3 shows a toast
    public static class ActivityHandler extends Handler {
        /**
         * Weak so a queued message does not hold a destroyed activity; messages that arrive after
         * it is collected are dropped.
         */
        public final WeakReference<MainCalcActivity> activityRef;

        public ActivityHandler(MainCalcActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            MainCalcActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            // Any exception in a step is shown as a toast rather than propagated.
            try {
                if (msg.what == 0) {
                    activity.showLoading();
                } else if (msg.what == 1) {
                    activity.hideLoading();
                } else if (msg.what == 2) {
                    String js = (String) msg.obj;
                    activity.webView.evaluateJavascript(js, null);
                    activity.syncAccountInfo();
                } else if (msg.what == 3) {
                    String text = (String) msg.obj;
                    AppUtil.showToast(activity.getBaseContext(), text);
                }
            } catch (Exception e) {
                AppUtil.showToast(activity.getBaseContext(), e.getLocalizedMessage());
            }
        }
    }

    /**
     * The page calls these methods on a WebView background thread, not the main thread; the ones
     * that reach the WebView or change views post to the UI thread first.
     */
    public class JsBridge {

        public JsBridge() {
        }

        @JavascriptInterface
        @SuppressLint("JavascriptInterface")
        public void cvt(String result) {
            try {
                String dataUrl = new JSONObject(result).getString("img");
                if (!dataUrl.isEmpty()) {
                    App.latestCapture = AppUtil.decodeBase64Bitmap(dataUrl.substring(22)); // Remove the prefix "data:image/png;base64,"
                    saveWidgetCapture();
                    refreshWidget(getBaseContext());
                }
            } catch (JSONException e) {
            }
        }

        @JavascriptInterface
        @SuppressLint("JavascriptInterface")
        public void exampleCmd() {
            // Examples need a login; otherwise the login screen opens instead.
            if (!App.isLoggedIn()) {
                Intent intent = new Intent();
                intent.setClass(getBaseContext(), LoginActivity.class);
                startActivity(intent);
            } else {
                runExample();
            }
        }

        @JavascriptInterface
        @SuppressLint("JavascriptInterface")
        public void lct(String data) {
            JSONObject json = null;
            try {
                json = new JSONObject(data);
            } catch (JSONException e) {
            }
            if (json != null) {
                App.previewData = data;
                Intent intent = new Intent();
                intent.setClass(MainCalcActivity.this, PreviewActivity.class);
                startActivity(intent);
            }
        }

        @JavascriptInterface
        @SuppressLint("JavascriptInterface")
        public void toImageCmd(String result) {
            runOnUiThread(() -> shareImage(MainCalcActivity.this, result));
        }

        @JavascriptInterface
        @SuppressLint("JavascriptInterface")
        public void webCmd(String action) {
            postWebAction(action);
        }

        @JavascriptInterface
        @SuppressLint("JavascriptInterface")
        public void webCmdPara(String action, String calcInfo) {
            runOnUiThread(() -> handleWebCmdPara(getBaseContext(), webView, action, calcInfo));
        }

        @JavascriptInterface
        @SuppressLint("JavascriptInterface")
        public void showTip(String message) {
        }

        @JavascriptInterface
        @SuppressLint("JavascriptInterface")
        public void showToast(String message) {
        }
    }
}
