/*
 * Hosts the shop's product category page in an X5 WebView and lets page scripts request a reload,
 * a share sheet or a WeChat payment. lazyLoad runs init, initControl, initControlEvent,
 * initWebViewSettings and initWebViewLoading once the view exists and the fragment is visible.
 * onActivityCreated repeats only the first three. Navigations passed to shouldOverrideUrlLoading
 * are rewritten to carry the app and access tokens when they target the shop host, and each
 * resulting URL is also handed to the share view. Bridge calls become handler messages, and a pay
 * message leads through weiXinPrepay's POST to toPay, which signs and sends a PayReq.
 */
package com.midelio.xifei;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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

public class BlankFragmentDashboard extends LazyFragment {
    private View view;
    private WebView mX5WebView;
    private ShareView shareView;
    private String tag = "BlankFragmentDashboardTag";
    private FragmentActivity mActivity;
    private ProgressBar pbLoading;
    /**
     * True from onCreateView until a full lazyLoad finishes, which keeps the page from being
     * loaded twice for one view.
     */
    private boolean isPrepared;
    private AppToken appToken;
    private PayReq req;
    /**
     * Empty until initWebViewLoading builds it; the reload message loads whatever value it holds
     * at that moment.
     */
    private String pageUrl="";

    /**
     * Set by androidNativePay before the pay message is posted, and read as order_id by
     * weiXinPrepay.
     */
    public String orderId;
    private ProgressDialog progressDialog;

    /**
     * Decoded prepay reply, written and then read by toPay on OkHttp's callback thread.
     */
    WeiXinPay weiXinPay;

    /**
     * 分享功能的参数产品id
     */
    private String productId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //加载布局文件
        mActivity = getActivity();
        view = inflater.inflate(R.layout.fragment_dashboard, container, false);
        Log.i("BlankFragmentDashboard","BlankFragmentDashboard加载。。。。。。。。。");

