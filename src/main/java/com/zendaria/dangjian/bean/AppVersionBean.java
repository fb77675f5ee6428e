/*
 * Holds a version code and name; they are set through setters and there are no getters.
 */
package com.zendaria.dangjian.bean;

public class AppVersionBean {
    private int versionCode;
    private String versionName;

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }
}
