/*
 * Runs the purchase flow for memberships, model resource points and OCR packs against an order
 * server and the Alipay and WeChat payment SDKs. A tap on the buy button passes the checks in
 * onClickEvent, shows the loading dialog and starts requestOrder on a new thread, or
 * requestAgreementSign for an Alipay renewal plan; each sends an encrypted JSON request and, on
 * code 1000, records the order in App.userInfo before handing it to startAliPay or startWxPay. The
 * payment outcome comes back through doAliPay or through EventBus messages in onMessageEvent, and
 * both end in refreshOrder, whose queryOrder asks the server for the order's state and then saves
 * the account data or clears the purchase. queryPending marks a payment left to an outside app, so
 * onResume can query again if the screen returns without a result. updateAccountInfo redraws
 * everything from App.userInfo after each of these changes.
 */
package com.calsanor.calsanor.Activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alipay.sdk.app.PayTask;
import info.hoang8f.android.segmented.SegmentedGroup;
import com.calsanor.calsanor.App;
import com.calsanor.calsanor.R;
import com.calsanor.calsanor.Util.CryptoUtil;
import com.calsanor.calsanor.Util.HttpUtil;
import com.calsanor.calsanor.Util.NativeBridge;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

import adapter.PlanItem;
import adapter.PlanListAdapter;
import loading.LoadingDialog;
import event.MessageEvent;
import pay.PayResult;

/**
 * Subscription screen with three segments: membership plans (pro_seg), model resource points
 * (agent_seg) and OCR (ocr_seg). Purchase state lives in App.userInfo, and the segment that is
 * checked decides which group of its keys is read, cleared and queried. Network calls run on
 * background threads, and every view change is posted back with runOnUiThread.
 */
public class SubscribeActivity extends BaseActivity implements RadioGroup.OnCheckedChangeListener {
    public RecyclerView planRecyclerView;
    public TextView vipTypeTv;
    public TextView vipTimeTv;
    public TextView vipStateTv;
    /**
     * Filled in onCreate with five counts and shared by both spinners. requestOrder parses the
     * selected entry as the order quantity, and updateAccountInfo looks a stored quantity up here
     * to restore the spinner position.
     */
    public String[] quantities = new String[5];// 数量选项

    public TextView resPtResidueTv, resPtValidityTimeTv, resPtStateTv, inTsdTokensTv, inTsdTokensPriceTv,
            outTsdTokensTv, outTsdTokensPriceTv, resPointPriceTv, resPtUnitTv, resPtPeriodTv;// 大模型
    public Spinner resPtSpinner;// 大模型
    /**
     * Position picked in the resource point spinner, set by its listener, or -1 when nothing is
     * selected; requestOrder uses it to index quantities.
     */
    public Integer resPtIndex;// 大模型
    public TextView ocrResidueTv, ocrUnitDescTv, ocrValidityTimeTv, ocrStateTv, ocrPriceTv, ocrUnitTv, ocrPeriodTv;// ocr
    public Spinner ocrSpinner;// ocr
    /**
     * Position picked in the OCR spinner, with the same rules as resPtIndex.
     */
    public Integer ocrIndex;// ocr

    public RadioButton wxPayRadio, aliPayRadio;
    public LinearLayout wxPayLayout, unsubscribeLayout;//unsubscribeLayout:退订说明
    public LinearLayout agreeLayout;
    public CheckBox agreeCheckBox;
    public Button buyButton;// 购买或付款按钮
    public PlanListAdapter planAdapter;
    public LoadingDialog loadingDialog;//进度框
    /**
     * Set when a buy tap sends the user to LoginActivity; onResume checks it to announce a
     * completed sign-in once.
     */
    public boolean pendingLogin = false;//记录登录标志
    /**
     * Captured at buy time as "member and on trial". clearPurchase writes it back into "valid", so
     * a failed purchase by a trial member leaves "valid" true while anyone else gets false.
     */
    public boolean trialState = false;//非会员状态
    public IWXAPI wxApi;//微信
    /**
     * 1 while a payment has been handed to Alipay or WeChat and no result has been handled yet.
     * onResume treats 1 as a return without a result and queries the order; every result path
     * resets it to 0.
     */
    public int queryPending = 0;//是否执行查询订单结果
    /**
     * Its checked id picks the segment that updateAccountInfo draws and that onClickEvent buys
     * for.
     */
    public SegmentedGroup chargeGroup;

    /**
     * Marks the query as pending before leaving for the Alipay UI, then runs doAliPay on its own
     * thread, because PayTask.payV2 blocks until the payment UI closes.
     */
    public void startAliPay(String order) {
        queryPending = 1;
        new Thread(() -> doAliPay(order)).start();
    }

    /**
     * 购买
     */
    public void signAliPayAgreement(String s) {
        showLoading();
        // Snapshot taken before the request changes App.userInfo, so clearPurchase can later
        // restore "valid" to its pre-purchase meaning.
        trialState = App.isVip() && App.isOnTrial();
        new Thread(() -> requestAgreementSign(s)).start();
    }

    /**
     * 购买
     */
    public void buy(String s) {
        // One-off order path used by all three segments: productId is the plan's product name,
        // "resPoint" or "ocr".
        showLoading();
        trialState = App.isVip() && App.isOnTrial();
        new Thread(() -> requestOrder(s)).start();
    }

    public void dismissLoading() {
        // Exceptions from the dialog are swallowed, so this can be posted from any result path
        // without a check on the dialog's state.
        try {
            loadingDialog.dismiss();
        } catch (Exception ignored) {
        }

    }

    /**
     * Runs on the UI thread: drops the time and consumption fields of the group named by
     * buy_product, then redraws from what remains.
     */
    public final void onPayFailed() {
        clearPurchase();
        updateAccountInfo();
    }

