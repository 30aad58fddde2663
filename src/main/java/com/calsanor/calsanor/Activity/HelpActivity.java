/*
 * Shows one web page in a WebView, chosen by the "url" extra: a bundled asset page (privacy,
 * service terms, privilege, renewal terms), or inline HTML with a JavaScript bridge when the extra
 * equals NativeBridge.m(). onCreate picks the title and URL, then calls setupWebView and then
 * loadContent; the WebView clients reveal either the page or the retry layout once progress
 * reaches 100, based on loadFailed. Bridge commands arrive through JsBridge, and handleWebCommand
 * records them in lastWebCmd, which goBackOrFinish uses to choose between page-side Back, WebView
 * history and finishing. LaTeX read from the page is either passed to the App or posted to a
 * server after CryptoUtil.encrypt, and the decrypted reply is fed back into the page by script.
 */
package com.calsanor.calsanor.Activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowMetrics;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.OnBackPressedDispatcher;

import com.mylhyl.circledialog.params.TextParams;
import com.calsanor.calsanor.App;
import com.calsanor.calsanor.R;
import com.calsanor.calsanor.Util.PreferenceUtil;

import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.greenrobot.eventbus.EventBus;

import dialog.MessageDialog;
import event.MessageEvent;
import loading.LoadingDialog;

/**
 * shareIndex and shareText are used here without being declared, so they come from BaseActivity;
 * getShareBitmap overrides its bitmap hook.
 */
public class HelpActivity extends BaseActivity {

    public TextView titleView;
    public WebView webView;
    /**
     * Starts at 1.0 and tracks onScaleChanged; getShareBitmap multiplies the view height by it.
     */
    public float webScale = 1.0f;
    /**
     * Reset by loadContent, set by onReceivedError, and read both when progress reaches 100 and in
     * onPageFinished.
     */
    public boolean loadFailed;
    public LoadingDialog loadingDialog;
    public LinearLayout retryLayout;
    /**
     * Created lazily by showProgress and set back to null by hideProgress, so the next load builds
     * a fresh dialog.
     */
    public ProgressDialog progressDialog;
    public String helpUrl;
    public String pageType;
    /**
     * Empty until the page sends its first webCmd; goBackOrFinish decides the Back behaviour from
     * it.
     */
    public String lastWebCmd;
    /**
     * historyLoaded becomes true only after the History page finishes; wasMember is the App.isIap
     * value captured then, and refreshMembershipState compares against it.
     */
    public boolean historyLoaded = false;
    public boolean wasMember = false;
    public ImageButton historyClearButton;

    /**
     * Registered only for the bridge page type. WebView calls these methods on a background
     * thread, which is why each one posts its work to the UI thread before touching views.
     */
    public class JsBridge {
        @JavascriptInterface
        @SuppressLint("JavascriptInterface")
        public void webCmd(String paras)
        {
            // handleWebCommand stores the command before posting it, so lastWebCmd is updated even
            // before handleAction runs.
            handleWebCommand(paras);
        }

        @JavascriptInterface
        @SuppressLint("JavascriptInterface")
        public void webCmdPara(String name, String value)
        {
            runOnUiThread(() -> runWebShare(name, value));
        }

        @JavascriptInterface
        @SuppressLint("JavascriptInterface")
        public void exampleCmd()
        {
            // The script result arrives asynchronously in processLatex.
            runOnUiThread(() -> requestInputLatex());
        }

        @JavascriptInterface
        @SuppressLint("JavascriptInterface")
        public void toImageCmd(String paras)
        {
            runOnUiThread(() -> openImageCalc(paras));
        }

        /**
         * Passes the name and value, together with this WebView, to the App, which does the
         * handling.
         */
        public final void runWebShare(String name, String value) {
            ((App) getApplication()).handleWebCmdPara(getBaseContext(), webView, name, value);
        }

        public final void openImageCalc(String para) {
            com.calsanor.calsanor.Activity.MainCalcActivity.shareImage(HelpActivity.this, para);
        }

