package com.calsanor.calsanor.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.calsanor.calsanor.App;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.BillingEndpoint;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SignNotifyActivityTest {
    /**
     * agreement_no A1 and external_agreement_no E1 are the values the sync request is expected to
     * carry.
     */
    private static final String LINK = "calsanor://signnotify?status=NORMAL&msg=success"
            + "&method=alipay.user.agreement.page.sign.return&agreement_no=A1&external_agreement_no=E1";

    @Test
    public void theReturnLinkOfThePendingAgreementSyncsTheAccountAndCloses() throws Exception {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(LINK));
        // The link is resolved through the manifest's intent filters, the same way the system
        // would route it.
        assertEquals(SignNotifyActivity.class.getName(),
                RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0).activityInfo.name);
        SubscribeActivityTest.signIn("n1", "{}");
        // The order is placed before the link is handled, so markPaid has an order to mark.
        JSONObject order = BillingEndpoint.order(new JSONObject().put("id", "n1").put("product", "Month").put("buyType", 1003));

        // Another agreement pending: closed at once, nothing synced.
        App.extAgreementNo = "E2";
        // E2 does not match the link's E1, so the activity is already finishing once setup()
        // returns.
        assertTrue(Robolectric.buildActivity(SignNotifyActivity.class, link).setup().get().isFinishing());
        assertFalse(App.isVip());

        // A paid mark on the stand-in reaches the app through the sync this link runs.
        BillingEndpoint.markPaid(order.getString("out_trade_no"));
        App.extAgreementNo = "E1";
        SignNotifyActivity notify = Robolectric.buildActivity(SignNotifyActivity.class, link).setup().get();
        // The sync runs off the main thread, so waitFor polls until the activity finishes.
        SubscribeActivityTest.waitFor(notify::isFinishing);
        // lastRequest keeps the latest body for each path.
        JSONObject sync = StandInServer.instance.lastRequest.get("/api/sync");
        assertEquals("A1", sync.getString("agreement_no"));
        assertEquals("E1", sync.getString("ext_agreement_no"));
        assertTrue(App.isVip());
        assertEquals("Month", App.userInfo.getString("product"));
    }
}
