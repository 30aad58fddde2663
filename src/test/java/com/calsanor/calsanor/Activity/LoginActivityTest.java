package com.calsanor.calsanor.Activity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.TextView;

import com.calsanor.calsanor.App;
import com.calsanor.calsanor.R;
import com.calsanor.calsanor.Util.AppUtil;
import com.calsanor.calsanor.Util.CryptoUtil;
import com.calsanor.calsanor.Util.HttpUtil;
import com.calsanor.calsanor.Util.NativeBridge;
import com.calsanor.calsanor.Util.PreferenceUtil;
import com.calsanor.calsanor.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.function.BooleanSupplier;

import event.MessageEvent;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        // Logging out first keeps one test's user, held in App's static fields, from leaking into
        // the next.
        App.logout(app);
    }

    /** Waits for a worker thread's answer to reach the screen. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls up to 400 times at 50 ms, about 20 seconds, running posted main-thread work each
        // time; it fails if the condition is still unmet.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** What WXEntryActivity leaves and posts after a successful exchange with WeChat. */
    private static void weChatSignedIn(String openId, String nickname) {
        App.openId = openId;
        // The unionId is derived from the openId, so it can later be checked as "union-" followed
        // by the openId.
        App.unionId = "union-" + openId;
        App.nickname = nickname;
        App.avatar = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        // Start is posted before success, and callers expect the loading dialog to be showing once
        // both posts return.
        EventBus.getDefault().post(new MessageEvent("Msg_Wx_SignIn_Start"));
        EventBus.getDefault().post(new MessageEvent("Msg_Wx_SignIn_Success"));
    }

    private LoginActivity signIn(String openId, String nickname) throws InterruptedException {
        LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
        weChatSignedIn(openId, nickname);
        assertTrue(activity.loadingDialog.isShowing());
        waitFor(() -> !activity.loadingDialog.isShowing());
        return activity;
    }

    @Test
    public void weChatAsksForTheAgreementFirstThenSaysWhereWeChatIsMissing() {
        LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
        // Before the agreement box is ticked, the click only animates the agreement row and shows
        // no toast.
        activity.findViewById(R.id.weixin_sign_bt).performClick();
        assertNotNull(activity.findViewById(R.id.login_agree_lyt).getAnimation());
        shadowOf(getMainLooper()).idle();
        assertNull(ShadowToast.getLatestToast());

        activity.findViewById(R.id.login_private_ckb).performClick();
        // Once the box is ticked, the click tries WeChat, which is not installed under test.
        activity.findViewById(R.id.weixin_sign_bt).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(activity.getString(R.string.WeChatNotInstalled), ShadowToast.getTextOfLatestToast());

        // The policy and agreement texts open HelpActivity with the matching NativeBridge URLs.
        activity.findViewById(R.id.privacy_policy_txt).performClick();
        Intent help = shadowOf(activity).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
        assertEquals(NativeBridge.getPrivacyPolicyUrl(), help.getStringExtra("url"));
        activity.findViewById(R.id.service_agree_txt).performClick();
        assertEquals(NativeBridge.getServiceAgreementUrl(), shadowOf(activity).getNextStartedActivity().getStringExtra("url"));
    }

    @Test
    public void aWeChatAnswerStartsTheExchangeWhoseFailureEndsTheLoadingWithAMessage() throws Exception {
        LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
        WXEntryActivity entry = Robolectric.setupActivity(WXEntryActivity.class);
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = "auth-code";
        // A response carrying a code makes WXEntryActivity finish and LoginActivity show its
        // loading dialog while the code is exchanged.
        entry.onResp(resp);
        assertTrue(entry.isFinishing());
        assertTrue(activity.loadingDialog.isShowing());
        // WeChat's web API cannot be reached here, so the exchange fails.
        waitFor(() -> !activity.loadingDialog.isShowing());
        assertEquals(activity.getString(R.string.Login_registration_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertFalse(App.isLoggedIn());
    }

    @Test
    public void weChatsUserSignsInWithTheServerWhichKeepsTheirAccountAndThenCalculates() throws Exception {
        // The settings screen is opened before the sign-in so the test can see it show the new
        // name.
        SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
        LoginActivity activity = signIn("op-ann", "Ann");
        assertEquals("Ann", ((TextView) settings.findViewById(R.id.tv_user_name)).getText().toString());
        assertTrue(activity.isFinishing());
        assertTrue(App.isLoggedIn());
        JSONObject user = App.userInfo;
        assertEquals("op-ann", user.getString("openid"));
        assertEquals("union-op-ann", user.getString("unionid"));
        assertEquals("wx", user.getString("from"));
        assertFalse(user.getString("dev_tag").isEmpty());
        assertEquals("Ann", user.getString("displayName"));
        // The avatar is also stored as a bitmap preference.
        assertNotNull(PreferenceUtil.getBitmap(app, "Login_Headimg"));

        // A second openid gets a different id, and signing in again as the first gets the same id
        // back. So the server keeps one account per openid.
        String id = user.getString("id");
        signIn("op-bob", "Bob");
        assertFalse(id.equals(App.userInfo.getString("id")));
        signIn("op-ann", "Ann");
        assertEquals(id, App.userInfo.getString("id"));

        // Calls the API directly: the request is the JSON {"id": id} encrypted with the
        // NativeBridge key. The reply, decrypted with the same key, carries code 1000 and the
        // saved name.
        String key = NativeBridge.getCryptoKey();
        JSONObject sync = new JSONObject(CryptoUtil.decrypt(HttpUtil.post(NativeBridge.getApiUrl(),
                CryptoUtil.encrypt(new JSONObject().put("id", id).toString(), key)), key));
        assertEquals(1000, sync.getInt("code"));
        assertEquals("Ann", sync.getString("displayName"));

        // Marks the policy as agreed and stores the current build number before the main screen
        // opens.
        PreferenceUtil.putBoolean(app, "sp_agree_policy", true);
        PreferenceUtil.putLong(app, "SP_version_code", AppUtil.getBuildNumber(app));
        MainCalcActivity main = Robolectric.setupActivity(MainCalcActivity.class);
        ShadowWebView page = shadowOf(main.webView);
        page.getWebViewClient().onPageFinished(main.webView, NativeBridge.getBaseUrl());
        main.findViewById(R.id.calcBt).performClick();
        // The calculation button asks the page for its input. Answering with ["1+2"] sends it to
        // the server, and the page must then be given "=3".
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("\"[\\\"1+2\\\"]\"");
        waitFor(() -> page.getLastEvaluatedJavascript().contains("\"=3\""));
        // The server's recorded /calc request carries the signed-in user's id.
        assertEquals(id, StandInServer.instance.lastRequest.get("/calc").getString("id"));
    }

    @Test
    public void aSignInReplyWithAnErrorCodeLeavesTheUserSignedOutWithAMessage() throws Exception {
        // Without an openid the server answers 1003.
        LoginActivity activity = signIn("", "Nobody");
        // The error reply closes the loading dialog with the failure toast, leaving the screen
        // open and the user signed out.
        assertEquals(activity.getString(R.string.Login_registration_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertFalse(App.isLoggedIn());
    }
}
