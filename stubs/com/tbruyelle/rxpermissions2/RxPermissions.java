/*
 * Stand-in for RxPermissions (com.tbruyelle.rxpermissions2), which no registry reached here serves:
 * request gives true when every permission is granted; otherwise it asks for the missing ones and gives false.
 */
package com.tbruyelle.rxpermissions2;

import android.app.Activity;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.Observable;

public class RxPermissions {
    private static final int REQUEST_CODE = 42;
    private final Activity activity;

    public RxPermissions(Activity activity) {
        this.activity = activity;
    }

    public Observable<Boolean> request(String... permissions) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            return Observable.just(true);
        }
        // Emits false at once without waiting for the user's answer, while RxPermissions emits
        // only after the user decides.
        activity.requestPermissions(missing.toArray(new String[0]), REQUEST_CODE);
        return Observable.just(false);
    }
}
