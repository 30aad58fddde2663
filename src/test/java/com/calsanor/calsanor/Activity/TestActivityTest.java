/*
 * Checks that the activity previews the widget's saved capture, and that its screen button writes
 * a snapshot into the media store's image collection and then shows the save tip as a toast.
 */
package com.calsanor.calsanor.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import com.calsanor.calsanor.CalcAppWidgetTest;
import com.calsanor.calsanor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
public class TestActivityTest {
    @Test
    public void itPreviewsTheWidgetsCaptureAndSavesASnapshotToTheAlbum() throws Exception {
        // Two captures, oldest first, with pos 1. Pos counts back from the newest, so the oldest
        // one, mode 1 with rad false, shows as 2/2 Sci Deg.
        CalcAppWidgetTest.saveCaptures(RuntimeEnvironment.getApplication(), 1, new Object[][]{{1, false}, {2, true}});
        TestActivity activity = Robolectric.setupActivity(TestActivity.class);
        assertEquals("2/2 Sci Deg", ((TextView) activity.findViewById(R.id.appwidget_pos_tv)).getText() + " "
                + ((TextView) activity.findViewById(R.id.appwidget_calc_mode_tv)).getText() + " "
                + ((TextView) activity.findViewById(R.id.appwidget_rad_tv)).getText());
        // With a capture to show, the add button stays hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.widget_add_bt).getVisibility());
        ByteArrayOutputStream album = new ByteArrayOutputStream();
        // Robolectric numbers the first insert row 1; the album image is caught there.
        shadowOf(activity.getContentResolver()).registerOutputStream(Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1"), album);
        activity.findViewById(R.id.widget_screen_bt).performClick();
        // Runs the work the click posted to the main thread before the stream is read.
        ShadowLooper.idleMainLooper();
        assertTrue(album.size() > 0);
        assertEquals(activity.getString(R.string.SaveToAlbumTip), ShadowToast.getTextOfLatestToast());
    }
}
