/*
 * Runs a capture screen that returns a cropped image. onCreate clears App.ocrImage, routes the
 * crop overlay's rectangle into cropRect and, once camera permission is held, binds a back-camera
 * preview and still capture to the activity lifecycle. Taps reach onClickButton by view tag, and
 * "Capture" goes to takePhoto. That method either crops the gallery bitmap shown in selPhotoImg,
 * or saves a photo to the files directory and crops it in cropAndReturn. Both paths map the
 * overlay rectangle into bitmap pixels with mapCropToBitmap, release the camera and end in
 * finishWithResult; after a gallery pick, later captures take the gallery branch.
 */
package com.calsanor.calsanor.Activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.exifinterface.media.ExifInterface;

import com.google.common.util.concurrent.ListenableFuture;
import com.calsanor.calsanor.App;
import com.calsanor.calsanor.R;
import com.calsanor.calsanor.View.CropOverlay;
import com.calsanor.calsanor.Util.AppUtil;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutorService;

/**
 * Screen that takes a camera photo or a gallery image, crops it to the rectangle drawn on the
 * overlay, and hands the crop back as a PNG data URI in App.ocrImage.
 */
public class OCRActivity extends BaseActivity {
    /**
     * Checked as a group by hasCameraPermission; every entry must be granted before onCreate or
     * the permission callback calls startCamera.
     */
    public static final String[] REQUIRED_PERMISSIONS = new String[]{Manifest.permission.CAMERA};

    /**
     * Set by bindCamera; releaseCamera unbinds the provider only while this is non-null, then
     * clears it.
     */
    public Camera camera;
    public Preview preview;
    /**
     * Null until bindCamera succeeds; takePhoto turns into a no-op while it is null.
     */
    public ImageCapture imageCapture;
    /**
     * Shut down and cleared by releaseCamera when it is set.
     */
    public ExecutorService cameraExecutor;
    /**
     * Blocks a second capture while takePicture is pending; reset on each early return of
     * takePhoto and in both save callbacks.
     */
    public boolean capturing = false;

    /**
     * Made visible only after a gallery bitmap loads; takePhoto reads its visibility to choose
     * between the gallery crop and a camera capture.
     */
    public ImageView selPhotoImg;

    /**
     * Overlay rectangle in view pixels, as last reported by the CropOverlay listener; null until
     * one is drawn, and both crop paths return with no result while it is null.
     */
    public RectF cropRect = null;

