package com.midelio.xifei;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.provider.MediaStore;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.midelio.xifei.util.SignUtil;
import com.midelio.xifei.wxapi.Constants;
import com.midelio.xifei.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.smtt.sdk.WebView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Tests the share card, WeChat pay, the pay callback and saving a QR image. They use native
 * graphics so that bitmaps can be drawn and read. Page scripts trigger the share, pay and save
 * paths on DetailsActivity. The share card is read back from the shown dialog, its QR code is
 * decoded with ZXing, and requests sent to WeChat are checked after recordWeChat. Signs are
 * checked against SignUtil and a direct MD5 of the expected string.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareAndPayTest extends ShopTestSupport {

    /**
     * Waits until the dialog is a ShareView and is actually showing, because the script call opens
     * it asynchronously.
     */
    private ShareView share(String link) throws Exception {
        DetailsActivity details = startDetails(link);
        js(details.findViewById(R.id.webview), "androidNativeShare");
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof ShareView && ShadowDialog.getLatestDialog().isShowing());
        return (ShareView) ShadowDialog.getLatestDialog();
    }

    /**
     * Copies the bitmap's pixels into ZXing's RGB source and reads it as a QR code; ZXing throws
     * when it finds no code.
     */
    private static String decode(Bitmap qr) throws Exception {
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
    }

    /** Waits until the shop has answered a prepay for this order id. */
    private void waitForPrepay(String orderId) throws Exception {
        // Each take waits up to 10 seconds, so the loop ends only when the server stays quiet that
        // long.
        for (RecordedRequest request; (request = shop.takeRequest(10, TimeUnit.SECONDS)) != null; ) {
            // Reading a clone leaves the recorded body unconsumed.
            if (request.getRequestLine().contains("wevhatAppPay") && request.getBody().clone().readUtf8().equals("order_id=" + orderId)) {
                // The pause lets the reply come back on a network thread, and idling then runs its
                // main-thread handling.
                Thread.sleep(300);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        fail("no prepay over https for order " + orderId);
    }

    @Test
    public void theShareCardShowsTheProductWithAQrCodeOfTheRecommenderAndSharesItsSnapshot() throws Exception {
        login("13800000000", "tea123456");
        ShareView card = share(PRODUCT_42);
        waitFor(() -> card.tvTitle.getText().length() > 0);
        assertEquals("西湖龙井", card.tvTitle.getText().toString());
        assertEquals("￥128.00", card.tvPrice.getText().toString());
        Bitmap qr = ((BitmapDrawable) card.ivQrCode.getDrawable()).getBitmap();
        // The decoded link carries the logged-in customer as recommend_customer_id.
        assertEquals("http://www.shop.example/?route=product/product&product_id=42&recommend_customer_id=7", decode(qr));

        recordWeChat();
        // The friends-circle icon shares to the timeline scene, sends an image with a non-empty
        // thumbnail and closes the card.
        card.ivWechatFriends.performClick();
        SendMessageToWX.Req req = (SendMessageToWX.Req) sentToWeChat.get(0);
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
        assertTrue(req.message.mediaObject instanceof WXImageObject);
        assertTrue(req.message.thumbData.length > 0);
        assertFalse(card.isShowing());
    }

    @Test
    public void anUnknownProductOrNoLoginLeavesTheCardEmpty() throws Exception {
        ShareView card = share(SHOP + "index.php?route=product/product&product_id=99");
        // There is no event to wait for here, so the test sleeps a second and then checks that
        // both fields are still empty.
        Thread.sleep(1000);
        ShadowLooper.idleMainLooper();
        assertEquals("", card.tvTitle.getText().toString());
        assertEquals("", card.qrUrl);
    }

    @Test
    public void getProductIdKeepsTheLastProductSegment() {
        ShareView card = new ShareView(startDetails(PRODUCT_42));
        // The last "product_id=" segment wins: "…&product_id=1&product_id=2" gives "product_id=2",
        // and a URL without one keeps the earlier value.
        card.getProductId("http://x/?route=a&product_id=42&b=1");
        assertEquals("product_id=42", card.productId);
        card.getProductId("http://x/?route=a&product_id=1&product_id=2");
        assertEquals("product_id=2", card.productId);
        card.getProductId("http://x/?route=a");
        assertEquals("product_id=2", card.productId);
    }

    @Test
    public void payFetchesAPrepayAndSendsAPayReqSignedFromItsFields() throws Exception {
        login("13800000000", "tea123456");
        WebView x5 = startDetails(SHOP + "index.php?route=checkout/checkout").findViewById(R.id.webview);
        recordWeChat();
        js(x5, "androidNativePay", "43");
        waitFor(() -> sentToWeChat.size() == 1);
        PayReq req = (PayReq) sentToWeChat.get(0);
        assertEquals("1900000109", req.partnerId);
        assertTrue(req.prepayId.startsWith("wx"));
        assertEquals("Sign=WXPay", req.packageValue);
        // The timestamp is in seconds and must be within a minute of now.
        assertTrue(Math.abs(System.currentTimeMillis() / 1000 - Long.parseLong(req.timeStamp)) < 60);
        // Rebuilds the six signed fields in key order so that SignUtil's result can be compared
        // with the request's sign.
        SortedMap<Object, Object> fields = new TreeMap<>();
        fields.put("appid", req.appId);
        fields.put("noncestr", req.nonceStr);
        fields.put("package", req.packageValue);
        fields.put("partnerid", req.partnerId);
        fields.put("prepayid", req.prepayId);
        fields.put("timestamp", req.timeStamp);
        assertEquals(SignUtil.createSign(fields), req.sign);

        js(x5, "androidNativePay", "not-an-order");
        settle();
        // A refused prepay is confirmed by the request reaching the server, since no WeChat send
        // will appear to wait on.
        waitForPrepay("not-an-order");
        assertEquals("a refused prepay sends nothing", 1, sentToWeChat.size());
    }

    @Test
    public void theSignIsTheUpperCaseMd5OfTheNonEmptyParametersInKeyOrderAndTheKey() throws Exception {
        SortedMap<Object, Object> parameters = new TreeMap<>();
        parameters.put("prepayid", "wx1");
        parameters.put("appid", "app");
        parameters.put("noncestr", "");
        parameters.put("package", null);
        // The empty and null values are left out and the keys are sorted, so the signed string is
        // appid, then prepayid, then &key=.
        byte[] md5 = MessageDigest.getInstance("MD5").digest("appid=app&prepayid=wx1&key=WX_PAY_KEY_PLACEHOLDER".getBytes("UTF-8"));
        // %032X gives 32 upper-case hex digits and keeps leading zeros.
        assertEquals(String.format("%032X", new BigInteger(1, md5)), SignUtil.createSign(parameters));
    }

    @Test
    public void aSuccessfulPayReplyReloadsTheOpenDetailsPageAndAFailedOneDoesNot() {
        DetailsActivity details = startDetails(SHOP + "index.php?route=checkout/checkout");
        Constants.wx_api = null; // WeChat opens the callback in a new process
        WXPayEntryActivity callback = start(WXPayEntryActivity.class, new Intent());
        // The callback finishes at once; it is then driven directly with replies.
        assertTrue(callback.isFinishing());
        PayResp resp = new PayResp();
        resp.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        callback.onResp(resp);
        ShadowLooper.idleMainLooper();
        // A cancelled payment does not reload the page; a reply with ERR_OK reloads the open
        // details page once.
        assertEquals(0, web(details.findViewById(R.id.webview)).getReloadInvocations());

        resp.errCode = BaseResp.ErrCode.ERR_OK;
        callback.onResp(resp);
        ShadowLooper.idleMainLooper();
        assertEquals(1, web(details.findViewById(R.id.webview)).getReloadInvocations());
    }

    @Test
    public void saveQrCodeSavesTheImageToThePictures() throws Exception {
        DetailsActivity details = startDetails(PRODUCT_42);
        ShadowContentResolver resolver = shadowOf(details.getContentResolver());
        ByteArrayOutputStream picture = new ByteArrayOutputStream();
        // The stream is registered for row 1, the id the first insert gets, so the saved image
        // bytes land in the picture buffer.
        resolver.registerOutputStream(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), picture);
        js(details.findViewById(R.id.webview), "saveQRCode", SHOP + "image/product42.png");
        // The wait is for an update statement, which comes after the insert and the write.
        waitFor(() -> !resolver.getUpdateStatements().isEmpty());

        ContentValues values = resolver.getInsertStatements().get(0).getContentValues();
        assertEquals("image/jpeg", values.getAsString(MediaStore.Images.Media.MIME_TYPE));
        byte[] jpeg = picture.toByteArray();
        // Every JPEG starts with the bytes 0xFF 0xD8.
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
    }
}
