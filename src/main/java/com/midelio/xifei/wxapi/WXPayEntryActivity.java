/*
 * Receives payment results from the WeChat SDK. It creates and registers an API handle, stores it
 * in the shared Constants field and passes the launching intent to the SDK. It then closes. A
 * PaySuccess event is posted only for a successful pay response, so listeners can refresh.
 */
package com.midelio.xifei.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.midelio.xifei.eventbus.Event;
import com.midelio.xifei.eventbus.EventBusFactory;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * 微信支付结果回调页面，支付成功时通知详情页刷新
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    private static final String WX_APP_ID = "WX_APP_ID_PLACEHOLDER";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Constants.wx_api = WXAPIFactory.createWXAPI(this, WX_APP_ID, true);
        Constants.wx_api.registerApp(WX_APP_ID);
        Constants.wx_api.handleIntent(getIntent(), this);
        finish();
    }

    @Override
    public void onReq(BaseReq baseReq) {
    }

    @Override
    public void onResp(BaseResp baseResp) {
        // Both conditions must hold. Cancelled or failed payments, and responses of any other
        // type, post nothing.
        if (baseResp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX && baseResp.errCode == BaseResp.ErrCode.ERR_OK) {
            EventBusFactory.getBus().post(new Event.PaySuccess());
        }
    }
}
