/*
 * Receives WeChat Pay results from the SDK, maps them to success or failure events on the default
 * EventBus, and closes at once. An error code of ERR_OK posts Msg_WxPay_Success. Every other code,
 * ERR_COMM included, posts Msg_WxPay_Fail. Responses of any other type post nothing.
 */
package com.calsanor.calsanor.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.greenrobot.eventbus.EventBus;

import event.MessageEvent;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    public IWXAPI api;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);
        api.handleIntent(getIntent(), this);
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            switch (resp.errCode) {
                case BaseResp.ErrCode.ERR_OK:
                    EventBus.getDefault().post(new MessageEvent("Msg_WxPay_Success"));
                    break;
                case BaseResp.ErrCode.ERR_COMM:
                    EventBus.getDefault().post(new MessageEvent("Msg_WxPay_Fail"));
                    break;
                default:
                    EventBus.getDefault().post(new MessageEvent("Msg_WxPay_Fail"));
                    break;
            }
        }
        // Finishes whatever the response type, so the activity never stays on screen after the SDK
        // callback.
        finish();
    }
}
