/*
 * Share request fields with getters only. Nothing in the class sets them, so they stay null unless
 * filled from outside.
 */
package com.zendaria.dangjian.bean;

import java.util.List;

public class ShareDataBean {
    private String type;
    private String title;
    private String content;
    private String url;
    private List<String> image;

    public String getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getUrl() {
        return url;
    }

    public List<String> getImage() {
        return image;
    }
}
