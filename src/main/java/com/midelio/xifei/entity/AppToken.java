/*
 * Holds a reply shaped as data.app_token. IndexActivity checks this value for emptiness before
 * asking for a new token, and LoginActivity appends it to the login URL.
 */
package com.midelio.xifei.entity;

public class AppToken {

    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public void setData(DataBean data) {
        this.data = data;
    }

    public static class DataBean {
        private String app_token;

        public String getApp_token() {
            return app_token;
        }

        public void setApp_token(String app_token) {
            this.app_token = app_token;
        }
    }
}
