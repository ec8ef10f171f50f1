/*
 * Hosts a shop search page in a Tencent X5 WebView and connects the page's JavaScript to native
 * share and WeChat payment. onCreateView marks the fragment prepared and calls lazyLoad, which,
 * once the inherited isVisible flag is also set, wires up the WebView and loads the search URL
 * with the app token and access token appended. Page scripts call the androidJSInterface methods,
 * which post a message to handler; handler acts only while the current page shares pageUrl's host.
 * A "pay" message posts the stored orderId to the checkout endpoint, and a code of 0 in the reply
 * leads toPay to sign a PayReq and send it through Constants.wx_api.
 */
package com.midelio.xifei;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.widget.ProgressBar;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.midelio.xifei.entity.Account;
import com.midelio.xifei.entity.AppToken;
import com.midelio.xifei.entity.UserInfo;
import com.midelio.xifei.util.GenTimeStampUtil;
import com.midelio.xifei.util.SignUtil;
import com.midelio.xifei.wxapi.Constants;
import com.midelio.xifei.wxapi.WeiXinPay;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.io.IOException;
import java.util.SortedMap;
import java.util.TreeMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Fragment whose lifecycle callbacks and lazyLoad share the view, WebView, token and payment
 * fields below.
 */
public class BlankFragmentSearch extends LazyFragment {


    /**
     * Inflated layout root; initControl looks up the WebView and progress bar in it, so it must be
     * set first.
     */
    private View view;
    private String tag = "BlankFragmentSearchTag";

    private WebView mX5WebView;

    private ProgressBar pbLoading;

    private ShareView shareView;
    private FragmentActivity mActivity;
    private ProgressDialog progressDialog;
    private AppToken appToken;
    private String productId;
    /**
     * Stays empty until initWebViewLoading stores the token-bearing search URL; isShopHost and the
     * "finish" reload both read it.
     */
    private String pageUrl="";
    /**
     * Set by onCreateView and cleared after the first full load, so lazyLoad loads the page once
     * per created view.
     */
    private boolean isPrepared;


    /**
     * Sets isPrepared before calling lazyLoad, because lazyLoad returns at once without it.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable  ViewGroup container, @Nullable  Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_search, container, false);
        Log.i("BlankFragmentSearch", "BlankFragmentSearch。。。。。。。。。");
        isPrepared = true;
        lazyLoad();
        return view;
    }

    /**
     * Looks up the controls again and reattaches the clients and JS bridge to the WebView from the
     * inflated view.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        //初始化
        this.init();
        //初始化
        this.initControl();
        //初始化
        this.initControlEvent();


    }


    /**
     * Creates the WeChat API handle and the PayReq that toPay later fills, then gives the share
     * sheet the product id and the current access token.
     */
    private void init() {

        mActivity = getActivity();
        Constants.wx_api = WXAPIFactory.createWXAPI(mActivity, "YOUR_WECHAT_APP_ID", true);
        Constants.wx_api.registerApp("YOUR_WECHAT_APP_ID");
        req = new PayReq();
        shareView = new ShareView(mActivity);

        // appToken is read here, and every URL built later calls appToken.getData() to append its
        // app token.
        this.appToken = UserInfo.readFromAppToken(mActivity);

        this.shareView.productId = this.productId;
        this.shareView.accessToken = Account.getInstance().getAccessToken();



    }

    private void initControl() {
        this.mX5WebView = this.view.findViewById(R.id.search_wb);

        //pbLoading是页面加载进度条控件
        this.pbLoading = this.view.findViewById(R.id.loading_pb);
    }

    /**
     * Turns on JavaScript and DOM storage for the page scripts and fits wide pages to the screen
     * width.
     */
    private void initWebViewSettings() {
        WebSettings webSetting = this.mX5WebView.getSettings();
        webSetting.setJavaScriptEnabled(true);
        webSetting.setJavaScriptCanOpenWindowsAutomatically(true);
        webSetting.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSetting.setJavaScriptCanOpenWindowsAutomatically(true); //设置js可以直接打开窗口，如window.open()，默认为false
        webSetting.setDomStorageEnabled(true);
        webSetting.setUseWideViewPort(true);
        webSetting.setLoadWithOverviewMode(true);

        webSetting.setGeolocationEnabled(true);
        webSetting.setBuiltInZoomControls(false); //设置是否开启缩放,默认为false

        webSetting.setRenderPriority(WebSettings.RenderPriority.HIGH);
    }

