/*
 * Takes WeChat sign-in from a button tap to a stored account. onClickEvent checks the agreement
 * box and that WeChat is installed before it sends the auth request. onCreate registers the screen
 * on the event bus, and onMessageEvent reacts on the main thread to the WeChat events: it shows
 * the loading dialog and starts signIn on a new thread. signIn hands its outcome back through
 * runOnUiThread to onSignedIn or onSignInFailed, and both of them dismiss the dialog.
 */
package com.calsanor.calsanor.Activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calsanor.calsanor.App;
import com.calsanor.calsanor.R;
import com.calsanor.calsanor.Util.AppUtil;
import com.calsanor.calsanor.Util.CryptoUtil;
import com.calsanor.calsanor.Util.HttpUtil;
import com.calsanor.calsanor.Util.NativeBridge;
import com.calsanor.calsanor.Util.PreferenceUtil;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

import event.MessageEvent;
import loading.LoadingDialog;

/**
 * Sign-in screen. With the privacy agreement ticked, the WeChat button asks WeChat for sign-in;
 * WXEntryActivity receives WeChat's answer and posts Msg_Wx_SignIn_Start, then _Success (with
 * App.openId, unionId, nickname and avatar set) or _Fail. On success the WeChat profile signs in
 * with the server; its reply becomes App.userInfo, Msg_SignIn is posted and the screen closes.
 */
public class LoginActivity extends BaseActivity {

    public IWXAPI wxApi;
    public LoadingDialog loadingDialog;
    public CheckBox agreeCheckBox;
    public LinearLayout agreeLayout;

    /**
     * Dispatches by view id. The two text links open HelpActivity with the page address in the
     * "url" extra.
     */
    public void onClickEvent(View view) {
        int id = view.getId();

        if (id == R.id.weixin_sign_bt) {
            // Without agreement, the agreement row plays animation_show and no request goes out.
            if (!agreeCheckBox.isChecked()) {
                Animation shake = AnimationUtils.loadAnimation(this, R.anim.animation_show);
                agreeLayout.startAnimation(shake);
                return;
            }
            if (!wxApi.isWXAppInstalled()) {
                AppUtil.showToast(LoginActivity.this, getString(R.string.WeChatNotInstalled));
                return;
            }
            SendAuth.Req req = new SendAuth.Req();
            // snsapi_userinfo asks WeChat for the user's profile, not only the openid; signIn
            // later sends the nickname from it.
            req.scope = "snsapi_userinfo";
            wxApi.sendReq(req);
        } else if (id == R.id.privacy_policy_txt) {
            Intent intent = new Intent();
            intent.setClass(LoginActivity.this, HelpActivity.class);
            intent.putExtra("url", NativeBridge.getPrivacyPolicyUrl());
            startActivity(intent);
        } else if (id == R.id.service_agree_txt) {
            Intent intent = new Intent();
            intent.setClass(LoginActivity.this, HelpActivity.class);
            intent.putExtra("url", NativeBridge.getServiceAgreementUrl());
            startActivity(intent);
        } else if (id == R.id.bar_back_bt) {
            finish();
        }
    }

    /**
     * Runs on a worker thread: sends the WeChat profile to the server, encrypted like the account
     * sync. A reply with code 1000 is the account; any other code, or no reply, fails the sign-in.
     */
    public final void signIn() {
        JSONObject request = new JSONObject();
        try {
            // Uses the first locale of the configuration. getLocales needs API level 24 or later.
            request.put("lang", getResources().getConfiguration().getLocales().get(0).getLanguage());
            request.put("os", "2");
            request.put("build", String.valueOf(AppUtil.getBuildNumber(this)));
            request.put("sign", AppUtil.getSign(this));
            request.put("aud", AppUtil.getAudience(this));
            request.put("openid", App.openId);
            request.put("unionid", App.unionId);
            request.put("nickname", App.nickname);
            request.put("from", "wx");
            request.put("dev_tag", Build.MODEL);
        } catch (JSONException ignored) {
        }
        // The same key encrypts the request and decrypts the reply, so the server must answer
        // encrypted with it.
        String key = NativeBridge.getCryptoKey();
        try {
            String source = HttpUtil.post(NativeBridge.getLoginUrl(), CryptoUtil.encrypt(request.toString(), key));
            JSONObject account = new JSONObject(CryptoUtil.decrypt(source, key));
            // getInt throws when code is missing, and the catch below then fails the sign-in the
            // same way.
            if (account.getInt("code") != 1000) {
                runOnUiThread(this::onSignInFailed);
                return;
            }
            // loginTime is read before saveUserInfo, so a reply without it throws and nothing is
            // saved.
            App.loginTime = account.getString("loginTime");
            // Replaces App.userInfo, rebuilds App.planList from the reply's products and stores
            // the account encrypted in preferences.
            App.saveUserInfo(getBaseContext(), account);
            // The avatar of an earlier account must not stay behind.
            if (App.avatar != null) {
                PreferenceUtil.putBitmap(getBaseContext(), "Login_Headimg", App.avatar);
            } else {
                PreferenceUtil.remove(getBaseContext(), "Login_Headimg");
            }
            // Dismissing the dialog, posting the event and finishing the screen must happen on the
            // main thread, not on this worker.
            runOnUiThread(this::onSignedIn);
        } catch (Exception e) {
            // Network errors, a reply that cannot be decrypted and JSON that cannot be parsed all
            // end here.
            runOnUiThread(this::onSignInFailed);
        }
    }

    public void onSignedIn() {
        loadingDialog.dismiss();
        // Other screens on the bus learn of the new account before this one closes.
        EventBus.getDefault().post(new MessageEvent("Msg_SignIn"));
        finish();
    }

    public void onSignInFailed() {
        loadingDialog.dismiss();
        AppUtil.showToast(LoginActivity.this, getString(R.string.Login_registration_failed));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        ((TextView) findViewById(R.id.tv_title)).setText(R.string.signIn);
        agreeCheckBox = findViewById(R.id.login_private_ckb);
        agreeLayout = findViewById(R.id.login_agree_lyt);

        loadingDialog = new LoadingDialog(this);
        // Back can cancel the dialog but a touch outside cannot. Cancelling does not stop a
        // running signIn, whose result still arrives.
        loadingDialog.setCancelable(true);
        loadingDialog.setCanceledOnTouchOutside(false);

        wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);
        wxApi.registerApp("YOUR_WECHAT_APP_ID");

        // Paired with unregister in onDestroy, so WeChat events reach this screen while it exists,
        // including while WeChat is in front of it.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            EventBus.getDefault().unregister(this);
        } catch (Exception ignored) {
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        if (event.getMessage().equals("Msg_Wx_SignIn_Start")) {
            loadingDialog.show();
        } else if (event.getMessage().equals("Msg_Wx_SignIn_Fail")) {
            onSignInFailed();
        } else if (event.getMessage().equals("Msg_Wx_SignIn_Success")) {
            loadingDialog.show();
            // signIn blocks on the network, and Android forbids network I/O on the main thread.
            new Thread(this::signIn).start();
        }
    }
}
