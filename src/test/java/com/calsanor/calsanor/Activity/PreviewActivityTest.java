/*
 * Robolectric tests for PreviewActivity, which puts copy, share, album save and the long-press
 * menus behind sign-in and membership. open() writes a JSON page into App.previewData and only
 * then builds the activity, so the account state has to be set first, either by member() or by
 * App.saveUserInfo. The @Before hook empties FileProvider's static cache so that each test's own
 * files folder is used. The helpers read the clipboard and take the real share intent out of the
 * chooser.
 */
package com.calsanor.calsanor.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.calsanor.calsanor.App;
import com.calsanor.calsanor.R;
import com.calsanor.calsanor.Util.AppUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PreviewActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /** As the main screen's lct does: the page's JSON in App.previewData, then the screen. */
    private static PreviewActivity open() throws Exception {
        // The 8 × 4 size comes back later, both in the resolution text and in the width of the PNG
        // decoded from the album.
        Bitmap image = Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888);
        // The latex array has an empty middle entry, and the tests expect "x^2\ny", so blank lines
        // are dropped when the entries are joined with newlines.
        App.previewData = new JSONObject().put("img", "data:image/png;base64," + AppUtil.bitmapToBase64(image))
                .put("width", 8).put("height", 4).put("latex", new JSONArray().put("x^2").put("").put("y")).toString();
        // setup() takes the activity through create, start and resume, so its views are bound when
        // the test first reads them.
        return Robolectric.buildActivity(PreviewActivity.class).setup().get();
    }

    private static void member() throws Exception {
        // Marks the account valid with a vip_end far in the future. The tests that save an account
        // without these fields get the unlock dialog instead.
        App.saveUserInfo(RuntimeEnvironment.getApplication(), new JSONObject().put("id", "u1").put("valid", true).put("vip_end", "2999-01-01"));
    }

    /** FileProvider keeps the files folder of the first test that shared; each test has its own. */
    @Before
    public void forgetFileProviderRoots() throws Exception {
        // getDeclaredField throws NoSuchFieldException if the library has no such private field,
        // and then every test fails during setup.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    private String clip() {
        ClipboardManager cm = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // Returns null when nothing has been copied. The non-member test depends on this with
        // assertNull.
        return cm.hasPrimaryClip() ? cm.getPrimaryClip().getItemAt(0).getText().toString() : null;
    }

    private static Intent chosen(PreviewActivity a, int id) {
        a.findViewById(id).performClick();
        // The click starts a chooser, and the share intent sits inside it as EXTRA_INTENT.
        // getNextStartedActivity consumes each started intent, so each call sees the next one.
        return Shadows.shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void memberSeesThePreviewAndCopiesSharesAndSaves() throws Exception {
        member();
        PreviewActivity a = open();
        // The expected text has two spaces before the size and uses the × sign, and both must
        // match exactly.
        assertEquals("Resolution  8 × 4", ((TextView) a.findViewById(R.id.resolutionTv)).getText().toString());
        assertEquals("x^2\ny", ((TextView) a.findViewById(R.id.latexTv)).getText().toString());
        assertEquals(8, a.previewBitmap.getWidth());

        a.findViewById(R.id.preview_copy_latex_bt).performClick();
        assertEquals("x^2\ny", clip());
        assertEquals("x^2\ny", chosen(a, R.id.preview_share_latex_bt).getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("image/*", chosen(a, R.id.preview_share_png_bt).getType());
        // The album's part: the inserted image's row takes the PNG.
        ByteArrayOutputStream album = new ByteArrayOutputStream();
        // Robolectric hands this stream to the activity when it opens an output stream on the
        // inserted row. The test depends on that row getting id 1.
        Shadows.shadowOf(a.getContentResolver()).registerOutputStream(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), album);
        a.findViewById(R.id.preview_save_album_bt).performClick();
        // The save and its toast run through the main looper, so idle() lets them finish before
        // the asserts.
        Shadows.shadowOf(a.getMainLooper()).idle();
        assertEquals(a.getString(R.string.SaveToAlbumTip), ShadowToast.getTextOfLatestToast());
        // A width of 8 in the decoded bytes shows that the whole preview bitmap was written as a
        // PNG.
        assertEquals(8, BitmapFactory.decodeByteArray(album.toByteArray(), 0, album.size()).getWidth());
    }

    @Test
    public void memberLongPressOpensTheMenu() throws Exception {
        member();
        PreviewActivity a = open();
        a.findViewById(R.id.latexTv).performLongClick();
        PopupWindow menu = Shadows.shadowOf(a.getApplication()).getLatestPopupWindow();
        ((View) SettingsActivityTest.findText(menu.getContentView(), a.getString(R.string.Copy)).getParent()).performClick();
        assertEquals("x^2\ny", clip());
        // Choosing an entry also closes the popup.
        assertFalse(menu.isShowing());

        a.findViewById(R.id.previewImgv).performLongClick();
        menu = Shadows.shadowOf(a.getApplication()).getLatestPopupWindow();
        ((View) SettingsActivityTest.findText(menu.getContentView(), a.getString(R.string.ShareTitle)).getParent()).performClick();
        Intent share = Shadows.shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The image share carries a stream URI, and the @Before cache reset keeps that URI under
        // this test's files folder.
        assertNotNull(share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void othersGetTheUnlockDialogLeadingToSettingsOrSubscription() throws Exception {
        // No account is saved, so this starts signed out.
        PreviewActivity a = open();
        a.findViewById(R.id.preview_copy_latex_bt).performClick();
        // The clipboard stays empty: the copy was blocked and the unlock dialog was shown instead.
        assertNull(clip());
        Dialog dialog = SettingsActivityTest.dialogOf(a);
        SettingsActivityTest.findText(dialog.getWindow().getDecorView(), a.getString(R.string.Unlock)).performClick();
        // When signed out, Unlock leads to SettingsActivity. Once signed in without membership
        // (below), Unlock leads to SubscribeActivity.
        assertEquals(SettingsActivity.class.getName(), Shadows.shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        App.saveUserInfo(app, new JSONObject().put("id", "u1"));
        // Lets pending main-thread work run before the next click.
        Shadows.shadowOf(a.getMainLooper()).idle();
        a.findViewById(R.id.preview_save_album_bt).performClick();
        dialog = SettingsActivityTest.dialogOf(a);
        SettingsActivityTest.findText(dialog.getWindow().getDecorView(), a.getString(R.string.Unlock)).performClick();
        assertEquals(SubscribeActivity.class.getName(), Shadows.shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        a.findViewById(R.id.latexTv).performLongClick();
        Shadows.shadowOf(a.getMainLooper()).idle();
        // A signed-in non-member who long-presses gets the payTips toast instead of the menu.
        assertEquals(a.getString(R.string.payTips), ShadowToast.getTextOfLatestToast());
    }
}