    /**
     * Attaches the progress client, the URL-rewriting client and the JS bridge; initControl must
     * have set mX5WebView first.
     */
    private void initControlEvent() {
        //腾讯提供
        this.mX5WebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView webView, int newProgress) {
                Log.i(tag, "---------" + newProgress);
                super.onProgressChanged(webView, newProgress);
                pbLoading.setProgress(newProgress);
                if (newProgress == 100) {
                    pbLoading.setVisibility(View.GONE);
                } else {
                    pbLoading.setVisibility(View.VISIBLE);
                }
            }
        });
        ///腾讯提供
        this.mX5WebView.setWebViewClient(new WebViewClient() {
            // Same-host links get the app token and access token appended before loading; other
            // links load unchanged.
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                if (isShopHost(url)) {
                    String newUrl = url + appToken.getData().getApp_token() + Account.getInstance().getAccessToken();
                    webView.loadUrl(newUrl);
                } else {
                    webView.loadUrl(url);
                }
                Log.i(tag, "---------" + url);
                // Returning true stops the WebView from also loading the original URL after the
                // loadUrl call above.
                return true;
            }

            @Override
            public void onPageStarted(WebView webView, String url, Bitmap favicon) {
                super.onPageStarted(webView, url, favicon);

            }

            @Override
            public void onPageFinished(WebView webView, String url) {

            }
        });


        // Page scripts reach the JavaScriptInterface methods under the name androidJSInterface.
        this.mX5WebView.addJavascriptInterface(new JavaScriptInterface(this.mActivity), "androidJSInterface");


    }


    private boolean isShopHost(String url) {
        String host = Uri.parse(url).getHost();
        String shopHost = Uri.parse(pageUrl).getHost();
        return host != null && host.equalsIgnoreCase(shopHost);
    }

    /**
     * The tokens are joined directly onto the search URL with no separator, and the result becomes
     * pageUrl for later host checks and reloads.
     */
    private void initWebViewLoading() {
        String searchUrl = "https://www.shop.example/index.php?route=product/search";
        String url = searchUrl + this.appToken.getData().getApp_token() + Account.getInstance().getAccessToken();
        this.pageUrl=url;
        this.mX5WebView.loadUrl(url);
        Log.i(tag, "initWebViewLoading: " + searchUrl);
    }



    /**
     * Runs only when the view is inflated and the fragment is visible; a call before either is set
     * does nothing and waits for the next call.
     */
    @Override
    protected void lazyLoad() {
        if (!isPrepared || !isVisible) {
            return;
        }
        //初始化
        init();
        //初始化
        initControl();
        //初始化
        initControlEvent();
        initWebViewSettings();
        //加载搜索页面
        initWebViewLoading();
        // Cleared only after a successful load, so later visibility changes do not reload the
        // page.
        isPrepared=false;
    }

    private void showSheetDialog() {
        this.shareView.show();
    }


    /**
     * Created in init and reused by toPay for each payment.
     */
    private PayReq req;
    WeiXinPay weiXinPay;

    /**
     * The request runs on OkHttp's callback thread, so toPay runs there as well. It posts the
     * orderId that androidNativePay stored just before.
     */
    private void weiXinPrepay() {
        final String url = "https://www.shop.example/?route=checkout/checkout/wevhatAppPay" + appToken.getData().getApp_token() + Account.getInstance().getAccessToken();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    OkHttpClient client = new OkHttpClient();
                    FormBody formBody=new FormBody.Builder()
                            .add("order_id",orderId)
                            .build();
                    Request request = new Request.Builder()
                            .url(url)
                            .post(formBody)
                            .build();
                    client.newCall(request).enqueue(new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {

                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            // A reply counts as a prepay order only when the HTTP status is
                            // successful and the parsed code is 0; anything else sends no payment
                            // request.
                            if (response.isSuccessful()) {
                                JSONObject jsonObject = JSONObject.parseObject(response.body().string());
                                weiXinPay = JSON.toJavaObject(jsonObject, WeiXinPay.class);
                                if (weiXinPay.getCode() == 0) {
                                    toPay();
                                }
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

    /**
     * The timestamp is generated locally, while the merchant id, prepay id and nonce come from the
     * prepay reply in weiXinPay.
     */
    public void toPay() {
        req.appId = "YOUR_WECHAT_APP_ID";
        req.partnerId = weiXinPay.getMch_id();
        req.prepayId = weiXinPay.getPrepay_id();
        req.nonceStr = weiXinPay.getNonce_str();//生成后台预付单返回来的随机字符串
        req.timeStamp = String.valueOf(GenTimeStampUtil.genTimeStamp());
        req.packageValue = "Sign=WXPay";//固定值
        // The TreeMap sorts the keys alphabetically (appid, noncestr, package, partnerid,
        // prepayid, timestamp), so the signature is built over a fixed key order.
        SortedMap<Object, Object> parameters = new TreeMap<Object, Object>();
        parameters.put("appid", req.appId);
        parameters.put("noncestr", req.nonceStr);
        parameters.put("package", req.packageValue);
        parameters.put("partnerid", req.partnerId);
        parameters.put("prepayid", req.prepayId);
        parameters.put("timestamp", req.timeStamp);
        req.sign = SignUtil.createSign(parameters);
        Constants.wx_api.registerApp("YOUR_WECHAT_APP_ID");
        Constants.wx_api.sendReq(req);
    }

    /**
     * Written by androidNativePay from the page's call and read by weiXinPrepay as the order_id
     * form field.
     */
    public String orderId;

    /**
     * Built with the no-argument Handler constructor, so it is bound to the looper of the thread
     * that creates the fragment, and messages posted from the bridge threads are handled there.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            //只响应本店页面的调用
            if (!isShopHost(mX5WebView.getUrl())) return;
            // Only what 0 is handled; obj chooses the action: "share" opens the share sheet, "pay"
            // starts prepay, and "finish" reloads the search page.
            if (msg.what == 0) {
                if (msg.obj != null) {
                    if (msg.obj.equals("share")) {
                        showSheetDialog();
                    } else if (msg.obj.equals("pay")) {
                        weiXinPrepay();
                    } else if (msg.obj.equals("finish")) {
                        mX5WebView.loadUrl(pageUrl);
                    }
                }
            }
        }
    };


    /**
     * Each bridge method only posts a message to handler, so all WebView and dialog work happens
     * on handler's thread.
     */
    private class JavaScriptInterface {
        private Context mContext;

        public JavaScriptInterface(Context c) {
            mContext = c;
        }


        @JavascriptInterface
        public void androidNativeFinish() {
            System.out.println("android native say 'hello , world !'");
            //WebView只能在主线程使用
            handler.sendMessage(handler.obtainMessage(0, "finish"));

        }

        /**
         * Posts a "share" message from a new thread; handleMessage then opens the share sheet if
         * the page is on the shop host.
         */
        @JavascriptInterface
        public void androidNativeShare() {

            System.out.println("android native share ");
            Runnable shareThread = new Runnable() {
                public void run() {
                    handler.sendMessage(handler.obtainMessage(0, "share"));
                }
            };
            new Thread(shareThread).start();
        }

        @JavascriptInterface
        public void androidNativePay(final String orderId) {

            System.out.println("android native orderId " + orderId);
            // orderId is stored before the message is posted, so weiXinPrepay reads this order
            // when handler handles "pay".
            BlankFragmentSearch.this.orderId = orderId;
            Runnable payThread = new Runnable() {
                public void run() {
                    handler.sendMessage(handler.obtainMessage(0, "pay"));
                }
            };
            new Thread(payThread).start();
        }


        @JavascriptInterface
        public void appNativeCart() {
            System.out.println("android native cart ");
            Runnable cartThread = new Runnable() {
                public void run() {

                }
            };
            new Thread(cartThread).start();
        }
    }


    /**
     * Moves back one page in the WebView history when there is one, and otherwise does nothing.
     */
    public void onKeyDown() {

        if (this.mX5WebView != null && this.mX5WebView.canGoBack()) {
            this.mX5WebView.goBack();
        }
    }

}
