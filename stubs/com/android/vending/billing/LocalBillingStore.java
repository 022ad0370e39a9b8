/*
 * Stand-in for the app store's billing service, run in the app's own process: it answers unpaid.
 * It reports no subscription unless a test's own call to addSubscription gives one, and its buy
 * intent only opens the store's buy screen: nothing is charged and no purchase result is made up.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

public class LocalBillingStore extends IInAppBillingService.Stub {

    public static final String STORE_PACKAGE = "com.android.vending";
    public static final String ACTION_BUY = "com.android.vending.billing.PURCHASE";

    private final Context context;
    private final ArrayList<String> ownedSubscriptions = new ArrayList<>();

    public LocalBillingStore(Context context) {
        this.context = context;
    }

    public void addSubscription(String sku) {
        ownedSubscriptions.add(sku);
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle owned = new Bundle();
        owned.putInt("RESPONSE_CODE", 0);
        // Type and continuation token are ignored, and only SKUs come back, without the purchase
        // data, signatures and continuation token the store's real reply holds.
        owned.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(ownedSubscriptions));
        return owned;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Intent buyScreen = new Intent(ACTION_BUY).setPackage(STORE_PACKAGE)
                .putExtra("sku", sku).putExtra("type", type).putExtra("developerPayload", developerPayload);
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", 0);
        answer.putParcelable("BUY_INTENT",
                PendingIntent.getActivity(context, 0, buyScreen, PendingIntent.FLAG_IMMUTABLE));
        return answer;
    }
}
