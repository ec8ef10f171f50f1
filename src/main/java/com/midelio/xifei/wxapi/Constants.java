/*
 * Holds one shared WeChat API handle, which each entry activity replaces with a new one in its
 * onCreate.
 */
package com.midelio.xifei.wxapi;

import com.tencent.mm.opensdk.openapi.IWXAPI;

public class Constants {
    /**
     * 微信 api，每个页面使用前先创建并注册
     */
    public static IWXAPI wx_api;
}
