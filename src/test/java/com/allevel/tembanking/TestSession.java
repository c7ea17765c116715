package com.allevel.tembanking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.widget.EditText;

import com.allevel.sbusiness.R;
import com.allevel.tembanking.network.TbResponseReceiver;
import com.allevel.tembanking.tlib.EncryptedDatabase;
import com.allevel.tembanking.tlib.TembankingComm;
import com.allevel.tembanking.tlib.WebserviceOperation;
import com.allevel.tembanking.ui.LoginActivity;
import com.allevel.tembanking.ui.QuitAppActivity;
import com.allevel.tembanking.ui.setup.PasswordCreationActivity;
import com.allevel.tembanking.util.TimerApplication;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInstrumentation;

import java.util.function.BooleanSupplier;

import app.setup.tasks.DatabaseSetupTask;
import app.session.SessionState;
import bankstub.BankServer;

/**
 * Shared fixture of the job tests (Robolectric), through the app's own classes:
 *   reset()                    forgets the session state an earlier test left behind
 *   started(from, screen)      waits until the screen started last is that one, takes its intent
 *   next(from, screen)         the same, and brings the screen up
 *   startBank([records]) / stopBank()   the bank server stand-in on a free loopback port ("tembanking.server" set)
 *   createDatabase(password)   first-run database setup (DatabaseSetupTask); the session stays unlocked
 *   lock()                     ends the session and locks the database, as going to the background does
 *   login(password)            LoginActivity with the password typed and login tapped
 *   pair(user)                 PAIRING, the bank confirms, ACK_PAIRING; then registerSignatureKey(pwd)
 *   send(op)                   submits an operation through the session's client, waits for its outcome
 *   await(condition)           bounded wait for background threads, idling the main looper
 *   Stacks                     shadow (@Config(shadows = TestSession.Stacks.class)): records the intents of
 *                              android.app.TaskStackBuilder.startActivities, which Robolectric drops
 */
public final class TestSession {

    public static BankServer bank;

    private TestSession() {
    }

    // Starts the bank server stand-in on a free port and lets the URL whitelist admit it.
    public static BankServer startBank() throws Exception {
        bank = BankServer.start(0, "stubs/bank-data.txt");
        System.setProperty("tembanking.server", url());
        return bank;
    }

    // Starts the stand-in with the records (data file format) added to stubs/bank-data.txt.
    public static BankServer startBank(String records) throws Exception {
        java.nio.file.Path data = java.nio.file.Files.createTempFile("bank-data", ".txt");
        java.nio.file.Files.writeString(data, java.nio.file.Files.readString(java.nio.file.Paths.get("stubs/bank-data.txt")) + records);
        bank = BankServer.start(0, data.toString());
        System.setProperty("tembanking.server", url());
        return bank;
    }

    // The stand-in's base URL, as a user types it or a QR code holds it.
    public static String url() {
        return "http://127.0.0.1:" + bank.port();
    }

    // Stops the stand-in.
    public static void stopBank() {
        if (bank != null) {
            bank.stop();
        }
        bank = null;
        System.clearProperty("tembanking.server");
    }

    // Forgets the session state (static) that an earlier test left behind.
    public static void reset() {
        SessionState.communicator = null;
        SessionState.activities.clear();
        SessionState.activityCount = 0;
        TimerApplication.instance = null;
        QuitAppActivity.tapToQuitPending = false;
    }

    // Waits until the screen started last is the given one and takes its intent.
    public static Intent started(Activity from, Class<? extends Activity> screen) {
        await(() -> shadowOf(from).peekNextStartedActivity() != null
                && screen.getName().equals(shadowOf(from).peekNextStartedActivity().getComponent().getClassName()));
        return shadowOf(from).getNextStartedActivity();
    }

    // Waits until the screen started last is the given one and brings it up.
    public static <T extends Activity> T next(Activity from, Class<T> screen) {
        return Robolectric.buildActivity(screen, started(from, screen)).setup().get();
    }

    // Sets the database up as the password screen does, after reset(); the session stays unlocked.
    public static void createDatabase(String password) {
        reset();
        Robolectric.buildActivity(LoginActivity.class).setup();
        new DatabaseSetupTask(Robolectric.buildActivity(PasswordCreationActivity.class).setup().get(), password).run();
        assertEquals(EncryptedDatabase.Status.DB_UNLOCKED, EncryptedDatabase.getStatus());
    }

    // Ends the session and locks the database, as SessionState.onAppBackground does.
    public static void lock() {
        SessionState.communicator.releaseNative();
        SessionState.communicator = null;
        EncryptedDatabase.lock();
    }

    // Opens the login screen, types the password and taps login.
    public static LoginActivity login(String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_password_edit_text)).setText(password);
        login.tappedLogin(login.findViewById(R.id.login_button));
        return login;
    }

    // Pairs the session with the stand-in for the user; the bank side confirms the key exchange.
    public static void pair(String user) {
        TembankingComm comm = SessionState.getCommunicator();
        assertEquals(null, send(comm.createPairingOperation(user, url(), Build.MODEL, Build.MANUFACTURER)));
        assertEquals(1, bank.confirm(user));
        assertEquals(null, send(comm.createAcknowledgePairingOperation()));
    }

    // Generates the signature key with the password and registers it with the bank.
    public static void registerSignatureKey(String signaturePassword) {
        assertTrue(EncryptedDatabase.generateSignatureKey(signaturePassword));
        assertEquals(null, send(SessionState.getCommunicator().createRegisterSignatureKeyOperation()));
    }

    // Submits the operation through the session's client; returns null on success, else the error message.
    public static String send(WebserviceOperation operation) {
        final String[] outcome = new String[1];
        final boolean[] done = new boolean[1];
        operation.receiver = new TbResponseReceiver() {
            public void errorForRequest(WebserviceOperation request, String status, String errorMessage) {
                outcome[0] = String.valueOf(status);
                done[0] = true;
            }

            public void receivedResponseForRequest(WebserviceOperation request) {
                done[0] = true;
            }
        };
        SessionState.getCommunicator().getClient().submit(operation);
        await(() -> done[0]);
        return outcome[0];
    }

    // Waits up to 20 s for the condition, running the main looper's tasks meanwhile.
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    // Hands TaskStackBuilder's intents to Robolectric's record of started activities.
    @Implements(Instrumentation.class)
    public static class Stacks extends ShadowInstrumentation {
        @Implementation
        protected int execStartActivitiesAsUser(Context who, IBinder thread, IBinder token, Activity target,
                Intent[] intents, Bundle options, int userId) {
            execStartActivities(who, thread, token, target, intents, options);
            return 0;
        }
    }
}
