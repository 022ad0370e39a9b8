/*
 * Receives push token refreshes and stores the new token through the application's
 * PreferenceHelper, the same place updatePushToken writes at startup.
 */
package com.solvivik.uwz.fcm;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.solvivik.uwz.MyApplication;

public class UwzFirebaseInstanceIDService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseIIDService";

    @Override
    public void onNewToken(String s) {
        Log.d(TAG, "Refreshed token");

        sendRegistrationToServer(s);
    }

    private void sendRegistrationToServer( String token) {

        MyApplication.get().getPreferenceHelper().setPushToken(token);
    }

}
