package com.midelio.xifei;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.midelio.xifei.entity.Account;
import com.midelio.xifei.entity.UserInfo;
import com.midelio.xifei.eventbus.Event;
import com.midelio.xifei.eventbus.EventBusFactory;
import com.midelio.xifei.fragment.BlankFragmentCommon;
import com.tencent.smtt.sdk.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric tests of the tabbed home screen against the test shop server. They cover restoring a
 * saved login and fetching or reusing the app token. They check the popular, latest, category and
 * banner lists, the clicks that open DetailsActivity, and that tabs are made only when first shown
 * and reload when shown again. They also check how logout, the login result and the back key reach
 * the shown web tab. Tabs are found by their fragment tag, and bus events are followed by running
 * the main looper.
 */
public class IndexActivityTest extends ShopTestSupport {

    /**
     * Set by startIndex; the tab helpers read it, so they need startIndex to run first.
     */
    private IndexActivity index;

    private IndexActivity startIndex() throws Exception {
        index = start(IndexActivity.class, new Intent());
        LinearLayout popular = index.findViewById(R.id.popular_products);
        // Waiting for both values means the home data and the token fetch have each finished
        // before any assert.
        waitFor(() -> popular.getChildCount() > 0 && !appToken().isEmpty());
        return index;
    }

    /**
     * Tags are "tab" plus position: 0 home, 1 category, 2 search, 3 cart, 4 my. A tab that has
     * never been shown returns null.
     */
    private Fragment tab(int position) {
        return index.getSupportFragmentManager().findFragmentByTag("tab" + position);
    }

    /**
     * The category tab's web view is dashboard_wb, while search, cart and my use search_wb.
     */
    private static WebView tabWeb(Fragment fragment, int id) {
        return fragment.getView().findViewById(id);
    }

    /**
     * Running the main looper after posting makes the event's tab switch or screen start visible
     * to the next assert.
     */
    private void post(Object event) {
        EventBusFactory.getBus().post(event);
        ShadowLooper.idleMainLooper();
    }

    private String linkOfNextDetails() {
        Intent next = shadowOf(index).getNextStartedActivity();
        assertEquals(DetailsActivity.class.getName(), next.getComponent().getClassName());
        // Each details screen gets its link as "link" inside the "bundle" extra.
        return next.getBundleExtra("bundle").getString("link");
    }

    @Test
    public void startRestoresLoginShowsHomeDataAndSavesAnAppToken() throws Exception {
        // The token is saved to preferences and then cleared from memory, so only the saved copy
        // can restore it.
        Account.getInstance().setAccessToken("t0123456789abcdef01");
        UserInfo.saveToPreAccount(RuntimeEnvironment.getApplication(), Account.getInstance());
        Account.getInstance().clear();

        startIndex();
        // The saved value had no prefix and comes back as "&access_token=" plus the token.
        assertEquals("&access_token=t0123456789abcdef01", Account.getInstance().getAccessToken());
        // The app token must be "&app_token=" followed by at least 18 word characters.
        assertTrue(appToken().matches("&app_token=\\w{18,}"));
        assertTrue(tab(0) instanceof BlankFragmentHome);
        assertTrue(((RadioButton) index.findViewById(R.id.tab_home)).isChecked());

        LinearLayout popular = index.findViewById(R.id.popular_products);
        assertEquals(2, popular.getChildCount());
        assertEquals("NO.2", ((TextView) popular.getChildAt(1).findViewById(R.id.number)).getText().toString());
        assertEquals("普洱茶饼", ((TextView) popular.getChildAt(1).findViewById(R.id.text)).getText().toString());
        GridView latest = index.findViewById(R.id.latest_products_gv);
        View first = latest.getAdapter().getView(0, null, latest);
        View second = latest.getAdapter().getView(1, null, latest);
        assertEquals("白瓷茶杯", ((TextView) second.findViewById(R.id.tvTitle)).getText().toString());
        assertEquals("36.50", ((TextView) second.findViewById(R.id.tvprice)).getText().toString());
        // Passing the first row back in as a recycled view for position 1 must rebind it to the
        // second product's title.
        latest.getAdapter().getView(1, first, latest);
        assertEquals("a recycled row shows its new product", "白瓷茶杯", ((TextView) first.findViewById(R.id.tvTitle)).getText().toString());
        GridView categories = index.findViewById(R.id.product_categories_gv);
        assertEquals(2, categories.getAdapter().getCount());
        View cell = categories.getAdapter().getView(0, null, categories);
        categories.getAdapter().getView(1, null, categories);
        // The cell made for position 0 is recycled for position 1 and must show that category's
        // title.
        categories.getAdapter().getView(1, cell, categories);
        assertEquals("茶具", ((TextView) cell.findViewById(R.id.tvTitle)).getText().toString());

        StringBuilder overTls = new StringBuilder();
        // A zero timeout returns null as soon as the recorded queue is empty, so this drains only
        // requests already made.
        for (RecordedRequest request; (request = shop.takeRequest(0, TimeUnit.SECONDS)) != null; ) {
            overTls.append(request.getRequestLine());
        }
        assertTrue(overTls.toString().contains("route=api/v1/token/getToken"));
        assertTrue(overTls.toString().contains("route=api/v1/product/home"));
    }

    @Test
    public void homeDataThatArrivesAfterTheScreenIsGoneIsDropped() throws Exception {
        // The screen is destroyed before its home data arrives; the test passes if handling the
        // late data throws nothing.
        ActivityController<IndexActivity> controller = Robolectric.buildActivity(IndexActivity.class).create().start().resume();
        BlankFragmentHome home = (BlankFragmentHome) controller.get().getSupportFragmentManager().findFragmentByTag("tab0");
        controller.destroy();
        waitFor(() -> home.productHome != null);
        settle();
    }

