/*
 * Holds a file name and suffix, set through setters only.
 */
package com.zendaria.dangjian.bean;

public class CashFilesBean {
    private String name;
    private String suffix;

    public void setName(String name) {
        this.name = name;
    }

    public void setSuffix(String suffix) {
        this.suffix = suffix;
    }
}
