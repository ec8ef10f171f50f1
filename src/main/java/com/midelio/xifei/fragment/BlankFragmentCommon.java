/*
 * Shows one tab of the shop site in a WebView and links that page to native features. The page URL
 * is the site root plus the indexUrl argument plus the app-token and access-token query fragments
 * from UserInfo and Account, and lazyLoad builds and loads it once the fragment is prepared and
 * visible. Link clicks are intercepted in shouldOverrideUrlLoading and routed to logout, login
 * checks, version checks or DetailsActivity. JavaScript calls on androidJSInterface either start
 * work on a new thread or message the Handler, which opens sharing, starts payment, offers an
 * update or reloads the page. EventBus events reload or blank the cart and account tabs.
 */
package com.midelio.xifei.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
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
import com.midelio.xifei.DetailsActivity;
import com.midelio.xifei.LazyFragment;
import com.midelio.xifei.R;
import com.midelio.xifei.ShareView;
import com.midelio.xifei.bean.VersionInfo;
import com.midelio.xifei.entity.Account;
import com.midelio.xifei.entity.AppToken;
import com.midelio.xifei.entity.UserInfo;
import com.midelio.xifei.eventbus.Event;
import com.midelio.xifei.eventbus.EventBusFactory;
import com.midelio.xifei.service.LoadingService;
import com.midelio.xifei.util.GenTimeStampUtil;
import com.midelio.xifei.util.ImageDownloadUtils;
import com.midelio.xifei.util.SignUtil;
import com.midelio.xifei.util.VersionUtil;
import com.midelio.xifei.wxapi.Constants;
import com.midelio.xifei.wxapi.WeiXinPay;
import com.tencent.bugly.beta.Beta;
import com.tencent.bugly.beta.UpgradeInfo;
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

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BlankFragmentCommon extends LazyFragment {
    private WebView mX5WebView;
    private ProgressBar  pbLoading;
    private FragmentActivity mActivity;
    private String TAG = "BlankFragmentCommonTag";
    private View view;
    /**
     * Set while the logout dialog is up so that progress updates don't show the bar again; cleared
     * when a load reaches 100%.
     */
    private boolean isLogout = false;
    /**
     * Stays false until the first onRefresh call, which only sets it; see onRefresh.
     */
    private boolean isInitSuccess = false;
    private String indexUrl;
    private PayReq req;
    private AppToken appToken;
    /**
     * Request code matched in onActivityResult.
     */
    private int LOGIN_TAG = 1;
    private String productId;
    private ShareView shareView;
    /**
     * Written by the JavaScript pay call and sent as the order_id form field in weiXinPrepay.
     */
    public  String orderId;
    /**
     * Last full URL loaded by initWebViewLoading; the "finish" message reloads it.
     */
    private String pageUrl = "";
    /**
     * Set in onCreateView once the view exists; lazyLoad clears it so the page loads once per view
     * creation.
     */
    private boolean isPrepared;
    private VersionInfo versionInfo;

    public static BlankFragmentCommon newInstance(String indexUrl) {
        BlankFragmentCommon fragment = new BlankFragmentCommon();
        Bundle args = new Bundle();
        // The index path is kept in the arguments so it survives fragment recreation; initData
        // reads it back.
        args.putString("indexUrl", indexUrl);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_search, container, false);
        //视图重建时不重复注册
        if(!EventBusFactory.getBus().isRegistered(this)){
            EventBusFactory.getBus().register(this);
        }
        initData();
        // Must be set before lazyLoad runs, or lazyLoad returns without loading; the load still
        // waits for isVisible from LazyFragment.
        isPrepared = true;
        lazyLoad();
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the register in onCreateView; after this the @Subscribe methods below stop
        // receiving events.
        EventBusFactory.getBus().unregister(this);
    }
    private void initData(){
        if (getArguments() != null) {
            indexUrl = getArguments().getString("indexUrl");
        }
        System.out.println("indexUrl == " + indexUrl);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Order matters: init reads the app token used by the URLs and intercept handlers,
        // initControl needs the view inflated in onCreateView, and initControlEvent needs the
        // WebView that initControl finds.
        init();
        initControl();
        initControlEvent();
    }

    private void init(){
        mActivity = getActivity();
        //注册需要在开始
        Constants.wx_api = WXAPIFactory.createWXAPI(mActivity,"YOUR_WX_APP_ID",true);
        Constants.wx_api.registerApp("YOUR_WX_APP_ID");
        req = new PayReq();
        shareView = new ShareView(mActivity);
        // Read once here and appended to every URL this fragment builds; the token string is empty
        // when none is saved.
        appToken = UserInfo.readFromAppToken(mActivity);
        shareView.productId = this.productId;
        // Holds the token as it was at init time; a later login changes nothing here until init
        // runs again.
        shareView.accessToken = Account.getInstance().getAccessToken();
    }

    private void initControl() {
        mX5WebView = view.findViewById(R.id.search_wb);
        pbLoading = view.findViewById(R.id.loading_pb);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initWebViewSettings() {
        WebSettings webSetting = mX5WebView.getSettings();
        webSetting.setJavaScriptEnabled(true);//允许使用js脚本
        webSetting.setJavaScriptCanOpenWindowsAutomatically(true);
        webSetting.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSetting.setJavaScriptCanOpenWindowsAutomatically(true);
        webSetting.setDomStorageEnabled(true);//支持存储
        webSetting.setUseWideViewPort(true); //将图片调整到适合webView的大小
        webSetting.setLoadWithOverviewMode(true); // 缩放至屏幕的大小
        webSetting.setGeolocationEnabled(true);
        webSetting.setBuiltInZoomControls(false);//不使用内置缩放控件
        webSetting.setRenderPriority(WebSettings.RenderPriority.HIGH); //提高渲染的优先级
    }

    private void initControlEvent() {
        mX5WebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView webView, int newProgress) {
                super.onProgressChanged(webView, newProgress);
                pbLoading.setProgress(newProgress);
                // Reaching 100 also ends the logout suppression, so the next load shows the bar
                // again.
                if(newProgress == 100){
                    isLogout = false;
                    pbLoading.setVisibility(View.GONE);
                }else{
                    if(!isLogout){
                        pbLoading.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
        mX5WebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // An exact match on the tab's own URL without tokens reloads it with
                // "&app_token=…&access_token=…" appended. This test runs first, so a tab whose
                // indexUrl is the cart route takes this branch instead of the cart check.
                if(url.equals("https://www.shop.example/" + indexUrl) ){
                    view.loadUrl(url + appToken.getData().getApp_token() + Account.getInstance().getAccessToken());
                }else if(url.contains("https://www.shop.example/index.php?route=account/logout")){
                    // Hides the progress bar while the confirm dialog is up; the logout page
                    // itself is not loaded because the method returns true.
                    isLogout = true;
                    new AlertDialog.Builder(getContext())
                            .setTitle(R.string.dialog_title)
                            .setMessage(getResources().getString(R.string.dialog_message))
                            .setNegativeButton (R.string.cancel, null)
                            .setPositiveButton(R.string.app_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // On confirm: stored login is cleared; checkAccessToken posts
                                    // LogoutSuccess if the token left on Account is shorter than
                                    // 32 characters; ClearWebView then blanks the cart and account
                                    // tabs.
                                    UserInfo.clearToPreAccount(getContext());
                                    checkAccessToken();
                                    EventBusFactory.getBus().post(new Event.ClearWebView());
                                }
                            }).show();
                } else if(url.contains("https://www.shop.example/index.php?route=checkout/cart")){
                    // Cart links don't navigate here; only the login check runs, and it posts
                    // LogoutSuccess when the token is too short.
                    checkAccessToken();
                } else if(url.contains("https://www.shop.example/?")){
                    // Links with a query on the site root switch the host to tab index 0.
                    EventBusFactory.getBus().post(new Event.skipToIndexActivityEvent(0));
                }else if(url.contains("https://www.shop.example/index.php?route=account/check_version")){
                    buglyGetUpdateVersion();
                } else{
                    // Every other URL opens in DetailsActivity, passed as "link" inside a Bundle
                    // stored under the extra "bundle".
                    Intent intent = new Intent(mActivity, DetailsActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("link",url);
                    intent.putExtra("bundle",bundle);
                    startActivity(intent);
                }
                Log.i(TAG,"---------"+url);
                // Every URL returns true, so this WebView never navigates by itself; only explicit
                // loadUrl calls change its page.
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
        // Exposes the inner class to page scripts under the name androidJSInterface; only its
        // @JavascriptInterface methods can be called.
        mX5WebView.addJavascriptInterface(new JavaScriptInterface(mActivity),"androidJSInterface");
    }

    private void initWebViewLoading() {
        // Example: indexUrl "index.php?route=account/account", app token "&app_token=A" and access
        // token "&access_token=B" give the root followed by
        // "index.php?route=account/account&app_token=A&access_token=B"; both token parts already
        // carry their leading &.
        String url = "https://www.shop.example/" + indexUrl + appToken.getData().getApp_token() + Account.getInstance().getAccessToken();
        // Saved so that the "finish" message can reload exactly this URL.
        pageUrl = url;
        mX5WebView.loadUrl(url);
        Log.i(TAG, "initWebViewLoading: " + indexUrl);
    }

    /**
     * Methods called from page JavaScript. The share, pay and finish calls, which end in dialogs,
     * payment or page loads, send a message to handler instead of acting directly.
     */
    private class JavaScriptInterface {

        private Context mContext;

        public JavaScriptInterface(Context mContext) {
            this.mContext = mContext;
        }

        @JavascriptInterface
        public void androidNativeFinish() {
            System.out.println("android native say 'hello , world !'");
            //WebView只能在主线程使用
            handler.sendMessage(handler.obtainMessage(0,"finish"));
        }

        @JavascriptInterface
        public void androidNativeShare(){
            System.out.println("android native share ");
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    // A message sent from a worker thread is still handled in handleMessage on the
                    // handler's looper, where the share sheet is shown.
                    handler.sendMessage(handler.obtainMessage(0,"share"));
                }
            };
            new Thread(runnable).start();
        }

        @JavascriptInterface
        public void androidNativePay(String orderId){
            System.out.println("android native orderId " + orderId);
            // Stored on the fragment before the message is sent, so weiXinPrepay can read it when
            // the handler runs.
            BlankFragmentCommon.this.orderId = orderId;
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    handler.sendMessage(handler.obtainMessage(0,"pay"));
                }
            };
            new Thread(runnable).start();
        }

        @JavascriptInterface
        public void appNativeCart(){
            System.out.println("android native cart ");
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    // Runs the token check on a new thread; when the token is too short it only
                    // posts LogoutSuccess to the bus.
                    checkAccessToken();
                }
            };
            new Thread(runnable).start();
        }

        @JavascriptInterface
        public void saveQRCode(String url){
            System.out.println("android native saveQRCode ");
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    // The download runs on this new thread through ImageDownloadUtils, using the
                    // fragment's activity.
                    downloadImg(url);
                }
            };
            new Thread(runnable).start();
        }
    }

    @SuppressLint("HandlerLeak")
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Messages with another what or a null obj are ignored, as are strings this method
            // does not list.
            if(msg.what == 0 && msg.obj != null){
                if("share".equals(msg.obj)){
                    showSheetDialog();
                }else if("pay".equals(msg.obj)){
                   weiXinPrepay();
                }else if("version".equals(msg.obj)){
                    downloadNewVersionFromServer();
                }else if("finish".equals(msg.obj)){
                    // Reloads pageUrl, the last URL built by initWebViewLoading, which may differ
                    // from the page now shown.
                    mX5WebView.loadUrl(pageUrl);
                }
            }
        }
    };

    @Override
    protected void lazyLoad() {
        // Returns early until onCreateView has set isPrepared and LazyFragment reports the
        // fragment visible.
        if(!isPrepared || !isVisible)
            return;
        init();
        initControl();
        initControlEvent();
        // Settings and the first load come only after the clients and the JavaScript interface are
        // attached in the steps above.
        initWebViewSettings();
        initWebViewLoading();
        // Cleared so that later visibility changes don't reload the page until the view is created
        // again.
        isPrepared = false;
    }

    /**
     * 判断token是否有效
     * @return
     */
    public boolean checkAccessToken(){
        // An empty token, as readFromPreAccount returns when nothing was saved, has length 0 and
        // fails. A token carrying UserInfo's 14-character "&access_token=" prefix needs at least
        // 18 more characters to reach 32.
        if(Account.getInstance() == null || Account.getInstance().getAccessToken().length() < 32){
            // Any reaction to logout is left to the subscribers; this method changes no state
            // itself.
            EventBusFactory.getBus().post(new Event.LogoutSuccess());
            return false;
        }
        return true;
    }

    public void  downloadImg(String url){
        ImageDownloadUtils.downloadImg(mActivity , url);
    }

    /**
     * 分享
     */
    private void showSheetDialog(){
        shareView.show();
    }

    WeiXinPay weiXinPay;
    private void weiXinPrepay(){
        // Both token fragments are appended to the route's query, as in initWebViewLoading.
        final String url = "https://www.shop.example/?route=checkout/checkout/wevhatAppPay" + appToken.getData().getApp_token() + Account.getInstance().getAccessToken();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                    OkHttpClient okHttpClient = new OkHttpClient();
                    //创建需要提交的参数
                    FormBody formBody = new FormBody.Builder()
                            .add("order_id", orderId)
                            .build();
                    //创建请求对象
                    Request request = new Request.Builder()
                            .url(url)
                            .post(formBody)
                            .build();
                    //创建Call对象
                    Call call = okHttpClient.newCall(request);
                    //开始请求,异步返回
                    call.enqueue(new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {

                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            if(response.isSuccessful()){
                               String jsonText = response.body().string();
                               JSONObject object = JSONObject.parseObject(jsonText);
                               weiXinPay = JSON.toJavaObject(object,WeiXinPay.class);
                               // Only code 0 in the parsed WeiXinPay starts the pay request; toPay
                               // then runs on OkHttp's callback thread, not the main thread.
                               if(weiXinPay.getCode() == 0)
                                    toPay();
                            }else{
                                response.close();
                            }
                        }
                    });

                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /*拉起微信支付*/
    public void toPay(){
        req.appId		= "YOUR_WX_APP_ID";
        req.partnerId	= weiXinPay.getMch_id();
        req.prepayId	= weiXinPay.getPrepay_id();
        req.nonceStr	= weiXinPay.getNonce_str();
        // The generated timestamp becomes a string, because the PayReq fields are strings.
        req.timeStamp	= GenTimeStampUtil.genTimeStamp() + "";
        req.packageValue = "Sign=WXPay";
        // TreeMap keeps the six keys in ascending order (appid, noncestr, package, partnerid,
        // prepayid, timestamp) whatever the insertion order, before they are passed to
        // SignUtil.createSign.
        SortedMap<Object,Object> parameters = new TreeMap<>();
        parameters.put("appid", req.appId);
        parameters.put("noncestr", req.nonceStr);
        parameters.put("package", req.packageValue);
        parameters.put("partnerid", req.partnerId);
        parameters.put("prepayid", req.prepayId);
        parameters.put("timestamp", req.timeStamp);
        req.sign = SignUtil.createSign(parameters);
        Constants.wx_api.registerApp("YOUR_WX_APP_ID");
        Constants.wx_api.sendReq(req);
    }

    /**
     * 在主页面监听返回键
     */
    public boolean onKeyDown(){
        // Returns true when the WebView took the Back key by going one step back in its history.
        // Returning false lets the caller handle the key; this also happens when no WebView was
        // ever found.
        if(mX5WebView != null && mX5WebView.canGoBack()){
            mX5WebView.goBack();
            return true;
        }
        return false;
    }

    /**
     * 刷新WebView
     */
    public void onRefresh(){
        // The first call only sets isInitSuccess. From the second call on, if a WebView exists, it
        // clears the cache and reloads the URL with tokens, so two refreshes in a row cause one
        // reload.
        if(mX5WebView != null && isInitSuccess){
            mX5WebView.clearCache(true);
            initWebViewLoading();
        }else{
            isInitSuccess = true;
        }
    }

    /**
     * 获取更新的版本
     */
    private void getUpdateVersion(){
        // Posts type=android to the version route. If the parsed data code is higher than the
        // installed version code, for example 12 from the server against 11 installed, it sends
        // "version" to the handler, which shows the download dialog.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                    Log.i(TAG, "run: " + "http://www.shop.example/?route=api/v1/customer/getVersion");
                    OkHttpClient okHttpClient = new OkHttpClient();
                    //创建需要提交的参数
                    FormBody formBody = new FormBody.Builder()
                            .add("type","android")
                            .build();
                    //创建请求对象
                    Request request = new Request.Builder()
                            .url("http://www.shop.example/?route=api/v1/customer/getVersion")
                            .post(formBody)
                            .build();
                    //创建Call对象
                    Call call = okHttpClient.newCall(request);
                    //开始请求,异步返回
                    call.enqueue(new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {

                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            if(response.isSuccessful()){
                                String jsonText = response.body().string();
                                Log.i(TAG, "onResponse: " + jsonText);
                                try{
                                    JSONObject object = JSONObject.parseObject(jsonText);
                                    // Kept as a field because downloadNewVersionFromServer later
                                    // reads its info text and download URL.
                                    versionInfo = JSON.toJavaObject(object,VersionInfo.class);
                                    Log.i(TAG, "version = " + versionInfo.getCode());
                                    Log.i(TAG, "version now = " + VersionUtil.getVersionCode(getContext()));

                                    if(versionInfo != null && versionInfo.getData().getCode() > VersionUtil.getVersionCode(getContext())){
                                        handler.sendMessage(handler.obtainMessage(0,"version"));
                                    }
                                }catch (Exception e){
                                    e.printStackTrace();
                                }
                            }else{
                                response.close();
                            }
                        }
                    });

                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private void downloadNewVersionFromServer(){
        Log.i(TAG, "downloadNewVersionFromServer: ");
        // Confirming passes the URL from versionInfo to LoadingService.startDownloadApk, and
        // cancelling does nothing. It depends on versionInfo having been set by getUpdateVersion.
        new AlertDialog.Builder(getContext())
                .setTitle(R.string.dialog_title_download)
                .setMessage(versionInfo.getData().getInfo())
                .setNegativeButton (R.string.cancel, null)
                .setPositiveButton(R.string.app_install, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 确认以后，启动下载服务下载新版本
                        LoadingService.startDownloadApk(getContext(),versionInfo.getData().getUrl());
                    }
                 }).show();
    }

    /**
     * 版本更新
     */

    public void buglyGetUpdateVersion(){
        Log.i(TAG, "buglyGetUpdateVersion: ");
        // Asks Beta to check for an upgrade, then logs whatever upgrade info it holds at that
        // moment.
        Beta.checkUpgrade(true,false);
        loadUpgradeInfo();
    }

    /**
     * 输出更新信息到Log
     */
    private void loadUpgradeInfo() {

        UpgradeInfo upgradeInfo = Beta.getUpgradeInfo();
        // With no upgrade info, nothing is logged; otherwise one line is built per field, each
        // starting with a label from string resources.
        if (upgradeInfo == null) return;
        StringBuilder info = new StringBuilder();
        info.append(getString(R.string.info1)).append(upgradeInfo.id).append("\n");
        info.append(getString(R.string.info2)).append(upgradeInfo.title).append("\n");
        info.append(getString(R.string.info3)).append(upgradeInfo.newFeature).append("\n");
        info.append(getString(R.string.info4)).append(upgradeInfo.versionCode).append("\n");
        info.append(getString(R.string.info5)).append(upgradeInfo.versionName).append("\n");
        info.append(getString(R.string.info6)).append(upgradeInfo.publishTime).append("\n");
        info.append(getString(R.string.info7)).append(upgradeInfo.apkMd5).append("\n");
        info.append(getString(R.string.info8)).append(upgradeInfo.apkUrl).append("\n");
        info.append(getString(R.string.info9)).append(upgradeInfo.fileSize).append("\n");
        info.append(getString(R.string.info10)).append(upgradeInfo.popInterval).append("\n");
        info.append(getString(R.string.info11)).append(upgradeInfo.popTimes).append("\n");
        info.append(getString(R.string.info12)).append(upgradeInfo.publishType).append("\n");
        info.append(getString(R.string.info13)).append(upgradeInfo.upgradeType).append("\n");
        info.append(getString(R.string.info14)).append(upgradeInfo.imageUrl);
        Log.i(TAG, "loadUpgradeInfo: " + info.toString());
    }

    /**
     * Activity回调将结果返回到当前fragment
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results for LOGIN_TAG are handled: a cancel sends the host to tab 0, and OK reloads
        // this tab so its URL carries the current tokens.
        if(requestCode == LOGIN_TAG){
            if(resultCode == Activity.RESULT_CANCELED){
                EventBusFactory.getBus().post(new Event.skipToIndexActivityEvent(0));
            }else if (resultCode == Activity.RESULT_OK){
                initWebViewLoading();
            }
        }
    }


    /**
     * 退出登录｜清除购物车页面
     * @param clearWebViewEvent
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void messageClearWebViewEvent(Event.ClearWebView clearWebViewEvent){
        // Only the cart and account tabs react; an empty URL load plus a cache clear drops the
        // page they were showing.
        if(indexUrl.equals("index.php?route=checkout/cart") || indexUrl.equals("index.php?route=account/account")){
            Log.i(TAG, "messageClearWebViewEvent: sssssss");
            mX5WebView.loadUrl("");
            mX5WebView.clearCache(true);
        }
    }
    /**
     * 登陆成功事件
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void messageLoginSuccessEvent(Event.LoginSuccess loginSuccess){
        // Reloads with the current tokens only when this fragment is not hidden and is the cart or
        // account tab; other tabs keep their page.
        if(!isHidden() && (indexUrl.equals("index.php?route=checkout/cart") || indexUrl.equals("index.php?route=account/account"))){
            Log.i(TAG, "url: " + indexUrl);
            initWebViewLoading();
        }
    }
}
