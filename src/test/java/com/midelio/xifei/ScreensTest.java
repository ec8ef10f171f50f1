/*
 * Tests the WeChat pay screen, the TBS screen and the WeChat entry callback. The pay screen
 * fetches a prepay for an order, and its button either sends a PayReq built from it or sends
 * nothing when no prepay arrived.
 */
package com.midelio.xifei;

import android.content.Intent;
import android.view.ViewGroup;

import com.midelio.xifei.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.modelpay.PayReq;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ScreensTest extends ShopTestSupport {

    @Test
    public void doWeiXinFetchesAPrepayForOrder43AndItsButtonSendsIt() throws Exception {
        DoWeiXinActivity pay = start(DoWeiXinActivity.class, new Intent());
        // The button is pressed only after the prepay reply has been stored.
        waitFor(() -> pay.weiXinPay != null);
        recordWeChat();
        pay.findViewById(R.id.weixin_bt).performClick();
        PayReq req = (PayReq) sentToWeChat.get(0);
        assertEquals(pay.weiXinPay.getPrepay_id(), req.prepayId);
        assertEquals(pay.weiXinPay.getNonce_str(), req.nonceStr);
        // The sign is 32 characters long, the length of an MD5 digest in hex.
        assertEquals(32, req.sign.length());
    }

    @Test
    public void doWeiXinsButtonSendsNothingWithoutAPrepay() {
        System.setProperty("https.proxyPort", "1"); // nothing listens there: the prepay request fails
        // Without a prepay, the button sends nothing to WeChat.
        DoWeiXinActivity pay = start(DoWeiXinActivity.class, new Intent());
        recordWeChat();
        pay.findViewById(R.id.weixin_bt).performClick();
        assertTrue(sentToWeChat.isEmpty());
    }

    @Test
    public void tbsShowsItsLayoutAndTheShareCallbackFinishes() {
        TBSActivity tbs = start(TBSActivity.class, new Intent());
        ViewGroup content = tbs.findViewById(android.R.id.content);
        assertEquals(1, content.getChildCount());

        start(DoWeiXinActivity.class, new Intent());
        // The WeChat entry callback finishes as soon as it starts.
        assertTrue(start(WXEntryActivity.class, new Intent()).isFinishing());
    }
}
