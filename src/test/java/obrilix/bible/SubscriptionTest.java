/*
 * Covers the screens reached from the home menu that deal with payment and with web pages. On the
 * subscription screen it tests the buy, error and manage paths; on the web page screen it tests
 * loading, offline handling and link handling. Each test starts from a fresh install and home
 * launch. fromMenu then clicks a menu item, checks that the queued intent names the expected
 * class, and opens it. Payment state is read back from the app's shared preferences. Web behaviour
 * is driven by calling the shadow WebView's client callbacks directly, in the order a page load
 * would fire them.
 */
package obrilix.bible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.anjlab.android.iab.v3.PurchaseInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import app.bible.db.AppSettings;
import obrilix.bible.vhpfimrquy.PersonsSamari;
import obrilix.bible.vhpfimrquy.TravaiBecaus;

/** The subscription screen (remove ads) and the store and video web pages. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionTest {
    /**
     * The home activity launched in setUp, whose menu fromMenu clicks.
     */
    private GospelsDaugh home;

    @Before
    public void setUp() throws Exception {
        Host.freshInstall();
        home = Host.launch();
        // Draining here leaves each test's first nextStarted for the intent that its own click
        // queues.
        while (Host.nextStarted() != null) { } // the home screen's notification-permission request
    }

    /** Opens the screen that a home-menu item starts. */
    private <T extends Activity> T fromMenu(int item, Class<T> type) {
        shadowOf(home).clickMenuItem(item);
        Intent next = Host.nextStarted();
        // The target class is checked before the intent is opened, so a menu item that starts the
        // wrong screen fails at this assertion.
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Host.open(next);
    }

    private static SharedPreferences prefs() {
        return AppSettings.INSTANCE.getSharedPrefs(RuntimeEnvironment.getApplication());
    }

    private static void assertUnpaid() {
        // Unpaid requires all three checks: no purchased flag, no stored purchase info and
        // isPremiumUser false. A partial write of payment state therefore also fails.
        assertFalse(prefs().getBoolean("isPurchased", false));
        assertNull(prefs().getString("purchaseInfo", null));
        assertFalse(AppSettings.INSTANCE.isPremiumUser(RuntimeEnvironment.getApplication()));
    }

    /** Remove ads opens the subscription screen (both billing strings are shipped), buy enabled by the shipped canbuy. */
    @Test
    public void removeAdsOpensSubscriptionAndBuyStartsNoPurchaseWithoutStore() {
        PersonsSamari screen = fromMenu(R.id.menu_ads, PersonsSamari.class);
        View buy = screen.findViewById(R.id.buy);
        assertTrue(buy.isEnabled());
        buy.performClick();
        // With no billing store under Robolectric, the click starts no activity and stores
        // nothing.
        Host.idleUntil(() -> true);
        assertNull(Host.nextStarted());
        assertUnpaid();
    }

    /** A purchase the library does not verify, and a billing error, show the error toast and store nothing. */
    @Test
    public void rejectedPurchaseOrBillingErrorShowsToastAndStoresNothing() {
        PersonsSamari screen = fromMenu(R.id.menu_ads, PersonsSamari.class);
        String json = "{\"orderId\":\"GPA.1\",\"packageName\":\"obrilix.bible\",\"productId\":\"remove_ads\","
                + "\"purchaseTime\":1700000000000,\"purchaseState\":0,\"purchaseToken\":\"tok\",\"autoRenewing\":true}";
        String error = screen.getString(R.string.qyourDuhko);
        // The JSON is paired with a signature that does not verify. onProductPurchased is called
        // directly, as the billing library's callback would be.
        screen.onProductPurchased("remove_ads", new PurchaseInfo(json, "bad-signature"));
        assertEquals(error, ShadowToast.getTextOfLatestToast());
        assertUnpaid();
        // Resetting makes the next check see the toast shown by onBillingError rather than the one
        // from the rejected purchase.
        ShadowToast.reset();
        // The code and exception are passed as given. Only the toast and the stored state are
        // checked.
        screen.onBillingError(6, new Exception("store unavailable"));
        assertEquals(error, ShadowToast.getTextOfLatestToast());
        assertUnpaid();
    }

    /** The manage link opens the store's subscription page for this product and package. */
    @Test
    public void manageLinkOpensSubscriptionPage() {
        PersonsSamari screen = fromMenu(R.id.menu_ads, PersonsSamari.class);
        screen.findViewById(R.id.xshephHuntin).performClick();
        Intent view = Host.nextStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The link's query carries the product string resource and the package name.
        assertEquals("https://play.google.com/store/account/subscriptions?sku=" + screen.getString(R.string.qflightThron)
                + "&package=obrilix.bible", view.getDataString());
    }

    /** Online, the store page loads base + key + "/" under its own title. */
    @Test
    public void storeLoadsItsPageOnline() {
        TravaiBecaus page = fromMenu(R.id.menu_store, TravaiBecaus.class);
        // Robolectric's default connectivity counts as online here, so the page loads as soon as
        // it opens. Its title comes from the action bar's custom view.
        assertEquals(page.getString(R.string.hsaidstGoverno), title(page));
        WebView web = page.findViewById(R.id.rucqrZilpah);
        assertEquals(page.getString(R.string.ydiggedIsaac) + "str/", shadowOf(web).getLastLoadedUrl());
        // A failed load hides the page; the next one that loads shows it again.
        WebViewClient client = shadowOf(web).getWebViewClient();
        // The callbacks follow the platform's order: start, error and finish for the failed load,
        // then start and finish for the next one.
        client.onPageStarted(web, "x", null);
        client.onReceivedError(web, -2, "offline", "x");
        client.onPageFinished(web, "x");
        assertEquals(View.INVISIBLE, web.getVisibility());
        client.onPageStarted(web, "y", null);
        client.onPageFinished(web, "y");
        assertEquals(View.VISIBLE, web.getVisibility());
    }

    /** Offline, the video page loads nothing and says there is no network. */
    @Test
    public void videoShowsMessageOffline() {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // A null active network is set before the page opens, so the screen finds no connection
        // when it starts.
        shadowOf(cm).setActiveNetworkInfo(null);
        TravaiBecaus page = fromMenu(R.id.menu_video, TravaiBecaus.class);
        assertEquals(page.getString(R.string.kdrfmxMinist), title(page));
        assertNull(shadowOf((WebView) page.findViewById(R.id.rucqrZilpah)).getLastLoadedUrl());
        String message = page.getString(R.string.jwithiEleazar);
        // The no-network message appears asynchronously, so the whole window is searched for its
        // text until it shows.
        Host.idleUntil(() -> hasText(page.getWindow().getDecorView(), message));
    }

    /** Links: mailto becomes a send chooser, tel a dial; a web link stays in the WebView. */
    @Test
    public void pageLinksGoToTheirApps() {
        TravaiBecaus page = fromMenu(R.id.menu_store, TravaiBecaus.class);
        WebView web = page.findViewById(R.id.rucqrZilpah);
        WebViewClient client = shadowOf(web).getWebViewClient();

        // shouldOverrideUrlLoading returns true when the screen handles the link itself by
        // starting an intent. The recipient, subject and body of the mailto link end up as
        // separate extras.
        assertTrue(client.shouldOverrideUrlLoading(web, "mailto:info@example.org?subject=Hi&body=Text"));
        Intent chooser = Host.nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("message/rfc822", send.getType());
        assertEquals("info@example.org", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Hi", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Text", send.getStringExtra(Intent.EXTRA_TEXT));

        assertTrue(client.shouldOverrideUrlLoading(web, "tel:123"));
        assertEquals(Intent.ACTION_DIAL, Host.nextStarted().getAction());
        // A link under the store's base URL returns false and starts nothing, so the WebView loads
        // it.
        assertFalse(client.shouldOverrideUrlLoading(web, page.getString(R.string.ydiggedIsaac) + "str/2"));
        assertNull(Host.nextStarted());
    }

    private static CharSequence title(TravaiBecaus page) {
        // The title is read from the action bar's custom view, so the screen must set a TextView
        // there.
        return ((TextView) page.getSupportActionBar().getCustomView()).getText();
    }

    private static boolean hasText(View view, String text) {
        // Depth-first search. contentEquals compares character content, so styled text matches as
        // well.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasText(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }
}
