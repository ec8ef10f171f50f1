/*
 * Holds a version-info reply from the server: a top-level code and a nested data object with its
 * own code, an info text and a url.
 */
package com.midelio.xifei.bean;

/**
 * 服务器返回的版本信息
 */
public class VersionInfo {

    private int code;
    private DataBean data;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public DataBean getData() {
        return data;
    }

    public void setData(DataBean data) {
        this.data = data;
    }

    /**
     * Nested data object: its own code, separate from the outer one, plus the info text and url
     * strings.
     */
    public static class DataBean {
        private int code;
        private String info;
        private String url;

        public int getCode() {
            return code;
        }

        public void setCode(int code) {
            this.code = code;
        }

        public String getInfo() {
            return info;
        }

        public void setInfo(String info) {
            this.info = info;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }
    }
}
