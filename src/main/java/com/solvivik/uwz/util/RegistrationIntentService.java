/*
 * Runs as an IntentService, so intents are queued and handled one at a time on a worker thread.
 * For each intent, it only sends a local broadcast with the REGISTRATION_COMPLETE action inside
 * the app. The incoming intent's extras are never read, so the mode constants have no effect here.
 */
package com.solvivik.uwz.util;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.IOException;

public class RegistrationIntentService extends IntentService {

    private static final String TAG = "RegIntentService";

    private static final String[] TOPICS = {"global"};

    /**
     * Action string of the local broadcast sent after each handled intent; receivers register a
     * filter on this value.
     */
    public static final String REGISTRATION_COMPLETE = "registrationComplete";
    public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";
    public static final String MODE_KEY = "mode_key";
    public static final String DELETE = "delete";
    public static final String REGISTER = "register";

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Intent registrationComplete = new Intent(REGISTRATION_COMPLETE);
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }

    private void unRegister(Context context) {
    }

    private void sendRegistrationToServer(final String token) {
    }

    private void patchProfileForPushNotifications(final String registrationId) {
    }

    private void deleteRegistrationToServer(final String registrationId) {
    }

    private void subscribeTopics(String token) throws IOException {
    }

}
