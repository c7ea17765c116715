package com.allevel.tembanking.pushnotification;

import a.b.g.a.g0;
import a.b.g.b.c_2;
import a.b.g.i.a_2;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import c.c.b.i.b_2;
import c.c.b.i.d_2;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.allevel.sbusiness.R;
import com.allevel.tembanking.tlib.EncryptedDatabase;
import com.allevel.tembanking.tlib.TbLog;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

/**
 * For each push message it shows a notification whose tap target depends on database status,
 * stores the type for the badge and broadcasts REFRESH_DATA locally. New tokens are stored and
 * sent to the server.
 */
public class TbFirebaseMessagingService extends FirebaseMessagingService {

  /**
   * A fixed id means each new notification replaces the one before it.
   */
  public static final int notificationId = 0;

  @Override
  public void e(final b_2 message) {
    final String from = message.b.getString("from");
    Map<String, String> stringStringMap = message.c_4;
    // The data map is built once from the bundle and cached on the message. Only String values are
    // kept; keys starting with google. or gcm., and from, message_type and collapse_key, are left
    // out, so only payload fields remain.
    if (stringStringMap == null) {
      final Bundle bundle = message.b;
      final a_2<String, String> arrayMap = new a_2<>();
      for (final String key : bundle.keySet()) {
        final Object value = bundle.get(key);
        if (value instanceof String) {
          final String stringValue = (String) value;
          if (key.startsWith("google.") ||
              key.startsWith("gcm.") ||
              key.equals("from") ||
              key.equals("message_type") ||
              key.equals("collapse_key")
          ) {
          } else {
            arrayMap.put(key, stringValue);
          }
        }
      }
      message.c_4 = arrayMap;
      stringStringMap = arrayMap;
    }
    final Map<String, String> data = stringStringMap;

    TbLog.logDebug("Received remote notification from " + from + " with data " + data);
    // A notification object is created only when the bundle check passes. Otherwise nothing is
    // shown, but the refresh broadcast below still runs.
    if (message.d == null && d_2.h(message.b)) {
      message.d = new b_2.a_2(message.b, null);
    }
    final b_2.a_2 notification = message.d;
    // nty is the type code that PushDummyActivity routes on.
    final String nty = data.get("nty").toString();

    if (notification == null) {
      TbLog.logError("No notification in notification bundle.");
    } else {
      final String channelId = "android";

      final NotificationManager notificationManager =
          (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

      // Channels exist from Android O on. Creating one with an existing id only updates its name
      // and description, so running this for every message leaves user-changed settings in place.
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
      // A localization key, when present, takes priority over the literal text and is looked up as
      // a string resource by name in this package.
      if (notification.b == null) {
        title = notification.a;
      } else {
        title = getString(
            this.getResources().getIdentifier(
                notification.b,
                "string",
                getPackageName()
            )
        );
      }

      String body;
      if (notification.d == null) {
        body = notification.c_4;
      } else {
        body = getString(
            this.getResources().getIdentifier(
                notification.d,
                "string",
                getPackageName()
            )
        );
      }

      final g0 builder = new g0(this, channelId);

      builder.n.icon = R.drawable.ic_tb_notifcation;
      builder.e(title);
      builder.d(body);
      builder.c(true);
      builder.f(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
      builder.g = 2;
      builder.n.defaults = 2;

      // Choose a pending intent depending on the DB state.
      final EncryptedDatabase.Status dbStatus = EncryptedDatabase.getStatus();
      // Stays null unless the database is unlocked, so the notification gets no tap target while
      // the database is in any other state.
      PendingIntent pendingIntent = null;
      // Status ordinal 1 is the login screen, ordinal 2 normal app use.
      switch (dbStatus.ordinal()) {
        case 1:
          TbLog.logInfo("In-app notification during login screen.");
          final SharedPreferences.Editor ntyEditor =
              getApplicationContext().getSharedPreferences("NotificationType", 0).edit();
          ntyEditor.putString("NotificationType", nty);
          ntyEditor.apply();
          break;
        case 2:
          TbLog.logInfo("In-app notification during normal app use.");
          final Intent pushIntent = new Intent(this, PushDummyActivity.class);
          pushIntent.putExtra("ntyForeground", nty);
          // FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 0, so a tap
          // carries the latest nty and not a stale one.
          pendingIntent = PendingIntent.getActivity(
              this,
              0,
              pushIntent,
              PendingIntent.FLAG_CANCEL_CURRENT
          );
          builder.f = pendingIntent;
          break;
        default:
          TbLog.logWarning("In-app notification during unexpected DB status: " + dbStatus);
      }
      // Send Notification.
      notificationManager.notify(
          notificationId,
          builder.a()
      );
      // The badge preference holds only the latest type and is overwritten by each message.
      final SharedPreferences.Editor badgeEditor =
          getApplicationContext().getSharedPreferences("NotificationBadge", 0).edit();
      badgeEditor.putString("NotificationBadge", nty);
      badgeEditor.apply();
    }
    // Sent for every message, with or without a notification.
    final Intent intent = new Intent("REFRESH_DATA");
    final c_2 localBroadcastManager = c_2.a(this);
    // Queue the refresh broadcast for all matching local receivers.
    synchronized (localBroadcastManager.b) {
      final String action = intent.getAction();
      final String type = intent.resolveTypeIfNeeded(localBroadcastManager.a.getContentResolver());
      final Uri dataUri = intent.getData();
      final String scheme = intent.getScheme();
      final Set<String> categories = intent.getCategories();
      final boolean debug = (intent.getFlags() & Intent.FLAG_DEBUG_LOG_RESOLUTION) != 0;
      if (debug) {
        Log.v("LocalBroadcastManager", "Resolving type " + type + " scheme " + scheme + " of intent " + intent);
      }
      final ArrayList entries = localBroadcastManager.c.get(intent.getAction());
      if (entries != null) {
        if (debug) {
          Log.v("LocalBroadcastManager", "Action list: " + entries);
        }
        ArrayList<c_2.c_3> receivers = null;
        for (int i = 0; i < entries.size(); i++) {
          final c_2.c_3 receiver = (c_2.c_3) entries.get(i);
          if (debug) {
            Log.v("LocalBroadcastManager", "Matching against filter " + receiver.a);
          }
          if (receiver.c) {
            if (debug) {
              Log.v("LocalBroadcastManager", "  Filter's target already added");
            }
          } else {
            final int match = receiver.a.match(action, type, scheme, dataUri, categories, "LocalBroadcastManager");
            if (match >= 0) {
              if (debug) {
                Log.v("LocalBroadcastManager", "  Filter matched!  match=0x" + Integer.toHexString(match));
              }
              if (receivers == null) {
                receivers = new ArrayList<>();
              }
              receivers.add(receiver);
              receiver.c = true;
            } else if (debug) {
              final String reason;
              switch (match) {
                case IntentFilter.NO_MATCH_CATEGORY:
                  reason = "category";
                  break;
                case IntentFilter.NO_MATCH_ACTION:
                  reason = "action";
                  break;
                case IntentFilter.NO_MATCH_DATA:
                  reason = "data";
                  break;
                case IntentFilter.NO_MATCH_TYPE:
                  reason = "type";
                  break;
                default:
                  reason = "unknown reason";
              }
              Log.v("LocalBroadcastManager", "  Filter did not match: " + reason);
            }
          }
        }
        if (receivers != null) {
          for (int i = 0; i < receivers.size(); i++) {
            receivers.get(i).c = false;
          }
          localBroadcastManager.d.add(new c_2.b_2(intent, receivers));
          // Message 1 is posted only if none is pending, so broadcasts queued close together share
          // one dispatch.
          if (!localBroadcastManager.e.hasMessages(1)) {
            localBroadcastManager.e.sendEmptyMessage(1);
          }
        }
      }
    }
  }

  @Override
  public void g(final String s) {
    // The token is stored before the service starts because RegistrationIntentService reads it
    // from this file and key.
    getSharedPreferences("_", MODE_PRIVATE).edit().putString("firebase", s).apply();
    startService(new Intent(this, RegistrationIntentService.class));
  }
}