    /**
     * Runs on a worker thread. Only status "9000" counts as paid; any other status is a failure,
     * shown as the Cancel text for "6001", or as the result's sub_msg when present, otherwise
     * without a toast. Either way the server is then asked for the real order state.
     */
    public final void doAliPay(String order) {
        // The task is bound to this activity so the SDK can open its payment screens from it.
        PayTask alipay = new PayTask(SubscribeActivity.this);
        // Blocks until the user finishes or leaves the payment UI; true asks the SDK to show its
        // own loading indicator meanwhile.
        Map<String, String> result = alipay.payV2(order, true);
        PayResult payResult = new PayResult(result);
        String resultStatus = payResult.getResultStatus();//返回状态码
        JSONObject openObj = payResult.getResultJson();//回调信息json串
        boolean orderFailed = false;

        if (!TextUtils.equals(resultStatus, "9000")) {
            if (TextUtils.equals(resultStatus, "6001")) {
                com.calsanor.calsanor.Util.AppUtil.showToast(SubscribeActivity.this, getString(R.string.Cancel));
            } else if (openObj != null && openObj.has("sub_msg")) {
                try {
                    String errMsg = openObj.getString("sub_msg");
                    com.calsanor.calsanor.Util.AppUtil.showToast(SubscribeActivity.this, errMsg);
                } catch (JSONException ignored) {
                }
            }

            orderFailed = true;
        }

        // Cleared here so an onResume after this point does not start a second query for the same
        // order; if onResume came first while the flag was still 1, it already started its own
        // query.
        queryPending = 0;

        // Failure cleanup is posted to the UI thread ahead of the query, and the query still runs
        // so the server's answer has the last word.
        if (orderFailed) {
            runOnUiThread(this::onPayFailed);
        }

        // Acts only when buy_product is set, which requestOrder stored before the payment started.
        refreshOrder();
    }

