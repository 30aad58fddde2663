/*
 * Opens the about screen and checks the version it shows and the screens its three links start.
 * The service agreement and privacy policy links open HelpActivity with the matching NativeBridge
 * URL in the "url" extra, and the filing link opens an ACTION_VIEW intent.
 */
package com.calsanor.calsanor.Activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.calsanor.calsanor.R;
import com.calsanor.calsanor.Util.NativeBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {
    @Test
    public void itShowsTheVersionAndOpensTheAgreementPolicyAndFilingLinks() {
        AboutActivity activity = Robolectric.setupActivity(AboutActivity.class);
        assertEquals("1.0", ((TextView) activity.findViewById(R.id.tv_appVersion)).getText().toString());
        String[][] links = {{activity.getString(R.string.ServiceAgreementLink), NativeBridge.getServiceAgreementUrl()},
                {activity.getString(R.string.PrivacyPolicyLink), NativeBridge.getPrivacyPolicyUrl()}};
        for (String[] link : links) {
            HelpActivityTest.withText(activity.getWindow().getDecorView(), link[0]).performClick();
            // getNextStartedActivity removes the intent it returns from the recorded queue, so
            // each pass sees only its own link's intent.
            Intent help = shadowOf(activity).getNextStartedActivity();
            assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
            assertEquals(link[1], help.getStringExtra("url"));
        }
        HelpActivityTest.withText(activity.getWindow().getDecorView(), activity.getString(R.string.app_filings)).performClick();
        Intent filing = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " https://beian.miit.gov.cn/", filing.getAction() + " " + filing.getDataString());
    }
}
