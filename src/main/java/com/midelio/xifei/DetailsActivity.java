/*
 * Shows a shop page in an X5 WebView, loaded from the intent's "link" extra with the app token and
 * access token appended, and turns page events into native actions. The WebViewClient handles
 * every navigation itself: some shop URLs close this screen and post an event to the index screen,
 * while others load in place and set activityTag to mark order, pay-info or product pages. The
 * back key reads activityTag to decide whether to use WebView history, reload a chosen page or
 * finish. Calls from page JavaScript reach the androidJSInterface bridge and are passed to the
 * main-thread handler, which acts only while the WebView shows the shop host. A "pay" message
 * fetches a prepay order over OkHttp and sends a signed WeChat pay request, and an EventBus
 * PaySuccess event reloads the page.
 */
package com.midelio.xifei;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.midelio.xifei.entity.Account;
import com.midelio.xifei.entity.AppToken;
import com.midelio.xifei.entity.UserInfo;
import com.midelio.xifei.eventbus.Event;
import com.midelio.xifei.eventbus.EventBusFactory;
import com.midelio.xifei.util.GenTimeStampUtil;
import com.midelio.xifei.util.ImageDownloadUtils;
import com.midelio.xifei.util.SignUtil;
import com.midelio.xifei.widget.Screen;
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

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/*
 * 商品详情 WebView
 * */
