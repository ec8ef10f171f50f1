/*
 * Robolectric tests of the details screen and its X5 WebView. They check that the screen loads its
 * link with the app token and access token appended. They check how the web client routes clicked
 * links: shop pages load in place, the cart opens login when there is no token, and account or
 * home links close the screen and switch IndexActivity's tab. They also cover the access-token
 * length check and how the back key moves through order info, the cart and page history. Helpers
 * call the web client and key handling directly, then run the work queued on the main looper.
 */
package com.midelio.xifei;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.RadioButton;

import com.midelio.xifei.entity.Account;
import com.tencent.smtt.sdk.WebView;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DetailsActivityTest extends ShopTestSupport {

    private static final String PRODUCT_43 = SHOP + "index.php?route=product/product&product_id=43";
    /**
     * The whole string is 34 characters, above the 32 that checkAccessToken needs.
     */
    private static final String TOKEN = "&access_token=0123456789abcdef0123";

    private static WebView webView(DetailsActivity details) {
        return details.findViewById(R.id.webview);
    }

    /**
     * Calls the client the way a tapped link would, then runs queued main-looper work so any
     * screen start or tab switch is done before the asserts.
     */
    private static void click(WebView x5, String url) {
        x5.getWebViewClient().shouldOverrideUrlLoading(x5, url);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Only ACTION_DOWN is sent, so the screen's onKeyDown alone decides what back does.
     */
    private static void back(DetailsActivity details) {
        details.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    /**
     * Robolectric removes the intent it returns, so a second call sees only starts made after the
     * first; null means nothing was started.
     */
    private static String startedClass(DetailsActivity details) {
        Intent next = shadowOf(details).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void detailsLoadsItsLinkWithTheTokensAndRoutesLinks() throws Exception {
        // IndexActivity is started first so it exists to switch tabs, and the test waits for the
        // app token because the expected URL contains it.
        IndexActivity index = start(IndexActivity.class, new Intent());
        waitFor(() -> !appToken().isEmpty());
        Account.getInstance().setAccessToken(TOKEN);
        DetailsActivity details = startDetails(PRODUCT_42);
        WebView x5 = webView(details);
        assertEquals(PRODUCT_42 + appToken() + TOKEN, web(x5).getLastLoadedUrl());
        assertFalse(details.getSupportActionBar().isShowing());

        // A shop product link loads as given, with no tokens appended.
        click(x5, PRODUCT_43);
        assertEquals(PRODUCT_43, web(x5).getLastLoadedUrl());

        // With an empty token, the cart link opens LoginActivity instead and the page stays on
        // product 43.
        Account.getInstance().setAccessToken("");
        click(x5, SHOP + "index.php?route=checkout/cart");
        assertEquals("the cart needs a login", LoginActivity.class.getName(), startedClass(details));
        assertEquals(PRODUCT_43, web(x5).getLastLoadedUrl());

        // After a link to another host, a finish call from that page's script leaves the screen
        // open.
        click(x5, "https://other.example/page");
        js(x5, "androidNativeFinish");
        settle();
        assertFalse("another host's page can't close the screen", details.isFinishing());

        click(x5, SHOP + "index.php?route=account/account");
        assertTrue(details.isFinishing());
        assertTrue(((RadioButton) index.findViewById(R.id.tab_my)).isChecked());

        // A second details screen is needed because the one above is already finishing.
        click(webView(startDetails(PRODUCT_42)), SHOP + "?route=common/home");
        assertTrue(((RadioButton) index.findViewById(R.id.tab_home)).isChecked());
    }

    @Test
    public void checkAccessTokenWantsThirtyTwoCharacters() {
        // "&access_token=" is 14 characters, so 14 + 17 = 31 fails and opens login, and 14 + 18 =
        // 32 passes without starting anything.
        DetailsActivity details = startDetails(PRODUCT_42);
        Account.getInstance().setAccessToken("&access_token=" + "0123456789abcdef0");
        assertFalse(details.checkAccessToken());
        assertEquals(LoginActivity.class.getName(), startedClass(details));

        Account.getInstance().setAccessToken("&access_token=" + "0123456789abcdef01");
        assertTrue(details.checkAccessToken());
        assertNull(startedClass(details));
    }

    @Test
    public void backAfterCheckoutGoesToTheOrderInfoThenTheCartThenTheProduct() throws Exception {
        Account.getInstance().setAccessToken(TOKEN);
        DetailsActivity details = startDetails(PRODUCT_42);
        WebView x5 = webView(details);
        ShadowWebView shadow = web(x5);
        click(x5, PRODUCT_43);
        // The history entry lets the third back press below return to product 43.
        shadow.pushEntryToHistory(PRODUCT_43);
        click(x5, SHOP + "index.php?route=checkout/checkout/connect");
        // The page script reports order 43, which the first back press turns into the order-info
        // URL with both tokens, clearing history.
        js(x5, "getOrderID", "43");

        back(details);
        assertEquals(SHOP + "index.php?route=account/order/info&order_id=43" + appToken() + TOKEN, shadow.getLastLoadedUrl());
        assertTrue(shadow.wasClearHistoryCalled());
        back(details);
        assertEquals(SHOP + "index.php?route=checkout/cart" + appToken() + TOKEN, shadow.getLastLoadedUrl());
        assertFalse(details.isFinishing());
        back(details);
        assertEquals(PRODUCT_43, shadow.getLastLoadedUrl());
        assertFalse(details.isFinishing());
        back(details);
        assertTrue(details.isFinishing());
    }

    @Test
    public void backGoesBackInThePageAndLeavesAfterTheOrderList() throws Exception {
        // The history is category then product 42. The first back press calls goBack once. The
        // test then adds the order list and order info, and a second back calls goBack again. That
        // returns to the order list, from which back closes the screen.
        DetailsActivity details = startDetails(SHOP + "index.php?route=account/order");
        ShadowWebView shadow = web(webView(details));
        shadow.pushEntryToHistory(SHOP + "index.php?route=product/category");
        shadow.pushEntryToHistory(SHOP + "index.php?route=product/product&product_id=42");
        back(details);
        assertEquals(1, shadow.getGoBackInvocations());
        assertFalse(details.isFinishing());

        shadow.pushEntryToHistory(SHOP + "index.php?route=account/order");
        shadow.pushEntryToHistory(SHOP + "index.php?route=account/order/info&order_id=43");
        back(details);
        assertEquals(2, shadow.getGoBackInvocations());
        assertFalse(details.isFinishing());
        back(details);
        assertTrue("back from the order list leaves", details.isFinishing());
    }
}
