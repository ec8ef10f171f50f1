/*
 * Runs the account tab as a lazily loaded Tencent X5 WebView and bridges it to WeChat in-app
 * payment. Setup reads the stored app token, registers the WeChat API, wires the WebView clients
 * and loads the account page with the app token and access token appended. The WebViewClient
 * handles every navigation itself: the bare account URL is reloaded with credentials, the logout
 * URL asks for confirmation, then clears the stored account and reloads, and any other URL opens
 * DetailsActivity. Page script calls androidNativePay with an order id. That hops through the
 * handler to weiXinPrepay, which posts the order to the server; a reply with code 0 makes toPay
 * build, sign and send a PayReq.
 */
package com.midelio.xifei;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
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
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class BlankFragmentMy extends LazyFragment {
    //声明ProgressBar
    private ProgressBar pbLoading;
    // 中间webView
    WebView mX5WebView;
    private AppToken appToken;
    private FragmentActivity mActivity;
    /**
     * Set once the view exists and cleared after lazyLoad's setup, so that setup runs at most once
     * per created view.
     */
    private boolean isPrepared;
    private String tag ="BlankFragmentMyTag";
    private View view;
    WeiXinPay weiXinPay;
    private PayReq req;
    /**
     * Set when the logout URL is caught so the progress bar stays hidden until the next page
     * reaches 100.
     */
    private boolean isLogout = false;
    /**
     * Written from the JavaScript bridge and read when weiXinPrepay builds the form body.
     */
    public String orderId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_my, container, false);
        isPrepared = true;
        // lazyLoad does the full setup now only if the fragment is already visible; otherwise its
        // guard returns at once.
        lazyLoad();
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // 初始化

        mActivity = getActivity();
        // This repeats the setup sequence from lazyLoad without loading a page. initControl must
        // run first because the next two calls dereference mX5WebView.
        init();
        initControl();
        initControlEvent();
        initWebViewSettings();
    }

    private void init(){
        mActivity = getActivity();
        // Re-read on every init, so URLs built later use the token stored at that time.
        appToken = UserInfo.readFromAppToken(mActivity);
        //通过WXAPIFactory工厂，获取IWXApI的示例
        Constants.wx_api = WXAPIFactory.createWXAPI(mActivity,"YOUR_WX_APP_ID",true);
        //将该app注册到微信
        Constants.wx_api.registerApp("YOUR_WX_APP_ID");
        //初始化支付
        req = new PayReq();
    }


    private void initControl() {
        mX5WebView = view.findViewById(R.id.my_wb);
        pbLoading = view.findViewById(R.id.loading_pb);
    }

    private void initWebViewSettings()
    {
        WebSettings settings = mX5WebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);// 设置允许JS弹窗
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setDomStorageEnabled(true);
        // A wide viewport plus overview mode scales the page to fit the screen width.
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setGeolocationEnabled(true);
        settings.setBuiltInZoomControls(false);// 关闭缩放控件
        settings.setRenderPriority(WebSettings.RenderPriority.HIGH);// 提高渲染的优先级

    }

    private void initControlEvent() {
        /* 设置WebChromeClient类 */
        mX5WebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                Log.i(tag,"---------"+newProgress);
                super.onProgressChanged(view, newProgress);
                //设置加载进度
                pbLoading.setProgress(newProgress);
                //判断是否加载结束
                if (newProgress == 100) {
                    // A finished load ends the logout phase, so later loads show the bar again.
                    isLogout = false;
                    pbLoading.setVisibility(View.GONE);
                } else if(!isLogout){
                    pbLoading.setVisibility(View.VISIBLE);
                }
            }
        });


        /* 重写WebViewClient类 */
        mX5WebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // equals matches only the bare account URL. The reloaded URL carries appended
                // tokens, so it no longer matches.
                if (url.equals("https://www.shop.example/index.php?route=account/account")) {
                    // 附加登录凭据后重新加载
                    view.loadUrl(url + appToken.getData().getApp_token()
                            + Account.getInstance().getAccessToken());
                }else if(url.contains("https://www.shop.example/index.php?route=account/logout")){
                    //用户退出需要刷新界面
                    isLogout = true;
                    new AlertDialog.Builder(getContext())
                            .setTitle(R.string.dialog_title)
                            .setMessage(getResources().getString(R.string.dialog_message))
                            .setNegativeButton(R.string.cancel, null)
                            .setPositiveButton(R.string.app_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    // The stored account is cleared before the reload. The
                                    // appToken field still holds the value read in init.
                                    UserInfo.clearToPreAccount(getContext());
                                    initWebViewLoading();
                                }
                            })
                            .show();
                }else {
                    // Any other link leaves this WebView and opens in DetailsActivity, so this tab
                    // only ever shows account pages.
                    Intent intent = new Intent(mActivity, DetailsActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("link", url);
                    intent.putExtra("bundle",bundle);
                    startActivity(intent);
                }
                Log.i(tag, "---------" + url);
                // Returning true means the WebView never follows a link by itself.
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
            }
        });
        // Page script reaches androidNativePay through the name androidJSInterface; only methods
        // marked @JavascriptInterface are exposed.
        mX5WebView.addJavascriptInterface(new JavaScriptInterface(mActivity), "androidJSInterface");
    }

    private void initWebViewLoading() {
        // The URL is plain concatenation with no separator between the base, the app token and the
        // access token.
        String src = "https://www.shop.example/index.php?route=account/account";
        src += appToken.getData().getApp_token();
        src += Account.getInstance().getAccessToken();

        mX5WebView.loadUrl(src);
    }

    @Override
    protected void lazyLoad() {

        // Setup waits until the view is inflated and the fragment is visible.
        if (!isPrepared || !isVisible) {
            return;
        }

        init();
        initControl();
        initControlEvent();
        initWebViewSettings();
        initWebViewLoading();
        // Clearing the flag keeps later visibility changes from rebuilding the WebView and
        // reloading the page.
        isPrepared = false;
    }

    /**
     * 请求预支付订单
     */
    private void weiXinPrepay(){
        final String url = "https://www.shop.example/?route=checkout/checkout/wevhatAppPay"
                + appToken.getData().getApp_token()
                + Account.getInstance().getAccessToken();
            // The thread only enqueues the call; the response arrives on an OkHttp dispatcher
            // thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        final OkHttpClient okHttpClient = new OkHttpClient();
                        FormBody requestBody = new FormBody.Builder()
                                .add("order_id", orderId)
                                .build();
                        Request request = new Request.Builder()
                                .url(url)
                                .post(requestBody)
                                .build();
                        Call call = okHttpClient.newCall(request);
                        call.enqueue(new okhttp3.Callback() {
                            @Override
                            public void onResponse(Call call, Response response) throws IOException {
                                if (response.isSuccessful()) {
                                    JSONObject jsonData = JSONObject.parseObject(response.body().string());
                                    weiXinPay = JSON.toJavaObject(jsonData, WeiXinPay.class);
                                    // Only code 0 leads to payment. Other codes, failures and
                                    // non-success responses end silently.
                                    if(weiXinPay.getCode()==0){
                                        // toPay runs on the OkHttp callback thread and reads the
                                        // weiXinPay just assigned.
                                        toPay();
                                    }
                                } else {
                                    response.close();
                                }
                            }

                            @Override
                            public void onFailure(Call call, IOException e) {

                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }).start();
    }

    /**
     * 调起微信支付
     */
    public void toPay(){
        // The partner id, prepay id and nonce come from the server's prepay reply, while the
        // timestamp is generated here.
        req.appId = "YOUR_WX_APP_ID";
        req.partnerId = weiXinPay.getMch_id();
        //prepayId对应为prepay_id
        req.prepayId=weiXinPay.getPrepay_id();
        req.nonceStr = weiXinPay.getNonce_str();
        req.timeStamp = "" + GenTimeStampUtil.genTimeStamp();
        req.packageValue="Sign=WXPay";
        // TreeMap keeps the keys in sorted order: appid, noncestr, package, partnerid, prepayid,
        // timestamp.
        SortedMap<Object, Object> packageParams = new TreeMap<Object, Object>();
        packageParams.put("appid", req.appId);
        packageParams.put("noncestr", req.nonceStr);
        packageParams.put("package", req.packageValue);
        packageParams.put("partnerid", req.partnerId);
        packageParams.put("prepayid", req.prepayId);
        packageParams.put("timestamp", req.timeStamp);
        // The signature covers the six values placed in the map above.
        req.sign = SignUtil.createSign(packageParams);
        Constants.wx_api.registerApp("YOUR_WX_APP_ID");
        Constants.wx_api.sendReq(req);
    }


    private class JavaScriptInterface{
        private Context mContext;

        public JavaScriptInterface(Context context){
            this.mContext = context;
        }

        @JavascriptInterface
        public void androidNativePay(String params) {
            System.out.println("android native orderId " + params );
            // The order id is stored first so weiXinPrepay can read it after the handler hop.
            orderId = params;
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    // Sending through the handler runs weiXinPrepay on the handler's looper thread
                    // instead of the bridge thread.
                    handler.sendMessage(handler.obtainMessage(0, "pay"));
                }
            };
            new Thread(runnable).start();
        }

    }

    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(msg.what == 0){
                // The literal "pay" sent in androidNativePay is the same interned constant, so the
                // reference comparison matches that message.
                if(msg.obj == "pay") {
                    weiXinPrepay();
                }
            }
        }
    };

    /**
     * Called by the host: it steps back in WebView history when it can, and otherwise does
     * nothing.
     */
    public void onKeyDown(){
        if(mX5WebView != null && mX5WebView.canGoBack()){
            mX5WebView.goBack();
        }
    }

    public void  onRefresh(){
        // The account page is reloaded with credentials only when the WebView has history.
        if(mX5WebView != null && mX5WebView.canGoBack()){
            initWebViewLoading();
        }
    }

}
