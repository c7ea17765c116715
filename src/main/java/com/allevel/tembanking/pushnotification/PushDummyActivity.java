/*
 * Routes a tapped push notification to the screen that fits its type, or stores the type for
 * later. When the intent carries "ntyForeground" and the encrypted database is unlocked, the type
 * string selects either one activity started with FLAG_ACTIVITY_NEW_TASK or a back stack built
 * with TaskStackBuilder. Otherwise the type, taken from "ntyForeground" while locked or from
 * "nty", is written to the "NotificationType" preferences and nothing is started.
 * TbFirebaseMessagingService builds the "ntyForeground" intent only while the database is
 * unlocked.
 */
package com.allevel.tembanking.pushnotification;

import android.app.TaskStackBuilder;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import app.session.SessionState;
import app.ui.LoggedInActivity;

import com.allevel.tembanking.tlib.EncryptedDatabase;
import com.allevel.tembanking.tlib.TbLog;
import com.allevel.tembanking.tlib.Tembanking;
import com.allevel.tembanking.ui.accountInformation.AccountListListActivity;
import com.allevel.tembanking.ui.main.BankParameterListActivity;
import com.allevel.tembanking.ui.main.MoreMenuActivity;
import com.allevel.tembanking.ui.main.PaymentListActivity;
import com.allevel.tembanking.ui.main.PhysicalPaymentActivity;
import com.allevel.tembanking.ui.menu.ReplaceDeviceSuspendSubscriberActivity;

/**
 * Every path through onCreate calls finish(), including the early returns, so this activity only
 * routes and never stays on screen.
 */
