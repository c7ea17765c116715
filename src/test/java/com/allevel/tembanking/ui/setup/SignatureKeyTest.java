/*
 * After pairing, picks signing with a key and checks the password screen. It tests the up arrow,
 * then tries three password pairs in turn. One is against the bank's policy and must store no key.
 * A mismatched pair must show the mismatch row in the error colour. A matching pair under the
 * policy must register the key, open setup done and set the status to PAIRED_WITH_SIGN_KEY.
 */
package com.allevel.tembanking.ui.setup;

import static com.allevel.tembanking.TestSession.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.TextView;

import com.allevel.sbusiness.R;
import com.allevel.tembanking.TestSession;
import com.allevel.tembanking.tlib.EncryptedDatabase;
import com.allevel.tembanking.tlib.Tembanking;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.session.SessionState;
import app.ui.guard.ThemeColors;

@RunWith(RobolectricTestRunner.class)
public class SignatureKeyTest {

    @After
    public void tearDown() {
        TestSession.stopBank();
    }

    @Test
    public void signaturePasswordUnderThePolicyRegistersTheKey() throws Exception {
        TestSession.startBank();
        TestSession.createDatabase("secret12");
        TestSession.pair("anna.berg");

        SignatureKeyExplanationActivity explanation = Robolectric.buildActivity(SignatureKeyExplanationActivity.class).setup().get();
        explanation.findViewById(R.id.imageView_with_signature).performClick();
        explanation.findViewById(R.id.confirm_button).performClick();
        SignaturePasswordActivity password = next(explanation, SignaturePasswordActivity.class);
        // The up arrow goes back to the explanation.
        assertTrue(shadowOf(password).clickMenuItem(android.R.id.home));
        assertEquals(SignatureKeyExplanationActivity.class.getName(), password.getSupportParentActivityIntent().getComponent().getClassName());

        // The rule rows follow the typing; a password against the bank's policy is refused.
        EditText first = password.findViewById(R.id.signature_password_pwd_textEdit);
        EditText second = password.findViewById(R.id.signature_password_pwd_confirm_textEdit);
        TextView upcase = password.findViewById(R.id.password_policy_min_upcase_textView);
        // The rule rows are checked by text colour, so the green used for a met rule is read from
        // resources.
        int green = password.getColor(R.color.colorCheckGreen);
        first.setText("sign1234");
        // "sign1234" has no uppercase letter, so the uppercase rule row must not be green.
        assertNotEquals(green, upcase.getCurrentTextColor());
        second.setText("sign1234");
        password.findViewById(R.id.signature_password_confirm_button).performClick();
        // The refused password must leave no signature key in the database.
        assertFalse(EncryptedDatabase.existsSignatureKey());

        // Two different passwords: both fields are emptied and the match row shows the mismatch.
        first.setText("Sign1234");
        second.setText("Sign1235");
        password.findViewById(R.id.signature_password_confirm_button).performClick();
        assertEquals(ThemeColors.errorColor, ((TextView) password.findViewById(R.id.match_textView)).getCurrentTextColor());

        // Both fields were emptied, so both are typed again; the one uppercase letter now turns
        // the uppercase row green.
        first.setText("Sign1234");
        assertEquals(green, upcase.getCurrentTextColor());
        second.setText("Sign1234");
        password.findViewById(R.id.signature_password_confirm_button).performClick();
        TestSession.started(password, SetupDoneActivity.class);
        // The stored key must open with the password that was just confirmed.
        assertTrue(EncryptedDatabase.checkSignaturePwd("Sign1234"));
        assertEquals(Tembanking.PairingStatus.PAIRED_WITH_SIGN_KEY, SessionState.getCommunicator().getModel().getPairingStatus());
    }
}
