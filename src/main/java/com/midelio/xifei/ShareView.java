/*
 * Bottom-style dialog that loads one product's details over HTTP and shows its image, name, price
 * and a QR code, then shares a picture of that panel to WeChat. A caller sets productId, for
 * example through getProductId, and accessToken, then calls show(). show starts initProductData,
 * whose background request parses the reply into ProductDetails and posts it as message 0 to
 * handler, which runs initProductView on the handler's thread. The two share icons call share,
 * which draws the panel into a bitmap, passes it to WeiXinShare and hides the dialog.
 */
package com.midelio.xifei;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.midelio.xifei.entity.ProductDetails;
import com.midelio.xifei.util.QrCodeUtil;
import com.midelio.xifei.wxapi.WXEntryActivity;
import com.midelio.xifei.wxapi.WeiXinShare;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class ShareView extends Dialog {
    private Context mContext;
    public String productId;
    public String accessToken;

    public ImageView ivWechat;
    public ImageView ivWechatFriends;
    public TextView tvCancel;
    public LinearLayout product;
    public ImageView ivProduct;
    public ImageView ivQrCode;
    public TextView tvTitle;
    public TextView tvPrice;
    /**
     * Empty until initProductView builds the product link that the QR image encodes.
     */
    public String qrUrl = "";

    Bitmap bitmap;

    /**
     * The no-argument Handler delivers to the looper of the thread that constructs the dialog, and
     * initProductView touches views, so the dialog must be constructed on the main thread.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    if (msg.obj != null) {
                        ProductDetails product = (ProductDetails) msg.obj;
                        initProductView(product);
                    }
                    break;
            }
        }
    };

    /**
     * The cast makes any context that is not an Activity throw ClassCastException here.
     */
    public ShareView(Context context) {
        super(context, R.style.BottomDialogStyle);
        setOwnerActivity((Activity) context);
        this.mContext = context;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because window features can no longer be requested once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.share_item);

        tvCancel = findViewById(R.id.cancel);
        ivWechat = findViewById(R.id.wechat_iv);
        ivWechatFriends = findViewById(R.id.wechat_friends_iv);

        product = findViewById(R.id.product_ll);
        ivQrCode = findViewById(R.id.qr_code_iv);
        ivProduct = findViewById(R.id.product_iv);
        tvTitle = findViewById(R.id.title_tv);
        tvPrice = findViewById(R.id.price_tv);

        setCancelable(true);
        setCanceledOnTouchOutside(true);
        // The transparent window background lets the share_item layout's own backgrounds show, and
        // the window is stretched to the full screen in both directions.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        Window dialogWindow = getWindow();
        dialogWindow.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        ivWechatFriends.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The friends icon shares to the timeline scene and the plain WeChat icon to a
                // chat session.
                share(WXEntryActivity.SHARE_TYPE.Type_WXSceneTimeline);
            }
        });
        ivWechat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                share(WXEntryActivity.SHARE_TYPE.Type_WXSceneSession);
            }
        });
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // hide() keeps this instance and its views, so the same dialog can be shown again,
                // and the next show() sends the request again.
                ShareView.super.hide();
            }
        });
    }

    /**
     * Starts the product request, then blocks the calling thread for 500 ms before showing. The
     * views are filled whenever the handler message arrives, before or after the dialog appears.
     */
    public void show() {
        initProductData();
        try {
            Thread.sleep(500);
        } catch (Exception e){

        }
        super.show();
    }

    public void initProductData(){
        // If either value is missing, no request is made and the views keep whatever they already
        // hold.
        if (productId != null && accessToken != null){
            // productId already holds the whole product_id=... segment, so the token is appended
            // directly after it. For example, product_id=42 and token T give the route
            // &product_id=42T.
            final String route = "&" + productId + accessToken;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        OkHttpClient client = new OkHttpClient();
                        // An empty form body is posted, and every parameter travels in the query
                        // string.
                        RequestBody body = new FormBody.Builder()
                                .build();
                        final Request request = new Request.Builder()
                                .url("https://www.shop.example/?route=api/v1/product/detail" + route)
                                .post(body)
                                .build();
                        System.out.println("url == https://www.shop.example/?route=api/v1/product/detail&" + productId);
                        // enqueue runs the callback on OkHttp's own thread. A failed call leaves
                        // the dialog unchanged, with no retry.
                        client.newCall(request).enqueue(new Callback() {
                            @Override
                            public void onFailure(Call call, IOException e) {
                            }

                            @Override
                            public void onResponse(Call call, Response response) throws IOException {
                                if(response.isSuccessful()){
                                    final String jsonData = response.body().string();
                                    System.out.println("jsonData == " + jsonData);
                                    JSONObject jsonObject = JSONObject.parseObject(jsonData);
                                    final ProductDetails productDetails = JSON.toJavaObject(jsonObject, ProductDetails.class);
                                    // Only a reply with code 0 reaches the views; any other code
                                    // leaves the dialog as it was.
                                    if (productDetails.getCode() == 0) {
                                        Runnable runnable = new Runnable() {
                                            public void run() {
                                                handler.sendMessage(handler.obtainMessage(0,productDetails));
                                            }
                                        };
                                        new Thread(runnable).start();
                                    }
                                } else {
                                    response.close();
                                }
                            }
                        });
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }

    /**
     * Draws the layout into an ARGB_8888 bitmap at its measured size, so the layout must already
     * have been measured by showing the dialog; a zero width or height makes createBitmap throw.
     * The background is linear_background only for the capture and linearlayout_background
     * afterwards.
     */
    public Bitmap generateBitmap(LinearLayout layout) {
        layout.setBackgroundResource(R.drawable.linear_background);
        //创建出一张位图
        Bitmap bitmap = Bitmap.createBitmap(layout.getMeasuredWidth(),
                layout.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        //创建画布
        Canvas canvas = new Canvas(bitmap);
        //直接调用layout界面的draw方法。
        layout.draw(canvas);
        layout.setBackgroundResource(R.drawable.linearlayout_background);
        return bitmap;
    }

    /**
     * Captures the panel as it is currently drawn, so sharing before initProductView has run gives
     * a picture without product data.
     */
    private void share(WXEntryActivity.SHARE_TYPE shareType) {
        Bitmap bitmap = generateBitmap(product);
        WeiXinShare weiXinShare = new WeiXinShare();
        weiXinShare.shareImage(bitmap, shareType);
        ShareView.super.hide();
    }

    public void initProductView(final ProductDetails productDetails){
        if (productDetails != null && productDetails.getProduct() != null) {
            Glide.with(mContext).load(productDetails.getProduct().getImage()).into(ivProduct);
            tvTitle.setText(productDetails.getProduct().getName());
            // The price is shown after a yuan sign; for example, a price of 99.00 shows as ￥99.00.
            tvPrice.setText("￥" + productDetails.getProduct().getPrice());
            // The link carries the stored product_id segment together with the
            // recommend_customer_id from the reply.
            qrUrl = "http://www.shop.example/?route=product/product&" + this.productId + "&recommend_customer_id=" + productDetails.getRecommend_customer_id();
            QrCodeUtil qrCodeUtil = new QrCodeUtil();
            Bitmap logo = BitmapFactory.decodeResource(mContext.getResources(), R.mipmap.rq_logo);
            ivQrCode.setImageBitmap(qrCodeUtil.createQRImage(qrUrl, 500, 500, logo));
            Log.i("initProductView", qrUrl);
        }
    }

    /**
     * Keeps the whole segment containing product_id=, not just the value. With several matches the
     * last one wins, and with none productId keeps its earlier value. For example,
     * a?route=p&product_id=42&x=1 gives product_id=42.
     */
    public void getProductId(String url){
        String[] productParams = url.split("&");
        for (String tmp:productParams) {
            if (tmp.contains("product_id=")){
                this.productId = tmp;
            }
        }
    }
}
