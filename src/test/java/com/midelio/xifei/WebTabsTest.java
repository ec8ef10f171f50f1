/*
 * Drives the tabs of IndexActivity under Robolectric against the local shop server that
 * ShopTestSupport starts, and checks how each tab's web view routes links. Same-host shop links
 * are loaded again with the app token and, when one is set, the access token appended. Links to
 * other hosts load untouched and get no dialog from the JavaScript bridge. Some account routes
 * open other screens, a login prompt or a logout dialog instead. Each test starts the index, waits
 * for the app token, and shows a tab by posting the event the app itself uses. Bridge replies
 * arrive through the main looper, so checks use waitFor or settle.
 */
package com.midelio.xifei;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import com.midelio.xifei.entity.Account;
import com.midelio.xifei.eventbus.Event;
import com.midelio.xifei.eventbus.EventBusFactory;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.smtt.sdk.WebView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WebTabsTest extends ShopTestSupport {

    /**
     * It already carries its "&access_token=" prefix, so every expected URL is the page, then
     * appToken(), then this constant, joined as they are.
     */
    private static final String TOKEN = "&access_token=0123456789abcdef0123";
    private IndexActivity index;

    private void startIndex() throws Exception {
        index = start(IndexActivity.class, new Intent());
        // The app token arrives from the server after the screen starts. Every expected URL embeds
        // appToken(), so checking earlier would compare against an empty token.
        waitFor(() -> !appToken().isEmpty());
    }

    /** Shows a tab of the started app; returns the tab's web view. */
    private WebView showTab(int position, int webViewId) {
        // Idling the main looper lets the subscriber switch tabs and commit the fragment before
        // the lookup. Fragments are tagged "tab" plus the position, so position 4 gives "tab4".
        EventBusFactory.getBus().post(new Event.skipToIndexActivityEvent(position));
        ShadowLooper.idleMainLooper();
        Fragment tab = index.getSupportFragmentManager().findFragmentByTag("tab" + position);
        // Tabs 3 and 4 both use R.id.search_wb, so the fragment tag, not the id, decides which web
        // view comes back.
        return tab.getView().findViewById(webViewId);
    }

    private static String lastUrl(WebView x5) {
        return web(x5).getLastLoadedUrl();
    }

    private static void click(WebView x5, String url) {
        // Calls the client the way a tapped link would. Idling then runs whatever it posted, such
        // as a load, a started activity or a dialog.
        x5.getWebViewClient().shouldOverrideUrlLoading(x5, url);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void categoriesTabAddsTheTokensToShopLinksAndAnswersThePage() throws Exception {
        startIndex();
        // The access token is set after the index has started. The expected first URL still
        // includes it, so the tab reads the token when it is first shown.
        Account.getInstance().setAccessToken(TOKEN);
        WebView x5 = showTab(1, R.id.dashboard_wb);
        String page = SHOP + "index.php?route=product/category" + appToken() + TOKEN;
        assertEquals(page, lastUrl(x5));

        click(x5, "https://other.example/page");
        assertEquals("https://other.example/page", lastUrl(x5));
        js(x5, "androidNativeShare");
        // Gives the bridge's thread time to post, so the null check below really means no dialog
        // was shown.
        settle();
        assertNull("another host's page gets no answer from the bridge", ShadowDialog.getLatestDialog());
        click(x5, SHOP + "index.php?route=product/category&path=20");
        assertEquals(SHOP + "index.php?route=product/category&path=20" + appToken() + TOKEN, lastUrl(x5));

        js(x5, "androidNativeFinish");
        // androidNativeFinish brings the tab back to its first page, tokens included. The reload
        // comes through the main looper, hence waitFor.
        waitFor(() -> page.equals(lastUrl(x5)));

        js(x5, "androidNativeShare");
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof ShareView && ShadowDialog.getLatestDialog().isShowing());

        // Swaps in the recording proxy before the pay call, so the PayReq built from the server's
        // prepay reply is captured rather than sent.
        recordWeChat();
        js(x5, "androidNativePay", "43");
        waitFor(() -> sentToWeChat.size() == 1);
        assertTrue(((PayReq) sentToWeChat.get(0)).prepayId.startsWith("wx"));
    }

    @Test
    public void searchTabAddsTheTokensToSameHostLinksOnly() throws Exception {
        startIndex();
        Account.getInstance().setAccessToken(TOKEN);
        WebView x5 = showTab(2, R.id.search_wb);
        String page = SHOP + "index.php?route=product/search" + appToken() + TOKEN;
        assertEquals(page, lastUrl(x5));

        click(x5, "https://other.example/page");
        assertEquals("https://other.example/page", lastUrl(x5));
        js(x5, "androidNativeShare");
        settle();
        assertNull("another host's page gets no answer from the bridge", ShadowDialog.getLatestDialog());
        String tea = SHOP + "index.php?route=product/search&search=tea";
        click(x5, tea);
        assertEquals(tea + appToken() + TOKEN, lastUrl(x5));

        js(x5, "androidNativeFinish");
        // Checked as soon as js() returns. The bridge method has finished on its own thread
        // without loading anything, and the reload only comes later through the main looper.
        assertEquals("the bridge's own thread leaves the web view alone", tea + appToken() + TOKEN, lastUrl(x5));
        waitFor(() -> page.equals(lastUrl(x5)));
    }

    @Test
    public void cartAndAccountTabsRouteTheirLinks() throws Exception {
        startIndex();
        WebView x5 = showTab(4, R.id.search_wb);
        // Without this blank page, the wait below could not tell the reload from the tab's first
        // load of the same URL.
        x5.loadUrl("about:blank");
        js(x5, "androidNativeFinish");
        assertEquals("the bridge's own thread leaves the web view alone", "about:blank", lastUrl(x5));
        // Only the app token is appended, because this test sets no access token.
        waitFor(() -> (SHOP + "index.php?route=account/account" + appToken()).equals(lastUrl(x5)));
        click(x5, SHOP + "index.php?route=account/account");
        assertEquals("the page's own link reloads with the tokens",
                SHOP + "index.php?route=account/account" + appToken(), lastUrl(x5));

        click(x5, SHOP + "index.php?route=account/order");
        // Order links are not loaded in the tab. They open DetailsActivity, with the link
        // unchanged in the "bundle" extra under "link".
        Intent details = shadowOf(index).getNextStartedActivity();
        assertEquals(DetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(SHOP + "index.php?route=account/order", details.getBundleExtra("bundle").getString("link"));

        click(x5, SHOP + "index.php?route=account/check_version");
        assertNull("the version check opens no page", shadowOf(index).getNextStartedActivity());

        click(x5, SHOP + "index.php?route=checkout/cart");
        assertEquals("the cart needs a login", LoginActivity.class.getName(),
                shadowOf(index).getNextStartedActivityForResult().intent.getComponent().getClassName());

        // A link with no index.php in its path switches the index to the home tab instead.
        click(x5, SHOP + "?route=common/home");
        assertTrue(((RadioButton) index.findViewById(R.id.tab_home)).isChecked());

        Fragment account = index.getSupportFragmentManager().findFragmentByTag("tab4");
        // Detaching and attaching the fragment throws away its view and builds it again. The check
        // then shows the fragment is still registered with the bus after that.
        index.getSupportFragmentManager().beginTransaction().detach(account).commitNow();
        index.getSupportFragmentManager().beginTransaction().attach(account).commitNow();
        assertTrue("a view made again subscribes once", EventBusFactory.getBus().isRegistered(account));
    }

    @Test
    public void logoutAsksThenClearsTheLoginAndBothPages() throws Exception {
        startIndex();
        // Logging in stores an access token, and the account tab's URL is then expected to end
        // with it.
        login("13800000000", "tea123456");
        // Both tabs are shown so that both web views exist when logout clears them.
        WebView cart = showTab(3, R.id.search_wb);
        WebView account = showTab(4, R.id.search_wb);
        assertTrue(lastUrl(account).endsWith(Account.getInstance().getAccessToken()));

        click(account, SHOP + "index.php?route=account/logout");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertFalse("cancel keeps the login", Account.getInstance().getAccessToken().isEmpty());

        click(account, SHOP + "index.php?route=account/logout");
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the logout work posted by the confirm button. Afterwards the token and its saved
        // preference are gone, both views last loaded an empty URL, and the login screen was
        // started for a result.
        ShadowLooper.idleMainLooper();
        assertEquals("", Account.getInstance().getAccessToken());
        assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("userinfo", Context.MODE_PRIVATE).contains("accessToken"));
        assertEquals("", lastUrl(cart));
        assertEquals("", lastUrl(account));
        assertEquals(LoginActivity.class.getName(),
                shadowOf(index).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }
}
