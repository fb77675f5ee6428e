/*
 * Maps content Uris to files under the public Download directory. getUriForFile makes a file's
 * path relative to that directory the Uri path; openFile and getType append the path back onto it.
 * query, insert, delete and update do nothing.
 */
package com.zendaria.dangjian.utils;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * 以 content Uri 把公共 Download 目录中的文件只读地交给其他应用
 */
public class FileDownLoadProvider extends ContentProvider {

    private static File downloads() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    }

    public static Uri getUriForFile(Context context, String authority, File file) {
        // Requires the file to lie inside Download. For .../Download/docs/a b.pdf the relative
        // part is docs/a b.pdf, which is encoded as docs/a%20b.pdf with the slash kept.
        String relative = file.getAbsolutePath().substring(downloads().getAbsolutePath().length() + 1);
        return new Uri.Builder().scheme("content").authority(authority).appendEncodedPath(Uri.encode(relative, "/")).build();
    }

    private static File fileOf(Uri uri) {
        // getPath returns the decoded path with its leading slash, such as /docs/a b.pdf, which
        // File joins under Download.
        return new File(downloads(), uri.getPath());
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Opened read-only whatever mode the caller asks for.
        return ParcelFileDescriptor.open(fileOf(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        String name = fileOf(uri).getName();
        // Takes the text after the last dot; with no dot, lastIndexOf gives -1 and the whole name
        // is looked up, which usually falls back to octet-stream.
        String suffix = name.substring(name.lastIndexOf('.') + 1);
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(suffix);
        return type != null ? type : "application/octet-stream";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
