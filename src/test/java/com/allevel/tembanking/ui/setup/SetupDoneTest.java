/*
 * Goes from the signature key explanation, with signing skipped, to the setup done screen, and
 * then checks where start leads. The first start must open the dashboard. After the test bank
 * marks order 1001 through its admin URL, a new InitialMainActivity must open the physical payment
 * screen, and its next started activity must be the payment list.
 */
package com.allevel.tembanking.ui.setup;

import static com.allevel.tembanking.TestSession.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.allevel.sbusiness.R;
import com.allevel.tembanking.TestSession;
import com.allevel.tembanking.tlib.Tembanking;
import com.allevel.tembanking.ui.main.DashboardActivity;
import com.allevel.tembanking.ui.main.PaymentListActivity;
import com.allevel.tembanking.ui.main.PhysicalPaymentActivity;
import com.allevel.tembanking.util.InitialMainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.HttpURLConnection;
import java.net.URL;

import app.session.SessionState;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestSession.Stacks.class)
public class SetupDoneTest {

    @After
    public void tearDown() {
        TestSession.stopBank();
    }

    @Test
    public void skippedKeyVersionCheckThenStartRoutesTheMarkedOrder() throws Exception {
        TestSession.startBank();
        TestSession.createDatabase("secret12");
        TestSession.pair("anna.berg");

        SignatureKeyExplanationActivity explanation = Robolectric.buildActivity(SignatureKeyExplanationActivity.class).setup().get();
        // Toggling the options: each image keeps its own drawable and only the picked one is tinted.
        ImageView with = explanation.findViewById(R.id.imageView_with_signature);
        ImageView without = explanation.findViewById(R.id.imageView_without_signature);
        with.performClick();
        without.performClick();
        assertNotSame(with.getDrawable(), without.getDrawable());
        // Without was picked last, so the with image must carry no colour filter.
        assertNull(with.getDrawable().getColorFilter());
        explanation.findViewById(R.id.confirm_button).performClick();
        SetupDoneActivity done = next(explanation, SetupDoneActivity.class);
        // Confirming with "without" picked must leave the pairing in the skipped-signature-key
        // status.
        assertEquals(Tembanking.PairingStatus.PAIRED_SKIPPED_SIGN_KEY, SessionState.getCommunicator().getModel().getPairingStatus());
        // The setup done text must be the variant for a user who has no signature key.
        assertEquals(done.getString(R.string.SetupDone_InformationLabel_NoExistingSignatureKey),
                ((TextView) done.findViewById(R.id.setup_done_explanation_textView)).getText().toString());

        // Start waits for the VERSION answer.
        View start = done.findViewById(R.id.setup_done_start_button);
        TestSession.await(start::isEnabled);
        start.performClick();
        // Start finishes the setup done screen, so it is not left on the back stack.
        assertTrue(done.isFinishing());
        InitialMainActivity first = next(done, InitialMainActivity.class);
        // A fresh install is no update: nothing is marked, so the dashboard opens.
        TestSession.started(first, DashboardActivity.class);

        // On the next start the order the bank marked for mobile signing opens.
        HttpURLConnection mark = (HttpURLConnection) new URL(TestSession.url() + "/admin/mark?signable=order:1001").openConnection();
        // The mark must answer 200 before the next InitialMainActivity is built, so that this
        // start can see it.
        mark.setRequestMethod("POST");
        assertEquals(200, mark.getResponseCode());
        InitialMainActivity later = Robolectric.buildActivity(InitialMainActivity.class).setup().get();
        TestSession.started(later, PhysicalPaymentActivity.class);
        // getNextStartedActivity gives the next intent this activity started, which must be for
        // the payment list.
        assertEquals(PaymentListActivity.class.getName(), shadowOf(later).getNextStartedActivity().getComponent().getClassName());
    }
}
