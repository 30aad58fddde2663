/*
 * Tests SubscribeActivity's plan list, panels, purchase checks and order-and-query flow against
 * StandInServer and BillingEndpoint. WeChat is replaced by a dynamic proxy of IWXAPI. Server work
 * runs off the main thread, so tests poll with waitFor, which idles the main looper between
 * checks. signIn and waitFor are static and also used by SignNotifyActivityTest. Every controller
 * that open() builds is recorded and torn down in @After.
 */
package com.calsanor.calsanor.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.calsanor.calsanor.App;
import com.calsanor.calsanor.R;
import com.calsanor.calsanor.Util.NativeBridge;
import com.calsanor.calsanor.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.BillingEndpoint;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SubscribeActivityTest {
    /**
     * Start and end values for the trial and OCR fields in the account.
     */
    private static final String PAST = "2020-01-01 00:00:00", FUTURE = "2099-01-01 00:00:00";
    /**
     * Controllers built by open(), each paused, stopped and destroyed after the test.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();

    /** Signs in as a new stand-in account with these extra fields, as the account sync leaves it. */
    static void signIn(String id, String fields) throws Exception {
        StandInServer server = StandInServer.start();
        JSONObject user = server.addUser(id), extra = new JSONObject(fields);
        // Only these five keys are copied from fields onto the server's user; any other key is
        // ignored.
        for (String key : new String[]{"valid", "trial_start", "trial_end", "ocr_consume", "ocr_end"}) {
            if (extra.has(key)) {
                user.put(key, extra.get(key));
            }
        }
        // Set to -1 before each sign-in. With that, the first test expects the last plan to be
        // selected.
        App.selectedPlanIndex = -1;
        // The saved account is the server's sync answer for this id, so it holds whatever the sync
        // returns.
        App.saveUserInfo(RuntimeEnvironment.getApplication(), server.sync(new JSONObject().put("id", id)));
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 400 rounds of 25 ms, about 10 seconds, before the AssertionError.
        for (int i = 0; i < 400; i++) {
            Thread.sleep(25);
            // Idling each round lets callbacks posted back to the main thread run, including the
            // ones that change the condition.
            ShadowLooper.idleMainLooper();
            if (done.getAsBoolean()) {
                return;
            }
        }
        throw new AssertionError("timed out");
    }

    private SubscribeActivity open() {
        ActivityController<SubscribeActivity> controller = Robolectric.buildActivity(SubscribeActivity.class).setup();
        started.add(controller);
        // Lets work posted during setup finish before the test reads the views.
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    @After
    public void close() {
        for (ActivityController<?> controller : started) {
            controller.pause().stop().destroy();
        }
    }

    private static String text(SubscribeActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static boolean queried(String tradeNo) {
        // True only if the latest /pay/query body names this trade number. An earlier query for it
        // does not count once a later one has replaced it.
        JSONObject query = StandInServer.instance.lastRequest.get("/pay/query");
        return query != null && tradeNo.equals(query.optString("out_trade_no"));
    }

    /** WeChat's part: an installed WeChat that records the requests sent to it. */
    private static IWXAPI weChat(List<BaseReq> sent, int supportApi) {
        // isWXAppInstalled answers true, getWXAppSupportAPI answers the given value, and sendReq
        // records the request and returns add's true. Other boolean methods answer false and the
        // rest null, so any method returning another primitive would fail when null is unboxed.
        return (IWXAPI) Proxy.newProxyInstance(IWXAPI.class.getClassLoader(), new Class[]{IWXAPI.class}, (p, m, args) -> {
            switch (m.getName()) {
                case "isWXAppInstalled":
                    return true;
                case "getWXAppSupportAPI":
                    return supportApi;
                case "sendReq":
                    return sent.add((BaseReq) args[0]);
                default:
                    return m.getReturnType() == boolean.class ? false : null;
            }
        });
    }

    private static void answerWeChatPay(int errCode) {
        // Sends a PayResp with the given errCode to WXPayEntryActivity, which must finish once it
        // has handled it.
        WXPayEntryActivity entry = Robolectric.buildActivity(WXPayEntryActivity.class).setup().get();
        PayResp resp = new PayResp();
        resp.errCode = errCode;
        entry.onResp(resp);
        assertTrue(entry.isFinishing());
    }

    @Test
    public void showsTheAccountAndItsPricesAndTheSegmentsSwitchPanels() throws Exception {
        // An account in trial that still has 200 OCR units left.
        signIn("s1", "{valid:true,trial_start:'" + PAST + "',trial_end:'" + FUTURE + "',ocr_consume:'200',ocr_end:'" + FUTURE + "'}");
        SubscribeActivity a = open();
        // Plans from the sync's price table, the last one selected; a trial member may still buy.
        assertEquals(6, a.planRecyclerView.getAdapter().getItemCount());
        assertEquals("Yearly", a.planAdapter.getSelectedPlan().getProduct());
        View first = a.planRecyclerView.getChildAt(0);
        assertEquals("Week", ((TextView) first.findViewById(R.id.tv_product_name)).getText().toString());
        assertEquals("6", ((TextView) first.findViewById(R.id.tv_product_price)).getText().toString());
        assertEquals(a.getString(R.string.onTrial), text(a, R.id.vipStateTv));
        // The membership period shown is the trial's start and end.
        assertEquals("2020-01-01 - 2099-01-01", text(a, R.id.vipTimeTv));
        assertTrue(a.buyButton.isEnabled());

        a.findViewById(R.id.agent_seg).performClick();
        assertEquals(View.GONE, a.findViewById(R.id.pro_lyt).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.agent_lyt).getVisibility());
        assertEquals("0.01", text(a, R.id.inTsdTokensPriceTv));
        assertEquals("10", text(a, R.id.resPointPriceTv));
        assertTrue(a.buyButton.isEnabled());

        // OCR quota left: shown, and buying more is locked.
        a.findViewById(R.id.ocr_seg).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.ocr_lyt).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.agent_lyt).getVisibility());
        assertEquals("200", text(a, R.id.ocrResidueTv));
        assertEquals("100", text(a, R.id.ocrUnitTv));
        assertFalse(a.buyButton.isEnabled());
    }

    @Test
    public void buyChecksTheAgreementThenTheSignInThenWeChat() throws Exception {
        // An empty user info means signed out.
        App.saveUserInfo(RuntimeEnvironment.getApplication(), new JSONObject());
        SubscribeActivity a = open();
        assertEquals(a.getString(R.string.NotLogged), text(a, R.id.vipTypeTv));
        a.buyButton.performClick();
        // Without the agreement ticked, buying animates agreeLayout and starts nothing.
        assertNotNull(a.agreeLayout.getAnimation());
        assertNull(shadowOf(a).getNextStartedActivity());

        a.agreeCheckBox.performClick();
        a.buyButton.performClick();
        // Agreed but signed out: buying opens LoginActivity.
        assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        signIn("s2", "{}");
        a.findViewById(R.id.agent_seg).performClick();
        a.wxPayRadio.performClick();
        // The two payment radios exclude each other.
        assertFalse(a.aliPayRadio.isChecked());
        a.buyButton.performClick();
        ShadowLooper.idleMainLooper();
        // The activity's own wxApi reports WeChat as missing in the test environment.
        assertEquals(a.getString(R.string.WeChatNotInstalled), ShadowToast.getTextOfLatestToast());
        // With this support value, buying stops with the not-supported toast.
        a.wxApi = weChat(new ArrayList<>(), 0x21000000);
        a.buyButton.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(a.getString(R.string.WeChatNotSupportPay), ShadowToast.getTextOfLatestToast());
        // Neither failure created an order for this account.
        assertTrue(BillingEndpoint.orders.values().stream().noneMatch(o -> o.optString("id").equals("s2")));
    }

    @Test
    public void aPurchaseReachesTheStandInAndStaysUnpaid() throws Exception {
        signIn("s3", "{}");
        SubscribeActivity a = open();
        a.agreeCheckBox.performClick();
        // The selected renewing plan is signed as an Alipay agreement, which the stand-in refuses.
        a.buyButton.performClick();
        waitFor(() -> StandInServer.instance.lastRequest.containsKey("/pay/sign") && !a.loadingDialog.isShowing());
        assertEquals("Yearly", StandInServer.instance.lastRequest.get("/pay/sign").getString("product"));
        // The refused sign request saves no buy_product.
        assertFalse(App.userInfo.has("buy_product"));
        assertNull(shadowOf(a).getNextStartedActivity());

        a.planRecyclerView.getChildAt(1).performClick();
        // Picking the second plan, "Month", shows the WeChat pay row.
        assertEquals(View.VISIBLE, a.wxPayLayout.getVisibility());
        a.buyButton.performClick();
        // Placing the order stores its out_trade_no in App.userInfo.
        waitFor(() -> App.userInfo.has("out_trade_no"));
        String tradeNo = App.userInfo.getString("out_trade_no");
        JSONObject order = StandInServer.instance.lastRequest.get("/pay/order");
        assertEquals("Month", order.getString("product"));
        assertEquals(1003, order.getInt("buyType"));
        // Alipay's SDK cannot pay here: its failure clears the purchase and the query finds it unpaid.
        waitFor(() -> queried(tradeNo) && !a.loadingDialog.isShowing());
        assertFalse(BillingEndpoint.orders.get(tradeNo).getBoolean("paid"));
        assertFalse(App.isVip());
        assertFalse(App.userInfo.has("vip_end"));
        assertTrue(a.buyButton.isEnabled());
        // Once the purchase is cleared, the membership-type text is empty and buying is allowed
        // again.
        assertEquals("", text(a, R.id.vipTypeTv));
    }

    @Test
    public void theQueryClearsAnUnpaidPurchaseAndSavesAPaidOneAfterWeChatAnswers() throws Exception {
        signIn("s4", "{}");
        SubscribeActivity a = open();
        List<BaseReq> sent = new ArrayList<>();
        // This higher support value lets the request reach sendReq.
        a.wxApi = weChat(sent, 0x22000001);
        a.planRecyclerView.getChildAt(1).performClick();
        a.wxPayRadio.performClick();
        a.agreeCheckBox.performClick();

        // WeChat comes back without an answer: on resume the query finds the order unpaid.
        a.buyButton.performClick();
        waitFor(() -> sent.size() == 1);
        String first = App.userInfo.getString("out_trade_no");
        assertEquals(1004, StandInServer.instance.lastRequest.get("/pay/order").getInt("buyType"));
        // The PayReq's prepayId is the "order" value the order call saved.
        assertEquals(App.userInfo.getString("order"), ((PayReq) sent.get(0)).prepayId);
        // vip_end is already stored while the payment is pending, and the query later removes it
        // if the order is unpaid.
        assertTrue(App.userInfo.has("vip_end"));
        // Pausing and resuming starts the query for the pending order.
        started.get(0).pause().resume();
        waitFor(() -> queried(first) && !a.loadingDialog.isShowing());
        assertFalse(App.isVip());
        assertFalse(App.userInfo.has("vip_end"));

        // WeChat answers failure: the purchase is cleared at once, then queried.
        a.buyButton.performClick();
        waitFor(() -> sent.size() == 2);
        String second = App.userInfo.getString("out_trade_no");
        // errCode -2 clears the pending purchase right away, before any query.
        answerWeChatPay(-2);
        assertFalse(App.userInfo.has("vip_end"));
        waitFor(() -> queried(second) && !a.loadingDialog.isShowing());

        // Only the test's paid mark makes the query answer paid: the account is saved as a member.
        a.buyButton.performClick();
        waitFor(() -> sent.size() == 3);
        String third = App.userInfo.getString("out_trade_no");
        // Marking the order paid before WeChat answers lets the following query report it as paid.
        BillingEndpoint.markPaid(third);
        answerWeChatPay(0);
        waitFor(() -> queried(third) && !a.loadingDialog.isShowing());
        assertTrue(App.isVip());
        assertEquals(a.getString(R.string.Monthly_Membership), text(a, R.id.vipTypeTv));
        assertFalse(a.buyButton.isEnabled());
        // Loading the account again from storage still gives a member, so the membership was
        // saved.
        App.loadUser(a);
        assertTrue(App.isVip());
        // The preview honours it: copying goes ahead with no unlock dialog.
        App.previewData = new JSONObject().put("img", "").put("width", 1).put("height", 1)
                .put("latex", new org.json.JSONArray().put("x^2")).toString();
        PreviewActivity preview = Robolectric.setupActivity(PreviewActivity.class);
        preview.findViewById(R.id.preview_copy_latex_bt).performClick();
        // The copy went straight to the clipboard, with no unlock dialog in between.
        assertEquals("x^2", ((android.content.ClipboardManager) preview.getSystemService(android.content.Context.CLIPBOARD_SERVICE))
                .getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void theLinksOpenHelpAndTheBackButtonCloses() throws Exception {
        signIn("s5", "{}");
        SubscribeActivity a = open();
        int[] links = {R.id.privilege_bt, R.id.service_agree_txt, R.id.auto_renewal_policy_txt};
        String[] urls = {a.getString(R.string.privilege), NativeBridge.getServiceAgreementUrl(),
                a.getString(R.string.AutomaticRenewalTermsOfServiceLink)};
        // Each link opens HelpActivity with the URL at the same index.
        for (int i = 0; i < links.length; i++) {
            a.findViewById(links[i]).performClick();
            Intent help = shadowOf(a).getNextStartedActivity();
            assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
            assertEquals(urls[i], help.getStringExtra("url"));
        }
        // subscribeBt acts as the back button and finishes the activity.
        a.findViewById(R.id.subscribeBt).performClick();
        assertTrue(a.isFinishing());
    }
}
