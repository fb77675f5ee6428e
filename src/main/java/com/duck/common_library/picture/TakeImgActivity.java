/*
 * Launches the camera or the gallery picker straight away and copies the returned picture into a
 * new JPEG in the app's private files directory. It finishes with the file's path, or with
 * RESULT_CANCELED on a cancel, a wrong request code, missing data or any error.
 */
package com.duck.common_library.picture;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * 拍照（ways 含 camera）或从相册选图，图片存为本应用的文件，返回 path
 */
public class TakeImgActivity extends Activity {
    private static final int REQUEST_IMAGE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String ways = getIntent().getStringExtra("ways");
        Intent intent;
        // Any ways value containing "camera", for example "camera,album", opens capture; null or
        // anything else opens the gallery.
        if (ways != null && ways.contains("camera")) {
            intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        } else {
            intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        }
        startActivityForResult(intent, REQUEST_IMAGE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_IMAGE || resultCode != RESULT_OK || data == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        // Named IMG_<currentTimeMillis>.jpg, so successive picks get separate files.
        File file = new File(getFilesDir(), "IMG_" + System.currentTimeMillis() + ".jpg");
        try {
            // A gallery pick returns a content Uri whose bytes are copied unchanged. A capture
            // started without EXTRA_OUTPUT returns only a thumbnail Bitmap in the "data" extra,
            // which is re-encoded here at quality 100.
            if (data.getData() != null) {
                try (InputStream in = getContentResolver().openInputStream(data.getData())) {
                    Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            } else {
                Bitmap bitmap = (Bitmap) data.getExtras().get("data");
                try (OutputStream out = new FileOutputStream(file)) {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                }
            }
            setResult(RESULT_OK, new Intent().putExtra("path", file.getPath()));
        } catch (Exception e) {
            e.printStackTrace();
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
