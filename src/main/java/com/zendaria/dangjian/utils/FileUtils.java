/*
 * Reads a whole file into memory and returns it as one Base64 string without line breaks.
 */
package com.zendaria.dangjian.utils;

import android.util.Base64;

import java.io.File;
import java.nio.file.Files;

public class FileUtils {

    public static String encodeBase64File(String path) throws Exception {
        return Base64.encodeToString(Files.readAllBytes(new File(path).toPath()), Base64.NO_WRAP);
    }
}
