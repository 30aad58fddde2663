/*
 * Implements the settings screen that shows the user's profile state and turns taps on its rows
 * and buttons into navigation, feedback mail, customer-service contact, sign-out or account
 * deletion. settingClick is a single handler that branches on the tapped view's id. refreshProfile
 * switches the name, avatar and the three account buttons to match App's login state. It runs on
 * every onResume and whenever an EventBus message with Msg_SignIn, Msg_SignOut or
 * Msg_DeleteAccount arrives. The activity subscribes in onCreate and unsubscribes in onDestroy.
 * Sign-out and deletion post those same messages, so this screen and any other subscriber refresh
 * from one event.
 */
package com.calsanor.calsanor.Activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.imageview.ShapeableImageView;
import com.mylhyl.circledialog.params.TextParams;
import com.calsanor.calsanor.App;
import com.calsanor.calsanor.R;
import com.calsanor.calsanor.Util.AppUtil;
import com.calsanor.calsanor.Util.NativeBridge;
import com.calsanor.calsanor.Util.PreferenceUtil;
import com.tencent.mm.opensdk.modelbiz.WXOpenCustomerServiceChat;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.File;

import dialog.MessageDialog;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;

import event.MessageEvent;

public class SettingsActivity extends BaseActivity {

    /**
     * The view fields are bound in onCreate, and refreshProfile dereferences them, so
     * refreshProfile must not run before onCreate has set them.
     */
    public ShapeableImageView   avatarView;
    public TextView nameText;
    public LinearLayout newVersionLayout;

    public Button signButton;
    public Button signOutButton;
    public Button deleteAccountButton;

