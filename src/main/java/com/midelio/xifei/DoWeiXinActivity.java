/*
 * Requests a WeChat prepay order for a fixed order id as soon as the screen opens, and lets a
 * button send the signed pay request once the order has arrived. getPrepay makes the POST
 * asynchronously and writes weiXinPay from the OkHttp callback thread. The button reads it on the
 * main thread, which is why the field is volatile, and ignores taps while it is still null.
 */
package com.midelio.xifei;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.midelio.xifei.util.GenTimeStampUtil;
import com.midelio.xifei.util.SignUtil;
import com.midelio.xifei.wxapi.Constants;
import com.midelio.xifei.wxapi.WeiXinPay;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.IOException;
import java.util.SortedMap;
import java.util.TreeMap;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class DoWeiXinActivity extends AppCompatActivity {

    private static final String WX_APP_ID = "WX_APP_ID_PLACEHOLDER";

    volatile WeiXinPay weiXinPay;
    private PayReq req;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_do_wei_xin);
        // Overwrites the same static Constants.wx_api that DetailsActivity sets.
        Constants.wx_api = WXAPIFactory.createWXAPI(this, WX_APP_ID, true);
        Constants.wx_api.registerApp(WX_APP_ID);
        req = new PayReq();
        getPrepay();

        findViewById(R.id.weixin_bt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //预支付单还没有返回
                if (weiXinPay == null) return;
                // Each tap rebuilds the request with a new timestamp, so repeated taps send fresh
                // signatures for the same prepay order.
                req.appId = WX_APP_ID;
                req.partnerId = weiXinPay.getMch_id();
                req.prepayId = weiXinPay.getPrepay_id();
                req.nonceStr = weiXinPay.getNonce_str();
                req.timeStamp = String.valueOf(GenTimeStampUtil.genTimeStamp());
                req.packageValue = "Sign=WXPay";

                // The TreeMap sorts the keys alphabetically for SignUtil, using the same six
                // fields as DetailsActivity.toPay.
                SortedMap<Object, Object> parameters = new TreeMap<>();
                parameters.put("appid", req.appId);
                parameters.put("noncestr", req.nonceStr);
                parameters.put("package", req.packageValue);
                parameters.put("partnerid", req.partnerId);
                parameters.put("prepayid", req.prepayId);
                parameters.put("timestamp", req.timeStamp);
                req.sign = SignUtil.createSign(parameters);
                Constants.wx_api.registerApp(WX_APP_ID);
                Constants.wx_api.sendReq(req);
            }
        });
    }


    private void getPrepay() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    OkHttpClient client = new OkHttpClient();
                    //创建一个请求实例
                    FormBody requestBody = new FormBody.Builder()
                            .add("order_id", "43")
                            .build();

                    // The order id and the URL, tokens included, are fixed strings. A failure or
                    // an unsuccessful response leaves weiXinPay null, so the button keeps doing
                    // nothing.
                    Request request = new Request.Builder()
                            .url("https://www.shop.example/?route=checkout/checkout/wevhatAppPay&app_token=APP_TOKEN_PLACEHOLDER&access_token=ACCESS_TOKEN_PLACEHOLDER")//提交请求
                            .post(requestBody)
                            .build();
                    client.newCall(request).enqueue(new okhttp3.Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            if (response.isSuccessful()) {
                                String body = response.body().string();
                                JSONObject bodyObject = JSONObject.parseObject(body);
                                // The parsed response is stored whatever its code, so the button
                                // can send a request even when the code is not 0.
                                weiXinPay = JSON.toJavaObject(bodyObject, WeiXinPay.class);
                                weiXinPay.getCode();
                            } else {
                                response.close();
                            }
                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();

    }
}
