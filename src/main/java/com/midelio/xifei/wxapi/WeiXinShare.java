/*
 * Sends a bitmap to WeChat as an image message with a small JPEG thumbnail, posting it to the
 * timeline or to a chat through the shared API object in Constants.wx_api.
 */
package com.midelio.xifei.wxapi;

import android.graphics.Bitmap;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;

import java.io.ByteArrayOutputStream;

/**
 * 分享图片到微信
 */
public class WeiXinShare {

    private static final int THUMB_SIZE = 150;

    public void shareImage(Bitmap bitmap, WXEntryActivity.SHARE_TYPE shareType) {
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = new WXImageObject(bitmap);
        //缩略图
        Bitmap thumb = Bitmap.createScaledBitmap(bitmap, THUMB_SIZE, THUMB_SIZE * bitmap.getHeight() / bitmap.getWidth(), true);
        // The thumbnail above is 150 pixels wide and keeps the aspect ratio: a 600×900 bitmap
        // gives 150 × 900 / 600 = 225 pixels high. It is then compressed as a JPEG at quality 80
        // into this buffer for thumbData.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        thumb.compress(Bitmap.CompressFormat.JPEG, 80, out);
        msg.thumbData = out.toByteArray();

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The transaction tag is "img" plus the current milliseconds, so two shares sent in
        // different milliseconds carry different tags.
        req.transaction = "img" + System.currentTimeMillis();
        req.message = msg;
        // Only Type_WXSceneTimeline goes to the timeline; any other share type, including null,
        // goes to a chat session.
        req.scene = shareType == WXEntryActivity.SHARE_TYPE.Type_WXSceneTimeline
                ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
        Constants.wx_api.sendReq(req);
    }
}