    /**
     * Gallery image as decoded in onActivityResult; the gallery crop path cuts from it.
     */
    public Bitmap pickedBitmap = null;

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ocr);

        // Clear any earlier result first, so a caller reading App.ocrImage after a cancel does
        // not get the previous crop.
        App.ocrImage = "";  //  删除ocr结果

        selPhotoImg = findViewById(R.id.selPhotoImg);

        CropOverlay ocrOverlay = findViewById(R.id.ocrCropOverlay);
        // Each rectangle the overlay reports replaces cropRect, so a capture always uses the
        // latest drawn area.
        ocrOverlay.setCropListener(rect -> setCropRect(rect));

        // 检查并请求相机权限
        if (!hasCameraPermission()) {
            // Request code 10 is matched in onRequestPermissionsResult, which starts the camera if
            // the grant now holds.
            ActivityCompat.requestPermissions(this, REQUIRED_PERMISSIONS, 10);
        } else {
            // 已有权限，直接启动相机
            startCamera();
        }
    }

    public final void setCropRect(RectF rect) {
        cropRect = rect;
    }

    /**
     * Returns false at the first listed permission that is not granted, and true only when all
     * are.
     */
    public boolean hasCameraPermission() {
        for (String permission : REQUIRED_PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(this, permission) !=
                    PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * The provider future completes asynchronously; its listener runs bindCamera on the main
     * executor, so view lookups and lifecycle binding happen on the main thread.
     */
    public void startCamera() {
        PreviewView previewView = findViewById(R.id.ocrPreviewView);
        previewView.setBackgroundColor(Color.TRANSPARENT);

        final ListenableFuture<ProcessCameraProvider> cameraProviderFuture =
                ProcessCameraProvider.getInstance(this);

        cameraProviderFuture.addListener(() -> bindCamera(cameraProviderFuture),
                ContextCompat.getMainExecutor(this));
    }

    /**
     * Runs only after the future has completed, so get() returns at once. It builds preview and
     * capture use cases for the back lens and unbinds any earlier use cases, so only this set
     * stays bound to the lifecycle. Any failure, such as having no back camera, leaves
     * imageCapture or camera unset and shows the toast.
     */
    public final void bindCamera(ListenableFuture<ProcessCameraProvider> cameraProviderFuture) {
        try {
            ProcessCameraProvider cameraProvider = cameraProviderFuture.get();

            // 选择后置摄像头
            CameraSelector cameraSelector = new CameraSelector.Builder()
                    .requireLensFacing(CameraSelector.LENS_FACING_BACK)
                    .build();

            // 创建拍照用例
            imageCapture = new ImageCapture.Builder()
                    .setTargetRotation(getWindowManager().getDefaultDisplay().getRotation())
                    .build();

            // 创建预览用例
            preview = new Preview.Builder().build();
            // The preview renders into the same PreviewView whose size cropAndReturn later uses to
            // map the crop.
            preview.setSurfaceProvider(((PreviewView) findViewById(R.id.ocrPreviewView)).getSurfaceProvider());

            // 解绑之前的用例
            cameraProvider.unbindAll();
            camera = cameraProvider.bindToLifecycle(
                    this, cameraSelector, preview, imageCapture);
        } catch (Exception e) {
            // Without a camera the preview stays blank, so the user is told why.
            Toast.makeText(this, "相机启动失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    public void takePhoto() {
        if (capturing) return;
        capturing = true;

        // 已选择相册图片时直接裁剪该图片
        if (selPhotoImg.getVisibility() == View.VISIBLE) {
            // The gallery branch completes synchronously, so the guard is released before any of
            // its early returns.
            capturing = false;
            if (cropRect == null) return;
            if (pickedBitmap == null) return;

            // The overlay coordinates refer to selPhotoImg's frame; mapCropToBitmap undoes the
            // centred fit of pickedBitmap inside that frame.
            int viewWidth = selPhotoImg.getWidth();
            int viewHeight = selPhotoImg.getHeight();
            RectF bitmapCropRect = mapCropToBitmap(cropRect, viewWidth, viewHeight,
                    pickedBitmap.getWidth(), pickedBitmap.getHeight());
            // A crop drawn wholly over the margin beside the image holds none of it.
            if ((int) bitmapCropRect.width() <= 0 || (int) bitmapCropRect.height() <= 0) return;
            Bitmap croppedBitmap = Bitmap.createBitmap(pickedBitmap, (int) bitmapCropRect.left, (int) bitmapCropRect.top,
                    (int) bitmapCropRect.width(), (int) bitmapCropRect.height());
            // Both branches release the camera before finishing, so no use case stays bound after
            // a result.
            releaseCamera();
            String content = AppUtil.bitmapToBase64(croppedBitmap);
            finishWithResult("data:image/png;base64," + content);
        } else {
            // bindCamera has not run yet or has failed; the tap is ignored.
            if (imageCapture == null) {
                capturing = false;
                return;
            }

            // A fixed file name is used, so each capture replaces the previous file, which is
            // deleted first.
            File photoFile = new File(
                    getFilesDir() + File.separator + "ocr.png");
            if (photoFile.exists())
                photoFile.delete();

            // 设置输出选项
            ImageCapture.OutputFileOptions outputOptions =
                    new ImageCapture.OutputFileOptions.Builder(photoFile).build();

            // 拍照并保存
            imageCapture.takePicture(outputOptions,
                    ContextCompat.getMainExecutor(this),
                    new ImageCapture.OnImageSavedCallback() {
                        @Override
                        public void onImageSaved(ImageCapture.OutputFileResults output) {
                            // This runs on the main executor, so cropAndReturn can read view sizes
                            // directly.
                            capturing = false;
                            cropAndReturn(photoFile);
                        }


                        @Override
                        public void onError(ImageCaptureException exception) {
                            capturing = false;
                            runOnUiThread(() -> {
                                Toast.makeText(OCRActivity.this,
                                        "拍照失败: " + exception.getMessage(),
                                        Toast.LENGTH_SHORT).show();
                            });
                        }
                    });
        }
    }

    /**
     * Models the bitmap as drawn centred in a preview-sized frame: at 1:1 when it fits both ways,
     * otherwise scaled down uniformly to fit, and never scaled up. The crop is clipped to the
     * drawn area, then shifted and divided into bitmap pixels. Example: a 2000×1000 bitmap in a
     * 1000×1000 frame gets scale 0.5 and is drawn 1000×500 at offsetY 250; a crop
     * (100,200)-(600,400) clips its top to 250 and maps to (200,0)-(1200,300). A crop lying wholly
     * outside the drawn area comes out with zero or negative width or height.
     */
    public RectF mapCropToBitmap(RectF cropRect, int previewWidth, int previewHeight,
                                 int bitmapWidth, int bitmapHeight) {
        float scaleX, scaleY;
        float offsetX, offsetY;
        float scaledWidth, scaledHeight;
        if (bitmapWidth <= previewWidth && bitmapHeight <= previewHeight) {
            scaleX = scaleY = 1.0f;
            scaledWidth = bitmapWidth;
            scaledHeight = bitmapHeight;
            offsetX = (previewWidth - bitmapWidth) / 2.0f;
            offsetY = (previewHeight - bitmapHeight) / 2.0f;
        } else {
            float scale = Math.min(previewWidth / (float) bitmapWidth, previewHeight / (float) bitmapHeight);
            scaleX = scaleY = scale;
            scaledWidth = bitmapWidth * scale;
            scaledHeight = bitmapHeight * scale;
            offsetX = (previewWidth - scaledWidth) / 2.0f;
            offsetY = (previewHeight - scaledHeight) / 2.0f;
        }

        // 计算裁剪框与位图重叠的部分 (在屏幕坐标系中)
        float left = cropRect.left;
        float top = cropRect.top;
        float right = cropRect.right;
        float bottom = cropRect.bottom;

        // 确保裁剪框在位图显示区域内
        left = Math.max(left, offsetX);
        top = Math.max(top, offsetY);
        right = Math.min(right, offsetX + scaledWidth);
        bottom = Math.min(bottom, offsetY + scaledHeight);

        // 将屏幕坐标转换为位图坐标
        left = (left - offsetX) / scaleX;
        top = (top - offsetY) / scaleY;
        right = (right - offsetX) / scaleX;
        bottom = (bottom - offsetY) / scaleY;

        return new RectF(left, top, left + (right - left), top + (bottom - top));
    }

    /**
     * Loads the saved photo, turns it upright by its EXIF tag and cuts it centrally to the view's
     * aspect, so its pixels line up with the preview before cropRect is mapped. Returns with no
     * result when no rectangle has been drawn.
     */
    public void cropAndReturn(File photoFile) {
        if (cropRect == null) return;
        // 获取预览画面的尺寸
        PreviewView previewView = findViewById(R.id.ocrPreviewView);
        int previewWidth = previewView.getWidth();
        int previewHeight = previewView.getHeight();

        // 加载拍摄的图片
        String filePath = photoFile.getAbsolutePath();
        Bitmap originalBitmap = BitmapFactory.decodeFile(filePath);
        // The photo is turned upright as its orientation tag says, then cut to the part the
        // preview showed: the preview fills its view, centred, so what lies beyond the view's
        // shape was not seen.
        Matrix matrix = new Matrix();
        try {
            // If the EXIF read throws, the matrix stays identity and the photo is used as stored.
            matrix.postRotate(new ExifInterface(filePath).getRotationDegrees());
        } catch (IOException e) {
        }
        originalBitmap = Bitmap.createBitmap(originalBitmap, 0, 0, originalBitmap.getWidth(), originalBitmap.getHeight(), matrix, true);
        // fill is the scale at which the photo covers the view. Example: a 3000×4000 photo in a
        // 1080×1920 view gives fill max(0.36, 0.48) = 0.48, so the shown part is min(3000, 2250) ×
        // min(4000, 4000) = 2250×4000, cut from x offset 375.
        float fill = Math.max(previewWidth / (float) originalBitmap.getWidth(), previewHeight / (float) originalBitmap.getHeight());
        int shownWidth = Math.min(originalBitmap.getWidth(), Math.round(previewWidth / fill));
        int shownHeight = Math.min(originalBitmap.getHeight(), Math.round(previewHeight / fill));
        originalBitmap = Bitmap.createBitmap(originalBitmap, (originalBitmap.getWidth() - shownWidth) / 2,
                (originalBitmap.getHeight() - shownHeight) / 2, shownWidth, shownHeight);

        // 拍摄的图片可能已经被CameraX处理过，尺寸可能与预览不同
        int bitmapWidth = originalBitmap.getWidth();
        // After the centre cut, a photo larger than the view has the view's aspect. For the
        // example above, 2250×4000 in 1080×1920 gives scale 0.48 with both offsets 0, so the
        // mapping only divides by 0.48.
        int bitmapHeight = originalBitmap.getHeight();

        // 将裁剪框坐标转换到位图坐标系
        RectF bitmapCropRect = mapCropToBitmap(
                cropRect, previewWidth, previewHeight, bitmapWidth, bitmapHeight
        );

        // 裁剪位图
        Bitmap croppedBitmap = Bitmap.createBitmap(
                originalBitmap,
                (int) bitmapCropRect.left,
                (int) bitmapCropRect.top,
                (int) bitmapCropRect.width(),
                (int) bitmapCropRect.height()
        );

        // 释放摄像头资源
        releaseCamera();

        String content = AppUtil.bitmapToBase64(croppedBitmap);
        finishWithResult("data:image/png;base64," + content);
    }


    /**
     * The result code is the same one the Back button sets, so only the content of App.ocrImage,
     * which onCreate cleared, tells a finished crop from a cancel.
     */
    public void finishWithResult(String res) {
        // The result travels through the static App.ocrImage, not through the result intent.
        // Callers must read it from there.
        App.ocrImage = res;

        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Links openGallery's request to the check in onActivityResult.
     */
    private static final int REQUEST_CODE_GALLERY = 12000;

    public void openGallery() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        startActivityForResult(intent, REQUEST_CODE_GALLERY);
    }

    /**
     * The picked image is decoded by AppUtil.loadBitmap with the preview's width and height. Only
     * when that yields a bitmap is the camera released and the preview hidden; otherwise the live
     * camera stays in use.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_GALLERY && resultCode == RESULT_OK && data != null) {
            // 获取选中的图片URI
            Uri selectedImageUri = data.getData();
            if (selectedImageUri != null) {
                PreviewView previewView = findViewById(R.id.ocrPreviewView);
                pickedBitmap = AppUtil.loadBitmap(getBaseContext(), selectedImageUri,
                        previewView.getWidth(), previewView.getHeight());
                if (pickedBitmap != null) {
                    selPhotoImg.setImageBitmap(pickedBitmap);
                    releaseCamera();
                    selPhotoImg.setVisibility(View.VISIBLE);
                    previewView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Used for storage requests; onRequestPermissionsResult opens the gallery when the first
     * result is a grant.
     */
    private static final int REQUEST_CODE_PICTURE = 11000;

    /**
     * Android 13 and later gate image reads on READ_MEDIA_IMAGES, while older releases use
     * READ_EXTERNAL_STORAGE.
     */
    public boolean hasStoragePermission() {
        // 根据 Android 版本检查权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) { // Android 13+
            return ContextCompat.checkSelfPermission(this,
                    Manifest.permission.READ_MEDIA_IMAGES)
                    == PackageManager.PERMISSION_GRANTED;
        } else { // Android 12-
            return ContextCompat.checkSelfPermission(this,
                    Manifest.permission.READ_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED;
        }
    }

    public void requestStoragePermission() {
        // 根据 Android 版本请求权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_MEDIA_IMAGES},
                    REQUEST_CODE_PICTURE);
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    REQUEST_CODE_PICTURE);
        }
    }

    /**
     * Each resource is released only if set and is then cleared, so a second call does nothing. It
     * runs on both crop paths and after a gallery pick.
     */
    public void releaseCamera() {
        // 释放摄像头资源
        if (camera != null) {
            try {
                ProcessCameraProvider cameraProvider =
                        ProcessCameraProvider.getInstance(this).get();
                cameraProvider.unbindAll();
                camera = null;
            } catch (Exception e) {
                // 忽略异常
            }
        }

        if (preview != null) {
            preview.setSurfaceProvider(null);
            preview = null;
        }

        if (cameraExecutor != null) {
            cameraExecutor.shutdown();
            cameraExecutor = null;
        }
    }

    /**
     * The camera grant is rechecked through hasCameraPermission rather than grantResults; the
     * storage grant reads only the first entry, since a single permission was requested.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 10) { // 相机权限请求码
            if (hasCameraPermission()) {
                startCamera();
            } else {
                // 权限被拒绝
                Toast.makeText(this, "未授予相机权限，应用将无法正常工作", Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == REQUEST_CODE_PICTURE) { // 存储权限请求码
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openGallery();
            } else {
                Toast.makeText(this, "需要授予读取相册权限才能选择照片", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Buttons are told apart by their tag string; unknown tags are ignored. "Picture" requests
     * storage permission when it is missing, and the grant callback then opens the gallery.
     */
    public void onClickButton(View v) {
        switch (v.getTag().toString()) {
            case "Back":
                setResult(RESULT_CANCELED);
                finish();
                break;
            case "Share":
                shareText();
                break;
            case "Capture":
                takePhoto();
                break;
            case "Picture":
                if (hasStoragePermission()) {
                    openGallery();
                } else {
                    requestStoragePermission();
                }
                break;
            default:
                break;
        }
    }


    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
}
