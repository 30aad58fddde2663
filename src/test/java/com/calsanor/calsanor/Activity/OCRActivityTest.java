package com.calsanor.calsanor.Activity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;

import androidx.exifinterface.media.ExifInterface;

import com.calsanor.calsanor.App;
import com.calsanor.calsanor.R;
import com.calsanor.calsanor.Util.AppUtil;
import com.calsanor.calsanor.Util.NativeBridge;
import com.calsanor.calsanor.Util.PreferenceUtil;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class OCRActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Every screen starts with a stale image already in App.ocrImage, so a test can tell whether
     * the screen replaced it, cleared it to "" or left it alone.
     */
    private OCRActivity start() {
        App.ocrImage = "data:image/png;base64,earlier";
        OCRActivity activity = Robolectric.setupActivity(OCRActivity.class);
        idle();
        return activity;
    }

    /**
     * Runs whatever the main looper has queued, including tasks delayed by up to 100 ms.
     */
    private static void idle() {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /**
     * Looks the view up by tag across the whole window, so it finds views outside the content
     * layout too.
     */
    private static void click(Activity activity, String tag) {
        activity.getWindow().getDecorView().findViewWithTag(tag).performClick();
        idle();
    }

    /** The user answers the permission request the screen made last, as Android delivers it. */
    private void answerPermission(Activity activity, boolean allow) {
        // Only the last request is answered, and the results array holds one entry, so this fits
        // only single-permission requests.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The grant is recorded before the answer arrives, so a check the screen makes while
        // handling it agrees with the answer.
        if (allow) {
            shadowOf(app).grantPermissions(request.requestedPermissions);
        }
        Intent answer = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS",
                        new int[]{allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        // Activity routes results sent under this "who" string to its permission callback, the
        // same path a real dialog's answer takes.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, answer);
        idle();
    }

    @Test
    public void withoutACameraItsStartFailsAndCaptureOnlySaysSo() throws Exception {
        OCRActivity activity = start();
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        answerPermission(activity, true);
        // The camera is bound off the main thread, so real sleeps alternate with looper runs; 100
        // rounds of 50 ms is about 5 s before the test gives up.
        for (int i = 0; i < 100 && activity.imageCapture == null; i++) {
            Thread.sleep(50);
            idle();
        }
        // Robolectric has no camera, so binding ends without one even though capture was set up.
        assertNull(activity.camera);
        click(activity, "Capture");
        for (int i = 0; i < 100 && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("拍照失败"));
        // A failed capture only shows the toast; the screen stays open.
        assertFalse(activity.isFinishing());
    }

    /** The gallery answers with a 640x320 picture, red on the left half and blue on the right. */
    private OCRActivity startWithAPickedPicture() throws Exception {
        OCRActivity activity = start();
        // Denying the camera first keeps the preview from starting, so the gallery path runs
        // alone.
        answerPermission(activity, false);
        click(activity, "Picture");
        assertEquals(Manifest.permission.READ_MEDIA_IMAGES, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        answerPermission(activity, true);
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());

        Bitmap picture = Bitmap.createBitmap(640, 320, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLUE);
        Paint red = new Paint();
        red.setColor(Color.RED);
        // Red covers x 0..319 and blue x 320..639; PNG is lossless, so the colours come back
        // exact.
        new Canvas(picture).drawRect(0, 0, 320, 320, red);
        File file = new File(app.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        idle();
        assertEquals(View.VISIBLE, activity.selPhotoImg.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.ocrPreviewView).getVisibility());
        return activity;
    }

    @Test
    public void aPickedPictureShowsAndCaptureReturnsItCroppedToTheOverlay() throws Exception {
        OCRActivity activity = startWithAPickedPicture();
        // Loaded at half size (320x160) it fits the 320x326 view unscaled, 83 px from its top; the
        // overlay's first rectangle (32,32.6)-(288,293.4), four fifths of the view each way, reaches
        // past the picture's top and bottom, so it is cut at them to (32,0)-(288,160) of it.
        assertEquals(32, activity.cropRect.left, 0.01);
        assertEquals(32.6, activity.cropRect.top, 0.01);
        assertEquals(288, activity.cropRect.right, 0.01);
        assertEquals(293.4, activity.cropRect.bottom, 0.01);
        click(activity, "Capture");
        assertTrue(activity.isFinishing());
        // Even a success reports RESULT_CANCELED; the image travels in App.ocrImage, not in the
        // result.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertTrue(App.ocrImage.startsWith("data:image/png;base64,"));
        Bitmap crop = AppUtil.decodeBase64Bitmap(App.ocrImage.substring(App.ocrImage.indexOf(',') + 1));
        assertEquals(256, crop.getWidth());
        assertEquals(160, crop.getHeight());
        assertEquals(Color.RED, crop.getPixel(0, 0));
        assertEquals(Color.RED, crop.getPixel(127, 159));
        // Red ends at x 160 of the half-size picture, which is 160 - 32 = 128 in the crop, so 127
        // is red and 128 is blue.
        assertEquals(Color.BLUE, crop.getPixel(128, 0));
    }

    @Test
    public void aCropDraggedOffThePictureIntoTheMarginCapturesNothing() throws Exception {
        OCRActivity activity = startWithAPickedPicture();
        // Its bottom corner pulled up to 93.4, then dragged up from its middle, the overlay's
        // rectangle lands at (32,0)-(288,60.8), above the picture.
        View overlay = activity.findViewById(R.id.ocrCropOverlay);
        overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 288, 293, 0));
        overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 288, 93, 0));
        overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 288, 93, 0));
        overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 160, 63, 0));
        overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 160, 13, 0));
        overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 160, 13, 0));
        assertEquals(0, activity.cropRect.top, 0.01);
        assertEquals(60.8, activity.cropRect.bottom, 0.01);
        click(activity, "Capture");
        assertFalse(activity.isFinishing());
        // A crop that misses the picture clears the stale image rather than keeping it.
        assertEquals("", App.ocrImage);
    }

    @Test
    public void aPortraitPhotoIsTurnedUprightAndCroppedAsThePreviewFilledTheView() throws Exception {
        OCRActivity activity = start();
        // The camera saves its 652x480 frame with the tag "turn 90 degrees": upright it is 480x652,
        // red on the left half and blue on the right. Filling the 320x326 preview at 2/3 size, its
        // middle 480x489 shows; the overlay's (32,32.6)-(288,293.4) is (48,48.9)-(432,440.1) of that.
        Bitmap frame = Bitmap.createBitmap(652, 480, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.RED);
        Paint blue = new Paint();
        blue.setColor(Color.BLUE);
        // Blue fills the top 240 rows; turned 90 degrees clockwise, the top becomes the right
        // half.
        new Canvas(frame).drawRect(0, 0, 652, 240, blue);
        File photo = new File(app.getFilesDir(), "ocr.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // JPEG is lossy, so the colour checks below use thresholds rather than exact values.
            frame.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        ExifInterface exif = new ExifInterface(photo.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        // The overlay is still at its starting place when the crop is taken.
        assertEquals(293.4, activity.cropRect.bottom, 0.01);
        // Called directly, because Robolectric has no camera to take the photo.
        activity.cropAndReturn(photo);
        assertTrue(activity.isFinishing());
        Bitmap crop = AppUtil.decodeBase64Bitmap(App.ocrImage.substring(App.ocrImage.indexOf(',') + 1));
        // The width is 432 - 48 = 384, and the height is 440.1 - 48.9 = 391.2, cut to 391.
        assertEquals(384, crop.getWidth());
        assertEquals(391, crop.getHeight());
        // Row 195 is mid-height, and x 10 and 373 keep clear of the edges and of the colour
        // boundary at x 192.
        assertTrue(Color.red(crop.getPixel(10, 195)) > 200 && Color.blue(crop.getPixel(10, 195)) < 50);
        assertTrue(Color.blue(crop.getPixel(373, 195)) > 200 && Color.red(crop.getPixel(373, 195)) < 50);
    }

    @Test
    public void theCropMapsFromTheOverlayToTheImagesPixels() {
        // Built without a lifecycle; the mapping uses only its arguments: the crop, the view's
        // width and height, then the image's width and height.
        OCRActivity activity = new OCRActivity();
        // A 2000x1000 image is shown at half size in a 1000x1000 view, 250 px from its top.
        activity.cropRect = new RectF(100, 300, 600, 600);
        assertEquals(new RectF(200, 100, 1200, 700), activity.mapCropToBitmap(activity.cropRect, 1000, 1000, 2000, 1000));
        // Past the image's edges the crop is cut at them.
        activity.cropRect = new RectF(0, 200, 1000, 800);
        assertEquals(new RectF(0, 0, 2000, 1000), activity.mapCropToBitmap(activity.cropRect, 1000, 1000, 2000, 1000));
        // A smaller image is not enlarged, only centred: 400x200 at (300,400).
        activity.cropRect = new RectF(350, 450, 550, 550);
        assertEquals(new RectF(50, 50, 250, 150), activity.mapCropToBitmap(activity.cropRect, 1000, 1000, 400, 200));
    }

    private MainCalcActivity signedInMain(String quota) throws Exception {
        StandInServer.start();
        // org.json reads unquoted keys and single quotes; quota is pasted before the closing
        // brace, so it is empty or starts with a comma.
        JSONObject user = new JSONObject("{id:'o1',unionid:'uo1',openid:'oo1',from:'wx',dev_tag:'d'" + quota + "}");
        StandInServer.instance.users.put("o1", new JSONObject(user.toString()));
        App.saveUserInfo(app, user);
        App.loginTime = "synced";
        PreferenceUtil.putBoolean(app, "sp_agree_policy", true);
        PreferenceUtil.putLong(app, "SP_version_code", AppUtil.getBuildNumber(app));
        MainCalcActivity main = Robolectric.setupActivity(MainCalcActivity.class);
        // Robolectric's WebView loads nothing, so the page-finished callback is run by hand.
        shadowOf(main.webView).getWebViewClient().onPageFinished(main.webView, NativeBridge.getBaseUrl());
        return main;
    }

    @Test
    public void cameraWithoutOcrQuotaOpensTheSubscriptionWithItsTip() throws Exception {
        MainCalcActivity main = signedInMain("");
        main.extraBtn.performClick();
        idle();
        assertEquals(SubscribeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(main.getString(R.string.recharge_tip), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Camera, then the OCR screen leaves the picture and result code 0: the page's last script, once
     * a new one starting with prefix has run.
     */
    private String recognise(MainCalcActivity main, Bitmap picture, String prefix) throws Exception {
        String before = shadowOf(main.webView).getLastEvaluatedJavascript();
        main.extraBtn.performClick();
        ShadowActivity.IntentForResult ocr = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(OCRActivity.class.getName(), ocr.intent.getComponent().getClassName());
        // Set before the result arrives, as the OCR screen leaves it.
        App.ocrImage = "data:image/png;base64," + AppUtil.bitmapToBase64(picture);
        shadowOf(main).receiveResult(ocr.intent, Activity.RESULT_CANCELED, null);
        // Both checks are needed: the earlier call may already have left an "l23(" script, which
        // would match the prefix before the new one runs.
        for (int i = 0; i < 200 && (shadowOf(main.webView).getLastEvaluatedJavascript().equals(before)
                || !shadowOf(main.webView).getLastEvaluatedJavascript().startsWith(prefix)); i++) {
            Thread.sleep(25);
            idle();
        }
        assertEquals(App.ocrImage, StandInServer.instance.lastRequest.get("/calc?channel=4").getString("img"));
        return shadowOf(main.webView).getLastEvaluatedJavascript();
    }

    @Test
    public void theReturnedImageIsReadAndCalculatedAndOneThatDoesNotCalculateComesBackToTheEditor() throws Exception {
        MainCalcActivity main = signedInMain(",ocr_consume:'5',ocr_end:'2099-01-01 00:00:00'");
        // The launcher's picked picture of 1+2 as the OCR screen's overlay crops it: 256x160.
        Bitmap picture = Bitmap.createBitmap(256, 160, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.WHITE);
        Paint paint = new Paint();
        paint.setTextSize(60);
        new Canvas(picture).drawText("1+2", 58, 100, paint);
        String shown = recognise(main, picture, "l6(");
        // Strips the "l6(" prefix and the closing parenthesis, leaving the JSON argument.
        JSONObject details = new JSONObject(shown.substring(3, shown.length() - 1));
        assertEquals(0, details.getInt("fail"));
        assertEquals("1+2", details.getJSONObject("data").getString("input"));
        assertEquals("=3", details.getJSONObject("data").getJSONArray("result").getJSONObject(0).getJSONArray("data").getString(1));

        // Read but not a calculation: back into the editor as read, for the user to mend.
        picture.eraseColor(Color.WHITE);
        new Canvas(picture).drawText("b+c", 58, 100, paint);
        assertEquals(String.format(NativeBridge.getLatexArrayScript(), "[\"b+c\"]"), recognise(main, picture, "l23("));

        picture.eraseColor(Color.WHITE);
        // A blank picture comes back as a single \square entry.
        assertEquals(String.format(NativeBridge.getLatexArrayScript(), "[\"\\\\square\"]"), recognise(main, picture, "l23("));
    }

    @Test
    public void backCancelsWithoutAnImageAndShareSharesTheLinkText() {
        OCRActivity activity = start();
        click(activity, "Share");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("https://"));
        click(activity, "Back");
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        // Back clears the stale image, so the caller sees no picture.
        assertEquals("", App.ocrImage);
    }
}