    /**
     * Branches on the tapped view's id and does at most one action per tap; an id that matches no
     * branch does nothing.
     */
    public void settingClick(View view) {
        if (view.getId() == R.id.lyt_membership) {
            // The login screen opens only when the user is neither logged in nor VIP, so a VIP who
            // is not logged in still goes to the subscription screen.
            if (App.isLoggedIn() == false && App.isVip() == false) {
                Intent intent = new Intent();
                intent.setClass(getBaseContext(), LoginActivity.class);
                startActivity(intent);
            } else {
                Intent intent = new Intent();
                intent.setClass(getBaseContext(), SubscribeActivity.class);
                startActivity(intent);
            }
        }
        else if (view.getId() == R.id.lyt_widget) {

        }
        else if (view.getId() == R.id.lyt_knowledge) {
            Intent intent = new Intent();
            intent.setClass(SettingsActivity.this, HelpActivity.class);
            // The help screen gets its page URL from NativeBridge, a title string and share image
            // type 2.
            intent.putExtra("url", NativeBridge.getManualUrl());
            intent.putExtra("Title", getString(R.string.Mathformula));
            intent.putExtra("ShareImageType", 2);
            startActivity(intent);
        }
        else if (view.getId() == R.id.lyt_about) {
            Intent intent = new Intent();
            intent.setClass(SettingsActivity.this, AboutActivity.class);
            startActivity(intent);
        }
        else if (view.getId() == R.id.lyt_rate) {
            AppUtil.openAppStore(SettingsActivity.this, getPackageName());
        }
        else if (view.getId() == R.id.lyt_contact) {
            // The body has three CRLF-terminated lines: app name with version, then manufacturer,
            // model and device code, then the OS release, e.g. "Device: Google Pixel 7 panther"
            // and "OS: 14".
            String desc = getString(R.string.app_name) + " " + getString(R.string.version) + ": " + AppUtil.getVersionName(getBaseContext()) + '\r' + '\n' +
                    "Device: " + Build.MANUFACTURER + " " + Build.MODEL + " " + Build.DEVICE + '\r' + '\n' +
                    "OS: " + Build.VERSION.RELEASE + '\r' + '\n';
            AppUtil.sendFeedbackMail(SettingsActivity.this, "feedback@example.com", getString(R.string.Feedback), desc, getString(R.string.SelectMailClient));
        }
        else if (view.getId() == R.id.lyt_contact_service) {

            // A successful WeChat request returns early. A missing WeChat app, or any exception
            // while creating the API or sending, falls through to the image dialog below.
            try {
                final IWXAPI api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);
                if (api.isWXAppInstalled()) {
                    WXOpenCustomerServiceChat.Req req = new WXOpenCustomerServiceChat.Req();
                    req.corpId = "YOUR_WECOM_CORP_ID";
                    req.url = "https://work.weixin.qq.com/kfid/YOUR_KF_ID";
                    api.sendReq(req);
                    return;
                }
            } catch (Exception ignored) {
            }

            // WeChat is not available: show the customer service image in a dialog instead
            ImageView image = new ImageView(this);
            image.setImageResource(R.drawable.wxkf);

            LinearLayout layout = new LinearLayout(this);
            layout.setLayoutParams(
                    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            layout.setBackgroundColor(getResources().getColor(R.color.Dialog_background));
            layout.setGravity(Gravity.CENTER);
            layout.addView(image);

            // The builder is captured by the Close lambda, which passes it to dismissDialog so the
            // button can close its own dialog.
            MessageDialog.DialogBuilder dialog = new MessageDialog.DialogBuilder();
            dialog.setCancelable(true)
                    .setCanceledOnTouchOutside(true)
                    .setTitle(getString(R.string.WeChatCustomerService))
                    .configText(params -> applyWechatTipParams(params))
                    .setBodyView(layout, null)
                    .setPositive(getString(R.string.Close), (View v) -> {
                        dismissDialog(dialog, v);
                    })
                    .show(getSupportFragmentManager(), false);

        }
        else if (view.getId() == R.id.lyt_settings_back) {
            SettingsActivity.this.finish();
        }
        else if (view.getId() == R.id.sign_bt) {
            Intent intent = new Intent();
            intent.setClass(getBaseContext(), LoginActivity.class);
            startActivity(intent);
        }
        else if (view.getId() == R.id.signOut_bt) {
            // Sign-out clears the login and the cached avatar before posting Msg_SignOut. Its own
            // subscriber then calls refreshProfile, which shows the sign-in button again.
            App.logout(getBaseContext());

            PreferenceUtil.remove(getBaseContext(), "Login_Headimg");

            MessageEvent msg = new MessageEvent("Msg_SignOut");
            EventBus.getDefault().post(msg);
        }
        else if (view.getId() == R.id.cancel_bt) {

            // Deletion only happens through the Confirm button; Cancel and tapping outside just
            // close the dialog.
            MessageDialog.DialogBuilder dialog = new MessageDialog.DialogBuilder();
            dialog.setCancelable(true)
                    .setCanceledOnTouchOutside(true)
                    .setText(getString(R.string.DeleteAccountTips))
                    .configText(params -> applyDeleteTipParams(params))
                    .setPositive(getString(R.string.Confirm), (View v) -> {
                        deleteAccount(dialog, v);
                    })
                    .setNegative(getString(R.string.Cancel), (View v) -> {
                        cancelDialog(dialog, v);
                    })
                    .show(getSupportFragmentManager(), false);
        }
    }

    /**
     * Places the dialog text at the top, horizontally centred; applyWechatTipParams applies the
     * same gravity to the WeChat dialog.
     */
    public static void applyDeleteTipParams(TextParams params) {
        params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
    }

    public static void applyWechatTipParams(TextParams params) {
        params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
    }

    public static void dismissDialog(MessageDialog.DialogBuilder dialog, final View v) {
        dialog.dismiss(true);
    }

    public static void cancelDialog(MessageDialog.DialogBuilder dialog, final View v) {
        dialog.dismiss(true);
    }

