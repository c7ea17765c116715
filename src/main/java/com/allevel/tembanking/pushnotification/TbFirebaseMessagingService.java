/*
 * Handles incoming Firebase messages and token changes. For a message with a notification part, it
 * ensures the "android" channel exists on Android O and later, resolves the title and body, and
 * posts one fixed-id notification. While the database is unlocked, tapping that notification opens
 * PushDummyActivity with the type as "ntyForeground"; while locked, the type is saved to the
 * "NotificationType" preferences instead. The type is also saved as the badge value, and a local
 * "REFRESH_DATA" broadcast follows for every message. A new token is saved where
 * RegistrationIntentService reads it, and that service is then started.
 */
package com.allevel.tembanking.pushnotification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.allevel.sbusiness.R;
import com.allevel.tembanking.tlib.EncryptedDatabase;
import com.allevel.tembanking.tlib.TbLog;

import java.util.Map;

public class TbFirebaseMessagingService extends FirebaseMessagingService {

  /**
   * A fixed id, so each posted notification replaces the one shown before and at most one is
   * visible.
   */
  public static final int notificationId = 0;

  @Override
  public void onMessageReceived(final RemoteMessage message) {
    final String from = message.getFrom();
    // Only the payload fields: the message's own keys (google.*, gcm.*, from, ...) are left out.
    final Map<String, String> data = message.getData();

    TbLog.logDebug("Received remote notification from " + from + " with data " + data);
    // A message without a notification part shows nothing, but the refresh broadcast below still
    // runs.
    final RemoteMessage.Notification notification = message.getNotification();
    // String.valueOf turns a missing "nty" value into the text "null", which is then stored or
    // passed on like any type. PushDummyActivity's default case handles it.
    final String nty = String.valueOf(data.get("nty"));

    if (notification == null) {
      TbLog.logError("No notification in notification bundle.");
    } else {
      // The same id names the channel and the builder. Creating an existing channel again keeps
      // its settings apart from its name and description.
      final String channelId = "android";

      final NotificationManager notificationManager =
          (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        final NotificationChannel notificationChannel =
            new NotificationChannel(
                channelId,
                getResources().getString(R.string.PushNotificationPermission_Title),
                NotificationManager.IMPORTANCE_DEFAULT
            );

        // Configure the notification channel.
        notificationChannel.enableVibration(true);

        if (notificationManager != null) {
          notificationManager.createNotificationChannel(notificationChannel);
        }
      }
      String title;
      // A localization key, when present and naming a string resource in this package, takes
      // priority over the literal text.
      if (notification.getTitleLocalizationKey() == null
          || getResources().getIdentifier(notification.getTitleLocalizationKey(), "string", getPackageName()) == 0) {
        title = notification.getTitle();
      } else {
        title = getString(
            this.getResources().getIdentifier(
                notification.getTitleLocalizationKey(),
                "string",
                getPackageName()
            )
        );
      }

      String body;
      if (notification.getBodyLocalizationKey() == null
          || getResources().getIdentifier(notification.getBodyLocalizationKey(), "string", getPackageName()) == 0) {
        body = notification.getBody();
      } else {
        body = getString(
            this.getResources().getIdentifier(
                notification.getBodyLocalizationKey(),
                "string",
                getPackageName()
            )
        );
      }

      final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId);

      builder.setSmallIcon(R.drawable.ic_tb_notifcation);
      builder.setContentTitle(title);
      builder.setContentText(body);
      builder.setAutoCancel(true);
      builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
      // Priority affects only devices before Android O; from O on, the channel's
      // IMPORTANCE_DEFAULT applies instead.
      builder.setPriority(NotificationCompat.PRIORITY_MAX);
      builder.setDefaults(NotificationCompat.DEFAULT_VIBRATE);

      // Choose a pending intent depending on the DB state.
      final EncryptedDatabase.Status dbStatus = EncryptedDatabase.getStatus();
      // Stays null unless the database is unlocked, so in those cases the notification has no
      // content intent and tapping it opens no screen.
      PendingIntent pendingIntent = null;
      // A locked database is the login screen, an unlocked one normal app use.
      switch (dbStatus) {
        case DB_LOCKED:
          TbLog.logInfo("In-app notification during login screen.");
          // Same file and key that PushDummyActivity writes, so the type survives until after
          // login.
          final SharedPreferences.Editor ntyEditor =
              getApplicationContext().getSharedPreferences("NotificationType", MODE_PRIVATE).edit();
          ntyEditor.putString("NotificationType", nty);
          ntyEditor.apply();
          break;
        case DB_UNLOCKED:
          TbLog.logInfo("In-app notification during normal app use.");
          final Intent pushIntent = new Intent(this, PushDummyActivity.class);
          pushIntent.putExtra("ntyForeground", nty);
          // Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier pending intent for
          // PushDummyActivity, so the tap always carries the newest type, matching the single
          // notification id.
          pendingIntent = PendingIntent.getActivity(
              this,
              0,
              pushIntent,
              PendingIntent.FLAG_CANCEL_CURRENT
          );
          builder.setContentIntent(pendingIntent);
          break;
        default:
          TbLog.logWarning("In-app notification during unexpected DB status: " + dbStatus);
      }
      // Send Notification.
      notificationManager.notify(
          notificationId,
          builder.build()
      );
      // Written for every posted notification, whatever the database status, and overwritten by
      // the next one.
      final SharedPreferences.Editor badgeEditor =
          getApplicationContext().getSharedPreferences("NotificationBadge", MODE_PRIVATE).edit();
      badgeEditor.putString("NotificationBadge", nty);
      badgeEditor.apply();
    }
    // Sent for every message, with or without a notification part, and delivered only to receivers
    // registered in this process.
    final Intent intent = new Intent("REFRESH_DATA");
    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
  }

  @Override
  public void onNewToken(final String token) {
    // apply updates the in-memory preferences at once, so the service started next reads the new
    // token even before the disk write finishes.
    getSharedPreferences("_", MODE_PRIVATE).edit().putString("firebase", token).apply();
    startService(new Intent(this, RegistrationIntentService.class));
  }
}