public class DetailsActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * App id used both to create and register the shared WeChat API and as each PayReq's appId.
     */
    private static final String WX_APP_ID = "WX_APP_ID_PLACEHOLDER";

    private String tag = "BlankFragment";
    private FragmentActivity mActivity;
    private Screen screen;
    private ProgressBar pbLoading;
    private ImageView ivBackOrRefresh;
    private AppToken appToken;
    String link;
    private ShareView shareView;
    WeiXinPay weiXinPay;
    /**
     * Set from page JavaScript through androidNativePay or getOrderID, and posted as order_id by
     * weiXinPrepay.
     */
    public String orderId;


    /**
     * One PayReq is created in init and refilled by every toPay call.
     */
    private PayReq req;
    /**
     * Checkout connect URL captured during navigation; getOrderID rewrites it into that order's
     * info URL, and the back key reloads it in the ORDER_PAY_INFO state.
     */
    private String nowUrl = "";
    /**
     * Last product detail URL seen; an empty value makes back from the ORDER_CART state finish the
     * screen instead of going on to ORDER_PRODUCT.
     */
    private String productUrl = "";


    /**
     * Back-navigation states; only COMMON lets the back key step through ordinary WebView history.
     */
    private final static int COMMON = 1;
    private final static int ORDER = 2;//订单
    private final static int ORDER_PAY_INFO = 3;//订单详情
    private final static int ORDER_CART = 4;//购物车
    private final static int ORDER_PRODUCT = 5;//首页及详情


    /**
     * Successive back presses move this through ORDER_PAY_INFO, ORDER_CART, ORDER_PRODUCT and back
     * to COMMON.
     */
    private int activityTag = COMMON;


    /**
     * Set true on the first 100% progress and never reset, so from then on the corner button acts
     * as back instead of refresh.
     */
    private boolean isShowCompleted = false;

    /**
     * The order of calls matters: init builds link and reads the tokens, initControl must find the
     * WebView before the next two steps configure it, and initView loads link last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_details);
        EventBusFactory.getBus().register(this);
        Log.i(tag, "onCreate: ");
        init();
        initControl();
        initControlEvent();
        initWebViewSettings();
        initView();
    }

    @Override
    protected void onDestroy() {
        InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
        mX5WebView.destroy();
        super.onDestroy();
        EventBusFactory.getBus().unregister(this);
    }


    /**
     * Replaces the static Constants.wx_api with a new registered instance. link is the "link"
     * extra with the app token and access token appended directly, with no separator, so the extra
     * must already end where the token text belongs. A missing "bundle" extra ends in a
     * NullPointerException here.
     */
    private void init() {
        Constants.wx_api = WXAPIFactory.createWXAPI(this, WX_APP_ID, true);
        Constants.wx_api.registerApp(WX_APP_ID);
        req = new PayReq();
        mActivity = this;
        screen = new Screen(mActivity);
        shareView = new ShareView(mActivity);
        appToken = UserInfo.readFromAppToken(mActivity);
        link = getIntent().getBundleExtra("bundle").getString("link");
        link = link + appToken.getData().getApp_token() + Account.getInstance().getAccessToken();
        // The share sheet receives the start URL and the access token now, and the URL again on
        // each in-page navigation.
        shareView.getProductId(link);
        shareView.accessToken = Account.getInstance().getAccessToken();

    }

    private void initControl() {
        mX5WebView = mActivity.findViewById(R.id.webview);
        pbLoading = mActivity.findViewById(R.id.loading_pb);
        ivBackOrRefresh = findViewById(R.id.iv_back_or_refresh);
        LinearLayout llBackOrRefreshAll = findViewById(R.id.ll_back_or_refresh_all);
        ivBackOrRefresh.setOnClickListener(this);
        llBackOrRefreshAll.setOnClickListener(this);
    }


    private void initControlEvent() {

        // Until the first load completes, the button shows the refresh icon while progress is
        // below 100. At 100 the bar hides and the button switches to the back icon.
        mX5WebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView webView, int newProgress) {
                super.onProgressChanged(webView, newProgress);
                pbLoading.setProgress(newProgress);
                if (100 == newProgress) {
                    pbLoading.setVisibility(View.GONE);
                    isShowCompleted = true;
                    ivBackOrRefresh.setImageResource(R.mipmap.btn_back);
                } else {
                    if (!isShowCompleted) {
                        ivBackOrRefresh.setImageResource(R.mipmap.btn_refresh);
                    }
                    pbLoading.setVisibility(View.VISIBLE);
                }
            }
        });

        mX5WebView.setWebViewClient(new WebViewClient() {

            // Every path returns true, so the WebView never navigates on its own; the URL is
            // either dropped, replaced by finishing the screen, or reloaded explicitly by loadUrl
            // below.
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                // Opening the cart while checkAccessToken fails starts LoginActivity and drops the
                // navigation.
                if (url.contains("https://www.shop.example/index.php?route=checkout/cart")) {
                    if (!checkAccessToken()) {
                        Log.i(tag, url);
                        return true;
                    }
                }
                // The home check runs first. For example, a home URL closes this screen and asks
                // the index screen for tab 0, and the account page asks for tab 4. The cart URL
                // contains "index.php?" right after the slash, so it does not match the home
                // pattern.
                if (url.contains("https://www.shop.example/?")) {
                    finish();
                    EventBusFactory.getBus().post(new Event.skipToIndexActivityEvent(0));
                } else if (url.contains("https://www.shop.example/index.php?route=account/account")) {
                    finish();
                    EventBusFactory.getBus().post(new Event.skipToIndexActivityEvent(4));
                } else {
                    // An order page moves the state from COMMON to ORDER. In any other state, an
                    // order URL falls through and, unless it is a checkout connect URL, resets the
                    // state to COMMON.
                    if (url.contains("account/order") && COMMON == activityTag) {
                        Log.i(tag, "---------2");
                        activityTag = ORDER;
                    } else if (url.contains("index.php?route=checkout/checkout/connect")  ///去结算 会跳转到支付窗口 关掉是支付详情
                            && !mX5WebView.copyBackForwardList().getCurrentItem().getUrl().contains("index.php?route=account/order/info&order_id")) {
                        // The connect URL counts as pay-info only when the current history entry
                        // is not already an order info page, and it is kept in nowUrl for
                        // getOrderID to rewrite.
                        Log.i("BlankFragment", "info");
                        activityTag = ORDER_PAY_INFO;
                        nowUrl = url;
                    } else {
                        activityTag = COMMON;
                    }
                    if (url.contains("product/product&product_id")) {
                        Log.i("BlankFragment", "product");
                        // Product URLs are recorded whatever state was chosen above.
                        productUrl = url;
                    }
                    webView.loadUrl(url);
                    shareView.getProductId(url);
                }
                Log.i(tag, url);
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

        mX5WebView.addJavascriptInterface(new JavaScriptInterface(this), "androidJSInterface");

    }

    private static boolean isShopUrl(String url) {
        String host = url == null ? null : Uri.parse(url).getHost();
        return host != null && host.equalsIgnoreCase("www.shop.example");
    }

    /**
     * An access token shorter than 32 characters counts as logged out, which opens LoginActivity
     * and returns false. The bridge also calls this method from a background thread.
     */
    public boolean checkAccessToken() {
        if (Account.getInstance() == null || Account.getInstance().getAccessToken().length() < 32) {
            Intent it = new Intent(mActivity, LoginActivity.class);
            startActivity(it);
            return false;
        }
        return true;
    }


    /**
     * JavaScript and DOM storage are enabled so the page can run and reach the androidJSInterface
     * bridge. LOAD_NO_CACHE makes each load skip the cache.
     */
    private void initWebViewSettings() {
        WebSettings webSetting = mX5WebView.getSettings();
        webSetting.setAllowFileAccess(true);
        webSetting.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webSetting.setSupportZoom(true);
        webSetting.setBuiltInZoomControls(true);
        webSetting.setUseWideViewPort(true);
        webSetting.setLoadWithOverviewMode(true);
        webSetting.setSupportMultipleWindows(false);
        webSetting.setAppCacheEnabled(true);
        webSetting.setDomStorageEnabled(true);
        webSetting.setJavaScriptEnabled(true);
        webSetting.setGeolocationEnabled(true);
        webSetting.setAppCacheMaxSize(Long.MAX_VALUE);
        webSetting.setPluginState(WebSettings.PluginState.ON_DEMAND);
        webSetting.setJavaScriptCanOpenWindowsAutomatically(true);
        webSetting.setCacheMode(WebSettings.LOAD_NO_CACHE);
        mX5WebView.setWebContentsDebuggingEnabled(true);

    }

    WebView mX5WebView;

    private void initView() {
        mX5WebView.loadUrl(link);
        // Logs the raw extra, without the tokens that init appended.
        Log.i(tag, getIntent().getBundleExtra("bundle").getString("link"));
    }

    /**
     * Its methods are called from page JavaScript on a WebView thread, not the main thread, so UI
     * work is passed to the handler.
     */
    private class JavaScriptInterface {

        private Context mContext;

        public JavaScriptInterface(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public void androidNativeFinish() {
            handler.sendMessage(handler.obtainMessage(0, "finish"));
        }

        @JavascriptInterface
        public void androidNativeShare() {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    handler.sendMessage(handler.obtainMessage(0, "Share"));
                }
            };
            new Thread(runnable).start();
        }

        @JavascriptInterface
        public void androidNativePay(String orderId) {
            // orderId must be stored before the message is posted, because weiXinPrepay reads it
            // when the handler runs.
            DetailsActivity.this.orderId = orderId;
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    handler.sendMessage(handler.obtainMessage(0, "pay"));
                }
            };
            new Thread(runnable).start();

        }


        /**
         * checkAccessToken runs on a fresh thread and may start LoginActivity from there.
         */
        @JavascriptInterface
        public void appNativeCart() {
            System.out.println("android native cart ");
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    checkAccessToken();
                }
            };
            new Thread(runnable).start();
        }

        @JavascriptInterface
        public void getOrderID(String orderId) {
            DetailsActivity.this.orderId = orderId;
            nowUrl = nowUrl.replace("checkout/checkout/connect", "account/order/info&order_id=" + DetailsActivity.this.orderId);
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                }
            };
            new Thread(runnable).start();

        }

        @JavascriptInterface
        public void saveQRCode(String url) {
            System.out.println("android native saveQRCode ");
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    downloadImg(url);
                }
            };
            handler.sendMessage(handler.obtainMessage(1, runnable));
        }
    }

    public void downloadImg(String url) {
        ImageDownloadUtils.downloadImg(this, url);
    }

    private ProgressDialog progressDialog;
    /**
     * Created during construction on the main thread, so it handles messages there. Every message
     * is ignored unless the WebView's current URL is on the shop host.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            //只响应本店页面的调用
            if (!isShopUrl(mX5WebView.getUrl())) return;

            // what 0 carries a command string: "Share", "pay" or "finish". what 1 carries a
            // Runnable.
            if (msg.what == 0) {
                //主线程收到消息后要执行的操作
                if (null != msg.obj) {
                    if (msg.obj.equals("Share")) {
                        showSheetDialog();
                    } else if (msg.obj.equals("pay")) {
                        weiXinPrepay();
                    } else if (msg.obj.equals("finish")) {
                        finish();
                    }
                }

            } else if (msg.what == 1) {
                //保存二维码
                new Thread((Runnable) msg.obj).start();
            }
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back_or_refresh:
            case R.id.ll_back_or_refresh_all:
                Log.i("BlankFragment", "onClick: ");
                Log.i("BlankFragment", "isShowCompleted: " + isShowCompleted);
                if (isShowCompleted) {
                    onKeyDown(KeyEvent.KEYCODE_BACK);
                } else {
                    mX5WebView.reload();
                }
                break;
        }
    }



    private void showSheetDialog() {
        shareView.show();
    }

    private void weiXinPrepay() {
        // Posts order_id to the prepay URL with both tokens appended. The work starts on a new
        // thread but uses asynchronous enqueue, so the response is handled on an OkHttp callback
        // thread.
        final String url = "https://www.shop.example/?route=checkout/checkout/wevhatAppPay" + appToken.getData().getApp_token() + Account.getInstance().getAccessToken();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    OkHttpClient client = new OkHttpClient();
                    //创建一个请求实例
                    FormBody requestBody = new FormBody.Builder()
                            .add("order_id", orderId)
                            .build();

                    Request request = new Request.Builder()
                            .url(url)
                            .post(requestBody)
                            .build();
                    client.newCall(request).enqueue(new okhttp3.Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            // Only a successful response whose parsed code is 0 goes on to toPay,
                            // on the callback thread. Failures and other responses end silently.
                            if (response.isSuccessful()) {
                                String body = response.body().string();
                                Log.i(tag, "onResponse: " + body);
                                JSONObject bodyObject = JSONObject.parseObject(body);
                                weiXinPay = JSON.toJavaObject(bodyObject, WeiXinPay.class);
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
     * Fills req from the prepay response, with a fresh timestamp and the fixed package value. The
     * TreeMap orders the six keys as appid, noncestr, package, partnerid, prepayid, timestamp
     * before SignUtil signs them. The pay result is not returned here; reload on success comes
     * through the PaySuccess event.
     */
    public void toPay() {
        req.appId = WX_APP_ID;
        req.partnerId = weiXinPay.getMch_id();
        req.prepayId = weiXinPay.getPrepay_id();
        req.nonceStr = weiXinPay.getNonce_str();
        req.timeStamp = String.valueOf(GenTimeStampUtil.genTimeStamp());
        req.packageValue = "Sign=WXPay";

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


    /**
     * The private overload returns false after handling back, so super only ever sees other keys.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (!onKeyDown(keyCode)) return false;
        return super.onKeyDown(keyCode, event);
    }

    private boolean onKeyDown(final int keyCode) {
        Log.i("BlankFragment", "onKeyDown " + keyCode + " ss = " + KeyEvent.KEYCODE_BACK + " activity == " + activityTag);
        // In COMMON with history, this goes back one page. If there are more than two entries and
        // the second-to-last is an order page, the state becomes ORDER and the method returns
        // early. Any other state, including ORDER or COMMON with no history, falls to finish.
        if (keyCode == KeyEvent.KEYCODE_BACK) { //表示按返回键 时的操作
            InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
            if (null != mX5WebView && mX5WebView.canGoBack() && COMMON == activityTag) {
                int size = mX5WebView.copyBackForwardList().getSize() - 2;
                if (mX5WebView.copyBackForwardList().getSize() > 2 && mX5WebView.copyBackForwardList().getItemAtIndex(size).getUrl().contains("account/order")) {
                    activityTag = ORDER;
                    mX5WebView.goBack();
                    return false;
                }
                mX5WebView.goBack();   //后退
                Log.i("BlankFragment", "goBack ");
            } else if (null != mX5WebView && ORDER_PAY_INFO == activityTag) {
                // Loads the order info URL with the tokens appended. Clearing history keeps the
                // earlier checkout pages out of reach of WebView back, and the next press goes to
                // the cart.
                mX5WebView.loadUrl(nowUrl + appToken.getData().getApp_token() + Account.getInstance().getAccessToken());
                mX5WebView.clearHistory();
                Log.i("BlankFragment", "goBack info == " + nowUrl);
                activityTag = ORDER_CART;
                return false;
            } else if (null != mX5WebView && ORDER_CART == activityTag) {
                // This reload is issued even when the screen then finishes because no product URL
                // was recorded.
                mX5WebView.loadUrl("https://www.shop.example/index.php?route=checkout/cart" + appToken.getData().getApp_token() + Account.getInstance().getAccessToken());
                mX5WebView.clearHistory();
                Log.i("BlankFragment", "goBack cart == " + "https://www.shop.example/index.php?route=checkout/cart");
                if (null == productUrl || productUrl.isEmpty()) {
                    finish();
                } else {
                    activityTag = ORDER_PRODUCT;
                    return false;
                }
            } else if (null != mX5WebView && ORDER_PRODUCT == activityTag) {
                // Returns to the last product page; the state then falls through to COMMON below.
                mX5WebView.loadUrl(productUrl);
                mX5WebView.clearHistory();
                Log.i("BlankFragment", "goBack cart == " + productUrl);
            } else {
                finish();
            }
            // Reached after a plain goBack, a product reload or a finish; all three leave the
            // state at COMMON.
            activityTag = COMMON;
            return false;
        }
        return true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.i("BlankFragment", "onStop ");

    }

    /**
     * Runs on the main thread and reloads the page after a successful payment event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void messagePaySuccessEvent(Event.PaySuccess paySuccessEvent) {
        mX5WebView.reload();
    }
}
