package com.calsanor.calsanor;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.webkit.WebView;

import com.calsanor.calsanor.Util.AppUtil;
import com.calsanor.calsanor.Util.CryptoUtil;
import com.calsanor.calsanor.Util.NativeBridge;
import com.calsanor.calsanor.Util.PreferenceUtil;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import adapter.PlanItem;
import config.ProductConfig;

/**
 * The state the screens share: the account (userInfo, kept encrypted across restarts), the latest
 * results, and the membership, trial and quota rules read from the account's fields.
 */
public class App extends Application {
    /**
     * Never null: loadUser falls back to an empty object on any failure.
     */
    public static JSONObject userInfo = new JSONObject();
    public static String loginTime = "";
    public static boolean syncing = false;
    public static int trialDays = 0;
    public static boolean hasUpdate = false;
    public static JSONObject latestCalc = null;
    public static Bitmap latestCapture = null;
    public static String previewData = null;
    public static String ocrImage = "";
    public static String extAgreementNo = "";
    /* The WeChat profile, left by WXEntryActivity for sign-in. */
    public static String openId = "";
    public static String unionId = "";
    public static String nickname = "";
    public static Bitmap avatar = null;
    public static List<PlanItem> planList = null;
    public static int selectedPlanIndex = -1;

    /**
     * The main screen listens here for what other screens hand on to it.
     */
    public interface CalcListener {
        void onWebCmdPara(Context context, WebView webView, String action, String calcInfo);

        void onExampleCalc(String calcInfo);
    }

    private CalcListener calcListener;

    @Override
    public void onCreate() {
        super.onCreate();
        loadUser(this);
    }

    public void setCalcListener(CalcListener listener) {
        calcListener = listener;
    }

    public void handleWebCmdPara(Context context, WebView webView, String action, String calcInfo) {
        if (calcListener != null) {
            calcListener.onWebCmdPara(context, webView, action, calcInfo);
        }
    }

    public void calcLatex(String latex) {
        if (calcListener != null) {
            calcListener.onExampleCalc(latex);
        }
    }

    public static void loadUser(Context context) {
        try {
            // An empty decrypted text, or any failure reading or parsing, leaves an empty account,
            // which isLoggedIn reads as signed out.
            String data = CryptoUtil.decrypt(PreferenceUtil.getString(context, "userInfo", ""), NativeBridge.getCryptoKey());
            userInfo = data.isEmpty() ? new JSONObject() : new JSONObject(data);
        } catch (Exception e) {
            userInfo = new JSONObject();
        }
        loadPlans(context);
    }

    public static void saveUserInfo(Context context, JSONObject info) {
        userInfo = info;
        // The plan list is rebuilt before the account is written. An account without products
        // keeps the old list.
        loadPlans(context);
        PreferenceUtil.putString(context, "userInfo", CryptoUtil.encrypt(info.toString(), NativeBridge.getCryptoKey()));
    }

    public static void logout(Context context) {
        // The empty account has no price table, so planList stays as it was.
        saveUserInfo(context, new JSONObject());
    }

    /**
     * The membership plans the account's price table (products, sent at account sync) prices, in
     * ProductConfig's order, each named by its string resource. Without a price table the list
     * stays as it was.
     */
    private static void loadPlans(Context context) {
        JSONObject prices = userInfo.optJSONObject("products");
        if (prices == null) {
            return;
        }
        List<PlanItem> plans = new ArrayList<>();
        for (String product : ProductConfig.products) {
            if (prices.has(product)) {
                // Each product id in ProductConfig.products must also be the name of a string
                // resource. getIdentifier gives 0 otherwise, and getString(0) throws.
                int nameId = context.getResources().getIdentifier(product, "string", context.getPackageName());
                plans.add(new PlanItem(product, context.getString(nameId), prices.optString(product)));
            }
        }
        planList = plans;
    }

    public static boolean isLoggedIn() {
        // Signed in means a non-empty id field.
        return !userInfo.optString("id").isEmpty();
    }

    /**
     * A membership in force, paid or on trial: the server's valid flag and an end not yet passed.
     */
    public static boolean isVip() {
        // When vip_end is present it decides the end, and trial_end is not read.
        String end = userInfo.has("vip_end") ? userInfo.optString("vip_end") : userInfo.optString("trial_end");
        return isLoggedIn() && userInfo.optBoolean("valid") && !AppUtil.isPast(end);
    }

    public static boolean isOnTrial() {
        // Needs a trial_start that has passed and a trial_end that has not.
        return userInfo.has("trial_start") && AppUtil.isPast(userInfo.optString("trial_start"))
                && !AppUtil.isPast(userInfo.optString("trial_end"));
    }

    /**
     * Whether the page unlocks its member functions.
     */
    public static boolean isIap(Context context) {
        return isVip();
    }

    /** Agent points left and not expired. */
    public static boolean hasResPoint() {
        // optDouble defaults to 0, so a missing or non-numeric count means no points.
        return isLoggedIn() && userInfo.optDouble("llm_out_consume", 0) > 0 && !AppUtil.isPast(userInfo.optString("llm_out_end"));
    }

    /** OCR quota left and not expired. */
    public static boolean hasOcr() {
        return isLoggedIn() && userInfo.optDouble("ocr_consume", 0) > 0 && !AppUtil.isPast(userInfo.optString("ocr_end"));
    }

    public static boolean canUseAgent() {
        // The trial flag allows use without points, but only until the same end date.
        return hasResPoint() || (isLoggedIn() && userInfo.optBoolean("llm_out_trial") && !AppUtil.isPast(userInfo.optString("llm_out_end")));
    }

    public static boolean canUseOcr() {
        return hasOcr() || (isLoggedIn() && userInfo.optBoolean("ocr_trial") && !AppUtil.isPast(userInfo.optString("ocr_end")));
    }

    /** Weekly, Monthly and Yearly plans renew themselves; Week, Month and Year are bought once. */
    public static boolean isRenewalPlan(PlanItem plan) {
        // "Yearly" counts as renewing and "Year" does not. A null plan never counts as renewing.
        return plan != null && plan.getProduct().endsWith("ly");
    }

    /** Until the user agrees, and again after each new build. */
    public static boolean needsPolicyAgreement(Context context) {
        // The stored build number must equal the running one, so every update asks for agreement
        // again.
        return !PreferenceUtil.getBoolean(context, "sp_agree_policy", false)
                || PreferenceUtil.getLong(context, "SP_version_code", 0) != AppUtil.getBuildNumber(context);
    }
}
