/*
 * Gives JavaScript in a WebView a small bridge into the app: toasts, cookie flushing, payment
 * requests and the push token. Payment requests pass a user id, plan and purchase URL to the
 * IPaymentCallback supplied at construction. The push-token call prefers the stored token and asks
 * Firebase only when none is stored. In that case it blocks its caller on a shared lock until
 * Firebase answers.
 */
package com.solvivik.uwz.util;

import android.content.Context;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.solvivik.uwz.MyApplication;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class WebAppInterface extends FirebaseMessagingService {
    private Context mContext;
    private IPaymentCallback paymentCallback;

    /**
     * Instantiate the interface and set the context
     */
    public WebAppInterface(Context c, IPaymentCallback paymentCallback) {
        mContext = c;
        this.paymentCallback = paymentCallback;
    }

    /**
     * Show a toast from the web page
     */
    @JavascriptInterface
    public void showToast(String toast) {
        Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
    }

    @JavascriptInterface
    public void callSubscriptionActivityStr(String userId, String plan, String purchaseUrl) {
        Log.d("callSubscriptionActivityStr", "parameters: " + userId + ", " + plan + ", " + purchaseUrl);
        MyApplication.get().getPreferenceHelper().setUserIdAndGoogleAnalyticsId(userId);
        // Stores the full id first, then forwards only the text before the first underscore, so
        // "abc_123" yields "abc". For a string made only of underscores, split returns no
        // elements, and the length check then skips the callback.
        String[] items = userId.split("_");
        if (items.length > 0) {
            paymentCallback.paymentClicked(items[0], plan, purchaseUrl);
        }
    }

    @JavascriptInterface
    public void callSubscriptionActivity(String userId, String plan, String purchaseUrl) {
        // Unlike the Str variant, forwards userId unchanged and stores nothing.
        paymentCallback.paymentClicked(userId, plan, purchaseUrl);
    }

    @JavascriptInterface
    public String getPushToken() {
        String token = MyApplication.get().getPreferenceHelper().getPushToken();
        if (token == null || token.equals("")) {
            AtomicReference<String> fcmId = new AtomicReference<>("");
            // Reset before asking, so a flag left true by an earlier call cannot end this wait
            // early.
            tokenRequestAnswered.set(false);
            // Block the calling thread until Firebase answers the token request
            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(task -> {
                        // On failure fcmId keeps its empty default, so the caller receives an
                        // empty string.
                        if (task.isSuccessful()) {
                            fcmId.set(task.getResult());
                        }
                        // The flag is set under the same lock the waiter holds, then waiters are
                        // notified. This way the answer is seen whether it arrives before or after
                        // the wait begins.
                        synchronized (lock) {
                            tokenRequestAnswered.set(true);
                            lock.notifyAll();
                        }
                    });
            synchronized (lock) {
                // Rechecks the flag after every wakeup, so a spurious wakeup goes back to waiting.
                while (!tokenRequestAnswered.get()) {
                    try {
                        lock.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        // Restores the interrupt status and stops waiting, returning whatever
                        // fcmId holds at that moment.
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
                // The fetched token is returned but not written to the preferences, so the next
                // call with an empty store asks Firebase again.
                return fcmId.get();
            }
        }
        return token;
    }

    private Object lock = new Object();
    /**
     * Shared with lock by every getPushToken call on this instance.
     */
    AtomicBoolean tokenRequestAnswered = new AtomicBoolean(false);

    @JavascriptInterface
    public void cookieManagerFlush() {
        CookieManager.getInstance().flush();
    }
}
