/*
 * Returns the photo rotation angle that MainActivity.readPictureDegree computes for the path.
 */
package com.zendaria.dangjian.utils;

import com.zendaria.dangjian.ui.MainActivity;

public class PictureUtil {

    /**
     * 照片的旋转角度（EXIF）
     */
    public static int getRotateAngleForPhoto(String path) {
        return MainActivity.readPictureDegree(path);
    }
}