    /**
     * Builds the same request fields as requestOrder but with buyType fixed to 1003, the value
     * requestOrder sends when the Alipay radio is checked. On code 1000 it keeps buy_product and
     * App.extAgreementNo, then opens the returned agreementSign string as a URI with an implicit
     * intent.
     */
    public final void requestAgreementSign(String productId) {
        JSONObject reqObj = new JSONObject();
        int buyType = 1003;
        try {
            // Language is taken from the first entry of the current configuration's locale list.
            Locale locale = getResources().getConfiguration().getLocales().get(0);
            String language = locale.getLanguage();
            reqObj.put("lang", language);
            reqObj.put("os", "2");
            reqObj.put("build", String.valueOf(com.calsanor.calsanor.Util.AppUtil.getBuildNumber(this)));
            reqObj.put("aud", com.calsanor.calsanor.Util.AppUtil.getAudience(this));
            reqObj.put("buyType", buyType);
            // getString throws when "id" or "from" is absent; the catch then leaves the fields put
            // so far and sends the request without the rest.
            reqObj.put("id", App.userInfo.getString("id"));
            reqObj.put("product", productId);
            reqObj.put("from", App.userInfo.getString("from"));
        } catch (JSONException ignored) {
        }

        String reqObjStr = reqObj.toString();
        // The body is encrypted with the key from NativeBridge, and the reply is decrypted below
        // with the same key.
        String reqObjStrEnc = CryptoUtil.encrypt(reqObjStr, NativeBridge.getCryptoKey());
        String url = NativeBridge.getSignUrl();

        try {
            String recv = HttpUtil.post(url, reqObjStrEnc);
            // The dialog is closed as soon as a reply arrives, before it is parsed; if the post
            // itself throws, the catch closes it instead.
            runOnUiThread(this::dismissLoading);
            String recvDec = CryptoUtil.decrypt(recv, NativeBridge.getCryptoKey());
            JSONObject recvObj = new JSONObject(recvDec);
            // Any code other than 1000 leaves App state unchanged and shows nothing.
            if (recvObj.getInt("code") == 1000) {// ok
                App.userInfo.put("buy_product", recvObj.getString("buy_product"));
                App.extAgreementNo = recvObj.getString("ext_agreement_no");
                // 打开支付宝
                Intent intent = new Intent();
                intent.setData(Uri.parse(recvObj.getString("agreementSign")));
                // NEW_TASK with CLEAR_TOP starts the target as its own task and clears activities
                // above it if it is already running.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        } catch (Exception ignored) {
            runOnUiThread(this::dismissLoading);
        }
    }

    /**
     * Worker-thread order request. The payment method is read from the radio at send time: 1003
     * when Alipay is checked, 1004 otherwise. On code 1000 the reply's order fields are stored in
     * the group that matches the product, and payment starts with the method that was sent.
     */
    public final void requestOrder(String productId) {
        JSONObject reqObj = new JSONObject();
        try {
            Locale locale = getResources().getConfiguration().getLocales().get(0);
            String language = locale.getLanguage();
            reqObj.put("lang", language);
            reqObj.put("os", "2");
            reqObj.put("build", String.valueOf(com.calsanor.calsanor.Util.AppUtil.getBuildNumber(this)));
            reqObj.put("aud", com.calsanor.calsanor.Util.AppUtil.getAudience(this));
            if (aliPayRadio.isChecked()) {
                reqObj.put("buyType", 1003);
            } else {
                reqObj.put("buyType", 1004);
            }

            reqObj.put("id", App.userInfo.getString("id"));
            reqObj.put("product", productId);
            // Only OCR and resource points carry a quantity; for example ocrIndex 2 reads
            // quantities[2], "6", and sends 6. Membership products send none.
            if (productId.equals("ocr")) {
                reqObj.put("quantity", Integer.parseInt(quantities[ocrIndex]));
            } else if (productId.equals("resPoint")) {
                reqObj.put("quantity", Integer.parseInt(quantities[resPtIndex]));
            }

            reqObj.put("from", App.userInfo.getString("from"));
        } catch (JSONException ignored) {
        }

        // 请求充值
        String reqObjStr = reqObj.toString();
        String reqObjStrEnc = CryptoUtil.encrypt(reqObjStr, NativeBridge.getCryptoKey());
        String url = NativeBridge.getOrderUrl();

        try {
            String recv = HttpUtil.post(url, reqObjStrEnc);
            runOnUiThread(this::dismissLoading);
            String recvDec = CryptoUtil.decrypt(recv, NativeBridge.getCryptoKey());
            JSONObject recvObj = new JSONObject(recvDec);
            if (recvObj.getInt("code") == 1000) {// ok
                // buy_product and order are stored first; buy_product is the key that
                // refreshOrder, queryOrder and clearPurchase branch on later.
                App.userInfo.put("buy_product", recvObj.getString("buy_product"));
                App.userInfo.put("order", recvObj.getString("order"));

                // The server's loginTime replaces the value held in App.
                App.loginTime = recvObj.getString("loginTime");
                // Branches on the product the server echoes back, not on productId. The stored keys must
                // match the group that queryOrder and clearPurchase pick from buy_product.
                if (recvObj.getString("product").equals("ocr")) {// ocr
                    App.userInfo.put("ocr_quantity", recvObj.getInt("ocr_quantity"));
                    App.userInfo.put("ocr_consume", recvObj.getString("ocr_consume"));
                    App.userInfo.put("ocr_pay", recvObj.getInt("ocr_pay"));
                    App.userInfo.put("ocr_trade_no", recvObj.getString("ocr_trade_no"));
                    App.userInfo.put("ocr_start", recvObj.getString("ocr_start"));
                    App.userInfo.put("ocr_end", recvObj.getString("ocr_end"));

                    // The method is read back from the sent request, not from the radio, so
                    // payment uses what the server was told even if the radio changed meanwhile.
                    if (reqObj.getInt("buyType") == 1003) {
                        String order = recvObj.getString("order");
                        startAliPay(order);
                    } else {
                        // The whole reply is passed on because doWxPay reads the WeChat request
                        // fields straight from it.
                        startWxPay(recvObj);
                    }
                } else if (recvObj.getString("product").equals("resPoint")) {// 充值
                    App.userInfo.put("llm_out_quantity", recvObj.getInt("llm_out_quantity"));
                    App.userInfo.put("llm_out_consume", recvObj.getString("llm_out_consume"));
                    App.userInfo.put("llm_out_pay", recvObj.getInt("llm_out_pay"));
                    App.userInfo.put("llm_out_trade_no", recvObj.getString("llm_out_trade_no"));
                    App.userInfo.put("llm_out_start", recvObj.getString("llm_out_start"));
                    App.userInfo.put("llm_out_end", recvObj.getString("llm_out_end"));

                    if (reqObj.getInt("buyType") == 1003) {
                        String order = recvObj.getString("order");
                        startAliPay(order);
                    } else {
                        startWxPay(recvObj);
                    }
                } else {// vip
                    // These are the keys queryOrder and the membership branch of clearPurchase
                    // read; "renewal" and "valid" are booleans, "buyType" an int.
                    App.userInfo.put("product", recvObj.getString("product"));
                    App.userInfo.put("buyType", recvObj.getInt("buyType"));
                    App.userInfo.put("out_trade_no", recvObj.getString("out_trade_no"));
                    App.userInfo.put("renewal", recvObj.getBoolean("renewal"));
                    App.userInfo.put("vip_start", recvObj.getString("vip_start"));
                    App.userInfo.put("vip_end", recvObj.getString("vip_end"));
                    App.userInfo.put("valid", recvObj.getBoolean("valid"));

                    if (reqObj.getInt("buyType") == 1003) {//支付宝
                        String order = recvObj.getString("order");
                        startAliPay(order);
                    } else {//微信
                        startWxPay(recvObj);
                    }
                }
            }
        } catch (Exception ignored) {
            // Network, decryption and missing reply fields all end here with only the dialog
            // closed; fields already written to App.userInfo stay.
            runOnUiThread(this::dismissLoading);
        }
    }

    public final void onPlanSelected() {
        // Called by the adapter when a plan is picked; a renewal plan switches the screen to the
        // Alipay-only renewal layout.
        showRenewalOptions(App.isRenewalPlan(planAdapter.getSelectedPlan()));
    }

    /**
     * The two payment radios are kept exclusive by hand: checking one unchecks the other, and an
     * uncheck triggers nothing.
     */
    public final void onWxPayChecked(CompoundButton compoundButton, boolean checked) {
        if (checked) {
            aliPayRadio.setChecked(false);
        }
    }

    public final void onAliPayChecked(CompoundButton compoundButton, boolean checked) {
        if (checked) {
            wxPayRadio.setChecked(false);
        }
    }

    /* 关闭进度框并更新账户信息 */
    public final void onQueryFinished() {
        dismissLoading();
        updateAccountInfo();
    }

    /**
     * Worker-thread status check. It sends the pay method and trade number of the group named by
     * buy_product: OCR, resource points, or otherwise the membership keys. Code 1000 persists
     * App.userInfo as it stands, 1005 clears that group, and any other code or error leaves it
     * untouched.
     */
    public final void queryOrder() {
        JSONObject reqObj = new JSONObject();//订单
        try {
            Locale locale = getResources().getConfiguration().getLocales().get(0);
            String language = locale.getLanguage();
            reqObj.put("lang", language);
            reqObj.put("os", "2");
            reqObj.put("build", String.valueOf(com.calsanor.calsanor.Util.AppUtil.getBuildNumber(this)));
            reqObj.put("aud", com.calsanor.calsanor.Util.AppUtil.getAudience(this));
            reqObj.put("id", App.userInfo.getString("id"));
            reqObj.put("from", App.userInfo.getString("from"));
            // getString throws if buy_product is absent; refreshOrder only starts this method
            // after checking that the key exists.
            if (App.userInfo.getString("buy_product").equals("ocr")) {
                reqObj.put("buyType", App.userInfo.getInt("ocr_pay"));
                reqObj.put("out_trade_no", App.userInfo.getString("ocr_trade_no"));
            } else if (App.userInfo.getString("buy_product").equals("resPoint")) {
                reqObj.put("buyType", App.userInfo.getInt("llm_out_pay"));
                reqObj.put("out_trade_no", App.userInfo.getString("llm_out_trade_no"));
            } else {
                reqObj.put("buyType", App.userInfo.getInt("buyType"));
                reqObj.put("out_trade_no", App.userInfo.getString("out_trade_no"));
            }
        } catch (JSONException ignored) {
        }

        // 查询
        String reqObjStr = reqObj.toString();
        String reqObjStrEnc = CryptoUtil.encrypt(reqObjStr, NativeBridge.getCryptoKey());
        String url = NativeBridge.getQueryUrl();

        try {
            // Post and decryption share one expression, so a failure of either skips straight to
            // the final post below.
            String recvDec = CryptoUtil.decrypt(HttpUtil.post(url, reqObjStrEnc), NativeBridge.getCryptoKey());
            JSONObject recvObj = new JSONObject(recvDec);
            if (recvObj.getInt("code") == 1000) {// ok
                // Only the in-memory userInfo is saved; nothing from the reply besides the code is
                // read.
                App.saveUserInfo(getBaseContext(), App.userInfo);// 更新账户信息
            } else if (recvObj.getInt("code") == 1005) {
                clearPurchase();
            }
        } catch (Exception ignored) {
        }

        // Outside the try, so the dialog shown by refreshOrder always closes and the screen is
        // redrawn, whatever the reply was.
        runOnUiThread(this::onQueryFinished);
    }

    /* 微信支付 */
    public final void doWxPay(JSONObject recvObj) {// 回调信息json串
        try {
            PayReq req = new PayReq();
            try {
                req.appId = recvObj.getString("appid");
                req.partnerId = recvObj.getString("partnerId");
                req.prepayId = recvObj.getString("order");
                req.packageValue = recvObj.getString("package");
                req.nonceStr = recvObj.getString("noncestr");
                req.timeStamp = recvObj.getString("timestamp");
                req.sign = recvObj.getString("sign");
            } catch (Exception ignored) {
            }

            wxApi.sendReq(req);
        } catch (Exception ignored) {
        }
    }

    /* 更新会员信息 */
    public void refreshOrder() {
        // Callable from any thread: the dialog is posted to the UI thread and the query always
        // runs on a new thread. Without a recorded buy_product it does nothing.
        if (App.userInfo != null && App.userInfo.has("buy_product")) {
            runOnUiThread(this::showLoading);
            new Thread(this::queryOrder).start();
        }
    }

    /* 清除购买信息 */
    public void clearPurchase() {
        if (App.userInfo.has("buy_product")) {
            try {
                String buy_product = App.userInfo.getString("buy_product");
                if (buy_product.equals("ocr")) {
                    if (App.userInfo.has("ocr_consume")) {
                        App.userInfo.remove("ocr_consume");
                    }
                    if (App.userInfo.has("ocr_start")) {
                        App.userInfo.remove("ocr_start");
                    }
                    if (App.userInfo.has("ocr_end")) {
                        App.userInfo.remove("ocr_end");
                    }
                } else if (buy_product.equals("resPoint")) {
                    if (App.userInfo.has("llm_out_consume")) {
                        App.userInfo.remove("llm_out_consume");
                    }
                    if (App.userInfo.has("llm_out_start")) {
                        App.userInfo.remove("llm_out_start");
                    }
                    if (App.userInfo.has("llm_out_end")) {
                        App.userInfo.remove("llm_out_end");
                    }
                } else {// vip
                    if (App.userInfo.has("vip_start")) {
                        App.userInfo.remove("vip_start");
                    }
                    if (App.userInfo.has("vip_end")) {
                        App.userInfo.remove("vip_end");
                    }
                    // "valid" is rewritten only if present. Example: a trial member whose order
                    // fails has trialState true, so "valid" stays true; a non-member gets false.
                    if (App.userInfo.has("valid")) {
                        try {
                            App.userInfo.put("valid", trialState);
                        } catch (JSONException ignored) {
                        }
                    }
                    if (App.userInfo.has("renewal")) {
                        App.userInfo.remove("renewal");
                    }
                }
            } catch (JSONException ignored) {
            }
        }
    }

    /* 更新账户信息 */
    public void updateAccountInfo() {
        vipTypeTv.setText("");
        vipTimeTv.setText("");
        vipStateTv.setText("");
        resPtResidueTv.setText("");
        resPtValidityTimeTv.setText("");
        resPtStateTv.setText("");
        resPtStateTv.setVisibility(View.GONE);
        inTsdTokensTv.setText("");
        inTsdTokensPriceTv.setText("");
        outTsdTokensTv.setText("");
        outTsdTokensPriceTv.setText("");
        resPointPriceTv.setText("");
        resPtUnitTv.setText("");
        resPtSpinner.setEnabled(true);
        ocrResidueTv.setText("");
        ocrUnitDescTv.setVisibility(View.GONE);
        ocrValidityTimeTv.setText("");
        ocrStateTv.setText("");
        ocrStateTv.setVisibility(View.GONE);
        ocrPriceTv.setText("");
        ocrUnitTv.setText("");

        ocrSpinner.setEnabled(true);

        wxPayRadio.setEnabled(true);
        aliPayRadio.setEnabled(true);
        buyButton.setEnabled(true);
        buyButton.setTextColor(Color.WHITE);

        if (chargeGroup.getCheckedRadioButtonId() == R.id.pro_seg) {
            // A member cannot pick a plan or buy; the button also turns black to look disabled.
            if (App.isVip()) {
                planAdapter.selectable = false;
                buyButton.setEnabled(false);
                buyButton.setTextColor(Color.BLACK);

                // A trial member sees the trial range, and the plan list and buy button are
                // enabled again so a plan can still be bought.
                if (App.isOnTrial()) {//试用中
                    String s;
                    try {
                        s = com.calsanor.calsanor.Util.AppUtil.formatDate(
                                getBaseContext(),
                                App.userInfo.getString("trial_start"),
                                "yyyy-MM-dd") + " - " +
                                com.calsanor.calsanor.Util.AppUtil.formatDate(
                                        getBaseContext(),
                                        App.userInfo.getString("trial_end"),
                                        "yyyy-MM-dd");
                        vipTimeTv.setText(s);
                        vipStateTv.setText(getString(R.string.onTrial));
                    } catch (JSONException ignored) {
                    }

                    planAdapter.selectable = true;
                    buyButton.setEnabled(true);
                    buyButton.setTextColor(Color.WHITE);
                } else {//会员
                    try {
                        // Paid-member details are drawn only when vip_end exists; otherwise the
                        // fields stay blank.
                        if (App.userInfo.has("vip_end")) {
                            String s = App.userInfo.getString("product");

                            String productName;
                            // Both short and long product spellings map to the same label, and an
                            // unknown product shows an empty label.
                            switch (s) {
                                case "Week":
                                case "Weekly": {
                                    productName = getString(R.string.Weekly_Membership);
                                    break;
                                }
                                case "Month":
                                case "Monthly": {
                                    productName = getString(R.string.Monthly_Membership);
                                    break;
                                }
                                case "Year":
                                case "Yearly": {
                                    productName = getString(R.string.Annual_Membership);
                                    break;
                                }
                                default:
                                    productName = "";
                            }

                            vipTypeTv.setText(productName);

                            // Marks the member's current product in the plan list.
                            planAdapter.selectProduct(s);

                            String txt = com.calsanor.calsanor.Util.AppUtil.formatDate(
                                    getBaseContext(),
                                    App.userInfo.getString("vip_start"),
                                    "yyyy-MM-dd") + " - ";
                            txt += com.calsanor.calsanor.Util.AppUtil.formatDate(
                                    getBaseContext(),
                                    App.userInfo.getString("vip_end"),
                                    "yyyy-MM-dd");
                            // The renewal label and unsubscribe notes need one of the long
                            // spellings and a true "renewal"; "Week", "Month" and "Year" never
                            // show them.
                            if ((s.equals("Weekly") || s.equals("Monthly") || s.equals("Yearly")) &&
                                    App.userInfo.has("renewal") &&
                                    App.userInfo.getBoolean("renewal")) {//自动续费
                                vipStateTv.setText(getString(R.string.renewal));
                                unsubscribeLayout.setVisibility(View.VISIBLE);
                            }
                            vipTimeTv.setText(txt);

                            // The pay method used for the membership is checked and both radios
                            // are locked on it.
                            if (App.userInfo.has("buyType")) {
                                wxPayRadio.setEnabled(false);//关闭支付选项
                                aliPayRadio.setEnabled(false);
                                if (App.userInfo.getInt("buyType") == 1003) {
                                    aliPayRadio.setChecked(true);
                                } else if (App.userInfo.getInt("buyType") == 1004) {
                                    wxPayRadio.setChecked(true);
                                }
                            }
                        }
                    } catch (Exception ignored) {
                    }
                }
            } else {
                // A non-member with stored membership dates sees them marked expired, with the
                // last pay method checked but still changeable.
                if (App.userInfo != null &&
                        App.userInfo.has("product") &&
                        App.userInfo.has("vip_start") &&
                        App.userInfo.has("vip_end")) {
                    try {
                        String s = App.userInfo.getString("product");
                        String productName;
                        switch (s) {
                            case "Week":
                            case "Weekly":
                                productName = getString(R.string.Weekly_Membership);
                                break;
                            case "Month":
                            case "Monthly":
                                productName = getString(R.string.Monthly_Membership);
                                break;
                            case "Year":
                            case "Yearly":
                                productName = getString(R.string.Annual_Membership);
                                break;
                            default:
                                productName = "";
                        }

                        vipTypeTv.setText(productName);

                        String txt = com.calsanor.calsanor.Util.AppUtil.formatDate(
                                getBaseContext(),
                                App.userInfo.getString("vip_start"),
                                "yyyy-MM-dd") + " - ";

                        txt += com.calsanor.calsanor.Util.AppUtil.formatDate(
                                getBaseContext(),
                                App.userInfo.getString("vip_end"),
                                "yyyy-MM-dd");
                        txt += " " + getString(R.string.expired);
                        vipTimeTv.setText(txt);
                        if (App.userInfo.has("buyType")) {
                            if (App.userInfo.getInt("buyType") == 1003) {
                                aliPayRadio.setChecked(true);
                            } else if (App.userInfo.getInt("buyType") == 1004) {
                                wxPayRadio.setChecked(true);
                            }
                        }
                    } catch (Exception ignored) {
                    }
                } else if (!App.isLoggedIn()) {//未登录
                    vipTypeTv.setText(getString(R.string.NotLogged));
                }

                // Every non-member may pick a plan.
                planAdapter.selectable = true;
            }

            // The renewal layout follows the selected plan, and a renewal plan forces Alipay
            // through showRenewalOptions.
            showRenewalOptions(App.isRenewalPlan(planAdapter.getSelectedPlan()));
        } else if (chargeGroup.getCheckedRadioButtonId() == R.id.agent_seg) {
            // Holding resource points locks the quantity, the pay method and the buy button.
            if (App.hasResPoint()) {
                resPtSpinner.setEnabled(false);
                wxPayRadio.setEnabled(false);//关闭支付选项
                aliPayRadio.setEnabled(false);
                buyButton.setEnabled(false);
                buyButton.setTextColor(Color.BLACK);
            }


            try {
                if (App.userInfo.has("llm_out_consume")) {
                    String s = App.userInfo.getString("llm_out_consume");
                    // The remainder is shown only when its number is non-zero: "0.0" stays blank,
                    // "12.5" is shown.
                    if (Float.parseFloat(s) != 0) {
                        resPtResidueTv.setText(s);
                    }
                }

                // Restores the ordered quantity: 8 becomes "8", found at index 3; a value missing
                // from quantities, such as 5, leaves the spinner as it was.
                if (App.userInfo.has("llm_out_quantity")) {
                    String s = String.valueOf(App.userInfo.getInt("llm_out_quantity"));
                    List<String> list = Arrays.asList(quantities);
                    int index = list.indexOf(s);
                    if (index != -1) {
                        // Through the spinner listener, this also updates resPtIndex and the
                        // period label.
                        resPtSpinner.setSelection(index);
                    }
                }


                if (App.userInfo.has("llm_out_start") && App.userInfo.has("llm_out_end")) {
                    String txt = com.calsanor.calsanor.Util.AppUtil.formatDate(
                            getBaseContext(),
                            App.userInfo.getString("llm_out_start"),
                            "yyyy-MM-dd") + " - ";
                    txt += com.calsanor.calsanor.Util.AppUtil.formatDate(
                            getBaseContext(),
                            App.userInfo.getString("llm_out_end"),
                            "yyyy-MM-dd");
                    resPtValidityTimeTv.setText(txt);
                }


                // Checks the pay method of the last resource point order; 1003 selects Alipay and
                // 1004 WeChat.
                if (App.userInfo.has("llm_out_pay")) {
                    if (App.userInfo.getInt("llm_out_pay") == 1003) {
                        aliPayRadio.setChecked(true);
                    } else if (App.userInfo.getInt("llm_out_pay") == 1004) {
                        wxPayRadio.setChecked(true);
                    }
                }


                if (App.userInfo.has("llm_out_trial") &&
                        App.userInfo.getBoolean("llm_out_trial")) {//试用
                    resPtStateTv.setText(R.string.onTrial);
                    resPtStateTv.setVisibility(View.VISIBLE);
                }

                // Prices come from the shared "products" object and are shown with toString,
                // whatever their JSON type.
                if (App.userInfo.has("products")) {
                    JSONObject obj = App.userInfo.getJSONObject("products");
                    if (obj.has("InTsdTokens")) {
                        inTsdTokensTv.setText(obj.get("InTsdTokens").toString());
                    }
                    if (obj.has("InTsdTokensPrice")) {
                        inTsdTokensPriceTv.setText(obj.get("InTsdTokensPrice").toString());
                    }
                    if (obj.has("OutTsdTokens")) {
                        outTsdTokensTv.setText(obj.get("OutTsdTokens").toString());
                    }
                    if (obj.has("OutTsdTokensPrice")) {
                        outTsdTokensPriceTv.setText(obj.get("OutTsdTokensPrice").toString());
                    }
                    if (obj.has("resPoint")) {
                        resPointPriceTv.setText(obj.get("resPoint").toString());
                    }
                    if (obj.has("resPtUnit")) {
                        resPtUnitTv.setText(obj.get("resPtUnit").toString());
                    }
                }
            } catch (JSONException ignored) {
            }

            // Auto-renewal applies only to memberships, so its layout is hidden here.
            showRenewalOptions(false);
        } else if (chargeGroup.getCheckedRadioButtonId() == R.id.ocr_seg) {
            // Holding OCR credit locks the quantity, the pay method and the buy button.
            if (App.hasOcr()) {
                ocrSpinner.setEnabled(false);
                wxPayRadio.setEnabled(false);//关闭支付选项
                aliPayRadio.setEnabled(false);
                buyButton.setEnabled(false);
                buyButton.setTextColor(Color.BLACK);
            }

            try {
                if (App.userInfo.has("ocr_consume")) {
                    String s = App.userInfo.getString("ocr_consume");
                    // The remainder, its unit text and the validity range show only when the count
                    // parses to non-zero; "0" leaves all three hidden.
                    if (Integer.parseInt(s) != 0) {
                        ocrResidueTv.setText(s);
                        ocrUnitDescTv.setVisibility(View.VISIBLE);

                        if (App.userInfo.has("ocr_start") && App.userInfo.has("ocr_end")) {
                            String txt = com.calsanor.calsanor.Util.AppUtil.formatDate(
                                    getBaseContext(),
                                    App.userInfo.getString("ocr_start"),
                                    "yyyy-MM-dd") + " - ";
                            txt += com.calsanor.calsanor.Util.AppUtil.formatDate(
                                    getBaseContext(),
                                    App.userInfo.getString("ocr_end"),
                                    "yyyy-MM-dd");
                            ocrValidityTimeTv.setText(txt);
                        }
                    }
                }

                // Same lookup as for resource points: a stored quantity found in quantities moves
                // the OCR spinner to it.
                if (App.userInfo.has("ocr_quantity")) {
                    String s = String.valueOf(App.userInfo.getInt("ocr_quantity"));
                    List<String> list = Arrays.asList(quantities);
                    int index = list.indexOf(s);
                    if (index != -1) {
                        ocrSpinner.setSelection(index);
                    }
                }

                if (App.userInfo.has("ocr_pay")) {
                    if (App.userInfo.getInt("ocr_pay") == 1003) {
                        aliPayRadio.setChecked(true);
                    } else if (App.userInfo.getInt("ocr_pay") == 1004) {
                        wxPayRadio.setChecked(true);
                    }
                }


                if (App.userInfo.has("ocr_trial") &&
                        App.userInfo.getBoolean("ocr_trial")) {//试用
                    ocrStateTv.setText(R.string.onTrial);
                    ocrStateTv.setVisibility(View.VISIBLE);
                }


                // OCR unit and price come from the same "products" object as the resource point
                // prices.
                if (App.userInfo.has("products")) {
                    JSONObject obj = App.userInfo.getJSONObject("products");

                    if (obj.has("ocrUnit")) {
                        ocrUnitTv.setText(obj.get("ocrUnit").toString());
                    }
                    if (obj.has("ocr")) {
                        ocrPriceTv.setText(obj.get("ocr").toString());
                    }
                }
            } catch (JSONException ignored) {
            }

            // OCR is never a renewal purchase, so the renewal layout is hidden.
            showRenewalOptions(false);
        }
    }

    public void showRenewalOptions(boolean renewing) {
        // Renewal forces Alipay, whose checked handler unchecks WeChat, hides the WeChat option
        // and shows the unsubscribe notes and the renewal policy link; false shows the WeChat
        // option again and hides both.
        if (renewing) {
            aliPayRadio.setChecked(true);
            wxPayLayout.setVisibility(View.GONE);
            unsubscribeLayout.setVisibility(View.VISIBLE);
            findViewById(R.id.auto_renewal_policy_txt).setVisibility(View.VISIBLE);
        } else {
            wxPayLayout.setVisibility(View.VISIBLE);
            unsubscribeLayout.setVisibility(View.GONE);
            findViewById(R.id.auto_renewal_policy_txt).setVisibility(View.GONE);
        }
    }

    public void showLoading() {
        // Like dismissLoading, any exception from the dialog is swallowed.
        try {
            loadingDialog.show();
        } catch (Exception ignored) {
        }
    }

    public void startWxPay(JSONObject recvObj) {
        // Called from the requestOrder worker thread, so the SDK call is posted to the UI thread
        // after the pending flag is set.
        queryPending = 1;
        runOnUiThread(() -> doWxPay(recvObj));//启动微信支付
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
        // Redraws for the new segment first, then shows its layout and hides the other two.
        updateAccountInfo();
        if (checkedId == R.id.pro_seg) {
            findViewById(R.id.pro_lyt).setVisibility(View.VISIBLE);
            findViewById(R.id.agent_lyt).setVisibility(View.GONE);
            findViewById(R.id.ocr_lyt).setVisibility(View.GONE);
        } else if (checkedId == R.id.agent_seg) {
            // Non-membership segments also hide the unsubscribe notes and the renewal policy link.
            findViewById(R.id.unsubscribe_lyt).setVisibility(View.GONE);
            findViewById(R.id.auto_renewal_policy_txt).setVisibility(View.GONE);

            findViewById(R.id.pro_lyt).setVisibility(View.GONE);
            findViewById(R.id.agent_lyt).setVisibility(View.VISIBLE);
            findViewById(R.id.ocr_lyt).setVisibility(View.GONE);
        } else if (checkedId == R.id.ocr_seg) {
            findViewById(R.id.unsubscribe_lyt).setVisibility(View.GONE);
            findViewById(R.id.auto_renewal_policy_txt).setVisibility(View.GONE);

            findViewById(R.id.pro_lyt).setVisibility(View.GONE);
            findViewById(R.id.agent_lyt).setVisibility(View.GONE);
            findViewById(R.id.ocr_lyt).setVisibility(View.VISIBLE);
        }
    }

    /**
     * A buy tap passes three gates in order: the agreement box, which shakes its row if unchecked,
     * login, which opens LoginActivity and sets pendingLogin, and, for WeChat, an installed app
     * that supports payment. The checked segment then decides what is bought; the other ids open
     * help pages or close the screen.
     */
    public void onClickEvent(View view) {
        int id = view.getId();

        if (id == R.id.bt_buy) {
            if (!agreeCheckBox.isChecked()) {//未同意
                Animation shake = AnimationUtils.loadAnimation(this, R.anim.animation_show);//抖动
                agreeLayout.startAnimation(shake);//显示提示

                return;
            }

            if (!App.isLoggedIn()) {//未登录
                pendingLogin = true;
                Intent intent = new Intent();
                intent.setClass(getBaseContext(), LoginActivity.class);
                startActivity(intent);
                return;
            } else if (wxPayRadio.isChecked()) {//wx
                if (!wxApi.isWXAppInstalled()) {//未安装依赖
                    com.calsanor.calsanor.Util.AppUtil.showToast(
                            SubscribeActivity.this,
                            getString(R.string.WeChatNotInstalled)
                    );
                    return;
                } else if (wxApi.getWXAppSupportAPI() < Build.PAY_SUPPORTED_SDK_INT) {//不支持支付
                    com.calsanor.calsanor.Util.AppUtil.showToast(
                            SubscribeActivity.this,
                            getString(R.string.WeChatNotSupportPay)
                    );
                    return;
                }
            }

            if (chargeGroup.getCheckedRadioButtonId() == R.id.pro_seg) {//专业版
                PlanItem planItem = planAdapter.getSelectedPlan();
                // With no plan selected nothing is bought and no message is shown.
                if (planItem != null) {
                    // A renewal plan paid with Alipay is bought by signing an agreement; any other
                    // membership order is a one-off purchase.
                    if (aliPayRadio.isChecked() && App.isRenewalPlan(planItem)) {//支付宝
                        signAliPayAgreement(planItem.getProduct());
                    } else {//微信或支付宝按点购买
                        buy(planItem.getProduct());
                    }
                }
            } else if (chargeGroup.getCheckedRadioButtonId() == R.id.agent_seg) {//充值
                buy("resPoint");
            } else if (chargeGroup.getCheckedRadioButtonId() == R.id.ocr_seg) {// ocr
                buy("ocr");
            }
        } else if (id == R.id.privilege_bt) {
            // Each help button opens HelpActivity with the page address in the "url" extra.
            Intent intent = new Intent();
            intent.setClass(getBaseContext(), HelpActivity.class);
            intent.putExtra("url", getString(R.string.privilege));
            startActivity(intent);
        } else if (id == R.id.service_agree_txt) {
            Intent intent = new Intent();
            intent.setClass(SubscribeActivity.this, HelpActivity.class);
            intent.putExtra("url", NativeBridge.getServiceAgreementUrl());
            startActivity(intent);
        } else if (id == R.id.auto_renewal_policy_txt) {
            Intent intent = new Intent();
            intent.setClass(SubscribeActivity.this, HelpActivity.class);
            intent.putExtra("url", getString(R.string.AutomaticRenewalTermsOfServiceLink));
            startActivity(intent);
        } else if (id == R.id.subscribeBt) {
            finish();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_subscribe);

        pendingLogin = false;
        trialState = false;
        planRecyclerView = findViewById(R.id.rv_subscribe);
        vipTypeTv = findViewById(R.id.vipTypeTv);
        vipTimeTv = findViewById(R.id.vipTimeTv);
        vipStateTv = findViewById(R.id.vipStateTv);

        resPtResidueTv = findViewById(R.id.resPtResidueTv);
        resPtValidityTimeTv = findViewById(R.id.resPtValidityTimeTv);
        resPtStateTv = findViewById(R.id.resPtStateTv);
        inTsdTokensTv = findViewById(R.id.inTsdTokensTv);
        inTsdTokensPriceTv = findViewById(R.id.inTsdTokensPriceTv);
        outTsdTokensTv = findViewById(R.id.outTsdTokensTv);
        outTsdTokensPriceTv = findViewById(R.id.outTsdTokensPriceTv);
        resPointPriceTv = findViewById(R.id.resPointPriceTv);
        resPtUnitTv = findViewById(R.id.resPtUnitTv);
        resPtPeriodTv = findViewById(R.id.resPtPeriodTv);
        resPtSpinner = findViewById(R.id.resPtSp);

        // Counts offered in both spinners; requestOrder sends the picked one as an int.
        quantities[0] = "1";
        quantities[1] = "3";
        quantities[2] = "6";
        quantities[3] = "8";
        quantities[4] = "10";
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(getBaseContext(), R.layout.my_spinner, quantities);
        resPtSpinner.setAdapter(arrayAdapter);
        resPtSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                resPtIndex = position;
                if (resPtIndex == 0) {
                    resPtPeriodTv.setText(R.string.one_month);
                } else if (resPtIndex > 0) {
                    resPtPeriodTv.setText(R.string.Year);
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // -1 marks no selection, and onCreate sets 0 right after installing the listener.
                resPtIndex = -1;//-1表示没有被选中
            }
        });
        resPtIndex = 0;
        resPtSpinner.setSelection(resPtIndex);


