/*
 * Robolectric tests of the application object and the services around it: startup, settings read
 * through PreferenceHelper, migration of plain entries, push messages and tokens, the registration
 * broadcast and location updates. The raw SharedPreferences file named morecast is opened
 * alongside the helper, so tests can seed plain values and check that no plain value ends up
 * stored. Robolectric builds a fresh application for each test, and tearDown clears Firebase so
 * that the next startup can initialise it again.
 */
package com.solvivik.uwz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.RemoteMessage;
import com.solvivik.uwz.fcm.UwzFirebaseInstanceIDService;
import com.solvivik.uwz.fcm.UwzFirebaseMessagingService;
import com.solvivik.uwz.ui.MainActivity;
import com.solvivik.uwz.util.PreferenceHelper;
import com.solvivik.uwz.util.RegistrationIntentService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MyApplicationTest {

    /**
     * Field initialisers run for each test instance, after Robolectric has created that test's
     * application.
     */
    private final MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
    /**
     * The file the preference helper writes to, read without decryption so tests can see the
     * stored text as it is.
     */
    private final SharedPreferences file = app.getSharedPreferences("morecast", Context.MODE_PRIVATE);

    @After
    public void tearDown() {
        FirebaseApp.clearInstancesForTest();
    }

    private PreferenceHelper prefs() {
        return app.getPreferenceHelper();
    }

    /**
     * The returned list fills only when the main looper delivers the local broadcast, which is why
     * callers idle the looper before they count.
     */
    private List<String> listen(String action) {
        List<String> received = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent.getAction());
            }
        }, new IntentFilter(action));
        return received;
    }

    @Test
    public void appStartsWithFirebaseAndMarksSettingsReEncrypted() {
        assertEquals(app, MyApplication.get());
        // Startup must already have set the re-encrypted flag and started exactly one Firebase
        // app.
        assertTrue(prefs().isReEncrypted());
        assertEquals(1, FirebaseApp.getApps(app).size());
    }

    @Test
    public void settingsReadBackAndTheFileHoldsNoPlainValue() {
        // These are the defaults with nothing stored. 7L * 24 * 60 * 60 * 1000 is one week in
        // milliseconds, 604800000.
        assertEquals("", prefs().getSubscriptionPrice());
        assertEquals("empty", prefs().getSubscriptionId());
        assertEquals(7L * 24 * 60 * 60 * 1000, prefs().getSubscriptionRefreshInterval());
        assertTrue(prefs().isRemoveAdsEnabled());
        assertEquals("", prefs().getPushToken());

        prefs().setSubscriptionPrice("4.99 EUR");
        prefs().setSubscriptionRefreshInterval(123456789L);
        prefs().setRemoveAdsEnabled(false);
        prefs().setPushToken("push-token-1");
        prefs().setUserIdAndGoogleAnalyticsId("user-7_ga");
        assertEquals("4.99 EUR", prefs().getSubscriptionPrice());
        assertEquals(123456789L, prefs().getSubscriptionRefreshInterval());
        assertFalse(prefs().isRemoveAdsEnabled());
        // A second PreferenceHelper over the same file must also decrypt the token, so the key
        // cannot depend on the helper instance.
        assertEquals("push-token-1", new PreferenceHelper(app).getPushToken());
        assertEquals("user-7_ga", prefs().getUserIdAndGoogleAnalyticsId());

        // Map.toString prints every stored value, and none of the plain substrings, such as
        // 123456789 or user-7, may appear in it.
        String stored = file.getAll().toString();
        for (String plain : new String[] {"4.99", "123456789", "false", "push-token-1", "user-7"}) {
            assertFalse(stored, stored.contains(plain));
        }
    }

    @Test
    public void entriesOfAnOlderVersionAreReEncryptedOnce() {
        // Seeds entries with their plain types, then runs onCreate twice. The second run must not
        // wrap the already encrypted values again, or the reads below would return ciphertext.
        file.edit().clear().putBoolean("is_premium", true).putLong("purchase_time", 42L)
                .putString("push_token", "old-token").commit();
        app.onCreate();
        app.onCreate();
        assertTrue(prefs().isPremiumUser());
        assertEquals(42L, prefs().getPurchaseTime());
        assertEquals("old-token", prefs().getPushToken());
        assertFalse(file.getAll().toString().contains("old-token"));
    }

    @Test
    public void entryThatCannotBeReEncryptedClearsTheSettings() {
        // The int entry is a type that reEncryptObjects rejects, so startup ends with the whole
        // file cleared, and the token is lost as well.
        file.edit().clear().putString("push_token", "old-token").putInt("legacy_count", 3).commit();
        app.onCreate();
        assertFalse(file.contains("legacy_count"));
        assertEquals("", prefs().getPushToken());
    }

    /**
     * The gcm.n keys supply a notification title and body; without them the message carries data
     * only.
     */
    private static RemoteMessage message(boolean withNotification) {
        Bundle data = new Bundle();
        data.putString("from", "123456789012");
        if (withNotification) {
            data.putString("gcm.n.e", "1");
            data.putString("gcm.n.title", "Storm warning");
            data.putString("gcm.n.body", "Gusts up to 100 km/h");
        }
        return new RemoteMessage(data);
    }

    @Test
    public void pushMessagesPostANotificationOnlyWhenTheyHaveOne() {
        UwzFirebaseMessagingService service = Robolectric.setupService(UwzFirebaseMessagingService.class);
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // A data-only message must post nothing.
        service.onMessageReceived(message(false));
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());

        service.onMessageReceived(message(true));
        // Index 0 is the notification from the second message, since the first one posted none.
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("uwzchannel", notification.getChannelId());
        assertEquals("Storm warning", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Gusts up to 100 km/h", notification.extras.getString(Notification.EXTRA_TEXT));
        // Tapping the notification must open MainActivity.
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void newPushTokenIsStored() {
        // setupService creates the service so that onNewToken can be called on it directly.
        Robolectric.setupService(UwzFirebaseInstanceIDService.class).onNewToken("fresh-token");
        assertEquals("fresh-token", prefs().getPushToken());
    }

    @Test
    public void registrationServiceBroadcastsCompletion() throws InterruptedException {
        List<String> received = listen(RegistrationIntentService.REGISTRATION_COMPLETE);
        Robolectric.buildService(RegistrationIntentService.class, new Intent(app, RegistrationIntentService.class))
                .create().startCommand(0, 1);
        // Gives the service up to about one second (100 tries of 10 ms), idling the main looper
        // each time so that a queued local broadcast is delivered.
        for (int i = 0; i < 100 && received.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Exactly one completion broadcast is expected.
        assertEquals(List.of(RegistrationIntentService.REGISTRATION_COMPLETE), received);
    }

    /**
     * Longitude is fixed at 13.4 and only latitude varies, so distance is about 111 km for each
     * degree of difference.
     */
    private static Location at(double latitude) {
        Location location = new Location("test");
        location.setLatitude(latitude);
        location.setLongitude(13.4);
        return location;
    }

    @Test
    public void locationIsKeptAndBroadcastOnlyForMovesOf500Metres() {
        List<String> received = listen("com.solvivik.morecast.current_location_update");
        // null is accepted and leaves no current location.
        app.setCurrentLocation(null);
        assertNull(app.getCurrentLocation());

        Location first = at(52.5);
        app.setCurrentLocation(first);
        // 0.002 degrees of latitude is about 222 m, under 500 m, so this location is kept but not
        // broadcast; the single broadcast counted below is the one for the first fix.
        Location near = at(52.502);
        app.setCurrentLocation(near);
        // Lets queued local broadcasts run before the count is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        assertEquals(near, app.getCurrentLocation());
        assertEquals(1, received.size());

        // 52.52 is about 2 km from either earlier fix, well over 500 m, so it is broadcast.
        Location far = at(52.52);
        app.setCurrentLocation(far);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        assertEquals(far, app.getCurrentLocation());
        assertEquals(2, received.size());
    }
}
