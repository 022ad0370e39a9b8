/*
 * Holds app-wide state: a static instance reached through get(), the PreferenceHelper, and the
 * device location. On start it re-encrypts every stored preference once, and wipes the store if
 * that throws. It then initializes Firebase, publishes the instance and asks for the push token,
 * which it saves through the helper. setCurrentLocation sends a local broadcast only when the
 * position moves at least 500 m from its reference point.
 */
package com.solvivik.uwz;

import android.app.Application;
import android.content.Intent;
import android.location.Location;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.solvivik.uwz.util.PreferenceHelper;

import java.util.Map;

/**
 * Custom application class to hold/obtain global state-data
 *
 */
public class MyApplication extends Application {

    /**
     * Set in onCreate and null before that, so get() callers depend on the application having been
     * created.
     */
    private static MyApplication sInstance;
    private PreferenceHelper prefsHelper;
    private Location mCurrentLocation;
    private Location mLastLocation;

    public static synchronized MyApplication get() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        prefsHelper = new PreferenceHelper(getBaseContext());

        try {
            // The finished flag is written only after every entry has been rewritten, so a run
            // that stops midway repeats the migration on the next start.
            if (!getPreferenceHelper().isReEncrypted()) {

                // An empty store, as on a fresh install, skips the rewrite but is still marked as
                // migrated.
                if(getPreferenceHelper().pref.getAllSize() > 0){
                    Map allEntries = getPreferenceHelper().pref.getAll();
                    getPreferenceHelper().pref.reEncryptObjects(allEntries);
                }
                getPreferenceHelper().reEncryptionFinished();
            }
        }catch (RuntimeException exception){

            // Any runtime failure during migration discards all stored preferences. The finished
            // flag is not set on this path, so the check runs again on the next start.
            getPreferenceHelper().pref.clear();
            exception.printStackTrace();
        }

        FirebaseApp.initializeApp(this);
        // The instance must be published before updatePushToken, because its completion listener
        // reaches the helper through get().
        synchronized (this) {
            sInstance = this;
        }

        prefsHelper = new PreferenceHelper(getBaseContext());
      updatePushToken();
    }

    public PreferenceHelper getPreferenceHelper() {
        return prefsHelper;
    }

    /**
     * Example: the first fix A sets both reference and current to A and broadcasts. Fix B, 300 m
     * from A, only replaces current. Fix C, 600 m from A, makes B the reference and C current,
     * then broadcasts.
     */
    public void setCurrentLocation(Location location) {
        // filter out null values here!!!
        if (location == null) {
            return;
        }

        // locations within 500 meters of the last location are stored
        // without notifying listeners
        if (mLastLocation != null && location.distanceTo(mLastLocation) < 500f) {
            mCurrentLocation = location;
            return;
        }

        if (mCurrentLocation == null) {
            mCurrentLocation = location;
        }
        // The previous current fix becomes the new reference, not the point that triggered the
        // last broadcast.
        mLastLocation = mCurrentLocation;
        mCurrentLocation = location;

        // The broadcast carries no extras; receivers read the position back through
        // getCurrentLocation.
        Intent i = new Intent("com.solvivik.morecast.current_location_update");
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }

    public Location getCurrentLocation() {
        return mCurrentLocation;
    }

    /**
     * The token arrives asynchronously. A failed task or an empty token is dropped and leaves any
     * stored token unchanged.
     */
    public static void updatePushToken(){

        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task) {
                if (!task.isSuccessful()) {
                    return;
                }

                // Get new registration token
                String token = task.getResult();

                if(token != null && token.length() > 0) {
                    MyApplication.get().getPreferenceHelper().setPushToken(token);
                }

            }
        });
    }
}
