/*
 * Checks the file jobs through the bridge. fileChooser reads a picked file into Base64 along with
 * its name, and the WebView's own file inputs get the picked Uri. fileDownLoad and downLoadNewApp
 * hand work to DownloadManager and react when the completion broadcast arrives. cacheFiles lists
 * and opens files in the public Downloads folder. setUp grants storage permissions, registers a
 * picker activity for ACTION_GET_CONTENT and makes sure Downloads exists before tests write there.
 * endDownload plays the download service, so each download test first enqueues through a job and
 * then ends that request with a chosen status.
 */
package com.zendaria.dangjian;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.ValueCallback;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class FileJobsTest extends AppHarness {
    /**
     * This is the public Downloads folder: the download jobs must save here, and cacheFiles reads
     * from here.
     */
    private File downloads;

    @Before
    public void setUp() throws Exception {
        start();
        grant(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ComponentName picker = new ComponentName("com.example.files", "com.example.files.Picker");
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(picker);
        IntentFilter filter = new IntentFilter(Intent.ACTION_GET_CONTENT);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_OPENABLE);
        filter.addDataType("*/*");
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(picker, filter);
        downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // The folder may not exist yet in shadow external storage, and Files.write fails when the
        // parent folder is missing.
        downloads.mkdirs();
    }

    /**
     * Writes the text as UTF-8, creating or truncating the file, and returns it.
     */
    private File write(File folder, String name, String text) throws Exception {
        File file = new File(folder, name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    @Test
    public void fileChooserSendsThePickedFilesBytesAndName() throws Exception {
        String callbackId = send("fileChooser", "");
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(103, picker.requestCode);
        assertEquals("*/*", picker.intent.getType());

        // a picker that answers with a file Uri, and one that answers with a MediaStore Uri
        Uri fileUri = Uri.fromFile(write(activity.getCacheDir(), "notes.txt", "first file"));
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, "report.pdf");
        // Only a display name is inserted, so MediaStore picks the stored name; the check below
        // therefore lets any text sit between report and .pdf.
        Uri mediaUri = app().getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
        try (OutputStream out = app().getContentResolver().openOutputStream(mediaUri)) {
            out.write("second file".getBytes(StandardCharsets.UTF_8));
        }
        // The one started picker intent and callback id are reused three times, and each result
        // produces a fresh answer on that callback.
        JSONObject first = pick(picker, callbackId, fileUri);
        assertEquals("notes.txt", first.getString("name"));
        assertEquals("first file", decoded(first));
        JSONObject second = pick(picker, callbackId, mediaUri);
        assertTrue(second.getString("name").matches("report.*\\.pdf"));
        assertEquals("second file", decoded(second));
        // a MediaStore Uri whose row is gone: nothing to send
        JSONObject gone = pick(picker, callbackId, ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, 999));
        // A row that is gone still answers code "0" (pick asserts that); only the empty name and
        // data show that nothing was read.
        assertEquals("", gone.getString("name"));
        assertEquals("", gone.getString("data"));
    }

    /** The picker answers with this Uri; gives what went back to the page. */
    private JSONObject pick(ShadowActivity.IntentForResult picker, String callbackId, Uri picked) throws Exception {
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picked));
        JSONObject answer = new JSONObject(answer(callbackId));
        // Every pick must answer code "0", whatever the Uri led to.
        assertEquals("0", answer.getString("code"));
        return answer;
    }

    /**
     * Turns the Base64 data back into UTF-8 text for comparison.
     */
    private static String decoded(JSONObject answer) throws Exception {
        return new String(Base64.decode(answer.getString("data"), Base64.DEFAULT), StandardCharsets.UTF_8);
    }

    @Test
    public void thePagesFileInputGetsThePickedUriOrNullWhenCancelled() {
        // A one-element array lets the lambda store what the page's callback received; null there
        // means the chooser was cancelled.
        Uri[][] received = new Uri[1][];
        ValueCallback<Uri[]> callback = uris -> received[0] = uris;
        // The app's WebChromeClient is called directly, as WebView does for an <input type=file>;
        // passing null FileChooserParams leaves the app to build its own chooser intent.
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, callback, null);
        idle();
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        Uri picked = Uri.parse("content://com.example.files/doc/7");
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        // RESULT_OK with data must hand exactly that Uri, wrapped in a one-element array, to the
        // callback.
        assertArrayEquals(new Uri[]{picked}, received[0]);

        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, callback, null);
        idle();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        // Cancelling must call back with null instead of leaving the callback unanswered; WebView
        // opens no further chooser while one is still unanswered.
        assertNull(received[0]);

        // an older WebView's single-file input
        Uri[] single = new Uri[1];
        // The single-file form takes a ValueCallback<Uri> and must get the Uri itself rather than
        // an array.
        shadowOf(webView).getWebChromeClient().openFileChooser(uri -> single[0] = uri, "", "");
        idle();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(picked, single[0]);
    }

    /** The system download service ends the last enqueued download with this status. */
    private DownloadManager.Request endDownload(int status) {
        ShadowDownloadManager manager = shadowOf(app().getSystemService(DownloadManager.class));
        // Request ids are taken as 0-based in enqueue order, so the last one is count - 1; for
        // example, the third download a test enqueues has id 2.
        long id = manager.getRequestCount() - 1;
        DownloadManager.Request request = manager.getRequest(id);
        // The status is set before the broadcast, so a DownloadManager query for this id already
        // shows it when the completion is handled.
        shadowOf(request).setStatus(status);
        // This is the broadcast that marks any download's end; EXTRA_DOWNLOAD_ID says which
        // request ended.
        app().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        idle();
        return request;
    }

    @Test
    public void fileDownLoadSavesIntoDownloadsAndTellsThePageHowItEnded() throws Exception {
        // The request must fetch fileUrl into Downloads under fileName.
        String callbackId = send("fileDownLoad", "{\"fileUrl\":\"https://example.org/a.pdf\",\"fileName\":\"a.pdf\"}");
        DownloadManager.Request request = endDownload(DownloadManager.STATUS_SUCCESSFUL);
        assertEquals("https://example.org/a.pdf", shadowOf(request).getUri().toString());
        assertEquals(new File(downloads, "a.pdf").getPath(), shadowOf(request).getDestination().getPath());
        // Success answers code 1 and failure answers code 0, each on the callback id that its own
        // send returned.
        assertEquals("{\"msg\":\"下载成功\",\"code\":1}", answer(callbackId));

        callbackId = send("fileDownLoad", "{\"fileUrl\":\"https://example.org/b.pdf\",\"fileName\":\"b.pdf\"}");
        endDownload(DownloadManager.STATUS_FAILED);
        assertEquals("{\"msg\":\"下载失败\",\"code\":0}", answer(callbackId));

        // A paused download is checked only by its toast, which is why this callback id is not
        // kept.
        send("fileDownLoad", "{\"fileUrl\":\"https://example.org/c.pdf\",\"fileName\":\"c.pdf\"}");
        endDownload(DownloadManager.STATUS_PAUSED);
        assertEquals("下载已暂停请前下拉状态栏查看", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downLoadNewAppInstallsTheDownloadedApkOrSaysItFailed() {
        // Without downLoadUrl nothing is enqueued.
        send("downLoadNewApp", "{}");
        assertEquals(0, shadowOf(app().getSystemService(DownloadManager.class)).getRequestCount());

        send("downLoadNewApp", "{\"downLoadUrl\":\"https://example.org/new.apk\"}");
        DownloadManager.Request request = endDownload(DownloadManager.STATUS_SUCCESSFUL);
        // The apk is saved in Downloads under the literal name 1.0.
        assertEquals(new File(downloads, "1.0").getPath(), shadowOf(request).getDestination().getPath());
        Intent install = nextStarted();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content", install.getData().getScheme());

        send("downLoadNewApp", "{\"downLoadUrl\":\"https://example.org/new.apk\"}");
        endDownload(DownloadManager.STATUS_FAILED);
        assertEquals("下载失败", ShadowToast.getTextOfLatestToast());
        // A failed download must start no installer.
        assertNull(nextStarted());
    }

    @Test
    public void cacheFilesListsTheDownloadedFilesAndOpensOneThroughTheProvider() throws Exception {
        write(downloads, "a.txt", "hello");
        write(downloads, "b.pdf", "pdf");
        new File(downloads, "folder").mkdir();
        // Type "1" lists plain files only: the folder is left out, giving two entries in no fixed
        // order.
        JSONArray files = call("cacheFiles", "{\"type\":\"1\"}").getJSONArray("data");
        assertEquals(2, files.length());
        for (int i = 0; i < files.length(); i++) {
            JSONObject file = files.getJSONObject(i);
            String name = file.getString("name");
            assertTrue(name, name.equals("a.txt") || name.equals("b.pdf"));
            // The suffix is the text after the dot, so a.txt gives txt; substring(2) works only
            // because both test names have a one-letter stem.
            assertEquals(name.substring(2), file.getString("suffix"));
        }

        // Type "3" opens the named file.
        send("cacheFiles", "{\"type\":\"3\",\"name\":\"a.txt\"}");
        Intent open = nextStarted();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("content://com.zendaria.dangjian.provider/a.txt", open.getDataString());
        // The read grant lets the viewing app open a Uri that belongs to this app's provider.
        assertTrue((open.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Reading through the ContentResolver proves that the provider maps the Uri back to the
        // file in Downloads.
        try (Scanner scanner = new Scanner(app().getContentResolver().openInputStream(open.getData()))) {
            assertEquals("hello", scanner.nextLine());
        }

        // A name that climbs out of Downloads with ../ must open nothing, even though the target
        // file exists one level up.
        write(downloads.getParentFile(), "x", "outside");
        send("cacheFiles", "{\"type\":\"3\",\"name\":\"../x\"}");
        assertNull(nextStarted());
    }
}
