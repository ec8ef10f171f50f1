package com.midelio.xifei;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import com.midelio.xifei.entity.Account;
import com.midelio.xifei.entity.UserInfo;
import com.midelio.xifei.wxapi.Constants;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.smtt.sdk.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import stubs.shop.ShopStandIn;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs each test against the shop stand-in, and destroys the screens it started so that none
 * stays subscribed to the app's EventBus.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ShopTestSupport {
    static final String SHOP = "https://www.shop.example/";
    static final String PRODUCT_42 = SHOP + "index.php?route=product/product&product_id=42";

    ShopStandIn shop;
    /** What the app handed to WeChat, once recordWeChat() has replaced Constants.wx_api. */
    final List<BaseReq> sentToWeChat = new ArrayList<>();
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    @Before
    public void startShop() throws Exception {
        shop = ShopStandIn.start();
        Account.getInstance().clear();
    }

    @After
    public void stopShop() throws Exception {
        for (ActivityController<?> controller : controllers) {
            controller.destroy();
        }
        shop.stop();
    }

    <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.add(controller);
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    DetailsActivity startDetails(String link) {
        Bundle bundle = new Bundle();
        bundle.putString("link", link);
        return start(DetailsActivity.class, new Intent().putExtra("bundle", bundle));
    }

    /** Logs in through the app's login screen, as the running app does. */
    void login(String mobile, String password) throws Exception {
        final LoginActivity login = start(LoginActivity.class, new Intent());
        ((EditText) login.findViewById(R.id.mobile_et)).setText(mobile);
        ((EditText) login.findViewById(R.id.password_et)).setText(password);
        login.findViewById(R.id.login_bt).performClick();
        waitFor(login::isFinishing);
    }

    String appToken() {
        return UserInfo.readFromAppToken(RuntimeEnvironment.getApplication()).getData().getApp_token();
    }

    static ShadowWebView web(WebView x5) {
        return shadowOf((android.webkit.WebView) x5.getView());
    }

    /** Calls a method of the page's JavaScript interface "androidJSInterface" on a thread of its own, as the page does. */
    static void js(WebView x5, String method, String... args) throws Exception {
        Object bridge = web(x5).getJavascriptInterface("androidJSInterface");
        for (Method m : bridge.getClass().getDeclaredMethods()) {
            if (m.getName().equals(method)) {
                m.setAccessible(true);
                FutureTask<Object> call = new FutureTask<>(() -> m.invoke(bridge, (Object[]) args));
                new Thread(call).start();
                call.get();
            }
        }
    }

    /** Lets the threads that the bridge started hand their messages to the main looper, then runs them. */
    static void settle() throws Exception {
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
    }

    void recordWeChat() {
        Constants.wx_api = (IWXAPI) Proxy.newProxyInstance(IWXAPI.class.getClassLoader(), new Class<?>[]{IWXAPI.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("sendReq")) {
                        synchronized (sentToWeChat) {
                            sentToWeChat.add((BaseReq) args[0]);
                        }
                    }
                    return method.getReturnType() == boolean.class ? false : null;
                });
    }

    /** Runs the main looper until the condition holds, for at most 10 s. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper();
            if (condition.call()) {
                return;
            }
            Thread.sleep(50);
        }
        assertTrue("timed out", condition.call());
    }
}
