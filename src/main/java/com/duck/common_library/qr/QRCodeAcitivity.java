/*
 * Shows a full-screen camera preview and tries to decode a QR code from every preview frame with
 * ZXing. The first success finishes the screen with the text. The camera is opened in onResume and
 * released in onPause, and surfaceCreated attaches the preview once the SurfaceView's surface
 * exists.
 */
package com.duck.common_library.qr;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;

/**
 * 二维码扫描：相机预览，逐帧解码，扫到后返回 QRCode
 */
@SuppressWarnings("deprecation")
public class QRCodeAcitivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    /**
     * One reader is reused for all frames; the reset in finally keeps state from one attempt out
     * of the next.
     */
    private final QRCodeReader reader = new QRCodeReader();
    private SurfaceView surfaceView;
    private Camera camera;
    private Camera.Size size;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        surfaceView = new SurfaceView(this);
        setContentView(surfaceView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        camera = Camera.open();
        // The frame size is read once here, and onPreviewFrame assumes every frame has these
        // dimensions.
        size = camera.getParameters().getPreviewSize();
        camera.setPreviewCallback(this);
        // surfaceCreated calls into camera, so the callback is added only after Camera.open has
        // run.
        surfaceView.getHolder().addCallback(this);
    }

    @Override
    protected void onPause() {
        surfaceView.getHolder().removeCallback(this);
        camera.setPreviewCallback(null);
        camera.stopPreview();
        camera.release();
        camera = null;
        super.onPause();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Reads only the luminance plane, the first width*height bytes of the default NV21 frame
        // (1280x720 gives 921600 bytes), over the whole frame with no crop or mirroring.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
                0, 0, size.width, size.height, false);
        try {
            String text = reader.decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
            setResult(RESULT_OK, new Intent().putExtra("QRCode", text));
            finish();
        } catch (ReaderException e) {
            //这一帧没有二维码，继续扫描
        } finally {
            reader.reset();
        }
    }
}
