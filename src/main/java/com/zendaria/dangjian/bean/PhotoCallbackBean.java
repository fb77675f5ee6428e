/*
 * Outer holder for the nested PhotoMsg, which carries one data string.
 */
package com.zendaria.dangjian.bean;

public class PhotoCallbackBean {

    public static class PhotoMsg {
        private String data;

        public void setData(String data) {
            this.data = data;
        }
    }
}