    /**
     * Closes the dialog first and then logs out. It then drops the cached avatar and the seven SP_
     * preferences and deletes six files from the app's files directory. The Msg_DeleteAccount post
     * sits inside the try, so an exception while deleting files skips the event and the screen
     * only refreshes on the next onResume.
     */
    public final void deleteAccount(MessageDialog.DialogBuilder dialog, final View v) {
        dialog.dismiss(true);

        App.logout(getBaseContext());

        PreferenceUtil.remove(getBaseContext(), "Login_Headimg");

        PreferenceUtil.remove(getBaseContext(), "SP_font_size");
        PreferenceUtil.remove(getBaseContext(), "SP_font_color");
        PreferenceUtil.remove(getBaseContext(), "SP_transparent");
        PreferenceUtil.remove(getBaseContext(), "SP_backgroundColor");
        PreferenceUtil.remove(getBaseContext(), "SP_align");
        PreferenceUtil.remove(getBaseContext(), "SP_row_space");
        PreferenceUtil.remove(getBaseContext(), "SP_scale");

        try {
            // Each path is built as filesDir plus separator plus file name, and deletion is
            // attempted only when the file exists, so absent files are skipped silently.
            File file = new File(getBaseContext().getFilesDir() + File.separator + "mfsCalcStd.xml");
            if (file.exists()) {
                file.delete();
            }

            file = new File(getBaseContext().getFilesDir() + File.separator + "mfsCalcSci.xml");
            if (file.exists()) {
                file.delete();
            }

            file = new File(getBaseContext().getFilesDir() + File.separator + "mfsCalcM.xml");
            if (file.exists()) {
                file.delete();
            }

            file = new File(getBaseContext().getFilesDir() + File.separator + "mfsCalcAI.xml");
            if (file.exists()) {
                file.delete();
            }

            file = new File(getBaseContext().getFilesDir() + File.separator + "mfsHis.xml");
            if (file.exists()) {
                file.delete();
            }

            file = new File(getBaseContext().getFilesDir() + File.separator + "mathGeo.gfs");
            if (file.exists()) {
                file.delete();
            }

            MessageEvent msg = new MessageEvent("Msg_DeleteAccount");
            EventBus.getDefault().post(msg);
        } catch (Exception ignored) {
        }
    }

    /**
     * When logged in, shows displayName from App.userInfo; a missing key throws JSONException,
     * which leaves the previous text. It also shows the stored avatar and offers sign-out and
     * delete. When logged out, it shows the app name and the default avatar and offers only
     * sign-in.
     */
    public void refreshProfile() {
        if (App.isLoggedIn() == true) {
            try {
                nameText.setText(App.userInfo.getString("displayName"));
            } catch (JSONException ignored) {
            }


            // A null bitmap means no avatar was saved under "Login_Headimg", so the bundled
            // default image is used instead.
            Bitmap loginHeadImg = PreferenceUtil.getBitmap(getBaseContext(), "Login_Headimg");
            if (loginHeadImg != null) {
                avatarView.setImageBitmap(loginHeadImg);
            } else {
                Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.user_default);
                avatarView.setImageBitmap(bitmap);
            }

            signButton.setVisibility(View.GONE);
            signOutButton.setVisibility(View.VISIBLE);
            deleteAccountButton.setVisibility(View.VISIBLE);

        } else {
            nameText.setText(getString(R.string.app_name));

            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.user_default);
            avatarView.setImageBitmap(bitmap);

            signButton.setVisibility(View.VISIBLE);
            signOutButton.setVisibility(View.GONE);
            deleteAccountButton.setVisibility(View.GONE);
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fragment_me);

        avatarView = findViewById(R.id.user_imgV);

        nameText = findViewById(R.id.tv_user_name);
        newVersionLayout = findViewById(R.id.lyt_newversion);

        signButton = findViewById(R.id.sign_bt);
        signOutButton = findViewById(R.id.signOut_bt);
        deleteAccountButton = findViewById(R.id.cancel_bt);

        // The new-version row is decided once from App.hasUpdate at creation; onResume and the
        // event handler never re-evaluate it.
        if (App.hasUpdate == true) {
            newVersionLayout.setVisibility(View.VISIBLE);
        } else {
            newVersionLayout.setVisibility(View.GONE);
        }

        // Registration here is paired with unregister in onDestroy, so the subscriber does not
        // outlive the activity.
        EventBus.getDefault().register(this);
    }





    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

    }


    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            // The try keeps a failed unregister from throwing out of onDestroy.
            EventBus.getDefault().unregister(this);
        } catch (Exception ignored) {
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        try {
            // Refreshing on every resume picks up login changes made on other screens, such as
            // LoginActivity. An exception here, such as unbound views, is swallowed so resuming
            // never crashes.
            refreshProfile();
        } catch (Exception ignored) {
        }
    }

    /**
     * MAIN thread mode delivers the event on the UI thread, so refreshProfile may touch views even
     * when the event was posted from a background thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        if (event.getMessage().equals("Msg_SignIn") || event.getMessage().equals("Msg_SignOut")) {
            refreshProfile();
        } else if (event.getMessage().equals("Msg_DeleteAccount")) {
            refreshProfile();
        }
    }
}
