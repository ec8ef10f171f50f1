/*
 * Tests logging in through LoginActivity. A correct login stores the access token in memory and in
 * the "userinfo" preferences without a password, then reloads the open cart tab with the token. A
 * wrong password shows the server's message, saves nothing, and back returns a cancelled result.
 */
package com.midelio.xifei;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.midelio.xifei.entity.Account;
import com.midelio.xifei.eventbus.Event;
import com.midelio.xifei.eventbus.EventBusFactory;
import com.midelio.xifei.fragment.BlankFragmentCommon;
import com.tencent.smtt.sdk.WebView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginActivityTest extends ShopTestSupport {

    /**
     * Returns "" when no token has been saved.
     */
    private static String savedToken() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("userinfo", Context.MODE_PRIVATE)
                .getString("accessToken", "");
    }

    @Test
    public void theRightPasswordLogsInAndTheOpenCartReloadsWithTheToken() throws Exception {
        IndexActivity index = start(IndexActivity.class, new Intent());
        waitFor(() -> !appToken().isEmpty());
        // Showing the cart tab first lets the test see that the login reloads it.
        EventBusFactory.getBus().post(new Event.skipToIndexActivityEvent(3));
        ShadowLooper.idleMainLooper();
        BlankFragmentCommon cart = (BlankFragmentCommon) index.getSupportFragmentManager().findFragmentByTag("tab3");
        WebView x5 = cart.getView().findViewById(R.id.search_wb);

        login("13800000000", "tea123456");
        String token = Account.getInstance().getAccessToken();
        // The stored token keeps the "&access_token=" prefix followed by at least 18 word
        // characters, and the saved copy is identical.
        assertTrue(token.matches("&access_token=\\w{18,}"));
        assertEquals(token, savedToken());
        assertFalse("the password is not kept", RuntimeEnvironment.getApplication()
                .getSharedPreferences("userinfo", Context.MODE_PRIVATE).contains("password"));
        assertTrue(cart.checkAccessToken());
        assertEquals(SHOP + "index.php?route=checkout/cart" + appToken() + token, web(x5).getLastLoadedUrl());
    }

    @Test
    public void aWrongPasswordShowsTheMessageAndSavesNothing() throws Exception {
        LoginActivity login = start(LoginActivity.class, new Intent());
        ((EditText) login.findViewById(R.id.mobile_et)).setText("13800000000");
        ((EditText) login.findViewById(R.id.password_et)).setText("wrong");
        login.findViewById(R.id.login_bt).performClick();
        // Login runs off the main thread, so the test waits for a toast before asserting.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals("手机号或密码错误", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
        // A failed login leaves both the in-memory and saved tokens empty.
        assertEquals("", Account.getInstance().getAccessToken());
        assertEquals("", savedToken());

        // Backing out of the screen gives RESULT_CANCELED to the caller.
        login.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(login).getResultCode());
    }
}