    @Test
    public void aSavedAppTokenIsNotFetchedAgain() throws Exception {
        startIndex();
        String saved = appToken();
        index.finish();
        // Empties the queue so the loop below sees only the second start's requests.
        while (shop.takeRequest(0, TimeUnit.SECONDS) != null) {
            // drop the first start's requests
        }
        startIndex();
        assertEquals(saved, appToken());
        // The second start reuses the saved token, so no getToken request is made.
        for (RecordedRequest request; (request = shop.takeRequest(0, TimeUnit.SECONDS)) != null; ) {
            assertFalse(request.getRequestLine().contains("getToken"));
        }
    }

    @Test
    public void homeClicksOpenDetailsWithTheirLinksAndTheSearchIconShowsTheSearchTab() throws Exception {
        startIndex();
        LinearLayout popular = index.findViewById(R.id.popular_products);
        // Child 1 of the popular list opens product 44, and position 1 of the latest grid opens
        // product 43: each list keeps its own order.
        popular.getChildAt(1).performClick();
        assertEquals(SHOP + "index.php?route=product/product&product_id=44", linkOfNextDetails());

        GridView latest = index.findViewById(R.id.latest_products_gv);
        latest.getAdapter().getView(1, null, latest).performClick();
        assertEquals(SHOP + "index.php?route=product/product&product_id=43", linkOfNextDetails());

        GridView categories = index.findViewById(R.id.product_categories_gv);
        categories.getAdapter().getView(0, null, categories).performClick();
        assertEquals(SHOP + "index.php?route=product/category&path=20", linkOfNextDetails());

        index.findViewById(R.id.member_benefits_iv).performClick();
        assertEquals(SHOP + "index.php?route=account/account", linkOfNextDetails());

        RecyclerView banner = index.findViewById(R.id.recycler);
        RecyclerView.ViewHolder holder = banner.getAdapter().createViewHolder(banner, 0);
        banner.getAdapter().bindViewHolder(holder, 0);
        holder.itemView.performClick();
        assertEquals(PRODUCT_42, linkOfNextDetails());
        // Rebinding the same holder to banner 1, which has no link, must clear the click that
        // banner 0 set.
        banner.getAdapter().bindViewHolder(holder, 1);
        holder.itemView.performClick();
        assertNull("a banner without a link opens nothing", shadowOf(index).getNextStartedActivity());

        // The search icon checks the search tab, hides home and loads the search page with the app
        // token.
        index.findViewById(R.id.search_iv).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(((RadioButton) index.findViewById(R.id.tab_search)).isChecked());
        assertTrue(tab(0).isHidden());
        assertEquals(SHOP + "index.php?route=product/search" + appToken(),
                web(tabWeb(tab(2), R.id.search_wb)).getLastLoadedUrl());
    }

    @Test
    public void aTabLoadsWhenFirstShownAndRefreshesWhenShownAgain() throws Exception {
        startIndex();
        // Showing the home tab must not create the my tab.
        assertNull("hidden tabs are not made before they are shown", tab(4));

        post(new Event.skipToIndexActivityEvent(4));
        assertTrue(((RadioButton) index.findViewById(R.id.tab_my)).isChecked());
        ShadowWebView account = web(tabWeb(tab(4), R.id.search_wb));
        assertEquals(SHOP + "index.php?route=account/account" + appToken(), account.getLastLoadedUrl());
        // The first show loads the page without clearing the cache.
        assertFalse(account.wasClearCacheCalled());

        index.findViewById(R.id.tab_category).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(tab(4).isHidden());
        assertEquals(SHOP + "index.php?route=product/category" + appToken(),
                web(tabWeb(tab(1), R.id.dashboard_wb)).getLastLoadedUrl());

        // Showing tab 4 again unhides the same fragment, and its refresh clears the cache.
        post(new Event.skipToIndexActivityEvent(4));
        assertFalse(tab(4).isHidden());
        assertTrue("shown again: onRefresh reloads", account.wasClearCacheCalled());
    }

    @Test
    public void logoutAsksForLoginAndTheResultGoesToTheShownTab() throws Exception {
        startIndex();
        // The cart tab is shown first, so the login result is delivered to it.
        post(new Event.skipToIndexActivityEvent(3));
        post(new Event.LogoutSuccess());
        ShadowActivity.IntentForResult login = shadowOf(index).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        // Logout opens LoginActivity for a result with request code 1.
        assertEquals(1, login.requestCode);

        // After an OK result the cart reloads with the token set here, following the app token.
        Account.getInstance().setAccessToken("&access_token=0123456789abcdef0123");
        shadowOf(index).receiveResult(login.intent, Activity.RESULT_OK, null);
        assertEquals(SHOP + "index.php?route=checkout/cart" + appToken() + "&access_token=0123456789abcdef0123",
                web(tabWeb(tab(3), R.id.search_wb)).getLastLoadedUrl());

        post(new Event.LogoutSuccess());
        // A cancelled login switches back to home and unhides tab 0.
        shadowOf(index).receiveResult(shadowOf(index).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        ShadowLooper.idleMainLooper();
        assertTrue("a cancelled login shows the home tab", ((RadioButton) index.findViewById(R.id.tab_home)).isChecked());
        assertFalse(tab(0).isHidden());
    }

    @Test
    public void theBackKeyGoesBackInTheShownWebTab() throws Exception {
        startIndex();
        post(new Event.skipToIndexActivityEvent(4));
        ShadowWebView account = web(tabWeb(tab(4), R.id.search_wb));
        // With history to go back to, back is used by the web tab: goBack runs once, onKeyDown
        // returns true and the screen stays open.
        account.setCanGoBack(true);
        assertTrue(index.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, account.getGoBackInvocations());
        assertFalse(index.isFinishing());
    }
}
