package com.calsanor.calsanor.wxapi;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;

import com.calsanor.calsanor.App;
import com.calsanor.calsanor.Util.HttpUtil;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

import org.greenrobot.eventbus.EventBus;

import event.MessageEvent;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    public IWXAPI api;

    public static void fetchWeChatUser(String code) {
        String accessTokenUrl = String.format(
                "https://api.weixin.qq.com/sns/oauth2/access_token?appid=%s&secret=%s&code=%s&grant_type=authorization_code",
                "YOUR_WX_APP_ID", "YOUR_WX_APP_SECRET", code);
        try {

            byte[] accessTokenResponse = HttpUtil.download(accessTokenUrl);

            JSONObject accessTokenResponseJson = new JSONObject(new String(accessTokenResponse, StandardCharsets.UTF_8));

            if (!accessTokenResponseJson.has("openid")) {
                EventBus.getDefault().post(new MessageEvent("Msg_Wx_SignIn_Fail"));
                return;
            }

            String userInfoUrl = String.format("https://api.weixin.qq.com/sns/userinfo?access_token=%s&openid=%s",
                    accessTokenResponseJson.getString("access_token"),
                    accessTokenResponseJson.getString("openid"));

            byte[] userInfoResponse = HttpUtil.download(userInfoUrl);

            JSONObject userInfoJson = new JSONObject(new String(userInfoResponse, StandardCharsets.UTF_8));

            if (!userInfoJson.has("openid")) {
                EventBus.getDefault().post(new MessageEvent("Msg_Wx_SignIn_Fail"));
                return;
            }

            App.openId = userInfoJson.getString("openid");
            App.unionId = userInfoJson.getString("unionid");
            App.nickname = userInfoJson.getString("nickname");

            if (!TextUtils.isEmpty(userInfoJson.getString("headimgurl"))) {
                byte[] avatarBytes = HttpUtil.download(userInfoJson.getString("headimgurl"));
                App.avatar = BitmapFactory.decodeByteArray(avatarBytes, 0, avatarBytes.length);
            } else {
                App.avatar = null;
            }

        } catch (Exception e) {
            EventBus.getDefault().post(new MessageEvent("Msg_Wx_SignIn_Fail"));
            return;
        }

        EventBus.getDefault().post(new MessageEvent("Msg_Wx_SignIn_Success"));
    }

    public void loginAsync(String code) {
        Thread thread = new Thread(() -> fetchWeChatUser(code));
        thread.start();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", true);
        api.handleIntent(getIntent(), this);
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        if (resp.getType() == ConstantsAPI.COMMAND_SENDAUTH) {
            EventBus.getDefault().post(new MessageEvent("Msg_Wx_SignIn_Start"));
            loginAsync(((SendAuth.Resp) resp).code);
        }
        finish();
    }
}
