/*
 * Keeps the app's purchase, ad, push-token and user-identifier settings in one private preferences
 * store, reached through the wrapper held in pref. Every getter reads one key with a fixed
 * default, and every setter opens its own editor and commits one key. Values are therefore saved
 * one at a time, and no setter depends on another having run first.
 */
package com.solvivik.uwz.util;

import android.content.Context;
import android.util.Log;

public class PreferenceHelper {

    private static final String PREF_IS_PREMIUM = "is_premium";
    private static final String PREF_PURCHASE_TIME = "purchase_time";
    private static final String PREF_LAST_PURCHASE_CHECK_TIME = "last_purchase_check_time";
    private static final String PREF_SUBSCRIPTION_PRICE = "subscription_price";
    private static final String PREF_SUBSCRIPTION_REFRESH_INTERVAL = "subscription_refresh_interval";
    private static final String PREF_SUBSCRIPTION_ID = "subscription_id";
    private static final String PREF_REMOVE_ADS_ENABLED = "remove_ads_enabled";
    private static final String PREF_PUSH_TOKEN = "push_token";
    private static final String PREF_USER_ID_AND_GOOGLE_ANALYTICS_ID = "user_id_and_google_analytics_id";

    private static final String TAG = "PreferenceHelper";
    private String mapKeyAppId = null;
    private String mapKeyAppCode = null;

    /**
     * Public, so callers can reach keys beyond the accessors below; every accessor in this class
     * goes through it.
     */
    public ObfuscatedSharedPreferences pref;

    private static final String NAME = "morecast";

    public PreferenceHelper(Context context) {
        // Opens the preferences file named NAME in private mode and hands it, with the context, to
        // the wrapper that all accessors use.
        pref = new ObfuscatedSharedPreferences(context, context.getSharedPreferences(NAME, Context.MODE_PRIVATE));

    }

    public void setPremiumUser(boolean isPremiumUser) {
        pref.edit().putBoolean(PREF_IS_PREMIUM, isPremiumUser).commit();
    }

    public boolean isPremiumUser() {
        return pref.getBoolean(PREF_IS_PREMIUM, false);
    }

    public void setPurchaseTime(long purchaseTime) {
        pref.edit().putLong(PREF_PURCHASE_TIME, purchaseTime).commit();
    }

    public long getPurchaseTime() {
        // Zero is returned when no purchase time was ever stored.
        return pref.getLong(PREF_PURCHASE_TIME, 0);
    }

    public void setLastPurchaseCheckTime(long lastPurchaseCheckTime) {
        pref.edit().putLong(PREF_LAST_PURCHASE_CHECK_TIME, lastPurchaseCheckTime).commit();
    }

    public long getLastPurchaseCheckTime() {
        // Zero is returned when no check time was stored, so a first comparison against the
        // current time sees a very old check.
        return pref.getLong(PREF_LAST_PURCHASE_CHECK_TIME, 0);
    }

    public void setSubscriptionPrice(String subscriptionPrice) {
        pref.edit().putString(PREF_SUBSCRIPTION_PRICE, subscriptionPrice).commit();
    }

    public String getSubscriptionPrice() {
        return pref.getString(PREF_SUBSCRIPTION_PRICE, "");
    }

    /**
     * Returns the literal "empty", not an empty string, when the key was never written; this class
     * has no setter for it.
     */
    public String getSubscriptionId() {
        return pref.getString(PREF_SUBSCRIPTION_ID, "empty");
    }

    public void setSubscriptionRefreshInterval(long subscriptionRefreshInterval) {
        pref.edit().putLong(PREF_SUBSCRIPTION_REFRESH_INTERVAL, subscriptionRefreshInterval).commit();
    }

    public long getSubscriptionRefreshInterval() {
        // The default is one week in milliseconds: 7 * 24 * 60 * 60 * 1000 = 604,800,000. This
        // still fits in int arithmetic before it widens to long.
        return pref.getLong(PREF_SUBSCRIPTION_REFRESH_INTERVAL, 7 * 24 * 60 * 60 * 1000);
    }

    public boolean isRemoveAdsEnabled() {
        // Defaults to true, unlike the premium flag, so an unset store reports ad removal as
        // enabled.
        return pref.getBoolean(PREF_REMOVE_ADS_ENABLED, true);
    }

    public void setRemoveAdsEnabled(boolean removeAdsEnabled) {
        pref.edit().putBoolean(PREF_REMOVE_ADS_ENABLED, removeAdsEnabled).commit();
    }

	public void setPushToken(String pushToken){
        Log.d("TOKEN TOKEN","SetToken");

        pref.edit().putString(PREF_PUSH_TOKEN, pushToken).commit();
    }

	public String getPushToken(){
        Log.d("TOKEN TOKEN","GetToken");

        return pref.getString(PREF_PUSH_TOKEN, "");
    }

    public void setUserIdAndGoogleAnalyticsId(String googleId){
        Log.d("USER ID STORE","storing: "+googleId);
        pref.edit().putString(PREF_USER_ID_AND_GOOGLE_ANALYTICS_ID, googleId).commit();
    }

    public String getUserIdAndGoogleAnalyticsId(){
        Log.d("USER ID READ","storing: "+pref.getString(PREF_USER_ID_AND_GOOGLE_ANALYTICS_ID, ""));
        return pref.getString(PREF_USER_ID_AND_GOOGLE_ANALYTICS_ID, "");
    }

    /**
     * The flag is set by reEncryptionFinished and never cleared in this class, so it marks a
     * one-time step as done. It uses a literal key rather than a constant.
     */
    public boolean isReEncrypted(){return pref.getBoolean("isReEncrypted", false);}
    public void reEncryptionFinished(){pref.edit().putBoolean("isReEncrypted", true).commit();}
}
