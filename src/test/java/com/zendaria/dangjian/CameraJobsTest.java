/*
 * Drives the loadPicture and loadScan bridge jobs end to end. Each test sends a job as the page
 * would, builds the activity that job starts for a result, and feeds it what a camera, a gallery
 * or a preview frame would give. It then hands that result back to the main activity and reads
 * what reached the page. setUp must run start() before grant(CAMERA). Request codes 101 and 102
 * tie each started activity to its job.
 */
package com.zendaria.dangjian;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import com.duck.common_library.picture.TakeImgActivity;
import com.duck.common_library.qr.QRCodeAcitivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CameraJobsTest extends AppHarness {

    @Before
    public void setUp() {
        start();
        grant(Manifest.permission.CAMERA);
    }

    /** loadPicture with this way; the camera app or the gallery that TakeImgActivity opens answers fromDevice. */
    private JSONObject loadPicture(String way, String deviceAction, Intent fromDevice) throws Exception {
        // send gives the callback id; the answer to the page is read under that same id once the
        // result has come back.
        String callbackId = send("loadPicture", way);
        ShadowActivity.IntentForResult take = shadowOf(activity).getNextStartedActivityForResult();
        // 101 is the request code the picture job starts TakeImgActivity with, so a wrong code
        // means some other job answered.
        assertEquals(101, take.requestCode);
        TakeImgActivity takeImg = Robolectric.buildActivity(TakeImgActivity.class, take.intent).setup().get();
        ShadowActivity.IntentForResult device = shadowOf(takeImg).getNextStartedActivityForResult();
        assertEquals(deviceAction, device.intent.getAction());
        // TakeImgActivity is answered as the camera or gallery would answer it; it must finish at
        // once, and its result intent carries the saved file's path.
        shadowOf(takeImg).receiveResult(device.intent, Activity.RESULT_OK, fromDevice);
        assertTrue(takeImg.isFinishing());
        Intent result = shadowOf(takeImg).getResultIntent();
        // The job answers only after TakeImgActivity's result code and intent are passed on to the
        // main activity, so this step must come before answer(callbackId).
        shadowOf(activity).receiveResult(take.intent, shadowOf(takeImg).getResultCode(), result);
        JSONObject answer = new JSONObject(answer(callbackId));
        assertEquals("1", answer.getString("ret_code"));
        // The page must get exactly the bytes of the file at the returned path, Base64-encoded in
        // ret_msg.data, and ret_code "1" marks success.
        byte[] picture = Files.readAllBytes(new File(result.getStringExtra("path")).toPath());
        assertTrue(picture.length > 0);
        assertArrayEquals(picture, Base64.decode(answer.getJSONObject("ret_msg").getString("data"), Base64.DEFAULT));
        return answer;
    }

    @Test
    public void loadPictureSendsAPhotoFromTheCamera() throws Exception {
        // An 8x6 bitmap in the data extra is the thumbnail form that ACTION_IMAGE_CAPTURE returns
        // when no output Uri is given.
        Bitmap photo = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
        loadPicture("camera", MediaStore.ACTION_IMAGE_CAPTURE, new Intent().putExtra("data", photo));

        // Second round for the same job: RESULT_OK with a null intent, passed straight to the main
        // activity, must answer ret_code "0".
        String callbackId = send("loadPicture", "camera");
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        assertEquals("0", new JSONObject(answer(callbackId)).getString("ret_code"));
    }

    @Test
    public void loadPictureSendsThePictureChosenInTheGallery() throws Exception {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, "holiday.jpg");
        // The row inserted in the shadow MediaStore is what the gallery picks, and the gallery
        // answers with that row's content Uri.
        Uri picked = app().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        try (OutputStream out = app().getContentResolver().openOutputStream(picked)) {
            // A short non-empty body gives the byte comparison in loadPicture something to match.
            out.write(new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2, 3});
        }
        loadPicture("album", Intent.ACTION_PICK, new Intent().setData(picked));
    }

    @Test
    public void loadScanSendsTheTextOfTheFirstFrameThatHoldsACode() throws Exception {
        String callbackId = send("loadScan", "");
        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(102, scan.requestCode);
        QRCodeAcitivity scanner = Robolectric.buildActivity(QRCodeAcitivity.class, scan.intent).setup().get();
        // The scanner's Camera is read from its private field camera, so the test can drive the
        // preview callback that the scanner set on it.
        Camera camera = ReflectionHelpers.getField(scanner, "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        // A YUV 4:2:0 frame is width*height luma bytes plus half that again for chroma; for
        // example, 640x480 gives 307200 + 153600 = 460800 bytes.
        byte[] frame = new byte[size.width * size.height * 3 / 2];

        // An all-white frame holds no code, so the scanner must keep running.
        Arrays.fill(frame, (byte) 255);
        shadowOf(camera).invokePreviewCallback(frame);
        assertFalse(scanner.isFinishing());

        String text = "https://example.org/x?a=1&b=2";
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.width, size.height);
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                // Only the luma plane, the first width*height bytes, is drawn, with dark modules
                // as 0 and light ones as 255; the chroma part stays 255 from the fill.
                frame[y * size.width + x] = code.get(x, y) ? 0 : (byte) 255;
            }
        }
        shadowOf(camera).invokePreviewCallback(frame);
        // The first frame that holds a readable code ends the scanner.
        assertTrue(scanner.isFinishing());
        shadowOf(activity).receiveResult(scan.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        // The decoded text comes back as {"qrCode": text}, with its slashes, ? and & unescaped.
        assertEquals("{\"qrCode\":\"" + text + "\"}", answer(callbackId));
    }
}
