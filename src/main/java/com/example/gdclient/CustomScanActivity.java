/*
 * Shows the camera preview on a full-screen surface and runs each preview frame through a ZXing
 * reader until one yields a barcode, then returns its text and finishes. The camera opens only
 * once both the surface and camera permission are present, so openCamera is tried from
 * surfaceCreated and from the permission answer, and the later of the two opens it. Result 3 is
 * set up front, so a finish without a code still returns 3, only without the extra.
 */
package com.example.gdclient;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.activity.ComponentActivity;
import androidx.core.app.ActivityCompat;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

// 扫码: 相机预览中识别到条码后以结果码3返回 extra "result"
public class CustomScanActivity extends ComponentActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    private SurfaceHolder holder;
    /**
     * Package-private so tests can reach the open camera; it is null while none is open, and
     * openCamera checks that so a second call does not open it again.
     */
    Camera camera;
    /**
     * Read once on open, and every frame is sized from it, which presumes the default preview
     * format where the first width*height bytes are luminance.
     */
    private Camera.Size previewSize;
    private final MultiFormatReader reader = new MultiFormatReader();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 未识别到条码时返回不带结果
        setResult(3);
        SurfaceView surfaceView = new SurfaceView(this);
        surfaceView.getHolder().addCallback(this);
        setContentView(surfaceView);
        if(ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty grant array, as from an interrupted request, counts as refusal and finishes
        // with result 3.
        if(grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openCamera();
        } else {
            finish();
        }
    }

    // 预览界面就绪后打开相机
    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        holder = surfaceHolder;
        openCamera();
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        holder = null;
        releaseCamera();
    }

    private void openCamera() {
        if(holder == null || camera != null
                || ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        try {
            camera = Camera.open();
            previewSize = camera.getParameters().getPreviewSize();
            camera.setPreviewDisplay(holder);
            // The callback is set before startPreview so the very first frame is already decoded.
            camera.setPreviewCallback(this);
            camera.startPreview();
        } catch(Exception e) {
            finish();
        }
    }

    private void releaseCamera() {
        if(camera != null) {
            // The callback is cleared first so no frame reaches onPreviewFrame after release.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    // 识别预览帧(NV21)中的条码
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Covers the whole frame; the source reads only the luminance plane, e.g. 307200 of a
        // 640x480 frame's 460800 bytes, and false keeps it unmirrored.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, previewSize.width, previewSize.height,
                0, 0, previewSize.width, previewSize.height, false);
        try {
            String text = reader.decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
            setResult(3, new Intent().putExtra("result", text));
            // Released before finish so later frames cannot decode again and overwrite the result.
            releaseCamera();
            finish();
        } catch(NotFoundException e) {
            // 本帧无条码, 等待下一帧
        }
    }
}