public class PushDummyActivity extends LoggedInActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    TbLog.logInfo("User selected notification. Bring the app to foreground.");
    final Intent received = getIntent();
    // Read once, so both branches decide on the same status even if it changes while this runs.
    final EncryptedDatabase.Status dbStatus = EncryptedDatabase.getStatus();

    // Both conditions must hold; with "ntyForeground" present but a status that is neither
    // unlocked nor locked, the else branch stores nothing unless an "nty" extra is also present.
    if (received.hasExtra("ntyForeground") && dbStatus == EncryptedDatabase.Status.DB_UNLOCKED) {
      // La app está abierta y desbloqueada
      // Significa que se recibieron mensajes de firebase de foreground (en ejecución)
      final String nty = received.getStringExtra("ntyForeground");
      Intent intent;
      // SIGN is kept only by the two cases that do not overwrite it; other list cases set SEND or
      // TRANSMITTED first.
      PaymentListActivity.ListMode listMode = PaymentListActivity.ListMode.SIGN;
      // Used by the cases that build a back stack with the card reader screen on top.
      final PhysicalPaymentActivity.PaymentMode paymentMode = PhysicalPaymentActivity.PaymentMode.LIST_CARD_READER;
      final ReplaceDeviceSuspendSubscriberActivity.SignableType signableType;
      // These holders are reused across cases, since each case assigns them before use.
      Intent mainIntent;
      Intent moreActivityIntent;
      // Cases that break end in the single startActivity call below; cases that build a back stack
      // start it themselves and return. Every case leaves this screen off the back stack.
      finish();
      switch (nty) {
        case "BKAFDFCH":
          TbLog.logInfo("An error has occurred during payment transmission.");
          intent = new Intent(this, PaymentListActivity.class);
          listMode = PaymentListActivity.ListMode.SEND;
          intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          intent.putExtra("paymentListMode", listMode);
          break;
        case "HLQSXESO":
          TbLog.logInfo("A payment was spent on the server.");
          // In MOBILE_SIGNATURE mode there is no payment list to show, so nothing is started and
          // the tap only closes this screen.
          if (SessionState.getCommunicator().getModel().getAppMode() ==
              Tembanking.AppMode.MOBILE_SIGNATURE
          ) {
            TbLog.logInfo("Informal character. AppMode includes not a PaymentList");
            return;
          }
          intent = new Intent(this, PaymentListActivity.class);
          intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          intent.putExtra("paymentListMode", listMode);
          break;
        case "ZWOLXBVQ":
          TbLog.logInfo("A single payment is available to sign.");
          // In MOBILE_SIGNATURE mode the card reader opens alone in CARD_READER mode; otherwise
          // the SIGN payment list is placed under the card reader in LIST_CARD_READER mode, so
          // Back from the reader lands on the list.
          if (SessionState.getCommunicator().getModel().getAppMode() ==
              Tembanking.AppMode.MOBILE_SIGNATURE
          ) {
            intent = new Intent(this, PhysicalPaymentActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("paymentMode", PhysicalPaymentActivity.PaymentMode.CARD_READER);
            break;
          }
          final Intent toListCardReader = new Intent(this, PhysicalPaymentActivity.class);
          toListCardReader.putExtra("paymentMode", paymentMode);
          final Intent listOfSignPayments = new Intent(this, PaymentListActivity.class);
          listOfSignPayments.putExtra("paymentListMode", listMode);
          // Intents are stacked in the order added: the first becomes the root of a fresh task and
          // the last is shown on top.
          final TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
          stackBuilder.addNextIntent(listOfSignPayments);
          stackBuilder.addNextIntent(toListCardReader);
          stackBuilder.startActivities();
          return;
        case "LHKFTXAV":
          // Gives the same result as the default case: the payment list in TRANSMITTED mode.
          listMode = PaymentListActivity.ListMode.TRANSMITTED;
          TbLog.logInfo("A payment failed and the payment list tab item is available.");
          intent = new Intent(this, PaymentListActivity.class);
          intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          intent.putExtra("paymentListMode", listMode);
          break;
        case "UGSNILYD":
          TbLog.logInfo("A VEU payment was marked for signing. Check if it's still available.");
          // This case and the next build identical stacks, the bank parameter list under the card
          // reader in LIST_CARD_READER mode; only the log line differs.
          mainIntent = new Intent(this, PhysicalPaymentActivity.class);
          mainIntent.putExtra("paymentMode", paymentMode);
          final Intent bankParamList = new Intent(this, BankParameterListActivity.class);
          final TaskStackBuilder builder = TaskStackBuilder.create(this);
          builder.addNextIntent(bankParamList);
          builder.addNextIntent(mainIntent);
          builder.startActivities();
          return;
        case "FCUPIEJY":
          TbLog.logInfo("A VEU payment was marked for canceling. Check if it's still available.");
          mainIntent = new Intent(this, PhysicalPaymentActivity.class);
          mainIntent.putExtra("paymentMode", paymentMode);
          // Despite its name, moreActivityIntent here targets BankParameterListActivity.
          moreActivityIntent = new Intent(this, BankParameterListActivity.class);
          final TaskStackBuilder stackBuilder1 = TaskStackBuilder.create(this);
          stackBuilder1.addNextIntent(moreActivityIntent);
          stackBuilder1.addNextIntent(mainIntent);
          stackBuilder1.startActivities();
          return;
        case "KWOGJEKS":
          TbLog.logInfo("User is asked to confirm HCS.");
          // This case and the next two build the same three-level stack: a base screen chosen by
          // app mode, then MoreMenuActivity, then ReplaceDeviceSuspendSubscriberActivity on top.
          // Only the signable type passed to the top screen differs.
          if (SessionState.getCommunicator().getModel().getAppMode() ==
              Tembanking.AppMode.MOBILE_SIGNATURE
          ) {
            mainIntent = new Intent(this, PhysicalPaymentActivity.class);
          } else {
            mainIntent = new Intent(this, AccountListListActivity.class);
          }
          moreActivityIntent = new Intent(this, MoreMenuActivity.class);
          intent = new Intent(this, ReplaceDeviceSuspendSubscriberActivity.class);
          intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          // Tells the top screen which action to confirm: RENEW_SUBSCRIBER_KEYS here,
          // REPLACE_DEVICE and SUSPEND_SUBSCRIBER in the next two cases.
          signableType = ReplaceDeviceSuspendSubscriberActivity.SignableType.RENEW_SUBSCRIBER_KEYS;
          intent.putExtra("signable", signableType);
          final TaskStackBuilder stackBuilder2 = TaskStackBuilder.create(this);
          stackBuilder2.addNextIntent(mainIntent);
          stackBuilder2.addNextIntent(moreActivityIntent);
          stackBuilder2.addNextIntent(intent);
          stackBuilder2.startActivities();
          return;
        case "PENUHGXB":
          TbLog.logInfo("User is asked to confirm PUB.");
          if (SessionState.getCommunicator().getModel().getAppMode() ==
              Tembanking.AppMode.MOBILE_SIGNATURE
          ) {
            mainIntent = new Intent(this, PhysicalPaymentActivity.class);
          } else {
            mainIntent = new Intent(this, AccountListListActivity.class);
          }
          moreActivityIntent = new Intent(this, MoreMenuActivity.class);
          intent = new Intent(this, ReplaceDeviceSuspendSubscriberActivity.class);
          intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          signableType = ReplaceDeviceSuspendSubscriberActivity.SignableType.REPLACE_DEVICE;
          intent.putExtra("signable", signableType);
          final TaskStackBuilder stackBuilder3 = TaskStackBuilder.create(this);
          stackBuilder3.addNextIntent(mainIntent);
          stackBuilder3.addNextIntent(moreActivityIntent);
          stackBuilder3.addNextIntent(intent);
          stackBuilder3.startActivities();
          return;
        case "SNMPUERV":
          TbLog.logInfo("User is asked to confirm EBICS host suspension");
          if (SessionState.getCommunicator().getModel().getAppMode() ==
              Tembanking.AppMode.MOBILE_SIGNATURE
          ) {
            mainIntent = new Intent(this, PhysicalPaymentActivity.class);
          } else {
            mainIntent = new Intent(this, AccountListListActivity.class);
          }
          moreActivityIntent = new Intent(this, MoreMenuActivity.class);
          intent = new Intent(this, ReplaceDeviceSuspendSubscriberActivity.class);
          intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          signableType = ReplaceDeviceSuspendSubscriberActivity.SignableType.SUSPEND_SUBSCRIBER;
          intent.putExtra("signable", signableType);
          final TaskStackBuilder stackBuilder4 = TaskStackBuilder.create(this);
          stackBuilder4.addNextIntent(mainIntent);
          stackBuilder4.addNextIntent(moreActivityIntent);
          stackBuilder4.addNextIntent(intent);
          stackBuilder4.startActivities();
          return;
        // Any unrecognized type, including the text "null" that TbFirebaseMessagingService
        // produces when the payload has no "nty" key, opens the TRANSMITTED payment list.
        default:
          listMode = PaymentListActivity.ListMode.TRANSMITTED;
          TbLog.logInfo("Unhandled notification type");
          intent = new Intent(this, PaymentListActivity.class);
          intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          intent.putExtra("paymentListMode", listMode);
          break;
      }
      // Reached only from cases that break, each of which has assigned intent.
      startActivity(intent);
    } else {
      // Both storing branches write the same file and key, so a newer notification overwrites an
      // older stored type and only the latest is kept.
      if (received.hasExtra("ntyForeground") &&
          dbStatus == EncryptedDatabase.Status.DB_LOCKED
      ) {
        // La app se abrió mediante la notificación siendo necesario logearse
        // Se guarda nty.
        final String nty = received.getStringExtra("ntyForeground");
        final SharedPreferences.Editor ntyEditor =
            getApplicationContext().getSharedPreferences("NotificationType", MODE_PRIVATE).edit();
        ntyEditor.putString("NotificationType", nty);
        ntyEditor.apply();
      } else if (received.hasExtra("nty")) {
        // Se guarda nty.
        final String nty = received.getStringExtra("nty");
        final SharedPreferences.Editor ntyEditor =
            getApplicationContext().getSharedPreferences("NotificationType", MODE_PRIVATE).edit();
        ntyEditor.putString("NotificationType", nty);
        ntyEditor.apply();
      }
      // No activity is started on this path; the stored type is left for other code to read.
      finish();
    }
  }
}
