/*
 * Drives push-token registration end to end against a bank started by TestSession, after a paired
 * session is set up. register runs the registration service directly, then waits until the bank
 * has recorded the expected token string for the user. A new token given to the messaging service
 * is stored in shared preferences and starts the registration service, and the test runs that
 * captured intent by hand. The last part builds a token request, clears the session's communicator
 * and stops the bank before sending it, then expects the client to keep the request among its
 * failed operations. The After hook stops the bank again.
 */
package com.allevel.tembanking.pushnotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.allevel.tembanking.TestSession;
import com.allevel.tembanking.tlib.TembankingComm;
import com.allevel.tembanking.tlib.WebserviceOperation;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.session.SessionState;

@RunWith(RobolectricTestRunner.class)
public class TokenRegistrationTest {

    @After
    public void stop() {
        TestSession.stopBank();
    }

    private static void register(Intent intent, String expected) {
        // The service is built and its onHandleIntent is called on this thread with the same
        // intent, so the registration starts before the wait below.
        Robolectric.buildService(RegistrationIntentService.class, intent).create().get().onHandleIntent(intent);
        // Registration reaches the bank asynchronously, so await polls until the bank's stored
        // token equals expected, e.g. " " before any token exists and "token-1 ANDROID_GOOGLE"
        // after the new token.
        TestSession.await(() -> expected.equals(TestSession.bank.pushToken("anna.berg")));
    }

    @Test
    public void newTokenIsStoredAndRegisteredWithTheBank() throws Exception {
        TestSession.createDatabase("secret12");
        TestSession.startBank();
        TestSession.pair("anna.berg");
        Application app = RuntimeEnvironment.getApplication();

        // No token stored yet: SERVICE goes out without one.
        register(new Intent(app, RegistrationIntentService.class), " ");

        Robolectric.setupService(TbFirebaseMessagingService.class).onNewToken("token-1");
        assertEquals("token-1", app.getSharedPreferences("_", 0).getString("firebase", null));
        // The shadow only records the started service; passing its intent to register is what
        // carries the token to the bank.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), started.getComponent().getClassName());
        register(started, "token-1 ANDROID_GOOGLE");

        // The session ends while a token request is under way; then the bank can't be reached.
        TembankingComm comm = SessionState.getCommunicator();
        WebserviceOperation request = comm.createServiceOperation("token-1", "ANDROID_GOOGLE", "Pixel", "Google", "4.1.12");
        // The request is handled by the registration service's static receiver, the same one the
        // service's own requests use.
        request.receiver = RegistrationIntentService.receiver;
        SessionState.communicator = null;
        TestSession.stopBank();
        // With the bank stopped the request cannot be answered, and the assertion checks that the
        // client kept it in failedOperations.
        comm.getClient().performRequest(request, null, -1);
        assertTrue(comm.getClient().failedOperations.contains(request));
    }
}
