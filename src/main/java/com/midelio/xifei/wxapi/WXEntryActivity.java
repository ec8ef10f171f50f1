/*
 * Receives callbacks from the WeChat SDK. It creates and registers an API handle, stores it in the
 * shared Constants field and passes the launching intent to the SDK. It then closes at once. The
 * request and response callbacks take no action, and the enum lists the two share targets.
 */
package com.midelio.xifei.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * 微信分享结果回调页面
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    private static final String WX_APP_ID = "WX_APP_ID_PLACEHOLDER";

    /**
     * 分享到：微信好友、朋友圈
     */
    public enum SHARE_TYPE {
        /**
         * Maps to a chat with a friend.
         */
        Type_WXSceneSession,
        /**
         * Maps to the friends feed.
         */
        Type_WXSceneTimeline
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Constants.wx_api = WXAPIFactory.createWXAPI(this, WX_APP_ID, true);
        Constants.wx_api.registerApp(WX_APP_ID);
        // The callbacks below are invoked from handleIntent, which is why it runs before finish().
        Constants.wx_api.handleIntent(getIntent(), this);
        finish();
    }

    @Override
    public void onReq(BaseReq baseReq) {
    }

    @Override
    public void onResp(BaseResp baseResp) {
    }
}
