/*
 * Hosts the web app in a WebView and adds native tabs, pull-to-refresh, back navigation and in-app
 * subscriptions around it. Pages on the app host load inside the WebView, with cookies telling the
 * site it runs in the Android app; other links open externally. Tabs change the route through the
 * History API and a location-changed event instead of reloading. A purchase starts in
 * paymentClicked, the IPaymentCallback handed to the script bridge, which records the user and
 * plan and launches billing. The result returns through onActivityResult, is stored as premium
 * state and posted to the page-supplied URL, and the server's reply may redirect the WebView.
 */
package com.solvivik.uwz.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.navigation.NavigationView;
import com.solvivik.uwz.BuildConfig;
import com.solvivik.uwz.MyApplication;
import com.solvivik.uwz.R;
import com.solvivik.uwz.model.PurchaseResponse;
import com.solvivik.uwz.util.BillingManager;
import com.solvivik.uwz.util.IPaymentCallback;
import com.solvivik.uwz.util.RetrofitClient;
import com.solvivik.uwz.util.WebAppInterface;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements the click, refresh, navigation and payment callbacks itself, so one activity instance
 * serves as the listener for all of them.
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, View.OnClickListener, IPaymentCallback,SwipeRefreshLayout.OnRefreshListener  {

    private WebView mainWebView;

    /**
     * Kept so that onStop removes exactly the listener this onStart added; each onStart creates a
     * new one.
     */
    private ViewTreeObserver.OnScrollChangedListener mOnScrollChangedListener;
    private SwipeRefreshLayout refreshLayout;


    private RelativeLayout rlHome;

    private RelativeLayout rlNews;

    private RelativeLayout rlVideos;

    private RelativeLayout rlSettings;

    /**
     * Bare host without a scheme. It serves as the cookie domain, the start URL and the reference
     * for isAppHost.
     */
    private static final String BASE_URL = BuildConfig.BASE_URL;
    /**
     * Request code and extra key expected from the billing flow in onActivityResult.
     */
    public static final int BILLING_REQUEST_CODE = 1001;
    public static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String PRODUCT_ID = "productId";
    public static final String PURCHASE_TOKEN = "purchaseToken";
    public static final String PURCHASE_TIME = "purchaseTime";
    public static final String PUSH_SUBSCRIPTION_SUBSCRIPTION = "subscription";
    /**
     * Server endpoint supplied by the page in paymentClicked and used later by sendPurchaseData;
     * empty until a purchase starts.
     */
    private String purchaseUrl = "";
    /**
     * Counts sendPurchaseData attempts for this activity instance. The onFailure check allows four
     * attempts in total, counted from the first call.
     */
    private int retryCount = 0;

    /**
     * Maps plan names sent by the page to subscription product ids. An unknown plan yields null,
     * which is passed to payForSubscription unchanged.
     */
    private static final Map<String, String> purchaseMap =new HashMap<>();
    static {
        purchaseMap.put("standard", BuildConfig.SUB_ID_ONE);
        purchaseMap.put("gold",BuildConfig.SUB_ID_TWO);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Pads the root view by the system bar insets so content is not drawn under the status and
        // navigation bars.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(android.R.id.content), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom) ;

            return insets;
        });

        // Views must be looked up before listeners are attached and before the WebView is
        // configured.
        initViews();
        initActions();
        setUpWebView();
        // Paired with unbindService in onDestroy.
        BillingManager.get().bindService(this);

    }

    private void initViews() {

        mainWebView = findViewById(R.id.webview_main);
        rlHome = findViewById(R.id.rl_home);
        rlNews = findViewById(R.id.rl_news);
        rlVideos = findViewById(R.id.rl_videos);
        rlSettings = findViewById(R.id.rl_settings);
        refreshLayout = findViewById(R.id.refreshLayout);
    }

    private void initActions() {
        rlHome.setOnClickListener(this);
        rlNews.setOnClickListener(this);
        rlSettings.setOnClickListener(this);
        rlVideos.setOnClickListener(this);
        refreshLayout.setOnRefreshListener(this);
    }


    @Override
    public void onStart() {
        super.onStart();

        //Setup pull to refresh
        refreshLayout.getViewTreeObserver().
                addOnScrollChangedListener(mOnScrollChangedListener = new ViewTreeObserver.OnScrollChangedListener() {
                    @Override
                    public void onScrollChanged() {
                        if (mainWebView.getScrollY() == 0) {//top of list
                            refreshLayout.setEnabled(true);
                        } else {
                            refreshLayout.setEnabled(false);

                        }
                    }
                });
    }

    @Override
    public void onStop() {
        // Removing the listener here stops listeners from piling up across start and stop cycles.
        refreshLayout.getViewTreeObserver().removeOnScrollChangedListener(mOnScrollChangedListener);
        super.onStop();
    }

    private void setUpWebView() {
        WebSettings settings = mainWebView.getSettings();
        settings.setDomStorageEnabled(true);
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

        // Exposes WebAppInterface to page scripts under the name android. This activity is passed
        // twice because it is also the IPaymentCallback.
        mainWebView.addJavascriptInterface(new WebAppInterface(this, this), "android");

        if (mainWebView != null) {
            // WebView remote debugging is turned on only in debug builds.
            WebView.setWebContentsDebuggingEnabled(BuildConfig.DEBUG);
            mainWebView.getSettings().setJavaScriptEnabled(true);
            // The last cache mode set wins, so this replaces LOAD_CACHE_ELSE_NETWORK from above
            // and pages follow normal HTTP caching.
            mainWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
            mainWebView.setWebChromeClient(new WebChromeClient() {
                public void onProgressChanged(WebView view, int progress) {

                }
            });

            mainWebView.setWebViewClient(new WebViewClient() {
                // Returning true cancels the WebView load. Off-host URLs are handed to any app
                // that handles ACTION_VIEW, and if none exists the link is dropped. A null URL or
                // an app-host URL returns false and loads in place.
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    if (url != null && !isAppHost(url)) {
                        try {
                            view.getContext().startActivity(
                                    new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                        return true;
                    } else {
                        return false;
                    }
                }

                @Override
                public void onPageFinished(WebView view, String url) {

                    // The cookies are set again after every page so the site keeps receiving
                    // web-app=android and hasPush=true; flush writes them to persistent storage.
                    CookieSyncManager cookieSyncManager =CookieSyncManager.createInstance(mainWebView.getContext());
                    CookieManager cookieManager = CookieManager.getInstance();
                    cookieManager.setAcceptCookie(true);
                    cookieManager.acceptCookie();
                    cookieManager.setCookie(BASE_URL, "web-app=android");
                    cookieManager.setCookie(BASE_URL, "hasPush=true");
                    cookieSyncManager.sync();
                    cookieManager.flush();

                    super.onPageFinished(view, url);
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                }
            });

            // Setting the cookies before the first load means the initial request already carries
            // them.
            CookieSyncManager cookieSyncManager =CookieSyncManager.createInstance(mainWebView.getContext());
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            cookieManager.acceptCookie();
            cookieManager.setCookie(BASE_URL, "web-app=android");
            cookieManager.setCookie(BASE_URL, "hasPush=true");
            cookieSyncManager.sync();
            cookieManager.flush();

            Log.d("BASE_URL",BASE_URL);

            // https is prefixed here because BASE_URL holds only the host.
            mainWebView.loadUrl("https://" + BASE_URL);
        }
    }


    /**
     * Matches the exact host or any subdomain, ignoring case. With base example.org,
     * news.example.org and EXAMPLE.ORG match, but badexample.org does not because a dot must
     * precede the base. Opaque URIs such as mailto: links have no host, return false and open
     * externally.
     */
    private static boolean isAppHost(String url) {
        String host = Uri.parse(url).getHost();
        if (host == null) {
            return false;
        }
        String lowerHost = host.toLowerCase(Locale.ROOT);
        String base = BASE_URL.toLowerCase(Locale.ROOT);
        return lowerHost.equals(base) || lowerHost.endsWith("." + base);
    }

    @Override
    public void onBackPressed() {
	    super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // Tabs switch routes on the client: pushState changes the URL without a page load, and the
        // location-changed event lets the page react. The settings tab opens SubscriptionActivity
        // and leaves the tab colors unchanged.
        switch (view.getId()) {
            case R.id.rl_home:


                changeTabColor(0);
                mainWebView.evaluateJavascript("window.history.pushState({}, null, '/'); ", null);
                mainWebView.evaluateJavascript("window.dispatchEvent(new CustomEvent('location-changed'));",null);
                break;

            case R.id.rl_news:

                changeTabColor(2);
                mainWebView.evaluateJavascript("window.history.pushState({}, null, '/news-list'); ", null);
                mainWebView.evaluateJavascript("window.dispatchEvent(new CustomEvent('location-changed'));",null);

                break;

            case R.id.rl_videos:

                changeTabColor(1);
                mainWebView.evaluateJavascript("window.history.pushState({}, null, '/videos-list'); ", null);
                mainWebView.evaluateJavascript("window.dispatchEvent(new CustomEvent('location-changed'));",null);

                break;

            case R.id.rl_settings:
                startActivity(new Intent(MainActivity.this, SubscriptionActivity.class));


                break;

        }
    }
    /**
     * Highlights one tab with colorPrimaryDark and resets the others to colorPrimary. Indexes are
     * 0 home, 1 videos, 2 news and 3 settings; any other value changes nothing.
     */
    public void changeTabColor(int tab) {
        switch (tab) {
            case 0:

                //home
                rlHome.setBackgroundColor(ContextCompat.getColor(this,R.color.colorPrimaryDark));
                rlVideos.setBackgroundColor(ContextCompat.getColor(this,R.color.colorPrimary));
                rlNews.setBackgroundColor(ContextCompat.getColor(this,R.color.colorPrimary));
                rlSettings.setBackgroundColor(ContextCompat.getColor(this,R.color.colorPrimary));
                break;

            case 1:
                rlHome.setBackgroundColor(ContextCompat.getColor(this,R.color.colorPrimary));
                rlVideos.setBackgroundColor(ContextCompat.getColor(this,R.color.colorPrimaryDark));
                rlNews.setBackgroundColor(ContextCompat.getColor(this,R.color.colorPrimary));
                rlSettings.setBackgroundColor(ContextCompat.getColor(this,R.color.colorPrimary));
                break;

            case 2:

                //news
                rlHome.setBackgroundColor(ContextCompat.getColor(this,R.color.colorPrimary));
                rlVideos.setBackgroundColor(ContextCompat.getColor(this,R.color.colorPrimary));
                rlNews.setBackgroundColor(ContextCompat.getColor(this,R.color.colorPrimaryDark));
                rlSettings.setBackgroundColor(ContextCompat.getColor(this,R.color.colorPrimary));

                break;

                case 3:

                    //settings
                    rlHome.setBackgroundColor(ContextCompat.getColor(this,R.color.colorPrimary));
                    rlVideos.setBackgroundColor(ContextCompat.getColor(this,R.color.colorPrimary));
                    rlNews.setBackgroundColor(ContextCompat.getColor(this,R.color.colorPrimary));
                    rlSettings.setBackgroundColor(ContextCompat.getColor(this,R.color.colorPrimaryDark));

                break;

        }
    }

    // starts the purchase flow for the given plan unless the user is already subscribed
    public void checkForSubscription(String plan) {
        if (!BillingManager.get().checkIfUserSubscribed()) {
            BillingManager.get().payForSubscription(this, purchaseMap.get(plan));
        }
    }

    @Override
    protected void onDestroy() {
        BillingManager.get().unbindService(this);
        super.onDestroy();
    }


    @Override
    public void paymentClicked(String userId, String plan, String purchaseUrl) {

        // The billing token and purchaseUrl are stored before the flow starts because
        // onActivityResult later posts to purchaseUrl.
        BillingManager.get().setBillingToken(userId, plan);
        this.purchaseUrl =purchaseUrl;
        checkForSubscription(plan);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Consumes every selection without acting on it.
        return true;
    }

    /**
     * Posts the purchase token, product id, stored user id, application id and the store name
     * google. The refresh spinner shows while the request runs. A non-empty redirect in the
     * response is loaded in the WebView, and a failure retries recursively while retryCount is
     * below 4.
     */
    private void sendPurchaseData(String purchaseToken, String productId, String url) {
        retryCount++;
        refreshLayout.setRefreshing(true);
        String userId = MyApplication.get().getPreferenceHelper().getUserIdAndGoogleAnalyticsId();
        // The same url is given both to build the client and to the call itself.
        Call<PurchaseResponse> call = RetrofitClient.getAPIService(url).postPurchaseData(url, productId, userId, purchaseToken, BuildConfig.APPLICATION_ID, "google");
        call.enqueue(new Callback<PurchaseResponse>() {
            @Override
            public void onResponse(Call<PurchaseResponse> call, Response<PurchaseResponse> response) {
                refreshLayout.setRefreshing(false);
                Log.d("onResponse", "" + response);
                // A response with no body, such as an error status under Retrofit, leaves the
                // WebView where it is.
                if (response.body() != null) {
                    PurchaseResponse purchaseResponse = response.body();
                    if (purchaseResponse.getRedirect() != null && !"".equalsIgnoreCase(purchaseResponse.getRedirect())) {
                        mainWebView.loadUrl(purchaseResponse.getRedirect());
                    }
                }
            }

            @Override
            public void onFailure(Call<PurchaseResponse> call, Throwable t) {
                refreshLayout.setRefreshing(false);
                // Trace: the first call makes the count 1. Failures at 1, 2 and 3 retry, and a
                // failure at 4 stops. Every failure shows a toast, including those that are
                // retried.
                if (retryCount < 4) { sendPurchaseData(purchaseToken, productId, url); }
                Toast.makeText(MainActivity.this, t.getMessage() + "", Toast.LENGTH_LONG).show();
                Log.d("onFailure", "" + t.getMessage());
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == BILLING_REQUEST_CODE) {
            // Only billing results are handled; the purchase arrives as a JSON string under
            // INAPP_PURCHASE_DATA.
            String purchaseData = data.getStringExtra(INAPP_PURCHASE_DATA);
            if (resultCode == RESULT_OK) {
                String purchaseToken = "";
                String productId = "";
                try {

                    JSONObject jo = new JSONObject(purchaseData);
                    // The opt getters return defaults for missing fields instead of throwing, so
                    // only malformed JSON reaches the catch.
                    long purchaseTime = jo.optLong(PURCHASE_TIME);

                    purchaseToken = jo.optString(PURCHASE_TOKEN);
                    productId = jo.optString(PRODUCT_ID);
                    MyApplication.get().getPreferenceHelper().setPurchaseTime(purchaseTime);

                    // now send this purchaseToken to server
                    sendPurchaseData(purchaseToken, productId, purchaseUrl);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Premium state and the check time are saved for every RESULT_OK, including when
                // the JSON could not be parsed and nothing was posted.
                MyApplication.get().getPreferenceHelper().setPremiumUser(true);
                MyApplication.get().getPreferenceHelper().setLastPurchaseCheckTime(System.currentTimeMillis());

            }

        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks the WebView history first and closes the activity only when no history is
        // left. Returning true consumes the key so the default back handling does not also run.
        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK)) {
            if(mainWebView.canGoBack()) {
                mainWebView.goBack();
                //we won't call a finish, but we have to eat that action in here
            } else {
                //we can finish, web view doesn't have any more history
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRefresh() {
        // The spinner is stopped at once, so the reload runs without a refresh indicator.
        mainWebView.reload();
        refreshLayout.setRefreshing(false);
    }
}
