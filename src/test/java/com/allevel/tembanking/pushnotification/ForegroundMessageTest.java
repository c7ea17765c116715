/*
 * Checks how push messages received while the app is unlocked are shown and routed. After creating
 * and pairing a session, the test first shows that a message with no type code makes the open
 * dashboard ask the bank again, then feeds each case's type code to TbFirebaseMessagingService and
 * follows the notification's tap through PushDummyActivity to the screens it starts. The message
 * and started helpers and the RecordedTaskStack shadow come from LockedMessageTest.
 */
package com.allevel.tembanking.pushnotification;

import static com.allevel.tembanking.pushnotification.LockedMessageTest.message;
import static com.allevel.tembanking.pushnotification.LockedMessageTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.allevel.sbusiness.R;
import com.allevel.tembanking.TestSession;
import com.allevel.tembanking.ui.accountInformation.AccountListListActivity;
import com.allevel.tembanking.ui.main.BankParameterListActivity;
import com.allevel.tembanking.ui.main.DashboardActivity;
import com.allevel.tembanking.ui.main.MoreMenuActivity;
import com.allevel.tembanking.ui.main.PaymentListActivity;
import com.allevel.tembanking.ui.main.PhysicalPaymentActivity;
import com.allevel.tembanking.ui.menu.ReplaceDeviceSuspendSubscriberActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.core.http.HttpRequestManager;
import app.session.SessionState;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LockedMessageTest.RecordedTaskStack.class)
public class ForegroundMessageTest {

    @After
    public void stop() {
        TestSession.stopBank();
    }

    @Test
    public void tapOpensPushDummyWhichRoutesAndTheDashboardRefreshes() throws Exception {
        TestSession.createDatabase("secret12");
        TestSession.startBank();
        TestSession.pair("anna.berg");
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager manager = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
        // setupService creates the service so onMessageReceived can be called directly, as FCM
        // would.
        TbFirebaseMessagingService service = Robolectric.setupService(TbFirebaseMessagingService.class);

        // REFRESH_DATA: the dashboard asks the bank again for its counts.
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        // The count is read only once no requests are pending and the field shows text; the sleep
        // and main-looper idle let late work settle, then the field is blanked so the refill after
        // the typeless message proves a new fetch.
        TextView sign = dashboard.findViewById(R.id.textViewAmountSign);
        HttpRequestManager client = SessionState.getCommunicator().getClient();
        TestSession.await(() -> client.pendingRequests.isEmpty() && sign.length() > 0);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        String count = sign.getText().toString();
        sign.setText("");
        // A message without a type is still shown.
        service.onMessageReceived(message(null));
        TestSession.await(() -> count.contentEquals(sign.getText()));

        // Each row holds the type code, the screen routed to, its extra key and expected value,
        // then any screens expected below it; the fifth row, for example, routes to
        // PhysicalPaymentActivity in LIST_CARD_READER mode with PaymentListActivity beneath.
        // UNKNOWN1 falls back to the transmitted list.
        Object[][] cases = {
            {"BKAFDFCH", PaymentListActivity.class, "paymentListMode", PaymentListActivity.ListMode.SEND},
            {"HLQSXESO", PaymentListActivity.class, "paymentListMode", PaymentListActivity.ListMode.SIGN},
            {"LHKFTXAV", PaymentListActivity.class, "paymentListMode", PaymentListActivity.ListMode.TRANSMITTED},
            {"UNKNOWN1", PaymentListActivity.class, "paymentListMode", PaymentListActivity.ListMode.TRANSMITTED},
            {"ZWOLXBVQ", PhysicalPaymentActivity.class, "paymentMode", PhysicalPaymentActivity.PaymentMode.LIST_CARD_READER,
                PaymentListActivity.class},
            {"UGSNILYD", PhysicalPaymentActivity.class, "paymentMode", PhysicalPaymentActivity.PaymentMode.LIST_CARD_READER,
                BankParameterListActivity.class},
            {"KWOGJEKS", ReplaceDeviceSuspendSubscriberActivity.class, "signable",
                ReplaceDeviceSuspendSubscriberActivity.SignableType.RENEW_SUBSCRIBER_KEYS,
                MoreMenuActivity.class, AccountListListActivity.class},
        };
        for (Object[] c : cases) {
            service.onMessageReceived(message((String) c[0]));
            // The code received last is kept under NotificationBadge, and the notification is
            // posted on channel android with a tap intent aimed at PushDummyActivity, which must
            // finish at once.
            assertEquals(c[0], app.getSharedPreferences("NotificationBadge", 0).getString("NotificationBadge", null));
            Notification shown = shadowOf(manager).getNotification(TbFirebaseMessagingService.notificationId);
            assertEquals("android", shown.getChannelId());
            Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
            assertEquals(PushDummyActivity.class.getName(), tap.getComponent().getClassName());
            assertTrue(Robolectric.buildActivity(PushDummyActivity.class, tap).setup().get().isFinishing());
            // The routed screen is checked first, then each screen from index 4 on; the casts rely
            // on those rows holding Class objects.
            Intent routed = started((Class<? extends Activity>) c[1], (String) c[2], c[3]);
            for (int below = 4; below < c.length; below++) {
                started((Class<? extends Activity>) c[below], null, null);
            }
            if (c[0].equals("BKAFDFCH")) {
                // For the send list, the routed intent is built into a screen whose adapter must
                // fill with 4 orders from the bank.
                PaymentListActivity list = Robolectric.buildActivity(PaymentListActivity.class, routed).setup().get();
                TestSession.await(() -> list.adapter.getCount() > 0);
                assertEquals(4, list.adapter.getCount()); // the stand-in's orders to send
            }
        }
    }
}