        ocrResidueTv = findViewById(R.id.ocrResidueTv);
        ocrUnitDescTv = findViewById(R.id.ocrUnitDescTv);
        ocrValidityTimeTv = findViewById(R.id.ocrValidityTimeTv);
        ocrPriceTv = findViewById(R.id.ocrPriceTv);
        ocrUnitTv = findViewById(R.id.ocrUnitTv);
        ocrPeriodTv = findViewById(R.id.ocrPeriodTv);
        ocrStateTv = findViewById(R.id.ocrStateTv);
        ocrSpinner = findViewById(R.id.ocrSp);
        ocrSpinner.setAdapter(arrayAdapter);
        ocrSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                ocrIndex = position;
                if (ocrIndex == 0) {
                    ocrPeriodTv.setText(R.string.one_month);
                } else if (ocrIndex > 0) {
                    ocrPeriodTv.setText(R.string.Year);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                ocrIndex = -1;//-1表示没有被选中
            }
        });
        ocrIndex = 0;
        ocrSpinner.setSelection(ocrIndex);

        wxPayRadio = findViewById(R.id.wxpay_sel);
        wxPayLayout = findViewById(R.id.wxpay_lyt);
        aliPayRadio = findViewById(R.id.alipay_sel);
        unsubscribeLayout = findViewById(R.id.unsubscribe_lyt);
        unsubscribeLayout.setVisibility(View.GONE);
        agreeLayout = findViewById(R.id.auto_renewal_agree_lyt);
        agreeCheckBox = findViewById(R.id.agreeCkb);
        agreeCheckBox.setChecked(false);
        buyButton = findViewById(R.id.bt_buy);


        ((TextView) findViewById(R.id.subscribeTv)).setText(getString(R.string.membership));

        planRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        Drawable divider = ContextCompat.getDrawable(this, R.drawable.divider);
        // requireNonNull makes a missing divider drawable fail here at once.
        dividerItemDecoration.setDrawable(Objects.requireNonNull(divider));
        planRecyclerView.addItemDecoration(dividerItemDecoration);

        planAdapter = new PlanListAdapter();
        planRecyclerView.setAdapter(planAdapter);
        // With no stored and no adapter selection, the last plan is selected: three plans give
        // index 2. A stored index that differs from the adapter's takes over. setPlans runs only
        // in these two cases.
        if (App.selectedPlanIndex == -1 &&
                planAdapter.selectedIndex == -1) {
            if (App.planList != null &&
                    !App.planList.isEmpty()) {
                planAdapter.selectedIndex = App.planList.size() - 1;
                planAdapter.setPlans(App.planList);
            }

        } else if (App.selectedPlanIndex != -1 &&
                App.selectedPlanIndex != planAdapter.selectedIndex) {
            planAdapter.selectedIndex = App.selectedPlanIndex;
            planAdapter.setPlans(App.planList);
        }

        planAdapter.setOnSelectListener(this::onPlanSelected);

        // Alipay is the default, and it is checked before the listeners are attached, so neither
        // handler runs for this initial state.
        aliPayRadio.setChecked(true);
        wxPayRadio.setOnCheckedChangeListener(this::onWxPayChecked);
        aliPayRadio.setOnCheckedChangeListener(this::onAliPayChecked);

        loadingDialog = new LoadingDialog(this);//进度框
        // The user can close the dialog by back or by touching outside; the background request
        // still runs to its end.
        loadingDialog.setCancelable(true);
        loadingDialog.setCanceledOnTouchOutside(true);

        // The WeChat API is created with signature checking on and registered under the same app
        // id.
        wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);
        wxApi.registerApp("YOUR_WECHAT_APP_ID");

        // Registration lets onMessageEvent receive sign-in and payment messages; onDestroy undoes
        // it.
        EventBus.getDefault().register(this);

        findViewById(R.id.agent_lyt).setVisibility(View.GONE);
        findViewById(R.id.ocr_lyt).setVisibility(View.GONE);
        chargeGroup = findViewById(R.id.charge_rgp);
        // The listener is attached last, after the resource point and OCR layouts are hidden, so
        // the membership layout is the one that starts visible.
        chargeGroup.setOnCheckedChangeListener(this);

        queryPending = 0;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Exceptions from unregister are swallowed.
            EventBus.getDefault().unregister(this);
        } catch (Exception ignored) {
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        if (event.getMessage().equals("Msg_SignIn") ||
                event.getMessage().equals("Msg_SignOut") ||
                event.getMessage().equals("Msg_DeleteAccount")) {
            updateAccountInfo();
        } else if (event.getMessage().equals("Msg_WxPay_Success") ||
                event.getMessage().equals("Msg_WxPay_Fail")) {
            queryPending = 0;

            if (event.getMessage().equals("Msg_WxPay_Fail")) {
                clearPurchase();
                updateAccountInfo();
            }

            refreshOrder();

        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // After a login redirect, a successful login is announced with Msg_SignIn, which this
            // activity also receives and answers with a redraw; otherwise the screen is redrawn
            // directly.
            if (pendingLogin) {
                if (App.isLoggedIn()) {//此时已登录
                    pendingLogin = false;
                    EventBus.getDefault().post(new MessageEvent("Msg_SignIn"));
                } else {
                    updateAccountInfo();
                }
            } else {
                updateAccountInfo();

            }
            // A payment app that returned here without a result leaves the flag at 1, so the order
            // is queried once and the flag cleared.
            if (queryPending == 1) {
                queryPending = 0;
                refreshOrder();
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
}