        // Set before lazyLoad, which returns at once unless this flag and isVisible are both true.
        isPrepared = true;
        //初始化。
        lazyLoad();
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Runs after onCreateView has set view; it rebinds the WebView clients and replaces
        // shareView, but leaves the settings and the loaded page as they are.
        super.onActivityCreated(savedInstanceState);
        //初始化数据。
        init();
        //初始化webviewUI
        initControl();
        //初始化事件
        initControlEvent();
    }

    /**
     * Each call creates a new WeChat API object, PayReq and ShareView. The navigation client reads
     * the shareView field at call time, so later navigations report to the newest share view.
     * Constants.wx_api is static, so whichever fragment ran init last owns the instance toPay
     * uses.
     */
    private void init() {
        mActivity = getActivity();
        //获取Api
        Constants.wx_api = WXAPIFactory.createWXAPI(mActivity,"YOUR_WX_APP_ID", true);
        //注册到微信
        Constants.wx_api.registerApp("YOUR_WX_APP_ID");
        //这个对象是用来传输支付信息的工具。
        req = new PayReq();
        //初始化分享面板
        shareView = new ShareView(mActivity);
        //初始化数据：
        appToken = UserInfo.readFromAppToken(mActivity);
        //初始化分享的产品id，可能为空。
        shareView.productId = productId;
        //初始化token
        shareView.accessToken = Account.getInstance().getAccessToken();
    }

    /**
     * 初始化ui。
     */
    private void initControl() {
        //获取webView对象
        mX5WebView = view.findViewById(R.id.dashboard_wb);
        pbLoading = view.findViewById(R.id.loading_pb);
    }

    /**
     * webView的各种配置
     */
    private void initWebViewSettings() {
        //获取webView的各种设置对象引用：
        WebSettings webSettings = mX5WebView.getSettings();
        //设置支持javascript
        webSettings.setJavaScriptEnabled(true);
        //设置javcript可以打开窗口
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        //默认缓存策略。
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        //设置js可以打开新窗口
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setDomStorageEnabled(true);
        //设置较宽的视图
        webSettings.setUseWideViewPort(true);
        //设置概览模式
        webSettings.setLoadWithOverviewMode(true);
        //设置可以设置地理位置。
        webSettings.setGeolocationEnabled(true);
        //设置不支持缩放；
        webSettings.setBuiltInZoomControls(false);
        //设置高的加载优先级
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
    }

    /**
     * 初始化事件
     */
    private void initControlEvent() {
        //以下是获取进度：
        mX5WebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                Log.i(tag, "---------"+newProgress);
                super.onProgressChanged(view,newProgress);
                pbLoading.setProgress(newProgress);
                // The bar stays visible for any progress below 100 and is hidden only once
                // progress reaches exactly 100.
                if (newProgress == 100 ) {
                    pbLoading.setVisibility(View.GONE);
                }else
                {
                    pbLoading.setVisibility(View.VISIBLE);
                }
            }
        });

        //以下是拦截链接，附加token后再加载：
        mX5WebView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                String loadUrl=isShopUrl(url) ? url+appToken.getData().getApp_token()+ Account.getInstance().getAccessToken() : url;
                view.loadUrl(loadUrl);
                // shareView receives the rewritten URL, both tokens included, after its load has
                // been started.
                shareView.getProductId(loadUrl);
                Log.i(tag, "---------" + url);
                // Returning true keeps the WebView from loading the original URL on its own.
                return true;
            }


            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view,url,favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
            }
        });

        // Makes all three bridge methods callable from page script as androidJSInterface;
        // handleMessage discards their requests unless the current page is on the shop host.
        mX5WebView.addJavascriptInterface(new JavaScriptInterface(mActivity), "androidJSInterface");
    }

    /**
     * The host comparison ignores case. A null URL, a URL without a host, or one that only
     * mentions the shop name in its path or query gives false.
     */
    private static boolean isShopUrl(String url) {
        String host = url == null ? null : Uri.parse(url).getHost();
        return host != null && host.equalsIgnoreCase("www.shop.example");
    }

    private void initWebViewLoading(){
        // Stored in the field so that the reload message can load the same tokened URL later.
        pageUrl="https://www.shop.example/index.php?route=product/category"+appToken.getData().getApp_token()+ Account.getInstance().getAccessToken();

        mX5WebView.loadUrl(pageUrl);
    }
    @Override
    protected void lazyLoad() {
        // isVisible is inherited from LazyFragment; returning here leaves the page unloaded until
        // a later call passes both checks.
        if (!isPrepared || !isVisible) {
            return;
        }
        //初始化数据。
        init();
        //初始化ui。
        initControl();
        //初始化事件。
        initControlEvent();
        //初始化webViewsetting
        initWebViewSettings();
        //初始化webView的加载。
        initWebViewLoading();
        //懒加载标志变换。
        isPrepared = false;
    }

    /**
     * 展示ShareView。
     */
    private void showSheetDialog() {
        // Uses the ShareView that the most recent init call created.
        shareView.show();
    }


    /**
     * 微信预支付。
     */
    private void weiXinPrepay(){

        // Requires init to have set appToken; the token suffix follows the same order as the page
        // URLs.
        final String url="https://www.shop.example/?route=checkout/checkout/wevhatAppPay" + appToken.getData().getApp_token() + Account.getInstance().getAccessToken();
        // The call is enqueued and so already asynchronous; this thread only builds and enqueues
        // it, and the catch logs anything thrown there.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                    OkHttpClient okHttpClient = new OkHttpClient();
                    // orderId is read when this thread runs, not when the pay message was sent.
                    FormBody builder = new FormBody.Builder().
                            add("order_id", orderId).build();
                    Request req = new Request.Builder()
                            .url(url)
                            .post(builder)
                            .build();
                    Call call = okHttpClient.newCall(req);
                    // onResponse and onFailure run on OkHttp's dispatcher thread, so toPay
                    // executes off the main thread.
                    call.enqueue(new Callback() {
                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            if (response.isSuccessful()) {
                                JSONObject object = JSONObject.parseObject(response.body().string());
                                weiXinPay = JSON.toJavaObject(object,WeiXinPay.class);
                                // Only a code of 0 continues to toPay; any other code, or a
                                // network failure, ends without further action.
                                if (weiXinPay.getCode()==0)
                                    toPay();
                            }else {
                                // Closes the unconsumed body; on success, string() has already
                                // read and closed it.
                                response.close();
                            }
                        }

                        @Override
                        public void onFailure(Call call, IOException e) {
                        }
                    });
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }).start();
    }



    /**
     * 拉起微信支付。
     */
    public void toPay() {
        // Every field comes from the last decoded weiXinPay except appId, packageValue and the
        // timestamp generated now.
        req.appId =  "YOUR_WX_APP_ID";
        req.partnerId = weiXinPay.getMch_id();
        //预支付订单
        req.prepayId = weiXinPay.getPrepay_id();
        req.nonceStr = weiXinPay.getNonce_str();
        //时间戳
        req.timeStamp = GenTimeStampUtil.genTimeStamp() + "";
        //扩展字段
        req.packageValue = "Sign=WXPay";


        //参数列表
        SortedMap<Object, Object> signParams = new TreeMap<Object, Object>();
        // TreeMap orders keys ascending, so createSign gets appid, noncestr, package, partnerid,
        // prepayid, timestamp in that order; the values mirror the req fields set above.
        signParams.put("appid",  req.appId);
        signParams.put("noncestr", req.nonceStr);
        //扩展字段
        signParams.put("package", req.packageValue);
        //商户id
        signParams.put("partnerid", req.partnerId);
        //预支付订单
        signParams.put("prepayid", req.prepayId);
        //时间戳
        signParams.put("timestamp", req.timeStamp);

        // Must follow all the field assignments, since sign covers only the values present at this
        // point.
        req.sign = SignUtil.createSign(signParams);

        // Uses the static API object from whichever fragment ran init most recently.
        Constants.wx_api.registerApp("YOUR_WX_APP_ID");
        Constants.wx_api.sendReq(req);
    }

    public void onKeyDown()
    {
        // Null before initControl has run, in which case back presses are ignored.
        if (mX5WebView == null)
        {
            return;
        }
        // At the first history entry nothing happens.
        if (mX5WebView.canGoBack())
        {
            mX5WebView.goBack();
        }
    }

    /**
     * js调用本地：支付、重新加载、分享。
     */
    private class JavaScriptInterface{
        private Context mContext;

        public JavaScriptInterface(Context context) {
            this.mContext = context;
        }

        @JavascriptInterface
        public void androidNativePay(final String orderId){
            System.out.println("android native orderId " + orderId);
            BlankFragmentDashboard.this.orderId = orderId;
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    handler.sendMessage(handler.obtainMessage(0,"pay"));
                }
            };
            new Thread(runnable).start();
        }

        @JavascriptInterface
        public void androidNativeFinish(){
            System.out.println("android native say 'hello , world !'");
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    handler.sendMessage(handler.obtainMessage(0,"0"));
                }
            };
            new Thread(runnable).start();
        }

        @JavascriptInterface
        public void androidNativeShare(){
            System.out.println("android native share ");
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    handler.sendMessage(handler.obtainMessage(0,"share"));
                }
            };
            new Thread(runnable).start();
        }
    }
    /**
     * No-argument Handler, so messages are handled on the Looper of the thread that constructed
     * the fragment.
     */
    Handler handler = new Handler(){
        public void handleMessage(Message message){
            super.handleMessage(message);
            //只响应本店页面的调用
            if (!isShopUrl(mX5WebView.getUrl())) return;
            // All three bridge requests use what 0 and differ only in obj: 0 reloads pageUrl,
            // share opens the sheet, and pay starts the prepay request.
            switch (message.what){
                case 0:
                    if (message.obj=="0"){
                        //重新加载
                        mX5WebView.loadUrl(pageUrl);
                    }else if (message.obj=="share"){
                        showSheetDialog();
                    }else if (message.obj=="pay"){
                        //进行微信预支付
                        weiXinPrepay();
                    }
                    break;
            }
        }
    };

}
