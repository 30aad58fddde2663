/*
 * Tests for SettingsActivity. It follows sign-in and sign-out through an EventBus message, sends
 * each row to its screen or intent, shows the customer-service dialog, and wipes account data
 * after a confirmed delete. The static helpers findText and dialogOf are shared with
 * PreviewActivityTest. Each test builds its own controller and destroys it at the end.
 */
package com.calsanor.calsanor.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calsanor.calsanor.App;
import com.calsanor.calsanor.R;
import com.calsanor.calsanor.Util.NativeBridge;
import com.calsanor.calsanor.Util.PreferenceUtil;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import dialog.MessageDialog;
import event.MessageEvent;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Depth-first search that returns the first TextView whose text equals the given string, or
     * null if there is none. contentEquals compares against the CharSequence directly, so styled
     * text also matches.
     */
    static View findText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return v;
        }
        // Because the instanceof check is in the loop condition, a leaf view never enters the
        // loop.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = findText(((ViewGroup) v).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The MessageDialog the activity shows, after its fragment transaction has run. */
    static Dialog dialogOf(androidx.fragment.app.FragmentActivity a) {
        Shadows.shadowOf(a.getMainLooper()).idle();
        // If no fragment is tagged "MessageDialog", findFragmentByTag returns null and getDialog
        // throws a NullPointerException.
        return ((MessageDialog) a.getSupportFragmentManager().findFragmentByTag("MessageDialog")).getDialog();
    }

    private Intent next(SettingsActivity a, int rowId) {
        a.findViewById(rowId).performClick();
        // Returns null if the click started no activity.
        return Shadows.shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void profileFollowsSignInAndSignOut() throws Exception {
        ActivityController<SettingsActivity> c = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity a = c.get();
        TextView name = a.findViewById(R.id.tv_user_name);
        // When signed out, the name field shows the app name.
        assertEquals(a.getString(R.string.app_name), name.getText().toString());
        assertEquals(View.VISIBLE, a.findViewById(R.id.sign_bt).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.signOut_bt).getVisibility());

        App.saveUserInfo(app, new JSONObject().put("id", "u1").put("displayName", "Ann"));
        PreferenceUtil.putBitmap(app, "Login_Headimg", Bitmap.createBitmap(5, 5, Bitmap.Config.ARGB_8888));
        // The asserts run right after post() with no looper idle, so the activity's handler
        // updates the views during this call.
        EventBus.getDefault().post(new MessageEvent("Msg_SignIn"));
        assertEquals("Ann", name.getText().toString());
        // The avatar is the 5 × 5 bitmap stored under "Login_Headimg".
        assertEquals(5, ((BitmapDrawable) ((ImageView) a.findViewById(R.id.user_imgV)).getDrawable()).getBitmap().getWidth());
        assertEquals(View.GONE, a.findViewById(R.id.sign_bt).getVisibility());
        // cancel_bt appears only when signed in; the delete-account test below opens its confirm
        // dialog through it.
        assertEquals(View.VISIBLE, a.findViewById(R.id.cancel_bt).getVisibility());

        // Signing out clears both the login and the stored avatar, and the signed-out views come
        // back.
        a.findViewById(R.id.signOut_bt).performClick();
        assertFalse(App.isLoggedIn());
        assertNull(PreferenceUtil.getBitmap(app, "Login_Headimg"));
        assertEquals(a.getString(R.string.app_name), name.getText().toString());
        assertEquals(View.VISIBLE, a.findViewById(R.id.sign_bt).getVisibility());
        c.destroy();
    }

    @Test
    public void rowsOpenTheirScreens() throws Exception {
        ActivityController<SettingsActivity> c = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity a = c.get();
        // When signed out, the membership row leads to LoginActivity. After the sign-in below, the
        // same row leads to SubscribeActivity.
        assertEquals(LoginActivity.class.getName(), next(a, R.id.lyt_membership).getComponent().getClassName());
        assertEquals(LoginActivity.class.getName(), next(a, R.id.sign_bt).getComponent().getClassName());
        Intent help = next(a, R.id.lyt_knowledge);
        assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
        // The help screen gets its page through the "url" extra and its heading through the
        // "Title" extra.
        assertEquals(NativeBridge.getManualUrl(), help.getStringExtra("url"));
        assertEquals(a.getString(R.string.Mathformula), help.getStringExtra("Title"));
        assertEquals(AboutActivity.class.getName(), next(a, R.id.lyt_about).getComponent().getClassName());
        // The rate row opens a market URI built from the package name.
        assertEquals("market://details?id=" + a.getPackageName(), next(a, R.id.lyt_rate).getDataString());
        // The contact row goes through a chooser, and the mail inside it has the app version in
        // its body.
        Intent mail = next(a, R.id.lyt_contact).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:feedback@example.com", mail.getDataString());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Version"));

        App.saveUserInfo(app, new JSONObject().put("id", "u1"));
        assertEquals(SubscribeActivity.class.getName(), next(a, R.id.lyt_membership).getComponent().getClassName());
        a.findViewById(R.id.lyt_settings_back).performClick();
        assertTrue(a.isFinishing());
        c.destroy();
    }

    @Test
    public void customerServiceWithoutWeChatShowsTheQrDialog() {
        ActivityController<SettingsActivity> c = Robolectric.buildActivity(SettingsActivity.class).setup();
        // The test name describes the case where WeChat is not installed, and there the row opens
        // a MessageDialog with a QR code.
        c.get().findViewById(R.id.lyt_contact_service).performClick();
        Dialog dialog = dialogOf(c.get());
        assertTrue(dialog.isShowing());
        View root = dialog.getWindow().getDecorView();
        assertNotNull(findText(root, c.get().getString(R.string.WeChatCustomerService)));
        findText(root, c.get().getString(R.string.Close)).performClick();
        // Dismissing goes through the main looper, so idle() comes before the isShowing check.
        Shadows.shadowOf(c.get().getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        c.destroy();
    }

    @Test
    public void deleteAccountAfterConfirmClearsAccountPrefsAndFiles() throws Exception {
        // Sets up a signed-in account, a stored font size, and two files in the files folder.
        App.saveUserInfo(app, new JSONObject().put("id", "u1").put("displayName", "Ann"));
        PreferenceUtil.putInt(app, "SP_font_size", 30);
        File calc = new File(app.getFilesDir(), "mfsCalcStd.xml");
        File widget = new File(app.getFilesDir(), "widget.xml");
        assertTrue(calc.createNewFile() && widget.createNewFile());
        ActivityController<SettingsActivity> c = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity a = c.get();
        a.findViewById(R.id.cancel_bt).performClick();
        Dialog dialog = dialogOf(a);
        // The confirm dialog alone does nothing; the account only goes after Confirm is clicked.
        assertTrue(App.isLoggedIn());
        findText(dialog.getWindow().getDecorView(), a.getString(R.string.Confirm)).performClick();
        assertFalse(App.isLoggedIn());
        // Getting back the default 16 means the font-size key was removed and not merely changed.
        assertEquals(16, PreferenceUtil.getInt(app, "SP_font_size", 16));
        // Only mfsCalcStd.xml is deleted; widget.xml stays.
        assertFalse(calc.exists());
        assertTrue(widget.exists());
        assertEquals(a.getString(R.string.app_name), ((TextView) a.findViewById(R.id.tv_user_name)).getText().toString());
        c.destroy();
    }
}
