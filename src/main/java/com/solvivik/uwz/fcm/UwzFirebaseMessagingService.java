/*
 * Turns incoming push messages into a system notification. Only a notification payload's title and
 * body are shown; a data payload is just logged. sendNotification builds one notification on the
 * channel uwzchannel that opens MainActivity when tapped. On Android O and later it creates that
 * channel on first use; on older versions it sets the priority on the builder instead. Every
 * message is posted with the same id, so a new push replaces the previous one rather than
 * stacking.
 */
package com.solvivik.uwz.fcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.solvivik.uwz.R;
import com.solvivik.uwz.ui.MainActivity;

/**
 * Service class to receive Firebase push notifications
 *
 */
public class UwzFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";

    /**
     * A message with only a data payload never produces a visible notification.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            // The body is passed first and the title second, matching sendNotification's parameter
            // order.
            sendNotification(remoteMessage.getNotification().getBody(), remoteMessage.getNotification().getTitle());
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }

    }

    private void handleNow() {
        Log.d(TAG, "Short lived task is done.");
    }

    /**
     * Create and show a simple notification containing the received push message.
     *
     * @param message  push message received.
     */
    private void sendNotification(String message, String title) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        Context context = getApplicationContext();
      NotificationManager notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);

        NotificationCompat.Builder mBuilder;

        // Notification channels exist only from API 26. Below that, the channel id given to the
        // builder has no effect and setPriority decides how prominently the notification appears.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

          String channelId = "uwzchannel";
          // The channel is created once and then reused. Its user-visible name comes from the
          // title of the first message that arrives. The system keeps an existing channel's
          // importance and vibration settings, so later changes here do not apply to installed
          // apps.
          NotificationChannel notificationChannel = notificationManager.getNotificationChannel(channelId);
          if (notificationChannel == null) {
            notificationChannel = new NotificationChannel(channelId, title, NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.enableVibration(true);
            notificationManager.createNotificationChannel(notificationChannel);

          }

          mBuilder = new NotificationCompat.Builder(context, channelId);
          Intent intentAction = new Intent(context, MainActivity.class);
          // SINGLE_TOP with CLEAR_TOP brings an existing MainActivity to the front instead of
          // stacking a new copy.
          intentAction.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
          // Request code 0 with an equal intent means every notification gets the same
          // PendingIntent. FLAG_IMMUTABLE is mandatory on Android 12 and later.
          PendingIntent pendingIntentAction = PendingIntent.getActivity(context, 0, intentAction, PendingIntent.FLAG_IMMUTABLE);

          // The vibration array alternates off and on durations in milliseconds, starting with a
          // 100 ms pause.
          mBuilder.setContentTitle(title)
            .setContentText(message)
            .setColor(ContextCompat.getColor(this, R.color.colorPrimary))
            .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
            .setSmallIcon(R.drawable.uwz_noti_icon)
            .setDefaults(Notification.DEFAULT_ALL)
            .setAutoCancel(true)
            .setVibrate(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400})
            .setContentIntent(pendingIntentAction)
            .setTicker(title);
        } else {

          // The older-platform branch builds the same content but adds PRIORITY_HIGH, which plays
          // the role that channel importance plays on newer versions.
          mBuilder = new NotificationCompat.Builder(context, "uwzchannel");
          Intent intentAction = new Intent(context, MainActivity.class);
          intentAction.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
          PendingIntent pendingIntentAction = PendingIntent.getActivity(context, 0, intentAction, PendingIntent.FLAG_IMMUTABLE);

          mBuilder.setContentTitle(title)
            .setContentText(message)
            .setColor(ContextCompat.getColor(this, R.color.colorPrimary))
            .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
            .setSmallIcon(R.drawable.uwz_noti_icon)
            .setDefaults(Notification.DEFAULT_ALL)
            .setAutoCancel(true)
            .setContentIntent(pendingIntentAction)
            .setTicker(title)
            .setVibrate(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400})
            .setPriority(Notification.PRIORITY_HIGH);
        }

        // The fixed id 0 replaces any earlier notification from this service.
        notificationManager.notify(0, mBuilder.build() /*id of the notification*/);
    }
}
