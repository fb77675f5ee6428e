/*
 * Queues one download with DownloadManager into the public Download directory and listens for
 * completion. The receiver skips other ids and unregisters itself on the first matching broadcast.
 * It then queries that download's status and passes it, with the downloaded file's Uri, to the
 * listener.
 */
package com.zendaria.dangjian.utils;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

/**
 * 系统 DownloadManager 下载到公共 Download 目录，结束后把下载状态和文件 Uri 交给监听
 */
public class FileDownloadUtils {
    private final Context context;
    private final DownloadManager downloadManager;
    /**
     * -1 means nothing is queued. Each download call overwrites it, so only the latest download is
     * tracked.
     */
    private long downloadId = -1;
    private FileDownLoadListener listener;

    public interface FileDownLoadListener {
        void onDownLoad(int status, Uri uri);
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) != downloadId) {
                return;
            }
            // Unregistered before reporting, so a repeated broadcast cannot report twice and a
            // later download can register again.
            context.unregisterReceiver(this);
            try (Cursor cursor = downloadManager.query(new DownloadManager.Query().setFilterById(downloadId))) {
                if (cursor.moveToFirst() && listener != null) {
                    int status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
                    // status is a DownloadManager STATUS_ constant such as STATUS_SUCCESSFUL or
                    // STATUS_FAILED. The Uri is null unless the download succeeded.
                    listener.onDownLoad(status, downloadManager.getUriForDownloadedFile(downloadId));
                }
            }
        }
    };

    public FileDownloadUtils(Context context) {
        this.context = context;
        downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    public void setFileDownLoadListener(FileDownLoadListener listener) {
        this.listener = listener;
    }

    public void download(String url, String name) {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name);
        downloadId = downloadManager.enqueue(request);
        // Registered after enqueue, so downloadId is already set when a broadcast is compared.
        context.registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }
}
