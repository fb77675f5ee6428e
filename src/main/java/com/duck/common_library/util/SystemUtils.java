/*
 * Reads this app's version name and code through the static context, so BaseApplication.onCreate
 * must have run first.
 */
package com.duck.common_library.util;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.duck.common_library.BaseApplication;

public class SystemUtils {

    public static String getVersionName() {
        return packageInfo().versionName;
    }

    public static int getVersionCode() {
        return packageInfo().versionCode;
    }

    private static PackageInfo packageInfo() {
        try {
            return BaseApplication.context.getPackageManager().getPackageInfo(BaseApplication.context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package should always be found; if not, the checked exception is
            // rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }
}
