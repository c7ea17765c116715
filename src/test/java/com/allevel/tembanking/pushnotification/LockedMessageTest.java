/*
 * Checks that a push message received while the app is locked keeps its type code until login and
 * is then routed to the matching screen. A TaskStackBuilder shadow makes the screens a task stack
 * starts visible to Robolectric; message builds an FCM RemoteMessage and started waits for and
 * checks the next started screen, both shared with ForegroundMessageTest. The test locks the
 * session, feeds each case's code to TbFirebaseMessagingService, logs in through TestSession and
 * checks the stored code is gone and the routed screen started, locking again before the next
 * case.
 */
package com.allevel.tembanking.pushnotification;

import static com.allevel.tembanking.TestSession.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.TaskStackBuilder;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.allevel.tembanking.TestSession;
import com.allevel.tembanking.tlib.TbOrder;
import com.allevel.tembanking.tlib.TbPreferences;
import com.allevel.tembanking.ui.LoginActivity;
import com.allevel.tembanking.ui.main.PaymentListActivity;
import com.allevel.tembanking.ui.main.PhysicalPaymentActivity;
import com.allevel.tembanking.ui.menu.ReplaceDeviceSuspendSubscriberActivity;
import com.allevel.tembanking.util.InitialMainActivity;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

import app.session.SessionState;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LockedMessageTest.RecordedTaskStack.class)
public class LockedMessageTest {

    // Robolectric drops the activities a TaskStackBuilder starts; this hands them to the source
    // activity's startActivities, which records them in order (the top one last).
    @Implements(TaskStackBuilder.class)
    public static class RecordedTaskStack {
        /**
         * The real builder, whose intents and source context the shadow reads.
         */
        @RealObject
        TaskStackBuilder builder;

        @Implementation
        public void startActivities(Bundle options) {
            // mSourceContext is private, so it is read by reflection; the cast assumes the builder
            // was created from an activity.
            Activity source = ReflectionHelpers.getField(builder, "mSourceContext");
            source.startActivities(builder.getIntents(), options);
        }
    }

    @After
    public void stop() {
        TestSession.stopBank();
    }

    // A push message as FCM delivers it: a notification part and the type code in the data ("nty").
    static RemoteMessage message(String nty) {
        // The gcm.n. keys give the message a notification part; nty is set only when given, so
        // message(null) yields a message with no type.
        Bundle bundle = new Bundle();
        bundle.putString("from", "bank");
        bundle.putString("gcm.n.e", "1");
        bundle.putString("gcm.n.title", "Bank");
        bundle.putString("gcm.n.body", "News");
        if (nty != null) {
            bundle.putString("nty", nty);
        }
        return new RemoteMessage(bundle);
    }

    // Waits for the screen started last and asserts it, with its serializable extra.
    static Intent started(Class<? extends Activity> screen, String extra, Object value) {
        // Watches the application's shadow, so screens started from any context, such as
        // PushDummyActivity or the task stack, are seen. The intent is taken only once the
        // expected screen is at the head; a named extra must then equal value, such as
        // paymentListMode SIGN.
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        try {
            TestSession.await(() -> app.peekNextStartedActivity() != null
                    && screen.getName().equals(app.peekNextStartedActivity().getComponent().getClassName()));
        } catch (AssertionError e) {
            throw new AssertionError(screen.getSimpleName() + " not started; last: " + app.peekNextStartedActivity());
        }
        Intent intent = app.getNextStartedActivity();
        if (extra != null) {
            assertEquals(value, intent.getSerializableExtra(extra));
        }
        return intent;
    }

    @Test
    public void typeIsKeptWhileLockedAndRoutedAfterLogin() throws Exception {
        // Order matters: database, bank, pairing and signature key first, then the preferences
        // that let login go straight on, and a marked order, before the session is locked.
        TestSession.createDatabase("secret12");
        TestSession.startBank();
        TestSession.pair("anna.berg");
        TestSession.registerSignatureKey("Sign1234");
        // The app has run before: the first-view SERVICE and the update screen are behind it.
        TbPreferences.setBoolean(true, "initalViewSeenKey");
        TbPreferences.setInteger(159, "versionCode");
        // Order 1001 is the one the card-reader case expects as the model's marked signable.
        TestSession.bank.mark("order", "1001");
        TestSession.lock();
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences pending = app.getSharedPreferences("NotificationType", 0);
        TbFirebaseMessagingService service = Robolectric.setupService(TbFirebaseMessagingService.class);

        // A tap on a notification the system showed in the background stores the type.
        Intent tap = new Intent(app, PushDummyActivity.class).putExtra("nty", "BKAFDFCH");
        // Given an nty extra, PushDummyActivity finishes at once and stores the code under
        // NotificationType while locked.
        assertTrue(Robolectric.buildActivity(PushDummyActivity.class, tap).setup().get().isFinishing());
        assertEquals("BKAFDFCH", pending.getString("NotificationType", null));

        Object[][] cases = {
            {"HLQSXESO", PaymentListActivity.class, "paymentListMode", PaymentListActivity.ListMode.SIGN},
            {"BKAFDFCH", PaymentListActivity.class, "paymentListMode", PaymentListActivity.ListMode.SEND},
            {"LHKFTXAV", PaymentListActivity.class, "paymentListMode", PaymentListActivity.ListMode.TRANSMITTED},
            {"UNKNOWN1", PaymentListActivity.class, "paymentListMode", PaymentListActivity.ListMode.TRANSMITTED},
            {"KWOGJEKS", ReplaceDeviceSuspendSubscriberActivity.class, "signable",
                ReplaceDeviceSuspendSubscriberActivity.SignableType.RENEW_SUBSCRIBER_KEYS},
            // The card reader type asks the bank for the marked order (GET_SIGNABLE).
            {"ZWOLXBVQ", PhysicalPaymentActivity.class, "paymentMode", PhysicalPaymentActivity.PaymentMode.LIST_CARD_READER},
        };
        NotificationManager manager = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
        for (Object[] c : cases) {
            // While locked the notification carries no tap intent and the code is stored instead,
            // replacing any earlier one such as the code from the tap above.
            service.onMessageReceived(message((String) c[0]));
            Notification shown = shadowOf(manager).getNotification(TbFirebaseMessagingService.notificationId);
            assertEquals("android", shown.getChannelId());
            assertNull(shown.contentIntent);
            assertEquals(c[0], pending.getString("NotificationType", null));

            // Logging in and moving on to InitialMainActivity must consume the stored code and
            // start the routed screen.
            LoginActivity login = TestSession.login("secret12");
            next(login, InitialMainActivity.class);
            assertFalse(pending.contains("NotificationType"));
            Intent routed = started((Class<? extends Activity>) c[1], (String) c[2], c[3]);
            if (c[0].equals("HLQSXESO")) {
                PaymentListActivity list = Robolectric.buildActivity(PaymentListActivity.class, routed).setup().get();
                TestSession.await(() -> list.adapter.getCount() > 0);
                // The sign list must fill with 40 orders from the bank.
                assertEquals(40, list.adapter.getCount()); // the stand-in's orders to sign
            }
            if (c[0].equals("ZWOLXBVQ")) {
                // The card-reader case also starts the sign list, and the marked signable must
                // carry the identifier of order 1001.
                started(PaymentListActivity.class, "paymentListMode", PaymentListActivity.ListMode.SIGN);
                assertEquals("CDD-2025-1001",
                        ((TbOrder) SessionState.getCommunicator().getModel().getMarkedSignable()).getFileIdentifier());
            }
            // Relocking returns to the starting state for the next case.
            TestSession.lock();
        }
    }
}
