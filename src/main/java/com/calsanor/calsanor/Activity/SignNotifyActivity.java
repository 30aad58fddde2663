/*
 * Handles the return from an agreement-signing page delivered as this activity's intent data URI.
 * It shows a loading dialog that cannot be dismissed, then checks the URI's query parameters
 * against App.extAgreementNo. On a match it sends an encrypted request to the server on a
 * background thread and updates App's login and update state from the reply. It then closes on the
 * UI thread; any other URI, or none, closes at once.
 */
package com.calsanor.calsanor.Activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.LocaleList;
import android.view.View;
import android.widget.TextView;

import com.calsanor.calsanor.App;
import com.calsanor.calsanor.R;
import com.calsanor.calsanor.Util.AppUtil;
import com.calsanor.calsanor.Util.CryptoUtil;
import com.calsanor.calsanor.Util.HttpUtil;
import com.calsanor.calsanor.Util.NativeBridge;

import loading.LoadingDialog;
import config.ProductConfig;

import java.util.Locale;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SignNotifyActivity extends BaseActivity {

    /**
     * Created in onCreate; showLoadingDialog and dismissAndFinish both rely on it being set.
     */
    public LoadingDialog loadingDialog;

    /**
     * Dismiss and finish share one try, so if dismiss throws, finish is skipped and the activity
     * stays open.
     */
    public void dismissAndFinish() {
        try {
            loadingDialog.dismiss();
            SignNotifyActivity.this.finish();
        } catch (Exception ignored) {
        }
    }

    /**
     * Runs on the worker thread started in onCreate and blocks on the network call. The request
     * carries lang, os "2", build, sign, aud and the product list. It adds identity and agreement
     * numbers only when userInfo holds all five required keys.
     */
    public final void submitAgreement(String agreementNo, String extAgreementNo) {
        long build = AppUtil.getBuildNumber(this);
        JSONObject request = new JSONObject();
        try {

            LocaleList locales = this.getResources().getConfiguration().getLocales();
            // Only the first locale in the configuration's list supplies the language code, e.g.
            // "en".
            Locale locale = locales.get(0);
            String language = locale.getLanguage();

            request.put("lang", language);
            request.put("os", "2");
            request.put("build", String.valueOf(build));
            request.put("sign", AppUtil.getSign(this));
            request.put("aud", AppUtil.getAudience(this));

            // With userInfo null or any key missing, the request still goes out, but without id,
            // openid or agreement numbers.
            if (App.userInfo != null) {
                if (App.userInfo.has("id") && App.userInfo.has("unionid") && App.userInfo.has("openid")
                        && App.userInfo.has("from")
                        && App.userInfo.has("dev_tag")) {
                    request.put("id", App.userInfo.getString("id"));
                    request.put("unionid", App.userInfo.getString("unionid"));
                    request.put("openid", App.userInfo.getString("openid"));
                    request.put("from", App.userInfo.getString("from"));
                    request.put("dev_tag", App.userInfo.getString("dev_tag"));

                    request.put("agreement_no", agreementNo);
                    request.put("ext_agreement_no", extAgreementNo);
                }
            }

            JSONArray productArray = new JSONArray();
            for (int i = 0; i < ProductConfig.products.length; i++) {
                productArray.put(ProductConfig.products[i]);
            }
            request.put("products", productArray);

        } catch (JSONException ignored) {
        }
        // The request and the reply are both encrypted with the same key
        String key = NativeBridge.getCryptoKey();
        // A JSONException while building the request is ignored, so whatever fields were added before
        // it are still encrypted and sent.
        String encrypt = CryptoUtil.encrypt(request.toString(), key);
        try {
            String apiUrl = NativeBridge.getApiUrl();
            String source = HttpUtil.post(apiUrl, encrypt);
            String decrypted = CryptoUtil.decrypt(source, key);
            JSONObject account = new JSONObject(decrypted);

            // Code 1000 stores loginTime and saves the whole reply as the user info. A server
            // versionCode above the local build, e.g. build 120 against 125, sets hasUpdate;
            // nothing here ever clears it.
            if (account.getInt("code") == 1000) {

                App.loginTime = account.getString("loginTime");
                App.saveUserInfo(getBaseContext(), account);

                if (build < account.getInt("versionCode")) {
                    App.hasUpdate = true;
                }
            } else if (account.getInt("code") == 1001
                    || account.getInt("code") == 1002) {
                // Codes 1001 and 1002 log the user out; any other code leaves App state untouched.
                App.logout(getBaseContext());
            }

            // The worker thread may not touch views, so dismissAndFinish is posted to the UI
            // thread.
            runOnUiThread(()-> {
                dismissAndFinish();
            });
        } catch (Exception e) {
            // Network, decryption, JSON parse and missing-key failures all end the same way, by
            // closing the screen.
            runOnUiThread(()-> {
                dismissAndFinish();
            });

        }
    }

    public void showLoadingDialog() {
        try {
            loadingDialog.show();
        } catch (Exception ignored) {

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_sign_notify);

        findViewById(R.id.bar_back_bt).setOnClickListener((View v) -> {
            onBackClick(v);
        });

        findViewById(R.id.bar_help_share_bt).setOnClickListener((View v) -> {
            onHelpShareClick(v);
        });

        ((TextView) findViewById(R.id.tv_title)).setText(R.string.Payment);

        loadingDialog = new LoadingDialog(this);
        // Neither Back nor a tap outside can dismiss the loading dialog.
        loadingDialog.setCancelable(false);
        loadingDialog.setCanceledOnTouchOutside(false);

        showLoadingDialog();

        Intent intent = getIntent();
        // A null URI means the activity was started without return data, which closes it
        // immediately.
        final Uri uri = intent.getData();
        if (uri != null) {
            final String status = uri.getQueryParameter("status");
            final String msg = uri.getQueryParameter("msg");
            final String method = uri.getQueryParameter("method");
            final String agreementNo = uri.getQueryParameter("agreement_no");
            final String extAgreementNo = uri.getQueryParameter("external_agreement_no");

            // Only a successful sign return for the pending agreement is reported to the server
            if (status != null && status.equalsIgnoreCase("NORMAL")
                    && msg != null && msg.equalsIgnoreCase("success")
                    && method != null && method.equalsIgnoreCase("alipay.user.agreement.page.sign.return")
                    && Objects.equals(extAgreementNo, App.extAgreementNo)) {

                // The network request runs off the main thread; the result comes back through
                // runOnUiThread.
                new Thread(()-> {
                    submitAgreement(agreementNo, extAgreementNo);
                }).start();

            } else {
                dismissAndFinish();
            }
        } else {
            dismissAndFinish();
        }
    }

    private void onBackClick(final View v) {
        SignNotifyActivity.this.finish();
    }

    private void onHelpShareClick(final View v) {
        shareText();
    }

}
