/*
 * Tests App's account rules on a Robolectric application: membership and trial dates, OCR and
 * agent quotas, keeping and ending the stored account, which plans renew, and when the policy must
 * be agreed to again. Each case stores a user record through saveUserInfo, and the checks then
 * read the record saved last.
 */
package com.calsanor.calsanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.calsanor.calsanor.Util.AppUtil;
import com.calsanor.calsanor.Util.PreferenceUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import adapter.PlanItem;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * One time surely past and one surely ahead, so each end date falls on a known side of now.
     */
    private static final String PAST = "2020-01-01 00:00:00", FUTURE = "2099-01-01 00:00:00";
    private final Context context = RuntimeEnvironment.getApplication();

    private void user(String json) throws Exception {
        App.saveUserInfo(context, new JSONObject(json));
    }

    @Test
    public void membershipNeedsSignInValidityAndAnEndNotPassed() throws Exception {
        // Without an id the user is not signed in, and a future end alone does not make a member.
        user("{valid:true,vip_end:'" + FUTURE + "'}");
        assertFalse(App.isLoggedIn());
        assertFalse(App.isVip());
        user("{id:'7',valid:true,vip_end:'" + FUTURE + "'}");
        assertTrue(App.isVip());
        assertTrue(App.isIap(context));
        user("{id:'7',valid:true,vip_end:'" + PAST + "'}");
        assertFalse(App.isVip());
        user("{id:'7',valid:false,vip_end:'" + FUTURE + "'}");
        assertFalse(App.isIap(context));
        // A trial counts as membership until its end, and is told apart by its dates.
        user("{id:'7',valid:true,trial_start:'" + PAST + "',trial_end:'" + FUTURE + "'}");
        assertTrue(App.isVip());
        assertTrue(App.isOnTrial());
        user("{id:'7',valid:true,trial_start:'" + PAST + "',trial_end:'" + PAST + "'}");
        assertFalse(App.isVip());
        assertFalse(App.isOnTrial());
    }

    @Test
    public void quotaNeedsPointsLeftBeforeItsEndOrATrial() throws Exception {
        // Five OCR points before their end allow OCR. llm_out_consume at 0.0 leaves no points, so
        // the agent is refused.
        user("{id:'7',ocr_consume:'5',ocr_end:'" + FUTURE + "',llm_out_consume:'0.0',llm_out_end:'" + FUTURE + "'}");
        assertTrue(App.hasOcr());
        assertTrue(App.canUseOcr());
        assertFalse(App.hasResPoint());
        assertFalse(App.canUseAgent());
        // OCR points past their end are refused, while a trial lets the agent run with no points
        // left.
        user("{id:'7',ocr_consume:'5',ocr_end:'" + PAST + "',llm_out_consume:'0',llm_out_trial:true,llm_out_end:'" + FUTURE + "'}");
        assertFalse(App.canUseOcr());
        assertFalse(App.hasResPoint());
        assertTrue(App.canUseAgent());
        // Points with an open end still need a signed-in user.
        user("{ocr_consume:'5',ocr_end:'" + FUTURE + "'}");
        assertFalse(App.canUseOcr());
    }

    @Test
    public void theAccountIsKeptAcrossARestartAndSignOutEndsIt() throws Exception {
        user("{id:'7',displayName:'Ann'}");
        // Clears the in-memory record so loadUser must read the saved one back.
        App.userInfo = new JSONObject();
        App.loadUser(context);
        assertEquals("Ann", App.userInfo.getString("displayName"));
        App.logout(context);
        App.loadUser(context);
        assertFalse(App.isLoggedIn());
    }

    @Test
    public void renewingPlansAreTheWeeklyMonthlyAndYearlyOnes() {
        assertTrue(App.isRenewalPlan(new PlanItem("Monthly", "", "")));
        // Only the exact plan names count: Month is not Monthly, and null is refused.
        assertFalse(App.isRenewalPlan(new PlanItem("Month", "", "")));
        assertFalse(App.isRenewalPlan(null));
    }

    @Test
    public void thePolicyIsAskedUntilAgreedAndAgainForANewBuild() {
        assertTrue(App.needsPolicyAgreement(context));
        PreferenceUtil.putBoolean(context, "sp_agree_policy", true);
        PreferenceUtil.putLong(context, "SP_version_code", AppUtil.getBuildNumber(context));
        assertFalse(App.needsPolicyAgreement(context));
        // A stored build number lower than the running one asks for agreement again.
        PreferenceUtil.putLong(context, "SP_version_code", AppUtil.getBuildNumber(context) - 1);
        assertTrue(App.needsPolicyAgreement(context));
    }
}
