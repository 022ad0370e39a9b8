/*
 * Holds one app-wide connection to the app store's in-app billing service at API version 3.
 * Callers bind with bindService first. The service handle arrives later, through the connection
 * callback, so checkIfUserSubscribed returns false and payForSubscription does nothing until the
 * connection is made and again after unbindService. setBillingToken stores the user id and plan
 * that a later buy request and its failure log use.
 */
package com.solvivik.uwz.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.solvivik.uwz.BuildConfig;
import com.solvivik.uwz.ui.MainActivity;

import java.util.List;

/**
 * Subscriptions through the app store's in-app billing service
 *
 */
public class BillingManager {

    private static final String TAG = "BillingManager";
    private static final int API_VERSION = 3;
    private static final String TYPE_SUBS = "subs";
    /**
     * Created when the class loads, so get() always returns this same instance and all fields
     * below are shared by every caller.
     */
    private static final BillingManager sInstance = new BillingManager();

    /**
     * Null until onServiceConnected runs, and null again after a disconnect or an unbind; every
     * call into the service checks it first.
     */
    private IInAppBillingService mService;
    /**
     * Records whether the bind call succeeded, so unbindService is only called for a binding that
     * exists.
     */
    private boolean mBound;
    private String mUserId;
    private String mPlan;

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = IInAppBillingService.Stub.asInterface(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }
    };

    public static BillingManager get() {
        return sInstance;
    }

    public void bindService(Context context) {
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // bindService returns false when no service answers the intent; the callback then never
        // fires and mService stays null.
        mBound = context.bindService(serviceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    public void unbindService(Context context) {
        if (mBound) {
            context.unbindService(mServiceConnection);
            mBound = false;
        }
        // Cleared even when no binding was recorded, so no old handle outlives the unbind.
        mService = null;
    }

    /**
     * mUserId becomes the developer payload of the next buy request; mPlan only appears in the
     * failure log.
     */
    public void setBillingToken(String userId, String plan) {
        mUserId = userId;
        mPlan = plan;
    }

    public boolean checkIfUserSubscribed() {
        if (mService == null) {
            return false;
        }
        try {
            // The null continuation token asks for the first page of owned subscriptions.
            Bundle owned = mService.getPurchases(API_VERSION, BuildConfig.APPLICATION_ID, TYPE_SUBS, null);
            List<String> skus = owned.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
            // Subscribed means response code 0 and at least one owned item; for example, code 0
            // with an empty list gives false. A bundle without RESPONSE_CODE reads as 0.
            return owned.getInt("RESPONSE_CODE") == 0 && skus != null && !skus.isEmpty();
        } catch (RemoteException e) {
            Log.e(TAG, "getPurchases failed", e);
            return false;
        }
    }

    public void payForSubscription(Activity activity, String sku) {
        if (mService == null) {
            return;
        }
        try {
            // When the answer carries no BUY_INTENT, nothing is started and nothing is logged.
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, BuildConfig.APPLICATION_ID, sku, TYPE_SUBS, mUserId);
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            if (pendingIntent != null) {
                // The store's result returns to the activity's onActivityResult under
                // BILLING_REQUEST_CODE; the empty fill-in Intent and the zero flags add nothing to
                // the sender's intent.
                activity.startIntentSenderForResult(pendingIntent.getIntentSender(),
                        MainActivity.BILLING_REQUEST_CODE, new Intent(), 0, 0, 0);
            }
        } catch (RemoteException | IntentSender.SendIntentException e) {
            Log.e(TAG, "buy intent for " + sku + " (" + mPlan + ") failed", e);
        }
    }
}
