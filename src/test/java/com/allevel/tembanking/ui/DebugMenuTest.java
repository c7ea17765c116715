/*
 * Drives the debug menu of the login screen: pick taps the debug button, clicks an item in the
 * latest dialog and returns the activity intent that was started. With a paired session locked,
 * item 1 mails the gzipped log with the support address; after TestSession.lock the mail goes
 * without an address but still with the log. Item 2 opens the log as plain text, and item 0 starts
 * the intro and leaves no database. tearDown stops the bank.
 */
package com.allevel.tembanking.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.allevel.sbusiness.R;
import com.allevel.tembanking.TestSession;
import com.allevel.tembanking.tlib.EncryptedDatabase;
import com.allevel.tembanking.ui.intro.IntroActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;

import app.util.AppUtils;

@RunWith(RobolectricTestRunner.class)
public class DebugMenuTest {

    private LoginActivity login;

    @After
    public void tearDown() {
        TestSession.stopBank();
    }

    // Opens the debug menu and picks the item.
    private Intent pick(int item) {
        login.tappedDebug(login.findViewById(R.id.login_debug_button));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        // The shadow only records the started intent, so it is returned for the caller to inspect.
        return shadowOf(login).getNextStartedActivity();
    }

    @Test
    public void logIsMailedAndShownThenTheAppIsWiped() throws Exception {
        TestSession.startBank();
        TestSession.createDatabase("secret12");
        TestSession.pair("anna.berg");
        EncryptedDatabase.lock();  // as the idle logout leaves it
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();

        Intent mail = pick(1);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        assertEquals("support@bank.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // The attachment is a content URI from the app's file provider, not a plain file path.
        Uri log = ((ArrayList<Uri>) mail.getSerializableExtra(Intent.EXTRA_STREAM)).get(0);
        assertEquals("com.allevel.sbusiness.provider", log.getAuthority());
        // The file on external storage must be a valid gzip stream with at least one byte of
        // content.
        try (InputStream in = new GZIPInputStream(new FileInputStream(AppUtils.getExternalFile("logfile_log.txt.gz", login)))) {
            assertEquals(true, in.read() >= 0);
        }

        // On a normal start there is no session: the log goes out without the support address.
        TestSession.lock();
        mail = pick(1);
        // The address list is empty, yet one log attachment is still sent.
        assertEquals(0, mail.getStringArrayExtra(Intent.EXTRA_EMAIL).length);
        assertEquals(1, ((ArrayList<Uri>) mail.getSerializableExtra(Intent.EXTRA_STREAM)).size());

        Intent view = pick(2);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/plain", view.getType());

        // Item 0 wipes the app: it starts the intro and the database no longer exists.
        assertEquals(IntroActivity.class.getName(), pick(0).getComponent().getClassName());
        assertEquals(EncryptedDatabase.Status.DB_NOT_EXISTING, EncryptedDatabase.getStatus());
    }
}
