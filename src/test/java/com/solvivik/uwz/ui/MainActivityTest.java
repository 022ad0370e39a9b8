/*
 * Robolectric tests of MainActivity: the portal load in the web view, link routing, tabs,
 * pull-to-refresh, the back key, the JavaScript bridge and the whole purchase flow. launch() first
 * answers the billing bind intent with a LocalBillingStore, so the billing manager gets a live
 * service, and then builds the activity; tests do any preference or store setup before calling it.
 * Purchase tests run a local HttpServer on a free port as the purchase server and poll the main
 * looper until its answer has been handled. tearDown stops that server and clears Firebase for the
 * next test.
 */
package com.solvivik.uwz.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.vending.billing.LocalBillingStore;
import com.google.firebase.FirebaseApp;
import com.solvivik.uwz.BuildConfig;
import com.solvivik.uwz.MyApplication;
import com.solvivik.uwz.R;
import com.solvivik.uwz.util.PreferenceHelper;
import com.solvivik.uwz.util.WebAppInterface;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowView;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The address the activity must load first; it is also the domain whose cookies are checked.
     */
    private static final String PORTAL = "https://" + BuildConfig.BASE_URL;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One billing store per test; subscriptions added to it before launch() are what the
     * owned-purchases query reports.
     */
    private final LocalBillingStore store = new LocalBillingStore(app);
    private MainActivity activity;
    private WebView webView;
    /**
     * Set only by serve(), so tearDown stops it only in tests that started one.
     */
    private HttpServer server;

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
        FirebaseApp.clearInstancesForTest();
    }

    private void launch() {
        // Must run before the activity is built, since the activity binds to billing during setup.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage(LocalBillingStore.STORE_PACKAGE),
                new ComponentName(LocalBillingStore.STORE_PACKAGE, "BillingService"), store);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.findViewById(R.id.webview_main);
    }

    private WebAppInterface page() {
        // The bridge the activity registered under the JavaScript name android; tests call its
        // methods directly, as the page would.
        return (WebAppInterface) shadowOf(webView).getJavascriptInterface("android");
    }

    private static PreferenceHelper prefs() {
        return MyApplication.get().getPreferenceHelper();
    }

    private int tabColor(int id) {
        // Assumes every tab background is a plain ColorDrawable; any other kind throws
        // ClassCastException.
        return ((ColorDrawable) activity.findViewById(id).getBackground()).getColor();
    }

    @Test
    public void mainScreenLoadsThePortalWithTheBridgeCookiesAndBilling() {
        launch();
        assertEquals(PORTAL, shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(shadowOf(webView).getJavascriptInterface("android") instanceof WebAppInterface);
        String cookies = CookieManager.getInstance().getCookie(PORTAL);
        // Both cookies the page relies on must be set for the portal address before it loads.
        assertTrue(cookies, cookies.contains("web-app=android") && cookies.contains("hasPush=true"));
        int[] tabs = {R.id.rl_home, R.id.rl_videos, R.id.rl_news, R.id.rl_settings};
        String[] words = {"Home", "Videos", "News", "Settings"};
        for (int i = 0; i < tabs.length; i++) {
            assertEquals(words[i], ((TextView) ((ViewGroup) activity.findViewById(tabs[i])).getChildAt(0)).getText());
        }
        // Exactly one bound connection means the activity bound billing once.
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
    }

    @Test
    public void portalLinksStayAndOtherHostsGoOut() {
        launch();
        // A subdomain of the portal host stays in the web view. A host that only contains the
        // portal name, such as evil plus the base URL plus .com, must go out.
        String[] stay = {PORTAL + "/news", "https://m." + BuildConfig.BASE_URL + "/x"};
        String[] out = {"https://example.org/", "https://evil" + BuildConfig.BASE_URL + ".com/"};
        for (String url : stay) {
            assertFalse(url, shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url));
        }
        for (String url : out) {
            assertTrue(url, shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url));
            // Each outside link must start exactly one ACTION_VIEW activity carrying the same URL.
            Intent view = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(url, view.getDataString());
        }
        assertNull(shadowOf(activity).getNextStartedActivity());
        // With activity checking on, an intent no app handles makes startActivity throw, yet the
        // client must still return true, so that exception cannot escape.
        shadowOf(app).checkActivities(true);
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "no-app-handles://this"));
    }

    @Test
    public void tabsMarkTheChosenOneAndMoveThePage() {
        launch();
        int[] tabs = {R.id.rl_home, R.id.rl_videos, R.id.rl_news};
        int dark = ContextCompat.getColor(activity, R.color.colorPrimaryDark);
        int primary = ContextCompat.getColor(activity, R.color.colorPrimary);
        // For each chosen tab, only that tab turns dark, settings stays primary and the page gets
        // a location-changed event.
        for (int chosen : tabs) {
            activity.findViewById(chosen).performClick();
            for (int tab : tabs) {
                assertEquals(tab == chosen ? dark : primary, tabColor(tab));
            }
            assertEquals(primary, tabColor(R.id.rl_settings));
            assertEquals("window.dispatchEvent(new CustomEvent('location-changed'));",
                    shadowOf(webView).getLastEvaluatedJavascript());
        }
    }

    @Test
    public void settingsTabShowsTheSubscription() {
        // Set before launch so that the subscription screen reads these values.
        prefs().setPremiumUser(true);
        prefs().setPurchaseTime(1_700_000_000_000L);
        launch();
        activity.findViewById(R.id.rl_settings).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SubscriptionActivity.class.getName(), intent.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(SubscriptionActivity.class, intent).setup().get();
        String state = ((TextView) screen.findViewById(R.id.tv_subscription_state)).getText().toString();
        // 1_700_000_000_000 ms lies well inside 2023 in every time zone, so the date text must
        // contain 2023.
        assertTrue(state, state.startsWith("Subscribed since") && state.contains("2023"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pullDownReloadsAndIsOnlyOnAtTheTop() {
        // Real draw traversals make the refresh layout and the web view measure and lay out as on
        // a device; the flag is static, so it is reset at the end.
        ShadowView.setUseRealDrawTraversals(true);
        launch();
        SwipeRefreshLayout refresh = activity.findViewById(R.id.refreshLayout);
        long t = SystemClock.uptimeMillis();
        // A drag from y=10 down to y=400 in 30-pixel steps, starting with the web view at the top,
        // must be long enough to trigger a refresh.
        refresh.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 30; y <= 400; y += 30) {
            refresh.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        refresh.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, 100, 400, 0));
        // One simulated second lets the refresh callback run before the reloads are counted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, shadowOf(webView).getReloadInvocations());

        webView.scrollTo(0, 200);
        // Dispatches the view tree's scroll-changed event by reflection so the activity's listener
        // runs; refresh must be on only while the web view sits at scroll 0.
        ReflectionHelpers.callInstanceMethod(refresh.getViewTreeObserver(), "dispatchOnScrollChanged");
        assertFalse(refresh.isEnabled());
        webView.scrollTo(0, 0);
        ReflectionHelpers.callInstanceMethod(refresh.getViewTreeObserver(), "dispatchOnScrollChanged");
        assertTrue(refresh.isEnabled());
        ShadowView.setUseRealDrawTraversals(false);
    }

    @Test
    public void backKeyGoesBackInTheWebViewElseCloses() {
        launch();
        shadowOf(webView).setCanGoBack(true);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        // With history present, one goBack happens and the activity stays; without history, the
        // same key finishes it.
        assertFalse(activity.isFinishing());
        shadowOf(webView).setCanGoBack(false);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pageShowsToastReadsTokenAndFlushesCookies() throws InterruptedException {
        launch();
        page().showToast("Storm ahead");
        assertEquals("Storm ahead", ShadowToast.getTextOfLatestToast());

        prefs().setPushToken("token-1");
        assertEquals("token-1", page().getPushToken());

        // With none stored, each call waits for Firebase (which has no token here) and then ends.
        prefs().setPushToken("");
        // getPushToken blocks, so each call runs on its own thread. join(200) shows it is still
        // waiting, and idleUntil then runs the main looper until it returns an empty string; the
        // second pass shows that a later call waits again.
        WebAppInterface bridge = page();
        for (int call = 0; call < 2; call++) {
            AtomicReference<String> token = new AtomicReference<>();
            Thread bridgeThread = new Thread(() -> token.set(bridge.getPushToken()));
            bridgeThread.start();
            bridgeThread.join(200);
            assertTrue("returned before Firebase answered", bridgeThread.isAlive());
            idleUntil(() -> !bridgeThread.isAlive());
            assertEquals("", token.get());
        }

        // Flushing must keep the bridge cookie in place.
        page().cookieManagerFlush();
        assertTrue(CookieManager.getInstance().getCookie(PORTAL).contains("web-app=android"));
    }

    @Test
    public void purchaseOpensTheStoreBuyScreenForThePlan() {
        launch();
        // The Str variant stores the full id 42_ga1, while the payload sent to the store is only
        // the part before the underscore, 42.
        page().callSubscriptionActivityStr("42_ga1", "gold", "http://127.0.0.1:1/buy");
        assertEquals("42_ga1", prefs().getUserIdAndGoogleAnalyticsId());
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        assertEquals(MainActivity.BILLING_REQUEST_CODE, request.requestCode);
        // Unwraps the intent sender to the pending intent the store created, so that the saved buy
        // intent can be read.
        Intent buyScreen = shadowOf(((RoboIntentSender) request.intentSender).getPendingIntent()).getSavedIntent();
        assertEquals(LocalBillingStore.STORE_PACKAGE, buyScreen.getPackage());
        // Plan gold maps to SUB_ID_TWO.
        assertEquals(BuildConfig.SUB_ID_TWO, buyScreen.getStringExtra("sku"));
        assertEquals("42", buyScreen.getStringExtra("developerPayload"));
    }

    @Test
    public void subscribedUserGetsNoBuyScreen() {
        // With a subscription already owned, the subscription check succeeds and no buy screen is
        // requested.
        store.addSubscription(BuildConfig.SUB_ID_ONE);
        launch();
        page().callSubscriptionActivity("42", "standard", "http://127.0.0.1:1/buy");
        // Also shows that callSubscriptionActivity accepts the plain id 42 without an underscore
        // part.
        assertNull(shadowOf(activity).getLastIntentSenderRequest());
    }

    /**
     * Answers every request to /buy with the same text and records each URL-decoded body. Port 0
     * picks a free port, which tests read back through server.getAddress(); the lock guards the
     * list because the server's thread adds to it.
     */
    private List<String> serve(String answer) throws IOException {
        List<String> bodies = new ArrayList<>();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/buy", exchange -> {
            try (InputStream in = exchange.getRequestBody(); OutputStream out = exchange.getResponseBody()) {
                synchronized (bodies) {
                    bodies.add(URLDecoder.decode(new String(in.readAllBytes(), StandardCharsets.UTF_8), "UTF-8"));
                }
                byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, bytes.length);
                out.write(bytes);
            }
        });
        server.start();
        return bodies;
    }

    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Polls up to 500 times at 10 ms (about five seconds), idling the main looper each time so
        // that callbacks posted from other threads run. It returns quietly on timeout and leaves
        // the asserts that follow to fail.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void storeReturnsPurchase() {
        // Delivers the store's result straight to onActivityResult, with purchase JSON carrying
        // product, token and time in epoch milliseconds.
        Intent data = new Intent().putExtra(MainActivity.INAPP_PURCHASE_DATA,
                "{\"productId\":\"" + BuildConfig.SUB_ID_ONE + "\",\"purchaseToken\":\"tok-9\",\"purchaseTime\":1700000000000}");
        activity.onActivityResult(MainActivity.BILLING_REQUEST_CODE, Activity.RESULT_OK, data);
    }

    @Test
    public void purchaseResultIsStoredPostedAndRedirects() throws Exception {
        List<String> bodies = serve("{\"redirect\":\"" + PORTAL + "/thanks\"}");
        launch();
        page().callSubscriptionActivityStr("42_ga1", "standard",
                "http://127.0.0.1:" + server.getAddress().getPort() + "/buy");
        storeReturnsPurchase();
        // Waits until the redirect named in the server's JSON has been loaded.
        idleUntil(() -> (PORTAL + "/thanks").equals(shadowOf(webView).getLastLoadedUrl()));

        assertEquals(PORTAL + "/thanks", shadowOf(webView).getLastLoadedUrl());
        // The single posted body is form-encoded: productId, userId (the full 42_ga1), token,
        // packageName and provider.
        assertEquals(List.of("productId=" + BuildConfig.SUB_ID_ONE + "&userId=42_ga1&token=tok-9&packageName="
                + BuildConfig.APPLICATION_ID + "&provider=google"), bodies);
        assertTrue(prefs().isPremiumUser());
        assertEquals(1_700_000_000_000L, prefs().getPurchaseTime());
        // Any time above 0 shows that a check time was recorded when the purchase was saved.
        assertTrue(prefs().getLastPurchaseCheckTime() > 0);
    }

    @Test
    public void failingPurchaseServerIsCalledFourTimesAtMost() throws Exception {
        // A JSON array cannot be read as an object with a redirect field, so every attempt fails,
        // and each failure shows a toast.
        List<String> bodies = serve("[]");
        launch();
        page().callSubscriptionActivity("42", "standard", "http://127.0.0.1:" + server.getAddress().getPort() + "/buy");
        storeReturnsPurchase();
        // Waits for the fourth toast, then 500 ms more plus an idle, so that a fifth attempt, if
        // one were made, would be counted.
        idleUntil(() -> ShadowToast.shownToastCount() >= 4);
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();

        // Exactly four posts and four toasts: attempts stop after the fourth.
        assertEquals(4, bodies.size());
        assertEquals(4, ShadowToast.shownToastCount());
    }
}
