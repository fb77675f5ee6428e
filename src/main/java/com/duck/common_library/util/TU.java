/*
 * Shows a short toast through the static application context, so callers need no Activity.
 */
package com.duck.common_library.util;

import android.widget.Toast;

import com.duck.common_library.BaseApplication;

public class TU {

    public static void t(String msg) {
        Toast.makeText(BaseApplication.context, msg, Toast.LENGTH_SHORT).show();
    }
}
