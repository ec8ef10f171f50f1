/*
 * Saves login state and the app token in two private SharedPreferences files, "userinfo" and
 * "APPTOKEN", and loads them back. Both tokens are stored already shaped as query fragments, such
 * as "&access_token=abc", so callers can append them straight to a page URL. readFromPreAccount
 * fills the Account from getInstance(), and the clear methods empty the stored keys;
 * clearToPreAccount also clears that Account.
 */
package com.midelio.xifei.entity;

import android.content.Context;
import android.content.SharedPreferences;

public class UserInfo {

    /**
     * 保存本地信息
     * @param context
     * @param account
     */
    public static void saveToPreAccount(Context context,Account account){
        SharedPreferences accountShared = context.getSharedPreferences("userinfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = accountShared.edit();
        edit.putString("account",account.getMobile());
        //密码不保存到本地
        edit.remove("password");
        // A raw token abc is stored as "&access_token=abc" and written back in that form to the
        // passed account, so the in-memory copy matches what readFromPreAccount later loads.
        edit.putString("accessToken","&access_token" + "=" + account.getAccessToken());
        account.setAccessToken("&access_token" + "=" + account.getAccessToken());
        // commit() writes synchronously, so the values are on disk before this method returns.
        edit.commit();
    }

    /**
     * 获取缓存
     * @param context
     */
    public static void readFromPreAccount(Context context){
        SharedPreferences accountShared = context.getSharedPreferences("userinfo", Context.MODE_PRIVATE);
        // Missing keys read as the empty string rather than null.
        Account.getInstance().setMobile(accountShared.getString("account", ""));
        Account.getInstance().setPassword(accountShared.getString("password", ""));
        Account.getInstance().setAccessToken(accountShared.getString("accessToken",""));
    }
    /*清除缓存*/
    public static void clearToPreAccount(Context context){
        SharedPreferences accountShared = context.getSharedPreferences("userinfo",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = accountShared.edit();
        // Putting null removes the key, so later reads fall back to their empty-string defaults.
        editor.putString("account",null);
        editor.putString("password",null);
        editor.putString("accessToken",null);
        Account.getInstance().clear();
        editor.commit();
    }

    /**
     * 保存AppToken
     * @param context
     * @param appToken
     */
    public static void saveAppToken(Context context, AppToken appToken){
        SharedPreferences token = context.getSharedPreferences("APPTOKEN", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = token.edit();
        // Same prefix scheme as the access token: a token xyz is stored as "&app_token=xyz".
        edit.putString("apptoken", "&app_token" + "=" + appToken.getData().getApp_token());
        edit.commit();
    }

    /**
     * 读取AppToken
     * @param context
     * @return
     */
    public static AppToken readFromAppToken(Context context){
        SharedPreferences sp = context.getSharedPreferences("APPTOKEN", Context.MODE_PRIVATE);
        // Returns a new AppToken whose only filled field is the stored string, which is empty when
        // nothing was saved.
        AppToken appToken = new AppToken();
        AppToken.DataBean dataBean = new AppToken.DataBean();
        dataBean.setApp_token(sp.getString("apptoken",""));
        appToken.setData(dataBean);
        return appToken;
    }

    /**
     * 清除AppToken
     * @param context
     */
    public static void clearAppToken(Context context){
        SharedPreferences pr = context.getSharedPreferences("APPTOKEN", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pr.edit();
        edit.putString("apptoken",null);
        edit.commit();
    }
}
