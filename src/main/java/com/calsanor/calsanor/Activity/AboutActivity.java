/*
 * Shows the about screen with the app's version name, a back button that closes it and a share
 * button that sends the inherited text-and-link message. Tappable labels open the service
 * agreement or privacy policy page in HelpActivity through its "url" extra, or the filing page in
 * an external view.
 */
package com.calsanor.calsanor.Activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.calsanor.calsanor.R;
import com.calsanor.calsanor.Util.AppUtil;
import com.calsanor.calsanor.Util.NativeBridge;

public class AboutActivity extends BaseActivity {

    public final void onBackClick(View v) {
        finish();
    }

    public final void onShareClick(View v) {
        shareText();
    }

    /**
     * Chooses the action by comparing the tapped view's displayed text with string resources, so v
     * must be a TextView and its label must equal one of these resources exactly. Any other text
     * does nothing.
     */
    public void onClickEvent(View v) {
        String text = String.valueOf(((TextView) v).getText());
        if (text.equals(getString(R.string.ServiceAgreementLink))) {
            Intent intent = new Intent();
            intent.setClass(this, HelpActivity.class);
            intent.putExtra("url", NativeBridge.getServiceAgreementUrl());
            startActivity(intent);
        } else if (text.equals(getString(R.string.PrivacyPolicyLink))) {
            Intent intent = new Intent();
            intent.setClass(this, HelpActivity.class);
            intent.putExtra("url", NativeBridge.getPrivacyPolicyUrl());
            startActivity(intent);
        } else if (text.equals(getString(R.string.app_filings))) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://beian.miit.gov.cn/")));
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        findViewById(R.id.bar_back_bt).setOnClickListener(v -> onBackClick(v));
        // Share goes straight to the inherited shareText rather than the share menu, so this
        // screen offers only the text message.
        findViewById(R.id.bar_help_share_bt).setOnClickListener(v -> onShareClick(v));
        ((TextView) findViewById(R.id.tv_appVersion)).setText(AppUtil.getVersionName(this));
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
}