        /**
         * Receives the JSON-encoded result of the script run by requestInputLatex. On API 30 and
         * later, the current window size is compared with the maximum window metrics, and bounds
         * (now the maximum bounds) must start at 0,0. Example: a current size of 1080x1200 in
         * split screen against a maximum of 1080x2400 fails the test, so the raw string goes to
         * App.calcLatex. Before API 30 it always goes to App.calcLatex.
         */
        public final void processLatex(String latex) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                WindowMetrics metrics = getWindowManager().getCurrentWindowMetrics();
                Rect bounds = metrics.getBounds();
                int multiWidth = bounds.width();
                int multiHeight = bounds.height();
                metrics = getWindowManager().getMaximumWindowMetrics();
                bounds = metrics.getBounds();
                int maxWidth = bounds.width();
                int maxHeight = bounds.height();
                // Evaluate in place only when the window fills the whole screen
                if (bounds.left == 0 && bounds.top == 0 && multiWidth == maxWidth && multiHeight == maxHeight) {
                    JSONArray array = com.calsanor.calsanor.Activity.MainCalcActivity.parseJsonArray(latex);
                    requestLatexEvaluation(array);
                } else {
                    ((App) getApplication()).calcLatex(latex);
                }
            } else {
                ((App) getApplication()).calcLatex(latex);
            }
        }

        public final void requestInputLatex() {
            // evaluateJavascript delivers its callback on the UI thread, so processLatex can call
            // getWindowManager and show dialogs directly.
            webView.evaluateJavascript(com.calsanor.calsanor.Util.NativeBridge.l8(), this::processLatex);
        }
    }

    private void onBackBarClick(View v) {
        goBackOrFinish();
    }

    private void onShareClick(View v) {
        shareText();
    }

    /**
     * Every download URL is handed to whatever app handles an ACTION_VIEW intent for it; the other
     * listener arguments are not used.
     */
    public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    /**
     * Clears the history shown in the page, then posts "Msg_ClearHisCalc" on EventBus so other
     * subscribers can clear their copy.
     */
    public final void onClearHistoryClick(View v) {
        com.calsanor.calsanor.Activity.MainCalcActivity.clearHistory(getBaseContext(), webView);
        EventBus.getDefault().post(new MessageEvent("Msg_ClearHisCalc"));
    }

    /**
     * Passing null forces a fresh load even if the activity was restored from saved state.
     */
    public final void onReconnectClick(View v) {
        loadContent(null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        titleView = findViewById(R.id.tv_title);
        historyClearButton = findViewById(R.id.bar_history_clear_bt);
        webView = findViewById(R.id.wv_help);
        retryLayout = findViewById(R.id.retryLyt);
        lastWebCmd = "";
        historyLoaded = false;
        // Only the first locale matters; a language containing "zh" picks the Chinese service
        // terms and anything else the English ones.
        Locale locale = getResources().getConfiguration().getLocales().get(0);
        Intent intent = getIntent();

        // The "url" extra holds a page key compared against several known values, not necessarily
        // a URL. The bridge branch sets no helpUrl because loadContent loads inline data for that
        // type.
        pageType = intent.getStringExtra("url");
        if (pageType != null && !pageType.isEmpty() && pageType.equals(com.calsanor.calsanor.Util.NativeBridge.i())) {
            titleView.setText(getString(R.string.Privacy_policy));
            shareIndex = 3;
            helpUrl = "file:///android_asset/privacy_zh.html";
        } else if (pageType != null && !pageType.isEmpty() && pageType.equals(com.calsanor.calsanor.Util.NativeBridge.w())) {
            titleView.setText(getString(R.string.ServiceAgreement));
            if (locale.getLanguage().contains("zh"))
                helpUrl = "file:///android_asset/clause_zh.html";
            else
                helpUrl = "file:///android_asset/clause_en.html";
        } else if (pageType != null && !pageType.isEmpty() && pageType.equals(getString(R.string.privilege))) {
            titleView.setText(getString(R.string.privilege));
            helpUrl = "file:///android_asset/vip_zh.html";
        } else if (pageType != null && !pageType.isEmpty() && pageType.equals(com.calsanor.calsanor.Util.NativeBridge.m())) {
            // The title comes from the "Title" extra; onPageFinished later branches on this title,
            // and the clear-history button is shown only for the History title.
            titleView.setText(intent.getStringExtra("Title"));
            if (titleView.getText().toString().equals(getString(R.string.History))) {
                 historyClearButton.setVisibility(View.VISIBLE);
            }
        } else if (pageType != null && !pageType.isEmpty() && pageType.equals(getString(R.string.AutomaticRenewalTermsOfServiceLink))) {
            titleView.setText(getString(R.string.AutomaticRenewalTermsOfService));
            helpUrl = "file:///android_asset/subscribe_zh.html";
        }
        // Must run before loadContent so that the clients and the JavaScript interface are in
        // place before the first page loads; injected objects only become visible to pages loaded
        // after addJavascriptInterface.
        setupWebView();

        findViewById(R.id.bar_back_bt).setOnClickListener(this::onBackBarClick);
        findViewById(R.id.bar_help_share_bt).setOnClickListener(this::onShareClick);
        findViewById(R.id.bar_history_clear_bt).setOnClickListener(this::onClearHistoryClick);
        findViewById(R.id.reConnectBt).setOnClickListener(this::onReconnectClick);

        // Shown and hidden around requestLatexEvaluation's network call; the user can cancel it by
        // tapping outside.
        loadingDialog = new LoadingDialog(this);
        loadingDialog.setMessage(getString(R.string.Loading));
        loadingDialog.setCancelable(true);
        loadingDialog.setCanceledOnTouchOutside(true);

        // On recreation the saved bundle makes loadContent skip loading, and
        // onRestoreInstanceState restores the WebView history instead.
        loadContent(savedInstanceState);

        // Both this callback and onKeyDown send Back to goBackOrFinish.
        OnBackPressedDispatcher dispatcher = getOnBackPressedDispatcher();
        dispatcher.addCallback(new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                goBackOrFinish();
            }
        });
    }

    /**
     * Both views are hidden here and stay hidden until onProgressChanged reaches 100 and shows
     * exactly one of them.
     */
    public void loadContent(Bundle savedInstanceState) {
        retryLayout.setVisibility(View.GONE);
        webView.setVisibility(View.GONE);
        loadFailed = false;
        if (savedInstanceState == null) {
            if (pageType.equals(com.calsanor.calsanor.Util.NativeBridge.m())) {
                // The base URL given here is the same NativeBridge.o() prefix that
                // shouldOverrideUrlLoading checks links against.
                webView.loadDataWithBaseURL(com.calsanor.calsanor.Util.NativeBridge.o(), com.calsanor.calsanor.Util.NativeBridge.k(), com.calsanor.calsanor.Util.NativeBridge.p(), com.calsanor.calsanor.Util.NativeBridge.q(), "");
            } else {
                webView.loadUrl(helpUrl);
            }
        }
    }

    public void setupWebView() {
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // For the bridge page loaded without errors, dark mode is applied first, then app
                // info is injected, and only in its callback is the title-specific page function
                // run: History also marks historyLoaded and captures membership before sending
                // history. Other pages just run the page's dark() function when the app is in dark
                // mode.
                if (!loadFailed && pageType.equals(com.calsanor.calsanor.Util.NativeBridge.m()))
                {
                    MainCalcActivity.applyDarkMode(getBaseContext(), webView);
                    if (titleView.getText().toString().equals(getString(R.string.History))) {
                        historyLoaded = true;
                        wasMember = App.isIap(getBaseContext());
                        MainCalcActivity.injectAppInfo(getBaseContext(), webView, result -> MainCalcActivity.sendHistory(getBaseContext(), webView));
                    } else if (titleView.getText().toString().equals(getString(R.string.Mathformula))) {
                        MainCalcActivity.injectAppInfo(getBaseContext(), webView, result -> MainCalcActivity.runJsFunction(webView, "Formula"));
                    } else {
                        MainCalcActivity.injectAppInfo(getBaseContext(), webView, result -> MainCalcActivity.runJsFunction(webView, "Manual"));
                    }
                } else if (com.calsanor.calsanor.Util.AppUtil.isDarkMode(getBaseContext())) {
                    webView.evaluateJavascript("dark()", null);
                }
            }


            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every navigation is loaded inside this WebView rather than handed to another
                // app, except a link off the calculator page's own site, which would reach the
                // bridge: it goes to an external viewer, as downloads do through
                // onDownloadStart.
                if (pageType.equals(com.calsanor.calsanor.Util.NativeBridge.m()) && !url.startsWith(com.calsanor.calsanor.Util.NativeBridge.o())) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    return true;
                }
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onScaleChanged(WebView view, float oldScale, float newScale) {
                super.onScaleChanged(view, oldScale, newScale);
                // getShareBitmap reads this to size its bitmap.
                webScale = newScale;
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // This callback fires for any failed resource, not just the main document, so one
                // failed subresource also counts as a failed load.
                loadFailed = true;
            }
        });

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                return super.onJsAlert(view, url, message, result);
            }

            // Clearing the field after dismissing lets showProgress create a new dialog on the
            // next load.
            public void hideProgress() {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            }

            // The first call builds and shows a horizontal dialog; later calls only update its
            // value.
            public void showProgress(int progress) {
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(HelpActivity.this);
                    progressDialog.setTitle(getString(R.string.Loading));
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    progressDialog.setProgress(progress);
                    progressDialog.show();
                } else {
                    progressDialog.setProgress(progress);
                }
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // Example: progress of 30 then 70 creates one dialog and updates it; at 100 the
                // dialog is dismissed and either the retry layout or the page becomes visible,
                // depending on loadFailed.
                if (newProgress == 100) {
                    if (loadFailed) {
                        retryLayout.setVisibility(View.VISIBLE);
                    } else {
                        webView.setVisibility(View.VISIBLE);
                    }
                    hideProgress();
                } else {
                    showProgress(newProgress);
                }
            }


        });
        webView.setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) -> onDownloadStart(url, userAgent, contentDisposition, mimetype, contentLength));
        // The interface is exposed under the name returned by NativeBridge.l22(), and only on the
        // bridge page type.
        if (pageType.equals(com.calsanor.calsanor.Util.NativeBridge.m())) {
            webView.addJavascriptInterface(new JsBridge(), com.calsanor.calsanor.Util.NativeBridge.l22());
        }
    }


    /**
     * Called from the JavaScript thread; the assignment happens there, and the UI work is posted.
     */
    public void handleWebCommand(String cmd) {
        lastWebCmd = cmd;
        runOnUiThread(() -> handleAction(cmd));
    }

    public void goBackOrFinish() {
        // On the bridge page, any recorded command other than ShowEditor, ShowLog or ShowManual
        // (for example "ShowCalc") sends "Back" to the page script and leaves the activity open.
        // An empty or excluded command falls through to WebView history, and with no history the
        // activity finishes. lastWebCmd is not reset here; only the next command from the page
        // changes it.
        if (pageType.equals(com.calsanor.calsanor.Util.NativeBridge.m()) && !lastWebCmd.isEmpty() && !(lastWebCmd.equals("ShowEditor") || lastWebCmd.equals("ShowLog") || lastWebCmd.equals("ShowManual"))) {
            String cmd = String.format(com.calsanor.calsanor.Util.NativeBridge.l3(), "Back");
            webView.evaluateJavascript(cmd, null);
        } else if (webView.getVisibility() == View.VISIBLE && webView.canGoBack()) {
            webView.goBack();
        } else {
            finish();
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed here so it never reaches the default handler that would finish at once.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            goBackOrFinish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the WebView history into the bundle; paired with onRestoreInstanceState and with
        // loadContent skipping its load when a bundle is present.
        webView.saveState(outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        webView.restoreState(savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume so that a membership change made in another screen reaches the
        // history page; any exception is dropped so resume continues.
        try {
            refreshMembershipState();
        } catch (Exception e) {
        }
    }

    @Override
    public Bitmap getShareBitmap() {
        // Width stays the view width; height is scaled by the page zoom, so a 1080x1600 view at
        // scale 1.5 gives 1080x2400. RGB_565 uses 2 bytes per pixel and has no alpha.
        Bitmap bitmap = Bitmap.createBitmap(webView.getWidth(), (int) (webView.getHeight() * webScale), Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        webView.draw(canvas);
        return bitmap;
    }

    /**
     * Builds a JSON payload (latex array, language, build, sign, from "2", channel meta-data,
     * radian preference defaulting to true), passes it through CryptoUtil.encrypt with the
     * NativeBridge.c() key and posts it asynchronously. The loading dialog shown first is
     * dismissed in either callback.
     */
    public void requestLatexEvaluation(JSONArray array) {
        showLoading();
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("latex", array);
            Locale locale = getResources().getConfiguration().getLocales().get(0);
            jsonObj.put("lang", locale.getLanguage());
            jsonObj.put("build", String.valueOf(com.calsanor.calsanor.Util.AppUtil.getBuildNumber(this)));
            jsonObj.put("sign", com.calsanor.calsanor.Util.AppUtil.getSign(this));
            jsonObj.put("from", "2");
            jsonObj.put("channel", com.calsanor.calsanor.Util.AppUtil.getMetaData(getApplicationContext(), "UMENG_CHANNEL"));
            jsonObj.put("rad", PreferenceUtil.getBoolean(getBaseContext(), "SP_Rad_Mode", true));
            // User identity fields are added only when all four keys exist; partial user info
            // sends none of them.
            if (App.userInfo != null && App.userInfo.has("id") && App.userInfo.has("unionid") && App.userInfo.has("openid") && App.userInfo.has("from")) {
                jsonObj.put("id", App.userInfo.getString("id"));
                jsonObj.put("unionid", App.userInfo.getString("unionid"));
                jsonObj.put("openid", App.userInfo.getString("openid"));
                jsonObj.put("logfrom", App.userInfo.getString("from"));
            }
        } catch (JSONException e) {
        }

        String jsonStr = jsonObj.toString();
        String key = com.calsanor.calsanor.Util.NativeBridge.c();

        jsonStr = com.calsanor.calsanor.Util.CryptoUtil.encrypt(jsonStr, key);

        MediaType type = MediaType.get("application/json");
        RequestBody body = RequestBody.create(jsonStr, type);

        Request request = new Request.Builder()
                .post(body)
                .url(com.calsanor.calsanor.Util.NativeBridge.l())
                .build();
        // A new client is built for each request; connect and write fail after 6 s, but a response
        // may take up to 120 s to arrive.
        OkHttpClient client = new OkHttpClient.Builder().connectTimeout(6, TimeUnit.SECONDS).readTimeout(120, TimeUnit.SECONDS).writeTimeout(6, TimeUnit.SECONDS).build();
        Callback callback = new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                // OkHttp runs callbacks on its own thread, so dismissal and page updates are
                // posted to the UI thread.
                dismissLoadingDialog();
                if (response.code() == 200) {
                    try {
                        String json = response.body().string();
                        String decrypted = com.calsanor.calsanor.Util.CryptoUtil.decrypt(json, com.calsanor.calsanor.Util.NativeBridge.c());
                        // In the decrypted JSON text, \color{ is rewritten to \textcolor{ before
                        // parsing; the doubled backslashes match JSON's escaped form.
                        decrypted = decrypted.replace("\\\\color{", "\\\\textcolor{");
                        JSONObject jsonResult = new JSONObject(decrypted);

                        // A positive "code" means the server refused and its "msg" is shown as a
                        // toast; otherwise the result is tagged with example=1 plus the stored
                        // calculation mode (default 2) and radian flag before being sent to the
                        // page.
                        if (jsonResult.has("code") && jsonResult.getInt("code") > 0) {
                            com.calsanor.calsanor.Util.AppUtil.showToast(HelpActivity.this, jsonResult.getString("msg"));
                        } else {
                            jsonResult.put("example", 1);
                            jsonResult.put("calcMode", PreferenceUtil.getInt(getBaseContext(), "SP_Calc_Mode", 2));
                            jsonResult.put("rad", PreferenceUtil.getBoolean(getBaseContext(), "SP_Rad_Mode", true));
                            runOnUiThread(() -> evaluateInitialPage(jsonResult));
                        }
                    } catch (Exception e) {
                    }
                }
                // A non-200 reply skips the body handling and only closes the response.
                response.close();
            }

            @Override
            public void onFailure(Call call, IOException e) {
                dismissLoadingDialog();
                String message = e.getMessage();
                // Only failures whose message mentions a timeout produce a toast; other failures
                // just dismiss the loader.
                if (message != null && message.toLowerCase().contains("timeout")) {
                    com.calsanor.calsanor.Util.AppUtil.showToast(HelpActivity.this, getString(R.string.timeout));
                }
            }

            // Scrolls to the top, then runs two scripts in order: first a fixed setup (calcMode 2,
            // rad true, mode 3) through the NativeBridge.l25() format, then the server result
            // through the NativeBridge.l6() format.
            private void evaluateInitialPage(JSONObject params) {
                webView.scrollTo(0, 0);
                JSONObject constantParams = new JSONObject();
                try {
                    constantParams.put("calcMode", 2);
                    constantParams.put("rad", true);
                    constantParams.put("mode", 3);
                } catch (JSONException e) {
                }
                // String.format inserts the JSONObject through its toString(), that is, as JSON
                // text.
                String command = String.format(com.calsanor.calsanor.Util.NativeBridge.l25(), constantParams);
                webView.evaluateJavascript(command, null);

                command = String.format(com.calsanor.calsanor.Util.NativeBridge.l6(), params);
                webView.evaluateJavascript(command, null);
            }
        };
        client.newCall(request).enqueue(callback);
    }

    /**
     * Posting to the UI thread lets this be called from any thread.
     */
    public void showLoading() {
        try {
            runOnUiThread(() -> showLoadingDialog());
        } catch (Exception e) {
        }
    }

    public void dismissLoadingDialog() {
        try {
            runOnUiThread(() -> hideLoading());
        } catch (Exception e) {
        }
    }

    public final void hideLoading() {
        loadingDialog.dismiss();
    }

    public final void showLoadingDialog() {
        loadingDialog.show();
    }

    /**
     * Commands not listed here are ignored. The Show* commands only change the title, and
     * lastWebCmd, already stored, drives Back handling.
     */
    public final void handleAction(String cmd) {
        if (cmd.equals("Like")) {
            // Opens the store page for this app's own package.
            com.calsanor.calsanor.Util.AppUtil.openAppStore(this, getPackageName());
        } else if (cmd.equals("Dislike")) {
            // The mail body lists the device manufacturer, model and device name plus the OS
            // release, with CRLF line breaks.
            String body = "Device: " + android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL + " " + android.os.Build.DEVICE + "\r\n" +
                    "OS: " + android.os.Build.VERSION.RELEASE + "\r\n";
            com.calsanor.calsanor.Util.AppUtil.sendFeedbackMail(this, "feedback@support.example", getString(R.string.Feedback), body, getString(R.string.SelectMailClient));
        } else if (cmd.equals("ShowLog")) {
            titleView.setText(R.string.History);
        } else if (cmd.equals("ShowManual")) {
            titleView.setText(R.string.Manual);
        } else if (cmd.equals("ShowCalc") || cmd.equals("ShowHistoryCalc")) {
            titleView.setText(R.string.Details);
        } else if (cmd.equals("ulk")) {
            showPrivilegeDialog();
        }
    }

    /**
     * Does nothing until the History page has loaded. When membership differs from the captured
     * value, the page gets {"iap":1} or {"iap":0} through the NativeBridge.l2() format, and the
     * capture is updated so an unchanged resume sends nothing. Example: not a member at load,
     * subscribes elsewhere, returns, and onResume sends iap 1 once.
     */
    public void refreshMembershipState() {
        if (!historyLoaded) {
            return;
        }

        if (wasMember != App.isIap(getBaseContext())) {
            try {
                JSONObject params = new JSONObject();
                if (App.isIap(getBaseContext())) {
                    params.put("iap", 1);
                } else {
                    params.put("iap", 0);
                }

                String command = String.format(com.calsanor.calsanor.Util.NativeBridge.l2(), params.toString());
                webView.evaluateJavascript(command, null);
            } catch (Exception e) {
            }

            wasMember = App.isIap(getBaseContext());
        }
    }

    /**
     * Dismisses the dialog first, then sends a user who is not logged in to SettingsActivity and a
     * logged-in user to SubscribeActivity.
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

    /**
     * The link's href is the same privilege string that onCreate matches as a page key, with the
     * title wrapped in CJK double angle brackets; the package name and this class's name are
     * passed along with the HTML.
     */
    public void showPrivilegeDialog() {
        MessageDialog.DialogBuilder dialogBuilder = new MessageDialog.DialogBuilder();
        dialogBuilder.setCancelable(true)
                .setCanceledOnTouchOutside(true)
                .setHtmlText(getString(R.string.becomeMembershipTip) + ", <a href=\"" + getString(R.string.privilege) + "\">\u300a" + getString(R.string.privilege) + "\u300b</a>", getPackageName(), "com.calsanor.calsanor.Activity.HelpActivity")
                .configText(params -> setTipGravity(params))
                .setPositive(getString(R.string.Unlock), view -> onUnlockClick(dialogBuilder, view))
                .setNegative(getString(R.string.Cancel), view -> dismissDialogOnCancel(dialogBuilder, view))
                .show(getSupportFragmentManager(), false);
    }

    public static void setTipGravity(TextParams params) {
        // Places the tip text at the top, centred horizontally.
        params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
    }

    /**
     * Cancel only dismisses the dialog and starts nothing.
     */
    public static void dismissDialogOnCancel(MessageDialog.DialogBuilder dialogBuilder, View view) {
        dialogBuilder.dismiss(true);
    }
}
