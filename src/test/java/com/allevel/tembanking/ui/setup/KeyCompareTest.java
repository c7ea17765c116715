/*
 * Runs the key comparison screen against a test bank. keyCompare() asks for a pairing and checks
 * that the shown hash equals the model's pairing key hash. The test rejects one comparison, which
 * must reset the model to NOT_PAIRED, and then pairs again. The bank confirms the second pairing,
 * which must lead to the signature key explanation.
 */
package com.allevel.tembanking.ui.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Build;
import android.os.Looper;
import android.widget.TextView;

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
public class KeyCompareTest {

    @After
    public void tearDown() {
        TestSession.stopBank();
    }

    // Sends PAIRING, brings up the key comparison and waits for its first (refused) ACK_PAIRING.
    private static KeyCompareActivity keyCompare() {
        assertNull(TestSession.send(SessionState.getCommunicator().createPairingOperation(
                "anna.berg", TestSession.url(), Build.MODEL, Build.MANUFACTURER)));
        KeyCompareActivity compare = Robolectric.buildActivity(KeyCompareActivity.class).setup().get();
        // The user compares this text with the bank's hash, so it must be exactly the hash the
        // communicator holds and not a reformatted copy.
        assertEquals(SessionState.getCommunicator().getModel().getPairingKeyHash(),
                ((TextView) compare.findViewById(R.id.key_compare_hash_text_view)).getText().toString());
        // Returning while the client still has connections open would let the caller's next step
        // race the pending request.
        TestSession.await(() -> SessionState.getCommunicator().getClient().connections.isEmpty());
        return compare;
    }

    @Test
    public void rejectDeletesTheKeysAndPollingGoesOnUntilTheBankConfirms() throws Exception {
        TestSession.startBank();
        TestSession.createDatabase("secret12");

        KeyCompareActivity rejected = keyCompare();
        rejected.onBackPressed();
        // The back press opens a dialog; its positive button confirms the rejection.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work the click posted, so isFinishing and the status are
        // checked after it.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(rejected.isFinishing());
        // The reset to NOT_PAIRED is what lets keyCompare() start a fresh PAIRING in the same
        // test.
        assertEquals(Tembanking.PairingStatus.NOT_PAIRED, SessionState.getCommunicator().getModel().getPairingStatus());

        KeyCompareActivity compare = keyCompare();
        // The second screen is still waiting when the bank confirms, and only then may it move on
        // to the explanation screen.
        TestSession.bank.confirm("anna.berg");
        TestSession.started(compare, SignatureKeyExplanationActivity.class);
    }
}
