/*
 * Checks the manual pairing form with four inputs in turn. An empty URL and an http URL are
 * refused with their own messages. An address with no scheme is accepted but fails to connect, and
 * the test dismisses that error. The test bank's URL then opens the key comparison screen with the
 * keys exchanged.
 */
package com.allevel.tembanking.ui.setup;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.allevel.sbusiness.R;
import com.allevel.tembanking.TestSession;
import com.allevel.tembanking.tlib.Tembanking;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import app.session.SessionState;

@RunWith(RobolectricTestRunner.class)
public class ManualPairingTest {

    /**
     * submit() reads this field, so the test must build the activity before it calls submit().
     */
    private ManualPairingActivity manual;

    @After
    public void tearDown() {
        TestSession.stopBank();
    }

    // Fills the form and taps next twice (the first tap moves to the URL field).
    private AlertDialog submit(String user, String url) {
        ((EditText) manual.findViewById(R.id.manual_pairing_user_id_editText)).setText(user);
        ((EditText) manual.findViewById(R.id.manual_pairing_url_editText)).setText(url);
        manual.findViewById(R.id.manual_pairing_next_button).performClick();
        manual.findViewById(R.id.manual_pairing_next_button).performClick();
        // If this submit showed no new dialog, the result is one from an earlier submit; callers
        // compare identities for that reason.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void userIdAndUrlPairAfterRefusedInput() throws Exception {
        TestSession.startBank();
        TestSession.createDatabase("secret12");
        manual = Robolectric.buildActivity(ManualPairingActivity.class,
                new Intent().putExtra("goBackPermitted", true)).setup().get();

        assertEquals(manual.getString(R.string.ManualPairing_PleaseFillUserIdAndUrl),
                shadowOf(submit("anna.berg", "")).getMessage().toString());
        // The http scheme is refused with the invalid-URL message, while an address with no scheme
        // is accepted below.
        assertEquals(manual.getString(R.string.ManualPairing_InvalidUrlMessage),
                shadowOf(submit("anna.berg", "http://bank.example")).getMessage().toString());

        // Without a scheme https:// is put in front: admitted, but nothing answers there.
        AlertDialog before = submit("anna.berg", "127.0.0.1:1");
        // The connection error comes back later than the click, so the test waits until the latest
        // dialog is no longer the one held before the submit.
        TestSession.await(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        // The negative button closes the error, and idling the looper applies that before the next
        // submit.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        submit("anna.berg", TestSession.url());
        TestSession.started(manual, KeyCompareActivity.class);
        // The status is PAIRING_KEYS_EXCHANGED and not paired, because the bank has not confirmed
        // this device yet.
        assertEquals(Tembanking.PairingStatus.PAIRING_KEYS_EXCHANGED, SessionState.getCommunicator().getModel().getPairingStatus());
    }
}
