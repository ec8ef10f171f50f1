/*
 * Single shared object for the logged-in user's mobile, password and access token. getInstance is
 * synchronized, so concurrent first calls still create only one instance. Every field starts as an
 * empty string, and clear() returns all three to that state.
 */
package com.midelio.xifei.entity;

/**
 * 当前登录账户（单例），未登录时各字段为空字符串
 */
public class Account {
    private static Account instance;

    /**
     * Empty rather than null by default, so callers can test isEmpty() before any login.
     */
    private String mobile = "";
    private String password = "";
    private String accessToken = "";

    private Account() {
    }

    public static synchronized Account getInstance() {
        if (instance == null) {
            instance = new Account();
        }
        return instance;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    /**
     * 退出登录时清除账户信息
     */
    public void clear() {
        mobile = "";
        password = "";
        accessToken = "";
    }
}
